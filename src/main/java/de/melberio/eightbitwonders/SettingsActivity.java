/*
 * Lets the user edit an emulation's hardware options: SettingsContract packs a SettingsState
 * snapshot, the configuration's open sections and some flags into an Intent, and the activity
 * reads that snapshot back through getState on every use. While the layout inflates, both
 * onCreateView overloads record custom XML attributes per view id into attributeValues and
 * attributeScopes, which createValueSource later reads. onCreate attaches a new SettingsStore,
 * builds one JoystickConfigView row per port, and loadSections then fills those rows' spinners
 * with Joystick sections. assignPort keeps portsByNumber, each Joystick's own port number and the
 * store in step. Done flushes the store and returns RESULT_OK; Back returns RESULT_CANCELED; both
 * return the open group ids.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The settings activity which configures the current hardware emulation options.
 */
public final class SettingsActivity extends BaseSettingsActivity {

    /**
     * Interface for values read from layout attributes.
     */
    interface ValueSource {
        String getValue();

        Scope getScope();

        String getDefaultValue();

        /** The setting whose value shows or hides the view (its key attribute), or null. */
        default String getTriggerSetting() {
            // In the anonymous source built by createValueSource, getDefaultValue reads the key
            // attribute map, so this default returns the view's key attribute.
            return getDefaultValue();
        }

        /** The value of that setting which shows the view (its value attribute). */
        default String getTriggerValue() {
            // In createValueSource, getValue reads the value attribute recorded for the same view
            // id, so this default returns that attribute.
            return getValue();
        }
    }

    /**
     * Contract implementation for launching SettingsActivity from other activities.
     * Handles building the intent with orientation, configuration, state, etc.
     */
    final static class SettingsContract extends ActivityResultContract<LaunchParams, Intent> {
        /**
         * Final and set to false by the only constructor, so buildIntent targets SettingsActivity
         * and not QuickSettingsActivity.
         */
        private final boolean quickSettings;

        SettingsContract() {
            quickSettings = false;
        }

        @Override
        public Intent createIntent(Context context, LaunchParams input) {
            // Delegates to buildIntent, which can also be called directly to build the same Intent
            // without a launcher.
            return buildIntent(context, input);
        }

        public Intent buildIntent(Context context, LaunchParams input) {
            Intent intent;
            if (quickSettings) {
                intent = new Intent(context, QuickSettingsActivity.class);
            } else {
                intent = new Intent(context, SettingsActivity.class);
            }
            LaunchParams launchParams = input;
            int screen_orientation;
            // The configuration name picks the orientation. PORTRAIT and LANDSCAPE map to their
            // sensor variants, which let the device turn to either side of that orientation. Every
            // other result leaves the orientation unspecified.
            switch (BaseActivity.resolveOrientation(context, launchParams.getConfiguration().getConfigurationName())) {
                case PORTRAIT:
                    screen_orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    break;
                case LANDSCAPE:
                    screen_orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    break;
                default:
                    screen_orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    break;
            }
            intent.putExtra("screen_orientation", screen_orientation);
            // onCreate reads OPENSECTIONS, the list of expanded group ids.
            // updateKeyboardVisibility and onCreate read ALLOWKEYBOARD. getState reads
            // CURRENT_STATE. onCreate and applyAttributesToViews read MODEL_IS_FIXED.
            intent.putExtra("OPENSECTIONS", launchParams.getConfiguration().getOpenSections());
            intent.putExtra("CONFIGURATION", launchParams.getConfiguration().getConfiguration());
            intent.putExtra("ALLOWKEYBOARD", true);
            // SettingsState is Serializable, so the Serializable overload of putExtra stores it;
            // getState casts it back.
            intent.putExtra("CURRENT_STATE", launchParams.getState());
            intent.putExtra("MODEL_IS_FIXED", launchParams.isModelFixed());
            intent.putExtra("AVAILABLE_CONFIGURATIONS", launchParams.availableConfigs);
            return intent;
        }

        @Override
        public Intent parseResult(int resultCode, Intent intent) {
            // resultCode is ignored and the data Intent is returned as is. Done and Back each put
            // OPENSECTIONS into that Intent, so a caller relying on this value alone gets the
            // sections but not which button ended the activity.
            return intent;
        }
    }

    /**
     * Bundle of launch parameters for SettingsActivity: list of configurations,
     * the active configuration, the model-fixed flag, and a state snapshot.
     */
    static class LaunchParams implements Serializable {
        private final SettingsActivity.SettingsState state;
        private final EmulationViewModel configuration;
        /**
         * Copied into the MODEL_IS_FIXED extra.
         */
        private final boolean modelFixed;
        private final LinkedList availableConfigs = null;


        LaunchParams(EmulationViewModel configuration, boolean modelFixed, SettingsActivity.SettingsState state) {
            this.modelFixed = modelFixed;
            this.configuration = configuration;
            this.state = state;
        }

        SettingsState getState() {
            return state;
        }

        EmulationViewModel getConfiguration() {
            return configuration;
        }

        boolean isModelFixed() {
            return modelFixed;
        }
    }

    /**
     * Serializable snapshot of the emulation's mutable settings: joystick
     * port assignments, extra inputs, autofire/keyboard
     * mappers, softkey definitions and machine-specific settings. It is
     * produced from the live {@link Emulation} objects and passed to
     * SettingsActivity.
     */
    static class SettingsState implements Serializable, Emulation.JoystickConfig, Emulation.HardwareKeyboardFunctions, Emulation.MachineSettingsFunction {
        /**
         * Port number (Integer) to port label (String). setupJoystickRows reads the label, and a
         * row is built only for ports whose label is non-null.
         */
        private final Map joystickPorts = new HashMap<>();
        /**
         * Port numbers as boxed Integers; isExtentedJoystick and isSimulatingKeystrokes autobox
         * their int argument so that List.contains matches them.
         */
        private final LinkedList extendedJoysticks = new LinkedList<>();
        private final LinkedList simulatingKeystrokes = new LinkedList<>();
        private final Map deviceTypesByPort = new HashMap<>();
        private final List keyboardItems = new LinkedList<>();
        /**
         * Port to the boxed autofire frequency; ports missing here read as 0 in
         * getAutofireFrequency.
         */
        private final Map autofireByPort = new HashMap<>();
        /**
         * Keyed by Boolean false and true, matching the modelFixed argument of getMachineSettings;
         * each value is a list of view ids that must be made visible.
         */
        private final Map machineSettings = new HashMap<>();
        private final Map<String, String> defaultSettings = new HashMap<>();
        /**
         * Port to the softkey ids of that port's joystick-to-keyboard mapper;
         * setupModifierSpinners uses them as the key options.
         */
        private final Map mapperNames = new HashMap<>();
        /**
         * Port to the softkey labels of the same mapper; setupModifierSpinners uses them as the
         * modifier options.
         */
        private final Map mapperValues = new HashMap<>();
        private final LinkedList softkeyIds = new LinkedList<>();
        private final LinkedList softkeyList = new LinkedList<>();
        /**
         * A random id per snapshot. As a serialized field it survives the round trip through the
         * Intent, and it is the key into the static stateByKey map.
         */
        private final String stateId = UUID.randomUUID().toString();
        private final List enabledPorts;
        private final boolean softwareKeyboardEnabled;
        private final boolean modelFixed;
        private final boolean allowKeyboard;
        // Keyboard fragments by state id, kept outside the serialized state.
        private static final Map stateByKey = Collections.synchronizedMap(new HashMap<>());


