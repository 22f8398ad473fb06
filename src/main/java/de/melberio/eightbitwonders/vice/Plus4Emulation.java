/*
 * Connects the Plus/4 directly to ViceEmulation. It has two joystick ports, its own key matrix and
 * keyboard layouts, no cartridge handling, TED frame rates, and text mode read from a TED register
 * through the core. Its settings show three sections, or two when the model is fixed, and set
 * drive 8 to type "1551".
 */
package de.melberio.eightbitwonders.vice;

import android.net.Uri;

import de.melberio.eightbitwonders.ControlStyles;
import de.melberio.eightbitwonders.EmulationUi;
import de.melberio.eightbitwonders.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Commodore Plus/4.
 */
final class Plus4Emulation extends ViceEmulation {
	Plus4Emulation(EmulationUi ui, ControlStyles styles) {
		super(ui, styles);
	}

	@Override
	public Map getJoystickports() {
		// The LinkedHashMap keeps port 1 before port 2. If both labels are equal, for example
		// "Joystick", fixJoystickNames renames the second to "Joystick 2".
		Map<Integer, String> ports = new LinkedHashMap<>();
		ports.put(1, getEmulationUi().getContext().getString(R.string.joystickPort1));
		ports.put(2, getEmulationUi().getContext().getString(R.string.joystickPort2));
		fixJoystickNames(ports);
		return ports;
	}

	/** The Plus/4's keys where its on-screen keyboard has them. */
	@Override
	String getKeyMatrix() {
		// Eight rows split by ";", each with eight columns split by ","; KeyMatrix maps each name
		// to its row and column. For example, HELP is at row 0, column 3, and RUN_STOP at row 7,
		// column 7.
		return "DEL,RETURN,POUND,HELP,F1,F2,F3,AT;3,W,A,4,Z,S,E,LSHIFT;5,R,D,6,C,F,T,X;7,Y,G,8,B,H,U,V;9,I,J,0,M,K,O,N;"
				+ "CRSR_DOWN,P,L,CRSR_UP,PERIOD,COLON,MINUS,COMMA;CRSR_LEFT,ASTERISK,SEMICOLON,CRSR_RIGHT,ESC,EQUALS,PLUS,SLASH;"
				+ "1,HOME,CTRL,2,SPACE,CBM,Q,RUN_STOP";
	}

	@Override
	protected int getCompactKeyboardLayoutId(int model) {
		return R.layout.keyboard_plus4_compact;
	}

	@Override
	protected int getExactKeyboardLayoutId(int model) {
		return R.layout.keyboard_plus4_exact;
	}

	@Override
	protected Map<Integer, Integer> getNonPalModels() {
		return Collections.emptyMap();
	}

	@Override
	protected MachineSettingsFunctions getViceMachineSettingsFunctions() {
		return createMachineSettings(Arrays.asList(R.id.base_settings, R.id.model_settings, R.id.device_settings),
				Arrays.asList(R.id.base_settings, R.id.model_settings), "1551");
	}

	@Override
	int getCartridgeType(Uri uri) {
		// The type is never asked for by getFileFunctions, because isCartridge below is always
		// false.
		return 0;
	}

	@Override
	protected boolean isCartridge(Uri uri) {
		// With this false, an opened file is never attached as a cartridge on its own;
		// getFileFunctions goes on to its other cases.
		return false;
	}

	/** PAL 49.86 Hz, NTSC 59.86 Hz (TED). */
	@Override
	protected double getEmulationFPS(int videoStandard) {
		// Only standard 2, NTSC in VIDEO_MODES, gets 59.86. Every other value, including 3 and 4,
		// gets the PAL rate. The frame loop uses this rate to pace frames.
		return videoStandard == 2 ? 59.86 : 49.86;
	}

	@Override
	protected boolean isInTextMode() {
		// Text mode is reported when bit 0x20 of the value the core peeks at 0xff06 is clear.
		return (nativeIntFunc("ted_peek", 0xff06) & 0x20) == 0;
	}
}
