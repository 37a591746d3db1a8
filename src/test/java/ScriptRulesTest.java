/*
 * Checks single interpreter rules on a second LordBaoCanvas that is created after Phone.start but
 * never shown. Each check writes bytecode and a word array into the canvas's private fields by
 * reflection, resets the interpreter and runs from pc 0 until the first yield; a 0 byte yields. It
 * then reads the value stack, sp, call frames or data words. Constants are pushed with k, and
 * inline operands follow an opcode as little-endian bytes. The sprite, drawing and save checks
 * call the canvas's private int-only methods directly through invoke.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The interpreter rules that the story jobs rest on, run on a second canvas that is never shown:
 * stack and arithmetic ops, jumps and the jump table, calls with a header, and the save
 * descriptor.
 */
public class ScriptRulesTest
{
    /**
     * A new canvas for each test, so stack, frames and sprites do not carry over from the previous
     * test.
     */
    private LordBaoCanvas vm;

    @Before
    public void createCanvas()
    {
        Phone.start();
        vm = new LordBaoCanvas();
    }

    /** Opcode that pushes a constant of -16..15. */
    private static byte k(int value)
    {
        // k(-16) is the byte -128 and k(15) is -97, so the constant opcodes are 0x80 to 0x9F.
        return (byte) (value - 112);
    }

    private Object field(String name)
    {
        return Phone.field(vm, name);
    }

    private int intField(String name)
    {
        return ((Integer) field(name)).intValue();
    }

    /**
     * Primitive values must be passed boxed, as Boolean.FALSE is for dirty.
     */
    private void set(String name, Object value) throws Exception
    {
        Field field = LordBaoCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(vm, value);
    }

    /**
     * The method is looked up by a parameter list of ints of the same length, so only methods
     * whose parameters are all int can be called; each argument is boxed for Method.invoke.
     */
    private Object invoke(String name, int... args) throws Exception
    {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for(int index = 0; index < args.length; index++)
        {
            types[index] = int.class;
            values[index] = Integer.valueOf(args[index]);
        }
        Method method = LordBaoCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(vm, values);
    }

    /** Runs the code from pc 0 on an empty stack up to its first yield. */
    private void run(char[] data, int... code) throws Exception
    {
        // Opcodes are given as ints so that 128 to 255 can be written; the cast keeps the low 8
        // bits, so 0xFF becomes -1.
        byte[] bytes = new byte[code.length];
        for(int index = 0; index < code.length; index++)
            bytes[index] = (byte) code[index];
        set("scriptCode", bytes);
        set("scriptData", data);
        // The reset before each run puts pc and the stack back at their start, so several programs
        // can run one after another in one test.
        invoke("resetInterpreter");
        invoke("runScript");
    }

    private void run(int... code) throws Exception
    {
        run(new char[32], code);
    }

    /**
     * sp indexes the top value itself: after one push sp is 1 and the value sits in valueStack[1],
     * so slot 0 stays unused.
     */
    private int top()
    {
        return ((int[]) field("valueStack"))[intField("sp")];
    }

    private int below()
    {
        return ((int[]) field("valueStack"))[intField("sp") - 1];
    }

    @Test
    public void arithmeticPushesAndStackOps() throws Exception
    {
        // 7 − 2 = 5: the first value pushed is the left operand.
        run(k(7), k(2), 3, 0);
        assertEquals("the popped top is the right operand", 5, top());
        assertEquals(1, intField("sp"));
        // The expected -9 fits op 5 dividing -7 by 2 toward zero to -3 and op 4 multiplying that
        // by 3; op 6 on the same pair gives Java's remainder, -1.
        run(k(-7), k(2), 5, k(3), 4, 0);
        assertEquals(-9, top());
        run(k(-7), k(2), 6, 0);
        assertEquals(-1, top());
        // (6 & 3 | 8) ^ 15 = (2 | 8) ^ 15 = 10 ^ 15 = 5, checking ops 7, 8 and 9 in turn.
        run(k(6), k(3), 7, k(8), 8, k(15), 9, 0);
        assertEquals((6 & 3 | 8) ^ 15, top());
        // -2 read as the 16-bit 0xFFFE shifts right logically to 0x7FFF under op 13 and
        // arithmetically to -1 under op 14, and 3 shifted left by 2 under op 12 is 12; all three
        // stay in slots 1 to 3.
        run(k(-2), k(1), 13, k(-2), k(1), 14, k(3), k(2), 12, 0);
        assertEquals("logical shift on 16 bits", 0x7FFF, ((int[]) field("valueStack"))[1]);
        assertEquals("arithmetic shift", -1, below());
        assertEquals(12, top());
        // Op 10 gives the bitwise not, ~5 = -6, and op 11 the negation, -5.
        run(k(5), 10, k(5), 11, 0);
        assertEquals(~5, below());
        assertEquals(-5, top());

        // Ops 15 and 47 both read the next two bytes as a word: 0xFF 0xFF comes out as -1 from op
        // 15 and as 65535 from op 47.
        run(-1, 0, -2, 5, 15, 0xFF, 0xFF, 47, 0xFF, 0xFF, 0);
        int[] stack = (int[]) field("valueStack");
        assertEquals(16, stack[1]);
        assertEquals(277, stack[2]);
        assertEquals("op 15 is signed", -1, stack[3]);
        assertEquals("op 47 is unsigned", 65535, stack[4]);

        // The expected [2, 1, 1] is [1, 2] with its two values swapped by op 20 and the new top
        // copied by op 22.
        run(k(1), k(2), 20, 22, 0);
        assertEquals(1, top());
        assertEquals(1, below());
        assertEquals(2, ((int[]) field("valueStack"))[1]);
        run(k(1), k(2), 21, 37, 4, 37, -3, 0);
        assertEquals("drop, then +5 and -3", 3, top());
        run(k(1), 44, 3, 45, 1, k(9), 46, 2, 0);
        assertEquals("op 46 keeps the old top", 9, top());
        assertEquals(2, intField("sp"));
        assertEquals(2, ((int[]) field("callFrames"))[4]);

        char[] data = new char[32];
        // The expected values trace as: op 19 stores 9 at word 4, op 18 reads it back, op 36
        // stores 3 at word 10 (operand bytes 10, 0), op 35 pushes that 3, and op 38 adds 2 to word
        // 10 in place, making 5.
        run(data, k(9), k(4), 19, k(4), 18, k(3), 36, 10, 0, 35, 10, 0, 38, 10, 0, 1, 0);
        assertEquals(9, data[4]);
        assertEquals(5, data[10]);
        assertEquals("the top loaded before op 38 added 2", 3, top());
        assertEquals(9, below());
    }

