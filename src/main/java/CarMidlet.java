/*
 * Entry point of the MIDlet: the constructor builds the game canvas and a thread that runs it, the
 * first startApp shows the canvas and starts that thread, and a static exit ends the MIDlet
 * through the one stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CarMidlet extends MIDlet {

    /**
     * Set by the constructor so the static exitApp can reach the running MIDlet.
     */
    private static CarMidlet instance = null;
    GameCanvas canvas;
    Thread thread;

    public CarMidlet() {
        instance = this;
        canvas = new GameCanvas(this);
        thread = new Thread(canvas);
    }

    protected void startApp() throws MIDletStateChangeException {
        // on resume the game goes on where it was: the splash starts once
        if (thread != null) {
            Display.getDisplay(this).setCurrent(canvas);
            thread.start();
            thread = null;
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Requires the constructor to have set instance, and clears it once the MIDlet is destroyed.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
