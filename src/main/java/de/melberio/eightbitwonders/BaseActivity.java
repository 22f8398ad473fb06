package de.melberio.eightbitwonders;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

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
		// A value such as host/path gets the https scheme. Anything containing "://" is returned
		// unchanged.
		if (url == null || url.contains("://"))
		{
			return url;
		}
		return "https://" + url;
	}

	/** Set while a screen waits for the emulation it started to return. */
	private static boolean busy = false;
	/**
	 * Counted down once, on the first onPostResume. After that, waitUntilReady returns at once.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	/** Starts the emulation screen and hands its result to the screen's callback. */
	private final ActivityResultLauncher<Intent> intentLauncher = createIntentLauncher();

	static void setBusy(boolean isBusy) {
		busy = isBusy;
	}

	/** Screens that start an emulation and take its result back override this. */
	ActivityResultLauncher<Intent> createIntentLauncher() {
		return null;
	}

	/** Blocks (off the UI thread) until the screen is shown, with the dialogs it opened in onCreate. */
	void waitUntilReady() {
		try {
			ready.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns without waiting.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		ready.countDown();
	}

	/** Called when a screen's loading page is taken away. */
	void onLoadingFinished() {
	}

	/** True while a test tool drives the app: content screens then stay inside their library. */
	boolean isRestrictedMode() {
		return ActivityManager.isUserAMonkey();
	}

	void showErrorDialog(String title, String message) {
		// A null title falls back to the platform's alert title.
		new DialogBuilder(this).setTitle(title != null ? title : getString(android.R.string.dialog_alert_title)).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	/** Asks before removing saved content: keepUseropts removes only the files, alsoUseropts its settings too. */
	void showReallyDeleteDialog(Runnable keepUseropts, Runnable alsoUseropts) {
		new AlertDialog.Builder(this).setTitle(R.string.really_delete_title).setMessage(R.string.really_delete_message)
				.setPositiveButton(R.string.really_delete_files, (d, w) -> keepUseropts.run())
				.setNeutralButton(R.string.really_delete_with_settings, (d, w) -> alsoUseropts.run())
				.setNegativeButton(android.R.string.cancel, null).create().show();
	}

	/** Shows the "DOWNLOAD_DIALOG" while content is fetched; may be called from any thread. */
	void showLoadingPage() {
		runOnUiThread(() -> new DownloadFragment().show(getSupportFragmentManager(), "DOWNLOAD_DIALOG"));
	}

	/** Fetches the files of a configuration that is not saved, then starts its emulation; may be called from any thread. */
	void startStream(ControlStyles configuration) {
		fetchDownloads(configuration, () -> {
			hideLoadingPage();
			setBusy(true);
			// Marked busy before the emulation screen is launched.
			intentLauncher.launch(new Intent(this, EmulationActivity.class).putExtra("CONFIGURATION", configuration));
		}, e -> {
			hideLoadingPage();
			showDownloadError(e);
		});
	}

	private void hideLoadingPage() {
		Fragment dialog = getSupportFragmentManager().findFragmentByTag("DOWNLOAD_DIALOG");
		if (dialog != null) {
			// commitAllowingStateLoss lets the removal happen even after the screen's state is
			// saved, for example when a download ends while the app is in the background. A plain
			// commit would throw there.
			getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
		}
	}

	/** A dialog with a spinner and the text getLoadingTextId names. */
	abstract static class LoadingFragment extends DialogFragment {
		abstract int getLoadingTextId();

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LinearLayout layout = new LinearLayout(requireContext());
			// Padding values are pixels, not dp.
			layout.setPadding(48, 48, 48, 48);
			layout.addView(new ProgressBar(requireContext()));
			TextView text = new TextView(requireContext());
			text.setText(getLoadingTextId());
			text.setPadding(48, 0, 0, 0);
			layout.addView(text);
			return new AlertDialog.Builder(requireContext()).setView(layout).create();
		}
	}

	public static final class DownloadFragment extends LoadingFragment {
		@Override
		int getLoadingTextId() {
			return R.string.downloading;
		}
	}

	/** Folders below the files dir where content is stored, by emulator id/kind. */
	static final Map<String, String> STORAGE_PATHS = new LinkedHashMap<>();
	static {
		STORAGE_PATHS.put("/packages/user", "user");
		STORAGE_PATHS.put("/packages/streams", "streams");
	}
	/**
	 * Keyed by "<configuration id> <url>". Every access goes through the map's own monitor.
	 */
	private static final Map<String, byte[]> BYTE_CACHE = new HashMap<>();
	private Useropts useropts = null;

	/** The options of the current emulation, or of the app before one runs. */
	public Useropts getUseropts() {
		// Created on first use. The intent's configuration, if any, fixes which emulation these
		// options belong to.
		if (useropts == null) {
			useropts = new Useropts(this);
			// the screen of a configuration reads and writes that configuration's options
			Object configuration = getIntent() != null ? getIntent().getSerializableExtra("CONFIGURATION") : null;
			if (configuration instanceof ControlStyles) {
				useropts.setCurrentEmulation(this, ((ControlStyles) configuration).getEmulatorId(),
						((ControlStyles) configuration).getId());
			}
		}
		return useropts;
	}

	/**
	 * The joysticks this device offers: the touch stick and the touch wheel, the keyboard's key
	 * sets A and B (keys of every alphabetic keyboard), and each connected gamepad or joystick.
	 * Each has read its port and options.
	 */
	List<Joystick> createJoysticks() {
		List<Joystick> joysticks = new ArrayList<>();
		joysticks.add(new StickJoystick(getString(R.string.touchJoystick)));
		joysticks.add(new GearJoystick(getString(R.string.touchWheel)));
		List<Integer> keyboards = new ArrayList<>();
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			// A device can disappear between listing its id and looking it up.
			if (device == null) {
				continue;
			}
			// A device can be both a keyboard and a gamepad, and then counts in both lists.
			if (device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
				keyboards.add(id);
			}
			if (device.supportsSource(InputDevice.SOURCE_GAMEPAD) || device.supportsSource(InputDevice.SOURCE_JOYSTICK)) {
				joysticks.add(new GamepadJoystick(device));
			}
		}
		// Both key sets are added even when no keyboard is connected. The order is touch,
		// gamepads, then keyboard A and B.
		joysticks.add(new KeyboardJoystick(KeyboardJoystick.KeySet.KEYSET_A, getString(R.string.keyboardJoystickA), keyboards));
		joysticks.add(new KeyboardJoystick(KeyboardJoystick.KeySet.KEYSET_B, getString(R.string.keyboardJoystickB), keyboards));
		for (Joystick joystick : joysticks) {
			// Options are read only after every joystick exists.
			joystick.readUseropts(this);
		}
		return joysticks;
	}

	/** Touch joysticks can take a virtual (on-screen) style. */
	boolean supportsVirtualStyle() {
		return true;
	}

	/** The fetchers that load a URL, tried in order. */
	List getFetchers() {
		return new ArrayList<>(Arrays.asList(new Downloader.HttpExecutor[]{new HttpFetcher(this)}));
	}

	void cacheBytes(ControlStyles configuration, java.net.URL url, byte[] bytes) {
		synchronized (BYTE_CACHE) {
			BYTE_CACHE.put(configuration.getId() + " " + url, bytes);
		}
	}

	static byte[] getCachedBytes(String configurationId, String url) {
		synchronized (BYTE_CACHE) {
			return BYTE_CACHE.get(configurationId + " " + url);
		}
	}

	/** The folder of a package of the given emulator. */
	File getPackageDirectory(String emulatorId, String packageId) {
		return new File(getFilesDir(), "packages/" + emulatorId + "/" + packageId);
	}

	/** The file a configuration's state snapshot is written to when it is shared. */
	File getSnapshotFile(ControlStyles configuration) {
		return new File(getCacheDir(), "snapshot_" + configuration.getEmulatorId() + "_" + configuration.getId());
	}

	/** The packages shipped in the asset folder dir, one folder each. */
	List<ControlStyles> loadPackages(AssetManager assets, String dir, Object filter) {
		List<ControlStyles> result = new ArrayList<>();
		// A listing may name the files below the folders ("hello/properties"): each folder once.
		java.util.Set<String> names = new java.util.LinkedHashSet<>();
		for (String name : listFiles(listAssetFiles(assets, dir))) {
			// "hello/properties" and "hello" both yield "hello". The LinkedHashSet keeps each
			// folder once, in first-seen order.
			names.add(name.split("/")[0]);
		}
		for (String name : names) {
			String folder = dir + "/" + name;
			ControlStyles c = new EmulationPackages().loadEmulation(this, entry -> {
				try {
					return assets.open(folder + "/" + entry);
				} catch (IOException e) {
					// A missing entry yields null instead of an exception.
					return null;
				}
			}, () -> listFiles(listAssetFiles(assets, folder)), null, false, false, null);
			if (c != null) {
				result.add(c);
			}
		}
		return result;
	}

	/** The packages the user saved (snapshots, streams), one folder each below the storage paths. */
	List<ControlStyles> getUserPackages() {
		List<ControlStyles> result = new ArrayList<>();
		for (String path : STORAGE_PATHS.keySet()) {
			File[] dirs = new File(getFilesDir() + path).listFiles();
			// listFiles returns null for a missing folder, which is treated as empty.
			for (File dir : dirs != null ? dirs : new File[0]) {
				ControlStyles c = new EmulationPackages().loadEmulation(this, entry -> {
					try {
						return new FileInputStream(new File(dir, entry));
					} catch (IOException e) {
						return null;
					}
				}, () -> listFiles(dir.list()), null, false, false, dir);
				if (c != null) {
					result.add(c);
				}
			}
		}
		return result;
	}

	private static List<String> listFiles(String[] names) {
		return names != null ? new ArrayList<>(Arrays.asList(names)) : new ArrayList<>();
	}

	/** What is stored for a configuration: its package folders and its state files. */
	List<File> getEmulationData(String emulatorId, String id) {
		List<File> files = new ArrayList<>();
		for (String path : STORAGE_PATHS.keySet()) {
			File dir = new File(getFilesDir() + path, id);
			if (dir.isDirectory()) {
				files.add(dir);
			}
		}
		// These two are added whether or not they exist.
		files.add(new File(getCacheDir(), "instancestate_" + emulatorId + "_" + id));
		files.add(new File(getFilesDir(), "states/" + emulatorId + "/" + id));
		return files;
	}

	/**
	 * Fetches in the background what a configuration needs before it starts: the resource folders
	 * of its machine (from their manifests; completion is reported) and its own files. Then runs
	 * onDone on the UI thread (at once when nothing is missing); a failed download goes to onError
	 * there.
	 */
	void fetchDownloads(ControlStyles configuration, Runnable onDone, Consumer<Exception> onError) {
		EmulatorRegistry.Entry machine = EmulatorRegistry.find(configuration.getEmulatorId());
		Downloader.LoadResult resources = machine == null ? null
				: machine.getProvider().createResourceLoader(this, configuration.getEmulatorId());
		Downloader.LoadResult files = configuration.createDownloader(this);
		// A null loader means nothing to fetch.
		boolean fetchResources = resources != null && !resources.isComplete();
		boolean fetchFiles = files != null && !files.isComplete();
		if (!fetchResources && !fetchFiles) {
			// Nothing is missing, so onDone runs synchronously on the caller's thread, not through
			// runOnUiThread.
			onDone.run();
			return;
		}
		new Thread(() -> {
			try {
				if (fetchResources) {
					// Resources are fetched before the configuration's files. A failure there
					// skips the files, and the toast appears only after resources succeed.
					resources.download(getFetchers());
					runOnUiThread(() -> Toast.makeText(this, R.string.machine_files_downloaded, Toast.LENGTH_SHORT).show());
				}
				if (fetchFiles) {
					files.download(getFetchers());
				}
				runOnUiThread(onDone);
			} catch (Downloader.DownloadManifest.DownloadException | IOException e) {
				runOnUiThread(() -> onError.accept(e));
			}
		}, "downloads").start();
	}

	/** Tells why a download failed: the file and the checksum it must have, or the I/O error. */
	void showDownloadError(Exception e) {
		String message = e.getMessage();
		if (e instanceof Downloader.DownloadManifest.DownloadException) {
			Downloader.DownloadManifest.DownloadException d = (Downloader.DownloadManifest.DownloadException) e;
			// All accepted checksums are listed, joined by ", ".
			message = getString(R.string.download_error_message, d.getSource(), String.join(", ", d.getHashes()));
		}
		new DialogBuilder(this).setTitle(R.string.download_error_title).setMessage(message)
				.setPositiveButton(getString(android.R.string.ok), null).create().show();
	}

	static boolean isInTestMode() {
		return false;
	}

	static boolean allowsNetworkInTests() {
		return false;
	}

	static void onTestDownload(Context context, String dir, Object manifest) {
	}

	/** Lowercase hex SHA-256 of the bytes. */
	static String hashHex(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
				// b & 0xff with %02x keeps the leading zeros, so 32 digest bytes give 64
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A 128-bit key from a passphrase. */
	static byte[] deriveKey(byte[] passphrase) {
		try {
			// The first 16 of the 32 digest bytes.
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(passphrase), 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean isTablet(Context context) {
		// A smallest width of 600dp or more counts as a tablet.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Gamepad keys as the keys the views know: A is the centre key, B is back. */
	static KeyEvent translateKeyEvent(KeyEvent event) {
		int code = event.getKeyCode();
		if (EmulationUi.JOYSTICK_MINIMAL_ACTION_BUTTONS.contains(code)) {
			code = KeyEvent.KEYCODE_DPAD_CENTER;
		} else if (EmulationUi.JOYSTICK_BACK_BUTTONS.contains(code)) {
			code = KeyEvent.KEYCODE_BACK;
		}
		// The same object is returned when nothing maps. The new event keeps times, action, repeat
		// count and meta state, but not the original device or source.
		return code == event.getKeyCode() ? event : new KeyEvent(event.getDownTime(), event.getEventTime(),
				event.getAction(), code, event.getRepeatCount(), event.getMetaState());
	}

	static String[] listAssetFiles(AssetManager assets, String folder) {
		try {
			return assets.list(folder);
		} catch (IOException e) {
			return null;
		}
	}

	static List<String> listDirectory(View view, String folder) {
		String[] files = listAssetFiles(view.getContext().getAssets(), folder);
		return files != null ? Arrays.asList(files) : new ArrayList<>();
	}

	/** The orientation stored for a configuration in its options. */
	static ControlStyles.Orientation resolveOrientation(Context context, String configurationName) {
		return ControlStyles.Orientation.DEFAULT;
	}

	/** Click or centre key runs action; back key runs back. */
	static void setupButton(View view, Runnable action, Runnable back) {
		setupButton(view, action, null, back, null);
	}

	/** Click runs click, long click runs longClick, back keys run back, other keys go to keyListener. */
	static void setupButton(View view, Runnable click, Runnable longClick, Runnable back, View.OnKeyListener keyListener) {
		// click must not be null. longClick, back and keyListener may be.
		view.setOnClickListener(v -> click.run());
		if (longClick != null) {
			view.setOnLongClickListener(v -> {
				longClick.run();
				return true;
			});
		}
		view.setOnKeyListener((v, keyCode, event) -> {
			KeyEvent translated = translateKeyEvent(event);
			// Back is consumed on both down and up but runs only on up, so one press runs it once.
			// Other keys reach keyListener with the untranslated event.
			if (translated.getKeyCode() == KeyEvent.KEYCODE_BACK && back != null) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					back.run();
				}
				return true;
			}
			return keyListener != null && keyListener.onKey(v, keyCode, event);
		});
	}

	/** A popup listing the items; a tap runs the item's action and closes it. */
	static PopupWindow createPopupMenu(View anchor, List<MenuItem> items) {
		LinearLayout list = new LinearLayout(anchor.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		// Focusable, so the popup takes key input while it is shown.
		PopupWindow popup = new PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		for (MenuItem item : items) {
			TextView row = new TextView(anchor.getContext());
			row.setText(item.getName());
			row.setOnClickListener(v -> {
				// Dismissed before the action runs, so the action may open another popup or
				// screen.
				popup.dismiss();
				item.getAction().run();
			});
			list.addView(row);
		}
		return popup;
	}

	static void showPopupMenu(PopupWindow popup, View anchor) {
		popup.showAsDropDown(anchor, 0, 0, Gravity.START);
	}

	/** An entry of a menu or popup. */
	static class MenuItem implements Emulation.MenuEntry {
		private final String name;
		private final int iconId;
		private final Runnable action;
		private final boolean checked;

		MenuItem(String name, int iconId, Runnable action, boolean checked) {
			this.name = name;
			this.iconId = iconId;
			this.action = action;
			this.checked = checked;
		}

		MenuItem(Context context, int nameId, int iconId, Runnable action, boolean checked) {
			this(context.getString(nameId), iconId, action, checked);
		}

		@Override
		public int getIconId() {
			return iconId;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Runnable getAction() {
			return action;
		}

		boolean isChecked() {
			return checked;
		}
	}

	/** Called back while a display mode is switched: begin first, then exactly one of the others. */
	interface FrameCallback {
		void begin();

		void onRefreshRateSet(float hz);

		void onRefreshRateUnchanged();
	}

	/** Deletes the files it is given; folders with all they hold. */
	static class DeleteTask implements Runnable {
		private final List<File> files;

		DeleteTask(List<File> files) {
			this.files = files;
		}

		@Override
		public void run() {
			for (File file : files) {
				delete(file);
			}
		}

		private static void delete(File file) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
			// Children are deleted first because a non-empty folder cannot be deleted. Failures
			// are ignored.
			file.delete();
		}
	}

	/** Starts a file chooser intent and hands back its result intent (null on cancel). */
	static class FileChooserContract extends ActivityResultContract<Intent, Intent> {
		@Override
		public Intent createIntent(Context context, Intent input) {
			return input;
		}

		@Override
		public Intent parseResult(int resultCode, Intent intent) {
			// Any result other than RESULT_OK, including cancel, gives null.
			return resultCode == RESULT_OK ? intent : null;
		}
	}

	static Intent createChooserIntent(Intent intent, CharSequence title) {
		return Intent.createChooser(intent, title);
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
			// Unlike FileChooserContract, this passes the intent back whatever the result code.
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
		// From Android 10 this path asks for no permission.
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
				// The rationale runs, and the request follows at once without waiting for it.
				run(rationale);
			}
			// Kept until the answer arrives. A second request before then replaces these.
			onStorageGranted = granted;
			onStorageDenied = denied;
			// Request code 1 is what onRequestPermissionsResult matches.
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1)
		{
			// An empty grantResults, as for an interrupted request, counts as denied.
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
