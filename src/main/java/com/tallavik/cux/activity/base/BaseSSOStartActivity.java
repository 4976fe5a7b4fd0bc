/*
 * Shows a "continue as" screen for the single system account of one fixed account type. onCreate
 * reads the expected email from the intent and shows a profile picture taken from a directory on
 * external storage. It also shows the account's name and sends continue and switch-account taps to
 * an SSOStartPresenter. On each resume the AccountManager's accounts are checked against the email
 * from the intent. onLoggedOut is called when the account is gone or has a different name, and
 * ssoError leads to onLoggedOut as well.
 */
package com.tallavik.cux.activity.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallavik.cux.R;
import com.tallavik.cux.base.IntentFactory;
import com.tallavik.cux.custom.RoundedImageView;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.cux.presenter.SSOStartPresenter;
import com.tallavik.cux.view.SSOStartView;

import java.io.File;

public abstract class BaseSSOStartActivity extends BaseActivity implements SSOStartView, View.OnClickListener {

    private static final String TAG = BaseSSOStartActivity.class.getSimpleName();

    private SSOStartPresenter mPresenter;

    private AccountManager mAccountManager;

    private Button mContinueButton;
    private TextView mWelcomeTextView;
    private TextView mEmailTextView;
    private TextView mSwitchAccountsTextView;

    private RoundedImageView mProfilePicture;

    /**
     * Taken from the launching intent and may be null; it is only compared, never displayed.
     */
    private String mUserEmail;

    @Override
    protected Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_start);
        mAccountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        mContinueButton = (Button) findViewById(R.id.button_continue);
        mProfilePicture = (RoundedImageView) findViewById(R.id.rndImageView_prof_pic);

        mPresenter = new SSOStartPresenter(this, this);
        mUserEmail = getIntent().getStringExtra(IntentFactory.SSO_USER_EMAIL);
        mWelcomeTextView = (TextView) findViewById(R.id.textView_welcome);
        mEmailTextView = (TextView) findViewById(R.id.textView_welcome_user_email);
        mSwitchAccountsTextView = (TextView) findViewById(R.id.textView_switch_accounts);

        loadProfilePicture();
        loadEmailAddress();

        mContinueButton.setOnClickListener(this);
        mSwitchAccountsTextView.setOnClickListener(this);

        // A value of 0 means no welcome resource was supplied, so the layout's default text is
        // kept.
        int titleTextId = IntentFactory.getWelcome(getIntent());
        if (titleTextId != 0)
            mWelcomeTextView.setText(titleTextId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so an account removed or replaced while the
        // screen was hidden is noticed.
        this.checkIfAccountStillExists();
    }

    /**
     * One listener serves both views and tells them apart by id; taps from any other view are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_continue) {
            mPresenter.continueWithSSO(v);
        } else if (v.getId() == R.id.textView_switch_accounts) {
            mPresenter.switchAccounts(v);
        }
    }

    @Override
    public void ssoError() {
        onLoggedOut();
    }

    /**
     * Does nothing when the profile directory is missing or is not a directory, which leaves the
     * image view as laid out.
     */
    private void loadProfilePicture() {
        String root = Environment.getExternalStorageDirectory().toString();
        String path = root + "/rzr_prof_dir";
        File file = new File(path);
        if (file.isDirectory()) {
            String[] names = file.list();
            // The picture is shown only when the directory can be listed and holds exactly one
            // file; otherwise none is chosen.
            if (names == null || names.length != 1) {
                Log.w(TAG, "Multiple SSO accounts detected.");
            } else {
                String pathToImage = Environment.getExternalStorageDirectory().toString() + "/rzr_prof_dir/" + names[0];
                file = new File(pathToImage);

                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(pathToImage);

                    mProfilePicture.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Shows the account's own name, not the email from the intent. The label is filled only when
     * exactly one account of this type exists; with zero or several it keeps its layout text.
     */
    private void loadEmailAddress() {
        Account[] razerAccounts = mAccountManager.getAccountsByType("RazerLtd");
        if (razerAccounts.length != 1) {
            Log.w(TAG, "Multiple SSO accounts detected.");
        } else {
            String userEmail = razerAccounts[0].name;
            mEmailTextView.setText(userEmail);
        }
    }

    /**
     * Four cases. No account calls onLoggedOut. One account with no email in the intent only logs.
     * One account whose name differs from the intent email calls onLoggedOut. Two or more accounts
     * only log and do not log out. For example, if the intent carried A and the device now holds
     * only B, the screen logs out.
     */
    private void checkIfAccountStillExists() {
        Account[] razerAccounts = mAccountManager.getAccountsByType("RazerLtd");
        if (razerAccounts.length == 0) {
            onLoggedOut();
        } else if (razerAccounts.length == 1) {
            if (mUserEmail == null) {
                Log.w(TAG, "No user email for current SSO account.");
            } else {
                String userEmail = razerAccounts[0].name;
                // String.equals is exact and case-sensitive, so names that differ only in letter
                // case count as a different account.
                if (!userEmail.equals(mUserEmail)) {
                    onLoggedOut();
                }
            }

        } else {
            Log.e(TAG, "Multiple SSO accounts detected.");
        }
    }
}
