/*
 * Holds the app's user and sync settings, backed by the default SharedPreferences plus the write
 * and secured-value helpers inherited from SettingsBase. The constructor first fills in missing
 * defaults, then reads the sync interval, offline mode, sync connection, save-password flag and a
 * stored JSON settings configuration into fields. Some getters return those cached fields, while
 * others re-read preferences on every call. setSettingsConfiguration copies server-provided
 * entries into local preferences and fields, and feature flags come straight from boolean
 * resources. Several stored strings must equal enum constant names, because they are converted
 * back with valueOf.
 */
package de.bralevel.dashface;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.features.LocalSettings.SettingsBase;
import de.bralevel.dashface.features.appSettings.SettingEntry;
import de.bralevel.dashface.features.appSettings.SettingKeys;
import de.bralevel.dashface.features.appSettings.SettingsConfiguration;
import de.bralevel.dashface.features.configurationHandshake.ConfigurationHandshakeSettings;
import de.bralevel.dashface.features.login.LoginMethodHelper;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import net.openid.appauth.AuthState;

import org.json.JSONException;

public class Settings extends SettingsBase {
	private final static String OFFLINE_OBJECTS_CHECKED = "offlineObjectsChecked";
	public final static String CAMERA_INTEGRATION_KEY = "camera_integration";

    public static final String OFFLINE_MODE = "offlineMode";
    public static final String SYNC_ON_MOBILE_KEY = "syncOnMobile";
    public static final String SAVE_PASSWORD = "savePassword";
    public static final String IS_USER_ASKED_FOR_BIOMETRIC_AUTH = "IS_USER_ASKED_FOR_BIOMETRIC_AUTH";
    public static final String BARCODE_TORCH_ENABLED = "barcode_torch_enabled";
    public static final String OPENID_AUTH_STATE = "OPENID_AUTH_STATE";
    public static final String LOGIN_EXPIRED = "LOGIN_EXPIRED";
    public static final String LOGIN_METHOD = "LOGIN_METHOD";
    public static final String USER_BIOMETRICAL_AUTH = "useBiometricalAuthentication";
    public static final String LOG_DATABASE_PASSWORD = "LOG_DATABASE_PASSWORD";
    public static final String LAST_OFFLINE_SYNC_INTERRUPTED = "LAST_OFFLINE_SYNC_INTERRUPTED";
    public static final String LAST_OFFLINE_SYNC_MO_ID = "LAST_OFFLINE_SYNC_MO_ID";
    public static final String LAST_OFFLINE_SYNC_MO_NUM_PACKETS = "LAST_OFFLINE_SYNC_MO_NUM_PACKETS";
    public static final String LAST_OFFLINE_SYNC_PACKET_NUMBER = "LAST_OFFLINE_SYNC_PACKET_NUMBER";
    public static final String SYNC_CONNECTION = "SYNC_CONNECTION";
    /**
     * Stored values of SYNC_CONNECTION: NEVER and ALYWAYS equal SyncConnection constant names and
     * are parsed with valueOf, while WLAN and 3G do not and are mapped explicitly in the
     * constructor.
     */
    public static final String SYNC_CONNECTION_NEVER = "NEVER";
    public static final String SYNC_CONNECTION_REQUIRE_WLAN = "WLAN";
    public static final String SYNC_CONNECTION_REQUIRE_3G = "3G";
    public static final String SYNC_CONNECTION_ALYWAYS = "ALYWAYS";
    /**
     * Stored values of OFFLINE_MODE; they equal the OfflineMode constant names, so
     * OfflineMode.valueOf reads them back.
     */
    public static final String OFFLINE_MODE_AUTOMATIC = "AUTOMATIC";
    public static final String OFFLINE_MODE_MANUALLY = "MANUALLY";
    public static final String FIRST_SYNC_CALL = "FIRST_SYNC_CALL";

