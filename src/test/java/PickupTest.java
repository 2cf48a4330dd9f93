import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest extends Phone {

    @Test
    public void pickUpsChangeLivesFundsShotsAndStage() throws Exception {
        driveAndPause();
        PlayerCar car = game.road;
        meet(RoadObject.TYPE_LIFE);
        assertEquals(4, car.lives);
        meet(6);
        assertEquals(50, car.score);
        meet(4);
        assertEquals(11, car.spawnBudget);
        meet(5);
        assertEquals(PlayerCar.STAGE_HIT, car.actionMode);
        assertEquals(1, game.car.type5Count);
        assertTrue(game.car.sprites.isEmpty());
    }

    @Test
    public void aDollarGivesFundsWhicheverWayTheCarFaces() throws Exception {
        driveAndPause();
        PlayerCar car = game.road;
        car.facing = PlayerCar.FACING_LEFT;
        meet(6);
        assertEquals(50, car.score);
        car.actionMode = PlayerCar.STAGE_WALK;
        meet(6);
        assertEquals(100, car.score);
    }

    @Test
    public void aTruckCostsALifeButNotWhileInvincible() throws Exception {
        driveAndPause();
        PlayerCar car = game.road;
        meet(5);
        press(-7);
        // the super 's' flashes the car, then leaves it invincible
        waitFor(() -> car.actionMode == PlayerCar.STAGE_WALK);
        press(-7);
        Thread.sleep(200);
        meet(RoadObject.TYPE_TRUCK);
        assertEquals(3, car.lives);
        assertEquals(PlayerCar.STATE_REST, car.state);
        car.actionMode = PlayerCar.STAGE_NORMAL;
        meet(RoadObject.TYPE_TRUCK);
        assertEquals(2, car.lives);
        assertEquals(PlayerCar.STAGE_FALL, car.actionMode);
    }
}
