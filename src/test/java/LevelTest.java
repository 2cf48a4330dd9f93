/*
 * Checks what the game loop does when a level ends and when a life is lost. Marking every road
 * cell as driven ends a level: the funds screen and then the next level's road follow, or after
 * the sixth level the congratulations screen and the name-entry TextBox. A truck meeting the car
 * takes a life and brings the lives-left screen, or the out-of-lives screen and name entry on the
 * last life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class LevelTest extends Phone {

    @Test
    public void finishingALevelGivesTheFundsScreenThenTheNextLevel() throws Exception {
        drive();
        // Kept to show that a new layout array replaces it.
        short[][][] road = game.scene.layout;
        // Every cell marked as driven completes the level.
        markRoad(1);
        // the game loop sets the screen, then the level
        waitFor(() -> game.state == GameCanvas2.STATE_FUNDS && game.level == 2);
        waitFor(() -> game.state == GameCanvas2.STATE_GAME && !game.scene.roadCells.isEmpty());
        assertNotSame(road, game.scene.layout);
        // level 2's own road: its middle level starts 80 long
        assertEquals(80, game.scene.layout[0][2][2]);
    }

    @Test
    public void finishingLevelSixGivesCongratulationsThenNameEntry() throws Exception {
        // Level 6 is the last, so finishing it does not lead to a level 7.
        game.level = 6;
        drive();
        markRoad(1);
        waitFor(() -> game.state == GameCanvas2.STATE_CONGRATULATIONS);
        waitFor(() -> current() instanceof TextBox);
        // returnState records which screen led to name entry.
        assertEquals(GameCanvas2.STATE_CONGRATULATIONS, game.returnState);
        assertEquals(6, game.level);
    }

    @Test
    public void losingALifeShowsLivesLeftThenTheSameLevelGoesOn() throws Exception {
        driveAndPause();
        // One marked cell checks that progress on the level survives losing a life.
        byte[][] progress = (byte[][]) game.scene.roadCells.elementAt(0);
        progress[0][5] = 1;
        meet(LevelScene.KIND_TRUCK);
        // Unpausing lets the game loop act on the crash.
        press(-7);
        waitFor(() -> game.state == GameCanvas2.STATE_LOSE);
        waitFor(() -> game.state == GameCanvas2.STATE_GAME && game.scene.playing);
        assertEquals(2, game.player.lives);
        assertEquals(1, game.level);
        // The very same array, with its mark intact, so the level goes on instead of restarting.
        assertSame(progress, game.scene.roadCells.elementAt(0));
        assertEquals(1, progress[0][5]);
    }

    @Test
    public void noLivesLeftGivesTheOutOfLivesScreenThenNameEntry() throws Exception {
        driveAndPause();
        // The last life, so this crash ends the game.
        game.player.lives = 1;
        meet(LevelScene.KIND_TRUCK);
        press(-7);
        waitFor(() -> game.state == GameCanvas2.STATE_OUT_OF_LIVES);
        waitFor(() -> current() instanceof TextBox);
        assertEquals(GameCanvas2.STATE_OUT_OF_LIVES, game.returnState);
        // Lives are back to 3, ready for the next game.
        assertEquals(3, game.player.lives);
    }
}
