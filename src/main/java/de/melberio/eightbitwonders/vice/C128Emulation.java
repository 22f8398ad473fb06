/*
 * Adapts ViceC64Emulation to the C128. It supplies the C128 keyboard layouts for every model and
 * an empty non-PAL model map. Its settings show four sections, or three when the model is fixed,
 * and set drive 8 to type "1571". Text mode is the VIC-II check.
 */
package de.melberio.eightbitwonders.vice;

import de.melberio.eightbitwonders.ControlStyles;
import de.melberio.eightbitwonders.EmulationUi;
import de.melberio.eightbitwonders.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The Commodore 128 (its VIC-II screen).
 */
final class C128Emulation extends ViceC64Emulation {
	C128Emulation(EmulationUi ui, ControlStyles styles) {
		super(ui, styles);
	}

	@Override
	protected int getCompactKeyboardLayoutId(int model) {
		return R.layout.keyboard_c128_compact;
	}

	@Override
	protected int getExactKeyboardLayoutId(int model) {
		return R.layout.keyboard_c128_exact;
	}

	@Override
	protected Map<Integer, Integer> getNonPalModels() {
		return Collections.emptyMap();
	}

	@Override
	protected MachineSettingsFunctions getViceMachineSettingsFunctions() {
		// The first list is used when the model can change and the second when it is fixed, as
		// getMachineSettings chooses.
		return createMachineSettings(Arrays.asList(R.id.base_settings, R.id.model_settings, R.id.device_settings, R.id.extra_settings),
				Arrays.asList(R.id.base_settings, R.id.model_settings, R.id.device_settings), "1571");
	}

	@Override
	protected boolean isInTextMode() {
		return isVic2InTextMode();
	}
}
