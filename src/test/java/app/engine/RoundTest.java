/*
 * Plays rounds from loading to the result screens through Harness, on the shared
 * ConfigParser.vehicles array and MenuState fields. Loading, the intro drive-in, reversing, the
 * horn, crashes, repairs and wrecks are checked. Then come the ends of a round: the run alone
 * stops after a minute and banks its score, a race finish gives a place and a retry a row further
 * back, and a third finish on a bonus track adds to the front end's total.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Main;

public class RoundTest extends RoundTestCase {
    @BeforeClass
    public static void openLevels() {
        // Banking each level's threshold opens every level, so startLevel can move the choice to
        // level 1.
        Harness.openAllLevels();
    }

    @Test
    public void aLevelLoadsItsObjectsAndCarsAndThePlayerDrivesIntoItsPlace() throws Exception {
        Harness.startLevel(0);
        for (int i = 0; i < 6; ++i) {
            assertTrue(ConfigParser.isActive(ConfigParser.vehicles[i]));
        }
        // Level 0 fills six car slots, the player's at 0, and leaves slot 6 empty.
        assertNull(ConfigParser.vehicles[6]);
        // Level 0 has cones (model 53, type 18); the hazards' sheets come with every level.
        assertNotNull(ModelTable.models[ModelTable.getModelType(53)]);
        assertNotNull(ModelTable.models[11]);
        assertNotNull(ModelTable.models[17]);
        assertNotNull(ConfigParser.weaponSheet);
        // The intro: drawn 400 above its place, the player's car comes down to it.
        int place = ConfigParser.vehicles[0].center[1];
        Harness.frames(2);
        // Two frames in, the intro car is still over 350 pixels above its place (smaller y); 60
        // frames later, 2.7 s of frame clock, it sits there exactly.
        assertTrue(place - MenuState.introCarPos[1] > FixedMath.toFixed(350));
        Harness.frames(60);
        assertEquals(place, MenuState.introCarPos[1]);
    }

    @Test
    public void aTruckAmongTheCarsIsDrawnWithARivalsSprite() throws Exception {
        Harness.startLevel(0);
        Vehicle rival = ConfigParser.vehicles[1];
        rival.initialize(rival.center, FixedMath.THREE_QUARTER, 7);
        // No assert follows: the test passes when drawing the cars with a type-7 rival does not
        // throw.
        ConfigParser.drawCars(Harness.screen);
    }

    @Test
    public void theLeaningCarShowsOneFrameHoweverOftenItIsAsked() throws Exception {
        Harness.startLevel(0);
        Harness.skipToDrive();
        Vehicle player = ConfigParser.vehicles[0];
        Method displayFrame = Vehicle.class.getDeclaredMethod("displayFrame");
        displayFrame.setAccessible(true);
        Vehicle.steerDir = 1;
        // Every heading, the ones whose lean folds into the mirrored frames among them.
        for (int heading = 0; heading < 512; heading += 8) {
            player.angle = FixedMath.toFixed(heading);
            player.updateMovement(0);
            // displayFrame is private, so it is called by reflection; a second call must give the
            // same frame and leave flip as the first set it.
            int first = (Integer)displayFrame.invoke(player);
            int flip = player.flip;
            assertEquals(first, displayFrame.invoke(player));
            assertEquals(flip, player.flip);
        }
        // steerDir is static, so it is reset for the tests that follow.
        Vehicle.steerDir = 0;
    }

    @Test
    public void theRunAloneEndsWhenTheMinuteIsUpAndItsScoreIsBanked() throws Exception {
        Field best = PlayState.class.getDeclaredField("bestScores");
        best.setAccessible(true);
        ((int[])best.get(null))[1] = 0;
        Harness.startLevel(1);
        // Mode 1 is the run alone: no rivals, so slot 1 stays empty.
        assertEquals(1, ConfigParser.mode);
        assertNull(ConfigParser.vehicles[1]);
        Harness.skipToDrive();
        Vehicle player = ConfigParser.vehicles[0];
        Harness.park(player, 180, FixedMath.toInt(player.center[1]) - 100);
        // 60000 / 45 = 1333, less 20 gives 1313 frames, about 59.1 s of frame clock, so the drive
        // (state 2) still goes on.
        Harness.frames(60000 / 45 - 20);
        assertEquals(2, MenuState.roundState);
        // Within 100 more frames (4.5 s) the round reaches its result screen, state 4.
        Harness.framesUntil("the result screen", 100, new Harness.Condition() {
            public boolean holds() {
                return MenuState.roundState == 4;
            }
        });
        assertTrue(ConfigParser.isRoundOver());
        int score = ConfigParser.score;
        assertTrue(score > 0);
        for (int i = 0; i < 3; ++i) {
            Harness.press(Harness.FIRE);
        }
        assertSame(GameState.playState, Main.getCurrentScene());
        assertEquals(score, ((int[])best.get(null))[1]);
    }

    @Test
    public void aWreckedCarIsOutAndStops() throws Exception {
        Harness.startLevel(0);
        Harness.skipToDrive();
        Harness.frames(20);
        Vehicle rival = ConfigParser.vehicles[3];
        for (int i = 0; i < 6; ++i) {
            rival.armor[i] = 0;
        }
        // One frame after all six armour sections reach 0, the rival is out and levelScores[4]
        // counts one.
        Harness.frames(1);
        assertFalse(ConfigParser.isActive(rival));
        assertEquals(1, ConfigParser.levelScores[4]);
        int y = rival.center[1];
        Harness.frames(20);
        assertEquals(y, rival.center[1]);
        // The player's wreck fails the round.
        for (int i = 0; i < 6; ++i) {
            ConfigParser.vehicles[0].armor[i] = 0;
        }
        Harness.frames(2);
        // Result 2 is the failed round, with no finishing place (0).
        assertEquals(2, ConfigParser.getResult());
        assertEquals(0, MenuState.finishPosition);
    }

    @Test
    public void aCrashIntoACrateAndARepairShowInTheDamageLevels() throws Exception {
        Harness.startLevel(0);
        Harness.skipToDrive();
        Vehicle player = ConfigParser.vehicles[0];
        assertEquals(0, player.damageLevels[0]);
        // Nose first into a crate (model 54) at top speed: the front loses over a quarter.
        int[] crate = Harness.objectOf(54);
        Harness.park(player, crate[0], crate[1] + 80);
        player.speed = player.topSpeed;
        Harness.frames(20);
        // At top speed into the crate, the front section (0) falls below three quarters of its
        // maximum, moving its damage level from 0 to 1.
        assertTrue(player.armor[0] < player.maxArmor[0] * 3 / 4);
        assertEquals(1, player.damageLevels[0]);
        // A repair powerup (model 39) brings it back.
        int[] repair = Harness.objectOf(39);
        Harness.park(player, repair[0], repair[1]);
        // Standing on the repair for one frame resets the front's damage level.
        Harness.frames(1);
        assertEquals(0, player.damageLevels[0]);
    }

    @Test
    public void holdingDownBacksAStandingCarDownTheRoad() throws Exception {
        Harness.startLevel(0);
        Harness.skipToDrive();
        Vehicle player = ConfigParser.vehicles[0];
        Harness.park(player, 180, FixedMath.toInt(player.center[1]) - 100);
        int y = player.center[1];
        GameScreen.instance.keyPressed(Harness.DOWN);
        Harness.frames(40);
        GameScreen.instance.keyReleased(Harness.DOWN);
        // Forty frames of held down, 1.8 s, move the car over 20 pixels down the screen (larger y)
        // with a negative speed.
        assertTrue(player.center[1] > y + FixedMath.toFixed(20));
        assertTrue(player.speed < 0);
    }

    @Test
    public void theHornSoundsAgainOnceItsFiveSecondsHaveRun() throws Exception {
        Harness.startLevel(0);
        Harness.skipToDrive();
        Harness.press(Harness.UP);
        // The press's two frames (90 ms) leave the five-second wait above 4800 ms; 120 frames, 5.4
        // s, run it out.
        assertTrue(MenuState.delayLeft > 4800);
        Harness.frames(120);
        assertEquals(0, MenuState.delayLeft);
        Harness.press(Harness.UP);
        assertTrue(MenuState.delayLeft > 4800);
    }

    @Test
    public void aRaceFinishGivesAPlaceAndATopThreeFinishRetriesFromARowFurtherBack() throws Exception {
        Harness.startLevel(0);
        int start = MenuState.startRow;
        int end = MenuState.finishRow;
        Harness.skipToDrive();
        Vehicle player = ConfigParser.vehicles[0];
        // Parked 30 pixels short of the finish line at -finishRow * ROW and moving, the car
        // crosses it within 20 frames.
        Harness.park(player, 120, -end * ConfigParser.ROW + 30);
        player.speed = FixedMath.toFixed(40);
        Harness.frames(20);
        assertEquals(1, ConfigParser.getResult());
        assertTrue(ConfigParser.getFinalPlace() >= 1 && ConfigParser.getFinalPlace() <= 6);
        assertEquals(ConfigParser.getFinalPlace(), MenuState.finishPosition);
        for (int i = 0; i < 3; ++i) {
            Harness.press(Harness.FIRE);
        }
        Harness.frames(2);
        assertSame(GameState.menuState, Main.getCurrentScene());
        assertEquals(1, MenuState.attempts);
        assertEquals(0, MenuState.roundState);
        // The retry starts at row start - 1, one row further back (larger y) than the first try.
        assertEquals(FixedMath.toFixed(-(start - 1) * ConfigParser.ROW), player.center[1]);
    }

    @Test
    public void aFinishOnTheThirdTryOfABonusTrackAddsItsBonusToTheFrontEndsTotal() throws Exception {
        int total = MenuState.bonusTotal;
        Harness.startLevel(0);
        assertTrue(PlayState.hasBonus);
        // Each try finishes the same way; only the third (attempt 2) gets the 750 bonus, and after
        // it the front end returns instead of another retry.
        for (int attempt = 0; attempt < 3; ++attempt) {
            Harness.skipToDrive();
            Harness.park(ConfigParser.vehicles[0], 120, -MenuState.finishRow * ConfigParser.ROW + 30);
            ConfigParser.vehicles[0].speed = FixedMath.toFixed(40);
            Harness.frames(20);
            assertEquals(attempt < 2 ? 0 : 750, MenuState.roundBonus);
            for (int i = 0; i < 3; ++i) {
                Harness.press(Harness.FIRE);
            }
            Harness.frames(2);
        }
        assertSame(GameState.playState, Main.getCurrentScene());
        assertEquals(total + 750, MenuState.bonusTotal);
    }
}
