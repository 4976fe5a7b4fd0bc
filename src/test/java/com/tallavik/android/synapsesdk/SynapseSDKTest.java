/*
 * Runs SynapseSDK calls end to end against an AccountServer started on a free loopback port. The
 * calls cover registration and login, token refresh and session fallback in TryAutoLogin,
 * verification and password changes, user data and profiles, settings, account search and merging,
 * feedback and licences. A new server is started before each test and stopped after it, and each
 * test registers its own address. Because the SDK is one shared instance, setUp points it at the
 * new server every time. Tests that change client-side shared state restore it in a finally block.
 */
package com.tallavik.android.synapsesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tallavik.android.synapsesdk.CopException.CopError;
import com.tallavik.android.synapsesdk.cop.Token;
import com.tallavik.stubs.accountserver.AccountServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.OkHttpClient;

/**
 * The SDK's jobs as a caller runs them, against the stand-in account server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SynapseSDKTest {
    private static final String PASSWORD = "secret-1";
    private AccountServer server;
    private SynapseSDK sdk;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; server.url() then gives the address every SDK
        // endpoint is set to.
        server = new AccountServer(0);
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        sdk = SynapseSDK.GetInstance(app, 12, "beam", server.url(), server.url(), "beam-test", "beam-client",
                new String[] {"profile"}, AuthenticatorType.COMMS, SynapseSDK.API_VERSION_V7);
        // The SDK is a process-wide singleton: point it at this test's application and server.
        SynapseSDK.AppContext = app;
        ServerUtility.setUserAgentInfo();
        sdk.SetServerAddress(server.url());
        sdk.SetoAuthAddress(server.url());
        sdk.SetFeedbackAddress(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void registerAndLogin(String email) throws Exception {
        sdk.Register(email, PASSWORD);
        sdk.Login(email, PASSWORD, true);
    }

    @Test
    public void registerLoginWrongPasswordAndLogout() throws Exception {
        String registrationKey = sdk.Register("ana@example.com", PASSWORD);
        assertFalse(registrationKey.isEmpty());
        // A wrong password fails with AUTHENTICATION_FAILED as the first error and does not log
        // the SDK in.
        AuthenticationException wrong = assertThrows(AuthenticationException.class,
                () -> sdk.Login("ana@example.com", "wrong", true));
        assertEquals(CopError.AUTHENTICATION_FAILED, wrong.GetFirstError());
        assertFalse(sdk.IsLoggedin());

        sdk.Login("ana@example.com", PASSWORD, true);
        RazerUser user = sdk.GetCurrentUser();
        assertTrue(sdk.IsLoggedin());
        assertFalse(user.GetOAuthToken().accessToken.isEmpty());

        // Logout clears the current user. The server then refuses the old user's token with
        // InvalidTokenException.
        sdk.Logout();
        assertFalse(sdk.IsLoggedin());
        assertNull(sdk.GetCurrentUser());
        assertThrows(InvalidTokenException.class, () -> UserProfileProcessor.getInstance().GetUserDataV7(user));
    }

    @Test
    public void autoLoginRefreshesExpiredAccessTokenAndSsoLoginRestoresSession() throws Exception {
        registerAndLogin("ben@example.com");
        Token before = sdk.GetCurrentUser().GetOAuthToken();
        // The copy keeps the access token but sets no refresh token and an expiry in the past, so
        // TryAutoLogin has to refresh. The refresh token is the same afterwards, so the one saved
        // at login was used.
        Token expired = new Token();
        expired.accessToken = before.accessToken;
        expired.expiry = -60;
        Authentication.getIntance().updateOAuthCredentials(expired);

        assertTrue(sdk.TryAutoLogin(null));
        Token after = sdk.GetCurrentUser().GetOAuthToken();
        assertEquals(before.refreshToken, after.refreshToken);
        assertNotEquals(before.accessToken, after.accessToken);
        // Expiry is compared with System.currentTimeMillis, so a refreshed token's expiry is a
        // millisecond time later than now.
        assertTrue(after.expiry > System.currentTimeMillis());

        RazerUser user = sdk.GetCurrentUser();
        // The saved SSO and OAuth credentials, taken before ClearSavedCredentials, are enough to
        // log the same user back in with a new session token.
        String sso = sdk.getSSOCredentials();
        String oauth = sdk.getOAuthCredentials();
        sdk.ClearSavedCredentials();
        assertFalse(sdk.IsLoggedin());
        sdk.Login(user.GetId(), sso, oauth, System.currentTimeMillis());
        assertTrue(sdk.IsLoggedin());
        assertEquals(user.GetId(), sdk.GetCurrentUser().GetId());
        assertNotEquals(user.GetToken(), sdk.GetCurrentUser().GetToken());
    }

    @Test
    public void autoLoginFallsBackToSessionCredentialsWhenRefreshTokenIsRefused() throws Exception {
        registerAndLogin("bo@example.com");
        String session = sdk.GetCurrentUser().GetToken();
        // Token.getToken takes the refresh token first, then the access token and the expiry. A
        // refresh token the server does not know forces TryAutoLogin onto the saved session
        // credentials, which yield a new token pair and a new session token.
        Authentication.getIntance().saveOAuthCredentials(Token.getToken("revoked", "stale", -60, ""));

        assertTrue(sdk.TryAutoLogin());
        Token token = sdk.GetCurrentUser().GetOAuthToken();
        assertNotEquals("revoked", token.refreshToken);
        assertTrue(token.expiry > System.currentTimeMillis());
        assertNotEquals(session, sdk.GetCurrentUser().GetToken());
    }

    @Test
    public void autoLoginWithoutSessionCredentialsFailsAfterTheTokenRefresh() throws Exception {
        registerAndLogin("al@example.com");
        Token token = sdk.GetCurrentUser().GetOAuthToken();
        // The saved tokens are real but marked expired. With the SSO credentials cleared,
        // TryAutoLogin is expected to fail even though the refresh token is valid.
        Authentication.getIntance().saveOAuthCredentials(Token.getToken(token.refreshToken, token.accessToken, -60, ""));
        Authentication.getIntance().clearSSOCredentials();

        assertFalse(sdk.TryAutoLogin());
    }

    @Test
    public void autoLoginKeepsTheSessionWhenNoOAuthClientIsConfigured() throws Exception {
        // With no OAuth client set, TryAutoLogin keeps the login session. The finally block puts
        // back the client id and scopes from setUp, since the SDK instance is shared.
        sdk.SetOAuthInfo(null, null);
        try {
            registerAndLogin("sam@example.com");
            assertTrue(sdk.TryAutoLogin());
            assertTrue(sdk.IsLoggedin());
            assertNotNull(sdk.GetCurrentUser());
        } finally {
            sdk.SetOAuthInfo("beam-client", new String[] {"profile"});
        }
    }

    @Test
    public void verificationPasswordResetAndChangePassword() throws Exception {
        // With 0, login right after registration is refused as unverified. The exception carries
        // the registration key that the verification request needs.
        server.unverifiedLoginMillis = 0;
        String email = "cy@example.com";
        String registrationKey = sdk.Register(email, PASSWORD);
        LoginIDNotVerifiedException unverified = assertThrows(LoginIDNotVerifiedException.class,
                () -> sdk.Login(email, PASSWORD, true));
        assertEquals(registrationKey, unverified.GetRegistrationKey());

        sdk.RequestVerification(email, LoginType.Email, registrationKey);
        // server.mail holds the latest key sent to each address. A wrong key is refused, and the
        // password reset below sends a new key.
        String verificationKey = server.mail.get(email);
        assertThrows(CopException.class, () -> sdk.SendVerification(email, LoginType.Email, "guess"));
        sdk.SendVerification(email, LoginType.Email, verificationKey);
        sdk.Login(email, PASSWORD, true);
        assertTrue(sdk.IsLoggedin());

        sdk.resetPassword(email);
        assertNotEquals(verificationKey, server.mail.get(email));
        CopException unknown = assertThrows(CopException.class, () -> sdk.resetPassword("nobody@example.com"));
        assertEquals(CopError.USER_NOT_FOUND, unknown.GetFirstError());

        // A wrong current password fails with AUTHENTICATION_FAILED. After a successful change,
        // only the new password logs in.
        CopException wrongOld = assertThrows(CopException.class, () -> sdk.ChangePassword("wrong", "secret-2", "secret-2"));
        assertEquals(CopError.AUTHENTICATION_FAILED, wrongOld.GetFirstError());
        sdk.ChangePassword(PASSWORD, "secret-2", "secret-2");
        sdk.Logout();
        assertThrows(AuthenticationException.class, () -> sdk.Login(email, PASSWORD, true));
        sdk.Login(email, "secret-2", true);
        assertTrue(sdk.IsLoggedin());
    }

    @Test
    public void userDataAndProfileRoundTrip() throws Exception {
        registerAndLogin("dee@example.com");
        UserDataV7 v7 = new UserDataV7();
        v7.SetRazerId("DeeGamer");
        v7.SetFirstName("Dee");
        // The ampersand checks that the value survives encoding on its way to the server and back.
        v7.SetLastName("Lee & Co");
        v7.SetCity("Oslo");
        sdk.PutUserDataV7(null, null, v7);
        UserDataV7 gotV7 = sdk.GetUserDataV7();
        assertEquals("DeeGamer", gotV7.GetRazerId());
        assertEquals("Dee", gotV7.GetFirstName());
        assertEquals("Lee & Co", gotV7.GetLastName());
        assertEquals("Oslo", gotV7.GetCity());
        // Login 0 is the address used to register.
        assertEquals("dee@example.com", gotV7.GetEmailLogin(0).Login);

        UserData v5 = new UserData();
        v5.SetNickname("deedee");
        sdk.PutUserData(v5);
        UserData gotV5 = sdk.GetUserData();
        assertEquals("deedee", gotV5.GetNickname());
        // The older UserData shows the id set through UserDataV7, so both calls read the same
        // account data.
        assertEquals("DeeGamer", gotV5.GetRazerId());

        UserProfile profile = new UserProfile();
        profile.GetProfileItems().add(new UserProfileItem("Hobby", "chess", UserProfileItem.AccessType.FRIENDS));
        sdk.PutUserProfile(profile);
        UserProfile got = sdk.GetUserProfile();
        assertEquals("chess", got.GetItem("Hobby").Value);
        assertEquals(UserProfileItem.AccessType.FRIENDS, got.GetItem("Hobby").Access);
        // The profile also lists the nickname set through PutUserData, and no returned item name
        // may start with '#'.
        assertEquals("deedee", got.GetItem("Nickname").Value);
        for (UserProfileItem item : got.GetProfileItems()) {
            assertFalse(item.Name, item.Name.startsWith("#"));
        }
        sdk.DeleteUserProfile("Hobby");
        assertNull(sdk.GetUserProfile().GetItem("Hobby"));
    }

    @Test
    public void settingsSetGetListAndDelete() throws Exception {
        registerAndLogin("eve@example.com");
        // SetSetting stores a string, a byte array and an int under the remote/ prefix, and each
        // is read back with its matching getter.
        sdk.SetSetting("remote/", "room", "Living room");
        sdk.SetSetting("remote/", "blob", new byte[] {1, 2, 3});
        sdk.SetSetting("remote/", "volume", 7);

        assertEquals("Living room", sdk.GetSettingAsString("remote/", "room"));
        assertArrayEquals(new byte[] {1, 2, 3}, sdk.GetSettingAsBytes("remote/", "blob"));
        assertEquals(7, sdk.GetSettingAsInt("remote/", "volume"));
        assertEquals("Living room", sdk.GetSetting("remote/", "room").GetString());
        List<Setting> list = sdk.GetSettingList("remote/", "");
        assertEquals(3, list.size());
        // Index 1 is blob, the second one set, so the list keeps the order in which settings were
        // set rather than name order.
        assertEquals("blob", list.get(1).Name);
        assertArrayEquals(new byte[] {1, 2, 3}, list.get(1).GetData());

        sdk.DeleteSetting("remote/", "blob");
        // A deleted setting reads back as null and drops out of the list. A prefix with no
        // settings gives an empty list.
        assertNull(sdk.GetSettingAsBytes("remote/", "blob"));
        assertEquals(2, sdk.GetSettingList("remote/", "").size());
        assertTrue(sdk.GetSettingList("other/", "").isEmpty());
    }

    @Test
    public void settingWhoseDataCannotBeFetchedGivesTheLocalCopy() throws Exception {
        registerAndLogin("gil@example.com");
        sdk.SetSetting("remote/", "room", "Living room");
        HttpUtility http = HttpUtility.getInstance();
        // The shared HttpUtility client is swapped for one that rewrites every /settingdata/ URL
        // to /settingdata/gone, so the SDK must answer from its local copy. The finally block
        // restores the client for the tests that follow.
        OkHttpClient client = http.client;
        // The data server answers 404, as for a value no longer stored.
        http.client = client.newBuilder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().url(chain.request().url().toString().replaceAll("/settingdata/.*", "/settingdata/gone")).build())).build();
        try {
            assertEquals("Living room", sdk.GetSettingAsString("remote/", "room"));
        } finally {
            http.client = client;
        }
    }

    @Test
    public void searchLoginIdsMergeAndRazerIdAvailability() throws Exception {
        registerAndLogin("fay@example.com");
        String fay = sdk.GetCurrentUser().GetId();
        // The provider id is linked to this user, so a lookup of two ids maps only the linked one
        // to the user's id.
        sdk.SearchPut(SocialProvider.FACEBOOK, "fb-100");
        assertEquals(Collections.singletonMap("fb-100", fay),
                sdk.SearchGet(SocialProvider.FACEBOOK, Arrays.asList("fb-100", "fb-200")));

        sdk.AddLoginId("fay@work.example", LoginType.Email);
        assertEquals(2, sdk.GetUserDataV7().GetEmailLoginCount());
        sdk.RemoveLoginId("fay@work.example", LoginType.Email);
        assertEquals(1, sdk.GetUserDataV7().GetEmailLoginCount());

        sdk.Register("gus@example.com", PASSWORD);
        // Checking the second account's password gives a user that MergeAccount folds into the
        // current account. That account's address then becomes the current account's second email
        // login.
        RazerUser gus = sdk.VerifyRazerLogin("gus@example.com", PASSWORD);
        assertTrue(sdk.MergeAccount(gus));
        assertEquals("gus@example.com", sdk.GetUserDataV7().GetEmailLogin(1).Login);

        // A free id becomes unavailable once this account takes it.
        assertTrue(sdk.RazerIdAvailable("FayRazer"));
        UserDataV7 data = new UserDataV7();
        data.SetRazerId("FayRazer");
        sdk.PutUserDataV7(null, null, data);
        assertFalse(sdk.RazerIdAvailable("FayRazer"));
    }

    @Test
    public void feedbackSubmitReturnsReportId() throws Exception {
        registerAndLogin("hal@example.com");
        // On a server started for this test, the first report gets id 1.
        assertEquals(1, sdk.SubmitFeedback(Feedback.Category.BUG_REPORT, "Remote", "Keys lag", false));
    }

    @Test
    public void licenceCallsAreRefused() throws Exception {
        registerAndLogin("ida@example.com");
        // All three licence calls throw CopException on this server.
        assertThrows(CopException.class, () -> sdk.GetLicense("SN-1"));
        assertThrows(CopException.class, () -> sdk.PutLicense("CODE-1", "SN-1"));
        assertThrows(CopException.class, () -> sdk.PostLicense("KEY-1", "SN-1", true));
    }
}
