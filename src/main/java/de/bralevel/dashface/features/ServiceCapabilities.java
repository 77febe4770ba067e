/*
 * Decides whether the connected service supports a feature by comparing the service version in the
 * current credentials with a fixed minimum for each FEATURE. supportsFeature dispatches to one
 * private check per constant, and supportsFeatures combines several checks. Most checks return
 * false when no CoreModel instance exists. syncV2 instead reads credentials built from the
 * application. Comparisons use either Util.isServiceAHigherThanB or the local
 * isServiceAHigherOrEqualThanB.
 */
package de.bralevel.dashface.features;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.features.handshake.AuthMethod;
import de.bralevel.dashface.features.handshake.HandshakeResult;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.UserCredential;

public class ServiceCapabilities {

    public static boolean supportsFeature(FEATURE feature) {
        switch (feature) {
            case Binary_Streaming:
                return binaryStreaming();
            case SyncV2:
                return syncV2();
            case Change_Password:
                return changePassword();
            case Offline_Files:
                return offlineFiles();
            case LanguageWithCountryKey:
                return languageWithCountryKey();

            // Every current constant has a case, so this matters only for constants added later.
            default:
                return false;
        }
    }

    public static boolean supportsFeatures(FEATURE... features) {
        boolean result = true;

        for (FEATURE feature : features) {
            // &= does not short-circuit, so every feature is checked; an empty argument list
            // returns true.
            result &= supportsFeature(feature);
        }

        return result;
    }

    /**
     * Binärfile Streaming
     */
    private static boolean binaryStreaming() {
        CoreModel cm = CoreModel.getInstance();
        return cm != null && Util.isServiceAHigherThanB(cm.getCredentials().getServiceVersion(), "3.4.9");
    }

    /**
     * Erweiterte Syncs
     */
    private static boolean syncV2() {
        CoreModel cm = CoreModel.getInstance();
        // Without a CoreModel, credentials are built from the application, so this check also
        // works before the model exists.
        UserCredential credential = (cm == null ? new UserCredential(DashfaceApplication.getInstance()) : cm.getCredentials());

        return Util.isServiceAHigherThanB(credential.getServiceVersion(), "2.3.5");
    }

    /**
     * Offlinefiles
     */
    private static boolean offlineFiles() {
        CoreModel cm = CoreModel.getInstance();
        return cm != null && isServiceAHigherOrEqualThanB(cm.getCredentials().getServiceVersion(), "3.6.0");
    }

    private static boolean changePassword() {
        HandshakeResult result = HandshakeResult.getInstance();
        // For AD or ADFS authentication the service must be at least 6.5.0. Any other method, or
        // no handshake result, uses the 1.7.4 comparison instead.
        if(result != null && (result.getAuthMethod() == AuthMethod.AD || result.getAuthMethod() == AuthMethod.ADFS)) {
            CoreModel cm = CoreModel.getInstance();
            return cm != null && isServiceAHigherOrEqualThanB(cm.getCredentials().getServiceVersion(), "6.5.0");
        }
        else {
            CoreModel cm = CoreModel.getInstance();
            return cm != null && Util.isServiceAHigherThanB(cm.getCredentials().getServiceVersion(), "1.7.4");
        }
    }

    private static boolean languageWithCountryKey() {
        CoreModel cm = CoreModel.getInstance();
        return cm != null && isServiceAHigherOrEqualThanB(cm.getCredentials().getServiceVersion(), "6.0.0");
    }

    /**
     * Compares dot-separated numeric parts from left to right. Example: "6.5.1" against "6.5.0"
     * gives 6=6, 5=5, then 1>0, so the result is true.
     */
    private static boolean isServiceAHigherOrEqualThanB(String serviceVersionA, String serviceVersionB) {

        String[] subA = serviceVersionA.split("\\.");
        String[] subB = serviceVersionB.split("\\.");

        // Only the shorter length is compared, so "6.5" against "6.5.0" counts as equal and
        // returns true.
        int n = Math.min(subA.length, subB.length);

        for (int i = 0; i < n; i++) {
            int a;
            int b;
            try {
                a = Integer.parseInt(subA[i]);
                b = Integer.parseInt(subB[i]);
            } catch (NumberFormatException nfe) {
                // A non-numeric part returns false. For example, "6.0-beta" splits into "6" and
                // "0-beta", and the second part fails to parse.
                return false;
            }

            if (a > b)
                return true;
            if (a < b)
                return false;
        }

        //If still True -> Equal
        return true;
    }

    /**
     * Features that can be queried; each constant maps to one check in supportsFeature.
     */
    public enum FEATURE {
        Binary_Streaming,
        SyncV2,
        Change_Password,
        Offline_Files,
        LanguageWithCountryKey
    }
}
