/*
 * Declares an abstract, memberless class that can only be used through subclasses.
 */
package de.melberio.eightbitwonders;

public abstract class EmptyBaseB {
}
