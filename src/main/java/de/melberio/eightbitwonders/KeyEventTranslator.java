package de.melberio.eightbitwonders;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.text.Normalizer;

abstract class KeyEventTranslator {
  /**
   * Maps a single character onto a base keycode plus a meta value; returns null for unmapped
   * characters.
   */
  static KeyEvent remapKeyEvent(KeyEvent event, int reAction, String c) {
    int reKeyCode, reMetaState;
    // umlauts are sent as their base letter with an extra meta flag
    switch (c) {
      case "\u00a7": reKeyCode = KeyEvent.KEYCODE_S; reMetaState = KeyEvent.META_SYM_ON; break;
      // 0x10000000 is passed as the meta state argument of the KeyEvent constructor.
      case "\u00d6": case "\u00f6": reKeyCode = KeyEvent.KEYCODE_O; reMetaState = 0x10000000; break;
      case "\u00c4": case "\u00e4": reKeyCode = KeyEvent.KEYCODE_A; reMetaState = 0x10000000; break;
      case "\u00dc": case "\u00fc": reKeyCode = KeyEvent.KEYCODE_U; reMetaState = 0x10000000; break;
      case "`": case "\u00b4": reKeyCode = KeyEvent.KEYCODE_GRAVE; reMetaState = KeyEvent.META_SHIFT_ON; break;
      case "\u02cb": reKeyCode = KeyEvent.KEYCODE_GRAVE; reMetaState = 0; break;
      default: return null;
    }
    return new KeyEvent(event.getDownTime(), event.getEventTime(), reAction, reKeyCode, event.getRepeatCount(), reMetaState);
  }

  /**
   * Down and up events pass straight to the handler; multi-character events are split into
   * separate key presses.
   */
  static boolean dispatchKeyEvent(KeyEvent event, Emulation.KeyboardFunctions handler) {
    int action = event.getAction();
    String keyChars = event.getCharacters();
    if (action == KeyEvent.ACTION_DOWN)
      return handler.handleKeyDown(event);
    else if (action == KeyEvent.ACTION_UP)
      return handler.handleKeyUp(event);
    else if (action == KeyEvent.ACTION_MULTIPLE) {
      if (keyChars != null) {
        StringBuilder remainingKeystringBuilder = new StringBuilder();
        boolean handled = true;
        for (int i = 0, keyStrLength = keyChars.length(); i < keyStrLength; i++) {
          String c = String.valueOf(keyChars.charAt(i));
          // Combining grave, acute, circumflex and tilde marks are stripped, so "é" becomes "e";
          // umlaut diaeresis is kept for remapping.
          String normalizedC = Normalizer.normalize(Normalizer.normalize(c, Normalizer.Form.NFD).replaceAll("[\\u0300\\u0301\\u0302\\u0303]", ""), Normalizer.Form.NFC);
          KeyEvent mappedDownEvent = remapKeyEvent(event, KeyEvent.ACTION_DOWN, normalizedC);
          if (mappedDownEvent != null) {
            // the characters typed before it go first, so the typed order is kept
            handled = dispatchCharacters(event, remainingKeystringBuilder, handler) && handled;
            KeyEvent mappedUpEvent = remapKeyEvent(event, KeyEvent.ACTION_UP, normalizedC);
            //noinspection ConstantConditions
            dispatchKeyEvent(mappedDownEvent, handler);
            dispatchKeyEvent(mappedUpEvent, handler);
          } else {
            remainingKeystringBuilder.append(normalizedC);
          }
        }
        return dispatchCharacters(event, remainingKeystringBuilder, handler) && handled;
      }
      // Multi events with no characters still count as handled.
      return true;
    }
    return false;
  }

  /**
   * Characters that were not remapped are turned into events by the key character map in one
   * batch, and the batch is emptied. Characters that the map cannot convert still count as handled.
   */
  private static boolean dispatchCharacters(KeyEvent event, StringBuilder characters, Emulation.KeyboardFunctions handler) {
    KeyCharacterMap kcm = event.getKeyCharacterMap();
    KeyEvent[] remainingEvents = kcm.getEvents(characters.toString().toCharArray());
    characters.setLength(0);
    boolean handled = true;
    if (remainingEvents != null) {
      for (KeyEvent keyEvent : remainingEvents)
        handled = dispatchKeyEvent(keyEvent, handler) && handled;
    }
    return handled;
  }
}
