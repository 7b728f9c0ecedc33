/*
 * Holds one fighter's state and turns the key state inherited from KeyHandler into either fight
 * actions or changes to the shared GameState menus. Position and facing live in a row-major 4x4
 * float matrix, the layout M3G Transform uses, whose elements 3, 7 and 11 are the x, y and z
 * translation. The move methods slide the matrix along its own axes, and updateJump integrates
 * height from the speeds that setMotion stores. handleInput is the main entry: each call reacts to
 * at most one key and either writes action codes into a caller-owned byte buffer, queues an
 * action, or edits GameState fields. Animation frames are reset from GameData tables indexed by
 * kind and state.
 */
import javax.microedition.m3g.Transform;

public class Player2 extends KeyHandler {

    public int energy = 200;
    /**
     * kind is the row index into frameScale, comboLimits and the GameData tables, so it must stay
     * within 0 to 4 for the five-entry arrays here.
     */
    public int kind, score = 0;
    public int reserved = 0;
    public GameState game = null;
    public Scene3D scene = null;

    /**
     * Milliseconds per animation frame per kind, in 10-bit fixed point: 0xa6aa / 1024 is 41.67 ms,
     * 24 frames a second.
     */
    public static int[] frameScale = {
        0xa6a9, 0xa6aa, 0xa654, 0x8555, 0xa63b
    };
    /**
     * Starts all zeros, so the move methods change nothing until the facing axes are filled in;
     * columns 0 and 2 hold the local side and forward axes whose x and z parts those methods read.
     */
    public float[] matrix = new float[16];
    public Transform transform = new Transform();
    public int animTimer = 0;
    public int prevAnimFrame = 0;
    /**
     * State 20 is the starting state and the one returnToIdle and startGame fall back to;
     * handleInput treats 19 and 20 as the states where a fresh input sequence may start.
     */
    public int state = 20;
    public int frame;
    /**
     * handleInput reads slot queueIndex + 1 and treats -1 as free, so queueIndex must stay at 10
     * or below to keep that read inside the twelve slots.
     */
    public int[] inputQueue = new int[12];
    public boolean isAirborne = false;
    public boolean isBlocking = false;
    public boolean isStunned = false;
    public boolean isGrounded = false;
    public boolean isAttacking = false;
    public boolean isCharging = false;
    public boolean isDodging = false;
    public boolean isLocked = false;
    public int jumpTimer;
    public int fallTimer;
    public int recoverTimer;
    /**
     * Per updateJump call, verticalSpeed is added to height and then gravity is taken off
     * verticalSpeed; forwardSpeed is only stored and carried through the bounce in this class.
     */
    public float verticalSpeed = 0;
    public float forwardSpeed = 0;
    public float gravity = 0;
    public int comboCount = 0;
    /**
     * One limit per kind: applyCombo compares the hit fighter's comboHits against its own kind's
     * entry.
     */
    public static final int[] comboLimits = {1, 2, 1, 1, 1};
    /**
     * Counted on the fighter being hit: applyCombo raises the victim's counter, not the
     * attacker's.
     */
    public int comboHits = 0;

    /** Full is SkinnedActor.maxHealth; at 0 or less the fighter goes down. */
    public int health = 0;

    /** Position in the ground plane as a Bluetooth battle sends it. */
    public short posX, posY;

    /**
     * Only the shared game and scene references are set here; every other field keeps its declared
     * start value.
     */
    public Player2(GameState game, Scene3D scene) {
        this.game = game;
        this.scene = scene;
    }

    /**
     * The motion is always set on this fighter, while the counter read and raised belongs to
     * hitPlayer, and only a victim in state 15 or 2 is counted. Example for a kind 1 victim, limit
     * 2: comboHits 0 becomes 1 and 1 becomes 2, each with forward speed 1; at 2 the forward speed
     * is 2.56 and the counter stays at 2, so later hits in those states keep getting 2.56.
     */
    public final void applyCombo(Player2 hitPlayer) {
        if (hitPlayer.state == 15 || hitPlayer.state == 2) {
            if (hitPlayer.comboHits == comboLimits[hitPlayer.kind]) {
                setMotion(0.31F, 0.1F, 2.56F);
                return;
            } else {
                setMotion(0.31F, 0.1F, 1);
                hitPlayer.comboHits++;
                return;
            }
        } else {
            setMotion(0.31F, 0.1F, 1);
            return;
        }
    }

