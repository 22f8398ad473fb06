/*
 * Holds 42 named int values, sixteen in a High group and twenty-six in a Low group, each ascending
 * in letter order with no value repeated.
 */
package resources;

/**
 * The fields are not final, so other classes read them at run time instead of copying them in when
 * compiled, and any code may reassign them.
 */
public abstract class IdIds {
	public static int idHighA = 2131296963;
	public static int idHighB = 2131296964;
	public static int idHighC = 2131296965;
	public static int idHighD = 2131296966;
	public static int idHighE = 2131296967;
	public static int idHighF = 2131296981;
	public static int idHighG = 2131297036;
	public static int idHighH = 2131297039;
	public static int idHighI = 2131297063;
	public static int idHighJ = 2131297064;
	public static int idHighK = 2131297097;
	public static int idHighL = 2131297098;
	public static int idHighM = 2131297101;
	public static int idHighN = 2131297102;
	public static int idHighO = 2131297103;
	public static int idHighP = 2131297112;
	/**
	 * The Low group lies wholly below the High group: idLowZ (2131296962) is exactly one less than
	 * idHighA (2131296963), so the two groups meet with no gap.
	 */
	public static int idLowA = 2131296314;
	public static int idLowB = 2131296315;
	public static int idLowC = 2131296316;
	public static int idLowD = 2131296319;
	public static int idLowE = 2131296320;
	public static int idLowF = 2131296322;
	public static int idLowG = 2131296326;
	public static int idLowH = 2131296328;
	public static int idLowI = 2131296329;
	public static int idLowJ = 2131296335;
	public static int idLowK = 2131296444;
	public static int idLowL = 2131296512;
	public static int idLowM = 2131296513;
	public static int idLowN = 2131296520;
	public static int idLowO = 2131296521;
	public static int idLowP = 2131296524;
	public static int idLowQ = 2131296558;
	public static int idLowR = 2131296613;
	public static int idLowS = 2131296828;
	public static int idLowT = 2131296873;
	public static int idLowU = 2131296954;
	public static int idLowV = 2131296955;
	public static int idLowW = 2131296956;
	public static int idLowX = 2131296960;
	public static int idLowY = 2131296961;
	public static int idLowZ = 2131296962;
}
