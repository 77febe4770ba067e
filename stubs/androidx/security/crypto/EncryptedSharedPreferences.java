package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for androidx.security's EncryptedSharedPreferences: hands on to the context's
 * SharedPreferences of the same file name. No encryption is done.
 */
public final class EncryptedSharedPreferences {

    public enum PrefKeyEncryptionScheme {
        AES256_SIV
    }

    public enum PrefValueEncryptionScheme {
        AES256_GCM
    }

    private EncryptedSharedPreferences() {
    }

    public static SharedPreferences create(String fileName, String masterKeyAlias, Context context,
                                           PrefKeyEncryptionScheme prefKeyEncryptionScheme,
                                           PrefValueEncryptionScheme prefValueEncryptionScheme) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