    public final void moveForward(float distance) {
        // Adds distance times the forward axis to the x and z translation only, so height stays as
        // updateJump left it.
        matrix[3] += matrix[2] * distance;
        matrix[11] += matrix[10] * distance;
    }

    public final void moveBackward(float distance) {
        matrix[3] -= matrix[2] * distance;
        matrix[11] -= matrix[10] * distance;
    }

    public final void strafeRight(float distance) {
        // Uses column 0, the local side axis, in place of the forward column that moveForward
        // uses.
        matrix[3] += matrix[0] * distance;
        matrix[11] += matrix[8] * distance;
    }

    public final void strafeLeft(float distance) {
        matrix[3] -= matrix[0] * distance;
        matrix[11] -= matrix[8] * distance;
    }

    public final void setMotion(float v, float g, float f) {
        verticalSpeed = v;
        gravity = g;
        forwardSpeed = f;
    }

    public final void updateJump() {
        // Height is moved before the speed is reduced, so the first step after setMotion rises by
        // the full starting speed.
        matrix[7] += verticalSpeed;
        verticalSpeed -= gravity;
        // Landing counts once height is at or below 0.1 rather than exactly 0, and every landing
        // path below then clamps height to 0 and sets jumpDone.
        if (matrix[7] > 0.1F) {
            return;
        }
        if (state == 35 || state == 39) {
            // A first landing in state 35 or 39 turns into a bounce: the state becomes 39, its
            // animation restarts from the range's first frame and phaseTimer is set to 5.
            if (jumpPhase == 0) {
                jumpPhase = 1;
                matrix[7] = 0;

                state = 39;
                phaseTimer = 5;
                frame = GameData.frameRanges[kind][state][0];
                // Trace with speed 2.5 and gravity 1.8: heights 2.5, 3.2, 2.1, then -0.8, so the
                // fourth call lands; jumpPhase is 1 by then, so the else branch ends the bounce.
                setMotion(2.5F, 1.8F, forwardSpeed);
                jumpDone = true;
                return;
            } else {
                // Second landing: speeds and jumpPhase go back to 0, so a new jump in state 35 or
                // 39 can bounce again.
                matrix[7] = 0;
                verticalSpeed = 0;
                gravity = 0;
                jumpPhase = 0;
                jumpDone = true;
                return;
            }
        } else {

            // Any other state lands once with no bounce.
            matrix[7] = 0;
            verticalSpeed = 0;
            gravity = 0;
            jumpPhase = 0;
            jumpDone = true;
            return;
        }
    }

    public final void applyStepOffset() {
        // The step length comes from GameData.scaleTable for the current kind and state, so it
        // changes each time the state changes.
        matrix[3] += matrix[2] * GameData.scaleTable[kind][state];
        matrix[11] += matrix[10] * GameData.scaleTable[kind][state];
    }

    // Marks every slot of the input buffer as empty (-1).
    public static void fillEmpty(byte[] inputBuffer) {
        for (int i = 0; i < inputBuffer.length; i++) {
            inputBuffer[i] = -1;
        }
    }

    /**
     * Gap limit passed to isWithin for chaining the attack keys; maxBufferWindow below gates the
     * double tap of the 0x0010 and 0x0040 directions.
     */
    public int maxInputWindow = 1000;
    public int pendingAction;
    public int lastInput = 0;
    public int currentTime;
    public int previousTime;
    public int queueIndex = 0;
    /**
     * -1 means nothing is queued; handleInput queues action 5 only while this is -1.
     */
    public int queuedAction = -1;
    public int actionTimer = 0;

