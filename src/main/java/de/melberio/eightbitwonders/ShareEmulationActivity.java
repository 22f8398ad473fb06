package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Shares or exports a running emulation (its screen comes with the packages work).
 */
public final class ShareEmulationActivity extends BaseActivity {
	/** Starts the share screen; the result says whether the quick path was taken. */
	static final class ShareContract extends ActivityResultContract<Intent, Boolean> {
		@Override
		public Intent createIntent(Context context, Intent input) {
			return input;
		}

		@Override
		public Boolean parseResult(int resultCode, Intent intent) {
			return intent != null && intent.getBooleanExtra("quickhack", false);
		}
	}
}
