/*
 * Base for the app's screens: it forwards lifecycle callbacks to an optional presenter, shows a
 * single progress dialog, and logs the user out when the device account no longer matches the
 * signed-in user. Subclasses supply getPresenter, which may return null to skip forwarding, and
 * onLoggedOut, which runs after a forced logout. The account check runs on every resume, after the
 * presenter's onResume.
 */
package com.tallavik.cux.activity.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.tallavik.cux.base.BundleFactory;
import com.tallavik.cux.helper.AnalyticsHelper;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.cux.view.View;

import java.io.File;

public abstract class BaseActivity extends AppCompatActivity implements View
{
	private static final String TAG = BaseActivity.class.getSimpleName();

	private AccountManager mAccountManager;

	private SynapseAuthenticationModel mAuthModel;

	private ProgressDialog mProgressDialog;

	/**
	 * Resource ids of the current dialog's title and message; they are zero when no dialog is up.
	 */
	private int mProgressDialogTitle;

	private int mProgressDialogDescription;

	protected abstract Presenter getPresenter();

	protected abstract void onLoggedOut();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getPresenter() != null)
		{
			getPresenter().onCreate();
		}

		mAccountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
		mAuthModel = ModelCache.getInstance(this).getAuthenticationModel();
		AnalyticsHelper.getInstance(this).sendDeviceModelAndOS();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (getPresenter() != null)
		{
			getPresenter().onResume();
		}
		checkIfAccountStillExists();
		AnalyticsHelper.getInstance(this).activityOnResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (getPresenter() != null)
		{
			getPresenter().onPause();
		}
		AnalyticsHelper.getInstance(this).activityOnPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (getPresenter() != null)
		{
			getPresenter().onDestroy();
		}
	}

	/**
	 * The open dialog is reused only while it is still showing with the same title and
	 * description; otherwise it is dismissed and rebuilt. For example, showProgress(t, d, true)
	 * followed by showProgress(t, d, false) keeps one dialog and only makes it non-cancelable.
	 */
	@Override
	public synchronized void showProgress(int title, int description, boolean cancelable)
	{
		if (mProgressDialog != null && (!mProgressDialog.isShowing() || title != mProgressDialogTitle || description != mProgressDialogDescription))
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		mProgressDialogTitle = title;
		mProgressDialogDescription = description;

		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);

			mProgressDialog.setTitle(getString(mProgressDialogTitle));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(getString(mProgressDialogDescription));
			// Cancelling the dialog is treated as a back press on the activity.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialogInterface)
				{
					onBackPressed();
				}
			});
		}

		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.show();
	}

	@Override
	public synchronized void hideProgress()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}

		mProgressDialog = null;
		mProgressDialogTitle = 0;
		mProgressDialogDescription = 0;
	}

	/**
	 * Does anything only for a logged-in model. With no account of this type the user is logged
	 * out; otherwise the user id stored on the first account must equal the model's user id, or
	 * the user is logged out. Extra accounts are only logged.
	 */
	private void checkIfAccountStillExists()
	{
		SynapseAuthenticationModel model = ModelCache.getInstance(this).getAuthenticationModel();
		Account[] razerAccounts = mAccountManager.getAccountsByType("RazerLtd");

		if (model.isLoggedIn())
		{
			if (razerAccounts.length > 1)
			{
				Log.e(TAG, "Multiple SSO accounts detected.");
			}

			if (razerAccounts.length == 0)
			{
				logout();
			}
			else
			{
				String razerUUID = mAccountManager.getUserData(razerAccounts[0], BundleFactory.USER_ID);
				if (!razerUUID.equals(model.getRazerUser().GetId()))
					logout();
			}
		}
	}

	/**
	 * Local profile files are removed first, then the model logs out, and only after that does the
	 * subclass hook run.
	 */
	private void logout()
	{
		removeProfilePicture();
		mAuthModel.logOut();
		onLoggedOut();
	}

	/**
	 * Deletes each entry listed in the profile folder on external storage but keeps the folder
	 * itself. A missing folder or an empty or null listing is skipped, and failed deletes are
	 * ignored.
	 */
	protected void removeProfilePicture()
	{
		String path = Environment.getExternalStorageDirectory().toString();
		File dir = new File(path + "/rzr_prof_dir");
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			if (children != null && children.length != 0)
			{
				for (String child : children)
				{
					File prof_pic_file = new File(dir, child);
					prof_pic_file.delete();
				}
			}
		}
	}
}
