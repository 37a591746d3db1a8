/*
 * Checks the title screen's own menu in the one running game: the logo field, the five items
 * walked by arrows and number keys, and the help and about screens, whose scroll fields are read
 * straight from the canvas. The right soft key takes either screen back to the title with the
 * cursor on that screen's row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The start and the title-menu jobs that need no story script, played through CMidlet under
 * MicroEmulator.
 */
public class TitleMenuTest
{
    @Test
    public void startShowsTheTitleAndTheMenuWalksFiveItemsAndHelpAndAboutScrollAndReturn()
    {
        LordBaoCanvas canvas = Phone.start();
        assertNotNull("the logo /mu is loaded", Phone.get("logoImage"));
        assertEquals(0, Phone.cursor());

        // Five RIGHTs from row 0 come back to 0; the loop then steps on to row 4, needing at most
        // five presses.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("right wraps after the fifth item", 0, Phone.cursor());
        for(int item = 0; item < 5 && Phone.cursor() != 4; item++)
            Phone.press(Phone.RIGHT);
        assertEquals(4, Phone.cursor());
        Phone.press(52, 52);
        assertEquals("4 walks left", 2, Phone.cursor());

        Phone.press(Phone.SELECT);
        assertEquals(Phone.HELP, Phone.state());
        Phone.hold(Phone.DOWN, 3);
        int scrolled = canvas.scrollOffset;
        assertEquals(true, scrolled >= 2);
        // Key 2 (code 50) held for one frame scrolls back up.
        Phone.hold(50, 1);
        assertEquals("2 scrolls up", true, canvas.scrollOffset < scrolled);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.TITLE, Phone.state());
        assertEquals("back on the help row", 2, Phone.cursor());

        // Key 6 (code 54) moves from row 2 to row 3, and the left soft key then opens about.
        Phone.press(54);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.ABOUT, Phone.state());
        // Key 8 (code 56) held for 30 frames scrolls until scrollOffset stops at scrollMax minus
        // scrollPage.
        Phone.hold(56, 30);
        assertEquals("scrolling stops at the last page", canvas.scrollMax - canvas.scrollPage, canvas.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.TITLE, Phone.state());
        assertEquals("back on the about row", 3, Phone.cursor());
    }
}
