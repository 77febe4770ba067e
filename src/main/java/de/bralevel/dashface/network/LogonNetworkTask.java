/*
 * Logs the user on through iphone/logon and applies the answer to the app's stored state. start()
 * picks the credential form from the handshake's authentication method, then adds the client,
 * device, app version and config version. processResult() updates the credentials from
 * LogonResult, replaces or clears the settings configuration, resets the offline update service
 * and records whether the login expired. It returns false only when the updated credentials are
 * valid; otherwise it reports logon_failed through requestNotSuccessful() and returns true.
 */
package de.bralevel.dashface.network;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.appSettings.SettingsConfiguration;
import de.bralevel.dashface.features.handshake.AuthMethod;
import de.bralevel.dashface.features.handshake.HandshakeResult;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.offline.OfflineDatabaseUpdateService;

import java.util.List;
import java.util.Map;

public class LogonNetworkTask extends WebServiceNetworkTask {

    /*
    The HandshakeResult can be null. In this case the password
    hash is sent to the logon service.
     */
    private HandshakeResult mHandshakeResult;
    /**
     * When true, start() leaves configVersion out of the request.
     */
    boolean mCredentialsChanged;
    public LogonNetworkTask(CoreModel coreModel,  HandshakeResult handshakeResult, boolean credentialsChanged) {
        super(coreModel);
        mHandshakeResult = handshakeResult;
        mCredentialsChanged = credentialsChanged;
    }

    @Override
    public void start() {
        try {
            this.mRequestParams.put("username", this.mCoreModel.getCredentials().getUserName());
            // The password hash goes out when there is no handshake result, or when the method is
            // CLASSIC or OpenIDConnect. For AD and ADFS, authentication carries the password
            // encrypted with the handshake's RSA public key instead. Any other method sends
            // neither.
            if (mHandshakeResult == null ||
                    (mHandshakeResult.getAuthMethod() == AuthMethod.CLASSIC ||
                            (mHandshakeResult.getAuthMethod() == AuthMethod.OpenIDConnect))) {
                this.mRequestParams.put("pwHash", this.mCoreModel.getCredentials().getPwHash());
            }

            if (this.mCoreModel.getCredentials().getClientName() == null) {
                this.mRequestParams.put("client", "");
            } else {
                this.mRequestParams.put("client", this.mCoreModel.getCredentials().getClientName());
            }
            this.mRequestParams.put("deviceId", Util.getUniqueUserDeviceId());
            this.mRequestParams.put("clientType", 2);
            this.mRequestParams.put("trackingEvent", null);
            if (mHandshakeResult != null &&
                    (mHandshakeResult.getAuthMethod() == AuthMethod.AD || mHandshakeResult.getAuthMethod() == AuthMethod.ADFS)
                    ) {
                this.mRequestParams.put("authentication", this.mCoreModel.getCredentials().getRSAEncryptedPassword(mHandshakeResult.getPublicKey()));
            }
            // getPackageInfo can throw the checked NameNotFoundException, so the catch takes any
            // Exception. If it fails here, the error is printed, configVersion is not added, and
            // the logon is still sent.
            this.mRequestParams.put("appVersion", this.mCoreModel.getCurrentContext().getPackageManager().getPackageInfo(this.mCoreModel.getCurrentContext().getPackageName(), 0).versionName);
            if (!mCredentialsChanged) {
                this.mRequestParams.put("configVersion", this.mCoreModel.getCredentials().getConfigVersion());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.load("iphone/logon", 90000);
    }

    @Override
    protected boolean processResult(Map<String, Object> result) {
        Map<String, Object> jsonData = (Map<String, Object>) result.get("LogonResult");
        if (jsonData != null) {
            this.mCoreModel.getCredentials().updateFromObject(jsonData, false);

            // When SettingsConfiguration is present, a configuration is built from it. When it is
            // absent, the stored settingsConfiguration preference is removed synchronously by
            // commit(), and an empty configuration built from null is set.
            if(jsonData.containsKey("SettingsConfiguration"))
            {
                Map<String, Object> settingsObj = (Map<String, Object>) jsonData.get("SettingsConfiguration");
                SettingsConfiguration settingsConfiguration = new SettingsConfiguration(settingsObj,true);
                DashfaceApplication.getInstance().getSettings().setSettingsConfiguration(settingsConfiguration);
            } else {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.getInstance()).edit();

                edit.remove("settingsConfiguration");
                edit.commit();

                SettingsConfiguration settingsConfiguration = new SettingsConfiguration(null,false);
                DashfaceApplication.getInstance().getSettings().setSettingsConfiguration(settingsConfiguration);
            }
            // Cleared on every answer that carries LogonResult; a new instance is created only for
            // a non-empty OfflineUpdates list. So an empty or missing list leaves no instance.
            OfflineDatabaseUpdateService.clearInstance();
            if (jsonData.containsKey("OfflineUpdates")) {
                List<List<String>> updates = (List<List<String>>) jsonData.get("OfflineUpdates");

                if (updates != null && updates.size() > 0) {
                    OfflineDatabaseUpdateService offlineService = OfflineDatabaseUpdateService.createInstance(this.mCoreModel);
                    offlineService.setUpdates(updates);
                }
            }

            if(jsonData.containsKey("LoginExpired"))
            {
                // A missing LoginExpired key resets the flag to false, so an earlier expiry does
                // not carry over.
                boolean expired = (boolean) jsonData.get("LoginExpired");

                DashfaceApplication.getInstance().getSettings().setLoginExpired(expired);
            } else {
                DashfaceApplication.getInstance().getSettings().setLoginExpired(false);
            }

            if (this.mCoreModel.getCredentials().getIsValid()) {
                return false;
            }
        }
        // Reached when LogonResult is missing or when the credentials are not valid after the
        // update.
        this.requestNotSuccessful(new Exception((String) this.mCoreModel.getCurrentContext().getText(R.string.logon_failed)));
        return true;
    }

}
