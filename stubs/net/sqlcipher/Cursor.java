/*
 * Stand-in for SQLCipher (served, but its native libraries are Android's and do not load here):
 * hands on to android.database.sqlite, so the database files are not encrypted and the key is
 * not used.
 */
package net.sqlcipher;

import android.database.CursorWrapper;

/**
 * A class here; SQLCipher's Cursor is an interface.
 */
public class Cursor extends CursorWrapper {
    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
