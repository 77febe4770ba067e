/*
 * Holds process-wide state for the app as a singleton that onCreate assigns, so getInstance
 * returns null until then. Settings, PrintSettings and CoreModel are created lazily on first
 * request, while the sync broadcast receivers and setParametersFromDefaults read the mCoreModel
 * field directly and never create one. onCreate runs its steps in a fixed order: a StrictMode
 * tweak, the singleton, the crash handler, notification channels, the SQLCipher libraries, the
 * update checks, the receivers and the connection monitor. clean() drops the core model, root
 * activity and backstacks, so the next getCoreModel call builds a fresh model.
 */
package de.bralevel.dashface;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import de.bralevel.dashface.enums.DLC_DownloadStatus;
import de.bralevel.dashface.features.AppUpdate.Updater;
import de.bralevel.dashface.features.handshake.EncryptionAppUpdateHelper;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.features.notification.NotificationUtil;
import de.bralevel.dashface.features.printing.PrintSettings;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.models.UserCredential;
import de.bralevel.dashface.network.ConnectionStateMonitor;
import de.bralevel.dashface.views.document.DocumentFieldSignatureImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class DashfaceApplication extends Application
{
    public static final String DISPLAY_MODE = "displayMode";
    public static final String DISPLAY_MODE_PHONE = "PHONE";
    public static final String DISPLAY_MODE_TABLET = "TABLET";

    /**
     * Captured once, when the class loads, from the default locale's language and country, so
     * later changes to the default locale do not alter it.
     */
    public static final Locale initialLocale = new Locale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
    public enum DisplayMode
    {
        TABLET, PHONE
    }
    /**
     * Replaced in onCreate; the static accessors below assume onCreate has already run.
     */
    private static DashfaceApplication sSingleton;

    public static DashfaceApplication getInstance()
    {
        return sSingleton;
    }

    private Settings mSettings;
    /**
     * Created on first call and then reused, so every caller shares one Settings object.
     */
    public Settings getSettings()
    {
        if (mSettings == null)
        {
            mSettings = new Settings(this);
        }
        return mSettings;
    }

    private PrintSettings mPrintSettings;
    public PrintSettings getPrintSettings()
    {
        if (mPrintSettings == null)
        {
            mPrintSettings = new PrintSettings(this);
        }
        return mPrintSettings;
    }

    private Fragment mDelegate;
    public Fragment getDelegate()
    {
        return mDelegate;
    }
    public void setDelegate(Fragment delegate)
    {
        mDelegate = delegate;
    }

    private boolean mIsDemoMode;
    public boolean getIsDemoMode() { return  mIsDemoMode; }
    public void setIsDemoMode(boolean isDemoMode) { mIsDemoMode = isDemoMode; }

    private CoreModel mCoreModel;
    /**
     * Builds an empty CoreModel if none is set, for example right after clean(). The receivers
     * below read the field directly and skip their work instead of creating one.
     */
    public CoreModel getCoreModel()
    {
        if (mCoreModel == null)
        {
            mCoreModel = new CoreModel();
        }
        return mCoreModel;
    }
    public void setCoreModel(CoreModel coreModel)
    {
        if (mCoreModel != null) {
            mCoreModel = null;
            System.gc();
        }
        mCoreModel = coreModel;
    }

    /**
     * Stays TABLET until setDisplayMode is called.
     */
    private DisplayMode displayMode = DisplayMode.TABLET;
    public DisplayMode getDisplayMode() {
        return displayMode;
    }
    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
    }

    private boolean mReloadRequired;
    public boolean getReloadRequired() {
        return mReloadRequired;
    }
    public void setReloadRequired(boolean reloadRequired) { mReloadRequired = reloadRequired; }

    /**
     * Clears the menu in phone mode, or when a root activity exists and reports being in flexible
     * scope; in every other case the menu is left as it is.
     */
    public static void clearMenuIfNeeded(Menu menu){
        if(DashfaceApplication.getInstance().getDisplayMode() == DisplayMode.PHONE || (DashfaceApplication.getInstance().getRootActivity() != null && DashfaceApplication.getInstance().getRootActivity().isInFlexibleScope())){
            menu.clear();
        }
    }

    /**
     * Resets both the static CoreModel instance and this field, so getCoreModel creates a fresh
     * model afterwards. Any exception from finishing the root activity is swallowed so the rest of
     * the reset still runs.
     */
    public void clean(){
        mDelegate = null;
        CoreModel.clearInstance();
        mCoreModel = null;
        if(rootActivity != null){
            try{
                rootActivity.finish();
            }catch (Exception ignored){}

        }

        rootActivity = null;
        imageTransferString = "";
        // Replaced with a new map rather than cleared, so any list obtained earlier from the old
        // map is left as it was.
        fragmentStackMap = new HashMap<>();
        System.gc();
    }
    /**
     * Keeps one backstack of records per action bar tab, and each record holds the panel and the
     * kind of transaction used.
     */
    public Map<ActionBar.Tab, List<FragmentBackstackRecord>> fragmentStackMap = new HashMap<>();

    /**
     * Runs off the calling thread: it first drops entries older than 21 days, then runs the
     * integrity and size check.
     */
    public static void checkLogDB() {
        Thread queryThread = new Thread(() -> {
            LogDatabaseService.INSTANCE.cleanUpOlderThanDays(21);

            // The limit is in megabytes: 500 * 1024 * 1024 = 524288000 bytes, which fits in an
            // int. Any size above 2047 would exceed int range.
            checkLogDB(500); // 500 MB
        });
        queryThread.start();
    }

    /**
     * A database that fails the integrity check is discarded before any size check. Only when
     * logging is enabled does an oversized database get pruned harder, down to the last 2 days.
     */
    private static void checkLogDB(int size) {
        if (!LogDatabaseService.INSTANCE.checkDatabaseIntegrity()) {
            LogDatabaseService.INSTANCE.killCurrentLogDB();
        }
        if (CoreModel.getInstance().getUseLogging()) {
            if (LogDatabaseService.INSTANCE.isBiggerThanSize(size * 1024 * 1024)) {
                LogDatabaseService.INSTANCE.cleanUpOlderThanDays(2);
            }
        }
    }

    @Override
    public void onCreate()
    {
        // Only on API 24 and later; the method is looked up by name and invoked statically with a
        // null receiver. Any failure is only logged at debug level, and startup carries on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            try
            {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }
            catch(Exception e)
            {
                Log.d("Debug", "Failed to disable uri exposure");
            }
        }

        super.onCreate();

        if (sSingleton != null)
        {
            sSingleton = null;
        }
        sSingleton = this;

        // Every thread without its own handler ends up in handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);

        // Channels are only created on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification Channels
            NotificationUtil.createNotificationChannel();
        }

        // SQLCipher needs its native libraries loaded before any encrypted database is opened.
        SQLiteDatabase.loadLibs(this);

        EncryptionAppUpdateHelper.checkUpdate4_0(this);

        // startup update
        Updater updater = new Updater(this);
        updater.updateIfNeeded();

        // Both receivers are unregistered again in onTerminate.
        LocalBroadcastManager.getInstance(sSingleton).registerReceiver(syncChangedReceiver, new IntentFilter("SYNC_PROGRESS_CHANGED"));
        LocalBroadcastManager.getInstance(sSingleton).registerReceiver(syncStartedReceiver, new IntentFilter("SYNC_STARTED"));

        mConnectionStateMonitor = new ConnectionStateMonitor();
        mConnectionStateMonitor.enable(this);
        getApplicationContext().setTheme(R.style.Theme_AppCompat_DayNight_DarkActionBar);
    }

    /**
     * Runs before onCreate. MultiDex.install must follow super.attachBaseContext so that classes
     * from the secondary dex files can be loaded from startup on.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Replaced through setRootActivity, which first finishes the previous activity.
     */
    private Activity rootActivity;

    /**
     * Android does not call onTerminate on production devices, so this teardown runs only in
     * emulated process environments.
     */
    @Override
    public void onTerminate()
    {
        SearchResult.closeDB();
        if (mConnectionStateMonitor != null) {
            mConnectionStateMonitor.disable(this);
        }
        LocalBroadcastManager.getInstance(sSingleton).unregisterReceiver(syncChangedReceiver);
        LocalBroadcastManager.getInstance(sSingleton).unregisterReceiver(syncStartedReceiver);
        super.onTerminate();
    }

    /**
     * Logs the crash at the Exception level, then ends the process with status 1, so the
     * platform's default crash handling never runs.
     */
    private void handleUncaughtException(Thread thread, Throwable e)
    {
        e.printStackTrace();
        LogDatabaseService.INSTANCE.addLog(LogLevel.Exception, "UnhandledException - Crash", e.getLocalizedMessage());
        System.exit(1); // kill off the crashed app
    }

    /**
     * Does nothing when the input method service or the view group is null.
     */
    public void hideSoftInput(ViewGroup vg)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && vg != null) {
            hideSoftInput(vg, imm);
        }
    }

    /**
     * Walks the view tree depth first and hides the keyboard for each leaf view the input method
     * is active on, using that view's window token.
     */
    private void hideSoftInput(ViewGroup vg, InputMethodManager imm)
    {
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup)
            {
                hideSoftInput((ViewGroup)v, imm);
            }
            else if (imm.isActive(v))
            {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Only fills in missing values and never overwrites stored ones. In year Y, leftYear becomes
     * "Y" and rightYear "Y-1" as strings.
     */
    public void registerDefaults()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // The year keys are checked for null only, so a stored empty string is kept.
        // beginFiscalYear and PRINTER_SETTING treat missing and empty the same.
        if (prefs.getString("leftYear", null) == null)
        {
            editor.putString("leftYear", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        }
        if (prefs.getString("rightYear", null) == null)
        {
            editor.putString("rightYear", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1));
        }
        if(prefs.getString("beginFiscalYear", "").equals(""))
        {
            editor.putString("beginFiscalYear", Integer.toString(0));
        }
        if(prefs.getString("PRINTER_SETTING", "").equals(""))
        {
            // Goes through PrintSettings and not through this editor, so the commit below does not
            // write this value.
            getPrintSettings().setPrinter(PrintSettings.Printer.SYSTEM);
        }
        editor.commit();
    }

    /**
     * Needs mCoreModel to be set already and returns early when it has no credentials. Missing
     * client or user names are stored as null.
     */
    public void setParametersFromDefaults() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.getInstance());
        if (this.mCoreModel.getCredentials() == null) return;
        this.mCoreModel.getCredentials().setClientName(prefs.getString("clientName", null));
        this.mCoreModel.getCredentials().setUserName(prefs.getString("userName", null));
        String serviceUrl = prefs.getString("serviceUrl", null);
        // Adds a trailing slash, so "svc" becomes "svc/"; a value that already ends with "/" and
        // null are left unchanged.
        if (serviceUrl != null && !serviceUrl.endsWith("/")) {
            serviceUrl += "/";
        }
        this.mCoreModel.getCredentials().setServiceUrl(serviceUrl);
    }

    /**
     * Loads credentials from the demo_settings raw resource, read as a plist. If parsing or
     * reading fails, the failure is only printed and no credential is changed.
     */
    public void setParametersFromDemoSettings() {
        Map<String, Object> propertyList = null;
        try
        {
            String xml = "";
            InputStream stream = getInstance().getResources().openRawResource(R.raw.demo_settings);
            int ch;
            while ((ch = stream.read()) != -1)
            {
                // Each byte read is appended as one char.
                xml += (char)ch;
            }
            stream.close();

            propertyList = Plist.fromXml(xml);
        }
        catch (XmlParseException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (propertyList != null)
        {
            Object clientName = propertyList.get("clientName");
            if (clientName != null)
                this.mCoreModel.getCredentials().setClientName((String)clientName);

            Object userName = propertyList.get("userName");
            if (userName != null)
                this.mCoreModel.getCredentials().setUserName((String)userName);

            Object serviceUrl = propertyList.get("serviceUrl");
            if (serviceUrl != null)
                this.mCoreModel.getCredentials().setServiceUrl((String)serviceUrl);

            Object password = propertyList.get("Password");
            // Only a SHA1 hash of the password is stored, as pwHash.
            if (password != null)
                this.mCoreModel.getCredentials().setPwHash(Util.SHA1(((String)password).toCharArray()));

            // Applied after serviceUrl, so FixedServiceUrl wins when both are present; it also
            // switches demo mode off.
            Object fixedServiceUrl = propertyList.get("FixedServiceUrl");
            if (fixedServiceUrl != null)
            {
                this.mCoreModel.getCredentials().setServiceUrl((String)fixedServiceUrl);
                this.setIsDemoMode(false);
            }
        }
        // Set even when the plist could not be read.
        this.mCoreModel.setSettingsComparison(UserCredential.SettingsComparison.DEMO);
    }

    /**
     * setRootActivity accepts any Activity, but this cast requires the stored one to be a
     * RootViewActivity or null.
     */
    public RootViewActivity getRootActivity() {
        return (RootViewActivity) rootActivity;
    }

    public void setRootActivity(Activity activity){
        if(rootActivity != null){
            rootActivity.finish();
            rootActivity = null;
            System.gc();
        }
        rootActivity = activity;
    }

    public String getImageTransferString() {
        return imageTransferString;
    }

    public void setImageTransferString(String imageTransferString) {
        this.imageTransferString = imageTransferString;
    }
    /**
     * Null until first set; clean() resets it to an empty string.
     */
    private String imageTransferString;

    private boolean mIsSyncRunning;
    public boolean getIsSyncRunning() {
        return mIsSyncRunning;
    }
    public void setIsSyncRunning(boolean isSyncRunning) {
        this.mIsSyncRunning = isSyncRunning;
    }

    public boolean isFixedService(){
        // True whenever the fixedServiceUrl string resource is non-empty.
        return !getString(R.string.fixedServiceUrl).equals("");
    }

    private DocumentFieldSignatureImageView mCurrentEditImage;
    public void setCurrentEditImage(DocumentFieldSignatureImageView currentEditImage) {
        this.mCurrentEditImage = currentEditImage;
    }
    public DocumentFieldSignatureImageView getCurrentEditImage() { return this.mCurrentEditImage; }

    private boolean mHasDebugPermissions;
    public boolean hasDebugPermissions() {
        return mHasDebugPermissions;
    }
    public void setHasDebugPermissions(boolean mHasDebugPermissions) {
        this.mHasDebugPermissions = mHasDebugPermissions;
    }

    private boolean reInitRequiredFromSettingsChange = false;
    public boolean isReInitRequiredFromSettingsChange() {
        return reInitRequiredFromSettingsChange;
    }
    public void setReInitRequiredFromSettingsChange(boolean mReInitRequiredFromSettingsChange) {
        this.reInitRequiredFromSettingsChange = mReInitRequiredFromSettingsChange;
    }

    private ConnectionStateMonitor mConnectionStateMonitor;

    /**
     * Updates the download status of the template whose key equals the broadcast metaObjectId.
     * Broadcasts are ignored when there is no core model or no matching template.
     */
    private final BroadcastReceiver syncChangedReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sSingleton.mCoreModel == null) {
                return;
            }

            // Bundle.getInt returns 0 when "type" is absent, which this switch treats as in
            // progress.
            int syncType = intent.getExtras().getInt("type");
            String metaObjectId = intent.getExtras().getString("metaObjectId");
            DataTemplateModel model = sSingleton.mCoreModel.getDataTemplatesByKey().get(metaObjectId);
            if (model == null) {
                return;
            }

            // sync type codes as broadcast by the sync layer
            switch (syncType) {
                case 3:
                    model.setDlcStatus(DLC_DownloadStatus.DLC_Status_Unchanged);
                    break;
                case 0:
                case 4:
                    model.setDlcStatus(DLC_DownloadStatus.DLC_Status_InProgress);
                    // Any other type leaves the template's status as it was.
                    break;
            }
        }
    };

    /**
     * Marks every template's status Unknown when a sync starts; the progress broadcasts then set
     * each one individually.
     */
    private final BroadcastReceiver syncStartedReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sSingleton.mCoreModel == null) {
                return;
            }
            for (DataTemplateModel meta : sSingleton.mCoreModel.getDataTemplatesByKey().values()) {
                meta.setDlcStatus(DLC_DownloadStatus.DLC_Status_Unknown);
            }
        }
    };
}
