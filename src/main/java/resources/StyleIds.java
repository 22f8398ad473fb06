/*
 * Holds five non-final named int values, ascending from styleLowA to styleLowE.
 */
package resources;

public abstract class StyleIds {
	public static int styleLowA = 2131886086;
	public static int styleLowB = 2131886145;
	public static int styleLowC = 2131886353;
	public static int styleLowD = 2131886365;
	public static int styleLowE = 2131886366;
}
