/*
 * Builds the settings row for one emulated joystick port. It holds a spinner that picks the input
 * device driving the port, an optional device-type spinner, secondary-button and autofire
 * controls, and a container for device-specific option fragments. Picking a joystick assigns or
 * unassigns it in the SettingsStore, then refreshDeviceTypeSpinner either applies the only
 * possible device type or offers a choice, and applyDeviceType swaps the port's fragment and shows
 * the matching checkboxes. setAdapter must run before setSelection(Joystick) or
 * selectEmulatedEntry, which read joystickAdapter. Changes are queued in the SettingsStore under
 * view ids, with per-port keys that end in the port number.
 */
package de.melberio.eightbitwonders;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.melberio.eightbitwonders.Emulation.DeviceType;
import de.melberio.eightbitwonders.EmulationUi.SelectionEntry;
import de.melberio.eightbitwonders.Joystick.SecondaryButtonUsage;
import de.melberio.eightbitwonders.MappedSpinner.SpinnerEntry;
import de.melberio.eightbitwonders.SettingsActivity.JoystickItem;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class JoystickConfigView extends LinearLayout {

    /**
     * Generated once when the class loads, so every port queues its diagonal-lock and force-center
     * changes under the same action id; the port is told apart only by the preference key that
     * bindCheckBox builds.
     */
    static final int diagonalsLockViewId = View.generateViewId();
    static final int forceCenterViewId = View.generateViewId();
    
    //
    // Anzahl der Autofire-Stufen
    //
    private int autofireSteps;

    //
    // Index = Emulationsport
    //
    private int portNumber = 0;
    
    /**
     * Set in the constructor to joystick_configfragment_ plus the port, so applyDeviceType can
     * find and remove only this port's fragment.
     */
    private String fragmentTag = null;
    private FragmentManager fragmentManager;
    /**
     * Stays null until setAdapter, so getAdapter returns null before then.
     */
    private ArrayAdapter joystickAdapter = null;
    private SettingsStore settings;
    /**
     * Device types the emulation offers; createDeviceTypeAdapter intersects them with each
     * joystick's supported types.
     */
    private List emulatedDevicetypes = null;
    /**
     * Replaced in initViews by a generated id; it is also the action id under which the
     * device-type choice is queued.
     */
    private int fragmentContainerId = 0;
    private boolean showAutofire = false;
    /**
     * Outside listener that the joystick spinner calls before this view applies its own handling
     * of a selection.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = null;

    private static final Map secondaryUsageLabels = new LinkedHashMap()
    {
        {
            put(SecondaryButtonUsage.NONE, R.string.secondaryUsageNone);
            put(SecondaryButtonUsage.FIRE, R.string.secondaryUsageFire);
            put(SecondaryButtonUsage.AUTOFIRE, R.string.secondaryUsageAutofire);
            put(SecondaryButtonUsage.AUTOFIRE_TOGGLE, R.string.secondaryUsageAutofireToggle);
            put(SecondaryButtonUsage.UP, R.string.secondaryUsageUp);
            put(SecondaryButtonUsage.DOWN, R.string.secondaryUsageDown);
            put(SecondaryButtonUsage.LEFT, R.string.secondaryUsageLeft);
            put(SecondaryButtonUsage.RIGHT, R.string.secondaryUsageRight);
        }
    };
    
    /**
     * A device type missing from this map is never offered, even when the joystick supports it.
     */
    private static final Map deviceTypeLabels = new LinkedHashMap()
    {
        {
            put(DeviceType.DSTICK, R.string.deviceTypeDstick);
            put(DeviceType.MOUSE, R.string.deviceTypeMouse);
            put(DeviceType.PADDLE, R.string.deviceTypePaddle);
        }
    };
    
    //
    // Emulierte Geraetetypen fuer die Auswahl ermitteln (alle, die der Joystick unterstuetzt)
    //
    private ArrayAdapter createDeviceTypeAdapter(final Joystick joystick)
    {
        final ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Entries follow the order of emulatedDevicetypes, not the map order. For example, with
        // emulated types [DSTICK, MOUSE] and a joystick that supports [MOUSE, PADDLE], the adapter
        // holds a single MOUSE entry.
        for (final DeviceType deviceType : (List<DeviceType>) emulatedDevicetypes)
        {
            if (joystick.getSupportedDeviceTypes().contains(deviceType))
            {
                final Integer labelId = (Integer) deviceTypeLabels.get(deviceType);
                if (labelId != null)
                {
                    // getId returns the enum name so that callers can turn it back into a type
                    // with DeviceType.valueOf; toString returns the label because ArrayAdapter
                    // displays toString.
                    adapter.add(new SelectionEntry()
                    {
                        @Override
                        public String getId()
                        {
                            return deviceType.name();
                        }

                        @Override
                        public String getLabel()
                        {
                            return getResources().getString(labelId);
                        }

                        @Override
                        public String toString()
                        {
                            return getLabel();
                        }
                    });
                }
            }
        }

        return adapter;
    }

    /**
     * Reads settings, portNumber and autofireSteps through setupAutofireSeekBar, so the
     * constructor must assign those fields before calling this.
     */
    private void initViews(boolean autofire)
    {
        showAutofire = autofire;
        
        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.joystick_config, this, true);

        // Listener auf Joysticks registrieren
        final Spinner joystickSpinner = findViewById(R.id.joystickSpinner);
        joystickSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The outside listener runs first, before the port is assigned or unassigned in
                // the settings.
                if (itemSelectedListener != null)
                {
                    itemSelectedListener.onItemSelected(parent, view, position, id);
                }

                // Assumes the adapter holds JoystickItem entries; a null joystick stands for the
                // entry that leaves the port empty.
                final JoystickItem item = (JoystickItem) parent.getItemAtPosition(position);
                final Joystick joystick = item.getJoystick();

                if (joystick != null)
                {
                    settings.assignJoystick(joystick, portNumber);
                    joystick.setPortnumber(portNumber);
                }
                else
                {
                    // deactivate
                    settings.unassignPort(portNumber);
                }

                //
                // Emulationstyp-Auswahl je nach Unterstuetzung der Joystickvariante
                //
                refreshDeviceTypeSpinner(joystick);
                // A StickJoystick gets the checkbox variant of the secondary-button options. Other
                // joysticks hide that variant and show the plain usage spinner only when they have
                // a second button.
                if (joystick != null)
                {
                    if (joystick instanceof StickJoystick)
                    {
                        setupSecondaryButton(true);
                    }
                    else
                    {
                        findViewById(R.id.autofireSecondaryOptions).setVisibility(View.GONE);

                        if (joystick.hasSecondaryButton())
                        {
                            setupSecondaryButton(false);
                            findViewById(R.id.secondaryButtonOptions).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            findViewById(R.id.secondaryButtonOptions).setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    // With no joystick the port has nothing to fire, so both autofire sections are
                    // hidden.
                    findViewById(R.id.autofireOptions).setVisibility(View.GONE);
                    findViewById(R.id.autofireSecondaryOptions).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                if (itemSelectedListener != null)
                {
                    itemSelectedListener.onNothingSelected(parent);
                }
            }
        });
        
        // Gives each row its own container id; otherwise two ports in one layout would share
        // R.id.fragmentContainer.
        fragmentContainerId = View.generateViewId();
        findViewById(R.id.fragmentContainer).setId(fragmentContainerId);
        setupAutofireSeekBar();
    }

    /**
     * The stored frequency is 1-based, while the seek bar is 0-based. For example, with
     * autofireSteps 5 the maximum is 4; a stored 7 is clamped to 5, which gives progress 4 and a
     * label of 5, and the default of 1 gives progress 0.
     */
    private void setupAutofireSeekBar()
    {
        final ViewGroup viewGroup = findViewById(R.id.autofireOptions);
        final String sb_autofire = "JOYSTICK_AUTOFIRE_FREQ_" + portNumber;
        final int progress = Math.min(settings.readInt(sb_autofire, 1), autofireSteps);
        final SeekBar seekBar = viewGroup.findViewById(R.id.autofireFrequencySeekBar);
        seekBar.setMax(autofireSteps - 1);
        // gespeichert wird Fortschritt + 1
        seekBar.setProgress(progress - 1);
        final TextView lblTitle = viewGroup.findViewById(R.id.autofireFrequencyLabel);
        lblTitle.setText(getResources().getString(R.string.autofireFrequencyFormat, progress));
        // The listener is attached after the initial setProgress, so building the row queues no
        // change.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Queues progress + 1 on every change, whether or not the user made it, because
                // fromUser is not checked.
                settings.queueIntChange(seekBar.getId(), sb_autofire, seekBar.getProgress() + 1);
                lblTitle.setText(getResources().getString(R.string.autofireFrequencyFormat, seekBar.getProgress() + 1));
            }
        });
    }

    JoystickConfigView(Context context, FragmentManager fragmentManager, SettingsStore settings, int portnumber, List emulatedDevicetypes, int autofireSteps, boolean showAutofire)
    {
        super(context);
        this.fragmentManager = fragmentManager;
        this.settings = settings;
        this.portNumber = portnumber;
        this.autofireSteps = autofireSteps;
        // Uses the portNumber field, so it must follow the assignment above.
        fragmentTag = "joystick_configfragment_" + portNumber;
        this.emulatedDevicetypes = emulatedDevicetypes;
        // Runs last because initViews reads every field set above.
        initViews(showAutofire);
    }

    /**
     * Builds the key from the resource string plus "_" and the port; for port 1 the key ends in
     * "_1". The box is made visible because applyDeviceType hides it in its other branches. It is
     * checked before the listener is set, so the stored value is not queued again. If the view has
     * no such checkbox, nothing happens.
     */
    static void bindCheckBox(View parentView, final int checkBoxId, final int portNumber, final SettingsStore settingsView, final int labelId, final int actionId)
    {
        final CheckBox checkBox = parentView.findViewById(checkBoxId);
        if (checkBox != null)
        {
            checkBox.setVisibility(View.VISIBLE);
            final String key = parentView.getContext().getResources().getString(labelId) + "_" + portNumber;
            checkBox.setChecked(settingsView.readBoolean(key, false));
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> settingsView.queueBooleanChange(actionId, key, isChecked));
        }
    }

    private void applyDeviceType(Joystick dev, DeviceType dt)
    {
        if (dt != null)
        {
            // Only a real type is stored. A null type, sent when no joystick is chosen, just
            // clears the fragment.
            settings.queueStringChange(fragmentContainerId, "JOYSTICK_DEVICETYPE_" + portNumber, String.valueOf(dt));
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Removing the fragment found by the port's tag keeps at most one detail fragment per port
        // in the container.
        final Fragment currentFragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (currentFragment != null)
        {
            transaction = transaction.remove(currentFragment);
        }

        if (dt != null)
        {
            Fragment fragment = null;
            switch (dt)
            {
                case DSTICK:
                    fragment = dev.getDstickConfigFragment();
                    break;
    
                case MOUSE:
                    // Mouse and paddle fragments exist only on AbstractJoystick; any other
                    // joystick gets no fragment for these types.
                    if (dev instanceof AbstractJoystick)
                    {
                        fragment = ((AbstractJoystick) dev).getMouseConfigFragment();
                    }
                    break;
    
                case PADDLE:
                    if (dev instanceof AbstractJoystick)
                    {
                        fragment = ((AbstractJoystick) dev).getConfigFragment();
                    }
                    break;
            }
            if (fragment != null)
            {
                // The port number is written only into an arguments bundle the fragment already
                // has; a fragment without arguments gets none.
                final Bundle arguments = fragment.getArguments();
                if (arguments != null)
                {
                    arguments.putInt("JOYSTICKPORT", dev.getPortnumber());
                    fragment.setArguments(arguments);
                }
                transaction = transaction.add(fragmentContainerId, fragment, fragmentTag);
            }
        }

        //
        // Vorgabe der Konfiguration fuer das Sperren der Diagonalen ermitteln
        //
        final Activity activity = this.settings.getActivity();
        // The default for the diagonal lock comes from the ControlStyles in the launch intent's
        // CONFIGURATION extra, and is an empty string when that extra is absent.
        String emulationLock = "";
        if (activity != null && activity.getIntent() != null)
        {
            final ControlStyles configuration = (ControlStyles) activity.getIntent().getSerializableExtra("CONFIGURATION");
            if (configuration != null)
            {
                emulationLock = configuration.getProperty("touchjoystick_diagonals_locked", "");
            }
        }

        // Optionsbereich nur anzeigen, wenn mindestens eine Option angeboten wird
        final View view = findViewById(R.id.dstickOptions);
        boolean show = false;
        
        //
        // Diagonal lock
        //
        if (dev != null && dev.canLockDiagonals() && dt == DeviceType.DSTICK && !"1".equals(settings.getOptions().getStringValue("touchjoystick_diagonals_locked", emulationLock)))
        {
            // The checkbox is offered only for a DSTICK whose device can lock diagonals, and only
            // while the option value, which defaults to the configuration's, is not "1".
            show = true;
            bindCheckBox(view, R.id.lockDiagonalsCheckBox, portNumber, settings, R.string.lockDiagonalsPrefKey, diagonalsLockViewId);
        }
        else
        {
            final View diagLocked = view.findViewById(R.id.lockDiagonalsCheckBox);
            if (diagLocked != null) diagLocked.setVisibility(View.GONE);
        }

        //
        // Force center
        //
        if (dev != null && dev.canForceCenterFirst() && dt == DeviceType.DSTICK)
        {
            show = true;
            bindCheckBox(view, R.id.forceCenterCheckBox, portNumber, settings, R.string.forceCenterPrefKey, forceCenterViewId);
        }
        else
        {
            final View forceCenter = view.findViewById(R.id.forceCenterCheckBox);
            if (forceCenter != null) forceCenter.setVisibility(View.GONE);
        }
        // The whole dstick options block is hidden when neither checkbox was shown.
        view.setVisibility(show ? View.VISIBLE : View.GONE);

        if (dev != null && dev.hasSecondaryButton())
        {
            setupSecondaryButton(false);
        }
        else
        {
            findViewById(R.id.secondaryButtonOptions).setVisibility(View.GONE);

            // A KeyboardJoystick without a second button decides its own autofire visibility.
            if (dev instanceof KeyboardJoystick)
            {
                ((KeyboardJoystick) dev).applyAutofireVisibility(this);
            }
        }
        
        // commitNow throws IllegalStateException when the fragment manager has already saved its
        // state; the exception is swallowed, so the fragment swap is then dropped while the
        // settings changes above stay queued.
        try
        {
            transaction.commitNow();
        }
        catch (IllegalStateException e)
        {
            // ignored
        }
    }

    ArrayAdapter<JoystickItem> getAdapter()
    {
        return joystickAdapter;
    }

    /**
     * Returns null when nothing is selected or when the selected entry carries no joystick.
     */
    Joystick getCurrentJoystick()
    {
        Joystick retval = null;
        final Spinner view = findViewById(R.id.joystickSpinner);
        final int selectedPos = view.getSelectedItemPosition();
        if (selectedPos != AdapterView.INVALID_POSITION)
        {
            retval = ((JoystickItem) view.getAdapter().getItem(selectedPos)).getJoystick();
        }

        return retval;
    }

    boolean getShowAutofire()
    {
        return showAutofire;
    }

    void refreshDeviceTypeSpinner(Joystick dev)
    {
        if (dev != null)
        {
            //
            // Auswahl der Emulationstypen nur anzeigen, wenn mehrere Auswahlmoeglichkeiten fuer den Joystick gegeben sind
            //
            final ArrayAdapter adapter = createDeviceTypeAdapter(dev);
            switch (adapter.getCount())
            {
                case 0:
                    // Nothing to do
                    break;
    
                case 1:
                    // With exactly one possible type there is nothing to choose: it is applied at
                    // once and the row stays hidden.
                    applyDeviceType(dev, DeviceType.valueOf(((SpinnerEntry) adapter.getItem(0)).getId()));
                    findViewById(R.id.deviceTypeRow).setVisibility(View.GONE);
                    break;
    
                default:
                    findViewById(R.id.deviceTypeRow).setVisibility(View.VISIBLE);
                    final MappedSpinner deviceTypeSpinner = findViewById(R.id.deviceTypeSpinner);
                    deviceTypeSpinner.setAdapter(adapter);
                    // The listener is installed before setSelection below, so the restored choice
                    // reaches applyDeviceType through it.
                    deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            applyDeviceType(dev, DeviceType.valueOf(((SpinnerEntry) deviceTypeSpinner.getAdapter().getItem(position)).getId()));
                        }
    
                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
                    
                    // Falls back to DSTICK. If the stored type is not offered, index 0 is used;
                    // for example, adapter [MOUSE, PADDLE] with stored DSTICK selects MOUSE.
                    final String pref = settings.readString("JOYSTICK_DEVICETYPE_" + portNumber, DeviceType.DSTICK.name());
                    int selectedValue = 0;
                    for (int index = 0; index < adapter.getCount(); index++)
                    {
                        final SpinnerEntry item = (SpinnerEntry) adapter.getItem(index);
                        Objects.requireNonNull(item);
                        if (item.getId().equals(pref))
                        {
                            selectedValue = index;
                            break;
                        }
                    }
                    
                    deviceTypeSpinner.setSelection(selectedValue);
                    break;
            }
        }
        else
        {
            // Without a joystick, applyDeviceType with nulls removes the port's fragment and hides
            // the dstick and secondary options.
            applyDeviceType(null, null);
            findViewById(R.id.deviceTypeRow).setVisibility(View.GONE);
        }
    }
    
    //
    // Optionen fuer den zweiten Button setzen
    //
    void setupSecondaryButton(boolean autofire)
    {
        final MappedSpinner spinner = findViewById(R.id.secondaryButtonSpinner);
        final List list = new LinkedList();
        final String key = "JOYSTICK_SECONDARY_BUTTON_USAGE_" + portNumber;
        final String settingsUsage = settings.readString(key, SecondaryButtonUsage.FIRE.name());
        int index = 0;
        // Stays Integer.MIN_VALUE when the stored usage is not in the list, for example FIRE while
        // autofire is true.
        int selectedIndex = Integer.MIN_VALUE;
        for (final SecondaryButtonUsage usage : (Set<SecondaryButtonUsage>) secondaryUsageLabels.keySet())
        {
            if ((usage == SecondaryButtonUsage.FIRE || usage == SecondaryButtonUsage.NONE) && autofire)
            {
                continue;
            }
            
            list.add(new SelectionEntry() {
                @Override
                public String getId()
                {
                    return usage.toString();
                }
                
                @Override
                public String getLabel()
                {
                    return getResources().getString((Integer) secondaryUsageLabels.get(usage));
                }
                
                @Override
                public String toString()
                {
                    return getLabel();
                }
            });
            
            if (settingsUsage.equals(usage.toString()))
            {
                selectedIndex = index;
            }
            index++;
        }
            
        final ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                final SelectionEntry selected = (SelectionEntry) spinner.getSelectedItem();

                // Each selection is queued under the spinner's view id.
                settings.queueStringChange(spinner.getId(), key, selected.getId());

                // Frequency options appear only when there is more than one autofire step and the
                // usage is AUTOFIRE or AUTOFIRE_TOGGLE.
                setAutofireOptionsVisible(autofireSteps > 1 &&
                                          (SecondaryButtonUsage.AUTOFIRE_TOGGLE.toString().equals(selected.getId()) || 
                                           SecondaryButtonUsage.AUTOFIRE.toString().equals(selected.getId())));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // Nothing to do
            }
        });

        if (autofire)
        {
            View autofireOptions = (LinearLayout) findViewById(R.id.autofireSecondaryOptions);
            final CheckBox autofireSecondary = autofireOptions.findViewById(R.id.autofireSecondaryCheckBox);
            autofireOptions.setVisibility(View.VISIBLE);
            // A stored FIRE means autofire is off, so the box starts unchecked and the usage
            // spinner hidden; any other usage starts it checked.
            if (SecondaryButtonUsage.FIRE.name().equals(settingsUsage))
            {
                autofireSecondary.setChecked(false);
                findViewById(R.id.secondaryButtonOptions).setVisibility(View.GONE);
            }
            else
            {
                autofireSecondary.setChecked(true);
                findViewById(R.id.secondaryButtonOptions).setVisibility(View.VISIBLE);
            }
            
            final JoystickConfigView self = this;
            autofireSecondary.setOnCheckedChangeListener((cb, checked) -> {
                if (checked)
                {
                    self.findViewById(R.id.secondaryButtonOptions).setVisibility(View.VISIBLE);
                    self.settings.queueStringChange(autofireSecondary.getId(), key, SecondaryButtonUsage.AUTOFIRE.name());
                    // Index 0 is AUTOFIRE here, because NONE and FIRE were skipped when the list
                    // was built.
                    spinner.setSelection(0);
                }
                else
                {
                    self.findViewById(R.id.secondaryButtonOptions).setVisibility(View.GONE);
                    // Unchecking stores FIRE and hides both the usage spinner and the frequency
                    // options.
                    self.setAutofireOptionsVisible(false);
                    self.settings.queueStringChange(autofireSecondary.getId(), key, SecondaryButtonUsage.FIRE.name());
                }
            });
        }
    }

    //
    // Select the first ConfigurableJoystick entry and disable the spinner
    //
    void selectEmulatedEntry()
    {
        // Needs setAdapter first. If no entry holds a ConfigurableJoystick, the selection and the
        // spinner's enabled state stay as they were.
        for (int index = 0; index < joystickAdapter.getCount(); index++)
        {
            final JoystickItem joystickItem = (JoystickItem) joystickAdapter.getItem(index);
            if (joystickItem != null && joystickItem.getJoystick() instanceof ConfigurableJoystick)
            {
                setSelection(index);
                findViewById(R.id.joystickSpinner).setEnabled(false);
                break;
            }
        }
    }

    void setPortLabel(int portnumber, String label)
    {
        // The "port#N" tag is formatted with the default locale and set on the joystick spinner;
        // the label argument is only displayed. The port argument need not match portNumber.
        final String portLabel = String.format(Locale.getDefault(), "port#%d", portnumber);
        final View view = findViewById(R.id.joystickSpinner);
        view.setTag(portLabel);
        ((TextView) findViewById(R.id.portTitle)).setText(label);
    }

    /**
     * Does not refresh the device types; setSelection does.
     */
    void setAdapter(ArrayAdapter<JoystickItem> adapter)
    {
        final Spinner spinner = findViewById(R.id.joystickSpinner);
        spinner.setAdapter(adapter);
        joystickAdapter = adapter;
    }
    
    void setAutofireOptionsVisible(boolean visible)
    {
        findViewById(R.id.autofireOptions).setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Takes effect at the next refreshDeviceTypeSpinner, since the device-type adapter is rebuilt
     * there.
     */
    void setEmulatedDevicetypes(List<DeviceType> emulatedDevicetypes)
    {
        this.emulatedDevicetypes = emulatedDevicetypes;
    }

    void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
    {
        itemSelectedListener = listener;
    }
    
    /**
     * Matches by equals. A null joystick selects position 0, and a joystick not found in the
     * adapter leaves the selection unchanged.
     */
    void setSelection(Joystick dev)
    {
        if (dev != null)
        {
            for (int position = 0; position < joystickAdapter.getCount(); position++)
            {
                final JoystickItem item = (JoystickItem) joystickAdapter.getItem(position);
                if (item != null && dev.equals(item.getJoystick()))
                {
                    setSelection(position);
                    break;
                }
            }
        }
        else
        {
            setSelection(0);
        }
    }
    
    void setSelection(int position)
    {
        ((Spinner) findViewById(R.id.joystickSpinner)).setSelection(position);
        // Refreshes the device types at once, without waiting for the spinner's selection
        // callback.
        refreshDeviceTypeSpinner(getCurrentJoystick());
    }
}
