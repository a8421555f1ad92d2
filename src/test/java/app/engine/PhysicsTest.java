package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhysicsTest {
    /**
     * FixedMath.ONE is one whole unit in fixed point.
     */
    static final int ONE = FixedMath.ONE;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    static Box box(int x, int y, int halfWidth, int halfHeight, int turn) {
        // Positions, sizes and the turn are given in whole units and converted. The corners must
        // be computed before collide reads them.
        Box b = new Box(new int[] { FixedMath.toFixed(x), FixedMath.toFixed(y) }, FixedMath.toFixed(turn), new int[] { FixedMath.toFixed(halfWidth), FixedMath.toFixed(halfHeight) }, 0);
        b.computeCorners();
        return b;
    }

    static void assertNear(int expected, int actual) {
        // The tolerance is 1/50 of a unit, enough for rounding in fixed-point square roots.
        assertEquals(expected, actual, ONE / 50);
    }

    @Test
    public void aCornerIntoAnEdgeIsPushedOutAlongTheEdgesNormalEitherWay() {
        Box wall = box(0, 0, 20, 20, 0);
        // A diamond whose left corner pokes 5 pixels into the wall's right edge.
        Box diamond = box(25, 0, 7, 7, 64);
        int[] contact = new int[2];
        int[] normal = new int[2];
        int[] correction = new int[2];
        // The normal is unit length and points from the wall toward the diamond (+x). The
        // correction pushes the diamond that way.
        assertTrue(diamond.collide(wall, contact, normal, correction));
        assertNear(ONE, normal[0]);
        assertNear(0, normal[1]);
        assertTrue(correction[0] > 0);
        // Seen from the wall, the diamond supplies the corner and the correction moves the wall.
        assertTrue(wall.collide(diamond, contact, normal, correction));
        assertNear(ONE, normal[0]);
        assertTrue(correction[0] < 0);
    }

    @Test
    public void cornerAgainstCornerAndTwoCornersIntoAnEdge() {
        int[] contact = new int[2];
        int[] normal = new int[2];
        int[] correction = new int[2];
        // Each square has one corner in the other: the normal lies across the diagonal.
        assertTrue(box(0, 0, 10, 10, 0).collide(box(15, 15, 10, 10, 0), contact, normal, correction));
        assertNear(Math.abs(normal[0]), Math.abs(normal[1]));
        assertNear(ONE, FixedMath.length(normal));
        // Two corners of the small box in the big box's top edge: pushed straight up.
        assertTrue(box(0, -23, 5, 5, 0).collide(box(0, 0, 20, 20, 0), contact, normal, correction));
        assertNear(0, normal[0]);
        assertNear(-ONE, normal[1]);
        assertTrue(correction[1] < 0);
        // The same seen from the big box: the correction moves it down, away.
        assertTrue(box(0, 0, 20, 20, 0).collide(box(0, -23, 5, 5, 0), contact, normal, correction));
        assertTrue(correction[1] > 0);
        // A box deep inside another is not a collision.
        assertFalse(box(0, 0, 5, 5, 0).collide(box(0, 0, 20, 20, 0), contact, normal, correction));
        // A tilted box with its left side (corners 0 and 3) in the big box's right edge: pushed
        // out to the right, hardly along the edge.
        assertTrue(box(20, 0, 6, 4, 24).collide(box(0, 0, 20, 20, 0), contact, normal, correction));
        assertTrue(correction[0] > 4 * Math.abs(correction[1]));
        // One corner each inside, but no edge from one of them crosses one from the other: no
        // contact to report.
        assertFalse(box(10, 2, 30, 3, 2).collide(box(0, 0, 20, 5, 0), contact, normal, correction));
    }

    @Test
    public void aSpinningBodyTurnsItsHeadingOfTravelWithIt() {
        RigidBody body = new RigidBody();
        body.moveAngle = FixedMath.toFixed(10);
        body.angularVelocity = FixedMath.toFixed(32);
        // Half a unit of time at 32 turns the body by 16. The heading of travel goes from 10 to
        // 26, turning with it.
        body.integrate(ONE / 2);
        assertEquals(FixedMath.toFixed(16), body.angle);
        assertEquals(FixedMath.toFixed(26), body.moveAngle);
    }

    @Test
    public void clipSegmentCrossesOrMissesParallelSegments() {
        int[] hit = new int[2];
        int[] hitEnd = new int[2];
        int t = FixedMath.toFixed(10);
        // The result is the number of points found: 1 for a crossing, 0 for parallel lines apart,
        // 2 for a collinear overlap, filling hit and hitEnd.
        assertEquals(1, Box.clipSegment(new int[] { 0, 0 }, new int[] { t, t }, new int[] { 0, t }, new int[] { t, 0 }, hit, hitEnd));
        assertNear(t / 2, hit[0]);
        assertNear(t / 2, hit[1]);
        assertEquals(0, Box.clipSegment(new int[] { 0, 0 }, new int[] { t, 0 }, new int[] { 0, t }, new int[] { t, t }, hit, hitEnd));
        // Collinear and overlapping: both ends of the shared part.
        assertEquals(2, Box.clipSegment(new int[] { 0, 0 }, new int[] { t, 0 }, new int[] { t / 2, 0 }, new int[] { 2 * t, 0 }, hit, hitEnd));
        assertNear(t / 2, hit[0]);
        assertNear(t, hitEnd[0]);
    }

    static Vehicle car(int x, int y, int heading) {
        int[] position = { FixedMath.toFixed(x), FixedMath.toFixed(y) };
        Vehicle v = new Vehicle(position, heading, 0, 0);
        v.initialize(position, heading, 0);
        return v;
    }

    @Test
    public void carsDrivenIntoEachOtherSeparateAndLoseArmourWhereTheyTouch() {
        // At time scale 4, each 45 ms step counts as 180 ms, so delta = toFixed(45) · 4 / 1000 =
        // 0.18 of a unit.
        GameState.setTimeScale(4);
        // Nose to nose, b a few pixels lower so that one corner of each meets the other.
        Vehicle a = car(100, 0, 0);
        // b faces HALF, the opposite way to a, 100 pixels off.
        Vehicle b = car(200, 5, FixedMath.HALF);
        a.speed = b.speed = FixedMath.toFixed(60);
        a.applyMomentum();
        b.applyMomentum();
        // Forty steps at most. Each car moves before the collision check, as in a frame.
        int delta = FixedMath.toFixed(45) * 4 / 1000;
        boolean hit = false;
        for (int i = 0; i < 40 && !hit; ++i) {
            for (Vehicle v : new Vehicle[] { a, b }) {
                v.updatePhysics(delta, 0);
                v.updateMovement(delta);
            }
            hit = a.collideWith(b);
        }
        assertTrue(hit);
        // Both change course, in opposite directions, and keep to it when stepped on: a now heads
        // back left, b right.
        for (Vehicle v : new Vehicle[] { a, b }) {
            v.updatePhysics(delta, 0);
            v.updateMovement(delta);
        }
        assertTrue(a.velocity[0] < 0);
        assertTrue(b.velocity[0] > 0);
        // Head on: the front sections (0 and 1) lost armour, the middle and rear did not.
        for (Vehicle v : new Vehicle[] { a, b }) {
            assertTrue(v.armor[0] < v.maxArmor[0] && v.armor[1] < v.maxArmor[1]);
            for (int s = 2; s < 6; ++s) {
                assertEquals(v.maxArmor[s], v.armor[s]);
            }
        }
    }

    @Test
    public void aCarDrivenIntoACrateOrTheRoadsEdgeBouncesBackAndStaysOut() throws Exception {
        Harness.startLevel(0);
        Harness.skipToDrive();
        Vehicle player = ConfigParser.vehicles[0];
        // Straight at a crate (model 54) from 80 pixels below it.
        int[] crate = Harness.objectOf(54);
        Harness.park(player, crate[0], crate[1] + 80);
        player.speed = FixedMath.toFixed(60);
        boolean bounced = false;
        for (int i = 0; i < 30; ++i) {
            Harness.frames(1);
            // No frame may carry the car past this line below the crate. A downward (positive y)
            // velocity marks the bounce.
            assertTrue(player.center[1] > FixedMath.toFixed(crate[1] + 12 + 19 - 4));
            bounced |= player.velocity[1] > 0;
        }
        assertTrue(bounced);
        // Side on into the right-hand edge of the road.
        Harness.park(player, 250, FixedMath.toInt(player.center[1]) - 300);
        // The car is 300 pixels further up, clear of the crate, and turned to heading 0. The
        // corners are redone after the turn.
        player.angle = player.moveAngle = 0;
        player.speed = FixedMath.toFixed(60);
        player.computeCorners();
        bounced = false;
        for (int i = 0; i < 30; ++i) {
            Harness.frames(1);
            assertTrue(player.center[0] < FixedMath.toFixed(300 - 8));
            bounced |= player.velocity[0] < 0;
        }
        assertTrue(bounced);
        // This test leaves the front end current for the next test.
        Harness.backToFrontEnd();
    }

    @Test
    public void theFrameClockIsCappedAt60MillisecondsAndCanSkipAFrame() {
        GameState.setTimeScale(1);
        // The 500 ms gap is capped, so the delta is 60 ms in fixed seconds.
        GameState.advanceTime(1000L);
        GameState.advanceTime(1500L);
        assertEquals(FixedMath.toFixed(60) / 1000, GameState.getFrameDelta());
        // The skipped frame moves nothing, and the next one measures 30 ms from the frame it
        // skipped.
        GameState.skipNextFrame();
        GameState.advanceTime(1530L);
        assertEquals(0, GameState.getFrameDelta());
        GameState.advanceTime(1560L);
        assertEquals(FixedMath.toFixed(30) / 1000, GameState.getFrameDelta());
    }
}
