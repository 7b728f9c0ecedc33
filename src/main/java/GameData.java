/**
 * Holds shared text tables and resource names as static arrays, and the numeric tables of the five
 * fighters that SkinnedActor, RaceMover and Scene3D read. Of the text tables only stageIds,
 * bjImages and ldImages have values at class load, and every other array stays null until
 * initResources runs. The numeric tables are regular: state s of every fighter plays frames s * 10
 * to s * 10 + 9.
 */
public final class GameData
{
    /**
     * Every construction overwrites the shared instance, so the last object built is the one
     * getInstance returns.
     */
    public GameData()
    {
        instance = this;
    }
    
    /**
     * Creates the instance lazily with no synchronization, so two threads racing on the first call
     * could each construct one.
     */
    public static GameData getInstance()
    {
        if ( instance == null ) {
            instance = new GameData();
        }
        return instance;
    }
    
    /**
     * Must be called before any of the arrays it assigns are read, or callers get null. Calling it
     * again replaces each array with a new one, which drops any changes callers made to the old
     * arrays.
     */
    public static void initResources()
    {
        codes2 = new String[] {"116","117","118","119"};
        optionIndices = new String[] {"1","2"};
        // The order matches choose() in GameState: entry 0 starts a fight, 2 and 5 open pages, 3
        // exits, 7 opens a link, and 1, 4, 6 and 8 open a screen.
        menuLabels = new String[] {"开始游戏","蓝牙对战","声音设置","退出","称号一览","游戏帮助","关于","QQ游戏中心","QQ积分上传"};
        characterDescriptions = new String[] {"嗜血的狂狼，擅长在黑夜制造杀戮，来无影，去无踪。", 
                                              "不死族中的贵族，生活于黑夜，伴随动人的旋律跳动着死亡的舞步。", 
                                              "人类转基因学的实验品，双手金属化，体格强壮且攻击力超强。", 
                                              "恶魔军团的首领，魁梧的身材与发达的双手使他在战场上无往不利。", 
                                              "散发死亡气息的神秘存在，手中的死神镰刀肆意收割着灵魂与生命。"
       };
        
        // Indexed by resultTitle, which is 0 at full health and 4 near zero, and by tableCursor on
        // the help pages. All five entries are needed.
        tempTitles = new String[] {"完胜", "优秀", "良好", "还行", "还须努力"};
        
        // Entries 1 and 2 wrap the peer's name, as [1] + name + [2], once a joiner has connected.
        connectionStatus = new String[] {"等待玩家连接", "与", "连接"};
        // Indexed directly by BluetoothClient.status, so it must keep one entry for each of the
        // statuses 0 to 3.
        searchStatus = new String[] {"正在搜索附近的手机", "等待主机连接", "主机拒绝连接", "请返回"};
        
        // Labels appear in display order. The five option names come first, followed by the value
        // labels for each option, then the confirm and back labels. Any code that indexes into
        // this table depends on that layout.
        optionLabels = new String[] {"声音","震动","游戏难度","游戏模式","屏幕模式", "关", "开", "关", "开", "普通", "热血",
                "疯狂", "闯关", "死斗", "纵版", "横版", "确定", "返回"};
        
        // The pause menu, drawn with stepIndex as its cursor.
        optionHints = new String[] {"继续游戏", "声音设置", "游戏帮助", "回主菜单"};
        
        // Its length becomes GameState.ITEM_COUNT.
        keyHints = new String[] {"6键前移", "4键后移", "敌方攻击时4键防御", "5键轻拳", "2键向屏幕上闪避", 
                "8键向屏幕下闪避", "6->6向前冲撞攻击", "4->4向后紧急回避", "5键轻拳", 
                "这里是血条，受到伤害就会减少，血条全空游戏失败。", "9键重击", "7键勾拳", 
                "3键前跳攻击", "1键后跳", "5->7特殊技", "5->9特殊技", "这里是气槽，击中对手会增长，长满后可发动9键必杀技。",
                "9键必杀", "演示7->9连击", "按7->9键连击", "演示7->5->9连击", "按7->5->9键连击"
       };
        
        // The rows are of different lengths: the first has 2 entries and the second has 3. The
        // trailing comma in the second row does not add an element.
        fdIds = new String[][]
                 {new String[] {"fd_zj_01", "fd_zj_00"}, new String[] {"03", "02","01",}
       };
        
        lResources = new String[] {"l_01", "l_00"};
        
        // Index 0 is the host choice and index 1 the join choice on the Bluetooth screen. The help
        // pages also read it through difficultyCursor.
        sampleTexts = new String[] {"请建立游戏，方便其他玩家连接。", "连接游戏前确认其他玩家已建立游戏"};
        
        rResources = new String[] {"r_0", "r_1", "r_2", "r_3", "r_4", "r_5", "r_6", "r_7", "r_8", "r_9"};
        cResources = new String[] {"c_0", "c_1", "c_2", "c_3", "c_4"};
        btResources = new String[] {"bt_0", "bt_1", "bt_2", "bt_3", "bt_4", "bt_5", "bt_6"};
        // bkDefault is kept apart from bkResources, which starts at "bk_1".
        bkDefault = "bk_0";
        bkResources = new String[] {"bk_1", "bk_2", "bk_3", "bk_4"};
        baResources = new String[] {"ba_0", "ba_1", "ba_2", "ba_3"};
        scResources = new String[] {"sc_0", "sc_1", "sc_2", "sc_3", "sc_4", "sc_5"};
        mResources = new String[] {"m_0", "m_1", "m_2", "m_3", "m_4", "m_5", "m_6", "m_7", "m_8", "m_9"};
        ljResources = new String[] {"lj_0", "lj_1", "lj_2", "lj_3"};
        mmResources = new String[] {"mm_0", "mm_1", "mm_2", "mm_3", "mm_4", "mm_5", "mm_6"};
        mmExtraResources = new String[] {"mm_7", "mm_8", "mm_9"};
        // Its length becomes GameState.STAGE_COUNT, and stageCursor indexes it.
        sResources = new String[] {"s_0", "s_1", "s_2", "s_3", "s_4"};
        dResources = new String[] {"d_0", "d_1", "d_2", "d_3", "d_4"};
        wResources = new String[] {"w_0", "w_1", "w_2", "w_3"};
        zResources = new String[] {"z_0", "z_1", "z_2", "z_3", "z_4"};
        zeroResources = new String[] {"0_0", "0_1", "0_2"};
        tResources = new String[] {"t_0", "t_1", "t_2", "t_3", "t_4", "t_5", "t_6"};
        helpTitles = new String[] {"角色介绍", "蓝牙对战", "场景介绍", "称号介绍", "关于", "按键说明"};
        // Index 0 is the name prompt. Indices 1 to 4 are GameState.uploadState.
        promptTexts = new String[] {"请输入名字", "正在上传", "上传成功", "上传失败", "上次上传尚未完成，请稍候"};
        
    }
    
