/*
 * Runs a stack-based script for a full-screen canvas. execute decodes one opcode, pops its
 * operands from stack and writes the results into the shared flags array, into bits of scriptData,
 * or into the sprite, entry and slot tables. Opcodes that open a screen call pushState, which
 * saves the current screenState in history so that popState can return to it; resetStates clears
 * that history. A true result comes from opcodes that open a dialog, round, banner, menu, fade or
 * waiting screen, or that reset the game; several other state pushes return false. truncateFrames
 * removes sprites from a given index upward, together with the entries and slots that refer to
 * them.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private char[] scriptData;
    private int[] stack = new int[80];
    private int pc;
    private int sp;
    private int traceValue;
    private int cursorRow;
    private int frameIndex;
    private int screenState = 0;
    /**
     * Shared script registers: opcodes read and write these by index, and opcodes 8, 10 and the
     * shared tail take the index straight from the stack.
     */
    private int[] flags = new int[68];
    public static final int[] DATA_TABLE;
    /**
     * Saved screen states; cursor counts how many are stored, so the most recent one is at
     * history[cursor - 1].
     */
    private int[] history = new int[10];
    private int cursor = 0;
    private Graphics graphics;
    private final int[] blinkSteps = { 4, 4, 4, 4 };
    public int lastResult = 0;
    public int counter;
    public int frameCount = 0;
    private int keyState;
    private int lastDirection;
    private boolean running;
    public long frameTick;
    private int waitCount;
    private byte[][] dataBlocks;
    private int blockLevel;
    private final int[] rowOffsets;
    private final int[] colOffsets;
    private int roundScore;
    private int roundBonus;
    private int roundCombo;
    private long roundTime;
    private int startX;
    private int startY;
    private int offsetX;
    private int offsetY;
    private int roundStep;
    private int hitCount;
    private boolean roundOver;
    private boolean roundActive;
    private int missCount;
    private int roundTimer;
    private boolean acknowledged;
    private int textScroll;
    private int menuCursor;
    private int animIndex;
    private int spriteCount;
    private int[][] spriteShapes;
    private int[][] spritePixels;
    private boolean[][] filled;
    private boolean[] active;
    /**
     * Pairs of ints: entries[2i] is 0 for a sprite entry or 1 for a slot entry, and entries[2i +
     * 1] is the sprite index or the slot number.
     */
    private int[] entries;
    private int entryCount;
    public char[][] dialogLines;
    private boolean textActive;
    private boolean shakeActive;
    private int shakeTimer;
    private int shakeOffsetX;
    private int shakeOffsetY;
    private int checkpoint;
    public int scrollX;
    public int scrollY;
    public int scrollMode;
    private final int[] animTimings;
    private int cursorX;
    private int cursorY;
    private int buttonIndex;
    private int bannerTimer;
    private final int[] bannerColors;
    private int bannerStep;
    private int[] stripeColors;
    private int stripeCount;
    private int stripeOffset;
    private int fadeLevel;
    private int[][] slotTable;

    /**
     * Saves the current state, then switches. For example, from state 0 with cursor 0,
     * pushState(8) stores history[0] = 0, sets state 8 and cursor 1; popState then restores 0.
     */
    private void pushState(int newState)
    {
	this.history[this.cursor] = this.screenState;
	this.screenState = newState;
	this.cursor++;
    }

    /**
     * Java evaluates arguments left to right, so in calls such as addSprite(pop(), ...) the top of
     * the stack becomes the first argument.
     */
    private final boolean execute(int op)
    {
	int slot, value;
	switch (op)
	{
	    case 1:
	    {
		flags[19] = pop();
		// Every blinkSteps entry is 4, so flags[1] becomes 4 here; the popped index must be 0 to
		// 3.
		flags[1] = blinkSteps[flags[19]];
		setVariable(1, 0);
		pushState(8);
		return true;
	    }

	    case 2:
	    {
		flags[19] = pop();
		flags[1] = (blinkSteps[flags[19]] + 1);
		pushState(7);
		return true;
	    }
	    case 3:
	    {
		int param = pop();
		int state = pop();
		// The word index is the base held in variable 2 plus the upper bits of param, and the low
		// four bits pick one of a char's 16 bits. For example, param 0x23 gives word base + 2, bit
		// 3.
		int index = (char) getVar(2) + (param >> 4);
		int bit = param & 0xF;
		if (state != 0)
		{
		    this.scriptData[index] |= 1 << bit;
		    return false;
		}
		this.scriptData[index] &= ~(1 << bit);
		return false;
	    }
	    case 4:
	    {
		int parameter = pop();
		// Pushes 1 if the bit is set and 0 if it is clear, so later opcodes can test the value.
		push((short) (testBit((char) getVar(2), parameter) ? 1 : 0));
		return false;
	    }
	    case 5:
	    {
		char c = (char) pop();
		flags[0] = c;
		return false;
	    }
	    case 6:
	    {
		value = pop();
		// Only the value 12191 prints the interpreter registers and falls through to the flag
		// assignment at the end; any other value does nothing.
		if (value == 12191)
		{
		    System.out.println(new StringBuffer(String.valueOf(this.cursorRow)).append(" ").append(this.frameIndex).append(" ")
		        .append(this.pc).append(" ").append(this.sp).toString());
		    break;
		}
		return false;
	    }
	    case 7:
		break;
	    case 8:
	    {
		push(flags[pop()]);
		return false;
	    }
	    case 9:
	    {
		this.acknowledged = false;
		pushState(10);
		this.waitCount = 0;
		this.textScroll = 0;
		return true;
	    }
	    case 10:
	    {
		int index = pop();
		int delta = pop();
		// The delta is narrowed to 16 bits before the add, so a pushed 65537 adds 1.
		flags[index] += (short) delta;
		return false;
	    }
	    case 11:
	    {
		push(nextRandomByte());
		return false;
	    }
	    case 12:
	    {
		resetGame();
		return true;
	    }
	    case 13:
	    {
		saveGame(pop());
		return false;
	    }
	    case 14:
	    {
		loadGameRecord(pop());
		return false;
	    }
	    case 15:
	    {
		this.textActive = true;
		flags[3] = (char) pop();
		flags[4] = 0;
		// flags[3] holds the text offset in scriptData and flags[5] holds the word stored there;
		// flags[4] ends at 1, and flags[6] and flags[7] start at -1.
		flags[5] = (short) this.scriptData[flags[3]];
		flags[4]++;
		flags[7] = -1;
		flags[6] = -1;
		pushState(9);
		return true;
	    }
	    case 16:
	    {
		// The state is backed up before any round field is overwritten.
		backupState();
		this.roundStep = 0;
		this.roundScore = 0;
		this.roundBonus = 0;
		this.roundCombo = 0;
		this.roundTime = 0L;
		this.roundTimer = 36;
		this.offsetX = 0;
		this.offsetY = 0;
		// The round starts from the position held in flags 43 and 44.
		this.startX = flags[43];
		this.startY = flags[44];
		this.roundOver = false;
		this.roundActive = true;
		flags[18] = pop();
		flags[41] = pop();
		flags[54] = pop();
		pushState(11);
		playMusic(1, 1);
		if (!shakeActive)
		{
		    shakeActive = true;
		    this.shakeTimer = 0;
		}
		this.shakeTimer = 0;
		this.shakeOffsetX = 0;
		this.shakeOffsetY = 0;
		this.hitCount = 0;
		this.missCount = 0;
		return true;
	    }
	    case 17:
	    {
		flags[12] = pop();
		return false;
	    }
	    case 18:
	    {
		blockLevel = 0;
		return false;
	    }
	    case 19:
	    {
		addSprite(pop(), pop(), pop(), pop(), pop(), pop());
		// The new sprite is the last one, so its index is spriteCount - 1 and it is recorded as a
		// type-0 entry.
		addEntry(0, spriteCount - 1);
		return false;
	    }
	    case 20:
	    {
		addPatternSprite(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
		addEntry(0, spriteCount - 1);
		return false;
	    }
	    case 21:
	    {
		addAnchoredSprite(pop(), pop(), pop(), pop(), pop(), pop(), pop());
		addEntry(0, spriteCount - 1);
		return false;
	    }
	    case 22:
	    {
		slot = pop();
		removeSprite(slot);
		removeEntry(0, slot);
		return false;
	    }
	    case 23:
	    {
		truncateFrames(pop());
		return false;
	    }
	    case 24:
	    {
		slot = pop();
		// The slot is popped first, and the next six values go to the frame data; the entry
		// records the slot, not a sprite index.
		addFrameSprites(slot, pop(), pop(), pop(), pop(), pop(), pop());
		addEntry(1, slot);
		return false;
	    }
	    case 25:
	    {
		slot = pop();
		addFrames(slot, pop(), pop(), pop(), pop(), pop(), pop(), pop());
		addEntry(1, slot);
		return false;
	    }
	    case 26:
	    {
		flags[20] = pop();
		flags[21] = pop();
		flags[22] = pop();
		flags[23] = pop();
		return false;
	    }
	    case 27:
	    {
		flags[24] = pop();
		return false;
	    }
	    case 28:
	    {
		setSpriteType(pop(), pop(), pop());
		return false;
	    }
	    case 29:
	    {
		shiftView(pop());
		return false;
	    }
	    case 30:
	    {
		endSprite(pop(), pop());
		// The entry refers to the slot number held in flags[20], which opcode 26 sets.
		addEntry(1, flags[20]);
		return false;
	    }
	    case 31:
	    {
		scrollBy(pop(), pop(), pop());
		return false;
	    }
	    case 32:
	    {
		setState(pop(), pop());
		return false;
	    }
	    case 33:
	    {
		this.stripeCount = 11;
		for (slot = 0; slot < this.stripeCount; slot++)
		{
		    // Each of the 11 stripes takes one of the first four banner colors, picked by the low
		    // two bits of a random byte.
		    this.stripeColors[slot] = this.bannerColors[nextRandomByte() & 3];
		}
		initOffsets();
		if (this.checkpoint != 22) stopMusic();
		this.acknowledged = false;
		pushState(19);
		this.bannerTimer = 0;
		this.waitCount = 0;
		this.buttonIndex = 13;
		// animTimings holds four values per flags[27] entry; the first two become the cursor
		// position.
		this.cursorX = this.animTimings[flags[27] << 2];
		this.cursorY = this.animTimings[(flags[27] << 2) + 1];
		this.buttonIndex = -1;
		return true;
	    }
	    case 34:
	    {
		addRotatedSprite(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
		addEntry(0, spriteCount - 1);
		return false;
	    }
	    case 35:
	    {
		slot = pop();
		addScaledFrames(slot, pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
		addEntry(1, slot);
		return false;
	    }
	    case 36:
	    {
		pushState(14);
		this.waitCount = 0;
		return false;
	    }
	    case 37:
	    {
		pushState(6);
		this.frameCount = 0;
		this.keyState = 0;
		this.lastDirection = 0;
		return false;
	    }
	    case 38:
	    {
		pushState(5);
		this.frameCount = 0;
		this.keyState = 0;
		this.lastDirection = 0;
		return false;
	    }
	    case 39:
	    {
		flags[34] = (char) pop();
		return false;
	    }
	    case 40:
	    {
		playMusic(pop(), pop());
		return false;
	    }
	    case 41:
	    {
		playMusic(12, -1);
		pop();
		// Sets the state directly, so history is not extended and the previous state cannot be
		// restored.
		this.screenState = 17;
		this.animIndex = 0;
		return true;
	    }
	    case 42:
	    {
		int arg0 = pop();
		int arg1 = pop();
		int arg2 = pop();
		int arg3 = pop();
		int arg4 = pop();
		int arg5 = pop();
		int arg6 = pop();
		int arg7 = pop();
		int arg8 = pop();
		int arg9 = pop();
		// the eleventh operand is read and discarded
		pop();
		// Only ten of the eleven popped operands reach addPolygon.
		addPolygon(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
		return false;
	    }
	    case 43:
	    {
		setSpriteOffset(pop(), pop(), pop(), pop());
		return false;
	    }
	    case 44:
	    {
		scaleSprite(pop(), pop(), pop(), pop());
		return false;
	    }
	    case 45:
	    {
		resetWaitState();
		return true;
	    }
	    case 46:
	    {
		this.acknowledged = false;
		pushState(20);
		flags[55] = 0;
		this.menuCursor = 0;
		this.waitCount = 0;
		return true;
	    }
	    case 47:
	    {
		slot = pop();
		addGlyphRun(slot, pop(), pop(), pop(), pop(), pop(), pop());
		addEntry(1, slot);
		return false;
	    }
	    case 48:
	    {
		offsetSprite(pop(), pop(), pop(), pop());
		return false;
	    }
	    case 49:
	    {
		addCopySprite(pop(), pop(), pop(), pop(), pop(), pop());
		addEntry(0, spriteCount - 1);
		return false;
	    }
	    case 50:
	    {
		pushState(21);
		// The fade screen starts at level 208.
		this.fadeLevel = 208;
		return true;
	    }
	    case 51:
	    {
		moveSprite(pop(), pop(), pop(), pop());
		return false;
	    }
	    case 52:
	    {
		slot = pop();
		removeSprite2(slot);
		removeEntry(1, slot);
		return false;
	    }
	    case 53:
	    {
		pop();
		stopMusic();
		return false;
	    }
	    case 54:
	    {
		pushState(22);
		initOffsets();
		this.bannerStep = 0;
		this.stripeCount = 0;
		this.stripeOffset = 0;
		flags[50] = pop();
		return false;
	    }
	    default:
		return false;
	}
	// cases 6 and 7 end here: assign a flag from the next two operands
	short index = (short) pop();
	short newValue = (short) pop();
	flags[index] = newValue;
	return false;
    }

    private void truncateFrames(int count)
    {
	// Nothing happens when count is at or above the current sprite count.
	if (count >= this.spriteCount) return;

	// Clears every sprite from index count upward; for example, with 5 sprites and count 3,
	// sprites 3 and 4 are cleared.
	for (int i = count; i < this.spriteCount; i++)
	{
	    clearArray(spriteShapes[i]);
	    clearArray(spritePixels[i]);
	    filled[i] = null;
	}
	this.spriteCount = count;
	// flags[25] mirrors the sprite count so that scripts can read it.
	flags[25] = this.spriteCount;
	int i = this.entryCount;
	// Walks the entry pairs from the last one down to the first.
	while (--i >= 0)
	{
	    if (entries[i << 1] == 0)
	    {
		if (entries[(i << 1) + 1] >= count)
		{
		    removeEntry(0, entries[(i << 1) + 1]);
		}
	    }
	    else if (slotTable[entries[(i << 1) + 1]][2] >= count)
	    {
		removeEntry(1, entries[(i << 1) + 1]);
	    }
	}
	// Each of the 20 slots that points at a cleared sprite has its column 1 reset and is marked
	// inactive.
	for (i = 0; i < 20; i++)
	{
	    if (slotTable[i][2] >= count)
	    {
		slotTable[i][1] = 0;
		active[i] = false;
	    }
	}
    }

    private void popState()
    {
	// At least one state must have been pushed; cursor is decremented before the read, so the most
	// recently saved state is the one restored.
	this.cursor--;
	this.screenState = this.history[this.cursor];
    }

    private void resetStates()
    {
	// Only the history count is cleared; screenState keeps its current value.
	this.cursor = 0;
    }

}
