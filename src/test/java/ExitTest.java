/*
 * Selects 退出游戏 on the title and expects the canvas's game-loop thread to end within five seconds
 * and CMidlet.instance to be cleared to null by CMidlet.shutdown().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * 退出游戏 on the title, played through CMidlet under MicroEmulator; the game does not come back in
 * this JVM.
 */
public class ExitTest
{
    @Test
    public void exitEndsTheGameThroughShutdown() throws Exception
    {
        Phone.start();
        Phone.press(Phone.LEFT);
        assertEquals("退出游戏", 4, Phone.cursor());
        // The loop thread is looked up before SELECT, while run is still on its stack; after the
        // press it may already have returned.
        Thread gameLoop = findGameLoop();
        Phone.press(Phone.SELECT);
        gameLoop.join(5000);
        assertFalse("the game loop has ended", gameLoop.isAlive());
        assertNull("CMidlet.shutdown() ran", CMidlet.instance);
    }

    private static Thread findGameLoop()
    {
        // Scans every live thread's stack for a LordBaoCanvas.run frame and takes the first thread
        // found.
        for(Thread thread : Thread.getAllStackTraces().keySet())
            for(StackTraceElement frame : thread.getStackTrace())
                if(frame.getClassName().equals("LordBaoCanvas") && frame.getMethodName().equals("run"))
                    return thread;
        throw new AssertionError("no game loop");
    }
}
