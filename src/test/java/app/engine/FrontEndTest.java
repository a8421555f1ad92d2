/*
 * Checks the front end's level locks, using the MIDlet that Harness.start brings up once for the
 * class. The first level starts a round, but the second, still locked, does not. Banking a score
 * opens the next level only at its threshold, and a lower later score leaves the kept best as it
 * was.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Main;

public class FrontEndTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    /**
     * Reads PlayState's private static bestScores by reflection; get(null) works because the field
     * is static.
     */
    static int best(int level) throws Exception {
        Field field = PlayState.class.getDeclaredField("bestScores");
        field.setAccessible(true);
        return ((int[])field.get(null))[level];
    }

    @Test
    public void theFirstLevelStartsAndALockedOneDoesNot() throws Exception {
        assertFalse(PlayState.isLocked((byte)0));
        assertTrue(PlayState.isLocked((byte)1));
        Harness.startLevel(0);
        assertSame(GameState.menuState, Main.getCurrentScene());
        assertEquals(0, ConfigParser.mode);
        Harness.quitRound();
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        // Three frames would let a start, if one were allowed, reach the round, yet the front end
        // must still be current.
        Harness.frames(3);
        assertSame(GameState.playState, Main.getCurrentScene());
        assertEquals(1, PlayState.levelIndex);
        Harness.press(Harness.UP);
    }

    @Test
    public void aScoreAtTheThresholdOpensTheNextLevelAndTheBestIsKept() throws Exception {
        PlayState.levelIndex = 0;
        PlayState.loadLevelData();
        int target = PlayState.getThreshold();
        PlayState.setScore(target - 1);
        assertTrue(PlayState.isLocked((byte)1));
        assertEquals(target - 1, best(0));
        PlayState.setScore(target);
        assertFalse(PlayState.isLocked((byte)1));
        assertTrue(PlayState.isLocked((byte)2));
        PlayState.setScore(3);
        assertEquals(target, best(0));
    }
}
