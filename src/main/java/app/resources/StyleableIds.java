package app.resources;

/**
 * The int fields are compile-time constants and get copied into every class that reads them, so a
 * changed value reaches callers only after they are recompiled. The int[] fields are not constants
 * and are read at run time. Their final modifier fixes only the array reference, so callers must
 * not write to the elements, because every reader shares the same array. Every array shown lists
 * its values in strictly ascending order with no repeats. The same value can still appear in
 * several arrays: 16842931, for example, is in idListT, idListH0 and idListV0. The int fields are
 * not unique keys. Many of them share a value (0, 1, 2 and 3 each recur often), so they cannot be
 * told apart by value or reversed into a name. Fields with the same stem have no ordering between
 * them either: idValueFUpper is 0 while idValueF0 is 2 and idValueF2 is 24. Each Javadoc repeats
 * its field's value by hand, so edit the comment and the initializer together.
 */
public final class StyleableIds {

    /** The Value "idValueA". Value: 3 */
    public static final int idValueA = 3;

    /** The Value "idValueA0". Value: 0 */
    public static final int idValueA0 = 0;

    /** The Value "idValueA1". Value: 17 */
    public static final int idValueA1 = 17;

    /** The Value "idValueA2". Value: 19 */
    public static final int idValueA2 = 19;

    /** Set of values representing "idListA". */
    public static final int[] idListA = { 2130903089, 2130903090, 2130903091,
            2130903127, 2130903128, 2130903129, 2130903130, 2130903131,
            2130903132, 2130903135, 2130903139, 2130903140, 2130903151,
            2130903165, 2130903166, 2130903167, 2130903168, 2130903169,
            2130903174, 2130903177, 2130903211, 2130903222, 2130903233,
            2130903236, 2130903237, 2130903265, 2130903268, 2130903295,
            2130903304 };

    /** The Value "idValueBUpper". Value: 4 */
    public static final int idValueBUpper = 4;

    /** The Value "idValueB1". Value: 18 */
    public static final int idValueB1 = 18;

    /** The Value "idValueB2". Value: 20 */
    public static final int idValueB2 = 20;

    /** The Value "idValueCUpper". Value: 5 */
    public static final int idValueCUpper = 5;

    /** The Value "idValueC1". Value: 19 */
    public static final int idValueC1 = 19;

    /** The Value "idValueC2". Value: 21 */
    public static final int idValueC2 = 21;

    /** The Value "idValueD0". Value: 0 */
    public static final int idValueD0 = 0;

    /** The Value "idValueD1". Value: 20 */
    public static final int idValueD1 = 20;

    /** The Value "idValueD2". Value: 22 */
    public static final int idValueD2 = 22;

    /** The Value "idValueE0". Value: 1 */
    public static final int idValueE0 = 1;

    /** The Value "idValueE1". Value: 21 */
    public static final int idValueE1 = 21;

    /** The Value "idValueE2". Value: 23 */
    public static final int idValueE2 = 23;

    /** The Value "idValueFUpper". Value: 0 */
    public static final int idValueFUpper = 0;

    /** The Value "idValueF0". Value: 2 */
    public static final int idValueF0 = 2;

    /** The Value "idValueF1". Value: 22 */
    public static final int idValueF1 = 22;

    /** The Value "idValueF2". Value: 24 */
    public static final int idValueF2 = 24;

    /** The Value "idValueGUpper". Value: 1 */
    public static final int idValueGUpper = 1;

    /** The Value "idValueG2". Value: 25 */
    public static final int idValueG2 = 25;

    /** The Value "idValueHUpper". Value: 2 */
    public static final int idValueHUpper = 2;

    /** The Value "idValueH1". Value: 1 */
    public static final int idValueH1 = 1;

    /** The Value "idValueH2". Value: 26 */
    public static final int idValueH2 = 26;

    /** The Value "idValueIUpper". Value: 3 */
    public static final int idValueIUpper = 3;

    /** The Value "idValueI1". Value: 5 */
    public static final int idValueI1 = 5;

    /** The Value "idValueI2". Value: 27 */
    public static final int idValueI2 = 27;

    /** The Value "idValueJUpper". Value: 4 */
    public static final int idValueJUpper = 4;

