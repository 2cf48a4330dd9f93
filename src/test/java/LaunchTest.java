import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LaunchTest extends Phone {

    @Test
    public void splashScreensGiveWayToTheMainMenu() {
        assertSame(midlet.canvas, first);
        assertEquals(2, midlet.canvas.stage);
        assertEquals(GameCanvas2.STATE_MENU, game.state);
    }
}
