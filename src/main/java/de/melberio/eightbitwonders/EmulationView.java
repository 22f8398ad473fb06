package de.melberio.eightbitwonders;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The emulation screen's content: the monitor showing the machine's frames, the container of the
 * on-screen keyboard and the dialogs. It is the emulation's view of the user interface.
 */
public class EmulationView extends FrameLayout implements EmulationUi {
	/** Countries with NTSC television. */
	private static final Set<String> NTSC_COUNTRIES = Set.of("US", "CA", "MX", "JP", "KR", "TW", "PH");
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Emulation emulation = null;
	private float displayFrameRate = 0;
	/** The soft keys of the configuration, applied on each refresh. */
	private SoftkeyConfigView softkeys = null;
	private Bitmap backgroundBitmap = null;
	private Object activeDialog = null;
	private boolean tvMonitorShrinked = false;
	private final List<Joystick> joysticks = new ArrayList<>();
	private EmulationViewModel viewModel = null;
	/** Pulls the machine's newest frame into the monitor, once per frame of the machine. */
	private final Runnable frameLoop = new Runnable() {
		@Override
		public void run() {
			Emulation current = emulation;
			if (current != null && backgroundBitmap == null && current.isRunning() && !current.isPaused()) {
				setBitmap(current.getCurrentBitmap(viewModel != null ? viewModel.getFrameId() : 0));
			}
			if (current != null) {
				double fps = current.getCurrentFPS() > 0 ? current.getCurrentFPS() : 50;
				handler.postDelayed(this, (long) (1000 / fps));
			}
		}
	};

