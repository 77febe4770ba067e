/*
 * Drives the account screens of the app under Robolectric: each test logs in through
 * AppDriver.behindLicenceCheck and then reaches its screen through the side menu. The static
 * helpers are shared by the tests: menu picks a drawer entry and waits, menuItems reads the
 * drawer's entries, latestDialogText reads the newest AlertDialog, and changePassword fills the
 * password dialog through reflection. Time moves only through AppDriver.settle, so each step that
 * posts work or starts an activity is followed by a settle before its result is checked. Settings
 * and PublicKeyUtil are process-wide singletons, so state changed in one test can reach the next
 * one in the same JVM.
 */
package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.test.platform.app.InstrumentationRegistry;

import de.bralevel.dashface.databinding.ChangePasswordViewBinding;
import de.bralevel.dashface.features.HamburgerMenu.SlidingListItem;
import de.bralevel.dashface.enums.SlidingMenuItem;
import de.bralevel.dashface.features.appSettings.SettingsConfiguration;
import de.bralevel.dashface.fragments.ChangePasswordDialogFragment;
import de.bralevel.dashface.features.certificatePinning.PublicKeyUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Behind the licence check: settings, change password, About/debug mode, logout, licences. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Chooses an entry of the side menu, as a tap on its row does, and lets its 300 ms delay pass. */
    static void menu(RootViewActivity root, SlidingMenuItem item) throws Exception {
        // The call goes straight to the activity's handler instead of through a row click;
        // settle(700) covers the delay with room for the work it posts.
        root.onSlidingMenuItemSelected(item);
        AppDriver.settle(700);
    }

    static List<SlidingMenuItem> menuItems(RootViewActivity root) throws Exception {
        // Waiting first lets changes posted just before, such as the debug entries added after the
        // logo taps, reach the drawer's list.
        AppDriver.settle(300);
        ListAdapter adapter = ((ListView) root.findViewById(R.id.left_drawer)).getAdapter();
        // A ListView with header or footer views wraps its adapter, and the wrapper's positions
        // count those views; unwrapping keeps getItem(i) on the SlidingListItem entries only.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        List<SlidingMenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(((SlidingListItem) adapter.getItem(i)).getItem());
        return items;
    }

    static String latestDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "title: message" of the newest dialog, or null when none was shown; callers pass
        // it as the assertion message so that a failure prints the dialog.
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void settingsAreAppliedAndTheServerLocksEntries() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        menu(root, SlidingMenuItem.Settings);
        SettingsActivity settingsActivity = AppDriver.follow(root);
        SettingsActivity.PrefsFragment prefs = (SettingsActivity.PrefsFragment)
                settingsActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Settings settings = DashfaceApplication.getInstance().getSettings();

        ListPreference displayMode = prefs.findPreference("displayMode");
        assertEquals("PHONE", displayMode.getValue());   // the app chose it for this small screen
        assertFalse(prefs.findPreference("leftWidth").isEnabled());
        displayMode.setValue("TABLET");
        // The leftWidth entry follows the display mode: disabled for PHONE, enabled once TABLET is
        // chosen.
        assertTrue(prefs.findPreference("leftWidth").isEnabled());
        assertEquals("Tablet (two panes)", String.valueOf(displayMode.getSummary()));
        ListPreference offlineMode = prefs.findPreference("offlineMode");
        offlineMode.setValue("AUTOMATIC");
        assertEquals(Settings.OfflineMode.AUTOMATIC, settings.getOfflineMode());
        // A startsWith check against the "title: message" form tests the dialog's title.
        assertTrue(latestDialogText(), latestDialogText().startsWith(root.getString(R.string.autosync_mode)));
        EditTextPreference interval = prefs.findPreference("autoSyncInterval");
        assertTrue(interval.isEnabled());
        interval.setText("5");   // below the platform minimum of 15 minutes
        // The value 5 is raised to 15 both in the stored settings and in the field's own text.
        assertEquals(15, settings.getAutoSyncInterval());
        assertEquals("15", interval.getText());
        interval.setText("");   // a cleared field keeps the last interval
        assertEquals(15, settings.getAutoSyncInterval());
        prefs.<EditTextPreference>findPreference("leftYear").setText("2025");
        assertEquals("2025", prefs.findPreference("leftYear").getSummary().toString());
        assertNotNull(prefs.findPreference("showSystemEvents"));
        assertNull(prefs.findPreference("certificate_pinning"));

        // back on the main screen, the changed display mode asks to restart
        settingsActivity.finish();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // A pause followed by a resume runs the root activity's resume path again, which is where
        // the changed display mode is noticed.
        host.callActivityOnPause(root);
        host.callActivityOnResume(root);
        assertTrue(latestDialogText(), latestDialogText().startsWith(root.getString(R.string.reinit_required)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(100);
        // Confirming the restart dialog starts RootViewActivity anew.
        assertEquals(RootViewActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());

        // the server's settings configuration hides the login-data entry and locks the sync interval
        settings.setSettingsConfiguration(new SettingsConfiguration(Map.of("SettingEntries", List.of(
                Map.of("Name", "ALWAYS_SYNC", "IsVisible", false, "IsReadOnly", false),
                Map.of("Name", "SYNC_INTERVAL", "IsVisible", true, "IsReadOnly", true),
                Map.of("Name", "SYNC_CONNECTION", "IsVisible", true, "IsReadOnly", true))), false));
        // a pinned server key did not match (the TLS layer reports it): the reset entry is offered
        de.bralevel.dashface.features.certificatePinning.PublicKeyUtil.getInstance().handleFailedKeyPinning();
        // A new SettingsActivity is started so that its preferences are built with the
        // configuration and the pinning state just set.
        SettingsActivity locked = AppDriver.start(new Intent(root, SettingsActivity.class));
        prefs = (SettingsActivity.PrefsFragment) locked.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNull(prefs.findPreference("forceSynch"));
        assertNull(prefs.findPreference("credentials"));
        // The read-only SYNC_INTERVAL and SYNC_CONNECTION entries are still shown but disabled,
        // while syncOnMobile, which the configuration does not name, stays enabled.
        assertFalse(prefs.findPreference("autoSyncInterval").isEnabled());
        assertFalse(prefs.findPreference("SYNC_CONNECTION").isEnabled());
        assertTrue(prefs.findPreference("syncOnMobile").isEnabled());
        // Clicking the reset entry clears the failed-pinning state that handleFailedKeyPinning
        // set.
        prefs.findPreference("delete_certificate_public_keys").performClick();
        assertFalse(de.bralevel.dashface.features.certificatePinning.PublicKeyUtil.hasPinningFailed());
        // a pin archive that cannot be read (its write was cut short) counts as failed pinning when
        // the next process reads it
        java.nio.file.Files.write(new java.io.File(root.getFilesDir(), "publicKeyPins.archive").toPath(), "{\"127.0.0.1\":[\"sha256/".getBytes());
        // With the static instance cleared, getInstance builds a new PublicKeyUtil that reads the
        // archive from disk, as a fresh process would.
        ReflectionHelpers.setStaticField(PublicKeyUtil.class, "instance", null);
        PublicKeyUtil pins = PublicKeyUtil.getInstance();
        assertTrue(PublicKeyUtil.hasPinningFailed());
        // Clearing the pins keeps the unreadable archive's state from reaching later tests in this
        // JVM.
        pins.clearAllPins();
    }

    /** Types into the change-password dialog and presses OK; a configured rule is run as the WebView would. */
    static ChangePasswordViewBinding changePassword(DialogFragment dialog, String old, String pw, String repeat) throws Exception {
        // The binding is private to the dialog, so it is read by field name; renaming viewBinding
        // breaks this helper.
        Field f = ChangePasswordDialogFragment.class.getDeclaredField("viewBinding");
        f.setAccessible(true);
        ChangePasswordViewBinding binding = (ChangePasswordViewBinding) f.get(dialog);
        binding.inputPasswordOld.setText(old);
        binding.inputPasswordNew.setText(pw);
        binding.inputPasswordRepeatNew.setText(repeat);
        binding.buttonOK.performClick();
        AppDriver.settle(200);
        // When the dialog checks a server rule it hands JavaScript to helperWebView and waits for
        // the callback, and the shadow records both the script and the callback.
        Field w = ChangePasswordDialogFragment.class.getDeclaredField("helperWebView");
        w.setAccessible(true);
        WebView webView = (WebView) w.get(dialog);
        if (webView != null && shadowOf(webView).getLastEvaluatedJavascriptCallback() != null) {
            // the host's part: run "/regex/.test("password")" and hand back its result
            Matcher m = Pattern.compile("return /(.*)/\\.test\\((\".*\")\\);").matcher(shadowOf(webView).getLastEvaluatedJavascript());
            // Group 1 is the pattern body and group 2 the quoted password: for return
            // /.{8,}/.test("short"); they are .{8,} and "short".
            assertTrue(m.find());
            // Parsing the quoted literal as a JSON value decodes its escapes, so a password
            // holding quotes or backslashes comes back as typed.
            String candidate = new JSONObject("{p:" + m.group(2) + "}").getString("p");
            // The callback gets "true" or "false", the text a WebView gives for a boolean result;
            // Java's find stands in for JavaScript's test.
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(Pattern.compile(m.group(1)).matcher(candidate).find()));
            AppDriver.settle(200);
        }
        // The longer wait covers the server call that follows a passing check.
        AppDriver.settle(1500);
        return binding;
    }

    @Test
    public void changePasswordChecksItsRules() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("demo", "demo1234");
        assertTrue(menuItems(root).contains(SlidingMenuItem.ChangePassword));
        menu(root, SlidingMenuItem.ChangePassword);
        DialogFragment dialog = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("changePasswordDialog");

        // The wrong old password is reported on the old-password field before any rule on the new
        // one is checked.
        ChangePasswordViewBinding b = changePassword(dialog, "wrong", "Newpass#1", "Newpass#1");
        assertEquals(root.getString(R.string.old_password_wrong), String.valueOf(b.inputPasswordOldLayout.getError()));
        b = changePassword(dialog, "demo1234", "short", "short");   // the server's rule: 8 characters
        assertEquals("The password needs at least 8 characters.", String.valueOf(b.inputPasswordNewLayout.getError()));
        // With a valid new password the new field has no error, and only the mismatching repeat is
        // flagged.
        b = changePassword(dialog, "demo1234", "Newpass#1", "Newpass#2");
        assertNull(b.inputPasswordNewLayout.getError());
        assertEquals(root.getString(R.string.passwords_dont_match), String.valueOf(b.inputPasswordRepeatNewLayout.getError()));
        b = changePassword(dialog, "demo1234", "Newpass#1", "Newpass#1");
        assertNull(b.inputPasswordRepeatNewLayout.getError());
        // An endsWith check against the "title: message" form tests the dialog's message.
        assertTrue(latestDialogText(), latestDialogText().endsWith(root.getString(R.string.password_changed)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // without a rule from the server the default rule asks for 8 characters
        Field rule = de.bralevel.dashface.models.UserCredential.class.getDeclaredField("mPasswordValidationRegex");
        rule.setAccessible(true);
        rule.set(DashfaceApplication.getInstance().getCoreModel().getCredentials(), "");
        // A new dialog is built so that it reads the cleared rule from the core model's
        // credentials.
        ChangePasswordDialogFragment plain = new ChangePasswordDialogFragment(DashfaceApplication.getInstance().getCoreModel());
        plain.show(root.getSupportFragmentManager(), "plain");
        AppDriver.settle(300);
        // The old password is now Newpass#1, because the change above succeeded.
        b = changePassword(plain, "Newpass#1", "short", "short");
        assertEquals(root.getString(R.string.password_too_short), String.valueOf(b.inputPasswordNewLayout.getError()));
        plain.dismiss();
    }

    @Test
    public void aboutShowsTheVersionAndItsLogoEntersDebugMode() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        menu(root, SlidingMenuItem.About);
        DialogFragment about = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("aboutDialog");
        View view = about.requireView();
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) view.findViewById(R.id.textViewVersion)).getText().toString());
        // Before debug mode the drawer has no SQLiteRaw entry.
        assertFalse(menuItems(root).contains(SlidingMenuItem.SQLiteRaw));
        // The logo is tapped eleven times, the count this test uses to switch debug mode on.
        for (int i = 0; i < 11; i++) view.findViewById(R.id.imageButton1).performClick();
        AppDriver.settle(300);
        assertTrue(DashfaceApplication.getInstance().hasDebugPermissions());
        assertEquals("Congrats! You entered developer stage!", ShadowToast.getTextOfLatestToast());
        assertTrue(menuItems(root).containsAll(List.of(SlidingMenuItem.SQLiteRaw, SlidingMenuItem.ShowLog, SlidingMenuItem.LeaveDebugmode)));
        menu(root, SlidingMenuItem.LeaveDebugmode);
        // Choosing LeaveDebugmode turns the debug permission off again.
        assertFalse(DashfaceApplication.getInstance().hasDebugPermissions());
    }

    @Test
    public void openSourceLicencesAreShown() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        menu(root, SlidingMenuItem.OpenSource);
        OpenSourceLicenseActivity licences = AppDriver.follow(root);
        // Screens.describe gives the shown views as text, which is searched for a licence entry.
        String shown = Screens.describe(licences);
        assertTrue(shown.contains("Material Components for Android"));
    }

    @Test
    public void logoutReturnsToTheLogin() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        menu(root, SlidingMenuItem.Logout);
        // Logout starts a new activity and finishes the root screen.
        Intent relaunch = shadowOf(root).getNextStartedActivity();
        assertTrue(root.isFinishing());
        // Starting that intent opens LaunchActivity, which after the logout goes on to the login
        // screen.
        Intent next = shadowOf((LaunchActivity) AppDriver.start(relaunch)).getNextStartedActivity();
        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
    }
}
