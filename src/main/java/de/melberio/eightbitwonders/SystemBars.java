package de.melberio.eightbitwonders;

import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.melberio.eightbitwonders.vice.ViceCreateImageActivity;
import de.melberio.eightbitwonders.vice.ViceFileActionActivity;

public abstract class SystemBars {
  interface InsetsCallback {
    void onInsets(WindowInsets insets);
  }

  /**
   * Add a window inset listener that ensures insets are applied to the Activity's root view.
   *
   * @param activity The target Activity to apply insets to
   */
  static void applyInsets(final AppCompatActivity activity) {
    applyInsetsListener(activity, null);
  }

  /**
   * Add a window inset listener that ensures insets are applied to the Activity's root view.
   * In addition, the given callback will be invoked, too.
   *
   * @param activity The target Activity to apply insets to
   * @param callback An extra action that is performed additionally to the default behavior.
   */
  static void applyInsetsListener(final AppCompatActivity activity, final InsetsCallback callback) {
    // Falls back to the content view when the decor view has no root.
    var contentView = activity.getWindow().getDecorView().getRootView();
    if (contentView == null) {
      contentView = activity.findViewById(android.R.id.content);
    }
    // If neither view is found, no listener is set and the callback never runs.
    if (contentView != null) {
      contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
          // Leave the insets unapplied while any dialog other than the pause dialog is shown.
          for (final Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogsView.EmulationDialogFragment) {
              if (((DialogsView.EmulationDialogFragment) fragment).getDialogType() != DialogsView.DialogType.PAUSE) {
                return insets;
              }
            }
          }
          // Setting a listener replaces the view's default inset handling, so that handling is
          // invoked here explicitly.
          v.onApplyWindowInsets(insets);

          if (callback != null) {
            callback.onInsets(insets);
          }
          return insets;
        }
      });
    }
  }

  static void applyEmulationInsets(final EmulationActivity activity) {
    applyInsetsListener(activity, insets -> {
      // Pass the insets on to the activity
      activity.setLeftInset(insets.getSystemWindowInsetLeft());
      activity.setRightInset(insets.getSystemWindowInsetRight());
      activity.setBottomInset(insets.getSystemWindowInsetBottom());
    });
  }

  public static void applyViceCreateInsets(final ViceCreateImageActivity activity) {
    applyInsetsListener(activity, insets -> activity.setTopPadding(insets.getSystemWindowInsetTop()));
  }

  public static void applyViceFileInsets(final ViceFileActionActivity activity) {
    applyInsetsListener(activity, insets -> activity.setTopPadding(insets.getSystemWindowInsetTop()));
  }
}
