/*
 * Tests the backup round trip of packages, snapshots and shared preferences. storeData seeds one
 * package properties file, one snapshot and three preference files before each test. export drives
 * the export button and answers the document picker with a zip in the cache directory. startImport
 * confirms the replacement warning and answers the content picker with a given file. One test
 * reads the exported zip's entries; the other shows that a zip without the marker entry is refused
 * and that an earlier export restores changed data exactly.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataImportExportActivityTest {
	/**
	 * The application context; the seeded preferences and the restored values are both read
	 * through it.
	 */
	private Context context;
	/**
	 * The app's files directory, where packages and snapshots are seeded and checked after import.
	 */
	private File files;

	@Before
	public void storeData() throws Exception {
		context = RuntimeEnvironment.getApplication();
		files = context.getFilesDir();
		// Seeded files keep their relative paths in the zip, so packages/p1/properties becomes
		// _packages_/packages/p1/properties.
		write(new File(files, "packages/p1/properties"), "emulation=C64\nid=p1\n");
		write(new File(files, "snapshots/s1"), "SNAP");
		// commit writes synchronously, so the values are stored before any activity reads them.
		prefs("emu_C64.conf_p1").edit().putInt("speed", 200).commit();
		prefs("emu_C64.emulator").edit().putString("model", "PAL").commit();
		prefs("global").edit().putBoolean("sound", true).commit();
	}

	private SharedPreferences prefs(String name) {
		// Real file names carry the package name and a dot as a prefix. The export maps
		// "emu_C64.conf_p1" to _config_/C64_p1.yml, "emu_C64.emulator" to _config_/C64.yml and
		// "global" to _config_/_global_.yml.
		return context.getSharedPreferences(context.getPackageName() + "." + name, Context.MODE_PRIVATE);
	}

	private static void write(File file, String text) throws Exception {
		// Creates the missing parent directories so nested paths like snapshots/s1 can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static Activity start() {
		return Robolectric.buildActivity(DataImportExportActivity.class,
				new Intent(Intent.ACTION_MAIN).setClassName("de.melberio.eightbitwonders",
						DataImportExportActivity.class.getName())).setup().get();
	}

	/** Answers the picker the activity started, as the system would, with the given file. */
	private static void pick(Activity activity, String action, File file) {
		// Idles first so the button's work has started the picker before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, picker.intent.getAction());
		// Returns RESULT_OK with a file URI for the same intent, as the system picker would.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File export() {
		Activity activity = start();
		activity.findViewById(R.id.export_button).performClick();
		// The zip lives in the cache directory, outside the files directory whose contents are
		// exported and later replaced.
		File zip = new File(context.getCacheDir(), "EightBitWondersData.zip");
		pick(activity, Intent.ACTION_CREATE_DOCUMENT, zip);
		// A finished export closes the screen and names the chosen file in a toast.
		assertTrue(activity.isFinishing());
		assertEquals("Data saved to EightBitWondersData.zip", ShadowToast.getTextOfLatestToast());
		return zip;
	}

	private static Activity startImport(File file) {
		Activity activity = start();
		activity.findViewById(R.id.import_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Import first shows a warning that starts with "Importing replaces"; only the positive
		// button goes on to the picker.
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().startsWith("Importing replaces"));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pick(activity, Intent.ACTION_GET_CONTENT, file);
		return activity;
	}

	@Test
	public void exportWritesPackagesSnapshotsSettingsAndMarker() throws Exception {
		Map<String, String> entries = new TreeMap<>();
		try (ZipFile zip = new ZipFile(export())) {
			// Collected into a TreeMap, so the key set prints in sorted order for the string
			// comparison.
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), "UTF-8"));
			}
		}
		// Besides the seeded data, the zip holds the "8bw" marker entry and
		// _config_/C64_default.yml.
		assertEquals("[8bw, _config_/C64.yml, _config_/C64_default.yml, _config_/C64_p1.yml, _config_/_global_.yml, "
				+ "_packages_/packages/p1/properties, _snapshots_/snapshots/s1]", entries.keySet().toString());
		assertEquals("8bw", entries.get("8bw"));
		assertTrue(entries.get("_config_/C64_p1.yml").contains("speed: 200"));
		assertTrue(entries.get("_config_/C64.yml").contains("model: PAL"));
		assertTrue(entries.get("_config_/_global_.yml").contains("sound: true"));
		assertEquals("SNAP", entries.get("_snapshots_/snapshots/s1"));
	}

	@Test
	public void importRefusesOtherFilesAndRestoresAnExport() throws Exception {
		File backup = export();
		File other = new File(context.getCacheDir(), "other.zip");
		// A zip with a plausible snapshot entry but no "8bw" marker.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(other))) {
			out.putNextEntry(new ZipEntry("_snapshots_/snapshots/x"));
			out.write(1);
		}
		Activity refused = startImport(other);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("This file is not a backup made by 8-Bit Wonders.",
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		// When refused, the screen stays open with the alert and nothing from the zip is
		// extracted.
		assertFalse(refused.isFinishing());
		assertFalse(new File(files, "snapshots/x").exists());

		// After the backup, the data is changed in both directions: the package file is deleted, a
		// new snapshot is added and the preferences are cleared, so the restore has to add back
		// and also remove.
		new File(files, "packages/p1/properties").delete();
		write(new File(files, "snapshots/new"), "NEW");
		prefs("emu_C64.conf_p1").edit().clear().commit();
		prefs("emu_C64.emulator").edit().clear().commit();
		prefs("global").edit().clear().commit();

		Activity activity = startImport(backup);
		// A successful import finishes with RESULT_OK and a "restored" extra set to true.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("restored", false));
		assertArrayEquals("emulation=C64\nid=p1\n".getBytes("UTF-8"),
				Files.readAllBytes(new File(files, "packages/p1/properties").toPath()));
		assertEquals("SNAP", new String(Files.readAllBytes(new File(files, "snapshots/s1").toPath()), "UTF-8"));
		// The snapshot created after the backup is gone, so the import replaces the stored data
		// instead of merging with it.
		assertFalse(new File(files, "snapshots/new").exists());
		assertEquals(200, prefs("emu_C64.conf_p1").getInt("speed", 0));
		assertEquals("PAL", prefs("emu_C64.emulator").getString("model", null));
		assertTrue(prefs("global").getBoolean("sound", false));
	}
}
