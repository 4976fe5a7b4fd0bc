/*
 * Sends user feedback. validateFeedback toggles the submit button as the form changes.
 * submitFeedback checks the description and the network, then runs the shared auth model's
 * submitFeedback in the background. After the task finishes, the progress bar is hidden, a
 * thank-you toast is shown and the activity is finished.
 */
package com.tallavik.cux.presenter;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.tallavik.android.synapsesdk.Feedback;
import com.tallavik.cux.R;
import com.tallavik.cux.custom.RazerToast;
import com.tallavik.cux.model.AndroidConnectivityModel;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.view.FeedbackView;

public class FeedbackPresenter extends Presenter<FeedbackView>
{
	private AndroidConnectivityModel mConnectivityModel;
	private SynapseAuthenticationModel mAuthModel;

	public FeedbackPresenter(Activity activity, FeedbackView view) {
		super(activity, view);

		mConnectivityModel = new AndroidConnectivityModel(mActivity);
		mAuthModel = ModelCache.getInstance(activity).getAuthenticationModel();
	}

	public void validateFeedback(final String description, final int categoryId) {

		// Enabled only for a non-empty description and a category other than -1; for example, some
		// text with category -1 still disables the button. A null description throws on length().
		if (description.length() > 0 && categoryId != -1) {
			mView.enableSubmitButton();
			return;
		}
		mView.disableSubmitButton();
	}

	/**
	 * Problems are reported as toasts, not through the view. The return value is 1 on every path
	 * and says nothing of the outcome, which arrives later in onPostExecute.
	 */
	public Long submitFeedback(final Feedback.Category category, final String title, final String description) {
        if (!TextUtils.isEmpty(description)) {
            if (mConnectivityModel.isNetworkConnected()) {
                mView.showProgressBar();
                SubmitFeedbackAsyncTask submitFeedbackAsyncTask = new SubmitFeedbackAsyncTask(category, title, description);
                submitFeedbackAsyncTask.execute();
            } else {
                new RazerToast(mActivity, mActivity.getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            new RazerToast(mActivity, mActivity.getString(R.string.description_should_not_be_empty), Toast.LENGTH_SHORT).show();
        }
        return new Long(1L);
	}

	private class SubmitFeedbackAsyncTask extends AsyncTask<Void, Long, Long>
	{
		Feedback.Category mCategory;
		String mTitle;
		String mDescription;

		SubmitFeedbackAsyncTask(Feedback.Category category, String title, String description) {
			mCategory = category;
			mTitle = title;
			mDescription = description;
		}

		@Override
		protected Long doInBackground(Void... params) {
			return mAuthModel.submitFeedback(mCategory, mTitle, mDescription);
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			mView.hideProgressBar();
			new RazerToast(mActivity, mActivity.getString(R.string.thank_you_your_feedback_has_been_submitted), Toast.LENGTH_SHORT).show();
			mActivity.finish();
		}
	}
}