        /**
         * Copies everything from the live Emulation at construction time; later changes to the
         * emulation are not seen by this snapshot. Each emulation function object may be null, and
         * each null one leaves its part of the snapshot empty.
         */
        SettingsState(Emulation emulation, ControlStyles styles, EmulationViewModel config) {
            Emulation.JoystickConfig joystickConfig = emulation.getJoystickFunctions();
            // Stays null when the emulation has no joystick functions or no port map, so
            // getEnabledPorts can return null.
            List enabledPorts = null;
            if (joystickConfig != null) {
                Map jps = joystickConfig.getJoystickports();
                if (jps != null) {
                    joystickPorts.putAll(jps);
                    // For each port the flags, device types, autofire rate and mapper data are
                    // copied, so later lookups by port need no live emulation.
                    for (Integer portNumber : (Set<Integer>) joystickPorts.keySet()) {
                        int port = portNumber;
                        if (joystickConfig.isExtentedJoystick(portNumber)) {
                            extendedJoysticks.add(port);
                        }
                        if (joystickConfig.isSimulatingKeystrokes(portNumber)) {
                            simulatingKeystrokes.add(port);
                        }
                        deviceTypesByPort.put(port, new LinkedList(joystickConfig.getAvailableInputDevicetypes(portNumber)));
                        autofireByPort.put(port, joystickConfig.getAutofireFrequency(portNumber));
                        // Only ports that have a mapper get entries. For the others
                        // getJoystickMappers returns null, and createJoystickRow then hides the
                        // modifier section.
                        if (joystickConfig.getJoystickToKeyboardMapper(port) != null) {
                            mapperNames.put(port, joystickConfig.getJoystickToKeyboardMapper(port).getSoftkeyIds());
                            mapperValues.put(port, joystickConfig.getJoystickToKeyboardMapper(port).getSoftkeyLabels());
                        }
                    }
                    LinkedList allPorts = new LinkedList(joystickPorts.keySet());
                    // A fixed model or an allowed keyboard keeps every port enabled; otherwise the
                    // control styles choose the subset.
                    if (styles.isFixedModel() || styles.isKeyboardAllowed()) {
                        enabledPorts = new ArrayList(allPorts);
                    } else {
                        enabledPorts = styles.filterEnabledPorts(allPorts);
                    }

                }
            }
            this.enabledPorts = enabledPorts;
            Emulation.HardwareKeyboardFunctions keyboardFunctions = emulation.getHardwareKeyboardFunctions();
            if (keyboardFunctions != null) {
                if (keyboardFunctions.getKeyboardItems() != null) {
                    keyboardItems.addAll(keyboardFunctions.getKeyboardItems());
                }
                // Fragments are not Serializable, so the fragment is parked in the static map
                // under stateId and fetched again by getKeyboardFragment.
                stateByKey.put(stateId, keyboardFunctions.getKeyboardFragment());
            }
            Emulation.MachineSettingsFunction machineSettings = emulation.getMachineSettingsFunction();
            if (machineSettings != null) {
                // Fresh copies are passed because addDualMonitorKey appends to the list it
                // receives. Each list gains R.id.dualMonitorKey when the emulation has dual
                // monitor functions, so that view is shown as well.
                this.machineSettings.put(false, addDualMonitorKey(emulation, new LinkedList(machineSettings.getMachineSettings(false))));
                this.machineSettings.put(true, addDualMonitorKey(emulation, new LinkedList(machineSettings.getMachineSettings(true))));
                defaultSettings.putAll(machineSettings.getDefaultSettings());
            }
            Emulation.KeyStateStore keyStateStore = emulation.getSoftkeyFunctions();
            if (keyStateStore != null) {
                softkeyIds.addAll(keyStateStore.getSoftkeyIds());
                softkeyList.addAll(keyStateStore.getSoftkeyLabels());
            }
            Emulation.SoftwareKeyboardFunctions softwareKeyboardFunctions = emulation.getSoftwareKeyboardFunctions();
            // The software keyboard counts as enabled only when the emulation offers it, the
            // configuration supports it, and isAvailable reports true.
            if (softwareKeyboardFunctions != null && config.supportsSoftwareKeyboard()) {
                softwareKeyboardEnabled = softwareKeyboardFunctions.isAvailable();
            } else {
                softwareKeyboardEnabled = false;
            }
            modelFixed = styles.isFixedModel();
            allowKeyboard = styles.isKeyboardAllowed();
        }

        /**
         * Appends to the given list and returns the same list.
         */
        private List addDualMonitorKey(Emulation emulation, List settings) {
            if (emulation.getDualMonitorFunctions() != null) {
                settings.add(R.id.dualMonitorKey);
            }
            return settings;
        }

        /**
         * The body is empty, so the interface methods below that only call it leave the snapshot
         * unchanged.
         */
        private void clearUnsupported() {
        }

        @Override
        public List getKeyboardItems() {
            return keyboardItems;
        }

        @Override
        public List getMachineSettings(boolean modelFixed) {
            // Returns null when the emulation had no machine-settings function, because the map
            // then has no entries for either key.
            return (List) machineSettings.get(modelFixed);
        }

        @Override
        public Map<String, String> getDefaultSettings() {
            return defaultSettings;
        }

        /**
         * Null for ports without a joystick-to-keyboard mapper.
         */
        List getJoystickOutputs(int port) {
            return (List) mapperNames.get(port);
        }

        List getJoystickMappers(int port) {
            return (List) mapperValues.get(port);
        }

        LinkedList getSoftkeyList() {
            return softkeyList;
        }

        LinkedList getSoftkeyIds() {
            return softkeyIds;
        }

        List getEnabledPorts() {
            return enabledPorts;
        }

        boolean isSoftwareKeyboardEnabled() {
            return softwareKeyboardEnabled;
        }

