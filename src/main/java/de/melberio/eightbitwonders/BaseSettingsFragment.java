/*
 * Gives settings screens a hook that runs on each new view, then passes the view to a hosting
 * SettingsActivity.
 */
package de.melberio.eightbitwonders;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class BaseSettingsFragment extends Fragment {
  protected void onViewReady(View view) {
  }

  /**
   * Final, so subclasses react through onViewReady; a host that is not a SettingsActivity is not
   * told.
   */
  @Override
  public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewReady(view);
    if (getActivity() instanceof SettingsActivity)
      ((SettingsActivity) getActivity()).onFragmentViewCreated(getView());
  }

  public void onSettingChanged(String key, String value) {
  }
}
