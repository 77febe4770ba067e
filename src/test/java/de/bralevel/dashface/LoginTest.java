package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import de.bralevel.dashface.features.handshake.AuthMethod;
import de.bralevel.dashface.features.handshake.HandshakeResult;
import de.bralevel.dashface.helper.ClearLocalDataTask;

/**
 * The login side from the start against the stand-in server, which never grants a
 * licence: a correct login ends at the no-licence message; what follows the check starts from
 * onLoginSuccess. Hosts this machine lacks (browser, OpenID provider, sensor, JavaScript engine)
 * are played by the test where the app hands over to them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The launcher starts LaunchActivity, which opens the login form. */
    @Test
    public void startShowsLoginForm() throws Exception {
        AppDriver.server();
        Application app = RuntimeEnvironment.getApplication();
        Activity launch = AppDriver.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(launch instanceof LaunchActivity);
        LoginScreenActivity login = AppDriver.follow(launch);
        // the login-method handshake answered "own form", so the whole native form is shown
        for (View v : new View[] {login.viewBinding.inputService, login.viewBinding.inputClient, login.viewBinding.inputEmail,
                login.viewBinding.inputPassword, login.viewBinding.btnLogin, login.viewBinding.linkDemo, login.viewBinding.linkSignup}) {
            assertTrue(v.isShown());
        }
        assertFalse(login.viewBinding.flError.isShown());
    }

    /** The login with the branches it rests on: validate() catches empty fields, a wrong password fails the logon, a right one ends at the licence check. */
    @Test
    public void loginEndsAtLicenceCheck() throws Exception {
        LoginScreenActivity login = AppDriver.loginForm();
        login.viewBinding.btnLogin.performClick();
        assertEquals(login.getString(R.string.service_url_missing), login.viewBinding.inputService.getError());
        assertEquals(login.getString(R.string.client_missing), login.viewBinding.inputClient.getError());
        assertEquals(login.getString(R.string.user_name_missing), login.viewBinding.inputEmail.getError());
        assertEquals(login.getString(R.string.password_missing), login.viewBinding.inputPassword.getError());
        assertTrue(login.viewBinding.btnLogin.isEnabled());

        AppDriver.login(login, "anna", "wrong");
        assertShows(login, R.string.logon_failed);
        assertFalse(login.mCoreModel.getCredentials().getIsValid());

        AppDriver.login(login, "anna", "Anna#2024");
        assertShows(login, R.string.no_license_description);
        assertTrue(login.mCoreModel.getCredentials().getIsValid());
        assertFalse(login.mCoreModel.getCredentials().getHasLicense());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** On the stand-in's AD service: the handshake names AD, so the logon sends the RSA-encrypted password, not the hash. */
    @Test
    public void adLoginSendsEncryptedPassword() throws Exception {
        LoginScreenActivity login = adLoginForm();
        typeAndLogin(login, "anna", "wrong");
        assertEquals(AuthMethod.AD, HandshakeResult.getInstance().getAuthMethod());
        assertShows(login, R.string.logon_failed);

        typeAndLogin(login, "anna", "Anna#2024");
        assertShows(login, R.string.no_license_description);
        assertTrue(login.mCoreModel.getCredentials().getIsValid());
    }

    /**
     * Only reachable with FEATURE_CustomServiceAndClient_Enabled false (bools.xml has true); the
     * test gives Settings that answer false, so login() takes its configuration-handshake branch.
     */
    @Test
    public void loginThroughConfigurationHandshake() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(DashfaceApplication.getInstance(), "mSettings", new Settings(app) {
            @Override
            public boolean isFeatureCustomServiceAndClientEnabled() {
                return false;
            }
        });
        LoginScreenActivity login = AppDriver.loginForm();
        assertFalse(login.viewBinding.inputService.isShown());
        assertFalse(login.viewBinding.inputClient.isShown());

        typeAndLogin(login, "nobody", "secret12");
        assertShows(login, "Unknown user");

        typeAndLogin(login, "anna", "Anna#2024");
        assertEquals(AppDriver.SERVICE_URL, login.mCoreModel.getCredentials().getServiceUrl());
        assertEquals(AppDriver.CLIENT, login.mCoreModel.getCredentials().getClientName());
        assertShows(login, R.string.no_license_description);
    }

    /**
     * The setup link selects the DEV handshake, whose tenant signs in at an OpenID provider. The
     * test is the browser (redirect result) and the provider (token answer).
     */
    @Test
    public void ssoLogin() throws Exception {
        AppDriver.server();
        installBrowser();
        LoginScreenActivity login = AppDriver.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("dashface://setup?UseAlternativeHandshakeService=yes&Service=DEV"))
                .setClass(RuntimeEnvironment.getApplication(), LoginScreenActivity.class));

        ShadowActivity.IntentForResult handOff = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(handOff);
        assertEquals(LoginScreenActivity.RC_AUTH, handOff.requestCode);
        assertFalse(login.viewBinding.btnLogin.isShown());
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(handOff.intent.getStringExtra("authRequest"));
        assertEquals("de.bralevel.dashface://oidc_callback", request.redirectUri.toString());
        assertEquals("dashface", request.clientId);

        ReflectionHelpers.setField(login, "authService", new AuthorizationService(login) {
            @Override
            public void performTokenRequest(TokenRequest tokenRequest, ClientAuthentication auth, TokenResponseCallback callback) {
                assertEquals("code-1", tokenRequest.authorizationCode);
                callback.onTokenRequestCompleted(new TokenResponse.Builder(tokenRequest).setTokenType("Bearer")
                        .setAccessToken("sso-anna").setAccessTokenExpiresIn(3600L).build(), null);
            }
        });
        Intent redirect = new AuthorizationResponse.Builder(request).setAuthorizationCode("code-1")
                .setState(request.state).build().toIntent();
        shadowOf(login).receiveResult(handOff.intent, Activity.RESULT_OK, redirect);
        waitForMessage(login);

        assertEquals("anna", login.mCoreModel.getCredentials().getUserName());
        assertEquals(AppDriver.CLIENT, login.mCoreModel.getCredentials().getClientName());
        assertTrue(login.mCoreModel.getCredentials().getIsValid());
        assertShows(login, R.string.no_license_description);
    }

    /** Opt in after a login (behind the check), then log in by the sensor's answer. */
    @Test
    public void biometricOptInAndLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        LoginScreenActivity login = AppDriver.loginForm();
        AppDriver.login(login, "anna", "Anna#2024");
        login.onLoginSuccess();
        AppDriver.settle(300);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.biometrical_authentication_message), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
        assertTrue(login.mCoreModel.useBiometricalAuthentication());
        assertEquals(SyncConfigurationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        LoginScreenActivity again = AppDriver.loginForm();
        assertEquals("", again.viewBinding.inputPassword.getText().toString());
        ShadowBiometricPrompt.failCurrentSessionOnce();
        AppDriver.settle(100);
        assertTrue(again.viewBinding.btnFingerprint.isShown());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppDriver.settle(300);
        waitForMessage(again);
        assertEquals("Anna#2024", again.viewBinding.inputPassword.getText().toString());
        assertShows(again, R.string.no_license_description);
    }

    /** The first login, then the cached login: the first-login workload leads to the root view; later, without network, the cached login opens it again unless it has expired. */
    @Test
    public void firstLoginWorkloadThenOfflineLogin() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        assertNotNull(root);
        assertFalse(root.isFinishing());
        assertTrue(ClearLocalDataTask.hasConfigurationData());
        assertFalse(DashfaceApplication.getInstance().getCoreModel().getRootMetaViews().isEmpty());

        stopServer();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LoginScreenActivity.class);
        LoginScreenActivity login = AppDriver.start(start);
        assertEquals("anna", login.viewBinding.inputEmail.getText().toString());
        login.viewBinding.inputPassword.setText("wrong");
        login.viewBinding.btnLogin.performClick();
        waitForLogin(login);
        assertShows(login, R.string.logon_failed);

        login.viewBinding.inputPassword.setText("Anna#2024");
        login.viewBinding.btnLogin.performClick();
        waitForLogin(login);
        Activity sync = AppDriver.follow(login);
        assertTrue(sync instanceof SyncConfigurationActivity);
        // nothing to load: the screen moves on after 500 ms
        for (int i = 0; i < 100 && shadowOf(sync).peekNextStartedActivity() == null; i++) {
            AppDriver.settle(100);
        }
        assertTrue(AppDriver.follow(sync) instanceof RootViewActivity);
        assertFalse(DashfaceApplication.getInstance().getCoreModel().isNetworkConnected());

        // the last logon answer said the login has expired: offline that stops the login too
        DashfaceApplication.getInstance().getSettings().setLoginExpired(true);
        LoginScreenActivity expired = AppDriver.start(start);
        expired.viewBinding.inputPassword.setText("Anna#2024");
        expired.viewBinding.btnLogin.performClick();
        waitForLogin(expired);
        assertShows(expired, "Login expired");
        assertNull(shadowOf(expired).getNextStartedActivity());
    }

    /** The demo link fills in the demo account from strings.xml and logs in. */
    @Test
    public void demo() throws Exception {
        LoginScreenActivity login = AppDriver.loginForm();
        login.viewBinding.linkDemo.performClick();
        AppDriver.settle(250);
        waitForLogin(login);
        assertTrue(DashfaceApplication.getInstance().getIsDemoMode());
        assertFalse(login.viewBinding.inputService.isShown());
        assertEquals(login.getString(R.string.demo_serviceUrl), login.mCoreModel.getCredentials().getServiceUrl());
        assertEquals("demo", login.mCoreModel.getCredentials().getUserName());
        assertShows(login, R.string.no_license_description);

        // behind the licence check a record saved in the demo can be edited again
        RootViewActivity root = AppDriver.pastLicenceCheck(login);
        RecordsTest.open(root, "Bergmann KG");
        RecordsTest.menu(root, android.R.id.edit);
        RecordsTest.menu(root, R.id.save);
        RecordsTest.grantAsked(root);
        AppDriver.settle(2500);
        assertEquals(login.getString(R.string.demo_no_saving), shadowOf(RecordsTest.dialog()).getMessage());
        RecordsTest.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle(300);
        Menu menu = ((Toolbar) root.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(android.R.id.edit).isVisible());
    }

    /** The register link opens the registration page. */
    @Test
    public void registerLink() throws Exception {
        LoginScreenActivity login = AppDriver.loginForm();
        login.viewBinding.linkSignup.performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(login.getString(R.string.RegisterAccountUri), open.getDataString());
    }

    /** A setup link resolves to the login screen and fills in the form. */
    @Test
    public void setupLink() throws Exception {
        AppDriver.server();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dashface://setup?serviceUrl="
                + Uri.encode(AppDriver.SERVICE_URL) + "&clientName=Standin&userName=anna"));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(LoginScreenActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        LoginScreenActivity login = AppDriver.start(link.setClass(app, LoginScreenActivity.class));
        assertEquals(AppDriver.SERVICE_URL, login.viewBinding.inputService.getText().toString());
        assertEquals("Standin", login.viewBinding.inputClient.getText().toString());
        assertEquals("anna", login.viewBinding.inputEmail.getText().toString());
        assertTrue(login.viewBinding.btnLogin.isShown());
    }

    /** An expired login asks for a new password; after the change the next login passes the logon. */
    @Test
    public void changeExpiredPassword() throws Exception {
        LoginScreenActivity login = AppDriver.loginForm();
        AppDriver.login(login, "expired", "Expired#2023");
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("changePasswordDialog");
        assertNotNull(dialog);
        View view = dialog.requireView();
        assertTrue(view.findViewById(R.id.fl_hint).isShown());
        AccountTest.changePassword(dialog, "Expired#2023", "Renewed#2025", "Renewed#2025");
        assertEquals(login.getString(R.string.password_changed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        AppDriver.login(login, "expired", "Renewed#2025");
        assertShows(login, R.string.no_license_description);
    }

    /** The same on the AD service: the dialog sends both passwords RSA-encrypted; the next AD login takes the new one. */
    @Test
    public void changeExpiredPasswordOnAdService() throws Exception {
        LoginScreenActivity login = adLoginForm();
        typeAndLogin(login, "max", "Max#2022");
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("changePasswordDialog");
        assertNotNull(dialog);
        AccountTest.changePassword(dialog, "Max#2022", "Renewed#2026", "Renewed#2026");
        assertEquals(login.getString(R.string.password_changed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        typeAndLogin(login, "max", "Renewed#2026");
        assertShows(login, R.string.no_license_description);
    }

    /** Stops the stand-in; the next AppDriver.server() starts one on a new copy of the shipped data. */
    private static void stopServer() throws Exception {
        AppDriver.server().stop();
        ReflectionHelpers.setStaticField(AppDriver.class, "server", null);
    }

    /** The login form pointed at the stand-in's AD service (settings AuthMethods in its data). */
    private static LoginScreenActivity adLoginForm() throws Exception {
        LoginScreenActivity login = AppDriver.loginForm();
        login.viewBinding.inputService.setText("http://127.0.0.1:8765/AD/Service.svc/");
        login.viewBinding.inputClient.setText(AppDriver.CLIENT);
        return login;
    }

    /** A browser app, as AppAuth looks for one before it hands the sign-in over. */
    private static void installBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName main = new ComponentName(browser.packageName, "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static void typeAndLogin(LoginScreenActivity login, String user, String password) throws Exception {
        login.viewBinding.inputEmail.setText(user);
        login.viewBinding.inputPassword.setText(password);
        login.viewBinding.btnLogin.performClick();
        waitForLogin(login);
    }

    private static void waitForLogin(LoginScreenActivity login) throws Exception {
        AppDriver.settle(200);
        for (int i = 0; i < 100 && !login.viewBinding.btnLogin.isEnabled(); i++) {
            AppDriver.settle(100);
        }
    }

    private static void waitForMessage(LoginScreenActivity login) throws Exception {
        for (int i = 0; i < 100 && !login.viewBinding.flError.isShown(); i++) {
            AppDriver.settle(100);
        }
    }

    private static void assertShows(LoginScreenActivity login, int message) {
        assertShows(login, login.getString(message));
    }

    private static void assertShows(LoginScreenActivity login, String message) {
        assertTrue(login.viewBinding.flError.isShown());
        String shown = login.viewBinding.errorDetail.getText().toString();
        assertTrue(shown, shown.contains(message));
    }
}
