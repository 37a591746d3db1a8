/*
 * Runs a whole game on a 128 by 128 FullCanvas. The thread in run calls updateFrame and then
 * paints, at most about ten frames a second, and both dispatch on the integer state, which
 * pushState and popState keep on a small stack. Most of the story is driven by a bytecode
 * interpreter (runScript) that reads scriptCode and scriptData from the /s resource. Its executeOp
 * calls switch to modes such as dialogue (9), timed item lists (10), a duel (11) and two-column
 * choices (13); each runs over later frames, pushes a result onto valueStack and pops back so the
 * script resumes. Sprites loaded from /bg and /p live in spriteData and spriteImages, are animated
 * by animateSprites and are drawn by drawSprites only while dirty is set. The vars array is shared
 * by the Java code and the script, and saveGame writes it to the record store together with chosen
 * ranges of scriptData.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * FullCanvas gives the whole screen, soft-key rows included, to paint and delivers soft-key codes
 * such as KEY_SOFTKEY1 to keyPressed; run is the body of the game-loop thread.
 */
public final class LordBaoCanvas extends FullCanvas implements Runnable
{
    /**
     * Pairs of (x, width) in pixels for each portrait inside its sheet. Portrait n uses entries 2n
     * and 2n+1, and x restarts at 0 where a new sheet begins (portraits 4 and 9), matching the
     * sheet split in loadPortrait.
     */
    private final short[] portraitOffsets;
    /**
     * Bytecode run by runScript; pc indexes it, and jump offsets are added to the position of the
     * jumping opcode itself.
     */
    private byte[] scriptCode;
    /**
     * Script memory of 16-bit cells: call descriptors, texts, lists, script variables starting at
     * vars[0] and flag bits. Opcodes read and write it, and saveGame copies ranges of it named by
     * a descriptor.
     */
    private char[] scriptData;
    /**
     * Set only while loadPortrait copies one portrait out of its sheet, then cleared again.
     */
    private Graphics imageGraphics;
    private DirectGraphics imageDirect;
    /**
     * The single portrait sheet kept in memory; portraitSheetIndex says which one, or -1 when none
     * is loaded.
     */
    private Image portraitSheet;
    private int portraitSheetIndex;

    /**
     * Operand stack of the script. sp points at the top element rather than one past it, so pushes
     * pre-increment and slot 0 stays below the first pushed value.
     */
    private int[] valueStack = new int[128];
    /**
     * Five ints per call: return pc, caller frameBase, the descriptor's flag word, the flags
     * argument and sp after locals were reserved. frameIndex steps by 5, so the 80 ints hold the
     * base frame at 0 plus 15 nested calls.
     */
    private int[] callFrames = new int[80];
    private int pc;
    private int sp;
    /**
     * Returned by runScript whenever executeOp stops the run.
     */
    private int returnValue;
    /**
     * Stack index that was the top when the current function was called; the last argument sits
     * there, earlier arguments below it and reserved locals above it.
     */
    private int frameBase;
    private int frameIndex;
    /**
     * Mode that updateFrame and render switch on: 0 splash, 2 title menu, 3 running script, 4
     * pause menu, 5 and 6 the about and help texts, and 7 to 13 the modes started from executeOp.
     */
    private int state = 0;
    /**
     * Registers shared with the script through ops 5, 6, 7 and 9 and saved by saveGame. As used
     * here: 0 base of script variables, 1 transition countdown, 3 to 6 dialogue address, read
     * offset, length and speaker, 7 and 8 list item count and rows per item, 9 background fill
     * mode, 10 list timeout index, 11 and 17 soft-key flags, 12 opponent level, 13 transition
     * mode, 14 sprite count, 21 and 22 choice column sizes, 23 and 24 gauge percents, 25 animTicks
     * limit, 26 key lock, 27 and 28 starting HP, 30 highlighted choice, 40 automatic combo.
     */
    private int[] vars = new int[41];
    /**
     * Frames an item list waits before it answers on its own; vars[10] picks the entry, and index
     * 3 switches the countdown off.
     */
    private final int[] tickDelays = new int[] { 50, 100, 150, 200 };
    /**
     * Counts down from tickDelays[vars[10]] in state 10; drawItemList turns it into the timer bar.
     */
    private int tickCounter;
    // Transform values for DirectGraphics.drawImage
    public static final int manipulations[] = new int[] { 0, 8192, 16384, 24576, 8462, 270, 90, 8282 };
    /**
     * States beneath the current one; at most ten can be stacked, since pushState writes
     * stateStack[stateDepth] without a check.
     */
    private int[] stateStack = new int[10];
    private int stateDepth = 0;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight = font.getHeight();
    /**
     * Width of one wide glyph, the cell size for dialogue text, name plates and the number
     * display.
     */
    private final int charWidth = font.charWidth('\u53e3');
    private Graphics graphics;
    private DirectGraphics directGraphics;
    /**
     * Length in frames of each transition mode; vars[13] picks the entry for states 7 and 8 and
     * for drawTransition.
     */
    private final int[] transitionLengths = new int[] { 4, 4, 4, 4 };
    /**
     * Frame colors of the duel's top bar, drawn in drawScreen(0) from darkest outline to inner
     * fill.
     */
    private final int[] palette = new int[] { 0xA0A0A0, 0x595950, 0x808978, 0xFFFFFF, 0xF1ECE2 };
    /**
     * Speaker name plate: four wide glyphs plus 6 pixels of border, one text line plus 8 pixels
     * high.
     */
    private final int panelWidth = (charWidth << 2) + 6;
    private final int panelHeight = fontHeight + 8;

