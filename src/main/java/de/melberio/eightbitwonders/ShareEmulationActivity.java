/*
 * Shows the screenshot, decoded from the "bitmap" PNG bytes, and the name of the "configuration"
 * extra. The export button opens an ACTION_CREATE_DOCUMENT picker for a zip file. The chosen
 * document goes to export, which writes the package. On success the screen finishes with
 * "quickhack" set to true, which ShareContract parses as its result; on failure a toast shows and
 * the screen stays open.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shares or exports a running emulation: shows its screenshot and name and writes it as a package
 * file (the zip the content screens load: properties, emu_properties, screenshot and snapshot) to a
 * document the user picks. The intent is the one EmulationPackages.createShareIntent builds.
 */
public final class ShareEmulationActivity extends BaseActivity {
	/** Starts the share screen; the result says whether the quick path was taken. */
	static final class ShareContract extends ActivityResultContract<Intent, Boolean> {
		@Override
		public Intent createIntent(Context context, Intent input) {
			// Passes the caller's intent through unchanged.
			return input;
		}

		@Override
		public Boolean parseResult(int resultCode, Intent intent) {
			// Any finish without that extra yields false, including one with no result intent at
			// all.
			return intent != null && intent.getBooleanExtra("quickhack", false);
		}
	}

	/**
	 * Registered as a field initializer, because registerForActivityResult must run before the
	 * activity is started.
	 */
	private final ActivityResultLauncher<Intent> exportLauncher =
			registerForActivityResult(new BaseActivity.FileChooserContract(), data -> {
				// A cancelled picker delivers no URI, and then nothing happens.
				if (data != null && data.getData() != null) {
					if (export(data.getData())) {
						// the export is done: back to the running emulation
						setResult(RESULT_OK, new Intent().putExtra("quickhack", true));
						finish();
					} else {
						Toast.makeText(this, R.string.actionFailed, Toast.LENGTH_LONG).show();
					}
				}
			});

	private ControlStyles getConfiguration() {
		// Read from the intent on each call. If the extra is missing, the getName calls below
		// fail.
		return (ControlStyles) getIntent().getSerializableExtra("configuration");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		byte[] png = getIntent().getByteArrayExtra("bitmap");
		if (png != null) {
			((ImageView) findViewById(R.id.shareScreenshot)).setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
		}
		((TextView) findViewById(R.id.shareName)).setText(getConfiguration().getName());
		// The suggested document name is the configuration's name plus ".zip".
		findViewById(R.id.shareExport).setOnClickListener(v -> exportLauncher.launch(
				new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
						.putExtra(Intent.EXTRA_TITLE, getConfiguration().getName() + ".zip")));
	}

	private boolean export(Uri uri) {
		ControlStyles configuration = getConfiguration();
		// try-with-resources closes zip before out, and closing zip finishes the archive. Any
		// IOException or RuntimeException, a failing open included, makes the result false.
		try (OutputStream out = getContentResolver().openOutputStream(uri);
			 ZipOutputStream zip = new ZipOutputStream(out)) {
			Properties properties = new Properties();
			properties.setProperty("name", configuration.getName());
			properties.setProperty("emulation", configuration.getEmulatorId());
			properties.setProperty("image", "screenshot.png");
			Properties emuProperties = new Properties();
			// The entries are copied as they are. Properties.store needs string keys and values,
			// so other types fail the export through the catch.
			Map emuProps = (Map) getIntent().getSerializableExtra("emu_props");
			if (emuProps != null) {
				emuProperties.putAll(emuProps);
			}
			String snapshotPath = getIntent().getStringExtra("exportable_snapshotdata");
			File snapshot = snapshotPath != null ? new File(snapshotPath) : null;
			// __snapshot__ is set only when the snapshot file exists, so emu_properties never
			// names an entry that the zip lacks.
			if (snapshot != null && snapshot.exists()) {
				emuProperties.setProperty("__snapshot__", "snapshot.vsf");
				zip.putNextEntry(new ZipEntry("snapshot.vsf"));
				zip.write(Files.readAllBytes(snapshot.toPath()));
			}
			zip.putNextEntry(new ZipEntry("properties"));
			properties.store(zip, "");
			zip.putNextEntry(new ZipEntry("emu_properties"));
			emuProperties.store(zip, "");
			byte[] png = getIntent().getByteArrayExtra("bitmap");
			if (png != null) {
				zip.putNextEntry(new ZipEntry("screenshot.png"));
				zip.write(png);
			}
			// Each putNextEntry closes the entry before it, so only the last one needs closing
			// here.
			zip.closeEntry();
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}
}