	/**
	 * Cached from the autoSyncInterval preference, which is kept as a string.
	 */
	private int autoSyncInterval;
	private long autoSyncTime;
	private boolean mOfflineObjectsChecked;
	/**
	 * Set at construction and by setOfflineMode; getOfflineMode may override it with AUTOMATIC
	 * from a resource flag.
	 */
	private OfflineMode offlineMode;
	/**
	 * Kept only in memory: no preference is written or read for it, so each new instance starts
	 * with false.
	 */
	private boolean showSystemEvents;
	private boolean mAskOnExit;
	private boolean mSavePassword;
	/**
	 * Read once in the constructor; no method here changes it afterwards.
	 */
	private SyncConnection syncConnection;
	/**
	 * Null until a stored or supplied configuration exists; getSettingsConfiguration then
	 * substitutes a default instance.
	 */
	private SettingsConfiguration mSettingsConfiguration;

	// ***********************
	// Constructor
	// ***********************
	public Settings(Context context) {
		super(context);
		
		// Defaults are written first so the reads below find stored values; the fallbacks passed
		// to the getters only matter if a key is still missing.
		setDefaultsIfNotPresent(context);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String syncInterval = prefs.getString("autoSyncInterval", "60");

		// A missing key yields "60", while an empty or non-numeric stored value becomes "24"; e.g.
		// "abc" gives 24 and "90" gives 90.
		if (syncInterval.equals("") || !Util.isNumeric(syncInterval)) {
			syncInterval = "24";
		}
		autoSyncInterval = Integer.parseInt(syncInterval);
		mOfflineObjectsChecked = prefs.getBoolean(OFFLINE_OBJECTS_CHECKED, false);
		
		Calendar cal = Calendar.getInstance();		
		// valueOf throws IllegalArgumentException for a stored string that is neither MANUALLY nor
		// AUTOMATIC.
		offlineMode = OfflineMode.valueOf(prefs.getString(OFFLINE_MODE, OFFLINE_MODE_MANUALLY));
		
		// Force variants to always run in automatic mode. 
		if (getContext().getResources().getBoolean(R.bool.fixedAutomaticOfflineMode)) {
			// Goes through setOfflineMode, so the forced value is also persisted and the core
			// model's cache use is turned off.
			setOfflineMode(Settings.OfflineMode.AUTOMATIC);
		}
		
		//sync connection
        String syncConn = prefs.getString(SYNC_CONNECTION, SYNC_CONNECTION_ALYWAYS);
        // E.g. "WLAN" maps to REQUIRE_WLAN and "3G" to REQUIRE_3G, while "NEVER" or "ALYWAYS"
        // reach valueOf, which throws for any other string.
        syncConnection = SYNC_CONNECTION_REQUIRE_WLAN.equals(syncConn) ? SyncConnection.REQUIRE_WLAN
                : SYNC_CONNECTION_REQUIRE_3G.equals(syncConn) ? SyncConnection.REQUIRE_3G
                : SyncConnection.valueOf(syncConn);

        //save password
        mSavePassword = prefs.getBoolean(SAVE_PASSWORD, true);

        /* Parsing of settings configuration (from local storage) */
        String settingsConfJsonString = prefs.getString("settingsConfiguration", null);
        // Without a stored string the field stays null.
        if (settingsConfJsonString != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> mapping = null;
            // The early return in the catch is the constructor's last step, so a parse failure
            // skips only building the configuration.
            try {
                mapping = objectMapper.readValue(settingsConfJsonString, new TypeReference<Map<String, Object>>() {
                });
            } catch (IOException e) {
                //ignore, configuration stays unset
                return;
            }
            mSettingsConfiguration = new SettingsConfiguration(mapping, false);
        }

	}

    // ***********************
	// Public methods
	// ***********************
	
    public CameraIntegration getSelectedCameraIntegration(){
        // Reads from the CoreModel singleton's preferences rather than through this instance's
        // context; a missing key yields SYSTEM_CAMERA_APP and an unknown name makes valueOf throw.
        return CameraIntegration.valueOf(CoreModel.getInstance().getSharedPreferences().getString(CAMERA_INTEGRATION_KEY, CameraIntegration.SYSTEM_CAMERA_APP.toString()));
    }
    
    public boolean isAutoSync() {
		// Uses the cached offlineMode field, not getOfflineMode, together with the connection read
		// at construction; e.g. AUTOMATIC with NEVER gives false.
		return ((this.offlineMode == OfflineMode.AUTOMATIC) && (this.syncConnection != SyncConnection.NEVER));
	}
    
