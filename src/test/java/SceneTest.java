/*
 * Plays the opening of the shipped story in the one running game and checks what the script left
 * in the canvas's private fields, read through Phone. Each test first gets back to its own screen
 * with newGame or toScene, which return to the title first, so a test does not depend on where the
 * previous one stopped. Phone's helpers wait on the canvas's state and frame counter, so each
 * assert reads a frame that has already been run, not one in progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The opening of the shipped story script, played through CMidlet: staging, dialog, the scene's
 * soft keys and the pause menu.
 */
public class SceneTest
{
    /**
     * A dialog line is a fixed-width char array, and the whole array becomes the String, so a
     * blanked line compares as nine spaces.
     */
    private static String row(char[] cells)
    {
        return new String(cells);
    }

    @Test
    public void newGameStagesBackdropPortraitsRevealAndMoves()
    {
        Phone.start();
        Phone.newGame();
        assertEquals("backdrop and two portraits", 3, Phone.var(14));
        // Entry 0 is the 128×73 backdrop and entry 2 a 30-pixel-wide portrait cut from a sheet.
        Image[] images = (Image[]) Phone.get("spriteImages");
        assertEquals(128, images[0].getWidth());
        assertEquals(73, images[0].getHeight());
        assertEquals("portrait 1 cut from sheet 0", 30, images[2].getWidth());
        // After staging, spriteSlots[1] holds 1 and 2, and spriteData[2] has field 0 at 3 and
        // field 4 at 30, the same as the portrait's 30-pixel width.
        int[][] slots = (int[][]) Phone.get("spriteSlots");
        assertEquals(1, slots[1][0]);
        assertEquals(2, slots[1][1]);
        int[][] sprites = (int[][]) Phone.get("spriteData");
        assertEquals("portrait 1 is revealed", 3, sprites[2][0]);
        assertEquals("the reveal has run its course", 30, sprites[2][4]);
        assertEquals("the transition in was mode 1", 1, Phone.var(13));

        // SELECT is held until the scene waits, then eight more frames pass so the step forward
        // and the move have been applied before positions are read.
        Phone.holdUntil(Phone.SELECT, Phone.SCENE, 100);
        Phone.waitFrames(8);
        // The expected x is 66 less the 12-pixel step, so 54.
        assertEquals("slot 1 stepped forward", 66 - 12, sprites[2][2]);
        assertEquals("sprite 1 moved right", 6, sprites[1][2]);
    }

    @Test
    public void dialogPagesSpeakersColourMarksTypingAndFastForward()
    {
        LordBaoCanvas canvas = Phone.start();
        Phone.newGame();
        assertEquals("%d is 公孙策", 3, Phone.var(6));
        assertEquals("大人，城南又出命案", row(canvas.dialogLines[0]));
        assertEquals("死者身旁留有红花。", row(canvas.dialogLines[1]));
        int[][] marks = (int[][]) Phone.get("dialogMarks");
        assertEquals("*1 marks row 1, cell 6", 1, marks[0][0]);
        assertEquals(6, marks[0][1]);
        assertEquals(0x933218, marks[0][2]);
        assertEquals(-1, marks[1][0]);
        // Two nine-cell lines make 18 characters, so a count below 18 means the page is still
        // typing.
        assertTrue("still typing", Phone.getInt("typeProgress") < 18);

        Phone.press(Phone.SELECT);
        // The first SELECT only completes the typing, setting typeProgress to 200, well past the
        // 18 characters, and the page stays the same.
        assertEquals("the first press completes the typing", 200, Phone.getInt("typeProgress"));
        assertEquals("大人，城南又出命案", row(canvas.dialogLines[0]));
        Phone.press(Phone.FIVE);
        assertEquals("%a is 包公", 0, Phone.var(6));
        assertEquals("展护卫，速去查访！", row(canvas.dialogLines[0]));
        assertEquals("         ", row(canvas.dialogLines[1]));

        Phone.holdUntil(Phone.SELECT, Phone.SCENE, 30);
        assertEquals("the speaker is cleared", -1, Phone.var(6));
    }

    @Test
    public void sceneSoftKeysOpenTheMenuWithHelpAboutAndBackToTitle()
    {
        Phone.start();
        Phone.toScene();
        // The left soft key opens a three-item list with 回到标题 last; var 17 is consumed on opening
        // and var 10 is 3, so the list has no countdown.
        Phone.openList(Phone.LEFT_SOFT);
        assertEquals("菜单 was read and cleared", 0, Phone.var(17));
        assertEquals("the menu has no countdown", 3, Phone.var(10));
        char[][] lines = (char[][]) Phone.get("textLines");
        int[] lengths = (int[]) Phone.get("textLengths");
        assertEquals(3, Phone.var(7));
        assertEquals("回到标题", new String(lines[2], 0, lengths[2]));

        // Row 0 opens help and row 1 about; the right soft key takes each straight back to the
        // scene.
        Phone.press(Phone.SELECT);
        assertEquals(Phone.HELP, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.SCENE, Phone.state());

        Phone.openList(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(Phone.ABOUT, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.SCENE, Phone.state());

        Phone.openList(Phone.LEFT_SOFT);
        // UP from row 0 wraps to row 2, 回到标题.
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor(Phone.TITLE);
    }

    @Test
    public void pauseMenuFromADialogAndOnLosingTheScreen()
    {
        Phone.start();
        Phone.newGame();
        // Giving the display to another screen pauses the game with the cursor on row 0, 回到游戏,
        // which returns to the dialog.
        Phone.loseScreen();
        assertEquals(Phone.PAUSE, Phone.state());
        assertEquals(0, Phone.cursor());
        Phone.press(Phone.SELECT);
        assertEquals("回到游戏", Phone.DIALOG, Phone.state());

        // The left soft key in a dialog also opens the pause menu; help and about come back to the
        // pause menu with the cursor still on their own row.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.PAUSE, Phone.state());
        Phone.choosePause(1);
        assertEquals(Phone.HELP, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.PAUSE, Phone.state());
        assertEquals("back on the help row", 1, Phone.cursor());
        Phone.choosePause(2);
        assertEquals(Phone.ABOUT, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back on the about row", 2, Phone.cursor());
        Phone.choosePause(0);
        assertEquals(Phone.DIALOG, Phone.state());
        // Row 0 resumes the same dialog, so the speaker in var 6 is still set.
        assertFalse("the dialog goes on where it was", Phone.var(6) == -1);

        Phone.press(Phone.LEFT_SOFT);
        Phone.choosePause(3);
        assertEquals("退出 goes back to the title", Phone.TITLE, Phone.state());
    }
}
