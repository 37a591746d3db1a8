/*
 * Runs a game's per-frame logic as a state machine keyed by screenState, covering logo splash,
 * script execution, menus, scrollable text, paged dialog, list and grid pickers, a point map and a
 * timed battle. updateScreen is the single entry each frame: it picks a branch, reads the key
 * pressed this frame from keyCode (or the held key from scrollX), and always clears keyCode at the
 * end so a press acts only once. Screens are entered with pushState and left with popState, and
 * pickers hand their answer back by calling push(selection) just before popState. The flags array
 * is a register file shared with the script: dialog layout, pickers and battle all read and write
 * fixed slots in it. Battle screens call updateIntro once per frame, after update and
 * updateBattle, and it advances its own phase counters.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A FullCanvas, so the code reads the soft keys directly as key codes -6 (left) and -7 (right),
 * next to fire (-5) and the directions -1 to -4.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // char array file buffer
    private char[] scriptData;

    private int[] callFrames = new int[80];

    private int pc;

    private int frameTick;

    private int cursorRow;

    /**
     * Starts at 0, the logo splash. Each value selects one case of the switch in updateScreen.
     */
    private int screenState = 0;

    /**
     * Slots used here: 1 countdown for states 7 and 8, 3/4/5 dialog base, offset and end, 6 and 7
     * letter and digit from '%' and '#', 10 list size, 11 width step, 13 timer index, 18 battle
     * level, 28 initial grid cell, 32 number printed by '@', 37/38 map group sizes, 41 attack
     * limit, 47 current map point, 48 panel toggle, 51 effect set choice, 55 map frame count.
     */
    private int[] flags = new int[68];

    // countdown lengths for the timed word list
    private final int[] thresholds = {50, 100, 150, 200};

    /**
     * Frames left in the state 10 list. When it reaches 0 the current selection is returned as if
     * confirmed.
     */
    private int hitProgress;

    public static final int[] manipulations;

    private int[] history = new int[10];

    private int cursor = 0;

    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private final int[] blinkSteps = new int[] { 4, 4, 4, 4 };

    /**
     * Moves in steps of 3 in state 3. Going up from 0 it passes 3, 6, ..., 21 and stops at 24 (the
     * first value not below 22). Going down from 24 it stops at -3 (the first value below 0).
     */
    private int panelOffset;

    /**
     * Total number of lines in the state 5 and 6 text. The scroll position counter is kept within
     * 0 to lastResult - visibleLines.
     */
    public int lastResult = 0;

    public int visibleLines;

    /**
     * Top visible line while scrolling in states 5 and 6. For example, with lastResult 20 and
     * visibleLines 8 it ranges from 0 to 12.
     */
    public int counter = 0;

    /**
     * Frames counted after the scroll key is released. Scrolling coasts while this is 1 or 2.
     */
    private int keyState;

    /**
     * Last scroll direction: -1 up, -2 down, 0 when the coast has ended.
     */
    private int lastDirection;

    /**
     * Set to false only by main menu option 5.
     */
    private boolean running;
    /**
     * Cleared at the start of every frame and set again by states 3, 9, 10, 11, 12 and 20.
     */
    private boolean paused;

    /**
     * One cursor shared by every menu and picker. Its meaning depends on screenState, and it is
     * the value pushed as a picker's result.
     */
    private int selection;

    private byte[][] tileData;

    private int blockLevel;

    /**
     * In state 13, while this is 0, the right soft key goes to state 2 and starts track 0. Once it
     * is non-zero the key pops back instead.
     */
    private int hitZone;

    private final int barMaxWidth;

    /**
     * Wraps from 255 to 0 in state 2. Keys are read only when it is above 1, so two frames after
     * each wrap ignore input.
     */
    private int animStep;

    private int streak;
    private int endTimer;
    /**
     * Frame count inside the current battle phase. It grows once per call, and twice per call in
     * phase 1.
     */
    private int phaseTick;
    /**
     * Counts each entry into battle phase 4 and is compared with flags[41] when that phase ends.
     */
    private long attackCount;
    /**
     * Lost one at a time on an undodged hit in phase 2. Reaching 0 moves the battle to phase 3.
     */
    private int lives;
    private int remaining;

    /**
     * Indexed by flags[18]. The value times 4 is how long phase 1 runs before it can time out into
     * phase 2.
     */
    private final int[] charWidths;

    /**
     * The value 3 silences the hit and dodge tracks. It is set to 2 when the attack limit in
     * flags[41] is reached.
     */
    private int endingType;
    /**
     * 0 opening, 1 waiting, 2 the 20-step sequence that may cost a life, 3 finished (no case, so
     * only phaseTick moves), 4 the 16-step sequence counted in attackCount.
     */
    private int battlePhase;
    private int streakBonus;
    /**
     * Checked in phase 1: below 2 allows the timeout into phase 2, above 10 together with bossFlag
     * starts phase 4. It is zeroed when lives run out.
     */
    private int chargeLevel;

    private int actionStep;
    private int finishStep;

    /**
     * Cleared at phase 2 step 2 and read only at step 17. Only a true value present at step 17
     * counts as a dodge.
     */
    private boolean dodged;
    /**
     * Set by the phase 1 roll and at the start of phase 2. Together with chargeLevel above 10 it
     * leads to phase 4.
     */
    private boolean bossFlag;
    /**
     * Makes phase 1 roll bossFlag once. It is rearmed after a dodge and after phase 4.
     */
    private boolean rollPending;

    /**
     * When flags[51] is non-zero, the effect passed to queueEffectWide is taken from here at
     * eventIndex.
     */
    private final int[] eventIds;

    /**
     * Rows 2 (when flags[51] is set) and 1 (otherwise) supply the effects for the two extra pieces
     * queued in phase 4.
     */
    private final int[][] attackDamage;

    /**
     * Chosen once per battle as nextRandomByte() % 6, so 0 to 5, and reused for every later effect
     * in that battle.
     */
    private int eventIndex;

    private int barFillB;

    /**
     * Per-entry length in the state 10 list, compared with (level + 1) * 9 * flags[11] to cap
     * enemyLevels.
     */
    private int[] charLengths;

    /**
     * Per-entry step in the state 10 list. It is reset to 0 when the cursor leaves the entry or
     * the entry is confirmed.
     */
    private int[] enemyLevels;

    /**
     * Guards the one-time load in states 10, 12 and 20. None of these states sets it back to
     * false.
     */
    private boolean listLoaded;

    private boolean soundOn;

    /**
     * Frames the current logo has been shown. It is reset to 0 only when an image loads.
     */
    private int imageTimer;

    private Image background;

    /**
     * Chooses the logo resource "/l" + bgVariant + ".png". For example, 1 gives "/l1.png".
     */
    private int bgVariant;

    /**
     * State 10 swallows keys until this reaches 10. That state never resets it.
     */
    private int fadeTicks;

    /**
     * Two groups of map points: row 0 holds flags[37] entries and row 1 holds flags[38] entries,
     * filled from scriptData in state 20.
     */
    private int[][] pathPoints;

    /**
     * The state 20 map sets flags[47] on its first frame and reads keys only after 10 frames.
     */
    private int mapTicks;

    /**
     * Row 1 holds battle effect handles: [0] the resting effect, [1] the phase 2 effect, and [2]
     * to [4] the three phase 4 pieces. Each handle is the spriteCount right after its
     * queueEffectWide call.
     */
    private int[][] animFrames;

    /**
     * Page of the state 17 screen, 0 to 2.
     */
    private int animIndex;
    private int spriteCount;

    /**
     * spriteX through active are parallel arrays indexed by sprite slot. The '#' markup reads them
     * at the unit's slot spriteTable[unit][2].
     */
    private int[] spriteX;
    private int[] spriteY;
    private int[] paletteIndex;
    private int[] anchorX;
    private int[] anchorY;
    private int[] frames;
    private boolean[] active;

    // char buffer controlers
    public char[][] dialogLines;

    // highlights: row, column, colour
    private int[][] highlights;

    /**
     * When true, the next state 9 frame lays out a new page.
     */
    private boolean refreshText;
    /**
     * Counts frames after a page is laid out, up to 200. A fire press before lineDone jumps it
     * straight to 200.
     */
    private int frameCounter;

    /**
     * Cleared by each page layout. While false, an advance key only sets frameCounter, and once
     * true the next page is shown.
     */
    private boolean lineDone;
    private boolean confirmed;

    /**
     * Music track replayed when leaving the in-game menu and when sound is switched on in state
     * 13. A negative value skips the resume replay.
     */
    private int checkpoint;
    private boolean loadDone;

    /**
     * Compared with key codes as the key being held, and 0 means nothing is held. States 5, 6 and
     * 9 use it for repeat actions, while keyCode holds this frame's new press.
     */
    public int scrollX;
    public int keyCode;
    /**
     * Grows by one each frame while non-negative. State 9 treats more than 6 frames with an
     * advance key held as a fresh press.
     */
    public int cursorCol;

    /**
     * In state 21 it drops by 1 per frame, or by 5 with up held, while above 25.
     */
    private int transitionTicks;

    /**
     * Per unit: [0] selects how '#' rebuilds the sprite (0 frame builders, 1 glyph run) and [2] is
     * the unit's sprite slot.
     */
    private int[][] spriteTable;
    private int[][] unitStats;

    /**
     * Maps the letter index in flags[6] to a unit number for '#'.
     */
    private final int[] keyMap;

    /**
     * Advances the battle phase machine once per frame in state 11. Phases 2 and 4 are
     * frame-scripted by actionStep and finishStep, so effects are queued and released on fixed
     * steps. Every effect queued is recorded in animFrames[1] so a later step can release it.
     */
    private void updateIntro(){
        switch (battlePhase) {
            case 0:
                barFillB = 0;

                // On the first opening frame, queue the resting effect. With flags[51] set, a
                // random variant 0 to 5 is picked and kept in eventIndex for the whole battle.
                if (phaseTick == 0) {
                    if (flags[51] != 0) {
                        eventIndex = nextRandomByte() % 6;

                        queueEffectWide(123, eventIds[eventIndex], 245, 37, 107, 37, 20);
                        animFrames[1][0] = spriteCount;
                    } else {

                        queueEffectWide(120, 48, 250, 37, 102, 37, 20);
                        animFrames[1][0] = spriteCount;

                    }
                }

                // The opening lasts 40 calls. phaseTick is set to 0, and the increment at the end
                // of the method makes it 1, so phase 1's first call runs rollRandomBCD.
                if (phaseTick == 40) {
                    battlePhase = 1;
                    phaseTick = 0;
                }

                break;
            case 1:
                updateBars();

                // No lives or rolls are checked once remaining is 0, and the battle goes straight
                // to phase 3.
                if (remaining == 0) {
                    battlePhase = 3;
                    break;
                }

                if (rollPending) {
                    // first update after an attack: roll whether the enemy attacks next
                    if (flags[18] == 0 && nextRandomByte() < 10) {
                        bossFlag = true;
                    }
                    if (flags[18] == 1 && nextRandomByte() < 60) {
                        bossFlag = true;
                    }
                    if (flags[18] == 2 && nextRandomByte() < 120) {
                        bossFlag = true;
                    }
                    if (flags[18] == 3) {
                        bossFlag = true;
                    }

                    // Clearing this limits the roll to one per turn, until a dodge or the end of
                    // phase 4 rearms it.
                    rollPending = false;
                }

                // phaseTick is 1 only on the first phase 1 call after phase 0 or phase 2 ends,
                // since both leave it at 0 before the end-of-method increment.
                if (phaseTick == 1) {
                    rollRandomBCD();
                }

                // With this increment and the one at the end, phase 1 moves 2 ticks per call. A
                // charWidths value of 10 gives 40 ticks, about 20 calls.
                phaseTick++;

                // The timeout is checked before the phase 4 test, and applies only while
                // chargeLevel is below 2. With chargeLevel from 2 to 10 neither test passes and
                // the phase keeps waiting.
                if (phaseTick >= charWidths[flags[18]] << 2 && chargeLevel < 2) {
                    battlePhase = 2;
                    break;
                }

                if (bossFlag && chargeLevel > 10) {
                    battlePhase = 4;

                    attackCount += 1;

                    break;
                }

                break;
            case 2:

                // Step 0 sets bossFlag, so unless a dodge clears it later, phase 1 moves to phase
                // 4 as soon as chargeLevel exceeds 10.
                if (actionStep == 0) {
                    bossFlag = true;
                    drawChainFrom(animFrames[1][0], 10, 74, 0);
                }

                if (actionStep == 2) {
                    dodged = false;
                }

                if (actionStep == 10) {
                    // Step 10 releases the resting effect and queues the phase 2 effect into slot
                    // [1][1].
                    releaseSlot(animFrames[1][0]);

                    if (flags[51] != 0) {

                        queueEffectWide(125, eventIds[eventIndex], 176, 31, -119, 31, 4);

                        animFrames[1][1] = spriteCount;
                    } else {

                        queueEffectWide(122, 48, 176, 47, -120, 47, 4);

                        animFrames[1][1] = spriteCount;
                    }

                }

                if (actionStep == 13) {
                    confirmed = true;
                }

                // Step 15 swaps back: it releases [1][1] and queues a new resting effect into
                // [1][0], so phase 1 again has one to release.
                if (actionStep == 15) {
                    releaseSlot(animFrames[1][1]);

                    if (flags[51] != 0) {

                        queueEffectWide(123, eventIds[eventIndex], 176, 26, 107, 37, 4);

                        animFrames[1][0] = spriteCount;
                    } else {

                        queueEffectWide(120, 48, 176, 26, 102, 37, 4);

                        animFrames[1][0] = spriteCount;
                    }
                }

                // Every step from 16 onward, while flags[53] is non-zero, writes 3 into flags[12].
                if (actionStep > 15 && flags[53] != 0) {
                    flags[12] = 3;
                }

                // The hit is resolved only at step 17. A miss of the dodge costs a life and clears
                // streak and streakBonus, and track 8 (hit) or 7 (dodge) plays unless endingType
                // is 3.
                if (actionStep == 17) {
                    if (!dodged) {
                        if (endingType != 3) {
                            playMusic(8, 1);
                        }
                        startRain(4, (short) 10, (short) 100);

                        // the hit costs a life
                        lives--;
                        streak = 0;
                        streakBonus = 0;
                    } else {
                        if (endingType != 3) {
                            playMusic(7, 1);
                        }
                    }
                }

                actionStep++;

                // After 20 steps, no lives left ends the battle with track 9, which plays even
                // when endingType is 3. Otherwise only a dodge clears bossFlag and rearms the
                // roll, and after a hit bossFlag stays set from step 0.
                if (actionStep >= 20) {
                    if (lives == 0) {
                        playMusic(9, 1);
                        endTimer = 0;
                        chargeLevel = 0;
                        battlePhase = 3;
                    } else {
                        battlePhase = 1;
                        if (dodged) {
                            dodged = false;
                            bossFlag = false;
                            rollPending = true;
                        }
                    }
                    // Both are reset so the next phase 2 starts at step 0 and phase 1 sees
                    // phaseTick 1 on its first call.
                    actionStep = 0;
                    phaseTick = 0;
                }

                break;
            case 4:

                // Step 0 queues three pieces into [1][2] to [1][4]. The first uses the battle's
                // effect and the other two come from attackDamage row 2 or row 1.
                if (finishStep == 0) {

                    if (flags[51] != 0) {
                        queueEffectWide(124, eventIds[eventIndex], 105, 33, 75, 33, 6);
                        animFrames[1][2] = spriteCount;

                        queueEffectWide(124, attackDamage[2][0], 115, 33, 75, 33, 6);
                        animFrames[1][3] = spriteCount;

                        queueEffectWide(124, attackDamage[2][1], 125, 33, 75, 33, 6);
                        animFrames[1][4] = spriteCount;
                    } else {
                        queueEffectWide(121, 48, 76, 36, 46, 36, 6);
                        animFrames[1][2] = spriteCount;

                        queueEffectWide(121, attackDamage[1][0], 86, 36, 46, 36, 6);
                        animFrames[1][3] = spriteCount;

                        queueEffectWide(121, attackDamage[1][1], 96, 36, 46, 36, 6);
                        animFrames[1][4] = spriteCount;
                    }

                }

                if (finishStep == 1) {

                    // Step 1 releases the resting effect, so only the three pieces remain.
                    releaseSlot(animFrames[1][0]);

                }

                // Step 6 replaces the two trailing pieces and queues a new resting effect into
                // [1][0] alongside them.
                if (finishStep == 6) {
                    releaseSlot(animFrames[1][3]);
                    releaseSlot(animFrames[1][4]);

                    if (flags[51] != 0) {

                        queueEffectWide(123, eventIds[eventIndex], 75, 37, 107, 37, 6);
                        animFrames[1][0] = spriteCount;

                        queueEffectWide(123, attackDamage[2][0], 65, 37, 107, 37, 6);
                        animFrames[1][3] = spriteCount;

                        queueEffectWide(123, attackDamage[2][1], 55, 37, 107, 37, 6);
                        animFrames[1][4] = spriteCount;
                    } else {

                        queueEffectWide(120, 48, 46, 37, 102, 37, 6);
                        animFrames[1][0] = spriteCount;

                        queueEffectWide(120, attackDamage[1][0], 36, 37, 102, 37, 6);
                        animFrames[1][3] = spriteCount;

                        queueEffectWide(120, attackDamage[1][1], 26, 37, 102, 37, 6);
                        animFrames[1][4] = spriteCount;
                    }

                }
                // Step 7 releases the lead piece, and step 15 the trailing pair, leaving [1][0]
                // for phase 1.
                if (finishStep == 7) {

                    releaseSlot(animFrames[1][2]);

                }

                if (finishStep == 15) {

                    releaseSlot(animFrames[1][3]);
                    releaseSlot(animFrames[1][4]);

                }

                finishStep++;

                // After 16 steps, the roll is rearmed. A positive flags[41] is an entry limit:
                // with 3, the third finish ends the battle with endingType 2. Zero or less
                // disables the limit.
                if (finishStep > 15) {

                    finishStep = 0;

                    bossFlag = false;
                    rollPending = true;
                    if (flags[41] > 0 && attackCount >= (flags[41])) {

                        endingType = 2;

                        battlePhase = 3;
                        endTimer = 0;

                        break;
                    }
                    battlePhase = 1;

                }
                break;
            default:
                break;
        }
        // Runs in every phase, including 3 and unknown values.
        phaseTick++;
    }

    /**
     * Handles one frame for whichever screen screenState selects. keyCode is cleared at the end,
     * so menus see each press for one frame only.
     */
    private void updateScreen() {
        paused = false;

        // Counting stops once another part of the code sets this negative.
        if (cursorCol >= 0) {
            cursorCol++;
        }

        switch(screenState) {
            case 0:
                // cycle through the logo images, then leave the splash
                if (++imageTimer == 15) {
                    // Each logo shows for 15 frames. When the 15th frame comes with bgVariant
                    // already at 2, the splash ends instead of loading a new image.
                    if (bgVariant >= 2) {
                        background = null;
                        finishSplash();
                        break;
                    }
                    bgVariant++;
                    background = null;
                }
                if (background == null) {
                    // A failed load leaves background null and is retried every frame. imageTimer
                    // is not reset then, so after 15 frames the next variant is tried.
                    try {
                        background = Image.createImage("/l" + bgVariant + ".png");
                        imageTimer = 0;
                    } catch (Exception ex) {
                    }
                }
                break;
            case 1:
                // Key 5 resets the game and then zeroes flags 35 and 36, so these two stay 0
                // whatever resetGame leaves in them.
                execute();
                update();

                switch (keyCode) {
                    case Canvas.KEY_NUM5:
                        resetGame();
                        flags[35] = 0;
                        flags[36] = 0;
                        break;
                    default:
                        break;
                }

                break;
            case 2:
                // animStep ranges from 0 to 255.
                if (animStep < 0xff) {
                    animStep++;
                } else {
                    animStep = 0;
                }

                updateAnimation();
                if(animStep > 1) {
                    switch (keyCode) {
                        case -5: // fire
                        case -6: // left soft key
                            switch (selection) {
                                // Option 0 stops music, resets the stack state and sets
                                // screenState directly to 3 rather than calling pushState.
                                case 0:
                                    stopMusic();
                                    resetStackState();
                                    flags[14] = 0;
                                    screenState = 3;
                                    counter = 0;
                                    break;

                                // Option 1 does the same but sets flags[30] to 1 and calls
                                // truncateFrames(0) instead of clearing flags[14] and counter.
                                case 1:
                                    stopMusic();
                                    resetStackState();
                                    flags[30] = 1;
                                    screenState = 3;
                                    truncateFrames(0);
                                    break;
                                case 2:
                                    // Options 2 to 4 call pushState with 13, 6 and 5. Only the
                                    // state 13 screen gets selection reset, and the text screens
                                    // get counter reset.
                                    pushState(13);
                                    selection = 0;
                                    break;
                                case 3:
                                    pushState(6);
                                    counter = 0;
                                    break;
                                case 4:
                                    pushState(5);
                                    counter = 0;
                                    break;
                                case 5: // end game
                                    running = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4: // right
                        case 54:
                            // The six options wrap in both directions: 5 goes to 0 on right, and 0
                            // goes to 5 on left.
                            if (++selection > 5) {
                                selection = 0;
                            }
                            break;
                        case -3: // left
                        case 52:
                            if (--selection < 0) {
                                selection = 5;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                // Unlike state 1, this screen slides the panel and turns the soft keys into flag
                // writes.
                paused = true;
                execute();
                update();

                // flags[48] at 1 slides the panel toward 24, and any other value slides it below 0
                // (see panelOffset).
                if (flags[48] == 1) {
                    if (panelOffset < 22) {
                        panelOffset += 3;
                    }

                } else {
                    if (panelOffset >= 0) {
                        panelOffset -= 3;
                    }
                }

                // The soft keys only set flags 15 and 29 here, and the screen does not change.
                switch (keyCode) {
                    case -7: // right soft key
                        flags[15] = 1;
                        break;
                    case -6: // left soft key
                        flags[29] = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case -5: // fire
                    case -6: // left soft key
                        switch (selection) {
                            case 0:
                                // Resuming replays the checkpoint track once, only if sound is on,
                                // checkpoint is non-negative, loadDone is set and the restored
                                // screen is not the battle state 11.
                                popState();

                                if (soundOn && checkpoint >= 0 && loadDone && screenState != 11) {
                                    playMusic(checkpoint, 1);
                                    loadDone = false;
                                }
                                break;

                            case 1:
                                pushState(14);
                                selection = 0;
                                break;
                            case 2:
                                pushState(6);
                                counter = 0;
                                break;
                            case 3:
                                pushState(5);
                                counter = 0;
                                break;
                            case 4:
                                resetGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2: // down
                    case 56:
                        // The five entries wrap in both directions between 0 and 4.
                        if (++selection > 4) {
                            selection = 0;
                        }
                        break;
                    case -1: // up
                    case 50:
                        if (--selection < 0) {
                            selection = 4;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                // The held key is read rather than the press, so scrolling repeats on every frame
                // the key is down.
                switch (scrollX) {
                    case -7: // right soft key
                        // Returning sets the cursor back on the entry that opened this screen. On
                        // the main menu that is 3 for state 6 and 4 for state 5. The in-game menu
                        // lists these one place earlier, so the value is reduced by 1 there (3
                        // becomes 2).
                        selection = (screenState == 6) ? 3 : 4;
                        popState();

                        if (screenState == 4) {
                            selection--;
                        }

                        break;
                    case -2:
                    case 56:
                        lastDirection = -2;
                        if (counter < lastResult - visibleLines) {
                            counter++;
                        }
                        break;
                    case -1:
                    case 50:
                        lastDirection = -1;
                        if (counter > 0) {
                            counter--;
                        }
                        break;
                    default:
                        break;
                }

                // After release, the scroll moves two more lines in the last direction (keyState 1
                // and 2), and on the third frame it stops and clears the direction.
                if (scrollX == 0) {
                    if (lastDirection != 0) {

                        // keep scrolling for a few frames after the key is released
                        if (++keyState < 3) {
                            if (lastDirection == -1 && counter > 0) {
                                counter--;
                            }

                            if (lastDirection == -2 && counter < lastResult - visibleLines) {
                                counter++;
                            }
                        } else {
                            keyState = 0;
                            lastDirection = 0;
                        }
                    }
                }
                break;

            case 7:
                // States 7 and 8 are the same: flags[1] counts frames down, and at 0 the screen is
                // popped.
                if (flags[1] > 0) {
                    flags[1]--;
                } else {
                    popState();
                }
                update();
                break;
            case 8:
                if (flags[1] > 0) {
                    flags[1]--;
                } else {
                    popState();
                }
                update();
                break;

            case 9:
                paused = true;

                // lay out the next page of text
                if (refreshText) {
                    // A page is 3 rows of 11 cells (rows 0 to maxRows inclusive), read from
                    // scriptData at flags[3] + flags[4] and stopping at flags[5]. Afterwards
                    // flags[4] points at the first unread character.
                    frameCounter = 0;
                    lineDone = false;
                    final int charLimit = 11;
                    final int maxRows = 2;

                    // Index of the next free highlight entry on this page.
                    int index = 0;
                    char value;

                    // clear all highlights
                    for (int index2 = 0; index2 < highlights.length; index2++) {
                        highlights[index2][0] = -1;
                    }

                    // clear all chars
                    for (int subX = 0; subX < dialogLines.length; subX++) {
                        for (int subY = 0; subY < dialogLines[subX].length; subY++) {
                            dialogLines[subX][subY] = ' ';
                        }
                    }

                    // Any case that ends the page sets rowCounter past maxRows and charCounter
                    // past charLimit, so both loops stop after the current step.
                    for (int rowCounter = 0; rowCounter <= maxRows; rowCounter++) {
                        for (int charCounter = 0; charCounter < charLimit; charCounter++) {

                            value = scriptData[flags[3] + flags[4]];

                            // The offset moves past the markup character before it is handled, so
                            // a markup's argument sits at flags[3] + flags[4].
                            flags[4]++;

                            switch (value) {
                                case '@':
                                    String dialogLine;

                                    // The digits wrap onto the next row after 11 cells. The final
                                    // charCounter-- cancels the loop increment, so the next
                                    // character lands right after the digits. Digits that do not
                                    // fit in the page's cells left end the page, and the '@' is
                                    // read again on the next one.
                                    dialogLine = Integer.toString(Math.abs(flags[32]));

                                    // Cells left = (rows after this one + 1) * 11 - column. At row
                                    // 2, column 9, that is 2 cells, so "123" ends the page and the
                                    // '@' is read again.
                                    if ((maxRows - rowCounter + 1) * charLimit - charCounter < dialogLine.length()) {
                                        flags[4]--;
                                        rowCounter = maxRows + 1;
                                        charCounter = charLimit + 1;
                                        break;
                                    }

                                    for (int i = 0; i < dialogLine.length(); i++) {

                                        if (charCounter >= charLimit) {
                                            rowCounter++;
                                            charCounter = 0;
                                        }

                                        dialogLines[rowCounter][charCounter] = dialogLine.charAt(i);
                                        charCounter++;
                                    }

                                    charCounter--;

                                    break;
                                case '%':
                                    char old = (char) flags[6];
                                    // The next char picks the letter: lowercase 'a' to 'z' give 0
                                    // to 25, and other chars are counted from 'A' plus 26, so 'C'
                                    // gives 28. A change of letter resets the digit in flags[7] to
                                    // -1.
                                    if (scriptData[flags[3] + flags[4]] >= 97) {
                                        flags[6] = (scriptData[flags[3] + flags[4]] - 97);
                                    } else {
                                        flags[6] = (scriptData[flags[3] + flags[4]] - 65) + 26;
                                    }

                                    if (old != flags[6]) {
                                        flags[7] = -1;
                                    }

                                    flags[4]++;
                                    // Markup uses no cell, so the loop's increment is cancelled.
                                    charCounter--;

                                    break;
                                case '#':
                                    // The digit char '0' to '9' gives 0 to 9. The unit for the
                                    // current letter is then rebuilt with this digit.
                                    flags[7] = (scriptData[flags[3] + flags[4]] - 48);

                                    flags[4]++;
                                    charCounter--;

                                    // pick the actual character from key map
                                    int unit = keyMap[flags[6]];

                                    int slot = paletteIndex[spriteTable[unit][2]];
                                    // Slot values are read before removeSprite2(unit) is called
                                    // and are passed to the rebuild. A click of 0 or less forces
                                    // anim to 0, which selects the default builder.
                                    int click = spriteY[spriteTable[unit][2]] - frames[spriteTable[unit][2]];
                                    int anim = (click <= 0) ? 0 : spriteX[spriteTable[unit][2]];
                                    int xAnch = anchorX[spriteTable[unit][2]];
                                    int yAnch = anchorY[spriteTable[unit][2]];
                                    removeSprite2(unit);

                                    // Kind 0 picks addFrames for anim 10, addScaledFrames for 13
                                    // and addFrameSprites otherwise. Kind 1 uses addGlyphRun with
                                    // the old palette slot. Other kinds are only removed. Every
                                    // case ends with the unit marked inactive.
                                    switch (spriteTable[unit][0]) {
                                        case 0:
                                            switch (anim) {
                                                case 10:
                                                    System.out.println("move " + xAnch + " " + yAnch);
                                                    addFrames(unit, unitStats[unit][0], flags[7], unitStats[unit][3], unitStats[unit][4], xAnch, yAnch, click);
                                                    break;
                                                case 13:
                                                    addScaledFrames(unit, unitStats[unit][0], flags[7], unitStats[unit][3], unitStats[unit][4], click, xAnch, yAnch, 1);
                                                    break;
                                                default:
                                                    addFrameSprites(unit, unitStats[unit][0], flags[7], 0, unitStats[unit][3], unitStats[unit][4], click);
                                                    break;
                                            }
                                            break;
                                        case 1:

                                            addGlyphRun(unit, unitStats[unit][0], flags[7], unitStats[unit][3], unitStats[unit][4], slot, 1);

                                            break;
                                        default:
                                            break;
                                    }

                                    active[unit] = false;

                                    break;
                                case '*': // highlight with the colour given by the next digit

                                    // The highlight starts at the cell the next text character
                                    // will use.
                                    highlights[index][0] = rowCounter;
                                    highlights[index][1] = charCounter;

                                    highlights[index][2] = scriptData[flags[3] + flags[4]] - 48;

                                    // Colour digit 0 gives 0x46433F, 1 and 2 both give 0x933218,
                                    // and any other digit gives white.
                                    switch (highlights[index][2]) {
                                        default:
                                            // white
                                            highlights[index][2] = 0xFFFFFF;
                                            break;
                                        case 0:
                                            // dark
                                            highlights[index][2] = 0x46433F;
                                            break;
                                        case 1:
                                            highlights[index][2] = 0x933218;
                                            break;
                                        case 2:
                                            highlights[index][2] = 0x933218;
                                            break;
                                    }

                                    index++;
                                    flags[4]++;
                                    charCounter--;

                                    break;
                                case '$':
                                    // signifies an end of group
                                    rowCounter = maxRows + 1;
                                    charCounter = charLimit + 1;
                                    break;
                                case '\\':
                                    // Escape: the following char is placed in this cell as plain
                                    // text, so a markup char can be shown. This uses two script
                                    // chars for one cell.
                                    dialogLines[rowCounter][charCounter] = scriptData[flags[3] + flags[4]];
                                    flags[4]++;
                                    break;
                                default:

                                    dialogLines[rowCounter][charCounter] = value;
                                    break;
                            }

                            // The page also stops at the group end in flags[5], even in the middle
                            // of a row.
                            if (flags[4] >= flags[5]) {
                                rowCounter = maxRows + 1;
                                charCounter = charLimit + 1;
                            }
                        }
                    }

                    // A '$' right after a full page is skipped, so the next page does not come out
                    // empty.
                    if ((flags[4]) < flags[5]) {
                        if (scriptData[flags[3] + flags[4]] == '$') {
                            flags[4]++;
                        }
                    }

                    refreshText = false;
                } else {
                    if (frameCounter < 200) {
                        frameCounter++;
                    }
                }

                // a held key advances the text automatically
                if ((scrollX == -7
                        || scrollX == -5
                        || scrollX == Canvas.KEY_NUM5)
                        && cursorCol > 6
                ) {
                    // Turns a long hold into a fresh advance press for this frame.
                    keyCode = -5;
                }

                switch (keyCode) {
                    case -5: // fire
                    case -7: // right soft key
                    case Canvas.KEY_NUM5:
                        // If the line is not yet done, the press sets frameCounter to 200. Once
                        // done, at the last char of the group it clears letter and digit to -1 and
                        // pops, and otherwise asks for the next page.
                        if (!lineDone) {
                            frameCounter = 200;
                        } else {

                            if ((flags[4] >= flags[5] - 1)) {
                                flags[7] = -1;
                                flags[6] = -1;
                                popState();
                                keyCode = 0;

                            } else {
                                refreshText = true;
                            }
                        }

                        break;
                    // Opens the in-game menu with the cursor at the top. Music is stopped only
                    // when sound is on, and that menu's resume entry can replay it.
                    case -6:
                        if (soundOn) {
                            stopMusic();
                        }
                        selection = 0;
                        pushState(4);

                        break;
                    default:
                        break;
                }

                update();
                break;

            case 10:

                paused = true;

                if (!listLoaded) {
                    // Stack inputs are popped in this order: data pointer (masked to 0 to 65535 by
                    // the char cast), width step, then timer index. At the pointer are a count and
                    // then that many entries for loadChars.
                    int ptr = (char) pop();
                    flags[10] = (short) scriptData[ptr];

                    for (int subX = 0; subX < flags[10]; subX++) {
                        loadChars(scriptData[ptr + 1 + subX], subX);
                    }

                    flags[11] = pop();
                    flags[13] = pop();

                    // flags[13] must be 0 to 3 to index thresholds.
                    hitProgress = thresholds[flags[13]];

                    for (int subX = 0; subX < flags[10]; subX++) {
                        enemyLevels[subX] = 0;
                    }

                    listLoaded = true;
                }

                // Timeout returns the current selection as if it had been confirmed, except when
                // flags[13] is 3.
                if (flags[13] != 3 && --hitProgress == 0) {
                    push(selection);
                    popState();
                }

                // The first 10 frames swallow every key.
                if (fadeTicks < 10) {
                    fadeTicks++;
                    keyCode = 0;
                    break;
                }

                switch (keyCode) {
                    case -6: // left soft key
                    case -5: // fire
                    case Canvas.KEY_NUM5:
                        push(selection);
                        popState();
                        enemyLevels[selection] = 0;
                        break;
                    case -4: // right
                    case Canvas.KEY_NUM6:
                        // The level can rise while the length still exceeds the next step. With
                        // length 40 and flags[11] 2, level 0 checks 18 and level 1 checks 36, so
                        // the level can reach 2 but not 3 (54).
                        if (charLengths[selection] > (enemyLevels[selection] + 1) * 9 * flags[11]) {
                            enemyLevels[selection]++;
                        }
                        break;
                    case -3: // left
                    case Canvas.KEY_NUM4:
                        if (enemyLevels[selection] > 0) {
                            enemyLevels[selection]--;
                        }
                        break;
                    case -2: // down
                    case Canvas.KEY_NUM8:
                        enemyLevels[selection] = 0;
                        // Up and down wrap over flags[10] entries and reset the level of the entry
                        // being left.
                        if (++selection >= flags[10]) {
                            selection = 0;
                        }
                        break;
                    case -1: // up
                    case Canvas.KEY_NUM2:
                        enemyLevels[selection] = 0;
                        if (--selection < 0) {
                            selection = flags[10] - 1;
                        }
                        break;
                    default:
                        break;
                }

                break;
            case 11:
                paused = true;
                update();
                updateBattle();
                updateIntro();
                tickTimers();
                break;
            case 12:
                paused = true;

                if (!listLoaded) {
                    int ptr = (char) pop();
                    // The initial cell comes from the stack modulo 13. The grid moves 1 cell for
                    // left and right and 2 for up and down, clamped to 0 to flags[10] - 1 without
                    // wrapping. With 5 cells, down from 3 stops at 4.
                    flags[28] = pop() % 13;
                    flags[10] = (short) scriptData[ptr];

                    for (int subX = 0; subX < flags[10]; subX++) {
                        loadChars(scriptData[ptr + 1 + subX], subX);
                    }

                    listLoaded = true;
                    selection = flags[28];
                }

                switch (keyCode) {
                    case -6: // left soft key
                    case -5: // fire
                    case Canvas.KEY_NUM5:
                        push(selection);
                        popState();
                        break;
                    case -4: // right
                    case Canvas.KEY_NUM6:
                        if (++selection >= flags[10]) {
                            selection = flags[10] - 1;
                        }
                        break;
                    case -3: // left
                    case Canvas.KEY_NUM4:
                        if (--selection < 0) {
                            selection = 0;
                        }
                        break;
                    case -2: // down
                    case Canvas.KEY_NUM8:
                        selection += 2;
                        if (selection >= flags[10]) {
                            selection = flags[10] - 1;
                        }
                        break;
                    case -1: // up
                    case Canvas.KEY_NUM2:
                        selection -= 2;
                        if (selection < 0) {
                            selection = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (keyCode) {
                    case -7: // right soft key
                        if (hitZone == 0) {
                            screenState = 2;
                            hitZone++;

                            playMusic(0, 1);

                        } else {

                            popState();
                            selection = 2;
                        }
                        break;
                    case -6: // left soft key
                    case -5: // fire
                        switch (selection) {

                            case 0: // sound toggle

                                // Turning sound on here restarts the checkpoint track with -1. The
                                // same toggle in state 14 only stops music.
                                soundOn = !soundOn;

                                if (!soundOn) {
                                    stopMusic();
                                } else {
                                    playMusic(checkpoint, -1);
                                }
                                break;

                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                break;
            case 14:

                switch (keyCode) {
                    case -7: // right soft key
                        popState();
                        selection = 1;
                        break;
                    case -5: // fire
                    case -6: // left soft key
                        switch (selection) {
                            case 0: // sound toggle
                                soundOn = !soundOn;

                                if (!soundOn) {
                                    stopMusic();
                                }

                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                // Each fire or left soft press moves to the next page. Entering page 2 plays track
                // 3, and a press on page 2 resets the game.
                switch(animIndex) {
                    case 0:
                        if (keyCode == -6 || keyCode == -5) {
                            animIndex = 1;
                        }
                        break;
                    case 1:
                        if (keyCode == -6 || keyCode == -5) {
                            animIndex = 2;

                            playMusic(3, 1);
                        }
                        break;
                    case 2:
                        if (keyCode == -6 || keyCode == -5) {
                            resetGame();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                updateMap();
                update();
                break;
            case 20:
                paused = true;
                // flags[55] counts frames while the map is shown.
                flags[55]++;

                if (!listLoaded) {
                    // Layout at the pointer: group 0 count, its points, group 1 count, its points.
                    // For example [2, a, b, 1, c] gives flags[37] 2, points {a, b}, flags[38] 1,
                    // points {c}.
                    int start = (char) pop();

                    flags[37] = (short) scriptData[start];

                    for (int subX = 0; subX < flags[37]; subX++) {
                        pathPoints[0][subX] = (short) scriptData[++start];
                    }

                    flags[38] = (short) scriptData[++start];

                    for (int subX = 0; subX < flags[38]; subX++) {
                        pathPoints[1][subX] = (short) scriptData[++start];
                    }

                    listLoaded = true;
                }

                if (mapTicks == 0) {
                    flags[47] = pathPoints[0][selection];
                }

                mapTicks++;

                if (mapTicks > 10) {

                    switch (keyCode) {
                        case -6: // left soft key
                        case -5: // fire
                        case Canvas.KEY_NUM5:
                            push(selection);
                            popState();
                            break;
                        case -3: // left
                        case -4: // right
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM6:
                            // switch between the two groups of points
                            if (selection < flags[37]) {
                                // selection runs across both groups: 0 to flags[37] - 1 in group
                                // 0, then group 1. Left or right jumps to the first point of the
                                // other group.
                                selection = flags[37];
                                flags[47] = pathPoints[1][0];

                            } else {
                                selection = 0;
                                flags[47] = pathPoints[0][0];
                            }
                            break;
                        case -2: // down
                        case Canvas.KEY_NUM8:

                            if (selection < flags[37]) {
                                if (++selection >= flags[37]) {
                                    selection = 0;
                                }

                                flags[47] = pathPoints[0][selection];

                            } else {

                                // Up and down wrap inside the current group. With groups of 2 and
                                // 3, down from 4 goes to 2, group 1's first point.
                                if (++selection >= flags[37] + (flags[38])) {
                                    selection = flags[37];
                                }

                                flags[47] = (pathPoints[1][(selection - flags[37])]);

                            }
                            break;

                        case -1: // up
                        case Canvas.KEY_NUM2:

                            if (selection < flags[37]) {
                                if (--selection < 0) {
                                    selection = flags[37] - 1;
                                }

                                flags[47] = (pathPoints[0][selection]);
                            } else {
                                if (--selection < flags[37]) {
                                    selection = flags[37] + (flags[38]) - 1;
                                }

                                flags[47] = (pathPoints[1][(selection - flags[37])]);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 21:
                // With up held it drops by 5 a frame, so it can pass 25 (27, 26, then 21). Fire
                // pops at any time.
                if (transitionTicks > 25) {
                    transitionTicks--;

                    if(keyCode ==  Canvas.KEY_NUM2 || keyCode == -1) transitionTicks -= 4;
                }

                if (keyCode == -5) {

                    popState();

                }

                break;
            case 22:
                update();
                updateOldBattle();
                break;
            default:
                break;
        }

        // The press is used up whatever state handled it.
        keyCode = 0;

    }
}
