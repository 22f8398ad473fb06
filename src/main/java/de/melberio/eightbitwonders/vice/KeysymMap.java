/*
 * Translates Android key codes into integer keysym values through two static tables that are
 * filled once in instance initializers and never changed afterwards. getKeysymOrDefault consults
 * the small table, which holds only Enter and Tab, and lets the caller choose the fallback.
 * getExtendedKeysym consults the larger table of modifier, navigation, function and keypad keys.
 */
package de.melberio.eightbitwonders.vice;

import android.view.KeyEvent;

import de.melberio.eightbitwonders.DefaultValueMap;

import java.util.HashMap;

abstract class KeysymMap {
	/**
	 * Only Enter and Tab live here, so KEYCODE_ESCAPE is absent:
	 * getKeysymOrDefault(KEYCODE_ESCAPE, -1) yields -1, and only getExtendedKeysym maps that key.
	 */
	private static final HashMap<Integer, Integer> keysyms = new HashMap<Integer, Integer>() {
		{
			put(KeyEvent.KEYCODE_ENTER, 0xff0d);
			put(KeyEvent.KEYCODE_TAB, 0xff09);
		}
	};

	/**
	 * 0xffffff is passed to the DefaultValueMap constructor, and the entries below are the only
	 * explicit mappings.
	 */
	private static final DefaultValueMap<Integer, Integer> extendedKeysyms =
			new DefaultValueMap<Integer, Integer>(0xffffff) {
		{
			put(KeyEvent.KEYCODE_SHIFT_LEFT, 0xffe1);
			put(KeyEvent.KEYCODE_SHIFT_RIGHT, 0xffe2);

			// BACK and DEL share one value, as do NUMPAD_COMMA and NUMPAD_DOT further down, so
			// this mapping cannot be reversed uniquely.
			put(KeyEvent.KEYCODE_BACK, 0xff08);
			put(KeyEvent.KEYCODE_DEL, 0xff08);

			put(KeyEvent.KEYCODE_FORWARD_DEL, 0xffff);

			put(KeyEvent.KEYCODE_CTRL_LEFT, 0xffe3);
			put(KeyEvent.KEYCODE_CTRL_RIGHT, 0xffe4);

			put(KeyEvent.KEYCODE_ESCAPE, 0xff1b);

			put(KeyEvent.KEYCODE_DPAD_LEFT, 0xff51);
			put(KeyEvent.KEYCODE_DPAD_RIGHT, 0xff53);
			put(KeyEvent.KEYCODE_DPAD_UP, 0xff52);
			put(KeyEvent.KEYCODE_DPAD_DOWN, 0xff54);

			put(KeyEvent.KEYCODE_MOVE_HOME, 0xff50);
			put(KeyEvent.KEYCODE_MOVE_END, 0xff57);
			put(KeyEvent.KEYCODE_INSERT, 0xff63);
			put(KeyEvent.KEYCODE_PAGE_UP, 0xff55);
			put(KeyEvent.KEYCODE_PAGE_DOWN, 0xff56);

			put(KeyEvent.KEYCODE_F1, 0xffbe);
			put(KeyEvent.KEYCODE_F2, 0xffbf);
			put(KeyEvent.KEYCODE_F3, 0xffc0);
			put(KeyEvent.KEYCODE_F4, 0xffc1);
			put(KeyEvent.KEYCODE_F5, 0xffc2);
			put(KeyEvent.KEYCODE_F6, 0xffc3);
			put(KeyEvent.KEYCODE_F7, 0xffc4);
			put(KeyEvent.KEYCODE_F8, 0xffc5);
			put(KeyEvent.KEYCODE_F9, 0xffc6);
			put(KeyEvent.KEYCODE_F10, 0xffc7);
			put(KeyEvent.KEYCODE_F11, 0xffc8);
			put(KeyEvent.KEYCODE_F12, 0xffc9);

			put(KeyEvent.KEYCODE_NUMPAD_0, 0xffb0);
			put(KeyEvent.KEYCODE_NUMPAD_1, 0xffb1);
			put(KeyEvent.KEYCODE_NUMPAD_2, 0xffb2);
			put(KeyEvent.KEYCODE_NUMPAD_3, 0xffb3);
			put(KeyEvent.KEYCODE_NUMPAD_4, 0xffb4);
			put(KeyEvent.KEYCODE_NUMPAD_5, 0xffb5);
			put(KeyEvent.KEYCODE_NUMPAD_6, 0xffb6);
			put(KeyEvent.KEYCODE_NUMPAD_7, 0xffb7);
			put(KeyEvent.KEYCODE_NUMPAD_8, 0xffb8);
			put(KeyEvent.KEYCODE_NUMPAD_9, 0xffb9);

			put(KeyEvent.KEYCODE_NUMPAD_ADD, 0xffab);
			put(KeyEvent.KEYCODE_NUMPAD_COMMA, 0xffae);
			put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, 0xffaf);
			put(KeyEvent.KEYCODE_NUMPAD_DOT, 0xffae);
			put(KeyEvent.KEYCODE_NUMPAD_ENTER, 0xff8d);
			put(KeyEvent.KEYCODE_NUMPAD_EQUALS, 0xffbd);
			put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 0xffaa);
			put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 0xffad);

			put(KeyEvent.KEYCODE_CAPS_LOCK, 0xffe5);
		}
	};
	
	/**
	 * containsKey guards the lookup so that an absent key returns default_value instead of
	 * unboxing null. For example, KEYCODE_TAB gives 0xff09 whatever default is passed.
	 */
	static int getKeysymOrDefault(int keycode, int default_value) {
		if (keysyms.containsKey(keycode)) {
			return keysyms.get(keycode);
		} else {
			return default_value;
		}
	}
	
	/**
	 * The result is whatever extendedKeysyms.get yields, unboxed to int.
	 */
	static int getExtendedKeysym(int keycode) {
		return extendedKeysyms.get(keycode);
	}
}
