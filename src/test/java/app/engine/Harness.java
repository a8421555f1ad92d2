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
        if (GameScreen.instance == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--usesystemclassloader", "unnamed.Main" });
                }
            });
            host.setDaemon(true);
            host.start();
        }
        waitFor("the front end", new Condition() {
            public boolean holds() {
                // GameState is not touched before the MIDlet has set up what it needs.
                return Main.frameCounter > 2 && Main.getCurrentScene() == GameState.playState;
            }
        });
        Main.pauseRequested = true;
        waitFor("the loop to hold", new Condition() {
            public boolean holds() {
                return Main.paused;
            }
        });
        GameScreen.random = new Random(7);
        screenImage = Image.createImage(360, 640);
        screen = screenImage.getGraphics();
        time = Main.lastFrameTime;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) throws Exception {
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
            time += 45L;
            GameState.advanceTime(time);
            GameState current = Main.getCurrentScene();
            GameState next = current.nextState();
            if (next == null) {
                return false;
            }
            if (next != current) {
                Field field = Main.class.getDeclaredField("nextScene");
                field.setAccessible(true);
                field.set(null, next);
                Main.applyNextScene();
            }
            GameScreen.instance.paint(screen);
        }
        return true;
    }

    // Plays frames until the condition holds, at most limit of them.
    public static void framesUntil(String what, int limit, Condition c) throws Exception {
        for (int i = 0; !c.holds(); ++i) {
            if (i == limit) {
                throw new AssertionError("no " + what + " after " + limit + " frames");
            }
            frames(1);
        }
    }

    // A key pressed for one frame, then released, as the phone's keypad sends it.
    public static void press(int key) throws Exception {
        GameScreen.instance.keyPressed(key);
        frames(1);
        GameScreen.instance.keyReleased(key);
        frames(1);
    }

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
}
