/*
 * Tests the in-app browser screen against a local HTTP server that the shared helper from
 * StreamActivityTest starts before each test and stops after it. The test opens the screen through
 * its adapter intent, fires the WebView's page-load callbacks, and answers the page's JavaScript
 * bridge through callback. It then checks three things: saving stores a screenshot under a hashed
 * directory, streaming starts EmulationActivity, and links either stay in the view or go to the
 * download manager. A simulated download-complete broadcast must then produce a toast.
 */
package de.melberio.eightbitwonders;

import static de.melberio.eightbitwonders.StreamActivityTest.C64;
import static de.melberio.eightbitwonders.StreamActivityTest.PAGE;
import static de.melberio.eightbitwonders.StreamActivityTest.await;
import static de.melberio.eightbitwonders.StreamActivityTest.base;
import static de.melberio.eightbitwonders.StreamActivityTest.callback;
import static de.melberio.eightbitwonders.StreamActivityTest.description;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
	/**
	 * Kept so stop can shut down the server that serve started for this test.
	 */
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		server = StreamActivityTest.startServer();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void savesStreamsAndDownloadsThroughTheOlderScreen() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// The URL ending in "/" and the ".prg" extension passed here are what the link checks
		// further down rely on.
		Intent intent = BrowserActivity.createAdapterIntent(context, "Library", C64, base + "/", new String[] {".prg"});
		BrowserActivity screen = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		WebView webView = screen.findViewById(R.id.webview);
		// The first page the WebView loads is the C64 value carried in the intent.
		assertEquals(C64, shadowOf(webView).getLastLoadedUrl());
		// Finishes the first load through the client callbacks before the next page is loaded.
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		webView.loadUrl(PAGE);
		shadowOf(Looper.getMainLooper()).idle();
		// Simulates the page telling the bridge that it holds an emulation, which must bring up
		// the emulation bar.
		callback(screen, "containsEmulation", true);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.emulationBar).getVisibility());

		screen.findViewById(R.id.saveButton).performClick();
		// The save button asks the page through JavaScript; the next line supplies the page's
		// answer with the test description.
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'save'"));
		callback(screen, "setEmulationDescription", "save", description());
		// Saving runs asynchronously, so the test polls for the toast.
		await(() -> "Tiny saved".equals(ShadowToast.getTextOfLatestToast()));
		// The stream's directory is named by hashHex of PAGE's UTF-8 bytes, and the saved
		// screenshot must be in it.
		assertTrue(new File(screen.getFilesDir(), "packages/streams/" + BaseActivity.hashHex(PAGE.getBytes(StandardCharsets.UTF_8)) + "/screenshot.png").isFile());

		screen.findViewById(R.id.streamButton).performClick();
		callback(screen, "setEmulationDescription", "stream", description());
		// Streaming also completes later, so the test polls until an activity has been started.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent start = shadowOf(screen).getNextStartedActivity();
		assertEquals(EmulationActivity.class.getName(), start.getComponent().getClassName());

		// Another page of the library loads in the view; a file of it goes to the download
		// manager, and its completion is announced.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/games/"));
		// False lets the WebView load the page itself; true means the screen took the URL over,
		// here as a .prg file for the download manager.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/files/game.prg"));
		DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		long id;
		// The first row of an unfiltered query is taken as the download the click just enqueued.
		try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
			cursor.moveToFirst();
			id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		}
		// getRequest returns the request itself; a second Shadow.extract gets its shadow, so the
		// URI can be read and the status set.
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(((ShadowDownloadManager) Shadow.extract(downloads)).getRequest(id));
		assertEquals(base + "/files/game.prg", request.getUri().toString());
		// The status is set before the broadcast, so the receiver sees a successful download.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Runs the broadcast receiver on the main looper before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("game.prg downloaded", ShadowToast.getTextOfLatestToast());
	}
}
