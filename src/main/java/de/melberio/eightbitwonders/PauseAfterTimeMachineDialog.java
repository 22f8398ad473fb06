package de.melberio.eightbitwonders;

/**
 * The pause prompt after a time-machine jump (its content comes with the time-machine work).
 */
public class PauseAfterTimeMachineDialog extends DialogsView.EmulationDialogFragment {
}
