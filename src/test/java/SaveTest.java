import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 旧的回忆 with nothing saved, then a save point and 旧的回忆 restoring it from the record store,
 * played through CMidlet with the shipped script. The emulator's record store starts empty.
 */
public class SaveTest
{
    @Test
    public void continueWithNothingSavedSaysSoThenContinueResumesAfterTheSavePoint()
    {
        Phone.start();
        Phone.press(Phone.RIGHT, Phone.SELECT);
        Phone.waitFor(Phone.DIALOG);
        assertEquals("nothing saved: 公孙策 says so", 3, Phone.var(6));
        Phone.holdUntil(Phone.SELECT, Phone.TITLE, 100);

        Phone.toScene();
        assertEquals("progress 1: after the save point", 1, Phone.scriptWord(0));
        assertEquals("flag 0: the case is known", 1, Phone.flags());

        Phone.openList(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor(Phone.DIALOG);
        assertEquals("红花楼 visited", 1 | 1 << 3, Phone.flags());
        Phone.press(Phone.LEFT_SOFT);
        Phone.choosePause(3);
        Phone.waitFor(Phone.TITLE);

        Phone.press(Phone.RIGHT, Phone.SELECT);
        Phone.waitFor(Phone.SCENE, 5000);
        assertEquals("the saved flags are back", 1, Phone.flags());
        assertEquals(1, Phone.scriptWord(0));
        assertEquals("the scene is staged again", 3, Phone.var(14));
        assertEquals("旧的回忆's mark is cleared", 0, Phone.var(18));
        Phone.waitFrames(8);
        Phone.openList(Phone.RIGHT_SOFT);
        assertEquals("the places list comes after the save point", 3, Phone.var(7));
    }
}
