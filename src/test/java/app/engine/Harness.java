package app.engine;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import unnamed.Main;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, lets its loop bring up the first scene,
 * then holds the loop (the game's own pause) and plays the game frame by frame as the loop does:
 * the frame clock, the scene's step, the scene switch, a paint.
 */
public class Harness {
    public static Image screenImage;
    public static Graphics screen;
    private static long time;

    public static void start() throws Exception {
        // Only the first start launches the host. Later test classes in the same JVM find the
        // instance and just wait.
        if (GameScreen.instance == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--usesystemclassloader", "unnamed.Main" });
                }
            });
            // As a daemon, the host thread does not keep the JVM alive once the tests end.
            host.setDaemon(true);
            host.start();
        }
        waitFor("the front end", new Condition() {
            public boolean holds() {
                // GameState is not touched before the MIDlet has set up what it needs.
                return Main.frameCounter > 2 && Main.getCurrentScene() == GameState.playState;
            }
        });
        // With the real loop held, only frames() moves the game, so nothing runs alongside the
        // test thread.
        Main.pauseRequested = true;
        waitFor("the loop to hold", new Condition() {
            public boolean holds() {
                return Main.paused;
            }
        });
        // A fixed seed makes the game's random choices repeat from run to run.
        GameScreen.random = new Random(7);
        screenImage = Image.createImage(360, 640);
        screen = screenImage.getGraphics();
        // The clock carries on from the loop's last frame, so the first frame here is 45 ms after
        // it, not a jump.
        time = Main.lastFrameTime;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) throws Exception {
        // Up to 20 s of wall time, checked every 20 ms.
        long end = System.currentTimeMillis() + 20000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20L);
        }
    }

    /**
     * Plays n frames of 45 ms; returns false once a scene returned null (the game quit).
     */
    public static boolean frames(int n) throws Exception {
        for (int i = 0; i < n; ++i) {
            // Game time moves a fixed 45 ms per frame whatever the wall clock does. Waits that run
            // on real time need waitFor or sleep instead.
            time += 45L;
            GameState.advanceTime(time);
            GameState current = Main.getCurrentScene();
            GameState next = current.nextState();
            if (next == null) {
                return false;
            }
            if (next != current) {
                switchTo(next);
            }
            GameScreen.instance.paint(screen);
        }
        return true;
    }

    // The scene switch of the loop: the next scene's enter, then it is current.
    private static void switchTo(GameState next) throws Exception {
        // nextScene is private. Setting it and calling applyNextScene switches scenes the same way
        // the loop does.
        Field field = Main.class.getDeclaredField("nextScene");
        field.setAccessible(true);
        field.set(null, next);
        Main.applyNextScene();
    }

    // After a test: whatever the round's state, leave it as quitting it does.
    public static void backToFrontEnd() throws Exception {
        if (Main.getCurrentScene() != GameState.playState) {
            // The pause menu is hidden and the round ended before the switch, so the next test
            // starts at a plain front end.
            MenuState.menuVisible = false;
            PlayState.endRound();
            switchTo(GameState.playState);
        }
    }

    // Plays frames until the condition holds, at most limit of them.
    public static void framesUntil(String what, int limit, Condition c) throws Exception {
        // The condition is checked before each frame, so one that already holds costs no frames.
        for (int i = 0; !c.holds(); ++i) {
            if (i == limit) {
                throw new AssertionError("no " + what + " after " + limit + " frames");
            }
            frames(1);
        }
    }

    // A key pressed for one frame, then released, as the phone's keypad sends it.
    public static void press(int key) throws Exception {
        // The release comes a frame later, so one step sees the key held.
        GameScreen.instance.keyPressed(key);
        frames(1);
        GameScreen.instance.keyReleased(key);
        frames(1);
    }

    // Opens every level the way play does: banking each level's threshold opens the next.
    public static void openAllLevels() {
        // The loop stops before the last level, which has no next level to open.
        for (int i = 0; i < PlayState.levelCount - 1; ++i) {
            PlayState.levelIndex = i;
            PlayState.loadLevelData();
            PlayState.setScore(PlayState.getThreshold());
        }
        // loadLevelData follows levelIndex, so the choice is put back on level 0.
        PlayState.levelIndex = 0;
    }

    // From the front end: moves the choice to the level and starts it; the intro begins.
    public static void startLevel(int level) throws Exception {
        // This is bounded by levelCount, so a level the choice never reaches stops the presses
        // instead of looping forever.
        for (int i = 0; i < PlayState.levelCount && PlayState.levelIndex != level; ++i) {
            press(DOWN);
        }
        press(FIRE);
        framesUntil("the intro", 20, new Condition() {
            public boolean holds() {
                return MenuState.roundState == 0;
            }
        });
        // The loading screen ends by itself 200 ms after the last load; the round is drawn then.
        waitFor("the loading screen to end", new Condition() {
            public boolean holds() {
                return !ConfigLoadState.isLoading();
            }
        });
    }

    // Fire through the intro's texts, then the countdown, until the drive runs.
    public static void skipToDrive() throws Exception {
        // At most six presses, and none once the intro has ended.
        for (int i = 0; i < 6 && MenuState.roundState == 0; ++i) {
            press(FIRE);
        }
        framesUntil("the drive", 200, new Condition() {
            public boolean holds() {
                return MenuState.roundState == 2;
            }
        });
    }

    // The level whose file gives the weapon, -1 for none.
    public static int levelWithWeapon(int weapon) {
        for (int i = 0; i < PlayState.levelCount; ++i) {
            PlayState.levelIndex = i;
            // Entry 1 of the level data is the weapon the level gives.
            if (PlayState.loadLevelData()[1] == weapon) {
                PlayState.levelIndex = 0;
                return i;
            }
        }
        return -1;
    }

    // Where the current level's file puts the first object of the model id: {x, y} in pixels.
    public static int[] objectOf(int id) {
        byte[] data = MenuState.levelData;
        // Objects start at byte 12 and take 5 bytes each: the id, then x and y, each as big-endian
        // 16 bits. The last 6 bytes are not scanned.
        for (int i = 12; i < data.length - 6; i += 5) {
            if (data[i] == id) {
                // The cast to short keeps the sign. For example, 0x01 0x2C gives 300 and 0xFF 0xF6
                // gives -10.
                return new int[] { (short)((data[i + 1] << 8) | (data[i + 2] & 0xFF)), (short)((data[i + 3] << 8) | (data[i + 4] & 0xFF)) };
            }
        }
        throw new AssertionError("no object " + id);
    }

    // Puts a car at (x, y) pixels facing up the road, standing, and keeps it from driving on.
    public static void park(Vehicle v, int x, int y) {
        v.center[0] = FixedMath.toFixed(x);
        v.center[1] = FixedMath.toFixed(y);
        // Heading and direction of travel agree, and all motion is zeroed before applyMomentum
        // rebuilds the velocity from it.
        v.angle = v.moveAngle = FixedMath.THREE_QUARTER;
        v.speed = 0;
        v.angularVelocity = 0;
        v.accel = 0;
        // The corners are recomputed so collisions use the new place at once.
        v.applyMomentum();
        v.computeCorners();
    }

    // Pause menu: the quit item (the last; up wraps to it), then yes.
    public static void quitRound() throws Exception {
        press(SOFT_RIGHT);
        frames(10);
        // Ten frames let the menu open. UP wraps to quit, FIRE asks, and DOWN moves from no to
        // yes.
        press(UP);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        framesUntil("the front end", 20, new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() == GameState.playState;
            }
        });
    }

    /**
     * These are the negative key codes the keypad sends to keyPressed.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
}
