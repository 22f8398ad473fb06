/*
 * Keeps the values a settings screen has changed as in-memory overrides plus deferred write
 * actions, and commits them to the Useropts options only when flush runs on a store without a
 * parent. bindView restores each tagged widget from an override, then the stored option, then a
 * default, and installs listeners that record each change and report it to registered views and
 * settings fragments. A nested store copies its parent's overrides and joystick assignments, and
 * its flush merges them back into the parent instead of writing. attach must run on the root store
 * before reading or binding, and setCleanups before bindView sees a view with an id.
 */
package de.melberio.eightbitwonders;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Small store for retrieving and storing values for setting items.
 */
class SettingsStore implements Serializable {
    private final static String TAG = "p8";
    /**
     * Port number to the joysticks assigned there; assignJoystick keeps each joystick in at most
     * one list, and these assignments take precedence over stored ports until flush.
     */
    private final Map<Integer, List<Joystick>> joystickPorts = new HashMap<>();
    /**
     * Values changed since the last root flush; the read methods consult these before the options,
     * so the screen shows edits that are not yet written.
     */
    private final Map<String, Boolean> boolOverrides = new HashMap<>();
    private final Map<String, Integer> intOverrides = new HashMap<>();
    // keyed by widget id (int) or by setting name (String)
    private final Map<Object, Runnable> pendingWrites = new LinkedHashMap<>();
    private final Map<String, String> stringOverrides = new HashMap<>();
    /**
     * Views whose visibility depends on another setting, in registration order; registering an id
     * again replaces the earlier view.
     */
    private final Map<Integer, View> viewsById = new LinkedHashMap<>();
    private Useropts options;
    private SettingsActivity activity = null;
    /**
     * Null for a root store; decides whether flush writes or merges.
     */
    private final SettingsStore parent;
    /**
     * Entries are removed by bindView for each bound view whose id they contain.
     */
    private Map<Integer, ?> cleanups;
    /**
     * For each registered view whose value source is triggered by this key, shows the view only if
     * the new value equals the trigger value, e.g. trigger "A" and new value "B" gives GONE; a
     * null trigger or new value leaves visibility unchanged. Every BaseSettingsFragment is then
     * told about the change.
     */
    private void notifyValueChanged(String key, String newValue) {
        for(int viewId : viewsById.keySet()) {
            var source = activity.createValueSource(viewId);
            var settingName = source.getTriggerSetting();
            var triggerValue = source.getTriggerValue();
            if (settingName != null && settingName.equals(key) && triggerValue != null && newValue != null) {
                var view = viewsById.get(viewId);
                view.setVisibility(triggerValue.equals(newValue) ? View.VISIBLE : View.GONE);
            }
        }

        for (var fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseSettingsFragment bsf) {
                bsf.onSettingChanged(key, newValue);
            }
        }
    }

    // Register a view under its ID so we can manage visibility changes
    final void registerView(int viewId, View view) {
        viewsById.put(viewId, view);
    }

    /**
     * Root store; options and activity stay null until attach.
     */
    SettingsStore() {
        parent = null;
    }
    // Constructor for nested store
    SettingsStore(SettingsStore parent) {
        // The joystick lists are copied, so assignments here leave the parent's alone until flush.
        // Pending writes, registered views and cleanups are not inherited.
        parent.joystickPorts.forEach((port, joysticks) -> joystickPorts.put(port, new LinkedList<>(joysticks)));
        stringOverrides.putAll(parent.stringOverrides);
        boolOverrides.putAll(parent.boolOverrides);
        intOverrides.putAll(parent.intOverrides);
        // Shares the same options and activity references, so a nested store needs no attach.
        options = parent.options;
        activity = parent.activity;
        this.parent = parent;
    }

    /**
     * Queues a port write for every joystick the activity lists, then either merges everything
     * into the parent or, at the root, writes and clears.
     */
    void flush() {
        // Write all joystick port settings into pending writes
        for(var joystick : activity.getJoysticks()) {
            // Stays -1 when no port list holds the joystick, so unassigned joysticks are written
            // as -1; if several lists held it, the last one iterated would win.
            int port = -1;
            for(var portNumber : joystickPorts.keySet()) {
                var joysticksPerPort = joystickPorts.get(portNumber);
                if (joysticksPerPort != null && joysticksPerPort.contains(joystick)) {
                    port = portNumber;
                }
            }
            final var finalport = port;
            // Keyed by setting name, so a repeated flush replaces this write rather than adding
            // another.
            pendingWrites.put("JOYSTICK_" + joystick.getId() + "_PORT", () -> getOptions().setValue(Useropts.Scope.CONFIGURATION, "JOYSTICK_" + joystick.getId() + "_PORT", finalport));
        }

        if (parent != null) {
            // Replaces the parent's list only for ports present here; ports the child dropped keep
            // their parent lists.
            parent.joystickPorts.putAll(joystickPorts);
            for(var viewId : pendingWrites.keySet()) {
                // Removing before putting moves the key to the end of the parent's
                // insertion-ordered map, so this write runs after the parent's older ones.
                parent.pendingWrites.remove(viewId);
                parent.pendingWrites.put(viewId, pendingWrites.get(viewId));
            }
            for(String key : boolOverrides.keySet()) {
                parent.boolOverrides.remove(key);
                parent.boolOverrides.put(key, boolOverrides.get(key));
            }
            for(String key : intOverrides.keySet()) {
                parent.intOverrides.remove(key);
                parent.intOverrides.put(key, intOverrides.get(key));
            }
            for(String key : stringOverrides.keySet()) {
                parent.stringOverrides.remove(key);
                parent.stringOverrides.put(key, stringOverrides.get(key));
            }
        } else {
            // Writes assignments directly, then the queued actions run in insertion order,
            // including the joystick port writes queued above.
            for (int portNumber : joystickPorts.keySet()) {
                var joysticksForPort = joystickPorts.get(portNumber);
                if (joysticksForPort != null) {
                    for(var joystick : joysticksForPort) {
                        getOptions().setValue(Useropts.Scope.CONFIGURATION, "JOYSTICK_" + joystick.getId() + "_PORT", portNumber);
                    }
                }
            }

            for (var cmd : pendingWrites.values()) {
                cmd.run();
            }
            // Clearing the overrides makes later reads fall back to the freshly written options.
            pendingWrites.clear();
            boolOverrides.clear();
            stringOverrides.clear();
            intOverrides.clear();
        }
    }

    /**
     * Get the settings activity this store is attached to.
     * @return the settings activity
     */
    SettingsActivity getActivity() {
        return activity;
    }
    /**
     * Pending assignment first; otherwise the stored option, or -1 if none is stored.
     */
    int getPort(Joystick joystick) {
        for (int portNumber : joystickPorts.keySet()) {
            var joysticksForPort = joystickPorts.get(portNumber);
            if (joysticksForPort != null && joysticksForPort.contains(joystick)) {
                return portNumber;
            }
        }
        return readInt("JOYSTICK_" + joystick.getId() + "_PORT", -1);
    }
    int readInt(String settingName, int defaultValue) {
        if (intOverrides.containsKey(settingName)) {
            return intOverrides.get(settingName);
        } else {
            return getOptions().getIntegerValue(settingName, defaultValue);
        }
    }
    String readString(String settingName, String defaultValue) {
        if (stringOverrides.containsKey(settingName)) {
            return stringOverrides.get(settingName);
        } else {
            return getOptions().getStringValue(settingName, defaultValue);
        }
    }

    /**
     * An override mapped to null is ignored and the option is read instead.
     */
    boolean readBoolean(String settingName, boolean defaultValue) {
        if (boolOverrides.containsKey(settingName) && boolOverrides.get(settingName) != null) {
            var boolValue = boolOverrides.get(settingName);
            if (boolValue != null) {
                return boolValue;
            }
        }
        return getOptions().getBooleanValue(settingName, defaultValue);
    }

    /**
     * Resolved through the attached activity each time, so a queued write uses the scope current
     * at flush.
     */
    protected final SettingsActivity.Scope getScope(int widgetId) {
        return activity.createValueSource(widgetId).getScope();
    }

    protected final Useropts getOptions() {
        return options;
    }

    /**
     * Translates screen scopes to option scopes: SHARED writes at EMULATOR scope and UNIQUE at
     * CONFIGURATION scope.
     */
    private final static Map<SettingsActivity.Scope, Useropts.Scope> scopeMap = new HashMap<>() {{
        put(SettingsActivity.Scope.GLOBAL, Useropts.Scope.GLOBAL);
        put(SettingsActivity.Scope.SHARED, Useropts.Scope.EMULATOR);
        put(SettingsActivity.Scope.UNIQUE, Useropts.Scope.CONFIGURATION);
    }};

