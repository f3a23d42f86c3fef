/*
 * Serves a read-only contacts table, built afresh on each query from the card.contacts system
 * property: query returns one row per comma-separated NAME:PHONE entry, and insert, delete and
 * update change nothing.
 */
package com.dorbeza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The phone's contacts for the start command: the setting {@code card.contacts=NAME:PHONE,NAME:PHONE} gives the
 * contacts provider these people, each with one phone number. StartApp registers it when the setting is given.
 */
public class PhoneContacts extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no projection given, the columns are display name then number; any other requested
        // column gets null in each row.
        String[] columns = projection != null ? projection : new String[]{Phone.DISPLAY_NAME, Phone.NUMBER};
        MatrixCursor c = new MatrixCursor(columns);
        for (String one : System.getProperty("card.contacts", "").split(",")) {
            // A limit of 2 keeps any colons after the first in the number, so "Ann : 123:4" gives
            // name "Ann" and number "123:4". An entry with no colon, including the one empty entry
            // an unset property yields, adds no row.
            String[] p = one.split(":", 2);
            if (p.length == 2) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = columns[i].equals(Phone.NUMBER) ? p[1].trim() : columns[i].equals(Phone.DISPLAY_NAME) ? p[0].trim() : null;
                }
                c.addRow(row);
            }
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
