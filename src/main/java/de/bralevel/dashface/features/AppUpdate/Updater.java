/*
 * Runs one-time migration steps after the app moves to a newer build. updateIfNeeded reads the
 * last applied version code from the default shared preferences. It runs the step tied to each
 * code after that value, up to 273, and then stores 273. u200 rebuilds the sync account when auto
 * sync is on. u256 creates a configuration entity from stored credentials and moves the files
 * found in the app files directory into configuration or persistent storage.
 */
package de.bralevel.dashface.features.AppUpdate;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.Settings;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.features.configuration.ConfigurationEntity;
import de.bralevel.dashface.features.configuration.ConfigurationFile;
import de.bralevel.dashface.features.configuration.PersistentFile;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.UserCredential;

import java.io.File;
import java.nio.file.Files;

public class Updater {

	private Context context;

	public Updater(Context _context){
		this.context = _context;
	}

	public void updateIfNeeded(){

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// With no stored value the loop starts at 200, so both steps run on a first install or an
		// early build.
		final int BASE = 199; //War noch nix implementiert...
		//Bei Änderungen VERSION_CODE ändern!!!!!!

		int oldCode = sp.getInt("VERSION_CODE", BASE);

		// Example: a stored value of 255 visits codes 256 to 273, so only u256 runs. The limit
		// here must match the value written below, or steps would run again or be skipped.
		for(int i= oldCode + 1; i <= 273; i++){

			switch (i){

				case 200: u200(); break;
				case 256: u256(); break;
			}
		}

		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("VERSION_CODE", 273);
		// commit writes synchronously, so the new code is stored before this method returns.
		edit.commit();
	}

	private void u200(){

		// Cancels the old alarm-based sync and sets up the sync account instead, but only for
		// users with auto sync enabled.
		if(new Settings(context).isAutoSync()) {
			SyncUtils.CancelSyncAlarm(context);
			SyncUtils.CreateSyncAccount(context);
		}
	}

    private void u256(){
        CoreModel cm = new CoreModel(context);
        UserCredential cred = cm.getCredentials();

        // Returns when there are no credentials, they are invalid, or a configuration is already
        // selected. This keeps a repeated run from creating a second entity.
        if (cred == null || cm.getCurrentConfigurationId() >= 0 || !cred.getIsValid()){
            return;
        }

        cm.setCurrentConfigurationId(ConfigurationEntity.createConfigurationEntity(cred.getServiceUrl(), cred.getClientName(), cred.getUserName()));

        File srcDir = context.getFilesDir();
        if (srcDir == null || !srcDir.exists()) {
            return;
        }

        try {
            File[] files = srcDir.listFiles();
            for (File file : files) {
                // Directories and the two excluded file name patterns stay where they are and are
                // not migrated.
                if (file.isDirectory() ||
                        file.getName().equals("generatefid.lock") ||
                        file.getName().startsWith("PersistedInstallation.")) {
                    continue;
                }

                // The credentials file goes to persistent storage and every other file goes to
                // configuration storage; each source is deleted only after its bytes are saved.
                if (file.getName().equals("credentials.plist")){
                    PersistentFile.saveFile(file.getName(), Files.readAllBytes(file.toPath()));
                }else{
                    ConfigurationFile.saveFile(file.getName(), Files.readAllBytes(file.toPath()));
                }
                Files.delete(file.toPath());
            }

            //Old offlinefiles
            File dir = new File(context.getFilesDir() + File.separator + "offlineFiles" + File.separator);
            // A missing offline directory ends the migration; the top-level files above are
            // already moved at this point.
            if (!dir.exists()){
                return;
            }

            files = dir.listFiles();
            for (File file : files) {
                // The "offlineFiles" prefix is kept, so files keep their relative path inside
                // configuration storage.
                ConfigurationFile.saveFile("offlineFiles" + File.separator + file.getName(), Files.readAllBytes(file.toPath()));
                Files.delete(file.toPath());
            }
            // The directory is deleted only after all its files have been moved out.
            Files.delete(dir.toPath());

        }catch (Exception e){
            // Any failure stops the migration part way through. Files already moved stay moved,
            // and updateIfNeeded still records the new version.
            e.printStackTrace();
        }
    }
}