    @Test
    public void jumpsAndTheJumpTable() throws Exception
    {
        // Layout for each case: value at 0, jump at 1 with offset bytes 5, 0, k(1) at 4, yield at
        // 5 and k(2) at 6; the offset counts from the jump's own byte, so 1 + 5 lands on k(2) and
        // a taken jump leaves 2, a fall-through 1.
        int[][] cases = {
            // opcode, value, taken
            {27, 1, 1}, {27, 0, 0}, {28, 0, 1}, {28, 3, 0},
            {29, 1, 1}, {29, 0, 0}, {30, 0, 1}, {30, -1, 0},
            {31, -1, 1}, {31, 0, 0}, {32, 0, 1}, {32, 1, 0}};
        for(int[] c : cases)
        {
            run(k(c[1]), c[0], 5, 0, k(1), 0, k(2), 0);
            assertEquals("opcode " + c[0] + " on " + c[1], c[2] == 1 ? 2 : 1, top());
            assertEquals("the condition is popped", 1, intField("sp"));
        }

        // The jump at 0 goes forward 5 to k(2) at 5; the jump at 6 with offset bytes 0xFD, 0xFF,
        // that is -3, goes back to k(1) at 3, then the yield at 4 stops with [2, 1].
        run(26, 5, 0, k(1), 0, k(2), 26, -3, -1);
        assertEquals("forward, then backward", 1, top());
        assertEquals(2, below());

        // Op 33 reads an entry count (3) and then one offset per entry, counted from the op's
        // byte: selector 0 goes to 1 + 10 = 11, which is k(10); a selector out of range, 3 or -1,
        // falls through to pc 9, just after the table, which is k(9).
        int[] expected = {10, 11, 12, 9, 9};
        int[] selectors = {0, 1, 2, 3, -1};
        for(int index = 0; index < selectors.length; index++)
        {
            run(k(selectors[index]), 33, 3, 10, 0, 12, 0, 14, 0, k(9), 0, k(10), 0, k(11), 0, k(12), 0);
            assertEquals("selector " + selectors[index], expected[index], top());
        }
    }

    @Test
    public void callsWithAHeaderReserveLocalsAndReturnByTheirInfo() throws Exception
    {
        // main: push 5, call the header at word 1, yield; the function at pc 5 stores arg * 2 in
        // local 1, yields once, and returns local 1.
        int[] code = {k(5), 23, 1, 0, 0, 34, k(2), 4, k(1), 17, 0, k(1), 16, 25};
        // Words 1 to 3 form the call header; word 1 is the function's pc, 5, and the run below
        // with word 2 set to 0 shows how much that word decides what the return leaves on the
        // stack.
        char[] data = {0, 5, 0x101, 1};
        run(data, code);
        assertEquals("inside the call", 5, intField("frameIndex"));
        assertEquals("the argument slot is the frame base", 1, intField("frameBase"));
        assertEquals("one local reserved", 2, intField("sp"));
        assertEquals(10, ((int[]) field("valueStack"))[2]);
        invoke("runScript");
        assertEquals(0, intField("frameIndex"));
        assertEquals("the argument dropped, the result pushed", 1, intField("sp"));
        assertEquals(10, top());
        // The main program's yield is the byte at 4, so pc 5 is just past it.
        assertEquals("back after the call", 5, intField("pc"));

        data = new char[] {0, 5, 0, 1};
        run(data, code);
        invoke("runScript");
        assertEquals("info 0 keeps the argument and pushes nothing", 1, intField("sp"));
        assertEquals(5, top());

        // Op 42 takes pc 6 from its operand bytes 6, 0, and returns to k(7) at 4; the expected [3,
        // 7] shows the caller's 3 left in place.
        run(k(3), 42, 6, 0, k(7), 0, 34, k(1), 2, 25);
        assertEquals("a direct call has no header: nothing dropped or pushed", 2, intField("sp"));
        assertEquals(3, below());
        assertEquals(7, top());
    }

