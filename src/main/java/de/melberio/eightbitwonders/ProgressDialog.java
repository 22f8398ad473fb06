package de.melberio.eightbitwonders;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.Serializable;

public final class ProgressDialog extends DialogsView.ViewDialogFragment {
  private Thread progressThread = null;

  @Override
  int getContainerId() {
    return R.id.progress_root;
  }

  @Override
  Serializable getDefaultState() {
    return null;
  }

  @Override
  View createView(
    final LayoutInflater inflater,
    final EmulationActivity activity,
    final Emulation emulation,
    final ControlStyles controlStyles,
    final Serializable state
  ) {
    return inflater.inflate(R.layout.progress_dialog, null, false);
  }

  private void startProgress() {
    final var self = this;
    final var view = requireView();
    final var progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    // Set the total steps
    progressBar.setMax(10);
    // Set value for showing as full progress at the beginning
    progressBar.setProgress(10);
    progressThread = new Thread(() -> {
      var value = 10;
      while (value > 0) {
        try {
          Thread.sleep(100);
        } catch (final InterruptedException e) {
          // Interrupted when the Fragment is destroyed
          return;
        }
        --value;
        // Copy to final temp. variable to access in lambda expression
        final var currentValue = value;
        // Update the UI from the UI thread
        self.requireActivity().runOnUiThread(() -> {
          progressBar.setProgress(currentValue);
        });
      }
      // Only the run() of this Thread object is executed, on the UI thread; no new thread is
      // started.
      self.requireActivity().runOnUiThread(new Thread(() -> {
        self.dismiss();
      }));
    });
    progressThread.start();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final var view = super.onCreateView(inflater, container, savedInstanceState);
    final var self = this;
    (new Handler(Looper.getMainLooper())).post(self::startProgress);
    return view;
  }

  @Override
  public void onDestroy() {
    // Stop the countdown thread of this Fragment
    if (progressThread != null) {
      // An interrupt that arrives between sleeps stays pending and makes the next sleep throw, so
      // the loop still ends within one step.
      progressThread.interrupt();
    }
    progressThread = null;
    super.onDestroy();
  }
}
