/*
 * Empty abstract class with no members, state or behaviour.
 */
package de.melberio.eightbitwonders;

public abstract class AbstractDialogMarker {}