        @Override
        public BaseSettingsFragment getKeyboardFragment() {
            // Returns null when no fragment was stored under this stateId, and also when the
            // stored fragment itself was null.
            if (stateByKey.containsKey(stateId)) {
                return (BaseSettingsFragment) stateByKey.get(stateId);
            }
            return null;
        }

        boolean isAllowKeyboard() {
            return allowKeyboard;
        }

        @Override
        protected void finalize() throws Throwable {
            // Drops this snapshot's entry when the snapshot is collected, so the static map does
            // not keep its fragment reachable after that.
            stateByKey.remove(stateId);
            super.finalize();
        }

        @Override
        public int getAutofireFrequency(int port) {
            // Ports that were never recorded read as 0.
            Integer result = (Integer) autofireByPort.get(port);
            if (result == null) {
                return 0;
            }
            return result;
        }

        @Override
        public List getAvailableInputDevicetypes(int port) {
            // Null for a port that had no entry in the emulation's port map.
            return (List) deviceTypesByPort.get(port);
        }

        @Override
        public Emulation.KeyStateStore getJoystickToKeyboardMapper(Integer port) {
            // Returns null for every port. The mapper data are read instead through
            // getJoystickOutputs and getJoystickMappers.
            clearUnsupported();
            return null;
        }

        @Override
        public Map getJoystickports() {
            return joystickPorts;
        }

        @Override
        public boolean isExtentedJoystick(int port) {
            return extendedJoysticks.contains(port);
        }

        @Override
        public boolean isSimulatingKeystrokes(int port) {
            return simulatingKeystrokes.contains(port);
        }

        @Override
        public void applyUseropts(Useropts useropts, Runnable runnable) {
            clearUnsupported();
        }

        @Override
        public void onJoystickChanged(String controllerId, Emulation.DeviceType device, int port, boolean positional, float xValue, float yValue, Set keys) {
            clearUnsupported();
        }

        @Override
        public void setActiveInputDeviceType(int port, Emulation.DeviceType inputDeviceType) {
            clearUnsupported();
        }

        @Override
        public boolean handleKeyDown(KeyEvent event) {
            clearUnsupported();
            return false;
        }

        @Override
        public boolean handleKeyUp(KeyEvent event) {
            clearUnsupported();
            return false;
        }

        boolean isModelFixed() {
            return modelFixed;
        }

    }

    /**
     * Scope in which settings are stored for a given machine.
     */
    enum Scope {
        /**
         * parseAttributes maps the XML scope values 1, 2 and 3 to these constants in declaration
         * order; createValueSource falls back to UNIQUE for views without a scope.
         */
        GLOBAL,
        SHARED,
        UNIQUE
    }

    /**
     * Target ids of expanded group headers. onCreate replaces this list with the OPENSECTIONS
     * extra, the header listeners add and remove ids, and Done and Back return a copy of it.
     */
    private List openSections = new LinkedList();
    /**
     * The joystick sections as passed to loadSections, taken before ConfigurableJoystick is
     * inserted at index 0.
     */
    private final List sectionList = new LinkedList<>();
    /**
     * Row view to port number; with viewsByPort it forms a two-way map. createJoystickRow fills
     * both, and setupJoystickRows clears both before rebuilding.
     */
    private final Map portByView = new HashMap();
    private final HashMap viewsByPort = new HashMap();
    /**
     * Attribute index to a map of view id to the attribute's string. parseAttributes records only
     * the attributes listed here, because it iterates this map's keys.
     */
    private final Map attributeValues = new LinkedHashMap<Integer, Map<Integer, String>>() {
        {
            put(R.styleable.settingAttrs_key, new LinkedHashMap<>());
            put(R.styleable.settingAttrs_value, new LinkedHashMap<>());
            put(R.styleable.settingAttrs_flag, new LinkedHashMap<>());
            put(R.styleable.settingAttrs_entry, new LinkedHashMap<>());
            put(R.styleable.settingAttrs_label, new LinkedHashMap<>());
            put(R.styleable.settingAttrs_hint, new LinkedHashMap<>());
            put(R.styleable.settingAttrs_tag, new LinkedHashMap<>());
        }
    };
    /**
     * View id to Scope. The preset entry gives globalScopeView the GLOBAL scope unless a scope
     * attribute on a view with that id replaces it.
     */
    private final Map attributeScopes = new LinkedHashMap() {
        {
            put(R.id.globalScopeView, Scope.GLOBAL);
        }
    };
    /**
     * Null until initContent attaches a store; until then applyAttributesToViews registers no
     * views.
     */
    private SettingsStore machine = null;
    /**
     * Port number to the Joystick now on that port, or to null when the port was emptied.
     * PORT_NOT_CONNECTED is not stored as a key.
     */
    private final LinkedHashMap portsByNumber = new LinkedHashMap();

    /**
     * Adapter item wrapping a {@link Joystick} for display in a port-selection spinner.
     */
    interface JoystickItem extends EmulationUi.SelectionEntry {
        Joystick getJoystick();
    }

    /**
     * Spinner item for the "No joystick" option.
     */
    private static class NoJoystickItem implements JoystickItem {
        /**
         * Kept so the label can be looked up from resources each time the spinner shows it.
         */
        private final Context context;

        NoJoystickItem(Context context) {
            this.context = context;
        }

        @Override
        public String getLabel() {
            return toString();
        }

        @Override
        public String getId() {
            return "";
        }

        @Override
        public Joystick getJoystick() {
            return null;
        }

        @Override
        public String toString() {
            return context.getResources().getString(R.string.noneLabel);
        }
    }