    /** The Value "idValueJ1". Value: 7 */
    public static final int idValueJ1 = 7;

    /** The Value "idValueJ2". Value: 28 */
    public static final int idValueJ2 = 28;

    /** The Value "idValueKUpper". Value: 5 */
    public static final int idValueKUpper = 5;

    /** The Value "idValueK1". Value: 8 */
    public static final int idValueK1 = 8;

    /** The Value "idValueLUpper". Value: 6 */
    public static final int idValueLUpper = 6;

    /** The Value "idValueL2". Value: 0 */
    public static final int idValueL2 = 0;

    /** The Value "idValueMUpper". Value: 7 */
    public static final int idValueMUpper = 7;

    /** The Value "idValueM0". Value: 0 */
    public static final int idValueM0 = 0;

    /** The Value "idValueM1". Value: 0 */
    public static final int idValueM1 = 0;

    /** The Value "idValueM2". Value: 4 */
    public static final int idValueM2 = 4;

    /** The Value "idValueN0". Value: 1 */
    public static final int idValueN0 = 1;

    /** The Value "idValueN1". Value: 2 */
    public static final int idValueN1 = 2;

    /** The Value "idValueOUpper". Value: 1 */
    public static final int idValueOUpper = 1;

    /** The Value "idValueO0". Value: 2 */
    public static final int idValueO0 = 2;

    /** The Value "idValueO2". Value: 0 */
    public static final int idValueO2 = 0;

    /** The Value "idValuePUpper". Value: 2 */
    public static final int idValuePUpper = 2;

    /** The Value "idValueP0". Value: 3 */
    public static final int idValueP0 = 3;

    /** The Value "idValueP2". Value: 1 */
    public static final int idValueP2 = 1;

    /** The Value "idValueQUpper". Value: 3 */
    public static final int idValueQUpper = 3;

    /** The Value "idValueQ0". Value: 4 */
    public static final int idValueQ0 = 4;

    /** The Value "idValueQ1". Value: 0 */
    public static final int idValueQ1 = 0;

    /** The Value "idValueQ2". Value: 2 */
    public static final int idValueQ2 = 2;

    /** The Value "idValueR0". Value: 5 */
    public static final int idValueR0 = 5;

    /** The Value "idValueR1". Value: 1 */
    public static final int idValueR1 = 1;

    /** The Value "idValueSUpper". Value: 0 */
    public static final int idValueSUpper = 0;

    /** The Value "idValueS0". Value: 6 */
    public static final int idValueS0 = 6;

    /** The Value "idValueS2". Value: 0 */
    public static final int idValueS2 = 0;

    /** The Value "idValueTUpper". Value: 1 */
    public static final int idValueTUpper = 1;

    /** The Value "idValueT0". Value: 7 */
    public static final int idValueT0 = 7;

    /** The Value "idValueT2". Value: 1 */
    public static final int idValueT2 = 1;

    /** Set of values representing "idListT". */
    public static final int[] idListT = { 16842931 };

    /** The Value "idValueUUpper". Value: 2 */
    public static final int idValueUUpper = 2;

    /** The Value "idValueU0". Value: 8 */
    public static final int idValueU0 = 8;

    /** The Value "idValueU1". Value: 0 */
    public static final int idValueU1 = 0;

    /** The Value "idValueU2". Value: 2 */
    public static final int idValueU2 = 2;

    /** The Value "idValueVUpper". Value: 3 */
    public static final int idValueVUpper = 3;

    /** The Value "idValueV1". Value: 1 */
    public static final int idValueV1 = 1;

    /** Set of values representing "idListV". */
    public static final int[] idListV = { 16843071 };

    /** The Value "idValueW0". Value: 0 */
    public static final int idValueW0 = 0;

    /** The Value "idValueW1". Value: 2 */
    public static final int idValueW1 = 2;

    /** The Value "idValueXUpper". Value: 0 */
    public static final int idValueXUpper = 0;

    /** The Value "idValueX0". Value: 3 */
    public static final int idValueX0 = 3;

    /** The Value "idValueX1". Value: 3 */
    public static final int idValueX1 = 3;

