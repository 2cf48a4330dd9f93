import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CarMidlet in headless MicroEmulator as the phone does, and waits for its main menu. */
public abstract class Phone {

    /**
     * Copies of the defaults are taken when the class loads, before any test changes the shared
     * arrays.
     */
    static final String[] NAMES = (String[]) HighScores.names.clone();
    static final int[] LEVELS = (int[]) HighScores.scores.clone();

    CarMidlet midlet;
    GameCanvas2 game;
    Object first;

    @Before
    public void launch() throws Exception {
        // the top five start from the game's own defaults in every test
        System.arraycopy(NAMES, 0, HighScores.names, 0, 5);
        System.arraycopy(LEVELS, 0, HighScores.scores, 0, 5);
        // With the system class loader, the test and the MIDlet share the same classes and static
        // fields.
        Headless.main(new String[]{"--appclassloader", "system", "CarMidlet"});
        midlet = (CarMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() != null);
        first = current();
        // The first screen is kept before the menu replaces it.
        game = midlet.canvas.menu;
        // road objects are typed by nextInt() % 12, and 7 is none: no random hazard meets the car
        game.scene.random = new Random() {
            public int nextInt() {
                return 7;
            }
        };
        waitFor(() -> current() == game);
    }

    @After
    public void quit() {
        // A test that already quit must not exit again.
        if (running()) {
            CarMidlet.exitApp();
        }
    }

    Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    void press(int... keys) {
        for (int key : keys) {
            // keyPressed runs on the test thread, so its effect is visible by the next assert.
            game.keyPressed(key);
        }
    }

    /** New Game from the main menu: the level's road is loaded. */
    void drive() throws InterruptedException {
        press(-6);
        waitFor(() -> !game.scene.roadCells.isEmpty());
    }

    /** Then the right soft key: the game is frozen. */
    void driveAndPause() throws InterruptedException {
        drive();
        press(-7);
        // The pause gives the game loop time to stop before the test moves anything by hand.
        Thread.sleep(200);
    }

    /** Every road cell marked as driven over (1) or not (0). */
    void markRoad(int driven) {
        for (int i = 0; i < game.scene.roadCells.size(); i++) {
            java.util.Arrays.fill(((byte[][]) game.scene.roadCells.elementAt(i))[0], (byte) driven);
        }
    }

    /** A road object of this type where the car is, as the game loop checks it. */
    void meet(int type) {
        // The road x under the car is the scroll distance plus the car's screen x.
        int x = Math.abs(game.scene.scrollX) + game.player.xPos;
        game.scene.sprites.addElement(new RoadObject((byte) type, x, game.player.yPos, (byte) 0, false));
        game.player.checkCollisions();
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(Check check) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
