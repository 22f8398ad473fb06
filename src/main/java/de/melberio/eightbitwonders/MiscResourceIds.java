/*
 * Holds one integer id in a public static field that is not final.
 */
package de.melberio.eightbitwonders;

public abstract class MiscResourceIds {
    public static int miscIdA = 2130968922;
}