    /** Set of values representing "idListX". */
    public static final int[] idListX = { 2130903089, 2130903090, 2130903111,
            2130903165, 2130903268, 2130903304 };

    /** The Value "idValueYUpper". Value: 1 */
    public static final int idValueYUpper = 1;

    /** The Value "idValueY1". Value: 4 */
    public static final int idValueY1 = 4;

    /** The Value "idValueZUpper". Value: 2 */
    public static final int idValueZUpper = 2;

    /** The Value "idValueZ0". Value: 0 */
    public static final int idValueZ0 = 0;

    /** The Value "idValuea0". Value: 3 */
    public static final int idValuea0 = 3;

    /** The Value "idValuea1". Value: 1 */
    public static final int idValuea1 = 1;

    /** The Value "idValuebLower". Value: 0 */
    public static final int idValuebLower = 0;

    /** The Value "idValueb0". Value: 4 */
    public static final int idValueb0 = 4;

    /** The Value "idValueb2". Value: 0 */
    public static final int idValueb2 = 0;

    /** The Value "idValuecLower". Value: 1 */
    public static final int idValuecLower = 1;

    /** The Value "idValuec0". Value: 5 */
    public static final int idValuec0 = 5;

    /** The Value "idValuec1". Value: 0 */
    public static final int idValuec1 = 0;

    /** The Value "idValuec2". Value: 1 */
    public static final int idValuec2 = 1;

    /** The Value "idValuedLower". Value: 2 */
    public static final int idValuedLower = 2;

    /** The Value "idValued0". Value: 6 */
    public static final int idValued0 = 6;

    /** The Value "idValued1". Value: 1 */
    public static final int idValued1 = 1;

    /** The Value "idValued2". Value: 2 */
    public static final int idValued2 = 2;

    /** The Value "idValueeLower". Value: 3 */
    public static final int idValueeLower = 3;

    /** The Value "idValuee1". Value: 2 */
    public static final int idValuee1 = 2;

    /** The Value "idValuee2". Value: 10 */
    public static final int idValuee2 = 10;

    /** The Value "idValuefLower". Value: 7 */
    public static final int idValuefLower = 7;

    /** The Value "idValuef0". Value: 1 */
    public static final int idValuef0 = 1;

    /** The Value "idValuef1". Value: 3 */
    public static final int idValuef1 = 3;

    /** The Value "idValuef2". Value: 11 */
    public static final int idValuef2 = 11;

    /** The Value "idValuegLower". Value: 9 */
    public static final int idValuegLower = 9;

    /** The Value "idValueg0". Value: 2 */
    public static final int idValueg0 = 2;

    /** The Value "idValueg1". Value: 4 */
    public static final int idValueg1 = 4;

    /** The Value "idValueg2". Value: 12 */
    public static final int idValueg2 = 12;

    /** The Value "idValuehLower". Value: 10 */
    public static final int idValuehLower = 10;

    /** The Value "idValueh0". Value: 3 */
    public static final int idValueh0 = 3;

    /** The Value "idValueh1". Value: 5 */
    public static final int idValueh1 = 5;

    /** The Value "idValueiLower". Value: 12 */
    public static final int idValueiLower = 12;

    /** The Value "idValuei0". Value: 4 */
    public static final int idValuei0 = 4;

    /** The Value "idValuei2". Value: 0 */
    public static final int idValuei2 = 0;

    /** The Value "idValuejLower". Value: 13 */
    public static final int idValuejLower = 13;

    /** The Value "idValuej0". Value: 5 */
    public static final int idValuej0 = 5;

    /** The Value "idValuej1". Value: 0 */
    public static final int idValuej1 = 0;

    /** The Value "idValuej2". Value: 2 */
    public static final int idValuej2 = 2;

    /** The Value "idValuekLower". Value: 14 */
    public static final int idValuekLower = 14;

    /** The Value "idValuek1". Value: 1 */
    public static final int idValuek1 = 1;

    /** The Value "idValuek2". Value: 3 */
    public static final int idValuek2 = 3;

    /** The Value "idValuelLower". Value: 15 */
    public static final int idValuelLower = 15;

    /** The Value "idValuel0". Value: 0 */
    public static final int idValuel0 = 0;

