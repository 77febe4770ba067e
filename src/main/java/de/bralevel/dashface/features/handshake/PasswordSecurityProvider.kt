package de.bralevel.dashface.features.handshake

import android.content.Context
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts passwords for storage with AES-GCM. Each alias has its own key, generated on first use
 * and kept in the app's private preferences, so only this installation can read a value back.
 * The stored string is Base64 of the IV followed by the cipher text.
 */
class PasswordSecurityProvider(context: Context, private val alias: String) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun encrypt(value: CharArray): String {
        val plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value))
        val bytes = ByteArray(plain.remaining())
        plain.get(bytes)

        val iv = ByteArray(IV_LENGTH)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_LENGTH, iv))
        return Base64.encodeToString(iv + cipher.doFinal(bytes), Base64.NO_WRAP)
    }

    /**
     * Throws when the value was not encrypted with this alias's key, e.g. after the key was lost.
     */
    fun decrypt(value: String): CharArray {
        val data = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_LENGTH, data, 0, IV_LENGTH))
        val plain = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(cipher.doFinal(data, IV_LENGTH, data.size - IV_LENGTH)))
        val chars = CharArray(plain.remaining())
        plain.get(chars)
        return chars
    }

    private fun key(): SecretKey {
        val stored = preferences.getString(alias, null)
        if (stored != null)
            return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")

        val generator = KeyGenerator.getInstance("AES")
        generator.init(KEY_SIZE)
        val key = generator.generateKey()
        // commit, so the key is on disk before anything encrypted with it is stored
        preferences.edit().putString(alias, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
        return key
    }

    companion object {
        private const val PREFERENCES_NAME = "PasswordSecurity"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SIZE = 256
        private const val IV_LENGTH = 12
        private const val TAG_LENGTH = 128
    }
}
