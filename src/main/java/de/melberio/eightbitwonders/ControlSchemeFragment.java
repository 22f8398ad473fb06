/*
 * Declares an abstract class with no fields or methods of its own.
 */
package de.melberio.eightbitwonders;

public abstract class ControlSchemeFragment {
}
