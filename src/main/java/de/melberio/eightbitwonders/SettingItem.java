/*
 * Declares an empty abstract base type with no fields or methods of its own.
 */
package de.melberio.eightbitwonders;

public abstract class SettingItem {
}
