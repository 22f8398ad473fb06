/*
 * Holds eight integer ids under dimension names in public static fields that are not final and are
 * read at run time.
 */
package de.melberio.eightbitwonders;

public abstract class DimenIds {
    public static int dimenIdA = 2131165269;
    public static int dimenIdB = 2131165281;
    public static int dimenIdC = 2131165311;
    public static int dimenIdD = 2131165325;
    public static int dimenIdE = 2131165327;
    public static int dimenIdF = 2131165328;
    public static int dimenIdG = 2131165375;
    public static int dimenIdH = 2131165376;
}