    /**
     * Populates the joystick port spinners with available joystick devices. Displays detected physical joysticks and keyboard-emulated options.
     */
    private void populateJoysticks(List sections, List availablePorts) {
        // Rebuilt on each load, so ports from an earlier load do not linger.
        portsByNumber.clear();
        // Both entry lists begin with the same "none" item at position 0. The clear button and the
        // restore index below rely on real joysticks starting at position 1.
        NoJoystickItem noJoystick = new NoJoystickItem(this);
        List joystickEntries = new LinkedList();
        joystickEntries.add(noJoystick);
        List physicalJoystickEntries = new LinkedList();
        physicalJoystickEntries.add(noJoystick);
        for (Object section : sections) {
            Joystick joystick = (Joystick) section;
            // Each section takes its user options and its current port from the store. Connected
            // ones are indexed by port; if two report the same port, the later one in the list
            // keeps the slot.
            joystick.readUseropts(this);
            joystick.setPortnumber(machine.getPort(joystick));
            if (joystick.getPortnumber() != Joystick.PORT_NOT_CONNECTED) {
                portsByNumber.put(joystick.getPortnumber(), joystick);
            }
            JoystickItem joystickItem = new JoystickItem() {
                @Override
                public String getLabel() {
                    return toString();
                }

                @Override
                public String getId() {
                    return joystick.getId();
                }

                @Override
                public Joystick getJoystick() {
                    return joystick;
                }

                @Override
                public String toString() {
                    return joystick.toString();
                }
            };
            joystickEntries.add(joystickItem);
            // Keyboard-emulated joysticks go only into the full list. Rows that show autofire get
            // the list of physical devices only.
            if (!(joystick instanceof KeyboardJoystick)) {
                physicalJoystickEntries.add(joystickItem);
            }
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, joystickEntries);
        ArrayAdapter realAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, physicalJoystickEntries);
        findViewById(R.id.joystickSection).setVisibility(sections.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.joystickHint).setVisibility(View.GONE);
        Iterator portIterator = viewsByPort.keySet().iterator();
        while (portIterator.hasNext()) {
            int port = (int) portIterator.next();
            JoystickConfigView joystickView = (JoystickConfigView) viewsByPort.get(Integer.valueOf(port));
            if (joystickView != null) {
                // With at most one available port, only that port's row is shown. loadSections
                // returns before calling this when the list is empty, so get(0) has an element.
                // Example: available [2] with rows for ports 1 and 2 hides row 1 and shows row 2.
                if (availablePorts.size() <= 1 && port != ((Integer) availablePorts.get(0)).intValue()) {
                    joystickView.setVisibility(View.GONE);
                } else {
                    joystickView.setVisibility(View.VISIBLE);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    realAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    joystickView.setAdapter(joystickView.getShowAutofire() ? realAdapter : arrayAdapter);
                    joystickView.setSelection(-1);
                    joystickView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView parent, View view, int position, long id) {
                            // Choosing a device clears every other row whose current joystick
                            // conflictsWith it and unassigns that row's port, so one device does
                            // not end up driving two ports. The row ids compared here are unique
                            // because createJoystickRow generates them.
                            if (parent.getItemAtPosition(position) != null) {
                                Joystick selectedJoystick = ((JoystickItem) parent.getItemAtPosition(position)).getJoystick();
                                Iterator viewIterator = viewsByPort.values().iterator();
                                while (viewIterator.hasNext()) {
                                    JoystickConfigView otherView = (JoystickConfigView) viewIterator.next();
                                    Joystick joystick = otherView.getCurrentJoystick();
                                    if (otherView.getId() != joystickView.getId() && joystick != null && joystick.conflictsWith(selectedJoystick)) {
                                        otherView.setAdapter(otherView.getAdapter());
                                        assignPort((Integer) portByView.get(otherView), null);
                                        otherView.getAdapter().notifyDataSetChanged();
                                        otherView.setSelection(-1);
                                    }
                                }
                            }
                            // The "none" item yields a null joystick, which empties the port. The
                            // clear button shows only for positions above 0, that is, for a real
                            // device.
                            SettingsActivity.this.assignPort((Integer) portByView.get(joystickView), ((JoystickItem) parent.getItemAtPosition(position)).getJoystick());
                            joystickView.findViewById(R.id.clearButton).setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void onNothingSelected(AdapterView parent) {
                            // Losing the selection empties the port as well.
                            SettingsActivity.this.assignPort((Integer) portByView.get(joystickView), null);
                        }
                    });
                    SettingsState state = getState();
                    // With several ports, the section already on this row's port is selected and
                    // its extended and keystroke switches are restored. index is incremented
                    // before the comparison to skip the "none" item. Example: sections [A, B] with
                    // B on this row's port gives index 2, B's position in the full entry list.
                    if (availablePorts.size() > 1) {
                        int index = 0;
                        for (Object section : sections) {
                            Joystick joystick = (Joystick) section;
                            index++;
                            if (joystick.getPortnumber() == ((Integer) portByView.get(joystickView)).intValue()) {
                                if (state.isExtentedJoystick(joystick.getPortnumber())) {
                                    ((SwitchCompat) findViewById(R.id.extendedSwitch)).setChecked(true);
                                    findViewById(R.id.extendedLayout).setVisibility(View.VISIBLE);
                                }
                                if (state.isSimulatingKeystrokes(port)) {
                                    ((SwitchCompat) findViewById(R.id.keystrokeSwitch)).setChecked(true);
                                    findViewById(R.id.keystrokeLayout).setVisibility(View.VISIBLE);
                                }
                                joystickView.setSelection(joystick);
                                joystickView.setSelection(index);
                                // The port is re-applied so portsByNumber and the store match the
                                // restored selection.
                                Integer assignedPort = (Integer) portByView.get(joystickView);
                                if (assignedPort != null) {
                                    assignPort(assignedPort, joystick);
                                }
                            }
                        }
                    } else {
                        // With a single port, the emulated entry is chosen, and the extended and
                        // keystroke layouts are shown with their toggle switches hidden, so they
                        // cannot be switched off.
                        joystickView.selectEmulatedEntry();
                        findViewById(R.id.keystrokeLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.keystrokeSwitch).setVisibility(View.GONE);
                        findViewById(R.id.extendedLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.extendedSwitch).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private JoystickConfigView createJoystickRow(int port, LinearLayout layout, String label, List availableDevices, int autofireValue) {
        SettingsState state = getState();
        // The last argument is true only for rows placed in the keystroke layout.
        JoystickConfigView retval = new JoystickConfigView(this, getSupportFragmentManager(), machine, port, availableDevices, autofireValue, layout.getId() == R.id.keystrokeLayout);
        retval.setEmulatedDevicetypes(availableDevices);
        layout.addView(retval);
        // The id is cleared for setPortLabel, and a fresh generated id then gives each row a
        // distinct id, which the conflict check in populateJoysticks compares.
        retval.setId(View.NO_ID);
        retval.setPortLabel(port, label);
        retval.setId(View.generateViewId());
        // Registers the row's child views with the store and shows those in the machine-settings
        // list; rows are added after the first pass over the root, so this pass is needed.
        applyAttributesToViews(retval);
        portByView.put(retval, Integer.valueOf(port));
        viewsByPort.put(Integer.valueOf(port), retval);
        TableLayout modifierTable = retval.findViewById(R.id.modifierTable);
        // The modifier table is built only when the snapshot holds mapper data for this port;
        // otherwise the section is hidden.
        if (state.getJoystickMappers(port) != null) {
            setupModifierSpinners(modifierTable, state.getJoystickOutputs(port), state.getJoystickMappers(port), port);
            retval.findViewById(R.id.modifierSection).setVisibility(View.VISIBLE);
        } else {
            retval.findViewById(R.id.modifierSection).setVisibility(View.GONE);
        }
        return retval;
    }

    private List getOpenSections() {
        return openSections;
    }

    /**
     * Assigns a joystick to a port, updating both the port-to-joystick mapping and the joystick's own port number assignment.
     * Updates the corresponding view to reflect the assignment.
     */
    private void assignPort(int port, Joystick joystick) {
        // When the port holds a different joystick, that joystick is disconnected on itself and in
        // the store. The null check makes the requireNonNull below pass.
        if (portsByNumber.get(Integer.valueOf(port)) != joystick && portsByNumber.get(Integer.valueOf(port)) != null) {
            ((Joystick) portsByNumber.get(Integer.valueOf(port))).setPortnumber(Joystick.PORT_NOT_CONNECTED);
            SettingsStore settingsStore = machine;
            Joystick previousJoystick = (Joystick) portsByNumber.get(Integer.valueOf(port));
            Objects.requireNonNull(previousJoystick);
            settingsStore.assignJoystick(previousJoystick, Joystick.PORT_NOT_CONNECTED);
            portsByNumber.put(Integer.valueOf(port), joystick);
        }
        if (joystick != null) {
            // The joystick leaves its former port, so a later assignment there does not unassign it.
            portsByNumber.values().removeAll(Collections.singleton(joystick));
            joystick.setPortnumber(port);
            machine.assignJoystick(joystick, port);
        }
        // Stores the joystick, or null to mark the slot empty. Example: J on port 1, K on port 2,
        // assignPort(2, J): K is disconnected, and the map goes from {1:J, 2:J} through removeAll
        // to {} and then back to {2:J}.
        if (port != Joystick.PORT_NOT_CONNECTED) {
            portsByNumber.put(Integer.valueOf(port), joystick);
        }
        // Re-binds the row so its views reflect the new assignment.
        JoystickConfigView joystickView = (JoystickConfigView) viewsByPort.get(Integer.valueOf(port));
        if (joystickView != null) {
            applyAttributesToViews(joystickView);
        }
    }

    private void setupKeyMapping(ViewGroup container, int viewResId, int index, List keyEntries, List modifierEntries, int port) {
        // The row is found by id, and its two spinners are found by the tags "key" and
        // "modificator".
        View view = (TableRow) container.findViewById(viewResId);
        // Preference names combine the spinner's resource name, the port and a suffix. For
        // resource name "p:id/keyBindingFire" and port 2 this gives "p:id/keyBindingFire_2_key" and
        // "p:id/keyBindingFire_2_modificator", the names KeyBindingSync reads.
        String keyPreferenceName = getResources().getResourceName(viewResId) + "_" + port + "_key";
        // Missing preferences default to an empty id, which leaves the modifier spinner disabled
        // below.
        String selectedKeyId = getUseropts().getStringValue(keyPreferenceName, "");
        String modificatorPreferenceName = getResources().getResourceName(viewResId) + "_" + port + "_modificator";
        String selectedModificatorId = getUseropts().getStringValue(modificatorPreferenceName, "");
        MappedSpinner keySpinner = view.findViewWithTag("key");
        keySpinner.setEntries(keyEntries);
        keySpinner.setSelection(selectedKeyId);
        MappedSpinner modificatorSpinner = view.findViewWithTag("modificator");
        modificatorSpinner.setEntries(modifierEntries);
        modificatorSpinner.setSelection(selectedModificatorId);
        modificatorSpinner.setEnabled(!selectedKeyId.isEmpty());
        keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                String selectedKeyName = ((EmulationUi.SelectionEntry) keySpinner.getItemAtPosition(position)).getId();
                modificatorSpinner.setEnabled(!selectedKeyName.isEmpty());
                // Clearing the key clears the modifier, so the queued pair then reads the modifier
                // that is now selected.
                if (selectedKeyName.isEmpty()) {
                    modificatorSpinner.setSelection("");
                }
                SettingsStore settingsStore = machine;
                MappedSpinner mappedSpinner = modificatorSpinner;
                // Both spinners queue under one change id, port times ten plus the row index, and
                // send both preference names and both current ids, so the store gets key and
                // modifier as a pair. Example: port 2, row 3 gives id 23. Indexes run from 0 to 4,
                // so rows of the same port get distinct ids.
                settingsStore.queueDualChange((port * 10) + index, keyPreferenceName, modificatorPreferenceName, selectedKeyName, ((EmulationUi.SelectionEntry) mappedSpinner.getItemAtPosition(mappedSpinner.getSelectedItemPosition())).getId());
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        modificatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Reads the key spinner's current selection, so the pair queued from this listener
                // is complete as well.
                String selectedModificatorId = ((EmulationUi.SelectionEntry) modificatorSpinner.getItemAtPosition(position)).getId();
                SettingsStore settingsStore = machine;
                int i = (port * 10) + index;
                String str = keyPreferenceName;
                String str2 = modificatorPreferenceName;
                MappedSpinner mappedSpinner = keySpinner;
                settingsStore.queueDualChange(i, str, str2, ((EmulationUi.SelectionEntry) mappedSpinner.getItemAtPosition(mappedSpinner.getSelectedItemPosition())).getId(), selectedModificatorId);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    private void setupModifierSpinners(TableLayout modifierTable, List keyOptions, List modifierOptions, final int port) {
        final TableLayout tableLayout = modifierTable;
        EmulationUi.SelectionEntry none = new EmulationUi.SelectionEntry() {
            @Override
            public String getLabel() {
                return tableLayout.getContext().getString(R.string.noneLabel);
            }

            @Override
            public String getId() {
                return "";
            }
        };
        // Both lists begin with the shared "none" entry. Duplicates, as judged by
        // NamedOption.equals, are dropped while first-seen order is kept.
        List modifiers = new LinkedList();
        modifiers.add(none);
        List seen = new LinkedList();
        for (Object option : modifierOptions) {
            final Emulation.NamedOption namedOption = (Emulation.NamedOption) option;
            if (!seen.contains(namedOption)) {
                seen.add(namedOption);
                modifiers.add(new EmulationUi.SelectionEntry() {
                    @Override
                    public String getLabel() {
                        return namedOption.getName();
                    }

                    @Override
                    public String getId() {
                        return namedOption.getId();
                    }
                });
            }
        }
        List keys = new LinkedList();
        keys.add(none);
        List seenKeys = new LinkedList();
        for (Object keyOption : keyOptions) {
            final Emulation.NamedOption keyNamedOption = (Emulation.NamedOption) keyOption;
            if (!seenKeys.contains(keyNamedOption)) {
                seenKeys.add(keyNamedOption);
                keys.add(new EmulationUi.SelectionEntry() {
                    @Override
                    public String getLabel() {
                        return keyNamedOption.getName();
                    }

                    @Override
                    public String getId() {
                        return keyNamedOption.getId();
                    }
                });
            }
        }
        int index = 0;
        // Five binding rows in a fixed order; each row's position becomes the index in its change
        // id and preference pair.
        for (Integer viewId : Arrays.asList(new Integer[]{R.id.keyBindingFire, R.id.keyBindingFire2, R.id.keyBindingUp, R.id.keyBindingDown, R.id.keyBindingExtra})) {
            setupKeyMapping(tableLayout, viewId.intValue(), index, keys, modifiers, port);
            index++;
        }
    }

    private void initContent(SettingsStore managedMachine, Map cleanups) {
        if (managedMachine != null) {
            machine = managedMachine;
            // The store is attached before the layout inflates, so applyAttributesToViews on the
            // root can register the new views with it.
            machine.attach(this);
            machine.setCleanups(cleanups);
        }
        // Inflating runs the onCreateView hooks, which fill the attribute maps for every view that
        // has an android:id.
        setContentView(R.layout.settings_layout);
        applyAttributesToViews(getWindow().getDecorView().getRootView());
        // Insets are applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SystemBars.applyInsets(this);
        }
    }

    /**
     * Extracts custom layout attributes from the XML and stores them in the attribute and scope maps for later retrieval.
     */
    private static void parseAttributes(Context context, AttributeSet attrs, Map values, Map scopes) {
        // Two arrays are read: the custom settingAttrs styleable, and android:id, which is the key
        // for every recorded value.
        TypedArray styledAttributes = context.getResources().obtainAttributes(attrs, R.styleable.settingAttrs);
        TypedArray idAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.id});
        try {
            Scope scope = null;
            if (styledAttributes.hasValue(R.styleable.settingAttrs_scope)) {
                // Only 1, 2 and 3 map to a scope. Any other number, or no attribute, leaves scope
                // null, and then no scope entry is written.
                int scopeValue = styledAttributes.getInt(R.styleable.settingAttrs_scope, 0);
                if (scopeValue == 1) {
                    scope = Scope.GLOBAL;
                } else if (scopeValue == 2) {
                    scope = Scope.SHARED;
                } else if (scopeValue == 3) {
                    scope = Scope.UNIQUE;
                }
            }
            int resourceId = idAttributes.getResourceId(0, -1);
            // Elements without an android:id are skipped, since recorded values have no key
            // without one. A later element with the same id replaces earlier values.
            if (resourceId != -1) {
                Map flagMap = values;
                Iterator it = flagMap.keySet().iterator();
                while (it.hasNext()) {
                    int attr = ((Integer) it.next()).intValue();
                    // A value is recorded only for attributes that both appear on the element and
                    // have a map in values.
                    if (styledAttributes.hasValue(attr) && flagMap.get(Integer.valueOf(attr)) != null) {
                        ((Map) flagMap.get(Integer.valueOf(attr))).put(Integer.valueOf(resourceId), styledAttributes.getString(attr));
                    }
                }
                if (scope != null) {
                    scopes.put(Integer.valueOf(resourceId), scope);
                }
            }
        } finally {
            // Both arrays are recycled even if reading fails.
            idAttributes.recycle();
            styledAttributes.recycle();
        }
    }

