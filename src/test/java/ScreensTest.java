/*
 * Checks the setup, help and about screens: what each does and where its back key returns. Setup
 * and help are opened once from the main menu and once from the in-game menu, and each goes back
 * to the menu it was opened from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest extends Phone {

    @Test
    public void setupTurnsSoundOffAndOnAndGoesBackWhereItWasOpened() {
        // Item 1 of the main menu opens setup.
        press(-2, -6);
        assertEquals(GameCanvas2.STATE_SETUP, game.state);
        // The second setup item turns sound off and goes back to the menu.
        press(-2, -6);
        assertFalse(game.soundOn);
        assertEquals(GameCanvas2.STATE_MENU, game.state);
        // -6 reopens setup with the menu still on item 1; the first setup item turns sound back
        // on.
        press(-6, -1, -6);
        assertTrue(game.soundOn);

        // Up to New Game, start it, open the in-game menu, then its second item opens the same
        // setup screen.
        press(-1, -6, -6, -2, -6);
        assertEquals(GameCanvas2.STATE_SETUP, game.state);
        press(-7);
        assertEquals(GameCanvas2.STATE_GAME_MENU, game.state);
    }

    @Test
    public void helpScrollsWithinItsBoundsAndGoesBackWhereItWasOpened() {
        // In help, scrolling up at the top leaves helpScroll at 0.
        press(-2, -2, -6, -1);
        assertEquals(0, game.helpScroll);
        for (int i = 0; i < 30; i++) {
            press(-2);
        }
        // Thirty steps down stop at 26, the scroll limit.
        assertEquals(26, game.helpScroll);
        press(-7);
        assertEquals(GameCanvas2.STATE_MENU, game.state);

        // Back on item 2, two steps up reach New Game; the game is started and help is opened from
        // the in-game menu's third item.
        press(-1, -1, -6, -6, -2, -2, -6);
        assertEquals(GameCanvas2.STATE_HELP, game.state);
        press(-7);
        assertEquals(GameCanvas2.STATE_GAME_MENU, game.state);
    }

    @Test
    public void aboutOpensAndGoesBack() {
        // Two steps up from item 0 wrap to 5 and then 4, which opens about.
        press(-1, -1, -6);
        assertEquals(GameCanvas2.STATE_ABOUT, game.state);
        press(-7);
        assertEquals(GameCanvas2.STATE_MENU, game.state);
    }
}
