/*
 * Holds nine integer ids under color names in public static fields that are not final, so callers
 * read each value at run time.
 */
package de.melberio.eightbitwonders;

public abstract class ColorResourceIds {
    public static int colorIdA = 2131099689;
    public static int colorIdB = 2131099692;
    public static int colorIdC = 2131099706;
    public static int colorIdD = 2131099708;
    public static int colorIdE = 2131099709;
    public static int colorIdF = 2131099752;
    public static int colorIdG = 2131099753;
    public static int colorIdH = 2131099770;
    public static int colorIdI = 2131099792;
}
