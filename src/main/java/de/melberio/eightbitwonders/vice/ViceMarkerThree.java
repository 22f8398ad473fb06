/*
 * An empty abstract class, without fields, methods or constructors of its own.
 */
package de.melberio.eightbitwonders.vice;

public abstract class ViceMarkerThree {
}
