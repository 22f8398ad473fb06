/*
 * Tests how launcher packages get their files before an emulation starts: asset packages, user
 * packages whose manifest lists files to fetch over HTTP, machine manifests with a fallback, and
 * packages saved from a running machine. A local `HttpServer` serves the files and counts
 * requests. `remotePackage` writes a package folder. `tapAndStart` clicks a tile, waits until the
 * launcher starts `EmulationActivity`, and builds that activity from the intent. Checks read the
 * autostart file from `ViceCore`, files on disk, toasts and error dialogs; `tearDown` clears the
 * registry and stops the server.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.melberio.eightbitwonders.vice.ViceCore;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
	/**
	 * The bytes served as game.prg, compared byte for byte and through their MD5 after download.
	 */
	private static final byte[] PROGRAM = {1, 8, 0, 0, 0, 0};
	private HttpServer server;
	/**
	 * Counts every request served, so a second start can be shown to fetch nothing.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@After
	public void tearDown() {
		EmulatorRegistry.clear();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the files on 127.0.0.1 and answers its base URL. */
	private String serve(Map<String, byte[]> files) throws IOException {
		// Port 0 lets the system pick a free port, which is read back for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Cutting the leading slash turns /game.prg into game.prg. An unknown name gets a 404
			// with length -1, which sends no body.
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	static String md5(byte[] data) throws Exception {
		// The digest is read as a positive `BigInteger` and printed as 32 hex digits, zero-padded
		// so that leading zero bytes are kept.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	static String manifest(String name, String hash, String url) {
		// The YAML lists one required file with one download of the given hash and URL. Its
		// header, files: plus a newline, is 7 characters, and callers cut it with `substring(7)`
		// to append more entries.
		return "files:\n  - name: " + name + "\n    required: true\n    downloads:\n      - hash: " + hash
				+ "\n        parts: [\"" + url + "\"]\n";
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A user package of the C64 that autostarts game.prg, which its manifest downloads. */
	static File remotePackage(String id, String name, String manifest) throws IOException {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "packages/user/" + id);
		// Each package holds properties, an empty screenshot, emu_properties naming the autostart
		// file, and the download manifest.
		write(new File(dir, "properties"), "emulation=C64\nid=" + id + "\nname=" + name + "\nimage=screenshot.png\n");
		write(new File(dir, "screenshot.png"), "");
		write(new File(dir, "emu_properties"), "__autostart_file__=game.prg\n");
		write(new File(dir, "additional_downloads.yml"), manifest);
		return dir;
	}

	/** Taps the tile and waits for the screen it starts (after its downloads). */
	static EmulationActivity tapAndStart(MainActivity launcher, String title) throws InterruptedException {
		LauncherTest.tile(launcher, title).performClick();
		// The launcher starts the screen only after the downloads, so the test first peeks for the
		// intent and then takes it. Robolectric does not launch the activity, so it is built here
		// from that intent.
		EmulationActivityTest.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(EmulationActivity.class, started).setup().get();
	}

	static String errorMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Null while no dialog is showing, which lets callers poll until the error dialog opens.
		return dialog != null && dialog.isShowing()
				? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
	}

	@Test
	public void assetPackageStartsWithItsFileAttached() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		EmulationActivity activity = tapAndStart(launcher, "Hello");
		assertEquals("Hello", activity.getViewModel().getConfiguration().getName());
		// The autostart URI points at a file named hello.prg whose bytes must equal the shipped
		// asset.
		File program = new File(Uri.parse(ViceCore.string("get_autostart")).getPath());
		assertEquals("hello.prg", program.getName());
		assertArrayEquals(launcher.getAssets().open("packages/hello/hello.prg").readAllBytes(), Files.readAllBytes(program.toPath()));
	}

	@Test
	public void remotePackageDownloadsChecksCachesThenStarts() throws Exception {
		String base = serve(Map.of("game.prg", PROGRAM));
		File dir = remotePackage("remote", "Remote game", manifest("game.prg", md5(PROGRAM), base + "game.prg"));
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

		tapAndStart(launcher, "Remote game");
		assertEquals(Uri.fromFile(new File(dir, "game.prg")).toString(), ViceCore.string("get_autostart"));
		assertArrayEquals(PROGRAM, Files.readAllBytes(new File(dir, "game.prg").toPath()));
		// A game.prg__md5__ file beside the download records the hash that was checked.
		assertEquals(md5(PROGRAM), Files.readString(new File(dir, "game.prg__md5__").toPath()));

		// the checked file is kept: the next start fetches nothing
		int fetched = requests.get();
		tapAndStart(launcher, "Remote game");
		assertEquals(fetched, requests.get());
	}

	@Test
	public void wrongHashOrUnreachableHostShowsTheFailedDownload() throws Exception {
		String base = serve(Map.of("game.prg", PROGRAM));
		String closed;
		// Closing the socket on leaving the block frees its port, so the URL points where a
		// connection is expected to fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = "http://127.0.0.1:" + socket.getLocalPort() + "/game.prg";
		}
		// A hash the test expects not to match the served bytes.
		String wrongHash = "0123456789abcdef0123456789abcdef";
		remotePackage("wrong", "Wrong hash", manifest("game.prg", wrongHash, base + "game.prg"));
		remotePackage("gone", "Host gone", manifest("game.prg", md5(PROGRAM), closed));
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

		String[][] cases = {{"Wrong hash", "wrong/game.prg", wrongHash}, {"Host gone", "gone/game.prg", md5(PROGRAM)}};
		for (String[] c : cases) {
			LauncherTest.tile(launcher, c[0]).performClick();
			EmulationActivityTest.waitFor(() -> errorMessage() != null);
			// Both failures give the same message, with the path inside packages/user and the
			// expected hash.
			assertEquals(c[1] + " could not be downloaded or does not match its checksum (MD5 " + c[2] + ").", errorMessage());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// After the dialog's OK, no screen may have been started.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(launcher).getNextStartedActivity());
		}
	}

	static byte[] zip(String name, byte[] data) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(data);
		}
		return bytes.toByteArray();
	}

	@Test
	public void machineResourceManifestDownloadsEachFileOrItsFallbackAndReportsCompletion() throws Exception {
		byte[] kernal = {1, 2, 3};
		// roms.zip is served zipped, and its entry basic must end up unpacked. The URL given for
		// chargen ends in /missing, which the server answers with a 404.
		byte[] roms = zip("basic", new byte[]{4, 5});
		byte[] chargen = {6};
		String base = serve(Map.of("kernal", kernal, "roms.zip", roms));
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "additional_downloads");
		cache.mkdirs();
		// The server does not serve fallback.zip, so chargen can only come from this copy in the
		// download cache.
		Files.write(new File(cache, "fallback.zip").toPath(), zip("chargen", chargen));
		// the PET's manifest, with entries, laid over the shipped one (which has none)
		String yml = "fallback-url: " + base + "fallback.zip\n" + manifest("kernal", md5(kernal), base + "kernal")
				+ manifest("roms.zip", md5(roms), base + "roms.zip").substring(7)
				+ manifest("chargen", md5(chargen), base + "missing").substring(7);
		// The second and third manifests lose their files: header, so all three entries form one
		// list. The YAML goes into a zip at the PET's asset path, and that zip is added to the
		// launcher's `AssetManager` by reflection.
		File overlay = File.createTempFile("overlay", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(overlay))) {
			zip.putNextEntry(new ZipEntry("assets/VICE_RESOURCES/PET/additional_downloads.yml"));
			zip.write(yml.getBytes(StandardCharsets.UTF_8));
		}
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(launcher.getResources().getAssets(), overlay.getPath());
		LauncherTest.tile(launcher, "PET").performClick();
		EmulationActivityTest.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		// A toast reports completion. kernal is stored as served, basic is unpacked from roms.zip,
		// and chargen comes from the fallback.
		assertEquals("Machine files downloaded", ShadowToast.getTextOfLatestToast());
		File dir = new File(cache, "VICE_RESOURCES/PET");
		assertArrayEquals(kernal, Files.readAllBytes(new File(dir, "kernal").toPath()));
		assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(dir, "basic").toPath()));
		assertArrayEquals(chargen, Files.readAllBytes(new File(dir, "chargen").toPath()));
	}

	@Test
	public void savedUserPackageIsListedStartsAndIsRemovedWithItsFilesAndOptions() throws Exception {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		emulation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
		EmulationActivityTest.waitFor(() -> ViceCore.peek(0xc6) == 1);
		// H is pressed first, so the saved state holds the key in memory.
		EmulationPackages.saveSnapshot(emulation, "My game", 0);
		File dir = new File(emulation.getFilesDir(), "packages/user").listFiles()[0];

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapAndStart(launcher, "My game");
		// the machine starts from the saved state: the key is in its keyboard buffer again
		EmulationActivityTest.waitFor(() -> ViceCore.peek(0xc6) == 1);
		assertEquals('H', ViceCore.peek(0x277));
		// The package's options live in shared preferences named after the package folder, and
		// removing the package must empty them.
		SharedPreferences options = launcher.getSharedPreferences(launcher.getPackageName() + ".emu_C64.conf_" + dir.getName(), 0);
		assertFalse(options.getAll().isEmpty());

		// A long click asks to remove the package. Confirming deletes its folder and options and
		// drops its tile.
		LauncherTest.tile(launcher, "My game").performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dir.exists());
		assertTrue(options.getAll().isEmpty());
		assertThrows(AssertionError.class, () -> LauncherTest.tile(launcher, "My game"));
	}
}
