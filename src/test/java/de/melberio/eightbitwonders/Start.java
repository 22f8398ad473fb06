/*
 * Opens one activity of the app under Robolectric with native graphics, taking the activity, its
 * extras and a list of clicks from system properties. It follows each screen a click starts, then
 * prints the visible texts of the last screen and can save it as a PNG. The clicks run in order: a
 * key: entry sends a key press, and any other entry is matched by find against shown texts or id
 * names and clicked on the nearest ancestor with a click listener.
 */
package de.melberio.eightbitwonders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric for a person to look at (not a test; see README):
 * -Dactivity=MainActivity [-Dextras=KEY=VALUE,...] [-Dclick=TEXT_OR_ID,...] [-Dpng=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void start() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // spinners report as on a device
		String name = System.getProperty("activity", "MainActivity");
		// A name without a dot is taken as a class in the app's package, so MainActivity becomes
		// de.melberio.eightbitwonders.MainActivity.
		Intent intent = new Intent().setClassName("de.melberio.eightbitwonders",
				name.contains(".") ? name : "de.melberio.eightbitwonders." + name);
		for (String extra : System.getProperty("extras", "").split(",")) {
			if (extra.contains("=")) {
				// Split at the first equals sign, so a value may hold more of them. Entries
				// without one, such as the empty string an unset property yields, are skipped, and
				// every extra is a string.
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
			}
		}
		Activity activity = launch(intent);
		for (String click : System.getProperty("click", "").split(",")) {
			if (click.isEmpty()) {
				continue;
			}
			if (click.startsWith("key:")) { // a key press, e.g. key:MENU
				// key:MENU becomes KEYCODE_MENU.
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + click.substring(4));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				shadowOf(Looper.getMainLooper()).idle();
				continue;
			}
			View view = find(activity.getWindow().getDecorView(), click);
			if (view == null) {
				throw new IllegalArgumentException("no view " + click);
			}
			// Stops at the first ancestor with a listener, or at the top view whose parent is not
			// a View.
			while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
				view = (View) view.getParent(); // the text sits in a clickable tile or row
			}
			System.out.println("click: " + click);
			view.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Only an explicit intent is followed, and the click list then continues on the new
			// screen.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				activity = launch(next);
			}
		}
		View root = activity.getWindow().getDecorView();
		String png = System.getProperty("png");
		if (png != null) {
			// 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi's factor of 2. Measuring
			// and laying out first gives every view its size before drawing.
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File(png).getAbsoluteFile();
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("png: " + file);
		}
		System.out.println("screen: " + activity.getClass().getSimpleName());
		print(root);
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		// asSubclass fails with ClassCastException for a class that is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().visible().get();
	}

	private static View find(View view, String key) {
		// Depth first, parent before children: the first shown view whose text equals the key, or
		// whose id entry name does, wins.
		if (view.isShown() && (view instanceof TextView && key.contentEquals(((TextView) view).getText())
				|| view.getId() > 0 && key.equals(idName(view)))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String idName(View view) {
		try {
			// Ids not from resources make the lookup throw, and the null returned then never
			// equals a key.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void print(View view) {
		// A hidden view hides its whole subtree, so nothing below it is printed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
