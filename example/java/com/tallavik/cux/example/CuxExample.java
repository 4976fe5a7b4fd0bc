/*
 * Joins the library's base account activities into one flow you can navigate. Each nested subclass
 * answers a base-class navigation hook by starting the next example screen through start or
 * startWebView. Splash gives Login an intent for About under EXTRA_SUCCESS_INTENT, and Login later
 * starts whatever IntentFactory.getSuccessIntent returns for its own launch intent. This means the
 * landing screen is chosen where the flow begins, not inside Login. Every onLoggedOut override
 * goes back to Login, and About, Feedback and WebView apply CuxActionBarTheme before their base
 * onCreate runs.
 */
package com.tallavik.cux.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tallavik.cux.R;
import com.tallavik.cux.activity.base.BaseAboutActivity;
import com.tallavik.cux.activity.base.BaseCreateAccountActivity;
import com.tallavik.cux.activity.base.BaseCreateRazerIdActivity;
import com.tallavik.cux.activity.base.BaseFeedbackActivity;
import com.tallavik.cux.activity.base.BaseLoginActivity;
import com.tallavik.cux.activity.base.BaseSSOStartActivity;
import com.tallavik.cux.activity.base.BaseSplashActivity;
import com.tallavik.cux.activity.base.BaseVerifyAccountActivity;
import com.tallavik.cux.activity.base.BaseWebViewActivity;
import com.tallavik.cux.base.IntentFactory;

/**
 * The account screens as a calling app uses them: each screen's navigation starts the next
 * example screen. The logged-in landing screen is About.
 */
public class CuxExample {

    /**
     * Builds an explicit intent with no extras. It is used for every screen change that carries no
     * data.
     */
    static void start(Activity from, Class<? extends Activity> to) {
        from.startActivity(new Intent(from, to));
    }

    /**
     * WebView here is the nested example class below, not the platform widget. The page title and
     * URL travel as the two IntentFactory extras.
     */
    static void startWebView(Activity from, String title, String url) {
        from.startActivity(new Intent(from, WebView.class)
                .putExtra(IntentFactory.EXTRA_PAGE_TITLE, title)
                .putExtra(IntentFactory.EXTRA_PAGE_URL, url));
    }

    public static class Splash extends BaseSplashActivity {
        @Override
        public void onLaunchDefaultLoginActivity() {
            // The About intent goes along as a Parcelable extra, so Login never names its landing
            // screen itself.
            startActivity(new Intent(this, Login.class)
                    .putExtra(IntentFactory.EXTRA_SUCCESS_INTENT, new Intent(this, About.class)));
        }

        @Override
        public void onLaunchSSOActivity(String account) {
            // The account string is handed to SSOStart under SSO_USER_EMAIL.
            startActivity(new Intent(this, SSOStart.class).putExtra(IntentFactory.SSO_USER_EMAIL, account));
        }

        @Override
        public void onLaunchLandingActivity() {
            start(this, About.class);
        }
    }

    public static class Login extends BaseLoginActivity {
        @Override
        public void onLoginSuccess() {
            // Starts the intent that Splash placed in this screen's own launch intent, which in
            // this example is About.
            startActivity(IntentFactory.getSuccessIntent(getIntent()));
            // Finishing removes the login form from the back stack, so Back on the landing screen
            // does not return to it.
            finish();
        }
    }

    public static class CreateAccount extends BaseCreateAccountActivity {
        @Override
        public void onAccountCreated() {
            // Account creation moves on to verification. VerifyAccount then continues to
            // CreateRazerId, and that screen ends on About.
            start(this, VerifyAccount.class);
        }

        @Override
        public void onLaunchWebView(String title, String url) {
            startWebView(this, title, url);
        }
    }

    public static class SSOStart extends BaseSSOStartActivity {
        @Override
        public void onLoginSuccess() {
            start(this, About.class);
            finish();
        }

        @Override
        public void switchAccounts() {
            // Unlike onLoggedOut below, switching accounts leaves SSOStart open beneath Login.
            start(this, Login.class);
        }

        @Override
        protected void onLoggedOut() {
            start(this, Login.class);
            finish();
        }
    }

    public static class VerifyAccount extends BaseVerifyAccountActivity {
        @Override
        public void onContinue() {
            start(this, CreateRazerId.class);
        }

        @Override
        protected void onLoggedOut() {
            // Unlike the About, Feedback and WebView logouts, this one does not finish, so
            // VerifyAccount stays on the stack under Login.
            start(this, Login.class);
        }
    }

    public static class CreateRazerId extends BaseCreateRazerIdActivity {
        @Override
        public void onLoginFinished() {
            start(this, About.class);
            // Finishing here keeps CreateRazerId off the back stack once About is shown.
            finish();
        }

        @Override
        protected void onLoggedOut() {
            start(this, Login.class);
        }
    }

    public static class About extends BaseAboutActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // setTheme has to come before any view is inflated. Calling it ahead of super.onCreate
            // puts whatever the base class builds there under this theme.
            setTheme(R.style.CuxActionBarTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onFeedbackClicked() {
            start(this, Feedback.class);
        }

        @Override
        public void onLaunchWebView(String title, String url) {
            startWebView(this, title, url);
        }

        @Override
        protected void onLoggedOut() {
            start(this, Login.class);
            finish();
        }
    }

    public static class Feedback extends BaseFeedbackActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.CuxActionBarTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onLoggedOut() {
            start(this, Login.class);
            finish();
        }
    }

    public static class WebView extends BaseWebViewActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.CuxActionBarTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onLoggedOut() {
            start(this, Login.class);
            finish();
        }
    }
}
