package de.melberio.eightbitwonders;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A question with a list of options (arguments "title", "message", "options"). A pick is handed to
 * the parent fragment manager as result "listener" with the int "selected".
 */
public class ListLinkDialogFragment extends DialogFragment {

    private final List<Runnable> onShown = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .create();
        String[] options = args.getStringArray("options");
        // An alert dialog has three buttons: the first option is the negative one, the last the positive one.
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE};
        // At most three options show. Two options give negative and positive; one option gives
        // positive alone.
        for (int i = 0; options != null && i < options.length && i < buttons.length; i++) {
            final int selected = i;
            // The last option goes on the positive button even when it would have been the neutral
            // one.
            int button = i == options.length - 1 ? AlertDialog.BUTTON_POSITIVE : buttons[i];
            dialog.setButton(button, options[i], (d, w) -> {
                Bundle result = new Bundle();
                result.putInt("selected", selected);
                // The pick reaches whoever listens for "listener" on the parent fragment manager;
                // the dialog is not told here.
                getParentFragmentManager().setFragmentResult("listener", result);
            });
        }
        dialog.setOnShowListener(d -> runOnShown());
        return dialog;
    }

    /** Runs the runnable once the dialog is shown, at once if it is showing already. */
    void addOnDialogShownListener(Runnable runnable) {
        onShown.add(runnable);
        // A dialog that is already showing fires no show event again, so the listener runs now.
        if (getDialog() != null && getDialog().isShowing()) {
            runOnShown();
        }
    }

    private void runOnShown() {
        // Iterates over a copy, so runnables added while this runs do not upset the loop; each one
        // is removed before it runs, so it runs once.
        for (Runnable runnable : new ArrayList<>(onShown)) {
            onShown.remove(runnable);
            runnable.run();
        }
    }
}
