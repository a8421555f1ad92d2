/*
 * Full-screen MIDP canvas that holds the game's shared input state and draws each frame. paint
 * runs a pause-then-resume when more than 4000 ms have passed since the previous paint. It then
 * has renderFrame draw the loading screen, a turn-upright message in landscape, or the current
 * scene, and black out the strips right of x 360 and below y 640. Key callbacks turn keypad digits
 * and negative game-key codes into bits in the static pressedKeys and heldKeys words and into
 * softKeys flags, which callers read through isKeyDown, isKeyHeld and consumeKey. Pointer
 * callbacks only queue events; processPointerEvents later drains the queue, hit-tests buttonTable
 * and turns the hit button into GameState press or release inputs.
 */
package app.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Main;

public final class GameScreen
extends Canvas {
    /**
     * Set to the canvas built most recently, in the constructor.
     */
    public static GameScreen instance = null;
    public static Graphics screenGraphics = null;
    public static boolean running = true;
    /**
     * Index 0 is set by raw key -6 and index 1 by raw key -7, through chars 'd' and 'e'; no other
     * index is set by the key handlers here.
     */
    public static boolean[] softKeys = new boolean[5];
    public static Random random = new Random();
    /**
     * While true, renderFrame draws only the turn-upright message instead of the scene, unless
     * loading is in progress.
     */
    public static boolean landscape = false;
    public static boolean landscapePaused = false;
    private Graphics bufferGraphics = null;
    /**
     * Stays -1 until the first paint, so the 4000 ms gap check cannot fire on that first frame.
     */
    public static long lastPaintTime = -1L;
    /**
     * Bit sets of game keys, indexed by key >> 6 for the word and key % 64 for the bit; keys of
     * 128 and above are dropped by the handlers. Bits are cleared on release through the game
     * action, or when isKeyDown is asked to clear.
     */
    public static final long[] pressedKeys = new long[]{0L, 0L};
    /**
     * Same layout as pressedKeys, but cleared on release by key code. The handlers bound the index
     * by pressedKeys.length, so they write only the first two words.
     */
    public static final long[] heldKeys = new long[]{0L, 0L, 0L, 0L};
    // 15 entries of 11 ints: x, y, w, h, id, visible, commands, rewards, sound, actions, align
    public static int[] buttonTable = new int[15 * 11];
    /**
     * Copy of all 11 fields of the last visible button hit; field 4 is its id, and -1 there means
     * nothing is waiting to fire.
     */
    public static int[] selectedButton;
    /**
     * Pointer callbacks push into this queue and processPointerEvents drains it.
     */
    public static EventQueue pointer;

    /**
     * Inclusive on both ends: randomRange(3, 5) calls nextRandom(3), which gives 0 to 2, so the
     * result is 3 to 5.
     */
    public static int randomRange(int a, int b) {
        return a + GameScreen.nextRandom(1 + b - a);
    }

    /**
     * A zero bound yields 0 rather than failing. A negative bound gives a remainder that keeps the
     * sign of the random int, so a bound of -4 yields values from -3 to 3.
     */
    public static int nextRandom(int bound) {
        if (bound == 0) {
            return 0;
        }
        if (bound < 0) {
            return random.nextInt() % -bound;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Switches to full-screen mode, then runs ConfigLoadState.init between two garbage
     * collections.
     */
    public GameScreen() {
        instance = this;
        this.setFullScreenMode(true);
        System.gc();
        ConfigLoadState.init();
        System.gc();
    }

    /**
     * True only when a is strictly greater than b; equal values give false.
     */
    public static boolean isGreater(int a, int b) {
        if (a <= b) {
            return false;
        }
        return true;
    }

    /**
     * Fills the whole canvas black and wraps text entry 265 to the smaller of width and height, so
     * the message fits either orientation.
     */
    private void drawTurnUprightMessage(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        ConfigLoadState.drawText(g, Main.texts[265], 0, 0, this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth(), 2, ConfigLoadState.lineHeights[2], Graphics.TOP | Graphics.LEFT, Main.texts[265].length());
    }

    /**
     * A gap of over 4000 ms between paints is treated like the canvas having been hidden, so
     * hideNotify and showNotify run the pause and resume paths before drawing.
     */
    public final void paint(Graphics screenGfx) {
        screenGfx.setColor(0);
        screenGfx.fillRect(0, 0, 360, 640);
        long t = System.currentTimeMillis();
        if (t - lastPaintTime > 4000L && lastPaintTime != -1L) {
            this.hideNotify();
            this.showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        screenGfx.setColor(0);
        screenGfx.fillRect(0, 0, 360, 640);
        this.bufferGraphics = screenGfx;
        // Both branches draw straight onto the Graphics passed in by the system.
        if (!landscape) {
            this.renderFrame(this.bufferGraphics);
        } else {
            this.renderFrame(screenGfx);
        }
    }

    /**
     * Publishes the frame's Graphics to ModelTable and ConfigLoadState first, so the drawing code
     * they reach uses this frame's context.
     */
    private void renderFrame(Graphics g) {
        try {
            GameScreen.screenGraphics = g;
            ModelTable.graphics = g;
            ConfigLoadState.setGraphics(g);
            try {
                // Loading takes priority over the landscape message, which takes priority over the
                // scene; an early return also skips the border strips below.
                if (ConfigLoadState.isLoading()) {
                    PlayState.drawLoadingScreen(g);
                    return;
                }
                if (landscape) {
                    this.drawTurnUprightMessage(g);
                    return;
                }
                if (Main.getCurrentScene() != null) {
                    g.fillRect(0, 0, 360, 640);
                    Main.getCurrentScene().render(g);
                }
            } catch (Exception e) {
                // A failing scene render is only printed, and the border strips are still drawn
                // afterwards.
                e.printStackTrace();
            }
            // The clip is widened to 380 by 660 so the strips below y 640 and right of x 360 can
            // be painted black, then narrowed back to the 360 by 640 play area.
            g.setClip(0, 0, 380, 660);
            g.setColor(0);
            g.fillRect(0, 640, 365, 20);
            g.fillRect(360, 0, 20, 645);
            g.setClip(0, 0, 360, 640);
        }
        catch (Exception e) {
            return;
        }
    }

    public final void keyPressed(int key) {
        boolean keySet;
        int code;
        super.keyPressed(key);
        // Each press first clears every softKeys entry, so at most one of them is set after any
        // press.
        for (int i = 0; i < softKeys.length; ++i) {
            GameScreen.softKeys[i] = false;
        }
        keySet = false;
        // Keypad keys become 0 to 11. Any other key is passed through mapKeyToChar, whose chars
        // carry values 100 to 106 for the directional, fire and soft keys; for example, raw -1
        // becomes 'i', which is 105, and the switch below turns 105 into UP.
        if ((code = GameScreen.mapNumpadKey(key)) != -1) {
            key = code;
        } else {
            char ch = GameScreen.mapKeyToChar(key);
            key = ch;
            // Codes with no mapping are ignored entirely, so no bit is set and GameState is not
            // told.
            if (ch == '\u0309') {
                return;
            }
        }
        if (key == -1) {
            return;
        }
        // Digits 2, 4, 5, 6 and 8 share a case with a mapped game key, so the keypad and that key
        // set the same bit. Digits 1, 3, 7 and 9 go back to their key codes 49, 51, 55 and 57.
        // Cases 100 and 101 set softKeys instead of a bit.
        switch (key) {
            case 1: {
                key = KEY_NUM1;
                break;
            }
            case 2: 
            case 105: {
                key = UP;
                break;
            }
            case 3: {
                key = KEY_NUM3;
                break;
            }
            case 4: 
            case 103: {
                key = LEFT;
                break;
            }
            case 5: 
            case 102: {
                key = FIRE;
                break;
            }
            case 6: 
            case 104: {
                key = RIGHT;
                break;
            }
            case 7: {
                key = KEY_NUM7;
                break;
            }
            case 8: 
            case 106: {
                key = DOWN;
                break;
            }
            case 9: {
                key = KEY_NUM9;
                break;
            }
            case 100: {
                GameScreen.softKeys[0] = true;
                keySet = true;
                break;
            }
            case 101: {
                GameScreen.softKeys[1] = true;
                keySet = true;
            }
        }
        // Soft keys set only softKeys. Every other key sets the same bit in both pressedKeys and
        // heldKeys.
        if (!keySet) {
            // Codes of 128 or more have no word here; for example, raw -8 maps to char 888, and
            // 888 >> 6 is 13, so the press is dropped.
            if (key >> 6 > pressedKeys.length - 1) {
                return;
            }
            GameScreen.pressedKeys[key >> 6] |= 1 << key % 64;
            heldKeys[key >> 6] |= 1 << key % 64;
        }
        // Cheat checking runs on every accepted press, before GameState sees it. GameState is
        // updated only while Main.dataLoaded is false and a scene exists, and any failure there is
        // swallowed.
        Main.checkCheats();
        try {
            if (!Main.dataLoaded && Main.getCurrentScene() != null) {
                GameState.setPressedInputs();
            }
        }
        catch (Exception exception) {
        }
    }

    public final void keyReleased(int key) {
        super.keyReleased(key);
        boolean keySet = false;
        int originalKey = key;
        // Uses the same two-step mapping as keyPressed, so a release is ignored exactly when the
        // matching press would be.
        int code = GameScreen.mapNumpadKey(key);
        if (code != -1) {
            key = code;
        } else {
            char ch = GameScreen.mapKeyToChar(key);
            key = ch;
            if (ch == '\u0309') {
                return;
            }
        }
        if (key == -1) {
            return;
        }
        // Unlike keyPressed, every digit 1 to 9 goes back to its KEY_NUM code, and the game-key
        // chars 102 to 106 go back to the raw negative code. That lets getGameAction below find
        // the action that the press recorded.
        switch (key) {
            case 1: {
                key = KEY_NUM1;
                break;
            }
            case 2: {
                key = KEY_NUM2;
                break;
            }
            case 3: {
                key = KEY_NUM3;
                break;
            }
            case 4: {
                key = KEY_NUM4;
                break;
            }
            case 5: {
                key = KEY_NUM5;
                break;
            }
            case 6: {
                key = KEY_NUM6;
                break;
            }
            case 7: {
                key = KEY_NUM7;
                break;
            }
            case 8: {
                key = KEY_NUM8;
                break;
            }
            case 9: {
                key = KEY_NUM9;
                break;
            }
            case 100: {
                GameScreen.softKeys[0] = false;
                keySet = true;
                break;
            }
            case 101: {
                GameScreen.softKeys[1] = false;
                keySet = true;
                break;
            }
            case 102: {
                key = originalKey;
                break;
            }
            case 103: {
                key = originalKey;
                break;
            }
            case 104: {
                key = originalKey;
                break;
            }
            case 105: {
                key = originalKey;
                break;
            }
            case 106: {
                key = originalKey;
            }
        }
        // Only non-negative codes reach this block, and heldKeys is cleared by the code itself.
        if (key >= 0) {
            if (key == -6) {
                GameScreen.softKeys[0] = false;
            } else if (key == -7) {
                GameScreen.softKeys[1] = false;
            } else if (key >> 6 <= pressedKeys.length - 1) {
                heldKeys[key >> 6] &= -1 - (1 << key % 64);
            }
        }
        if (!keySet) {
            try {
                // pressedKeys is cleared by game action, so a keypad digit that set UP on press
                // has UP cleared when the device maps that digit to UP. Codes that getGameAction
                // rejects throw, the exception is swallowed, and pressedKeys is left as it was.
                int action = this.getGameAction(key);
                GameScreen.pressedKeys[action >> 6] &= -1 - (1 << action % 64);
            }
            catch (Exception e) {
            }
        }
        try {
            if (!Main.dataLoaded && Main.getCurrentScene() != null) {
                // Key 49 moves Vehicle.steerDir from -1 to -2, and key 51 moves it from 1 to 2.
                // Any other state is left as it is.
                if (key == KEY_NUM1) {
                    if (Vehicle.steerDir == -1) {
                        Vehicle.steerDir = -2;
                    }
                }
                if (key == KEY_NUM3) {
                    if (Vehicle.steerDir == 1) {
                        Vehicle.steerDir = 2;
                    }
                }
                // Runs only under the same dataLoaded and scene guard as in keyPressed; failures
                // are printed, not rethrown.
                GameState.clearReleasedInputs();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves softKeys untouched; only the bit sets are zeroed.
     */
    public static void clearKeys() {
        for (int i = 0; i < pressedKeys.length; ++i) {
            GameScreen.pressedKeys[i] = 0L;
        }
        for (int i = 0; i < heldKeys.length; ++i) {
            GameScreen.heldKeys[i] = 0L;
        }
    }

    /**
     * Read-once: the flag is cleared on every call, so a second call for the same press returns
     * false.
     */
    public static final boolean consumeKey(int id) {
        boolean d = softKeys[id];
        GameScreen.softKeys[id] = false;
        return d;
    }

    /**
     * With clear set, the press is consumed, so later checks see false until the key is pressed
     * again.
     */
    public static final boolean isKeyDown(int id, boolean clear) {
        boolean k = (pressedKeys[id >> 6] & (1 << id % 64)) != 0L;
        if (clear) {
            GameScreen.pressedKeys[id >> 6] &= -1 - (1 << id % 64);
        }
        return k;
    }

    public static final boolean isKeyHeld(int id, boolean clear) {
        boolean k = (GameScreen.heldKeys[id >> 6] & (1 << id % 64)) != 0L;
        if (clear) {
            GameScreen.heldKeys[id >> 6] &= -1 - (1 << id % 64);
        }
        return k;
    }

    /**
     * Also called from paint after a long gap between frames, always paired with showNotify.
     */
    public final void hideNotify() {
        Main.pauseGame();
    }

    public final void showNotify() {
        Main.resumeGame();
    }

    /**
     * Back goes at the bottom-left and OK at the bottom-right, both 60 by 40 with ids 0 and 1.
     */
    public static void addNavButtons(boolean back, boolean title, boolean ok) {
        if (back) {
            GameScreen.addButton(0, 600, 60, 40, 0, 1, -1, -1, -1, -1, 2);
        }
        if (ok) {
            GameScreen.addButton(300, 600, 60, 40, 1, 1, -1, -1, -1, -1, 2);
        }
    }

    /**
     * Lays out a 3 by 3 grid of 120 by 213 regions: left (id 3) and right (id 4) in the middle
     * row, up (id 5) and down (id 6) in the middle column, and fire (id 2) in the centre, plus the
     * two nav buttons. Seven of the 15 slots end up in use.
     */
    public static void initButtons() {
        GameScreen.clearButtons();
        GameScreen.addNavButtons(true, false, true);
        GameScreen.addButton(0, 213, 120, 213, 3, 1, -1, -1, -1, -1, 2);
        GameScreen.addButton(240, 213, 120, 213, 4, 1, -1, -1, -1, -1, 2);
        GameScreen.addButton(120, 0, 120, 213, 5, 1, -1, -1, -1, -1, 2);
        GameScreen.addButton(120, 426, 120, 213, 6, 1, -1, -1, -1, -1, 2);
        GameScreen.addButton(120, 213, 120, 213, 2, 1, -1, -1, -1, -1, 2);
    }

    /**
     * Events are only queued here and act later, when processPointerEvents drains the queue.
     */
    public final void pointerPressed(int i, int j) {
        pointer.pressEvent(i, j);
    }

    public final void pointerReleased(int i, int j) {
        pointer.releaseEvent(i, j);
    }

    public final void pointerDragged(int i, int j) {
        pointer.dragEvent(i, j);
    }

    /**
     * Hits on buttons whose visible field is not 1 are ignored, and a miss leaves selectedButton
     * unchanged.
     */
    private void handlePointer(int x, int y, boolean drag, byte eventType) {
        int index;
        if ((index = GameScreen.findButton(x, y, drag, eventType)) != -1 && buttonTable[index + 5] == 1) {
            for (int i = 0; i < selectedButton.length; ++i) {
                GameScreen.selectedButton[i] = buttonTable[index + i];
            }
        }
    }

    /**
     * Returns the table offset of the first matching slot, not the id. Rectangles are half-open,
     * and free slots and ids 30 and 31 never match by position. For example, a tap at (150, 300)
     * misses the nav buttons and the four direction regions and lands in the centre region, id 2.
     * processPointerEvents always passes false for dragging, so only the rectangle test runs
     * there.
     */
    private static int findButton(int x, int y, boolean dragging, byte eventType) {
        int index = -1;
        for (int i = 0; i < buttonTable.length && index == -1; i += 11) {
            index = dragging && eventType == 0 ? (buttonTable[i + 4] == 30 ? i : -1) : (dragging && eventType == 1 ? (buttonTable[i + 4] == 31 ? i : -1) : (x >= buttonTable[i] && x < buttonTable[i] + buttonTable[i + 2] && y >= buttonTable[i + 1] && y < buttonTable[i + 1] + buttonTable[i + 3] && buttonTable[i + 4] != -1 && buttonTable[i + 4] != 30 && buttonTable[i + 4] != 31 ? i : -1));
        }
        return index;
    }

    /**
     * Fills the first free slot, meaning one whose id is -1, and returns false without change when
     * all 15 slots are taken.
     */
    public static boolean addButton(int x, int y, int w, int h, int id, int visible, int commands, int rewards, int sound, int actions, int align) {
        boolean added = false;
        for (int i = 0; i < buttonTable.length && !added; i += 11) {
            if (buttonTable[i + 4] != -1) continue;
            added = true;
            GameScreen.buttonTable[i] = x;
            GameScreen.buttonTable[i + 1] = y;
            GameScreen.buttonTable[i + 2] = w;
            GameScreen.buttonTable[i + 3] = h;
            GameScreen.buttonTable[i + 4] = id;
            GameScreen.buttonTable[i + 5] = visible;
            GameScreen.buttonTable[i + 6] = commands;
            GameScreen.buttonTable[i + 7] = rewards;
            GameScreen.buttonTable[i + 8] = sound;
            GameScreen.buttonTable[i + 9] = actions;
            GameScreen.buttonTable[i + 10] = align;
        }
        return added;
    }

    /**
     * An id of -1 marks a slot as free, so this frees all 15 slots at once.
     */
    public static void clearButtons() {
        for (int i = 0; i < buttonTable.length; ++i) {
            GameScreen.buttonTable[i] = -1;
        }
    }

    /**
     * All input flags are cleared before each dispatch, so a button press replaces any earlier
     * pointer input. Event type 0 presses and type 1 releases the input tied to ids 0 to 6; other
     * types or ids change nothing after the clear.
     */
    private static void dispatchButton(int id) {
        GameState.clearInputFlags(GameState.allInputMask);
        switch (id) {
            case 0: {
                switch (pointer.lastType) {
                    case 0: {
                        GameState.pressInput(GameState.inputSoftLeft);
                        break;
                    }
                    case 1: {
                        GameState.releaseInput(GameState.inputSoftLeft);
                    }
                }
                return;
            }
            case 1: {
                switch (pointer.lastType) {
                    case 0: {
                        GameState.pressInput(GameState.inputSoftRight);
                        break;
                    }
                    case 1: {
                        GameState.releaseInput(GameState.inputSoftRight);
                    }
                }
                return;
            }
            case 2: {
                switch (pointer.lastType) {
                    case 0: {
                        GameState.pressInput(GameState.inputFire);
                        break;
                    }
                    case 1: {
                        GameState.releaseInput(GameState.inputFire);
                    }
                }
                return;
            }
            case 3: {
                switch (pointer.lastType) {
                    case 0: {
                        GameState.pressInput(GameState.inputLeft);
                        break;
                    }
                    case 1: {
                        GameState.releaseInput(GameState.inputLeft);
                    }
                }
                return;
            }
            case 4: {
                switch (pointer.lastType) {
                    case 0: {
                        GameState.pressInput(GameState.inputRight);
                        break;
                    }
                    case 1: {
                        GameState.releaseInput(GameState.inputRight);
                    }
                }
                return;
            }
            case 5: {
                switch (pointer.lastType) {
                    case 0: {
                        GameState.pressInput(GameState.inputUp);
                        break;
                    }
                    case 1: {
                        GameState.releaseInput(GameState.inputUp);
                    }
                }
                return;
            }
            case 6: {
                switch (pointer.lastType) {
                    case 0: {
                        GameState.pressInput(GameState.inputDown);
                        return;
                    }
                    default: {
                        return;
                    }
                    case 1: 
                }
                GameState.releaseInput(GameState.inputDown);
                return;
            }
        }
    }

    /**
     * A press or release hit-tests and fires at once, so a touch on a direction region presses its
     * input and lifting the finger releases it. Other event types skip the coordinate reset below.
     */
    public final void processPointerEvents() {
        if (pointer == null) {
            return;
        }
        while (pointer.hasEvents) {
            pointer.poll();
            switch (pointer.lastType) {
                case 0: {
                    this.handlePointer(pointer.lastX, pointer.lastY, false, (byte) 2);
                    // fireSelectedButton reads pointer.lastType inside dispatchButton, so lastType
                    // must still hold this event's type here.
                    this.fireSelectedButton();
                    GameScreen.resetSelection(selectedButton[4]);
                    break;
                }
                case 1: {
                    this.handlePointer(pointer.lastX, pointer.lastY, false, (byte) 2);
                    this.fireSelectedButton();
                    // Cleared only after firing, for the reason above.
                    pointer.lastType = -1;
                    break;
                }
                default: {
                    continue;
                }
            }
            pointer.lastX = -1;
            pointer.lastY = -1;
        }
    }

    /**
     * Clears the pending id whatever the argument is.
     */
    private static void resetSelection(int id) {
        selectedButton[4] = -1;
    }

    /**
     * The id is cleared before dispatching, so each hit fires exactly once even if dispatch fails.
     */
    private void fireSelectedButton() {
        if (selectedButton[4] != -1) {
            int id = selectedButton[4];
            selectedButton[4] = -1;
            GameScreen.dispatchButton(id);
        }
    }

    // returns '\u0309' for key codes that have no mapping
    private static char mapKeyToChar(int keyCode) {
        // The returned chars have values 105, 106, 103, 104, 102, 100 and 101 for raw -1 to -7;
        // these are the case labels used in the key handlers.
        switch (keyCode) {
            case -1: {
                return 'i';
            }
            case -2: {
                return 'j';
            }
            case -3: {
                return 'g';
            }
            case -4: {
                return 'h';
            }
            case -5: {
                return 'f';
            }
            case -6: {
                return 'd';
            }
            case -7: {
                return 'e';
            }
            case -8: {
                return '\u0378';
            }
        }
        return '\u0309';
    }

    private static int mapNumpadKey(int keyCode) {
        // Star maps to 10 and pound to 11, and each digit to its own value; any other code yields
        // -1 so the caller tries mapKeyToChar next.
        switch (keyCode) {
            case KEY_POUND: {
                return 11;
            }
            case KEY_STAR: {
                return 10;
            }
            case KEY_NUM0: {
                return 0;
            }
            case KEY_NUM1: {
                return 1;
            }
            case KEY_NUM2: {
                return 2;
            }
            case KEY_NUM3: {
                return 3;
            }
            case KEY_NUM4: {
                return 4;
            }
            case KEY_NUM5: {
                return 5;
            }
            case KEY_NUM6: {
                return 6;
            }
            case KEY_NUM7: {
                return 7;
            }
            case KEY_NUM8: {
                return 8;
            }
            case KEY_NUM9: {
                return 9;
            }
        }
        return -1;
    }

    static {
        // Starts with no button pending and every table slot free, and creates the queue before
        // any pointer callback can use it.
        selectedButton = new int[11];
        selectedButton[4] = -1;
        int t = 0;
        while (t < buttonTable.length) {
            buttonTable[t] = -1;
            ++t;
        }
        pointer = new EventQueue();
    }
}
