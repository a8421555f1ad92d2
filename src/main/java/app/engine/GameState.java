package app.engine;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.Main;

public abstract class GameState {
    public static int inputMask1 = 0x0001;
    public static int inputMask2 = 0x0002;
    public static int inputMask3 = 0x0004;
    public static int inputMask4 = 0x0008;
    public static int inputMask5 = 0x0010;
    public static int inputMask6 = 0x0020;
    public static int inputMask7 = 0x0040;
    public static int inputMask8 = 0x0080;
    public static int inputMask9 = 0x0100;
    public static int inputMask10 = 0x0200;
    public static int inputMask11 = 0x0400;
    public static int allInputMask = 0xFFFF;
    public static int inputState;
    public static GameState menuState = new MenuState();
    public static GameState playState = new PlayState();

    private static long lastFrameTime;
    private static int frameDelta;
    private static int timeScale = 1;
    private static boolean skipFrame = false;
    /**
     * Starts in playState, not menuState.
     */
    private static GameState currentState = playState;

    public abstract void update();
    public abstract GameState nextState() throws Exception;
    public abstract void render(Graphics graphics) throws Exception;
    public abstract void onEnter();
    public abstract void onExit();

    public static final boolean isInputSet(int input) {
        if ((inputState & input) != 0) {
            return true;
        }
        return false;
    }

    public static final void releaseInput(int input) {
        inputState &= ~input;
    }

    public static final void skipNextFrame() {
        skipFrame = true;
    }

    public static final int getFrameDelta() {
        return frameDelta;
    }

    public static final int getFrameDeltaFixed() {
        return FixedMath.toFixed(frameDelta);
    }

    public static final void setTimeScale(int scale) {
        timeScale = scale;
    }

    public static final int getTimeScale() {
        return timeScale;
    }

    public static final void loadConfig() {
        try {
            ConfigLoadState.setLoading(true);
            DataInputStream dis = FileLoader.open("c.dd");
            Vehicle.readConfig(dis);
            ConfigParser.parse(dis);
            dis.close();
        } catch (Exception e) {
            // Failures are silent. The loading flag is still cleared afterwards.
        }
        ConfigLoadState.setLoading(false);
    }

    public static void advanceTime(long currentTime) {
        long rawDelta = currentTime - lastFrameTime;
        lastFrameTime = currentTime;
        if (skipFrame) {
            skipFrame = false;
            frameDelta = 0;
        } else {
            // Deltas are capped at 60 ms so a long stall cannot produce one huge physics step.
            if (rawDelta > 60L) {
                rawDelta = 60L;
            }
            // Scales the fixed-point time by timeScale, then divides by 1000 to convert
            // milliseconds.
            frameDelta = FixedMath.toFixed(rawDelta) * timeScale / 1000;
        }
    }

    public static final GameState getCurrentState() {
        return currentState;
    }

    public static final void pressInput(int input) {
        inputState |= input;
    }

    public static final void clearInputFlags(int flags) {
        inputState &= ~flags;
    }

    public static void readInputFlags() {
        // Each Main.checkCheat index sets one input bit. Indices 4 and 5 map to masks 10 and 11 in
        // swapped order.
        if (Main.checkCheat(2, false)) {
            inputState |= inputMask1;
        }
        if (Main.checkCheat(3, false)) {
            inputState |= inputMask2;
        }
        if (Main.checkCheat(0, false)) {
            inputState |= inputMask3;
        }
        if (Main.checkCheat(1, false)) {
            inputState |= inputMask4;
        }
        if (Main.checkCheat(6, false)) {
            inputState |= inputMask5;
        }
        if (Main.checkCheat(9, false)) {
            inputState |= inputMask6;
        }
        if (Main.checkCheat(10, false)) {
            inputState |= inputMask7;
        }
        if (Main.checkCheat(7, false)) {
            inputState |= inputMask8;
        }
        if (Main.checkCheat(8, false)) {
            inputState |= inputMask9;
        }
        if (Main.checkCheat(5, false)) {
            inputState |= inputMask11;
        }
        if (Main.checkCheat(4, false)) {
            inputState |= inputMask10;
        }
    }

    public static void writeInputFlags() {
        if (!Main.checkCheat(2, false)) {
            inputState &= ~inputMask1;
            Main.checkCheat(2, true);
        }
        if (!Main.checkCheat(3, false)) {
            inputState &= ~inputMask2;
            Main.checkCheat(3, true);
        }
        if (!Main.checkCheat(0, false)) {
            inputState &= ~inputMask3;
            Main.checkCheat(0, true);
        }
        if (!Main.checkCheat(1, false)) {
            inputState &= ~inputMask4;
            Main.checkCheat(1, true);
        }
        if (!Main.checkCheat(6, false)) {
            inputState &= ~inputMask5;
            Main.checkCheat(6, true);
        }
        if (!Main.checkCheat(9, false)) {
            inputState &= ~inputMask6;
            Main.checkCheat(9, true);
        }
        if (!Main.checkCheat(10, false)) {
            inputState &= ~inputMask7;
            Main.checkCheat(10, true);
        }
        if (!Main.checkCheat(7, false)) {
            inputState &= ~inputMask8;
            Main.checkCheat(7, true);
        }
        if (!Main.checkCheat(8, false)) {
            inputState &= ~inputMask9;
            Main.checkCheat(8, true);
        }
        // As in readInputFlags, index 4 clears mask 10 and index 5 clears mask 11.
        if (!Main.checkCheat(4, false)) {
            inputState &= ~inputMask10;
            Main.checkCheat(4, true);
        }
        if (!Main.checkCheat(5, false)) {
            inputState &= ~inputMask11;
            Main.checkCheat(5, true);
        }
    }
}
