package de.melberio.eightbitwonders;

import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of all screens.
 */
public abstract class BaseActivity extends AppCompatActivity
{
	/** Shows a screen's title in the app's title style. */
	protected void styleTitle(TextView title)
	{
		title.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/** A full URL for a link; a value without a scheme is a web address. Null stays null. */
	protected String resolveUrl(String url)
	{
		if (url == null || url.contains("://"))
		{
			return url;
		}
		return "https://" + url;
	}
}
