/*
 * Reads, unpacks, saves and shares emulation packages: folders holding a "properties" file, an
 * "emu_properties" file, a screenshot and data files. loadEmulation reads entries through
 * EntrySource and FileListing and unpacks them into a package directory. It merges the emulator
 * properties with the stored Useropts and turns tokens that name package files into absolute
 * paths, then returns an EmulatorConfig when an "assets" entry exists and a LocalEmulation
 * otherwise. loadPackage does the same for packages held in memory, writing them under the cache
 * "streams" folder. Snapshots go from saveSnapshot through savePackage to writePackage, which
 * writes a new folder under files/packages/user.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Functions around emulation packages and stored snapshots.
 */
final class EmulationPackages {
	/**
	 * Store an inputstream to a file.
	 *
	 * @param is       Inputstream to write to file.
	 * @param fileName Name of the (target) file.
	 * @param dir      Directory, where the file should go to.
	 * @throws IOException Thrown when something IO-related goes wrong.
	 *
	 */
	private void writeStreamToFile(InputStream is, String fileName, String dir) throws IOException {
		// Copies the caller's stream in 8 KiB chunks; only the output stream is closed here, and
		// the input stream stays with the caller.
		byte[] buffer = new byte[8192];
		// The target is checked before the output file is opened, so a name that escapes dir
		// throws before anything is created.
		File filePath = resolveInside(new File(dir), fileName);
		OutputStream os = new FileOutputStream(filePath);
		// read returns -1 at end of stream, and a return of 0 also ends the copy because of the ">
		// 0" test.
		for (int l; (l = is.read(buffer)) > 0; ) {
			os.write(buffer, 0, l);
		}
		os.close();
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the check.
	 * The separator is appended so that a base of /d/streams does not accept /d/streamsX/f. For
	 * example, a name of "../x" resolves to /d/x, which lacks the prefix "/d/streams/" and throws.
	 * A name of "" or "." resolves to the base itself, which also lacks the trailing separator and
	 * is rejected.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File target = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid entry name: " + name);
		}
		return target;
	}

	/**
	 * Parses a property object

	 * @param properties  properties
	 * @param dir         directory the referenced files are stored in
	 * @param checkfiles  set of names that should be referenced with absolute path
	 */

	static Properties prefixFilePaths(Properties properties, String dir, Set checkfiles) {
		// Only keys wrapped in double underscores get their values rewritten; every other key is
		// copied unchanged. The value is split on single spaces, and each token found in
		// checkfiles, either as written or URL-decoded, gets dir and "/" put in front of it. The
		// token itself keeps its encoding. For example, "__openfiles__" = "x game%20a.d64", with
		// checkfiles holding "game a.d64", becomes "x <dir>/game%20a.d64".
		Properties returnCollection = new Properties();

		for (String k: properties.stringPropertyNames()) {
			String v = properties.getProperty(k);
			if (k.startsWith("__") && k.endsWith("__")) {
				StringBuilder buffer = new StringBuilder();
				for (String token: v.split(" ")) {
					if (checkfiles.contains(token) || checkfiles.contains(Uri.decode(token))) {
						buffer.append(dir);
						buffer.append("/");
						buffer.append(token);
						buffer.append(" ");
					} else {
						buffer.append(token);
						buffer.append(" ");
					}
					// The trimmed buffer is reassigned after every token; only the value after the
					// last token matters. An empty value splits to one empty token and comes out
					// empty again.
					v = buffer.toString().trim();
				}
			}
			returnCollection.setProperty(k, v);
		}

		return returnCollection;
	}

	/**
	 * Creates emulator configuration backed by in memory variables
	 */
	static EmulatorConfig createEmulation(Context context, String emulationName, URL url, URL imageurl, String emulation, Map packagepropertyMap, Map emupropertyMap, Map assets, boolean forSaving) {
		// The folder name is derived from a hash of the url
		String safeId = BaseActivity.hashHex(url.toString().getBytes(StandardCharsets.UTF_8));
		// A leading underscore keeps the temporary id for a URL apart from the id the same URL
		// gets when it is saved, so the two land in different folders.
		if (!forSaving) {
			safeId = "_" + safeId;
		}

		// Passes a null directory, which is filled in below, and no additional files, so the
		// constructor writes nothing to disk. assets maps asset names to URLs and is what
		// createDownloader later fetches.
		EmulatorConfig result = new EmulatorConfig(emulation, safeId, emulationName, url.toString(), null, packagepropertyMap, emupropertyMap, assets, null, null, false);

		File packageDir = null;
		// Saved configurations live under files/packages/streams and temporary ones under
		// cache/streams, each in a subfolder named by the id.
		if (forSaving) {
			packageDir = new File(new File(context.getFilesDir(), "packages"), "streams");
		} else {
			packageDir = new File(context.getCacheDir(), "streams");
			packageDir.deleteOnExit();
		}

		File dir = new File(packageDir, result.id);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		// Replaces the URL the constructor parsed from the string with the URL object the caller
		// passed in.
		result.url = url;

		result.imageUrl = imageurl;
		// While persistent is false, getDirectory returns null even though directory is set on the
		// next line.
		result.persistent = forSaving;
		result.directory = dir.getAbsolutePath();
		return result;
	}

	/**
	 * Writes the files of a package held in memory to the cache and builds a configuration from them.
	 *
	 * @param files map of file name to file contents
	 *
	 * @param additionalArchiveFiles map of further file names to contents, stored in the package directory
	 */

	static ControlStyles loadPackage(BaseActivity activity, Map files, Map additionalArchiveFiles) throws IOException {

		// Every in-memory package shares this one cache folder, and entries are written flat, by
		// entry name.
		String tempfileprefix = new File(activity.getCacheDir(), "streams").getAbsolutePath();

		// Without a "properties" entry nothing is written and the method returns null.
		if (files.containsKey("properties")) {
			for (Object o : files.keySet()) {
				String k = (String) o;
				// Writes all emulation related files to disk while we have them in memory
				if (!new File(tempfileprefix).exists()) {
					new File(tempfileprefix).mkdirs();
				}
				if (!new File(tempfileprefix, ".originals").exists()) {
					new File(tempfileprefix, ".originals").mkdirs();
				}
				// Each entry is written twice, into streams and into streams/.originals, and
				// resolveInside rejects names that would leave either folder. Values must be
				// ByteArrayOutputStream instances, otherwise the cast throws. A name with a
				// subfolder needs that folder to exist already; otherwise the FileOutputStream's
				// IOException leaves the method.
				File[] targetFiles = {resolveInside(new File(tempfileprefix), k), resolveInside(new File(tempfileprefix, ".originals"), k)};
				for (File t : targetFiles) {
					FileOutputStream fos = new FileOutputStream(t);
					fos.write(((ByteArrayOutputStream) files.get(k)).toByteArray());
					fos.close();
				}
			}
		} else {
			return null;
		}
		Properties p = new Properties();
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(((ByteArrayOutputStream) files.get("properties")).toByteArray());
			if (is != null) {
				p.load(is);
				String emu = p.getProperty("emulation", null);
				String name = p.getProperty("name", null);
				String emuid = p.getProperty("id", null);
				// The package id always gets a leading underscore. Without an "id" property a
				// random UUID is used, so each load of such a package gets a new id and a new
				// additional-files folder.
				if (emuid != null) {
					emuid = "_" + emuid;
				} else {
					emuid = "_" + UUID.randomUUID().toString();
				}
				// Store additional files in the package directory
				if (additionalArchiveFiles != null && !additionalArchiveFiles.isEmpty()) {
					// This runs before the name and emulation check further down, so the
					// additional files are written even when that check then returns null.
					File additionalArchiveDir = activity.getPackageDirectory(emu, emuid);
					for (Object k : additionalArchiveFiles.keySet()) {
						String s = (String) k;
						ByteArrayOutputStream bos = (ByteArrayOutputStream) additionalArchiveFiles.get(s);
						// Names may contain subfolders, which are created here. An entry whose
						// content is null, or whose folder cannot be made, is skipped without an
						// error.
						File additionalArchiveFile = resolveInside(additionalArchiveDir, s);
						File additionalArchiveSubfolder = additionalArchiveFile.getParentFile();
						if (bos != null && additionalArchiveSubfolder != null) {
							if (additionalArchiveSubfolder.isDirectory() || additionalArchiveSubfolder.mkdirs()) {
								FileOutputStream fos = new FileOutputStream(additionalArchiveFile);
								fos.write(bos.toByteArray());
								fos.close();
							}
						}
					}
				}


				// "image" names one of the in-memory entries. The screenshot is decoded only if
				// that entry is present.
				String screenshotfile = p.getProperty("image", null);

				if (null == name || null == emu) {
					return null;
				}
				Properties epmap = new Properties();
				// "emu_properties" is optional; without it the emulator properties are empty.
				if (files.containsKey("emu_properties")) {
					is = new ByteArrayInputStream(((ByteArrayOutputStream) files.get("emu_properties")).toByteArray());
					if (is != null) {
						epmap.load(is);
					}
				}
				Bitmap screenshot = null;
				// When no image is named or the entry is absent, the screenshot stays null and
				// LocalEmulation keeps no image bytes.
				if (files.get(screenshotfile) != null) {
					is = new ByteArrayInputStream(((ByteArrayOutputStream) files.get(screenshotfile)).toByteArray());
					screenshot = BitmapFactory.decodeStream(is);
				}
				// The entry names act as checkfiles, so emulator property tokens that name an
				// entry become paths under cache/streams. The configuration has no runnable,
				// joysticks enabled, standalone true and diagonals not locked.
				return new LocalEmulation(emu, emuid, name, screenshot, toStringMap(p), toStringMap(EmulationPackages.prefixFilePaths(epmap, tempfileprefix, files.keySet())), tempfileprefix, null, false, true, false);
			}
		} catch (IOException ex) {
			// Properties could not be read
		}

		// Reached when loading the properties throws IOException, whose catch block does nothing
		// else.
		return null;
	}

	/**
	 * Uses the root locale, so digits are ASCII as in package files, whatever the device locale.
	 * Keys that are written and read must be built the same way.
	 */
	static String formatWithIndex(String format, int idx) {
		// For example, ("joystick%d", 2) gives "joystick2", with ASCII digits whatever the device
		// locale.
		return String.format(Locale.ROOT, format, idx);
	}

	/**
	 * Keys and values are copied through String.valueOf into a HashMap, so the order of the
	 * Properties is not kept.
	 */
	static Map toStringMap(Properties properties) {
		Map result = new HashMap();
		for (Object e : properties.entrySet()) {
			Map.Entry entry = (Map.Entry) e;
			result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
		return result;
	}

	/**
	 * Creates an intent with all data to share the emulation.
	 *
	 * @param emulation Current emulation.
	 * @return An Intent that passes emulation data to ShareEmulationActivity.
	 */
	static Intent createShareIntent(EmulationActivity activity, Emulation emulation, ControlStyles configuration, Bitmap screenshot) {
		// Collects everything ShareEmulationActivity needs into extras; screenshot must not be
		// null, since it is compressed near the end.
		Intent intent = new Intent(activity, ShareEmulationActivity.class);
		activity.putOrientationExtra(intent);

		View wheelJoystick;
		// The extra is set only when the layout has a wheel joystick view.
		wheelJoystick = activity.findViewById(R.id.wheeljoystick);
		if (null != wheelJoystick) {
			intent.putExtra("wheeljoystick", true);
		}
		// This Bitmap extra is replaced near the end by the PNG bytes under the same key, so
		// receivers get a byte array.
		intent.putExtra("bitmap", screenshot);
		intent.putExtra("configuration", configuration);
		Emulation.PackState packState = emulation.getPackCurrentStateFunctions();
		if (packState.getEmuProperties() != null) {
			// Copied into a HashMap, which is Serializable, as putExtra needs.
			intent.putExtra("emu_props", new HashMap(packState.getEmuProperties()));
		}
		// Only the path of the snapshot file is passed, not its contents.
		intent.putExtra("exportable_snapshotdata", activity.getSnapshotFile(configuration).getAbsolutePath());
		// Diagonals count as locked if the configuration says so or the user option is anything
		// other than "0"; the option defaults to "0".
		if (configuration.isDiagonalsLocked() || !activity.getUseropts().getStringValue(activity.getResources().getString(R.string.useropts_diagonals_locked), "0").equals("0")) {
			intent.putExtra("touch_diagonals_locked", true);
		}
		// The attached files are expected to be Uri objects. They go out as a LinkedList under
		// "attached_files", and the visible ones also go out as strings under "visible_files".
		List attachedfiles = packState.getAttachedFiles();
		if (attachedfiles != null) {
			intent.putExtra("attached_files", new LinkedList(attachedfiles));
			List visiblefiles = new LinkedList();
			for (Object attachedfile : attachedfiles) {
				Uri u = (Uri) attachedfile;
				if (packState.isVisible(u)) {
					visiblefiles.add(u.toString());
				}
			}
			intent.putExtra("visible_files", new LinkedList(visiblefiles));
		}

		intent.putExtra("keyboardvisible", activity.getKeyboardVisibility() == View.VISIBLE);
		intent.putExtra("hardwarekeyboard", activity.getViewModel().hasHardwareKeyboard());
		// Emulation specific
		Emulation.JoystickConfig joystickFunctions = emulation.getJoystickFunctions();
		if (null != joystickFunctions) {
			intent.putExtra("joysticknames", new HashMap(joystickFunctions.getJoystickports()));
			// Maps each assigned port to that joystick's current device type; port -1 means
			// unassigned and is left out. If two joysticks share a port, the later one wins.
			LinkedHashMap<Integer, Emulation.DeviceType> connectedJoysticks = new LinkedHashMap<>();
			for (Joystick joystick : activity.getJoysticks()) {
				if (joystick.getPortnumber() != -1) {
					connectedJoysticks.put(joystick.getPortnumber(), joystick.getCurrentDeviceType());
				}
			}
			intent.putExtra("connectedjoysticks", connectedJoysticks);
		}
		if (attachedfiles != null) {
			// The same attached files are sent a second time, as an ArrayList under the key
			// "attachedfiles".
			intent.putExtra("attachedfiles", new ArrayList(attachedfiles));
		}

		ByteArrayOutputStream imgbytes = new ByteArrayOutputStream();
		// Quality 100 has no effect for PNG, which is lossless.
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, imgbytes);
		intent.putExtra("bitmap", imgbytes.toByteArray());
		return intent;
	}

	/**
	 * Reads the contents of an emulation.properties file.
	 *
	 * @param config Content of an emulator package file.
	 * @return Human-readable name of the emulation.
	 */
	static String readPackageName(ControlStyles config) {
		// Reads the name from the properties file that resolvePath finds for the configuration. It
		// returns null when the file cannot be read or has no "name" key, and the getName methods
		// then fall back to the name they were built with.
		Properties p = new Properties();
		String path = "";
		try {
			path = config.resolvePath("properties");
			FileInputStream fis = new FileInputStream(path);
			p.load(fis);
			fis.close();
			return p.getProperty("name");
		} catch (IOException ex) {
			Log.e(EmulationPackages.class.getSimpleName(), "could not open properties, exception is " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Each line of the stream becomes one entry through Downloader.getFileName. A read error ends
	 * the list early and is only logged.
	 */
	private List readLines(InputStream inputStream) {
		List result = new LinkedList();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			for (String line; (line = br.readLine()) != null; ) {
				result.add(Downloader.getFileName(line));
			}
		} catch (IOException e) {
			if (e.getMessage() != null) {
				Log.v(EmulationPackages.class.getSimpleName(), e.getMessage());
			} else {
				Log.v(EmulationPackages.class.getSimpleName(), e.toString());
			}
		}
		return result;
	}

	/**
	 * Reads the whole properties file, changes "name" and writes all keys back with
	 * Properties.store, so key order and any comments in the file are not kept. Errors are only
	 * logged.
	 */
	static void setPackageName(ControlStyles config, String name) {
		Properties p = new Properties();
		String path = "";
		try {
			path = config.resolvePath("properties");
			FileInputStream fis = new FileInputStream(path);
			p.load(fis);
			fis.close();
			p.setProperty("name", name);
			FileOutputStream fos = new FileOutputStream(path);
			p.store(fos, "");
			fos.close();
		} catch (IOException ex) {
			Log.e(EmulationPackages.class.getSimpleName(), "could not open properties, exception is " + ex.getMessage());
		}
	}

	/**
	 * Index 0, or an emulation without time-machine support, takes the screenshot from the current
	 * screen; any other index uses the time machine's screenshot for that index. Both paths build
	 * the snapshot runnable with the same index, and each save gets a fresh UUID, so a save never
	 * overwrites an earlier package.
	 */
	static void saveSnapshot(EmulationActivity activity, String snapshotName, int snapshotIndex) {
		Emulation emulation = activity.getViewModel().getEmulation();
		ControlStyles configuration = activity.getViewModel().getConfiguration();
		Emulation.TimeMachineFunctions tm = emulation.getTimeMachineFunctions();
		Emulation.PackState packState = emulation.getPackCurrentStateFunctions();

		if (snapshotIndex == 0 || tm == null) {
			Bitmap screenshotbitmap = activity.getCurrentBitmap();
			savePackage(activity, snapshotName, packState.createSnapshotRunnable(snapshotIndex, configuration, null), screenshotbitmap, UUID.randomUUID().toString());
		} else {
			Bitmap snapshotScreenshot = tm.getScreenshot(snapshotIndex);
			savePackage(activity, snapshotName, packState.createSnapshotRunnable(snapshotIndex, configuration, null), snapshotScreenshot, UUID.randomUUID().toString());
		}
	}

	static void saveSnapshotWithFile(EmulationActivity activity, String snapshotName, Bitmap screenshot, File extraFile) {
		Emulation emulation = activity.getViewModel().getEmulation();
		Emulation.PackState packState = emulation.getPackCurrentStateFunctions();
		ControlStyles configuration = activity.getViewModel().getConfiguration();
		savePackage(activity, snapshotName, packState.createFileRunnable(extraFile, configuration), screenshot, UUID.randomUUID().toString());
	}

	/**
	 * An empty name does nothing at all, and the runnable is not run. Otherwise the runnable runs
	 * on the calling thread before the emulator properties and attached files are read from
	 * packState.
	 */
	private static void savePackage(EmulationActivity activity, String name, Runnable runnable, Bitmap screenshot, String packageId) {
		Emulation emulation = activity.getViewModel().getEmulation();
		Emulation.PackState packState = emulation.getPackCurrentStateFunctions();
		Map properties = new LinkedHashMap();

		if (!name.isEmpty()) {
			runnable.run();
			properties.put("name", name);
			properties.put("emulation", emulation.getEmulatorId());
			properties.put("id", packageId);
			Map ep = packState.getEmuProperties();
			List connectedJoysticks = new LinkedList();
			for (Joystick joystick : activity.getJoysticks()) {
				// Every joystick reads its user options before its port is checked, so the list
				// reflects the stored assignment.
				joystick.readUseropts(activity);
				if (joystick.getPortnumber() != -1) {
					connectedJoysticks.add(joystick);
				}
			}
			writePackage(activity, packageId, properties, ep, packState.getAttachedFiles(), connectedJoysticks, screenshot);
		}
	}


	/**
	 * Writes a package directory containing the package properties, the emulator properties,
	 * the attached files and a screenshot.
	 *
	 * @param packageId       Name of the package directory.
	 */
	static void writePackage(EmulationHost activity, String packageId, Map properties, Map emuprops, List additionalfiles, List connectedJoysticks, Bitmap screenshot) {
		// Packages saved by the user go to files/packages/user/<packageId>. mkdirs also returns
		// false when the folder already exists, so a failure here is only logged.
		String path = activity.getApplicationContext().getFilesDir() + "/packages/" + "user" + "/" + packageId;
		try {
			File pathdir = new File(path);
			if (!pathdir.mkdirs()) {
				Log.v(EmulationPackages.class.getSimpleName(), String.format("Cannot create %s", path));
			}

			// The user options are copied to the package id's configuration before any file is
			// written.
			activity.getUseropts().copyToConfiguration(activity, packageId);

			Properties p = new Properties();
			p.putAll(properties);
			// The fixed image name matches the screenshot.png written at the end of this method.
			p.put("image", "screenshot.png");
			for (Object connectedJoystick : connectedJoysticks) {
				Joystick j = (Joystick) connectedJoystick;
				// Each connected joystick adds a key such as "joystick1", set to WHEEL for a
				// GearJoystick and to DIRECTIONAL otherwise. LocalEmulation.applyJoysticks reads
				// these keys back.
				String propName = formatWithIndex("joystick%d", j.getPortnumber());
				if (j instanceof GearJoystick) {
					p.put(propName, ControlStyles.StickMode.WHEEL.toString());
				} else {
					p.put(propName, ControlStyles.StickMode.DIRECTIONAL.toString());
				}
			}
			try (OutputStream os = new FileOutputStream(new File(path, "properties"))) {
				p.store(os, "");
			}
			Properties pe = new Properties();
			pe.putAll(emuprops);
			try (OutputStream os = new FileOutputStream(new File(path, "emu_properties"))) {
				pe.store(os, "");
			}
			// Content URIs are not copied; a persistable read and write permission is taken
			// instead. Other schemes are copied only when the URI lies inside the cache folder,
			// and URIs without a scheme are treated as plain paths and always copied.
			for (Object o : additionalfiles) {
				Uri file = (Uri) o;
				InputStream stream = null;
				if (file.getScheme() != null) {
					if ("content".equals(file.getScheme())) {
						activity.getContentResolver().takePersistableUriPermission(file, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						if (file.toString().startsWith(Uri.fromFile(activity.getCacheDir()).toString())) {
							stream = new FileInputStream(file.getPath());
						}
					}
				} else {
					stream = new FileInputStream(file.getPath());
				}
				if (stream != null) {
					// The buffer is sized by available() and filled by a single read, then written
					// under the name FileUtil.getFileName gives.
					byte[] buffer = new byte[stream.available()];

					stream.read(buffer);

					try (OutputStream os = new FileOutputStream(new File(path, FileUtil.getFileName(activity, file)))) {
						os.write(buffer);
					}
					stream.close();
				}
			}
		} catch (IOException ex) {
			// The screenshot is written nevertheless
		}
		// Written after the try block, so the screenshot is stored even when an IOException has
		// ended the loop and skipped the remaining attached files.
		File screenshotFile = new File(new File(path), "screenshot.png");
		writePng(screenshotFile.getAbsolutePath(), screenshot);
	}

	static void saveScreenshot(ControlStyles configuration, Bitmap screenshot){
		File screenshotFile = new File(configuration.getDirectory(), "screenshot.png");
		writePng(screenshotFile.getAbsolutePath(), screenshot);
	}

	/**
	 * The bitmap must not be null; only IOException is caught, so a failed write just leaves no
	 * screenshot.
	 */
	static void writePng(String path, Bitmap screenshot) {
		try {
			OutputStream os = new FileOutputStream(path);
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
		} catch (IOException ex) {
			// The screenshot is optional
		}
	}

	/**
	 * Implementation of ControlStyles that is built in into eightbitwonders.
	 */
	static class BuiltinEmulation implements ControlStyles {
		private final String emulatorId;
		private final String name;
		private final Map properties;

		/**
		 * EmulatorRegistry.find must know emuid, otherwise requireNonNull throws. Only "name" and
		 * "emulation" are held as properties, and getProperty answers from them.
		 */
		BuiltinEmulation(Context context, String emuid) {
			emulatorId = emuid;
			Resources res = context.getResources();
			name = res.getString(Objects.requireNonNull(EmulatorRegistry.find(emuid)).getNameResId());
			properties = new LinkedHashMap();
			properties.put("name", name);
			properties.put("emulation", emuid);
		}

		@Override
		public boolean isRemote() {
			return false;
		}

		@Override
		public boolean hasKeyboard() {
			return true;
		}

		@Override
		public URL getUrl() {
			return null;
		}

		@Override
		public boolean isStandalone() {
			return false;
		}

		@Override
		public String getEmulatorId() {
			return this.emulatorId;
		}

		@Override
		public String getId() {
			// Every built-in configuration has the id "default", whatever its emulator, so it is
			// told apart only by getEmulatorId.
			return "default";
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public File getDirectory() {
			return null;
		}

		@Override
		public Downloader.LoadResult createDownloader(BaseActivity activity) {
			return null;
		}

		@Override
		public boolean isDiagonalsLocked() {
			return false;
		}

		@Override
		public boolean isJoystickDisabled() {
			return false;
		}

		@Override
		public List getRequiredJoysticks(List usableJoysticks) {
			return new ArrayList();
		}

		@Override
		public Orientation getOrientation() {
			return Orientation.DEFAULT;
		}

		@Override
		public List getOptionalJoysticks(List usableJoysticks) {
			return new ArrayList();
		}

		@Override
		public String getProperty(String key, String defaultValue) {
			if (properties.containsKey(key)) {
				return (String) properties.get(key);
			}
			return defaultValue;
		}

		@Override
		public Map getEmuProperties() {
			return new LinkedHashMap();
		}

		@Override
		public Runnable getRunnable() {
			return null;
		}

		@Override
		public Runnable getFinishAction() {
			return null;
		}

		@Override
		public String resolvePath(String filename) {
			// Returns only the decoded name, with no folder in front, because built-in
			// configurations have no package directory.
			return Uri.decode(filename);
		}

		@Override
		public byte[] encrypt(byte[] input) {
			// Built-in configurations do not encrypt; both directions return the input array
			// unchanged.
			return input;
		}

		@Override
		public byte[] decrypt(byte[] input) {
			return input;
		}

		@Override
		public Set getFileUris() {
			return new HashSet();
		}

		@Override
		public void setAdditionalFiles(Set uris) {

		}

		@Override
		public Bitmap getScreenshot() {
			// A new 1x1 bitmap serves as the screenshot on each call.
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		@Override
		public void prepare(EmulationActivity activity, Emulation emulation){
		}

		@Override
		public Map getJoystickPorts() {
			return null;
		}

		@Override
		public Map getJoystickDeviceTypes() {
			return null;
		}

		@Override
		public boolean isTemporary() {
			// The only configuration here that reports itself as temporary.
			return true;
		}

		@Override
		public void applyJoysticks(BaseActivity activity, Emulation.JoystickConfig joystickFunctions, List joysticks, Map stickModes) {

		}
	}

	/**
	 * Opens a single file of a package by name.
	 */
	static interface EntrySource {
		/**
		 * Must return null for a missing entry, since loadEmulation tests for null to detect
		 * optional entries. Each call opens a new stream.
		 */
		InputStream openEntry(String name);
	}

	static interface FileListing {
		/**
		 * Lists the names of all entries. loadEmulation calls it twice, so both calls must give
		 * the same names.
		 */
		List listFiles();
	}

	BuiltinEmulation createBuiltin(Context context, String emuid) {
		return new BuiltinEmulation(context, emuid);
	}

	/**
	 * Needs the "emulation", "id" and "name" properties and an image entry that is listed,
	 * otherwise it returns null. It unpacks entries into the package directory and builds the
	 * emulator properties from the package, the stored user options and the list of file names. An
	 * "assets" entry selects EmulatorConfig; otherwise LocalEmulation gets the joystick and
	 * standalone flags. Any exception leads to null.
	 */
	ControlStyles loadEmulation(BaseActivity activity, EntrySource source, FileListing listing, Runnable runnable, boolean disableJoysticks, boolean standalone, File packageDirectory) {
		Properties p = new Properties();
		List packageFiles = listing.listFiles();

		InputStream is = source.openEntry("properties");
		if (is == null) {
			return null;
		}
		try {
			p.load(is);
			String emu = p.getProperty("emulation");
			String emuid = p.getProperty("id");
			String name = p.getProperty("name");
			String url = p.getProperty("url");
			String screenshotfile = p.getProperty("image");

			// An image property that names no listed entry counts as missing, so the check below
			// rejects the package.
			if (screenshotfile != null & !packageFiles.contains(screenshotfile)) {
				screenshotfile = null;
			}
			// Unlike loadPackage, the id must be present and no underscore is added to it.
			if (!((emu != null) & (emuid != null)) || name == null || screenshotfile == null) {
				return null;
			}
			Properties epmap = new Properties();
			try {
				is = source.openEntry("emu_properties");
				if (is != null) {
					epmap.load(is);
				}
				String packageDir;
				// Without packageDirectory the folder is
				// files/packages/EmulationPackages_<emulation><id>, for example
				// EmulationPackages_emu42 for emulation "emu" and id "42". An absolute
				// packageDirectory is used as is. A relative one is put between "packages/" and
				// the generated name.
				if (null == packageDirectory) {
					packageDir = activity.getFilesDir().toString() + "/packages/" + EmulationPackages.class.getSimpleName() + "_" + p.getProperty("emulation") + p.getProperty("id");
				} else {
					if (packageDirectory.isAbsolute()) {
						packageDir = packageDirectory.getAbsolutePath();
					} else {
						packageDir = activity.getFilesDir().toString() + "/packages/" + packageDirectory.getPath() + "/" + EmulationPackages.class.getSimpleName() + "_" + p.getProperty("emulation") + p.getProperty("id");
					}
				}

				Map emulatableVariables = new LinkedHashMap();

				List effectiveFileNames = new LinkedList();
				// A new folder gets every entry unpacked; an existing one only gets the
				// screenshot, vice-actions.js and properties refreshed. A relative
				// packageDirectory forces a full unpack on every load.
				boolean noUnpackDir = !(new File(packageDir).exists());
				if (!new File(packageDir).exists()) {
					// Create the unpack directory
					try {
						new File(packageDir).mkdirs();
					} catch (SecurityException ex) {
						throw new IOException(ex);
					}
				}

				if (packageDirectory != null && !packageDirectory.isAbsolute()) {
					noUnpackDir = true;
				}
				for (String f : (List<String>) listing.listFiles()) {
					// Entries whose stream is a FileInputStream are already on disk and are never
					// copied. The test opens a stream of its own, and the copy opens another.
					if (!(source.openEntry(f) instanceof FileInputStream)) {
						if (noUnpackDir || (screenshotfile.equals(f)) || (f.equals("vice-actions.js")) || (f.equals("properties"))) {
							writeStreamToFile(source.openEntry(f), f, packageDir);
						}
					}
					// additional_downloads and additional_downloads.yml are replaced in
					// effectiveFileNames by the names they list. Property tokens naming those
					// files are then prefixed with packageDir, whether or not the files exist yet.
					if (f.equals("additional_downloads")) {
						effectiveFileNames.addAll(readLines(source.openEntry(f)));
					} else if (f.equals("additional_downloads.yml")) {
						effectiveFileNames.addAll(Downloader.readFileNames(source.openEntry(f)));
					} else {
						effectiveFileNames.add(f);
					}
				}
				Useropts useropts = new Useropts();
				useropts.setCurrentEmulation(activity, emu, emuid);
				// Only if the configuration is empty
				if (useropts.isEmpty() && packageFiles.contains("default-useropts.yml")) {
					InputStream yamlInputStream = source.openEntry("default-useropts.yml");
					BufferedReader br = new BufferedReader(new InputStreamReader(yamlInputStream));
					List lines = new LinkedList();
					String line;
					while ((line = br.readLine()) != null) {
						lines.add(line);
					}
					String yaml = String.join("\n", lines);
					StringReader yamlReader = new StringReader(yaml);
					useropts.readFromYaml(activity, yamlReader);
				}
				// On the first load, every emulator property whose key is not wrapped in double
				// underscores is copied into the user options. Later loads take those values from
				// the user options instead, with "" when an option is missing, so user changes win
				// over package defaults. Keys in double underscores always come from the package.
				// For example, drive=game.d64 first becomes <packageDir>/game.d64; if the user
				// later sets drive to other.d64, which is not a package file, the value stays
				// other.d64.
				boolean initialized = useropts.getBooleanValue("__initialized__", false);
				for (String k : epmap.stringPropertyNames()) {
					String v = epmap.getProperty(k);
					if (!k.startsWith("__") || !k.endsWith("__")) {
						if (!initialized) {
							useropts.setValue(Useropts.Scope.CONFIGURATION, k, v);
						} else {
							v = useropts.getStringValue(k, "");
						}
					}
					StringBuilder buffer = new StringBuilder();
					for (String s : v.split(" ")) {
						if (effectiveFileNames.contains(s) || effectiveFileNames.contains(Uri.decode(s))) {
							buffer.append(packageDir);
							buffer.append("/");
							buffer.append(s);
							buffer.append(" ");
						} else {
							buffer.append(s);
							buffer.append(" ");
						}
						v = buffer.toString().trim();
					}
					emulatableVariables.put(k, v);
				}
				// The flag is set only after every property has been handled, so the first-load
				// branch applies to exactly one load.
				useropts.setValue(Useropts.Scope.CONFIGURATION, "__initialized__", true);
				InputStream decompressedScreenshotStream = source.openEntry(screenshotfile);

				// The screenshot entry is opened again here; BitmapFactory returns null for data
				// it cannot decode.
				Bitmap screenshot = BitmapFactory.decodeStream(decompressedScreenshotStream);
				ControlStyles result;
				Map packageProperties = new LinkedHashMap();
				for (String k : p.stringPropertyNames()) {
					packageProperties.put(k, p.getProperty(k));
				}
				boolean diagonalsLocked = false;
				// Diagonals are locked only when the property is exactly "1".
				if ("1".equals(p.getProperty("touchjoystick_diagonals_locked", null))) {
					diagonalsLocked = true;
				}
				// Each assets line maps an asset name to a URL. A malformed URL throws
				// MalformedURLException, which the IOException handler below turns into null.
				if (source.openEntry("assets") != null) {
					Properties assets = new Properties();
					assets.load(source.openEntry("assets"));
					Map assetUrlMap = new LinkedHashMap();
					for (String assetName : assets.stringPropertyNames()) {
						String assetUrl = assets.getProperty(assetName);
						assetUrlMap.put(assetName, new URL(assetUrl));
					}
					result = new EmulatorConfig(emu, emuid, name, url, screenshot, packageProperties, emulatableVariables, assetUrlMap, packageDir, runnable, diagonalsLocked);
				} else {
					result = new LocalEmulation(emu, emuid, name, screenshot, packageProperties, emulatableVariables, packageDir, runnable, disableJoysticks, standalone, diagonalsLocked);
				}
				return result;
			} catch (IOException ex) {
				if (ex.getMessage() != null) {
					Log.v(EmulationPackages.class.getSimpleName(), ex.getMessage());
					return null;
				}
				Log.v(EmulationPackages.class.getSimpleName(), ex.toString());
				return null;
			}
		} catch (Exception ex) {
			// The package cannot be read
		}
		return null;
	}

	static class EmulatorConfig implements ControlStyles {
		private static final String TAG = ControlStyles.class.getSimpleName();

		private final Map emuProperties;
		private final Map packageProperties;
		private final String emulatorId;
		private final String name;
		private final boolean diagonalsLocked;
		private final Runnable runnable;
		private final Map assets;
		private final String id;

		/**
		 * Held as PNG bytes and decoded again on each getScreenshot call.
		 */
		private final byte[] screenshot;
		private boolean persistent = true;
		private String directory;
		private URL url;
		private URL imageUrl = null;
		/**
		 * Replaced only by download() in createDownloader. cipher() derives its key from whatever
		 * value is held when it runs, so data encrypted before a download needs the key from
		 * before the download to decrypt, and the same holds after it.
		 */
		private String cipherKey = "";
		EmulatorConfig(String emulatorId, String id, String name, String url, Bitmap screenshot,
					   Map packageProperties, Map emuProperties, Map assets, String directory, Runnable runnable, boolean diagonalsLocked) {
			// Delegates with no additional files, so nothing is written to disk while the object
			// is built.
			this(emulatorId, id, name, url, screenshot, packageProperties, emuProperties, assets, null, directory, runnable, diagonalsLocked);
		}

		@Override
		public boolean isRemote() {
			return true;
		}

		@Override
		public boolean isStandalone() {
			return true;
		}

		@Override
		public String getEmulatorId() {
			return this.emulatorId;
		}

		@Override
		public String getId() {
			return this.id;
		}

		@Override
		public String getName() {
			// Reads the name again from the properties file on each call and falls back to the
			// name given at construction.
			String result = readPackageName(this);
			if (result == null) {
				return this.name;
			}
			return result;
		}

		@Override
		public File getDirectory() {
			if (this.persistent) {
				return new File(this.directory);
			} else {
				return null;
			}
		}

		@Override
		public Downloader.LoadResult createDownloader(BaseActivity activity) {
			// The result never reports itself as complete. download() fetches every asset, caches
			// its bytes under the asset's URL, and builds cipherKey from the package URL followed
			// by the hash of each asset's bytes, in the order the assets map gives them.
			Downloader.LoadResult result = new Downloader.LoadResult() {
				@Override
				boolean isComplete() {
					return false;
				}

				@Override
				void download(List fetchers) throws Downloader.DownloadManifest.DownloadException {
					byte[] b = null;
					StringBuilder keyBuffer = new StringBuilder(EmulatorConfig.this.url.toString());
					if (EmulatorConfig.this.assets != null) {
						for (Object assetUrlObject : EmulatorConfig.this.assets.values()) {
							URL assetUrl = (URL) assetUrlObject;
							// A URL containing ".zip#" names one entry in an archive; for example,
							// …/pack.zip#disks/a.d64 fetches …/pack.zip and extracts disks/a.d64.
							// The archive bytes are cached under the archive URL, so several
							// assets in one archive fetch it only once.
							if (assetUrl.toString().contains(".zip#")) {
								b = null;
								try {
									URL archiveUrl = new URL(assetUrl.toString().split("#", 2)[0]);
									byte[] bytes = BaseActivity.getCachedBytes(EmulatorConfig.this.getId(), archiveUrl.toString());
									if (bytes == null) {
										ByteArrayOutputStream bos = new ByteArrayOutputStream();
										EmulatorConfig.this.fetchToStream(activity.getFetchers(), archiveUrl, bos);
										bytes = bos.toByteArray();
										activity.cacheBytes(EmulatorConfig.this, archiveUrl, bytes);
									}
									ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bytes));
									String assetRelativePath = assetUrl.toString().split("#", 2)[1];

									try {
										for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
											byte[] entryBuffer = new byte[4096];
											if (zipEntry.getName().equals(assetRelativePath)) {
												ByteArrayOutputStream archiveZipAssetOutputStream = new ByteArrayOutputStream();
												for (int l; (l = zipInputStream.read(entryBuffer)) > 0; ) {
													archiveZipAssetOutputStream.write(entryBuffer, 0, l);
												}
												b = archiveZipAssetOutputStream.toByteArray();
												// Only the first entry whose name matches exactly is
												// used. If no entry matches, b stays null and the
												// asset adds neither cached bytes nor a hash.
												break;
											}
										}
									} catch (IOException ex) {
										// Could not extract temp files from zip
									} finally {
										try {
											zipInputStream.close();
										} catch (IOException ex) {
											// Could not close zip stream
										}
									}
								} catch (IOException ex) {
									// The asset is skipped
								}
							} else {
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								// If no fetcher succeeds, fetchToStream writes nothing and b is an
								// empty array, which is still cached and hashed.
								EmulatorConfig.this.fetchToStream(activity.getFetchers(), assetUrl, bos);
								b = bos.toByteArray();
							}
							if (b != null) {
								activity.cacheBytes(EmulatorConfig.this, assetUrl, b);
								keyBuffer.append(BaseActivity.hashHex(b));
							}
						}
						// cipherKey changes only when assets is not null.
						EmulatorConfig.this.cipherKey = keyBuffer.toString();
					}
				}
			};

			// assets must not be null here, and its values must be URL objects for the typed
			// toArray.
			URL[] urls = new URL[this.assets.size()];
			result.setUrls((URL[]) this.assets.values().toArray(urls));
			return result;
		}

		@Override
		public boolean isDiagonalsLocked() {
			return this.diagonalsLocked;
		}

		@Override
		public boolean isJoystickDisabled() {
			return false;
		}

		@Override
		public List getRequiredJoysticks(List usableJoysticks) {
			return new LinkedList();
		}

		@Override
		public Orientation getOrientation() {
			return Orientation.DEFAULT;
		}

		@Override
		public List getOptionalJoysticks(List usableJoysticks) {
			return new ArrayList();
		}

		@Override
		public String getProperty(String key, String defaultValue) {
			if (this.packageProperties.containsKey(key)) {
				return (String) this.packageProperties.get(key);
			}
			return defaultValue;
		}

		@Override
		public Map getEmuProperties() {
			return this.emuProperties;
		}

		@Override
		public Runnable getRunnable() {
			return this.runnable;
		}

		@Override
		public Runnable getFinishAction() {
			return null;
		}

		@Override
		public String resolvePath(String filename) {
			// An asset's URL names the bytes fetched for it, written under the asset's name.
			// Unlike LocalEmulation, other names are not URL-decoded, and even an absolute name is
			// placed under directory.
			byte[] bytes = BaseActivity.getCachedBytes(this.id, filename);
			// The cached bytes are looked up by package id and the name taken as a URL string. A
			// match writes them to directory/<asset name> on every call; for example, assets
			// {"disk.d64" → u} and resolvePath(u.toString()) give <directory>/disk.d64. A write
			// failure is logged and the loop moves on.
			for (Object name : this.assets.keySet()) {
				if (bytes != null && filename.equals(String.valueOf(this.assets.get(name)))) {
					try {
						File file = resolveInside(new File(this.directory), (String) name);
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(bytes);
						fos.close();
						return file.getAbsolutePath();
					} catch (IOException e) {
						Log.e(TAG, "Exception occured", e);
					}
				}
			}
			return new File(this.directory, filename).getAbsolutePath();
		}

		@Override
		public byte[] encrypt(byte[] input) {
			return cipher(input, Cipher.ENCRYPT_MODE);
		}

		@Override
		public byte[] decrypt(byte[] input) {
			return cipher(input, Cipher.DECRYPT_MODE);
		}

		@Override
		public Set getFileUris() {
			// Returns null unless there are at least two assets; a configuration with a single
			// asset reports no file URIs.
			if (this.assets != null && assets.size() > 1) {
				Set result = new HashSet();
				for (Object assetUrlObject : this.assets.values()) {
					URL assetUrl = (URL) assetUrlObject;
					result.add(Uri.parse(assetUrl.toString()));
				}
				return result;
			} else {
				return null;
			}
		}

		@Override
		public void setAdditionalFiles(Set uris) {

		}

		@Override
		public Bitmap getScreenshot() {
			// Returns null when there is no screenshot, unlike LocalEmulation, which returns a
			// placeholder.
			if (this.screenshot != null) {
				return BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length);
			} else {
				return null;
			}
		}

		@Override
		public void prepare(EmulationActivity activity, Emulation emulation) {

		}

		@Override
		public Map getJoystickPorts() {
			return null;
		}

		@Override
		public Map getJoystickDeviceTypes() {
			return null;
		}

		@Override
		public boolean isTemporary() {
			return false;
		}

		@Override
		public void applyJoysticks(BaseActivity activity, Emulation.JoystickConfig joystickFunctions, List joysticks, Map stickModes) {

		}

		@Override
		public boolean hasKeyboard() {
			return true;
		}

		@Override
		public URL getUrl() {
			return this.url;
		}

		private EmulatorConfig(String emulatorId, String id, String name, String url, Bitmap screenshot,
							   Map packageProperties, Map emuProperties, Map assets, Map additionalFiles, String directory, Runnable runnable, boolean diagonalsLocked) {

			this.emuProperties = emuProperties;
			this.packageProperties = packageProperties;
			this.id = id;
			this.emulatorId = emulatorId;
			this.name = name;
			this.diagonalsLocked = diagonalsLocked;
			this.runnable = runnable;
			this.assets = assets;
			this.directory = directory;
			try {
				// A URL that cannot be parsed leaves url null.
				this.url = new URL(url);
			} catch (MalformedURLException ex) {
				this.url = null;
			}
			if (screenshot != null) {
				ByteArrayOutputStream screenshotData = new ByteArrayOutputStream();
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, screenshotData);
				this.screenshot = screenshotData.toByteArray();
			} else {
				this.screenshot = null;
			}

			// Each non-null content is written to directory/<name>; a failed write skips only that
			// file.
			if (additionalFiles != null) {
				for (Object fileObject : additionalFiles.keySet()) {
					String path = (String) fileObject;
					File additionalFile = new File(directory, path);
					try {
						ByteArrayOutputStream bos = (ByteArrayOutputStream) additionalFiles.get(path);
						if (bos != null) {
							FileOutputStream fos = new FileOutputStream(additionalFile);
							fos.write(bos.toByteArray());
							fos.close();
						}
					} catch (IOException e) {
						// Could not store additional file to disk
					}
				}
			}
		}

		/**
		 * AES in CBC mode with PKCS5 padding, using a key from BaseActivity.deriveKey of
		 * cipherKey. The IV is the package URL's bytes repeated until they fill at least one
		 * block, then cut to the block size; for example, a 10-byte URL is written twice, giving
		 * 20 bytes, and the first 16 are used. Every checked failure is wrapped in a
		 * RuntimeException.
		 */
		private byte[] cipher(byte[] input, int cipherDirection) {
			Exception cipherException;

			SecretKeySpec keySpec = new SecretKeySpec(BaseActivity.deriveKey(this.cipherKey.getBytes()), "AES");
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				ByteArrayOutputStream seedBos = new ByteArrayOutputStream();
				while (seedBos.size() < cipher.getBlockSize()) {
					seedBos.write(this.url.toString().getBytes());
				}
				byte[] seed = seedBos.toByteArray();
				byte[] iv = new byte[cipher.getBlockSize()];
				System.arraycopy(seed,0,iv,0,iv.length);

				cipher.init(cipherDirection, keySpec, new IvParameterSpec(iv));
				return cipher.doFinal(input);
			} catch (NoSuchAlgorithmException e) {
				cipherException = e;
			} catch (NoSuchPaddingException e) {
				cipherException = e;
			} catch (InvalidKeyException e) {
				cipherException = e;
			} catch (IllegalBlockSizeException e) {
				cipherException = e;
			} catch (BadPaddingException e) {
				cipherException = e;
			} catch (IOException e) {
				cipherException = e;
			} catch (InvalidAlgorithmParameterException e) {
				cipherException = e;
			}
			throw new RuntimeException(cipherException);
		}

		void saveToDirectory(BaseActivity baseActivity, File parentDirectory) {

			// Writes the package into parentDirectory/<id> in the layout loadEmulation reads:
			// properties, emu_properties, screenshot.png and, when there are assets, an "assets"
			// file. That file makes a reload build an EmulatorConfig again.
			File outputDirectory = new File(parentDirectory, this.id);
			outputDirectory.mkdirs();
			File fileOut;
			FileOutputStream fos;

			Properties exported = new Properties();
			Properties packageProp = new Properties();
			Properties assetProp = new Properties();
			for (Object propName: this.packageProperties.keySet()) {
				packageProp.setProperty((String) propName, (String) this.packageProperties.get(propName));
			}
			// These four keys are set after the copied properties, so they override any stored
			// values with the same keys.
			packageProp.setProperty("name", this.name);
			packageProp.setProperty("emulation", this.emulatorId);
			packageProp.setProperty("id", this.id);
			packageProp.setProperty("url", this.url.toString());
			fileOut = new File(outputDirectory, "screenshot.png");
			try {
				fos = new FileOutputStream(fileOut);
				// Without an image URL an empty screenshot.png is still created, and "image" still
				// names it.
				if (imageUrl != null) {
					fetchToStream(baseActivity.getFetchers(), imageUrl, fos);
				}
				fos.close();
				packageProp.setProperty("image", "screenshot.png");
			} catch (IOException | Downloader.DownloadManifest.DownloadException e) {
				// If fetching the image fails, the image URL is kept under "imagePath" instead of
				// "image".
				packageProp.setProperty("imagePath", imageUrl.toString());
			}
			for (Object propName: this.emuProperties.keySet()) {
				exported.setProperty((String) propName, (String) this.emuProperties.get(propName));
			}
			if (this.assets != null && !this.assets.isEmpty()) {
				for (Object key : this.assets.keySet()) {
					if (this.assets.get(key) != null) {
						// The URLs are stored as strings, which loadEmulation turns back into URL
						// objects.
						assetProp.put(((String) key), assets.get(key).toString());
					}
				}
			}
			try {
				try (OutputStream os = new FileOutputStream(new File(outputDirectory, "properties"))) {
					packageProp.store(os, "");
				}
				try (OutputStream os = new FileOutputStream(new File(outputDirectory, "emu_properties"))) {
					exported.store(os, "");
				}

				if (!assetProp.isEmpty()) {
					try (OutputStream os = new FileOutputStream(new File(outputDirectory, "assets"))) {
						assetProp.store(os, "");
					}
				}
			} catch (IOException ex) {
				Log.e(TAG, "Exception occured", ex);
                // Write failures are logged and rethrown unchecked, so callers see them as
                // RuntimeException.
                throw new RuntimeException(ex);
			}
		}

		/**
		 * Tries the fetchers in list order and writes the body of the first 2xx response that has
		 * one. A non-2xx response moves on to the next fetcher. If none succeeds, nothing is
		 * written and no exception is thrown. An IOException stops at once without trying the
		 * remaining fetchers; the exception's last flag is set when the response variable holds
		 * status 999.
		 */
		void fetchToStream(List fetchList, URL url, OutputStream outputStream) throws Downloader.DownloadManifest.DownloadException {
			Downloader.HttpResponse response = null;
			for (Object o : fetchList) {
				Downloader.HttpExecutor fetcher = (Downloader.HttpExecutor) o;
				try {
					response = fetcher.execute(url);
					if (response.getStatusCode() >= 200 && response.getStatusCode() < 300 && response.getBody() != null) {
						outputStream.write(response.getBody());
						break;
					}
				} catch (IOException e) {
					throw new Downloader.DownloadManifest.DownloadException(url.toString(), url.toString(), null, null, response != null && (response.getStatusCode() == 999));
				}
			}
		}

		/**
		 * Each of the four quick-setting maps is saved to the configuration scope of the user
		 * options and mirrored into emuProperties or packageProperties. Integers are stored as
		 * Integer in the user options but as strings in the maps, and both maps must be mutable.
		 */
		public void applyQuickSettings(Emulation.QuickSetting quickSetting, Context applicationContext) {
			Useropts useropts = new Useropts(applicationContext);
			useropts.setCurrentEmulation(applicationContext, this.getEmulatorId(), this.getId());

			if (quickSetting.getStrings() != null) {
				for (Object o : quickSetting.getStrings().keySet()) {
					final String key = (String) o;
					String value = (String) quickSetting.getStrings().get(key);
					useropts.setValue(Useropts.Scope.CONFIGURATION, key, value);
					// Removing before putting moves the key to the end in insertion-ordered maps,
					// rather than leaving it in its old place.
					this.emuProperties.remove(key);
					this.emuProperties.put(key, value);
				}
			}
			if (quickSetting.getPackageStrings() != null) {
				for (Object o : quickSetting.getPackageStrings().keySet()) {
					final String key = (String) o;
					String value = (String) quickSetting.getPackageStrings().get(key);
					useropts.setValue(Useropts.Scope.CONFIGURATION, key, value);
					this.packageProperties.remove(key);
					this.packageProperties.put(key, value);
				}
			}
			if (quickSetting.getInts() != null) {
				for (Object o : quickSetting.getInts().keySet()) {
					final String key = (String) o;
					Integer value = (Integer) quickSetting.getInts().get(key);
					useropts.setValue(Useropts.Scope.CONFIGURATION, key, value);
					this.emuProperties.remove(key);
					this.emuProperties.put(key, String.valueOf(value));
				}
			}
			if (quickSetting.getPackageInts() != null) {
				for (Object o : quickSetting.getPackageInts().keySet()) {
					final String key = (String) o;
					Integer value = (Integer) quickSetting.getPackageInts().get(key);
					useropts.setValue(Useropts.Scope.CONFIGURATION, key, value);
					this.packageProperties.remove(key);
					this.packageProperties.put(key, String.valueOf(value));
				}
			}
		}
	}

	/**
	 * Implementation of ControlStyles that is stored in an installed package
	 */
	static class LocalEmulation implements ControlStyles {
		/**
		 * Holds strings: decoded paths from "__openfiles__", file URIs built from the
		 * additional_file properties, or whatever setAdditionalFiles passed.
		 */
		private final Set additionalFiles = new HashSet();
		private final byte[] screenshot;
		private final Map emuProperties;
		private final String emulatorId;
		private final boolean standalone;
		private final String directory;
		/**
		 * This map and joystickPorts are filled by applyJoysticks and are never cleared, so
		 * entries from earlier calls remain.
		 */
		private final Map joystickDeviceTypes = new LinkedHashMap();
		private final String id;
		private final Map properties;
		private final String name;
		private final Runnable runnable;
		private final Runnable finishAction;
		private final boolean joystickDisabled;
		private final boolean diagonalsLocked;
		private final Map joystickPorts = new LinkedHashMap();


		LocalEmulation(String emulatorId, String id, String name, Bitmap screenshotbitmap, Map properties, Map emuProperties, String directory, Runnable runnable, boolean joystickDisabled, boolean standalone, boolean diagonalsLocked) {
			this.standalone = standalone;
			this.emuProperties = emuProperties;
			this.properties = properties;
			this.emulatorId = emulatorId;
			this.finishAction = null;
			this.joystickDisabled = joystickDisabled;
			this.directory = directory;
			this.runnable = runnable;
			this.diagonalsLocked = diagonalsLocked;

			ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
			if (screenshotbitmap != null) {
				screenshotbitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOutputStream);
				this.screenshot = imageOutputStream.toByteArray();
			} else {
				this.screenshot = null;
			}
			this.id = id;
			this.name = name;
			// "__openfiles__" alternates tokens, and every second one is a path that is decoded
			// and added. For example, "a x%20y.d64 b z.d64" adds "x y.d64" and "z.d64".
			if (emuProperties.containsKey("__openfiles__") && emuProperties.get("__openfiles__") != null) {
				boolean isPath = false;
				String v = (String) emuProperties.get("__openfiles__");
				for (String s: Objects.requireNonNull(v).split(" ")) {
					if (isPath) {
						additionalFiles.add(Uri.decode(s));
					}
					isPath = !isPath;
				}
			}

			// Reads additional_file0, additional_file1 and so on, stopping at the first missing
			// index. Each one becomes a file URI under directory; for example,
			// additional_file0=disk%20a.d64 gives the URI of <directory>/disk a.d64.
			for (int i = 0; properties.containsKey(formatWithIndex("additional_file%d", i)); i++) {
				this.additionalFiles.add(Uri.fromFile(new File(directory + File.separator + Uri.decode((String) properties.get(formatWithIndex("additional_file%d", i))))).toString());
			}
		}

		@Override
		public boolean isRemote() {
			return false;
		}

		@Override
		public boolean hasKeyboard() {
			if (this.properties.containsKey("keyboard")) {
				// Only the value "0" turns the keyboard off; any other value, or no key at all,
				// leaves it on.
				return !"0".equals(this.properties.get("keyboard"));
			}
			return true;
		}

		@Override
		public URL getUrl() {
			try {
				// Returns null when the "url" property cannot be parsed as a URL.
				return new URL((String) this.properties.get("url"));
			} catch (MalformedURLException e) {
				return null;
			}
		}

		@Override
		public boolean isStandalone() {
			return this.standalone;
		}

		@Override
		public String getEmulatorId() {
			return this.emulatorId;
		}

		@Override
		public String getId() {
			return this.id;
		}

		@Override
		public String getName() {
			String result = readPackageName(this);
			if (result == null) {
				return this.name;
			}
			return result;
		}

		@Override
		public File getDirectory() {
			return new File(this.directory);
		}

		@Override
		public Downloader.LoadResult createDownloader(BaseActivity activity) {
			return new Downloader(activity).prepareDirectoryDownload(this.directory);
		}

		@Override
		public boolean isDiagonalsLocked() {
			return this.diagonalsLocked;
		}

		@Override
		public boolean isJoystickDisabled() {
			return this.joystickDisabled;
		}

		@Override
		public List getRequiredJoysticks(List connectedJoysticks) {
			return filterJoysticks("joystick%d_required", connectedJoysticks);
		}

		@Override
		public Orientation getOrientation() {
			try {
				if (this.properties.containsKey("orientation") && this.properties.get("orientation") != null) {
					// The value is upper-cased with the root locale and matched to an enum name,
					// so "landscape" matches LANDSCAPE; an unknown value gives DEFAULT.
					return Orientation.valueOf(((String) this.properties.get("orientation")).toUpperCase(Locale.ROOT));
				} else {
					return Orientation.DEFAULT;
				}
			} catch (IllegalArgumentException e) {
				return Orientation.DEFAULT;
			}
		}

		@Override
		public List getOptionalJoysticks(List connectedJoysticks) {
			if (isJoystickDisabled()) {
				return new ArrayList();
			} else {
				return filterJoysticks("joystick%d", connectedJoysticks);
			}
		}

		@Override
		public String getProperty(String key, String defaultValue) {
			if (this.properties.containsKey(key)) {
				return (String) this.properties.get(key);
			}
			return defaultValue;
		}

		@Override
		public Map getEmuProperties() {
			return this.emuProperties;
		}

		@Override
		public Runnable getRunnable() {
			return this.runnable;
		}

		@Override
		public Runnable getFinishAction() {
			return this.finishAction;
		}

		@Override
		public String resolvePath(String filename) {
			// For example, "disk%201.d64" becomes <directory>/disk 1.d64, while a name that
			// decodes to an absolute path is returned unchanged.
			String decoded = Uri.decode(filename);
			if (new File(decoded).isAbsolute()) {
				return decoded;
			}
			return this.directory + File.separator + decoded;
		}

		@Override
		public byte[] encrypt(byte[] input) {
			return input;
		}

		@Override
		public byte[] decrypt(byte[] input) {
			return input;
		}

		@Override
		public Set getFileUris() {
			Set result = new HashSet();
			for (Object file : this.additionalFiles) {
				result.add(Uri.parse((String) file));
			}
			return result;
		}

		@Override
		public void setAdditionalFiles(Set uris) {
			// Replaces the whole set, including the files gathered by the constructor, with the
			// URI strings given.
			this.additionalFiles.clear();
			for (Object o : uris) {
				Uri uri = (Uri) o;
				this.additionalFiles.add(uri.toString());
			}
		}

		@Override
		public Bitmap getScreenshot() {
			if (this.screenshot != null) {
				return BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length);
			} else {
				// Returns a 1x1 placeholder when the package has no screenshot.
				return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			}
		}

		@Override
		public void prepare(EmulationActivity activity, Emulation emulation) {
		}

		/**
		 * The list holds Integer port numbers, and the result keeps their order. For example,
		 * ports [1, 2] with only "joystick2" present give [2].
		 */
		private List filterJoysticks(String propertyNameFormat, List allJoysticks) {
			List connectedJoysticks = new LinkedList();
			for (Object o : allJoysticks) {
				int joystickPort = (int) o;
				String propertyName = formatWithIndex(propertyNameFormat, joystickPort);
				if (this.properties.containsKey(propertyName)) {
					connectedJoysticks.add(joystickPort);
				}
			}
			return connectedJoysticks;
		}

		@Override
		public Map getJoystickPorts() {
			return this.joystickPorts;
		}

		@Override
		public Map getJoystickDeviceTypes() {
			return this.joystickDeviceTypes;
		}

		@Override
		public boolean isTemporary() {
			return false;
		}

		@Override
		public void applyJoysticks(BaseActivity activity, Emulation.JoystickConfig joystickFunctions, List joysticks, Map stickModes) {
			// Records the stick mode and device type of each emulation port that has a joystickN
			// property, then assigns the physical joysticks. With no ports configured, every
			// joystick is unassigned (-1). With exactly one port, matching joysticks are bound to
			// it. With more ports, or joysticks disabled, each joystick restores its assignment
			// from its user options.
			int firstport = -1;
			for (Object o: joystickFunctions.getJoystickports().keySet()) {
				Integer portObject = (Integer) o;
				int port = portObject;
				if (this.properties.containsKey(formatWithIndex("joystick%d", port))) {
					String joyconfig = (String) this.properties.get(formatWithIndex("joystick%d", port));
					if (joyconfig != null) {
						// StickMode.valueOf throws on an unknown value, and nothing here catches
						// that.
						this.joystickPorts.put(portObject, ControlStyles.StickMode.valueOf(joyconfig.toUpperCase(Locale.ROOT)));
					}
					// firstport is the first configured port in the emulation's port map order;
					// only the single-port branch uses it.
					if (firstport == -1) {
						firstport = port;
					}
					Emulation.DeviceType requiredDeviceType = Emulation.DeviceType.DSTICK;
					String key = formatWithIndex("joystick%d_devicetype", port);
					if (properties.containsKey(key)) {
						String v = (String) properties.get(key);
						// A missing value, or the literal string "null", keeps DSTICK.
						if (v != null && !"null".equals(v)) {
							try {
								requiredDeviceType = Emulation.DeviceType.valueOf(v);
							} catch (IllegalArgumentException ex) {
								// Unknown device types keep the default
							}
						}
					}
					this.joystickDeviceTypes.put(portObject, requiredDeviceType);
				}
			}
			if (this.joystickPorts.isEmpty() && !isJoystickDisabled()) {
				for (Object o : joysticks) {
					Joystick joystick = (Joystick) o;
					joystick.setPortnumber(-1);
				}
			} else if (this.joystickPorts.size() == 1 && !isJoystickDisabled()) {
				Emulation.DeviceType requiredDeviceType = (Emulation.DeviceType) this.joystickDeviceTypes.get(firstport);
				boolean foundMatchingDevice = false;
				for (Object o : joysticks) {
					Joystick joystick = (Joystick) o;
					// Keyboard and configurable joysticks are left as they are in this branch.
					// Every plain joystick that supports the required type gets the port, so more
					// than one can share it.
					if (!(joystick instanceof ExtendedJoystick) &&
							!(joystick instanceof KeyboardJoystick) &&
							!(joystick instanceof ConfigurableJoystick) &&
							joystick.getSupportedDeviceTypes().contains(requiredDeviceType)) {
						joystick.setPortnumber(firstport);
						joystick.setCurrentdevicetype(requiredDeviceType);
						foundMatchingDevice = true;
					}
				}
				for (Object o : joysticks) {
					Joystick joystick = (Joystick) o;
					if (joystick instanceof ExtendedJoystick && joystick.getSupportedDeviceTypes().contains(requiredDeviceType)) {
						if (foundMatchingDevice) {
							joystick.setPortnumber(-1);
						} else {
							// An extended joystick is bound only when no plain joystick matched
							// and it accepts the stick mode passed in stickModes for that port,
							// not the mode recorded in joystickPorts.
							if (((ExtendedJoystick) joystick).acceptsType((ControlStyles.StickMode) stickModes.get(firstport))) {
								joystick.setPortnumber(firstport);
								joystick.setCurrentdevicetype(requiredDeviceType);
							} else {
								joystick.setPortnumber(-1);
							}
						}
					}
				}
			} else {
				for (Object o : joysticks) {
					Joystick joystick = (Joystick) o;
					joystick.readUseropts(activity);
				}
			}
		}

	}

}
