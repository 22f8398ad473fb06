package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.LinkedList;
import java.util.List;

/**
 * Spinner filled from resource arrays and from matching files in folders. Its selection shows or
 * hides views found by tag.
 */
public final class MappedSpinner extends AppCompatSpinner {
    private String defaultElementId = null;
    private String[] elementIds = new String[0];

    public interface SpinnerEntry extends Emulation.SelectableItem {
        String getId();
    }

    public MappedSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.readAttributes(attributeSet, 0);
    }

    /**
     * Label and value entries come first, then file entries. Each entry's position in the adapter
     * must line up with elementIds.
     */
    private void readAttributes(AttributeSet attributeSet, int i) {
        TypedArray typedArrayObtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.mappedSpinner, i, 0);
        int resourceId = typedArrayObtainStyledAttributes.getResourceId(R.styleable.mappedSpinner_mappedSpinnerValues, -1);
        int resourceId2 = typedArrayObtainStyledAttributes.getResourceId(R.styleable.mappedSpinner_mappedSpinnerLabels, -1);
        int resourceId3 = typedArrayObtainStyledAttributes.getResourceId(R.styleable.mappedSpinner_mappedSpinnerViewTags, -1);
        final String string = typedArrayObtainStyledAttributes.getString(R.styleable.mappedSpinner_mappedSpinnerDefault);
        LinkedList linkedList = new LinkedList();
        // elementIds[i] is the tag of the view shown while position i is selected.
        if (resourceId3 != -1) {
            this.elementIds = getResources().getStringArray(resourceId3);
        }
        if (resourceId != -1 && resourceId2 != -1) {
            final String[] stringArray = getResources().getStringArray(resourceId2);
            final String[] stringArray2 = getResources().getStringArray(resourceId);
            // When the label and value arrays differ in length, none of their entries are added.
            if (stringArray.length == stringArray2.length) {
                for (int i2 = 0; i2 < stringArray.length; i2++) {
                    final int i3 = i2;
                    linkedList.add(new SpinnerEntry() {
                        @Override // de.melberio.eightbitwonders.Emulation.SelectableItem
                        public String getText() {
                            return toString();
                        }

                        @Override // de.melberio.eightbitwonders.MappedSpinner.SpinnerEntry
                        public String getId() {
                            return stringArray2[i3];
                        }

                        public String toString() {
                            return stringArray[i3];
                        }
                    });
                    // The default is kept only when it equals one of the values. Otherwise the
                    // first entry is selected.
                    if (string != null && stringArray2[i2].equals(string)) {
                        this.defaultElementId = stringArray2[i2];
                    }
                }
            }
        }
        String string2 = typedArrayObtainStyledAttributes.getString(R.styleable.mappedSpinner_mappedSpinnerFolders);
        final String string3 = typedArrayObtainStyledAttributes.getString(R.styleable.mappedSpinner_mappedSpinnerFilePattern);
        if (string2 != null && string3 != null) {
            // Folders are separated by colons, for example "a:b". Every file name matching the
            // regex becomes an entry whose id is the full name.
            for (String str : string2.split("\\:")) {
                for (final String str2 : BaseActivity.listDirectory(this, str)) {
                    if (str2.matches(string3)) {
                        linkedList.add(new SpinnerEntry() {
                            @Override // de.melberio.eightbitwonders.Emulation.SelectableItem
                            public String getText() {
                                return toString();
                            }

                            @Override // de.melberio.eightbitwonders.MappedSpinner.SpinnerEntry
                            public String getId() {
                                return str2;
                            }

                            public String toString() {
                                // file name without its extension
                                return str2.split("\\.(?=[^\\.]+$)")[0];
                            }
                        });
                    }
                }
            }
        }
        ArrayAdapter<SpinnerEntry> arrayAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, linkedList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(arrayAdapter);
        final MappedSpinner spinner = this;
        // On key-up (action 1) of a joystick action button that the device does not report as a
        // key of its own, the items open as a popup instead.
        setOnKeyListener((view, keyCode, event) -> {
            if (!event.getDevice().hasKeys(event.getKeyCode())[0] && EmulationUi.JOYSTICK_MAXIMAL_ACTIONS_BUTTONS.contains(keyCode) && event.getAction() == 1) {
                MappedSpinner.showPopup(spinner);
                return true;
            }
            return false;
        });
        typedArrayObtainStyledAttributes.recycle();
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
        setSelection(getSelectedItemPosition());
    }

    /**
     * Checks each ancestor in turn, starting at the parent, for a view with the tag. Returns
     * silently when the top is reached without a match.
     */
    private void setTaggedViewVisibility(String str, boolean z) {
        View view;
        View view2 = this;
        do {
            ViewParent parent = view2.getParent();
            if (parent instanceof View) {
                view = (View) parent;
                view2 = view;
            } else {
                return;
            }
        } while (view2.findViewWithTag(str) == null);
        view2.findViewWithTag(str).setVisibility(z ? 0 : 8);
    }

    /**
     * Item i selects position i, so the menu order always follows the adapter order.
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
     * Replaces the adapter. Every element must be an EmulationUi.SelectionEntry, or the cast in
     * the loop throws. The wrappers display getText().
     */
    public void setEntries(List list) {
        LinkedList linkedList = new LinkedList();
        for (final EmulationUi.SelectionEntry selectionEntry : (List<EmulationUi.SelectionEntry>) list) {
            linkedList.add(new EmulationUi.SelectionEntry() {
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
        ArrayAdapter arrayAdapter = new ArrayAdapter(this.getContext(), android.R.layout.simple_spinner_item, linkedList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(arrayAdapter);
    }

    public String getDefaultElementId() {
        return this.defaultElementId;
    }

    /**
     * Returns the id of the selected entry, or null when nothing is selected.
     */
    String getSelection() {
        int selectedItemPosition = getSelectedItemPosition();
        if (selectedItemPosition >= 0) {
            return ((SpinnerEntry) getItemAtPosition(selectedItemPosition)).getId();
        }
        return null;
    }

    /**
     * Shows every tagged view whose tag equals the tag at position i and hides the rest. Only the
     * first min(count, tags) entries are checked, and null or empty tags are skipped. For example,
     * tags [a, b, a] with i = 2 show a and hide b. An i outside the tags hides them all.
     */
    @Override // android.widget.AdapterView
    public void setSelection(int i) {
        for (int i2 = 0; i2 < Math.min(getCount(), this.elementIds.length); i2++) {
            String[] strArr = this.elementIds;
            if (strArr[i2] != null && !strArr[i2].isEmpty()) {
                String[] strArr2 = this.elementIds;
                setTaggedViewVisibility(strArr2[i2], i >= 0 && i < strArr2.length && strArr2[i2].equals(strArr2[i]));
            }
        }
        super.setSelection(i);
    }

    /**
     * An id match wins over a text match, and among several matches the last one counts. With no
     * match, -1 is passed on, which hides all tagged views.
     */
    public void setSelection(String str) {
        int count = -1;
        int i = -1;
        for (int i2 = 0; i2 < getCount(); i2++) {
            if (((SpinnerEntry) getItemAtPosition(i2)).getId().equals(str)) {
                count = i2;
            }
            if (((SpinnerEntry) getItemAtPosition(i2)).getText().equals(str)) {
                i = i2;
            }
        }
        if (count != -1) {
            setSelection(count);
        } else {
            setSelection(i);
        }
    }
}