    public boolean isSyncOnMobileActive() {
    	// Reads preferences on each call, so values written elsewhere are seen at once; the same
    	// holds for the other getters that fetch SharedPreferences.
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	return  prefs.getBoolean(SYNC_ON_MOBILE_KEY, false);
    }
    
    public boolean isBarcodeTorchEnabled(){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	return  prefs.getBoolean(BARCODE_TORCH_ENABLED, false);    	
    }
    
    public int getAutoSyncInterval() {
        return autoSyncInterval;
    }
    
    /**
     * Stored as a string because the constructor reads this key with getString and parses it.
     */
    public void setAutoSyncInterval(int interval) {
        this.autoSyncInterval = interval;
        setValue("autoSyncInterval", String.valueOf(interval));
    }
    
    public boolean areOfflineObjectsChecked() {
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());    	
		// Refreshes the cached field from preferences before returning it.
		mOfflineObjectsChecked = prefs.getBoolean(OFFLINE_OBJECTS_CHECKED, false);
		return mOfflineObjectsChecked;
	}

     public void setOfflineObjectsChecked(boolean objectsChecked) {
		mOfflineObjectsChecked = objectsChecked;
		setValue(OFFLINE_OBJECTS_CHECKED, objectsChecked);
	}
    
    public OfflineMode getOfflineMode() {
    	// The resource flag wins over the field, so with it set this returns AUTOMATIC even after
    	// setOfflineMode(MANUALLY).
    	if (getContext().getResources().getBoolean(R.bool.fixedAutomaticOfflineMode)) {
    		return OfflineMode.AUTOMATIC;
    	} else {
    		return offlineMode;
    	}
    }
    
    public void setOfflineMode(OfflineMode mode) {
    	offlineMode = mode;
        setValue(OFFLINE_MODE, mode.toString());
        
        // Switching to AUTOMATIC turns off cache use in the application's core model; switching to
        // MANUALLY leaves that setting as it is.
        if (mode == OfflineMode.AUTOMATIC) {
        	DashfaceApplication.getInstance().getCoreModel().setUseCache(false);   	
        }
    }
    
    public void setOfflineMode(String mode) {
    	// The string must be an exact constant name such as "AUTOMATIC"; anything else throws
    	// IllegalArgumentException.
    	this.setOfflineMode(OfflineMode.valueOf(mode));
    }

	public boolean getSavePassword() {
		return mSavePassword;
	}

	public void setSavePassword(boolean savePassword) {
		mSavePassword = savePassword;
		setValue(SAVE_PASSWORD, savePassword);
	}
    
    public boolean getShowSystemEvents() {
        return showSystemEvents;
    }
    
    public void setShowSystemEvents(boolean showSystemEvents) {
        this.showSystemEvents = showSystemEvents;
    }
    
  //quit on back check
    public boolean isAskOnExit() {
    	// Returns the stored preference rather than the mAskOnExit field.
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	return  prefs.getBoolean("settings_askExit", false);
    }

    public void setAskOnExit(boolean askOnExit) {
        mAskOnExit = askOnExit;
        setValue("settings_askExit", askOnExit);
    }

    public boolean hasUserActivatedBiometricalAuthentication(){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());    	
		return  prefs.getBoolean(USER_BIOMETRICAL_AUTH, false);
    }

    public void setUserActivatedBiometricalAuthentication(boolean biometricalAuth){
    	setValue(USER_BIOMETRICAL_AUTH, biometricalAuth);
    }
    
    public boolean isUserAskedForBiometricalAuthentication(){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());    	
		return  prefs.getBoolean(IS_USER_ASKED_FOR_BIOMETRIC_AUTH, false);
    }

    public void setUserAskedForBiometricalAuthentication(boolean askedAuth){
    	setValue(IS_USER_ASKED_FOR_BIOMETRIC_AUTH, askedAuth);
    }
    
    public void setLoginExpired(boolean loginExpired){    	
    	setValue(LOGIN_EXPIRED, loginExpired);
    }
    
    public boolean isLoginExpired(){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());    	
		return  prefs.getBoolean(LOGIN_EXPIRED, false);
    }
    
    /**
     * Static so it can run before an instance exists. Only absent keys are written, so existing
     * choices are never overwritten, and all additions go out in one synchronous commit.
     */
    public static void setDefaultsIfNotPresent(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
			
		// basic settings
    	SharedPreferences.Editor edit = prefs.edit( );
		if (!prefs.contains( OFFLINE_MODE )) {
			edit.putString( OFFLINE_MODE, OFFLINE_MODE_MANUALLY);
		}
   
    	// The mobile-sync default follows an existing connection choice: WLAN or NEVER give false,
    	// ALYWAYS or 3G give true, and no stored choice gives true.
    	if (!prefs.contains( SYNC_ON_MOBILE_KEY )){
    		// if syncing is disabled or only connected on WLAN synch on mobile should be disabled
    		if (prefs.contains( SYNC_CONNECTION )) {
    			String sync = prefs.getString( SYNC_CONNECTION, SYNC_CONNECTION_NEVER);
    			if (sync.equals(SYNC_CONNECTION_REQUIRE_WLAN) || sync.equals(SYNC_CONNECTION_NEVER)) {
    				edit.putBoolean( SYNC_ON_MOBILE_KEY, false);
    			} else {
    				edit.putBoolean( SYNC_ON_MOBILE_KEY, true);
    			}
    		} else {
    			edit.putBoolean( SYNC_ON_MOBILE_KEY, true);
    		}
    	}
    	// This put is only staged in the editor, so the mobile-sync check above never sees it;
    	// with no stored connection that check has already chosen true.
    	if (!prefs.contains( SYNC_CONNECTION )) {
			edit.putString( SYNC_CONNECTION, SYNC_CONNECTION_ALYWAYS);
		}
    	
    	if (!prefs.contains( SAVE_PASSWORD )) {
    		// if a user already activated pw hash saving then keep this setting
    		if (!(prefs.contains("pwHash") || prefs.contains("RSAEncryptedPassword"))) {
    			edit.putBoolean( SAVE_PASSWORD, false); 
    		} else {
    			edit.putBoolean( SAVE_PASSWORD, true);
    		}
		}
    	edit.commit( );
	}
    
    public void setSettingsConfiguration(SettingsConfiguration configuration) {
        // The field is replaced before the null check, so passing null clears it and leaves stored
        // preferences untouched; getSettingsConfiguration then falls back to a default.
        mSettingsConfiguration = configuration;
        if (configuration == null) {
        	//in case were the configuration is reseted to null
        	return;
        }
                
        // Each entry below is copied only when present and carrying a value, so absent entries
        // keep what is already stored; entries written under getLocalName use the key the entry
        // supplies.
        final SettingEntry prevYearEntry = configuration.getEntry(SettingKeys.SALES_PREV_YEAR);
        if (prevYearEntry != null && prevYearEntry.hasValue()) {
            setValue(prevYearEntry.getLocalName(), prevYearEntry.getValue());
        }

        final SettingEntry currYearEntry = mSettingsConfiguration.getEntry(SettingKeys.SALES_CURR_YEAR);
        if (currYearEntry != null && currYearEntry.hasValue()) {
            setValue(currYearEntry.getLocalName(), currYearEntry.getValue());
        }

        final SettingEntry firstMonthEntry = mSettingsConfiguration.getEntry(SettingKeys.SALES_FIRST_MONTH);
        if (firstMonthEntry != null && firstMonthEntry.hasValue()) {
            // E.g. a configured month of 3 is stored as the string "2".
            setValue(firstMonthEntry.getLocalName(), String.valueOf(firstMonthEntry.getValueInt() - 1)); // important: month in calendar from 0 to 11!
        }
        
        final SettingEntry savePasswordEntry = mSettingsConfiguration.getEntry(SettingKeys.SAVE_PASSWORD);
        if (savePasswordEntry != null && savePasswordEntry.hasValue()) {
            // Goes through setSavePassword so both the field and the preference change.
            setSavePassword(savePasswordEntry.getValueBool());
        }
        
        final SettingEntry syncEntry = mSettingsConfiguration.getEntry(SettingKeys.ALWAYS_SYNC);
        if (syncEntry != null && syncEntry.hasValue()) {
            setValue(syncEntry.getLocalName(), syncEntry.getValueBool());
        }
        
        final SettingEntry refreshEntry = mSettingsConfiguration.getEntry(SettingKeys.SHOW_SYS_CALENDAR_ENTRIES);
        if (refreshEntry != null && refreshEntry.hasValue()) {
            setValue(refreshEntry.getLocalName(), refreshEntry.getValueBool());
        }
        
        final SettingEntry offlineModeEntry = mSettingsConfiguration.getEntry(SettingKeys.OFFLINE_MODE);
        if (offlineModeEntry != null && offlineModeEntry.hasValue()) {
        	try {
        		// The integer is used as an ordinal: 0 selects MANUALLY and 1 AUTOMATIC. Any other
        		// number throws ArrayIndexOutOfBoundsException, which is caught and printed so the
        		// remaining entries are still applied.
        		setOfflineMode(Settings.OfflineMode.values()[offlineModeEntry.getValueInt()]);
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
        
        final SettingEntry useOfflineModeEntry = mSettingsConfiguration.getEntry(SettingKeys.USE_OFFLINE_MODE);
        if (useOfflineModeEntry != null && useOfflineModeEntry.hasValue()) {
        	try {
        		setValue(useOfflineModeEntry.getLocalName(), useOfflineModeEntry.getValueBool());
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
        
        final SettingEntry syncIntervalEntry = mSettingsConfiguration.getEntry(SettingKeys.SYNC_INTERVAL);
        if (syncIntervalEntry != null && syncIntervalEntry.hasValue()) {
            // Updates the cached field and the string preference together.
            setAutoSyncInterval(syncIntervalEntry.getValueInt());
        }

        // Unlike most entries above, this one and the next are written under keys defined in this
        // class rather than the entry's local name.
        final SettingEntry syncOnMobileEntry = mSettingsConfiguration.getEntry(SettingKeys.SYNC_IN_MOBILE_NETWORK);
        if (syncOnMobileEntry != null && syncOnMobileEntry.hasValue()) {
            setValue(SYNC_ON_MOBILE_KEY, syncOnMobileEntry.getValueBool());
        }
        
        final SettingEntry allowBiometricLoginEntry = mSettingsConfiguration.getEntry(SettingKeys.ALLOW_BIOMETRIC_LOGIN);
        if (allowBiometricLoginEntry != null && allowBiometricLoginEntry.hasValue()) {
            setValue(USER_BIOMETRICAL_AUTH, allowBiometricLoginEntry.getValueBool());
        }
    }

    public SettingsConfiguration getSettingsConfiguration() {
        // Lazily creates and keeps a default built from a null mapping, so callers always get an
        // instance.
        if (mSettingsConfiguration == null) {
            //return default
            mSettingsConfiguration = new SettingsConfiguration(null, false);
        }
        return mSettingsConfiguration;
    }

    public void saveOpenIdAuthState(AuthState authState){
    	// Serialized to JSON and stored through the secured-value helper; getOpenIdAuthState
    	// reverses this.
    	String authStateStr = authState.jsonSerializeString();
    	setValueSecured(OPENID_AUTH_STATE, authStateStr);
    }
    
    public AuthState getOpenIdAuthState(){
    	
    	String authStateStr = getSecuredStringValue(OPENID_AUTH_STATE);    	
    	
    	// Returns null both when nothing was stored and when the stored JSON cannot be parsed.
    	if(authStateStr !=null){
    		try {
				return AuthState.jsonDeserialize(authStateStr);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
    	}else
    		return null;
    }
    
    public String getLogDatabasePassword(){
    	String dbPw = getSecuredStringValue(LOG_DATABASE_PASSWORD);
    	// A missing password is reported as an empty string rather than null.
    	return dbPw == null ? "" : dbPw;
    }

    public void setLogDatabasePassword(String dbPw){    	
    	setValueSecured(LOG_DATABASE_PASSWORD, dbPw);
    }
    
    public void setLastKnownLoginMethod(LoginMethodHelper.LoginMethod loginMethod){
    	setValue(LOGIN_METHOD, loginMethod.toString());
    }
    
    public LoginMethodHelper.LoginMethod getLastKnownLoginMethod(){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());    	
		// Defaults to DASHFACE when no method was stored; a stored string that is not a
		// LoginMethod constant name makes valueOf throw.
		return LoginMethodHelper.LoginMethod.valueOf(prefs.getString(LOGIN_METHOD, LoginMethodHelper.LoginMethod.DASHFACE.toString()));
		
    }
    
    public boolean isLastOfflineSyncInterrupted(){
    	 return false;
    }
    
    public void setLastOfflineSyncInterrupted(boolean interrupted){
    	setValue(LAST_OFFLINE_SYNC_INTERRUPTED, interrupted);
    }
    
    public void setLastOfflineSyncMetaObjectId(String moId){
    	setValue(LAST_OFFLINE_SYNC_MO_ID, moId);
    }
    
    public String getLastOfflineSyncMetaObjectId(){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	// Null only when never written; after resetSyncInterruptionState it is the empty string.
    	return prefs.getString(LAST_OFFLINE_SYNC_MO_ID, null);
    }
    
    public void setLastOfflineSyncMoNumPackets(int numPackets){
    	 setValue(LAST_OFFLINE_SYNC_MO_NUM_PACKETS, numPackets);
    }
    
    public int getLastOfflineSyncMoNumPackets(){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	// A missing count reads as 0, which is also the value resetSyncInterruptionState writes.
    	return prefs.getInt(LAST_OFFLINE_SYNC_MO_NUM_PACKETS, 0);
    }
    
    public void setLastOfflineSyncPacketNumber(int packetNum){
    	setValue(LAST_OFFLINE_SYNC_PACKET_NUMBER, packetNum);
    }
    
    public int getLastOfflineSyncPacketNumber(){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	return prefs.getInt(LAST_OFFLINE_SYNC_PACKET_NUMBER, 0);
    }
    
    /**
     * Clears all four values of the sync-resume state, using "" rather than null for the object
     * id.
     */
    public void resetSyncInterruptionState(){
    	setLastOfflineSyncInterrupted(false);
        setLastOfflineSyncMetaObjectId("");
    	setLastOfflineSyncMoNumPackets(0);
    	setLastOfflineSyncPacketNumber(0);
    }

	// --------------------------------------------------------------
	// Feature-Methods
	// --------------------------------------------------------------
    public boolean isFeatureTurnoverEnabled(){
    	// Feature flags come from boolean resources, so preferences cannot change them at runtime.
    	return getContext().getResources().getBoolean(R.bool.FEATURE_Turnover_Enabled);
    }
    
    public boolean isFeatureDemoEnabled(){
    	return getContext().getResources().getBoolean(R.bool.FEATURE_Demo_Enabled);
    }
    
    public boolean isFeatureRegisterAccountEnabled(){
    	return getContext().getResources().getBoolean(R.bool.FEATURE_Register_Enabled);
    }
    
    public boolean isFeatureSystemEventsEnabled(){
    	return getContext().getResources().getBoolean(R.bool.FEATURE_SystemEvents_Enabled);
    }

    public boolean isFeatureForceSyncEnabled(){
    	return getContext().getResources().getBoolean(R.bool.FEATURE_ForceSync_Enabled);
    }
    
    public boolean isFeatureCustomServiceAndClientEnabled(){
    	return getContext().getResources().getBoolean(R.bool.FEATURE_CustomServiceAndClient_Enabled);
    }
    
    public boolean isFeatureFlexibleLoginMethodEnabled(){
    	return getContext().getResources().getBoolean(R.bool.FEATURE_FlexibleLoginMethod_Enabled);
    }
    
    public String getSystemKonfigurationHandshakeUri(){
    	return new ConfigurationHandshakeSettings(getContext()).getConfigurationHandshakeServiceUrl();
    }
    
    public String getRegisterAccountUri(){
    	return getContext().getResources().getString(R.string.RegisterAccountUri);
    }
    
	// --------------------------------------------------------------
	// Enums
	// --------------------------------------------------------------
    
    public enum CameraIntegration
    {
    	SYSTEM_CAMERA_APP,
    	INTERNAL_CAMERA_INTEGRATION
    }
    
	/**
	 * The names ALYWAYS and NEVER double as stored preference values, so renaming them breaks
	 * parsing of existing settings.
	 */
	public enum SyncConnection
	{
		ALYWAYS,
		REQUIRE_3G,
		REQUIRE_WLAN,
		NEVER
	}
	
	/**
	 * Declaration order matters, because setSettingsConfiguration maps a configured integer to a
	 * constant by ordinal; the names also equal the stored OFFLINE_MODE strings.
	 */
	public enum OfflineMode
	{
		MANUALLY,
		AUTOMATIC
	}
}
