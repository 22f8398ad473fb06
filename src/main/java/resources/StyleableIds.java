/*
 * Holds two kinds of public static data: single int fields valued from 0 to 126, and int arrays of
 * much larger values. Every array lists its entries in ascending order, so values below 2130968000
 * come before those from 2130968578 up. Runs of single fields whose names follow an array's name
 * often count 0, 1, 2 up to one less than that array's length, as traced below. Several arrays
 * repeat values held by other arrays or by AttrIds. Nothing is final, so any code may reassign a
 * field or overwrite an array entry.
 */
package resources;

/**
 * The class is abstract and has only static members, so it cannot itself be created with new. Each
 * array field refers to one array object, so a write made through any reference to it is seen by
 * every later reader.
 */
public abstract class StyleableIds {
	/**
	 * Single values repeat freely: styleableA, styleableA2, styleableI, styleableR and styleableW
	 * all hold 2, so a value alone does not tell which field it came from.
	 */
	public static int styleableA = 2;
	public static int styleableA0 = 1;
	/**
	 * styleableA1 through styleableS1 rise by exactly one per letter, from 4 to 22, with no letter
	 * skipped.
	 */
	public static int styleableA1 = 4;
	public static int styleableA2 = 2;
	/**
	 * styleableA3 through styleableI3 run 21 to 29. Together with styleableLowG3 (0) and
	 * styleableLowH3 to styleableLowZ3 (2 to 20), they reach 29, the last position of the 30-entry
	 * styleableLowF3; 1 is left out of that run.
	 */
	public static int styleableA3 = 21;
	public static int styleableB = 3;
	/**
	 * At 86, this field stands alone: no other single value here lies between 29 and 116.
	 */
	public static int styleableB0 = 86;
	public static int styleableB1 = 5;
	public static int styleableB2 = 3;
	public static int styleableB3 = 22;
	public static int styleableC = 4;
	/**
	 * styleableC0 through styleableM0 run 116 to 126 without a gap; only styleableLowY0, with 127
	 * entries, has positions that high.
	 */
	public static int styleableC0 = 116;
	public static int styleableC1 = 6;
	public static int styleableC2 = 4;
	public static int styleableC3 = 23;
	public static int styleableD = 5;
	public static int styleableD0 = 117;
	public static int styleableD1 = 7;
	public static int styleableD3 = 24;
	public static int styleableE0 = 118;
	public static int styleableE1 = 8;
	/**
	 * styleableE2 through styleableR2 count 0 to 13, one value for each entry of the 14-entry
	 * styleableD2.
	 */
	public static int styleableE2 = 0;
	public static int styleableE3 = 25;
	public static int styleableF0 = 119;
	public static int styleableF1 = 9;
	public static int styleableF2 = 1;
	public static int styleableF3 = 26;
	/**
	 * styleableG through styleableN hold 0 to 7, exactly the positions of the eight-entry
	 * styleableF, while styleableA to styleableD hold 2 to 5.
	 */
	public static int styleableG = 0;
	public static int styleableG0 = 120;
	public static int styleableG1 = 10;
	public static int styleableG2 = 2;
	public static int styleableG3 = 27;
	public static int styleableH = 1;
	public static int styleableH0 = 121;
	public static int styleableH1 = 11;
	public static int styleableH2 = 3;
	public static int styleableH3 = 28;
	public static int styleableI = 2;
	public static int styleableI0 = 122;
	public static int styleableI1 = 12;
	public static int styleableI2 = 4;
	public static int styleableI3 = 29;
	public static int styleableJ = 3;
	public static int styleableJ0 = 123;
	public static int styleableJ1 = 13;
	public static int styleableJ2 = 5;
	public static int styleableK = 4;
	public static int styleableK0 = 124;
	public static int styleableK1 = 14;
	public static int styleableK2 = 6;
	/**
	 * styleableK3 and styleableL3, 0 and 4, equal the first and last positions of the five-entry
	 * styleableJ3.
	 */
	public static int styleableK3 = 0;
	public static int styleableL = 5;
	public static int styleableL0 = 125;
	public static int styleableL1 = 15;
	public static int styleableL2 = 7;
	public static int styleableL3 = 4;
	public static int styleableM = 6;
	public static int styleableM0 = 126;
	public static int styleableM1 = 16;
	public static int styleableM2 = 8;
	public static int styleableN = 7;
	public static int styleableN1 = 17;
	public static int styleableN2 = 9;
	/**
	 * styleableN3 to styleableP3 and styleableR3 to styleableT3 each run 0 to 2, matching the
	 * three entries of styleableM3 and of styleableQ3.
	 */
	public static int styleableN3 = 0;
	public static int styleableO0 = 0;
	public static int styleableO1 = 18;
	public static int styleableO2 = 10;
	public static int styleableO3 = 1;
	public static int styleableP1 = 19;
	public static int styleableP2 = 11;
	public static int styleableP3 = 2;
	public static int styleableQ = 1;
	/**
	 * styleableQ0 to styleableT0 hold 0 to 3, matching the four entries of styleableP0;
	 * styleableV0 to styleableY0 repeat that count, matching the four-entry styleableU0.
	 */
	public static int styleableQ0 = 0;
	public static int styleableQ1 = 20;
	public static int styleableQ2 = 12;
	public static int styleableR = 2;
	public static int styleableR0 = 1;
	public static int styleableR1 = 21;
	public static int styleableR2 = 13;
	public static int styleableR3 = 0;
	public static int styleableS = 3;
	public static int styleableS0 = 2;
	public static int styleableS1 = 22;
	public static int styleableS3 = 1;
	public static int styleableT0 = 3;
	/**
	 * styleableT2 to styleableY2 hold 0 to 5 and styleableZ2 holds 10, all below 16, the entry
	 * count of styleableS2.
	 */
	public static int styleableT2 = 0;
	public static int styleableT3 = 2;
	/**
	 * styleableU through styleableX hold 0 to 3, the positions of the four-entry styleableT.
	 */
	public static int styleableU = 0;
	/**
	 * styleableU1, styleableV1, styleableW1 and styleableX1 (1, 5, 7 and 8) all lie within the
	 * nine positions of styleableT1.
	 */
	public static int styleableU1 = 1;
	public static int styleableU2 = 1;
	public static int styleableV = 1;
	public static int styleableV0 = 0;
	public static int styleableV1 = 5;
	public static int styleableV2 = 2;
	public static int styleableW = 2;
	public static int styleableW0 = 1;
	public static int styleableW1 = 7;
	public static int styleableW2 = 3;
	public static int styleableX = 3;
	public static int styleableX0 = 2;
	public static int styleableX1 = 8;
	public static int styleableX2 = 4;
	public static int styleableY0 = 3;
	public static int styleableY2 = 5;
	public static int styleableZ = 0;
	public static int styleableZ1 = 0;
	public static int styleableZ2 = 10;
	/**
	 * styleableLowA0 to styleableLowF0 hold 1 to 6. styleableLowH0 restarts at 1, and that run
	 * climbs to 19 at styleableLowX0, still below the 22 entries of styleableLowG0.
	 */
	public static int styleableLowA0 = 1;
	public static int styleableLowA2 = 2;
	public static int styleableLowA3 = 11;
	/**
	 * styleableLowB through styleableLowS ascend from 0 to 28, and 28 is the last position of the
	 * 29-entry styleableLowA.
	 */
	public static int styleableLowB = 0;
	public static int styleableLowB0 = 2;
	/**
	 * styleableLowB1 through styleableLowJ1 count 0 to 8, one per entry of the nine-entry
	 * styleableLowA1. Later, styleableLowM1 and styleableLowN1 (0 and 1) match the two entries of
	 * styleableLowL1.
	 */
	public static int styleableLowB1 = 0;
	public static int styleableLowB3 = 12;
	public static int styleableLowC = 1;
	public static int styleableLowC0 = 3;
	public static int styleableLowC1 = 1;
	public static int styleableLowC3 = 13;
	public static int styleableLowD = 2;
	public static int styleableLowD0 = 4;
	public static int styleableLowD1 = 2;
	/**
	 * styleableLowD2 and styleableLowE2, 0 and 1, match the two entries of styleableLowC2.
	 */
	public static int styleableLowD2 = 0;
	public static int styleableLowD3 = 14;
	public static int styleableLowE = 3;
	public static int styleableLowE0 = 5;
	public static int styleableLowE1 = 3;
	public static int styleableLowE2 = 1;
	public static int styleableLowE3 = 15;
	public static int styleableLowF = 7;
	public static int styleableLowF0 = 6;
	public static int styleableLowF1 = 4;
	public static int styleableLowG = 9;
	public static int styleableLowG1 = 5;
	/**
	 * styleableLowG2 through styleableLowW2 count 0 to 16, one per entry of the 17-entry
	 * styleableLowF2.
	 */
	public static int styleableLowG2 = 0;
	public static int styleableLowG3 = 0;
	public static int styleableLowH = 10;
	public static int styleableLowH0 = 1;
	public static int styleableLowH1 = 6;
	public static int styleableLowH2 = 1;
	public static int styleableLowH3 = 2;
	public static int styleableLowI = 12;
	public static int styleableLowI0 = 2;
	public static int styleableLowI1 = 7;
	public static int styleableLowI2 = 2;
	public static int styleableLowI3 = 3;
	public static int styleableLowJ = 13;
	public static int styleableLowJ0 = 3;
	public static int styleableLowJ1 = 8;
	public static int styleableLowJ2 = 3;
	public static int styleableLowJ3 = 4;
	public static int styleableLowK = 14;
	public static int styleableLowK0 = 4;
	public static int styleableLowK2 = 4;
	public static int styleableLowK3 = 5;
	public static int styleableLowL = 15;
	public static int styleableLowL0 = 5;
	public static int styleableLowL2 = 5;
	public static int styleableLowL3 = 6;
	public static int styleableLowM = 17;
	public static int styleableLowM0 = 6;
	public static int styleableLowM1 = 0;
	public static int styleableLowM2 = 6;
	public static int styleableLowM3 = 7;
	public static int styleableLowN = 20;
	public static int styleableLowN0 = 7;
	public static int styleableLowN1 = 1;
	public static int styleableLowN2 = 7;
	public static int styleableLowN3 = 8;
	public static int styleableLowO = 22;
	public static int styleableLowO0 = 8;
	public static int styleableLowO2 = 8;
	public static int styleableLowO3 = 9;
	public static int styleableLowP = 25;
	public static int styleableLowP0 = 9;
	/**
	 * styleableLowP1 to styleableLowU1 count 0 to 5, the six positions of styleableLowO1;
	 * styleableLowW1 restarts the count at 0.
	 */
	public static int styleableLowP1 = 0;
	public static int styleableLowP2 = 9;
	public static int styleableLowP3 = 10;
	public static int styleableLowQ = 26;
	public static int styleableLowQ0 = 10;
	public static int styleableLowQ1 = 1;
	public static int styleableLowQ2 = 10;
	public static int styleableLowQ3 = 11;
	public static int styleableLowR = 27;
	public static int styleableLowR0 = 11;
	public static int styleableLowR1 = 2;
	public static int styleableLowR2 = 11;
	public static int styleableLowR3 = 12;
	public static int styleableLowS = 28;
	public static int styleableLowS0 = 12;
	public static int styleableLowS1 = 3;
	public static int styleableLowS2 = 12;
	public static int styleableLowS3 = 13;
	public static int styleableLowT0 = 13;
	public static int styleableLowT1 = 4;
	public static int styleableLowT2 = 13;
	public static int styleableLowT3 = 14;
	public static int styleableLowU = 0;
	public static int styleableLowU0 = 14;
	public static int styleableLowU1 = 5;
	public static int styleableLowU2 = 14;
	public static int styleableLowU3 = 15;
	public static int styleableLowV0 = 15;
	public static int styleableLowV2 = 15;
	public static int styleableLowV3 = 16;
	public static int styleableLowW = 0;
	public static int styleableLowW0 = 18;
	public static int styleableLowW1 = 0;
	public static int styleableLowW2 = 16;
	public static int styleableLowW3 = 17;
	public static int styleableLowX0 = 19;
	public static int styleableLowX1 = 1;
	public static int styleableLowX3 = 18;
	public static int styleableLowY1 = 2;
	public static int styleableLowY2 = 0;
	public static int styleableLowY3 = 19;
	public static int styleableLowZ = 0;
	public static int styleableLowZ0 = 0;
	public static int styleableLowZ1 = 3;
	public static int styleableLowZ2 = 1;
	public static int styleableLowZ3 = 20;
	/**
	 * 29 entries at positions 0 to 28. Five of them also appear in styleableLowY. Ten, including
	 * the run 2130968718 to 2130968723, recur in styleableLowF3. Each array is its own literal, so
	 * editing one copy leaves the others as they are.
	 */
	public static int[] styleableLowA = {
			2130968639, 2130968640, 2130968641, 2130968718, 2130968719, 
			2130968720, 2130968721, 2130968722, 2130968723, 2130968737, 
			2130968756, 2130968757, 2130968781, 2130968828, 2130968829, 
			2130968830, 2130968831, 2130968832, 2130968843, 2130968847, 
			2130968940, 2130968979, 2130969012, 2130969015, 2130969016, 
			2130969081, 2130969084, 2130969133, 2130969142
	};
	/**
	 * One entry, 16842931, which is also the first entry of styleableLowK1.
	 */
	public static int[] styleableLowT = {16842931};
	public static int[] styleableLowV = {16843071};
	/**
	 * Empty, like styleableO: its length is 0, so a loop over it runs zero times and any indexed
	 * read throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] styleableLowX = {};
	public static int[] styleableLowY = {
			2130968639, 2130968640, 2130968693, 2130968828, 2130969084, 
			2130969142
	};
	public static int[] styleableE = {
			2130968783, 2130968844
	};
	/**
	 * Eight entries; the first, 16842994, also appears in styleableQ3.
	 */
	public static int[] styleableF = {
			16842994, 2130968660, 2130968661, 2130968929, 2130968930, 
			2130968976, 2130969059, 2130969061
	};
	public static int[] styleableO = {};
	public static int[] styleableP = {
			16843033, 2130969073, 2130969131, 2130969132
	};
	/**
	 * Four entries; the first, 16843074, also appears in styleableD2.
	 */
	public static int[] styleableT = {
			16843074, 2130969128, 2130969129, 2130969130
	};
	/**
	 * Seven entries, all below 2130968000; the first, 16842804, is also the first entry of
	 * styleableLowG0.
	 */
	public static int[] styleableY = {
			16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 
			16843667
	};
	/**
	 * 22 entries; 2130968812, 2130968821, 2130969096 and 2130969113 appear here and are also the
	 * last four entries of styleableS2.
	 */
	public static int[] styleableLowG0 = {
			16842804, 2130968633, 2130968634, 2130968635, 2130968636, 
			2130968637, 2130968765, 2130968766, 2130968767, 2130968768, 
			2130968770, 2130968771, 2130968772, 2130968773, 2130968782, 
			2130968791, 2130968812, 2130968821, 2130968852, 2130968924, 
			2130969096, 2130969113
	};
	/**
	 * The longest array, with 127 entries at positions 0 to 126. It holds every value of AttrIds:
	 * attrLowA's 2130968580 sits at position 4, after 16842839, 16842926, 2130968578 and
	 * 2130968579.
	 */
	public static int[] styleableLowY0 = {
			16842839, 16842926, 2130968578, 2130968579, 2130968580, 
			2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 
			2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 
			2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 
			2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 
			2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 
			2130968607, 2130968608, 2130968609, 2130968610, 2130968613, 
			2130968614, 2130968615, 2130968616, 2130968617, 2130968632, 
			2130968651, 2130968653, 2130968654, 2130968655, 2130968656, 
			2130968657, 2130968662, 2130968663, 2130968682, 2130968683, 
			2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 
			2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 
			2130968725, 2130968753, 2130968754, 2130968755, 2130968758, 
			2130968760, 2130968775, 2130968776, 2130968778, 2130968779, 
			2130968780, 2130968830, 2130968838, 2130968925, 2130968926, 
			2130968927, 2130968928, 2130968931, 2130968932, 2130968933, 
			2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 
			2130968939, 2130968998, 2130968999, 2130969000, 2130969011, 
			2130969013, 2130969023, 2130969024, 2130969025, 2130969026, 
			2130969046, 2130969047, 2130969048, 2130969049, 2130969065, 
			2130969066, 2130969088, 2130969097, 2130969098, 2130969099, 
			2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 
			2130969110, 2130969111, 2130969143, 2130969144, 2130969145, 
			2130969146, 2130969168, 2130969183, 2130969184, 2130969185, 
			2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 
			2130969191, 2130969192
	};
	public static int[] styleableN0 = {
			2130968618
	};
	public static int[] styleableP0 = {
			16843016, 2130968679, 2130968680, 2130968681
	};
	public static int[] styleableU0 = {
			16843015, 2130968658, 2130968664, 2130968665
	};
	public static int[] styleableZ0 = {
			2130968626, 2130968627, 2130968644, 2130968697, 2130968769, 
			2130968824, 2130969064, 2130969124
	};
	/**
	 * Nine entries; the first, 16842927, is also the first entry of styleableLowF3, and 2130968757
	 * also appears in styleableLowA.
	 */
	public static int[] styleableLowA1 = {
			16842927, 16842948, 16843046, 16843047, 16843048, 2130968757, 
			2130968759, 2130968947, 2130969056
	};
	public static int[] styleableLowK1 = {
			16842931, 16842996, 16842997, 16843137
	};
	public static int[] styleableLowL1 = {
			16843436, 16843437
	};
	/**
	 * Five of its six entries, all but 16843232, also occur in styleableLowV1.
	 */
	public static int[] styleableLowO1 = {
			16842766, 16842960, 16843156, 16843230, 16843231, 16843232
	};
	/**
	 * 23 entries: thirteen below 2130968000, followed by ten from 2130968591 up.
	 */
	public static int[] styleableLowV1 = {
			16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 
			16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 
			16843375, 2130968591, 2130968611, 2130968612, 2130968620, 
			2130968717, 2130968833, 2130968834, 2130968983, 2130969055, 
			2130969147
	};
	/**
	 * Nine entries; the first, 16842926, is also the second entry of styleableLowY0.
	 */
	public static int[] styleableT1 = {
			16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 
			16843057, 2130969014, 2130969079
	};
	/**
	 * Its first entry, 16843126, is shared with styleableLowX2.
	 */
	public static int[] styleableY1 = {
			16843126, 16843465, 2130968992
	};
	public static int[] styleableLowB2 = {
			2130969076
	};
	public static int[] styleableLowC2 = {
			2130968994, 2130968997
	};
	/**
	 * 17 entries; the first, 16842970, is also the second entry of styleableJ3.
	 */
	public static int[] styleableLowF2 = {
			16842970, 16843039, 16843296, 16843364, 2130968692, 2130968708, 
			2130968742, 2130968825, 2130968835, 2130968853, 2130969020, 
			2130969021, 2130969044, 2130969045, 2130969080, 2130969085, 
			2130969175
	};
	/**
	 * Its last entry, 2130969012, also appears in styleableLowA and in styleableLowF3.
	 */
	public static int[] styleableLowX2 = {
			16842930, 16843126, 16843131, 16843362, 2130969012
	};
	public static int[] styleableD2 = {
			16843044, 16843045, 16843074, 2130969058, 2130969067, 2130969086, 
			2130969087, 2130969089, 2130969125, 2130969126, 2130969127, 
			2130969151, 2130969152, 2130969153
	};
	/**
	 * 16 entries: twelve below 2130968000, then four from 2130968812 up.
	 */
	public static int[] styleableS2 = {
			16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 
			16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 
			2130968812, 2130968821, 2130969096, 2130969113
	};
	public static int[] styleableLowF3 = {
			16842927, 16843072, 2130968659, 2130968695, 2130968696, 
			2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 
			2130968723, 2130968940, 2130968941, 2130968943, 2130968948, 
			2130968977, 2130968978, 2130969012, 2130969081, 2130969082, 
			2130969083, 2130969133, 2130969134, 2130969135, 2130969136, 
			2130969137, 2130969138, 2130969139, 2130969140, 2130969141
	};
	public static int[] styleableJ3 = {
			16842752, 16842970, 2130968995, 2130968996, 2130969123
	};
	public static int[] styleableM3 = {
			16842964, 2130968642, 2130968643
	};
	/**
	 * Shares 16842960 with styleableLowO1 and styleableLowV1, and shares 16842994 with styleableF.
	 */
	public static int[] styleableQ3 = {
			16842960, 16842994, 16842995
	};
}
