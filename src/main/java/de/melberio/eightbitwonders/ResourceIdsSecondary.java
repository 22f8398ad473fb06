/*
 * Seven public static int fields holding ascending integer values; none is final, so other code
 * can read or reassign each of them.
 */
package de.melberio.eightbitwonders;

public abstract class ResourceIdsSecondary {
                public static int idA = 2131755008;
public static int idB = 2131755009;
public static int idC = 2131755011;
public static int idD = 2131755012;
public static int idE = 2131755013;
public static int idF = 2131755014;
public static int idG = 2131755015;
}
