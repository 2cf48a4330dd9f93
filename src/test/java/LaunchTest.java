/*
 * Launches the MIDlet through Phone and checks that the splash screens end on the main menu, which
 * stays shown across a pause and resume. A second test checks that the menu selection wraps at
 * both ends, that an item opens its screen and that the last item quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LaunchTest extends Phone {

    @Test
    public void splashScreensGiveWayToTheMainMenu() throws Exception {
        assertSame(midlet.canvas, first);
        // The splash canvas, shown first, has reached stage 2 by the time the menu is current.
        assertEquals(2, midlet.canvas.stage);
        assertEquals(GameCanvas2.STATE_MENU, game.state);
        // paused and resumed (the window minimised and restored): the menu stays
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        // The MicroEmulator MIDletAccess calls the MIDlet's lifecycle methods as the emulator
        // would.
        phone.pauseApp();
        phone.startApp();
        assertSame(game, current());
    }

    @Test
    public void mainMenuWrapsOpensTheChosenScreenAndQuits() {
        // From item 0, -1 wraps to the last item, 5, so the menu has six items.
        press(-1);
        assertEquals(5, game.sel);
        press(-2);
        assertEquals(0, game.sel);
        // Two steps down reach item 2, and -6 opens it.
        press(-2, -2, -6);
        assertEquals(GameCanvas2.STATE_HELP, game.state);
        // -7 leaves help with the selection still at 2; three steps down reach item 5, which
        // quits.
        press(-7, -2, -2, -2, -6);
        assertFalse(running());
    }
}
