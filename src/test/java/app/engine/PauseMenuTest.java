/*
 * Opens the pause menu during a round of level 0 and checks its items, counted from the top: 0
 * resumes, 1 restarts after a question, 2 switches sound, 3 shows help pages and 4 quits after a
 * question. choose(item) opens the menu with the right soft key, then moves down item times from
 * the first item before firing. menuPage then names the page that item opened.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import unnamed.Main;

public class PauseMenuTest extends RoundTestCase {
    @Before
    public void drive() throws Exception {
        Harness.startLevel(0);
        Harness.skipToDrive();
        // Ten frames of driving put the round under way before the menu is touched.
        Harness.frames(10);
    }

    // Opens the menu and moves its choice down to the item.
    static void choose(int item) throws Exception {
        Harness.press(Harness.SOFT_RIGHT);
        Harness.frames(10);
        assertTrue(MenuState.isMenuOpen());
        for (int i = 0; i < item; ++i) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
    }

    @Test
    public void theMenuStopsTheRoundsClockAndResumeGoesOn() throws Exception {
        choose(0);
        // Item 0 is resume; open the menu again and hold there.
        assertFalse(MenuState.isMenuOpen());
        Harness.press(Harness.SOFT_RIGHT);
        // levelScores[0] serves as the round's clock here; it and the player's height must stay
        // still over 40 frames (1.8 s of frame clock) while the menu is open.
        int clock = ConfigParser.levelScores[0];
        int y = ConfigParser.vehicles[0].center[1];
        Harness.frames(40);
        assertEquals(clock, ConfigParser.levelScores[0]);
        assertEquals(y, ConfigParser.vehicles[0].center[1]);
        Harness.press(Harness.FIRE);
        Harness.frames(5);
        assertFalse(MenuState.isMenuOpen());
        assertTrue(ConfigParser.levelScores[0] > clock);
    }

    @Test
    public void quitAsksFirstAndYesGoesBackToTheFrontEnd() throws Exception {
        choose(4);
        assertEquals(4, MenuState.menuPage);
        // No (the first answer) goes back to the list.
        Harness.press(Harness.FIRE);
        assertEquals(0, MenuState.menuPage);
        assertSame(GameState.menuState, Main.getCurrentScene());
        // Up wraps from the first item to quit; fire asks, down moves from no to yes, and fire
        // leaves for the front end.
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertSame(GameState.playState, Main.getCurrentScene());
    }

    @Test
    public void restartWithYesPlaysTheLevelAgainFromItsIntro() throws Exception {
        // The player's fixed-point start y, -startRow * ROW pixels.
        int start = FixedMath.toFixed(-MenuState.startRow * ConfigParser.ROW);
        Harness.frames(40);
        assertTrue(ConfigParser.vehicles[0].center[1] < start);
        choose(1);
        assertEquals(1, MenuState.menuPage);
        // Down moves from no to yes, so the restart goes ahead.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.frames(2);
        assertFalse(MenuState.isMenuOpen());
        assertEquals(0, MenuState.roundState);
        assertEquals(start, ConfigParser.vehicles[0].center[1]);
    }

    @Test
    public void soundOffKeepsEverythingSilentUntilItIsOnAgain() throws Exception {
        assertTrue(PlayState.soundEnabled);
        choose(2);
        assertFalse(PlayState.soundEnabled);
        // With sound off, a play request leaves nothing current (index -1).
        AudioManager.getInstance().play(0, true);
        assertEquals(-1, AudioManager.currentIndex);
        // The choice is still on the sound item, so fire switches it back on.
        Harness.press(Harness.FIRE);
        assertTrue(PlayState.soundEnabled);
    }

    @Test
    public void helpPagesFlipWithinTheirCount() throws Exception {
        choose(3);
        assertEquals(3, MenuState.menuPage);
        assertEquals(0, PlayState.pageIndex);
        GameScreen.instance.keyPressed(Harness.LEFT);
        Harness.frames(2);
        assertEquals(0, PlayState.pageIndex);
        // Holding right flips a page every half second, up to the last one.
        GameScreen.instance.keyReleased(Harness.LEFT);
        GameScreen.instance.keyPressed(Harness.RIGHT);
        // Each turn waits 520 ms of wall time, just over the half second, then plays one frame;
        // pageCount + 1 turns ask for one flip more than there are pages, so the index must stop
        // at the last.
        for (int i = 0; i < PlayState.pageCount + 1; ++i) {
            Thread.sleep(520L);
            Harness.frames(1);
        }
        GameScreen.instance.keyReleased(Harness.RIGHT);
        assertEquals(PlayState.pageCount - 1, PlayState.pageIndex);
        // The right soft key goes back to the list.
        Harness.press(Harness.SOFT_RIGHT);
        assertEquals(0, MenuState.menuPage);
        assertTrue(MenuState.isMenuOpen());
    }
}
