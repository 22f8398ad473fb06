/*
 * Turns keys on one keyboard into joystick input: eight direction keys and a fire key set the X
 * and Y axes and the pressed button, and an autofire key toggles autofire. Key codes are loaded by
 * readUseropts from options named after the key set, such as KEYSET_A_NW, with -1 meaning
 * unassigned, so no key matches before that call. KeyboardConfigFragment shows one button per
 * option, and a click opens KeyCaptureDialog, which saves the next key released on an alphabetic
 * keyboard, or -1 when cleared, and updates that button's text.
 */
package de.melberio.eightbitwonders;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class KeyboardJoystick extends Joystick implements View.OnKeyListener {
  /**
   * Two independent layouts, each with its own option prefix and its own id, such as key-KEYSET_B.
   */
  enum KeySet {KEYSET_A, KEYSET_B}
  private final KeySet keySet;
  private final String deviceName;
  /**
   * onKey ignores events whose device id is not in this list.
   */
  private final List<Integer> deviceIds;
  /**
   * Key codes for each direction, fire and autofire; -1 means no key is assigned.
   */
  private int nwKey = -1, nKey = -1, neKey = -1, eKey = -1, wKey = -1, swKey = -1, sKey = -1, seKey = -1, fireKey = -1, autofireKey = -1;
  /**
   * Codes of assigned keys currently held down; emptied on connect and disconnect, so no key stays
   * held across a reconnect.
   */
  private final Set<Integer> pressedKeys = new HashSet<>();

  KeyboardJoystick(KeySet keySet, String deviceName, List<Integer> deviceIds) {
    this.keySet = keySet;
    this.deviceName = deviceName;
    // Copies the ids, so later changes to the caller's list do not affect this joystick.
    this.deviceIds = new ArrayList<>(deviceIds.size());
    this.deviceIds.addAll(deviceIds);
  }

  @Override
  void connect(EmulationActivity a, JoystickChangeListener c, Emulation.GamepadListener l, ConfigurableJoystick keep) {
    super.connect(a, c, l, keep);
    pressedKeys.clear();
  }

  @Override
  boolean deviceHasButtonWithKeycode(int keyCode) {
    // Only the first id that is non-negative and resolves to a present device is asked, and its
    // answer is returned without checking the rest. For ids [-1, 5, 7] with device 5 present, only
    // device 5 decides. If no id resolves, the result is false.
    for (int deviceId : deviceIds) {
      if (deviceId >= 0 && InputDevice.getDevice(deviceId) != null)
        //noinspection ConstantConditions
        return InputDevice.getDevice(deviceId).hasKeys(keyCode)[0];
    }
    return false;
  }

  @Override
  void disconnect() {
    pressedKeys.clear();
    super.disconnect();
  }

  @Override
  String getHardwareDescriptor() {
    // A keyboard named kbd gives ###keyboard###/kbd.
    return "###keyboard###/" + deviceName;
  }

  /**
   * Autofire options are shown only while an autofire key is assigned.
   */
  public void applyAutofireVisibility(JoystickConfigView panel) {
    panel.setAutofireOptionsVisible(autofireKey != -1);
  }

  @Override
  public String toString() {
    return deviceName;
  }

  @Override
  int getHardwareId() {
    return KEYBOARD_HARDWARE_ID;
  }

  @Override
  boolean hasSecondaryButton() {
    return false;
  }

  @Override
  boolean canLockDiagonals() {
    return false;
  }

  @Override
  boolean canForceCenterFirst() {
    return false;
  }

  @Override
  public Joystick.JoystickConfigFragment getDstickConfigFragment() {
    // The key set goes into the arguments, so the fragment reads and writes options under the same
    // prefix.
    Bundle args = new Bundle();
    args.putSerializable("keyset", keySet);
    KeyboardConfigFragment dialog = new KeyboardConfigFragment();
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  String getId() {
    return "key-" + keySet.toString();
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Events are ignored when no listener is attached, when they come from another device, or when
    // the action is neither down nor up, as with ACTION_MULTIPLE.
    if (!isListenerAttached() || !deviceIds.contains(event.getDeviceId()) || (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP))
      return false;
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // The autofire key flips autofire on each press and never enters pressedKeys, so its release
      // changes nothing.
      if (keyCode == autofireKey) {
        setAutofiring(!isAutofiring());
        return true;
      } else {
        pressedKeys.add(keyCode);
      }
    } else {
      if (keyCode != autofireKey)
        pressedKeys.remove(keyCode);
    }
    // Only assigned direction and fire keys update the state; any other key returns false and is
    // left to other handlers.
    if (Arrays.asList(nwKey, nKey, neKey, wKey, eKey, swKey, sKey, seKey, fireKey).contains(keyCode)) {
      // West keys win over east when both are held, and north keys win over south, with north
      // giving -1 on Y. Diagonal keys count on both axes: NE alone gives x = 1 and y = -1, and
      // holding W with E gives x = -1.
      setXValue(pressedKeys.contains(wKey) || pressedKeys.contains(swKey) || pressedKeys.contains(nwKey) ? -1.0f
              : pressedKeys.contains(eKey) || pressedKeys.contains(neKey) || pressedKeys.contains(seKey) ? 1.0f : 0.0f);
      setYValue(pressedKeys.contains(nKey) || pressedKeys.contains(neKey) || pressedKeys.contains(nwKey) ? -1.0f
              : pressedKeys.contains(sKey) || pressedKeys.contains(seKey) || pressedKeys.contains(swKey) ? 1.0f : 0.0f);
      // While fire is held the pressed set holds the fire key's code; otherwise it is empty.
      setRealButtonsPressed(pressedKeys.contains(fireKey) ? Collections.singleton(fireKey) : Collections.<Integer>emptySet());
      // The listener's answer becomes whether the key counts as handled.
      return notifyListener();
    } else {
      return false;
    }
  }

  @Override
  void readUseropts(BaseActivity a) {
    final String prefix;
    switch (keySet) {
      case KEYSET_A: prefix = "KEYSET_A_"; break;
      case KEYSET_B: prefix = "KEYSET_B_"; break;
      default: return;
    }
    Useropts u = a.getUseropts();
    // Each option is the prefix plus a suffix, such as KEYSET_A_NW; a missing option gives -1.
    nwKey = u.getIntegerValue(prefix + "NW", -1);
    nKey = u.getIntegerValue(prefix + "N", -1);
    neKey = u.getIntegerValue(prefix + "NE", -1);
    wKey = u.getIntegerValue(prefix + "W", -1);
    eKey = u.getIntegerValue(prefix + "E", -1);
    swKey = u.getIntegerValue(prefix + "SW", -1);
    sKey = u.getIntegerValue(prefix + "S", -1);
    seKey = u.getIntegerValue(prefix + "SE", -1);
    fireKey = u.getIntegerValue(prefix + "FIRE", -1);
    autofireKey = u.getIntegerValue(prefix + "AUTO", -1);
    // Without an autofire key, autofire is switched off and the listener told, so a toggle made
    // earlier cannot stay on.
    if (autofireKey == -1) {
      setAutofiring(false);
      notifyListener();
    }
    super.readUseropts(a);
  }

  /**
   * Settings screen with one button per option of a single key set.
   */
  public static class KeyboardConfigFragment extends Joystick.JoystickConfigFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
      final KeyboardConfigFragment dialog = this;
      final View v = inflater.inflate(R.layout.keyset_config, container, false);
      Serializable raw = requireArguments().getSerializable("keyset");
      // A missing keyset argument falls back to KEYSET_A.
      final KeySet keySet = raw != null ? (KeySet)raw : KeySet.KEYSET_A;
      final String prefix;
      switch (keySet) {
        case KEYSET_A:
          prefix = "KEYSET_A_";
          break;
        case KEYSET_B:
          prefix = "KEYSET_B_";
          break;
        default:
          prefix = "";
      }
      final Useropts u = ((SettingsActivity)requireActivity()).getUseropts();
      // Each key of promptIds is also the tag of a button in the layout, so the layout needs a
      // button for every suffix.
      for (final String key : (Set<String>) promptIds.keySet()) {
        final Button button = v.findViewWithTag(key);
        // An unset option shows key_not_set; otherwise the key code's name without its prefix is
        // shown, so KEYCODE_W shows as W.
        final int intValue = u.getIntegerValue(prefix + key, -1);
        if (intValue == -1)
          button.setText(R.string.key_not_set);
        else
          button.setText(KeyEvent.keyCodeToString(intValue).replace("KEYCODE_", ""));
        final String keyPrefix = prefix;
        // intValue is read when the view is built, so key_was_set reflects the option at that
        // time. current_value is sent only when the button shows a key name rather than the
        // not-set text.
        button.setOnClickListener((buttonView) -> {
          KeyCaptureDialog subDialog = new KeyCaptureDialog();
          subDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_theme);
          Bundle args = new Bundle();
          args.putSerializable("keyset", keySet);
          args.putBoolean("key_was_set", intValue != -1);
          args.putString("useropt_key", keyPrefix + key);
          args.putInt("button_id", button.getId());
          if (!button.getText().toString().equals(dialog.getResources().getString(R.string.key_not_set)))
            args.putString("current_value", button.getText().toString());
          // Passes the string resource that names this setting in the prompt.
          args.putInt("promptId", (Integer) promptIds.get(key));
          subDialog.setArguments(args);
          subDialog.show(dialog.requireActivity().getSupportFragmentManager(), null);
        });
      }
      return v;
    }

    /**
     * Maps each option suffix to its prompt string; an unknown suffix gives -1. Iteration follows
     * the insertion order below.
     */
    private final static DefaultValueMap promptIds = new DefaultValueMap(-1);
    static {
      promptIds.put("W", R.string.direction_west);
      promptIds.put("E", R.string.direction_east);
      promptIds.put("N", R.string.direction_north);
      promptIds.put("NW", R.string.direction_north_west);
      promptIds.put("NE", R.string.direction_north_east);
      promptIds.put("S", R.string.direction_south);
      promptIds.put("SW", R.string.direction_south_west);
      promptIds.put("SE", R.string.direction_south_east);
      promptIds.put("FIRE", R.string.fire_button);
      promptIds.put("AUTO", R.string.autofire_button);
    }
  }

  public static class KeyCaptureDialog extends DialogFragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      ViewGroup v = (ViewGroup) inflater.inflate(R.layout.key_capture_dialog, container, true);
      ((TextView)v.findViewById(R.id.key_prompt)).setText(getResources().getString(R.string.press_key_for, getResources().getString(requireArguments().getInt("promptId"))));
      TextView hint = v.findViewById(R.id.current_key_text);
      // The current key hint appears only when the caller passed a current value.
      if (requireArguments().getString("current_value") != null)
        hint.setText(getResources().getString(R.string.current_key, requireArguments().getString("current_value")));
      else
        hint.setVisibility(View.GONE);
      final KeyCaptureDialog dialog = this;
      // Clearing is offered only when a key is currently set.
      if (requireArguments().getString("current_value") != null)
        v.findViewById(R.id.clear_key).setOnClickListener((view) -> {
          Serializable raw = dialog.requireArguments().getSerializable("keyset");
          final KeySet keySet = raw != null ? (KeySet)raw : KeySet.KEYSET_A;
          final int buttonId = dialog.requireArguments().getInt("button_id");
          final Useropts u = ((SettingsActivity)dialog.requireActivity()).getUseropts();
          final String useroptKey = dialog.requireArguments().getString("useropt_key");
          // Resets the button, hides the autofire options when it is the autofire button, then
          // stores -1, which readUseropts treats as no key.
          final Button button = dialog.findKeyButton(keySet, buttonId);
          button.setText(R.string.key_not_set);
          View ancestor = button;
          // Climbs the view's parents until it reaches the enclosing JoystickConfigView, stopping
          // there only for the autofire button.
          while (ancestor != null && ancestor.getParent() instanceof View) {
            ancestor = ((View)ancestor.getParent());
            if (ancestor instanceof JoystickConfigView && button.getId() == R.id.autofire_key_button) {
              ((JoystickConfigView)ancestor).setAutofireOptionsVisible(false);
              break;
            }
          }
          u.setValue(Useropts.Scope.GLOBAL, useroptKey, -1);
          dialog.dismiss();
        });
      else
        v.findViewById(R.id.clear_key).setVisibility(View.GONE);
      v.findViewById(R.id.cancel).setOnClickListener((view) -> dialog.dismiss());
      return v;
    }

    /**
     * The key listener is installed again on every resume and reads its target from the arguments.
     */
    @Override
    public void onResume() {
      super.onResume();
      final DialogFragment dialog = this;
      final int buttonId = requireArguments().getInt("button_id");
      final KeySet keySet = (KeySet) requireArguments().getSerializable("keyset");
      final Useropts u = ((SettingsActivity)requireActivity()).getUseropts();
      final String useroptKey = requireArguments().getString("useropt_key");
      requireDialog().setOnKeyListener((d, keyCode, event) -> {
        // Only releases are acted on, and only from a device whose keyboard type is alphabetic;
        // anything else returns false and the dialog handles it as usual.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          // getDevice gives null for a virtual or unknown device id; such a key is not taken.
          InputDevice eventDevice = InputDevice.getDevice(event.getDeviceId());
          if (eventDevice != null && eventDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
            // Stores the key code globally under the option name, such as KEYSET_A_FIRE.
            u.setValue(Useropts.Scope.GLOBAL, useroptKey, event.getKeyCode());
            final Button button = findKeyButton(keySet, buttonId);
            button.setText(KeyEvent.keyCodeToString(event.getKeyCode()).replace("KEYCODE_", ""));
            // Same parent walk as clearing, but it shows the autofire options once an autofire key
            // is assigned.
            View v = button;
            while (v != null && v.getParent() instanceof View) {
              v = ((View)v.getParent());
              if (v instanceof JoystickConfigView && button.getId() == R.id.autofire_key_button) {
                ((JoystickConfigView)v).setAutofireOptionsVisible(true);
                break;
              }
            }
            dialog.dismiss();
            return true;
          }
        }
        return false;
      });
    }

    /**
     * Searches the activity's top-level fragments for a DeviceSpecificFragment and returns its
     * first child tagged DEVICE_SPECIFIC_FRAGMENT, or null when none exists.
     */
    Fragment findDeviceSpecificFragment() {
      for (Fragment f : requireActivity().getSupportFragmentManager().getFragments()) {
        if (f instanceof ConfigurableJoystick.DeviceSpecificFragment) {
          for (Fragment cf : f.getChildFragmentManager().getFragments()) {
            if ("DEVICE_SPECIFIC_FRAGMENT".equals(cf.getTag())) {
              return cf;
            }
          }
        }
      }
      return null;
    }

    /**
     * Returns the first KeyboardConfigFragment whose keyset argument equals the given set, or
     * null.
     */
    Fragment findKeysetFragment(KeySet keySet) {
      for (Fragment f : requireActivity().getSupportFragmentManager().getFragments()) {
        if (f instanceof KeyboardConfigFragment && keySet.equals(f.requireArguments().getSerializable("keyset"))) {
          return f;
        }
      }
      return null;
    }

    /**
     * Looks for the button first in the device-specific fragment's view, then in the key set's
     * fragment, and finally in the whole activity. A fragment without a view is skipped.
     * findViewById gives null when the chosen view has no such id.
     */
    private Button findKeyButton(KeySet keySet, int buttonId) {
      Fragment dsf = findDeviceSpecificFragment();
      if (dsf != null && dsf.getView() != null) {
        return dsf.getView().findViewById(buttonId);
      }
      dsf = findKeysetFragment(keySet);
      if (dsf != null && dsf.getView() != null) {
        return dsf.getView().findViewById(buttonId);
      }
      return requireActivity().findViewById(buttonId);
    }
  }
}