    @Test
    public void removingSpritesUnbindsTheirSlotsAndMarksTheSceneForRedraw() throws Exception
    {
        // backdrop 0, portraits in slots 0 and 1, then portrait 9 unbound
        invoke("addSprite", 0, 0, 0, 0, 0, 0, 0, 0);
        invoke("addSpriteSlot", 0, 0, 0, 0, 0, 0, 0);
        invoke("addSpriteSlot", 1, 66, 0, 0, 0, 0, 0);
        invoke("addSprite", 22, 0, 100, 0, 0, 0, 0, 0);
        int[][] slots = (int[][]) field("spriteSlots");
        Image[] images = (Image[]) field("spriteImages");

        set("dirty", Boolean.FALSE);
        invoke("pushValue", 1);
        // Op 29 pops a slot number and unbinds that slot, while all three sprites stay, including
        // the 21-pixel portrait at index 2.
        invoke("executeOp", 29);
        assertEquals(3, intField("spriteCount"));
        assertEquals("slot 1 unbound", 0, slots[1][0]);
        assertEquals("later sprites keep their order", 21, images[2].getWidth());
        assertEquals(Boolean.TRUE, field("dirty"));

        set("dirty", Boolean.FALSE);
        invoke("pushValue", 2);
        invoke("executeOp", 18);
        assertEquals(2, intField("spriteCount"));
        assertEquals(Boolean.TRUE, field("dirty"));

        set("dirty", Boolean.FALSE);
        invoke("pushValue", 1);
        // Removing sprite 1 drops slot 0 with it, so slots[0][0] reads 0.
        invoke("executeOp", 19);
        assertEquals(1, intField("spriteCount"));
        assertEquals("slot 0 dropped with its sprite", 0, slots[0][0]);
        assertEquals(Boolean.TRUE, field("dirty"));
    }

    @Test
    public void aRevealClipsOnlyItsOwnSprite() throws Exception
    {
        // backdrop 0, portrait 0 revealed from its edge with no column shown yet, portrait 9 plain
        invoke("addSprite", 0, 0, 0, 0, 0, 0, 5, 0);
        invoke("addSprite", 13, 3, 10, 0, 0, 0, 5, 0);
        invoke("addSprite", 22, 0, 100, 0, 0, 0, 0, 0);
        // The drawing goes into this 128×128 off-screen image through the graphics and
        // directGraphics fields set next, so pixels can be read back with getRGB.
        Image screen = Image.createImage(128, 128);
        Graphics graphics = screen.getGraphics();
        set("graphics", graphics);
        set("directGraphics", DirectUtils.getDirectGraphics(graphics));
        // The point (20, 40) must still show the backdrop, since the reveal has no column shown
        // yet, while (110, 40) must show the later portrait, so the reveal's clip is not left on
        // the Graphics for the sprites after it.
        invoke("drawSprites", -1);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 20, 40, 1, 1);
        assertEquals("the backdrop where the reveal shows nothing", 0x283C5A, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 110, 40, 1, 1);
        assertEquals("the later portrait is drawn", 0xD296AA, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void saveAndLoadGoThroughTheDescriptorWords() throws Exception
    {
        char[] data = new char[32];
        // descriptor at word 1: two ranges, words 10..11 and word 20
        data[1] = 2;
        data[2] = 10;
        data[3] = 2;
        data[4] = 20;
        data[5] = 1;
        set("scriptData", data);
        int[] vars = (int[]) field("vars");

        // loadGame reports on the stack: 0 when nothing is loaded, 1 after the save below.
        invoke("loadGame", 1);
        assertEquals("nothing saved yet", 0, top());

        data[10] = 'a';
        data[11] = 'b';
        data[20] = 0xFFFF;
        // Word 12 lies outside both ranges, and 0xFFFF checks that a full 16-bit word survives;
        // vars[5] is saved, but vars[0] is set to 7 before the load to show that it is kept rather
        // than restored.
        data[12] = 'c';
        vars[0] = 3;
        vars[5] = 42;
        invoke("saveGame", 1);

        data[10] = data[11] = data[20] = data[12] = 0;
        vars[0] = 7;
        vars[5] = 0;
        invoke("loadGame", 1);
        assertEquals("loaded", 1, top());
        assertEquals('a', data[10]);
        assertEquals('b', data[11]);
        assertEquals(0xFFFF, data[20]);
        assertEquals("a word outside the descriptor is not saved", 0, data[12]);
        assertEquals(42, vars[5]);
        assertEquals("the script-word base is kept", 7, vars[0]);
    }
}
