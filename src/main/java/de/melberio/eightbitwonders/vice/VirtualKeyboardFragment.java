/*
 * Drives an on-screen keyboard for the emulation by turning key events from key views into press
 * and release calls on the emulation. Three lists carry state between events: pressedKeys holds
 * what was sent as pressed, touchedKeys what the user holds or has toggled on, and usedModifiers
 * the held modifiers that have already combined with another key and so may be released. Key views
 * reach the fragment through registerKeyButtons, which hands each one this controller. Toggle
 * buttons that share a column and row are grouped, so one touch flips all of them. A nested
 * settings fragment fills a spinner with keyboard mapping choices.
 */
package de.melberio.eightbitwonders.vice;

import de.melberio.eightbitwonders.R;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import de.melberio.eightbitwonders.ColorResourceIds;
import de.melberio.eightbitwonders.ControlLayoutIds;
import de.melberio.eightbitwonders.BaseSettingsFragment;
import de.melberio.eightbitwonders.Emulation;
import de.melberio.eightbitwonders.EmulationUi;
import de.melberio.eightbitwonders.KeyInputFragment;
import de.melberio.eightbitwonders.MappedSpinner;
import de.melberio.eightbitwonders.ResourceIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VirtualKeyboardFragment extends KeyInputFragment {
    private static final String TAG = "de.melberio.eightbitwonders.vice.S1";
    /**
     * Every KeyButton found by registerKeyButtons; onStart clears it before each rescan so no view
     * is listed twice.
     */
    private final List keyButtons = new LinkedList();
    private final LinkedList touchedKeys = new LinkedList(); // keysTouched
    private final LinkedList pressedKeys = new LinkedList(); // keysDown
    private final LinkedList usedModifiers = new LinkedList(); // usedModificators
    /**
     * Set once matchKeyWidth copies a width; onCreateView resets it, so each new view gets one
     * copy.
     */
    private boolean widthApplied = false;
    /**
     * Maps the "col/row" id from ToggledKeyButton.getKeyId to the set of toggle buttons that share
     * it.
     */
    private final Map keyGroups = new LinkedHashMap();

    // give one key of the numeric block the measured width of another one, once per created view
    private void matchKeyWidth(View view) {
        View v = view.findViewById(R.id.numKeys);
        if (v != null) {
            View sourceKey = v.findViewById(R.id.widthSourceKey);
            View targetKey = v.findViewById(R.id.widthTargetKey);
            if (sourceKey != null && targetKey != null) {
                view.post(() -> {
                    ViewGroup.LayoutParams layoutParams = targetKey.getLayoutParams();
                    int sourceWidth = sourceKey.getMeasuredWidth();
                    // A zero measured width means the source has no size yet, so nothing changes
                    // and widthApplied stays false, letting a later call copy the width.
                    if (sourceWidth > 0 & !widthApplied) {
                        layoutParams.width = sourceWidth;
                        widthApplied = true;
                        targetKey.setLayoutParams(layoutParams);
                    }
                });
            }
        }
    }

    /**
     * Highlighting replaces the background with a flat color, and clearing restores the drawable
     * from getOriginalColor.
     */
    private void setKeyHighlighted(KeyCapView key, boolean set) {
        key.setHighlighted(set);
        if (set)
            key.setBackgroundColor(getResources().getColor(R.color.keyHighlight));
        else
            key.setBackground(key.getOriginalColor());
    }

    /**
     * Sticky keys flip on each touch. Other active keys are pressed on a first touch and released
     * on a touch while still in pressedKeys. Inactive keys are always pressed, and each other held
     * active non-sticky key is marked used so that onKeyReleased can let it go.
     */
    private void onKeyClicked(KeyCapView key) {
        if (key.isActive()) {
            if (key.isSticky()) {
                if (touchedKeys.contains(key)) {
                    setKeyHighlighted(key, false);
                    dispatchKey(key, false);
                    touchedKeys.remove(key);
                } else {
                    // While a sticky key is touched, a locked key is not sent, but it is still
                    // highlighted and is kept out of touchedKeys.
                    if (!key.isLocked() || !hasPressedModifier()) {
                        dispatchKey(key, true);
                        touchedKeys.add(key);
                    }
                    setKeyHighlighted(key, true);
                }
            } else {
                if (pressedKeys.contains(key)) {
                    setKeyHighlighted(key, false);
                    dispatchKey(key, false);
                    touchedKeys.remove(key);
                } else {
                    setKeyHighlighted(key, true);
                    dispatchKey(key, true);
                    touchedKeys.add(key);
                    // A fresh press starts the key as unused, so ending this touch alone keeps it
                    // held.
                    usedModifiers.remove(key);
                }
            }
            // A locked key and a latched key held together mark the one already pressed as used.
            // For example, touching a latched key while a locked one is pressed marks the locked
            // one.
            for (Iterator iter = pressedKeys.iterator(); iter.hasNext(); ) {
                KeyCapView b = (KeyCapView) iter.next();
                if (b.isActive()) {
                    if (b != key && !b.isSticky()) {
                        if ((key.isLatched() && b.isLocked() ||
                                key.isLocked() && b.isLatched()) && !usedModifiers.contains(b)) {
                            usedModifiers.add(b);
                        }
                    }
                }
            }
        } else { // inactive key
            for (Iterator iter = pressedKeys.iterator(); iter.hasNext(); ) {
                KeyCapView k = (KeyCapView) iter.next();
                if (k.isActive() && k != key && !k.isSticky()) {
                    if (!usedModifiers.contains(k)) {
                        usedModifiers.add(k);
                    }
                }
            }
            setKeyHighlighted(key, true);
            dispatchKey(key, true);
            touchedKeys.add(key);
        }
    }

    /**
     * True when any touched key is sticky; an empty touchedKeys gives false.
     */
    private boolean hasPressedModifier() {
        boolean ret = false;
        for (Iterator iter = touchedKeys.iterator(); iter.hasNext(); ) {
            KeyCapView b = (KeyCapView) iter.next();
            if (b.isSticky()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Ids missing from the view are skipped, and a null list does nothing.
     */
    private void setKeysVisibility(View v, ArrayList list, int mode) {
        if (list != null) {
            for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                int id = (Integer) iter.next();
                Log.v(VirtualKeyboardFragment.class.getSimpleName(),
                        (mode == View.VISIBLE ? "showing " : "hiding ") + v.findViewById(id));
                if (v.findViewById(id) != null) {
                    v.findViewById(id).setVisibility(mode);
                }
            }
        }
    }

    /**
     * Only ids that resolve to a KeyCapView change; other ids and a null list are ignored.
     */
    private void setKeysHighlighted(View v, ArrayList keys, boolean highlight) {
        if (keys != null) {
            for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
                int keyId = (Integer) iter.next();
                View button = v.findViewById(keyId);
                if (button instanceof KeyCapView) {
                    setKeyHighlighted(((KeyCapView) button), highlight);
                }
            }
        }
    }

    /**
     * The emulation is told first, then pressedKeys is updated, so the list mirrors what was sent.
     */
    private void dispatchKey(KeyCapView key, boolean press) {
        int row = key.getRow();
        int col = key.getCol();
        if (press) {
            ViceEmulation.getInstance().keypressed(key.getId(), row, col, key.getShiftState());
        } else {
            ViceEmulation.getInstance().keyreleased(key.getId(), row, col, key.getShiftState());
        }
        if (press) {
            pressedKeys.add(key);
        } else {
            pressedKeys.remove(key);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewGroup v = (ViewGroup) getView();
        if (v != null) {
            // Rescanning at each start makes every key view hold this fragment as its controller.
            keyButtons.clear();
            registerKeyButtons(v, this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // matchKeyWidth posts once more itself, so the width is read only after the work already
        // queued for the view has run.
        view.post(() -> matchKeyWidth(view));
    }

    void dumpKeyState() {
        Log.d(TAG, "keysDown: " + pressedKeys);
        Log.d(TAG, "keysTouched: " + touchedKeys);
        Log.d(TAG, "usedModificators" + usedModifiers);
    }

    /**
     * Only view state is restored: the key is highlighted and marked touched, but nothing is sent,
     * since the emulation already reports it pressed.
     */
    void restoreToggleState(ToggledKeyButton tb) {
        if (ViceEmulation.getInstance().isToggleKeyPressed(tb.getRow(), tb.getCol()) && !touchedKeys.contains(tb)) {
            setKeyHighlighted(tb, true);
            touchedKeys.add(tb);
        }
    }

    void onKeyTouched(KeyButton view) {
        onKeyClicked(view);
    }

    void onToggleKeyPressed(ToggledKeyButton tb) {
        // Every button sharing tb's column and row is flipped, tb included. A touched one is
        // unhighlighted and dispatched as a press when its row is negative and as a release
        // otherwise; an untouched one goes through onKeyClicked.
        if (keyGroups.containsKey(tb.getKeyId())) {
            Set group = (Set) keyGroups.get(tb.getKeyId());
            if (group != null) {
                for (Iterator iter = group.iterator(); iter.hasNext(); ) {
                    KeyCapView kb = (KeyCapView) iter.next();
                    if (touchedKeys.contains(kb)) {
                        setKeyHighlighted(kb, false);
                        dispatchKey(kb, kb.getRow() < 0);
                        touchedKeys.remove(kb);
                    } else {
                        onKeyClicked(kb);
                    }
                }
            }
        }
        ViceEmulation vice = ViceEmulation.getInstance();
        View cv = requireView();
        // The emulation records whether tb ended up touched, and restoreToggleState reads this
        // back for views registered later.
        vice.setToggleKeyPressed(tb.getRow(), tb.getCol(), touchedKeys.contains(tb));
        // When the emulation reports a keyset switch, the hide list is applied before the show
        // list, so an id in both lists ends visible.
        if (vice.toggleKeyset(tb.getRow(), tb.getCol())) {
            // Every returned id must exist in the view from requireView(), because the result of
            // findViewById is used without a check.
            int[] oldIds = vice.hideKeysAfterKeypress(tb.getRow(), tb.getCol());
            int[] newIds = vice.showKeysAfterKeypress(tb.getRow(), tb.getCol());
            for (int id : oldIds) {
                cv.findViewById(id).setVisibility(View.GONE);
            }
            for (int id : newIds) {
                cv.findViewById(id).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A HashSet per id keeps each button in its group at most once, even if setKeyboardController
     * runs again.
     */
    void registerToggleKey(ToggledKeyButton tb, String keyId) {
        Set<KeyCapView> keysInGroupSet;
        if (!keyGroups.containsKey(keyId)) {
            keysInGroupSet = new HashSet<>();
            keyGroups.put(keyId, keysInGroupSet);
        } else {
            keysInGroupSet = (Set<KeyCapView>) keyGroups.get(keyId);
        }
        if (keysInGroupSet != null) {
            keysInGroupSet.add(tb);
        }
    }

    /**
     * Sticky keys skip the release logic, since onKeyClicked toggles them; only the keyset switch
     * at the end runs for them.
     */
    void onKeyReleased(KeyButton key) {
        LinkedList keysToRelease = new LinkedList();
        boolean lockedKeyPressed = false;
        boolean latchedKeyPressed = false;
        if (!key.isSticky()) {
            // Collects held active non-sticky keys whose touch already ended, which are modifiers
            // left pressed earlier. It also notes whether any held active key is locked or
            // latched.
            for (Iterator iter = pressedKeys.iterator(); iter.hasNext(); ) {
                KeyCapView kb = (KeyCapView) iter.next();
                if (kb.isActive()) {
                    if (kb.isLocked()) {
                        lockedKeyPressed = true;
                    }
                    if (kb.isLatched()) {
                        latchedKeyPressed = true;
                    }
                    if (!kb.isSticky() && !touchedKeys.contains(kb)) {
                        keysToRelease.add(kb);
                    }
                }
            }
            if (key.isLocked()) {
                lockedKeyPressed = true;
            }
            if (key.isLatched()) {
                latchedKeyPressed = true;
            }
            // release an active key only if it has been used already
            // or if both a locked and a latched key are pressed
            if (key.isActive() && usedModifiers.contains(key) ||
                    lockedKeyPressed && latchedKeyPressed) {
                // do not release locked key when other modifiers are pressed
                if (!key.isLocked() || !hasPressedModifier()) {
                    dispatchKey(key, false);
                    usedModifiers.remove(key);
                }
                setKeyHighlighted(key, false);
            }
            // always release inactive keys
            if (!key.isActive()) {
                dispatchKey(key, false);
                setKeyHighlighted(key, false);
            }
            // release the other keys pressed in addition to the released key
            for (Iterator iter = keysToRelease.iterator(); iter.hasNext(); ) {
                // For example, tap an active modifier and release it: it is unused, so it stays
                // pressed. Then press a letter, and onKeyClicked marks the modifier used. On
                // releasing the letter, the inactive letter is released, and the untouched
                // modifier is released here.
                KeyCapView b = (KeyCapView) iter.next();
                // do not release locked key when other modifiers are pressed
                if (!b.isLocked() || !hasPressedModifier()) {
                    dispatchKey(b, false);
                    usedModifiers.remove(b);
                }
                setKeyHighlighted(b, false);
            }
            // Removing the key from touchedKeys lets a held, unused key be picked up by
            // keysToRelease on a later release.
            touchedKeys.remove(key);
        }
        ViceEmulation vice = ViceEmulation.getInstance();
        // getView may be null here, unlike requireView in onToggleKeyPressed; in that case the
        // keyset switch is skipped.
        View cv = getView();
        if (cv != null && vice.toggleKeyset(key.getRow(), key.getCol())) {
            int[] oldIds = vice.hideKeysAfterKeypress(key.getRow(), key.getCol());
            int[] newIds = vice.showKeysAfterKeypress(key.getRow(), key.getCol());
            for (int id : oldIds) {
                cv.findViewById(id).setVisibility(View.GONE);
            }
            for (int id : newIds) {
                cv.findViewById(id).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Held keys are unhighlighted, and the emulation keyboard is cleared in one call. pressedKeys,
     * touchedKeys and usedModifiers keep their entries.
     */
    void releaseAllKeys() {
        for (Iterator iter = pressedKeys.iterator(); iter.hasNext(); ) {
            KeyCapView b = (KeyCapView) iter.next();
            setKeyHighlighted(b, false);
        }
        ViceEmulation.getInstance().keyboardKeyClear();
    }

    /**
     * Walks the tree depth first. Each KeyCapView gets the controller, which also restores and
     * groups a ToggledKeyButton, and each KeyButton is appended to keyButtons. Every recursion
     * level passes the list to the emulation, so the outermost call hands over the complete list.
     */
    void registerKeyButtons(ViewGroup v, VirtualKeyboardFragment controller) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View view = v.getChildAt(i);
            if (view instanceof ViewGroup) {
                registerKeyButtons((ViewGroup) v.getChildAt(i), controller);
            }
            if (view instanceof KeyCapView) {
                ((KeyCapView) v.getChildAt(i)).setKeyboardController(controller);
                if (view instanceof KeyButton) {
                    keyButtons.add(view);
                }
            }
        }
        ViceEmulation.getInstance().setKeyButtons(keyButtons);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reset so matchKeyWidth copies the width once into the new view.
        widthApplied = false;
        int layoutId = requireArguments().getInt("layout_id");
        View view = inflater.inflate(layoutId, container, false);
        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            SwitchCompat showNumSwitch = v.findViewById(R.id.showNumSwitch);
            View flekasKeys = v.findViewById(R.id.mainKeys);
            View flekasNumKeys = v.findViewById(R.id.numKeys);
            if (showNumSwitch != null && flekasKeys != null && flekasNumKeys != null) {
                View finalFlekasKeys = flekasKeys;
                View finalFlekasNumKeys = flekasNumKeys;
                // Switching between the main block and the numeric block releases every held key
                // except toggle buttons. The loop walks a copy of pressedKeys because dispatchKey
                // removes entries from the list.
                showNumSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    finalFlekasKeys.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    finalFlekasNumKeys.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    showNumSwitch.post(() -> matchKeyWidth(view));
                    LinkedList keys = new LinkedList(pressedKeys);
                    for (Iterator i = keys.iterator(); i.hasNext(); ) {
                        KeyCapView correspondingModeKey = (KeyCapView) i.next();
                        if (!(correspondingModeKey instanceof ToggledKeyButton)) {
                            usedModifiers.remove(correspondingModeKey);
                            dispatchKey(correspondingModeKey, false);
                            setKeyHighlighted(correspondingModeKey, false);
                            touchedKeys.remove(correspondingModeKey);
                        }
                    }
                });
                // The starting block comes from the "show_num" argument and defaults to the main
                // keys.
                boolean showNumKeys = requireArguments().getBoolean("show_num", false);
                finalFlekasKeys.setVisibility(showNumKeys ? View.GONE : View.VISIBLE);
                finalFlekasNumKeys.setVisibility(showNumKeys ? View.VISIBLE : View.GONE);
                showNumSwitch.setChecked(showNumKeys);
            }
            // Highlight runs before dehighlight and hide before show, so an id in both lists ends
            // dehighlighted or visible. The dynamic lists are applied last and override the fixed
            // ones.
            setKeysHighlighted(view, requireArguments().
                    getIntegerArrayList("keys_to_highlight"), true);
            setKeysHighlighted(view, requireArguments().
                    getIntegerArrayList("keys_to_dehighlight"), false);
            setKeysVisibility(view, requireArguments().
                    getIntegerArrayList("keys_to_hide"), View.GONE);
            setKeysVisibility(view, requireArguments().
                    getIntegerArrayList("keys_to_show"), View.VISIBLE);
            setKeysVisibility(view, requireArguments().
                    getIntegerArrayList("dynamic_keys_to_hide"), View.GONE);
            setKeysVisibility(view, requireArguments().
                    getIntegerArrayList("dynamic_keys_to_show"), View.VISIBLE);
        }
        return view;
    }

    /**
     * A settings page with one spinner for choosing the emulation's hardware keyboard mapping.
     */
    public final static class KeyboardMappingFragment extends BaseSettingsFragment {

        /**
         * Wraps each named option from the emulation's keyboard functions as a selection entry
         * with the same id and name.
         */
        private List buildKeyboardFunctionList() {
            List l = new LinkedList();
            for (final Emulation.NamedOption g : (List<Emulation.NamedOption>)
                    ViceEmulation.getInstance().getHardwareKeyboardFunctions().getKeyboardItems()) {
                l.add(new EmulationUi.SelectionEntry() {

                    @Override
                    public String getId() {
                        return g.getId();
                    }

                    @Override
                    public String getLabel() {
                        return g.getName();
                    }
                });
            }
            return l;
        }

        private void populateMappingSpinner() {
            List l = buildKeyboardFunctionList();
            View v = requireView();
            MappedSpinner spinner = v.findViewById(R.id.keyboardMappingSpinner);
            spinner.setEntries(l);
            // The stored value is read with the spinner's tag as its key, falling back to the
            // spinner's default element. If several entries match, the last one stays selected.
            String id = ViceEmulation.getInstance().getEmulationUi().getCurrentUseropts()
                    .getStringValue((String) spinner.getTag(), spinner.getDefaultElementId());
            for (Iterator i = l.iterator(); i.hasNext(); ) {
                EmulationUi.SelectionEntry e = (EmulationUi.SelectionEntry) i.next();
                if (ViceEmulation.getInstance().isMatchingKeyboardMapping(e, id)) {
                    spinner.setSelection(e.getId());
                }
            }
        }

        @Override
        public void onSettingChanged(String key, String sel) {
            // A model change can change the mapping choices, so the spinner is refilled before the
            // change is passed on.
            if ("Model".equals(key)) {
                populateMappingSpinner();
            }
            super.onSettingChanged(key, sel);
        }

        @Override
        protected void onViewReady(View v) {
            super.onViewReady(v);
            // Without an emulation instance, the spinner is not filled.
            if (ViceEmulation.getInstance() != null) {
                populateMappingSpinner();
            }
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflating without a parent means the layout's root layout parameters are not
            // applied.
            return inflater.inflate(R.layout.keyboard_mapping, null);
        }
    }
}
