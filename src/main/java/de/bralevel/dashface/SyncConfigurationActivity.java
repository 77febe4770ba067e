/*
 * Runs a chain of setup workloads on a progress screen before opening the root view: log clearing,
 * local data deletion, turnover account sync, view configuration, offline files, object templates,
 * offline database update and offline data sync. Intent extras pick the workloads, getStepsCount
 * sizes the "step x of y" counter, and initializeStepCheckboxes hides checkboxes for skipped
 * steps. Each step method clears mCurrentTask, then either starts a task through executeTask,
 * whose callback calls the next step, or calls the next step directly. Failures end the chain
 * through onSyncConfigurationFailed or cancel, and the last step ends in
 * onSyncConfigurationSuccess, which initializes the application and opens RootViewActivity.
 */
package de.bralevel.dashface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.databinding.SyncConfigurationViewBinding;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.features.ServiceCapabilities;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.login.MetaObjectTemplateTask;
import de.bralevel.dashface.features.offlineFiles.IOfflineFilesCallback;
import de.bralevel.dashface.features.offlineFiles.OfflineFilesTask;
import de.bralevel.dashface.features.offlineSync.OfflineSyncImpl;
import de.bralevel.dashface.features.offlinebackup.OfflineBackup;
import de.bralevel.dashface.helper.ClearLocalDataTask;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.helper.asynctasks.ConfigureApplicationTask;
import de.bralevel.dashface.helper.asynctasks.InitializeApplicationTask;
import de.bralevel.dashface.helper.asynctasks.SyncAccountTask;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.offline.OfflineDatabaseUpdateService;
import de.bralevel.dashface.offline.OfflineDatabaseUpdateTask;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncConfigurationActivity extends BaseActivity {



    /**
     * Total number of steps for the current run, computed on the main thread in startWork before
     * the first step starts.
     */
    int mSteps;
    /**
     * One-based index of the step being shown; startWork resets it to 0 and stepProgress
     * increments it before each label.
     */
    int mCurrentStep;
    DashfaceApplication mApplication;
    CoreModel mCoreModel;
    SyncConfigurationViewBinding binding;
    /**
     * True while the chain runs; executeTask returns early when it is false, so after cancel or
     * failure no further task starts and the chain stops.
     */
    boolean mStarted;
    /**
     * Task running the current step, or null between steps and during the offline sync, where
     * cancel falls back to SyncUtils.CancelSync.
     */
    AsyncTask mCurrentTask;


    /* WorkloadTasks */
    public static final String WORKLOAD_DELETE_DATA = "WORKLOAD_DELETE_DATA";
    /**
     * Intent extra keys read in onCreate; a missing extra counts as false.
     */
    public static final String WORKLOAD_CLEAR_LOG = "WORKLOAD_CLEAR_LOG";
    public static final String WORKLOAD_SYNC_CONFIGURATION = "WORKLOAD_SYNC_CONFIGURATION";

    /**
     * Workload flags copied from the intent; they decide which steps run, are counted and have
     * visible checkboxes.
     */
    boolean wl_deleteData;
    boolean wl_clearLog;
    boolean wl_syncConfiguration;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mApplication = DashfaceApplication.getInstance();
        mCoreModel = mApplication.getCoreModel();

        binding = SyncConfigurationViewBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        binding.btnCancel.setOnClickListener(view -> cancel());
        binding.btnTryagain.setOnClickListener(view -> tryAgain());
        binding.btnProceedLogin.setOnClickListener(view -> proceedLogin());
        binding.btnShareBackup.setOnClickListener(view -> shareBackup());

        Intent intent = getIntent();
        this.wl_deleteData = intent.getBooleanExtra(WORKLOAD_DELETE_DATA, false);
        this.wl_clearLog = intent.getBooleanExtra(WORKLOAD_CLEAR_LOG, false);
        wl_syncConfiguration = intent.getBooleanExtra(WORKLOAD_SYNC_CONFIGURATION, false);

        initializeStepCheckboxes();

        // A new instance starts with mStarted false, so work begins whenever the activity is
        // created.
        if(!mStarted) {
            startWork();
        }





    }

    @Override
    public void onBackPressed() {
        // While the chain runs, the activity is kept alive by moving the task to the back;
        // otherwise the app's launch activity is restarted with the workload flags so it knows
        // what was done.
        if(mStarted){
            moveTaskToBack(true);
        }
        else{
            Context context = getBaseContext();
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            i.addFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("EXTRA_WAS_WL_DELETE_DATA", wl_deleteData);
            i.putExtra("EXTRA_WAS_WL_SYNC_CONFIGURATION", wl_syncConfiguration);
            startActivity(i);

            finish();
        }
    }


    /**
     * Resets the buttons to the try-again state and clears mStarted so the next executeTask call
     * does nothing; it is also the failure path of the delete step.
     */
    void cancel() {
        binding.btnCancel.setVisibility(View.GONE);
        binding.progressSync.setVisibility(View.GONE);
        binding.btnProceedLogin.setVisibility(View.GONE);
        binding.btnShareBackup.setVisibility(View.GONE);
        binding.btnTryagain.setVisibility(View.VISIBLE);
        mStarted = false;
        // A null task means no AsyncTask step is running, which is the case during the offline
        // sync, so the sync is cancelled through SyncUtils instead.
        if(mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }
        else{
            SyncUtils.CancelSync(this);
        }
    }

    /**
     * Restarts from the first step, because startWork recounts the steps and resets the counter,
     * so steps finished earlier run again.
     */
    void tryAgain() {
        startWork();
    }

    /**
     * Resumes the chain after the backup hint, at the turnover step that normally follows
     * deletion.
     */
    void proceedLogin() {
        binding.progressSync.setVisibility(View.VISIBLE);
        binding.btnProceedLogin.setVisibility(View.GONE);
        binding.btnShareBackup.setVisibility(View.GONE);
        syncTurnover();
    }

    /**
     * Does nothing when no backup file exists.
     */
    void shareBackup() {
        File backupFile = OfflineBackup.getLatestBackupFile();
        if (backupFile != null) {
            Util.shareFile(this, backupFile);
        }
    }

    /**
     * Shows the step label before starting the task, so the label names the step in progress.
     */
    private void executeTask(AsyncTask<Void, Integer, Object> task, final String text) {
        // After cancel or failure this returns without starting the task, so its callback never
        // fires and no later step runs.
        if(!mStarted) return;
        stepProgress(text);
        mCurrentTask = task;
        if (task instanceof ClearLocalDataTask){
            ((ClearLocalDataTask) task).start();
        } else {
            // The thread pool executor lets these tasks run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    private void onSyncConfigurationSuccess() {

        // The completion callback may come off the main thread, so starting the next activity is
        // moved onto the UI thread.
        InitializeApplicationTask initTask = new InitializeApplicationTask(mCoreModel, () -> {
            runOnUiThread(() -> {
                Intent rootVXIntent = new Intent();
                rootVXIntent.setClass(SyncConfigurationActivity.this, RootViewActivity.class);
                if (getIntent().hasExtra("IS_PUSH_INTENT")) {
                    // pass extras to next activity
                    rootVXIntent.putExtras(getIntent().getExtras());
                }
                startActivity(rootVXIntent);
                finish();
            });
        });
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Only clears mStarted and hides the progress bar; the step checkboxes keep showing how far
     * the chain got.
     */
    private void onSyncConfigurationFailed() {
        mStarted = false;
        runOnUiThread(() -> binding.progressSync.setVisibility(View.GONE));

    }

    /**
     * Clears the log on a single background thread, then posts to the main looper to count steps
     * and update the views.
     */
    private void startWork() {

        // start work
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            if (wl_clearLog) {
                LogDatabaseService.INSTANCE.clearLog();
            }
            handler.post(() -> {
                mSteps = getStepsCount();
                // Example: delete data set, config sync unset and automatic sync on logon enabled
                // give two steps, shown as "1 of 2" for deletion and "2 of 2" for offline data.
                if (mSteps > 0) {
                    mCurrentStep = 0;
                    mStarted = true;
                    binding.progressSync.setVisibility(View.VISIBLE);
                    binding.btnCancel.setVisibility(View.VISIBLE);
                    binding.btnTryagain.setVisibility(View.GONE);
                    clearLocalData();
                } else {
                    // With no steps, for example when only the log is cleared, the progress bar
                    // shows briefly and success follows after 500 ms.
                    binding.progressSync.setVisibility(View.VISIBLE);
                    binding.btnCancel.setVisibility(View.GONE);
                    binding.btnTryagain.setVisibility(View.GONE);

                    // Created inside the main-looper post, so this handler also runs on the main
                    // thread.
                    Handler handler1 = new Handler();
                    handler1.postDelayed(this::onSyncConfigurationSuccess, 500);

                }
            });
        });
        // Shutdown still lets the already queued job finish, then releases the thread.
        executor.shutdown();


    }

    private void clearLocalData() {

        mCurrentTask = null;
        if (wl_deleteData) {
            ClearLocalDataTask clearLocalDataTask = new ClearLocalDataTask(this, mCoreModel, null,false);
            clearLocalDataTask.setShowDialog(false);
            // On success the checkbox is ticked; if the task reports backup upload objects, the
            // chain pauses until the user presses proceed, otherwise it goes on to turnover.
            clearLocalDataTask.setClearLocalDataFinishDelegate((success, backupUploadObjects, cancelled) -> {
                if (success) {
                    runOnUiThread(() -> binding.cbDeleteData.setChecked(true));
                    if(clearLocalDataTask.isBackupUploadObjects()){
                        // show the user to let him save the backup
                        runOnUiThread(() -> {
                            binding.progressSync.setVisibility(View.GONE);
                            binding.textCurrentStep.post(() -> binding.textCurrentStep.setText(getString(R.string.share_backup_hint)));
                            binding.btnProceedLogin.setVisibility(View.VISIBLE);
                            binding.btnShareBackup.setVisibility(View.VISIBLE);

                        });
                    }else {
                        syncTurnover();
                    }
                } else {
                    cancel();
                }
            });
            executeTask(clearLocalDataTask, getText(R.string.deleting_local_data).toString());
        } else {
            syncTurnover();
        }
    }

    private void syncTurnover() {
        mCurrentTask = null;
        // Runs only when the turnover feature is on and config sync was requested, the same
        // condition getStepsCount and the checkbox use.
        if(mApplication.getSettings().isFeatureTurnoverEnabled() && wl_syncConfiguration) {
            // Task callbacks can arrive off the main thread, so checkbox updates go through
            // runOnUiThread.
            executeTask(new SyncAccountTask(mCoreModel, null, (success, dataContent) -> {
                if (success) {
                    runOnUiThread(() -> binding.cbTurnover.setChecked(true));
                    syncMetaViews();
                } else {
                    onSyncConfigurationFailed();
                }
            }), getString(R.string.sync_config_turnover));
        }
        else {
            syncMetaViews();
        }
    }

    private void syncMetaViews() {
        mCurrentTask = null;
        // Without config sync, the views, files, templates and database update steps are all
        // skipped and the chain jumps to the offline sync.
        if(wl_syncConfiguration) {
            executeTask(new ConfigureApplicationTask(mCoreModel, null, (success, message) -> {
                if (success) {
                    runOnUiThread(() -> binding.cbViews.setChecked(true));
                    syncOfflineFiles();
                } else {
                    onSyncConfigurationFailed();
                }
            }), getString(R.string.sync_config_views));
        } else {
            startOfflineSynchronisationTask();
        }
    }

    private void syncOfflineFiles() {
        mCurrentTask = null;
        // The offline files step runs only when the service reports the Offline_Files capability;
        // otherwise it is skipped.
        if (ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.Offline_Files)) {
            executeTask(new OfflineFilesTask(mCoreModel, new IOfflineFilesCallback() {
                @Override
                public void onLoadTaskCompleted() {
                    runOnUiThread(() -> binding.cbFiles.setChecked(true));
                    syncObjectTemplates();
                }

                @Override
                public void onFileLoaded(int position, int size) {

                }
            }), getString(R.string.sync_config_files));
        } else {
            syncObjectTemplates();
        }
    }

    private void syncObjectTemplates() {
        mCurrentTask = null;
        // On success the user credentials are saved before the chain continues.
        executeTask(new MetaObjectTemplateTask(mCoreModel, null, success -> {
            if (success) {
                mCoreModel.getCredentials().saveUserCredentials();
                runOnUiThread(() -> binding.cbObjects.setChecked(true));
                startOfflineDatabaseUpdateTask();
            } else {
                onSyncConfigurationFailed();
            }
        }), getString(R.string.sync_config_objects));
    }

    private void startOfflineDatabaseUpdateTask() {
        mCurrentTask = null;
        // The step runs only when the service exists and has pending updates, the same condition
        // getStepsCount counts.
        if (OfflineDatabaseUpdateService.getInstance() != null && OfflineDatabaseUpdateService.getInstance().hasUpdates()) {

            // This callback carries no success flag, so the chain always continues to the offline
            // sync.
            executeTask(new OfflineDatabaseUpdateTask(OfflineDatabaseUpdateService.getInstance(), () -> {
                runOnUiThread(() -> binding.cbOfflineDatabaseUpdate.setChecked(true));
                startOfflineSynchronisationTask();
            }), getString(R.string.sync_offline_database_update));
        } else {
            startOfflineSynchronisationTask();
        }
    }


    private void startOfflineSynchronisationTask() {
        mCurrentTask = null;
        // Same condition as in getStepsCount and initializeStepCheckboxes; this step bypasses
        // executeTask, so it runs with mCurrentTask null and does not check mStarted.
        if (mCoreModel.getCredentials().getAutomaticSyncOnLogon() && (wl_deleteData || wl_syncConfiguration)) {
            stepProgress(getString(R.string.sync_config_offline_data));

            // The receiver is registered only for this sync and is unregistered in the completion
            // callback before either outcome is handled.
            LocalBroadcastManager.getInstance(DashfaceApplication.getInstance()).registerReceiver(syncChangedReceiver,
                    new IntentFilter("SYNC_PROGRESS_CHANGED"));
            new OfflineSyncImpl(hasError -> {
                LocalBroadcastManager.getInstance(DashfaceApplication.getInstance()).unregisterReceiver(syncChangedReceiver);
                if (hasError) {
                    onSyncConfigurationFailed();
                } else {
                    // Posting through the view moves the checkbox update onto the main thread
                    // whatever thread runs the callback.
                    binding.cbOffline.post(() -> binding.cbOffline.setChecked(true));
                    onSyncConfigurationSuccess();
                }
            }).performSync(this, null, false);
        } else {
            onSyncConfigurationSuccess();
        }
    }




    private final BroadcastReceiver syncChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent){

            // Only type 2 messages move the offline progress bar; the percentage is truncated to
            // an int, so 42.7 shows as 42.
            int type = intent.getExtras().getInt("type");
            float percentage = intent.getExtras().getFloat("percentage", 0);

            if(type == 2){
                binding.progressOfflineSync.post(() -> binding.progressOfflineSync.setProgress((int) percentage));
            }

        }
    };


    /**
     * Hides the checkbox of each step that the chain will skip, using the workload flags and the
     * same feature checks as the step methods.
     */
    private void initializeStepCheckboxes() {
        if (!wl_deleteData) {
            binding.cbDeleteData.setVisibility(View.GONE);
        }
        if (!mApplication.getSettings().isFeatureTurnoverEnabled() || !wl_syncConfiguration) {
            binding.cbTurnover.setVisibility(View.GONE);
        }
        if (!wl_syncConfiguration) {
            binding.cbViews.setVisibility(View.GONE);
            binding.cbObjects.setVisibility(View.GONE);
            binding.cbFiles.setVisibility(View.GONE);
        }
        if (OfflineDatabaseUpdateService.getInstance() == null || !wl_syncConfiguration) {
            binding.cbOfflineDatabaseUpdate.setVisibility(View.GONE);
        }
        if (!ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.Offline_Files) || !wl_syncConfiguration) {
            binding.cbFiles.setVisibility(View.GONE);
        }
        if (!mCoreModel.getCredentials().getAutomaticSyncOnLogon() || (!wl_deleteData && !wl_syncConfiguration)) {
            binding.cbOffline.setVisibility(View.GONE);
        }
    }


    /**
     * Example: delete and config sync both set, turnover on, offline files supported, database
     * updates pending and automatic sync on give 1 + 2 + 1 + 1 + 1 + 1 = 7.
     */
    private int getStepsCount() {
        int count = wl_deleteData ? 1 : 0;
        if (wl_syncConfiguration) {
            count += 2; // default steps: views and objects

            if (mApplication.getSettings().isFeatureTurnoverEnabled()) {
                count += 1;
            }
            if (ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.Offline_Files)) {
                count += 1;
            }
            if (OfflineDatabaseUpdateService.getInstance() != null && OfflineDatabaseUpdateService.getInstance().hasUpdates()) {
                count += 1;
            }
        }

        // add offline count when wl_delete or wl_sync configuration
        if(mCoreModel.getCredentials().getAutomaticSyncOnLogon() && (wl_deleteData || wl_syncConfiguration)) {
            count += 1;
        }

        return count;
    }

    /**
     * Each call advances the counter by one, so it must be called exactly once per step for the
     * label to stay in line with mSteps.
     */
    private void stepProgress(String text) {
        mCurrentStep += 1;
        binding.textCurrentStep.post(() -> binding.textCurrentStep.setText(getString(R.string.sync_step, mCurrentStep, mSteps, text)));
    }


}
