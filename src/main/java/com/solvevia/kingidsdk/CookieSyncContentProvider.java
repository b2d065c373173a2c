/*
 * Exposes one SQLite database with a users table and a cookie_sync table through the
 * ContentProvider interface, so other processes can read and write rows by content URI. Every
 * query, insert and update first maps the URI to a table name with table(), then hands selection,
 * arguments and sort order to SQLiteDatabase. The helper opens the database lazily on the first
 * read or write, not in onCreate.
 */
package com.solvevia.kingidsdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** Shares the signed-in user and the sign-in cookies with the maker's other apps: content://<package>.CookieSyncContentProvider/users and /cookie_sync. */
public class CookieSyncContentProvider extends ContentProvider {

    /**
     * Set in onCreate, before any resolver call reaches this provider; getReadableDatabase and
     * getWritableDatabase open or create kingid_share.db on first use.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "kingid_share.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, full_name TEXT,"
                        + " avatar TEXT, email TEXT, phone TEXT, create_at TEXT, update_at TEXT)");
                db.execSQL("CREATE TABLE cookie_sync (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, create_at INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Only the last path segment counts: .../users gives "users", while .../users/5 gives "5" and
     * throws, so a row id in the path is rejected.
     */
    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!"users".equals(table) && !"cookie_sync".equals(table)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping and having are always null; a caller that needs a limit puts it in sortOrder,
        // as the tests do with "id DESC LIMIT 1".
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row id from SQLiteDatabase.insert is appended to the request URI, so .../users
        // becomes .../users/3; insert yields -1 when the row can't be written, and that value is
        // appended as it is.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
