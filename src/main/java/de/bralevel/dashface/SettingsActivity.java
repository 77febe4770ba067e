/*
 * Builds the app's settings screen: the activity shows a preference fragment that loads its
 * entries from an XML resource, copies current values into their summaries, and removes or
 * disables entries based on feature flags, the last login method, biometric support, certificate
 * pinning state and an optional settings configuration. While the fragment is resumed, it listens
 * for shared preference changes. It pushes each changed value into the application's Settings
 * object, recreates the sync account and resizes the root activity's panes. Two maintenance
 * actions, deleting local data and checking database integrity, start background tasks and report
 * through dialogs.
 */
package de.bralevel.dashface;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.biometric.BiometricManager;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.features.appSettings.SettingEntry;
import de.bralevel.dashface.features.appSettings.SettingKeys;
import de.bralevel.dashface.features.appSettings.SettingsConfiguration;
import de.bralevel.dashface.features.certificatePinning.PublicKeyUtil;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.features.login.LoginMethodHelper;
import de.bralevel.dashface.features.offlinebackup.OfflineBackup;
import de.bralevel.dashface.helper.CheckDatabaseIntegrityTask;
import de.bralevel.dashface.helper.ClearLocalDataTask;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.SearchResult;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows PrefsFragment in place of the whole content view and closes itself when the up arrow is
 * pressed.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the fragment is built, because the summary loop in onCreatePreferences only
        // visits keys that already exist in shared preferences.
        Settings.setDefaultsIfNotPresent(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        PrefsFragment mPrefsFragment = new PrefsFragment();
        mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
        mFragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The up arrow finishes this activity instead of navigating to a declared parent; other
        // items only reach the superclass call above.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return false;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Calls updateLanguage on the core model's credentials each time a configuration change is
        // delivered to this activity.
        DashfaceApplication.getInstance().getCoreModel().getCredentials().updateLanguage();
    }

    /**
     * Owns every preference on the screen. It registers as a change listener only between onResume
     * and onPause, so values written while it is paused get no side effects.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings);

            EditTextPreference editTextPreference;
            ListPreference listPreference;


            SharedPreferences shared = getPreferenceScreen().getSharedPreferences();
            // Keys stored in preferences but absent from this screen make findPreference return
            // null, which fails both instanceof tests and is skipped.
            for (Map.Entry<String, ?> entry : shared.getAll().entrySet()) {
                Preference preference = findPreference(entry.getKey());

                if (preference instanceof EditTextPreference) {
                    editTextPreference = (EditTextPreference) preference;
                    // Edit fields show their raw text; list entries show the readable label of the
                    // selected value rather than the stored value.
                    editTextPreference.setSummary(editTextPreference.getText());
                } else if (preference instanceof ListPreference) {
                    listPreference = (ListPreference) preference;
                    listPreference.setSummary(listPreference.getEntry());
                }
            }

            // The change listener is not registered yet, so the dependent enabled states must be
            // set once here by hand.
            changeAutoSyncDisplay(getPreferenceScreen().getSharedPreferences());
            changeLeftPaneDisplay(getPreferenceScreen().getSharedPreferences());

            if (getResources().getBoolean(R.bool.fixedAutomaticOfflineMode)) {
                // Automatic Offline Mode is fixed
                findPreference("offlineMode").setEnabled(false);
            }

            Preference deleteLocalData = findPreference("delete_local_data");
            // Evaluated only when the screen is built, so a sync that starts or ends later does
            // not change this state until the screen is rebuilt.
            deleteLocalData.setEnabled(!DashfaceApplication.getInstance().getIsSyncRunning());
            // The click only opens a confirmation dialog; the clear task starts from the OK
            // button, which logs the request first, and configuration files are kept.
            deleteLocalData.setOnPreferenceClickListener(preference -> {
                AlertDialog.Builder sync = new AlertDialog.Builder(getActivity());

                sync.setTitle(getString(R.string.delete_local_data));
                sync.setMessage(getString(R.string.delete_local_data_message));
                sync.setNegativeButton(getString(android.R.string.cancel), (dialog, which) ->
                        dialog.cancel());
                sync.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                    dialog.cancel();

                    LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "ClearData",
                            "Daten werden aufgrund eines 'Lokale Daten löschen' vom Benutzer gelöscht");

                    ClearLocalDataTask clearLocalDataTask = new ClearLocalDataTask(getActivity(), DashfaceApplication.getInstance().getCoreModel(),
                            (success, backupCreated, canceled) -> {
                                // A backup is shared only when clearing succeeded and a backup was
                                // made; the canceled flag is not checked, and a null latest backup
                                // file means nothing is shared.
                                if (success && backupCreated) {
                                    File backupFile = OfflineBackup.getLatestBackupFile();
                                    if (backupFile != null) {
                                        Util.shareFile(getActivity(), backupFile);
                                    }
                                }
                            }, true);
                    clearLocalDataTask.setKeepConfigurationFiles(true);
                    clearLocalDataTask.start();
                });

                AlertDialog alertDialog = sync.create();
                alertDialog.show();
                return true;
            });


            // Runs the integrity task and, in its callback, shows its messages. Only a failed
            // check adds a button that clears local data; that clear passes no callback, so no
            // backup is shared.
            findPreference("check_integrity").setOnPreferenceClickListener(preference -> {
                CheckDatabaseIntegrityTask task = new CheckDatabaseIntegrityTask(getActivity(), DashfaceApplication.getInstance().getCoreModel(), (integrityCheckPassed, messages) -> {
                    AlertDialog.Builder sync = new AlertDialog.Builder(getActivity());

                    sync.setTitle(getString(R.string.check_integrity_result));
                    // Messages are joined one per line, so ["a", "b"] is shown as "a", a line
                    // break, then "b".
                    sync.setMessage(StringUtils.join(messages, System.lineSeparator()));
                    sync.setNegativeButton(getString(android.R.string.ok), (dialog, which) ->
                            dialog.cancel());

                    if (!integrityCheckPassed) {
                        sync.setPositiveButton(getString(R.string.delete_local_data), (dialog, which) -> {
                            dialog.cancel();

                            LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "ClearData",
                                    "Daten werden aufgrund eines 'Integrity Checks' vom Benutzer gelöscht");

                            ClearLocalDataTask clearLocalDataTask = new ClearLocalDataTask(getActivity(), DashfaceApplication.getInstance().getCoreModel(), null, true);
                            clearLocalDataTask.setKeepConfigurationFiles(true);
                            clearLocalDataTask.start();
                        });
                    }

                    AlertDialog alertDialog = sync.create();
                    alertDialog.show();
                });
                task.start();
                return true;
            });

            // The core model may be null here; in that case, as with no offline objects, the whole
            // download center category is removed.
            if (DashfaceApplication.getInstance().getCoreModel() == null || !DashfaceApplication.getInstance().getCoreModel().getHasOfflineObjects()) {
                // No Core object exists or does not have any offline object => download center is not useful in any way
                getPreferenceScreen().removePreference(findPreference("downloadcenter"));
            }

            // The pinning category is shown only after pinning has failed. Its switch starts from
            // the current active flag and writes each toggle back; returning true lets the switch
            // keep the new value.
            if (!PublicKeyUtil.hasPinningFailed()) {
                getPreferenceScreen().removePreference(findPreference("certificate_pinning"));
            } else {
                Preference deleteCertificatePublicKeys = findPreference("delete_certificate_public_keys");
                deleteCertificatePublicKeys.setOnPreferenceClickListener(preference -> {
                    PublicKeyUtil.getInstance().clearAllPins();
                    return true;
                });

                SwitchPreference certificatePinningActive = findPreference("certificate_pinning_active");
                certificatePinningActive.setChecked(PublicKeyUtil.isPinningActive());
                certificatePinningActive.setOnPreferenceChangeListener((preference, newValue) -> {
                    PublicKeyUtil.setPinningActive((boolean)newValue);
                    return true;
                });
            }

            if (!DashfaceApplication.getInstance().getSettings().isFeatureTurnoverEnabled()) {
                getPreferenceScreen().removePreference(findPreference("turnover_settings"));
            }

            if (!DashfaceApplication.getInstance().getSettings().isFeatureSystemEventsEnabled()) {
                getPreferenceScreen().removePreference(findPreference("calendar"));
            }

            LoginMethodHelper.LoginMethod loginMethod = DashfaceApplication.getInstance().getSettings().getLastKnownLoginMethod();
            BiometricManager biometricManager = BiometricManager.from(getContext());
            // Login settings are removed when the last login used OpenID Connect or when
            // canAuthenticate returns anything other than success, for example no biometric
            // hardware or nothing enrolled.
            if (loginMethod == LoginMethodHelper.LoginMethod.OPENIDCONNECT || biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                getPreferenceScreen().removePreference(findPreference("login"));
            }

            // Remove or disable setting options if they are configured
            setSettingConfigurationVisibility();
        }

        /**
         * Refreshes the summary of the changed entry, then applies key-specific effects. Keys with
         * no preference on this screen stop after the summary step, because connectionPref stays
         * null.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            EditTextPreference editTextPreference;
            ListPreference listPreference;
            Preference connectionPref = null;


            connectionPref = findPreference(key);

            if (connectionPref instanceof EditTextPreference) {
                editTextPreference = (EditTextPreference) connectionPref;
                editTextPreference.setSummary(editTextPreference.getText());
            } else if (connectionPref instanceof ListPreference) {
                listPreference = (ListPreference) connectionPref;
                listPreference.setSummary(listPreference.getEntry());
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (connectionPref != null && editor != null) {
                editor.commit();

                // Resolve value
                if (key != null && DashfaceApplication.getInstance().getSettings() != null) {
                    // Example on Android N or later: the minimum job period in milliseconds is
                    // divided by 60000 with integer division, so an entry of 5 below a 15-minute
                    // minimum becomes 15.
                    if (key.equals("autoSyncInterval")) {
                        // The interval is kept as a string preference, in minutes. It defaults to
                        // 10, and an empty or non-numeric value is ignored.
                        int autoSyncInterval;
                        try {
                            autoSyncInterval = Integer.parseInt(sharedPreferences.getString("autoSyncInterval", "10"));
                        } catch (NumberFormatException e) {
                            return;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            long minSyncInterval = JobInfo.getMinPeriodMillis() / 60000;

                            // setText on the preference stores the raised value, so this method
                            // can be called again with a value that no longer falls below the
                            // minimum.
                            if (autoSyncInterval < minSyncInterval) {
                                autoSyncInterval = (int) minSyncInterval;
                                sharedPreferences.edit().putString("autoSyncInterval", String.valueOf(autoSyncInterval));
                                editor.commit();

                                ((EditTextPreference)connectionPref).setText(String.valueOf(autoSyncInterval));
                            }
                        }

                        // Settings always receives the value after the minimum check, never the
                        // raw entry when it was too small.
                        DashfaceApplication.getInstance().getSettings().setAutoSyncInterval(autoSyncInterval);
                    }

                    if (key.equals("settings_askExit")) {
                        DashfaceApplication.getInstance().getSettings().setAskOnExit(sharedPreferences.getBoolean("settings_askExit", false));
                    }

                    if (key.equals("offlineMode")) {
                        // Settings must be updated first, because changeAutoSyncDisplay and
                        // checkOfflineData read the mode from Settings, not from shared
                        // preferences.
                        DashfaceApplication.getInstance().getSettings().setOfflineMode(sharedPreferences.getString("offlineMode", "MANUALLY"));

                        changeAutoSyncDisplay(sharedPreferences);

                        checkOfflineData();
                    }

                    // Runs after the interval or mode has been stored in Settings, so the sync
                    // account is recreated with the new values.
                    if (key.equals("autoSyncInterval") || key.equals("offlineMode")) {
                        SyncUtils.CreateSyncAccount(getActivity());
                    }

                    // Changing the display mode also marks the application as needing
                    // reinitialization; the left width stays editable only in TABLET mode.
                    if (key.equals("displayMode")) {
                        changeLeftPaneDisplay(sharedPreferences);

                        DashfaceApplication.getInstance().setReInitRequiredFromSettingsChange(true);
                    }

                    // The pane widths are only changed while a root activity exists; without one,
                    // a new leftWidth is stored but not applied until something else reads it.
                    if (DashfaceApplication.getInstance().getRootActivity() != null) {
                        if (key.equals("leftWidth")) {
                            try {
                                int width = Integer.parseInt(sharedPreferences.getString("leftWidth", "25"));
                                View leftPane = DashfaceApplication.getInstance().getRootActivity().findViewById(R.id.leftPane);

                                // Both panes have zero width and share space by weight, with
                                // weights adding up to 100: a value of 30 gives the left pane 30
                                // and the right 70. Parse errors and missing views are caught and
                                // leave the layout as it is.
                                LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, width);
                                leftPane.setLayoutParams(paramsLeft);


                                View rightPane = DashfaceApplication.getInstance().getRootActivity().findViewById(R.id.fragment_detail_content);
                                LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 100 - width);
                                rightPane.setLayoutParams(paramsRight);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Paired with the registration in onResume, so no callback can reach the fragment
            // while it is not in the foreground.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * The sharedPreferences argument is not read; the mode comes from the Settings object, so
         * it must already hold the new value when this is called.
         */
        private void changeAutoSyncDisplay(SharedPreferences sharedPreferences) {
            Settings settings = DashfaceApplication.getInstance().getSettings();
            SettingsConfiguration settingsConfiguration = DashfaceApplication.getInstance().getSettings().getSettingsConfiguration();
            boolean enableSyncInterval = settings.getOfflineMode() == Settings.OfflineMode.AUTOMATIC;
            // The interval is editable only in automatic mode, and only if a settings
            // configuration, when present, does not mark its entry read-only.
            findPreference("autoSyncInterval").setEnabled(enableSyncInterval && (settingsConfiguration == null || !settingsConfiguration.getEntry(SettingKeys.SYNC_INTERVAL).isReadonly()));
        }

        /**
         * An empty or missing displayMode defaults to TABLET; any other value, compared exactly,
         * disables the left width setting.
         */
        private void changeLeftPaneDisplay(SharedPreferences sharedPreferences) {
            String displayMode = sharedPreferences.getString("displayMode", "TABLET");
            findPreference("leftWidth").setEnabled(displayMode.equals("TABLET"));
        }

        /**
         * Warns only in AUTOMATIC mode when the download center has no offline objects. The dialog
         * cannot be cancelled, so the user must press OK.
         */
        private void checkOfflineData() {
            if (DashfaceApplication.getInstance().getSettings().getOfflineMode() == Settings.OfflineMode.AUTOMATIC) {
                int offlineObjectsCount = SearchResult.getOfflineObjectCount();

                // If offline mode is not manually and there are no objects in download center then warn customer
                if (offlineObjectsCount == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.autosync_mode)
                            .setMessage(R.string.offline_mode_do_sync_hint)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        /**
         * Without a settings configuration, every entry keeps the state set earlier. Each key is
         * paired with the category that holds its preference, and several keys share one category.
         */
        private void setSettingConfigurationVisibility() {
            SettingsConfiguration settingsConfiguration = DashfaceApplication.getInstance().getSettings().getSettingsConfiguration();
            if (settingsConfiguration == null){
                return;
            }

            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.ALLOW_BIOMETRIC_LOGIN), "login");
            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.ALWAYS_SYNC), "credentials");
            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.SALES_PREV_YEAR), "turnover_settings");
            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.SALES_CURR_YEAR), "turnover_settings");
            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.SALES_FIRST_MONTH), "turnover_settings");
            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.SHOW_SYS_CALENDAR_ENTRIES), "calendar");

            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.OFFLINE_MODE), "downloadcenter");
            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.SYNC_CONNECTION), "downloadcenter");
            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.SYNC_INTERVAL), "downloadcenter");
            setSettingsEntryVisibility(settingsConfiguration.getEntry(SettingKeys.SYNC_IN_MOBILE_NETWORK), "downloadcenter");
        }

        /**
         * Looks for the entry's local name inside the category first, then anywhere on the screen.
         * If onCreatePreferences already removed that category, both lookups usually fail and the
         * entry is skipped. A hidden entry is removed; a visible read-only entry is disabled; any
         * other entry is left as it is.
         */
        private void setSettingsEntryVisibility(SettingEntry entry, String category) {
            if (entry == null) return;

            Preference preference = null;
            PreferenceGroup preferenceGroup = null;

            if (category != null) {
                preferenceGroup = findPreference(category);
                if (preferenceGroup != null) {
                    preference = preferenceGroup.findPreference(entry.getLocalName());
                }
            }

            if (preference == null) {
                preference = findPreference(entry.getLocalName());
            }

            if (preference != null) {
                if (!entry.isVisible()) {
                    // remove setting from screen
                    if (preferenceGroup != null) {
                        preferenceGroup.removePreference(preference);

                        // Prevents an empty category header: if all three sales entries are
                        // hidden, the third removal empties turnover_settings, and the category
                        // itself is removed.
                        if (preferenceGroup.getPreferenceCount() == 0) {
                            getPreferenceScreen().removePreference(preferenceGroup);
                        }
                    } else {
                        getPreferenceScreen().removePreference(preference);
                    }
                } else {
                    // disable editing
                    if (entry.isReadonly()) {
                        preference.setEnabled(false);
                    }
                }
            }
        }
    }
}
