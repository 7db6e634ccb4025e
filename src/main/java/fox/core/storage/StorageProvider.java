/*
 * ContentProvider over a single SQLite table of text keys and values. onCreate only builds the
 * open helper; the database is opened, and the table created, on the first query or write. Every
 * operation ignores the Uri's path and passes projection, selection and values straight to that
 * table, so callers pick rows by selection, e.g. "key=?".
 */
package fox.core.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The key-value table of LocalStorage, served at DBConstants.AUTHORITY.
 */
public class StorageProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), DBConstants.DATABASE_NAME, null, DBConstants.DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because key is the primary key, inserting an existing key fails instead of
                // adding a second row.
                db.execSQL("CREATE TABLE " + DBConstants.TABLE_NAME + " (key TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(DBConstants.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any Uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate key, so the returned
        // Uri then ends in -1.
        long id = helper.getWritableDatabase().insert(DBConstants.TABLE_NAME, null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the number of rows removed is returned.
        return helper.getWritableDatabase().delete(DBConstants.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(DBConstants.TABLE_NAME, values, selection, selectionArgs);
    }
}
