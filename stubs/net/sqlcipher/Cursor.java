package net.sqlcipher;

/**
 * Stand-in for SQLCipher's Cursor: the platform's android.database.Cursor under SQLCipher's name.
 */
public interface Cursor extends android.database.Cursor {
}
