import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts CMidlet once per JVM under MicroEmulator's Headless on a 128×128 screen, with
 * the shipped resources, presses keys through the emulator's display as a player does, and reads
 * the canvas's fields.
 */
public class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;
    public static final int TITLE = 2, SCENE = 3, PAUSE = 4, ABOUT = 5, HELP = 6, DIALOG = 9, LIST = 10, FIGHT = 11, ENDING = 12, CHOICE = 13;

    private static LordBaoCanvas canvas;

    /** Starts the game on first use and waits for its title screen. */
    public static synchronized LordBaoCanvas start()
    {
        if(canvas == null)
        {
            Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "CMidlet"});
            canvas = CMidlet.instance.canvas;
            waitFor(TITLE, 20000);
            // The title ignores keys on its first frame.
            waitFrames(2);
        }
        return canvas;
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(CMidlet.instance).getDisplayAccess();
    }

    /** Presses and holds the key for the given number of frames, then lets it go. */
    public static void hold(int key, int frames)
    {
        keyDownMidFrame(key);
        waitFrames(frames);
        display().keyReleased(key);
        waitFrames(1);
    }

    /**
     * The press lands mid-frame, after the frame's update, and the next frame takes it.
     */
    private static void keyDownMidFrame(int key)
    {
        waitFrames(1);
        pause(40);
        display().keyPressed(key);
    }

    public static void press(int... keys)
    {
        for(int key : keys)
            hold(key, 1);
    }

    /**
     * Holds the key until the canvas reaches the state, as a player holds confirm to fast-forward
     * dialogs, and fails if it does not.
     */
    public static void holdUntil(int key, int state, int maxFrames)
    {
        keyDownMidFrame(key);
        for(int frame = 0; frame < maxFrames && state() != state; frame++)
            waitFrames(1);
        display().keyReleased(key);
        waitFor(state, 0);
    }

    /** Another screen takes the display for a moment, as an incoming call does. */
    public static void loseScreen()
    {
        Display display = Display.getDisplay(CMidlet.instance);
        display.setCurrent(new Form("call"));
        waitFrames(2);
        display.setCurrent(canvas);
        waitFrames(2);
    }

    /** Moves the pause menu's cursor to the row and selects it. */
    public static void choosePause(int row)
    {
        for(int step = 0; step < 4 && cursor() != row; step++)
            press(DOWN);
        press(SELECT);
    }

    /** Back to the title through the pause menu's 退出, from wherever the game is. */
    public static void toTitle()
    {
        if(state() == TITLE)
            return;
        loseScreen();
        waitFor(PAUSE);
        choosePause(3);
        waitFor(TITLE);
    }

    /** 开始游戏 from the title; returns in the first dialog. */
    public static void newGame()
    {
        toTitle();
        for(int step = 0; step < 5 && cursor() != 0; step++)
            press(LEFT);
        press(SELECT);
        waitFor(DIALOG);
    }

    /** A new game past its first dialog, to where the scene waits for a soft key. */
    public static void toScene()
    {
        newGame();
        holdUntil(SELECT, SCENE, 100);
    }

    /** From the waiting scene, the soft key's list, past the wipe-in that ignores keys. */
    public static void openList(int softKey)
    {
        press(softKey);
        waitFor(LIST);
        waitFrames(5);
    }

    /** A new game up to the fight, visiting the first place of the list. */
    public static void toFight()
    {
        toScene();
        openList(RIGHT_SOFT);
        press(SELECT);
        holdUntil(SELECT, FIGHT, 100);
    }

    public static int fightState()
    {
        return getInt("fightState");
    }

    /** Enters each combo arrow as it is asked for until the fight ends. */
    public static void winFight()
    {
        for(int frame = 0; frame < 600 && state() == FIGHT; frame++)
        {
            if(fightState() == 1 && getInt("phaseTimer") > 1 && getInt("combatTick") < 2)
                press(((int[]) get("comboArrows"))[getInt("comboIndex")]);
            else
                waitFrames(1);
        }
    }

    /** The word at the script-word base (vars[0]) plus index, as the script's own ops read it. */
    public static int scriptWord(int index)
    {
        return ((char[]) get("scriptData"))[var(0) + index];
    }

    /** The first flag word: script word 2 holds its address. */
    public static int flags()
    {
        return ((char[]) get("scriptData"))[scriptWord(2)];
    }

    public static void waitFrames(int frames)
    {
        long end = frameTime() + frames;
        long deadline = System.currentTimeMillis() + 1000L * (frames + 5);
        while(frameTime() < end && System.currentTimeMillis() < deadline)
            pause(5);
    }

    /**
     * Waits until the canvas is in the state and has run one frame of it, and fails past the
     * timeout.
     */
    public static void waitFor(int state, long millis)
    {
        long deadline = System.currentTimeMillis() + millis;
        while(state() != state)
        {
            if(System.currentTimeMillis() > deadline)
                throw new AssertionError("state " + state() + " where " + state + " was awaited");
            pause(5);
        }
        waitFrames(1);
    }

    public static void waitFor(int state)
    {
        waitFor(state, 10000);
    }

    public static long frameTime()
    {
        return canvas.frameTime;
    }

    public static int state()
    {
        return getInt("state");
    }

    public static int cursor()
    {
        return getInt("cursor");
    }

    public static int var(int index)
    {
        return ((int[]) get("vars"))[index];
    }

    public static int getInt(String name)
    {
        return ((Integer) get(name)).intValue();
    }

    public static Object get(String name)
    {
        return field(canvas, name);
    }

    /** A field of the canvas, private ones included. */
    public static Object field(LordBaoCanvas target, String name)
    {
        try
        {
            Field field = LordBaoCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
    }

    private static void pause(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
