/*
 * Runs one loop thread that calls tick, then draw, then flushGraphics about every 50 ms, while the
 * phone's event thread delivers keys through keyPressed and keyReleased, which turn them into bits
 * on the player's actor. tick dispatches on state: the menu paths handle cursors and screens, and
 * fightTick reads the player's key sequence, turns it into fighter states through queueMoves,
 * moves both fighters, lands blows through strike and, over Bluetooth, exchanges one turn at a
 * time with MessageThread through exchange and finishTurn. tick, setState, resetRound, draw and
 * the key handlers all lock the canvas, so key bits never change while a tick or a frame is
 * running.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: holds the game's state, runs its loop, turns the keys into KeyHandler bits and
 * draws every screen. state is 1 on the main menu, 2 in a fight against the phone, 26 in a fight over
 * Bluetooth, 9 while a round starts, and 30 on a won fight's result.
 */
public final class GameState extends GameCanvas implements Runnable, CommandListener
{
    public static final int LEVEL_COUNT = 5;
    /**
     * Set in the constructor from the length of GameData.sResources, which exists only after
     * initResources.
     */
    public static int STAGE_COUNT;
    public static final int TABLE_COUNT = 5;
    /**
     * Set in the constructor from the length of GameData.keyHints.
     */
    public static int ITEM_COUNT;
    /**
     * Caps an attacker's energy in strike and is the full scale of the energy bar.
     */
    public static final int MAX_ENERGY = 1000;
    /** Squared distance within which a blow lands. */
    public static final int REACH_SQ = 169;
    /** Ticks, or over Bluetooth turns, that a round's start lasts. */
    public static final int ROUND_START = 20;

    /**
     * Set by the constructor; getInstance returns null until the canvas has been built.
     */
    private static GameState instance = null;

    public static int phase = 0;
    public static int[] playerScores = new int[5];
    public static int[] countsA = new int[5];
    public static int[] countsB = new int[5];
    /**
     * Read once in the constructor, after setFullScreenMode, and used by every layout.
     */
    public static int screenWidth;
    public static int screenHeight;

    // The parts of the game.
    public GameMidlet midlet;
    public Scene3D scene;
    public SkinnedActor player;
    public Opponent opponent;
    public RaceMover mover;
    public ChaseCamera camera;
    public MidiPlayer music;
    public RecordStorage records;
    public BluetoothServer server;
    public BluetoothClient match;
    public SmsSender sms;
    public Md5 md5;
    public ScrollText view;
    public ScrollText activePanel;
    /**
     * Built anew by loadFight each time a fight loads, and rendered by drawFight.
     */
    public World world;
    /**
     * resetRound sets player1 to the joiner's fighter (the local one off-line) and player2 to the
     * host's (the phone's off-line), so both phones name the same fighter the same way.
     */
    public Player2 player1;
    public Player2 player2;

    /**
     * The loop's condition; destroyApp clears it, which ends run after its current pass.
     */
    public boolean running = true;
    public int state = 0;
    public int tickCount = 0;
    /**
     * Cleared by setState; counts the round start's ticks in state 9 and the result's ticks in
     * state 30, and fightTick uses its zero to set the camera up on the first fight tick.
     */
    public int counter = 0;
    /**
     * The canvas's off-screen buffer: everything drawn here shows only after flushGraphics.
     */
    private final Graphics g;

    // Main menu and its screens. subState is 0 on the list, 1 on the screen of entry mainMode.
    public int menuCursor = 0;
    /**
     * The menu entry last chosen; screenTick and drawScreen pick the screen by it: 1 Bluetooth, 4
     * titles table, 6 about text, 8 upload.
     */
    public int mainMode = 0;
    public int subState = 0;
    public int btMode = 0;
    /**
     * 0 for hosting, 1 for joining; bluetoothTick flips it with XOR and adds 1 to get btMode.
     */
    public int btCursor = 0;
    /**
     * First row of the 20-row titles table drawn, kept within 0 to 19.
     */
    public int rowOffset = 0;
    /**
     * Indexes GameData.promptTexts: upload sets 1 when the message is queued, 4 when the queue
     * refuses it and 3 without messaging; onSmsResult sets 2 or 3.
     */
    public int uploadState = 1;
    /**
     * The text last handed to activePanel, so setText runs only when the page's text changes.
     */
    private String panelText = null;

    // Player2's pause menu, sound page, help pages and status screen.
    public boolean menuOpen = false;
    public boolean statusOpen = false;
    public boolean needsRedraw = false;
    public boolean busy = false;
    public boolean confirmPending = false;
    public boolean paused = false;
    public boolean loaded = false;
    public boolean musicMuted = false;
    /**
     * 0 pause menu, 1 sound page, 2 help pages, as drawMenu reads it.
     */
    public int menuPhase = 0;
    /**
     * The pause menu's highlighted entry.
     */
    public int stepIndex = 0;
    /**
     * Which help page shows: 0 the list of helpTitles, 3 the arena image, 5 the about text, others
     * a scrolling text.
     */
    public int subMenu = 0;
    public int mainCursor = 0;
    /**
     * The chosen fighter, 0 to 4; loadFight makes it the player's kind, and it is saved as byte 1
     * of the choices record.
     */
    public int levelCursor = 0;
    public int difficultyCursor = 0;
    /**
     * The chosen arena, an index into sResources; it also picks the fight track as 1 + stageCursor
     * % 4, and is saved as byte 2 of the choices record.
     */
    public int stageCursor = 0;
    public int tableCursor = 0;
    public int itemCursor = 0;
    public int blinkPhase = 0;
    public int resultCode = 0;
    public int[] flags = new int[2];
    /**
     * Element 0 is 1 when music plays; it is saved as byte 0 of the choices record and picks
     * optionLabels[5 + flag] on the sound page.
     */
    public int[] musicFlags = {1};
    /**
     * The volume passed to every playMusic call.
     */
    public int musicVolume = 80;

