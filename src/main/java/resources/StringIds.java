/*
 * Holds fourteen named int values ascending from stringLowA to stringLowN; stringLowB through
 * stringLowM are twelve consecutive values, 2131822708 to 2131822719.
 */
package resources;

/**
 * None of the fields is final, so a reassignment anywhere affects every later read.
 */
public abstract class StringIds {
	public static int stringLowA = 2131822703;
	public static int stringLowB = 2131822708;
	public static int stringLowC = 2131822709;
	public static int stringLowD = 2131822710;
	public static int stringLowE = 2131822711;
	public static int stringLowF = 2131822712;
	public static int stringLowG = 2131822713;
	public static int stringLowH = 2131822714;
	public static int stringLowI = 2131822715;
	public static int stringLowJ = 2131822716;
	public static int stringLowK = 2131822717;
	public static int stringLowL = 2131822718;
	public static int stringLowM = 2131822719;
	public static int stringLowN = 2131822723;
}
