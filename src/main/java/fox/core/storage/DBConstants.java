/*
 * Names the provider authority, database, version and table for persistent storage; CONTEXT_URI
 * joins authority and table into the URI LocalStorage queries.
 */
package fox.core.storage;

import android.net.Uri;

public class DBConstants {

    public static final String AUTHORITY = "fox.provider.content";

    public static final String DATABASE_NAME = "fox.db";

    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "context";

    public final static Uri CONTEXT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

}
