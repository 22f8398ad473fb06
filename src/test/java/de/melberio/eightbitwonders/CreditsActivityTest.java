/*
 * Opens the credits screen and checks its licence spinner. The spinner must hold three entries,
 * choosing the second must show the SnakeYAML licence text containing "Apache License", and the
 * visit button must fire a view intent for that project's page.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditsActivityTest {
	@Test
	public void listsLicencesAndOpensTheirPages() {
		CreditsActivity activity = Robolectric.buildActivity(CreditsActivity.class).setup().get();
		Spinner spinner = activity.findViewById(R.id.licensespinner);
		assertEquals(3, spinner.getCount()); // _urls.prop is no licence
		assertEquals("SnakeYAML", spinner.getItemAtPosition(1).toString());
		spinner.setSelection(1);
		// Runs the selection listener posted on the main looper, which fills in the licence text
		// and the button label.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) activity.findViewById(R.id.licensetext)).getText().toString().contains("Apache License"));
		Button visit = activity.findViewById(R.id.url);
		assertEquals("Visit SnakeYAML", visit.getText().toString());
		visit.performClick();
		// No browser opens under Robolectric; the shadow only records the intent the click
		// started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://bitbucket.org/snakeyaml/snakeyaml", intent.getDataString());
	}
}
