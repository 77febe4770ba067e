package de.bralevel.dashface.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.Settings;
import de.bralevel.dashface.features.LocalSettings.SettingsBase;
import de.bralevel.dashface.features.closeView.CloseViewAction;
import de.bralevel.dashface.features.configuration.ConfigurationDatabase;
import de.bralevel.dashface.features.configuration.ConfigurationFile;
import de.bralevel.dashface.features.configuration.PersistentFile;
import de.bralevel.dashface.features.configurationHandshake.ConfigurationHandshakeResult;
import de.bralevel.dashface.features.handshake.PasswordSecurityProvider;
import de.bralevel.dashface.features.offlineFiles.OfflineFileHelper;
import de.bralevel.dashface.features.theming.ThemeHelper;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.network.WebServiceHandler;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Setters for user name, password hash, service URL and client name persist through setValue,
 * while the server-driven fields are persisted together by saveUserCredentials.
 */
public class UserCredential extends SettingsBase {

    private final Context mApplication;
    private String mUserName;
    private String mPwHashSecured;
    private String mServiceUrl;
    private String mServiceVersion;
    private String mConfigVersion;
    private String mClientName;
    private String mGroupId;
    private String mClientId;
    private String mUserId;
    private String groupReferenceId;
    private String userReferenceId;
    private String clientReferenceId;
    /**
     * These true initializers never last: the constructor overwrites both with stored values that
     * default to false.
     */
    private boolean mHasLicense = true;
    private boolean mIsValid = true;
    /**
     * Server change counters; updateFromObject compares them with the server's values to detect
     * newer data or a stale offline cache.
     */
    private int mLastChange = 0;
    private int mLastChangeOffline = 0;
    /**
     * Only set by updateFromObject and not read back by the constructor, so it always starts false
     * for a new instance.
     */
    private boolean mServerUpdated;
    private boolean deleteOfflineCache;
    private String clientLogoUrl;
    private int settingsControllerIndex;
    private String defaultLanguage;
    private boolean mNoDownloadAfterUploadErrors;
    private boolean mClientLoggingEnabled;
    private boolean mPushNotificationsEnabled;

    private int mConnectionAttempts;
    private int mConnectionAttemptDelay;
    private boolean mAutomaticSyncOnLogon;
    private CloseViewAction mDefaultCloseViewAction;
    private String mPasswordValidationRegex = "";
    private String mInvalidPasswordMessage = "";
    private boolean mInstantUploadEnabled;
    /**
     * Static, so the clear-text password is shared by all instances until ClearMemoryPassword or
     * saveRSAEncryptedPassword wipes it.
     */
    private static char[] mPassword;

    /**
     * Used both as a preference key and as the name given to PasswordSecurityProvider, so reads
     * and writes must use the same constant.
     */
    public static final String NetworkAuthPassword = "NetworkAuthPassword";
    public static final String RSAEncryptedPassword = "RSAEncryptedPassword";

    /**
     * Plist written by saveUserCredentials and read back by compareSettings.
     */
    public static final String CREDENTIAL_FILE_NAME = "credentials.plist";

    /**
     * Result of compareSettings; DEMO and CHANGED both come from a missing or unreadable plist,
     * and CHANGED also from a differing value.
     */
    public enum SettingsComparison {
        UNKNOWN, DEMO, UNCHANGED, CHANGED
    }

