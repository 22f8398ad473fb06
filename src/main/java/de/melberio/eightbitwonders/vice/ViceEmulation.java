package de.melberio.eightbitwonders.vice;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import de.melberio.eightbitwonders.BaseSettingsFragment;
import de.melberio.eightbitwonders.R;
import de.melberio.eightbitwonders.ControlStyles;
import de.melberio.eightbitwonders.Emulation;
import de.melberio.eightbitwonders.EmulationUi;
import de.melberio.eightbitwonders.KeyInputFragment;
import de.melberio.eightbitwonders.Useropts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A VICE machine on the native core (library "jni"): the core runs in its own thread, one frame
 * at a time, and is reached through the three native entry points below. One instance at a time.
 */
public abstract class ViceEmulation implements Emulation, Emulation.JoystickConfig,
		Emulation.HardwareKeyboardFunctions {
	/** The drive units a disk can be attached to. */
	static final int[] DRIVENUMBERS = {8, 9, 10, 11};
	/** The video standards (value of "MachineVideoStandard") the quick settings offer, in order. */
	private static final int[][] VIDEO_MODES = {{1, R.string.video_pal}, {2, R.string.video_ntsc},
			{3, R.string.video_ntsc_old}, {4, R.string.video_paln}};
	/**
	 * Set by each constructor; terminate clears it only while it still points to that instance.
	 */
	private static ViceEmulation instance = null;
	/** The thread of the machine before, which shuts the core down when it ends. */
	private static Thread previous = null;

	private final ControlStyles conf;
	private EmulationUi ui;
	private final Object lock = new Object();
	private final LinkedList<Runnable> tasks = new LinkedList<>();
	private final Thread thread;
	private boolean started = false;
	/**
	 * Starts paused, and the thread doesn't start until it is unpaused or given a task.
	 */
	private boolean paused = true;
	private boolean terminated = false;
	private final List<Runnable> terminationCallbacks = new ArrayList<>();
	private final int width;
	private final int height;
	private final int[] pixels;
	private final Bitmap frame;
	/**
	 * Keyed by row * 256 + col, which stays distinct while col is below 256.
	 */
	private final Map<Integer, Boolean> toggleKeys = new HashMap<>();
	/** The machine's second monitor (the C128's VDC screen), null where there is none. */
	private final int[] pixels2;
	private final Bitmap frame2;
	/** The time machine: a snapshot every TIME_MACHINE_FRAMES frames, the newest ones kept. */
	private static final int TIME_MACHINE_FRAMES = 25;
	private static final int TIME_MACHINE_SIZE = 10;
	/**
	 * Oldest first. Only keepSnapshot changes it, always under its own lock, and it never empties
	 * once filled.
	 */
	private final LinkedList<TimeMachineEntry> timeMachine = new LinkedList<>();
	/**
	 * Counted by the emulation thread only.
	 */
	private long frameCount = 0;
	/** The disk images attached in this run, offered by the flip list. */
	private final Set<Uri> fliplist = new LinkedHashSet<>();
	/** The snapshot file a package saved from this run takes along. */
	private File packSnapshot = null;

	/**
	 * The core's entry points each take a function name and its arguments; they are static, so
	 * every instance reaches the same core.
	 */
	static native int nativeIntFunc(String function, Object... args);

	static native String nativeStringFunc(String function, Object... args);

	static native void nativeVoidFunc(String function, Object... args);

	ViceEmulation(EmulationUi ui, ControlStyles conf) {
		this.ui = ui;
		this.conf = conf;
		StringResources.setContext(ui.getContext().getApplicationContext());
		// the machine before shuts the core down on its way out, so this one starts after that
		if (previous != null) {
			try {
				previous.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the core is then set up without waiting any longer.
				Thread.currentThread().interrupt();
			}
		}
		nativeVoidFunc("machine_init", conf.getEmulatorId());
		applyPackage();
		// the state a screen closed without ending the emulation left for this restart
		File state = ui.getDirtyClosedSaveState(conf);
		if (state != null && state.exists()) {
			nativeIntFunc("snapshot_read", state.getAbsolutePath());
		}
		// The screen size is read only after the machine, the package and any left-over state are
		// set up.
		width = nativeIntFunc("get_screen_width");
		height = nativeIntFunc("get_screen_height");
		pixels = new int[width * height];
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int width2 = nativeIntFunc("get_screen_width", 1);
		int height2 = nativeIntFunc("get_screen_height", 1);
		// A width of 0 means there is no second monitor; pixels2 and frame2 then stay null, and
		// getDualMonitorFunctions returns null.
		pixels2 = width2 > 0 ? new int[width2 * height2] : null;
		frame2 = width2 > 0 ? Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888) : null;
		thread = new Thread(this::loop, "vice-" + conf.getEmulatorId());
		// A daemon thread, so it doesn't keep the process alive on its own.
		thread.setDaemon(true);
		// The next constructor joins this thread before it touches the core.
		previous = thread;
		instance = this;
	}

	/**
	 * Hands the configuration's emulator properties to the core: resources by name, the files of
	 * "__openfiles__" (unit and file in pairs; unit 1 is the tape), "__autostart_file__", the
	 * cartridges and typed text of the command line "__start__" ("-cart<slot> \"file\"",
	 * "-keybuf \"text\"") and the state of "__snapshot__".
	 */
	private void applyPackage() {
		Map properties = conf.getEmuProperties();
		// A null property map gives nothing to iterate.
		for (Object key : properties != null ? properties.keySet() : new ArrayList<>()) {
			String value = String.valueOf(properties.get(key));
			if ("__openfiles__".equals(key)) {
				// For example, "8 game.d64 1 game.tap" puts game.d64 in drive 8 and game.tap on
				// the tape. A trailing unit without a file is ignored, and a unit that isn't a
				// number throws NumberFormatException.
				String[] tokens = value.split(" ");
				for (int i = 0; i + 1 < tokens.length; i += 2) {
					Uri file = Uri.fromFile(new File(conf.resolvePath(tokens[i + 1])));
					if ("1".equals(tokens[i])) {
						setTapeImage(1, file, false);
					} else {
						setDriveImage(Integer.parseInt(tokens[i]), file, false);
					}
				}
			} else if ("__autostart_file__".equals(key)) {
				nativeIntFunc("autostart", Uri.fromFile(new File(conf.resolvePath(value))).toString(), "");
			} else if ("__snapshot__".equals(key)) {
				nativeIntFunc("snapshot_read", conf.resolvePath(value));
			} else if ("__start__".equals(key)) {
				// Matches both "-cart" and "-cartN"; each file is attached with the type
				// getCartridgeType gives it.
				Matcher cartridge = Pattern.compile("-cart\\w* \"([^\"]*)\"").matcher(value);
				while (cartridge.find()) {
					Uri file = Uri.fromFile(new File(conf.resolvePath(cartridge.group(1))));
					nativeIntFunc("attach_cartridge", getCartridgeType(file), file.toString());
				}
				// the text of "-keybuf" goes to the keyboard buffer ("\n" is RETURN)
				Matcher typed = Pattern.compile("-keybuf \"([^\"]*)\"").matcher(value);
				while (typed.find()) {
					// A literal backslash-n in the text becomes RETURN; every other character is
					// sent as its own keysym.
					for (char c : typed.group(1).replace("\\n", "\n").toCharArray()) {
						nativeVoidFunc("keyboard_keysym_pressed", c == '\n' ? KeysymMap.getKeysymOrDefault(KeyEvent.KEYCODE_ENTER, c) : c, 0);
					}
				}
			} else if (!String.valueOf(key).startsWith("__")) {
				// Other keys starting with "__" never reach the core.
				nativeVoidFunc("set_resource", key, value);
			}
		}
	}

	/** The emulation that runs now, or null before the first one. */
	public static ViceEmulation getInstance() {
		return instance;
	}

	ControlStyles getConf() {
		return conf;
	}

	EmulationUi getEmulationUi() {
		return ui;
	}

	private void loop() {
		while (true) {
			Runnable task = null;
			synchronized (lock) {
				// Waits only while paused with no tasks, so a queued task runs even while the
				// machine is paused.
				while (!terminated && tasks.isEmpty() && paused) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (terminated) {
					break;
				}
				// Tasks come before frames, one per pass, so pending tasks all run before the next
				// frame.
				if (!tasks.isEmpty()) {
					task = tasks.removeFirst();
				}
			}
			if (task != null) {
				// Runs outside the lock, so the task, or another thread, can call addTask without
				// blocking.
				task.run();
				continue;
			}
			long start = System.nanoTime();
			nativeVoidFunc("machine_run_frame");
			// Filled under the frame's lock, the one getCurrentBitmap takes, so a reader never
			// copies a half-written frame.
			synchronized (frame) {
				nativeVoidFunc("get_frame", (Object) pixels);
				frame.setPixels(pixels, 0, width, 0, 0, width, height);
				if (frame2 != null) {
					nativeVoidFunc("get_frame", pixels2, 1);
					frame2.setPixels(pixels2, 0, frame2.getWidth(), 0, 0, frame2.getWidth(), frame2.getHeight());
				}
			}
			// Every TIME_MACHINE_FRAMES frames: at 50 Hz, one snapshot each half second.
			if (++frameCount % TIME_MACHINE_FRAMES == 0) {
				keepSnapshot();
			}
			// the speed in percent of the real machine's; warp mode runs without waiting
			int speed = nativeIntFunc("get_int_resource", "WarpMode", 0) != 0 ? 0
					: nativeIntFunc("get_int_resource", "Speed", 100);
			// The frame time in ms is 1000 / fps * 100 / speed, less the time the frame took. For
			// example, 50 Hz at 100% gives 20 ms and at 200% gives 10 ms. A result of zero or less
			// means no sleep.
			long wait = speed <= 0 ? 0 : (long) (100000 / (getCurrentFPS() * speed)) - (System.nanoTime() - start) / 1000000;
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		// Reached only after terminate. The callbacks are taken under the lock but run outside it,
		// after the shutdown.
		List<Runnable> callbacks;
		synchronized (lock) {
			callbacks = new ArrayList<>(terminationCallbacks);
			terminationCallbacks.clear();
		}
		// Finishes before the callbacks run and before a later constructor's join returns.
		nativeVoidFunc("machine_shutdown");
		for (Runnable r : callbacks) {
			r.run();
		}
	}

	/** Runs the task in the emulation thread, between two frames. */
	void addTask(Runnable task) {
		synchronized (lock) {
			// Tasks run first in, first out.
			tasks.add(task);
			lock.notifyAll();
		}
		// The first task starts the thread, even while paused.
		startThread();
	}

	private void startThread() {
		synchronized (lock) {
			// The thread starts at most once, and never after terminate.
			if (!started && !terminated) {
				started = true;
				thread.start();
			}
		}
	}

	@Override
	public String getEmulatorId() {
		return conf.getEmulatorId();
	}

	@Override
	public String getConfigurationId() {
		return conf.getId();
	}

	@Override
	public ControlStyles getConfiguration() {
		return conf;
	}

	@Override
	public void setEmulationUI(EmulationUi ui) {
		this.ui = ui;
	}

	@Override
	public boolean isRunning() {
		synchronized (lock) {
			// False before the first start and after terminate.
			return started && !terminated;
		}
	}

	@Override
	public double getCurrentFPS() {
		// Defaults to standard 1 when the core gives no value.
		return getEmulationFPS(nativeIntFunc("get_int_resource", "MachineVideoStandard", 1));
	}

	@Override
	public Bitmap getCurrentBitmap(int frameId) {
		synchronized (frame) {
			// Frame id 1 falls back to the main frame when there is no second monitor. The copy
			// lets the caller keep the image while the next frame is drawn.
			return (frameId == 1 && frame2 != null ? frame2 : frame).copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	@Override
	public void setPaused(boolean paused) {
		setPaused(paused, null);
	}

	@Override
	public void setPaused(boolean paused, Runnable onDone) {
		synchronized (lock) {
			this.paused = paused;
			if (onDone != null) {
				// Queued as a task, so onDone runs in the emulation thread after the tasks already
				// queued, even when pausing.
				tasks.add(onDone);
			}
			lock.notifyAll();
		}
		// Pausing without onDone doesn't start the thread.
		if (!paused || onDone != null) {
			startThread();
		}
	}

	@Override
	public boolean isPaused() {
		synchronized (lock) {
			return paused;
		}
	}

	@Override
	public void terminate(Runnable onDone) {
		boolean runNow;
		synchronized (lock) {
			// With no running thread there is nothing to run the callbacks later, so onDone runs
			// here, in the caller's thread.
			runNow = !started || terminated;
			if (!runNow && onDone != null) {
				terminationCallbacks.add(onDone);
			}
			// Also set when the thread never started, so startThread never starts it afterwards.
			terminated = true;
			lock.notifyAll();
		}
		if (instance == this) {
			instance = null;
		}
		if (runNow && onDone != null) {
			onDone.run();
		}
	}

	@Override
	public boolean createStateForNextRestart(File file) {
		return nativeIntFunc("snapshot_write", file.getAbsolutePath()) == 0;
	}

	@Override
	public boolean loadState(File file) {
		return nativeIntFunc("snapshot_read", file.getAbsolutePath()) == 0;
	}

	/** A blank image of the format chosen in ViceCreateImageActivity, made by the core and copied to uri. */
	@Override
	public FileCreationFunction getFileCreationFunction() {
		return new FileCreationFunction() {
			@Override
			public Intent createIntent(Activity activity) {
				return new Intent(activity, ViceCreateImageActivity.class);
			}

			@Override
			public boolean writeFile(ContentResolver resolver, Uri uri, Serializable createData) {
				// A createData that is not such a map, or a type that doesn't parse, ends in false
				// through the RuntimeException catch.
				Map<String, String> data = (Map<String, String>) createData;
				// A cache file named by the chosen extension; the finally deletes it after both
				// success and failure.
				File image = new File(ui.getContext().getCacheDir(), "new_image." + data.get("extension"));
				try {
					if (nativeIntFunc("create_image", image.getAbsolutePath(), Integer.parseInt(data.get("type")),
							data.get("name"), data.get("id")) != 0) {
						return false;
					}
					try (InputStream in = new FileInputStream(image); OutputStream out = resolver.openOutputStream(uri)) {
						byte[] buffer = new byte[8192];
						// Copies until read reports no more bytes.
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
					}
					return true;
				} catch (IOException | RuntimeException e) {
					return false;
				} finally {
					image.delete();
				}
			}
		};
	}

	@Override
	public QuickSettingsFetcher getQuickSettingsFetcher() {
		return null;
	}

	/** The on-screen keyboard of the machine's model: 1 the compact one, 2 the exact one. */
	@Override
	public SoftwareKeyboardFunctions getSoftwareKeyboardFunctions() {
		return new SoftwareKeyboardFunctions() {
			@Override
			public KeyInputFragment createFragment(int keyboardType) {
				// The model is read when the fragment is created, so the layout fits the model set
				// at that moment.
				int model = nativeIntFunc("get_int_resource", "Model", 0);
				Bundle args = new Bundle();
				args.putInt("layout_id", keyboardType == 2 ? getExactKeyboardLayoutId(model)
						: getCompactKeyboardLayoutId(model));
				VirtualKeyboardFragment fragment = new VirtualKeyboardFragment();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public boolean isAvailable() {
				return true;
			}
		};
	}

	@Override
	public KeyStateStore getSoftkeyFunctions() {
		return keyMatrix;
	}

	@Override
	public SoundFunctions getSoundFunctions() {
		return null;
	}

	@Override
	public JoystickConfig getJoystickFunctions() {
		return this;
	}

	/**
	 * What an opened file offers, by its kind: a disk (drives 8-11, its programs), a tape, a cartridge
	 * image (attached at once with the type it carries) or a raw cartridge (its type chosen from the
	 * machine's list), a program (started). Null when there is nothing more to choose.
	 */
	@Override
	public FileFunctions getFileFunctions() {
		return (uri, displayName) -> {
			String name = displayName != null ? displayName : String.valueOf(uri.getLastPathSegment());
			// The text after the last dot, in lower case; a name without a dot is taken whole.
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			Intent intent = new Intent(ui.getContext(), ViceFileActionActivity.class)
					.putExtra("file", uri.toString()).putExtra("title", name);
			// Disk and tape extensions are checked before isCartridge, so those files never count
			// as cartridges.
			if (Arrays.asList("d64", "d71", "d81", "d80", "d82", "g64", "x64").contains(extension)) {
				return intent.putExtra("type", 1).putExtra("imagecontent", getImageContents(uri));
			}
			if (extension.equals("tap")) {
				return intent.putExtra("type", 2);
			}
			if (extension.equals("t64")) {
				return intent.putExtra("type", 2).putExtra("imagecontent", getImageContents(uri));
			}
			if (isCartridge(uri)) {
				// Attached at once with no feedback; null means there is nothing more to choose.
				setCartridge(getCartridgeType(uri), uri, () -> { }, () -> { });
				return null;
			}
			if (extension.equals("prg")) {
				// The single entry is the name without ".prg", in upper case.
				return intent.putExtra("imagecontent", new ArrayList<>(Arrays.asList(
						new DiskEntry(name.substring(0, name.length() - 4).toUpperCase(Locale.ROOT), "PRG"))));
			}
			// Any other file goes to the raw cartridge choice if the core lists cartridges, and
			// gives null otherwise.
			if (getCartridgesIds() != null) {
				return intent.putExtra("type", 4).putExtra("cartridges", getCartridgesIds())
						.putExtra("cartridge-filters", getCartrigeFilters()).putExtra("cartridge-flags", getCartridgesFlags());
			}
			return null;
		};
	}

	/** The directory of a disk or tape image, as the core reads it: "TYPE name" a line. */
	ArrayList<DiskEntry> getImageContents(Uri uri) {
		ArrayList<DiskEntry> entries = new ArrayList<>();
		String contents = nativeStringFunc("get_image_contents", uri.toString());
		for (String line : contents != null ? contents.split("\n") : new String[0]) {
			// For example, "PRG GAME" gives type "PRG" and name "GAME"; lines of four characters
			// or fewer are skipped.
			if (line.length() > 4) {
				entries.add(new DiskEntry(line.substring(4), line.substring(0, 3)));
			}
		}
		return entries;
	}

	@Override
	public GamepadListener getGamepadFunctions() {
		return null;
	}

	@Override
	public HardwareKeyboardFunctions getHardwareKeyboardFunctions() {
		return this;
	}

	@Override
	public MachineSettingsFunction getMachineSettingsFunction() {
		return getViceMachineSettingsFunctions();
	}

	@Override
	public DualMonitorFunctions getDualMonitorFunctions() {
		// Without a second frame there is no dual-monitor entry.
		if (frame2 == null) {
			return null;
		}
		return () -> {
			Map<Integer, String> monitors = new LinkedHashMap<>();
			monitors.put(0, nativeStringFunc("get_monitor_name", 0));
			monitors.put(1, nativeStringFunc("get_monitor_name", 1));
			return monitors;
		};
	}

	@Override
	public SpeedUpFunctions getSpeedUpFunctions() {
		return new SpeedUpFunctions() {
			@Override
			public List<Integer> getSpeeds() {
				return Arrays.asList(50, 100, 200, 400);
			}

			@Override
			public void setSpeed(int speed) {
				// Resource changes go through addTask, so they happen in the emulation thread
				// between frames.
				addTask(() -> nativeVoidFunc("set_int_resource", "Speed", speed));
			}

			@Override
			public boolean isSpeedUpEnabled() {
				return nativeIntFunc("get_int_resource", "WarpMode", 0) != 0;
			}

			@Override
			public void setSpeedUpEnabled(boolean enabled) {
				addTask(() -> nativeVoidFunc("set_int_resource", "WarpMode", enabled ? 1 : 0));
			}
		};
	}

	/** The datasette's keys; a key that is down already, and eject without a tape, have no action. */
	@Override
	public TapeFunctions getTapeDeviceFunctions() {
		// State and tape are read once here, so the returned functions reflect this moment and
		// must be fetched anew to see later changes.
		int state = nativeIntFunc("get_datasette_state");
		boolean tape = !nativeStringFunc("get_attached_tape").isEmpty();
		return new TapeFunctions() {
			private Runnable control(int command) {
				// The command equal to the current state gives null, so it has no action: 0 stop,
				// 1 play, 3 rewind, 4 record.
				return state == command ? null : () -> addTask(() -> nativeVoidFunc("datasette_control", command));
			}

			@Override
			public Runnable getPlay() {
				return control(1);
			}

			@Override
			public Runnable getStop() {
				return control(0);
			}

			@Override
			public Runnable getRewind() {
				return control(3);
			}

			@Override
			public Runnable getRecord() {
				return control(4);
			}

			@Override
			public Runnable getEject() {
				return tape ? () -> addTask(() -> nativeVoidFunc("detach_tape")) : null;
			}
		};
	}

	/** A snapshot kept by the time machine: its time in ms of emulated time, its file and screen. */
	private static final class TimeMachineEntry {
		private final int index;
		private final File file;
		private final Bitmap screenshot;

		TimeMachineEntry(int index, File file, Bitmap screenshot) {
			this.index = index;
			this.file = file;
			this.screenshot = screenshot;
		}
	}

	/** Runs in the emulation thread: the oldest snapshot's file is reused for the newest. */
	private void keepSnapshot() {
		// The slot cycles through 0..9, so at most TIME_MACHINE_SIZE files are used per emulator.
		File file = new File(ui.getContext().getCacheDir(), "timemachine_" + conf.getEmulatorId() + "_"
				+ (frameCount / TIME_MACHINE_FRAMES) % TIME_MACHINE_SIZE);
		if (nativeIntFunc("snapshot_write", file.getAbsolutePath()) == 0) {
			synchronized (timeMachine) {
				// The index is emulated time in ms: frame 250 at 50 Hz gives 5000. The first
				// snapshot comes at frame 25, so no index is ever 0.
				timeMachine.add(new TimeMachineEntry((int) (frameCount * 1000 / getCurrentFPS()), file,
						getCurrentBitmap(0)));
				// Keeps only the newest TIME_MACHINE_SIZE.
				if (timeMachine.size() > TIME_MACHINE_SIZE) {
					timeMachine.removeFirst();
				}
			}
		}
	}

	/** The newest kept snapshot at or before the index, else the oldest; null before the first. */
	private TimeMachineEntry timeMachineEntry(int index) {
		synchronized (timeMachine) {
			// Entries ascend, so the last one at or before the index wins. An index before all of
			// them gives the oldest, and an empty list gives null.
			TimeMachineEntry found = timeMachine.peekFirst();
			for (TimeMachineEntry entry : timeMachine) {
				if (entry.index <= index) {
					found = entry;
				}
			}
			return found;
		}
	}

	/** Null until the first snapshot is kept. */
	@Override
	public TimeMachineFunctions getTimeMachineFunctions() {
		synchronized (timeMachine) {
			// Once filled the list never empties, so getFirst and getLast below can't fail.
			if (timeMachine.isEmpty()) {
				return null;
			}
		}
		return new TimeMachineFunctions() {
			@Override
			public int getFirstIndex() {
				synchronized (timeMachine) {
					return timeMachine.getFirst().index;
				}
			}

			@Override
			public int getLastIndex() {
				synchronized (timeMachine) {
					return timeMachine.getLast().index;
				}
			}

			@Override
			public Bitmap getScreenshot(int index) {
				return timeMachineEntry(index).screenshot;
			}

			@Override
			public void travelTo(int index) {
				File file = timeMachineEntry(index).file;
				// Read in the emulation thread, between frames.
				addTask(() -> nativeIntFunc("snapshot_read", file.getAbsolutePath()));
			}
		};
	}

	/**
	 * What a package saved from this run holds: the configuration's emulator properties, the
	 * attached images and a snapshot, named by "__snapshot__".
	 */
	@Override
	public PackState getPackCurrentStateFunctions() {
		return new PackState() {
			@Override
			public Map getEmuProperties() {
				// A copy of the presets, so adding "__snapshot__" leaves the configuration
				// unchanged.
				Map<String, String> properties = new LinkedHashMap<>(conf.getPresets());
				if (packSnapshot != null) {
					properties.put("__snapshot__", packSnapshot.getName());
				}
				return properties;
			}

			@Override
			public List<Uri> getAttachedFiles() {
				List<Uri> files = new ArrayList<>();
				for (int drive : DRIVENUMBERS) {
					String disk = nativeStringFunc("get_attached_disk", drive);
					// An empty string means the drive holds no disk.
					if (!disk.isEmpty()) {
						files.add(Uri.parse(disk));
					}
				}
				if (packSnapshot != null) {
					files.add(Uri.fromFile(packSnapshot));
				}
				return files;
			}

			@Override
			public boolean isVisible(Uri uri) {
				// The snapshot goes into the package but is not listed to the user.
				return packSnapshot == null || !uri.equals(Uri.fromFile(packSnapshot));
			}

			/** Index 0 is now, any other a time-machine snapshot. */
			@Override
			public Runnable createSnapshotRunnable(int index, ControlStyles configuration, Object extra) {
				return () -> {
					// One fixed cache file, so each snapshot overwrites the one before.
					File file = new File(ui.getContext().getCacheDir(), "snapshot.vsf");
					// Index 0 means now, since time-machine indices are never 0. An index with no
					// kept snapshot also writes the state now.
					TimeMachineEntry entry = index != 0 ? timeMachineEntry(index) : null;
					if (entry != null) {
						try {
							java.nio.file.Files.copy(entry.file.toPath(), file.toPath(),
									java.nio.file.StandardCopyOption.REPLACE_EXISTING);
						} catch (java.io.IOException e) {
							// On failure packSnapshot keeps its previous value.
							return;
						}
					} else if (nativeIntFunc("snapshot_write", file.getAbsolutePath()) != 0) {
						// On failure packSnapshot keeps its previous value.
						return;
					}
					packSnapshot = file;
				};
			}

			@Override
			public Runnable createFileRunnable(File file, ControlStyles configuration) {
				return () -> packSnapshot = file;
			}
		};
	}

	/** The flip list: the given images, or those attached in this run, for the drives there are. */
	@Override
	public FliplistFunctions getFliplistFunctions(Set<Uri> uris) {
		// Without given uris this is the live set of this run, which grows as drives attach
		// images.
		Set<Uri> images = uris != null ? uris : fliplist;
		return new FliplistFunctions() {
			@Override
			public Set<Uri> getUris() {
				return images;
			}

			@Override
			public Map<Integer, String> getLabels() {
				Map<Integer, String> labels = new LinkedHashMap<>();
				for (int drive : DRIVENUMBERS) {
					// Only drives whose type is not 0 get a label.
					if (nativeIntFunc("get_int_resource", "Drive" + drive + "Type", 0) != 0) {
						labels.put(drive, ui.getContext().getString(R.string.fliplistDrive, drive));
					}
				}
				return labels;
			}

			@Override
			public boolean accepts(Uri uri) {
				String name = String.valueOf(uri.getLastPathSegment()).toLowerCase(Locale.ROOT);
				return name.matches(".*\\.(d64|d71|d81|g64|x64)");
			}

			@Override
			public Uri getAttached(int index) {
				String disk = nativeStringFunc("get_attached_disk", index);
				return disk.isEmpty() ? null : Uri.parse(disk);
			}

			@Override
			public boolean attach(int index, Uri uri) {
				// A successful attach also adds the uri to this run's flip list.
				return setDriveImage(index, uri, false);
			}
		};
	}

	/** A hard reset; machines add their own entries to a fresh list. */
	@Override
	public ResetFunctions getResetFunctions() {
		// A new mutable list on each call, so callers may sort it or add to it.
		return () -> new ArrayList<>(Arrays.asList(new Option() {
			@Override
			public int getOrder() {
				return 0;
			}

			@Override
			public Runnable getSwitchAction() {
				// Queued, so the reset happens between frames.
				return () -> addTask(() -> nativeVoidFunc("machine_trigger_reset", 0));
			}

			@Override
			public String getName() {
				return ui.getContext().getString(R.string.reset);
			}
		}));
	}

	// hardware keyboard

	/** The keymaps (VICE_RESOURCES/&lt;machine&gt;/*.vkm) that fit the machine's model, named for the user. */
	@Override
	public List getKeyboardItems() {
		List<NamedOption> items = new ArrayList<>();
		int model = nativeIntFunc("get_int_resource", "Model", 0);
		try {
			// Read from the assets under VICE_RESOURCES/ plus the emulator id; if the listing
			// fails there are no entries.
			for (String file : ui.getContext().getAssets().list("VICE_RESOURCES/" + getEmulatorId())) {
				if (file.endsWith(".vkm") && isMatchingVirtualKeyboard(model, file)) {
					String name = getVirtualKeyboardName(file);
					items.add(new NamedOption() {
						@Override
						public String getId() {
							return file;
						}

						@Override
						public String getName() {
							return name;
						}
					});
				}
			}
		} catch (IOException e) {
			// no keymaps
		}
		return items;
	}

	@Override
	public BaseSettingsFragment getKeyboardFragment() {
		return new VirtualKeyboardFragment.KeyboardMappingFragment();
	}

	/** The keysym of a key: Enter and Tab, else the character it types, else its extended keysym. */
	private static int keysymOf(KeyEvent event) {
		// Masked to 16 bits; 0 means the key types no character.
		int unicode = event.getUnicodeChar() & 0xffff;
		return KeysymMap.getKeysymOrDefault(event.getKeyCode(),
				unicode != 0 ? unicode : KeysymMap.getExtendedKeysym(event.getKeyCode()));
	}

	@Override
	public boolean handleKeyDown(KeyEvent event) {
		int keysym = keysymOf(event);
		// Keysym 0xffffff is not sent to the core; returning false leaves the key to the rest of
		// the app.
		if (keysym == 0xffffff) {
			return false;
		}
		// The meta state is taken now and reaches the core when the task runs.
		addTask(() -> nativeVoidFunc("keyboard_keysym_pressed", keysym, event.getMetaState()));
		return true;
	}

	@Override
	public boolean handleKeyUp(KeyEvent event) {
		int keysym = keysymOf(event);
		if (keysym == 0xffffff) {
			return false;
		}
		addTask(() -> nativeVoidFunc("keyboard_keysym_released", keysym, event.getMetaState()));
		return true;
	}

	// the key matrix of the on-screen keyboard

	void keypressed(int symbolicKey, int row, int col, int shiftState) {
		addTask(() -> nativeVoidFunc("keyboard_key_pressed", row, col, shiftState));
	}

	void keyreleased(int symbolicKey, int row, int col, int shiftState) {
		addTask(() -> nativeVoidFunc("keyboard_key_released", row, col, shiftState));
	}

	void keyboardKeyClear() {
		addTask(() -> nativeVoidFunc("keyboard_key_clear"));
	}

	boolean isToggleKeyPressed(int row, int col) {
		// A key that was never set counts as not pressed.
		return Boolean.TRUE.equals(toggleKeys.get(row * 256 + col));
	}

	void setToggleKeyPressed(int row, int col, boolean pressed) {
		toggleKeys.put(row * 256 + col, pressed);
	}

	/** Whether the key swaps the keys shown (see hideKeysAfterKeypress, showKeysAfterKeypress). */
	boolean toggleKeyset(int row, int col) {
		// True when either list is non-empty; in this class both are always empty.
		return hideKeysAfterKeypress(row, col).length > 0 || showKeysAfterKeypress(row, col).length > 0;
	}

	int[] hideKeysAfterKeypress(int row, int col) {
		return new int[0];
	}

	int[] showKeysAfterKeypress(int row, int col) {
		return new int[0];
	}

	void setKeyButtons(List<?> keyButtons) {
	}

	protected boolean isMatchingKeyboardMapping(EmulationUi.SelectionEntry currentMapping, String id) {
		return id != null && id.equals(currentMapping.getId());
	}

	// media

	/** Attaches a cartridge image; ok or error runs afterwards in the emulation thread. */
	void setCartridge(int type, Uri uri, Runnable ok, Runnable error) {
		// ok or error runs in the emulation thread once the core has answered.
		addTask(() -> (nativeIntFunc("attach_cartridge", type, uri.toString()) == 0 ? ok : error).run());
	}

	boolean setDriveImage(int drive, Uri uri, boolean readonly) {
		// The core returns 0 when the disk is attached; only then does the image join the flip
		// list.
		boolean attached = nativeIntFunc("attach_disk", drive, uri.toString(), readonly ? 1 : 0) == 0;
		if (attached) {
			fliplist.add(uri);
		}
		return attached;
	}

	boolean setTapeImage(int unit, Uri uri, boolean readonly) {
		return nativeIntFunc("attach_tape", unit, uri.toString(), readonly ? 1 : 0) == 0;
	}

	void autostart(Uri uri, DiskEntry entry, Runnable ok, Runnable error) {
		// Without an entry an empty name is passed.
		addTask(() -> (nativeIntFunc("autostart", uri.toString(), entry != null ? entry.getDisplayName() : "")
				== 0 ? ok : error).run());
	}

	void disableLogging() {
		nativeVoidFunc("set_logging", 0);
	}

	void enableLogging() {
		nativeVoidFunc("set_logging", 1);
	}

	/**
	 * One instance, shared by the soft keys and the joystick-to-keyboard mapping.
	 */
	private final KeyStateStore keyMatrix = new KeyMatrix();

	/** A key of the keyboard matrix, offered by its name. */
	private static final class MatrixKey implements NamedOption, Serializable {
		private final String name;

		MatrixKey(String name) {
			this.name = name;
		}

		@Override
		public String getId() {
			return name;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * The keys of the machine's keyboard matrix by name, at the positions its on-screen keyboard
	 * uses: rows split by ";", their columns by ",", an empty name where no key sits. The C64's here.
	 */
	String getKeyMatrix() {
		return KeyMatrix.MATRIX;
	}

	/**
	 * The keys of the machine's keyboard matrix (rows of eight columns, see getKeyMatrix), pressed
	 * and released by name: for soft keys and for joysticks that simulate keystrokes.
	 */
	private final class KeyMatrix implements KeyStateStore {
		/**
		 * Eight rows of eight names, in the format getKeyMatrix describes.
		 */
		private static final String MATRIX = "DEL,RETURN,CRSR_RIGHT,F7,F1,F3,F5,CRSR_DOWN;3,W,A,4,Z,S,E,LSHIFT;"
				+ "5,R,D,6,C,F,T,X;7,Y,G,8,B,H,U,V;9,I,J,0,M,K,O,N;PLUS,P,L,MINUS,PERIOD,COLON,AT,COMMA;"
				+ "POUND,ASTERISK,SEMICOLON,HOME,RSHIFT,EQUALS,ARROW_UP,SLASH;1,ARROW_LEFT,CTRL,2,SPACE,CBM,Q,RUN_STOP";
		private final Map<String, int[]> keys = new LinkedHashMap<>();
		private String matrix;

		/** The machine's keys, read again when its matrix changes (a PET model's keyboard). */
		private synchronized Map<String, int[]> keys() {
			// Compared on each call, so a different getKeyMatrix result gives new positions. Being
			// synchronized, a rebuild and a lookup never overlap.
			String current = getKeyMatrix();
			if (!current.equals(matrix)) {
				matrix = current;
				keys.clear();
				String[] rows = matrix.split(";");
				for (int row = 0; row < rows.length; row++) {
					String[] cols = rows[row].split(",");
					for (int col = 0; col < cols.length; col++) {
						// An empty name keeps its column but gets no key; a repeated name keeps
						// its last position.
						if (!cols[col].isEmpty()) {
							keys.put(cols[col], new int[]{row, col});
						}
					}
				}
			}
			return keys;
		}

		@Override
		public List getSoftkeyIds() {
			List<NamedOption> ids = new LinkedList<>();
			for (String key : keys().keySet()) {
				ids.add(new MatrixKey(key));
			}
			return ids;
		}

		@Override
		public List<NamedOption> getSoftkeyLabels() {
			List<NamedOption> modifiers = new LinkedList<>();
			// Only the modifiers the matrix has are offered.
			for (String key : Arrays.asList("LSHIFT", "RSHIFT", "CTRL", "CBM")) {
				if (keys().containsKey(key)) {
					modifiers.add(new MatrixKey(key));
				}
			}
			return modifiers;
		}

		/** An unset (null) or unknown key presses nothing. */
		@Override
		public void pressKey(String key) {
			int[] pos = key != null ? keys().get(key) : null;
			if (pos != null) {
				// Only row and column reach the core; the symbolic key and the shift state are
				// passed as 0.
				keypressed(0, pos[0], pos[1], 0);
			}
		}

		@Override
		public void releaseKey(String key) {
			int[] pos = key != null ? keys().get(key) : null;
			if (pos != null) {
				keyreleased(0, pos[0], pos[1], 0);
			}
		}
	}

	// joysticks

	@Override
	public abstract Map getJoystickports();

	/** Keeps the port names unique by numbering repeated ones. */
	protected void fixJoystickNames(Map<Integer, String> ports) {
		Map<String, Integer> seen = new HashMap<>();
		for (Map.Entry<Integer, String> e : ports.entrySet()) {
			// For example, "Port", "Port" becomes "Port", "Port 2"; the first keeps its name.
			int n = seen.merge(e.getValue(), 1, Integer::sum);
			if (n > 1) {
				e.setValue(e.getValue() + " " + n);
			}
		}
	}

	@Override
	public boolean isExtentedJoystick(int port) {
		// Ports above 4 are the extra ones.
		return port > 4;
	}

	/** The extra ports are joysticks made of keystrokes. */
	@Override
	public boolean isSimulatingKeystrokes(int port) {
		return isExtentedJoystick(port);
	}

	/** The machine's ports take paddles and a mouse too; the extra ports, made of keystrokes, only a stick. */
	@Override
	public List getAvailableInputDevicetypes(int port) {
		return new ArrayList<>(isExtentedJoystick(port) ? Arrays.asList(DeviceType.DSTICK) : Arrays.asList(DeviceType.values()));
	}

	/** The autofire speeds offered, 1 to 5: Joystick toggles fire every 500 / speed ms. */
	@Override
	public int getAutofireFrequency(int port) {
		return 5;
	}

	@Override
	public KeyStateStore getJoystickToKeyboardMapper(Integer port) {
		return keyMatrix;
	}

	@Override
	public void setActiveInputDeviceType(int port, DeviceType deviceType) {
	}

	@Override
	public void onJoystickChanged(String id, DeviceType deviceType, int port, boolean positional, float x, float y,
								  Set buttons) {
		boolean fire = buttons != null && !buttons.isEmpty();
		if (deviceType == DeviceType.PADDLE || deviceType == DeviceType.MOUSE) {
			// paddles take the position as pot values 0..255, a mouse the movement; fire stays on the port
			int potX = Math.round((x + 1) * 127.5f);
			int potY = Math.round((y + 1) * 127.5f);
			addTask(() -> {
				if (deviceType == DeviceType.PADDLE) {
					nativeVoidFunc("paddle_set", port, potX, potY);
				} else {
					// The mouse moves up to 8 units each way per report.
					nativeVoidFunc("mouse_move", port, Math.round(x * 8), Math.round(y * 8));
				}
				nativeVoidFunc("joystick_set", port, fire ? 16 : 0);
			});
			return;
		}
		// Dead zone of half the deflection. y below -0.5 sets 1, y above 0.5 sets 2, x below -0.5
		// sets 4, x above 0.5 sets 8, and fire sets 16. For example, x -1 and y -1 with fire give
		// 21.
		int value = (y < -0.5f ? 1 : 0) | (y > 0.5f ? 2 : 0) | (x < -0.5f ? 4 : 0) | (x > 0.5f ? 8 : 0)
				| (fire ? 16 : 0);
		addTask(() -> nativeVoidFunc("joystick_set", port, value));
	}

	// hooks of the machines

	protected String getCmdLineParameterValue(String key, String value) {
		return value;
	}

	protected abstract int getCompactKeyboardLayoutId(int model);

	protected abstract int getExactKeyboardLayoutId(int model);

	protected abstract Map<Integer, Integer> getNonPalModels();

	protected abstract MachineSettingsFunctions getViceMachineSettingsFunctions();

	/** Machine settings of C64, C128 and Plus/4: the region's video standard and the given drive in unit 8. */
	protected MachineSettingsFunctions createMachineSettings(List<Integer> views, List<Integer> baseViews, String drive8Type) {
		// With no model setter, applyUseropts writes no model; the compact and normal modes are
		// "0" and "1".
		return new MachineSettingsFunctions(null, null, null, null, views, baseViews, null, "0", "1") {
			@Override
			public Map<String, String> getDefaultSettings() {
				Map<String, String> settings = new LinkedHashMap<>();
				// "2" and "1" are the NTSC and PAL values in VIDEO_MODES.
				settings.put("MachineVideoStandard", getEmulationUi().isInNtscRegion() ? "2" : "1");
				settings.put("Drive8Type", drive8Type);
				return settings;
			}
		};
	}

	protected String getVirtualKeyboardName(String fileName) {
		return fileName;
	}

	protected boolean isMatchingVirtualKeyboard(int machineId, String fileName) {
		return true;
	}

	protected boolean checkRequiredFiles() {
		return true;
	}

	/** The group (a key of getCartrigeFilters) of each cartridge the core knows; null when it knows none. */
	protected LinkedHashMap<String, Integer> getCartridgesFlags() {
		return cartridgeTable("get_cartridge_flags");
	}

	/** The type id of each cartridge the core knows; null when it knows none. */
	protected LinkedHashMap<String, Integer> getCartridgesIds() {
		return cartridgeTable("get_cartridge_id");
	}

	private LinkedHashMap<String, Integer> cartridgeTable(String function) {
		int count = nativeIntFunc("get_cartridge_count");
		LinkedHashMap<String, Integer> table = new LinkedHashMap<>();
		for (int i = 0; i < count; i++) {
			table.put(nativeStringFunc("get_cartridge_name", i), nativeIntFunc(function, i));
		}
		// Null rather than an empty table when the core knows no cartridge; getFileFunctions tests
		// for that null.
		return count > 0 ? table : null;
	}

	protected LinkedHashMap<String, Integer> getCartrigeFilters() {
		return null;
	}

	abstract int getCartridgeType(Uri uri);

	protected abstract boolean isCartridge(Uri uri);

	protected abstract double getEmulationFPS(int videoStandard);

	protected abstract boolean isInTextMode();

	/** The language name of a keymap's language code, e.g. "de" gives "German". */
	String getLanguageDisplayname(String code) {
		return new Locale(code).getDisplayLanguage();
	}

	/** Each setting of the list once per video mode from..to (indices into the modes offered). */
	static List<QuickSetting> quickSettingsWithVideoModes(EmulationUi ui, List settings, int from, int to) {
		List<QuickSetting> result = new ArrayList<>();
		List<QuickSettingBuilder> base = new ArrayList<>(settings);
		if (base.isEmpty()) {
			// With no settings there is one null base, so the result is the plain video modes.
			base.add(null);
		}
		for (QuickSettingBuilder setting : base) {
			// For example, two settings with from 0 and to 1 give four entries titled like "Title,
			// PAL". A to beyond the modes offered is cut to the last one.
			for (int i = from; i <= to && i < VIDEO_MODES.length; i++) {
				String mode = ui.getContext().getString(VIDEO_MODES[i][1]);
				QuickSettingBuilder b = new QuickSettingBuilder(setting != null ? setting.getTitle() + ", " + mode : mode);
				if (setting != null) {
					b.strings.putAll(setting.strings);
					b.ints.putAll(setting.ints);
				}
				result.add(b.putInt("MachineVideoStandard", VIDEO_MODES[i][0]));
			}
		}
		// An empty result, as when from is after to, falls back to a copy of the settings.
		return result.isEmpty() ? new ArrayList<>(settings) : result;
	}

	/** An entry of a disk image's directory. */
	static final class DiskEntry implements Serializable {
		private final String displayName;
		private final String fileType;

		DiskEntry(String displayName, String fileType) {
			this.displayName = displayName;
			this.fileType = fileType;
		}

		String getDisplayName() {
			return displayName;
		}

		String getFileType() {
			return fileType;
		}

		@Override
		public String toString() {
			return displayName;
		}
	}

	/** A quick setting built up value by value. */
	static class QuickSettingBuilder implements QuickSetting {
		private final String title;
		private final Map<String, String> strings = new LinkedHashMap<>();
		private final Map<String, Integer> ints = new LinkedHashMap<>();

		QuickSettingBuilder(String title) {
			this.title = title;
		}

		QuickSettingBuilder(Context context, int titleId) {
			this(context.getString(titleId));
		}

		QuickSettingBuilder withValue(String key, String value) {
			return putString(key, value);
		}

		QuickSettingBuilder putString(String key, String value) {
			strings.put(key, value);
			return this;
		}

		QuickSettingBuilder putInt(String key, int value) {
			ints.put(key, value);
			return this;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public Map getStrings() {
			return strings;
		}

		@Override
		public Map getPackageStrings() {
			return new LinkedHashMap();
		}

		@Override
		public Map<String, Integer> getInts() {
			return ints;
		}

		@Override
		public Map getPackageInts() {
			return new LinkedHashMap();
		}
	}

	/** Offers the video modes from..to. */
	class QuickSettings implements QuickSettingsFetcher {
		private final int from;
		private final int to;

		QuickSettings(int from, int to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public List<QuickSetting> fetch(EmulationUi ui, Map<String, String> presets, String hash) {
			return quickSettingsWithVideoModes(ui, new ArrayList(), from, to);
		}
	}

	/**
	 * The machine settings: which setting sections a screen shows, and writing the user's options
	 * into the core's resources.
	 */
	class MachineSettingsFunctions implements MachineSettingsFunction {
		private final String modelSetter;
		private final String modelGetter;
		private final List palSettings;
		private final List ntscSettings;
		private final List settings;
		private final List fixedModelSettings;
		private final Map cmdLineOptions;
		private final String compactMode;
		private final String normalMode;

		MachineSettingsFunctions(String modelSetter, String modelGetter, List palSettings, List ntscSettings,
								 List settings, List fixedModelSettings, Map cmdLineOptions, String compactMode,
								 String normalMode) {
			this.modelSetter = modelSetter;
			this.modelGetter = modelGetter;
			this.palSettings = palSettings;
			this.ntscSettings = ntscSettings;
			this.settings = settings;
			this.fixedModelSettings = fixedModelSettings;
			this.cmdLineOptions = cmdLineOptions;
			this.compactMode = compactMode;
			this.normalMode = normalMode;
		}

		/** The core's resource values the machine starts with. */
		public Map<String, String> getDefaultSettings() {
			return new LinkedHashMap<>();
		}

		@Override
		public List getMachineSettings(boolean modelFixed) {
			List list = modelFixed ? fixedModelSettings : settings;
			// A null list gives an empty one.
			return list != null ? list : new ArrayList();
		}

		/** Writes each setting (the user's value, else the default) into the core, then runs onApplied. */
		@Override
		public void applyUseropts(Useropts useropts, Runnable onApplied) {
			// Starts from the defaults, with the user's value winning. Then every user key is
			// added: strings, integers, then booleans ("1"/"0"), so a later type overrides an
			// earlier one for the same key.
			Map<String, String> values = new LinkedHashMap<>(getDefaultSettings());
			for (String key : new ArrayList<>(values.keySet())) {
				values.put(key, useropts.getStringValue(key, values.get(key)));
			}
			for (String key : useropts.getStringKeys()) {
				values.put(key, useropts.getStringValue(key, null));
			}
			for (String key : useropts.getIntegerKeys()) {
				values.put(key, String.valueOf(useropts.getIntegerValue(key, 0)));
			}
			for (String key : useropts.getBooleanKeys()) {
				values.put(key, useropts.getBooleanValue(key, false) ? "1" : "0");
			}
			// The values are gathered now, in the caller's thread, and written in the emulation
			// thread between frames.
			addTask(() -> {
				for (Map.Entry<String, String> e : values.entrySet()) {
					// A null value is not written.
					if (e.getValue() != null) {
						nativeVoidFunc("set_resource", e.getKey(), e.getValue());
					}
				}
				// The model goes through the machine's setter after the resources; onApplied runs
				// last, in the emulation thread.
				if (modelSetter != null && values.get("Model") != null) {
					nativeVoidFunc(modelSetter, values.get("Model"));
				}
				if (onApplied != null) {
					onApplied.run();
				}
			});
		}
	}
}