    /**
     * Left and right edges of the number display; the digits drawn by drawNumber sit between the
     * glyphs drawn at these two x values.
     */
    private final int leftX = 128 - (charWidth << 2) - charWidth - 2;
    private final int rightX = 128 - charWidth - 2;
    /**
     * Frames spent on the title menu; keys are ignored until it passes 1, and it is never reset.
     */
    private int menuTick = 0;
    /**
     * Title menu labels, one shown at a time. Cursor 0 starts the script, 1 starts it with
     * vars[18] set, 2 opens help, 3 opens about and 4 ends the loop.
     */
    private final String[] mainMenuItems = new String[] {"\u5f00\u59cb\u6e38\u620f", "\u65e7\u7684\u56de\u5fc6", "\u5e2e    \u52a9", "\u5173    \u4e8e", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Body of the help screen (state 6), wrapped to 100 pixels and scrolled a line at a time.
     */
    public String helpText = "\u6e38\u620f\u63cf\u8ff0\uff1a\n\u5305\u9752\u5929\u7cfb\u5217\u4e4b\u7ea2\u82b1\u8bb0\n\u6e38\u620f\u89c4\u5219\uff1a\n\u5bfb\u627e\u7ebf\u7d22\u627e\u51fa\u6700\u540e\u771f\u76f8\n\u6e38\u620f\u64cd\u4f5c\uff1a\n\u53f3\u8f6f\u952e\uff1a\u6253\u5f00\u6e38\u620f\u83dc\u5355/\u786e\u5b9a\u9009\u62e9\uff1b\n\u5de6\u8f6f\u952e\uff1a\u6253\u5f00\u5730\u70b9\u9009\u62e9\u83dc\u5355\uff1b\n\u5bfc\u822a\u952e\u4e0a/\u6570\u5b57\u952e2\uff1a\u83dc\u5355\u53ca\u9009\u9879\u5f80\u4e0a\uff1b\n\u5bfc\u822a\u952e\u4e0b/\u6570\u5b57\u952e8\uff1a\u83dc\u5355\u53ca\u9009\u9879\u5f80\u4e0b\uff1b\n\u5bfc\u822a\u952e\u5de6/\u6570\u5b57\u952e4\uff1a\u9009\u9879\u5f80\u5de6\uff1b\n\u5bfc\u822a\u952e\u53f3/\u6570\u5b57\u952e6\uff1a\u9009\u9879\u5f80\u53f3\uff1b\n\u5bfc\u822a\u952e\u4e2d/\u6570\u5b57\u952e5\uff1a\u786e\u8ba4\u7ee7\u7eed\uff1b\n\u5bf9\u8bdd\u4e2d\u957f\u6309\u786e\u8ba4\u7ee7\u7eed\u952e\u53ef\u5feb\u901f\u8df3\u8fc7\u5bf9\u8bdd\u3002\n\u5c0f\u6e38\u620f\u90e8\u5206\uff1a\u6309\u7167\u663e\u793a\u6b21\u5e8f\u6309\u65b9\u5411\u952e\u8fc7\u62db\uff0c\u654c\u4eba\u51fa\u62db\u65f6\uff0c\u6309\u6570\u5b57\u952e5\u53ef\u4ee5\u56de\u907f\u3002\n\n\u5ba2\u670d\u7535\u8bdd\uff1a010-55550123\n\u5ba2\u670dEmail\uff1ahelp@support.example";

    /**
     * Body of the about screen (state 5), laid out the same way as helpText.
     */
    public String aboutText = "\u7248\u6743\u6240\u6709\uff1a\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\n\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u7248\u672c\uff1a1.0\n\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u793a\u4f8b\u53d1\u884c\u5546\u72ec\u5bb6\u53d1\u884c\nPower by SampleTeam\n\u5236\u4f5c\u4eba\uff1a\u5f20\u4e09\n\u7a0b\u5e8f\u8bbe\u8ba1\uff1a\u674e\u56db\u3001\u738b\u4e94\n\u7f8e\u672f\u8bbe\u8ba1\uff1a\u8d75\u516d\n\u6d4b\u8bd5\uff1a\u94b1\u4e03\u3001\u5b59\u516b";

    /**
     * Pages of the ending (state 12); endingStage 0 and 1 show entries 0 and 1.
     */
    public String[] storyTexts = new String[] {
        "\u5c55\u662d\u5728\u4f17\u4eba\u5e2e\u52a9\u4e0b\u7ec8\u4e8e\u6d17\u8131\u7f6a\u540d\u3002\u5982\u68a6\u5e26\u7740\u5170\u5170\u548c\u5c0f\u7ea2\u4e00\u8d77\u9690\u5c45\u5c71\u91ce\u3002\u53e4\u5e38\u7389\u4e00\u73ed\u4eba\u81ea\u7136\u4f1a\u5f97\u5230\u5e94\u6709\u7684\u60e9\u7f5a\u3002\u5218\u516c\u516c\u754f\u7f6a\u81ea\u6740\u2026\u2026",
        "\u6b32\u77e5\u5305\u516c\u5c55\u662d\u7b49\u4eba\u540e\u4e8b\u5982\u4f55\uff0c\u8bf7\u5173\u6ce8\u300a\u5305\u9752\u59293\u300b\u2026\u2026",
        ""};

    /**
     * Total wrapped lines of the text on screen, returned by drawWrappedChars during paint.
     */
    public int scrollMax = 0;
    /**
     * Lines that fit in the text window; drawWrappedChars sets it as a side effect.
     */
    public int scrollPage;
    /**
     * First visible line; kept between 0 and scrollMax - scrollPage by the scroll keys.
     */
    public int scrollOffset = 0;
    /**
     * Soft-key captions; drawSoftKeys takes indexes into this array, with -1 for an empty side.
     */
    private final String[] softKeyLabels = new String[] {"\u786e\u5b9a", "\u8fd4\u56de", "\u83dc\u5355", "\u5730\u56fe", "\u4fee\u6539", "\u7ee7\u7eed", "\u6682\u505c"};
    /**
     * Pause menu rows; cursor 0 resumes, 1 help, 2 about, 3 returns to the title.
     */
    private final String[] pauseMenuItems = new String[] {"\u56de\u5230\u6e38\u620f", "\u5e2e    \u52a9", "\u5173    \u4e8e", "\u9000    \u51fa"};
    private final int lineHeight = fontHeight + 2;

    /**
     * Created and seeded in initGame; nextRandom needs it, so no random draw may happen before the
     * game is initialized.
     */
    private Random random;
    /**
     * Cleared by the last title-menu item; run then leaves its loop and shuts down.
     */
    private boolean running = true;
    /**
     * Frame counter incremented by run; its low bits drive blinking, bobbing arrows and the
     * cycling bar color.
     */
    public long frameTime = 0L;
    /**
     * Selection shared by every menu and list; each mode resets or restores it when it starts or
     * returns.
     */
    private int cursor = 0;
    private int savedValue;
    private Image logoImage;
    private final int rowHeight = fontHeight + 2;
    /**
     * Characters of one item-list row, which is 80 pixels wide; with a 12-pixel glyph this is 6.
     */
    private final int charsPerLine = 80 / charWidth;
    /**
     * Lengths of the four parts of the timer frame around the item list; together 504 pixels.
     */
    private final int[] partHeights = new int[] {109, 174, 110, 111};
    private final int totalHeight = partHeights[0] + partHeights[1] + partHeights[2] + partHeights[3];

    /**
     * Rectangle (x, y, width, height) of each timer part, four ints per part, in the same order as
     * partHeights.
     */
    private final int[] barRects = new int[] {
        0, 25, 4, partHeights[0] + 1,
        0, 25, partHeights[1] + 1, 4,
        123, 25, 4, partHeights[2] + 1,
        128 - partHeights[3] - 2, 25 + partHeights[2] - 3, partHeights[3] + 1, 4
    };

    /**
     * Colors cycled by frameTime & 3 at the moving end of the timer bar.
     */
    private final int[] barColors = new int[] {0x9F2D31, 0xCD4349, 0xFF5561, 0xFF8288};
    private int actionTimer;
    /**
     * Frames spent in the current fightState; reset to 0 inside updateHero's switch and
     * incremented after it.
     */
    private int phaseTimer;
    /**
     * Opponent timer. In combatState 1 it rises twice per frame, once inside the case and once
     * after the switch.
     */
    private int stepTimer;
    /**
     * Counts hero frames in the duel plus one per opponent evade; compared with vars[25] to end
     * the duel.
     */
    private long animTicks;
    /**
     * Lowered by the opponent's strike in updateEnemy; drawn as the left bar and checked by
     * updateHero to end the duel.
     */
    private int enemyHp;
    /**
     * Lowered by the combo strike in updateHero unless dodgeReady is set; drawn as the right bar.
     */
    private int playerHp;
    /**
     * Directions a combo may ask for; four random picks from this array fill comboArrows.
     */
    private int[] comboKeys = new int[] {KEY_UP_ARROW, KEY_DOWN_ARROW, KEY_LEFT_ARROW, KEY_RIGHT_ARROW};
    /**
     * Per-level cool-down of the opponent; an attack starts once stepTimer reaches four times the
     * entry for vars[12].
     */
    private final int[] cooldowns = new int[] {20, 15, 10, 10};
    /**
     * Duel phase of the figure at heroX: 0 walking in, 1 entering the combo, 2 ending, 3 combo
     * strike, 4 dodge.
     */
    private int fightState;
    /**
     * Phase of the figure at enemyX: 0 walking in, 1 waiting, 2 attacking, 3 finished, 4 evading.
     */
    private int combatState;
    private int heroX;
    private int heroY;
    private int enemyX;
    private int enemyY;
    /**
     * Four arrow key codes the player must press in order; comboIndex is the next one expected.
     */
    private int[] comboArrows = new int[4];
    private int comboIndex;
    /**
     * Step of the combo strike animation, 0 to 19; updateEnemy also reads it to time the
     * opponent's attack or evade.
     */
    private int attackStep;
    /**
     * Step of the opponent's attack, 0 to 19; it is nonzero only during combatState 2.
     */
    private int combatTick;
    private int dodgeTick;
    private int hitTick;
    /**
     * While true, the opponent's hit at combatTick 17 does not land.
     */
    private boolean dodged;
    /**
     * Set by a random roll at each opponent turn and during its attack; it blocks the combo's
     * damage and lets the opponent evade.
     */
    private boolean dodgeReady;
    /**
     * Asks updateEnemy to roll dodgeReady again on its next waiting frame.
     */
    private boolean turnFlag;
    private boolean showPrompt;
    /**
     * Number of letters of the hero's tip string shown during a combo strike, at most 5.
     */
    private int promptIndex;
    /**
     * One flag per revealed letter; 1 draws that letter in red, giving a moving highlight.
     */
    private int[] promptHit = new int[6];
    /**
     * Upward offset of the duel's top bar; it starts at 20 and drops to 0 while the fighters walk
     * in.
     */
    private int scrollY;
    private int heroOffsetX;
    private int heroOffsetY;
    /**
     * Length, characters and horizontal page of each item in the list mode; at most 15 items.
     */
    private int[] textLengths = new int[15];
    private char[][] textLines = new char[15][];
    private int[] textScroll = new int[15];
    /**
     * Set once the current list or choice mode has popped its arguments; executeOp clears it
     * before states 10 and 13 so those arguments are taken exactly once.
     */
    private boolean textLoaded;
    private int loadTimer;
    private Image loadingImage;
    private int loadingStage;
    private int introTicks;
    /**
     * Name indexes of the two choice columns, up to 8 each; vars[21] and vars[22] give their
     * sizes.
     */
    private int[][] choiceLists = new int[2][8];
    /**
     * Frames in the choice mode; keys are ignored for the first 10.
     */
    private int choiceTimer;
    /**
     * Ending page: 0 and 1 show story text, 2 the final screen; a key press after 2 returns to the
     * title.
     */
    private int endingStage;
    private int spriteCount;
    private Image[] spriteImages = new Image[16];
    /**
     * Per sprite: 0 type, 1 tick or wave phase, 2 and 3 position, 4 and 5 target or size (4 is the
     * revealed width for type 3), 6 duration or wave amplitude, 7 mirror flag, 8 mirror overlap.
     */
    private int[][] spriteData = new int[16][9];
    /**
     * Overlap in pixels of a mirrored copy, indexed by portrait number (kind - 13).
     */
    private final byte[] mirrorOffsets = new byte[] {1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 1, 1, 1};
    private final byte[] forceMirror = new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Set by anything that changes the scene; drawSprites draws only while it is set and then
     * clears it.
     */
    private boolean dirty;
    private int shakeDx;
    private int shakeDy;
    private int shakeAmp;
    private int shakeTick;
    /**
     * Ticks each shake mode lasts; modes 2 and 3 hand over to each other when their count runs
     * out.
     */
    private final int[] shakeSteps = new int[] {0, 20, 10, 6};
    private int shakeMode;
    /**
     * Percent shown on the loading bar; loadRedraw makes the next paint draw only the bar.
     */
    private int loadProgress;
    private boolean loadRedraw;
    /**
     * The dialogue page on screen: two rows of nine cells, padded with spaces when a page is
     * parsed.
     */
    public char[][] dialogLines = new char[2][9];
    /**
     * Up to four colour marks per page as (row, column, color); row -1 marks an unused entry.
     */
    private int[][] dialogMarks = new int[4][3];
    /**
     * True until the next page has been parsed from scriptData; render draws nothing for the
     * dialogue while it is set.
     */
    private boolean dialogNeedParse = true;
    /**
     * Number of cells the dialogue shows so far; it grows by one per frame up to 200.
     */
    private int typeProgress = 0;
    private boolean dialogDone = false;
    /**
     * Remembers that the previous drawn cell was a space, so two spaces in a row end the typing.
     */
    private boolean spaceSeen = false;

    /**
     * Speaker names picked by vars[6], which a '%' code in the dialogue text sets ('a' gives 0,
     * 'A' gives 26).
     */
    private final String[] dialogNames = new String[]
    {
        "\u5305\u516c", "\u5c55\u662d", "\u767d\u7389\u5802", "\u516c\u5b59\u7b56", "\u516b\u738b\u7237", "\u7687\u5e1d", "\u5f20\u9f99\u8d75\u864e", "\u738b\u671d\u9a6c\u6c49", "\u5218\u516c\u516c",
        "\u9648\u7433", "\u53e4\u5e38\u7389", "\u5982\u68a6", "\u516c\u4e3b", "\u5c0f\u98de", "\u5c0f\u7ea2", "\u5170\u5170", "\u738b\u4e1e\u76f8",
        "\u77e5\u53bf", "\u80e1\u5e73", "\u7ea2\u82b1\u6740\u624b", "\u9648\u4e16\u7f8e", "???", "????", "\u9ad8\u4f8d\u90ce", "\u6c5f\u6e56\u4eba\u58eb", "\u94c1\u632f\u98de",
        "\u5c0f\u83b2", "\u5bb6\u5974", "\u8859\u5f79 ", " ", " ", "", "",
        "", "", "", "", "", "", "", "", "", ""
    };

    /**
     * Centre of the name plate that drawScreen(1) places just above the text box.
     */
    private final int nameX = panelWidth >> 1;
    private final int nameY = 73 - fontHeight - 5;

    /**
     * Tip strings. Row 0 is spelled out during a combo strike, and rows 1 to 3 feed the opponent's
     * tip glyph according to vars[29]; row 3 has ten entries to match tipIdx3.
     */
    private final String[][] tipTexts = new String[][]
    {
        {
            "\u4e5d\u9633\u795e\u529f\uff01", "\u731b\u732b\u4e0b\u5c71\uff01", "\u732b\u89c6\u803d\u803d\uff01", "\u8c08\u732b\u8272\u53d8\uff01", "\u5982\u732b\u6dfb\u7ffc\uff01"
        }, {
            "\u4e5d\u9634\u771f\u7ecf\uff01", "\u8d3c\u7709\u9f20\u773c\uff01", "\u9f20\u8ff9\u72d0\u8e2a\uff01", "\u7350\u5934\u9f20\u76ee\uff01", "\u6295\u9f20\u5fcc\u5668\uff01"
        }, {
            "\u529b\u5288\u534e\u5c71\uff01", "\u5316\u9aa8\u7ef5\u638c\uff01", "\u5438\u661f\u5927\u6cd5\uff01", "\u7384\u51a5\u795e\u638c\uff01", "\u5316\u529f\u5927\u6cd5\uff01"
        }, {
            "\u529b\u5288\u534e\u5c71\uff01", "\u5316\u9aa8\u7ef5\u638c\uff01", "\u5438\u661f\u5927\u6cd5\uff01", "\u7384\u51a5\u795e\u638c\uff01", "\u5316\u529f\u5927\u6cd5\uff01",
            "\u75be\u98ce\u6012\u6d9b\uff01", "\u8986\u654c\u7834\u519b\uff01", "\u706b\u9f99\u51b2\u5929\uff01", "\u6bc1\u5929\u706d\u5730\uff01", "\u7206\u88c2\u6bd2\u82b1\uff01"
        }
    };

    private final String[] tipEntries = new String[]
        {
            "\u6bd4\u6b66\u5f00\u59cb", "\u6839\u636e\u663e\u793a\u6309\u6570\u5b57\u952e\u51fa\u62db", "\u654c\u4eba\u51fa\u62db\u65f6\u53ef\u6309\u6570\u5b57\u952e5\u8eb2\u95ea"
        };
    private int tipIndex;
    private int tipIdx1;
    private int tipIdx2;
    private int tipIdx3;
    private String tipChar;
    /**
     * Sweep drawn at the start of a duel: flashWidth grows, holds while flashTick counts, then
     * shrinks.
     */
    private boolean flashActive;
    private int flashTick;
    private int flashWidth;
    private int flashOffset;
    /**
     * One period of a sine scaled to 256 in 36 steps of 10 degrees (256 times sin 10 degrees is
     * about 44); it drives the wave sprites.
     */
    private final int[] waveOffsets = new int[] {
        0, 44, 88, 128, 165, 196, 222, 241, 252, 256,
        252, 241, 222, 196, 165, 128, 88, 44, 0, -44,
        -88, -128, -165, -196, -222, -241, -252, -256, -252, -241,
        -222, -196, -165, -128, -88, -44};
    /**
     * Key being held, or 0 after release; states 5, 6 and 12 scroll on it every frame while it is
     * held, and the dialogue uses it for a long press.
     */
    public int pressedKey;
    /**
     * One-shot press, taken from newKey at the start of every updateFrame and cleared at its end.
     */
    public int keyCode;
    /**
     * The last press that updateFrame has not taken yet.
     */
    private int newKey;
    /**
     * Frames the current key has been held, or -1 after release.
     */
    public int keyTimer;
    /**
     * Positions of the triangle markers beside the two choice columns.
     */
    private final int[] optionIconX = new int[] {52, 73, 121};
    private final int[] optionIconY = new int[] {9, 9, 9};
    /**
     * Layout of the two gauges drawn by drawStatusPanel: outer x, label x and fill x pairs, then y
     * values.
     */
    private final int[] boxX = new int[] {78, 102, 81, 105, 85, 109};
    private final int[] boxY = new int[] {78, 110, 104, 81};
    private int gaugeHeightB;
    private int gaugeHeightA;
    /**
     * Names shown in the choice columns; entries of choiceLists and vars[30] index it.
     */
    private final String[] namesList = new String[] {"\u5c0f\u7ea2", "\u5982\u68a6", "\u53e4\u5e38\u7389", "\u60ca\u5802\u6728"};
    /**
     * Per slot: 0 the number of bound sprites (0 when free) and 1 the index of the first of them.
     */
    private int[][] spriteSlots = new int[14][2];
    
	/**
	 * Sets up only the splash state; the script, random generator and logo are loaded later by
	 * initGame inside the game loop.
	 */
	public LordBaoCanvas()
	{
		super();
		portraitOffsets = new short[]
        {
			0, 35, 35, 30, 65, 31, 96, 26, 0, 29, 29, 33, 62, 31, 93, 34, 127, 29, 0, 21, 21, 29, 50, 24, 74, 21, 95, 26
		};
		portraitSheetIndex = -1;
		state = 0;
        loadingStage = 1;
	}

    public final void paint(Graphics graphics)
	{
        // The drawing helpers use the graphics and directGraphics fields, so both are stored here
        // and are valid only during this call.
        this.graphics = graphics;
		directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        this.graphics.setFont(font);
        render();
        // Cleared so that no drawing can happen outside paint with a stale Graphics.
        this.graphics = null;
		directGraphics = null;
	}

    /**
     * Draws the covering effect used by states 7 and 8 over the 73-pixel scene area; progress runs
     * from 0 up to transitionLengths[mode].
     */
    private void drawTransition(int progress, int mode)
    {
        switch(mode)
        {
            case 0:
                graphics.setClip(0, 0, 128, 73);
                // The length cancels out, so thickness is 2 * progress; with length 4, progress 2
                // gives 4-pixel squares and progress 4 fills each 8-pixel cell.
                int thickness = 2 * transitionLengths[mode] * progress / transitionLengths[mode];
                // Shift binds looser than minus, so this is (8 - thickness) / 2 and centres each
                // square in its cell; progress 2 gives an offset of 2.
                int cycleProgress = 2 * transitionLengths[mode] - thickness >> 1;
                for(int row = 0; row < 128; row += 2 * transitionLengths[mode])
                    for(int col = 0; col < 128; col += 2 * transitionLengths[mode])
                    {
                        graphics.setColor(0);
                        graphics.fillRect(col + cycleProgress, row + cycleProgress, thickness, thickness);
                    }

                break;

            default:
                // A grey curtain from the top; with length 4, progress 2 gives 73 * 2 / 4 + 1 = 37
                // pixels.
                int height = 73 * progress / transitionLengths[mode] + 1;
                graphics.setColor(0xcccccc);
                graphics.fillRect(0, 0, 128, height);
                for(int x = 0; x < 128; x++)
                    graphics.drawLine(x, height, x, height + (nextRandom() >> 4));

                break;
        }
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * align 0 draws from x, 1 centres the text on x and 2 ends it at x.
     */
    private void drawText(String text, int x, int y, int align)
    {
        int stringWidth = font.stringWidth(text);
        switch(align)
        {
            case 1:
                x -= stringWidth >> 1;
                break;

            case 2:
                x -= stringWidth;
                break;
        }
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Both bars scale to 32 pixels of the current HP against the starting HP in vars[27] and
     * vars[28], which must be nonzero.
     */
    private void drawHpBars()
    {
        graphics.setColor(0xF19E96);
        // The left bar grows leftward from x 46; with 3 of 4 HP it is 24 pixels wide, starting at
        // x 22.
        graphics.fillRect(46 - enemyHp * 32 / vars[27], 8 - scrollY, enemyHp * 32 / vars[27], 9);
        graphics.setColor(0x96B6F1);
        graphics.fillRect(81, 8 - scrollY, playerHp * 32 / vars[28], 9);
    }

    private void drawTextBox()
    {
        fillPanel(0, 73, 128, 55);
    }

    /**
     * Draws a filled box with a double frame; it also resets the clip, so callers can rely on a
     * full-screen clip afterwards.
     */
    private void fillPanel(int x, int y, int width, int height)
    {
        graphics.setColor(0xF1ECE2);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x808978);
        graphics.drawRect(x, y + 1, width - 1, height - 2);
        graphics.drawRect(x + 1, y + 2, width - 3, height - 4);
        graphics.setColor(0);
        // The outer black frame is one pixel wider on each side than the box.
        graphics.drawRect(x - 1, y, width + 1, height);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Slot 1 is the glyph just left of rightX, and each higher slot is one charWidth further left.
     */
    private void drawNumber(int value, int slot)
    {
        graphics.drawString(Integer.toString(value), leftX + (charWidth << 2) - charWidth * slot, 110, 0);
    }

    /**
     * Shows the arrows of the current combo that are still to be pressed. It is hidden in
     * automatic mode, before the turn's arrows are picked, during the opponent's attack and in
     * fightStates 0, 2 and 4.
     */
    private void drawComboArrows()
    {
        if(vars[40] == 1 || phaseTimer <= 1 || combatTick >= 2 || fightState == 0 || fightState == 4 || fightState == 2)
            return;
        for(int index = comboIndex; index < 4; index++)
            drawTriangleIcon(10 + (index << 4), 83, 6, index == comboIndex ? 1 : 0, index == comboIndex ? 0 : 1, (comboArrows[index] + 1) * -1);
    }

    /**
     * Screen 0 is the duel interface, 1 the name plate over the text box, 2 the text box alone;
     * other values draw only what the vars[20] check adds.
     */
    private void drawScreen(int screen)
    {
        graphics.setClip(0, 0, 128, 128);

        // vars[20] == 0 keeps the lower text box visible in every screen.
        if(vars[20] == 0)
            drawTextBox();

        switch(screen)
        {
            case 0:
                drawTextBox();
                drawComboArrows();
                graphics.setColor(palette[0]);
                // The top bar is drawn scrollY pixels higher, so it slides down into view as
                // updateHero lowers scrollY from 20 to 0.
                graphics.drawRect(11, 6 - scrollY, 103, 13);
                graphics.drawRect(12, 5 - scrollY, 104, 15);
                graphics.setColor(palette[1]);
                graphics.drawRect(12, 6 - scrollY, 103, 13);
                graphics.setColor(palette[2]);
                graphics.drawLine(12, 6 - scrollY, 116, 6 - scrollY);
                graphics.setColor(palette[3]);
                graphics.fillRect(13, 7 - scrollY, 102, 12);
                graphics.setColor(palette[4]);
                graphics.fillRect(14, 8 - scrollY, 99, 9);
                drawHpBars();
                graphics.setColor(0x595951);
                // The 35-pixel disc spans x 46 to 81, the gap between the two HP bars.
                graphics.fillArc(46, -scrollY - 8, 35, 35, 0, 360);
                graphics.setColor(0xF0EBE1);
                graphics.fillArc(54, -scrollY, 19, 19, 0, 360);
                graphics.setColor(0);
                drawText("\u547d", 64, 6 - scrollY, 1);

                // During a combo strike, the first promptIndex letters of the picked tip string,
                // with the letter flagged in promptHit drawn red.
                if(showPrompt)
                {
                    for(int index = 0; index < promptIndex; index++)
                    {
                        String ch = tipTexts[0][tipIndex].substring(index, index + 1);
                        if(promptHit[index] == 1)
                        {
                            graphics.setColor(0xB82626);
                            drawText(ch, 10 + index * 20, 83, 0);
                        } else
                        {
                            graphics.setColor(0);
                            drawText(ch, 10 + index * 20, 83, 0);
                        }
                    }
                }

                // Blinking dodge hint while the opponent's attack is past tick 5, unless the
                // strike is underway or the mode is automatic.
                if(combatState == 2 && fightState != 3 && combatTick >= 5 && vars[40] == 0)
                {
                    if((frameTime & 1) == 0)
                        graphics.setColor(0xB82626);
                    else
                        graphics.setColor(0);
                    graphics.drawString("\u6309\u6570\u5b57\u952e5\u95ea\u8eb2", 10, 83, 0);
                }
                // Blinking message when a duel ends in the vars[25] >= 0 way, where the opponent
                // leaves to the right.
                if(fightState == 2 && vars[25] >= 0 && (frameTime & 1) == 0)
                {
                    graphics.setColor(0x940000);
                    graphics.drawString("\u654c\u4eba\u9003\u8dd1\u4e86", 10, 83, 0);
                }
                // vars[33] == 1 turns on a counter display of vars[34]: tens in slot 2, units in
                // slot 1 and vars[34] / 100 in slot 3.
                if(vars[33] == 1)
                {
                    graphics.setColor(0);
                    graphics.drawString("\u7b2c", leftX, 110, 0);
                    graphics.drawString("\u4eba", rightX, 110, 0);
                    drawNumber(vars[34] / 10, 2);
                    drawNumber(vars[34] % 10, 1);
                    drawNumber(vars[34] / 100, 3);
                }
                break;

            case 1:
                if(vars[20] == 0)
                {
                    graphics.setClip(0, 0, 128, 128);
                    // The name plate sits on top of the text box, one panel height above y 73.
                    fillPanel(0, 73 - (fontHeight + 8), panelWidth, panelHeight);
                }
                // Returns at once, so the name plate is the only extra this screen draws.
                return;

            case 2:
                break;
        }
    }

    /**
     * Paints the scene area a solid colour chosen by vars[9] only when no shake is running and the
     * scene is dirty; with vars[9] nonzero drawSprites also skips sprite 0.
     */
    private void drawBackground()
    {
        if(shakeMode == 0 && dirty)
        {
            if(vars[9] == 0)
                graphics.setColor(0);
            else
            {
                if(vars[9] == 1)
                    graphics.setColor(0);
                if(vars[9] == 2)
                    graphics.setColor(0xffffff);
                if(vars[9] == 3)
                    graphics.setColor(0x940000);
            }
            graphics.fillRect(0, 0, 128, 73);
        }
    }

    /**
     * Title screen: logo, a framed box showing the selected menu label and bobbing arrows on both
     * sides for left and right.
     */
    private void drawTitleScreen()
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xA28966);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(logoImage, 14, 16, 0);
        graphics.setColor(0);
        graphics.drawRect(11, 87, 107, 25);
        graphics.setColor(0x808978);
        graphics.drawRect(12, 88, 105, 23);
        graphics.setColor(0xF1ECE2);
        graphics.fillRect(13, 89, 103, 21);
        graphics.setColor(0);
        // Centres the label vertically inside the 25-pixel box that starts at y 87.
        drawText(mainMenuItems[cursor], 64, 87 + (25 - fontHeight >> 1), 1);
        drawTriangleIcon(21, 112 - fontHeight - 6, 2, 0, 0, 2);
        drawTriangleIcon(107, 112 - fontHeight - 6, 2, 0, 0, 3);
	}

    private void clearScreen()
    {
        fillPanel(0, 0, 128, 128);
	}

    /**
     * Clears the screen, draws the title twice (light copy one pixel lower right as a shadow),
     * then the scrolled help text and its scrollbar.
     */
    private void drawHelpScreen()
    {
        clearScreen();
        graphics.setColor(0xF1ECE2);
        drawText("\u5e2e\u52a9", 65, 9, 1);
        graphics.setColor(0x46433F);
        drawText("\u5e2e\u52a9", 64, 8, 1);
        // Drawing also counts the lines, so scrollMax is refreshed on every paint and the scroll
        // keys use the latest count.
        scrollMax = drawWrappedText(helpText, scrollOffset, 10, 30, 100, 80, true);
        drawScrollbar();
	}

    private void drawAboutScreen()
    {
        clearScreen();
        graphics.setColor(0xF1ECE2);
        drawText("\u5173\u4e8e", 65, 9, 1);
        graphics.setColor(0x46433F);
        drawText("\u5173\u4e8e", 64, 8, 1);
        scrollMax = drawWrappedText(aboutText, scrollOffset, 10, 30, 100, 80, true);
        drawScrollbar();
	}

    /**
     * Draws a 107-pixel track from y 6; the thumb shows only when the text is longer than a page.
     */
    private void drawScrollbar()
    {
        graphics.setColor(0);
        graphics.drawLine(122, 6, 122, 112);
        graphics.setColor(0x9C6921);
        graphics.fillRect(123, 6, 3, 107);
        if(scrollMax > scrollPage)
        {
            graphics.setColor(0xC6BE73);
            // 27392 is 107 * 256, so thumb is the track length per line in 1/256 pixels; with 20
            // lines and a page of 5, thumb is 1369 and the thumb length is 1369 * 5 >> 8 = 26.
            int thumb = 27392 / scrollMax;
            // At the last page the thumb is pinned to the bottom of the track, so rounding cannot
            // leave a gap.
            if(scrollOffset + scrollPage == scrollMax)
                graphics.fillRect(123, 113 - (thumb * scrollPage >> 8), 3, thumb * scrollPage >> 8);
            else
                graphics.fillRect(123, 6 + (thumb * scrollOffset >> 8), 3, thumb * scrollPage >> 8);
        }
	}

    /**
     * -1 on either side leaves that soft-key caption empty.
     */
    private void drawSoftKeys(int left, int right)
    {
        graphics.setColor(0);
        if(left != -1)
            graphics.drawString(softKeyLabels[left], 3, 114, 0);
        if(right != -1)
            graphics.drawString(softKeyLabels[right], 102, 114, 0);
	}

    /**
     * Pause menu: four rows 20 pixels apart starting at y 20, with a filled bar behind the row at
     * cursor.
     */
    private void drawMenu()
    {
        clearScreen();
        graphics.setColor(0x808978);
        graphics.fillRect(20, 20 + 20 * cursor - 2, 88, fontHeight + 4);
        for(int item = 0; item < 4; item++)
        {
            graphics.setColor(0xF1ECE2);
            drawText(pauseMenuItems[item], 65, 20 + 20 * item + 1, 1);
            graphics.setColor(0x46433F);
            drawText(pauseMenuItems[item], 64, 20 + 20 * item, 1);
        }
	}

    /**
     * Wraps chars[start..end) into lines no wider than maxWidth, breaking at '\n' and where a
     * character would overflow, draws only the lines in the window that starts at firstLine and
     * returns the number of lines counted.
     */
    private final int drawWrappedChars(char chars[], int start, int end, int firstLine, int x, int y, int maxWidth, int height, boolean draw)
    {
        int pos = start;
	    int lineStart = start;
	    int lineWidth = 0;
	    // With a 14-pixel line height, a height of 80 gives 5 visible lines; the value is also
	    // published as scrollPage.
	    int visibleLines = height / lineHeight;
	    scrollPage = visibleLines;
	    int lineNo = 0;
        while(true)
        {
            if(pos >= end)
                break;
            // Lines above firstLine get a negative offset, but they are never drawn because of the
            // window test.
            int lineY = y + lineHeight * (lineNo - firstLine);
            char ch;
            if((ch = chars[pos]) == '\n')
            {
                // An empty line is not drawn but still counts as a line.
                if(draw && lineNo >= firstLine && lineNo < firstLine + visibleLines && pos > lineStart)
                    graphics.drawChars(chars, lineStart, pos - lineStart, x, lineY, 0);
                lineNo++;
                pos++;
                lineWidth = 0;
                lineStart = pos;
            } else
            if((lineWidth += font.charWidth(ch)) > maxWidth)
            {
                if(draw && lineNo >= firstLine && lineNo < firstLine + visibleLines)
                    graphics.drawChars(chars, lineStart, pos - lineStart, x, lineY, 0);
                lineNo++;
                lineWidth = 0;
                lineStart = pos;
            } else
            {
                pos++;
            }
        }
        // The unfinished last line is drawn and counted only when draw is true.
        if(draw && pos > lineStart)
        {
            if(lineNo >= firstLine && lineNo < firstLine + visibleLines)
                graphics.drawChars(chars, lineStart, pos - lineStart, x, y + lineHeight * (lineNo - firstLine), 0);
            lineNo++;
        }
        return lineNo;
    }

    private final int drawWrappedText(String text, int firstLine, int x, int y, int width, int height, boolean draw)
    {
        // Converts the whole text on every call; with draw false it only measures.
        char chars[] = text.toCharArray();
        return drawWrappedChars(chars, 0, chars.length, firstLine, x, y, width, height, draw);
    }

    private void drawImageFlipped(Image image, int x, int y, int flip)
    {
        // flip indexes manipulations; drawSprites uses 1.
        directGraphics.drawImage(image, x, y, 0, manipulations[flip]);
	}

    /**
     * Returns a value from 0 to 255; several callers compare it with a threshold, so n / 256 is
     * the chance of a hit.
     */
    private final int nextRandom()
    {
        return random.nextInt() & 0xFF;
	}

    /**
     * Game loop: one update and one synchronous repaint per iteration, then a sleep and a yield
     * loop until 100 ms have passed since the iteration began.
     */
    public final void run()
	{
        while(running) 
		{
			try
			{
				// Taken before the update, so the work of the frame counts toward its 100 ms.
				long currentTimeMillis = System.currentTimeMillis();
                updateFrame();
                repaint();
                // Waits until paint has finished, so the update and the drawing of the next frame
                // never overlap.
                serviceRepaints();
				Thread.sleep(10L);
				do
					Thread.yield();
				while(System.currentTimeMillis() - currentTimeMillis < 100L);
				// An exception skips the wait and this increment, and the loop simply starts the
				// next frame.
				frameTime += 1L;
			}
			catch (Exception e)
            {
            }
        }
        CMidlet.shutdown();
	}

    /**
     * Runs once from the splash state inside a frame of the loop and leaves the game on the title
     * menu.
     */
    private void initGame()
    {
        // Runs inside a frame of the game loop, and each advanceLoadingBar call repaints
        // synchronously to show progress.
        advanceLoadingBar(0);
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        running = true;
        advanceLoadingBar(5);
        loadScript();
        advanceLoadingBar(15);
        savedValue = 0;
        loadLogoImage();
        advanceLoadingBar(90);
        advanceLoadingBar(100);
        state = 2;
        // -1 makes drawChoices show no highlighted name until a choice moves the cursor.
        vars[30] = -1;
        vars[31] = 0;
        vars[32] = 1;
        vars[34] = 1;
    }

    /**
     * The /mu resource holds a 16-bit little-endian length followed by that many bytes of image
     * data; any failure leaves logoImage null.
     */
    private void loadLogoImage()
    {
        try
        {
            InputStream resourceAsStream = getClass().getResourceAsStream("/mu");
            byte data[] = new byte[( short )( resourceAsStream.read() & 0xff | resourceAsStream.read() << 8 & 0xff00 )];
            new DataInputStream(resourceAsStream).readFully(data, 0, data.length);
            logoImage = Image.createImage(data, 0, data.length);
            resourceAsStream.close();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Drops the logo before the script starts so its memory can be reclaimed.
     */
    private void unloadLogoImage()
    {
        logoImage = null;
        System.gc();
    }

    /**
     * Draws an opaque triangle of size pixels per leg: shape 0 points up, 1 down, 2 left, 3 right.
     * highlight 1 picks red, and animFlag 0 makes it bob 2 pixels on even frames.
     */
    private void drawTriangleIcon(int x, int y, int size, int highlight, int animFlag, int shape)
    {
        if(shape <= 1)
        {
            if((frameTime & 1L) == 0L && animFlag == 0)
                y += 2;
            if(shape == 0)
                directGraphics.fillTriangle(x + size, y, x, y + size, x + (size << 1), y + size, highlight == 0 ? 0xFF333322 : 0xFFB82626);
            else
                directGraphics.fillTriangle(x, y, x + (size << 1), y, x + size, y + size, highlight == 0 ? 0xFF333322 : 0xFFB82626);
        } else
        {
            if((frameTime & 1L) == 0L && animFlag == 0)
                x += 2;
            if(shape == 2)
                directGraphics.fillTriangle(x, y + size, x + size, y, x + size, y + (size << 1), highlight == 0 ? 0xFF333322 : 0xFFB82626);
            else
                directGraphics.fillTriangle(x, y, x, y + (size << 1), x + size, y + size, highlight == 0 ? 0xFF333322 : 0xFFB82626);
        }
    }

    /**
     * Draws the list of state 10 in a panel: zoomed lays items out three rows by two columns,
     * otherwise items stack with vars[8] rows each, and a timer frame and an opening wipe are
     * added.
     */
    private void drawItemList(boolean zoomed)
    {
        fillPanel(8, 15, 110, 70);
        if(zoomed)
        {
            int pad = 0;
            // Scrolls in steps of one grid row (two items) so the cursor's row stays in the six
            // visible cells.
            int firstItem = cursor < 6 ? 0 : Math.min(vars[7] - 6 + 1 >> 1 << 1, cursor - 5 + 1 >> 1 << 1);
            
            for(int row = 0; row < Math.min(6, vars[7] - firstItem); row++)
            {
                // The item at vars[16] gets the inverted pair of fills.
                if(row + firstItem == vars[16])
                {
                    graphics.setColor(0x666A8C);
                    graphics.fillRect((row & 1) == 0 ? 30 : 96, 23 + (row >> 1) * rowHeight + 1, charWidth * 3 + 7, fontHeight + 1);
                    graphics.setColor(0x36384A);
                    graphics.fillRect((row & 1) == 0 ? 27 : 93, 23 + (row >> 1) * rowHeight, charWidth * 3 + 4, fontHeight + 1);
                } else
                {
                    graphics.setColor(0x36384A);
                    graphics.fillRect((row & 1) == 0 ? 30 : 96, 23 + (row >> 1) * rowHeight + 1, charWidth * 3 + 7, fontHeight + 1);
                    graphics.setColor(0x666A8C);
                    graphics.fillRect((row & 1) == 0 ? 27 : 93, 23 + (row >> 1) * rowHeight, charWidth * 3 + 4, fontHeight + 1);
                }
            }

            graphics.setColor(0x808978);
            graphics.drawRect((cursor & 1) == 0 ? 30 : 96, 23 + (cursor - firstItem >> 1) * rowHeight, charWidth * textLengths[cursor], rowHeight - 1);

            for(int row = 0; row < Math.min(6, vars[7] - firstItem); row++)
                if((row & 1) == 0)
                {
                    graphics.setColor(0xF1ECE2);
                    graphics.drawChars(textLines[row + firstItem], 0, textLengths[row + firstItem], 31, 24 + (row >> 1) * rowHeight, 0);
                    graphics.setColor(0x46433F);
                    graphics.drawChars(textLines[row + firstItem], 0, textLengths[row + firstItem], 30, 23 + (row >> 1) * rowHeight, 0);
                } else
                {
                    graphics.setColor(0xF1ECE2);
                    graphics.drawChars(textLines[row + firstItem], 0, textLengths[row + firstItem], 97, 24 + (row >> 1) * rowHeight, 0);
                    graphics.setColor(0x46433F);
                    graphics.drawChars(textLines[row + firstItem], 0, textLengths[row + firstItem], 96, 23 + (row >> 1) * rowHeight, 0);
                }

            if(firstItem > 0)
                drawTriangleIcon(113, 34, 2, 0, 0, 0);
            if(firstItem + 6 < vars[7])
                drawTriangleIcon(113, 68, 2, 0, 0, 1);
        } else
        {
            // Items that fit in three rows: vars[8] of 1 gives 3, and 2 or 3 give 1; vars[8] must
            // be 1 to 3.
            int perRow = 3  / vars[8];
            // Keeps the cursor on the last visible item once it passes the first page; with 7
            // items, 3 per page and cursor 4, items 2 to 4 are shown.
            int firstItem = cursor < perRow ? 0 : Math.min(vars[7] - perRow, cursor - (perRow - 1));

            graphics.setColor(0x808978);
            // The highlight covers all vars[8] rows of the item under the cursor.
            graphics.fillRect(27 + 3, 23 + (cursor - firstItem) * rowHeight * vars[8], 80, rowHeight * vars[8]);
            graphics.setColor(0xffffff);

            for(int row = 0; row < Math.min(perRow, vars[7] - firstItem); row++)
            {
                for(int col = 0; col < vars[8]; col++)
                {
                    graphics.setColor(0xF1ECE2);
                    // Each row shows charsPerLine characters starting at the item's horizontal
                    // page; with 6 per line, two rows per item, page 1 and column 1, it starts at
                    // 6 + 1 * 6 * 2 = 18.
                    graphics.drawChars(textLines[row + firstItem], charsPerLine * col + textScroll[row + firstItem] * charsPerLine * vars[8], Math.min(charsPerLine, textLengths[row + firstItem] - charsPerLine * col - textScroll[row + firstItem] * charsPerLine * vars[8]), 31, 24 + (row * vars[8] + col) * rowHeight, 0);
                    graphics.setColor(0x46433F);
                    graphics.drawChars(textLines[row + firstItem], charsPerLine * col + textScroll[row + firstItem] * charsPerLine * vars[8], Math.min(charsPerLine, textLengths[row + firstItem] - charsPerLine * col - textScroll[row + firstItem] * charsPerLine * vars[8]), 30, 23 + (row * vars[8] + col) * rowHeight, 0);
                    // Stops once the row just drawn reached the end of the text, so no empty rows
                    // follow.
                    if(charsPerLine >= textLengths[row + firstItem] - charsPerLine * col - textScroll[row + firstItem] * charsPerLine * vars[8])
                        break;
                }

                if(cursor == row + firstItem)
                {
                    // Arrows beside the selected item show that more text lies to the right or to
                    // the left of its page.
                    if(textLengths[row + firstItem] > (textScroll[row + firstItem] + 1) * charsPerLine * vars[8])
                        drawTriangleIcon(117, 23 + row * vars[8] * rowHeight + 3, 2, 0, 0, 3);
                    if(textScroll[row + firstItem] > 0)
                        drawTriangleIcon(112, 23 + row * vars[8] * rowHeight + 3, 2, 0, 0, 2);
                }
            }

            if(vars[10] != 3)
            {
                // Remaining time drawn as a bar running around the list frame
                int remaining = totalHeight - tickCounter * totalHeight / tickDelays[vars[10]];

                graphics.setColor(0xFCF083);
                for(int part = 0; part < 4; part++)
                    graphics.drawRect(barRects[part << 2], barRects[(part << 2) + 1], barRects[(part << 2) + 2], barRects[(part << 2) + 3]);

                // filled is the first part not fully covered; parts before it are drawn dark red
                // and later parts grey. It stays -1 when every part is covered.
                int filled = -1;
                for(int part = 0; part < 4; part++)
                {
                    // With 252, part 0 (109) is fully covered and leaves 143; part 1 (174) is not,
                    // so filled is 1 and 143 pixels of it are drawn.
                    if(filled == -1 && remaining > partHeights[part])
                    {
                        graphics.setColor(0x711719);
                        remaining -= partHeights[part];
                    } else
                    {
                        graphics.setColor(0x545346);
                        if(filled == -1)
                            filled = part;
                    }
                    graphics.fillRect(barRects[part << 2] + 1, barRects[(part << 2) + 1] + 1, barRects[(part << 2) + 2] - 1, barRects[(part << 2) + 3] - 1);
                }

                graphics.setColor(0x711719);

                // The leading edge of at most 4 pixels is drawn in the cycling colour.
                int tail = remaining > 4 ? 4 : remaining;
                switch(filled)
                {
                    // Part 0 fills upward from its bottom, part 1 rightward, part 2 downward and
                    // part 3 leftward from its right end, so the bar runs on around the frame.
                    case 0:
                        graphics.fillRect(barRects[filled << 2] + 1, (barRects[(filled << 2) + 1] + barRects[(filled << 2) + 3]) - remaining, barRects[(filled << 2) + 2] - 1, remaining);
                        graphics.setColor(barColors[(int) frameTime & 0x3]);
                        graphics.fillRect(barRects[filled << 2] + 1, (barRects[(filled << 2) + 1] + barRects[(filled << 2) + 3]) - remaining, barRects[(filled << 2) + 2] - 1, tail);
                        break;

                    case 1:
                        graphics.fillRect(barRects[filled << 2] + 1, barRects[(filled << 2) + 1] + 1, remaining, barRects[(filled << 2) + 3] - 1);
                        graphics.setColor(barColors[(int) frameTime & 0x3]);
                        graphics.fillRect((barRects[filled << 2] + 1 + remaining) - tail, barRects[(filled << 2) + 1] + 1, tail, barRects[(filled << 2) + 3] - 1);
                        break;

                    case 2:
                        graphics.fillRect(barRects[filled << 2] + 1, barRects[(filled << 2) + 1] + 1, barRects[(filled << 2) + 2] - 1, remaining);
                        graphics.setColor(barColors[(int) frameTime & 0x3]);
                        graphics.fillRect(barRects[filled << 2] + 1, barRects[(filled << 2) + 1] + 1 + remaining - tail, barRects[(filled << 2) + 2] - 1, tail);
                        break;

                    case 3:
                        graphics.fillRect((barRects[filled << 2] + barRects[(filled << 2) + 2]) - remaining, barRects[(filled << 2) + 1] + 1, remaining, barRects[(filled << 2) + 3] - 1);
                        graphics.setColor(barColors[(int) frameTime & 0x3]);
                        graphics.fillRect((barRects[filled << 2] + barRects[(filled << 2) + 2]) - remaining, barRects[(filled << 2) + 1] + 1, tail, barRects[(filled << 2) + 3] - 1);
                        break;
                }
            }

            if(firstItem > 0)
                drawTriangleIcon(110, 34, 2, 0, 0, 0);
            if(firstItem + perRow < vars[7])
                drawTriangleIcon(110, 68, 2, 0, 0, 1);

            // The first five frames of the list cover it with stripes every 5 pixels whose width
            // shrinks from 5 to 1, opening the panel.
            if(introTicks < 5)
            {
                graphics.setClip(8, 15, 110, 70);
                graphics.setColor(0xC6BE73);
                for(int col = 8; col < 257; col += 5)
                    graphics.fillRect(col, 15, 5 - introTicks, 70);
            }
        }
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Runs one duel frame for the figure at heroX: entry walk, combo input, strike, dodge and the
     * ending, and then advances the opening sweep.
     */
    private void updateHero()
    {
        // Left soft key opens the pause menu; updateEnemy still runs in this frame.
        if(keyCode == KEY_SOFTKEY1)
        {
            pushState(4);
            return;
        }
        
        dirty = true;
        switch(fightState)
        {
            case 0:
                // Walks in 2 pixels a frame from -20, reaching 30 after 25 frames.
                if(heroX < 30)
                    heroX += 2;
                
                if(phaseTimer == 40)
                {
                    fightState = 1;
                    heroX = 30;
                    phaseTimer = 0;
                }
                // The top bar slides down over frames 21 to 40, reaching scrollY 0 as the turn
                // begins.
                if(phaseTimer > 20)
                {
                    scrollY--;
                    if(scrollY <= 0)
                        scrollY = 0;
                }
                break;

            case 1:
                heroX = 30;
                if(enemyHp == 0)
                {
                    fightState = 2;
                    phaseTimer = 0;
                } else
                if(phaseTimer == 1)
                {
                    for(int slot = 0; slot < 4; slot++)
                        comboArrows[slot] = comboKeys[nextRandom() & 0x3];
                    pickTipIndex();
                    comboIndex = 0;
                    heroY = 33;
                } else
                if(phaseTimer > 0)
                {
                    // Automatic mode (vars[40] == 1) enters the combo on its own, one arrow on
                    // each frame where frameTime is a multiple of 11.
                    if(vars[40] == 1)
                    {
                        if(vars[37] == 0 && (int) frameTime % 11 == 0)
                        {
                            comboIndex++;
                            if(comboIndex >= 4)
                            {
                                attackStep = 0;
                                fightState = 3;
                            }
                            actionTimer = 0;
                        }
                        // In automatic mode there is a 20 in 256 chance each frame to dodge while
                        // the opponent's attack is at tick 8 or 9.
                        if(vars[37] == 0 && combatTick > 7 && combatTick < 10 && nextRandom() < 20)
                            fightState = 4;
                    } else
                    {
                        // Arrow input counts only while the opponent is idle or in the first two
                        // ticks of its attack.
                        if(combatTick < 2)
                        {
                            // Maps the number keys onto the arrow codes in place, so both key sets
                            // drive the same comparison.
                            switch(keyCode)
                            {
                                case KEY_NUM8:
                                    keyCode = KEY_DOWN_ARROW;
                                    break;

                                case KEY_NUM2:
                                    keyCode = KEY_UP_ARROW;
                                    break;

                                case KEY_NUM4:
                                    keyCode = KEY_LEFT_ARROW;
                                    break;

                                case KEY_NUM6:
                                    keyCode = KEY_RIGHT_ARROW;
                                    break;

                                default:
                                    break;
                            }
                            switch(keyCode)
                            {
                                default:
                                    break;

                                case KEY_RIGHT_ARROW:
                                case KEY_LEFT_ARROW:
                                case KEY_DOWN_ARROW:
                                case KEY_UP_ARROW:
                                    // A wrong key is ignored; only the expected arrow advances,
                                    // and the fourth starts the strike (fightState 3).
                                    if(keyCode == comboArrows[comboIndex])
                                    {
                                        comboIndex++;
                                        if(comboIndex >= 4)
                                        {
                                            attackStep = 0;
                                            fightState = 3;
                                        }
                                        actionTimer = 0;
                                    }
                                    break;
                            }
                        }
                        switch(keyCode)
                        {
                            // Key 5 starts a dodge at any time in this phase unless the opponent
                            // is evading.
                            case KEY_NUM5:
                                if(fightState != 2 && combatState != 4)
                                {
                                    fightState = 4;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
                actionTimer++;
                break;

            case 2:
                showPrompt = false;
                // vars[25] < 0 ends with a fall: the figure whose HP ran out drops 4 pixels a
                // frame to y 73, or with vars[37] set the hero's offsets shift instead.
                if(vars[25] < 0)
                {
                    if(enemyHp == 0)
                        if(vars[37] == 0)
                        {
                            if(heroY < 73)
                                heroY += 4;
                        } else
                        {
                            if(phaseTimer == 1)
                            {
                                heroOffsetX -= 6;
                                heroOffsetY += 8;
                            }
                            if(phaseTimer == 3)
                            {
                                heroOffsetX--;
                                heroOffsetY++;
                            }
                        }
                    if(playerHp == 0 && enemyY < 73)
                        enemyY += 4;
                }
                // vars[25] >= 0 ends with the opponent running off to the right, 10 pixels a frame
                // up to x 148.
                if(vars[25] >= 0 && phaseTimer > 1 && enemyX < 148)
                    enemyX += 10;
                // phaseTimer was reset when this phase began, so it reaches 30 even if stepTimer
                // has already passed 30.
                if(phaseTimer == 30 || stepTimer == 30)
                {
                    // Result of the fight for the script: 1 when enemyHp ran out
                    pushValue(enemyHp == 0 ? 1 : 0);
                    popState();
                    phaseTimer = 0;
                    stepTimer = 0;
                    // Restores the plain background that updateEnemy switches to vars[9] = 3
                    // during attacks in vars[37] duels.
                    if(vars[37] != 0)
                        vars[9] = 0;
                }
                break;

            case 3:
                // Held true for the whole strike, so the opponent's hit at combatTick 17 cannot
                // land meanwhile.
                dodged = true;
                if(attackStep < 10)
                    heroX -= 5;
                if(attackStep > 1)
                {
                    showPrompt = true;
                    if((frameTime & 1L) == 0)
                    {
                        promptHit[promptIndex] = 1;
                        if(promptIndex > 0)
                            promptHit[promptIndex - 1] = 0;
                    }
                    // One more letter every third frame, up to five; the highlight flag moves on
                    // even frames.
                    if((int) (frameTime % 3L) == 0)
                    {
                        promptIndex++;
                        if(promptIndex >= 6)
                        {
                            promptIndex = 5;
                            promptHit[promptIndex] = 0;
                        }
                    }
                }
                // Steps 0 to 9 back off 50 pixels to -20, steps 10 to 14 dash 60 pixels each, then
                // the figure re-enters from -20; returning to phase 1 snaps it to 30.
                if(attackStep >= 10 && attackStep < 15)
                    heroX += 60;
                if(attackStep == 15)
                    heroX = -20;
                if(attackStep > 15)
                    if(heroX < 30)
                        heroX += 5;
                    else
                        heroX = 30;
                // The strike deals one point at step 17 unless the opponent rolled dodgeReady, in
                // which case updateEnemy plays its evade instead.
                if(attackStep == 17 && !dodgeReady)
                    playerHp--;
                attackStep++;
                // After 20 steps the duel ends if playerHp ran out, otherwise a new turn starts;
                // phaseTimer becomes 1 after the increment below, so fresh arrows are picked next
                // frame.
                if(attackStep >= 20)
                {
                    if(playerHp == 0)
                    {
                        fightState = 2;
                        phaseTimer = 0;
                    } else
                    {
                        fightState = 1;
                        actionTimer = 0;
                        dodgeReady = false;
                        dodged = false;
                        turnFlag = true;
                        showPrompt = false;
                        promptIndex = 0;
                        heroX = 30;
                    }
                    phaseTimer = 0;
                    attackStep = 0;
                }
                break;

            case 4:
                // Steps back 4 pixels a frame for 6 frames, then returns; the dodge ends once
                // dodgeTick passes 10.
                if(dodgeTick < 6)
                    heroX -= 4;
                if(dodgeTick >= 6 && dodgeTick < 12)
                    if(heroX < 30)
                        heroX += 4;
                    else
                        heroX = 30;
                dodgeTick++;
                // dodged is set only if dodgeTick is 7..9 while combatTick is 16..19, just before
                // the hit that updateEnemy applies at combatTick 17.
                if(dodgeTick > 6)
                {
                    if(combatTick > 15 && combatTick < 20 && dodgeTick < 10)
                        dodged = true;
                    if(dodgeTick > 10)
                        if(enemyHp != 0)
                        {
                            dodgeTick = 0;
                            fightState = 1;
                        } else
                        {
                            dodgeTick = 0;
                            fightState = 2;
                            phaseTimer = 0;
                        }
                }
                break;
        }
        // Incremented after the switch, so a phase that sets phaseTimer to 0 sees 1 on its next
        // frame.
        phaseTimer++;
        animTicks++;

        if(flashActive)
        {
            // Widens by 20 a frame from 0 to 100 (five frames), then holds for 10 frames and
            // narrows by 20 a frame until flashTick reaches 30.
            if(flashWidth < 89 && flashTick == 0)
            {
                flashWidth += 20;
                flashOffset += 20;
                return;
            }
            flashTick++;
            if(flashTick > 10 && flashTick < 30)
                flashWidth -= 20;
            if(flashTick >= 30)
            {
                flashWidth = 0;
                flashActive = false;
            }
        }
    }

    /**
     * Runs one duel frame for the figure at enemyX: entry walk, waiting with a random evade roll,
     * attacking and evading.
     */
    private void updateEnemy()
    {
        switch(combatState)
        {
            case 0:
                // Walks in from 128 to 80 at 4 pixels a frame and waits there until stepTimer
                // reaches 40.
                if(enemyX > 80)
                    enemyX -= 4;
                else
                    enemyX = 80;
                if(stepTimer == 40)
                {
                    combatState = 1;
                    stepTimer = 0;
                }
                break;

            case 1:
                // If playerHp has run out the opponent stops acting; updateHero ends the duel.
                if(playerHp == 0)
                {
                    combatState = 3;
                    break;
                }
                if(turnFlag)
                {
                    // Chance of dodgeReady per turn by level: 10 in 256, 60 in 256, 120 in 256, or
                    // always at level 3.
                    if(vars[12] == 0 && nextRandom() < 10 || vars[12] == 1 && nextRandom() < 60 || vars[12] == 2 && nextRandom() < 120 || vars[12] == 3)
                        dodgeReady = true;
                    turnFlag = false;
                }
                // stepTimer is 1 on the first waiting frame after a reset, so new tip glyphs are
                // picked once per wait.
                if(stepTimer == 1)
                    pickTipChars();
                stepTimer++;
                // With the double increment, level 0 needs stepTimer 80, about 40 frames; the
                // attack waits while a combo strike is past its second step.
                if(stepTimer >= cooldowns[vars[12]] << 2 && attackStep < 2)
                    combatState = 2;
                else
                if(dodgeReady && attackStep > 10)
                {
                    combatState = 4;
                    animTicks++;
                }
                enemyX = 80;
                break;

            case 2:
                // dodgeReady is forced on at the start of every attack, so a combo strike landing
                // during it does no damage.
                if(combatTick == 0)
                    dodgeReady = true;
                // Clears any earlier dodge at tick 2, so only a dodge timed near the hit counts.
                if(combatTick == 2)
                    dodged = false;
                // Ticks 0 to 10 back off to 128, ticks 11 to 15 dash 50 pixels a tick to -20.
                if(combatTick <= 10)
                    if(enemyX < 128)
                        enemyX += 5;
                    else
                        enemyX = 128;
                if(combatTick > 10 && combatTick <= 15)
                    if(enemyX > -20)
                        enemyX -= 50;
                    else
                        enemyX = -20;
                // In vars[37] duels the background turns to fill mode 3 for the end of the attack.
                if(combatTick > 15 && vars[37] != 0)
                    vars[9] = 3;
                // Tick 17 is the hit; the dodge window in updateHero closes just before it.
                if(combatTick == 17 && !dodged)
                {
                    enemyHp--;
                    actionTimer = 0;
                    comboIndex = 0;
                }
                combatTick++;
                // After 20 ticks the attack ends; a dodged attack also rerolls dodgeReady on the
                // next turn.
                if(combatTick >= 20)
                {
                    if(enemyHp == 0)
                    {
                        phaseTimer = 0;
                        attackStep = 0;
                        combatState = 3;
                    } else
                    {
                        combatState = 1;
                        if(dodged)
                        {
                            dodged = false;
                            dodgeReady = false;
                            turnFlag = true;
                        }
                    }
                    combatTick = 0;
                    stepTimer = 0;
                    enemyX = 80;
                }
                break;

            case 4:
                // Steps 5 pixels right for 6 ticks and back for 5, then returns to waiting.
                if(hitTick < 6)
                    enemyX += 5;
                if(hitTick >= 6 && hitTick <= 10)
                    enemyX -= 5;
                hitTick++;
                if(hitTick > 10)
                {
                    hitTick = 0;
                    dodgeReady = false;
                    turnFlag = true;
                    // Once animTicks reaches a positive vars[25], the evade ends the duel instead;
                    // both machines move to their ending phases.
                    if(vars[25] > 0 && animTicks >= vars[25])
                    {
                        fightState = 2;
                        combatState = 3;
                        phaseTimer = 0;
                    } else
                    {
                        combatState = 1;
                    }
                    enemyX = 80;
                }
                break;
        }
        // Runs for every combatState, which is why stepTimer rises twice per frame while waiting.
        stepTimer++;
    }

    /**
     * Advances the game by one frame for the current state; the following repaint draws the
     * result.
     */
    private void updateFrame()
    {
        // keyPressed runs on another thread and is synchronized on this, so a press cannot slip in
        // between reading and clearing newKey.
        synchronized(this)
        {
            keyCode = newKey;
            newKey = 0;
        }
        // Counts frames while a key is held; keyReleased stops it with -1.
        if(keyTimer >= 0)
            keyTimer++;
        System.gc();
        switch(state)
        {
            case 0:
                // Each splash image shows for 15 frames; after the second one the game is
                // initialized.
                if(++loadTimer == 15)
                {
                    if(loadingStage >= 2)
                    {
                        loadingImage = null;
                        initGame();
                        break;
                    }
                    loadingStage++;
                    loadingImage = null;
                }
                // An image is loaded when none is held, and loadTimer restarts from 0 once it has
                // loaded.
                if(loadingImage == null)
                    try
                    {
                        loadingImage = Image.createImage("/l" + loadingStage + ".png");
                        loadTimer = 0;
                    }
                    catch(Exception exception)
                    {
                    }
                break;

            case 1:
                runScript();
                animateSprites();
                switch(keyCode)
                {
                    case KEY_NUM5:
                        // Key 5 returns to the title and makes the text box visible again.
                        resetGame();
                        vars[20] = 0;
                        break;
                }
                break;

            case 2:
                menuTick++;
                // Ignores keys on the very first frame of the title menu.
                if(menuTick > 1)
                {
                    switch(keyCode)
                    {
                        case KEY_SOFTKEY1:
                        case KEY_SOFTKEY3:
                            switch(cursor)
                            {
                                case 0:
                                    // Starts the script from pc 0 and switches straight to state
                                    // 3, which replaces the title rather than stacking on it.
                                    resetInterpreter();
                                    state = 3;
                                    scrollOffset = 0;
                                    unloadLogoImage();
                                    break;

                                case 1:
                                    // Same start with vars[18] set to 1, which the script can read
                                    // through op 7; leftover sprites are dropped first.
                                    resetInterpreter();
                                    vars[18] = 1;
                                    state = 3;
                                    trimSpriteImages(0);
                                    unloadLogoImage();
                                    break;

                                case 2:
                                    // Help and about are pushed, so their back key returns to this
                                    // menu.
                                    pushState(6);
                                    scrollOffset = 0;
                                    break;

                                case 3:
                                    pushState(5);
                                    scrollOffset = 0;
                                    break;

                                case 4:
                                    running = false;
                                    break;
                            }
                            break;

                        case KEY_RIGHT_ARROW:
                        case KEY_NUM6:
                            cursor++;
                            if(cursor > 4)
                                cursor = 0;
                            break;

                        case KEY_LEFT_ARROW:
                        case KEY_NUM4:
                            cursor--;
                            if(cursor < 0)
                                cursor = 4;
                            break;
                    }
                }

                break;

            case 3:
                runScript();
                animateSprites();

                switch(keyCode)
                {
                    // The script polls these flags to see soft-key presses while it runs.
                    case KEY_SOFTKEY1:
                        vars[17] = 1;
                        break;

                    case KEY_SOFTKEY2:
                        vars[11] = 1;
                        break;
                }

                break;

            case 4:
                // Pause-menu navigation wraps around the four rows.
                switch(keyCode)
                {
                    case KEY_NUM2:
                    case KEY_UP_ARROW:
                        cursor--;
                        if(cursor < 0)
                            cursor = 3;
                        break;

                    case KEY_NUM8:
                    case KEY_DOWN_ARROW:
                        cursor++;
                        if(cursor > 3)
                            cursor = 0;
                        break;

                    case KEY_SOFTKEY3:
                    case KEY_SOFTKEY1:
                        switch(cursor)
                        {
                            // Resume: pops back and marks the scene dirty so it is redrawn over
                            // the menu.
                            case 0:
                                popState();
                                dirty = true;
                                break;

                            case 1:
                                pushState(6);
                                scrollOffset = 0;
                                break;

                            case 2:
                                pushState(5);
                                scrollOffset = 0;
                                break;

                            case 3:
                                // Quit to title: empties the state stack before resetGame sets
                                // state 2.
                                resetStateStack();
                                resetGame();
                                break;
                        }
                        break;
                }

                break;

            case 5:
            case 6:
                // Scrolls on the held key, so holding a direction keeps scrolling one line per
                // frame.
                switch(pressedKey)
                {
                    case KEY_UP_ARROW:
                    case KEY_NUM2:
                        if(scrollOffset > 0)
                            scrollOffset--;
                        break;

                    case KEY_DOWN_ARROW:
                    case KEY_NUM8:
                        if(scrollOffset < scrollMax - scrollPage)
                            scrollOffset++;
                        break;

                    case KEY_SOFTKEY2:
                        // Restores the cursor to the item that opened this screen: help is item 2
                        // and about item 3 on the title, one less on the pause menu.
                        cursor = state != 6 ? 3 : 2;
                        popState();
                        if(state == 4)
                            cursor--;
                        break;
                }
                break;

            case 7:
                // Counts the transition down one frame at a time and pops back when it reaches 0;
                // render derives the drawing progress from vars[1].
                if(vars[1] > 0)
                    vars[1]--;
                else
                    popState();
                animateSprites();
                break;

            case 8:
                if(vars[1] > 0)
                    vars[1]--;
                else
                    popState();
                animateSprites();
                break;

            case 9:
                // Parses the next page from scriptData into dialogLines; vars[3] is the text's
                // address, vars[4] the read offset and vars[5] the text length.
                if(dialogNeedParse)
                {
                    typeProgress = 0;
                    dialogDone = false;
                    int markCount = 0;
                    for(int mark = 0; mark < dialogMarks.length; mark++)
                        dialogMarks[mark][0] = -1;
                    for(int row = 0; row < dialogLines.length; row++)
                        for(int col = 0; col < dialogLines[row].length; col++)
                            dialogLines[row][col] = ' ';
// Fills at most two rows of nine cells; control codes lower col so they take no cell.
loop:
                    for(int row = 0; row < 2; row++)
                    {
                        for(int col = 0; col < 9; col++)
                        {
                            char c = scriptData[vars[3] + vars[4]];
                            vars[4]++;
                            switch(c)
                            {
                                // '$' ends the page early.
                                case '$':
                                    row = 3;
                                    col = 10;
                                    break loop;

                                // '%' plus a letter selects the speaker: 'c' gives 2 and 'B' gives
                                // 27.
                                case '%':
                                    if(scriptData[vars[3] + vars[4]] >= 'a')
                                        vars[6] = scriptData[vars[3] + vars[4]] - 'a';
                                    else
                                        vars[6] = scriptData[vars[3] + vars[4]] - 'A' + 26;
                                    vars[4]++;
                                    col--;
                                    break;

                                // '*' plus a digit starts a colour at the next cell: 0 the normal
                                // text colour, 1 or 2 red, others white. At most four marks fit on
                                // a page.
                                case '*':
                                    dialogMarks[markCount][0] = row;
                                    dialogMarks[markCount][1] = col;
                                    dialogMarks[markCount][2] = scriptData[vars[3] + vars[4]] - '0';
                                    switch(dialogMarks[markCount][2])
                                    {
                                        case 0:
                                            dialogMarks[markCount][2] = 0x46433F;
                                            break;

                                        case 1:
                                            dialogMarks[markCount][2] = 0x933218;
                                            break;

                                        case 2:
                                            dialogMarks[markCount][2] = 0x933218;
                                            break;

                                        default:
                                            dialogMarks[markCount][2] = 0xffffff;
                                            break;
                                    }
                                    markCount++;
                                    vars[4]++;
                                    col--;
                                    break;

                                // A backslash places the next character literally, so '$', '%' and
                                // '*' can appear as text.
                                case '\\':
                                    dialogLines[row][col] = scriptData[vars[3] + vars[4]];
                                    vars[4]++;
                                    break;

                                default:
                                    dialogLines[row][col] = c;
                                    break;
                            }
                            // Stops at the end of the text.
                            if(vars[4] >= vars[5])
                            {
                                row = 3;
                                col = 10;
                                break loop;
                            }
                        }

                    }

                    // If the page filled up exactly before a '$', that '$' is consumed so the next
                    // page does not come out empty.
                    if(vars[4] < vars[5] && scriptData[vars[3] + vars[4]] == '$')
                        vars[4]++;
                    dialogNeedParse = false;
                } else
                if(typeProgress < 200)
                    typeProgress++;
                
                // Holding a confirm key for more than 6 frames repeats it every frame, skipping
                // quickly through the dialogue.
                if((pressedKey == KEY_SOFTKEY2 || pressedKey == KEY_SOFTKEY3 || pressedKey == KEY_NUM5) && keyTimer > 6)
                    keyCode = KEY_SOFTKEY3;
                
                switch(keyCode)
                {
                    case KEY_SOFTKEY3:
                    case KEY_SOFTKEY2:
                    case KEY_NUM5:
                        // The first press completes the typing of the current page.
                        if(!dialogDone)
                        {
                            typeProgress = 200;
                            break;
                        }
                        // Last page: clears the speaker and returns to the script.
                        if(vars[4] >= vars[5] - 1)
                        {
                            vars[6] = -1;
                            popState();
                            keyCode = 0;
                            break;
                        }
                        // Otherwise the next frame parses the next page.
                        dialogNeedParse = true;
                        break;

                    case KEY_SOFTKEY1:
                        pushState(4);
                        break;
                }
                
                animateSprites();
                break;

            case 10:
                if(!textLoaded)
                {
                    // The script pushes the timeout index, the rows per item and the list address;
                    // they are popped in the reverse order. The char cast reads the address as
                    // unsigned 16 bits.
                    char address = (char) popValue();
                    // The list holds a count followed by the address of each item's text.
                    vars[7] = (short) scriptData[address];
                    for(int index = 0; index < vars[7]; index++)
                        loadTextLine(scriptData[address + 1 + index], index);
                    vars[8] = popValue();
                    vars[10] = popValue();
                    tickCounter = tickDelays[vars[10]];
                    for(int index = 0; index < vars[7]; index++)
                        textScroll[index] = 0;
                    textLoaded = true;
                }
                // With a timeout the cursor's item is returned automatically when the count
                // reaches 0.
                if(vars[10] != 3)
                {
                    tickCounter--;
                    if(tickCounter == 0)
                    {
                        pushValue(cursor);
                        popState();
                    }
                }
                // Keys pressed during the opening wipe are discarded.
                if(introTicks < 5)
                {
                    introTicks++;
                    keyCode = 0;
                    return;
                }
                switch(keyCode)
                {
                    case KEY_UP_ARROW:
                    case KEY_NUM2:
                        textScroll[cursor] = 0;
                        cursor--;
                        if(cursor < 0)
                            cursor = vars[7] - 1;
                        break;

                    case KEY_DOWN_ARROW:
                    case KEY_NUM8:
                        textScroll[cursor] = 0;
                        cursor++;
                        if(cursor >= vars[7])
                            cursor = 0;
                        break;

                    case KEY_LEFT_ARROW:
                    case KEY_NUM4:
                        if(textScroll[cursor] > 0)
                            textScroll[cursor]--;
                        break;

                    case KEY_RIGHT_ARROW:
                    case KEY_NUM6:
                        // Pages right only while text remains beyond the current page of
                        // charsPerLine * vars[8] characters.
                        if(textLengths[cursor] > (textScroll[cursor] + 1) * charsPerLine * vars[8])
                            textScroll[cursor]++;
                        break;

                    // The chosen index goes back to the script on the value stack.
                    case KEY_SOFTKEY3:
                    case KEY_SOFTKEY1:
                    case KEY_NUM5:
                        pushValue(cursor);
                        popState();
                        textScroll[cursor] = 0;
                        break;
                }
                break;

            // updateHero can pop the state before updateEnemy runs in the same frame.
            case 11:
                animateSprites();
                updateHero();
                updateEnemy();
                break;

            case 12:
                switch(pressedKey)
                {
                    case KEY_UP_ARROW:
                    case KEY_NUM2:
                        if(scrollOffset > 0)
                            scrollOffset--;
                        break;

                    case KEY_DOWN_ARROW:
                    case KEY_NUM8:
                        if(scrollOffset < scrollMax - scrollPage)
                            scrollOffset++;
                        break;
                }
                // Stages 0 and 1 show story pages; a confirm press on stage 2 returns to the
                // title.
                switch(endingStage)
                {
                    default:
                        break;

                    case 0:
                    case 1:
                        if(keyCode == KEY_SOFTKEY1 || keyCode == KEY_NUM5)
                            endingStage++;
                        break;

                    case 2:
                        if(keyCode == KEY_SOFTKEY1 || keyCode == KEY_NUM5)
                            resetGame();
                        break;
                }
                break;

            case 13:
                // Counts frames in the choice mode for the script to read.
                vars[38]++;
                if(!textLoaded)
                {
                    // The data holds the left column's size and entries, then the right column's
                    // size and entries; each column holds at most 8.
                    int address = (char) popValue();
                    vars[21] = (short) scriptData[address];
                    for(int index = 0; index < vars[21]; index++)
                        choiceLists[0][index] = (short) scriptData[++address];
                    vars[22] = (short) scriptData[++address];
                    for(int index = 0; index < vars[22]; index++)
                        choiceLists[1][index] = (short) scriptData[++address];
                    textLoaded = true;
                }
                choiceTimer++;
                if(choiceTimer > 10)
                    switch(keyCode)
                    {
                        case KEY_SOFTKEY1:
                        case KEY_NUM5:
                            pushValue(cursor);
                            popState();
                            break;

                        // Up and down wrap within the column the cursor is in; cursor values from
                        // vars[21] upward belong to the right column.
                        case KEY_NUM8:
                        case KEY_DOWN_ARROW:
                            if(cursor < vars[21])
                            {
                                cursor++;
                                if(cursor >= vars[21])
                                    cursor = 0;
                                vars[30] = choiceLists[0][cursor];
                            } else
                            {
                                cursor++;
                                if(cursor >= vars[21] + vars[22])
                                    cursor = vars[21];
                                vars[30] = choiceLists[1][cursor - vars[21]];
                            }
                            break;

                        case KEY_NUM2:
                        case KEY_UP_ARROW:
                            if(cursor < vars[21])
                            {
                                cursor--;
                                if(cursor < 0)
                                    cursor = vars[21] - 1;
                                vars[30] = choiceLists[0][cursor];
                            } else
                            {
                                cursor--;
                                if(cursor < vars[21])
                                    cursor = vars[21] + vars[22] - 1;
                                vars[30] = choiceLists[1][cursor - vars[21]];
                            }
                            break;

                        // Left and right jump to the first entry of the other column.
                        case KEY_NUM6:
                        case KEY_NUM4:
                        case KEY_RIGHT_ARROW:
                        case KEY_LEFT_ARROW:
                            if(cursor < vars[21])
                            {
                                cursor = vars[21];
                                vars[30] = choiceLists[1][0];
                            } else
                            {
                                cursor = 0;
                                vars[30] = choiceLists[0][0];
                            }
                            break;
                    }
                break;
        }

        System.gc();
        // Cleared so each press is handled in exactly one frame.
        keyCode = 0;
    }

    /**
     * Copies the text at address (a length cell followed by characters) into slot, reusing the
     * slot's buffer when it is long enough.
     */
    private void loadTextLine(int address, int slot)
    {
        char length = scriptData[address];
        if(textLines[slot] == null || textLines[slot].length < length)
            textLines[slot] = new char[length];
        textLengths[slot] = length;
        for(int index = 0; index < length; index++)
            textLines[slot][index] = scriptData[index + 1 + address];

    }

    /**
     * Appends a sprite while fewer than 16 exist; kind 0 to 12 loads a background from /bg and
     * kind 13 and above loads portrait kind - 13.
     */
    private void addSprite(int kind, int type, int x, int y, int w, int h, int duration, int flag)
    {
        if(spriteCount < 16)
        {
            dirty = true;
            // The first sprite is the backdrop, and forceMirror can force its mirrored copy. When
            // this test runs, kind must be below forceMirror.length (14).
            if(spriteCount == 0 && flag == 0 && forceMirror[kind] == 1)
                flag = 1;
            int[] sprite = spriteData[spriteCount];
            sprite[0] = type;
            sprite[1] = 0;
            if(kind < 13)
                spriteImages[spriteCount] = loadBackground(kind);
            else
            {
                spriteImages[spriteCount] = loadPortrait(kind - 13);
                // A portrait ignores the y argument and stands on the bottom of the 73-pixel scene
                // area.
                y = 73 - spriteImages[spriteCount].getHeight();
            }
            sprite[2] = x;
            sprite[3] = y;
            // Type 2 stores a target that lies (w, h) away from the start, type 3 starts fully
            // hidden, and the rest store w and h; for a wave sprite (type 1) duration becomes the
            // amplitude.
            if(type == 2)
            {
                sprite[4] = sprite[2] + w;
                sprite[5] = sprite[3] + h;
            } else
            if(type == 3)
                sprite[4] = 0;
            else
            {
                sprite[4] = w;
                sprite[5] = h;
            }
            sprite[6] = duration;
            sprite[7] = flag;
            // The first sprite's mirrored copy uses no overlap; other mirrored sprites take it
            // from mirrorOffsets, so they must be portraits.
            if(flag == 1)
                sprite[8] = spriteCount <= 0 ? 0 : mirrorOffsets[kind - 13];
            spriteCount++;
            vars[14] = spriteCount;
        }
    }

    /**
     * Binds the slot to the index the next sprite receives and adds that portrait with its
     * mirrored copy on.
     */
    private void addSpriteSlot(int slot, int x, int y, int type, int w, int h, int duration)
    {
        spriteSlots[slot][0] = 1;
        spriteSlots[slot][1] = spriteCount;
        addSprite(slot + 13, type, x, y, w, h, duration, 1);
    }

    /**
     * Restarts a sprite's animation; for type 2 the new target is (dx, dy) away from where the
     * sprite is now.
     */
    private void setSpriteFrame(int index, int type, int dx, int dy, int duration)
    {
        int[] sprite = spriteData[index];
        sprite[0] = type;
        sprite[1] = 0;
        sprite[6] = duration;
        if(type == 2)
        {
            sprite[4] = sprite[2] + dx;
            sprite[5] = sprite[3] + dy;
        }
    }

    /**
     * Moves the last sprite into the freed row, so drawing order changes for that sprite.
     */
    private void removeSprite(int index)
    {
        if(index < 0 || index >= spriteCount)
            return;
        dirty = true;
        spriteCount--;
        vars[14] = spriteCount;
        int tmp[] = spriteData[index];
        spriteData[index] = spriteData[spriteCount];
        spriteData[spriteCount] = tmp;
        spriteImages[index] = spriteImages[spriteCount];
        spriteImages[spriteCount] = null;
    }

    /**
     * Advances the screen shake and every sprite's animation by one frame, marking the scene dirty
     * when something moves.
     */
    private void animateSprites()
    {
        if(shakeMode != 0)
        {
            dirty = true;
            
            switch(shakeMode)
            {
                case 1:
                    // Random offsets of amp / 2 below to just under amp / 2 above zero for 20
                    // ticks; amp must be nonzero.
                    shakeDx = -(shakeAmp >> 1) + nextRandom() % shakeAmp;
                    shakeDy = -(shakeAmp >> 1) + nextRandom() % shakeAmp;
                    if(shakeTick >= shakeSteps[1])
                    {
                        shakeMode = 0;
                        shakeDy = 0;
                        shakeDx = 0;
                    }
                    break;

                case 2:
                    // Modes 2 and 3 bob the scene up and down and hand over to each other until
                    // setShake stops them.
                    if(shakeTick <= shakeSteps[2] >> 1)
                        shakeDy -= 2;
                    else
                        shakeDy += 2;
                    if(shakeTick >= shakeSteps[2])
                    {
                        shakeDy = 0;
                        shakeDx = 0;
                        shakeTick = 0;
                        shakeMode = 3;
                    }
                    break;

                case 3:
                    if(shakeTick <= shakeSteps[3] >> 1)
                        shakeDy -= 4;
                    else
                        shakeDy += 4;
                    if(shakeTick > shakeSteps[3])
                    {
                        shakeDy = 0;
                        shakeDx = 0;
                        shakeTick = 0;
                        shakeMode = 2;
                    }
                    break;
            }
            shakeTick++;
        }
        for(int index = spriteCount - 1; index >= 0; index--)
        {
            int[] sprite = spriteData[index];
            switch(sprite[0])
            {
                case 1:
                    dirty = true;
                    // Wave phase cycles through the 36 samples of waveOffsets.
                    sprite[1]++;
                    if(sprite[1] == 36)
                        sprite[1] = 0;
                    break;

                case 2:
                    if(sprite[1] < sprite[6])
                    {
                        // Moves a share of the remaining distance each tick so the sprite lands
                        // exactly on its target; 0 to 30 in 3 ticks goes 10, 20, 30.
                        int remain = sprite[6] - sprite[1];
                        sprite[2] += (sprite[4] - sprite[2]) / remain;
                        sprite[3] += (sprite[5] - sprite[3]) / remain;
                        sprite[1]++;
                        dirty = true;
                    }
                    break;

                case 3:
                    if(sprite[1] < sprite[6])
                    {
                        int remain = sprite[6] - sprite[1];
                        // Grows the revealed width toward the image width the same way.
                        sprite[4] += (spriteImages[index].getWidth() - sprite[4]) / remain;
                        sprite[1]++;
                        dirty = true;
                    }
                    break;
            }
        }
        System.gc();
    }

    /**
     * Starting a shake resets its tick and offsets; mode 0 stops it.
     */
    private void setShake(int mode, int amp)
    {
        shakeMode = mode;
        shakeAmp = amp;
        shakeTick = 0;
        shakeDy = 0;
        shakeDx = 0;
    }

    /**
     * Draws sprites from index 0 up to limit (or all for -1), each with its mirrored copy when
     * flagged.
     */
    private void drawSprites(int limit)
    {
        // Nothing is drawn unless something changed, so the previous scene stays on screen.
        if(!dirty)
            return;
        graphics.setClip(0, 0, 128, 73);
        // The title and state 1 let sprites cover the whole screen; elsewhere they are clipped to
        // the scene area.
        if(state == 1 || state == 2)
            graphics.setClip(0, 0, 128, 128);
        
        // With a background fill mode set, sprite 0 is skipped so the solid colour stays visible.
        for(int index = vars[9] != 0 ? 1 : 0; index < (limit != -1 ? limit : spriteCount); index++)
        {
            switch(spriteData[index][0])
            {
                case 3:
                    // Shows only the rightmost sprite[4] pixels; with width 60 at x 10 and 20
                    // revealed the clip starts at x 50. The missing break draws the image under
                    // this clip.
                    graphics.setClip(spriteData[index][2] + shakeDx + spriteImages[index].getWidth() - spriteData[index][4], spriteData[index][3] + shakeDy, spriteData[index][4], spriteImages[index].getHeight());

                case 0:
                case 2:
                    graphics.drawImage(spriteImages[index], spriteData[index][2] + shakeDx, spriteData[index][3] + shakeDy, 0);
                    if(spriteData[index][0] == 3)
                        graphics.setClip(0, 0, 128, 128);
                    break;

                case 1:
                    for(int row = 0; row < spriteImages[index].getHeight(); row++)
                    {
                        // Each row is shifted by amplitude times the sample over 256; amplitude 4
                        // at sample 256 gives 4 pixels.
                        int shift = spriteData[index][6] * waveOffsets[(spriteData[index][1] + row) % 36] >> 8;
                        // A one-pixel clip per row lets every row take its own shift, at the cost
                        // of one drawImage per row.
                        graphics.setClip(0, spriteData[index][3] + row + shakeDy, 128, 1);
                        graphics.drawImage(spriteImages[index], spriteData[index][2] + shift + shakeDx, spriteData[index][3] + shakeDy, 0);
                    }

                    graphics.setClip(0, 0, 128, 128);
                    break;
            }
            
            if(spriteData[index][7] == 1)
            {
                switch(spriteData[index][0])
                {
                    case 3:
                        graphics.setClip(spriteData[index][2] + shakeDx + spriteImages[index].getWidth() - spriteData[index][8], spriteData[index][3] + shakeDy, spriteData[index][4], spriteImages[index].getHeight());

                    case 0:
                    case 2:
                        // The flipped copy starts one image width to the right, pulled back by
                        // sprite[8]; an overlap of 1 makes the halves share a column.
                        drawImageFlipped(spriteImages[index], spriteData[index][2] + shakeDx + spriteImages[index].getWidth() - spriteData[index][8], spriteData[index][3] + shakeDy, 1);
                        break;

                    case 1:
                        for(int row = 0; row < spriteImages[index].getHeight(); row++)
                        {
                            int shift = spriteData[index][6] * waveOffsets[(spriteData[index][1] + row) % 36] >> 8;
                            graphics.setClip(0, spriteData[index][3] + row + shakeDy, 128, 1);
                            drawImageFlipped(spriteImages[index], spriteData[index][2] + shift + shakeDx + spriteImages[index].getWidth() - spriteData[index][8], spriteData[index][3] + shakeDy, 1);
                        }

                        break;
                }
                
                graphics.setClip(0, 0, 128, 128);
            }
        }

        graphics.setClip(0, 0, 128, 128);
        dirty = false;
    }

    /**
     * Raises the bar one percent at a time with a synchronous repaint for each step, so progress
     * shows while initGame blocks the loop.
     */
    private final void advanceLoadingBar(int percent)
    {
        while(loadProgress < percent)
        {
            loadProgress++;
            loadRedraw = true;
            repaint();
            serviceRepaints();
        }

        // Resets after 100 so a later loading starts from an empty bar.
        if(loadProgress == 100)
            loadProgress = 0;
        
        if(vars[36] == 1)
            loadRedraw = true;
    }

    private final void drawLoadingBar()
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xA28966);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0x544737);
        graphics.drawRect(25, 57, 79, 7);
        graphics.setColor(0xC23518);
        // The clip limits the fill to the progress; 40 percent gives 30 of 75 pixels.
        int width = loadProgress * 75 / 100;
        graphics.setClip(27, 59, width, 3);
        graphics.fillRect(27, 59, 75, 3);
        loadRedraw = false;
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the current state; while loadRedraw is set only the loading bar is drawn.
     */
    private void render()
    {
        if(loadRedraw)
        {
            drawLoadingBar();
            return;
        }
        
        switch(state)
        {
            case 0:
                if(loadingImage != null)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.drawImage(loadingImage, 128 - loadingImage.getWidth() >> 1, 128 - loadingImage.getHeight() >> 1, 0);
                    // On the first splash image a white rectangle is drawn over part of it on even
                    // frames, making that part blink.
                    if(loadingStage == 1)
                    {
                        graphics.setColor(0xffffff);
                        if((frameTime & 1) == 0L)
                            graphics.fillRect((128 - loadingImage.getWidth() >> 1) + 51, (128 - loadingImage.getHeight() >> 1) + 62, 77, 54);
                    }
                }

                return;

            case 1:
                drawScreen(2);
                return;
                
            case 2:
                drawTitleScreen();
                drawSprites(-1);
                return;
                
            case 3:
                drawBackground();
                drawSprites(-1);
                drawScreen(1);
                drawSoftKeys(2, 5);
                drawFlash();
                return;

            case 4:
                // States 4 and 13 break out to share the soft-key caption drawn after the switch.
                drawMenu();
                break;
                
            case 5:
                drawAboutScreen();
                drawSoftKeys(-1, 1);
                return;

            case 6:
                drawHelpScreen();
                drawSoftKeys(-1, 1);
                return;

            case 7:
                drawBackground();
                drawSprites(-1);
                drawTransition(vars[1], vars[13]);
                return;

            case 8:
                drawBackground();
                drawSprites(-1);
                // vars[1] counts down, so the progress passed here rises from 0 toward the full
                // length.
                drawTransition(transitionLengths[vars[13]] - vars[1], vars[13]);
                return;

            case 9:
                // Nothing is drawn until the page is parsed.
                if(dialogNeedParse)
                    return;
                drawBackground();
                drawSprites(-1);
                drawScreen(1);
                graphics.setColor(0xF1ECE2);
                drawText(dialogNames[vars[6]], nameX + 1, nameY + 1, 1);
                graphics.setColor(0x46433F);
                drawText(dialogNames[vars[6]], nameX, nameY, 1);
                if(dialogDone)
                    drawContinueIcon();
                drawSoftKeys(2, 5);
                graphics.setColor(0x46433F);
                for(int row = 0; row < 2; row++)
                {
                    for(int col = 0; col < dialogLines[row].length; col++)
                    {
                        // The light shadow is drawn first and the text colour restored, so a
                        // mark's colour carries on to the following cells until another mark.
                        int color = graphics.getColor();
                        graphics.setColor(0xF1ECE2);
                        graphics.drawChar(dialogLines[row][col], 10 + col * charWidth + 1, 78 + row * (fontHeight + 2) + 1, 0);
                        graphics.setColor(color);
                        for(int entry = 0; entry < dialogMarks.length; entry++)
                            if(row == dialogMarks[entry][0] && col == dialogMarks[entry][1])
                                graphics.setColor(dialogMarks[entry][2]);

                        graphics.drawChar(dialogLines[row][col], 10 + col * charWidth, 78 + row * (fontHeight + 2), 0);
                        // Draws cells up to typeProgress; with typeProgress 3 it stops after cell
                        // 2.
                        if(row * 9 + col + 1 >= typeProgress)
                            return;
                        // Unused cells were filled with spaces, so two spaces in a row mean the
                        // rest of the page is blank and the typing is done.
                        if(dialogLines[row][col] == ' ')
                        {
                            if(spaceSeen)
                            {
                                dialogDone = true;
                                spaceSeen = false;
                                return;
                            }
                            spaceSeen = true;
                        } else
                        {
                            spaceSeen = false;
                        }
                    }
                }
                // Reached when all 18 cells have been drawn.
                dialogDone = true;
                return;

            case 10:
                drawScreen(1);
                if(textLoaded)
                    drawItemList(false);
                drawSoftKeys(0, -1);
                return;
                
            case 11:
                drawBackground();
                // Only sprite 0, the backdrop, is drawn under the fighters.
                drawSprites(1);
                drawPlayerAndEnemy();
                drawEnemy();
                drawScreen(0);
                if(!flashActive)
                    drawSoftKeys(2, -1);
                drawFlash();
                return;

            case 12:
                switch(endingStage)
                {
                    case 0:
                    case 1:
                        graphics.setClip(0, 0, 128, 128);
                        fillPanel(0, 0, 128, 128);
                        graphics.setColor(0x424242);
                        scrollMax = drawWrappedText(storyTexts[endingStage], scrollOffset, 10, 20, 100, 180, true);
                        drawScrollbar();
                        break;

                    case 2:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        graphics.setColor(0xffffff);
                        drawText("\u672c\u5267\u7ec8", 128 - charWidth * 3 >> 1, 128 - fontHeight >> 1, 0);
                        break;

                    default:
                        break;
                }
                return;

            case 13:
                // Clears the opening sweep whenever the choice mode is painted.
                flashActive = false;
                drawSprites(-1);
                drawScreen(3);
                if(textLoaded)
                    drawChoices();
                break;

            default:
                return;
        }
        drawSoftKeys(0, -1);
    }

    private void drawContinueIcon()
    {
        // Downward arrow at the lower right of the text box.
        drawTriangleIcon(118, 105, 2, 0, 0, 1);
    }

    private void pickTipIndex()
    {
        // A row 0 string for the combo strike; 5 entries.
        tipIndex = nextRandom() % 5;
    }

    private void pickTipChars()
    {
        // Rows 1 and 2 have five entries and row 3 ten, matching the modulo of each pick.
        tipIdx1 = nextRandom() % 5;
        tipIdx2 = nextRandom() % 5;
        tipIdx3 = nextRandom() % 10;
    }

    /**
     * Two dark wedges close in from the sides; once flashWidth reaches 50, rectangles fill behind
     * them.
     */
    private void drawFlash()
    {
        if(flashActive)
        {
            directGraphics.fillTriangle(flashWidth, 0, -50 + flashWidth, 0, -50 + flashWidth, 128, 0xFF201713);
            directGraphics.fillTriangle(128 + 50 - flashWidth, 0, 128 - flashWidth, 128, 128 + 50 - flashWidth, 128, 0xFF201713);
            if(flashWidth >= 50)
            {
                graphics.fillRect(0, 0, flashWidth - 50, 128);
                graphics.fillRect(128 - (flashWidth - 50), 0, flashWidth - 50, 128);
            }
        }
    }

    /**
     * Draws one stick figure from discs and triangles; mode 1 follows fightState, other modes
     * follow combatState, adding a strike wedge while attacking and a tilted body while dodging or
     * evading.
     */
    private void drawFighter(int x, int y, int width, int height, int mode)
    {
        if(mode == 1)
        {
            graphics.setColor(0xF8D7CE);
            graphics.fillArc(x + heroOffsetX, y, width, height, 0, 360);
            graphics.fillArc(x + width + 1, y + height, width >> 2, y >> 2, 0, 360);
            if(fightState != 4)
                directGraphics.fillTriangle(x + heroOffsetY, y + height, x + heroOffsetY + width, y + height, x + heroOffsetY + (width >> 1), y + (height << 1) + height, 0xFFBF3A43);

            if(fightState == 3)
                directGraphics.fillTriangle(x + width + 1 + (width >> 2) + 1, y + height - 5, x + width + 1 + (width >> 2) + 1, y + height + 5, x + width + 1 + (width >> 2) + 1 + 20, y + height, 0xFFFF97A3);
            else
            if(fightState == 4)
            {
                graphics.fillArc(x - (width >> 2) - 1, y + height, width >> 2, y >> 2, 0, 360);
                directGraphics.fillTriangle(x, y + height + 5, x + width, y + height - 5, x + (width >> 1), y + (height << 1) + height, 0xFFBF3A43);
            }
        } else
        {
            graphics.setColor(0xF8D7CE);
            graphics.fillArc(x, y, width, height, 0, 360);
            graphics.fillArc(x - 1 - (width >> 2), y + height, width >> 2, y >> 2, 0, 360);
            if(combatState != 4)
                directGraphics.fillTriangle(x, y + height, x + width, y + height, x + (width >> 1), y + (height << 1) + height, 0xFF418ED6);
            if(combatState == 2)
                directGraphics.fillTriangle(x - (width >> 1), y + height - 5, x - (width >> 1), y + height + 5, (x - (width >> 1)) - 20, y + height, 0xFFA4D6FF);
            else
            if(combatState == 4)
            {
                graphics.fillArc(x + width + 1, y + height, width >> 2, y >> 2, 0, 360);
                directGraphics.fillTriangle(x, y + height - 5, x + width, y + height + 5, x + (width >> 1), y + (height << 1) + height, 0xFF418ED6);
            }
        }
    }

    /**
     * Draws the hero, and in the ending phase also the opponent, which drawEnemy draws as well.
     */
    private void drawPlayerAndEnemy()
    {
        graphics.setClip(0, 0, 128, 128);
        drawFighter(heroX, heroY, 20, 20, 1);
        switch(fightState)
        {
            case 2:
                drawFighter(enemyX, enemyY, 20, 20, -1);
                break;
        }
    }

    /**
     * Draws the opponent and, while it waits, a box with one glyph of its tip string.
     */
    private void drawEnemy()
    {
        drawFighter(enemyX, enemyY, 20, 20, -1);
        
        switch(combatState)
        {
            case 1:
                drawFighter(enemyX, enemyY, 20, 20, -1);
                // The glyph index is stepTimer / cooldown; at level 0 with stepTimer 45 it is 45 /
                // 20 = 2.
                if(stepTimer < cooldowns[vars[12]] << 2)
                {
                    if(vars[29] == 0)
                        tipChar = tipTexts[1][tipIdx1].substring(stepTimer / cooldowns[vars[12]], (stepTimer / cooldowns[vars[12]]) + 1);
                    else
                    if(vars[29] == 1)
                        tipChar = tipTexts[2][tipIdx2].substring(stepTimer / cooldowns[vars[12]], (stepTimer / cooldowns[vars[12]]) + 1);
                    else
                        tipChar = tipTexts[3][tipIdx3].substring(stepTimer / cooldowns[vars[12]], (stepTimer / cooldowns[vars[12]]) + 1);
                }
                // The box shows only until a combo strike reaches step 15.
                if(combatState == 1 && attackStep < 15)
                {
                    fillPanel(enemyX - 20, enemyY - 10, 20, 20);
                    graphics.setColor(0);
                    drawText(tipChar, enemyX - 10, enemyY - 5, 1);
                }
                break;
        }
    }

    /**
     * Returns to the title: drops sprites and the state stack, reloads the logo and restarts the
     * interpreter at pc 0; vars other than vars[9] keep their values.
     */
    private void resetGame()
    {
        state = 2;
        cursor = 0;
        trimSpriteImages(0);
        resetStateStack();
        loadLogoImage();
        resetInterpreter();
        vars[9] = 0;
    }

    private static short readShort(InputStream stream)
        throws IOException
    {
        // Reads two bytes as a little-endian signed 16-bit value; bytes 0x34 then 0x12 give
        // 0x1234.
        return (short)((stream.read() & 0xff) + ((stream.read() << 8) & 0xff00));
    }

    /**
     * Puts the interpreter back at pc 0 with an empty stack and only the base frame.
     */
    private void resetInterpreter()
    {
        pc = 0;
        sp = 0;
        returnValue = 0;
        frameBase = 0;
        frameIndex = 0;
        // Slot 4 of the base frame records sp, as ops 44 to 46 do for later frames.
        callFrames[frameIndex + 4] = 0;
    }

    /**
     * The /s resource holds a 16-bit byte count and the bytecode, then a 16-bit cell count and
     * that many 16-bit little-endian cells; the masks allow counts up to 65535.
     */
    private void loadScript()
    {
        try
        {
            InputStream resourceAsStream = getClass().getResourceAsStream("/s");
            int size = readShort(resourceAsStream) & 0xffff;
            if(size > 0)
            {
                scriptCode = new byte[size];
                for(int index = 0; index < size; index++)
                    scriptCode[index] = (byte) resourceAsStream.read();
            }
            int count = readShort(resourceAsStream) & 0xffff;
            if(count > 0)
            {
                scriptData = new char[count];
                for(int index = 0; index < count; index++)
                    scriptData[index] = (char) readShort(resourceAsStream);
            }
            resourceAsStream.close();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Runs opcodes from pc until a yield (opcode 0), a call out through executeOp that returns
     * true, or a return from a frame with nonzero flags; the rest of the script waits for the next
     * frame.
     */
    private int runScript()
    {
        try
        {
            do
            {
                switch(scriptCode[pc])
                {
                    case 0:
                        pc++;
                        return 0;

                    case 1:
                        if(executeOp(scriptCode[pc + 1] & 0xff))
                        {
                            pc += 2;
                            return returnValue;
                        }
                        pc += 2;
                        break;

                    case 2:
                        int operand;
                        // The target index sp - 1 is fixed before sp-- runs, so the top two values
                        // combine into the lower slot and the stack shrinks by one: 7 and 3 become
                        // 10.
                        valueStack[sp - 1] += valueStack[sp--];
                        pc++;
                        break;

                    case 3:
                        valueStack[sp - 1] -= valueStack[sp--];
                        pc++;
                        break;

                    case 4:
                        valueStack[sp - 1] *= valueStack[sp--];
                        pc++;
                        break;

                    case 5:
                        // Division or remainder by zero throws and ends this frame's run through
                        // the catch below.
                        valueStack[sp - 1] /= valueStack[sp--];
                        pc++;
                        break;

                    case 6:
                        valueStack[sp - 1] %= valueStack[sp--];
                        pc++;
                        break;

                    case 7:
                        valueStack[sp - 1] &= valueStack[sp--];
                        pc++;
                        break;

                    case 8:
                        valueStack[sp - 1] |= valueStack[sp--];
                        pc++;
                        break;

                    case 9:
                        valueStack[sp - 1] ^= valueStack[sp--];
                        pc++;
                        break;

                    case 10:
                        // Unary operations work on the top in place.
                        valueStack[sp] = ~valueStack[sp];
                        pc++;
                        break;

                    case 11:
                        valueStack[sp] = -valueStack[sp];
                        pc++;
                        break;

                    case 12:
                        valueStack[sp - 1] <<= valueStack[sp--];
                        pc++;
                        break;

                    case 13:
                        // Logical shift of the low 16 bits: -2 shifted by 1 gives 32767, where
                        // opcode 14 gives -1.
                        valueStack[sp - 1] = (valueStack[sp - 1] & 0xffff) >> valueStack[sp--];
                        pc++;
                        break;

                    case 14:
                        valueStack[sp - 1] >>= valueStack[sp--];
                        pc++;
                        break;

                    case 15:
                        // Pushes a sign-extended 16-bit little-endian immediate; bytes 0xFF 0xFF
                        // give -1.
                        valueStack[++sp] = (short)((scriptCode[pc + 1] & 0xff) | scriptCode[pc + 2] << 8);
                        pc += 3;
                        break;

                    case 16:
                        // The top holds an offset from frameBase and is replaced by that cell: 0
                        // is the last argument, negative values reach earlier arguments and
                        // positive ones reach locals.
                        valueStack[sp] = (short) valueStack[frameBase + valueStack[sp]];
                        pc++;
                        break;

                    case 17:
                        operand = frameBase + valueStack[sp--];
                        // Pops the offset and then the value; the value is stored zero-extended,
                        // while loads sign-extend it again.
                        valueStack[operand] = (char) valueStack[sp--];
                        pc++;
                        break;

                    case 18:
                        // Replaces an address on top with the scriptData cell it names.
                        valueStack[sp] = (short) scriptData[valueStack[sp]];
                        pc++;
                        break;

                    case 19:
                        operand = valueStack[sp--];
                        scriptData[operand] = (char) valueStack[sp--];
                        pc++;
                        break;

                    case 20:
                        short temp = (short) valueStack[sp - 1];
                        valueStack[sp - 1] = (short) valueStack[sp];
                        valueStack[sp] = temp;
                        pc++;
                        break;

                    case 21:
                        sp--;
                        pc++;
                        break;

                    case 22:
                        sp++;
                        // Duplicates the top value.
                        valueStack[sp] = valueStack[sp - 1];
                        pc++;
                        break;

                    case 23:
                        // Calls through a descriptor in scriptData: cell 0 is the entry pc, cell 1
                        // the return flags (low byte arguments to drop, 0x100 keep a result) and
                        // cell 2 the locals to reserve.
                        operand = (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8) & 0xffff;
                        callScript(scriptData[operand], operand, pc + 3, 0);
                        break;

                    case 24:
                        operand = valueStack[sp--];
                        callScript(scriptData[operand], operand, pc + 1, 0);
                        break;

                    case 25:
                        int ret;
                        if((ret = returnFromCall()) != 0)
                            return ret;
                        break;

                    case 26:
                        operand = scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8;
                        // Relative jump: a signed offset added to this opcode's position, so 3
                        // simply goes to the next instruction.
                        pc += (short) operand;
                        break;

                    case 27:
                        // Opcodes 27 to 32 pop a value and jump when it is nonzero, zero,
                        // positive, not negative, negative or not positive; otherwise they skip
                        // their 3 bytes.
                        if(valueStack[sp--] != 0)
                        {
                            operand = scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8;
                            pc += (short) operand;
                        } else
                        {
                            pc += 3;
                        }
                        break;

                    case 28:
                        if(valueStack[sp--] == 0)
                        {
                            operand = scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8;
                            pc += (short) operand;
                        } else
                        {
                            pc += 3;
                        }
                        break;

                    case 29:
                        if(valueStack[sp--] > 0)
                        {
                            operand = scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8;
                            pc += (short) operand;
                        } else
                        {
                            pc += 3;
                        }
                        break;

                    case 30:
                        if(valueStack[sp--] >= 0)
                        {
                            operand = scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8;
                            pc += (short) operand;
                        } else
                        {
                            pc += 3;
                        }
                        break;

                    case 31:
                        if(valueStack[sp--] < 0)
                        {
                            operand = scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8;
                            pc += (short) operand;
                        } else
                        {
                            pc += 3;
                        }
                        break;

                    case 32:
                        if(valueStack[sp--] <= 0)
                        {
                            operand = scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8;
                            pc += (short) operand;
                        } else
                        {
                            pc += 3;
                        }
                        break;

                    case 33:
                        // Jump table: count entries of 16-bit offsets follow the opcode
                        int count = scriptCode[pc + 1] & 0xff;
                        int selector;
                        // A selector out of range skips the table; with 3 entries, pc moves on by
                        // 8 bytes.
                        if((selector = valueStack[sp--]) < 0 || selector >= count)
                        {
                            pc += 2 + (count << 1);
                        } else
                        {
                            // Plus binds tighter than the shift, so entry k sits at pc + 2 + 2k;
                            // selector 1 reads the bytes at pc + 4 and pc + 5.
                            operand = pc + (1 + selector << 1);
                            pc += (short)(scriptCode[operand] & 0xff | scriptCode[operand + 1] << 8);
                        }
                        break;

                    case 34:
                        // Pushes the last argument of the current call.
                        valueStack[++sp] = (short) valueStack[frameBase];
                        pc++;
                        break;

                    case 35:
                        operand = scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8;
                        // Push and store opcodes 35 and 36 name their scriptData cell with an
                        // unsigned 16-bit immediate.
                        valueStack[++sp] = (short) scriptData[operand & 0xffff];
                        pc += 3;
                        break;

                    case 36:
                        operand = scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8;
                        scriptData[operand & 0xffff] = (char) valueStack[sp--];
                        pc += 3;
                        break;

                    case 37:
                        byte value;
                        // Adds a signed byte that skips zero: 0 to 127 add 1 to 128 and negative
                        // bytes add themselves, so 0 adds 1 and -3 adds -3.
                        if((value = scriptCode[pc + 1]) >= 0)
                            valueStack[sp] += value + 1;
                        else
                            valueStack[sp] += value;
                        pc += 2;
                        break;

                    case 38:
                        // Same increment applied to a scriptData cell named by a 16-bit immediate.
                        if((value = scriptCode[pc + 3]) >= 0)
                            scriptData[scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8] += value + 1;
                        else
                            scriptData[scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8] += value;
                        pc += 4;
                        break;

                    case 39:
                        // Same increment applied to a frame cell at a signed byte offset from
                        // frameBase.
                        if((value = scriptCode[pc + 2]) >= 0)
                            valueStack[frameBase + scriptCode[pc + 1]] += value + 1;
                        else
                            valueStack[frameBase + scriptCode[pc + 1]] += value;
                        pc += 3;
                        break;

                    case 40:
                        // Indexed read: the last argument is a base address and the top an index
                        // into scriptData.
                        valueStack[sp] = (short) scriptData[valueStack[frameBase] + valueStack[sp]];
                        pc++;
                        break;

                    case 41:
                        operand = valueStack[sp--];
                        // Indexed store: pops the index, then the value; the index is read as
                        // unsigned 16 bits.
                        scriptData[valueStack[frameBase] + (char) operand] = (char) valueStack[sp--];
                        pc++;
                        break;

                    case 42:
                        operand = (scriptCode[pc + 1] & 0xff | scriptCode[pc + 2] << 8) & 0xffff;
                        // Opcodes 42 and 43 call a pc directly with no descriptor, so no locals
                        // are reserved, no arguments are dropped and no result is kept.
                        callScript(operand, 0, pc + 3, 0);
                        break;

                    case 43:
                        callScript(valueStack[sp--], 0, pc + 1, 0);
                        break;

                    case 44:
                        // Opcodes 44 to 46 reserve or drop stack cells and record the new sp in
                        // the frame; 46 keeps the top value in place while dropping the cells
                        // below it.
                        sp += scriptCode[pc + 1];
                        callFrames[frameIndex + 4] = sp;
                        pc += 2;
                        break;

                    case 45:
                        sp -= scriptCode[pc + 1];
                        callFrames[frameIndex + 4] = sp;
                        pc += 2;
                        break;

                    case 46:
                        int returnedValue = valueStack[sp];
                        sp -= scriptCode[pc + 1];
                        callFrames[frameIndex + 4] = sp;
                        valueStack[sp] = returnedValue;
                        pc += 2;
                        break;

                    case 47:
                        // Pushes an unsigned 16-bit immediate; bytes 0xFF 0xFF give 65535.
                        valueStack[++sp] = (char)((scriptCode[pc + 1] & 0xff) | (scriptCode[pc + 2] << 8));
                        pc += 3;
                        break;

                    default:
                        // Small constants are encoded in the opcode; other positive opcodes call 127 - op
                        if((value = scriptCode[pc]) < -96)
                        {
                            valueStack[++sp] = (short) (112 + value);
                            pc++;
                            break;
                        }
                        // Bytes -96 to -1 take a second byte and push ((-1 - value) << 8 | byte) +
                        // 16; -1 with 0x05 pushes 21.
                        if(value < 0)
                        {
                            valueStack[++sp] = (short) (((-1 - value << 8) | (scriptCode[pc + 1] & 0xff)) + 16);
                            pc += 2;
                            break;
                        }
                        // Bytes 96 to 126 reach executeOp ops 31 to 1; byte 100 is op 27, the
                        // plain yield.
                        if(executeOp(127 - value))
                        {
                            pc++;
                            return returnValue;
                        }
                        pc++;
                        break;
                }
            } while(true);
        }
        catch(Exception exception)
        {
        }
        // Reached only through an exception, such as a stack or scriptData index out of range; pc
        // keeps whatever value it held at that moment.
        return 0;
    }

    private void pushValue(int value)
    {
        // No bounds check: more than 127 values on the stack throws.
        valueStack[++sp] = value;
    }

    private int popValue()
    {
        return valueStack[sp--];
    }

    /**
     * Opens a new frame. frameBase becomes the caller's sp, so pushed arguments end at frameBase,
     * and with a descriptor its local count is reserved above it.
     */
    private void callScript(int target, int frameInfo, int returnPc, int flags)
    {
        frameIndex += 5;
        callFrames[frameIndex] = returnPc;
        callFrames[frameIndex + 1] = frameBase;
        callFrames[frameIndex + 3] = flags;
        pc = target;
        frameBase = sp;
        if(frameInfo != 0)
        {
            sp += scriptData[frameInfo + 2];
            // Stores the descriptor's flag word, read back by returnFromCall.
            callFrames[frameIndex + 2] = scriptData[frameInfo + 1];
        } else
        {
            callFrames[frameIndex + 2] = 0;
        }
        callFrames[frameIndex + 4] = sp;
    }

    /**
     * Closes the current frame: drops its locals and the number of arguments in the flag word's
     * low byte, restores the caller's pc and frameBase and re-pushes the top value when bit 0x100
     * is set.
     */
    private int returnFromCall()
    {
        boolean hasResult;
        int result;
        if((callFrames[frameIndex + 2] & 0x100) != 0)
        {
            hasResult = true;
            result = valueStack[sp];
        } else
        {
            hasResult = false;
            result = 0;
        }
        // With flags 0x102 and frameBase 10 the stack is cut to 8, and pushing the kept result
        // leaves it at 9.
        sp = frameBase - (callFrames[frameIndex + 2] & 0xff);
        frameBase = callFrames[frameIndex + 1];
        pc = callFrames[frameIndex];
        frameIndex -= 5;
        if(hasResult)
            valueStack[++sp] = result;
        // After frameIndex steps back five, index + 8 is slot 3 of the frame just closed, its
        // flags argument; every callScript call in this class passes 0, so opcode 25 keeps the run
        // going.
        return callFrames[frameIndex + 8];
    }

    private final void writeScriptVar(int index, int value)
    {
        // Script variables are scriptData cells counted from the base held in vars[0], which op 5
        // sets.
        scriptData[vars[0] + index] = (char) value;
    }

    private final int readScriptVar(int index)
    {
        return scriptData[vars[0] + index];
    }

    private boolean testBit(int base, int bit)
    {
        // Bit n lives in cell base + n / 16 at position n % 16; bit 37 is bit 5 of cell base + 2.
        if((scriptData[base + (bit >> 4)] & 1 << (bit & 0xf)) == 0)
            return false;
        return true;
    }

    /**
     * Returns true when the op pushed or switched a state (op 27 is a plain yield), so runScript
     * stops while that state runs on later frames. Those states push their result onto valueStack
     * before popping back. Arguments are popped in the reverse of the script's push order.
     */
    private final boolean executeOp(int op)
    {
        switch(op)
        {
            default:
                break;

            case 1:
                // Covering transition: vars[1] counts down from the full length in state 8, and
                // script variable 1 is cleared.
                vars[13] = popValue();
                vars[1] = transitionLengths[vars[13]];
                writeScriptVar(1, 0);
                pushState(8);
                return true;

            case 2:
                // Uncovering transition in state 7; one frame longer, so the first frame drawn is
                // fully covered.
                vars[13] = popValue();
                vars[1] = transitionLengths[vars[13]] + 1;
                pushState(7);
                return true;

            case 3:
                // Sets or clears a flag bit in the bitset whose base address is script variable 2;
                // the script pushes the value first and the bit number last.
                int bitNumber = popValue();
                int value = popValue();
                int addr = readScriptVar(2) + (bitNumber >> 4);
                int bit = bitNumber & 0xf;
                if(value != 0)
                    scriptData[addr] |= 1 << bit;
                else
                    scriptData[addr] &= ~(1 << bit);
                break;

            case 4:
                pushValue(testBit(readScriptVar(2), popValue()) ? 1 : 0);
                break;

            case 5:
                vars[0] = (char) popValue();
                break;

            case 6:
                // Pops the index first, so the script pushes the value and then the index; both
                // are narrowed to signed 16 bits.
                int index = (short) popValue();
                vars[index] = (short) popValue();
                break;

            case 7:
                pushValue(vars[popValue()]);
                break;

            case 8:
                // Item-list mode; state 10 pops its three arguments on its first frame.
                cursor = 0;
                textLoaded = false;
                pushState(10);
                introTicks = 0;
                return true;

            case 9:
                // Adds a value to vars[index]; argument order as for op 6.
                index = popValue();
                vars[index] += (short) popValue();
                break;

            case 10:
                pushValue(nextRandom());
                break;

            case 11:
                // Back to the title, with the interpreter restarted from pc 0.
                resetGame();
                resetInterpreter();
                return true;

            case 12:
                // Ops 12 and 13 take the address of a descriptor naming the scriptData ranges to
                // save or load; only op 13 pushes a result.
                saveGame(popValue());
                break;

            case 13:
                loadGame(popValue());
                break;

            case 14:
                // Starts a dialogue at a text address; the first cell of the text is its length
                // and reading starts just after it.
                dialogNeedParse = true;
                vars[3] = (char) popValue();
                vars[4] = 0;
                vars[5] = (short) scriptData[vars[3]];
                vars[4]++;
                vars[6] = -1;
                pushState(9);
                return true;

            // Starts a duel: the starting HP comes from vars[27] and vars[28], which the script
            // sets beforehand, and both figures begin off screen with the top bar raised.
            case 15:
                heroOffsetX = 0;
                heroOffsetY = 0;
                scrollY = 20;
                comboIndex = 0;
                actionTimer = 0;
                phaseTimer = 0;
                animTicks = 0L;
                fightState = 0;
                combatState = 0;
                enemyHp = vars[27];
                playerHp = vars[28];
                heroX = -20;
                heroY = 33;
                enemyX = 128;
                enemyY = 33;
                dodged = false;
                // Pops the level, then the animTicks limit, then the automatic flag, so the script
                // pushes them in the reverse order.
                vars[12] = popValue();
                vars[25] = popValue();
                vars[40] = popValue();
                flashTick = 0;
                flashWidth = 0;
                flashOffset = 0;
                attackStep = 0;
                promptIndex = 0;
                if(!flashActive)
                {
                    flashActive = true;
                    flashTick = 0;
                }
                pushState(11);
                return true;

            case 16:
                // Background fill mode for drawBackground; nonzero also hides sprite 0.
                vars[9] = popValue();
                break;

            case 17:
                // Java evaluates arguments left to right, so the top of the stack becomes kind and
                // the seventh value down becomes duration.
                addSprite(popValue(), popValue(), popValue(), popValue(), popValue(), popValue(), popValue(), 0);
                break;

            case 18:
                removeSprite(popValue());
                break;

            case 19:
                trimSpriteImages(popValue());
                break;

            case 20:
                // Argument order: sprite index, type, dx, dy and duration, the first from the top.
                setSpriteFrame(popValue(), popValue(), popValue(), popValue(), popValue());
                break;

            case 21:
                // Mode from the top of the stack, then the amplitude.
                setShake(popValue(), popValue());
                break;

            case 22:
                // Help and about are pushed without stopping the script, so it keeps running in
                // this frame and the pushed screen takes over from the next one.
                pushState(6);
                scrollOffset = 0;
                break;

            case 23:
                pushState(5);
                scrollOffset = 0;
                break;

            case 24:
                // Discards one argument and switches to the ending directly rather than pushing
                // it, so nothing returns from it.
                popValue();
                scrollOffset = 0;
                state = 12;
                endingStage = 0;
                return true;

            case 25:
                // Two-column choice mode; state 13 pops its data address on its first frame.
                vars[38] = 0;
                textLoaded = false;
                pushState(13);
                choiceTimer = 0;
                cursor = 0;
                return true;

            case 26:
                // Argument order: slot, x, y, type, w, h and duration, the first from the top.
                addSpriteSlot(popValue(), popValue(), popValue(), popValue(), popValue(), popValue(), popValue());
                break;

            case 27:
                return true;

            case 28:
                // Argument order: slot, duration, dx and dy, the first from the top.
                moveSpriteSlot(popValue(), popValue(), popValue(), popValue());
                break;

            case 29:
                removeSpriteBinding(popValue());
                break;

            case 30:
                // Ops 30 and 31 pop and ignore one argument.
                popValue();
                loadLogoImage();
                break;

            case 31:
                popValue();
                unloadLogoImage();
                break;
        }
        return false;
    }

    /**
     * Keeps the first count sprites and drops the rest; slot bindings that start at a dropped
     * sprite are released.
     */
    private void trimSpriteImages(int count)
    {
        if(count >= spriteCount)
            return;
        for(int index = count; index < spriteCount; index++)
            spriteImages[index] = null;

        dirty = true;
        spriteCount = count;
        vars[14] = spriteCount;
        for(int index = 0; index < 14; index++)
            if(spriteSlots[index][1] >= count)
                spriteSlots[index][0] = 0;
        System.gc();
    }

    /**
     * Synchronized because hideNotify can push the pause menu from the system thread.
     */
    private synchronized void pushState(int newState)
    {
        stateStack[stateDepth] = state;
        state = newState;
        stateDepth++;
    }

    private synchronized void popState()
    {
        stateDepth--;
        state = stateStack[stateDepth];
        // Returning to the script's scene forces a redraw over whatever overlay was shown.
        if(state == 3)
            dirty = true;
    }

    private void resetStateStack()
    {
        stateDepth = 0;
    }

    /**
     * Reads record 1 back in the layout saveGame writes and pushes 1 on success or 0 on any
     * failure; the store is closed on both paths.
     */
    private boolean loadGame(int address)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("lordbaoII", false);
            byte record[] = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            // The saved vars[0] is skipped, so the current base of script variables stays as it
            // is.
            input.readInt();
            for(int index = 1; index < vars.length; index++)
                vars[index] = input.readInt();
            
            savedValue = input.readInt();
            // The descriptor at address is a count followed by (start, length) pairs, the same one
            // saveGame uses.
            char count = scriptData[address];
            address++;
            
            for(int index = 0; index < count; index++)
            {
                int dest = scriptData[address];
                char length = scriptData[address + 1];
                for(int offset = 0; offset < length; offset++)
                    scriptData[dest + offset] = (char)input.readShort();

                address += 2;
            }
            input.close();
            stream.close();
            store.closeRecordStore();
            pushValue(1);
            return true;
        }
        catch(Exception exception)
        {
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e1)
                {
                }
            
            pushValue(0);
            return false;
        }
    }

    /**
     * Writes all of vars, savedValue and each range named by the descriptor into record 1 of the
     * store; failures are ignored and nothing is pushed.
     */
    private void saveGame(int address)
    {
        try
        {
            boolean isNew;
            RecordStore store;
            try
            {
                // Opening with create false throws when the store does not exist yet, which
                // selects the create path.
                store = RecordStore.openRecordStore("lordbaoII", false);
                isNew = false;
            }
            catch(RecordStoreNotFoundException exception)
            {
                store = RecordStore.openRecordStore("lordbaoII", true);
                isNew = true;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            for(int index = 0; index < vars.length; index++)
                output.writeInt(vars[index]);

            output.writeInt(savedValue);
            // Descriptor cells [2, 500, 4, 600, 1] save cells 500 to 503 and cell 600 as 16-bit
            // values.
            char count = scriptData[address];
            address++;
            for(int index = 0; index < count; index++)
            {
                char src = scriptData[address];
                char length = scriptData[address + 1];
                for(int offset = 0; offset < length; offset++)
                    output.writeShort(scriptData[src + offset]);

                address += 2;
            }

            // A new store numbers its first record 1, so addRecord and setRecord(1) write the same
            // record that loadGame reads.
            if(isNew)
                store.addRecord(stream.toByteArray(), 0, stream.size());
            else
                store.setRecord(1, stream.toByteArray(), 0, stream.size());
            output.close();
            stream.close();
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    public final synchronized void keyPressed(int key)
    {
        // Presses are ignored while vars[26] is nonzero; hideNotify clears it.
        if(vars[26] == 0)
        {
            pressedKey = key;
            newKey = key;
            keyTimer = 0;
        }
    }

    public final void keyReleased(int key)
    {
        // Releasing any key clears the held state and stops keyTimer.
        pressedKey = 0;
        keyTimer = -1;
    }

    /**
     * Draws two vertical gauges with labels; vars[23] and vars[24] are percentages of a 23-pixel
     * fill.
     */
    private void drawStatusPanel()
    {
        graphics.setColor(0);
        graphics.drawRect(boxX[0] + 5, boxY[0], 12, 47);
        graphics.drawRect(boxX[1] + 5, boxY[0], 12, 47);
        graphics.setColor(0xF1ECE2);
        graphics.fillRect(boxX[0] + 6, boxY[0] + 1, 10, 45);
        graphics.fillRect(boxX[1] + 6, boxY[0] + 1, 10, 45);
        graphics.fillRect(boxX[0], boxY[0] + 26, 22, 21);
        graphics.fillRect(boxX[1], boxY[0] + 26, 22, 21);
        graphics.setColor(0);
        graphics.drawRect(boxX[0], boxY[0] + 26, 22, 21);
        graphics.drawRect(boxX[1], boxY[0] + 26, 22, 21);
        graphics.drawString("\u5a01", boxX[2], boxY[1], 0);
        graphics.drawString("\u4f53", boxX[3], boxY[1], 0);
        graphics.setClip(0, 0, 128, 128);
        // 50 percent gives 50 * 23 / 100 = 11 pixels; both fills grow upward from y 104.
        gaugeHeightA = vars[23] * 23 / 100;
        gaugeHeightB = vars[24] * 23 / 100;
        graphics.setColor(0x7978DB);
        graphics.fillRect(boxX[4], boxY[2] - gaugeHeightA, 9, gaugeHeightA);
        graphics.setColor(0xEC6F67);
        graphics.fillRect(boxX[5], boxY[3] + 23 - gaugeHeightB, 9, gaugeHeightB);
    }

    /**
     * Draws the two choice columns as 24-pixel panels, the cursor markers, a message about
     * vars[30] and the gauges.
     */
    private void drawChoices()
    {
        for(int choice = 0; choice < vars[21]; choice++)
        {
            fillPanel(0, 1 + (choice * 24 - 1), 60, 24);
            graphics.setColor(0);

            drawText(namesList[choiceLists[0][choice]], 30, (25 - fontHeight >> 1) + choice * 24, 1);
            
            if(cursor == choice)
                drawTriangleIcon(optionIconX[0], optionIconY[0] + (choice * 24 - 1), 2, 0, 0, 2);
        }
        
        graphics.setClip(0, 0, 128, 128);
        
        for(int choice = 0; choice < vars[22]; choice++)
        {
            fillPanel(67, 1 + choice * 24, 60, 24);
            drawText(namesList[choiceLists[1][choice]], 99, (25 - fontHeight >> 1) + choice * 24, 1);
        }
        
        // These markers are placed at row cursor - vars[21], so they line up with a right-column
        // row only while the cursor is in that column.
        drawTriangleIcon(optionIconX[1], optionIconY[1] + (cursor - vars[21]) * 24, 2, 0, 0, 2);
        drawTriangleIcon(optionIconX[2], optionIconY[2] + (cursor - vars[21]) * 24, 2, 0, 0, 3);
        graphics.setColor(0x46433F);
        // vars[30] of -1 shows nothing, 0 to 2 a message with that name and 3 a different message.
        if(vars[30] >= 0)
        {
            if(vars[30] < 3)
                graphics.drawString("\u5ba3\u8bc1\u4eba" + namesList[vars[30]], 10, 83, 0);
            else
                graphics.drawString("\u4f7f\u7528\u60ca\u5802\u6728", 10, 83, 0);
        }
        drawStatusPanel();
    }

    /**
     * Removes the sprites bound to a slot and closes the gap by moving later sprites down, then
     * shifts other slots' start indexes to match.
     */
    private void removeSpriteBinding(int slot)
    {
        int start = spriteSlots[slot][1];
        int count;
        if((count = spriteSlots[slot][0]) == 0)
            return;
        spriteSlots[slot][0] = 0;
        dirty = true;
        int to;
        // With start 2, one bound sprite and 5 sprites, rows 3 and 4 move to 2 and 3 and the count
        // drops to 4.
        for(int index = start; index < spriteCount - count; index++)
        {
            to = index + count;
            int tmp[] = spriteData[index];
            spriteData[index] = spriteData[to];
            spriteData[to] = tmp;
            spriteImages[index] = spriteImages[to];
            spriteImages[to] = null;
        }

        spriteCount -= count;
        vars[14] = spriteCount;
        for(int index = 0; index < 14; index++)
            if(spriteSlots[index][1] > start)
                spriteSlots[index][1] -= count;
        System.gc();
    }

    private void moveSpriteSlot(int slot, int duration, int dx, int dy)
    {
        // A slot bound to sprite 0 is left where it is.
        if(spriteSlots[slot][1] > 0)
            setSpriteFrame(spriteSlots[slot][1], 2, dx, dy, duration);
    }

    /**
     * /bg holds images as 16-bit length-prefixed records; the first index records are skipped.
     * Returns null on any failure.
     */
    private Image loadBackground(int index)
    {
        Image image = null;
        try
        {
            InputStream resourceAsStream = getClass().getResourceAsStream("/bg");
            for(int skip = 0; skip < index; skip++)
                resourceAsStream.skip(readShort(resourceAsStream));
            
            byte data[] = new byte[readShort(resourceAsStream)];
            new DataInputStream(resourceAsStream).readFully(data, 0, data.length);
            image = Image.createImage(data, 0, data.length);
            resourceAsStream.close();
        }
        catch (Exception e)
        {
        }
        return image;
    }

    /**
     * Crops portrait index out of its sheet from /p into a new image; returns null on any failure.
     */
    private Image loadPortrait(int index)
    {
        Image image = null;
        try
        {
            int sheet;
            short length;
            // Portraits 0 to 3 sit on sheet 0, 4 to 8 on sheet 1 and the rest on sheet 2.
            if(index < 4)
                sheet = 0;
            else
            if(index < 9)
                sheet = 1;
            else
                sheet = 2;
            // Only one sheet is kept: the old one is released and collected before the next is
            // read.
            if(portraitSheetIndex != sheet)
            {
                portraitSheet = null;
                portraitSheetIndex = -1;
                System.gc();
                InputStream resourceAsStream = getClass().getResourceAsStream("/p");
                for(int skip = 0; skip < sheet; skip++)
                    resourceAsStream.skip(readShort(resourceAsStream));
                
                byte data[] = new byte[length = readShort(resourceAsStream)];
                new DataInputStream(resourceAsStream).readFully(data, 0, length);
                try
                {
                    portraitSheet = Image.createImage(data, 0, length);
                    portraitSheetIndex = sheet;
                }
                catch(Exception exception)
                {
                }
                resourceAsStream.close();
            }
            // DirectUtils.createImage with colour 0 gives a fully transparent image, and drawing
            // the sheet shifted left copies one band of it; portrait 5 reads entries 10 and 11, x
            // 29 and width 33.
            image = DirectUtils.createImage(portraitOffsets[(index << 1) + 1], portraitSheet.getHeight(), 0);
            imageGraphics = image.getGraphics();
            imageDirect = DirectUtils.getDirectGraphics(imageGraphics);
            imageDirect.drawImage(portraitSheet, -portraitOffsets[index << 1], 0, 0, 0);
            imageGraphics = null;
            imageDirect = null;
            System.gc();
        }
        catch(Exception exception)
        {
        }
        return image;
    }

    /**
     * Called when the canvas is hidden: opens the pause menu unless it is already showing,
     * re-enables keys and marks the scene for a redraw.
     */
    public final synchronized void hideNotify()
    {
        if(state != 4)
            pushState(4);
        cursor = 0;
        vars[26] = 0;
        dirty = true;
    }
}
