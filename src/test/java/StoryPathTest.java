/*
 * Plays past the opening of the shipped story in the one running game, reading the canvas's vars
 * and fields through Phone after each step. Each test starts from a new game through Phone's
 * helpers: toFight visits the first place and then holds SELECT, and winFight keys each arrow the
 * fight asks for. The first flag word keeps bit 0 for the known case, and a place sets one of bits
 * 1 to 3 depending on which row is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The story's middle and end, played through CMidlet with the shipped script: the timed list of
 * places, the fight, the witness choice and the ending.
 */
public class StoryPathTest
{
    private static void toPlaces()
    {
        Phone.start();
        Phone.toScene();
        Phone.openList(Phone.RIGHT_SOFT);
        assertEquals("继续 was read and cleared", 0, Phone.var(11));
    }

    @Test
    public void timedListPicksAPlaceByKeyOrByTheCountdown()
    {
        toPlaces();
        assertEquals("the countdown is on", 0, Phone.var(10));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.cursor());
        // The array is the canvas's own, so later reads see each press without fetching it again.
        int[] scroll = (int[]) Phone.get("textScroll");
        Phone.press(Phone.RIGHT);
        assertEquals("the long item scrolls right", 1, scroll[1]);
        Phone.press(Phone.RIGHT);
        assertEquals("and no further than its text", 1, scroll[1]);
        // Key 4 (code 52) scrolls the item back to 0.
        Phone.press(52);
        assertEquals(0, scroll[1]);
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone.DIALOG);
        assertEquals("the jump table led to 展昭's line", 1, Phone.var(6));
        // Row 1 sets bit 2 beside bit 0; the countdown below picks row 0 and sets bit 1 instead.
        assertEquals("flags 0 and 1 + place", 1 | 1 << 2, Phone.flags());

        toPlaces();
        // No key is pressed, so the list's countdown runs out within eight seconds and chooses row
        // 0.
        Phone.waitFor(Phone.DIALOG, 8000);
        assertEquals("the countdown picked the first place", 3, Phone.var(6));
        assertEquals(1 | 1 << 1, Phone.flags());
    }

    @Test
    public void fightWonWithArrowCombosGoesOnAndTheSceneIsCleared()
    {
        Phone.start();
        Phone.toFight();
        assertEquals("dark red background mode", 3, Phone.var(9));
        assertEquals("the shake runs", 1, Phone.getInt("shakeMode"));
        assertEquals(2, Phone.var(27));
        assertEquals(1, Phone.var(28));
        assertEquals("backdrop, two portraits and the killer", 4, Phone.var(14));
        // winFight presses only while fightState is 1, phaseTimer is above 1 and combatTick is
        // below 2, taking the wanted arrow from comboArrows at comboIndex, for up to 600 frames.
        Phone.winFight();
        Phone.waitFor(Phone.DIALOG);
        assertEquals("won: 包公 goes on", 0, Phone.var(6));
        assertEquals("the background mode is back", 0, Phone.var(9));
        int[][] slots = (int[][]) Phone.get("spriteSlots");
        assertEquals("slot 1 unbound and the killer removed", 2, Phone.var(14));
        assertEquals(0, slots[1][0]);
        assertEquals("包公 stays on", 1, slots[0][0]);
        assertEquals(35, ((Image[]) Phone.get("spriteImages"))[1].getWidth());

        // State 8 has no Phone constant; by then slot 0 is unbound too and only the backdrop is
        // left.
        Phone.holdUntil(Phone.SELECT, 8, 100);
        assertEquals("the backdrop alone before the transition out", 1, Phone.var(14));
        assertEquals(0, slots[0][0]);
    }

    @Test
    public void fightLostGoesBackToTheTitleAndPausesOnTheLeftSoftKeyAndDodgesWithFive()
    {
        Phone.start();
        Phone.toFight();
        // Waits for fightState 1 before pausing, so both the pause and the later 5 land in that
        // phase.
        while(Phone.fightState() != 1)
            Phone.waitFrames(1);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.PAUSE, Phone.state());
        Phone.choosePause(0);
        assertEquals("回到游戏", Phone.FIGHT, Phone.state());
        Phone.press(Phone.FIVE);
        assertEquals("5 dodges", 4, Phone.fightState());
        // Waits up to 300 frames for enemyHp to leave 2; the message calls that value the hero's
        // bar.
        for(int frame = 0; frame < 300 && Phone.getInt("enemyHp") == 2; frame++)
            Phone.waitFrames(1);
        assertEquals("the hero's bar drops by one", 1, Phone.getInt("enemyHp"));
        // After a loss the game goes back to the title; the 30-second limit covers the rest of the
        // sequence.
        Phone.waitFor(Phone.TITLE, 30000);
    }

    /**
     * Wins the fight, holds SELECT through the dialogs to the choice screen, then lets ten frames
     * pass before any key, as is done again each time the choice comes back below.
     */
    private static void toWitness()
    {
        Phone.start();
        Phone.toFight();
        Phone.winFight();
        Phone.holdUntil(Phone.SELECT, Phone.CHOICE, 200);
        Phone.waitFrames(10);
    }

    @Test
    public void witnessChoiceAsksAgainAfterAWrongPick()
    {
        toWitness();
        assertEquals("three witnesses on the left", 3, Phone.var(21));
        assertEquals("the gavel on the right", 1, Phone.var(22));
        assertEquals("威 is raised by flag 0", 80, Phone.var(23));
        assertEquals("体 stays low: 红花楼 was not visited", 50, Phone.var(24));
        // Key 5 picks the witness under the cursor, 小红; the wrong pick plays a dialog and then the
        // choice is asked again.
        Phone.press(Phone.FIVE);
        Phone.waitFor(Phone.DIALOG);
        assertEquals("小红 is the wrong pick", 0, Phone.var(6));
        Phone.holdUntil(Phone.SELECT, Phone.CHOICE, 100);
        Phone.waitFrames(10);
        // var 30 follows the selection: RIGHT moves it to the gavel at 3, LEFT then DOWN bring it
        // to 如梦 at 1, and the left soft key confirms.
        Phone.press(Phone.RIGHT);
        assertEquals("the gavel", 3, Phone.var(30));
        Phone.press(Phone.LEFT, Phone.DOWN);
        assertEquals("如梦", 1, Phone.var(30));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.DIALOG);
        assertEquals("如梦 testifies", 11, Phone.var(6));
    }

    @Test
    public void endingShowsTwoPagesAndTheEndThenTheTitle()
    {
        toWitness();
        // DOWN and the left soft key confirm a witness, and holding SELECT runs its dialogs into
        // the ending.
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.holdUntil(Phone.SELECT, Phone.ENDING, 200);
        assertEquals(0, Phone.getInt("endingStage"));
        assertNotNull("op 30 loaded the logo again", Phone.get("logoImage"));
        // Key 5 and the left soft key both advance endingStage, 0 to 1 to 2, and one more press
        // goes to the title with the cursor on row 0.
        Phone.press(Phone.FIVE);
        assertEquals(1, Phone.getInt("endingStage"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("本剧终", 2, Phone.getInt("endingStage"));
        Phone.press(Phone.FIVE);
        assertEquals(Phone.TITLE, Phone.state());
        assertTrue(Phone.cursor() == 0);
    }
}
