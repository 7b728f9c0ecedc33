/**
 * Numeric tables of the five fighters, read by SkinnedActor, RaceMover and Scene3D. The values are
 * regular: state s of every fighter plays frames s * 10 to s * 10 + 9.
 */
public final class GameData
{
    /** [kind][state] = {first frame, last frame}. */
    public static int[][][] frameRanges = new int[5][40][2];

    /** [kind][attack state] = {last frame of the step in, frame of the hit}. */
    public static int[][][] segmentTable = new int[5][18][2];

    /** [kind][state] = distance of the step in; only the attack states below 18 step. */
    public static float[][] scaleTable = new float[5][40];

    /** [kind][attack state] = the bone (0 to 3) that strikes. */
    public static int[][] tagTable = new int[5][18];

    /** [kind][level] = recover ticks of a recoil. */
    public static int[][] levelTable = new int[5][3];

    /** Ticks that state 2 lasts and that a dodge lasts. */
    public static int[] rowSizesA = {12, 12, 12, 12, 12};

    /** Ticks that a lock lasts. */
    public static int[] rowSizesC = {8, 8, 8, 8, 8};

    /** Frame of state 2 that holds when its range is shorter than rowSizesA. */
    public static int[] basePoints = {24, 24, 24, 24, 24};

    /** Frames of a sideways drift. */
    public static int slotCount = 6;

    /** One slot per attack state: set when that attack has hit, cleared when it ends. */
    public static boolean[] enabledSlots = new boolean[18];

    /** [kind] = user IDs of the five bone Groups: two hands, two feet, the body. */
    public static int[][] damageTable = new int[5][5];

    public static String[] monsterNames = {"f_0", "f_1", "f_2", "f_3", "f_4"};

    /** [kind] = user ID of the fighter's SkinnedMesh. */
    public static int[] spriteSizes = {10, 110, 210, 310, 410};

    /** One skin per character slot (0 to 9), then the second skins of slots 1 and 6. */
    public static String[] monsterSkins = {"sk_0", "sk_1", "sk_2", "sk_3", "sk_4", "sk_5", "sk_6",
            "sk_7", "sk_8", "sk_9", "sk_10", "sk_11"};

    public static String[] variantKeys = {"v_0", "v_1", "v_2"};

    static {
        for (int k = 0; k < 5; k++) {
            for (int s = 0; s < 40; s++) {
                frameRanges[k][s][0] = s * 10;
                frameRanges[k][s][1] = s * 10 + 9;
                if (s < 18) {
                    segmentTable[k][s][0] = s * 10 + 3;
                    segmentTable[k][s][1] = s * 10 + 5;
                    scaleTable[k][s] = 0.3f;
                    tagTable[k][s] = s % 4;
                }
            }
            for (int l = 0; l < 3; l++) {
                levelTable[k][l] = 2 + 2 * l;
            }
            for (int b = 0; b < 5; b++) {
                damageTable[k][b] = spriteSizes[k] + 1 + b;
            }
        }
    }
}
