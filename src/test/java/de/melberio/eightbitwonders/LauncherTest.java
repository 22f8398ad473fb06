/*
 * Checks that each launcher tile opens its screen. `tile` finds a tile in a `MainActivity` by its
 * title, and the test clicks each tile and reads the intent Robolectric recorded for the activity
 * it started.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/** Finds the tile whose title is the given text. */
	static View tile(MainActivity activity, String title) {
		// The tiles sit two levels down: the content root's first child, then that view's first
		// child. That view's direct children are the tiles, and each must hold a `TextView` with
		// id `tileTitle`.
		ViewGroup tiles = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		tiles = (ViewGroup) tiles.getChildAt(0);
		for (int i = 0; i < tiles.getChildCount(); i++) {
			View tile = tiles.getChildAt(i);
			if (title.equals(((TextView) tile.findViewById(R.id.tileTitle)).getText().toString())) {
				return tile;
			}
		}
		// Other tests catch this `AssertionError` to show that a tile is absent.
		throw new AssertionError("no tile " + title);
	}

	@Test
	public void tilesStartTheirScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		tile(activity, "Manual").performClick();
		assertEquals(ManualActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tile(activity, "Credits").performClick();
		assertEquals(CreditsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tile(activity, "Backup and restore").performClick();
		assertEquals(DataImportExportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
