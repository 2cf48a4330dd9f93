/*
 * Drives the game in headless MicroEmulator through the Phone base class, which starts each test
 * at the main menu with random road hazards turned off. Each test presses keys straight into the
 * game canvas, then polls the shared game, scene and player fields with waitFor until the game
 * loop has acted. The tests cover scrolling, falling, turning, jumping and shooting, pausing, the
 * in-game menu's reset and quit, which road cell is marked as driven, and dropping objects that
 * leave the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingTest extends Phone {

    @Test
    public void roadScrollsCarFallsJumpsTurnsAndShoots() throws Exception {
        LevelScene scene = game.scene;
        PlayerCar player = game.player;
        // From the main menu, -6 starts a new game, as drive() does.
        press(-6);
        assertEquals(GameCanvas2.STATE_GAME, game.state);
        // level 1's top road ends under the car: it falls to the road below
        waitFor(() -> player.lane == 124 && !player.busy);
        // While the car drives on, the road scrolls to the left, so scrollX goes negative.
        assertTrue(scene.scrollX < 0);

        press(52);
        // Key 52 (MIDP's KEY_NUM4) turns the car left; waiting for busy to clear lets the turn
        // finish before scrolling is sampled.
        waitFor(() -> player.facing == PlayerCar.FACING_LEFT && !player.busy);
        // The value is copied to a local so the lambda below can read it: once facing left,
        // scrollX must grow.
        int scrollX = scene.scrollX;
        waitFor(() -> scene.scrollX > scrollX);

        press(49);
        // Key 49 (KEY_NUM1) jumps: yPos drops below the lane value, higher on screen.
        waitFor(() -> player.yPos < player.lane);

        // Clearing the list first makes elementAt(0) the shot that key 53 fires.
        player.shots.removeAllElements();
        press(53);
        // A game starts with 10 bullets (see the reset test), and one shot costs one: 10 → 9.
        assertEquals(9, player.bullets);
        assertEquals(20, ((RoadObject) player.shots.elementAt(0)).type);
        player.shots.removeAllElements();
        // With no bullets left, the fire key adds no shot, and the count stays at 0 instead of
        // going negative.
        player.bullets = 0;
        press(53);
        assertEquals(0, player.bullets);
        assertTrue(player.shots.isEmpty());
    }

    @Test
    public void pauseFreezesTheRoadUntilPressedAgain() throws Exception {
        driveAndPause();
        assertEquals(GameCanvas2.STATE_PAUSE, game.state);
        int scrollX = game.scene.scrollX;
        // 300 ms with scrollX unchanged shows the paused loop no longer moves the road.
        Thread.sleep(300);
        assertEquals(scrollX, game.scene.scrollX);
        // The right soft key resumes the game, so the road moves again.
        press(-7);
        waitFor(() -> game.scene.scrollX != scrollX);
    }

    @Test
    public void inGameMenuResumesResetsToMainMenuAndQuits() throws Exception {
        // The first -6 starts a game; the second, in the game, opens the in-game menu.
        press(-6, -6);
        assertEquals(GameCanvas2.STATE_GAME_MENU, game.state);
        press(-6);
        assertEquals(GameCanvas2.STATE_GAME, game.state);
        assertFalse(game.paused);

        // Values that differ from a new game's, so the asserts below show each one reset.
        PlayerCar player = game.player;
        player.lives = 1;
        player.score = 150;
        player.bullets = 2;
        game.level = 4;
        // Opens the in-game menu, moves down three items and picks the fourth, which leaves to the
        // main menu.
        press(-6, -2, -2, -2, -6);
        assertEquals(GameCanvas2.STATE_MENU, game.state);
        assertFalse(game.scene.playing);
        assertEquals(3, player.lives);
        assertEquals(0, player.score);
        assertEquals(10, player.bullets);
        assertEquals(1, game.level);
        assertEquals(0, game.scene.scrollX);
        assertTrue(game.scene.roadCells.isEmpty());

        // Starts a game, opens its menu, wraps up to the last item and picks it: the MIDlet quits.
        press(-6, -6, -1, -6);
        assertFalse(running());
    }

    @Test
    public void roadCellUnderTheCarIsMarkedAtSegmentStartMiddleAndEnd() throws Exception {
        driveAndPause();
        // {road level, x under the car, segment of level 1, cell}: {0,124,640}, {96,40,104}, {96,82,104}
        int[][] cases = {{124, 0, 0, 0}, {124, 320, 0, 40}, {124, 632, 0, 79},
            {40, 96, 3, 0}, {40, 144, 3, 5}, {40, 200, 3, 12},
            {82, 96, 4, 0}, {82, 144, 4, 5}, {82, 200, 4, 12}};
        for (int[] c : cases) {
            // All marks are cleared first, so checkCollisions leaves exactly one cell set.
            markRoad(0);
            // yPos picks the road level the car is on.
            game.player.yPos = c[0];
            game.player.xPos = 48;
            // Shifts the road so world x c[1] sits under the car at screen x 48, wrapped to the
            // 640 span: for x 320, scrollX = -((320 - 48 + 640) % 640) = -272, and 272 + 48 = 320.
            game.scene.scrollX = -((c[1] - 48 + 640) % 640);
            game.player.checkCollisions();
            // Row 0 of each segment holds its driven marks.
            byte[] cells = ((byte[][]) game.scene.roadCells.elementAt(c[2]))[0];
            int marked = 0;
            for (int i = 0; i < cells.length; i++) {
                marked += cells[i];
            }
            assertEquals(1, marked);
            assertEquals(1, cells[c[3]]);
        }
    }

    @Test
    public void objectsAndShotsLeavingTheScreenTogetherAreAllDropped() throws Exception {
        driveAndPause();
        // The screen now starts at world x 100.
        game.scene.scrollX = -100;
        game.scene.sprites.removeAllElements();
        // past the right edge of the screen: road objects at 250, shots at 240 that move 16 on
        for (int i = 0; i < 2; i++) {
            // Two objects and two shots next to each other: removing one while walking a list must
            // not skip the next.
            game.scene.sprites.addElement(new RoadObject((byte) LevelScene.KIND_DOLLAR, 250, 40, (byte) 0, false));
            game.player.shots.addElement(new RoadObject((byte) 20, 240, 40, (byte) 0, false));
        }
        // updateSprites drops the road objects, and cullObjects drops the shots.
        game.scene.updateSprites();
        game.player.cullObjects();
        assertTrue(game.scene.sprites.isEmpty());
        assertTrue(game.player.shots.isEmpty());
    }
}