    // The fight.
    public byte[] inputQueue = {-1, -1, -1, -1};
    /**
     * The inputQueue seen on the previous fight tick, so that queueMoves can tell a new sequence
     * from one that grew.
     */
    private final byte[] lastKeys = {-1, -1, -1, -1};
    public boolean hitPending = false;
    /**
     * strike sets it to 3 with hitPending; fightTick counts it down and clears hitPending when it
     * reaches 0.
     */
    public int hitTimer = 0;
    public boolean gravity = false;
    public boolean holdActive = false;
    public boolean cameraSwinging = true;
    public boolean forceLanded = false;
    public boolean pendingWin = false;
    /**
     * -1 while the fight goes on; fightTick sets 1 when the player's health ran out (also when
     * both did) and 0 when only the opponent's did.
     */
    public int knockedOut = -1;
    /**
     * KEY_NUM0 plus the digit of the last key whose mask is a single digit bit; soft keys and
     * unmapped keys leave it.
     */
    public int lastAction = 0;
    /**
     * Set by resetRound; recordWin turns the time since it into whole seconds.
     */
    public long roundStart = 0;
    /**
     * Index into GameData.tempTitles, 0 to 4, chosen by won.
     */
    public int resultTitle = 0;
    public boolean loadSuccess = true;
    public String errorMessage = "";
    public String errorSource = "";
    public String lastMessage = "";
    public int gameMode = 0;

    // Reached only by the training paths (phase 1) and updateStrike.
    public int currentAction = 0;
    public int[] isGrounded = new int[5];
    public boolean forwardSpeed = false;
    public boolean timerReset = false;
    public int comboCount = 0;
    public int comboIndex = 0;

    // A Bluetooth battle, as MessageThread and BluetoothServer use it.
    public int role = 0;
    public boolean networkMode = false;
    /**
     * 1 while a joiner is connected to this host, which lets confirm start the game and back drop
     * that joiner.
     */
    public int linkState = 0;
    public String remoteName = "";
    /**
     * Turns completed; finishTurn increments it, and state 9 turns to 26 once it reaches
     * ROUND_START.
     */
    public int frame = 0;
    public int lastMessageTime = 0;
    public boolean sending = false;
    /**
     * True while this phone's turn is out and its answer has not come; resetRound starts the host
     * with it set, so the joiner sends first.
     */
    public boolean receiving = false;
    public boolean connected = false;
    public int prevTime = 0;
    public int prevTime1 = 0;
    public int waitCount = 0;
    public int pendingCode = 0;
    public int replyCode = 0;
    public int waitCode = 0;
    public int sequence = 0;
    /**
     * In state 26 the opponent plays targetX on the host and targetY on the joiner.
     */
    public short targetX = 0;
    public short targetY = 0;
    public int sendSeq = 0;
    public int recvSeq = 0;
    public int pendingState = 0;
    public int posA = 0;
    public int posB = 0;
    public int[][] boardA = new int[5][5];
    public int[][] boardB = new int[5][5];
    public int errorCount = 0;
    public int errorCode = 0;
    public int retryCount = 0;
    public String message = "";

    public GameState(GameMidlet midlet)
    {
        // false keeps key events flowing, so keyPressed and keyReleased get called besides the
        // polled state.
        super(false);
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        // Must come before the two lengths below: until initResources runs, sResources and
        // keyHints are null.
        GameData.initResources();
        STAGE_COUNT = GameData.sResources.length;
        ITEM_COUNT = GameData.keyHints.length;
        screenWidth = getWidth();
        screenHeight = getHeight();
        g = getGraphics();

        // The scene comes first because the actors take it, and the mover takes both actors.
        scene = new Scene3D(this);
        player = new SkinnedActor(this, scene);
        opponent = new Opponent(this, scene);
        mover = new RaceMover(this, player, opponent, scene);
        camera = new ChaseCamera(this);
        music = new MidiPlayer();
        records = new RecordStorage();
        server = new BluetoothServer();
        match = new BluetoothClient(this);
        md5 = new Md5();
        // SmsSender's construction can throw ClassNotFoundException without messaging support; sms
        // then stays null and upload reports state 3.
        try {
            sms = new SmsSender(this);
            sms.smsPrefix = "sms://";
        } catch (ClassNotFoundException e) {
            System.out.println("no messaging " + e.toString());
        }
        // view and activePanel share one rectangle: view keeps the about text, activePanel the
        // help page's text.
        view = new ScrollText(g, 10, 30, screenWidth - 20, screenHeight - 60, 0, 4, 4, this);
        activePanel = new ScrollText(g, 10, 30, screenWidth - 20, screenHeight - 60, 0, 4, 4, this);
        view.setText(about().toCharArray());

        // Saved grades, then the saved sound, fighter and arena choices, before setState(1) starts
        // the menu and its music with them.
        records.loadGradeList();
        records.loadGrade();
        loadChoices();
        setState(1);
    }

    public static GameState getInstance()
    {
        return instance;
    }

    // ─── Loop ────────────────────────────────────────────────────────────────