    /** The Value "idValuel1". Value: 2 */
    public static final int idValuel1 = 2;

    /** The Value "idValuel2". Value: 4 */
    public static final int idValuel2 = 4;

    /** The Value "idValuemLower". Value: 17 */
    public static final int idValuemLower = 17;

    /** The Value "idValuem0". Value: 1 */
    public static final int idValuem0 = 1;

    /** The Value "idValuem1". Value: 3 */
    public static final int idValuem1 = 3;

    /** The Value "idValuem2". Value: 5 */
    public static final int idValuem2 = 5;

    /** The Value "idValuenLower". Value: 20 */
    public static final int idValuenLower = 20;

    /** The Value "idValuen0". Value: 79 */
    public static final int idValuen0 = 79;

    /** The Value "idValuen1". Value: 4 */
    public static final int idValuen1 = 4;

    /** The Value "idValuen2". Value: 6 */
    public static final int idValuen2 = 6;

    /** The Value "idValueoLower". Value: 22 */
    public static final int idValueoLower = 22;

    /** The Value "idValueo0". Value: 109 */
    public static final int idValueo0 = 109;

    /** The Value "idValueo1". Value: 5 */
    public static final int idValueo1 = 5;

    /** The Value "idValueo2". Value: 7 */
    public static final int idValueo2 = 7;

    /** The Value "idValuepLower". Value: 25 */
    public static final int idValuepLower = 25;

    /** The Value "idValuep0". Value: 110 */
    public static final int idValuep0 = 110;

    /** The Value "idValuep1". Value: 6 */
    public static final int idValuep1 = 6;

    /** The Value "idValuep2". Value: 8 */
    public static final int idValuep2 = 8;

    /** The Value "idValueqLower". Value: 26 */
    public static final int idValueqLower = 26;

    /** The Value "idValueq0". Value: 111 */
    public static final int idValueq0 = 111;

    /** The Value "idValueq1". Value: 7 */
    public static final int idValueq1 = 7;

    /** The Value "idValueq2". Value: 9 */
    public static final int idValueq2 = 9;

    /** The Value "idValuerLower". Value: 27 */
    public static final int idValuerLower = 27;

    /** The Value "idValuer0". Value: 112 */
    public static final int idValuer0 = 112;

    /** The Value "idValuer1". Value: 8 */
    public static final int idValuer1 = 8;

    /** The Value "idValuer2". Value: 10 */
    public static final int idValuer2 = 10;

    /** The Value "idValuesLower". Value: 28 */
    public static final int idValuesLower = 28;

    /** The Value "idValues0". Value: 113 */
    public static final int idValues0 = 113;

    /** The Value "idValues1". Value: 9 */
    public static final int idValues1 = 9;

    /** The Value "idValues2". Value: 11 */
    public static final int idValues2 = 11;

    /** The Value "idValuet0". Value: 114 */
    public static final int idValuet0 = 114;

    /** The Value "idValuet1". Value: 10 */
    public static final int idValuet1 = 10;

    /** The Value "idValuet2". Value: 12 */
    public static final int idValuet2 = 12;

    /** The Value "idValueuLower". Value: 0 */
    public static final int idValueuLower = 0;

    /** The Value "idValueu0". Value: 115 */
    public static final int idValueu0 = 115;

    /** The Value "idValueu1". Value: 11 */
    public static final int idValueu1 = 11;

    /** The Value "idValueu2". Value: 13 */
    public static final int idValueu2 = 13;

    /** The Value "idValuev0". Value: 116 */
    public static final int idValuev0 = 116;

    /** The Value "idValuev1". Value: 12 */
    public static final int idValuev1 = 12;

    /** The Value "idValuev2". Value: 14 */
    public static final int idValuev2 = 14;

    /** The Value "idValuewLower". Value: 0 */
    public static final int idValuewLower = 0;

    /** The Value "idValuew0". Value: 117 */
    public static final int idValuew0 = 117;

    /** The Value "idValuew1". Value: 13 */
    public static final int idValuew1 = 13;

    /** The Value "idValuew2". Value: 15 */
    public static final int idValuew2 = 15;

    /** The Value "idValuex0". Value: 118 */
    public static final int idValuex0 = 118;

