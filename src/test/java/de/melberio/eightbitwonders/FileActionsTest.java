/*
 * Robolectric tests that open files in a running C64 or VIC-20 and check what the emulator core
 * then reports as attached. Each test starts a machine from the launcher and waits until its
 * emulation runs. It then drives the UI through the static helpers: menu opens the main menu and
 * taps an entry, pick answers the file request that follows, and open chains the two and builds
 * the file action screen from the intent the machine starts next. Results are read back through
 * ViceCore queries, polled with waitFor until they hold. tearDown clears EmulatorRegistry after
 * every test.
 */
package de.melberio.eightbitwonders;

import static de.melberio.eightbitwonders.EmulationActivityTest.findText;
import static de.melberio.eightbitwonders.EmulationActivityTest.startFromLauncher;
import static de.melberio.eightbitwonders.EmulationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import de.melberio.eightbitwonders.vice.ViceCore;
import de.melberio.eightbitwonders.vice.ViceCreateImageActivity;
import de.melberio.eightbitwonders.vice.ViceFileActionActivity;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
	/**
	 * Each test gets a fresh folder for the files it writes, deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	/** Answers the screen's pending request with the file, as the picker would. */
	static void pick(Activity activity, Uri file) {
		// Takes the oldest start-for-result request not yet read, so callers must drain earlier
		// ones first (see open). The result goes back with RESULT_OK and the file URI as its data.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
	}

	/** Taps the entry of the main menu (the Menu key opens it). */
	static void menu(EmulationActivity activity, String entry) {
		// A full down-and-up pair of the Menu key is sent, then the main looper is idled so the
		// menu's views exist before they are searched.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idle();
		// findText may land on a label inside a row, so the loop climbs parents until it reaches a
		// view with a click listener, the tappable row; the entry must have such an ancestor.
		View view = findText(activity.getWindow().getDecorView(), entry);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Idling again lets the work posted by the click run before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the file in the running machine and shows the screen that offers what to do with it. */
	static Activity open(EmulationActivity activity, File file) throws InterruptedException {
		// Drains the requests the activity started earlier, so the one pick answers is the file
		// request made by "Open a file".
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// what the screen started before
		}
		menu(activity, "Open a file");
		pick(activity, Uri.fromFile(file));
		// A one-element array lets the lambda store the intent; once set, it is kept even if later
		// polls find nothing.
		Intent[] next = new Intent[1];
		waitFor(() -> {
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			if (started != null) {
				next[0] = started.intent;
			}
			return next[0] != null;
		});
		// Builds the action screen from the machine's intent, as the system would, and takes it
		// through setup to a resumed state.
		return Robolectric.buildActivity(ViceFileActionActivity.class, next[0]).setup().get();
	}

	static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Measures and lays out the whole window at a fixed 720 by 1280 pixels so list and spinner
		// views get sizes and create their item views; idling then runs what the layout posted.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A D64 whose directory holds one program, HELLO. */
	File disk() throws IOException {
		// The image is 174848 zero bytes; only the bytes set below, from offset 0x16600, differ.
		byte[] image = new byte[174848];
		int dir = 0x16600;
		image[dir + 1] = (byte) 0xff;
		image[dir + 2] = (byte) 0x82;
		// The 16 name bytes from dir + 5 are first padded with 0xa0, then the first five are
		// overwritten, so the name is HELLO followed by eleven pad bytes.
		Arrays.fill(image, dir + 5, dir + 21, (byte) 0xa0);
		System.arraycopy("HELLO".getBytes(StandardCharsets.US_ASCII), 0, image, dir + 5, 5);
		File file = folder.newFile("games.d64");
		Files.write(file.toPath(), image);
		return file;
	}

	@Test
	public void aDiskAttachesToItsDriveReadOnlyAndItsListingAutostarts() throws Exception {
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());
		File disk = disk();
		// a default locale with other digits than ASCII ones (Arabic in Egypt)
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		Activity actions;
		try {
			actions = open(activity, disk);
		} finally {
			// Restored in finally so the changed locale does not stay in effect for the rest of
			// the test or for later tests, even if open throws.
			Locale.setDefault(locale);
		}
		((CheckBox) actions.findViewById(R.id.readonlyCheckbox)).setChecked(true);
		// Read-only is ticked before drive 8 is tapped, because the tap attaches; the core then
		// reports 1 for read-only on drive 8.
		findText(actions.getWindow().getDecorView(), "8").performClick();
		// Passes once the core reports the disk's URI on drive 8 and the action screen is
		// finishing.
		waitFor(() -> Uri.fromFile(disk).toString().equals(ViceCore.attached("get_attached_disk", 8)) && actions.isFinishing());
		assertEquals(1, ViceCore.readOnly(8));

		// Opening the same disk again shows its directory listing, with HELLO from disk() as the
		// first entry.
		Activity again = open(activity, disk);
		ListView listing = again.findViewById(R.id.imageContentList);
		assertEquals("HELLO", listing.getAdapter().getItem(0).toString());
		// Tapping the entry autostarts it: the core then reports HELLO as the autostart entry and
		// the disk as the autostart image.
		listing.performItemClick(listing.getAdapter().getView(0, null, listing), 0, 0);
		waitFor(() -> "HELLO".equals(ViceCore.attached("get_autostart_entry", 0)) && again.isFinishing());
		assertEquals(Uri.fromFile(disk).toString(), ViceCore.attached("get_autostart", 0));
	}

	@Test
	public void aTapeAttachesAndARawCartridgeAttachesAsTheTypeChosenFromItsGroup() throws Exception {
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());
		File tape = folder.newFile("demo.tap");
		Files.write(tape.toPath(), "C64-TAPE-RAW".getBytes(StandardCharsets.US_ASCII));
		Activity tapeActions = open(activity, tape);
		findText(tapeActions.getWindow().getDecorView(), "Attach tape").performClick();
		waitFor(() -> Uri.fromFile(tape).toString().equals(ViceCore.attached("get_attached_tape", 0)) && tapeActions.isFinishing());

		// A headerless file of 8192 zero bytes opens the cartridge screen, where a type has to be
		// chosen.
		File cartridge = folder.newFile("game.bin");
		Files.write(cartridge.toPath(), new byte[8192]);
		Activity cartridgeActions = open(activity, cartridge);
		Spinner groups = cartridgeActions.findViewById(R.id.cartridgeFilterSpinner);
		// Layout runs before and after the selection: the spinner and list need sizes, and the
		// second pass builds the rows of the filtered list.
		layout(cartridgeActions);
		groups.setSelection(2, false); // All, Freezer, Game, Utility
		layout(cartridgeActions);
		ListView games = cartridgeActions.findViewById(R.id.cartridgeList);
		// With the Game group picked the list holds two types, the second being Ocean; tapping it
		// makes the core report cartridge type 5 with this file attached.
		assertEquals(2, games.getAdapter().getCount());
		TextView ocean = (TextView) games.getAdapter().getView(1, null, games);
		assertEquals("Ocean", ocean.getText().toString());
		games.performItemClick(ocean, 1, 1);
		waitFor(() -> ViceCore.cartridgeType() == 5 && cartridgeActions.isFinishing());
		assertEquals(Uri.fromFile(cartridge).toString(), ViceCore.attached("get_attached_cartridge", 0));

		// a CRT file names its own type: it attaches without a screen, and the machine runs on
		File crt = folder.newFile("magic.crt");
		byte[] header = new byte[0x40];
		System.arraycopy("C64 CARTRIDGE   ".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 16);
		Files.write(crt.toPath(), header);
		// Drains earlier requests, as open does, so pick answers the new file request.
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// what the screen started before
		}
		menu(activity, "Open a file");
		pick(activity, Uri.fromFile(crt));
		// No action screen is built here; the wait passes once the cartridge is attached and the
		// emulation is not paused.
		waitFor(() -> Uri.fromFile(crt).toString().equals(ViceCore.attached("get_attached_cartridge", 0))
				&& !activity.getViewModel().getEmulation().isPaused());
	}

	@Test
	public void aVic20CartridgeSavedAsPrgAttachesAsACartridgeAProgramIsOfferedToStart() throws Exception {
		EmulationActivity activity = startFromLauncher("VIC-20").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());
		File cartridge = folder.newFile("game.prg");
		// 4098 zero bytes with a .prg name attach straight away as a cartridge, with no action
		// screen.
		Files.write(cartridge.toPath(), new byte[4098]);
		menu(activity, "Open a file");
		pick(activity, Uri.fromFile(cartridge));
		waitFor(() -> Uri.fromFile(cartridge).toString().equals(ViceCore.attached("get_attached_cartridge", 0)));
		assertEquals(0x8000, ViceCore.cartridgeType()); // the type detected from the image

		// A 100-byte .prg instead opens the action screen, whose listing shows HELLO.
		File program = folder.newFile("hello.prg");
		Files.write(program.toPath(), new byte[100]);
		ListView listing = open(activity, program).findViewById(R.id.imageContentList);
		assertEquals("HELLO", listing.getAdapter().getItem(0).toString());
	}

	@Test
	public void aNewDiskImageIsWrittenWhereTheUserSavesItAndAttached() throws Exception {
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// what the screen started before
		}
		menu(activity, "Create disk image");
		// After the drain, the create request is the only one pending.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Activity create = Robolectric.buildActivity(ViceCreateImageActivity.class, request.intent).setup().get();
		((EditText) create.findViewById(R.id.image_name)).setText("WORK");
		((EditText) create.findViewById(R.id.image_id)).setText("01");
		// Create finishes the screen; its result intent is handed back to the machine by hand,
		// since the screen was built outside the request.
		create.findViewById(R.id.button_create).performClick();
		assertTrue(create.isFinishing());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());

		// The machine then asks where to save: the request wraps an ACTION_CREATE_DOCUMENT intent
		// in EXTRA_INTENT, titled with the chosen name plus .d64.
		ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
		Intent document = save.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, document.getAction());
		assertEquals("WORK.d64", document.getStringExtra(Intent.EXTRA_TITLE));
		File image = new File(folder.getRoot(), "WORK.d64");
		// Answering with a file in the temporary folder makes the machine write the image there.
		shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

		Intent[] next = new Intent[1];
		// Polls for the file action screen the machine starts once the image is written; the
		// ternary keeps an intent already found.
		waitFor(() -> {
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			next[0] = started != null ? started.intent : next[0];
			return next[0] != null;
		});
		// The written image has the same 174848-byte size that disk() builds, and its four bytes
		// at offset 0x16590 read WORK, the name typed above.
		byte[] written = Files.readAllBytes(image.toPath());
		assertEquals(174848, written.length);
		assertEquals("WORK", new String(written, 0x16590, 4, StandardCharsets.US_ASCII));
		Activity actions = Robolectric.buildActivity(ViceFileActionActivity.class, next[0]).setup().get();
		// Tapping 8 attaches the new image to drive 8.
		findText(actions.getWindow().getDecorView(), "8").performClick();
		waitFor(() -> Uri.fromFile(image).toString().equals(ViceCore.attached("get_attached_disk", 8)));
	}
}
