/*
 * Presents a set of joysticks as one multiplexed device and provides its settings screens. The
 * constructor copies the joystick list and reads the labels and the virtual-style flag once.
 * Capability queries then combine the wrapped joysticks: most answer true when any one of them
 * does, and the supported device types are their union. Each config-fragment getter builds a
 * MultiplexConfigFragment whose button opens a popup of the settings activity's joysticks that
 * have a fragment for the current device type. Picking one shows a DeviceSpecificFragment dialog
 * that hosts that joystick's own fragment, bound to a copy of the settings store that its apply
 * button flushes. findConfigFragment decides both which joysticks are listed and which fragment
 * the dialog hosts.
 */
package de.melberio.eightbitwonders;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.melberio.eightbitwonders.Emulation.DeviceType;
import de.melberio.eightbitwonders.ControlStyles.StickMode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ConfigurableJoystick extends AbstractJoystick {
    /**
     * Own copy of the list passed in, so later changes to the caller's list do not change which
     * joysticks are combined; every query below walks it in this order.
     */
    private final List<Joystick> joysticks;
    private final String title;
    private final String settingKey;
    private final String wheelLabel;
    private final String directionalLabel;
    private final boolean hasVirtualStyle;

    ConfigurableJoystick(final BaseActivity currentActivity, final List<Joystick> joysticks) {
        final Resources resources = currentActivity.getResources();

        title = resources.getString(R.string.multiplex_joystick);
        settingKey = resources.getString(R.string.stick_mode);
        wheelLabel = resources.getString(R.string.stick_mode_wheel);
        directionalLabel = resources.getString(R.string.stick_mode_directional);
        hasVirtualStyle = currentActivity.supportsVirtualStyle();
        this.joysticks = new LinkedList<>(joysticks);
    }

    private Joystick.JoystickConfigFragment createConfigFragment() {
        final Bundle bundle = new Bundle();

        // The fragment shows its virtual_joystick_style view only when this flag is true, which
        // here means the activity reported no virtual-style support, since the stored value is
        // negated.
        bundle.putBoolean("_SHOW_VIRTUAL_JOYSTICK_STYLE_", !hasVirtualStyle);
        // getCurrentDeviceType comes from the superclass; the picker and the device dialog read it
        // back under this key, and a null value leaves the picker menu empty.
        bundle.putSerializable("_CURRENTDEVICETYPE_", getCurrentDeviceType());
        final MultiplexConfigFragment multiplexConfigFragment = new MultiplexConfigFragment();

        multiplexConfigFragment.setArguments(bundle);

        return multiplexConfigFragment;
    }

    /**
     * Builds a new fragment on every call, as the dstick and mouse getters also do, so no fragment
     * instance is shared between callers.
     */
    @Override
    Joystick.JoystickConfigFragment getConfigFragment() {
        return createConfigFragment();
    }

    @Override
    protected boolean supportsDpadOverlay() {
        return false;
    }

    /**
     * Maps the stored stick-mode string to a StickMode by comparing it with the localized labels.
     * With no stored value the directional label is the default, so DIRECTIONAL results; a stored
     * string matching neither label returns null.
     */
    StickMode getStickMode(final EmulationActivity emulationActivity) {
        final Useropts settings = emulationActivity.getUseropts();
        final String stickModeValue = settings.getStringValue(settingKey, directionalLabel);

        if (directionalLabel.equals(stickModeValue)) {
            return StickMode.DIRECTIONAL;
        } else if (wheelLabel.equals(stickModeValue)) {
            return StickMode.WHEEL;
        }

        return null;
    }

    @Override
    boolean canForceCenterFirst() {
        for (final Joystick joystick: joysticks) {
            if (joystick.canForceCenterFirst()) {
                return true;
            }
        }

        return false;
    }

    @Override
    boolean canLockDiagonals() {
        for (final Joystick joystick: joysticks) {
            if (joystick.canLockDiagonals()) {
                return true;
            }
        }

        return false;
    }

    @Override
    boolean deviceHasButtonWithKeycode(final int keyCode) {
        return false;
    }

    @Override
    Joystick.JoystickConfigFragment getDstickConfigFragment() {
        return createConfigFragment();
    }

    /**
     * The id, descriptor and toString are fixed per instance: the hardware id constant,
     * "__MULTIPLEX__" for both id strings, and the title resource as the display name.
     */
    @Override
    int getHardwareId() {
        return MULTIPLEXER_HARDWARE_ID;
    }

    @Override
    String getHardwareDescriptor() {
        return "__MULTIPLEX__";
    }

    @Override
    String getId() {
        return "__MULTIPLEX__";
    }

    @Override
    List<DeviceType> getSupportedDeviceTypes() {
        final Set<DeviceType> deviceTypes = new HashSet<>();

        for (final Joystick joystick: joysticks) {
            deviceTypes.addAll(joystick.getSupportedDeviceTypes());
        }

        return new LinkedList<>(deviceTypes);
    }

    @Override
    boolean hasSecondaryButton() {
        for (final Joystick joystick: joysticks) {
            if ((joystick instanceof StickJoystick) || joystick.hasSecondaryButton()) {
                setListener(joystick.getListener());
                return true;
            }
        }

        return false;
    }

    /**
     * Chooses the fragment a joystick offers for a device type. PADDLE uses getConfigFragment and
     * MOUSE uses getMouseConfigFragment, both only for AbstractJoystick instances, while DSTICK
     * works for any Joystick. Other types, and PADDLE or MOUSE on a plain Joystick, give null.
     */
    private static Joystick.JoystickConfigFragment findConfigFragment(final DeviceType deviceType, final Joystick selectedJoystick) {
        switch (deviceType) {
            case PADDLE: {
                if (selectedJoystick instanceof AbstractJoystick) {
                    return ((AbstractJoystick) selectedJoystick).getConfigFragment();
                }

                return null;
            }
            case DSTICK: {
                return selectedJoystick.getDstickConfigFragment();
            }
            // A joystick that is not an AbstractJoystick falls out of the switch to the final
            // return of null.
            case MOUSE: {
                if (selectedJoystick instanceof AbstractJoystick) {
                    return ((AbstractJoystick) selectedJoystick).getMouseConfigFragment();
                }
            }
        }

        return null;
    }

    @Override
    Joystick.JoystickConfigFragment getMouseConfigFragment() {
        return createConfigFragment();
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * The hosting activity must be a SettingsActivity, as the cast in showJoystickPicker requires.
     */
    private static abstract class JoystickPickerBase extends Joystick.JoystickConfigFragment {
        /**
         * Replaced by a newly built menu on every click of the choose button.
         */
        private PopupMenu popupMenu = null;

        protected void showJoystickPicker(@NonNull final View fragmentRootView) {
            final Button button = fragmentRootView.findViewById(R.id.choose_joystick_button);
            final SettingsActivity activity = (SettingsActivity) requireActivity();

            // Maps generated menu item ids to joysticks. The map lives across clicks and gains
            // entries each time the menu is rebuilt, and generateViewId keeps new ids from
            // colliding with earlier ones.
            final Map<Integer, Joystick> joystickMap = new HashMap<>();
            final DeviceType deviceType = (DeviceType) requireArguments().getSerializable("_CURRENTDEVICETYPE_");

            button.setOnClickListener(v -> {
                popupMenu = new PopupMenu(activity, button);

                // A joystick is listed only when it supports the device type and
                // findConfigFragment returns a fragment for it, so every listed entry can fill the
                // dialog.
                for (final Joystick joystick : activity.getSectionList()) {
                    if (deviceType != null) {
                        final List<DeviceType> supportedDeviceTypes = joystick.getSupportedDeviceTypes();

                        if (supportedDeviceTypes.contains(deviceType) && findConfigFragment(deviceType, joystick) != null) {
                            final int id = View.generateViewId();

                            joystickMap.put(id, joystick);
                            popupMenu.getMenu().add(Menu.NONE, id, Menu.NONE, joystick.toString());
                        }
                    }
                }

                popupMenu.setOnMenuItemClickListener(item -> {
                    // An id with no joystick only dismisses the menu.
                    final Joystick selectedJoystick = joystickMap.get(item.getItemId());

                    if (selectedJoystick != null) {
                        final DeviceSpecificFragment deviceSpecificFragment = new DeviceSpecificFragment();
                        final Bundle bundle = new Bundle();

                        // The dialog reads the joystick and device type back to rebuild the config
                        // fragment, and uses the machine as its settings store; the port is
                        // forwarded from this fragment's own arguments.
                        bundle.putSerializable("_JOYSTICK_", selectedJoystick);
                        bundle.putSerializable("_CURRENTDEVICETYPE_", deviceType);
                        bundle.putInt("JOYSTICKPORT", requireArguments().getInt("JOYSTICKPORT"));
                        bundle.putSerializable("SETTINGSCONTROLLER", activity.getMachine());
                        deviceSpecificFragment.setArguments(bundle);
                        deviceSpecificFragment.show(activity.getSupportFragmentManager(), "");
                    }

                    popupMenu.dismiss();
                    return true;
                });
                popupMenu.show();
            });
        }
    }

    /**
     * Inflates the multiplex settings layout, shows or hides the virtual-style view from its
     * arguments and wires up the joystick picker button.
     */
    public static class MultiplexConfigFragment extends JoystickPickerBase {
        @Nullable
        @Override
        public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
            final View fragmentRootView = inflater.inflate(R.layout.fragment_multiplex_settings, container, false);

            fragmentRootView.findViewById(R.id.virtual_joystick_style).setVisibility(requireArguments().getBoolean("_SHOW_VIRTUAL_JOYSTICK_STYLE_") ? View.VISIBLE : View.GONE);

            ((SettingsActivity) fragmentRootView.getContext()).applyAttributesToViews(fragmentRootView);

            showJoystickPicker(fragmentRootView);
            return fragmentRootView;
        }
    }

    /**
     * Dialog that hosts the chosen joystick's config fragment as a child and binds it to a private
     * copy of the settings store.
     */
    public static class DeviceSpecificFragment extends DialogFragment {
        /**
         * Stays null until getController first finds a SettingsStore argument, then is reused for
         * the rest of the dialog's life.
         */
        private SettingsStore controller = null;

        /**
         * Built lazily once, as a copy of the controller passed in the arguments, with its own
         * cleanups map. Returns null if that argument is not a SettingsStore.
         */
        private SettingsStore getController() {
            final Object currentController = requireArguments().getSerializable("SETTINGSCONTROLLER");

            if (controller == null && (currentController instanceof SettingsStore)) {
                controller = new SettingsStore((SettingsStore) currentController);
                controller.setCleanups(new HashMap<>());
            }

            return controller;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_device_specific, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final Joystick selectedJoystick = (Joystick) requireArguments().getSerializable("_JOYSTICK_");
            final TextView titleTextView = view.findViewById(R.id.joystick_title);

            if (selectedJoystick != null) {
                titleTextView.setText(selectedJoystick.toString());
                titleTextView.setVisibility(View.VISIBLE);

                final DeviceType deviceType = (DeviceType) requireArguments().getSerializable("_CURRENTDEVICETYPE_");
                // Computed again from the joystick and device type rather than passed from the
                // picker, so this dialog gets its own fragment instance.
                final Joystick.JoystickConfigFragment configFragment = deviceType != null ? findConfigFragment(deviceType, selectedJoystick) : null;

                if (configFragment != null) {
                    final Bundle bundle = new Bundle();

                    bundle.putSerializable("_CURRENTDEVICETYPE_", deviceType);
                    bundle.putSerializable("_JOYSTICK_", selectedJoystick);
                    bundle.putInt("JOYSTICKPORT", requireArguments().getInt("JOYSTICKPORT"));
                    configFragment.setArguments(bundle);

                    final SettingsStore controller = getController();

                    // The child's views are bound to the dialog's copy of the store, and that same
                    // copy is what apply flushes.
                    configFragment.setViewBinder(controller);
                    // commitNow adds the child synchronously, so it is attached before the apply
                    // listener is installed.
                    getChildFragmentManager().beginTransaction().add(R.id.device_specific_container, configFragment, "DEVICE_SPECIFIC_FRAGMENT").commitNow();
                    // The apply button gets a listener only when a config fragment was found;
                    // otherwise the dialog shows just the title.
                    view.findViewById(R.id.apply_button).setOnClickListener(v -> {
                        controller.flush();
                        dismiss();
                    });
                }
            }
        }

        @Override
        public final void onCreate(@Nullable final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.dialog_theme);
        }
    }
}
