package de.melberio.eightbitwonders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class JoystickAssignmentDialog extends DialogsView.ViewDialogFragment {
  /**
   * One id shared by every row's "no joystick" button. It is unique within each RadioGroup, so
   * g.findViewById finds that group's own button. It also never equals a Joystick id, because both
   * come from generateViewId.
   */
  private static final int NO_JOYSTICK_BUTTON_ID = View.generateViewId();

  /**
   * Creates a RadioGroup for the given port. One RadioButton per Joystick that supports the
   * given device type will be created inside this group. The initially checked RadioButton will
   * reflect the currently assigned port of the Joystick respectively. Selecting another
   * RadioButton will change the Joystick's port assignment.<br><br>
   * <p>
   * The label shown for ports that require an assignment turns red while the "no joystick"
   * button of this row is checked.
   */
  private static RadioGroup createPortRow(
    final EmulationActivity activity,
    final LinearLayout parent,
    final Emulation.JoystickConfig joystickConfig,
    final int currentPort,
    // Shows the label that turns red while no joystick is assigned to this port
    final boolean isAssignmentRequired,
    final Emulation.DeviceType deviceType,
    final List<Joystick> allJoysticks,
    final Map<Integer, Joystick> joysticks
  ) {
    final var localInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Row-Container with port name and RadioGroup
    final var row = (LinearLayout) localInflater.inflate(R.layout.joystick_port_row, null);

    // Port name label
    final var portNameLabel = (TextView) row.findViewById(R.id.port_required_label);
    final var portName = joystickConfig.getJoystickports().get(currentPort);
    final var portNameContainer = (TextView) row.findViewById(R.id.port_name);
    portNameContainer.setText(portName);
    portNameLabel.setVisibility(isAssignmentRequired ? View.VISIBLE : View.GONE);


    final var radioGroup = (RadioGroup) row.findViewById(R.id.port_radio_group);
    // Initial radio button that represents the choice "NO_JOYSTICK"
    final var firstRadioButton = (RadioButton) localInflater.inflate(R.layout.joystick_port_radio_button, null);
    // Captured before any listener recolors the label, so unchecking can restore it.
    final var defaultLabelColor = portNameLabel.getCurrentTextColor();
    final var redColor = activity.getResources().getColor(android.R.color.holo_red_light);
    firstRadioButton.setText(R.string.no_joystick);
    // Fixed id, so that this radio button can be found and checked later
    firstRadioButton.setId(NO_JOYSTICK_BUTTON_ID);
    // Colors the label even when no assignment is required. The label is GONE then, so red shows
    // only for required ports.
    firstRadioButton.setOnCheckedChangeListener((unusedButton, isChecked) -> {
      if (isChecked) {
        portNameLabel.setTextColor(redColor);
      } else {
        portNameLabel.setTextColor(defaultLabelColor);
      }
    });
    // readUseropts refreshes each port number before the comparison, so assignments made in other
    // rows are seen.
    firstRadioButton.setOnClickListener(v -> {
      for (final Joystick joystick : allJoysticks) {
        joystick.readUseropts(activity);
        // remove this Joystick's port assignment
        if (joystick.getPortnumber() == currentPort) {
          assignJoystickToPort(activity, joystick, Joystick.PORT_NOT_CONNECTED);
        }
      }
    });
    radioGroup.addView(firstRadioButton);


    // This flag allows to check whether at least one RadioButton was checked.
    // If not, we will check the first button.
    // Add a RadioButton for all joysticks that support this port
    boolean anyJoystickChecked = false;
    // Buttons follow the HashMap's key order, not the order of the activity's Joystick list.
    for (final int id : joysticks.keySet()) {
      final Joystick joystick = joysticks.get(id);
      if (joystick != null && joystick.getSupportedDeviceTypes().contains(deviceType)) {
        // Add new radio button
        final var rb = (RadioButton) localInflater.inflate(R.layout.joystick_port_radio_button, null);
        // The map key is used as the id, so one Joystick has the same id in every row. The group
        // listener in buildView relies on this.
        rb.setId(id);
        rb.setText(joysticks.get(id).toString());
        joystick.setCurrentdevicetype(deviceType);
        joystick.readUseropts(activity);
        // Check the button that is the Joystick's current assignment for this port
        if (joystick.getPortnumber() == currentPort) {
          rb.setChecked(true);
          anyJoystickChecked = true;
        }

        rb.setOnClickListener(v -> {
          // Find the selected Joystick and release the ports that conflict with the new assignment.
          final Joystick selectedJoystick = joysticks.get(id);
          if (selectedJoystick != null) {
            for (final Joystick otherJoystick : allJoysticks) {
              // Remove the port assignment of every Joystick on the same physical device
              if (otherJoystick.getHardwareDescriptor().equals(selectedJoystick.getHardwareDescriptor())) {
                assignJoystickToPort(activity, otherJoystick, Joystick.PORT_NOT_CONNECTED);
              }
              // Remove the port assignment of every Joystick currently assigned to this port
              if (otherJoystick.getPortnumber() == currentPort) {
                assignJoystickToPort(activity, otherJoystick, Joystick.PORT_NOT_CONNECTED);
              }
            }
            // Now assign the selected Joystick to the corresponding port
            assignJoystickToPort(activity, selectedJoystick, currentPort);
          }
        });
        radioGroup.addView(rb);
      }
    }

    // If no button was checked so far, check the first radio button ("NO_JOYSTICK")
    if (!anyJoystickChecked) {
      // Fires the listener above, which turns the label red.
      firstRadioButton.setChecked(true);
    }
    // Highlight the label of a required port that has no Joystick assigned
    if (radioGroup.getCheckedRadioButtonId() == NO_JOYSTICK_BUTTON_ID) {
      if (isAssignmentRequired) {
        portNameLabel.setTextColor(activity.getResources().getColor(android.R.color.holo_red_light));
      }
    }
    radioGroup.requestLayout();
    row.requestLayout();
    parent.addView(row);
    return radioGroup;
  }

  /**
   * Builds the arguments for this Fragment
   *
   * @param joystickTypes       Keyed by port number; one row is shown for each port
   * @param inputDeviceTypes    The device type offered for each port
   * @param requiredjoysticks   The ports that require a Joystick assignment
   */
  static Bundle createArguments(
    final Map<Integer, ?> joystickTypes,
    final Map<Integer, Emulation.DeviceType> inputDeviceTypes,
    final List<Integer> requiredjoysticks
  ) {
    // These keys must match the ones read back in buildView.
    final var bundle = new Bundle();
    // Pass a copy only to ensure that modifications have no effect on the originals
    bundle.putSerializable("JOYSTICKTYPES", new HashMap<>(joystickTypes));
    bundle.putSerializable("INPUTDEVICETYPES", new HashMap<>(inputDeviceTypes));
    bundle.putSerializable("REQUIREDJOYSTICKS", new LinkedList<>(requiredjoysticks));
    return bundle;
  }

  /**
   * -1 means "no port". For example, id "touch_wheel" is stored under "JOYSTICK_touch_wheel_PORT"
   * in CONFIGURATION scope.
   */
  private static void assignJoystickToPort(final EmulationActivity activity, final Joystick joystick, final int newport) {
    joystick.setPortnumber(newport);
    // Store the Joystick's port assignment in its persistent options
    activity.getUseropts().setValue(Useropts.Scope.CONFIGURATION, "JOYSTICK_" + joystick.getId() + "_PORT", newport);
  }

  @Override
  View createView(
    final LayoutInflater inflater,
    final EmulationActivity activity,
    final Emulation emulation,
    final ControlStyles controlStyles,
    final Serializable state
  ) {
    return buildView(inflater, activity, emulation, controlStyles, (DialogArgs) state);
  }

  @Override
  DialogArgs getDefaultState() {
    return new DialogArgs();
  }

  /**
   * Creates one radio button per Joystick per port. Each radio button, if checked, represents the
   * corresponding Joystick's port assignment.
   */
  @SuppressWarnings("unchecked")
  View buildView(
    final LayoutInflater inflater,
    final EmulationActivity activity,
    final Emulation emulation,
    final ControlStyles controlStyles,
    final DialogArgs args
  ) {
    // All Joysticks known to the activity
    final var joysticks = activity.getJoysticks();
    // Keyed by port number
    var joystickTypes = (HashMap<Integer, ?>) requireArguments().getSerializable("JOYSTICKTYPES");
    // Missing arguments give empty collections, so the dialog then shows no port rows.
    if (joystickTypes == null) {
      joystickTypes = new HashMap<>();
    }
    // The ports whose label turns red while no Joystick is assigned
    var requiredJoysticks = (List<Integer>) requireArguments().getSerializable("REQUIREDJOYSTICKS");
    if (requiredJoysticks == null) {
      requiredJoysticks = new LinkedList<>();
    }
    // The device type offered for each port
    var inputDeviceTypes = (Map<Integer, Emulation.DeviceType>) requireArguments().getSerializable("INPUTDEVICETYPES");
    if (inputDeviceTypes == null) {
      inputDeviceTypes = new LinkedHashMap<>();
    }

    // Assign a view ID to each Joystick, used as the id of its radio buttons
    final Map<Integer, Joystick> joysticksById = new HashMap<>();
    for (final var joystick : joysticks) {
      // Update the Joystick's port assignment from persistent options
      joystick.readUseropts(activity);
      // Ids are generated anew on every build, so they must not be stored beyond this view.
      joysticksById.put(View.generateViewId(), joystick);
    }

    // All RadioGroups, one for each port.
    final var radioGroups = new ArrayList<RadioGroup>();
    var view = (ViewGroup) inflater.inflate(R.layout.joystick_assignment, null);
    final var parent = (LinearLayout) view.findViewById(R.id.port_rows);
    // Add one radio group for each joystick port
    for (final int portNumber : joystickTypes.keySet()) {
      // Find the input device type for that port
      final Emulation.DeviceType type;
      if (inputDeviceTypes.containsKey(portNumber)) {
        type = inputDeviceTypes.get(portNumber);
      } else {
        // Fall back to DSTICK
        type = Emulation.DeviceType.DSTICK;
      }
      // The activity's full Joystick list is what clicks release. requiredJoysticks only decides
      // whether the label is shown.
      final var radioGroup = createPortRow(activity, parent, emulation.getJoystickFunctions(), portNumber,
        requiredJoysticks.contains(portNumber), type, joysticks, joysticksById);
      radioGroups.add(radioGroup);
    }

    // A physical Joystick can serve only one port. When a Joystick is checked in one RadioGroup,
    // every other RadioGroup that has a Joystick on the same device checked falls back to "no Joystick"
    for (final var radioGroup : radioGroups) {
      // Registered only after every row is built, so the initial checks in createPortRow do not
      // clear other groups.
      radioGroup.setOnCheckedChangeListener((changedGroup, checkedId) -> {
        // Choosing "no joystick" never clears the other groups.
        if (checkedId != NO_JOYSTICK_BUTTON_ID) {
          // Check each RadioGroup
          for (final var g : radioGroups) {
            // Skip the RadioGroup whose CheckChange event was fired
            if (g != changedGroup) {
              // Compare the Joystick checked in that RadioGroup with the newly checked one
              final var previouslyCheckedJoystick = joysticksById.get(g.getCheckedRadioButtonId());
              final var newlyCheckedJoystick = joysticksById.get(checkedId);
              if (previouslyCheckedJoystick != null && newlyCheckedJoystick != null && previouslyCheckedJoystick.getHardwareDescriptor().equals(newlyCheckedJoystick.getHardwareDescriptor())) {
                // Set the checked radio button to the "no Joystick" RadioButton
                ((RadioButton) g.findViewById(NO_JOYSTICK_BUTTON_ID)).setChecked(true);
                // Remove the port assignment of the previously checked Joystick
                assignJoystickToPort(activity, previouslyCheckedJoystick, Joystick.PORT_NOT_CONNECTED);
              }
            }
          }
        }
      });
    }

    // "Enter" button
    final var enterButton = (Button) inflater.inflate(R.layout.dialog_button, null);
    enterButton.setText(R.string.dialog_ok);
    final var self = this;
    BaseActivity.setupButton(enterButton, () -> {
      // applies the assignment: the joysticks are connected anew and the touch controls follow
      activity.updateViews();
      self.dismiss();
    }, self::dismiss);
    parent.addView(enterButton);

    final var titleBar = (TextView) view.findViewById(R.id.dialog_title);
    titleBar.setVisibility(View.VISIBLE);
    titleBar.setText(R.string.joystick_assignment_title);
    return view;
  }

  static class DialogArgs implements Serializable {
  }
}
