/*
 * Shows and edits a list of softkeys, each pairing an emulator key and optional modifier with
 * gamepad buttons, and turns gamepad key codes into key presses on a key state store. The list is
 * stored as JSON in Useropts: setUseropts or apply must run before loadSoftkeys or save, which
 * both read the useropts field. The add and edit row buttons open SoftkeyEditFragment with the
 * softkey, the key and modifier option lists and the whole list in a Bundle. That dialog opens
 * SoftkeyButtonFragment to capture a button, and hands the finished softkey to SettingsActivity.
 * putSoftkey merges a softkey back into the list by id and rebuilds the table rows.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.DialogFragment;

import resources.StyleIds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class SoftkeyConfigView extends LinearLayout {

    /**
     * Null when the context is not a BaseActivity; goBack then does nothing and apply throws.
     */
    private final BaseActivity activity;

    /**
     * Stays null until setUseropts or apply sets it; loadSoftkeys and save call methods on it.
     */
    private Useropts useropts = null;

    /**
     * Raw list of Softkey objects. loadSoftkeys replaces it, while putSoftkey and the delete
     * dialog change it in place; its order sets both row order and which softkey
     * findSoftkeyForKeyCode returns first.
     */
    private SoftkeyList softkeys = new SoftkeyList();

    public SoftkeyConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = context instanceof BaseActivity ? (BaseActivity) context : null;
        init();

    }

    /**
     * Maps the key code to a GamepadButton through keyCodeToButton, then scans softkeys in list
     * order and returns the first one whose button list holds that button. A key code missing from
     * the map looks up null, which no non-null button equals. putSoftkey keeps each button on one
     * softkey, so usually at most one can match.
     */
    private Softkey findSoftkeyForKeyCode(int keyCode) {
        for (Softkey softkey : (Iterable<Softkey>) softkeys) {
            if (softkey.getButtons() != null && !softkey.getButtons().isEmpty()) {
                for (GamepadButton button : softkey.getButtons()) {
                    if (keyCodeToButton.get(keyCode) == button) {
                        return softkey;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each button has two key codes, the named one and the numbered generic one. For example,
     * KEYCODE_BUTTON_A and KEYCODE_BUTTON_1 both become CONTROLLER_BUTTON_SOUTH. Key codes not
     * listed here, such as start or select, have no button and are ignored or reported as
     * unsupported.
     */
    private static final Map keyCodeToButton = new LinkedHashMap() {{
        put(KeyEvent.KEYCODE_BUTTON_A, GamepadButton.CONTROLLER_BUTTON_SOUTH);
        put(KeyEvent.KEYCODE_BUTTON_1, GamepadButton.CONTROLLER_BUTTON_SOUTH);
        put(KeyEvent.KEYCODE_BUTTON_B, GamepadButton.CONTROLLER_BUTTON_EAST);
        put(KeyEvent.KEYCODE_BUTTON_2, GamepadButton.CONTROLLER_BUTTON_EAST);
        put(KeyEvent.KEYCODE_BUTTON_X, GamepadButton.CONTROLLER_BUTTON_WEST);
        put(KeyEvent.KEYCODE_BUTTON_3, GamepadButton.CONTROLLER_BUTTON_WEST);
        put(KeyEvent.KEYCODE_BUTTON_Y, GamepadButton.CONTROLLER_BUTTON_NORTH);
        put(KeyEvent.KEYCODE_BUTTON_4, GamepadButton.CONTROLLER_BUTTON_NORTH);
        put(KeyEvent.KEYCODE_BUTTON_L1, GamepadButton.L1);
        put(KeyEvent.KEYCODE_BUTTON_5, GamepadButton.L1);
        put(KeyEvent.KEYCODE_BUTTON_R1, GamepadButton.R1);
        put(KeyEvent.KEYCODE_BUTTON_6, GamepadButton.R1);
        put(KeyEvent.KEYCODE_BUTTON_L2, GamepadButton.L2);
        put(KeyEvent.KEYCODE_BUTTON_7, GamepadButton.L2);
        put(KeyEvent.KEYCODE_BUTTON_R2, GamepadButton.R2);
        put(KeyEvent.KEYCODE_BUTTON_8, GamepadButton.R2);
        put(KeyEvent.KEYCODE_BUTTON_THUMBL, GamepadButton.L3);
        put(KeyEvent.KEYCODE_BUTTON_11, GamepadButton.L3);
        put(KeyEvent.KEYCODE_BUTTON_THUMBR, GamepadButton.R3);
        put(KeyEvent.KEYCODE_BUTTON_12, GamepadButton.R3);

        put(KeyEvent.KEYCODE_DPAD_UP, GamepadButton.DPAD_UP);
        put(KeyEvent.KEYCODE_DPAD_DOWN, GamepadButton.DPAD_DOWN);
        put(KeyEvent.KEYCODE_DPAD_LEFT, GamepadButton.DPAD_LEFT);
        put(KeyEvent.KEYCODE_DPAD_RIGHT, GamepadButton.DPAD_RIGHT);
        put(KeyEvent.KEYCODE_DPAD_CENTER, GamepadButton.DPAD_CENTER);
    }};

    /**
     * String resource per button, used for row text and dialog titles; every button value in
     * keyCodeToButton has an entry. A button without an entry gets no row in refreshButtons.
     */
    private static final Map buttonLabels = new LinkedHashMap() {{
        put(GamepadButton.CONTROLLER_BUTTON_SOUTH, R.string.buttonSouth);
        put(GamepadButton.CONTROLLER_BUTTON_EAST, R.string.buttonEast);
        put(GamepadButton.CONTROLLER_BUTTON_WEST, R.string.buttonWest);
        put(GamepadButton.CONTROLLER_BUTTON_NORTH, R.string.buttonNorth);
        put(GamepadButton.L1, R.string.buttonL1);
        put(GamepadButton.R1, R.string.buttonR1);
        put(GamepadButton.L2, R.string.buttonL2);
        put(GamepadButton.R2, R.string.buttonR2);
        put(GamepadButton.L3, R.string.buttonL3);
        put(GamepadButton.R3, R.string.buttonR3);

        put(GamepadButton.DPAD_UP, R.string.dpadUp);
        put(GamepadButton.DPAD_DOWN, R.string.dpadDown);
        put(GamepadButton.DPAD_LEFT, R.string.dpadLeft);
        put(GamepadButton.DPAD_RIGHT, R.string.dpadRight);
        put(GamepadButton.DPAD_CENTER, R.string.dpadCenter);
    }};

    private static final String TAG = SoftkeyConfigView.class.getSimpleName();

    /**
     * Inflating with this view as root attaches the layout's children to it and returns this view,
     * so cfgView is this layout.
     */
    void init() {
        Log.v(TAG, "init started");
        final SoftkeyConfigView self = this;
        final LinearLayout cfgView = (LinearLayout) ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.softkey_config_view, this);

        final LinearLayout buttonBar = cfgView.findViewById(R.id.softkeyConfigButtons);
        // The add action makes a new softkey and opens the edit dialog on it; the second action
        // goes back.
        BaseActivity.setupButton(
                buttonBar.findViewById(R.id.addSoftkeyButton),
                () -> {
                    Softkey softkey = new Softkey();
                    // putSoftkey calls equals on stored ids, so every softkey that reaches the
                    // list needs a non-null id; a random UUID also keeps a new softkey from
                    // matching an existing one.
                    softkey.id = UUID.randomUUID().toString();
                    // The cast needs the view to sit in a SettingsActivity; any other host throws
                    // ClassCastException here.
                    self.openSoftkeyFragment(((SettingsActivity) self.getContext()), softkey);
                },
                () -> {
                    self.goBack();
                });

        Log.v(TAG, "init finished");

    }

    private void goBack() {
        ComponentActivity activity = this.activity;
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Passes four arguments: the softkey being edited, the key options, the modifier options, and
     * the current list. The edit dialog forwards the list to the button dialog for its conflict
     * checks. The fragment tag matches the key name used for the softkey.
     */
    private void openSoftkeyFragment(SettingsActivity ctx, Softkey softkey) {
        SettingsActivity.SettingsState ss = ctx.getState();
        SoftkeyEditFragment softkeyFragment = new SoftkeyEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("__SOFTKEY__", softkey);
        bundle.putSerializable("__SOFTKEYS__", ss.getSoftkeyIds());
        bundle.putSerializable("__MODIFICATOR_SOFTKEYS__", ss.getSoftkeyList());
        bundle.putSerializable("ALL_SOFTKEYS", softkeys);
        softkeyFragment.setArguments(bundle);
        softkeyFragment.show(
                ctx.getSupportFragmentManager(), "__SOFTKEY__");
    }

    /**
     * Precondition: the host must be an EmulationActivity, otherwise IllegalStateException. The
     * order matters: useropts are set before loadSoftkeys reads them, and the freshly loaded list
     * is what the view model receives.
     */
    void apply(Useropts useropts) {
        BaseActivity activity = this.activity;
        if (!(activity instanceof EmulationActivity)) {
            throw new IllegalStateException("to apply " + this + "must be in " + EmulationActivity.class.getSimpleName());
        }
        EmulationActivity emulationActivity = (EmulationActivity) activity;
        setUseropts(useropts);
        loadSoftkeys();
        emulationActivity.getViewModel().setSoftkeys(softkeys);
    }

    /**
     * Builds a new list on every call instead of merging, so earlier in-memory edits are dropped.
     * A missing option passes an empty string to the deserializer, and a null result leaves the
     * list empty.
     */
    void loadSoftkeys() {
        Log.v(TAG, "logConfiguration started");
        serialization.JsonSerializer jsonSerializer = new serialization.JsonSerializer();
        softkeys = new SoftkeyList();

        // The cast requires the deserializer to return an ArrayList for the stored JSON; any other
        // non-null type throws ClassCastException.
        ArrayList softkeyListJs = (ArrayList) jsonSerializer.deserialize(
                useropts.getStringValue("USEROPT_SOFTKEYS", ""));
        if (softkeyListJs != null) {
            softkeys.addAll(softkeyListJs);
        }
        Log.v(TAG, "logConfiguration finished");
    }

    /**
     * Presses the modifier before the key, so the modifier is already held when the key goes down.
     * Returns true only when a softkey is bound to this code. For example, a softkey with modifier
     * SHIFT and key A presses SHIFT, then A.
     */
    boolean addKeyActions(int softkeyCode, Emulation.KeyStateStore keyStateStore) {
        Softkey match = this.findSoftkeyForKeyCode(softkeyCode);
        if (match != null) {
            if (match.getModifierKey() != null) {
                keyStateStore.pressKey(match.getModifierKey());
            }
            keyStateStore.pressKey(match.getKey());
            return true;
        }
        return false;
    }

    /**
     * Releases in the reverse order of addKeyActions, the key first and then the modifier. The
     * SHIFT and A example releases A, then SHIFT.
     */
    boolean removeKeyActions(int softkeyCode, Emulation.KeyStateStore keyStateStore) {
        Softkey match = this.findSoftkeyForKeyCode(softkeyCode);
        if (match != null) {
            keyStateStore.releaseKey(match.getKey());
            if (match.getModifierKey() != null) {
                keyStateStore.releaseKey(match.getModifierKey());
            }
            return true;
        }
        return false;
    }

    /**
     * Merges by id. A stored softkey with the same id but a different instance gets all fields
     * copied. The same instance was edited in place and only counts as found. Every other softkey
     * loses the incoming softkey's buttons. For example, if X holds SOUTH and a new Y arrives with
     * SOUTH, X drops SOUTH and Y is appended. The table is rebuilt at the end; nothing is
     * persisted until save.
     */
    void putSoftkey(Softkey softkey) {
        if (softkeys == null) {
            softkeys = new SoftkeyList();
        }
        boolean found = false;

        for (Softkey existiertSoftkey :
                (Iterable<Softkey>) softkeys) {
            if (existiertSoftkey.id.equals(softkey.id)) {
                if (existiertSoftkey != softkey) {
                    existiertSoftkey.label = softkey.label;
                    existiertSoftkey.key = softkey.key;
                    existiertSoftkey.modifierKey = softkey.modifierKey;
                    existiertSoftkey.showLabel = softkey.showLabel;
                    existiertSoftkey.requireButton = softkey.requireButton;
                    // A fresh list, so the stored softkey and the incoming one do not share a
                    // button list afterwards.
                    existiertSoftkey.buttons = new LinkedList<GamepadButton>();
                    existiertSoftkey.buttons.addAll(softkey.buttons);
                }
                found = true;
            } else {
                // a gamepad button belongs to one softkey only
                for (GamepadButton button :
                        softkey.buttons) {
                    existiertSoftkey.buttons.remove(button);
                }
            }
        }
        // Unknown ids go to the end, which puts them last in the table and last in the lookup
        // order of findSoftkeyForKeyCode.
        if (!found) {
            softkeys.add(softkey);
        }
        refreshList();
    }

    /**
     * Writes the whole list to the same option key that loadSoftkeys reads, in configuration
     * scope; useropts must already be set.
     */
    void save() {
        serialization.JsonSerializer jsonSerializer = new serialization.JsonSerializer();
        String json = jsonSerializer.serialize(softkeys);
        useropts.setValue(Useropts.Scope.CONFIGURATION, "USEROPT_SOFTKEYS", json);
    }

    /**
     * Sets an enabled flag per softkey on the layout. A softkey without requireButton always gets
     * false. One with requireButton gets true only when a connected joystick can produce one of
     * its buttons. The set of pressable buttons is built once, on the first softkey that needs it,
     * and reused for the rest. For example, a pad that reports KEYCODE_BUTTON_A adds SOUTH, so a
     * softkey with buttons [SOUTH, R1] is enabled.
     */
    void updateLayoutChecks(List joysticks, SoftkeysLinearLayout buttonLayout) {
        Set pressableButons = null;
        for (Softkey softkey :
                (Iterable<Softkey>) softkeys) {
            boolean enabled = false;
            if (softkey.requireButton) {
                if (pressableButons == null) {
                    pressableButons = new HashSet();
                    for (Object o :
                            joysticks) {
                        Joystick joystick = (Joystick) o;
                        // Breaking out of this labelled block skips keyboard and extended
                        // joysticks and moves on to the next joystick.
                        outerLoop:
                        {
                            if (joystick instanceof KeyboardJoystick || joystick instanceof ExtendedJoystick) {
                                break outerLoop;
                            }
                            // Checks every key code below getMaxKeyCode and keeps those that are
                            // gamepad buttons and present on this device. Codes with no entry in
                            // keyCodeToButton add nothing.
                            for (int i = 0; i < KeyEvent.getMaxKeyCode(); i++) {
                                if (!KeyEvent.isGamepadButton(i) || !joystick.deviceHasButtonWithKeycode(i)) {
                                    continue;
                                }
                                GamepadButton button = (GamepadButton) keyCodeToButton.get(i);
                                if (button != null) {
                                    pressableButons.add(button);
                                }
                            }
                        }
                    }
                }
                // The set is non-null here because the branch above builds it the first time
                // requireButton is seen.
                for (Object next :
                        pressableButons) {
                    if (softkey.buttons.contains(next)) {
                        enabled = true;
                        break;
                    }
                }
            }
            buttonLayout.setSoftkeyEnabled(softkey.id, enabled);
        }
    }

    void setUseropts(Useropts useropts) {
        this.useropts = useropts;
    }

    /**
     * Rows added by an earlier refresh carry View.NO_ID, so they are collected and removed, while
     * children with a real id stay. They are collected first because removing inside the index
     * loop would shift later children and skip some. New rows are inserted from index 1, below the
     * table's first child.
     */
    void refreshList() {
        TableLayout table = findViewById(R.id.softkeyTable);
        List rowRemovalLeaves = new LinkedList();
        for (int n = 0; n < table.getChildCount(); ++n) {
            if (table.getChildAt(n).getId() == View.NO_ID) {
                rowRemovalLeaves.add(table.getChildAt(n));
            }

        }
        for (Object o :
                rowRemovalLeaves) {
            table.removeView((View) o);
        }

        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // The empty hint is visible only when the list has no softkeys.
        findViewById(R.id.emptyListHint).setVisibility(softkeys.isEmpty() ? VISIBLE : GONE);

        int row = 1;
        final SoftkeyConfigView self = this;
        for (Softkey softkey :
                (Iterable<Softkey>) softkeys) {
            // Inflated without a parent and added to the table afterwards; when the softkey has no
            // label, the row keeps the layout's own text.
            TableRow itemRowView = (TableRow) layoutInflater.inflate(R.layout.softkey_list_row,
                    null);
            if (softkey.label != null) {
                TextView label = itemRowView.findViewById(R.id.rowLabel);
                label.setText(softkey.label);
            }

            table.addView(itemRowView, row++);

            // Deleting asks for confirmation first. Confirming removes the captured instance from
            // the list and rebuilds the rows. Softkey does not override equals, so removal matches
            // by identity. The change is in memory only until save.
            BaseActivity.setupButton(
                    itemRowView.findViewById(R.id.deleteButton),
                    () -> {
                        BaseActivity.DialogBuilder builder = new BaseActivity.DialogBuilder(itemRowView.getContext());
                        builder.setTitle(R.string.removeSoftkeyTitle)
                                .setMessage(getResources().getString(R.string.removeSoftkeyMessage, softkey.getLabel()))
                                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                    softkeys.remove(softkey);
                                    refreshList();

                                    dialog.dismiss();
                                })
                                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setOnCancelListener(DialogInterface::dismiss);

                        BaseActivity.DialogBuilder.showDialog(builder.create());
                    },
                    () -> {
                        self.goBack();
                    });

            // marks the row for removal on the next refresh
            itemRowView.setId(View.NO_ID);

            // Opens the edit dialog on the stored instance. putSoftkey accepts the result whether
            // it comes back as this instance or as another one with the same id.
            BaseActivity.setupButton(
                    itemRowView.findViewById(R.id.editButton),
                    () -> {
                        openSoftkeyFragment((SettingsActivity) getContext(), softkey);
                    },
                    () -> {
                        self.goBack();
                    });
        }
    }

    /**
     * Named list type so the Bundle value under "ALL_SOFTKEYS" can be cast back to it; LinkedList
     * is Serializable.
     */
    public static class SoftkeyList extends LinkedList {
    }

    /**
     * Serializable so it can travel in fragment argument Bundles and be written with the list.
     */
    static final class Softkey implements Serializable{
        /**
         * Matched by putSoftkey and the button conflict check; set to a random UUID when created
         * through the add button.
         */
        private String id = null;

        private String label = null;

        /**
         * Id of the chosen key option, or null when the "no key" entry is chosen; pressed and
         * released by the key action methods.
         */
        private String key = null;

        /**
         * Same rule as key; when set, it is pressed before the key and released after it.
         */
        private String modifierKey = null;

        /**
         * Apply stores false whenever the label is empty, because the checkbox is then hidden and
         * unchecked.
         */
        private boolean showLabel = true;

        /**
         * Read by updateLayoutChecks. Apply can only store true when the softkey has at least one
         * button, because the checkbox is visible only then.
         */
        private boolean requireButton = true;

        /**
         * Gamepad buttons that trigger this softkey; putSoftkey keeps each button on only one
         * softkey in the list.
         */
        private List<GamepadButton> buttons = new LinkedList<>();

        List<GamepadButton> getButtons() {
            return buttons;
        }

        public String getKey() {
            return key;
        }

        String getModifierKey() {
            return modifierKey;
        }

        boolean isShowLabel() {
            return showLabel;
        }

        String getId() {
            return id;
        }

        String getLabel() {
            return label;
        }
    }

    /**
     * Dialog that waits for a gamepad button and reports it, with the button it replaces, to
     * SettingsActivity.refreshSoftkeyFragment. The arguments are the softkey, the button being
     * replaced if any, and the full list for conflict checks.
     */
    public final static class SoftkeyButtonFragment extends DialogFragment {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final SoftkeyButtonFragment self = this;
            // A one-element array so the lambda can update it. It holds the last button that
            // triggered the used-elsewhere warning. For example, if EAST belongs to another
            // softkey, the first EAST release shows the hint and stores EAST, and a second EAST
            // release goes through. A different conflicting button in between restarts the count.
            final GamepadButton[] lastPressedButton = new GamepadButton[]{null};

            final SoftkeyConfigView.SoftkeyList softkeys = (SoftkeyConfigView.SoftkeyList)
                    self.requireArguments().getSerializable("ALL_SOFTKEYS");
            view.setOnKeyListener((v, keyCode, event) -> {
                // Null for key codes without a mapping; these reach the unsupported hint unless a
                // conflict check returns first.
                GamepadButton newButton = (GamepadButton) keyCodeToButton.get(keyCode);
                final Softkey softkey = (Softkey) self.requireArguments().getSerializable("__SOFTKEY__");
                // Acts only on the release of a gamepad key; presses and other keys return false
                // and are not consumed.
                if (event.getAction() == KeyEvent.ACTION_UP && KeyEvent.isGamepadButton(keyCode)) {
                    if (softkeys != null) {
                        boolean existsIdentical = false;
                        boolean existsDifferent = false;
                        for (Object o :
                                softkeys) {
                            Softkey currentSoftkey = (Softkey) o;
                            if (currentSoftkey.buttons.contains(newButton)) {
                                // Compares by id rather than identity, so the softkey from the
                                // arguments is recognised in the list whether or not it is the
                                // same instance.
                                if (softkey != null && currentSoftkey.getId().equals(softkey.getId())) {
                                    existsIdentical = true;
                                } else {
                                    existsDifferent = true;
                                }
                            }
                        }
                        // A button the edited softkey already has is refused: the hint shows and
                        // the dialog stays open.
                        if (existsIdentical) {
                            view.findViewById(R.id.buttonAlreadyAssignedHint).setVisibility(VISIBLE);
                            return true;
                        } else {
                            view.findViewById(R.id.buttonAlreadyAssignedHint).setVisibility(GONE);
                            if (existsDifferent) {
                                // a button used by another softkey has to be pressed twice
                                if (lastPressedButton[0] != newButton) {
                                    view.findViewById(R.id.buttonUsedElsewhereHint).setVisibility(VISIBLE);
                                    lastPressedButton[0] = newButton;
                                    return true;
                                }
                            } else {
                                view.findViewById(R.id.buttonUsedElsewhereHint).setVisibility(GONE);
                            }
                        }
                    }
                    if (newButton != null) {
                        // Null when the dialog was opened to add a button, because
                        // openButtonDialog then leaves this argument out.
                        final GamepadButton currentButton = (GamepadButton) self.requireArguments().getSerializable("__BUTTON__");

                        if (softkey != null) {
                            // When the softkey already holds the button, nothing is refreshed, but
                            // the dialog still closes.
                            if (softkey != null && !softkey.buttons.contains(newButton)) {
                                ((SettingsActivity) self.requireActivity()).refreshSoftkeyFragment(softkey, currentButton, "__SOFTKEY__", newButton);
                            }
                        }
                        self.dismiss();
                        return true;
                    } else {
                        view.findViewById(R.id.unsupportedButtonHint).setVisibility(VISIBLE);
                        return true;
                    }
                }
                return false;
            });
            // The view needs focus for its key listener to receive key events.
            view.requestFocus();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.dialogStyle);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Not attached here; the DialogFragment adds the returned view itself.
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.gamepad_button_dialog, container,
                    false);

            final GamepadButton currentButton = (GamepadButton) this.requireArguments().getSerializable("__BUTTON__");
            final Softkey softkey = (Softkey) this.requireArguments().getSerializable("__SOFTKEY__");
            Integer label = (Integer) buttonLabels.get(currentButton);
            final TextView title = view.findViewById(R.id.dialogTitle);
            title.setVisibility(VISIBLE);
            // The title says "change" only when a current button with a known label was passed,
            // and the message names that button; otherwise it says "add".
            if (currentButton != null && label != null) {
                title.setText(R.string.changeButtonTitle);
                String text = getResources().getString(R.string.changeButtonMessage, getResources().getString(label));
                ((TextView) view.findViewById(R.id.dialogMessage)).setText(text);
            } else {
                title.setText(R.string.addButtonTitle);
            }

            BaseActivity.setupButton(
                    view.findViewById(R.id.cancelButton),
                    this::dismiss,
                    () -> {
                    });

            final SoftkeyButtonFragment self = this;
            // Reacts to any gamepad key event, whatever its action. A mapped button is reported
            // straight away without the conflict checks and closes the dialog; an unmapped one
            // shows the unsupported hint.
            view.setOnKeyListener((v, keyCode, event) -> {
                GamepadButton button = (GamepadButton) keyCodeToButton.get(keyCode);
                if (KeyEvent.isGamepadButton(keyCode)) {
                    if (button != null) {
                        ((SettingsActivity) self.requireActivity()).refreshSoftkeyFragment(softkey, currentButton, "__SOFTKEY__", button);
                        self.dismiss();
                    } else {
                        view.findViewById(R.id.unsupportedButtonHint).setVisibility(VISIBLE);
                    }
                    return true;
                }
                return false;
            });
            return view;
        }
    }

    /**
     * Dialog that edits one softkey: the key and modifier spinners, the label, the show-label and
     * require-button checkboxes, and the list of gamepad buttons. Apply writes the choices into
     * the softkey and passes it to SettingsActivity.refreshSoftkeys.
     */
    public final static class SoftkeyEditFragment extends DialogFragment {

        /**
         * The label this dialog generated last; current text equal to it counts as generated and
         * may be replaced.
         */
        private String lastLabel = "";

        /**
         * For example, with key A and modifier SHIFT, an empty field becomes "SHIFT + A" and
         * lastLabel is set to it. Once the user types "Fire", the text no longer equals lastLabel
         * and is kept.
         */
        private void updateLabel(MappedSpinner keyStrokeSpinner, MappedSpinner modifierSpinner, EditText labelEditText) {
            String label = (labelEditText.getText().toString());
            // only replace labels that were generated, not ones entered by the user
            boolean changeAllowed = label.isEmpty() || label.equals(this.lastLabel);
            if (changeAllowed) {
                label = composeLabel(keyStrokeSpinner, modifierSpinner);
                labelEditText.setText(label);
                this.lastLabel = label;
            }
        }

        /**
         * Position 0 is always a "no key" entry with an empty id, followed by one entry per option
         * from the named argument. Apply and the listeners treat position 0 as "none".
         * requireNonNull throws if the argument is missing.
         */
        private List buildEntries(String whichSoftkeys) {
            List result = new LinkedList();
            result.add(new EmulationUi.SelectionEntry() {
                @Override
                public String getLabel() {
                    return SoftkeyEditFragment.this.requireContext().getResources().getString(R.string.noKey);
                }

                @Override
                public String getId() {
                    return "";
                }

                @Override
                public String toString() {
                    return getLabel();
                }
            });
            Serializable options = this.requireArguments().getSerializable(whichSoftkeys);
            Objects.requireNonNull(options);
            for (Emulation.NamedOption option :
                    (List<Emulation.NamedOption>) options) {
                result.add(new EmulationUi.SelectionEntry() {
                    @Override
                    public String getLabel() {
                        return option.getName();
                    }

                    @Override
                    public String getId() {
                        return option.getId();
                    }

                    @Override
                    public String toString() {
                        return getLabel();
                    }
                });
            }
            return result;
        }

        /**
         * Works from the displayed texts. The no-key text becomes an empty string, and the
         * modifier is prefixed only when its spinner is enabled and not at position 0. A key at
         * position 0 disables the modifier spinner, so choosing a modifier but no key yields "".
         */
        private static String composeLabel(MappedSpinner keyStrokeSpinner, MappedSpinner modifierSpinner) {
            String label;
            label = keyStrokeSpinner.getSelectedItem().toString();
            if (keyStrokeSpinner.getContext().getResources().getString(R.string.noKey).equals(label)) {
                label = "";
            }
            if (modifierSpinner.isEnabled() && modifierSpinner.getSelectedItemPosition() != 0) {
                label = modifierSpinner.getSelectedItem().toString() + " + " + label;
            }
            return label;
        }

        /**
         * Selects the first entry whose id equals the given one. A null id, as on a new softkey,
         * matches no entry, including the empty-id one, so the selection stays where setEntries
         * left it.
         */
        private void populateSpinner(List entries, MappedSpinner spinner, String id) {
            spinner.setEntries(entries);
            for (int n = 0; n < entries.size(); ++n) {
                if (((EmulationUi.SelectionEntry) entries.get(n)).getId().equals(id)) {
                    spinner.setSelection(n);
                    break;
                }
            }
        }

        /**
         * Leaving out "__BUTTON__" is what tells the button dialog to add rather than replace. The
         * full list is forwarded for its conflict checks.
         */
        private void openButtonDialog(BaseActivity activity, Softkey softkey, GamepadButton currentButton) {
            SoftkeyButtonFragment buttonFragment = new SoftkeyButtonFragment();
            Bundle buttonBundle = new Bundle();
            buttonBundle.putSerializable("__SOFTKEY__", softkey);
            if (currentButton != null) {
                buttonBundle.putSerializable("__BUTTON__", currentButton);
            }
            buttonBundle.putSerializable("ALL_SOFTKEYS", requireArguments().getSerializable("ALL_SOFTKEYS"));
            buttonFragment.setArguments(buttonBundle);
            buttonFragment.show(
                    activity.getSupportFragmentManager(), "__SOFTKEYBUTTON__");
        }

        /**
         * Apply is enabled only while the key spinner shows something other than the no-key text.
         */
        private void updateApplyButton(ViewGroup view) {
            MappedSpinner spinner = view.findViewById(R.id.keySpinner);
            Button applyButton = view.findViewById(R.id.applyButton);
            applyButton.setEnabled(!view.getContext().getResources().getString(R.string.noKey).equals(spinner.getSelectedItem().toString()));
        }

        /**
         * An empty label hides the show-label checkbox and unchecks it, so apply then stores
         * showLabel false.
         */
        private void updateCheckBox(ViewGroup view) {
            CheckBox checkBox = view.findViewById(R.id.showLabelCheckbox);
            EditText labelEdit = view.findViewById(R.id.labelEdit);
            if (labelEdit.getText().toString().isEmpty()) {
                checkBox.setVisibility(GONE);
                checkBox.setChecked(false);
            } else {
                checkBox.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.dialogStyle);
        }

        /**
         * Rebuilds the button rows using the same NO_ID marker as refreshList. When the list is
         * not empty, the require-button checkbox shows the softkey's value. When it is empty, the
         * checkbox is hidden and unchecked, which makes apply store requireButton false.
         */
        void refreshButtons(LayoutInflater inflater, final ViewGroup viewGroup, Softkey softkey) {
            CheckBox requireButtonCheckBox = viewGroup.findViewById(R.id.requireButtonCheckbox);
            TableLayout table = viewGroup.findViewById(R.id.gamepadButtonTable);
            List rowRemovalLeaves = new LinkedList();
            for (int n = 0; n < table.getChildCount(); ++n) {
                if (table.getChildAt(n).getId() == View.NO_ID) {
                    rowRemovalLeaves.add(table.getChildAt(n));
                }
            }
            for (Object o :
                    rowRemovalLeaves) {
                table.removeView((View) o);
            }
            if (!softkey.getButtons().isEmpty()) {
                for (GamepadButton button : softkey.getButtons()) {
                    Integer label = (Integer) buttonLabels.get(button);
                    if (label != null) {
                        // Inflating with the table as root attaches the row and returns the table.
                        // The lookup below therefore finds the new row only because earlier rows
                        // have already had their id cleared to NO_ID.
                        View itemRowView = inflater.inflate(R.layout.gamepad_button_list_row, table);
                        View row = (TableRow) itemRowView.findViewById(R.id.gamepadButtonRow);
                        TextView textView = row.findViewById(R.id.rowLabel);
                        textView.setText((getResources().getString(label)));
                        // marks the row for removal on the next refresh
                        row.setId(View.NO_ID);
                        BaseActivity.setupButton(
                                row.findViewById(R.id.changeGamepadButton),
                                () -> {
                                    openButtonDialog((BaseActivity) getActivity(), softkey, button);
                                },
                                this::dismiss);
                        BaseActivity.setupButton(
                                row.findViewById(R.id.deleteButton),
                                () -> {
                                    BaseActivity.DialogBuilder builder = new BaseActivity.DialogBuilder(
                                            SoftkeyEditFragment.this.requireContext());
                                    builder.setTitle(R.string.removeButtonTitle)
                                            .setMessage(getResources().getString(R.string.removeButtonMessage, getResources().getString(label)))
                                            .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                                // Removes the button from the softkey right away
                                                // rather than on apply, then rebuilds the rows.
                                                softkey.getButtons().remove(button);
                                                refreshButtons(getLayoutInflater(), (ViewGroup) requireView(), softkey);
                                                dialog.dismiss();
                                            })
                                            .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                                dialog.dismiss();
                                            })
                                            .setOnCancelListener(DialogInterface::dismiss);

                                    BaseActivity.DialogBuilder.showDialog(builder.create());
                                },
                                this::dismiss);
                    }
                }
                table.findViewById(R.id.emptyListHint).setVisibility(GONE);
                requireButtonCheckBox.setVisibility(VISIBLE);
                requireButtonCheckBox.setChecked(softkey.requireButton);

            } else {
                table.findViewById(R.id.emptyListHint).setVisibility(VISIBLE);
                requireButtonCheckBox.setVisibility(GONE);
                requireButtonCheckBox.setChecked(false);
            }
            final SoftkeyEditFragment self = this;

            // Both of the first two actions open the button dialog with no current button, which
            // means add.
            BaseActivity.setupButton(viewGroup.findViewById(R.id.addGamepadButton),
                    () -> {
                        self.openButtonDialog((BaseActivity) self.getActivity(), softkey, null);
                    }, () -> {
                        self.openButtonDialog((BaseActivity) self.getActivity(), softkey, null);
                    }, self::dismiss, null);
        }

        /**
         * Fills the dialog from the softkey and wires its listeners. The softkey's fields change
         * when the label loses focus and when apply runs; the buttons list also changes through
         * the row delete dialog.
         */
        View bindView(final LayoutInflater inflater, final ViewGroup viewGroup, Softkey softkey) {
            final TextView title = viewGroup.findViewById(R.id.dialogTitle);
            title.setText(R.string.softkeyDialogTitle);
            title.setVisibility(VISIBLE);

            final MappedSpinner keyStrokeSpinner = viewGroup.findViewById(R.id.keySpinner);
            final MappedSpinner modifierSpinner = viewGroup.findViewById(R.id.modifierSpinner);
            final EditText labelEditText = viewGroup.findViewById(R.id.labelEdit);

            if (softkey.getLabel() != null) {
                labelEditText.setText(softkey.getLabel());
            }
            final SoftkeyEditFragment self = this;
            final EditText _labelEditText = labelEditText;
            // When the label field loses focus empty, a generated label is shown but softkey.label
            // stays null; any other text is stored as the label.
            _labelEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    if (labelEditText.getText().toString().isEmpty()) {
                        self.updateLabel(keyStrokeSpinner, modifierSpinner, _labelEditText);
                        softkey.label = null;
                    } else {
                        softkey.label = labelEditText.getText().toString();
                    }
                    self.updateCheckBox(viewGroup);
                    self.updateApplyButton(viewGroup);
                }
            });

            refreshButtons(inflater, viewGroup, softkey);

            // Kept final so apply can map the selected positions back to entry ids.
            final List softkeyEntries = this.buildEntries("__SOFTKEYS__");
            final List modifierEntries = this.buildEntries("__MODIFICATOR_SOFTKEYS__");

            keyStrokeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override // android.widget.AdapterView$OnItemSelectedListener
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The modifier can only be chosen while a real key (position above 0) is
                    // selected.
                    viewGroup.findViewById(R.id.modifierSpinner).setEnabled(position > 0);
                    SoftkeyEditFragment.this.updateLabel(keyStrokeSpinner, modifierSpinner, labelEditText);
                    SoftkeyEditFragment.this.updateCheckBox(viewGroup);
                    SoftkeyEditFragment.this.updateApplyButton(viewGroup);
                }

                @Override // android.widget.AdapterView$OnItemSelectedListener
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            populateSpinner(softkeyEntries, keyStrokeSpinner, softkey.key);
            modifierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override // android.widget.AdapterView$OnItemSelectedListener
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    SoftkeyEditFragment.this.updateLabel(keyStrokeSpinner, modifierSpinner, labelEditText);
                }

                @Override // android.widget.AdapterView$OnItemSelectedListener
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            populateSpinner(modifierEntries, modifierSpinner, softkey.modifierKey);
            updateCheckBox(viewGroup);
            updateApplyButton(viewGroup);

            // Positions above 0 store the entry id and position 0 stores null. The label is
            // regenerated if it was empty or generated, then stored. requireButton counts only
            // while its checkbox is visible. The dialog closes before the softkey is handed to
            // SettingsActivity.
            BaseActivity.setupButton(
                    viewGroup.findViewById(R.id.applyButton),
                    () -> {
                        int position = keyStrokeSpinner.getSelectedItemPosition();
                        if (position > 0) {
                            softkey.key = (((EmulationUi.SelectionEntry) softkeyEntries.get(position)).getId());
                        } else {
                            softkey.key = (null);
                        }
                        position = modifierSpinner.getSelectedItemPosition();
                        if (position > 0) {
                            softkey.modifierKey = (((EmulationUi.SelectionEntry) modifierEntries.get(position)).getId());
                        } else {
                            softkey.modifierKey = (null);
                        }
                        self.updateLabel(keyStrokeSpinner, modifierSpinner, labelEditText);
                        softkey.label = (labelEditText.getText().toString());
                        softkey.showLabel = (((CheckBox) viewGroup.findViewById(R.id.showLabelCheckbox)).isChecked());
                        CheckBox requireButtonCheckBox = viewGroup.findViewById(R.id.requireButtonCheckbox);
                        // A hidden checkbox, meaning the softkey has no buttons, gives false even
                        // when it is checked.
                        softkey.requireButton = (requireButtonCheckBox.isChecked() && requireButtonCheckBox.getVisibility() == VISIBLE);
                        self.dismiss();
                        ((SettingsActivity) self.requireActivity()).refreshSoftkeys(softkey);
                    }, () -> {
                    }
            );

            ((CheckBox) viewGroup.findViewById(R.id.showLabelCheckbox)).setChecked(softkey.showLabel);

            return viewGroup;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.softkey_dialog, container,
                    false);
            // Binds the softkey passed under "__SOFTKEY__"; bindView reads its fields, so that
            // argument must be present.
            View ret = this.bindView(inflater, view, (Softkey) this.requireArguments().getSerializable("__SOFTKEY__"));
            return ret;
        }
    }
}
