package de.melberio.eightbitwonders;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of all screens.
 */
public abstract class BaseActivity extends AppCompatActivity
{
	/** Shows a screen's title in the app's title style. */
	protected void styleTitle(TextView title)
	{
		title.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/** A full URL for a link; a value without a scheme is a web address. Null stays null. */
	protected String resolveUrl(String url)
	{
		if (url == null || url.contains("://"))
		{
			return url;
		}
		return "https://" + url;
	}

	/** An alert dialog in the app's style. */
	public static class DialogBuilder extends AlertDialog.Builder
	{
		public DialogBuilder(Context context)
		{
			super(context);
		}

		public static void showDialog(Dialog dialog)
		{
			dialog.show();
		}
	}

	/** Starts the given Intent as it is and hands back the Intent the started screen returned. */
	public static class ActivityResultStarter<T> extends ActivityResultContract<Intent, Intent>
	{
		@Override
		public Intent createIntent(Context context, Intent input)
		{
			return input;
		}

		@Override
		public Intent parseResult(int resultCode, Intent intent)
		{
			return intent;
		}
	}

	private Runnable onStorageGranted;
	private Runnable onStorageDenied;

	/**
	 * Runs an action that needs access to shared storage: notNeeded where Android asks no
	 * permission for it, granted once the permission is held or given, denied when it is refused;
	 * rationale first when Android advises to explain the request. Each may be null.
	 */
	public void runWithStoragePermission(Runnable rationale, Runnable granted, Runnable denied, Runnable notNeeded)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			run(notNeeded);
		}
		else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			run(granted);
		}
		else
		{
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				run(rationale);
			}
			onStorageGranted = granted;
			onStorageDenied = denied;
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1)
		{
			run(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? onStorageGranted : onStorageDenied);
		}
	}

	private static void run(Runnable runnable)
	{
		if (runnable != null)
		{
			runnable.run();
		}
	}

	/** Shows a message with its title and an OK button. */
	public void showAlert(String title, String message)
	{
		DialogBuilder.showDialog(new DialogBuilder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create());
	}
}
