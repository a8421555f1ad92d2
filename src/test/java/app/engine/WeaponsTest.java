package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each weapon, fired by the player's key in its level, damages a rival in its reach and not one
 * out of it. The player's car stands facing up the road; the two rivals stand where the test puts
 * them; the others are parked far up the road.
 */
public class WeaponsTest extends RoundTestCase {
    @BeforeClass
    public static void openLevels() {
        Harness.openAllLevels();
    }

    static void place(Vehicle v, int dx, int dy) {
        Vehicle player = ConfigParser.vehicles[0];
        Harness.park(v, FixedMath.toInt(player.center[0]) + dx, FixedMath.toInt(player.center[1]) + dy);
    }

    /**
     * Fires the weapon with the rival in reach at (inX, inY) and the other at (outX, outY), pixels
     * from the player's car; returns {armour lost in reach, armour lost out of reach}.
     */
    static void fire(int weapon, int inX, int inY, int outX, int outY) throws Exception {
        Harness.startLevel(Harness.levelWithWeapon(weapon));
        Harness.skipToDrive();
        Vehicle player = ConfigParser.vehicles[0];
        // With x set first, the park below puts the player at x 180 and leaves its y as it is.
        player.center[0] = FixedMath.toFixed(180);
        place(player, 0, 0);
        // Vehicles 3 to 5 stand at dx -120, 0 and 120, 2000 pixels up the road, beyond every
        // weapon's reach here.
        for (int i = 3; i < 6; ++i) {
            place(ConfigParser.vehicles[i], 120 * (i - 4), -2000);
        }
        Vehicle in = ConfigParser.vehicles[1];
        Vehicle out = ConfigParser.vehicles[2];
        place(in, inX, inY);
        place(out, outX, outY);
        // Armour is read just before firing, so any loss comes from the shot.
        int inArmour = ConfigParser.armour(in);
        int outArmour = ConfigParser.armour(out);
        Harness.press(Harness.FIRE);
        // Busy shows the key press started the weapon.
        assertTrue(player.busy);
        // A hundred frames give the shot time to travel and land.
        Harness.frames(100);
        assertTrue("weapon " + weapon + " in reach", ConfigParser.armour(in) < inArmour);
        assertEquals("weapon " + weapon + " out of reach", outArmour, ConfigParser.armour(out));
    }

    @Test
    public void laserHitsAlongTheHeadingWithinItsSegments() throws Exception {
        fire(0, 0, -80, 0, -400);
    }

    @Test
    public void missileFliesAheadForItsRange() throws Exception {
        fire(1, 0, -150, 0, -700);
    }

    @Test
    public void shockwaveHitsBeside() throws Exception {
        fire(2, 50, 0, 0, -150);
    }

    @Test
    public void spikeHitsJustAhead() throws Exception {
        fire(3, 0, -45, 0, -200);
    }

    @Test
    public void homingPodTakesTheNearestWithinReach() throws Exception {
        fire(4, 0, -80, 0, -400);
    }

    @Test
    public void hammerSwingsToTheSide() throws Exception {
        fire(5, 30, 0, -70, 0);
    }

    @Test
    public void flashStripsEveryCarInView() throws Exception {
        fire(6, 0, -200, 0, -1000);
        assertFalse(ConfigParser.isActive(ConfigParser.vehicles[1]));
    }
}
