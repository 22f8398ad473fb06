/*
 * Shows the actions available for one file handed over in the launching intent and carries out the
 * one the user picks. onCreate reads the "type", "file", "title" and other extras, then enables
 * drive buttons for disk images (type 1), a tape button for tape images (type 2), a cartridge list
 * for cartridges (type 4), and a program list whenever "imagecontent" is present. Drive, tape and
 * cartridge clicks queue a task on the ViceEmulation instance and then unpause it, while program
 * list clicks call autostart instead. Each outcome is posted back with runOnUiThread, finishing
 * with RESULT_OK on success or showing an actionFailed toast on failure.
 */
package de.melberio.eightbitwonders.vice;

import de.melberio.eightbitwonders.R;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.melberio.eightbitwonders.ControlLayoutIds;
import de.melberio.eightbitwonders.Emulation;
import de.melberio.eightbitwonders.ResourceIds;
import de.melberio.eightbitwonders.SystemBars;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ViceFileActionActivity extends BaseActivity {
	private static final String TAG = ViceFileActionActivity.class.getSimpleName();

	/**
	 * Pairs a display label with an integer tag. The adapters below copy the tag onto the row
	 * view, and the click and selection handlers read it back from the view rather than from the
	 * item.
	 */
	private static class ChoiceItem implements Emulation.SelectableItem {
		private final Integer tag;
		private final String label;

        ChoiceItem(Integer tag, String label) {
			this.tag = tag;
			this.label = label;
		}

    }

	/**
	 * Called inside the queued tasks, so the checkbox state at the moment a task runs is what gets
	 * passed on, not the state at click time.
	 */
	private boolean isReadOnlyChecked() {
		return ((CheckBox) findViewById(R.id.readonlyCheckbox)).isChecked();
	}
	
	private void showCartridgeList(Uri uri,
								   Map<String, Integer> cartridges,
								   Map<String, Integer> flags,
								   Map<String, Integer> filters) {
		findViewById(R.id.cartridgeSection).setVisibility(View.VISIBLE);

        // Rows come from simple_list_item_1, whose root is a TextView, and the cast in getView
        // relies on that.
        @SuppressLint("ResourceType")
		final ArrayAdapter<ChoiceItem> cartridgeAdapter = new ArrayAdapter<ChoiceItem>(
				this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// A recycled convertView is reused as is, and only a fresh row is created by the
				// superclass. Row text and tag are overwritten below for each present item, so a
				// reused row does not keep its previous item.
				if (view == null) {
					view = super.getView(position, convertView, parent);
				}
				ChoiceItem item = getItem(position);
				if (item != null) {
					((TextView) view).setText(item.label);
					view.setTag(item.tag);
				}

				return view;
			}
		};

		// Filled with every cartridge up front. When filters are given, this content is replaced
		// on each spinner selection.
		for (String name : cartridges.keySet()) {
			cartridgeAdapter.add(new ChoiceItem(cartridges.get(name), name));
		}

		final ListView lv = findViewById(R.id.cartridgeList);

		// Without filters the list shows all cartridges sorted by label. With filters, the list
		// adapter is attached only from the spinner's selection handler.
		if (filters != null) {
			final ArrayAdapter<ChoiceItem> cartridgeFilterAdapter = new ArrayAdapter<ChoiceItem>(
					this, android.R.layout.simple_list_item_1) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = convertView;
					if (view == null) {
						view = super.getView(position, convertView, parent);
					}

					ChoiceItem item = getItem(position);
					if (item != null) {
						((TextView) view).setText(item.label);
						view.setTag(item.tag);
					}

					return view;
				}

			};
			for (final String name : filters.keySet()) {
				// toString returns the label so that the spinner's dropdown rows, which
				// ArrayAdapter renders from toString, also show the name.
				@SuppressLint("ResourceType") final ChoiceItem item =
						new ChoiceItem(filters.get(name), name) {
					@Override
					public String toString() {
						return name;
					}
				};

				cartridgeFilterAdapter.add(item);
			}

			final Spinner filterSpinner = findViewById(R.id.cartridgeFilterSpinner);

			// Ordered by ascending tag, so tags 0, 2, 1 appear as 0, 1, 2.
			cartridgeFilterAdapter.sort((lhs, rhs) -> lhs.tag - rhs.tag);

			filterSpinner.setAdapter(cartridgeFilterAdapter);
			filterSpinner.setVisibility(View.VISIBLE);
			filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView parent, View view, int position, long id) {
					// The list is rebuilt on every selection. Key 0 admits every cartridge, and
					// any other key admits only names whose flags entry equals it, so key 3 keeps
					// just the cartridges flagged 3.
					cartridgeAdapter.clear();

					final Integer cartridge_filter_key = (Integer) view.getTag();

					for (String name : cartridges.keySet()) {
						if ((cartridge_filter_key == 0) | (cartridge_filter_key.equals(flags.get(name)))) {
							cartridgeAdapter
								.add(new ChoiceItem(cartridges.get(name), name));
						}
					}

					// Re-sorted by label and reattached to the list after each rebuild.
					cartridgeAdapter.sort((lhs, rhs) -> lhs.label.compareTo(rhs.label));

					lv.setAdapter(cartridgeAdapter);
				}

				@Override
				public void onNothingSelected(AdapterView parent) {

				}
			});

			findViewById(R.id.cartridgeFilterLabel).setVisibility(View.VISIBLE);
		} else {
			cartridgeAdapter.sort((lhs, rhs) -> lhs.label.compareTo(rhs.label));

			lv.setAdapter(cartridgeAdapter);
		}
		
		// The row's tag carries the cartridge id from its ChoiceItem. The task is queued before
		// the emulation is unpaused.
		lv.setOnItemClickListener((parent, view, position, id) -> {
			ViceEmulation.getInstance().addTask(() -> {
				final Runnable success = () -> runOnUiThread(() -> {
					ViceFileActionActivity.this.setResult(android.app.Activity.RESULT_OK, null);
					ViceFileActionActivity.this.finish();
				});

				Log.v(ViceFileActionActivity.class.getSimpleName(),
						"Creating toast about cartridge error");

				final Runnable error = () -> runOnUiThread(() -> {
					Log.v(ViceFileActionActivity.class.getSimpleName(),
							"Showing toast about cartridge error");

					Toast.makeText(ViceFileActionActivity.this,
							R.string.actionFailed, Toast.LENGTH_LONG).show();
				});

				// success finishes the activity with RESULT_OK and error shows a toast. Both are
				// wrapped in runOnUiThread, so they may be invoked from the task's thread.
				ViceEmulation.getInstance().setCartridge(
						(Integer) view.getTag(), uri, success, error);
			});

			ViceEmulation.getInstance().setPaused(false);
		});
	}

	private void setupDriveButtons(Uri uri) {
		final List<Integer> drives = getActiveDrives();

		// Nothing in the drive area is shown when no drive is active.
		if (!drives.isEmpty()) {
			findViewById(R.id.driveLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.driveSection).setVisibility(View.VISIBLE);
			
			findViewById(R.id.readonlyCheckbox).setVisibility(View.VISIBLE);

			int[] driveButtonIds = { R.id.driveButton1, R.id.driveButton2,
					R.id.driveButton3, R.id.driveButton4 };

			for (int driveButtonId : driveButtonIds) {
				// Each button's layout tag holds its drive number as text. Only buttons whose
				// number is among the active drives get a listener and are made visible.
				if (drives.contains(Integer.valueOf(findViewById(driveButtonId)
						.getTag().toString()))) {
					findViewById(driveButtonId)
							.setOnClickListener(button -> {
						ViceEmulation
								.getInstance()
								.addTask(
										() -> {
											// The drive number is parsed again from the clicked
											// button's tag. A true result from setDriveImage
											// finishes the activity, and false shows the failure
											// toast.
											if (ViceEmulation
													.getInstance()
													.setDriveImage(
															Integer.valueOf((String) button.getTag()),
															uri,
													isReadOnlyChecked())) {
												runOnUiThread(() -> {
													ViceFileActionActivity.this.setResult(android.app.Activity.RESULT_OK);
													ViceFileActionActivity.this.finish();
												});
											} else {
												runOnUiThread(() ->
													Toast.makeText(ViceFileActionActivity.this,
															R.string.actionFailed,
															Toast.LENGTH_LONG).show());
											}
										});

						ViceEmulation.getInstance().setPaused(false);
					});

					findViewById(driveButtonId).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void setupTapeButton(Uri uri) {
		String uriLastSegment = uri.getLastPathSegment();

		// The tape section is hidden when the URI has no last segment or that segment ends in
		// ".t64", a case-sensitive check. The label and the read-only checkbox copy the section's
		// visibility, so the section must be set first.
		findViewById(R.id.tapeSection).setVisibility(
				((uriLastSegment == null) ? View.GONE : (uri.getLastPathSegment().endsWith(".t64") ?
						View.GONE : View.VISIBLE)));
		findViewById(R.id.tapeLabel).setVisibility(
				findViewById(R.id.tapeSection).getVisibility());
		findViewById(R.id.readonlyCheckbox).setVisibility(
				findViewById(R.id.tapeSection).getVisibility());

		findViewById(R.id.attachTapeButton).setOnClickListener(v -> {
			Log.v("showAttachTape", "onClickListener");

			ViceEmulation.getInstance().addTask(
					new Runnable() {
						@Override
						public void run() {
							// The tape image goes to index 1. The emulation is paused again after
							// either outcome, while the click handler unpauses it right after
							// queuing the task.
							if (ViceEmulation.getInstance().setTapeImage(1,
									uri, isReadOnlyChecked())) {
								ViceEmulation.getInstance().setPaused(true);

								runOnUiThread(() -> {
									ViceFileActionActivity.this.setResult(android.app.Activity.RESULT_OK);
									ViceFileActionActivity.this.finish();
								});
							} else {
								ViceEmulation.getInstance().setPaused(true);

								runOnUiThread(() -> Toast.makeText(
										ViceFileActionActivity.this,
										R.string.actionFailed,
										Toast.LENGTH_LONG).show());
							}
						}
					});

			ViceEmulation.getInstance().setPaused(false);
		});
	}

	private void showImageContents(final Uri uri, ArrayList<ViceEmulation.DiskEntry> contents) {
		findViewById(R.id.imageContentSection).setVisibility(View.VISIBLE);

		ArrayAdapter<ViceEmulation.DiskEntry> adapter = new ArrayAdapter<ViceEmulation.DiskEntry>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The font is loaded from the assets on every getView call.
				final Typeface font = Typeface.createFromAsset(
						getContext().getApplicationContext().getAssets(),
						"fonts/cbm.ttf");
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(android.app.Activity.LAYOUT_INFLATER_SERVICE);

				View view = convertView;
				// Recycled rows are reused. New rows are inflated from image_content_item without
				// being attached to parent, as ListView requires.
				if (view == null) {
					view = inflater.inflate(R.layout.image_content_item, parent, false);
				}

				ViceEmulation.DiskEntry disk_entry = getItem(position);
				// For a present entry, the name is drawn in the bundled font. The row is enabled
				// only for file type "PRG" and is hidden when the display name is empty.
				if (disk_entry != null) {
					final TextView name =
							view.findViewById(R.id.entryName);

					//noinspection ConstantConditions
					name.setText(getItem(position).getDisplayName());
					name.setTypeface(font);

					//noinspection ConstantConditions
					view.setEnabled(
							getItem(position).getFileType().equals("PRG"));

					view.setVisibility((name.getText().length() <= 0) ?
							View.GONE : View.VISIBLE);
				}

				return view;
			}
		};

		// Every entry is added, including those that getView later hides or disables.
		adapter.addAll(contents);

		ListView lv = findViewById(R.id.imageContentList);
		lv.setAdapter(adapter);

		// The clicked DiskEntry goes straight to autostart, with no task queued and no pause
		// change here. Its success and error callbacks post to the UI thread.
		lv.setOnItemClickListener((parent, view, position, id) -> {
			Log.v(TAG, "lv.setOnItemClickListener calling autostart");

			ViceEmulation.getInstance().autostart(uri, (ViceEmulation.DiskEntry) parent.getItemAtPosition(
					position),
					() -> runOnUiThread(() -> {
						Log.v(TAG, "lv.setOnItemClickListener calling success runnable");

						setResult(android.app.Activity.RESULT_OK);
						finish();
					}),
					() -> runOnUiThread(() -> {
						Log.v(TAG, "lv.setOnItemClickListener calling error runnable");

						Toast.makeText(ViceFileActionActivity.this, R.string.actionFailed,
								Toast.LENGTH_LONG).show();
					}));
		});
	}
	
	/**
	 * Only true locks the checkbox, checked and disabled. False leaves it as it was, so the user
	 * can still toggle it.
	 */
	private void setReadOnlyLocked(boolean readOnlyChecked) {
		if (readOnlyChecked) {
			CheckBox readonly = findViewById(R.id.readonlyCheckbox);
			readonly.setEnabled(false);
			readonly.setChecked(true);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	public void setTopPadding(int paddingTop) {
		// Sets only the top padding and resets left, right and bottom to 0.
		findViewById(R.id.contentRoot).setPadding(0, paddingTop, 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_action_layout);

		// The insets helper is called only on API level 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SystemBars.applyViceFileInsets(this);
		}

		// A missing "type" extra gives 0, which matches none of the cases below.
		final int file_type = getIntent().getIntExtra("type", 0);

		final String path = getIntent().getStringExtra("file");

		setTitle(getIntent().getStringExtra("title"));

		// Without a "file" extra, only the title is set.
		if (path != null) {
			final Uri uri = Uri.parse(path);

			// 1: disk image
			if (file_type == 1) {
				setupDriveButtons(uri);
			}

			// 2: tape image
			if (file_type == 2) {
				setupTapeButton(uri);
			}

			if ((file_type == 1)
					|| (file_type == 2)) {
				// String.valueOf turns a null last segment into "null", so this check cannot
				// throw. It runs after the setup calls, so for ".t64" files it hides the checkbox
				// they showed and ignores the "readonly" extra.
				if (String.valueOf(uri.getLastPathSegment()).endsWith(".t64")) {
					findViewById(R.id.readonlyCheckbox).setVisibility(View.GONE);
				} else {
					setReadOnlyLocked(getIntent().getBooleanExtra("readonly", false));
				}
			}

			ArrayList<ViceEmulation.DiskEntry> imageContents = (ArrayList<ViceEmulation.DiskEntry>) getIntent()
                    .getSerializableExtra("imagecontent");

			// The program list is shown for any type whenever this extra is present.
			if (imageContents != null) {
				showImageContents(uri, imageContents);
			}

			// 4: cartridge
			if (file_type == 4) {
				Map<String, Integer> cartridges =
						(Map<String, Integer>) getIntent().getSerializableExtra("cartridges");
				Map<String, Integer> filters =
						(Map<String, Integer>) getIntent().getSerializableExtra("cartridge-filters");
				Map<String, Integer> flags =
						(Map<String, Integer>) getIntent().getSerializableExtra("cartridge-flags");

				// filters may be null, in which case the list is shown without the filter spinner.
				// flags is consulted only when a filter is selected.
				if (cartridges != null) {
					showCartridgeList(uri, cartridges, flags, filters);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
