package de.melberio.eightbitwonders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Helpers for files the user picks.
 */
public final class FileUtil
{
	private FileUtil()
	{
	}

	/** The name the user sees for a picked file: the provider's display name, else the Uri's last path segment. */
	public static String getFileName(Context context, Uri uri)
	{
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
			{
				return cursor.getString(0);
			}
		}
		return uri.getLastPathSegment();
	}
}