    /** The Value "idValuex1". Value: 14 */
    public static final int idValuex1 = 14;

    /** The Value "idValuex2". Value: 16 */
    public static final int idValuex2 = 16;

    /** The Value "idValueyLower". Value: 0 */
    public static final int idValueyLower = 0;

    /** The Value "idValuey0". Value: 119 */
    public static final int idValuey0 = 119;

    /** The Value "idValuey1". Value: 15 */
    public static final int idValuey1 = 15;

    /** The Value "idValuey2". Value: 17 */
    public static final int idValuey2 = 17;

    /** The Value "idValuezLower". Value: 2 */
    public static final int idValuezLower = 2;

    /** The Value "idValuez1". Value: 16 */
    public static final int idValuez1 = 16;

    /** The Value "idValuez2". Value: 18 */
    public static final int idValuez2 = 18;

    /** Set of values representing "idListz0". */
    public static final int[] idListz0 = { 2130903078 };

    /** Set of values representing "idListB0". */
    public static final int[] idListB0 = { 16843173, 16843551, 2130903079 };

    /** Set of values representing "idListC0". */
    public static final int[] idListC0 = { 16843015, 2130903106, 2130903107 };

    /** Set of values representing "idListDUpper". */
    public static final int[] idListDUpper = { 2130903152, 2130903175 };

    /** Set of values representing "idListEUpper". */
    public static final int[] idListEUpper = { 16842994, 2130903102,
            2130903103, 2130903202, 2130903203, 2130903219, 2130903254,
            2130903255 };

    /** Set of values representing "idListG0". */
    public static final int[] idListG0 = { 2130903178, 2130903262 };

    /** Set of values representing "idListH0". */
    public static final int[] idListH0 = { 16842931, 2130903194, 2130903195,
            2130903196, 2130903197, 2130903198, 2130903199 };

    /** Set of values representing "idListI0". */
    public static final int[] idListI0 = { 2130903081, 2130903082, 2130903094,
            2130903114, 2130903144, 2130903163, 2130903256, 2130903286 };

    /** Set of values representing "idListJ0". */
    public static final int[] idListJ0 = { 2130903155, 2130903156, 2130903157,
            2130903158, 2130903159, 2130903160 };

    /** Set of values representing "idListK0". */
    public static final int[] idListK0 = { 16844082, 16844083, 16844095,
            2130903153, 2130903161, 2130903162 };

    /** Set of values representing "idListL0". */
    public static final int[] idListL0 = { 16842927, 16842948, 16843046,
            16843047, 16843048, 2130903140, 2130903142, 2130903217, 2130903252 };

    /** Set of values representing "idListNUpper". */
    public static final int[] idListNUpper = { 16843033, 2130903260,
            2130903293, 2130903294 };

    /** Set of values representing "idListRUpper". */
    public static final int[] idListRUpper = { 16843074, 2130903290,
            2130903291, 2130903292 };

    /** Set of values representing "idListV0". */
    public static final int[] idListV0 = { 16842931, 16842996, 16842997,
            16843137 };

    /** Set of values representing "idListWUpper". */
    public static final int[] idListWUpper = { 16842804, 16843117, 16843118,
            16843119, 16843120, 16843666, 16843667 };

    /** Set of values representing "idListY0". */
    public static final int[] idListY0 = { 16843436, 16843437 };

    /** Set of values representing "idListb1". */
    public static final int[] idListb1 = { 16842766, 16842960, 16843156,
            16843230, 16843231, 16843232 };

    /** Set of values representing "idListe0". */
    public static final int[] idListe0 = { 16842804, 2130903084, 2130903085,
            2130903086, 2130903087, 2130903088, 2130903154, 2130903274 };

    /** Set of values representing "idListi1". */
    public static final int[] idListi1 = { 16842754, 16842766, 16842960,
            16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071,
            2130903072, 2130903080, 2130903126, 2130903170, 2130903171,
            2130903223, 2130903251, 2130903309 };

    /** Set of values representing "idListG1". */
    public static final int[] idListG1 = { 16842926, 16843052, 16843053,
            16843054, 16843055, 16843056, 16843057, 2130903235, 2130903263 };

