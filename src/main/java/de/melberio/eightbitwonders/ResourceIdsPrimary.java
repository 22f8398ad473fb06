/*
 * Five public static int fields holding consecutive integer values; none is final, so any code can
 * reassign them.
 */
package de.melberio.eightbitwonders;

public abstract class ResourceIdsPrimary {
                public static int idFirst = 2131558400;
public static int idSecond = 2131558401;
public static int idThird = 2131558402;
public static int idFourth = 2131558403;
public static int idFifth = 2131558404;
}
