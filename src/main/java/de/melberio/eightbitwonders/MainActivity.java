/*
 * Builds a scrolling column of tiles and rebuilds it whenever it may be stale: on creation, on
 * restart, on an update broadcast and after a package is removed. Each tile carries a Runnable.
 * Machine and package tiles fetch their downloads before opening the emulation screen. Library
 * tiles open the stream screen with the URLs of titles already saved, and the last four open fixed
 * screens.
 */
package de.melberio.eightbitwonders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The launcher: one tile per configuration (the built-in machines, asset packages and user
 * packages; a long press removes a user package) and one per screen that nothing else starts.
 */
public final class MainActivity extends BaseActivity
{
	/**
	 * The column of tiles; refreshTiles empties and refills it.
	 */
	private LinearLayout tiles;
	/** Content screens send "<package>.update" after a title is saved or removed. */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			refreshTiles();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tiles = new LinearLayout(this);
		tiles.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(tiles);
		setContentView(scrollView);
		refreshTiles();
		// Registered as not exported, so only broadcasts from this app refresh the tiles; it is
		// unregistered in onDestroy.
		ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter(getPackageName() + ".update"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Rebuilds on return, so packages or titles changed while the launcher was stopped show
		// up.
		refreshTiles();
	}

	private void refreshTiles()
	{
		// Emptied first so a repeated refresh doesn't stack duplicate tiles. Tiles are then added
		// in a fixed order: machines, asset packages, user packages, libraries, then the fixed
		// screens.
		tiles.removeAllViews();
		for (String id : EmulatorRegistry.getPaths())
		{
			ControlStyles machine = new EmulationPackages.BuiltinEmulation(this, id);
			addTile(R.color.tileMachine, machine.getName(), getString(R.string.tile_machine_description, machine.getName()),
					() -> startConfiguration(machine));
		}
		for (ControlStyles c : loadPackages(getAssets(), "packages", null))
		{
			addTile(R.color.tilePackage, c.getName(), getString(R.string.tile_package_description, machineName(c)),
					() -> startConfiguration(c));
		}
		for (ControlStyles c : getUserPackages())
		{
			addTile(R.color.tileUserPackage, c.getName(), getString(R.string.tile_user_package_description, machineName(c)),
					() -> startConfiguration(c));
			// addTile appends, so the last child is the tile just added; only user packages get
			// the long press for removal.
			tiles.getChildAt(tiles.getChildCount() - 1).setOnLongClickListener(v -> {
				confirmRemove(c);
				return true;
			});
		}
		for (Object url : StreamActivity.getRootUrls())
		{
			// The root URLs come as Objects and are cast to String; each URL's adapter supplies
			// the tile title.
			addTile(R.color.tileLibrary, StreamActivity.findAdapterForUrl((String) url).getTitle(this), getString(R.string.tile_library_description),
					() -> startActivity(new Intent(this, StreamActivity.class).putExtra("url", (String) url).putExtra("savedUrls", savedStreamUrls())));
		}
		addTile(R.color.tileManual, R.string.tile_manual, R.string.tile_manual_description,
				() -> startActivity(new Intent(this, ManualActivity.class)));
		addTile(R.color.tileCredits, R.string.tile_credits, R.string.tile_credits_description,
				() -> startActivity(new Intent(this, CreditsActivity.class)));
		addTile(R.color.tileData, R.string.tile_data, R.string.tile_data_description,
				() -> startActivity(new Intent(this, DataImportExportActivity.class)));
		addTile(R.color.tileCommonSettings, R.string.tile_common_settings, R.string.tile_common_settings_description,
				() -> startActivity(new Intent(this, CommonSettingsActivity.class)));
	}

	/** The page URLs of the titles saved from the content libraries. */
	private ArrayList<String> savedStreamUrls()
	{
		ArrayList<String> urls = new ArrayList<>();
		// listFiles gives null when the folder is missing, which the loop treats as empty.
		File[] dirs = new File(getFilesDir(), "packages/streams").listFiles();
		for (File dir : dirs != null ? dirs : new File[0])
		{
			Properties properties = new Properties();
			// A folder without a readable properties file throws and is skipped; one whose file
			// lacks url adds nothing.
			try (FileInputStream in = new FileInputStream(new File(dir, "properties")))
			{
				properties.load(in);
				if (properties.getProperty("url") != null)
				{
					urls.add(properties.getProperty("url"));
				}
			}
			catch (IOException e)
			{
				// not a saved title
			}
		}
		return urls;
	}

	private String machineName(ControlStyles configuration)
	{
		EmulatorRegistry.Entry machine = EmulatorRegistry.find(configuration.getEmulatorId());
		// An id the registry doesn't know is shown as it stands.
		return machine != null ? getString(machine.getNameResId()) : configuration.getEmulatorId();
	}

	/** Fetches what the configuration needs, then starts it; a failed download is shown instead. */
	private void startConfiguration(ControlStyles configuration)
	{
		// The emulation screen starts only on a successful fetch, with the configuration as the
		// CONFIGURATION extra.
		fetchDownloads(configuration,
				() -> startActivity(new Intent(this, EmulationActivity.class).putExtra("CONFIGURATION", configuration)),
				this::showDownloadError);
	}

	/** Removes a user package with its files and options, once the user agrees. */
	private void confirmRemove(ControlStyles configuration)
	{
		new DialogBuilder(this).setTitle(R.string.remove_package_title)
				.setMessage(getString(R.string.remove_package_message, configuration.getName()))
				.setPositiveButton(getString(R.string.remove_package_yes), (d, w) -> {
					// Options are deleted, then the package data, then the tiles are rebuilt so
					// the removed tile disappears.
					Useropts.delete(this, configuration.getEmulatorId(), configuration.getId());
					new DeleteTask(getEmulationData(configuration.getEmulatorId(), configuration.getId())).run();
					refreshTiles();
				})
				.setNegativeButton(getString(android.R.string.cancel), null)
				.create().show();
	}

	private void addTile(int color, int title, int description, Runnable action)
	{
		addTile(color, getString(title), getString(description), action);
	}

	private void addTile(int color, String title, String description, Runnable action)
	{
		ActionTileView tile = new ActionTileView(this, R.drawable.tile_icon, color, title, description);
		tile.setAction(action);
		// Focusable so key and d-pad navigation can reach the tile.
		tile.setFocusable(true);
		tiles.addView(tile);
	}
}
