/*
 * Holds integer ids under drawable names in public static fields: one field per letter plus one
 * extra.
 */
package de.melberio.eightbitwonders;

/**
 * None of the fields is final, so their values are not compile-time constants. They are not
 * inlined into callers, any code may reassign them, and they cannot be used as case labels in a
 * switch.
 */
public abstract class DrawableResourceIds {
    public static int drawableIdA = 2131230801;
    public static int drawableIdB = 2131230840;
    public static int drawableIdC = 2131230841;
    public static int drawableIdCapital = 2131230916;
    public static int drawableIdD = 2131230842;
    public static int drawableIdE = 2131230843;
    public static int drawableIdF = 2131230844;
    public static int drawableIdG = 2131230846;
    public static int drawableIdH = 2131230849;
    public static int drawableIdI = 2131230852;
    public static int drawableIdJ = 2131230853;
    public static int drawableIdK = 2131230861;
    public static int drawableIdL = 2131230862;
    public static int drawableIdM = 2131230863;
    public static int drawableIdN = 2131230864;
    public static int drawableIdO = 2131230865;
    public static int drawableIdP = 2131230866;
    public static int drawableIdQ = 2131230867;
    public static int drawableIdR = 2131230869;
    public static int drawableIdS = 2131230876;
    public static int drawableIdT = 2131230888;
    public static int drawableIdU = 2131230889;
    public static int drawableIdV = 2131230890;
    public static int drawableIdW = 2131230891;
    public static int drawableIdX = 2131230892;
    public static int drawableIdY = 2131230895;
    public static int drawableIdZ = 2131230897;
}