    /**
     * Needs CoreModel's shared preferences and current context to be available, because
     * updateLanguage at the end updates that context's resources.
     */
    public UserCredential(Context application) {
        super(application);
        mApplication = application;


        // Laden der Daten aus den SharedPreferences
        SharedPreferences prefs = CoreModel.getInstance().getSharedPreferences();

        mUserName = prefs.getString("userName",null);
        mPwHashSecured = prefs.getString("pwHash",null);
        mServiceUrl = prefs.getString("serviceUrl",null);
        mServiceVersion = prefs.getString("serviceVersion","");
        mConfigVersion = prefs.getString("configVersion", "");

        mClientName = prefs.getString("clientName",null);
        mIsValid = prefs.getBoolean("isValid", false);
        mHasLicense = prefs.getBoolean("hasLicense", false);

        mGroupId = prefs.getString("groupId",null);
        mClientId = prefs.getString("clientId", "");
        mUserId = prefs.getString("userId", null);
        mLastChange = prefs.getInt("lastChange", 0);
        mLastChangeOffline = prefs.getInt("lastChangeOffline", 0);
        settingsControllerIndex = prefs.getInt("settingsControllerIndex", 0);
        defaultLanguage = prefs.getString("DefaultLanguage", null);

        userReferenceId = prefs.getString("userReferenceId", "");
        groupReferenceId = prefs.getString("groupReferenceId", "");
        clientReferenceId = prefs.getString("clientReferenceId", "");

        this.setNoDownloadAfterUploadErrors(prefs.getBoolean("NoDownloadAfterUploadErrors", false));
        mClientLoggingEnabled = prefs.getBoolean("ClientLoggingEnabled", false);

        mConnectionAttempts = prefs.getInt("ConnectionAttempts", 5);
        mConnectionAttemptDelay = prefs.getInt("ConnectionAttemptDelay", 10000);
        mAutomaticSyncOnLogon = prefs.getBoolean("AutomaticSyncOnLogon", false);
        // The action is stored as an ordinal, so a stored index outside CloseViewAction.values()
        // throws ArrayIndexOutOfBoundsException here.
        mDefaultCloseViewAction = CloseViewAction.values()[prefs.getInt("CloseViewAction", 0)];
        mPushNotificationsEnabled = prefs.getBoolean("PushNotificationsEnabled", false);
        mInstantUploadEnabled = prefs.getBoolean("InstantUploadEnabled", false);
        mPasswordValidationRegex = prefs.getString("PasswordValidationRegex", "");
        mInvalidPasswordMessage = prefs.getString("InvalidPasswordMessage", "");

        updateLanguage(); // Sprache aktualisieren
    }

    public String getClientId() {
        return mClientId;
    }

    public String getUserReferenceId() {
        return userReferenceId;
    }

    public String getClientReferenceId() {
        return clientReferenceId;
    }

    public String getGroupReferenceId(){
        return groupReferenceId;
    }

    public String getClientName() {
        return mClientName;
    }

