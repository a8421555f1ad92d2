/*
 * Drives level 0 of a real round through Harness to check what pickups and road hazards do to a
 * car. The @Before method starts the level, skips to the driving phase and takes vehicles[0] as
 * the player, and the static helpers act on that shared car. Each test parks the car at a map
 * position, runs a count of frames, and then reads the car's action, armour and speed, or the
 * hazard flags on Vehicle and MenuState.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ActionsAndHazardsTest extends RoundTestCase {
    static Vehicle player;

    @Before
    public void drive() throws Exception {
        Harness.startLevel(0);
        Harness.skipToDrive();
        player = ConfigParser.vehicles[0];
    }

    // Stands the player's car on the level's first object of the model id.
    static void driveOver(int id) throws Exception {
        // park takes whole pixels, the same units as toInt(center), so the object's coordinates
        // pass straight through.
        int[] at = Harness.objectOf(id);
        Harness.park(player, at[0], at[1]);
        Harness.frames(1);
    }

    @Test
    public void powerupsStartTheirActions() throws Exception {
        // Repair (model 39): a share of every section's armour comes back at once.
        player.armor[0] = 0;
        driveOver(39);
        // Repair acts at once and starts no timed action, so activeAction stays at -1.
        assertEquals(-1, player.activeAction);
        // Armour was 0 before the pickup, so what comes back is exactly repairFactor times the
        // maximum, taken in 16.16 by mul.
        assertEquals(FixedMath.mul(ConfigParser.repairFactor, player.maxArmor[0]), player.armor[0]);
        // Ram (38) and shield (41) run for their time.
        driveOver(38);
        assertEquals(0, player.activeAction);
        driveOver(41);
        assertEquals(3, player.activeAction);
        // 130 frames must outlast the shield's time, or activeAction stays at 3.
        Harness.frames(130);
        assertEquals(-1, player.activeAction);
    }

    @Test
    public void boostRaisesTheTopSpeedForItsTimeAndTakesItBack() throws Exception {
        int top = player.topSpeed;
        driveOver(40);
        Harness.park(player, FixedMath.toInt(player.center[0]), FixedMath.toInt(player.center[1]));
        assertEquals(2, player.activeAction);
        assertEquals(top + ConfigParser.boostSpeed, player.topSpeed);
        assertTrue(MenuState.boostFlag);
        Harness.frames(130);
        assertEquals(-1, player.activeAction);
        assertEquals(top, player.topSpeed);
        assertFalse(MenuState.boostFlag);
    }

    @Test
    public void theRoadblockPanelStrikesTheCarUnderIt() throws Exception {
        int[] sign = Harness.objectOf(57);
        // A larger y is further down the screen, so the car starts 30 pixels below the sign and
        // drives up past it at speed 40.
        Harness.park(player, 150, sign[1] + 30);
        player.speed = FixedMath.toFixed(40);
        Harness.frames(10);
        assertTrue(Vehicle.roadblockActive);
        // Re-parking at x 150 and the current y keeps the car under the panel for all three
        // strikes.
        Harness.park(player, 150, FixedMath.toInt(player.center[1]));
        int before = ConfigParser.armour(player);
        Harness.frames(400);
        assertTrue(ConfigParser.armour(player) < before);
        assertEquals(3, Vehicle.strikeCount);
    }

    // Passes the drop's sign (model 58), then stands dx pixels aside until the crate has landed;
    // returns the armour that the car lost.
    static int dropOnCarMoved(int dx) throws Exception {
        int[] sign = Harness.objectOf(58);
        Harness.park(player, 150, sign[1] + 30);
        // The camera comes to the car before it drives past the sign.
        Harness.frames(20);
        player.speed = FixedMath.toFixed(40);
        Harness.frames(10);
        assertTrue(Vehicle.dropActive);
        Harness.park(player, 150 + dx, FixedMath.toInt(player.center[1]));
        int before = ConfigParser.armour(player);
        Harness.frames(100);
        assertFalse(Vehicle.dropActive);
        return before - ConfigParser.armour(player);
    }

    @Test
    public void theDroppedCrateHitsTheCarLeftUnderItAndMissesOneThatMovedAside() throws Exception {
        assertTrue(dropOnCarMoved(0) > 0);
        Harness.backToFrontEnd();
        // @Before runs once per test, so the second drop needs the round rebuilt by hand.
        drive();
        assertEquals(0, dropOnCarMoved(100));
    }

    @Test
    public void aRivalSteersBackUpTheRoad() throws Exception {
        Vehicle rival = ConfigParser.vehicles[1];
        Harness.park(rival, 150, FixedMath.toInt(player.center[1]) - 200);
        rival.angle = rival.moveAngle = 0;
        rival.accel = Vehicle.accelStep;
        rival.computeCorners();
        Harness.frames(25);
        // THREE_QUARTER is straight up the screen, and QUARTER/4 allows a sixteenth of a turn
        // either side.
        assertTrue(Math.abs(FixedMath.angleDelta(FixedMath.THREE_QUARTER, rival.angle)) < FixedMath.QUARTER / 4);
    }
}