    /** Set of values representing "idListk0". */
    public static final int[] idListk0 = { 16842839, 16842926, 2130903040,
            2130903041, 2130903042, 2130903043, 2130903044, 2130903045,
            2130903046, 2130903047, 2130903048, 2130903049, 2130903050,
            2130903051, 2130903052, 2130903054, 2130903055, 2130903056,
            2130903057, 2130903058, 2130903059, 2130903060, 2130903061,
            2130903062, 2130903063, 2130903064, 2130903065, 2130903066,
            2130903067, 2130903068, 2130903069, 2130903070, 2130903073,
            2130903074, 2130903075, 2130903076, 2130903077, 2130903083,
            2130903095, 2130903096, 2130903097, 2130903098, 2130903099,
            2130903100, 2130903104, 2130903105, 2130903108, 2130903109,
            2130903115, 2130903116, 2130903117, 2130903118, 2130903119,
            2130903120, 2130903121, 2130903122, 2130903123, 2130903124,
            2130903133, 2130903137, 2130903138, 2130903141, 2130903143,
            2130903146, 2130903147, 2130903148, 2130903149, 2130903150,
            2130903167, 2130903173, 2130903200, 2130903201, 2130903204,
            2130903205, 2130903206, 2130903207, 2130903208, 2130903209,
            2130903210, 2130903229, 2130903230, 2130903231, 2130903232,
            2130903234, 2130903240, 2130903241, 2130903242, 2130903243,
            2130903247, 2130903248, 2130903249, 2130903250, 2130903257,
            2130903258, 2130903272, 2130903275, 2130903276, 2130903277,
            2130903278, 2130903279, 2130903280, 2130903281, 2130903282,
            2130903283, 2130903284, 2130903305, 2130903306, 2130903307,
            2130903308, 2130903313, 2130903315, 2130903316, 2130903317,
            2130903318, 2130903319, 2130903320, 2130903321, 2130903322,
            2130903323, 2130903324 };

    /** Set of values representing "idListL1". */
    public static final int[] idListL1 = { 16843126, 16843465, 2130903224 };

    /** Set of values representing "idListO1". */
    public static final int[] idListO1 = { 2130903261 };

    /** Set of values representing "idListP1". */
    public static final int[] idListP1 = { 2130903225, 2130903228 };

    /** Set of values representing "idListS1". */
    public static final int[] idListS1 = { 16842970, 16843039, 16843296,
            16843364, 2130903110, 2130903125, 2130903136, 2130903164,
            2130903172, 2130903193, 2130903238, 2130903239, 2130903245,
            2130903246, 2130903264, 2130903269, 2130903314 };

    /** Set of values representing "idListT1". */
    public static final int[] idListT1 = { 16842930, 16843126, 16843131,
            16843362, 2130903233 };

    /** Set of values representing "idListZ1". */
    public static final int[] idListZ1 = { 16843044, 16843045, 16843074,
            2130903253, 2130903259, 2130903270, 2130903271, 2130903273,
            2130903287, 2130903288, 2130903289, 2130903310, 2130903311,
            2130903312 };

    /** Set of values representing "idLista2". */
    public static final int[] idLista2 = { 16842901, 16842902, 16842903,
            16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 2130903154, 2130903274 };

    /** Set of values representing "idListh2". */
    public static final int[] idListh2 = { 16842927, 16843072, 2130903101,
            2130903112, 2130903113, 2130903127, 2130903128, 2130903129,
            2130903130, 2130903131, 2130903132, 2130903211, 2130903212,
            2130903215, 2130903220, 2130903221, 2130903233, 2130903265,
            2130903266, 2130903267, 2130903295, 2130903296, 2130903297,
            2130903298, 2130903299, 2130903300, 2130903301, 2130903302,
            2130903303 };

    /** Set of values representing "idListK2". */
    public static final int[] idListK2 = { 16842752, 16842970, 2130903226,
            2130903227, 2130903285 };

    /** Set of values representing "idListN2". */
    public static final int[] idListN2 = { 16842964, 2130903092, 2130903093 };

    /** Set of values representing "idListR2". */
    public static final int[] idListR2 = { 16842960, 16842994, 16842995 };
}
