/*
 * Drives the CuxExample account screens under Robolectric against a local AccountServer. The tests
 * check where each screen routes next, which inline errors and toasts appear, and what ends up in
 * AccountManager and the shared SynapseAuthenticationModel. setUp clears the process singletons
 * before it starts the server and fetches the model, so each test starts from fresh SDK and model
 * state, and tearDown stops the server. Background tasks run at once, but their results are posted
 * to the main looper, so any click that reaches the server is followed by idle() before the
 * assertions. Navigation is read from the application's queue of started activities, one intent
 * per read.
 */
package com.tallavik.cux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tallavik.android.synapsesdk.SynapseSDK;
import com.tallavik.cux.activity.AddRazerAccountActivity;
import com.tallavik.cux.activity.base.BaseWebViewActivity;
import com.tallavik.cux.base.BundleFactory;
import com.tallavik.cux.base.IntentFactory;
import com.tallavik.cux.example.CuxExample;
import com.tallavik.cux.model.CredentialsModel;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.presenter.CreateAccountPresenter;
import com.tallavik.stubs.accountserver.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens, run through the README's example against the stand-in account server at
 * the address the resources give (port 8780).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountScreensTest {
    /**
     * These values pass CredentialsModel's rules: the password has 9 characters, one more than the
     * 8-character minimum checked in the last test.
     */
    private static final String EMAIL = "ana@example.com";
    private static final String PASSWORD = "secret-12";

    private AccountServer server;
    private Application app;
    private AccountManager accountManager;
    private SynapseAuthenticationModel model;

    @Before
    public void setUp() throws Exception {
        // This must run before the server and model are created, or the SDK and ModelCache would
        // keep singletons that still hold an earlier test's application and state.
        Singletons.reset();
        // The server is started before any SDK call. Some tests stop it partway through so that
        // later requests fail.
        server = new AccountServer(8780);
        server.start();
        app = RuntimeEnvironment.getApplication();
        accountManager = AccountManager.get(app);
        // Background tasks run as soon as they are started; their results still go through the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The model is fetched after the reset, so the test holds the same ModelCache instance the
        // screens use; the later isLoggedIn checks rely on this.
        model = ModelCache.getInstance(app).getAuthenticationModel();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs every message queued on the main looper, which delivers the results of background tasks
     * started by a click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so any routing the screen
        // does on start has already queued its intent when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * Pops the next started intent, or returns null when none is queued. Each call consumes one
     * navigation, so an unread earlier intent would be returned first.
     */
    private Class<?> nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Resolves the activity the intent targets; a class that can't be found becomes a test
            // failure instead of a checked exception.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The login and create-account screens both use these two field IDs, and this helper is used
     * on both.
     */
    private static void enter(Activity screen, String email, String password) {
        ((TextView) screen.findViewById(R.id.et_email_fragment_email_password)).setText(email);
        ((TextView) screen.findViewById(R.id.et_password_fragment_email_password)).setText(password);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Registers the account on the server and logs in, storing the system account as login does. */
    private Account loggedInWithAccount() throws Exception {
        // Registration goes straight through the SDK to the server, without any screen.
        SynapseSDK.GetInstance().Register(EMAIL, PASSWORD);
        // Logging in through the model fills in the OAuth and SSO credentials and the user that
        // are read just below.
        assertEquals(SynapseAuthenticationModel.Code.OK, model.LoginWithEmail(EMAIL, PASSWORD).code);
        Account account = new Account(EMAIL, "RazerLtd");
        // The user data holds the user ID, the SSO credentials and the login time, the same keys
        // the login test reads back from the account that login itself stores.
        accountManager.addAccountExplicitly(account, model.getOAuthCredentials(), BundleFactory.createAccountInfoBundle(
                model.getRazerUser().GetId(), model.getSSOCredentials(), System.currentTimeMillis()));
        return account;
    }

    @Test
    public void splashRoutesByLoginAndStoredAccounts() throws Exception {
        // With no saved login and no stored account, splash starts Login, and the intent carries a
        // success intent that leads to About.
        open(CuxExample.Splash.class);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(CuxExample.Login.class, classOf(login));
        assertEquals(CuxExample.About.class, classOf(IntentFactory.getSuccessIntent(login)));

        Account account = loggedInWithAccount();
        // Once logged in with a stored account, splash goes straight to About.
        open(CuxExample.Splash.class);
        assertEquals(CuxExample.About.class, nextScreen());

        model.clearSavedCredential();
        // With the saved credential cleared but one system account left, splash offers single
        // sign-on and passes that account's email.
        open(CuxExample.Splash.class);
        Intent sso = shadowOf(app).getNextStartedActivity();
        assertEquals(CuxExample.SSOStart.class, classOf(sso));
        assertEquals(EMAIL, sso.getStringExtra(IntentFactory.SSO_USER_EMAIL));

        accountManager.addAccountExplicitly(new Account("bo@example.com", "RazerLtd"), null, null);
        // With two stored accounts and no saved credential, splash goes to Login instead of
        // SSOStart.
        open(CuxExample.Splash.class);
        assertEquals(CuxExample.Login.class, nextScreen());
        assertNotNull(account);
    }

    @Test
    public void loginChecksInputThenLogsInAndStoresTheAccount() throws Exception {
        SynapseSDK.GetInstance().Register(EMAIL, PASSWORD);
        // Login reads from this extra where to go after a successful login; the last assertion
        // expects About.
        Intent intent = new Intent(app, CuxExample.Login.class)
                .putExtra(IntentFactory.EXTRA_SUCCESS_INTENT, new Intent(app, CuxExample.About.class));
        CuxExample.Login login = open(CuxExample.Login.class, intent);
        Button signIn = (Button) login.findViewById(R.id.btn_signin_activity_login);

        enter(login, "ana@", PASSWORD);
        // The malformed email, the short password and the missing network below are all reported
        // in the error view right on the click, with no idle needed.
        signIn.performClick();
        assertEquals(app.getString(R.string.toast_text_error_invalid_email), text(login, R.id.login_error_msg_tv));
        enter(login, EMAIL, "short");
        signIn.performClick();
        assertEquals(app.getString(R.string.toast_text_error_invalid_password), text(login, R.id.login_error_msg_tv));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes the connectivity check fail. The saved network is put
        // back straight after, so later clicks reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        enter(login, EMAIL, PASSWORD);
        signIn.performClick();
        assertEquals(app.getString(R.string.toast_text_error_network_disconnected), text(login, R.id.login_error_msg_tv));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        enter(login, EMAIL, "wrong-password");
        signIn.performClick();
        // A wrong password does reach the server, so its error appears only after the looper is
        // idled.
        idle();
        assertEquals(app.getString(R.string.auth_error_msg), text(login, R.id.login_error_msg_tv));

        enter(login, EMAIL, PASSWORD);
        signIn.performClick();
        idle();

        assertTrue(model.isLoggedIn());
        // Login stores exactly one system account, named by the email. Its user data holds the
        // user ID, the SSO credentials and a last-login time as a string of milliseconds.
        Account[] accounts = accountManager.getAccountsByType("RazerLtd");
        assertEquals(1, accounts.length);
        assertEquals(EMAIL, accounts[0].name);
        assertEquals(model.getRazerUser().GetId(), accountManager.getUserData(accounts[0], BundleFactory.USER_ID));
        assertEquals(model.getSSOCredentials(), accountManager.getUserData(accounts[0], BundleFactory.SSO_CREDENTIALS));
        long loginTime = Long.parseLong(accountManager.getUserData(accounts[0], BundleFactory.LAST_LOGIN_TIME));
        // The login time is checked against the current time within a 60-second margin, not for an
        // exact value.
        assertTrue(System.currentTimeMillis() - loginTime < 60000);
        assertEquals(CuxExample.About.class, nextScreen());
        // Login finishes itself after it starts the success screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void createAccountNeedsTermsThenCreatesAndLogsIn() {
        CuxExample.CreateAccount create = open(CuxExample.CreateAccount.class);
        enter(create, EMAIL, PASSWORD);
        // With the terms box unticked, create shows its error in the error view.
        create.findViewById(R.id.btn_create_activity_create_account).performClick();
        assertEquals(app.getString(R.string.toast_text_error_tos_not_checked_activity_create_account),
                text(create, R.id.btn_error_activity_create_account));

        TextView terms = (TextView) create.findViewById(R.id.tv_terms_activity_create_account);
        Spanned spanned = (Spanned) terms.getText();
        // Offsets 21 and 42 are characters inside the two links of the screen's terms text. The
        // span at each one opens the web view with the title and the resource URL checked below.
        spanned.getSpans(21, 22, ClickableSpan.class)[0].onClick(terms);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(CuxExample.WebView.class, classOf(page));
        assertEquals("Terms of Service", page.getStringExtra(IntentFactory.EXTRA_PAGE_TITLE));
        assertEquals(app.getString(R.string.url_terms_of_service), page.getStringExtra(IntentFactory.EXTRA_PAGE_URL));
        spanned.getSpans(42, 43, ClickableSpan.class)[0].onClick(terms);
        page = shadowOf(app).getNextStartedActivity();
        assertEquals("Privacy Policy", page.getStringExtra(IntentFactory.EXTRA_PAGE_TITLE));
        assertEquals(app.getString(R.string.url_privacy_policy), page.getStringExtra(IntentFactory.EXTRA_PAGE_URL));

        ((android.widget.CheckBox) create.findViewById(R.id.cb_terms_activity_create_account)).setChecked(true);
        create.findViewById(R.id.btn_create_activity_create_account).performClick();
        idle();

        // After creating the account, the user is logged in, one system account is stored, and the
        // next screen is VerifyAccount, not About.
        assertTrue(model.isLoggedIn());
        assertEquals(1, accountManager.getAccountsByType("RazerLtd").length);
        assertEquals(CuxExample.VerifyAccount.class, nextScreen());
    }

    @Test
    public void loginFinishesWhenTheUserDataCanNotBeFetched() throws Exception {
        SynapseSDK.GetInstance().Register(EMAIL, PASSWORD);
        CuxExample.Login login = open(CuxExample.Login.class, new Intent(app, CuxExample.Login.class)
                .putExtra(IntentFactory.EXTRA_SUCCESS_INTENT, new Intent(app, CuxExample.About.class)));
        enter(login, EMAIL, PASSWORD);
        login.findViewById(R.id.btn_signin_activity_login).performClick();
        // Logged in; the user-data request that follows on the main looper finds no server.
        server.stop();
        idle();
        // Even though the user-data fetch failed, the latest dialog is closed and the success
        // screen still opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(CuxExample.About.class, nextScreen());
    }

    @Test
    public void createAccountFinishesWhenTheUserDataCanNotBeFetched() {
        CuxExample.CreateAccount create = open(CuxExample.CreateAccount.class);
        enter(create, EMAIL, PASSWORD);
        ((android.widget.CheckBox) create.findViewById(R.id.cb_terms_activity_create_account)).setChecked(true);
        create.findViewById(R.id.btn_create_activity_create_account).performClick();
        server.stop();
        idle();
        // Create behaves like login here: the dialog is closed and VerifyAccount opens even
        // without the user data.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(CuxExample.VerifyAccount.class, nextScreen());
    }

    @Test
    public void termsLinksCoverTheirLabelsWhereverTheTextPutsThem() {
        CuxExample.CreateAccount create = open(CuxExample.CreateAccount.class);
        // onAgreeTerms puts the given text on the terms view. The assertions then require each of
        // the two links to cover exactly its label, in order, at offsets unlike those of the
        // resource text.
        new CreateAccountPresenter(create, create).onAgreeTerms("By signing up, you agree to our Terms of Service and Privacy Policy.");
        Spanned spanned = (Spanned) ((TextView) create.findViewById(R.id.tv_terms_activity_create_account)).getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals("Terms of Service", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        assertEquals("Privacy Policy", spanned.subSequence(spanned.getSpanStart(links[1]), spanned.getSpanEnd(links[1])).toString());
    }

    @Test
    public void ssoStartContinuesSwitchesAndLogsOutWhenTheAccountGoes() throws Exception {
        Account account = loggedInWithAccount();
        model.clearSavedCredential();
        Intent intent = new Intent(app, CuxExample.SSOStart.class).putExtra(IntentFactory.SSO_USER_EMAIL, EMAIL);
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<CuxExample.SSOStart> controller = Robolectric.buildActivity(CuxExample.SSOStart.class, intent).setup();
        CuxExample.SSOStart sso = controller.get();
        // SSOStart shows the email passed in the SSO_USER_EMAIL extra.
        assertEquals(EMAIL, text(sso, R.id.textView_welcome_user_email));

        // Switching accounts goes to Login without logging in.
        sso.findViewById(R.id.textView_switch_accounts).performClick();
        assertEquals(CuxExample.Login.class, nextScreen());

        // The saved credential was cleared, so continuing logs in from the stored account alone,
        // and the user is then sent to About.
        sso.findViewById(R.id.button_continue).performClick();
        idle();
        assertTrue(model.isLoggedIn());
        assertEquals(CuxExample.About.class, nextScreen());

        model.clearSavedCredential();
        accountManager.removeAccountExplicitly(account);
        // With the account removed, resuming the screen sends the user to Login.
        controller.pause().resume();
        assertEquals(CuxExample.Login.class, nextScreen());
    }

    @Test
    public void createRazerIdSavesOnTheServerOrSkips() throws Exception {
        loggedInWithAccount();
        CuxExample.CreateRazerId screen = open(CuxExample.CreateRazerId.class);
        ((TextView) screen.findViewById(R.id.et_razer_id_activity_link_razer_id)).setText("ana_gamer");
        // Saving sends the name to the server, and the model then reports it as the current value.
        screen.findViewById(R.id.btn_save_activity_link_razer_id).performClick();
        idle();
        assertEquals("ana_gamer", model.getRazerId());
        assertEquals(app.getString(R.string.toast_text_created_activity_create_razer_id), ShadowToast.getTextOfLatestToast());
        assertEquals(CuxExample.About.class, nextScreen());
        // The SDK's length rule: 5 to 24 characters.
        assertEquals(SynapseAuthenticationModel.Code.OK, model.SetRazerId("kimle").code);
        // Exactly 24 characters is accepted and stored, so both bounds are inclusive; 4 and 25
        // characters fail with the message below.
        assertEquals(SynapseAuthenticationModel.Code.OK, model.SetRazerId("k".repeat(24)).code);
        assertEquals("k".repeat(24), model.getRazerId());
        assertEquals("RazerId must be between 5 and 24 characters", model.SetRazerId("kiml").message);
        assertEquals("RazerId must be between 5 and 24 characters", model.SetRazerId("k".repeat(25)).message);

        screen = open(CuxExample.CreateRazerId.class);
        // Skip goes to About without saving anything.
        screen.findViewById(R.id.skip_TV).performClick();
        assertEquals(CuxExample.About.class, nextScreen());
    }

    @Test
    public void forgotPasswordMailsTheResetToAKnownEmail() throws Exception {
        SynapseSDK.GetInstance().Register(EMAIL, PASSWORD);
        // The mail list is cleared so that only mail sent during this test is found.
        server.mail.clear();
        CuxExample.Login login = open(CuxExample.Login.class);
        // With empty fields, the email check fails on the click before any request is made.
        login.findViewById(R.id.tv_forgot_password_activity_login).performClick();
        assertEquals(app.getString(R.string.toast_text_error_invalid_email), text(login, R.id.login_error_msg_tv));
        // A well-formed but unknown email does reach the server; the server's failure text is
        // shown and no mail is recorded.
        enter(login, "bo@example.com", "");
        login.findViewById(R.id.tv_forgot_password_activity_login).performClick();
        idle();
        // The server's own message for the failure.
        assertEquals("USER_NOT_FOUND", text(login, R.id.login_error_msg_tv));
        assertTrue(server.mail.isEmpty());

        enter(login, EMAIL, "");
        login.findViewById(R.id.tv_forgot_password_activity_login).performClick();
        idle();
        // Mail for the registered address is recorded under that address.
        assertNotNull(server.mail.get(EMAIL));
        assertEquals(app.getString(R.string.toast_text_sent_reset_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyAccountResendsTheMailForTheAccountsEmail() throws Exception {
        loggedInWithAccount();
        server.mail.clear();
        CuxExample.VerifyAccount screen = open(CuxExample.VerifyAccount.class);
        // No email is typed on this screen, so the resend goes to the logged-in account's address.
        screen.findViewById(R.id.resend_email_tv).performClick();
        idle();
        assertNotNull(server.mail.get(EMAIL));
        assertEquals(app.getString(R.string.toast_text_sent_activity_verify_account), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackSubmitsOrAsksForAComment() throws Exception {
        loggedInWithAccount();
        CuxExample.Feedback feedback = open(CuxExample.Feedback.class);
        Button submit = (Button) feedback.findViewById(R.id.btnSubmit);
        // Submit stays disabled until a radio option is chosen.
        assertFalse(submit.isEnabled());
        ((RadioButton) feedback.findViewById(R.id.radio0)).setChecked(true);
        ((TextView) feedback.findViewById(R.id.etComment)).setText("   ");
        submit.performClick();
        assertEquals(app.getString(R.string.description_should_not_be_empty), ShadowToast.getTextOfLatestToast());

        ((TextView) feedback.findViewById(R.id.etComment)).setText("Please add a sleep timer.");
        submit.performClick();
        idle();
        // A single report on the server shows that the blank comment was not sent.
        assertEquals(1, server.reportCount());
        assertEquals(app.getString(R.string.thank_you_your_feedback_has_been_submitted), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutOpensTermsPrivacyAndFeedback() throws Exception {
        loggedInWithAccount();
        CuxExample.About about = open(CuxExample.About.class);
        about.findViewById(R.id.text_view_terms_of_service).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(CuxExample.WebView.class, classOf(page));
        assertEquals(app.getString(R.string.url_terms_of_service), page.getStringExtra(IntentFactory.EXTRA_PAGE_URL));
        about.findViewById(R.id.text_view_privacy_policy).performClick();
        page = shadowOf(app).getNextStartedActivity();
        // The privacy page is titled from the privacy_policy string resource.
        assertEquals(app.getString(R.string.privacy_policy), page.getStringExtra(IntentFactory.EXTRA_PAGE_TITLE));
        about.findViewById(R.id.button_send_feedback).performClick();
        assertEquals(CuxExample.Feedback.class, nextScreen());
    }

    @Test
    public void webViewLoadsTheUrlUnderItsTitle() {
        // startActivity only queues the intent from the About screen. The test opens it by hand,
        // because Robolectric does not launch it.
        BaseWebViewActivity.startActivity(open(CuxExample.About.class), CuxExample.WebView.class,
                "Terms of Service", "https://www.example.com/terms-of-service");
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = open(classOf(intent).asSubclass(Activity.class), intent);
        // The title is set both as the activity title and in the fragment's title view, and the
        // URL is loaded into the WebView.
        assertEquals("Terms of Service", screen.getTitle().toString());
        assertEquals("Terms of Service", text(screen, R.id.tv_title_fragment_web_view));
        WebView web = (WebView) screen.findViewById(R.id.wv_fragment_web_view);
        assertEquals("https://www.example.com/terms-of-service", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void addAccountShowsItsNoticeAndCloses() {
        // Only create() is run, so the notice toast and finishing both happen in onCreate.
        AddRazerAccountActivity screen = Robolectric.buildActivity(AddRazerAccountActivity.class).create().get();
        assertEquals(app.getString(R.string.add_account_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void everyScreenLogsOutASessionWhoseAccountWasRemoved() throws Exception {
        Account account = loggedInWithAccount();
        ActivityController<CuxExample.About> about = Robolectric.buildActivity(CuxExample.About.class).setup();
        assertTrue(model.isLoggedIn());
        // A resumed screen with a valid login starts no other screen.
        assertNull(nextScreen());

        accountManager.removeAccountExplicitly(account);
        // Pausing and resuming runs the resume check again; it finds the account gone, logs out
        // and starts Login.
        about.pause().resume();
        assertFalse(model.isLoggedIn());
        assertEquals(CuxExample.Login.class, nextScreen());
    }

    @Test
    public void credentialsFollowTheSignUpRules() {
        CredentialsModel credentials = new CredentialsModel();
        // An address with no @ and an empty string are rejected. Passwords must be 8 to 200
        // characters long, with both bounds inclusive.
        assertTrue(credentials.ValidateEmail(EMAIL));
        assertFalse(credentials.ValidateEmail("ana.example.com"));
        assertFalse(credentials.ValidateEmail(""));
        assertTrue(credentials.ValidatePassword("12345678"));
        assertFalse(credentials.ValidatePassword("1234567"));
        assertTrue(credentials.ValidatePassword("x".repeat(200)));
        assertFalse(credentials.ValidatePassword("x".repeat(201)));
    }
}
