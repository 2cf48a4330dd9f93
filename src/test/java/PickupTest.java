/*
 * Meets each kind of road object with a paused car and checks what it changes: a life, 50 in
 * funds, one bullet, power-up mode, or the loss of a life to a truck. The game is paused so that
 * only meet() and draw() act on the player, and the loop neither moves nor drops the objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PickupTest extends Phone {

    @Test
    public void pickUpsChangeLivesFundsShotsAndStage() throws Exception {
        driveAndPause();
        PlayerCar player = game.player;
        // Each pickup adds one to its count: 3 lives → 4, 0 funds → 50, 10 bullets → 11.
        meet(LevelScene.KIND_LIFE);
        assertEquals(4, player.lives);
        meet(LevelScene.KIND_DOLLAR);
        assertEquals(50, player.score);
        meet(LevelScene.KIND_GASBOX);
        assertEquals(11, player.bullets);
        meet(LevelScene.KIND_SUPER);
        assertEquals(PlayerCar.MODE_POWER_UP, player.actionMode);
        assertEquals(1, game.scene.superCount);
        // Every object the car collected has been taken off the road.
        assertTrue(game.scene.sprites.isEmpty());
    }

    @Test
    public void aDollarGivesFundsWhicheverWayTheCarFaces() throws Exception {
        driveAndPause();
        PlayerCar player = game.player;
        player.facing = PlayerCar.FACING_LEFT;
        meet(LevelScene.KIND_DOLLAR);
        assertEquals(50, player.score);
        player.actionMode = PlayerCar.MODE_INVINCIBLE;
        // A second dollar adds another 50, even while invincible: 50 → 100.
        meet(LevelScene.KIND_DOLLAR);
        assertEquals(100, player.score);
    }

    @Test
    public void aTruckCostsALifeButNotWhileInvincible() throws Exception {
        driveAndPause();
        PlayerCar player = game.player;
        meet(LevelScene.KIND_SUPER);
        // Resuming lets the game loop run the flash that follows the super pickup.
        press(-7);
        // the super 's' flashes the car, then leaves it invincible
        waitFor(() -> player.actionMode == PlayerCar.MODE_INVINCIBLE);
        // Paused again, and the sleep lets the loop settle, so player.state holds the ordinary
        // driving state.
        press(-7);
        Thread.sleep(200);
        int driving = player.state;
        // While invincible, the truck takes no life but still shows the hit.
        meet(LevelScene.KIND_TRUCK);
        assertEquals(3, player.lives);
        assertEquals(PlayerCar.STATE_HIT, player.state);
        // the hit shows over two frames, then the car drives on
        Graphics g = Image.createImage(128, 128).getGraphics();
        player.draw(g);
        assertEquals(PlayerCar.STATE_HIT, player.state);
        player.draw(g);
        assertEquals(driving, player.state);
        player.actionMode = PlayerCar.MODE_NORMAL;
        // In normal mode the truck costs a life, 3 → 2, and the car crashes.
        meet(LevelScene.KIND_TRUCK);
        assertEquals(2, player.lives);
        assertEquals(PlayerCar.MODE_CRASH, player.actionMode);
    }
}
