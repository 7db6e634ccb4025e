/*
 * Persistent string key-value store that maps each operation onto queries, inserts, updates and
 * deletes against the context table through the app's ContentResolver. Rows are matched on the key
 * column with a bound selection argument, and values live in the value column.
 */
package fox.core.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fox.core.Platform;

public class LocalStorage implements IStorage {

    private Uri uri = DBConstants.CONTEXT_URI;
    /**
     * Resolved when the object is built, so Platform needs a context by then; StorageFactory
     * builds one eagerly.
     */
    private ContentResolver contentResolver = Platform.getInstance().getContext().getContentResolver();

    @Override
    public void set(String key, String value) {
        String[] projection = { "key" };
        String selection = "key=?";
        String[] selectionArgs = { key };
        // Upsert by lookup: an existing row for the key is updated, otherwise a row is inserted;
        // the lookup and the write are separate provider calls.
        Cursor cursor = contentResolver.query(this.uri, projection, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            contentResolver.update(uri, values, selection, selectionArgs);
        } else {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            contentResolver.insert(uri, values);
        }
        cursor.close();
    }

    @Override
    public String get(String key) {
        String[] projection = { "value" };
        String where = "key=?";
        String[] selectionArgs = { key };
        Cursor cursor = contentResolver.query(uri, projection, where, selectionArgs, null);
        String value = null;
        if (cursor.moveToFirst()) {
            // Column 0 is value, the only projected column; a missing key returns null.
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    @Override
    public String remove(String key) {
        String[] projection = { "value" };
        String where = "key=?";
        String[] selectionArgs = { key };
        Cursor cursor = contentResolver.query(uri, projection, where, selectionArgs, null);
        String value = null;
        // The value is read before the delete so it can be returned; null means no row matched and
        // nothing was deleted.
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
            contentResolver.delete(uri, where, selectionArgs);
        }
        cursor.close();
        return value;
    }

    @Override
    public void clear() {
        contentResolver.delete(uri, null, null);
    }

    @Override
    public int getSize() {
        String[] projection = { "key" };
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        // Counts rows by fetching every key and taking the number returned.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    public boolean containsKey(String key) {
        String[] projection = { "key" };
        String where = "key=?";
        String[] selectionArgs = { key };
        Cursor cursor = contentResolver.query(uri, projection, where, selectionArgs, null);
        boolean res = cursor.getCount() > 0;
        cursor.close();
        return res;
    }

    @Override
    public boolean containsValue(String value) {
        String[] projection = { "key" };
        // Matches on exact value equality; true if any key holds it.
        String where = "value=?";
        String[] selectionArgs = { value };
        Cursor cursor = contentResolver.query(uri, projection, where, selectionArgs, null);
        boolean res = cursor.getCount() > 0;
        cursor.close();
        return res;
    }

}
