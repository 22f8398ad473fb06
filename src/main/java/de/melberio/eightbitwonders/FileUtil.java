package de.melberio.eightbitwonders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * File helpers.
 */
final class FileUtil {
	private FileUtil() {
	}

	/** The name a user knows the file by: the provider's display name, else the last path part. */
	static String getFileName(Context context, Uri uri) {
		// Only content URIs are asked for a display name; file and other URIs go straight to the
		// path.
		if ("content".equals(uri.getScheme())) {
			try (Cursor cursor = context.getContentResolver().query(uri,
					new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				// A null cursor or an empty result falls through to the path.
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (RuntimeException e) {
				// fall back to the path
			}
		}
		String path = uri.getPath();
		// With no path, the whole URI string is the name.
		return path != null ? new File(path).getName() : uri.toString();
	}
}
