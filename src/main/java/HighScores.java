/**
 * Keeps a 20-slot score table in parallel static arrays. insert ranks an entry by score * 3 +
 * time: it skips each slot whose key is at least as high and whose mode is non-zero, so mode 0
 * marks an empty slot and entries stay in descending key order. At the first other slot it removes
 * a lower entry with the same name and title, shifts the rest down by one and writes the new entry
 * there; the old slot 19 falls off.
 */
public final class HighScores {
    public static String tempName;
    public static int count;
    public static int tempScore;
    public static int tempLevel;
    public static String tempTag;
    public static int[] scores;
    public static int[] times;
    public static int[] modes;
    public static String[] names;
    public static int[] used;
    public static String[] titles;

    public static void insert(int score, int time, int mode, String name, String title, boolean force) {
        for (int i = 0; i < 20; i++) {
            // Example: score 10 and time 5 give 35, which skips a slot holding 12 and 2 (38) but
            // takes one holding 11 and 1 (34). Without force, a used slot 19 ends the search with
            // nothing stored.
            if (((score * 3) + time) <= ((HighScores.scores[i] * 3) + HighScores.times[i]) && HighScores.modes[i] != 0
                || (i == 19 && 1 == HighScores.used[i] && !force)) {
                // With force each skipped slot rewrites slot 19, so an entry that ranks below all
                // others still lands last.
                if (force) {
                    HighScores.scores[19] = score;
                    HighScores.times[19] = time;
                    HighScores.modes[19] = mode;
                    HighScores.names[19] = name;
                    HighScores.titles[19] = title;
                    HighScores.used[19] = 1;
                }
                continue;
            }
            removeDuplicate(name, title, i);
            for (int j = 19; j > i; j--) {
                HighScores.scores[j] = HighScores.scores[j - 1];
                HighScores.times[j] = HighScores.times[j - 1];
                HighScores.modes[j] = HighScores.modes[j - 1];
                HighScores.names[j] = HighScores.names[j - 1];
                HighScores.titles[j] = HighScores.titles[j - 1];
                HighScores.used[j] = 1;
            }
            HighScores.scores[i] = score;
            HighScores.times[i] = time;
            HighScores.modes[i] = mode;
            HighScores.names[i] = name;
            HighScores.titles[i] = title;
            HighScores.used[i] = 1;
            return;
        }
    }

    private static void removeDuplicate(String name, String title, int start) {
        for (int i = start + 1; i < 20; i++) {
            // name and title must not be null. Only the first match is removed: the shift leaves i
            // at 19, and the outer loop then ends.
            if (name.equals(HighScores.names[i]) && title.equals(HighScores.titles[i])) {
                for (; i < 19; i++) {
                    HighScores.scores[i] = HighScores.scores[i + 1];
                    HighScores.times[i] = HighScores.times[i + 1];
                    HighScores.modes[i] = HighScores.modes[i + 1];
                    HighScores.names[i] = HighScores.names[i + 1];
                    HighScores.titles[i] = HighScores.titles[i + 1];
                    HighScores.used[i] = 0;
                }
            }
        }
    }

    static {
        // Every slot starts with zero score, time, mode and used, and the same placeholder name
        // and title.
        HighScores.tempName = "";
        HighScores.count = 0;
        HighScores.tempScore = 0;
        HighScores.tempLevel = 0;
        HighScores.tempTag = "";
        HighScores.scores = new int[20];
        HighScores.times = new int[20];
        HighScores.modes = new int[20];
        HighScores.names = new String[] { "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空" };
        HighScores.used = new int[20];
        HighScores.titles = new String[] { "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空",
            "空" };
    }
}
