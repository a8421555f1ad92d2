/*
 * Base type for the game's screens, plus the static input and timing state they share.
 * setPressedInputs sets bits in inputState by polling keys through Main.isInputDown, and
 * clearReleasedInputs clears them. In between, isInputSet, releaseInput and clearInputFlags let
 * code test or consume bits. advanceTime turns a clock reading into frameDelta, capped and scaled
 * by timeScale, and skipNextFrame forces one zero delta. Subclasses supply enter, nextState,
 * render, onPause and onResume; currentState starts as playState.
 */
package app.engine;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.Main;

public abstract class GameState {
    /**
     * Each input is a distinct bit, so inputs combine with |: isInputSet(inputLeft | inputRight)
     * is true when either is held. allInputMask covers all 16 low bits.
     */
    public static int inputLeft = 0x0001;
    public static int inputRight = 0x0002;
    public static int inputUp = 0x0004;
    public static int inputDown = 0x0008;
    public static int inputFire = 0x0010;
    public static int inputKey1 = 0x0020;
    public static int inputKey3 = 0x0040;
    public static int inputKey7 = 0x0080;
    public static int inputKey9 = 0x0100;
    public static int inputSoftLeft = 0x0200;
    public static int inputSoftRight = 0x0400;
    public static int allInputMask = 0xFFFF;
    public static int inputState;
    public static GameState menuState = new MenuState();
    public static GameState playState = new PlayState();

    private static long lastFrameTime;
    private static int frameDelta;
    private static int timeScale = 1;
    private static boolean skipFrame = false;
    /**
     * This must stay below playState: static fields initialise in textual order, so if it were
     * moved above, it would read null.
     */
    private static GameState currentState = playState;

    public abstract void enter();
    public abstract GameState nextState() throws Exception;
    public abstract void render(Graphics graphics) throws Exception;
    public abstract void onPause();
    public abstract void onResume();

    public static final boolean isInputSet(int input) {
        if ((inputState & input) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A bit cleared here, or by clearInputFlags, stays clear only until the next setPressedInputs
     * finds the key down.
     */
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
            // Vehicle.readConfig and ConfigParser.parse read one stream in turn, so their order
            // must match the file layout.
            DataInputStream dis = FileLoader.open("c.dd");
            Vehicle.readConfig(dis);
            ConfigParser.parse(dis);
            dis.close();
        } catch (Exception e) {
            // Failures are silent. The loading flag is still cleared afterwards.
        }
        ConfigLoadState.setLoading(false);
    }

    /**
     * The first call measures from 0, so the raw gap is the whole clock value and gets capped.
     * Example: a gap of 200 is treated as 60 before conversion. After skipNextFrame the delta is 0
     * for one frame, but lastFrameTime still advances, so the next gap starts from this call.
     */
    public static void advanceTime(long currentTime) {
        long rawDelta = currentTime - lastFrameTime;
        lastFrameTime = currentTime;
        if (skipFrame) {
            skipFrame = false;
            frameDelta = 0;
        } else {
            if (rawDelta > 60L) {
                rawDelta = 60L;
            }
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

    /**
     * This method only sets bits; keys that were let go are cleared by clearReleasedInputs.
     */
    public static void setPressedInputs() {
        // Each Main.isInputDown index sets one input bit. Indices 4 and 5 map to inputSoftLeft and
        // inputSoftRight in swapped order.
        if (Main.isInputDown(2, false)) {
            inputState |= inputLeft;
        }
        if (Main.isInputDown(3, false)) {
            inputState |= inputRight;
        }
        if (Main.isInputDown(0, false)) {
            inputState |= inputUp;
        }
        if (Main.isInputDown(1, false)) {
            inputState |= inputDown;
        }
        if (Main.isInputDown(6, false)) {
            inputState |= inputFire;
        }
        if (Main.isInputDown(9, false)) {
            inputState |= inputKey1;
        }
        if (Main.isInputDown(10, false)) {
            inputState |= inputKey3;
        }
        if (Main.isInputDown(7, false)) {
            inputState |= inputKey7;
        }
        if (Main.isInputDown(8, false)) {
            inputState |= inputKey9;
        }
        if (Main.isInputDown(5, false)) {
            inputState |= inputSoftRight;
        }
        if (Main.isInputDown(4, false)) {
            inputState |= inputSoftLeft;
        }
    }

    /**
     * For every key no longer held, this clears its bit and calls Main.isInputDown with true for
     * that index. Held keys keep their bits.
     */
    public static void clearReleasedInputs() {
        if (!Main.isInputDown(2, false)) {
            inputState &= ~inputLeft;
            Main.isInputDown(2, true);
        }
        if (!Main.isInputDown(3, false)) {
            inputState &= ~inputRight;
            Main.isInputDown(3, true);
        }
        if (!Main.isInputDown(0, false)) {
            inputState &= ~inputUp;
            Main.isInputDown(0, true);
        }
        if (!Main.isInputDown(1, false)) {
            inputState &= ~inputDown;
            Main.isInputDown(1, true);
        }
        if (!Main.isInputDown(6, false)) {
            inputState &= ~inputFire;
            Main.isInputDown(6, true);
        }
        if (!Main.isInputDown(9, false)) {
            inputState &= ~inputKey1;
            Main.isInputDown(9, true);
        }
        if (!Main.isInputDown(10, false)) {
            inputState &= ~inputKey3;
            Main.isInputDown(10, true);
        }
        if (!Main.isInputDown(7, false)) {
            inputState &= ~inputKey7;
            Main.isInputDown(7, true);
        }
        if (!Main.isInputDown(8, false)) {
            inputState &= ~inputKey9;
            Main.isInputDown(8, true);
        }
        // As in setPressedInputs, index 4 clears inputSoftLeft and index 5 clears inputSoftRight.
        if (!Main.isInputDown(4, false)) {
            inputState &= ~inputSoftLeft;
            Main.isInputDown(4, true);
        }
        if (!Main.isInputDown(5, false)) {
            inputState &= ~inputSoftRight;
            Main.isInputDown(5, true);
        }
    }
}
