/*
 * Saves a chosen ID for the logged-in user. onSaveId checks the network, shows progress and runs
 * SetRazerId from the shared auth model in the background. On OK it tells the view the ID was
 * saved and finishes login. onSkipClick finishes login straight away, so both successful paths end
 * in the view's onLoginFinished.
 */
package com.tallavik.cux.presenter;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.tallavik.cux.R;
import com.tallavik.cux.model.AndroidConnectivityModel;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.view.CreateRazerIdView;

public class CreateRazerIdPresenter extends Presenter<CreateRazerIdView>
{
	private static final String TAG = CreateRazerIdPresenter.class.getSimpleName();

	private SynapseAuthenticationModel mAuthModel;
	private AndroidConnectivityModel mConnectivityModel;

	public CreateRazerIdPresenter(Activity activity, CreateRazerIdView view) {
		super(activity, view);

		// Let's get the model objects from the cache.  But, constructor is fine, too.
		mAuthModel = ModelCache.getInstance(mActivity).getAuthenticationModel();
		mConnectivityModel = new AndroidConnectivityModel(mActivity);
	}

	public void onSaveId() {
		if (!mConnectivityModel.isNetworkConnected()) {
			mView.saveFailed(new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.NO_NETWORK, ""));
		}
		else {
			mView.showProgress(R.string.label_please_wait, R.string.label_saving_razer_id, false);
			new RazerIdAsyncTask().execute(1);
		}

	}

	public void onSkipClick() {
		Log.v(TAG, "onSkipClick");
		goToNextStep();
	}

	private void goToNextStep() {
		mView.onLoginFinished();
	}

	/**
	 * The ID is read from the view inside doInBackground. Progress is hidden before the result is
	 * checked, so it closes on success and failure alike. A failed save reports the status and
	 * leaves the user on the screen.
	 */
	private class RazerIdAsyncTask extends AsyncTask<Integer, Void, SynapseAuthenticationModel.Status>
	{
		@Override
		protected SynapseAuthenticationModel.Status doInBackground(Integer... ints) {
			return mAuthModel.SetRazerId(mView.getRazerId());
		}

		@Override
		protected void onPostExecute(SynapseAuthenticationModel.Status saveResult) {
			mView.hideProgress();
			if (saveResult.code == SynapseAuthenticationModel.Code.OK) {
				mView.saved();
				goToNextStep();
			}
			else {
				mView.saveFailed(saveResult);
			}
		}
	}
}
