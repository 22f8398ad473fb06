/*
 * Declares an abstract class with no members, fields or behavior of its own.
 */
package de.melberio.eightbitwonders;

public abstract class AbstractPlaceholder {}
