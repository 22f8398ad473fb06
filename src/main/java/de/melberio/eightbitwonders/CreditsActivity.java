/*
 * Lists the license texts bundled as app assets in a spinner and shows the selected text, plus a
 * button that opens that license's web address when one is known. A properties asset mapping
 * encoded file names to addresses is loaded first, then every other file in the licenses folder
 * becomes a LicenseEntry. Each entry resolves its address only when it is selected. If nothing
 * could be listed, or the folder cannot be read, the whole licenses section is hidden. Joystick
 * back buttons close the screen.
 */
package de.melberio.eightbitwonders;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public final class CreditsActivity extends BaseActivity
{
	/**
	 * ArrayAdapter shows each item's toString, so the spinner shows the asset file name returned
	 * by getName.
	 */
	static abstract class LicenseEntry
	{
		abstract String getName();
		abstract String getUrl();
		@NonNull
		public abstract String getText();

		@NonNull
		@Override
		public String toString()
		{
			return getName();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// If the properties asset cannot be read, this stays empty, so every later lookup passes
		// null to resolveUrl.
		final Properties properties = new Properties();
		try (InputStream urls = getAssets().open("licenses/_urls.prop"))
		{
			properties.load(urls);
		}
		catch (IOException e)
		{
			Log.v(CreditsActivity.class.getSimpleName(), "Cannot open licences/.urls.prop, e");
		}
		setContentView(R.layout.activity_credits);
		final TextView appTitle = findViewById(R.id.app_title);
		styleTitle(appTitle);
		final Spinner licenseSpinner = findViewById(R.id.licensespinner);
		final List<LicenseEntry> entries = new LinkedList<>();
		try
		{
			String[] allFilesInLicensesDir = getAssets().list("licenses");
			for (final String fileName : allFilesInLicensesDir)
			{
				// Names starting with "_" are skipped, which keeps the address properties file
				// itself out of the list.
				if (! fileName.startsWith("_"))
				{
					final InputStream inputStream = getAssets().open("licenses/" + fileName);
					byte[] fileContentBytes = new byte[inputStream.available()];
					int numBytesRead = inputStream.read(fileContentBytes);
					// Files from which nothing was read are not listed at all.
					if (numBytesRead > 0)
					{
						final String fileContentString = new String(fileContentBytes);
						entries.add(new LicenseEntry()
						{

							@Override
							final String getUrl()
							{
								// The lookup key is the encoded file name, so a file named "GPL
								// v2" is looked up under "GPL%20v2"; a missing key yields null.
								return CreditsActivity.this.resolveUrl(properties.getProperty(Uri.encode(fileName), null));
							}

							@NonNull
							@Override
							final public String getText()
							{
								return fileContentString;
							}

							@Override
							final String getName()
							{
								return fileName;
							}
						});
					}
					inputStream.close();
				}
			}
			// Only a non-empty list gets an adapter and listener; otherwise the section is hidden.
			if (entries.size() > 0)
			{
				final ArrayAdapter<LicenseEntry> spinnerArrayAdapter = new ArrayAdapter<>(this,
						android.R.layout.simple_spinner_item, entries);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				licenseSpinner.setAdapter(spinnerArrayAdapter);
				licenseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// The position indexes the same list that backs the adapter, so it matches
						// the shown item.
						final String text = entries.get(position).getText();
						final TextView licenseText = findViewById(R.id.licensetext);
						licenseText.setText(text);
						final String urlString = entries.get(position).getUrl();
						final Button visitUrlButton = findViewById(R.id.url);
						// The button only appears for entries with an address and is removed from
						// the layout otherwise.
						if (urlString != null)
						{
							visitUrlButton.setText(getResources().getString(
									R.string.visit_url, entries.get(position).getName()));
							visitUrlButton.setOnClickListener(v -> openUrl(urlString, v));
							visitUrlButton.setVisibility(View.VISIBLE);
						}
						else
						{
							visitUrlButton.setVisibility(View.GONE);
						}
					}

					private void openUrl(String urlString, View view)
					{
						final Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(urlString));
						startActivity(browserIntent);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});
			}
			else
			{
				findViewById(R.id.licenses).setVisibility(View.GONE);
			}
		}
		catch (IOException e)
		{
			// A failure while listing or reading hides the section; entries read before the
			// failure are discarded.
			findViewById(R.id.licenses).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event)
	{
		// Only the release of a joystick back button closes the screen; every other key goes to
		// the default handling.
		if (EmulationUi.JOYSTICK_BACK_BUTTONS.contains(event.getKeyCode()))
		{
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				finish();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}
