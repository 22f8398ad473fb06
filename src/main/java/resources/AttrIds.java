/*
 * Holds 38 named int values in two groups, twelve High and twenty-six Low. Each group ascends in
 * letter order, and every Low value is below every High value. Each of the 38 values also appears
 * as an entry of StyleableIds.styleableLowY0; for example, attrLowA's 2130968580 sits there at
 * position 4.
 */
package resources;

/**
 * No field is final, so none is a compile-time constant: other classes read the field's current
 * value, and any code may reassign it.
 */
public abstract class AttrIds {
	public static int attrHighA = 2130968931;
	public static int attrHighB = 2130968999;
	public static int attrHighC = 2130969011;
	public static int attrHighD = 2130969023;
	public static int attrHighE = 2130969024;
	public static int attrHighF = 2130969046;
	public static int attrHighG = 2130969047;
	public static int attrHighH = 2130969066;
	public static int attrHighI = 2130969088;
	public static int attrHighJ = 2130969111;
	public static int attrHighK = 2130969143;
	public static int attrHighL = 2130969144;
	public static int attrLowA = 2130968580;
	public static int attrLowB = 2130968581;
	public static int attrLowC = 2130968583;
	public static int attrLowD = 2130968587;
	public static int attrLowE = 2130968588;
	public static int attrLowF = 2130968602;
	public static int attrLowG = 2130968606;
	public static int attrLowH = 2130968609;
	public static int attrLowI = 2130968610;
	public static int attrLowJ = 2130968615;
	public static int attrLowK = 2130968616;
	public static int attrLowL = 2130968617;
	public static int attrLowM = 2130968632;
	public static int attrLowN = 2130968662;
	public static int attrLowO = 2130968682;
	public static int attrLowP = 2130968683;
	public static int attrLowQ = 2130968698;
	public static int attrLowR = 2130968700;
	public static int attrLowS = 2130968701;
	public static int attrLowT = 2130968702;
	public static int attrLowU = 2130968703;
	public static int attrLowV = 2130968707;
	public static int attrLowW = 2130968755;
	public static int attrLowX = 2130968775;
	public static int attrLowY = 2130968780;
	public static int attrLowZ = 2130968838;
}
