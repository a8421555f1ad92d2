package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Main;

public class StartTest {
    @Test
    public void theMidletStartsInItsHostWithTheFrontEnd() throws Exception {
        Harness.start();
        assertSame(GameScreen.instance, Main.display.getCurrent());
        assertSame(GameState.playState, Main.getCurrentScene());
        // The loop ran without an exception ending it, and the front end's texts and fonts are in.
        assertNotNull(Main.instance);
        // More than two frames means the game loop kept running after start.
        assertTrue(Main.frameCounter > 2);
        assertEquals("Select a track", Main.texts[0]);
        assertNotNull(Main.mediumFont);
        // Five more frames must still run.
        assertTrue(Harness.frames(5));
    }
}