    /**
     * value must be non-null, since equals is called on it; the flag is computed before the field
     * is overwritten.
     */
    public boolean setClientName(String value) {
        boolean changed = !(value.equals(mClientName));
        setValue("clientName", value);
        mClientName = value;
        return changed;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public boolean getHasLicense() {
        return mHasLicense;
    }

    public boolean getIsValid() {
        return mIsValid;
    }

    public int getLastChange() {
        return mLastChange;
    }

    /**
     * Liest das verschleierte Passwort und entschluesselt es.
     *
     * @return Klartext des Passworts, "" wenn keines gespeichert ist, null bei einem Fehler.
     */
    public String getPwHash() {
        // The provider name "pwHash" must match the one used in setPwHash, or the stored value
        // cannot be decrypted.
        PasswordSecurityProvider provider = new PasswordSecurityProvider(mApplication, "pwHash");
        if (mPwHashSecured != null && !mPwHashSecured.equals(""))
        {
            try {
                return new String(provider.decrypt(mPwHashSecured));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        else
            return "";
    }

    /**
     * Verschleiert ein Passwort und speichert es.
     *
     * @param value
     *            Passwort im Klartext.
     */
    public void setPwHash(String value) {
        PasswordSecurityProvider provider = new PasswordSecurityProvider(mApplication, "pwHash");
        mPwHashSecured = provider.encrypt(value.toCharArray());

        setValue("pwHash", mPwHashSecured);
    }

    public boolean getServerUpdated() {
        return mServerUpdated;
    }

    public boolean getHasValidServiceUrl() {
        if (mServiceUrl != null && !mServiceUrl.equals(""))
        {
            try {
                // The URL object is built only as a syntax check; any exception, for example an
                // unknown protocol, yields false.
                URL testUrl = new URL(mServiceUrl);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return  false;
    }

    public String getServiceUrl() {
        // A null or lone "/" is normalized to "" in the field (not persisted), so callers never
        // receive null.
        if (mServiceUrl == null || mServiceUrl.equals("/")) {
            mServiceUrl = "";
        }

        return mServiceUrl.trim();
    }

    /**
     * @param value
     *            Neue Service-URL
     * @return True wenn sich die URL veraendert hat
     */
    public boolean setServiceUrl(String value) {
        // The change flag compares the raw argument, before trimming and slash appending, with the
        // stored value.
        boolean changed = !value.equals(mServiceUrl);

        mServiceUrl = value.trim();

        if (!mServiceUrl.endsWith("/"))
            mServiceUrl += "/";

        setValue("serviceUrl", mServiceUrl);

        return changed;
    }

    public String getServiceVersion()
    {
        return mServiceVersion;
    }

    public String getConfigVersion()
    {
        return mConfigVersion;
    }



    public CloseViewAction getDefaultCloseViewAction() {
        return mDefaultCloseViewAction;
    }

    public String getPasswordValidationRegex() {
        return mPasswordValidationRegex;
    }

    public String getInvalidPasswordMessage() {
        return mInvalidPasswordMessage;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * @param value
     *            Neuer Username
     * @return True wenn sich der UserName veraendert hat
     */
    public boolean setUserName(String value) {
        // value must be non-null; the flag is computed before the field is replaced and then
        // persisted via setValue.
        boolean changed = !(value.equals(mUserName));
        this.mUserName = value;
        setValue("userName", mUserName);

        return changed;
    }

    /**
     * Loescht das im Hauptspeicher abgelegte Passwort.
     */
    public static void ClearMemoryPassword()
    {
        // Overwrites each char with a fixed value before dropping the reference, so the clear text
        // does not linger in the array.
        for (int i = 0; mPassword != null && i < mPassword.length; i++)
            mPassword[i] = 0x30;

        mPassword = null;
    }

    /**
     * Speichert ein neues Passwort und erzeugt den Passwort-Hash
     */
    public void setNewPassword(char[] password) {

        // Klartext-Passwort im Speicher vorhalten, um es weiter zu verarbeiten
        mPassword = new char[password.length];
        // A private copy is taken so the caller may wipe its own array without affecting
        // mPassword.
        for (int i = 0; i < mPassword.length; i++)
            mPassword[i] = password[i];

        Context ctx = mApplication;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        if (password.length > 0) {
            setPwHash(Util.SHA1(mPassword.clone()));
            Settings settings = new Settings(ctx);
            editor.putString("pwHash", mPwHashSecured);

            // Loeschen des RSA-verschluesseltee Passworts. Das wird erst mit der ersten Passwort-Abfrage erzeugt.
            if (prefs.contains(RSAEncryptedPassword))
                editor.remove(RSAEncryptedPassword);
        } else {
            // An empty password clears the stored hash instead of hashing an empty string.
            mPwHashSecured = "";
            editor.putString("pwHash", "");

            // Loeschen des RSA-verschluesseltee Passworts. Das wird erst mit der ersten Passwort-Abfrage erzeugt.
            if (prefs.contains(RSAEncryptedPassword))
                editor.remove(RSAEncryptedPassword);
        }
        // commit writes synchronously, so the removal of the cached RSA value is on disk before
        // the network password is saved.
        editor.commit();

        // Passwort zur Authetifizierung des Netzwerkzugriffs hinterlegen
        saveNetworkAuthPassword(mPassword.clone());

        // mPassword stays in memory afterwards; it is wiped only once getRSAEncryptedPassword has
        // produced and saved the RSA value.
        saveUserCredentials();
    }

    /*
     * Vergleicht die aktuellen Einstellung mit einer alten
     * (User Credentials) Einstellungsdatei.
     */
    public static SettingsComparison compareSettings()
    {
        Map<String, Object> oldSettings = null;

        try {
            // Any other exception from reading the file propagates; only XML parse errors are
            // caught and treated like a missing file.
            PersistentFile file = PersistentFile.getFile(CREDENTIAL_FILE_NAME);

            if (file != null) {
                // UTF-8 codierte Plist in String konvertieren
                oldSettings = (Map) Plist.fromXml(new String(file.getFileContent(), StandardCharsets.UTF_8));
            }
        }
        catch (XmlParseException e)
        {
            e.printStackTrace();
        }

        // Without a readable plist there is nothing to compare, so demo mode yields DEMO and
        // everything else counts as CHANGED.
        if (oldSettings == null)
        {
            if (DashfaceApplication.getInstance().getIsDemoMode())
                return SettingsComparison.DEMO;
            else
                return SettingsComparison.CHANGED;
        }

        SharedPreferences prefs = CoreModel.getInstance().getSharedPreferences();
        Object o;

        // Nutzername
        o = oldSettings.get("userName");
        // Keys missing from the old plist are skipped rather than counted as changes; the first
        // differing value returns CHANGED at once.
        if (o != null) {
            if (!o.equals(prefs.getString("userName", "")))
                return  SettingsComparison.CHANGED;
        }

        // Mandant
        o = oldSettings.get("clientName");
        if (o != null) {
            if (!o.equals(prefs.getString("clientName", "")))
                return SettingsComparison.CHANGED;
        }

        // Server URL
        o = oldSettings.get("serviceUrl");
        if (o != null) {
            if (!o.equals(prefs.getString("serviceUrl", "")))
                return SettingsComparison.CHANGED;
        }

        // Demo Modus
        o = oldSettings.get("isDemoMode");
        if (o != null) {
            // The stored value must be a Boolean, or the cast throws ClassCastException.
            if (((Boolean) o).booleanValue() != DashfaceApplication.getInstance().getIsDemoMode())
                return SettingsComparison.CHANGED;
        }

        return SettingsComparison.UNCHANGED;
    }

    public boolean updateFromConfigurationHandshakeResult(ConfigurationHandshakeResult res)
    {
        // Only the first entry is used, so the result must contain at least one; the
        // non-short-circuit | makes both setters run even when the URL already changed.
        return setServiceUrl(
                res.getEntries().get(0).getServiceUrl()  // ServiceUrl
        ) |

        setClientName(
                res.getEntries().get(0).getClient()); // Mandant
    }

    /**
     * Keys absent from map keep the old value for some fields (Valid, GroupId, Id, ClientId,
     * ServiceVersion, LogoUrl, InvalidPasswordMessage and others) but reset others to defaults
     * (reference ids, ConfigVersion, DefaultLanguage, ConnectionAttempts 5, ConnectionAttemptDelay
     * 10000, CloseViewAction CLOSE, the boolean flags). Persists only when setCredentials is true.
     */
    public void updateFromObject(Map<String, Object> map, boolean setCredentials) {

        Object o;
        String lokalClientLogoUrl;

        o = map.get("Valid");
        // Unboxing casts assume the map holds Boolean values here; another type throws
        // ClassCastException.
        if(o != null)
            mIsValid = (boolean)o;

        o = map.get("SettingsControllerIndex");
        if(o != null)
            settingsControllerIndex = ((Number)o).intValue();

        o = map.get("DeleteOfflineCache");
        if(o != null)
            deleteOfflineCache = (boolean)o;

        o = map.get("LicenseStatus");
        if(o != null) {
            // Integer.equals matches only an Integer, so a 2 or 4 delivered as Long or Double sets
            // mHasLicense false.
            if (o.equals(2) || o.equals(4)) {
                mHasLicense = true;
            } else {
                mHasLicense = false;
            }
        }

        o = map.get("GroupId");
        if(o != null)
            mGroupId = (String)o;

        o = map.get("Id");
        if(o != null)
            mUserId = (String)o;

        o = map.get("ClientId");
        if(o != null)
            mClientId = (String)o;

        o = map.get("UserReferenceId");
        if(o != null)
            userReferenceId = (String)o;
        else
            userReferenceId = "";

        o = map.get("GroupReferenceId");
        if(o != null)
            groupReferenceId = (String)o;
        else
            groupReferenceId = "";

        o = map.get("ClientReferenceId");
        if(o != null)
            clientReferenceId = (String)o;
        else
            clientReferenceId = "";

        o = map.get("ServiceVersion");
        if(o != null)
            mServiceVersion = (String)o;

        o = map.get("ConfigVersion");
        if(o != null)
            mConfigVersion = (String)o;
        else
            mConfigVersion = "";

        o = map.get("LogoUrl");
        if(o != null)
            clientLogoUrl = (String)o;


        o = map.get("DefaultLanguage");
        if(o != null)
            defaultLanguage = (String)o;
        else
            defaultLanguage = "";

        o = map.get("NoDownloadAfterUploadErrors");
        if(o != null)
            mNoDownloadAfterUploadErrors = (boolean)o;

        o = map.get("ClientLoggingEnabled");
        // A missing key means false rather than keeping the previous value.
        mClientLoggingEnabled = o != null && (boolean) o;

        o = map.get("ConnectionAttempts");
        if (o != null) {
            mConnectionAttempts = ((Number) o).intValue();
        }
        else
            mConnectionAttempts = 5;

        o = map.get("ConnectionAttemptDelay");
        if (o != null) {
            mConnectionAttemptDelay = ((Number) o).intValue();
        }
        else
            mConnectionAttemptDelay = 10000;

        // clientLogoUrl has just been updated from the map, so this compares the new URL with the
        // one last persisted.
        lokalClientLogoUrl = clientLogoUrl;
        if (lokalClientLogoUrl != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);

            if (!lokalClientLogoUrl.equals(prefs.getString("clientLogoUrl", "")) && !OfflineFileHelper.isOfflineFileReference(lokalClientLogoUrl)) {

                String localPath =  String.format("logo_%s.png", mClientId);
            }
        }

        o = map.get("LastChange");
        if (o != null) {
            int serverLastChange = ((Number)o).intValue();

            // Worked case: local 100, server 120 sets mServerUpdated true and mLastChange to 120;
            // server 100 sets it false; an absent key leaves the flag unchanged.
            if (serverLastChange > mLastChange) {
                // Server hat neuere Daten
                mServerUpdated = true;
                mLastChange = serverLastChange;
            }
            else
                mServerUpdated = false;
        }

        o = map.get("LastChangeOffline");
        if (o != null) {
            int serverLastChangeOffline = ((Number)o).intValue();

            // Runs after the DeleteOfflineCache key was read, so a newer offline counter forces
            // the flag to true even if the server sent false.
            if (serverLastChangeOffline > mLastChangeOffline) {
                // Cache auf neuen Stand bringen.
                // deswegen: lokalen Cache loeschen!

                deleteOfflineCache = true;
                mLastChangeOffline = serverLastChangeOffline;
            }
        }

        o = map.get("AutomaticSyncOnLogon");
        mAutomaticSyncOnLogon= o != null && (boolean) o;

        o = map.get("CloseViewAction");
        if (o != null) {
            // The index must lie within CloseViewAction.values(), otherwise the array access
            // throws.
            mDefaultCloseViewAction = CloseViewAction.values()[((Number) o).intValue()];
        }
        else
            mDefaultCloseViewAction = CloseViewAction.CLOSE;

        o = map.get("PushNotificationsEnabled");
        mPushNotificationsEnabled = o != null && (boolean) o;

        o = map.get("InstantUploadEnabled");
        mInstantUploadEnabled = o != null && (boolean) o;

        o= map.get("PasswordValidationRegex");
        if (o != null)
            mPasswordValidationRegex = (String)o;
        else
            mPasswordValidationRegex = "";

        o= map.get("InvalidPasswordMessage");
        if (o != null)
            mInvalidPasswordMessage = (String)o;

        // The language is reapplied after DefaultLanguage may have changed; it runs before saving,
        // so the normalization of defaultLanguage in saveUserCredentials comes afterwards.
        updateLanguage();

        if(setCredentials)
            saveUserCredentials();
    }

    /**
     * Ermittelt das aktuelle Sprachkuerzel
     *
     * @return Sprache (Default-Sprache aus Einstellungen oder systemweite Default)
     */
    public Locale getCurrentLocale()
    {
        // Null, "", one space or two spaces fall back to the system language; any other value,
        // e.g. "de", becomes new Locale("de").
        if (defaultLanguage == null || defaultLanguage.equals("") || defaultLanguage.equals(" ") || defaultLanguage.equals("  ")) {
            return Util.getSystemLanguage();
        }

        return new Locale(defaultLanguage);
    }

    /**
     * Setzt die in den Einstellungen fuer den Nutzer ausgewaehlte Sprache.
     *
     * Diese Sprache wird dann als bevorzugte Sprache verwendet
     */
    public void updateLanguage() {

        // setDefaultLanguage does not call this, so a changed language takes effect only on the
        // next updateLanguage call, from the constructor or updateFromObject.
        if (defaultLanguage == null || defaultLanguage.equals("") || defaultLanguage.equals(" ") || defaultLanguage.equals("  ")) {

            Locale locale = Util.getSystemLanguage();
            // Sets the JVM default locale and then pushes the same Configuration to both the
            // application resources and CoreModel's current context.
            Locale.setDefault(locale);

            Configuration config = mApplication.getResources().getConfiguration();
            config.locale = locale;
            mApplication.getResources().updateConfiguration(config, null);

            CoreModel.getInstance().getCurrentContext().getResources().updateConfiguration(config, null);

        }
        else
        {
            Locale locale = new Locale(defaultLanguage);
            Locale.setDefault(locale);

            Configuration config = mApplication.getResources().getConfiguration();
            // Same steps as above, but with the configured language instead of the system one.
            config.setLocale(locale);
            mApplication.getResources().updateConfiguration(config, null);

            CoreModel.getInstance().getCurrentContext().getResources().updateConfiguration(config, null);


        }

    }

    /**
     * Gibt das Mandanten-Logo als Drawable zurueck
     */
    public Drawable getClientImage() {
        // The placeholder replacement is written back into the field, so later saves store the
        // substituted URL.
        clientLogoUrl = ThemeHelper.replaceThemePlaceholder(clientLogoUrl);

        if (OfflineFileHelper.isOfflineFileReference(clientLogoUrl)) {
            // Logo aus der Offline-Datei-Referenz laden
            return Util.getImage(clientLogoUrl, null, false);
        }
        else
        {
            // Ansonsten das Logo des Clients zurueckgeben
            String imgFileName = String.format("logo_%s.png", mClientId);
            Resources res = DashfaceApplication.getInstance().getResources();

            BitmapDrawable bitmapDrawable = null;

            ConfigurationFile f = ConfigurationFile.getFile(imgFileName);
            if (f != null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A 16 KiB scratch buffer is handed to the decoder for its temporary storage.
                options.inTempStorage = new byte[16 * 1024];

                Bitmap bitmap = BitmapFactory.decodeByteArray(f.getFileContent(),0,f.getFileContent().length, options);

                bitmapDrawable = new BitmapDrawable(res,bitmap);
            }

            // decodeByteArray returns null for undecodable bytes, so an unreadable cached file
            // also falls through to a fresh download.
            if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null)
                return bitmapDrawable;

            return newDownloadImage(imgFileName);
        }
    }

    /**
     * Loescht das gecachte Mandantenlogo aus der Konfigurations-Datenbank (wenn vorhanden)
     */
    public void deleteClientImage()
    {
        // Must build the name exactly as getClientImage does, otherwise the cached entry is not
        // found.
        String imgFileName = String.format("logo_%s.png", mClientId);
        ConfigurationFile f = ConfigurationFile.getFile(imgFileName);
        if (f != null)
        {
            // Once deleted, the next getClientImage call downloads the logo again if a logo URL is
            // set.
            ConfigurationDatabase db = ConfigurationDatabase.getDatabase(CoreModel.getInstance().getCurrentContext());
            db.configurationFileDao().delete(f);
        }

    }

    /**
     * Preferences are committed first and the plist second; a plist failure is only printed, so
     * the file can lag behind the preferences.
     */
    public void saveUserCredentials() {

        // Credentials in Shared Preferences speichern
        SharedPreferences.Editor e = CoreModel.getInstance().getSharedPreferences().edit();

        e.putBoolean("isValid", mIsValid);
        e.putBoolean("hasLicense", mHasLicense);
        e.putString("groupId", mGroupId);
        e.putString("clientId", mClientId);
        e.putString("userId", mUserId);
        e.putString("userReferenceId", userReferenceId);
        e.putString("groupReferenceId", groupReferenceId);
        e.putString("clientReferenceId", clientReferenceId);
        e.putInt("lastChange", mLastChange);
        e.putInt("lastChangeOffline", mLastChangeOffline);
        e.putInt("settingsControllerIndex", settingsControllerIndex);
        e.putBoolean("deleteOfflineCache", deleteOfflineCache);
        // Null URL and language are normalized to "" in the fields themselves, not just in the
        // stored copy.
        if (clientLogoUrl == null) clientLogoUrl = "";
        e.putString("clientLogoUrl", clientLogoUrl);
        if (defaultLanguage == null) defaultLanguage = "";
        e.putString("DefaultLanguage", defaultLanguage);
        e.putString("serviceVersion", mServiceVersion);
        e.putString("configVersion",mConfigVersion);
        e.putBoolean("NoDownloadAfterUploadErrors", mNoDownloadAfterUploadErrors);
        e.putBoolean("ClientLoggingEnabled", mClientLoggingEnabled);
        e.putInt("ConnectionAttempts",mConnectionAttempts);
        e.putInt("ConnectionAttemptDelay",mConnectionAttemptDelay);
        e.putBoolean("AutomaticSyncOnLogon", mAutomaticSyncOnLogon);
        // Stored as an ordinal, which the constructor turns back with CloseViewAction.values().
        e.putInt("CloseViewAction", mDefaultCloseViewAction.ordinal());
        e.putBoolean("PushNotificationsEnabled", mPushNotificationsEnabled);
        e.putBoolean("InstantUploadEnabled", mInstantUploadEnabled);
        e.putString("PasswordValidationRegex", mPasswordValidationRegex);
        e.putString("InvalidPasswordMessage", mInvalidPasswordMessage);
        e.commit();

        // Credentials zusaetzlich als Plist-Datei speichern
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("userName", mUserName);
        // Null password hash and client name are replaced by "" in the fields before being placed
        // in the map.
        if (mPwHashSecured == null) mPwHashSecured = "";
        jsonMap.put("pwHash", mPwHashSecured);
        if (mClientName == null) mClientName = "";
        jsonMap.put("clientName", mClientName);
        jsonMap.put("serviceUrl", mServiceUrl);
        jsonMap.put("serviceVersion", mServiceVersion);
        jsonMap.put("clientLogoUrl", clientLogoUrl);
        jsonMap.put("clientId", mClientId);
        jsonMap.put("DefaultLanguage", defaultLanguage);

        try {
            PersistentFile.saveFile(CREDENTIAL_FILE_NAME, Plist.toXml(jsonMap).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private Drawable newDownloadImage(String fileName)
    {
        Resources res = DashfaceApplication.getInstance().getResources();
        BitmapDrawable bitmapDrawable = null;

        if (clientLogoUrl != null && !clientLogoUrl.equals(""))
        {
            // Fetches the logo with a GET request; any failure during load ends the attempt with
            // null.
            WebServiceHandler webServiceHandler = new WebServiceHandler(WebServiceHandler.RequestMethod.GET, clientLogoUrl);

            try {
                webServiceHandler.load(null);
            } catch (Exception ignored) {
                return null;
            }

            byte[] image = webServiceHandler.getResponseData();

            if (image != null) {
                // The raw bytes are cached before decoding, so getClientImage can later find them
                // under fileName even when they are not a valid image.
                ConfigurationFile.saveFile(fileName, image);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = new byte[16 * 1024];

                options.inPurgeable = true;
                Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length, options);
                bitmapDrawable = new BitmapDrawable(res, bmp);
            }
        }

        // Returns null when there is no URL, no response data or the bytes cannot be decoded.
        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null)
            return bitmapDrawable;

        return null;
    }

    /**
     * Builds a JavaScript statement assigning a $.user object; a null string field prints as the
     * text null inside quotes, and the index and cache flag are emitted unquoted.
     */
    public String getJavaScriptRepresentation()
    {
        return String.format("$.user =" +
                        "{    userName : \"%s\",    userId : \"%s\",    groupId : \"%s\",    clientId : \"%s\",    " +
                        "userReferenceId : \"%s\",    groupReferenceId : \"%s\",    clientReferenceId : \"%s\"," +
                        "    settingsControllerIndex : %d," +
                        "    deleteOfflineCache : %b};",
                escapeJs(mUserName),escapeJs(mUserId),escapeJs(mGroupId),escapeJs(mClientId),escapeJs(userReferenceId), escapeJs(groupReferenceId), escapeJs(clientReferenceId),settingsControllerIndex,deleteOfflineCache);
    }

    // Maskiert Zeichen, die ein JavaScript-String-Literal beenden oder umbrechen wuerden
    static String escapeJs(String value) {
        // Backslashes are escaped first; otherwise the backslashes added for quotes would be
        // doubled, e.g. a"b must become a\"b, not a\\"b.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    public boolean getDeleteOfflineCache() {
        return deleteOfflineCache;
    }

    public void setDeleteOfflineCache(boolean deleteOfflineCache) {
        // Only changes memory; saveUserCredentials must run for the flag to be persisted.
        this.deleteOfflineCache = deleteOfflineCache;

    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        // Does not reapply the language or persist it; updateLanguage and saveUserCredentials do
        // that.
        this.defaultLanguage = defaultLanguage;

    }

    public boolean isNoDownloadAfterUploadErrors() {
        return mNoDownloadAfterUploadErrors;
    }

    /**
     * Private, so outside code can only change this flag through updateFromObject.
     */
    private void setNoDownloadAfterUploadErrors(boolean noDownloadAfterUploadErrors) {
        this.mNoDownloadAfterUploadErrors = noDownloadAfterUploadErrors;
    }

    public boolean getClientLoggingEnabled() {
        return mClientLoggingEnabled;
    }

    public boolean getPushNotificationsEnabled() {
        return mPushNotificationsEnabled;
    }

    public boolean isInstantUploadEnabled() {
        return mInstantUploadEnabled;
    }

    public int getConnectionAttempts() {
        return mConnectionAttempts;
    }

    public int getConnectionAttemptDelay() {
        return mConnectionAttemptDelay;
    }

    public boolean getAutomaticSyncOnLogon() {
        return mAutomaticSyncOnLogon;
    }

    /**
     * Verschluesselt das Passwort mit dem oeffentlichen Schluessel des Servers.
     *
     * Das Ergebnis wird verschleiert in den SharedPreferences hinterlegt und bei spaeteren Aufrufen
     * von dort gelesen.
     *
     * @param publicKey Der oeffentliche Schluessel, der vom Server kommt
     * @return Das Passwort, verschluesselt mit publicKey
     */
    public String getRSAEncryptedPassword(String publicKey)
    {
        // A cached value takes precedence, so publicKey is ignored until setNewPassword removes
        // the cache entry.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
        String local = prefs.getString(RSAEncryptedPassword,null);

        String encrypted;
        if (local == null)
        {
            // The in-memory password is preferred; after it has been wiped, the stored
            // network-auth copy is used, and with neither available the result is null.
            char[] password = mPassword;
            if (password == null) {
                // Passwort aus der hinterlegten Netzwerk-Authentifizierung lesen
                String stored = getNetworkAuthPassword();
                if (stored == null)
                    return null;
                password = stored.toCharArray();
            }

            // Passwort mit neuem Key verschluesseln
            encrypted = Util.RSAEncryptString(password, publicKey);

            // Persistente, verschluesselte Speicherung des verschluesselten Passworts in den SharedPreferences
            saveRSAEncryptedPassword(new PasswordSecurityProvider(mApplication, RSAEncryptedPassword).encrypt(encrypted.toCharArray()));

            return encrypted;
        }
        else
        {
            // Passwort entschluesseln
            PasswordSecurityProvider provider = new PasswordSecurityProvider(mApplication, RSAEncryptedPassword);
            // Decrypts with the provider named RSAEncryptedPassword, matching the name used when
            // the value was stored.
            return new String(provider.decrypt(local));
        }
    }

    public void saveRSAEncryptedPassword(String password) {

        SharedPreferences prefs = CoreModel.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(RSAEncryptedPassword, password);

        // Any entry under the key "Password" is dropped together with the write, so only the RSA
        // value remains.
        if (prefs.contains("Password"))
            editor.remove("Password");

        // Das Passwort im Speicher wird hier geloescht
        ClearMemoryPassword();

        editor.commit();
    }

    public String getNetworkAuthPassword()
    {
        SharedPreferences prefs = CoreModel.getInstance().getSharedPreferences();
        String local = prefs.getString(NetworkAuthPassword, null);

        // Returns null when setNewPassword has never stored a network password.
        if (local == null)
            return null;
        else
        {
            // Passwort entschluesseln
            PasswordSecurityProvider provider = new PasswordSecurityProvider(mApplication, NetworkAuthPassword);
            return new String(provider.decrypt(local));
        }
    }

    private void saveNetworkAuthPassword(char[] passwordClearText)
    {
        PasswordSecurityProvider provider = new PasswordSecurityProvider(mApplication, NetworkAuthPassword);
        // Only the provider's encrypted output is stored; setNewPassword passes a copy so
        // mPassword stays untouched whatever encrypt does with its array.
        String passwordSecured = provider.encrypt(passwordClearText);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NetworkAuthPassword, passwordSecured);
        editor.commit();
    }
}
