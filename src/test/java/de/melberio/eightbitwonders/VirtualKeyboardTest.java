package de.melberio.eightbitwonders;

import static de.melberio.eightbitwonders.EmulationActivityTest.startFromLauncher;
import static de.melberio.eightbitwonders.EmulationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.melberio.eightbitwonders.vice.ViceCore;

@RunWith(RobolectricTestRunner.class)
public class VirtualKeyboardTest {
	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	/** The shown key whose label is the text. */
	static View key(View view, String label) {
		if (label.contentEquals(String.valueOf(view.getContentDescription())) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = key(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void touch(View key, int action) {
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	static View keyboard(EmulationActivity activity) throws InterruptedException {
		waitFor(() -> activity.isKeyboardShown() && activity.findViewById(R.id.KEYBOARD_CONTAINER).isShown());
		return activity.findViewById(R.id.KEYBOARD_CONTAINER);
	}

	@Test
	public void eachMachineShowsItsKeyboardAndATappedKeyIsDownInTheCore() throws InterruptedException {
		for (String machine : new String[]{"C64", "C128", "VIC-20", "PET", "Plus/4"}) {
			View a = key(keyboard(startFromLauncher(machine).get()), "A");
			touch(a, MotionEvent.ACTION_DOWN);
			waitFor(() -> ViceCore.isDown(a));
			touch(a, MotionEvent.ACTION_UP);
			waitFor(() -> !ViceCore.isDown(a));
		}
		// the exact keyboard of the C128 shows its numeric block beside the main keys
		new Useropts(RuntimeEnvironment.getApplication()).setValue(Useropts.Scope.GLOBAL,
				RuntimeEnvironment.getApplication().getString(R.string.KEYBOARD_TYPE_SETTING), "alternate");
		View exact = keyboard(startFromLauncher("C128").get());
		assertTrue(key(exact, "ENTER") != null && key(exact, "A") != null);
	}

	@Test
	public void shiftKeysStickLockAndLatchToggleKeysToggleAndTheNumericBlockSwitches() throws InterruptedException {
		EmulationActivity activity = startFromLauncher("C128").get();
		View keyboard = keyboard(activity);
		View shiftLock = key(keyboard, "SHIFT\nLOCK");
		touch(shiftLock, MotionEvent.ACTION_DOWN);
		touch(shiftLock, MotionEvent.ACTION_UP);
		waitFor(() -> ViceCore.isDown(shiftLock));
		touch(shiftLock, MotionEvent.ACTION_DOWN);
		touch(shiftLock, MotionEvent.ACTION_UP);
		waitFor(() -> !ViceCore.isDown(shiftLock));

		// a latched SHIFT stays down until the next key is let go
		View shift = key(keyboard, "SHIFT");
		View q = key(keyboard, "Q");
		touch(shift, MotionEvent.ACTION_DOWN);
		touch(shift, MotionEvent.ACTION_UP);
		touch(q, MotionEvent.ACTION_DOWN);
		waitFor(() -> ViceCore.isDown(shift) && ViceCore.isDown(q));
		touch(q, MotionEvent.ACTION_UP);
		waitFor(() -> !ViceCore.isDown(shift) && !ViceCore.isDown(q));

		View display = key(keyboard, "40/80");
		touch(display, MotionEvent.ACTION_DOWN);
		waitFor(() -> ViceCore.locks() == 1);
		touch(display, MotionEvent.ACTION_DOWN);
		waitFor(() -> ViceCore.locks() == 0);

		keyboard.findViewById(R.id.showNumSwitch).performClick();
		assertEquals(View.VISIBLE, keyboard.findViewById(R.id.numKeys).getVisibility());
		assertEquals(View.GONE, keyboard.findViewById(R.id.mainKeys).getVisibility());
	}
}
