/*
 * Runs a compact stack-based bytecode for game scripts inside a Nokia full-screen canvas, next to
 * many fields for drawing, text, music and other game state. execute fetches one opcode at a time
 * from scriptCode at pc, works on valueStack through sp, reads and writes 16-bit globals in
 * scriptData, and passes numbered builtins to execute(int); a true result from that call suspends
 * the script until execute is called again. Script calls go through invoke, which pushes a
 * five-int record onto callFrames and moves the local base cursorRow, and through returnFromCall,
 * which undoes it. checkStackBalance guards each frame's stack floor after every builtin. Any
 * exception in the loop prints a script-level call trace from a name table in scriptData and
 * clears running, while setVar, getVar and testBit reach script data from outside the loop.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The interpreter state comes first; the later fields hold graphics, font, image, text and sound
 * objects along with plain int and boolean game state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Script bytecode, read at pc.
     */
    private byte[] scriptCode;
    /**
     * Script globals and tables, read as 16-bit values; scriptData[2] holds the start of the debug
     * name table.
     */
    private char[] scriptData;
    /**
     * Operand stack and local slots of the script interpreter. sp is the top index and
     * cursorRow the base of the current frame.
     */
    private int[] valueStack = new int[128];
    /**
     * Call frames of five ints each, indexed by frameIndex.
     */
    private int[] callFrames = new int[80];
    /**
     * Index in scriptCode of the current opcode; each instruction either moves it past its own
     * bytes or sets it to a branch or call target.
     */
    private int pc;
    /**
     * Index of the current top value, not the next free slot: pushes pre-increment it and pops
     * post-decrement it.
     */
    private int sp;
    /**
     * Value that execute returns when a builtin suspends the script, so the caller receives it in
     * place of 0.
     */
    private int frameTick2;
    private int cursorRow;
    /**
     * Start of the current record in callFrames; invoke adds 5, returnFromCall subtracts 5, and
     * the exception trace walks it down to 0.
     */
    private int frameIndex;
    private int screenState = 0;
    /**
     * flags[0] is the base offset in scriptData that setVar and getVar add to their index.
     */
    private int[] flags = new int[68];
    private final int[] thresholds = {50, 100, 150, 200};
    private int hitProgress;
    public static final int[] manipulations = {0, 0x2000, 0x4000, 0x6000, 0x210e, 0x010e, 0x005a, 0x205a};
    private int[] history = new int[10];
    private int cursor = 0;
    /**
     * Face 32 is Font.FACE_MONOSPACE in MIDP.
     */
    private final Font font = Font.getFont(32, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Graphics graphics;
    private Graphics bufferGraphics;
    private Image offscreenImage;
    private DirectGraphics directBuffer;
    private DirectGraphics directGraphics;
    private final int[] loadingTimes = {4, 4, 4, 4};
    private final int[] menuColors = {0xa0a0a0, 0x595950, 0x808978, 0xffffff, 0xf1ece2};
    private int showBar;
    public String helpText = "游戏描述：\n包青天系列之红花记\n游戏规则：\n寻找线索找出最后真相\n游戏操作：\n右软键：打开游戏菜单/确定选择；\n左软键：打开地点选择菜单；\n导航键上/数字键2：菜单及选项往上；\n导航键下/数字键8：菜单及选项往下；\n导航键左/数字键4：选项往左；\n导航键右/数字键6：选项往右；\n导航键中/数字键5：确认继续；\n对话中长按确认继续键可快速跳过对话。\n小游戏部分：按照显示次序按方向键过招，敌人出招时，按数字键5可以回避。\n\n客服电话：000-00000000\n客服Email：help@support.example";
    public String creditsText = "版权所有：\n示例软件工作室\n\n开发商：示例软件工作室\n版本：1.0\n中国大陆地区由示例发行商独家发行\nPower by SampleWorks\n制作人：张三\n程序设计：李四、王五\n美术设计：赵六\n测试：钱七、孙八";
    public String[] storyLines = {
        "展昭在众人帮助下终于洗脱罪名。如梦带着兰兰和小红一起隐居山野。古常玉一班人自然会得到应有的惩罚。刘公公畏罪自杀……",
        "欲知包公展昭等人后事如何，请关注《包青天3》……",
        ""
    };
    public int lastResult = 0;
    public int counter;
    public int frameCount = 0;
    private int keyState;
    private int lastDirection;
    private final String[] labels;
    private final int[] counts;
    private Random random;
    private boolean running;
    public long frameTick;
    private boolean paused;
    private int pendingCount;
    private static int[] blendTable;
    private byte[][] tileData;
    private int blockLevel;
    private int hitZone;
    private Image[][] images;
    private final int[] imageCounts;
    private final String[] imagePaths;
    private final int[] barMaxValues;
    private final int barMaxWidth;
    private final int[] barRects;
    private final int[] barColors;
    private int moveSpeed;
    private final int[] barX;
    private final int[] atkValues;
    private final int[] barHeight;
    private int playerPosy;
    private int attackLevel;
    private int atkFlag;
    private boolean finished;
    private int flashIndex;
    private int flashSteps;
    private int cycleIndex;
    private int nextCycleIndex;
    private int atkDamage;
    private int nameIndex;
    private int flashInterval;
    private long flashTime;
    private int flashStepCount;
    private int scrollSpeed;
    private final int[] charWidths;
    private int[] actionCodes;
    private int atkValue;
    private int atkIndex;
    private int[] atkBarTypes;
    private int[] atkBarItems;
    private int atkBarX;
    private int atkBarY;
    private int animIndex;
    private int hpIndex;
    private int finishStep;
    private boolean bossIntro;
    private boolean bossFlag;
    private boolean bossDefeated;
    private final int[] eventIds;
    private final int[][] attackDamage;
    private int eventIndex;
    private boolean eventRunning;
    private int eventFired;
    private int[] effectFrames;
    private int jumpFlag;
    private int jumpVelocityY;
    private int dialogRound;
    private final int[] menuIds;
    private int[] menuOffsets;
    private char[][] dialogLines;
    private int[] lineWidths;
    private boolean droppingItem;
    private boolean canTalk;
    private int imageTimer;
    private Image dialogImage;
    private int bgVariant;
    private int bgOffset;
    private int[][] pathPoints;
    private int pathIndex;
    private int[][] animFrames;
    private int spriteCount;
    private int spriteIndex;
    private int[] spriteX;
    private int[] spriteY;
    private int[][] spritePixels;
    private int[] spriteDataIdx;
    private int[] paletteIndex;
    private int[] spriteX2;
    private int[] spriteY2;
    private int[] anchorX;
    private int[] anchorY;
    private boolean[] spriteVisible;
    private int[][] collisionMap;
    private boolean[][] filled;
    private int[] duration;
    private int[] frames;
    private final String[] mapNames;
    private final int[][][][] eventScripts;
    private final int[] frameBase;
    private final int[] frameType;
    private final int[] jumpSteps;
    private final int[] fallHeights;
    private final int[] hitRadius;
    private final int[] attackPattern;
    private boolean[] active;
    private int[] chestState;
    private final boolean[] enabled;
    private int offsetX;
    private int npcIndex;
    private int npcCount;
    private int npcMode;
    private final int[] hitSpan;
    private int npcX;
    private int[] entries;
    private int entryCount;
    private int loadProgress;
    private boolean npcVisible;
    private Image[] loadingImages;
    public char[][] textLines;
    private int[][] highlights;
    private boolean highlightOn;
    private int highlightIndex;
    private boolean lineDone;
    private boolean spaceSeen;
    private final String[] menuTexts;
    private final String[][] inputTexts;
    private int nextActionMark;
    private int optionIndex;
    private int optionCount;
    private int cameraX;
    private String currentChar;
    private boolean shakeActive;
    private boolean confirmed;
    private int shakeTime;
    private int shakeX;
    private int shakeY;
    private int[] damageNumbers;
    private int damageCount;
    private InputStream musicStream;
    private Player musicPlayer;
    private static String[] musicNames;
    private byte[][] musicData;
    private int checkpoint;
    private int loadTotal;
    private boolean loadDone;
    private final int[] sineTable;
    public int scrollX;
    public int keyCode;
    public int keyRepeat;
    private final int[] animTimings;
    private final int[] animLengths;
    private final String[] gridNames;
    private int[][] bubbleState;
    private boolean cursorPressed;
    private int cursorX;
    private int cursorY;
    private int buttonIndex;
    private int buttonCount;
    private final int[][] dotPoints;
    private final int[] bannerColors;
    private int bannerIndex;
    private int[] cursorFrames;
    private int gridColumn;
    private int gridRow;
    private final int[] bgmIds;
    private int[] cardY;
    private final int[] barPosX;
    private final int[] barPosY;
    private final int[] barFillColors;
    private final int[] barEdgeColors;
    private int barValue;
    private int barMax;
    private final String[] gridTitles;
    private int gridIndex;
    private int[][] gridTable;
    private int[][] unitStats;
    private int[][] buffStats;
    private int[][] layerBack;
    private final int[] keyMap;
    private int[][] animFrames2;
    private boolean[][] collisionMap2;
    private final int[] expTable;
    private boolean layerDirty;
    private short[][] rainDrops;
    private byte rainFrame;
    private short rainLife;
    private short rainCount;

    static {
        // Resource paths indexed by track number, where entry n is "/n" with a .mid or .wav
        // suffix, so MIDI and WAV entries are mixed.
        musicNames = new String[]{"/0.mid", "/1.mid", "/2.wav", "/3.wav", "/4.mid", "/5.mid", "/6.wav", "/7.wav", "/8.wav",
                "/9.wav", "/10.mid", "/11.mid", "/12.mid", "/13.wav", "/14.wav", "/15.mid", "/16.mid", "/17.mid",
                "/18.mid", "/19.mid", "/20.mid", "/21.mid", "/22.mid"};
        (new boolean[1])[0] = true;
    }

    // Runs the script bytecode until a builtin yields or the outermost call returns.
    private int execute() {
        // Any exception thrown by an opcode, including an array index out of range from a bad
        // address or an overfull stack, lands in the catch below.
        try {
            while (true) {
                // The opcode byte is signed: values 0 to 47 have their own cases, and the default
                // handles negative bytes and 48 to 127.
                switch (this.scriptCode[this.pc]) {
                // A stop instruction; pc moves past it so a later call resumes at the next
                // instruction.
                case 0: // '\0'
                    this.pc++;
                    return 0;

                // The operand byte is read unsigned, so builtin ids 0 to 255 are reachable here.
                case 1: // '\001'
                    if (this.execute(this.scriptCode[this.pc + 1] & 0xff)) {
                        this.checkStackBalance();
                        this.pc += 2;
                        // A true result from execute(op) suspends the script and hands frameTick2
                        // to the caller. pc already points past the operand byte, so a later
                        // execute continues from there.
                        return this.frameTick2;
                    } else {
                        this.checkStackBalance();
                        this.pc += 2;
                        continue;
                    }

                // Binary operators pop the right operand and combine it into the new top; with 7
                // below 3, case 3 leaves 4.
                case 2: // '\002'
                    int addend = this.valueStack[sp--];
                    this.valueStack[sp] += addend;
                    break;

                case 3: // '\003'
                    int subtrahend = this.valueStack[sp--];
                    this.valueStack[sp] -= subtrahend;
                    break;

                case 4: // '\004'
                    int factor = this.valueStack[sp--];
                    this.valueStack[sp] *= factor;
                    break;

                case 5: // '\005'
                    int divisor = this.valueStack[sp--];
                    // A zero divisor throws ArithmeticException, which ends in the catch.
                    this.valueStack[sp] /= divisor;
                    break;

                case 6: // '\006'
                    int modulus = this.valueStack[sp--];
                    this.valueStack[sp] %= modulus;
                    break;

                case 7: // '\007'
                    int andMask = this.valueStack[sp--];
                    this.valueStack[sp] &= andMask;
                    break;

                case 8: // '\b'
                    int orMask = this.valueStack[sp--];
                    this.valueStack[sp] |= orMask;
                    break;

                case 9: // '\t'
                    int xorMask = this.valueStack[sp--];
                    this.valueStack[sp] ^= xorMask;
                    break;

                case 10: // '\n'
                    this.valueStack[sp] = ~this.valueStack[sp];
                    break;

                case 11: // '\013'
                    this.valueStack[sp] = -this.valueStack[sp];
                    break;

                case 12: // '\f'
                    int leftShift = this.valueStack[sp--];
                    this.valueStack[sp] <<= leftShift;
                    break;

                case 13: // '\r'
                    int unsignedShift = this.valueStack[sp--];
                    // Shifts only the low 16 bits with zero fill: -2 becomes 0xfffe, and a shift
                    // of 1 gives 0x7fff.
                    this.valueStack[sp] = (this.valueStack[sp] & 0xffff) >> unsignedShift;
                    break;

                case 14: // '\016'
                    int rightShift = this.valueStack[sp--];
                    this.valueStack[sp] >>= rightShift;
                    break;

                case 15: // '\017'
                    // Pushes a signed little-endian 16-bit immediate: bytes 0x34 0x12 push 0x1234,
                    // and 0xff 0xff push -1.
                    this.valueStack[++sp] = (short) (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8);
                    this.pc += 3;
                    continue;

                case 16: // '\020'
                    // Load local: the top holds a slot offset from cursorRow and is replaced by
                    // that slot's value, sign-extended from 16 bits.
                    this.valueStack[sp] = (short) this.valueStack[cursorRow + this.valueStack[sp]];
                    break;

                case 17: // '\021'
                    int slot = cursorRow + this.valueStack[sp--];
                    // Store local: pops the offset, then the value, which the char cast truncates
                    // to 0 to 65535.
                    this.valueStack[slot] = (char) this.valueStack[sp--];
                    break;

                case 18: // '\022'
                    // Indirect global load; the address on top is replaced by the sign-extended
                    // 16-bit value.
                    this.valueStack[sp] = (short) this.scriptData[this.valueStack[sp]];
                    break;

                case 19: // '\023'
                    int charIndex = this.valueStack[sp--];
                    // Indirect global store: pops the address first, then the value.
                    this.scriptData[charIndex] = (char) this.valueStack[sp--];
                    break;

                case 20: // '\024'
                    // Swap; both values are truncated to 16 bits on the way.
                    short swapped = (short) this.valueStack[sp - 1];
                    this.valueStack[sp - 1] = (short) this.valueStack[sp];
                    this.valueStack[sp] = swapped;
                    break;

                case 21: // '\025'
                    sp--;
                    break;

                case 22: // '\026'
                    // Duplicates the top value.
                    sp++;
                    this.valueStack[sp] = this.valueStack[sp - 1];
                    break;

                case 23: // '\027'
                    // Direct call through a function header; scriptData[funcIndex] is the entry
                    // address, and the return address skips the 3-byte instruction.
                    int funcIndex = (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8) & 0xffff;
                    this.invoke(this.scriptData[funcIndex], funcIndex, this.pc + 3, 0);
                    continue;

                case 24: // '\030'
                    // Indirect call through a header index popped from the stack; the return
                    // address skips only the opcode byte.
                    int funcRef = this.valueStack[sp--];
                    this.invoke(this.scriptData[funcRef], funcRef, this.pc + 1, 0);
                    continue;

                case 25: // '\031'
                    int result;
                    // A nonzero slot 3 in the finished frame stops the loop and returns that
                    // value; otherwise execution goes on at the restored pc.
                    if ((result = this.returnFromCall()) != 0) {
                        return result;
                    }
                    continue;

                case 26: // '\032'
                    // Unconditional jump by a signed 16-bit offset from this opcode; bytes 0xfd
                    // 0xff move pc back by 3.
                    this.pc += (short) (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8);
                    continue;

                case 27: // '\033'
                    // Conditional branches pop the top and compare it with zero; a branch not
                    // taken steps over the 3-byte instruction.
                    if (this.valueStack[sp--] != 0)
                        this.pc += (short) (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8);
                    else
                        this.pc += 3;
                    continue;

                case 28: // '\034'
                    if (this.valueStack[sp--] == 0)
                        this.pc += (short) (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8);
                    else
                        this.pc += 3;
                    continue;

                case 29: // '\035'
                    if (this.valueStack[sp--] > 0)
                        this.pc += (short) (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8);
                    else
                        this.pc += 3;
                    continue;

                case 30: // '\036'
                    if (this.valueStack[sp--] >= 0)
                        this.pc += (short) (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8);
                    else
                        this.pc += 3;
                    continue;

                case 31: // '\037'
                    if (this.valueStack[sp--] < 0)
                        this.pc += (short) (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8);
                    else
                        this.pc += 3;
                    continue;

                case 32: // ' '
                    if (this.valueStack[sp--] <= 0)
                        this.pc += (short) (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8);
                    else
                        this.pc += 3;
                    continue;

                case 33: // '!'
                    // Layout: opcode, a case-count byte, then one 2-byte offset per case.
                    int caseCount = this.scriptCode[this.pc + 1] & 0xff;
                    int selector;
                    if ((selector = this.valueStack[sp--]) >= 0 && selector < caseCount) {
                        // + binds tighter than <<, so the entry is at pc + 2 * (selector +
                        // 1), and selector 0 reads the offset at pc + 2. Offsets are relative
                        // to this opcode.
                        int tableEntry = this.pc + (1 + selector << 1);
                        this.pc += (short) (this.scriptCode[tableEntry] & 0xff | this.scriptCode[tableEntry + 1] << 8);
                    } else {
                        // Out-of-range selectors fall through past the table; with 3 cases pc
                        // moves by 8.
                        this.pc += 2 + (caseCount << 1);
                    }
                    continue;

                case 34: // '"'
                    // Pushes the value at the frame base, sign-extended from 16 bits.
                    this.valueStack[++sp] = (short) this.valueStack[cursorRow];
                    break;

                case 35: // '#'
                    // Pushes the global at the unsigned 16-bit address in the next two bytes.
                    this.valueStack[++sp] = (short) this.scriptData[(this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8) & 0xffff];
                    this.pc += 3;
                    continue;

                case 36: // '$'
                    // Pops the top into the global at the immediate address, truncated to 16 bits.
                    this.scriptData[(this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8) & 0xffff] = (char) this.valueStack[sp--];
                    this.pc += 3;
                    continue;

                case 37: // '%'
                    byte stackDelta;
                    // The encoding skips zero: byte 0 adds 1, byte 4 adds 5 and byte -1 adds -1,
                    // so deltas run -128 to -1 and 1 to 128.
                    if ((stackDelta = this.scriptCode[this.pc + 1]) >= 0)
                        this.valueStack[sp] += stackDelta + 1;
                    else
                        this.valueStack[sp] += stackDelta;
                    this.pc += 2;
                    continue;

                case 38: // '&'
                    byte varDelta;
                    // Same zero-skipping delta, applied to a global whose address is in pc+1 and
                    // pc+2, with the delta byte at pc+3.
                    if ((varDelta = this.scriptCode[this.pc + 3]) >= 0)
                        this.scriptData[this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8] += varDelta + 1;
                    else
                        this.scriptData[this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8] += varDelta;
                    this.pc += 4;
                    continue;

                case 39: // '\''
                    byte localDelta;
                    // Same delta applied to a local whose offset from cursorRow is the signed byte
                    // at pc+1.
                    if ((localDelta = this.scriptCode[this.pc + 2]) >= 0)
                        this.valueStack[cursorRow + this.scriptCode[this.pc + 1]] += localDelta + 1;
                    else
                        this.valueStack[cursorRow + this.scriptCode[this.pc + 1]] += localDelta;
                    this.pc += 3;
                    continue;

                case 40: // '('
                    // Table load: the value at the frame base is a scriptData base address, and
                    // the top is the index added to it.
                    this.valueStack[sp] = (short) this.scriptData[this.valueStack[cursorRow] + this.valueStack[sp]];
                    break;

                case 41: // ')'
                    int storeIndex = this.valueStack[sp--];
                    // Table store: pops the index, then the value, and writes at base plus index.
                    this.scriptData[this.valueStack[cursorRow] + (char) storeIndex] = (char) this.valueStack[sp--];
                    break;

                case 42: // '*'
                    // Calls an absolute address with no header, so no locals are reserved and the
                    // frame returns no value.
                    this.invoke((this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8) & 0xffff, 0, this.pc + 3, 0);
                    continue;

                case 43: // '+'
                    // Same headerless call, with the address popped from the stack.
                    this.invoke(this.valueStack[sp--], 0, this.pc + 1, 0);
                    continue;

                case 44: // ','
                    // Reserves n stack slots and raises the frame floor so that checkStackBalance
                    // accepts the new depth.
                    sp += this.scriptCode[this.pc + 1];
                    this.callFrames[this.frameIndex + 4] = sp;
                    this.pc += 2;
                    continue;

                case 45: // '-'
                    // Drops n slots and lowers the floor to match.
                    sp -= this.scriptCode[this.pc + 1];
                    this.callFrames[this.frameIndex + 4] = sp;
                    this.pc += 2;
                    continue;

                case 46: // '.'
                    // Drops n slots but keeps the old top; with a, b, c on the stack and n = 2,
                    // only c remains.
                    int topValue = this.valueStack[sp];
                    sp -= this.scriptCode[this.pc + 1];
                    this.callFrames[this.frameIndex + 4] = sp;
                    this.valueStack[sp] = topValue;
                    this.pc += 2;
                    continue;

                case 47: // '/'
                    // Pushes an unsigned 16-bit immediate, so bytes 0xff 0xff push 65535.
                    this.valueStack[++sp] = (char) (this.scriptCode[this.pc + 1] & 0xff | this.scriptCode[this.pc + 2] << 8);
                    this.pc += 3;
                    continue;

                default:
                    byte opcode;
                    // Bytes -128 to -97 push the one-byte constants -16 to 15: -97 gives 15 and
                    // -128 gives -16.
                    if ((opcode = this.scriptCode[this.pc]) < -96) {
                        this.valueStack[++sp] = (short) (112 + opcode);
                    } else if (opcode < 0) {
                        // Bytes -96 to -1 with one more byte push 16 to 24591: opcode -1 with 0x00
                        // gives 16, and opcode -96 with 0xff gives 95 * 256 + 255 + 16.
                        this.valueStack[++sp] = (short) (((-1 - opcode << 8 | this.scriptCode[this.pc + 1] & 0xff) + 16));
                        this.pc += 2;
                        continue;
                    } else if (this.execute(127 - opcode)) {
                        this.checkStackBalance();
                        this.pc++;
                        return this.frameTick2;
                    } else {
                        this.checkStackBalance();
                    }
                    break;
                }
                // Instructions that set pc themselves use continue; those that break are one
                // byte long.
                this.pc++;
            }
        }
        catch (Exception exception) {
            // Copies are walked through the frames so the trace can print each caller in turn.
            int frame = this.frameIndex;
            int pc = this.pc;
            exception.printStackTrace();
            int debugStart;
            // scriptData[2] gives the start of a table of (address, name offset) pairs. For each
            // frame, the entry with the nearest address at or below pc names the function, and the
            // distance is printed as the bytecode offset within it.
            for (debugStart = this.scriptData[2]; frame >= 0; frame -= 5) {
                // 65535 stands for no match yet; a pc below every table address leaves nameOffset
                // 0 and prints nothing for that frame.
                int bestDistance = 65535;
                char nameOffset = 0;
                for (int entry = debugStart; entry + 1 < this.scriptData.length; entry += 2)
                    if (this.scriptData[entry] <= pc && pc - this.scriptData[entry] < bestDistance) {
                        bestDistance = pc - this.scriptData[entry];
                        nameOffset = this.scriptData[entry + 1];
                    }

                // Names are length-prefixed in scriptData, and a name whose end would pass the
                // array is not printed. A trailing '@' is left out of the printed name.
                if (nameOffset != 0 && nameOffset + this.scriptData[nameOffset] < this.scriptData.length)
                System.out.println
                    ((new StringBuffer())
                    .append("   at ")
                    .append(new String
                    (this.scriptData, nameOffset + 1, this.scriptData[nameOffset] + (this.scriptData[(nameOffset + this.scriptData[nameOffset])] != '@' ? 0 : -1)))
                    .append(" (bci+").append(bestDistance).append(")").toString());
                // Slot 0 of a frame is its return address, a pc inside the caller, so the next
                // pass names the calling function.
                if (frame > 0)
                    pc = this.callFrames[frame];
            }

            // Clearing running is the only lasting effect of the failure here; execute itself
            // returns 0 below.
            running = false;
        }
        return 0;
    }

    private void checkStackBalance()
        throws Exception {
        // Fails when a builtin has popped below the floor saved for the current frame, turning the
        // damage into an exception caught by execute.
        if (this.sp < this.callFrames[this.frameIndex + 4])
            throw new Exception
                ((new StringBuffer())
                .append("corrupt stack detected! (").append(this.sp).append(" : ").append(this.callFrames[this.frameIndex + 4]).append(")")
                .toString());
        else
            return;
    }

    /**
     * Plain stack helpers with no bounds check; a push past 127 or a pop past the bottom throws
     * out of the array.
     */
    private void push(int i) {
        this.valueStack[++sp] = i;
    }

    private int pop() {
        return this.valueStack[sp--];
    }

    /**
     * Frame layout at frameIndex is [0] return address, [1] caller's cursorRow, [2] header flags, [3]
     * l and [4] lowest legal stack top. In the flags, the low byte is the number of slots to drop
     * on return and bit 0x100 means a value is returned. callFrames holds 16 frames; a deeper call
     * throws out of the array and ends in execute's catch.
     */
    private void invoke(int i, int j, int k, int l) {
        this.frameIndex += 5;
        this.callFrames[this.frameIndex] = k;
        this.callFrames[this.frameIndex + 1] = cursorRow;
        this.callFrames[this.frameIndex + 3] = l;
        this.pc = i;
        // Locals are addressed upward from the stack top at the call, so valueStack[cursorRow] is
        // the last value pushed before the call.
        cursorRow = this.sp;
        // j is the index of a function header in scriptData: [j] entry address, [j+1] flags, [j+2]
        // number of local slots to reserve.
        if (j != 0) {
            // Reserves the header's local slots above the base; with sp at 10 and 3 locals,
            // cursorRow becomes 10 and sp and the floor become 13.
            this.sp += this.scriptData[j + 2];
            this.callFrames[this.frameIndex + 2] = this.scriptData[j + 1];
        } else {
            this.callFrames[this.frameIndex + 2] = 0;
        }
        this.callFrames[this.frameIndex + 4] = this.sp;
    }

    private int returnFromCall() {
        boolean flag;
        int i;
        // The return value has to be read before sp moves back, because the slots below are
        // reused.
        if ((this.callFrames[this.frameIndex + 2] & 0x100) != 0) {
            flag = true;
            i = this.valueStack[this.sp];
        } else {
            flag = false;
            i = 0;
        }
        // Drops the locals and the number of slots given by the low byte; with cursorRow 10 and a
        // count of 2, sp becomes 8, and a returned value then lands at 9.
        this.sp = cursorRow - (this.callFrames[this.frameIndex + 2] & 0xff);
        cursorRow = this.callFrames[this.frameIndex + 1];
        this.pc = this.callFrames[this.frameIndex];
        this.frameIndex -= 5;
        if (flag) {
            this.valueStack[++this.sp] = i;
        }
        // After the pop, frameIndex + 8 is slot 3 of the frame just removed, the last argument given
        // to invoke. When it is nonzero, execute stops and returns it; every call made from
        // execute stores 0.
        return this.callFrames[this.frameIndex + 8];
    }

    /**
     * Writes a script variable at flags[0] + i, truncated to 16 bits.
     */
    private final void setVar(int i, int j) {
        this.scriptData[this.flags[0] + i] = (char) j;
    }

    private final int getVar(int i) {
        // Returns the value unsigned, 0 to 65535, unlike case 18 in execute, which sign-extends
        // it.
        return this.scriptData[this.flags[0] + i];
    }

    /**
     * This tests bit j of a bitset starting at scriptData[i], 16 bits per char; j = 37 tests bit 5
     * of scriptData[i + 2].
     */
    private boolean testBit(int i, int j) {
        // Bits are numbered from the least significant bit of each char.
        if ((this.scriptData[i + (j >> 4)] & 1 << (j & 0xf)) != 0)
            return true;
        else
            return false;
    }
}
