/*
 * Declares an abstract class with no members, so it can't be instantiated directly.
 */
package de.melberio.eightbitwonders;

public abstract class EmptyBaseA {
}
