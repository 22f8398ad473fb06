/*
 * Holds thirteen named int values, dimenLowA to dimenLowM, ascending in letter order; the step
 * from dimenLowI to dimenLowJ, 125, is the only wide one.
 */
package resources;

/**
 * The fields are not final, so every read goes to the field itself and a reassignment is seen
 * everywhere.
 */
public abstract class DimenIds {
	public static int dimenLowA = 2131165206;
	public static int dimenLowB = 2131165207;
	public static int dimenLowC = 2131165225;
	public static int dimenLowD = 2131165226;
	public static int dimenLowE = 2131165238;
	public static int dimenLowF = 2131165239;
	public static int dimenLowG = 2131165243;
	public static int dimenLowH = 2131165244;
	public static int dimenLowI = 2131165245;
	public static int dimenLowJ = 2131165370;
	public static int dimenLowK = 2131165371;
	public static int dimenLowL = 2131165373;
	public static int dimenLowM = 2131165374;
}
