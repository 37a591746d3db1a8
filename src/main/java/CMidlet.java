/*
 * Sets up the app when first constructed: makes a LordBaoCanvas, shows it and runs it on its own
 * thread; shutdown ends the app through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet{
    public static CMidlet 		instance;
    public LordBaoCanvas 		canvas;

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public CMidlet() {
        // Only the first construction builds a canvas and thread.
        if (instance==null){
            instance = this;
            canvas = new LordBaoCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
            
        }
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Clearing instance lets a later construction set things up again.
        instance = null;
    }
}