// --------------------------------------------
// bindView – populate a visible view
// --------------------------------------------
    final void bindView(View v) {
        // — Spinners (classic + mapped)
        if (v instanceof Spinner spinner && v.getTag() != null) {
            boolean isMapped = v instanceof MappedSpinner;
            // where nothing is stored, the machine's own value
            String defaultValue = activity.getState().getDefaultSettings().getOrDefault((String) spinner.getTag(),
                    isMapped ? ((MappedSpinner) spinner).getDefaultElementId() : null);

            // A null result leaves the spinner's current selection untouched.
            String savedId = readString((String) spinner.getTag(), defaultValue);
            if (savedId != null) {
                if (isMapped) {
                    ((MappedSpinner) spinner).setSelection(savedId);
                } else {
                    // Stays -1 if no entry's id matches; with duplicate ids the last match wins.
                    int idx = -1;
                    for (int i = 0; i < spinner.getCount(); i++) {
                        EmulationUi.SelectionEntry se = (EmulationUi.SelectionEntry) spinner.getItemAtPosition(i);
                        if (se.getId().equals(savedId)) { idx = i; }
                    }
                    spinner.setSelection(idx);
                }
            }

            // Mapped spinners get a listener only on the first bind, so a rebind keeps the first
            // listener and the shown value it captured.
            if (spinner instanceof MappedSpinner) {
                if (spinner.getOnItemSelectedListener() == null) {
                    // Captured after restoring, so picking the same entry again queues nothing
                    // while no override or stored value differs.
                    String shown = ((MappedSpinner) spinner).getSelection();
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String enumName = ((MappedSpinner) spinner).getSelection();
                            notifyValueChanged((String) spinner.getTag(), enumName);
                            // the selection shown at binding is written only once the user changes it
                            if (!Objects.equals(enumName, readString((String) spinner.getTag(), shown))) {
                                queueStringChange(spinner.getId(), (String) spinner.getTag(), enumName);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) { }
                    });
                }
            } else {
                // classic SelectionEntry spinner
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        EmulationUi.SelectionEntry selectedEntry = (EmulationUi.SelectionEntry) spinner.getItemAtPosition(position);
                        String enumName = selectedEntry.getId();
                        notifyValueChanged((String) spinner.getTag(), enumName);
                        queueStringChange(spinner.getId(), (String) spinner.getTag(), enumName);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
            }
        }

        // — RadioGroup ------------------------------------------------------------
        if (v instanceof RadioGroup radioGroup && v.getTag() != null) {
            // Installed before the saved button is checked, so restoring a different selection
            // fires it and queues the saved value again.
            radioGroup.setOnCheckedChangeListener(((rg, checkedId) -> {
                // The checked button's tag is the value stored for the group's tag.
                notifyValueChanged((String) rg.getTag(), (String) rg.findViewById(checkedId).getTag());
                queueStringChange(rg.getId(), (String) rg.getTag(), (String) rg.findViewById(checkedId).getTag());
            }));
            // With nothing saved, or no child tag matching, the group keeps its layout state.
            String savedTag = readString((String) radioGroup.getTag(), null);
            if (savedTag != null) {
                // Find and check the matching radio button
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    View child = radioGroup.getChildAt(i);
                    if (savedTag.equals(child.getTag())) {
                        radioGroup.check(radioGroup.getChildAt(i).getId());
                    }
                }
            }
        }

        // — CheckBoxes (classic + mapped)
        if (v instanceof CheckBox cb && v.getTag() != null) {
            boolean isMapped = cb instanceof MappedCheckBox;
            // Plain checkboxes use "true" and "false" only for change notifications; their value
            // is queued as a boolean.
            String checkedValue = isMapped ? ((MappedCheckBox) cb).valueFor(true) : "true";
            String uncheckedValue = isMapped ? ((MappedCheckBox) cb).valueFor(false) : "false";

            // The listener is set before setChecked, so restoring a state different from the
            // current one queues it.
            if (isMapped) {
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    notifyValueChanged((String) cb.getTag(), cb.isChecked() ? checkedValue : uncheckedValue);
                    queueStringChange(cb.getId(), (String) cb.getTag(), cb.isChecked() ? checkedValue : uncheckedValue);
                    ((MappedCheckBox) cb).updateTargetVisibility();
                });
                String savedValue = readString((String) cb.getTag(), cb.isChecked() ? checkedValue : uncheckedValue);
                // Any saved string other than the checked value leaves the box unchecked.
                cb.setChecked(savedValue.equals(checkedValue));
            } else {
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    notifyValueChanged((String) cb.getTag(), cb.isChecked() ? checkedValue : uncheckedValue);
                    queueBooleanChange(cb.getId(), (String) cb.getTag(), cb.isChecked());
                });
                cb.setChecked(readBoolean((String) cb.getTag(), cb.isChecked()));
            }
        }

        // — SeekBars ---------------------------------------------------------------
        if (v instanceof SeekBar seekBar && v.getTag() != null) {
            Log.v(TAG, "entering SeekBar");
            // Progress is restored before the listener exists, so restoring queues nothing; the
            // current progress is the default.
            seekBar.setProgress(readInt(seekBar.getTag().toString(), seekBar.getProgress()));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Notifies and queues on every progress change, whether or not it came from the
                // user.
                @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    notifyValueChanged((String) seekBar.getTag(), String.valueOf(seekBar.getProgress()));
                    queueIntChange(seekBar.getId(), (String) seekBar.getTag(), seekBar.getProgress());
                }
                @Override public void onStartTrackingTouch(SeekBar s) { }
                @Override public void onStopTrackingTouch(SeekBar s) { }
            });
            Log.v(TAG, "entering SeekBar");
        }

        if (v instanceof ShaderSettingsView shaderSettingsView) {
            shaderSettingsView.loadShaderList(this);
        }

        // Views without an id are skipped; cleanups must already be set.
        if (v.getId() != View.NO_ID && cleanups.containsKey(v.getId())) {
            cleanups.remove(v.getId());
        }
    }

    /**
     * Removes the joystick from every port before adding it, e.g. moving it from port 1 to 2
     * leaves port 1's list without it and flush writes 2; emptied lists stay in the map.
     */
    void assignJoystick(Joystick joystick, int port) {
        for (var portNumber : joystickPorts.keySet()) {
            var joysticksForPort = joystickPorts.get(portNumber);
            if (joysticksForPort != null) {
                joysticksForPort.remove(joystick);
            }
        }
        if (joystickPorts.get(port) == null) {
            joystickPorts.put(port, new LinkedList<>());
        }
        Objects.requireNonNull(joystickPorts.get(port)).add(joystick);
    }

    /**
     * Drops the whole list; getPort then falls back to the stored option for those joysticks,
     * while a later flush writes -1 for them.
     */
    public void unassignPort(int port) {
        joystickPorts.remove(port);
    }

    final void attach(SettingsActivity activity) {
        this.activity = activity;
        this.options = activity.getUseropts();
    }

    public void setCleanups(Map<Integer, ?> cleanups) {
        this.cleanups = cleanups;
    }

    /**
     * The override is visible to readInt at once; the write is keyed by widget id, so later
     * changes from the same widget replace the queued write.
     */
    void queueIntChange(int widgetId, String name, int value) {
        intOverrides.put(name, value);
        pendingWrites.put(widgetId, () -> {
           switch (getScope(widgetId)) {
               case GLOBAL -> getOptions().setValue(Useropts.Scope.GLOBAL, name, value);
               case SHARED -> getOptions().setValue(Useropts.Scope.EMULATOR, name, value);
               case UNIQUE -> getOptions().setValue(Useropts.Scope.CONFIGURATION, name, value);
           }
        });
    }

    /**
     * The scope is looked up through scopeMap when the write runs.
     */
    void queueStringChange(int widgetId, String name, String value) {
        stringOverrides.put(name, value);
        pendingWrites.put(widgetId, () -> getOptions().setValue(scopeMap.get(getScope(widgetId)), name, value));
    }

    void queueBooleanChange(int widgetId, String name, boolean value) {
        boolOverrides.put(name, value);
        pendingWrites.put(widgetId, () -> {
            switch (getScope(widgetId)) {
                case GLOBAL -> getOptions().setValue(Useropts.Scope.GLOBAL, name, value);
                case SHARED -> getOptions().setValue(Useropts.Scope.EMULATOR, name, value);
                case UNIQUE -> getOptions().setValue(Useropts.Scope.CONFIGURATION, name, value);
            }
        });
    }

    /**
     * Keyed by setting name with a fixed scope, so it is a separate entry from any widget-keyed
     * write for the same setting.
     */
    void queueScopedInt(SettingsActivity.Scope scope, String name, int value) {
        intOverrides.put(name, value);
        pendingWrites.put(name, () -> getOptions().setValue(scopeMap.get(scope), name, value));
    }

    void queueScopedBoolean(SettingsActivity.Scope scope, String name, boolean value) {
        boolOverrides.put(name, value);
        pendingWrites.put(name, () -> getOptions().setValue(scopeMap.get(scope), name, value));
    }

    /**
     * Both writes are keyed by their option names, so calling again for the same options
     * replaces both.
     */
    void queueDualChange(int group, final String default_opt, final String shader_opt, final String defaultValue, final String shaderValue) {
        // No override is recorded, so readString keeps returning the stored values until flush;
        // both writes use configuration scope.
        pendingWrites.put(default_opt, () -> getOptions().setValue(Useropts.Scope.CONFIGURATION, default_opt, defaultValue));
        pendingWrites.put(shader_opt, () -> getOptions().setValue(Useropts.Scope.CONFIGURATION, shader_opt, shaderValue));
    }
}
