/*
 * Checks how `ManualActivity` ties its `WebView` to its table of contents. Finishing one page
 * loads the next into the `WebView`. A contents entry scrolls the page by JavaScript and closes
 * the contents. Back closes open contents before it leaves the screen.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
	@Test
	public void loadsManualAndNavigatesContents() {
		ActivityController<ManualActivity> controller = Robolectric.buildActivity(ManualActivity.class).setup();
		ManualActivity activity = controller.get();
		WebView web = activity.findViewById(R.id.mainview);
		// the page chain: the blank page leads to level 1, level 1 to the manual itself
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///level-1/");
		assertEquals("file:///level-2/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("id=\"controls\""));

		View toc = activity.findViewById(R.id.toc_content);
		activity.findViewById(R.id.toggle_toc).performClick();
		assertEquals(View.VISIBLE, toc.getVisibility());
		// An entry is found by its tag, and that same tag is the element id passed to
		// `getElementById` in the evaluated script.
		View controls = ((ViewGroup) toc).findViewWithTag("controls");
		controls.performClick();
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getElementById(\"controls\")"));
		assertEquals(View.GONE, toc.getVisibility());

		// the Back key closes the open contents first, then leaves
		activity.findViewById(R.id.toggle_toc).performClick();
		pressBack(activity);
		assertEquals(View.GONE, toc.getVisibility());
		assertTrue(!activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Sends a Back down and up as a hardware key would, without idling the looper.
	 */
	private static void pressBack(ManualActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