    public int maxBufferWindow = 1000;

    public final boolean isWithin(int window) {
        // Compares the gap between the last two recordTime values, strictly: with previousTime
        // 4500 and currentTime 5400 the gap 900 passes a 1000 window, while a gap of exactly 1000
        // fails. Before any recordTime both times are 0, so every window passes.
        if (currentTime - previousTime < window) {
            return true;
        }
        return false;
    }

    public final void recordTime(int currentTime) {
        // The old current time must move to previousTime before it is overwritten, or the gap
        // isWithin measures would always be 0.
        previousTime = this.currentTime;
        this.currentTime = currentTime;
    }

    public final void queueAction(int action) {
        queuedAction = action;
        // Every queued action starts with a timer of 2, whatever the action code.
        actionTimer = 2;
    }

    public final void returnToIdle() {
        // While either of these direction keys is held the fighter keeps its state; otherwise only
        // state 19 drops back to 20, with its animation restarted.
        if (isKeyHeld(0x0010) || isKeyHeld(0x0040)) {
            return;
        }
        if (state == 19) {
            state = 20;
            frame = GameData.frameRanges[kind][state][0];
        }
    }

    /**
     * updateJump sets this on every landing path and never clears it.
     */
    public boolean jumpDone;

    public final void enterCrouch() {
        // States 24, 25 and 39 go to 24; every other state goes to 25, and the frame restarts at
        // the new state's range start.
        if (state == 24 || state == 25 || state == 39) {
            state = 24;
            frame = GameData.frameRanges[kind][state][0];
        } else {
            state = 25;
            frame = GameData.frameRanges[kind][state][0];
        }
    }

