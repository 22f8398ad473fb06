/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package de.melberio.eightbitwonders;

public abstract class EmptyBaseC {
}