	public EmulationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getDialogsController().setEmulationView(this);
	}

	private ImageView getMonitor() {
		return findViewById(R.id.monitor);
	}

	DialogsView getDialogsController() {
		return findViewById(R.id.DIALOGS_VIEW);
	}

	void setDisplayFrameRate(float rate) {
		displayFrameRate = rate;
	}

	/** Shows the emulation's frames from now on; onReady runs once that is set up. */
	void setEmulation(Emulation emulation, EmulationUi ui, Runnable onReady, boolean restart) {
		handler.removeCallbacks(frameLoop);
		this.emulation = emulation;
		if (emulation != null) {
			emulation.setEmulationUI(ui);
			handler.post(frameLoop);
		}
		if (onReady != null) {
			handler.post(onReady);
		}
	}

	void updateEmulation(Emulation emulation) {
		if (emulation != this.emulation) {
			setEmulation(emulation, this, null, false);
		}
	}

	void setBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			getMonitor().setImageBitmap(bitmap);
		}
	}

	@Override
	public void setBackgroundBitmap(Bitmap bitmap) {
		backgroundBitmap = bitmap;
		if (bitmap != null) {
			getMonitor().setImageBitmap(bitmap);
		}
	}

	/** Keys mapped to soft keys go to the emulation's soft-key store. */
	boolean onKeyDown(int keyCode, Emulation.KeyStateStore store) {
		return softkeys != null && store != null && softkeys.addKeyActions(keyCode, store);
	}

	boolean onKeyUp(int keyCode, Emulation.KeyStateStore store) {
		return softkeys != null && store != null && softkeys.removeKeyActions(keyCode, store);
	}

	void attachViewModel(EmulationViewModel viewModel, FragmentManager fragmentManager, EmulationActivity activity) {
		this.viewModel = viewModel;
		getDialogsController().setEmulationView(this);
	}

	boolean contains(Rect rect) {
		Rect own = new Rect();
		getGlobalVisibleRect(own);
		return own.contains(rect);
	}

	/** A device or key changed the input: View.GONE hides the on-screen keyboard. */
	void handleInput(EmulationViewModel viewModel, int deviceOrKey, InputDevice device, FragmentManager fragmentManager,
					 EmulationActivity activity) {
		if (deviceOrKey == View.GONE) {
			findViewById(R.id.KEYBOARD_CONTAINER).setVisibility(View.GONE);
		}
	}

	void applyLayout(EmulationActivity activity) {
		requestLayout();
	}

	void resetLayout() {
		requestLayout();
	}

	void refreshState(EmulationActivity activity, ControlStyles configuration, EmulationViewModel viewModel,
					  Useropts useropts, FragmentManager fragmentManager, List<Joystick> joysticks, Emulation emulation) {
		if (emulation != null && emulation != this.emulation) {
			this.emulation = emulation;
		}
		// the keyboard container takes room only while it holds a keyboard
		findViewById(R.id.KEYBOARD_CONTAINER).setVisibility(activity.isKeyboardShown() ? View.VISIBLE : View.GONE);
		if (this.emulation != null && activity.supportsSoftkeys()) {
			if (softkeys == null && !useropts.getStringValue("USEROPT_SOFTKEYS", "").isEmpty()) {
				softkeys = new SoftkeyConfigView(activity, null);
			}
			if (softkeys != null) {
				softkeys.apply(useropts);
			}
		}
		connectJoysticks(activity, joysticks);
		// the touch controls for the joysticks, with the tape control on their action label
		((TouchDisplayRelativeLayout) findViewById(R.id.touchControls)).setupControls(activity, joysticks,
				activity::showTapeControl, false);
	}

	/**
	 * Connects each joystick to the emulation. On a port that simulates keystrokes, its state also
	 * presses the keys bound to fire, second fire, up and down (and the extra key for other buttons).
	 */
	private void connectJoysticks(EmulationActivity activity, List<Joystick> joysticks) {
		Emulation.JoystickConfig config = emulation != null ? emulation.getJoystickFunctions() : null;
		if (config == null) {
			return;
		}
		Map<Integer, EmulationUi.KeyStateListener> keyBindings = new HashMap<>();
		for (Integer port : config.getJoystickports().keySet()) {
			Emulation.KeyStateStore keys = config.getJoystickToKeyboardMapper(port);
			if (keys != null && config.isSimulatingKeystrokes(port)) {
				keyBindings.put(port, new KeyBindingSync(activity, port, keys));
			}
		}
		JoystickChangeListener listener = (id, deviceType, port, positional, x, y, buttons) -> {
			config.onJoystickChanged(id, deviceType, port, positional, x, y, buttons);
			EmulationUi.KeyStateListener keys = keyBindings.get(port);
			if (keys != null) {
				Set extra = new HashSet(buttons);
				extra.remove(Emulation.ButtonKey.FIRE);
				extra.remove(Emulation.ButtonKey.FIRE2);
				keys.onStateChanged(buttons.contains(Emulation.ButtonKey.FIRE), buttons.contains(Emulation.ButtonKey.FIRE2),
						y < -0.5f, y > 0.5f, extra);
			}
		};
		ConfigurableJoystick muxer = null;
		for (Joystick joystick : joysticks) {
			if (joystick instanceof ConfigurableJoystick) {
				muxer = (ConfigurableJoystick) joystick;
			}
		}
		for (Joystick joystick : joysticks) {
			joystick.connect(activity, listener, emulation.getGamepadFunctions(), joystick != muxer ? muxer : null);
		}
	}

	void restoreState(EmulationActivity activity, EmulationViewModel viewModel) {
		if (emulation != null && backgroundBitmap == null) {
			setBitmap(emulation.getCurrentBitmap(viewModel.getFrameId()));
		}
	}

	/**
	 * Fills the soft key bar: a tap presses the soft key (and its modifier) in the emulation. The
	 * emulation runs while the bar is shown; Back hides it.
	 */
	void setupSoftkeys(SoftkeysLinearLayout layout, EmulationViewModel viewModel, Runnable show, Runnable hide) {
		layout.setSoftkeys(viewModel.getSoftkeys(), emulation != null ? emulation.getSoftkeyFunctions() : null, hide);
		if (softkeys != null) {
			softkeys.updateLayoutChecks(((EmulationActivity) getContext()).getJoysticks(), layout);
		}
		show.run();
	}

	void setupTapeControl(EmulationActivity activity, EmulationViewModel viewModel, List<Joystick> joysticks,
						  Runnable show) {
		show.run();
	}

	void setTvMonitorShrinked(boolean shrinked) {
		tvMonitorShrinked = shrinked;
	}

	PopupMenu createMenu(EmulationActivity activity, View anchor, Runnable onDismiss) {
		PopupMenu menu = new PopupMenu(activity, anchor);
		menu.setOnDismissListener(m -> onDismiss.run());
		return menu;
	}

	List<Joystick> getJoystickList() {
		return new ArrayList<>(joysticks);
	}

	void restoreJoysticks(List<Joystick> joystickList) {
		joysticks.clear();
		joysticks.addAll(joystickList);
	}

	boolean hasPendingBackstack(FragmentManager fragmentManager) {
		return fragmentManager.getBackStackEntryCount() > 0;
	}

	/** NTSC is the second video standard. */
	static boolean prefersSecondVideoStandard() {
		return NTSC_COUNTRIES.contains(Locale.getDefault().getCountry());
	}

	@Override
	public Useropts getCurrentUseropts() {
		return ((BaseActivity) getContext()).getUseropts();
	}

	@Override
	public boolean isInNtscRegion() {
		// the video standard chosen in the common settings, else the one of the country
		int videoStandard = getCurrentUseropts().getIntegerValue("GLOBAL_VIDEOSTANDARD", -1);
		return videoStandard == -1 ? prefersSecondVideoStandard() : videoStandard == 1;
	}

	@Override
	public boolean isInPalRegion() {
		return !isInNtscRegion();
	}

	@Override
	public boolean isTv() {
		UiModeManager manager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
		return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	@Override
	public String getFileName(Uri uri) {
		return FileUtil.getFileName(getContext(), uri);
	}

	@Override
	public File getDirtyClosedSaveState(ControlStyles configuration) {
		return ((EmulationActivity) getContext()).getStateFile(configuration);
	}

	@Override
	public void setActiveDialog(Object dialog) {
		activeDialog = dialog;
	}
}
