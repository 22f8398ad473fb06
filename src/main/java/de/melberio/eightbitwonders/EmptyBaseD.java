/*
 * Declares an abstract class without members, usable only by subclassing it.
 */
package de.melberio.eightbitwonders;

public abstract class EmptyBaseD {
}