    /**
     * Walks the tree depth first; the cast requires a ViewGroup, which holds for the decor view
     * passed by the callers.
     */
    private void applyGroupVisibility(View view, final List visibleGroupIds) {
        ViewGroup group = (ViewGroup) view;
        final SettingsActivity activity = this;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof ViewGroup) {
                applyGroupVisibility(child, visibleGroupIds);
            }
            if (child instanceof GroupHeaderButton) {
                GroupHeaderButton header = (GroupHeaderButton) child;
                // A header's target is shown when the header is expanded or its target id is in
                // the open list. The listener then keeps the open list in step, adding an id only
                // once.
                header.setViewVisible(header.isExpanded() || visibleGroupIds.contains(Integer.valueOf(header.getTargetId())));
                header.setStateChangedListener((source, visible) -> {
                    if (visible) {
                        if (!activity.getOpenSections().contains(Integer.valueOf(source.getTargetId()))) {
                            activity.getOpenSections().add(Integer.valueOf(source.getTargetId()));
                        }
                    } else {
                        activity.getOpenSections().remove(Integer.valueOf(source.getTargetId()));
                    }
                });
            }
        }
    }

    /**
     * Creates joystick configuration rows for each available port, sorting devices into layout sections by emulation mode (physical, extended, keystroke simulation).
     * Also sets up swap button if two joysticks share the same layout.
     */
    private void setupJoystickRows(List availablePorts, Emulation.JoystickConfig joystickConfig) {
        // Rows exist only with more than one port. With one port or none, the joystick and
        // key-mapping sections are hidden.
        if (availablePorts.size() > 1) {
            portByView.clear();
            viewsByPort.clear();
            List joystickLayoutViews = new LinkedList();
            SettingsState state = getState();
            boolean hasPhysicalJoystickSection = false;
            boolean hasExtendedSection = false;
            boolean hasKeystrokeSection = false;
            if (joystickConfig != null) {
                for (Object port : availablePorts) {
                    Integer rawPort = (Integer) port;
                    int portNumber = rawPort.intValue();
                    List inputDevicetypes = new ArrayList(joystickConfig.getAvailableInputDevicetypes(portNumber));
                    LinearLayout layout;
                    // Keystroke simulation takes precedence over extended mode, and ports with
                    // neither go into the physical joystick layout.
                    if (state.isSimulatingKeystrokes(rawPort.intValue())) {
                        layout = findViewById(R.id.keystrokeLayout);
                        hasKeystrokeSection = true;
                    } else if (state.isExtentedJoystick(rawPort.intValue())) {
                        layout = findViewById(R.id.extendedLayout);
                        hasExtendedSection = true;
                    } else {
                        layout = findViewById(R.id.joystickLayout);
                        hasPhysicalJoystickSection = true;
                    }
                    int autofireValue = joystickConfig.getAutofireFrequency(rawPort.intValue());
                    String label = (String) joystickConfig.getJoystickports().get(rawPort);
                    if (label != null) {
                        JoystickConfigView joystickView = createJoystickRow(portNumber, layout, label, inputDevicetypes, autofireValue);
                        if (layout.getId() == R.id.joystickLayout) {
                            joystickLayoutViews.add(joystickView);
                        }
                    }
                }

                // Counts enabled ports that are neither extended nor keystroke-simulating.
                int physicalCount = 0;
                for (Object port : state.getEnabledPorts()) {
                    Integer enabledPort = (Integer) port;
                    if (!state.isExtentedJoystick(enabledPort.intValue()) && !state.isSimulatingKeystrokes(enabledPort.intValue())) {
                        physicalCount++;
                    }
                }
                // The swap button appears only for exactly two physical rows and more than one
                // enabled physical port.
                if (joystickLayoutViews.size() == 2 && physicalCount > 1) {
                    final JoystickConfigView first = (JoystickConfigView) joystickLayoutViews.get(0);
                    final JoystickConfigView second = (JoystickConfigView) joystickLayoutViews.get(1);
                    Button swapButton = findViewById(R.id.swapButton);
                    swapButton.setVisibility(View.VISIBLE);
                    swapButton.setOnClickListener(view -> {
                        if (!(first.getAdapter() == null || second.getAdapter() == null)) {
                            // The first joystick is saved before the first row is overwritten.
                            // Example: A on port 1 and B on port 2. assignPort(1, B) disconnects A
                            // and moves B, leaving {1:B}. assignPort(2, A) then finds slot 2 empty
                            // and adds it, giving {1:B, 2:A}.
                            Joystick firstJoystick = first.getCurrentJoystick();
                            first.setSelection(second.getCurrentJoystick());
                            second.setSelection(firstJoystick);
                            Integer firstPort = (Integer) portByView.get(first);
                            if (firstPort != null) {
                                assignPort(firstPort, first.getCurrentJoystick());
                            }
                            Integer secondPort = (Integer) portByView.get(second);
                            if (secondPort != null) {
                                assignPort(secondPort, second.getCurrentJoystick());
                            }
                        }
                    });
                }
            }
            // When there are only extended ports, their layout is shown without its toggle and the
            // empty physical layout is hidden.
            if (!hasPhysicalJoystickSection && hasExtendedSection) {
                findViewById(R.id.extendedSwitch).setVisibility(View.GONE);
                findViewById(R.id.extendedLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.joystickLayout).setVisibility(View.GONE);
            }
            // The switches only show or hide their layouts; populateJoysticks may already have set
            // them and the layouts.
            if (hasExtendedSection) {
                ((SwitchCompat) findViewById(R.id.extendedSwitch)).setOnCheckedChangeListener((buttonView, isChecked) -> findViewById(R.id.extendedLayout).setVisibility(isChecked ? View.VISIBLE : View.GONE));
            }
            if (hasKeystrokeSection) {
                ((SwitchCompat) findViewById(R.id.keystrokeSwitch)).setOnCheckedChangeListener((buttonView, isChecked) -> findViewById(R.id.keystrokeLayout).setVisibility(isChecked ? View.VISIBLE : View.GONE));
            }
        } else {
            findViewById(R.id.joystickSection).setVisibility(View.GONE);
            findViewById(R.id.keyMappingSection).setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the hardware keyboard test UI and the software keyboard section.
     */
    private void updateKeyboardVisibility() {
        boolean allowKeyboard;
        // When the HardwareKeyboardTest class loads, or when it does not but hasTestHardware is
        // true, the ALLOWKEYBOARD extra decides; otherwise the test view stays hidden. Both paths
        // throw if the Intent has no extras.
        try {
            getClassLoader().loadClass("de.melberio.eightbitwonders.HardwareKeyboardTest");
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            allowKeyboard = extras.getBoolean("ALLOWKEYBOARD");
        } catch (ClassNotFoundException e) {
            if (hasTestHardware()) {
                Bundle extras = getIntent().getExtras();
                Objects.requireNonNull(extras);
                allowKeyboard = extras.getBoolean("ALLOWKEYBOARD");
            } else {
                allowKeyboard = false;
            }
        }
        findViewById(R.id.keyboardTest).setVisibility(allowKeyboard ? View.VISIBLE : View.GONE);
        boolean allowSoftwareKeyboard = false;
        // The software keyboard section needs both platform support and the snapshot's flag.
        if (isSoftwareKeyboardSupported() && getState().isSoftwareKeyboardEnabled()) {
            allowSoftwareKeyboard = true;
        }
        findViewById(R.id.softwareKeyboardSection).setVisibility(allowSoftwareKeyboard ? View.VISIBLE : View.GONE);
        // The hint is shown when either keyboard view is visible.
        findViewById(R.id.keyboardHint).setVisibility((allowKeyboard || allowSoftwareKeyboard) ? View.VISIBLE : View.GONE);
    }

    private void refreshGroups() {
        applyGroupVisibility(getWindow().getDecorView(), getOpenSections());
    }

    /**
     * Makes the given views visible by their IDs.
     */
    private void showViews(List views) {
        // Ids absent from the layout are skipped. Views are only shown here, never hidden.
        Iterator it = views.iterator();
        while (it.hasNext()) {
            int id = ((Integer) it.next()).intValue();
            if (findViewById(id) != null) {
                findViewById(id).setVisibility(View.VISIBLE);
            }
        }
    }

    static Set collectViews(View root, Set views) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectViews(group.getChildAt(index), views);
            }
        }
        // Children are visited first. A view without an id but with a tag gets a generated id so
        // it can be registered; views left without an id are not collected.
        if (root.getId() == View.NO_ID && root.getTag() != null) {
            root.setId(View.generateViewId());
        }
        if (root.getId() != View.NO_ID) {
            views.add(root);
        }
        return views;
    }

    List<Joystick> getSectionList() {
        return sectionList;
    }

    /**
     * Reads the snapshot from the launch Intent on each call; it throws when the extras or
     * CURRENT_STATE are missing, so callers need a launch through SettingsContract.
     */
    SettingsState getState() {
        Bundle extras = getIntent().getExtras();
        Objects.requireNonNull(extras);
        Serializable state = extras.getSerializable("CURRENT_STATE");
        Objects.requireNonNull(state);
        return (SettingsState) state;
    }

    /**
     * Creates a {@link ValueSource} for the given option key, exposing its current value, scope, and default value for use by config views.
     */
    SettingsActivity.ValueSource createValueSource(final Integer key) {
        // key is a view id. The lookups run when a method is called, so values recorded by later
        // inflations are visible. getValue and getDefaultValue return null for ids without that
        // attribute.
        return new SettingsActivity.ValueSource() {
            @Override
            public String getValue() {
                Map value = (Map) attributeValues.get(R.styleable.settingAttrs_value);
                Objects.requireNonNull(value);
                return (String) value.get(key);
            }

            @Override
            public Scope getScope() {
                // Views without a recorded scope get UNIQUE.
                if (attributeScopes.containsKey(key)) {
                    return (Scope) attributeScopes.get(key);
                }
                return Scope.UNIQUE;
            }

            @Override
            public String getDefaultValue() {
                Map value = (Map) attributeValues.get(R.styleable.settingAttrs_key);
                Objects.requireNonNull(value);
                return (String) value.get(key);
            }
        };
    }

    SettingsStore getMachine() {
        return machine;
    }

    void refreshSoftkeyFragment(SoftkeyConfigView.Softkey key, GamepadButton oldButton, String fragmentTag, GamepadButton newButton) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // The key's buttons change only when the edit fragment with that tag is present: oldButton
        // is removed, newButton is added unless null, and the fragment redraws.
        if (fragment instanceof SoftkeyConfigView.SoftkeyEditFragment) {
            key.getButtons().remove(oldButton);
            if (newButton != null) {
                key.getButtons().add(newButton);
            }
            ((SoftkeyConfigView.SoftkeyEditFragment) fragment).refreshButtons(fragment.getLayoutInflater(), (ViewGroup) fragment.requireView(), key);
        }
    }

    void refreshSoftkeys(SoftkeyConfigView.Softkey key) {
        ((SoftkeyConfigView) findViewById(R.id.softkeyConfigView)).putSoftkey(key);
    }

    @Override
    protected void loadSections(List configs) {
        // The sections are kept before ConfigurableJoystick is inserted at the front of the same
        // list passed to the base class.
        sectionList.clear();
        sectionList.addAll(configs);
        if (!configs.isEmpty()) {
            configs.add(0, new ConfigurableJoystick(this, configs));
        }
        super.loadSections(configs);
        if (getIntent().getExtras() != null) {
            SettingsState state = getState();
            // Every port in the snapshot, or, unless the model is fixed or the keyboard allowed,
            // the non-empty enabled subset.
            List availablePorts = state.getJoystickports() != null ? new ArrayList(state.getJoystickports().keySet()) : new ArrayList();
            if (state.getJoystickports() != null && state.getEnabledPorts() != null && !state.getEnabledPorts().isEmpty() && !state.isModelFixed() && !state.isAllowKeyboard()) {
                availablePorts = state.getEnabledPorts();
            }
            // With no usable port, the joystick areas are hidden and the spinners are not filled.
            if (availablePorts.isEmpty()) {
                findViewById(R.id.joystickSection).setVisibility(View.GONE);
                findViewById(R.id.joystickHint).setVisibility(View.GONE);
                findViewById(R.id.hiddenSection).setVisibility(View.GONE);
                return;
            }
            populateJoysticks(configs, availablePorts);
            findViewById(R.id.joystickHint).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSectionsReady() {
        super.onSectionsReady();
        // Keyboard visibility is evaluated again once the sections are loaded.
        updateKeyboardVisibility();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first; every later step depends on the snapshot, and this throws when the launch
        // carried none.
        SettingsState state = getState();
        boolean modelFixed = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("MODEL_IS_FIXED");
        // Back returns RESULT_CANCELED with a copy of the open sections, and the store is not
        // flushed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isEnabled()) {
                    Intent result = new Intent();
                    result.putExtra("OPENSECTIONS", new LinkedList(getOpenSections()));
                    setResult(RESULT_CANCELED, result);
                    finish();
                }
            }
        });
        // The keyboard fragment is added only when ALLOWKEYBOARD is set and this process still
        // holds a fragment for the snapshot; commitNow performs the transaction before returning.
        if (!(getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("ALLOWKEYBOARD") || state.getKeyboardFragment() == null)) {
            getSupportFragmentManager().beginTransaction().add(R.id.keyboardTest, state.getKeyboardFragment(), "").commitNow();
        }
        openSections = (List) getIntent().getSerializableExtra("OPENSECTIONS");
        Map<?, ?> cleanups = new HashMap<>();
        // A new SettingsStore is created for each activity instance.
        initContent(new SettingsStore(), cleanups);
        updateKeyboardVisibility();
        SoftkeyConfigView softkeyConfigView = findViewById(R.id.softkeyConfigView);
        softkeyConfigView.setUseropts(machine.getOptions());
        softkeyConfigView.loadSoftkeys();
        softkeyConfigView.refreshList();
        // Ports are sorted so rows appear in ascending order; for example ports {2, 1} give row 1
        // then row 2. The snapshot passes itself as the JoystickConfig.
        LinkedList availablePorts = new LinkedList(state.getJoystickports().keySet());
        Collections.sort(availablePorts);
        setupJoystickRows(availablePorts, state);
        applyGroupVisibility(getWindow().getDecorView(), getOpenSections());
        // The list chosen by MODEL_IS_FIXED names the machine-settings views to reveal.
        List machineSettings = state.getMachineSettings(modelFixed);
        if (machineSettings != null) {
            showViews(machineSettings);
        }
        if (getIntent() != null) {
            // The title extra's key is the package name followed by ".title".
            String title = getIntent().getStringExtra(getApplication().getPackageName() + ".title");
            if (title != null) {
                setTitle(title);
            }
        }
        findViewById(R.id.doneButton).setOnClickListener(view -> {
            // Pending store changes are written and softkeys saved before RESULT_OK is set.
            machine.flush();
            softkeyConfigView.save();
            Intent result = new Intent();
            result.putExtra("OPENSECTIONS", new LinkedList(getOpenSections()));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Records the custom attributes of each view this factory inflates, before the view itself
        // is created.
        parseAttributes(context, attrs, this.attributeValues, this.attributeScopes);
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Group visibility is reapplied on each resume from the current open list.
        refreshDisplay();
        refreshGroups();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The joystick-mapping fragment is removed before saving, so it is not in the saved
        // fragment state.
        Fragment joystickFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_JOYSTICKMAPPING");
        if (joystickFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(joystickFragment).commitNow();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Same recording for the overload without a parent view.
        parseAttributes(context, attrs, this.attributeValues, this.attributeScopes);
        return super.onCreateView(name, context, attrs);
    }

    void applyAttributesToViews(View rootView) {
        Set<View> collectedViews = collectViews(rootView, new HashSet<View>());
        for (View view : collectedViews) {
            // Each collected view is registered by id and bound only when a store is attached.
            if (machine != null) {
                machine.registerView(view.getId(), view);
                machine.bindView(view);
            }
        }
        SettingsState state = getState();
        // Shows the subtree's views whose ids are in the machine-settings list for the current
        // MODEL_IS_FIXED flag, so rows added after onCreate get the same treatment as the first
        // layout.
        List machineSettings = state.getMachineSettings(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("MODEL_IS_FIXED"));
        if (machineSettings != null) {
            for (View view : collectedViews) {
                if (machineSettings.contains(Integer.valueOf(view.getId()))) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
