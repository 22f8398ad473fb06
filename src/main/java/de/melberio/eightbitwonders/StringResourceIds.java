/*
 * Holds three integer ids in public static fields that are not final.
 */
package de.melberio.eightbitwonders;

public abstract class StringResourceIds {
    public static int stringIdA = 2131034114;
    public static int stringIdB = 2131034115;
    public static int stringIdC = 2131034117;
}
