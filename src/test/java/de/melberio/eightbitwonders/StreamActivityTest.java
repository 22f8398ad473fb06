/*
 * Tests the library screen, which shows library pages in a WebView and turns a title into a saved
 * package or a streamed start. A local HTTP server serves the title's files and records each
 * requested path. callback calls the page's script interface by reflection as the page would, and
 * await polls while idling the main looper. A title is saved in a package folder named by the hash
 * of its page address, or streamed into a cache folder named by an underscore and a hash, and
 * startsWith checks that the core gets the fetched file from there.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import androidx.appcompat.app.AlertDialog;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.melberio.eightbitwonders.vice.ViceCore;

@RunWith(RobolectricTestRunner.class)
public class StreamActivityTest {
	static final String C64 = "https://archive.org/details/softwarelibrary_c64";
	static final String PAGE = "https://archive.org/details/tiny_game";
	static final byte[] PRG = {1, 8, 0, 0};
	static final byte[] DISK = {18, 1};
	static final byte[] CART = {0, -96};
	/**
	 * THUMB and ZIP are filled by startServer, so they are set only after a server has been
	 * started.
	 */
	static byte[] THUMB;
	static byte[] ZIP;
	/**
	 * Written from the server's handler thread and read by the test thread, hence a copy-on-write
	 * list whose reads need no locking. It is static, so startServer clears it.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;
	/**
	 * Holds the server's port, which each start picks anew.
	 */
	static String base;

	@Before
	public void serve() throws Exception {
		server = startServer();
	}

	/** Serves the titles' files from this machine: a program, a disk, a PET's vice.conf, a zip with a cartridge, a thumbnail. */
	static HttpServer startServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 1 by 1 PNG becomes the thumbnail, so the saved screenshot can be compared byte for
		// byte.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		THUMB = png.toByteArray();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("game.a0"));
			out.write(CART);
		}
		ZIP = zip.toByteArray();
		// Port 0 lets the system pick a free port; backlog 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			// The body is chosen by the path's ending: program, disk, zip and conf paths get their
			// own bytes, and any other path, the thumbnail among them, gets the PNG.
			byte[] body = path.endsWith(".prg") ? PRG : path.endsWith(".d64") ? DISK : path.endsWith(".zip") ? ZIP
					: path.endsWith(".conf") ? "Model=8032\n".getBytes(StandardCharsets.UTF_8) : THUMB;
			// The length is known in advance, so the response is sent with a fixed Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Cleared after start so paths recorded by an earlier test do not count.
		requests.clear();
		return server;
	}

	@After
	public void stop() {
		EmulatorRegistry.clear();
		// Stops at once, with no delay for open exchanges.
		server.stop(0);
	}

	/** The JSON the properties script hands over for the title at PAGE. */
	static String description() throws Exception {
		// __assets__ lists one file per line, each as its name, a tab and the address it is
		// fetched from; the thumbnail line brings the screenshot.
		return new JSONObject().put("__title__", "Tiny").put("__url__", PAGE).put("Emulator", "vice-resid")
				.put("Emulator_start", "game.prg")
				.put("__assets__", "game.prg\t" + base + "/game.prg\n__ia_thumb.jpg\t" + base + "/thumb.jpg").toString();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1500 rounds of 20 ms, about 30 seconds. Each round idles the main looper so posted
		// callbacks can run, and the final assert fails once the time is up.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Starts the emulation the screen launched; asserts the core gets the title's file from folder, as fetched. */
	static void startsWith(Activity screen, String function, int unit, File folder, String name, byte[] bytes) throws Exception {
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// The started intent is taken out of the queue and built into the emulation screen, which
		// hands the file to the core.
		Robolectric.buildActivity(EmulationActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
		File file = new File(folder, name);
		// The core reports the attached file as a file URI; the unit is 8 for the disk and 0 for
		// the other calls here.
		await(() -> Uri.fromFile(file).toString().equals(ViceCore.attached(function, unit)));
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
	}

	/** Calls the page's callback object as the page script does. */
	static void callback(Activity screen, String method, Object... args) throws Exception {
		Object callback = shadowOf((WebView) screen.findViewById(R.id.webview)).getJavascriptInterface("callback");
		// Every public method with this name is invoked with the same arguments. setAccessible
		// lets reflection call the method even if the interface's class is not public.
		for (Method m : callback.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(callback, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the library's tile on the launcher; returns its screen once the start page is requested. */
	static StreamActivity openLibrary(MainActivity launcher, String tile) throws Exception {
		LauncherTest.tile(launcher, tile).performClick();
		StreamActivity screen = Robolectric.buildActivity(StreamActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		WebView webView = screen.findViewById(R.id.webview);
		// Runs the page-loaded callbacks, then waits until the screen has loaded its start page.
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		// Pushing the loaded address gives the history an entry, so later back navigation has
		// something before the title page.
		shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
		return screen;
	}

	/** Follows a link to the title's page; the page's check script finds an emulator there. */
	static void openTitle(StreamActivity screen) throws Exception {
		WebView webView = screen.findViewById(R.id.webview);
		shadowOf(webView).pushEntryToHistory(PAGE);
		webView.loadUrl(PAGE);
		shadowOf(Looper.getMainLooper()).idle();
		// Answers as the check script would on a page that holds an emulator.
		callback(screen, "containsEmulation", true);
	}

	@Test
	public void libraryTileOpensItsPageWithNavigation() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		StreamActivity screen = openLibrary(launcher, "C64 Software Library");
		WebView webView = screen.findViewById(R.id.webview);
		assertEquals(C64, shadowOf(webView).getLastLoadedUrl());
		assertEquals("C64 Software Library", screen.getTitle().toString());
		callback(screen, "containsEmulation", false); // the check script's answer for the start page
		// With no emulator found on the start page, no loading fragment is left behind.
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOADING_PAGE"));

		openTitle(screen);
		View back = screen.findViewById(R.id.back_button);
		assertTrue(back.isEnabled());
		back.performClick();
		// The back button is expected to call the WebView's goBack exactly once.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		// The VIC-20 list page asks before it leaves for the collection's details page ...
		StreamActivity vic20 = Robolectric.buildActivity(StreamActivity.class,
				new Intent(launcher, StreamActivity.class).putExtra("url", "https://archive.org/download/vic20_202209/vic20.rar/")).setup().get();
		WebView vicView = vic20.findViewById(R.id.webview);
		String details = "https://archive.org/details/vic20_202209";
		WebResourceRequest request = new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(details); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
		// The request form of the link check returns true, so the WebView does not load the link
		// on its own, and a question is shown. The positive answer then loads the details page in
		// the same WebView.
		assertTrue(shadowOf(vicView).getWebViewClient().shouldOverrideUrlLoading(vicView, request));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(details, shadowOf(vicView).getLastLoadedUrl());
		// ... and a WebView that asks by address alone hands the link to an outside app.
		assertTrue(shadowOf(vicView).getWebViewClient().shouldOverrideUrlLoading(vicView, details));
		Intent outside = shadowOf(vic20).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(details, outside.getDataString());
	}

	@Test
	public void savedTitleIsStoredAndShownOnTheLauncher() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		StreamActivity screen = openLibrary(launcher, "C64 Software Library");
		openTitle(screen);
		screen.findViewById(R.id.add_button).performClick();
		// The save button makes the page script gather the description, tagged 'save', and the
		// test answers in the page's place.
		assertTrue(shadowOf((WebView) screen.findViewById(R.id.webview)).getLastEvaluatedJavascript().contains("'save'"));
		callback(screen, "setEmulationDescription", "save", description());

		File saved = new File(screen.getFilesDir(), "packages/streams/" + BaseActivity.hashHex(PAGE.getBytes(StandardCharsets.UTF_8)));
		// The toast marks the end of the save, so the folder's contents are read only after it
		// appears.
		await(() -> "Tiny saved".equals(ShadowToast.getTextOfLatestToast()));
		Properties properties = new Properties();
		properties.load(Files.newInputStream(new File(saved, "properties").toPath()));
		assertEquals(PAGE, properties.getProperty("url"));
		assertTrue(Files.readString(new File(saved, "assets").toPath()).contains("/game.prg"));
		assertArrayEquals(THUMB, Files.readAllBytes(new File(saved, "screenshot.png").toPath()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.remove_button).getVisibility());
		// tile fails with an AssertionError when no tile has that text, so this call checks that
		// the saved title shows.
		LauncherTest.tile(launcher, "Tiny");

		// after a restart its tile starts it from its package folder
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		LauncherTest.tile(restarted, "Tiny").performClick();
		startsWith(restarted, "get_autostart", 0, saved, "game.prg", PRG);
	}

	@Test
	public void streamedTitleStartsTheEmulationWithoutSaving() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		StreamActivity screen = openLibrary(launcher, "C64 Software Library");
		openTitle(screen);
		screen.findViewById(R.id.emulator_button).performClick();
		assertTrue(shadowOf((WebView) screen.findViewById(R.id.webview)).getLastEvaluatedJavascript().contains("'stream'"));
		callback(screen, "setEmulationDescription", "stream", description());

		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent start = shadowOf(screen).peekNextStartedActivity();
		assertEquals(EmulationActivity.class.getName(), start.getComponent().getClassName());
		ControlStyles configuration = (ControlStyles) start.getSerializableExtra("CONFIGURATION");
		assertEquals("Tiny", configuration.getName());
		// A streamed title has no package folder, and its file was fetched from the server.
		assertNull(configuration.getDirectory());
		assertTrue(requests.contains("/game.prg"));
		startsWith(screen, "get_autostart", 0, new File(screen.getCacheDir(), "streams/_" + BaseActivity.hashHex(PAGE.getBytes(StandardCharsets.UTF_8))), "game.prg", PRG);
		// Nothing was written under the saved packages.
		assertFalse(new File(screen.getFilesDir(), "packages/streams").exists());
	}

	@Test
	public void streamedDiskTitleStartsWithItAttached() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		StreamActivity pet = openLibrary(launcher, "PET Software Library");
		openTitle(pet);
		pet.findViewById(R.id.emulator_button).performClick();
		callback(pet, "setEmulationDescription", "stream", new JSONObject().put("__title__", "Tiny PET").put("__url__", PAGE)
				.put("Emulator", "vice-pet").put("Emulator_start", "game.d64")
				.put("__assets__", "game.d64\t" + base + "/game.d64\nvice.conf\t" + base + "/vice.conf").toString());
		File folder = new File(pet.getCacheDir(), "streams/_" + BaseActivity.hashHex(PAGE.getBytes(StandardCharsets.UTF_8)));
		// The disk goes to drive unit 8 and is also the autostart image.
		startsWith(pet, "get_attached_disk", 8, folder, "game.d64", DISK);
		assertEquals(Uri.fromFile(new File(folder, "game.d64")).toString(), ViceCore.string("get_autostart"));
	}

	@Test
	public void streamedCartridgeTitleStartsWithItAttachedAndItsSysTyped() throws Exception {
		// a VIC-20 list entry: its zip holds a cartridge
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		StreamActivity vic20 = openLibrary(launcher, "VIC-20 Community Software");
		WebView list = vic20.findViewById(R.id.webview);
		// Reloading the last address makes the shadow WebView run the load callbacks the list page
		// needs.
		list.loadUrl(shadowOf(list).getLastLoadedUrl()); // the list page's load callbacks, as a WebView runs them
		shadowOf(Looper.getMainLooper()).idle();
		String zip = base + "/game%20(SYS%204096).zip";
		// The list page's description has only the zip address and an empty image address. The
		// folder is named by the hash of the zip address, not of the page.
		callback(vic20, "setEmulationDescription", "stream", new JSONObject().put("zipurl", zip).put("imageurl", "").toString());
		startsWith(vic20, "get_attached_cartridge", 0, new File(vic20.getCacheDir(), "streams/_" + BaseActivity.hashHex(zip.getBytes(StandardCharsets.UTF_8))), "game.a0", CART);
		// its name's SYS is typed with RETURN
		assertEquals(9, ViceCore.peek(0xC6));
		// Nine characters are read from 0x277 to 0x27F, matching the count expected at 0xC6 just
		// before. The SYS address comes from the zip's name once %20 is decoded to a space.
		assertEquals("SYS 4096\r", new String(new char[] {(char) ViceCore.peek(0x277), (char) ViceCore.peek(0x278),
				(char) ViceCore.peek(0x279), (char) ViceCore.peek(0x27A), (char) ViceCore.peek(0x27B), (char) ViceCore.peek(0x27C),
				(char) ViceCore.peek(0x27D), (char) ViceCore.peek(0x27E), (char) ViceCore.peek(0x27F)}));
	}

	@Test
	public void removedTitleLeavesWithItsSettingsAfterTheQuestion() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		String id = BaseActivity.hashHex(PAGE.getBytes(StandardCharsets.UTF_8));
		File saved = new File(context.getFilesDir(), "packages/streams/" + id);
		saved.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(saved, "properties"))) {
			out.write(("name=Tiny\nemulation=C64\nimage=screenshot.png\nid=" + id + "\nurl=" + PAGE + "\n").getBytes(StandardCharsets.UTF_8));
		}
		Files.writeString(new File(saved, "assets").toPath(), "game.prg=" + base + "/game.prg\n");
		Files.write(new File(saved, "screenshot.png").toPath(), THUMB);
		Useropts useropts = new Useropts();
		useropts.setCurrentEmulation(context, "C64", id);
		useropts.setValue(Useropts.Scope.CONFIGURATION, "AutostartWarp", "1");

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		LauncherTest.tile(launcher, "Tiny");
		StreamActivity screen = openLibrary(launcher, "C64 Software Library");
		openTitle(screen);
		// Removing asks a question first. The test answers with the neutral button, then expects
		// the folder gone and the configuration's options empty.
		screen.findViewById(R.id.remove_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(saved.exists());
		// A configuration's options live in a preferences file named by the package, the emulator
		// and the title's id.
		assertTrue(context.getSharedPreferences(context.getPackageName() + ".emu_C64.conf_" + id, Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add_button).getVisibility());
		try {
			LauncherTest.tile(launcher, "Tiny");
			// Reached only if tile found the title; since this is not an AssertionError, it passes
			// the catch and fails the test.
			throw new IllegalStateException("the launcher still shows the removed title");
		} catch (AssertionError expected) {
			// gone
		}
	}
}
