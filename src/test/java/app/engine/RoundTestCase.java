package app.engine;

import org.junit.After;
import org.junit.BeforeClass;

// Tests that play rounds: the MIDlet starts once, and each test leaves its round.
public abstract class RoundTestCase {
    @BeforeClass
    public static void startGame() throws Exception {
        Harness.start();
    }

    @After
    public void leaveRound() throws Exception {
        // Returning to the front end after each test keeps one test's round out of the next.
        Harness.backToFrontEnd();
    }
}