    public final void run()
    {
        while (running) {
            // Paces the loop: with tick and draw taking 30 ms it sleeps 20, giving about 20 ticks
            // a second; at 70 ms it still sleeps 5 so the event thread gets time.
            long start = System.currentTimeMillis();
            tick();
            draw();
            // Outside the lock: the phone paints on its event thread, which also brings the keys.
            flushGraphics();
            long spent = System.currentTimeMillis() - start;
            try {
                Thread.sleep(Math.max(5, 50 - spent));
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    public final synchronized void tick()
    {
        tickCount++;
        if (state == 1) {
            menuTick();
        } else if (state == 2 || state == 26 || (state == 9 && networkMode)) {
            fightTick();
        } else if (state == 9) {
            // A round starts: the fighters stand for a second before the fight goes on.
            if (++counter > ROUND_START) {
                state = 2;
            }
        } else if (state == 30 && HighScores.tempName.length() > 0) {
            // The result's time starts once the name is in.
            if (++counter > 60 || player.isKeyPressed(0x0020 | (1 << 10))) {
                setState(1);
            }
        }
        // Runs after every state's handling, once per tick.
        player.clearPressed();
    }

    public final synchronized void setState(int state)
    {
        this.state = state;
        // Every state starts its own counting from 0.
        counter = 0;
        // The lost-link check waits while a won battle's result is shown.
        paused = state == 30;
        if (state == 1) {
            // Reaching the menu from a battle closes its links first.
            if (role != 0) {
                leaveBattle();
            }
            subState = 0;
            menuOpen = false;
            statusOpen = false;
            networkMode = false;
            // The next fight loads the fighter and arena chosen by then.
            loaded = false;
            playTrack(0);
        } else if (state == 2) {
            // A new fight starts the player's score at 0 before resetRound places the fighters.
            player.score = 0;
            resetRound();
            // Example: stageCursor 5 plays track 1 + 5 % 4 = 2.
            playTrack(1 + stageCursor % 4);
        } else if (state == 30) {
            won();
        }
    }

    private void playTrack(int index)
    {
        // The index is kept even with music off; the track plays only when musicFlags[0] is 1.
        music.index = index;
        if (musicFlags[0] == 1) {
            music.playMusic(MidiPlayer.midiFiles[index], musicVolume);
            MidiPlayer.resumeMusic();
        }
    }

    // ─── Keys ────────────────────────────────────────────────────────────────

    private int keyMask(int keyCode)
    {
        // A digit key gets the bit of its digit: KEY_NUM5 gives 1 << 5 = 0x0020.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        // Key codes -6 and -7 get bits 10 and 11, which the menus use as confirm and back.
        if (keyCode == -6) {
            return 1 << 10;
        }
        if (keyCode == -7) {
            return 1 << 11;
        }
        // Other keys get the bit of the keypad digit in the same direction (UP 2, LEFT 4, FIRE 5,
        // RIGHT 6, DOWN 8), so arrows and digits act alike; anything else gives 0.
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 2;
            case DOWN:
                return 1 << 8;
            case LEFT:
                return 1 << 4;
            case RIGHT:
                return 1 << 6;
            case FIRE:
                return 1 << 5;
            default:
                return 0;
        }
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        int mask = keyMask(keyCode);
        // Only a mask of exactly one digit bit, 0 to 9, matches; soft keys and mask 0 leave
        // lastAction as it was.
        for (int n = 0; n < 10; n++) {
            if (mask == 1 << n) {
                lastAction = KEY_NUM0 + n;
            }
        }
        player.keyDown(mask);
        player.recordTime((int) System.currentTimeMillis());
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        player.keyUp(keyMask(keyCode));
        player.recordTime((int) System.currentTimeMillis());
    }

    // ─── Main menu ───────────────────────────────────────────────────────────

    private void menuTick()
    {
        if (menuOpen) {
            // The sound and help pages, opened from the main menu, return to it.
            menuInput();
            // The page set menuPhase to 0 on leaving, so the main menu shows again.
            if (menuPhase == 0) {
                closeMenu();
            }
            return;
        }
        if (subState != 0) {
            screenTick();
            return;
        }
        // The cursor wraps: with 9 entries, UP (bit 2) from 0 gives (0 + 9 - 1) % 9 = 8; DOWN is
        // bit 8.
        int n = GameData.menuLabels.length;
        if (player.isKeyPressed(0x0004)) {
            menuCursor = (menuCursor + n - 1) % n;
        } else if (player.isKeyPressed(0x0100)) {
            menuCursor = (menuCursor + 1) % n;
        } else if (player.isKeyPressed(0x0020 | (1 << 10))) {
            choose(menuCursor);
        }
    }

    private void choose(int entry)
    {
        // Entries 0, 2, 3, 5 and 7 act at once; 1, 4, 6 and 8 open a screen through subState.
        mainMode = entry;
        if (entry == 0) {
            setState(2);
        } else if (entry == 2) {
            menuOpen = true;
            menuPhase = 1;
        } else if (entry == 3) {
            midlet.exit();
        } else if (entry == 5) {
            menuOpen = true;
            menuPhase = 2;
            subMenu = 0;
        } else if (entry == 7) {
            try {
                midlet.platformRequest(midlet.getAppProperty("Game-Centre-URL"));
            } catch (Exception e) {
                System.out.println("platformRequest " + e.toString());
            }
        } else {
            subState = 1;
            btMode = 0;
            rowOffset = 0;
            // Entry 8 tries an upload as soon as its screen opens; confirm there retries.
            if (entry == 8) {
                upload();
            }
        }
    }

    private String about()
    {
        return midlet.getAppProperty("MIDlet-Name") + " " + midlet.getAppProperty("MIDlet-Vendor") + " "
                + midlet.getAppProperty("MIDlet-Version");
    }

    private void screenTick()
    {
        // The bit-11 key is back on every screen; confirm is key 5, FIRE or the bit-10 key.
        boolean back = player.isKeyPressed(1 << 11);
        boolean confirm = player.isKeyPressed(0x0020 | (1 << 10));
        if (mainMode == 1) {
            bluetoothTick(back, confirm);
            return;
        }
        if (mainMode == 4) {
            if (player.isKeyPressed(0x0004) && rowOffset > 0) {
                rowOffset--;
            } else if (player.isKeyPressed(0x0100) && rowOffset < 19) {
                rowOffset++;
            }
        } else if (mainMode == 8 && confirm) {
            upload();
        }
        if (back) {
            subState = 0;
        }
    }

    /** Bluetooth battle: btMode 0 chooses host or join, 1 hosts, 2 joins. */
    private void bluetoothTick(boolean back, boolean confirm)
    {
        if (btMode == 0) {
            // UP or DOWN flips between the two entries, since there are only two.
            if (player.isKeyPressed(0x0004 | 0x0100)) {
                btCursor ^= 1;
            } else if (confirm) {
                // btCursor 0 hosts (btMode 1) and starts the server; 1 joins (btMode 2) and starts
                // the search thread.
                btMode = btCursor + 1;
                if (btMode == 1) {
                    server.start();
                } else {
                    match.search();
                }
            } else if (back) {
                subState = 0;
            }
        } else if (btMode == 1) {
            if (linkState == 1 && confirm) {
                server.startGame();
            } else if (linkState == 1 && back) {
                linkState = 0;
                server.disconnect();
            } else if (back) {
                server.stop();
                btMode = 0;
            }
        } else if (back) {
            // While joining, back closes whatever the client had opened and returns to the choice.
            match.reset();
            btMode = 0;
        }
    }

    private void upload()
    {
        // The message is the name, the score and the MD5 hex of those two: "name 500" becomes
        // "name 500 " followed by the digest of "name 500".
        String text = HighScores.tempName + " " + HighScores.tempScore;
        text = text + " " + md5.md5Hex(text);
        if (sms == null) {
            uploadState = 3;
        } else if (sms.enqueue(midlet.getAppProperty("SMS-Number"), text, midlet.getAppProperty("SMS-Port"))) {
            uploadState = 1;
        } else {
            uploadState = 4;
        }
    }

    public final void onSmsResult(boolean sent)
    {
        // The sending side reports the outcome here, which the upload screen shows as
        // promptTexts[2] or [3].
        uploadState = sent ? 2 : 3;
    }

    // ─── Pause menu, sound and help pages ────────────────────────────────────

    /** Player2's menu keys; leaving the sound page keeps the setting. */
    private void menuInput()
    {
        // The phase before input lets a change from the sound page (1) to the pause menu (0) save
        // the setting.
        int before = menuPhase;
        player.handleInput(inputQueue);
        if (before == 1 && menuPhase == 0) {
            refreshMenu();
        }
    }

    public final void openMenu(int step)
    {
        menuOpen = true;
        // Always opens on the pause menu, with the cursor on step, and asks for a redraw.
        menuPhase = 0;
        stepIndex = step;
        needsRedraw = true;
    }

    public final void closeMenu()
    {
        menuOpen = false;
        menuPhase = 0;
        stepIndex = 0;
    }

    /** Keeps the sound setting and the fighter and arena chosen on the help pages. */
    public final void refreshMenu()
    {
        // Three bytes in the order that loadChoices reads them back: music flag, fighter, arena.
        RecordStorage.writeBytes(new byte[] {(byte) musicFlags[0], (byte) levelCursor, (byte) stageCursor},
                RecordStorage.openStore(records.defaultStoreName));
    }

    private void loadChoices()
    {
        RecordStore store = RecordStorage.openStore(records.defaultStoreName);
        try {
            // An empty store or any failure keeps the defaults: music on, fighter 0, arena 0.
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            return;
        }
        byte[] saved = new byte[3];
        RecordStorage.readBytes(saved, store, records.defaultStoreName);
        musicFlags[0] = saved[0];
        levelCursor = saved[1];
        stageCursor = saved[2];
    }

    // ─── Fight ───────────────────────────────────────────────────────────────

    private void loadFight()
    {
        // The opponent is the next fighter round the five: choosing 4 fights 0.
        int other = (levelCursor + 1) % 5;
        player.kind = levelCursor;
        opponent.kind = other;
        scene.initScene();
        scene.setBoxAppearance(stageCursor);
        // Slots 0 to 4 of scene.characters hold the player's fighter and 5 to 9 the opponent's, so
        // the same kind can stand on both sides.
        scene.initCharacter(player.kind);
        scene.initCharacter(5 + other);
        world = new World();
        world.addChild(scene.boxMesh);
        world.addChild(scene.lidMesh);
        world.addChild(scene.characters[player.kind]);
        world.addChild(scene.characters[5 + other]);
        world.addChild(camera);
        world.setActiveCamera(camera);
        world.setBackground(scene.background);
        loaded = true;
    }

    /** Puts both fighters back at their start with full health; the host stands on the far side. */
    public final synchronized void resetRound()
    {
        // Only the first round after the menu loads; later rounds reuse the world.
        if (!loaded) {
            loadFight();
        }
        // The fighters start 40 units apart on the z axis; swapping them for the host puts each
        // phone's fighter on its own side.
        float[] near = {0, 0, -20};
        float[] far = {0, 0, 20};
        int[] bones = GameData.damageTable[player.kind];
        player.applyPositionWithBones(role == 1 ? far : near, bones[0], bones[1], bones[2], bones[3], bones[4]);
        // State 20 is one of the two states, 19 and 20, from which queueMoves starts a new move;
        // its first frame is 200.
        player.state = 20;
        player.frame = GameData.frameRanges[player.kind][20][0];
        player.queueIndex = 0;
        player.queuedAction = -1;
        player.exiting = false;
        player.frameCounter = 0;
        player.setMotion(0, 0, 0);
        opponent.place(role == 1 ? near : far);
        // Indices 3 and 11 of the 4x4 row-major matrix are its x and z translation, the position
        // sent over Bluetooth.
        opponent.posX = (short) opponent.matrix[3];
        opponent.posY = (short) opponent.matrix[11];
        faceEachOther();
        player.health = player.maxHealth;
        // Both sides start from the player's maxHealth, which the opponent's health bar also uses
        // as its scale.
        opponent.health = player.maxHealth;
        player1 = role == 1 ? (Player2) opponent : player;
        player2 = role == 1 ? (Player2) player : opponent;
        Player2.fillEmpty(inputQueue);
        // Every attack may hit again in the new round.
        for (int i = 0; i < GameData.enabledSlots.length; i++) {
            GameData.enabledSlots[i] = false;
        }
        knockedOut = -1;
        hitPending = false;
        cameraSwinging = true;
        menuOpen = false;
        statusOpen = false;
        frame = 0;
        // The host starts by waiting for the joiner's first turn; the joiner sends at once.
        receiving = role == 1;
        lastMessageTime = (int) System.currentTimeMillis();
        roundStart = System.currentTimeMillis();
    }

    /** Turns each fighter to face the other. */
    private void faceEachOther()
    {
        // Each transform aims its fighter at the other with y as up, then goes to the node that is
        // drawn.
        scene.setOrientation(player.matrix, opponent.matrix, 0, 1, 0, player.transform);
        scene.setOrientation(opponent.matrix, player.matrix, 0, 1, 0, opponent.transform);
        player.skinnedMesh.setTransform(player.transform);
        scene.characters[5 + opponent.kind].setTransform(opponent.transform);
    }

    private void fightTick()
    {
        boolean menu = menuOpen || statusOpen;
        if (menu) {
            menuInput();
            // In a battle the turns go on while the fighter stands.
            if (!networkMode) {
                return;
            }
        } else {
            player.handleInput(inputQueue);
        }
        // With hitTimer 3 the hit flag clears on the third tick after the blow.
        if (hitTimer > 0 && --hitTimer == 0) {
            hitPending = false;
        }
        if (knockedOut >= 0) {
            // After a knockout only the player's fall plays, up to the last frame of state 38
            // (389), while the opponent keeps updating.
            player.updateAnimation(GameData.frameRanges[player.kind][38][1]);
            opponent.update();
            return;
        }
        if (!menu) {
            queueMoves();
            player.returnToIdle();
            if (player.state == 19) {
                // In state 19, holding 6 steers forward only while the squared distance is above
                // 100, farther than 10 units; holding 4 steers back at any range.
                if (player.isKeyHeld(0x0040) && RaceMover.engageRangeSq > 100) {
                    mover.steer(player, -1);
                } else if (player.isKeyHeld(0x0010)) {
                    mover.steer(player, 1);
                }
            }
        }
        // The current state's last frame bounds the animation: state 3 ends at 39.
        player.updateState(GameData.frameRanges[player.kind][player.state][1]);
        if (networkMode) {
            // Over Bluetooth the opponent is placed where the peer's last turn put it instead of
            // thinking for itself.
            opponent.matrix[3] = opponent.posX;
            opponent.matrix[11] = opponent.posY;
            if (state == 26) {
                opponent.play(role == 1 ? targetX : targetY);
            }
        } else {
            opponent.think();
            opponent.update();
        }
        // The squared distance is updated before updateFighters and read by the next tick's
        // steering check.
        RaceMover.engageRangeSq = RaceMover.distanceSquared(player.matrix, opponent.matrix);
        mover.updateFighters(player, opponent);
        faceEachOther();
        if (networkMode) {
            exchange();
        }
        // No blows land during the round start.
        if (state != 9) {
            player.updateBoneTransforms();
            // The player strikes from the bone that tagTable names for its state: state 5 strikes
            // with bone 5 % 4 = 1; min keeps states 18 and up inside the table, though strike
            // ignores them.
            strike(player, player.boneMatrices[GameData.tagTable[player.kind][Math.min(player.state, 17)]], opponent);
            strike(opponent, opponent.matrix, player);
            if (player.health <= 0 || opponent.health <= 0) {
                // The round is over: the player's actor finishes through updateAnimation.
                knockedOut = player.health <= 0 ? 1 : 0;
                player.state = 38;
                player.frame = GameData.frameRanges[player.kind][38][0];
                player.frameCounter = 0;
            }
        }
        // The first fight tick after setState places the camera; later ticks follow the fighters.
        if (counter++ == 0) {
            camera.configure(new float[] {30, 15, 0}, screenWidth, screenHeight);
        } else if (cameraSwinging) {
            camera.followSafe(player.matrix, opponent.matrix);
        } else {
            camera.followPlayers(player.matrix, opponent.matrix);
        }
        camera.setTransform(camera.poss);
    }

    /** The moves of GameData.keyHints: a key sequence and the state it starts. */
    private static final String[] SEQUENCES = {"5", "55", "555", "7", "57", "9", "59", "559", "5559", "1", "3",
            "66", "44", "6", "4", "2", "8"};
    /**
     * MOVES[i] is the state that SEQUENCES[i] starts: "57" starts 8, "66" starts 34, both 4 and 6
     * give 19; a sequence not listed gives 20.
     */
    private static final int[] MOVES = {0, 6, 7, 1, 8, 2, 9, 10, 11, 3, 4, 34, 29, 19, 19, 31, 31};

    /**
     * Turns the key sequence that handleInput builds in inputQueue into the player's states: from
     * idle the whole sequence starts its move, and keys added during a move queue the moves they
     * complete.
     */
    private void queueMoves()
    {
        // old and n count the filled slots before the first -1, in last tick's keys and this
        // tick's.
        int old = 0;
        int n = 0;
        boolean same = true;
        while (old < lastKeys.length && lastKeys[old] != -1) {
            old++;
        }
        while (n < inputQueue.length && inputQueue[n] != -1) {
            n++;
        }
        for (int i = 0; i < inputQueue.length; i++) {
            same &= inputQueue[i] == lastKeys[i];
        }
        // The sequence grew when it has more keys than before and its last old key is unchanged:
        // "5" then "57" gives old 1, n 2.
        boolean extended = old > 0 && n > old && inputQueue[old - 1] == lastKeys[old - 1];
        // Copied before the early return, so the next tick compares against this tick's keys.
        System.arraycopy(inputQueue, 0, lastKeys, 0, inputQueue.length);
        if (same || n == 0) {
            return;
        }
        // From state 19 or 20 the whole sequence starts its move at once: "55" sets state 6 and
        // frame 60, and a first key of 2 or 8 marks airborne or blocking.
        if (player.state == 19 || player.state == 20) {
            for (int i = 0; i < player.inputQueue.length; i++) {
                player.inputQueue[i] = -1;
            }
            player.queueIndex = 0;
            player.state = move(n);
            player.inputQueue[0] = player.state;
            player.frame = GameData.frameRanges[player.kind][player.state][0];
            player.isAirborne = inputQueue[0] == 2;
            player.isBlocking = inputQueue[0] == 8;
        } else if (extended) {
            // Each added key queues the move of the sequence up to it in the first free slot from
            // 1; when slots 1 to length-3 are full, slot length-2 is overwritten.
            for (int i = old; i < n; i++) {
                int slot = 1;
                while (slot < player.inputQueue.length - 2 && player.inputQueue[slot] != -1) {
                    slot++;
                }
                player.inputQueue[slot] = move(i + 1);
            }
        }
    }

    private int move(int length)
    {
        // Concatenates the first length digits: keys {5, 5, 9, -1} and length 3 give "559", which
        // starts state 10.
        String keys = "";
        for (int i = 0; i < length; i++) {
            keys += inputQueue[i];
        }
        for (int i = 0; i < SEQUENCES.length; i++) {
            if (SEQUENCES[i].equals(keys)) {
                return MOVES[i];
            }
        }
        return 20;
    }

    /**
     * An attack hits once, at its hit frame, when the striking point is within reach of the
     * defender: the defender loses health and is thrown or recoils, the attacker gains energy.
     */
    private void strike(Player2 attacker, float[] point, Player2 defender)
    {
        int s = attacker.state;
        // Nothing happens for states 18 and up, for an attack that has already hit, before its hit
        // frame (state 4 hits from frame 45) or beyond reach.
        if (s >= 18 || GameData.enabledSlots[s] || attacker.frame < GameData.segmentTable[attacker.kind][s][1]
                || RaceMover.distanceSquared(point, defender.matrix) > REACH_SQ) {
            return;
        }
        GameData.enabledSlots[s] = true;
        // States 2 and 8 and up are heavy: 120 damage, otherwise 60.
        boolean heavy = s == 2 || s == 15 || s >= 8;
        int damage = heavy ? 120 : 60;
        // Guarding only helps the local player, standing in state 19 with 4 held: a heavy blow
        // deals 24 and a light one 12.
        if (defender == player && player.state == 19 && player.isKeyHeld(0x0010)) {
            // Guarding with 4 takes a fifth of the blow and no recoil.
            damage /= 5;
        } else if (heavy) {
            // A heavy blow throws the defender into state 35.
            defender.applyCombo(attacker);
            defender.state = 35;
            defender.isCharging = true;
            defender.frame = GameData.frameRanges[defender.kind][35][0];
        } else {
            // A light blow makes the defender recoil in state 22, at level s % 3 of levelTable:
            // state 4 gives level 1, 4 recover ticks.
            defender.state = 22;
            defender.loadCount(defender.kind, s % 3);
            defender.frame = GameData.frameRanges[defender.kind][22][0];
        }
        // Health stops at 0 and energy at MAX_ENERGY: 950 energy plus a 120 blow gives 1000.
        defender.health = Math.max(0, defender.health - damage);
        attacker.energy = Math.min(MAX_ENERGY, attacker.energy + damage);
        // The score grows by the damage actually dealt, guarded or not.
        attacker.score += damage;
        hitPending = true;
        hitTimer = 3;
    }

    /** A won fight: the title, the row in the titles table and the player's grade. */
    private void won()
    {
        // Example with maxHealth 1000: 700 health gives fifths 3 and title 1; full health gives 5,
        // which max lifts from -1 to title 0; under 200 gives title 4.
        int fifths = player.health * 5 / player.maxHealth;
        resultTitle = Math.max(0, 4 - fifths);
        // Without a name, a box of up to 8 characters asks for one, and commandAction records the
        // win once it arrives.
        if (HighScores.tempName.length() == 0) {
            TextBox box = new TextBox(GameData.promptTexts[0], "", 8, TextField.ANY);
            box.addCommand(new Command(GameData.optionLabels[16], Command.OK, 1));
            box.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(box);
        } else {
            recordWin();
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        // The listener is set only on the name box, so d is always that TextBox; a blank name
        // leaves the box on screen.
        String name = ((TextBox) d).getString().trim();
        if (name.length() == 0) {
            return;
        }
        HighScores.tempName = name;
        recordWin();
        Display.getDisplay(midlet).setCurrent(this);
    }

    private void recordWin()
    {
        String title = GameData.tempTitles[resultTitle];
        // Whole seconds since resetRound, which includes the round start.
        int seconds = (int) ((System.currentTimeMillis() - roundStart) / 1000);
        HighScores.insert(player.score, seconds, 1, HighScores.tempName, title, false);
        records.saveGradeList();
        HighScores.count++;
        // Keeps the best score for the upload message.
        HighScores.tempScore = Math.max(HighScores.tempScore, player.score);
        HighScores.tempLevel = player.kind;
        HighScores.tempTag = title;
        records.saveGrade();
    }

    // ─── Bluetooth battle ────────────────────────────────────────────────────

    /**
     * One turn as MessageThread reads it: the joiner (role 2) sends its fighter, the host (role 1)
     * answers with its own once the joiner's has come in (finishTurn clears receiving). In state 9,
     * the round start, positions cross; both phones go to state 26 after the same turn, the fight,
     * where the sender's fighter state goes with its position.
     */
    private void exchange()
    {
        // The host's link lives in BluetoothServer, the joiner's in its BluetoothClient.
        MessageThread link = role == 1 ? BluetoothServer.gameSession : match.session;
        player.posX = (short) player.matrix[3];
        player.posY = (short) player.matrix[11];
        // Only one turn goes out until finishTurn clears receiving; the other ticks only keep the
        // reader enabled.
        if (!receiving) {
            // All that the peer's answer is read against is set before the turn goes out.
            receiving = true;
            // Read before the switch to 26, so the host's turn that makes the switch still goes
            // out as a plain position.
            boolean fighting = state == 26;
            if (state == 9 && frame >= ROUND_START) {
                // The joiner's last round-start turn has been answered; the host answers its own now.
                state = 26;
            }
            // The turn that MessageThread's state 26 reads next.
            sequence = frame + 1;
            Player2 own = role == 2 ? player1 : player2;
            // The numbers match: at frame 4 the joiner sends turn 5, and the host, whose
            // finishTurn on reading it raised its frame to 5, answers as turn 5.
            int turn = role == 2 ? frame + 1 : frame;
            // The fighter state goes along once both phones are fighting: the joiner from the turn
            // on which it reaches 26, the host from its next one.
            if (role == 2 ? state == 26 : fighting) {
                link.sendTriple(turn, own.posX, own.posY, (short) own.state);
            } else {
                link.sendPosition(turn, own.posX, own.posY);
            }
        }
        MessageThread.readEnabled = true;
        link.notifyWaiter();
    }

    /**
     * Ends a battle on this phone: closes the link, which the other phone's reader meets, and wakes
     * this phone's reader so that it meets it too.
     */
    private void leaveBattle()
    {
        // Taken before role is cleared, since role picks the link.
        MessageThread link = role == 1 ? BluetoothServer.gameSession : match.session;
        role = 0;
        match.reset();
        server.closeAll();
        if (link != null) {
            MessageThread.readEnabled = true;
            link.notifyWaiter();
        }
    }

    public final void finishTurn()
    {
        // Reading stops before the turn is handed back, so the next turn's enabling comes after it.
        MessageThread.readEnabled = false;
        // Frame is raised before receiving clears, so exchange numbers the next turn from the new
        // frame.
        frame++;
        lastMessageTime = (int) System.currentTimeMillis();
        receiving = false;
    }

    // ─── Training paths (phase 1), which this game does not run ──────────────

    public final void updateJump()
    {
    }

    public final void applyStepOffset()
    {
    }

    public final void clearJump()
    {
    }

    public final void startRecovery()
    {
    }

    // ─── Drawing ─────────────────────────────────────────────────────────────

    public final synchronized void draw()
    {
        // Every frame starts from a black screen in the small system font.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (state == 1) {
            if (menuOpen) {
                drawMenu();
            } else if (subState != 0) {
                drawScreen();
            } else {
                drawList(GameData.menuLabels, menuCursor);
            }
        } else if (state == 2 || state == 26 || state == 9) {
            drawFight();
        } else if (state == 30) {
            // The result shows its title in yellow above the score.
            RaceMover.drawWrappedText(g, GameData.tempTitles[resultTitle], GameData.tempTitles[resultTitle].length(),
                    0xffff00, screenWidth - 20, 10, screenHeight / 2 - 20);
            g.drawString(String.valueOf(player.score), 10, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawList(String[] labels, int cursor)
    {
        // Rows are the font's height plus 2 and centred as a block: 9 rows of 14 pixels on a
        // 320-pixel screen start at (320 - 126) / 2 = 97.
        int h = g.getFont().getHeight() + 2;
        int top = (screenHeight - labels.length * h) / 2;
        for (int i = 0; i < labels.length; i++) {
            g.setColor(i == cursor ? 0xffff00 : 0xffffff);
            g.drawString(labels[i], screenWidth / 2, top + i * h, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawScreen()
    {
        int h = g.getFont().getHeight() + 2;
        if (mainMode == 1) {
            if (btMode == 0) {
                for (int i = 0; i < 2; i++) {
                    RaceMover.drawWrappedText(g, GameData.sampleTexts[i], GameData.sampleTexts[i].length(),
                            btCursor == i ? 0xffff00 : 0xffffff, screenWidth - 20, 10, 40 + i * 3 * h);
                }
            } else {
                // Joining shows searchStatus[match.status]; hosting shows the joiner's name
                // between connectionStatus[1] and [2] once one is connected, else
                // connectionStatus[0].
                String text = btMode == 2 ? GameData.searchStatus[match.status]
                        : linkState == 1 ? GameData.connectionStatus[1] + remoteName + GameData.connectionStatus[2]
                        : GameData.connectionStatus[0];
                RaceMover.drawWrappedText(g, text, text.length(), 0xffffff, screenWidth - 20, 10, 40);
            }
        } else if (mainMode == 4) {
            g.setColor(0xffffff);
            // The first row shown is rowOffset, drawn at the top; rows past the screen's bottom
            // are still drawn off it.
            for (int i = rowOffset; i < 20; i++) {
                g.drawString((i + 1) + " " + HighScores.names[i] + " " + HighScores.titles[i] + " "
                        + HighScores.scores[i] + " " + HighScores.times[i], 4, 4 + (i - rowOffset) * h,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else if (mainMode == 6) {
            view.refresh();
        } else if (mainMode == 8) {
            String text = GameData.promptTexts[uploadState];
            RaceMover.drawWrappedText(g, text, text.length(), 0xffffff, screenWidth - 20, 10, 40);
        }
    }

    /** Player2's pages: menuPhase 0 the pause menu, 1 the sound page, 2 the help pages. */
    private void drawMenu()
    {
        if (menuPhase == 0) {
            drawList(GameData.optionHints, stepIndex);
            if (confirmPending) {
                g.setColor(0xff0000);
                g.drawString(GameData.optionLabels[16] + "?", screenWidth / 2, screenHeight - 20,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else if (menuPhase == 1) {
            // The second line, the current on or off setting, is the one highlighted.
            drawList(new String[] {GameData.optionLabels[0], GameData.optionLabels[5 + musicFlags[0]]}, 1);
        } else if (subMenu == 0) {
            drawList(GameData.helpTitles, mainCursor);
        } else if (subMenu == 3) {
            g.drawImage(Scene3D.loadImage(GameData.sResources[stageCursor]), screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString((stageCursor + 1) + "/" + STAGE_COUNT, screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
        } else if (subMenu == 5) {
            view.refresh();
        } else {
            // Page 1 describes the chosen fighter, 2 shows sampleTexts, 4 a title and any other
            // page a key hint.
            String text = subMenu == 1 ? GameData.characterDescriptions[levelCursor]
                    : subMenu == 2 ? GameData.sampleTexts[difficultyCursor]
                    : subMenu == 4 ? GameData.tempTitles[tableCursor] : GameData.keyHints[itemCursor];
            // Compares references: every text comes from a GameData array, so the same entry gives
            // the same string and setText runs only when the page or cursor changes.
            if (text != panelText) {
                activePanel.setText(text.toCharArray());
                panelText = text;
            }
            activePanel.refresh();
            if (subMenu == 1) {
                g.drawString((levelCursor + 1) + "/" + LEVEL_COUNT, screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawFight()
    {
        Graphics3D g3d = Graphics3D.getInstance();
        try {
            // releaseTarget sits in finally so the 3D renderer lets go of g even when render
            // throws.
            g3d.bindTarget(g);
            g3d.render(world);
        } finally {
            g3d.releaseTarget();
        }
        if (menuOpen) {
            drawMenu();
            return;
        }
        if (statusOpen) {
            // blinkPhase 0 shows the player's fighter, any other value the opponent's.
            Player2 shown = blinkPhase == 0 ? (Player2) player : opponent;
            g.setColor(0xffffff);
            g.drawString((blinkPhase + 1) + "P", 10, 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("HP " + shown.health + "/" + player.maxHealth, 10, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString("EN " + shown.energy + "/" + MAX_ENERGY, 10, 60, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Each bar takes half the screen less 10 pixels: the player's health at the top left, the
        // opponent's at the top right, the player's energy at the bottom.
        int w = screenWidth / 2 - 10;
        drawBar(5, 5, w, player.health, player.maxHealth, 0x00ff00);
        drawBar(screenWidth - 5 - w, 5, w, opponent.health, player.maxHealth, 0xff0000);
        drawBar(5, screenHeight - 12, w, player.energy, MAX_ENERGY, 0xffff00);
    }

    private void drawBar(int x, int y, int w, int value, int max, int color)
    {
        g.setColor(0x404040);
        g.fillRect(x, y, w, 7);
        g.setColor(color);
        // The filled part is proportional and never negative: width 150, value 600 and max 1000
        // fill 90 pixels.
        g.fillRect(x, y, w * Math.max(0, value) / max, 7);
    }

    /** The panel behind a ScrollText. */
    public final void drawFrame(Graphics graphics, int left, int top, int width, int height)
    {
        graphics.setColor(0xe0e0f0);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0xffffff);
        // The border is inset by one pixel so it stays inside width and height.
        graphics.drawRect(left, top, width - 1, height - 1);
    }
}