    public final void handleInput(byte[] inputBuffer) {
        // Three input modes: fight keys when neither menu nor status screen is open, a small
        // status screen handler, and the menu tree driven by menuPhase, subMenu and stepIndex.
        if (!game.menuOpen) {
            if (!game.statusOpen) {
                if (isKeyPressed(0x0020)) {
                    // In states 19 and 20 the key only starts a new sequence at slot 0; elsewhere
                    // it may extend a running chain, queue an action or wipe the buffer.
                    if (state == 19 || state == 20) {
                    } else {
                        // Chain rule: each further press appends another 5 only if the slots so
                        // far are all 5, the next one is -1 and the last two recorded times are
                        // within maxInputWindow, giving at most 5,5,5.
                        if (inputBuffer[0] == 5 && inputBuffer[1] == -1 && isWithin(maxInputWindow)) {
                            inputBuffer[1] = 5;
                            return;
                        } else if (inputBuffer[0] == 5 && inputBuffer[1] == 5 && inputBuffer[2] == -1 && isWithin(maxInputWindow)) {
                            inputBuffer[2] = 5;
                            return;
                        } else {
                            // With no chain to extend, 5 is queued only when the inspected queue
                            // slot is free, the buffer's first two slots are not 5 and nothing is
                            // already queued; otherwise the buffer is wiped.
                            if (inputQueue[queueIndex + 1] == -1 && inputBuffer[0] != 5 && inputBuffer[1] != 5 && queuedAction == -1) {
                                queueAction(5);
                                return;
                            } else {
                                fillEmpty(inputBuffer);
                                return;
                            }
                        }
                    }
                    // Only slot 0 is written, so the other slots keep whatever they held.
                    inputBuffer[0] = 5;
                    return;

                }
                if (isKeyPressed(0x0080)) {
                    if (state == 19 || state == 20) {
                    } else {
                        // Code 7 can follow a single 5 only, as the second slot.
                        if (inputBuffer[0] == 5 && inputBuffer[1] == -1 && isWithin(maxInputWindow)) {
                            inputBuffer[1] = 7;
                            return;
                        } else if (inputQueue[queueIndex + 1] == -1) {
                            queueAction(7);
                            return;
                        } else {
                            fillEmpty(inputBuffer);
                            return;
                        }
                    }

                    inputBuffer[0] = 7;
                    return;

                }
                if (isKeyPressed(0x0200)) {
                    if (state == 19 || state == 20) {
                    } else {
                        // Code 9 ends a run of one, two or three 5s, so the buffer needs at least
                        // four slots; a run of 5,5,5 becomes 5,5,5,9.
                        if (inputBuffer[0] == 5 && inputBuffer[1] == -1 && isWithin(maxInputWindow)) {
                            inputBuffer[1] = 9;
                            return;
                        } else if (inputBuffer[0] == 5 && inputBuffer[1] == 5 && inputBuffer[2] == -1 && isWithin(maxInputWindow)) {
                            inputBuffer[2] = 9;
                            return;
                        } else if (inputBuffer[0] == 5 && inputBuffer[1] == 5 && inputBuffer[2] == 5 && inputBuffer[3] == -1 && isWithin(maxInputWindow)) {
                            inputBuffer[3] = 9;
                            return;
                        } else if (inputQueue[queueIndex + 1] == -1) {
                            queueAction(9);
                            return;
                        } else {
                            fillEmpty(inputBuffer);
                            return;
                        }
                    }
                    inputBuffer[0] = 9;
                    return;

                }
                if (isKeyPressed(0x0002)) {
                    if (state == 19 || state == 20) {
                    } else {
                        if (inputQueue[queueIndex + 1] == -1) {
                            queueAction(1);
                            return;
                        } else {
                            fillEmpty(inputBuffer);
                            return;
                        }
                    }

                    inputBuffer[0] = 1;
                    return;

                }
                if (isKeyPressed(0x0008)) {
                    // Outside states 19 and 20 this key always wipes the buffer; in them it starts
                    // with code 3.
                    if (state == 19 || state == 20) {
                    } else {
                        if (state == 19 || state == 20) {
                        } else {
                            fillEmpty(inputBuffer);
                            return;
                        }

                        inputBuffer[0] = 2;
                        return;
                    }

                    inputBuffer[0] = 3;
                    return;

                }

                if (isKeyPressed(0x0004)) {
                    if (state == 19 || state == 20) {
                    } else {
                        fillEmpty(inputBuffer);
                        return;
                    }

                    inputBuffer[0] = 2;
                    return;

                }
                if (isKeyPressed(0x0100)) {
                    if (state == 19 || state == 20) {
                    } else {
                        fillEmpty(inputBuffer);
                        return;
                    }

                    inputBuffer[0] = 8;
                    return;

                }
                if (isKeyPressed(0x0010)) {
                    // Pressing 0x0010 starts 4 on an empty buffer in state 20, replaces a 6 in
                    // states 18 to 20, or makes a double tap.
                    if (inputBuffer[0] == -1 && state == 20) {
                        inputBuffer[0] = 4;
                        return;
                    } else if (inputBuffer[0] == 6 && (state == 20 || state == 18 || state == 19)) {
                        inputBuffer[0] = 4;
                        return;
                    } else if (inputBuffer[0] == 4 && inputBuffer[1] == -1 && (state == 20 || state == 19) && isWithin(maxBufferWindow)) {
                        inputBuffer[1] = 4;
                        return;
                    } else {
                        fillEmpty(inputBuffer);
                        return;
                    }
                }
                if (isKeyPressed(0x0040)) {
                    if (inputBuffer[0] == -1 && state == 20) {
                        inputBuffer[0] = 6;
                        return;
                    } else if (inputBuffer[0] == 4 && (state == 20 || state == 18 || state == 19)) {
                        inputBuffer[0] = 6;
                        return;
                    } else if (inputBuffer[0] == 6 && inputBuffer[1] == -1 && (state == 20 || state == 19) && isWithin(maxBufferWindow)) {
                        inputBuffer[1] = 6;
                        return;
                    } else {
                        fillEmpty(inputBuffer);
                        return;
                    }
                }
                // A held direction in state 20 restarts the buffer with that direction alone;
                // 0x0040 is only checked when 0x0010 is not held.
                if (isKeyHeld(0x0010)) {
                    if (state == 20) {
                        fillEmpty(inputBuffer);
                        inputBuffer[0] = 4;
                        return;
                    }
                } else if (isKeyHeld(0x0040)) {
                    if (state == 20) {
                        fillEmpty(inputBuffer);
                        inputBuffer[0] = 6;
                        return;
                    }
                }
                // The soft keys and 0 are read unless a held direction restarted the buffer above.
                if (isKeyPressed(1 << 10)) {
                    // Opening the menu sets menuPhase 0, so the step list handles the next keys
                    // rather than a submenu.
                    if (game.state == 2 || game.state == 26) {
                        if (!game.menuOpen) {
                            game.menuOpen = true;
                            game.needsRedraw = true;
                            game.subState = 4;
                            game.menuPhase = 0;
                            return;
                        }
                    }
                } else if (isKeyPressed(1 << 11)) {
                    if (game.state == 2 || game.state == 26) {
                        // statusOpen is set first, and when flags[1] is not 1 closeMenu is called
                        // straight after.
                        game.statusOpen = true;

                        if (game.flags[1] != 1) {
                            game.closeMenu();
                            return;
                        }

                    }
                } else if (isKeyPressed(0x0001)) {
                    if (game.mainMode == 0) {
                        if (!game.busy) {
                            game.openMenu(1);
                        }
                    }
                }

            } else {
                // Status screen: 1 << 11 closes it, and either direction key flips blinkPhase.
                if (isKeyPressed(1 << 11)) {
                    game.statusOpen = false;
                    return;
                }
                if (isKeyPressed(0x0010) || isKeyPressed(0x0040)) {
                    // Masking with 1 keeps the value 0 or 1: 0 goes to 1 and 1 goes back to 0.
                    game.blinkPhase = (game.blinkPhase + 1) & 0x01;
                    return;
                }
            }
        } else {
            // menuPhase 1 edits musicFlags[0]; the player is started or stopped only on confirm.
            if (game.menuPhase == 1) {
                if (isKeyPressed(0x0020) || isKeyPressed(1 << 10)) {

                    {

                        // Flag 1 starts the current tune only when no player exists, then resumes;
                        // flag 0 closes and drops the player.
                        if (game.musicFlags[0] == 1) {

                            if (MidiPlayer.currentPlayer == null) {

                                // A failure to start playback is swallowed, so the menu still
                                // closes and resumeMusic still runs.
                                try {
                                    game.music.playMusic(MidiPlayer.midiFiles[game.music.index], game.musicVolume);
                                } catch (Exception e) {
                                }

                            }
                            MidiPlayer.resumeMusic();
                        } else {
                            if (game.musicFlags[0] == 0) {
                                if (MidiPlayer.currentPlayer != null) {
                                    MidiPlayer.currentPlayer.close();
                                    MidiPlayer.currentPlayer = null;
                                }
                            }
                        }

                    }


                    game.menuPhase = 0;
                    return;
                }
                // Any of these four keys flips both the stored flag and musicMuted, which always
                // hold opposite values.
                if (isKeyPressed(0x0004) || isKeyPressed(0x0010) || isKeyPressed(0x0040) || isKeyPressed(0x0100)) {
                    if (game.musicFlags[0] == 1) {
                        game.musicFlags[0] = 0;
                        game.musicMuted = true;
                    } else {
                        game.musicFlags[0] = 1;
                        game.musicMuted = false;
                    }
                    return;
                }
                // Backing out leaves a flipped flag stored without starting or stopping the
                // player.
                if (isKeyPressed(1 << 11)) {
                    game.menuPhase = 0;
                    return;
                }

            } else {
                if (game.menuPhase == 2) {
                    // Main list of six entries, cursor 0 to 5 wrapping at both ends.
                    if (game.subMenu == 0) {
                        if (isKeyPressed(0x0004)) {
                            game.mainCursor--;
                            if (game.mainCursor < 0) {
                                game.mainCursor = 5;
                                return;
                            }
                        } else if (isKeyPressed(0x0100)) {
                            game.mainCursor++;
                            if (game.mainCursor > 5) {
                                game.mainCursor = 0;
                                return;
                            }
                        } else if (isKeyPressed(0x0020) || isKeyPressed(1 << 10)) {
                            // Cursor 0 to 5 maps to subMenu 1 to 6, one branch below for each.
                            game.subMenu = game.mainCursor + 1;
                            return;
                        } else if (isKeyPressed(1 << 11)) {
                            game.stepIndex = 0;
                            game.menuPhase = 0;
                            return;
                        }
                    } else if (game.subMenu == 1) {
                        // Cursor lists wrap: with LEVEL_COUNT 4, a cursor of 0 moved back becomes
                        // 3, and 3 moved on becomes 0. The checks assume the cursor was already in
                        // range.
                        if (isKeyPressed(0x0010)) {
                            game.levelCursor--;


                            if (game.levelCursor == -1) {
                                game.levelCursor = GameState.LEVEL_COUNT - 1;
                                return;
                            }
                        } else if (isKeyPressed(0x0040)) {
                            game.levelCursor++;
                            if (game.levelCursor == GameState.LEVEL_COUNT) {
                                game.levelCursor = 0;
                                return;
                            }
                        } else if (isKeyPressed(1 << 11)) {
                            game.subMenu = 0;
                            game.refreshMenu();
                            return;
                        }

                    } else if (game.subMenu == 2) {
                        // Difficulty has two values, so each press alternates between 0 and 1.
                        if (isKeyPressed(0x0010)) {
                            game.difficultyCursor--;


                            if (game.difficultyCursor == -1) {
                                game.difficultyCursor = 1;
                                return;
                            }
                        } else if (isKeyPressed(0x0040)) {
                            game.difficultyCursor++;
                            if (game.difficultyCursor == 2) {
                                game.difficultyCursor = 0;
                                return;
                            }
                        } else if (isKeyPressed(1 << 11)) {
                            game.subMenu = 0;
                            game.refreshMenu();
                            return;
                        }

                    } else if (game.subMenu == 3) {
                        if (isKeyPressed(0x0010)) {
                            game.stageCursor--;


                            if (game.stageCursor == -1) {
                                game.stageCursor = GameState.STAGE_COUNT - 1;
                                return;
                            }
                        } else if (isKeyPressed(0x0040)) {
                            game.stageCursor++;
                            if (game.stageCursor == GameState.STAGE_COUNT) {
                                game.stageCursor = 0;
                                return;
                            }
                        } else if (isKeyPressed(1 << 11)) {
                            game.subMenu = 0;
                            game.refreshMenu();
                            return;
                        }


                    } else if (game.subMenu == 4) {
                        // Cursor moves here do not return, so the back key is still checked in the
                        // same call.
                        if (isKeyPressed(0x0010)) {
                            game.tableCursor--;


                            if (game.tableCursor == -1) {
                                game.tableCursor = GameState.TABLE_COUNT - 1;
                            }
                        } else if (isKeyPressed(0x0040)) {
                            game.tableCursor++;
                            if (game.tableCursor == GameState.TABLE_COUNT) {
                                game.tableCursor = 0;
                            }
                        }
                        // Unlike the other lists, leaving this one does not call refreshMenu.
                        if (isKeyPressed(1 << 11)) {
                            game.subMenu = 0;
                            return;
                        }
                    } else if (game.subMenu == 5) {
                        if (isKeyPressed(1 << 11)) {
                            game.subMenu = 0;
                            return;
                        }
                    } else if (game.subMenu == 6) {
                        if (isKeyPressed(0x0010)) {
                            game.itemCursor--;
                            if (game.itemCursor == -1) {
                                game.itemCursor = GameState.ITEM_COUNT - 1;
                                return;
                            }
                        } else if (isKeyPressed(0x0040)) {
                            game.itemCursor++;
                            if (game.itemCursor == GameState.ITEM_COUNT) {
                                game.itemCursor = 0;
                                return;
                            }
                        } else if (isKeyPressed(1 << 11)) {
                            game.subMenu = 0;
                            game.refreshMenu();
                            return;
                        }

                    }
                } else if (isKeyPressed(0x0020) || isKeyPressed(1 << 10)) {
                    // stepIndex 0 to 3 picks what confirm does: close the menu, open the music
                    // setting, open the main list, or the two-step action below.
                    if (game.stepIndex == 1) {
                        game.menuPhase = 1;
                        return;
                    }
                    if (game.stepIndex == 2) {
                        game.menuPhase = 2;

                        return;
                    }
                    if (game.stepIndex == 0) {
                        game.menuOpen = false;
                        game.stepIndex = 0;
                        return;
                    }
                    // Step 3 needs two confirms: the first only sets confirmPending. The second
                    // pauses music if the game has a player, switches to mode 1 and resets main mode,
                    // pause and load flags before closing the menu.
                    if (game.stepIndex == 3) {
                        // busy is cleared on every confirm of step 3, including the first one that
                        // only arms confirmPending.
                        game.busy = false;
                        if (!game.confirmPending) {
                            game.confirmPending = true;
                            return;
                        }

                        if (game.music != null) {
                            MidiPlayer.pauseMusic();
                        }
                        game.confirmPending = false;

                        game.setState(1);
                        game.resultCode = 0;
                        if (game.mainMode == 1 || game.mainMode == 0) {
                            if (game.view != null) {
                                game.view.refresh();
                            }
                        } else if (game.activePanel != null) {
                            game.activePanel.hide();
                        }
                        game.mainMode = 0;
                        game.paused = false;
                        game.loaded = false;
                        game.menuOpen = false;
                        game.stepIndex = 0;
                        return;
                    }

                } else if (isKeyPressed(0x0080) || isKeyPressed(0x0200)) {
                    // These keys are swallowed so nothing else reacts to them while the step list
                    // is shown.
                    return;
                } else if (isKeyPressed(0x0002) || isKeyPressed(0x0008)) {
                    return;
                } else if (isKeyPressed(0x0004)) {
                    // Steps wrap over 0 to 3; moving does not clear confirmPending, so returning
                    // to step 3 keeps it armed.
                    if (game.stepIndex > 0) {
                        game.stepIndex--;
                        return;
                    }
                    game.stepIndex = 3;
                    return;

                } else if (isKeyPressed(0x0100)) {
                    if (game.stepIndex < 3) {
                        game.stepIndex++;
                        return;
                    }
                    game.stepIndex = 0;
                    return;

                } else if (isKeyPressed(0x0010)) {
                    return;
                } else if (isKeyPressed(0x0040)) {
                    return;
                } else if (isKeyHeld(0x0010)) {
                    return;
                } else if (isKeyHeld(0x0040)) {
                    return;
                } else if (isKeyPressed(1 << 10)) {
                    return;
                } else if (isKeyPressed(1 << 11)) {
                    // Back first disarms a pending confirm and closes the menu only on a second
                    // press.
                    if (game.confirmPending) {
                        game.confirmPending = false;
                        return;
                    } else {
                        game.menuOpen = false;
                        game.stepIndex = 0;
                        return;
                    }
                }
            }

        }
    }

    /**
     * 0 until the first landing of a bouncing jump, 1 during the bounce that follows.
     */
    public int jumpPhase = 0;
    /**
     * Set to 5 when the bounce starts.
     */
    public int phaseTimer = 0;

    /** Sets the recover timer of a recoil; SkinnedActor takes it from GameData.levelTable. */
    public void loadCount(int kind, int level) {
    }

    /** Reached when health fell below 0 at a state's end: the fighter starts over, standing. */
    public void startGame() {
        // State 20 is the starting state, and frame jumps to the first frame of its range for this
        // kind, so the animation restarts rather than continuing from the old state's frame.
        health = 0;
        state = 20;
        frame = GameData.frameRanges[kind][state][0];
    }
}
