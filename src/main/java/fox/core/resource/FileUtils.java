/*
 * Maps a file or content Uri to a local file path. getPath chooses a strategy by scheme and by
 * document-provider authority. It builds the path directly when the document id contains it, and
 * otherwise calls getData, which reads the _data column through the ContentResolver.
 */
package fox.core.resource;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {
	/**
	 * The file path of a file: or content: Uri, or null when it has none. Documents of the
	 * platform's own providers (external storage, downloads, media) are resolved to their files.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		// Any failure, such as a malformed id, an id that does not parse or a refused query,
		// yields null instead of an exception.
		try {
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// primary:Download/a.txt, or the volume's id for another volume
				String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
				// A document id without a colon leaves split with one element, so split[1] throws
				// and getPath returns null.
				File root = "primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory()
						: new File("/storage", split[0]);
				return new File(root, split[1]).getPath();
			}
			if ("com.android.providers.downloads.documents".equals(authority)) {
				String id = DocumentsContract.getDocumentId(uri);
				// Ids of this form carry the path itself after the prefix, e.g.
				// "raw:/sdcard/a.pdf" returns "/sdcard/a.pdf".
				if (id.startsWith("raw:")) {
					return id.substring(4);
				}
				// These ids hold a row id of the external MediaStore Files table, which is looked
				// up by _id.
				if (id.startsWith("msf:")) {
					return getData(context, MediaStore.Files.getContentUri("external"), id.substring(4));
				}
				// Other ids are parsed as numeric download ids; a non-numeric id throws
				// NumberFormatException and ends as null.
				return getData(context,
						ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null);
			}
			if ("com.android.providers.media.documents".equals(authority)) {
				// image:12, video:12 or audio:12
				String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
				// Any kind other than image or video falls through to the audio table.
				Uri table = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						: "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
								: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				return getData(context, table, split[1]);
			}
			// Other content providers are asked for the _data of the Uri itself, with no
			// selection.
			return getData(context, uri, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The _data column of the Uri's row, or of the row with this _id in it.
	 */
	private static String getData(Context context, Uri uri, String id) {
		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.MediaColumns.DATA };
			// With an id, the query filters on _id=? and binds the id as an argument; without one,
			// the whole Uri is queried and its first row is used.
			cursor = context.getContentResolver().query(uri, projection, id == null ? null : "_id=?",
					id == null ? null : new String[] { id }, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when the provider has no _data column, and getPath
				// turns that into null.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
