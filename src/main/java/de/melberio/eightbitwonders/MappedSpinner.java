/*
 * Spinner filled from XML. Fixed entries come from parallel value and label arrays, and more come
 * from files in the listed folders whose names match a pattern; each entry reports an id and a
 * display text. An optional array of view tags lines up with the entries by position.
 * setSelection(int) shows the views tagged for the chosen position and hides the others, searching
 * upward through the parents. getSelection returns the chosen entry's id, and setSelection(String)
 * selects by id or by text.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.LinkedList;
import java.util.List;

public final class MappedSpinner extends AppCompatSpinner {
    /**
     * The XML default, set only when it equals one of the fixed entry values; file entries are not
     * compared.
     */
    private String defaultElementId = null;
    /**
     * View tags by entry position; a null or empty tag leaves that position without a view.
     */
    private String[] elementIds = new String[0];

    public interface SpinnerEntry extends Emulation.SelectableItem {
        String getId();
    }

    public MappedSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.readAttributes(attributeSet, 0);
    }

    private void readAttributes(AttributeSet attributeSet, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.mappedSpinner, defStyleAttr, 0);
        int valuesId = typedArray.getResourceId(R.styleable.mappedSpinner_mappedSpinnerValues, -1);
        int labelsId = typedArray.getResourceId(R.styleable.mappedSpinner_mappedSpinnerLabels, -1);
        int viewTagsId = typedArray.getResourceId(R.styleable.mappedSpinner_mappedSpinnerViewTags, -1);
        final String defaultValue = typedArray.getString(R.styleable.mappedSpinner_mappedSpinnerDefault);
        LinkedList entries = new LinkedList();
        if (viewTagsId != -1) {
            this.elementIds = getResources().getStringArray(viewTagsId);
        }
        if (valuesId != -1 && labelsId != -1) {
            final String[] labels = getResources().getStringArray(labelsId);
            final String[] values = getResources().getStringArray(valuesId);
            // The fixed entries are added only when both arrays have the same length. Otherwise
            // none is added, and no default can be found.
            if (labels.length == values.length) {
                for (int index = 0; index < labels.length; index++) {
                    final int entryIndex = index;
                    entries.add(new SpinnerEntry() {
                        @Override // de.melberio.eightbitwonders.Emulation.SelectableItem
                        public String getText() {
                            return toString();
                        }

                        @Override // de.melberio.eightbitwonders.MappedSpinner.SpinnerEntry
                        public String getId() {
                            return values[entryIndex];
                        }

                        public String toString() {
                            return labels[entryIndex];
                        }
                    });
                    // The last matching value wins, and it equals defaultValue anyway.
                    if (defaultValue != null && values[index].equals(defaultValue)) {
                        this.defaultElementId = values[index];
                    }
                }
            }
        }
        String folders = typedArray.getString(R.styleable.mappedSpinner_mappedSpinnerFolders);
        final String filePattern = typedArray.getString(R.styleable.mappedSpinner_mappedSpinnerFilePattern);
        if (folders != null && filePattern != null) {
            // Folders are separated by colons, so "a:b" lists a and then b. File entries follow
            // the fixed ones in that order.
            for (String folder : folders.split("\\:")) {
                for (final String fileName : BaseActivity.listDirectory(this, folder)) {
                    // String.matches needs the pattern to match the whole file name.
                    if (fileName.matches(filePattern)) {
                        entries.add(new SpinnerEntry() {
                            @Override // de.melberio.eightbitwonders.Emulation.SelectableItem
                            public String getText() {
                                return toString();
                            }

                            @Override // de.melberio.eightbitwonders.MappedSpinner.SpinnerEntry
                            public String getId() {
                                return fileName;
                            }

                            // The split is at the last dot: "game.d64" shows "game", "a.b.c" shows
                            // "a.b", and a name with no dot is shown whole.
                            public String toString() {
                                // file name without its extension
                                return fileName.split("\\.(?=[^\\.]+$)")[0];
                            }
                        });
                    }
                }
            }
        }
        // The adapter shows each entry's toString, so fixed entries show their label and file
        // entries their trimmed file name.
        ArrayAdapter<SpinnerEntry> arrayAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, entries);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(arrayAdapter);
        final MappedSpinner spinner = this;
        setOnKeyListener((view, keyCode, event) -> {
            // Opens the menu popup on key release, but only when the device reports that it lacks
            // the key and the key code is one of the joystick action buttons. Every other key goes
            // to the default handling.
            if (!event.getDevice().hasKeys(event.getKeyCode())[0] && EmulationUi.JOYSTICK_MAXIMAL_ACTIONS_BUTTONS.contains(keyCode) && event.getAction() == KeyEvent.ACTION_UP) {
                MappedSpinner.showPopup(spinner);
                return true;
            }
            return false;
        });
        typedArray.recycle();
        // Both branches go through setSelection(int). The tagged views are found through the
        // parents, so they get their visibility once the spinner is attached.
        String str3 = this.defaultElementId;
        if (str3 != null) {
            setSelection(str3);
        } else if (getCount() > 0) {
            setSelection(0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs the current position through setSelection(int) again, now that the parents can be
        // searched.
        setSelection(getSelectedItemPosition());
    }

    /**
     * Climbs from the spinner's parent upward until an ancestor contains a view with the tag, then
     * sets that view. Reaching a parent that is not a View, as before attaching, does nothing.
     * findViewWithTag also checks the ancestor itself, and the nearest ancestor with a match wins.
     */
    private void setTaggedViewVisibility(String tag, boolean visible) {
        View view;
        View ancestor = this;
        do {
            ViewParent parent = ancestor.getParent();
            if (parent instanceof View) {
                view = (View) parent;
                ancestor = view;
            } else {
                return;
            }
        } while (ancestor.findViewWithTag(tag) == null);
        ancestor.findViewWithTag(tag).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one menu item per adapter position, labelled with the item's toString, whose action
     * selects that position. It then shows the menu at the spinner's width.
     */
    static void showPopup(final Spinner spinner) {
        LinkedList linkedList = new LinkedList();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            final int position = i;
            linkedList.add(new BaseActivity.MenuItem(spinner.getItemAtPosition(i).toString(), -1, () -> {
                spinner.setSelection(position);
            }, false));
        }
        PopupWindow popupWindow = BaseActivity.createPopupMenu(spinner, linkedList);
        spinner.measure(0, 0);
        popupWindow.setWidth(spinner.getWidth());
        BaseActivity.showPopupMenu(popupWindow, spinner);
    }

    /**
     * Replaces the adapter with wrappers around the given entries, each showing getText. The view
     * tags still line up by position, and setSelection(int) is not called here.
     */
    public void setEntries(List list) {
        LinkedList entries = new LinkedList();
        for (final EmulationUi.SelectionEntry selectionEntry : (List<EmulationUi.SelectionEntry>) list) {
            entries.add(new EmulationUi.SelectionEntry() {
                @Override
                public String getLabel() {
                    return selectionEntry.getLabel();
                }

                @Override
                public String getId() {
                    return selectionEntry.getId();
                }

                public String toString() {
                    return getText();
                }
            });
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this.getContext(), android.R.layout.simple_spinner_item, entries);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(arrayAdapter);
    }

    public String getDefaultElementId() {
        return this.defaultElementId;
    }

    /**
     * Returns the chosen entry's id, or null when the position is negative, as with an empty list.
     */
    String getSelection() {
        int selectedItemPosition = getSelectedItemPosition();
        if (selectedItemPosition >= 0) {
            return ((SpinnerEntry) getItemAtPosition(selectedItemPosition)).getId();
        }
        return null;
    }

    @Override // android.widget.AdapterView
    public void setSelection(int i) {
        // Only positions that exist in both the entries and the tags are visited. A tag is shown
        // when it equals the tag at the chosen position, so entries sharing a tag keep the same
        // view visible. With tags {"a", "", "a"} and position 2, index 0 shows "a", index 1 is
        // skipped, and index 2 shows "a" again. A position outside the tags hides every tagged
        // view.
        for (int index = 0; index < Math.min(getCount(), this.elementIds.length); index++) {
            String[] strArr = this.elementIds;
            if (strArr[index] != null && !strArr[index].isEmpty()) {
                String[] strArr2 = this.elementIds;
                setTaggedViewVisibility(strArr2[index], i >= 0 && i < strArr2.length && strArr2[index].equals(strArr2[i]));
            }
        }
        super.setSelection(i);
    }

    /**
     * An id match is preferred over a text match, and among several matches the last one wins.
     * With no match, -1 is passed on, which hides every tagged view.
     */
    public void setSelection(String value) {
        int idMatch = -1;
        int textMatch = -1;
        for (int index = 0; index < getCount(); index++) {
            if (((SpinnerEntry) getItemAtPosition(index)).getId().equals(value)) {
                idMatch = index;
            }
            if (((SpinnerEntry) getItemAtPosition(index)).getText().equals(value)) {
                textMatch = index;
            }
        }
        if (idMatch != -1) {
            setSelection(idMatch);
        } else {
            setSelection(textMatch);
        }
    }
}