    public static GameData instance = null;
    public static String[] stageIds = new String[] {
        "110", "111", "112", "113", "114", "115"
  };
    public static String[] codes2;
    public static String[] optionIndices;
    public static String[] menuLabels;
    public static String[] characterDescriptions;
    public static String[] tResources; 
    public static String[] zeroResources; 
    public static String[] zResources; 
    public static String[] wResources; 
    public static String[] dResources; 
    public static String[] connectionStatus;
    public static String[] tempTitles;
    public static String[] optionHints;
    public static String[] sampleTexts;
    public static String[] helpTitles;
    public static String[] promptTexts;
    public static String[] searchStatus;
    public static String[] optionLabels;
    public static String[] keyHints;
     public static String[][] fdIds;

     public static String[] sResources; 
     public static String[] rResources; 
     public static String[] cResources;
   public static String[] bjImages = new String[] {"bj_0", "bj_1", "bj_2"};
   public static String[] ldImages = new String[] {"ld_0", "ld_1", "ld_2"};
   public static String[] bkResources;
   public static String bkDefault;
   public static String[] btResources;
   public static String[] baResources;
   public static String[] scResources;
   public static String[] mResources;
   public static String[] ljResources;
   public static String[] mmResources;
   public static String[] mmExtraResources;
   public static String[] lResources;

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
        // Only the kind's own rows are filled, so every fighter gets identical numbers. For
        // example, state 3 plays frames 30 to 39, ends its step in at 33, hits at 35 and strikes
        // with bone 3 % 4 = 3.
        for (int k = 0; k < 5; k++) {
            for (int s = 0; s < 40; s++) {
                frameRanges[k][s][0] = s * 10;
                frameRanges[k][s][1] = s * 10 + 9;
                // States 18 to 39 keep a zero step-in distance and bone 0, because the attack
                // tables have only 18 rows.
                if (s < 18) {
                    segmentTable[k][s][0] = s * 10 + 3;
                    segmentTable[k][s][1] = s * 10 + 5;
                    scaleTable[k][s] = 0.3f;
                    tagTable[k][s] = s % 4;
                }
            }
            for (int l = 0; l < 3; l++) {
                // Recoil ticks for levels 0, 1 and 2 are 2, 4 and 6.
                levelTable[k][l] = 2 + 2 * l;
            }
            for (int b = 0; b < 5; b++) {
                // spriteSizes is declared above this block, so it is already filled here. Kind 1
                // gets the bone IDs 111 to 115, one past its mesh ID 110.
                damageTable[k][b] = spriteSizes[k] + 1 + b;
            }
        }
    }
}
