/*
 * Runs one level as a small state machine held entirely in static fields: intro, countdown, drive,
 * then result. enter() loads or reuses the level bytes, configures ConfigParser for the current
 * mode and queues the intro. Each frame nextState() first checks the pause, then the overlay menu,
 * then the soft-right key, and only then advances the round. render() draws whichever of these is
 * active. State changes are queued in pendingState and applied, with their init step, at the start
 * of the next runCurrentState, so a frame never draws a half-initialised state. In mode 0 the
 * result screen can re-run enter() for further attempts; otherwise it hands control to
 * GameState.playState with a score.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;

import unnamed.Main;

/**
 * Round flow for a level: intro message, three-light countdown, the drive and the result
 * screen, with a pause menu over all of them. All state is static. enter() prepares a level, and
 * nextState() and render() run one frame.
 */
public final class MenuState extends GameState {

    // --- constants ---

    public static final int[] textIds = {
        170, 195, 196, 197, 198, 199, 200, 171, 249,
        172, 205, 201, 202, 203, 204,
        16, 17, 173, 174, 175, 176, 177, 178, 179, 180,
        181, 182, 183, 184, 185, 186,
        84, 187, 188, 189, 190, 191, 192, 193, 194, 2, 266
    };

    /**
     * Read only by initIntro, and only at indexes base and base+1 (1 to 6), in place of textIds
     * for the intro message when no bonus applies or no next level is open.
     */
    public static final int[] altTextIds = {
        170, 253, 254, 255, 256, 257, 258, 171, 249,
        172, 263, 259, 260, 261, 262,
        16, 17, 173, 174, 175, 176, 177, 178, 179, 180,
        181, 182, 183, 184, 185, 186,
        84, 187, 188, 189, 190, 191, 192, 193, 252, 2
    };

    // --- level data ---

    public static byte startRow, finishRow;
    /**
     * Kept across attempts while retrying is true, so startRow, finishRow and threshold stay those
     * of the first load.
     */
    public static byte[] levelData;
    public static int threshold;
    /**
     * Set by the first enter() in mode 0 and cleared by runResultScreen once no further attempt
     * follows; while it is true, enter() and startLevel skip reloading the level bytes.
     */
    public static boolean retrying = false;

    // --- results ---

    public static int bonusTotal = 0;
    /**
     * While true, nextState waits only for inputFire and render draws only the dim panel from
     * drawPause; enter() clears it.
     */
    public static boolean paused = false;

    // --- pause menu and retry offsets ---

    public static final int[] menuItems =    {7, 41, 17, 40, 8};
    /**
     * Parallel to menuItems, whose entries are indexes into textIds. Only item 2 is a toggle:
     * drawMenu appends its on/off text, and choosing it calls PlayState.applySoundToggle.
     */
    public static final boolean[] menuToggles = {false, false, true, false, false};
    /**
     * Indexed by attempts (0 to 2) to move the mode-0 start row back one row per earlier attempt.
     */
    public static final byte[] offsets =     {0, -1, -2};

    // --- attempt tracking ---

    public static int attempts;

    // --- states ---

    private static final int STATE_INTRO = 0;
    private static final int STATE_COUNTDOWN = 1;
    private static final int STATE_DRIVE = 2;
    private static final int STATE_END = 3;
    private static final int STATE_RESULT = 4;

    /**
     * -1 means no state ran this frame; runCurrentState then returns menuState and drawState draws
     * nothing.
     */
    public static int roundState;
    /**
     * -1 means nothing is queued. setPendingState, used from inside the run methods, keeps
     * roundState valid for this frame's drawing, unlike enterState, which clears it at once.
     */
    public static int pendingState;
    /**
     * Only read in STATE_DRIVE, where it swaps every even frame for a white fill.
     */
    public static boolean flashOn = false;
    // The player's car, 0 to 4 (sheet play<n>.ajo), and whether its boost action runs.
    public static int selectedCar;
    public static boolean boostFlag;

    /**
     * roundState stays -1 for the rest of this frame and nothing is drawn. The new state's init
     * runs at the start of the next runCurrentState.
     */
    private static void enterState(int s) {
        roundState = -1;
        setPendingState(s);
    }

    private static void setPendingState(int s) {
        pendingState = s;
        // Restarts the message-panel driver animation, so each new state shows it from its idle
        // phase.
        animTimer = 0;
        animPhase = 0;
    }

    private static void applyPendingState() throws Exception {
        switch (pendingState) {
            case STATE_INTRO:  initIntro(); break;
            case STATE_COUNTDOWN:  initCountdown(); break;
            case STATE_DRIVE: initDrive(); break;
            case STATE_RESULT: initResultScreen(); break;
            case STATE_END:    break;
            case -1:           break;
            default:
                throw new Exception("Next state is not valid: " + pendingState);
        }
        // roundState changes only after the init step returns, so an unknown value throws while
        // the old state is still recorded.
        roundState = pendingState;
        pendingState = -1;
    }

    private static GameState runCurrentState() throws Exception {
        // Applying the queued state before the switch means its first run step happens in the same
        // frame as its init.
        if (pendingState != -1) {
            applyPendingState();
        }

        switch (roundState) {
            case -1:             return GameState.menuState;
            case STATE_INTRO:    return runIntro();
            case STATE_COUNTDOWN:    return runCountdown();
            case STATE_DRIVE:  return runDrive();
            case STATE_END:    return runDone();
            // PlayState.stopFrontEndMusic() is called on every frame of the result screen, after its run
            // step.
            case STATE_RESULT: {
                GameState gs = runResultScreen();
                PlayState.stopFrontEndMusic();
                return gs;
            }
            default:
                throw new Exception("Current state is not valid: " + roundState);
        }
    }

    private static void drawState(Graphics g) throws Exception {
        switch (roundState) {
            case -1:             break;
            case STATE_INTRO:    drawIntro(g); break;
            case STATE_COUNTDOWN:    drawCountdown(g); break;
            case STATE_DRIVE:  
            	// flash the screen white on every other frame
            	if (flashOn && Main.frameCounter % 2 == 0) {
            		// The flash covers a fixed 360 by 640 area instead of reading ScreenMetrics.
            		g.setClip(0, 0, 360, 640);
                	g.setColor(0xffffff);
                	g.fillRect(0, 0, 360, 640);
            	} else {
                	drawDrive(g);
            	}
            	break;
            case STATE_END:    break;
            case STATE_RESULT:    drawResult(g); break;
            default:
                throw new Exception("Current state is not valid: " + roundState);
        }
        // Draws a small downward-pointing triangle in the bottom-right corner: a black one 13
        // pixels across at the top, narrowing by 2 each row, with a 4-row red one inside. It is
        // skipped while the menu is up and on the result screen.
        if (!isMenuOpen() && roundState != STATE_RESULT) {
            g.setColor(0);
            for (int i = 0; i < 7; i++) {
				if (i == 0) {
					g.drawLine(ScreenMetrics.getFullWidth() - 16+ i, ScreenMetrics.getFullHeight() - 9 + i, ScreenMetrics.getFullWidth() - 16 + 13 - i, ScreenMetrics.getFullHeight() - 9 + i);
				}
				g.drawLine(ScreenMetrics.getFullWidth() - 16 + i, ScreenMetrics.getFullHeight() - 8 + i, ScreenMetrics.getFullWidth() - 16 + 13 - i, ScreenMetrics.getFullHeight() - 8 + i);
			}
			g.setColor(0xff0000);
			for (int i = 0; i < 4; i++) {
				g.drawLine(ScreenMetrics.getFullWidth() - 13 + i, ScreenMetrics.getFullHeight() - 7 + i, ScreenMetrics.getFullWidth() - 13 + 7 - i, ScreenMetrics.getFullHeight() - 7 + i);
			}
        }
    }

    // =====================================================
    // Entry point
    // =====================================================

    public final void enter() {
        // Resets shared play state before anything is loaded; a retry comes through here too, so
        // inputs and the time scale are reset for every attempt.
        PlayState.reset();
        PlayState.frozen = false;
        paused = false;

        // release all held inputs
        releaseInput(allInputMask);
        // Later elapsed values are computed as delta * 1000 / getTimeScale(), so this scale feeds
        // the drive cooldowns, the score step and the driver animation.
        setTimeScale(4);

        // flush fileloader stack first
        FileLoader.resetStack();
        GameState.skipNextFrame();

        ConfigLoadState.pickHint(new short[]{7, 11, 15, 55, 59, 76});

        // On a retry the level bytes and threshold from the first attempt are kept. startRow and
        // finishRow sit 6 and 4 bytes from the end of levelData, so it needs at least 6 bytes.
        if (!retrying) {
            levelData = PlayState.loadLevelData();
            startRow = levelData[levelData.length - 6];
            finishRow = levelData[levelData.length - 4];
            threshold = PlayState.getThreshold();
        }

        // Runs on every entry, retries included, using the stored startRow.
        ConfigParser.beginLevel(startRow);

        // Only the first entry of a sequence resets ConfigParser. In mode 0 it also starts the
        // attempt count and turns retrying on, which makes the next entries skip this block.
        if (!retrying) {
            if (ConfigParser.mode == 0) {
                attempts = 0;
                retrying = true;
            }
            ConfigParser.reset();
        }

        // load level data and setup config
        if (ConfigParser.mode == 1) {
            // Mode 1 passes 0 as the last argument and HUD layout 4; the other modes pass 5 and
            // layout 0.
            ConfigParser.setupLevel(startRow, finishRow, levelData, levelData, 0);
            ConfigParser.setHudLayout(4);
        } else {
            // offsets[attempts] moves the start back by one per earlier attempt (0, -1, -2), so
            // attempts must stay within 0..2 here. runResultScreen only calls enter() again while
            // attempts <= 2.
            ConfigParser.setupLevel(ConfigParser.mode == 0 ? startRow + offsets[attempts] : startRow, finishRow, levelData, levelData, 5);
            ConfigParser.setHudLayout(0);
        }

        // setLoading(true) is followed directly by finishLoad, so loading is begun and finished
        // within enter().
        ConfigLoadState.setLoading(true);

        ConfigLoadState.finishLoad();

        // jump to title state
        enterState(STATE_INTRO);
        // Buttons are rebuilt after the intro is queued; the intro's init still waits for the next
        // nextState call.
        GameScreen.initButtons();
    }

    /**
     * The checks run in a fixed order: pause, open menu, the soft-right key, then the round. Each
     * earlier branch returns this, so the round does not advance while the pause or menu is shown.
     */
    public final GameState nextState() throws Exception {
        // While paused only inputFire resumes, and nothing else runs.
        if (paused) {
            handleResume();
            return this;
        }

        // Every path through this block returns this, so the round state is frozen while the menu
        // is visible.
        if (isMenuOpen()) {
            updateMenu();
            
            // On the help pages (menuPage 3), the back input restores the two side buttons and
            // returns to the item list. The input is released so the check below does not fire as
            // well.
            if (menuPage == 3 && GameState.isInputSet(inputSoftRight)) {
                System.out.println("here in menu active in pause ");
                GameScreen.clearButtons();
                GameScreen.addNavButtons(true, false, false);
                
            	// The same two buttons are added when the menu first opens, below, so leaving the
            	// help pages restores the list's layout.
            	GameScreen.addButton(120, 0, 120, 320, 5, 1, -1, -1, -1,  -1, 2);
                GameScreen.addButton(120, 320, 120, 320, 6, 1, -1, -1, -1,  -1,  2);
                
            	menuIndex = 0;
            	menuPage = 0;
            	releaseInput(inputSoftRight);
            	menuOpen = true;
            }
            
            // menuOpen is a separate flag from menuVisible. Once set true it blocks this branch
            // until runIntro or the quit confirmation clears it.
            if (GameState.isInputSet(inputSoftRight) && !menuOpen) {
            	if (menuPage == 4 || menuPage == 3 || menuPage == 1) {
                	menuIndex = 0;
                	menuPage = 0;
                	releaseInput(inputSoftRight);
                	menuOpen = true;
            	} else {
            		closeMenu();
            		
                    GameScreen.initButtons();
            		
            		openMenu(true);
                    releaseInput(inputSoftRight);
                    // showMenu stops all audio, so in STATE_DRIVE track 0 is restarted here. This
                    // has to stay after openMenu.
                    if (roundState == STATE_DRIVE) {
                    	AudioManager.getInstance().play(0, true);
                    }
                	menuOpen = true;            		
            	}
            	
            } else if (menuChoice() == 0) {
                // Choice 0 comes from the first list item and resumes play. Track 0 is restarted
                // in the drive because opening the menu stopped all audio.
                closeMenu();
                GameScreen.clearButtons();
                GameScreen.initButtons();
                if (roundState == STATE_DRIVE) {
                	AudioManager.getInstance().play(0, true);
                }
            } else if (menuChoice() == 4) {
                // Choice 4 is set only by confirming on page 4. The round is ended and control
                // leaves this state at once.
                closeMenu();
                PlayState.endRound();
                return GameState.playState;
            } else if (menuChoice() == 1) {
                // Choice 1 is set only by confirming on page 1. startLevel re-queues the intro
                // without running enter(), then loading is switched off here.
                startLevel();
                ConfigLoadState.setLoading(false);
                closeMenu();
                GameScreen.initButtons();
            }
            
            return this;
        }

        // Soft-right opens the menu from any round state except the result screen. The buttons are
        // built before openMenu(true), which starts the slide-in from menuScroll 0.
        if (GameState.isInputSet(inputSoftRight) && roundState != STATE_RESULT) {
        	menuOpen = true;
        	
            GameScreen.clearButtons();
            GameScreen.addNavButtons(true, false, false);
            
        	GameScreen.addButton(120, 0, 120, 320, 5, 1, -1, -1, -1,  -1, 2);
            GameScreen.addButton(120, 320, 120, 320, 6, 1, -1, -1, -1,  -1,  2);
            
            openMenu(true);
            releaseInput(inputSoftRight);
            return this;
        }

        return runCurrentState();
    }

    /**
     * Drawing follows the same priority as nextState: pause panel, then menu, then the round.
     * PlayState.frozen suppresses only the round drawing.
     */
    public final void render(Graphics g) throws Exception {
        if (paused) {
            drawPause(g);
            return;
        }

        if (isMenuOpen()) {
            drawMenu(g);
            return;
        }

        if (!PlayState.frozen) {
            drawState(g);
        }
    }

    /**
     * Passing false makes the menu appear fully, without the slide-in, when the application is
     * paused.
     */
    public final void onPause() {
    	openMenu(false);
    }

    public final void onResume() {}

    // =====================================================
    private static void startLevel() {
        // Repeats the level setup from enter() without the input, time-scale, hint, beginLevel and
        // loading steps. Unlike enter(), it calls ConfigParser.reset on every call and, in mode 0,
        // sets attempts back to 0, so a restart from the menu begins the attempt sequence again at
        // offset 0.
        FileLoader.resetStack();
        GameState.skipNextFrame();

        if (!retrying) {
            levelData = PlayState.loadLevelData();
            startRow = levelData[levelData.length - 6];
            finishRow = levelData[levelData.length - 4];
            threshold = PlayState.getThreshold();
        }
        
        if (ConfigParser.mode == 0) {
            attempts = 0;
            retrying = true;
        }
        
        ConfigParser.reset();

        // load level data and setup config
        if (ConfigParser.mode == 1) {
            ConfigParser.setupLevel(startRow, finishRow, levelData, levelData, 0);
            ConfigParser.setHudLayout(4);
        } else {
            ConfigParser.setupLevel(ConfigParser.mode == 0 ? startRow + offsets[attempts] : startRow, finishRow, levelData, levelData, 5);
            ConfigParser.setHudLayout(0);
        }

        // jump to title state
        enterState(STATE_INTRO);
    }

    /**
     * inputFire is released before paused is cleared, so the same press does not also reach the
     * round on the next frame.
     */
    private static void handleResume() {
        if (GameState.isInputSet(inputFire)) {
            releaseInput(inputFire);
            ConfigParser.endRoadblock();
            paused = false;
        }
    }

    /**
     * openMenu is used with the fixed menuItems and menuToggles and title index 9. Sounds are
     * paused after showMenu, which stops all audio only when a menu is not already open.
     */
    private static void openMenu(boolean animate) {
        showMenu(9, menuItems, menuToggles, animate);
        ConfigParser.pauseSounds();
    }

    /**
     * All inputs are released first, so a key held while closing is not read by the round next
     * frame.
     */
    private static void closeMenu() {
        releaseInput(allInputMask);
        clearMenu();
        ConfigParser.endRoadblock();
    }

    private static void drawPause(Graphics g) {
        // Full-screen fill with colour 0xA0002040, whose top byte 0xA0 is the alpha value passed
        // along with the colour.
        ConfigLoadState.drawRect(g, 0, 0, ScreenMetrics.getFullWidth(), ScreenMetrics.getFullHeight(), 0xA0002040);
        ConfigLoadState.drawText(g, 1, Main.texts[textIds[0]], ScreenMetrics.getHalfFullWidth(), ScreenMetrics.getHalfFullHeight(), Graphics.HCENTER | Graphics.VCENTER);
    }
    
    // =====================================================
    // State data
    // =====================================================

    public static final int[] tipTextIndexes = {10, 11, 12, 13, 14};
    /**
     * Read once at class initialisation, so ConfigLoadState.imageRects and ScreenMetrics must be
     * ready before MenuState is first used.
     */
    public static final int lightWidth = ConfigLoadState.imageRects[328 + 1][3];
    /**
     * The light bar uses image 329 (index 328 + 1), the same sprite drawCountdown draws for an
     * unlit light.
     */
    public static final int lightHeight = ConfigLoadState.imageRects[328 + 1][4];
    /**
     * The first light starts one light width left of the centre. For example, with width 360 and
     * lightWidth 40 the lights are drawn at x 140, 180 and 220.
     */
    public static final int firstLightX = ScreenMetrics.getHalfFullWidth() - lightWidth;
    public static final int lightsHiddenY = -lightHeight;
    /**
     * For a 640-high screen: lightsShownY 80, halfHeight 320, quarterHeight 160.
     */
    public static final int lightsShownY = ScreenMetrics.getHalfFullHeight() / 4;
    public static final int viewHeight = ScreenMetrics.getFullHeight();
    public static final int halfHeight = viewHeight / 2;
    public static final int quarterHeight = viewHeight / 4;
    /**
     * The driver starts off the right edge by the width of image 350 and slides back to the screen
     * width. drawMessage draws it at driverX - 45.
     */
    public static final int driverStartX = ScreenMetrics.getFullWidth() + ConfigLoadState.imageRects[345 + 5][3];
    public static final int driverEndX = ScreenMetrics.getFullWidth();
    public static final int rowStep = FixedMath.INTRO_STEP;
    public static final int midY = ScreenMetrics.getHalfFullHeight();

    /**
     * Two-element position filled by readPosition. Index 1 is shifted in FixedMath.toFixed units
     * by initIntro and moved by runIntro.
     */
    public static int[] introCarPos = new int[2];
    /**
     * Passed to drawMessage as the number of characters to draw. It grows by 2 per intro frame,
     * and a press jumps it past the end of the text.
     */
    public static int shownChars;
    public static int tipTextId;
    public static boolean hasTip;
    public static String message;
    /**
     * 0 shows message; 1 shows the tip text (textIds[39] followed by tipTextId).
     */
    public static byte introPage;
    public static byte tipChoice;
    public static byte litCount;
    /**
     * Each entry is 0 or 1 and is added to sprite 329 to pick the unlit or lit frame.
     */
    public static byte[] lightLit = new byte[3];
    /**
     * Counts down by frame delta from 180000 before each light comes on.
     */
    public static int timer;
    public static int lightsY;
    /**
     * Cooldown in elapsed units, started at 5000 by the up and steer keys in readDriveInput and
     * reduced in runDrive while delayed is true.
     */
    public static int delayLeft = 0;
    public static boolean delayed = false;
    /**
     * True from the frame on which delayLeft first drops below zero, when finishedAt is also
     * recorded. It is cleared again only by initIntro.
     */
    public static boolean finished = false;
    
    /**
     * Starts at -1 so the first tip can be any of the five. It is kept across levels, so the
     * no-repeat rule also spans levels.
     */
    public static byte lastTipChoice = -1;

    /**
     * Places the player's car 400 units above its stored spot and snaps the camera there, so the
     * intro opens with the car moving down into view.
     */
    private static void initIntro() {
        Vehicle v = ConfigParser.getVehicle(ConfigParser.getPlayerIndex());
        ConfigParser.setCameraTarget(v);
        ConfigParser.readPosition(introCarPos);
        // The vehicle starts toFixed(400) above its stored position. runIntro moves it down by
        // rowStep each frame while bbox[1] > 0.
        introCarPos[1] -= FixedMath.toFixed(400);
        ConfigParser.setIntroPosition(introCarPos);

        ConfigParser.snapCamera();
        resetDriver();
        shownChars = 0;

        introPage = 0;
        
        // On a retry the tip text is shown at once. message keeps the text from the first
        // attempt, which always ran with attempts 0 and so took the branch below.
        if (retrying && attempts > 0) {
        	hasTip = true;
		
        	introPage = 1;
        } else {   	
        	hasTip = GameScreen.nextRandom(3) == 0;

        	// base is 1 for mode 0, 3 for mode 1 and 5 for mode 2. For mode 1 the message is
        	// texts[textIds[3]], then the threshold number, then texts[textIds[4]].
        	int base = 1 + ConfigParser.mode * 2;
        	
        	int[] temp = textIds;
    	        	
        	// The alternate texts are used when the level gives no bonus, is the last level, or
        	// the next level is locked.
        	if (!PlayState.hasBonus || PlayState.levelIndex == PlayState.levelCount - 1 || PlayState.isLocked((byte) (PlayState.levelIndex + 1))) {
        		temp = altTextIds;
        	}
        	
        	message = Main.texts[temp[base]] + threshold + Main.texts[temp[base + 1]];
        }

        if (hasTip) {
            tipChoice = (byte) GameScreen.nextRandom(tipTextIndexes.length);
            
            // never pick the same bonus twice in a row
            if (tipChoice == lastTipChoice) {
                // For example, with lastTipChoice 4 and a draw of 4, the choice becomes 0.
                tipChoice = (byte) ((tipChoice + 1) % tipTextIndexes.length);
            }
            lastTipChoice = tipChoice;
            
            // tipChoice 0 to 4 maps through tipTextIndexes to textIds[10] to textIds[14].
            tipTextId = textIds[tipTextIndexes[tipChoice]];
        }

        // Clears the drive cooldown left from any earlier round before the new one starts.
        delayLeft = 0;
        delayed = false;
        finished = false;
}

    /**
     * Moves the intro car, reveals the message two characters per frame and handles the key
     * presses that move through the pages. It returns menuState whether or not the countdown is
     * queued.
     */
    private static GameState runIntro() {
    	Vehicle v = ConfigParser.getVehicle(ConfigParser.getPlayerIndex());
        int[] bbox = v.center;    
        // pushZeroed here is matched by FileLoader.pop at the end of the method; nothing in between
        // returns.
        bbox = FixedMath.sub(bbox, introCarPos, FileLoader.pushZeroed());

        // The y difference between the vehicle centre and introCarPos shrinks by rowStep each
        // frame until it is no longer positive.
        if (bbox[1] > 0) {
            introCarPos[1] += rowStep;
        }

        shownChars += 2;

        // The first press shows the whole text. The next switches to the tip text if there is
        // one, and the one after moves on to the countdown.
        if (GameState.isInputSet(GameState.inputFire | GameState.inputSoftLeft)) {
            if (shownChars < message.length()) {
                // Setting the count one past the length makes the next press take the tip or
                // countdown branch.
                shownChars = message.length() + 1;
            } else if (introPage == 0 && hasTip) {
                introPage = 1;
                shownChars = 0;
            } else {
                setPendingState(STATE_COUNTDOWN);
            }
            // Clears the flag nextState tests with soft-right, so that key can open the menu again
            // after the intro.
            menuOpen = false;
            GameState.releaseInput(GameState.inputFire | GameState.inputSoftLeft);
        }

        ConfigParser.updateLogic();
        
        FileLoader.pop();
        return GameState.menuState;
    }

    private static void drawIntro(Graphics g) {
    	ConfigParser.drawWorld(g);
        drawMessage(g, introPage == 0 ? message : Main.texts[textIds[39]] + Main.texts[tipTextId], shownChars);
        if (!isMenuOpen()) {
        	PlayState.drawSoftKeys(g, 23, PlayState.softKeyY);
        }
    }

    /**
     * Targets the camera on the player again, hides the three lights above the screen and silences
     * all audio before the countdown.
     */
    private static void initCountdown() {
        Vehicle v = ConfigParser.getVehicle(ConfigParser.getPlayerIndex());
        ConfigParser.setCameraTarget(v);

        // The light bar starts lightHeight above the top and slides in 24 per frame until it reaches
        // lightsShownY.
        lightsY = lightsHiddenY;
        timer = 180000;
        litCount = 0;

        for (int i = 0; i < 3; i++) {
            lightLit[i] = 0;
        }

        AudioManager.getInstance().stopAll();
    }

    private static GameState runCountdown() {
        int delta = GameState.getFrameDelta();

        // The litCount == 0 test limits the slide-in to the start, so the slide-out after the
        // third light is not undone.
        if (lightsY < lightsShownY && litCount == 0) {
            // With a lightHeight of 40 and lightsShownY 80, lightsY goes -40, -16, 8, 32, 56, 80,
            // so it arrives in five frames.
            lightsY += 24;
        } else {
            // Each branch runs only after the one before it has finished: wait, light the next
            // lamp, slide the bar out, then queue the drive.
            if (timer > 0) {
                timer -= delta;
            } else if (litCount < 3) {
                // Each light comes on after 180000 units of frame delta. Sprite 329 + flag draws the
                // unlit or lit frame.
                lightLit[litCount++] = 1;
                timer = 180000;
            } else if (lightsY > lightsHiddenY) {
                lightsY -= 24;
            } else {
                setPendingState(STATE_DRIVE);
            }
        }

        // The world keeps updating during the countdown, so other vehicles and hazards move while
        // the lights come on.
        ConfigParser.advanceClock(delta);
        ConfigParser.updateLogic();
        ConfigParser.updateSpeed();
        ConfigParser.updateHazards();

        return GameState.menuState;
    }

    private static void drawCountdown(Graphics g) {
    	ConfigParser.drawWorld(g);
        // The three lights sit side by side, lightWidth apart, all at lightsY.
        int x = firstLightX;
        for (int i = 0; i < 3; i++) {
            ConfigLoadState.drawSprite(329 + lightLit[i], x, lightsY, 0, 0);
            x += lightWidth;
        }
    }

    // --- round ---

    private static void initDrive() {
        // Camera and round are reset before startRound. Mode 0 passes false and 0L; the other
        // modes pass true and 60000L.
        Vehicle v = ConfigParser.getVehicle(ConfigParser.getPlayerIndex());
        ConfigParser.setCameraTarget(v);
        ConfigParser.resetRound();
        // Track 0 is started looping when the drive begins; the menu code restarts it after
        // closing, since opening the menu stops audio.
        ConfigParser.startRound(ConfigParser.mode != 0, ConfigParser.mode == 0 ? 0L : 60000L);
        AudioManager.getInstance().play(0, true);
        ConfigParser.endIntro();
    }

    private static GameState runDrive() {
        int delta = GameState.getFrameDelta();

        if (delayed) {
        	// elapsed is computed once per frame from the frame delta and the time scale.
        	int elapsed = FixedMath.toInt(delta * 1000 / GameState.getTimeScale());
        	delayLeft -= elapsed;
            if (delayLeft < 0) {
            	// delayLeft + elapsed is the value before this frame, so finished is set only on
            	// the frame where the cooldown crosses from positive to below zero.
            	if (delayLeft + elapsed > 0) {
            		finished = true;
                	finishedAt = System.currentTimeMillis();        		
            	}
                delayLeft = 0;
            }
        }

        // Input is applied before the parser update so it takes effect this frame. checkRoundOver runs
        // after the update so it sees this frame's result.
        readDriveInput();

        // The score is given the same scaled elapsed value used for the cooldown above.
        ConfigParser.setScore(FixedMath.toInt(delta * 1000 / GameState.getTimeScale()));
        ConfigParser.advanceClock(delta);
        
        // Steering is updated only in mode 1.
        if (ConfigParser.mode == 1) {    
        	ConfigParser.updateSteering(delta);
        }
        ConfigParser.updateLogic();
        ConfigParser.updateFade(delta);
        ConfigParser.updateSpeed();
        ConfigParser.updateHazards();
        ConfigParser.updateBraking(delta);
        ConfigParser.updateCamera(delta);
        ConfigParser.updateSkid(delta);

        checkRoundOver();

        // These two updates still run on the frame that queues the result screen, because
        // checkRoundOver only sets pendingState.
        ConfigParser.updatePowerups(delta);
        ConfigParser.updateWrecksAndFinish(delta);

return GameState.menuState;
}

    /**
     * The cars are drawn between the under and over layers, and the HUD only when the menu is
     * closed.
     */
    private static void drawDrive(Graphics g) {
    	ConfigParser.drawWorld(g);
        ConfigParser.drawUnderCars(g);
        ConfigParser.drawCars(g);
        ConfigParser.drawOverCars(g);
        if (!isMenuOpen()) {
        	ConfigParser.drawHud(g);
        }
    }

    private static void readDriveInput() {
        // Accepted only when no cooldown is running; the input is released only when accepted.
        if (GameState.isInputSet(GameState.inputUp) && delayLeft == 0) {
            ConfigParser.playSound(2);
            GameState.releaseInput(GameState.inputUp);
            delayed = true;
            delayLeft = 5000;
        }

        // Read every frame without a release, so holding the key keeps braking.
        ConfigParser.setBrakeHeld(GameState.isInputSet(GameState.inputDown));

        // Direction is 1 for inputLeft, 2 for inputRight, 0 for none. inputLeft wins if both are
        // set.
        ConfigParser.setDirection(GameState.isInputSet(GameState.inputLeft) ? 1 : GameState.isInputSet(GameState.inputRight) ? 2 : 0);

        // Released after each shot, so one press fires once.
        if (GameState.isInputSet(GameState.inputFire)) {
            Vehicle v = ConfigParser.getVehicle(ConfigParser.getPlayerIndex());
            v.fireWeapon();
            GameState.releaseInput(GameState.inputFire);
        }
        // A steer key is accepted when there is no cooldown or when steerDir already points the
        // same way, and each accepted press restarts the 5000 cooldown.
        if (GameState.isInputSet(GameState.inputKey7) && (delayLeft == 0 || Vehicle.steerDir < 0)) {
        	Vehicle.steerDir = -1;
            GameState.releaseInput(GameState.inputKey7);
            delayed = true;
            delayLeft = 5000;
        }

        if (GameState.isInputSet(GameState.inputKey3) && (delayLeft == 0 || Vehicle.steerDir > 0)) {
        	Vehicle.steerDir = 1;
            GameState.releaseInput(GameState.inputKey3);
            delayed = true;
            delayLeft = 5000;
        }
    }

    /**
     * 0, 500 or 750, checked by drawResultList to choose the bonus line text.
     */
    public static int roundBonus = 0;
    public static int resultOffset;
    /**
     * 0 is set when getResult returns 2 and -1 for a mode-1 round end; otherwise it is the place
     * from getFinalPlace, drawn as place out of 6.
     */
    public static int finishPosition;

    /**
     * Checks, each drive frame, whether the round has ended and queues the result screen if so.
     * Modes 1 and 2 end when isRoundOver() is true; otherwise the round ends when getResult()
     * returns 1 or 2.
     */
    private static void checkRoundOver() {
    	// roundBonus holds only the bonus of the frame that ends the round. After setPendingState
    	// this method no longer runs, so the value stays for the result screen.
    	roundBonus = 0;
    	// In mode 1 a bonus also needs a result other than 2; finishPosition is -1, which hides
    	// the place line on the result screen.
    	if (ConfigParser.mode == 1 && ConfigParser.isRoundOver()) {
        	if (PlayState.hasBonus && ConfigParser.score >= threshold && ConfigParser.getResult() != 2) {
	        	bonusTotal += 500;
	        	roundBonus = 500;
	        }
	
	        finishPosition = -1;
	        setPendingState(STATE_RESULT);
	        return;
    	} else if (ConfigParser.mode == 2 && ConfigParser.isRoundOver()) {
    		if (PlayState.hasBonus && ConfigParser.score >= threshold && finishPosition != 0) {
	        	bonusTotal += 500;
	        	roundBonus = 500;
	        }
	
	        finishPosition = ConfigParser.getFinalPlace();
	        setPendingState(STATE_RESULT);
	        return;
    	}
    	
        // Results other than 1 or 2 leave the round running.
        int res = ConfigParser.getResult();

        if (res == 1) {
        	if (ConfigParser.mode == 0) {
        		// In mode 0 the 750 bonus is given only when attempts is 2 or more, which is the
        		// third attempt; other modes give 500 on result 1.
        		if (PlayState.hasBonus && attempts >= 2) {
	                bonusTotal += 750;
	                roundBonus = 750;
        		}
        	} else {
        		if (PlayState.hasBonus) {
	                bonusTotal += 500;
	                roundBonus = 500;
	            }
        	}
            finishPosition = ConfigParser.getFinalPlace();
        } else if (res == 2) {
            // Result 2 sets place 0. drawResultList then shows textIds[37] instead of a place, and
            // runResultScreen passes a score of 0.
            finishPosition = 0;
        } else {
            return;
        }

        setPendingState(STATE_RESULT);
    }

    // --- done ---

    private static GameState runDone() {

        // No state change happens here, so this state stays until another one is queued.
        return GameState.menuState;
    }

    // =====================================================
    // Result screen
    // =====================================================

    public static int resultPhase;
    /**
     * Horizontal offsets of the 11 score rows. Row i starts at -120 - 50i, e.g. row 2 at -220 and
     * row 10 at -620, so later rows arrive later.
     */
    public static int[] resultRowX = new int[11];
    /**
     * Counts from 155 down to 0 and is used both as a vertical slide and as the fade argument of
     * drawText.
     */
    public static int resultFade;
    public static boolean resultDone;
    /**
     * Set by runDrive when the cooldown crosses zero.
     */
    public static long finishedAt;
    public static String[] resultTexts = new String[11];

    /**
     * Resets the slide and fade values, formats the 11 level scores and stops all audio before the
     * result screen is shown.
     */
    private static void initResultScreen() {
        resultPhase = 0;
        resultOffset = 0;
        for (int i = 0; i < 11; i++) {
            resultRowX[i] = -120 - i * 50;
        }
        resultFade = 155;
        resultDone = false;

        for (int i = 0; i < 11; i++) {
            // Scores of 0 or below are shown as "-".
            resultTexts[i] = ConfigParser.levelScores[i] > 0 ? "" + ConfigParser.levelScores[i] : "-";
        }

        AudioManager.getInstance().stopAll();
    }

    /**
     * Each press of fire or soft-left advances resultPhase and restarts the slide and fade. The
     * third press sets resultDone, which ends the screen in the same frame.
     */
    private static GameState runResultScreen() {
        if (GameState.isInputSet(GameState.inputFire) || 
        	GameState.isInputSet(GameState.inputSoftLeft)) {
        			
            releaseInput(allInputMask);
            resultPhase++;
            if (resultPhase == 1) {
                resultOffset = 0;
                resultFade = 155;
            } else if (resultPhase == 2) {
                resultOffset = 0;
                resultFade = 155;
            } else {
                resultDone = true;
            }
        }

        switch (resultPhase) {
            case 0:
            case 1:
                // Eases resultOffset toward quarterHeight by a quarter of the gap plus 1. For 160
                // this gives 0, 41, 71 and so on, capped at 160.
                resultOffset = Math.min(quarterHeight, resultOffset + (quarterHeight - resultOffset) / 4 + 1);
                // resultFade from 155 runs 116, 86, 64, 47, 35, 26, 19, 14, 10, 7, 5, 3, 2, 1, 0.
                resultFade = Math.max(0, resultFade - resultFade / 4 - 1);
                break;
            case 2:
                resultOffset = Math.min(halfHeight, resultOffset + (halfHeight - resultOffset) / 4 + 1);
                resultFade = Math.max(0, resultFade - resultFade / 4 - 1);
                for (int i = 0; i < 11; i++) {
                    // Each row moves right by a fifth of its distance plus 1, using Java division,
                    // which rounds toward zero. Row 2 goes -220, -175, -139 and so on; near the
                    // end it goes -4, -3, -2, -1, 0, capped at 0. Rows move only in phase 2.
                    resultRowX[i] = Math.min(0, resultRowX[i] - resultRowX[i] / 5 + 1);
                }
                break;
        }

        // The clock and fade keep advancing under the result screen.
        int delta = GameState.getFrameDelta();
        ConfigParser.advanceClock(delta);
        ConfigParser.updateFade(delta);

        if (resultDone) {
            if (retrying) {
            	attempts++;
            	// In mode 0 a finish in places 1 to 3 earns another attempt, up to three in all.
            	// enter() is re-run with retrying still true, so the same level data is reused.
            	if (attempts <= 2 && finishPosition > 0 && finishPosition <= 3) {
            		GameState.menuState.enter();
            		return GameState.menuState;
            	} else {
            		retrying = false;
            	}
            }
            
            // The score is 0 after result 2, or in mode 0 when an early attempt finished outside
            // the top three. For example, a first mode-0 attempt in 5th place gives attempts 1, no
            // retry, and a score of 0.
            PlayState.setScore(finishPosition == 0 || (ConfigParser.mode == 0 && attempts <= 2 && finishPosition > 3) ? 0 : ConfigParser.score);
            AudioManager.getInstance().stopAll();
            return GameState.playState;
        }

        return GameState.menuState;
    }

    /**
     * Phases 1 and 2 fill the screen black themselves, so the world is drawn only behind the
     * phase-0 title.
     */
    private static void drawResult(Graphics g) {
        if (resultPhase == 0) {
        	ConfigParser.drawWorld(g);	
        }
        if (isMenuOpen()) {
        	return;
        }
        switch (resultPhase) {
            case 0: drawResultTitle(g); break;
            case 1: drawResultList(g); break;
            case 2: drawFinalScores(g); break;
        }
    }

    private static void drawResultTitle(Graphics g) {
    	// attempts has not yet been increased for this attempt, so attempts < 2 means the first or
    	// second attempt. texts[239] covers a missed threshold, place 0, or an early mode-0 finish
    	// below third.
    	String message = ConfigParser.score < threshold || finishPosition == 0 || (ConfigParser.mode == 0 && attempts < 2 && finishPosition > 3) ? Main.texts[239] : Main.texts[238];
    	// An early mode-0 finish in the top three shows texts[240] instead, matching the case
    	// where runResultScreen starts another attempt.
    	if (ConfigParser.mode == 0 && attempts < 2 && finishPosition > 0 && finishPosition <= 3) {
    		message = Main.texts[240];
    	}
        ConfigLoadState.drawText(g, message, 0, 0, ScreenMetrics.getFullWidth(), 1, 0, Graphics.HCENTER | Graphics.VCENTER, 0);
        PlayState.drawSoftKeys(g, 2, PlayState.softKeyY);
    }

    /**
     * Draws a heading, then, once the fade ends, the score and place, and, when one was earned,
     * the bonus line.
     */
    private static void drawResultList(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.getFullWidth(), ScreenMetrics.getFullHeight());

        int y = 240;
        int resY = 90;

        // With a bonus outside mode 1 the heading moves up to 210 and the bonus line to 210 + 125
        // = 335; otherwise the bonus line is at 240 + 90 = 330.
        if (roundBonus != 0 && ConfigParser.mode != 1) {
            y -= 30;
            resY += 35;
        }

        int msg = 35;
        if (ConfigParser.mode == 2 || ConfigParser.mode == 1) {
        	if (ConfigParser.isRoundOver()) {
        		msg = 34;
        	}
        }
        // The heading slides down from y - 155 to y as resultFade falls. textIds[34] replaces
        // textIds[35] in modes 1 and 2 when the round has ended.
        ConfigLoadState.drawText(g, 1, Main.texts[textIds[msg]], ScreenMetrics.getHalfFullWidth(), y - resultFade, Graphics.HCENTER | Graphics.VCENTER, resultFade);

        // The label and value are drawn at the same centred spot, in fonts 2 and 1.
        if (resultFade == 0) {
            ConfigLoadState.drawText(g, 2, Main.texts[textIds[36]], ScreenMetrics.getHalfFullWidth(), y + 50, Graphics.HCENTER | Graphics.VCENTER, 0);
            ConfigLoadState.drawText(g, 1, "" + ConfigParser.score, ScreenMetrics.getHalfFullWidth(), y + 50, Graphics.HCENTER | Graphics.VCENTER, 0);

            if (finishPosition == 0) {
                ConfigLoadState.drawText(g, 1, Main.texts[textIds[37]], ScreenMetrics.getHalfFullWidth(), y + 90, Graphics.HCENTER | Graphics.VCENTER, 0);
            } else if (ConfigParser.mode != 1) {
                ConfigLoadState.drawText(g, 2, Main.texts[textIds[38]], ScreenMetrics.getHalfFullWidth(), y + 90 + 5, Graphics.HCENTER | Graphics.VCENTER, 0);
                // The place is shown out of 6, and only outside mode 1.
                ConfigLoadState.drawText(g, 1, "" + finishPosition + "/6", ScreenMetrics.getHalfFullWidth(), y + 90 + 5, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }

        if (roundBonus != 0) {
            // texts[241] for the 500 bonus and texts[242] for the 750 one.
            ConfigLoadState.drawText(g, 1, Main.texts[roundBonus == 500 ? 241 : 242], ScreenMetrics.getHalfFullWidth(), y + resY, Graphics.HCENTER | Graphics.VCENTER, resultFade);
        }

        PlayState.drawSoftKeys(g, 2, PlayState.softKeyY);
    }

    /**
     * Draws a translucent band growing from the centre and nine score rows that slide in from the
     * left. The totals appear once the last row has arrived.
     */
    private static void drawFinalScores(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.getFullWidth(), ScreenMetrics.getFullHeight());

        // The band is 2 * resultOffset high and centred, so with resultOffset at halfHeight it
        // covers the full screen height.
        ConfigLoadState.drawRect(g, 0, ScreenMetrics.getHalfFullHeight() - resultOffset, ScreenMetrics.getFullWidth(), resultOffset * 2, 0x80000000);

        ConfigLoadState.drawText(g, 1, Main.texts[textIds[31]], ScreenMetrics.getHalfFullWidth(), 40 - resultFade - 20, Graphics.HCENTER | Graphics.VCENTER, resultFade);

        // Rows 2 to 10 take labels textIds[21] to textIds[29], 13 pixels apart from y 180 to 284.
        // Each value is drawn only once its row reaches x 0.
        for (int i = 2; i < 11; i++) {
            ConfigLoadState.drawText(g, 2, Main.texts[textIds[19 + i]], 50 + resultRowX[i], 180 + 13 * (i - 2), Graphics.LEFT | Graphics.BASELINE, resultRowX[i]);
            if (resultRowX[i] == 0) {
                ConfigLoadState.drawText(g, 2, resultTexts[i], 310, 180 + 13 * (i - 2), Graphics.RIGHT | Graphics.BASELINE, 0);
            }
        }

        // Row 10 starts furthest left, so it arrives last, and the totals wait for it.
        if (resultRowX[10] == 0) {
            ConfigLoadState.drawText(g, 2, Main.texts[textIds[30]], 50, 430, Graphics.LEFT | Graphics.BASELINE, 0);
            ConfigLoadState.drawText(g, 1, "" + ConfigParser.score, 310, 410, Graphics.RIGHT | Graphics.BASELINE, 0);

            ConfigLoadState.drawText(g, 2, Main.texts[textIds[32]], 50, 153, Graphics.LEFT | Graphics.BASELINE, 0);
            ConfigLoadState.drawText(g, 2, Main.texts[textIds[33]], 310, 153, Graphics.RIGHT | Graphics.BASELINE, 0);
        }

        PlayState.drawSoftKeys(g, 2, PlayState.softKeyY);
    }

    // =====================================================
    // Message Panel
    // =====================================================

    public static int driverX = 0;

    /**
     * Puts the driver back off screen so drawMessage slides it in again.
     */
    private static void resetDriver() {
        driverX = driverStartX;
    }

    /**
     * Driver animation step in drawMessage: 0 loops frame 0, 1 plays animFrame once, 2 loops the
     * next frame.
     */
    public static int animPhase = 0;
    public static int animTimer;
    public static int animFrame;

    private static void drawMessage(Graphics g, String text, int charCount) {
        // The panel height grows 14 per extra line. With lineCount 3, h is 56 and topY is 552.
        int h = (ConfigLoadState.lineCount - 1) * 14 + 28;
        int topY = 608 - h;
        if (text != null) {
            // A null text hides the panel by moving topY to the bottom edge with zero height,
            // while the driver is still drawn.
            ConfigLoadState.drawRect(g, 0, topY, ScreenMetrics.getFullWidth(), topY + h, 0x80000000);
        } else {
            topY = 640;
            h = 0;
        }

        if (driverX > driverEndX) {
            // Moves driverX toward driverEndX by a third of the gap plus 1, never past it. A gap
            // of 90 takes a step of 31.
            driverX -= (driverX - driverEndX) / 3 + 1;
        }
        
        // Time-scaled elapsed for the animation, computed as in runDrive.
        int elapsed = FixedMath.toInt(GameState.getFrameDelta() * 1000 / GameState.getTimeScale());
        animTimer += elapsed;

        if (animPhase == 0) {
            if (animTimer > 4000) {
                animPhase = 1;
                animTimer = 0;
                // animFrame is 1 or 3, picked at random after 4000 units of idle.
                animFrame = GameScreen.nextRandom(2) * 2 + 1;
            }
            ConfigParser.driverSheet.draw(g, 0, animTimer, driverX - 45, ScreenMetrics.getFullHeight(), 0, true);
        } else if (animPhase == 1) {
            // The one-shot frame ends when draw returns -1. animFrame then moves to 2 or 4, which
            // phase 2 loops.
            if (ConfigParser.driverSheet.draw(g, animFrame, animTimer, driverX - 45, ScreenMetrics.getFullHeight(), 0, false) == -1) {
                animPhase = 2;
                animTimer = 0;
                animFrame++;
            }
        } else {
            ConfigParser.driverSheet.draw(g, animFrame, animTimer, driverX - 45, ScreenMetrics.getFullHeight(), 0, true);
        }

        // Centres the text block in the panel. With lineCount 3: 552 + 28 - 14 = 566.
        int topOffset = topY + h / 2 - (ConfigLoadState.lineCount - 1) * 14 / 2;

        if (text != null) {
            ConfigLoadState.drawText(g, text, 18, topOffset, 216, 2, Main.columnWidths[2] - 3, Graphics.LEFT, charCount);
        }
    }

    // =====================================================
    // Menu
    // =====================================================

    public static int menuIndex = 0;
    /**
     * The flag isMenuOpen reads; cleared only by clearMenu.
     */
    public static boolean menuVisible = false;
    /**
     * -1 until chosen. 0 resumes, 1 restarts and 4 ends the round (both through nextState), 3
     * opens the help pages, and 5 and 6 mark the quit and restart confirmations.
     */
    public static int menuAction = -1;
    public static int[] menuIds;
    public static boolean[] menuIsToggle;
    public static int menuTop;
    /**
     * Index into textIds for the menu title; openMenu passes 9.
     */
    public static int menuTextIndex;
    /**
     * Indexed by menu position and not reset by showMenu, so a toggle keeps its state between
     * openings.
     */
    public static boolean[] toggles = new boolean[8];
    /**
     * Pixels the menu slides through before it is shown and takes input; 30 per item after the
     * first.
     */
    public static int menuScrollEnd = 0;
    public static int menuScroll = 0;
    /**
     * Separate from menuVisible; gates nextState's soft-right handling while the menu is up.
     */
    public static boolean menuOpen;
    /**
     * 0 is the item list, 1 the confirmation for choice 1, 3 the help pages and 4 the confirmation
     * for choice 4.
     */
    public static int menuPage = 0;

    /**
     * stopFrontEndMusic runs even when the menu is already open. Everything after the check runs only for
     * a new menu.
     */
    private static void showMenu(int textIndex, int[] items, boolean[] flags, boolean animate) {
      PlayState.stopFrontEndMusic();
        if (isMenuOpen()) return;
        menuIndex = 0;
        menuVisible = true;
        menuAction = -1;
        menuIds = items;
        menuIsToggle = flags;
        // With 5 items, menuScrollEnd is 120 and menuTop is midY - 40. With animate false the
        // menu shows at once; with true it slides in through updateMenu.
        menuScrollEnd = (items.length - 1) * 30;
        menuTop = midY - menuScrollEnd / 2 + 20;
        menuScroll = animate ? 0 : menuScrollEnd;
        menuTextIndex = textIndex;
        menuPage = 0;
        // Help paging restarts at page 0 on each new menu.
        PlayState.pageIndex = 0;
        
        AudioManager.getInstance().stopAll();
    }

    private static void clearMenu() {
        menuVisible = false;
    }

    public static final boolean isMenuOpen() {
        return menuVisible;
    }

    private static int menuChoice() {
        return menuAction;
    }

    /**
     * Handles one frame of menu input for the current page. nextState reads the resulting
     * menuAction right after.
     */
    private static void updateMenu() {
        if (menuScroll < menuScrollEnd) {
        	// Eases toward the full height, e.g. 0, 81, 108, 117, 120. Input is ignored until
        	// it arrives.
        	menuScroll = Math.min(menuScrollEnd, menuScroll + (menuScrollEnd - menuScroll) * 2 / 3 + 1);
            return;
        }

        // Help pages: left and right change PlayState.pageIndex within 0 to pageCount - 1. The
        // inputs are not released, and the 500 ms gate sets the repeat rate while a key is held.
        if (menuPage == 3) {
            if (System.currentTimeMillis() > PlayState.nextPageTime) {
                if (GameState.isInputSet(GameState.inputLeft)) {
                    if (PlayState.pageIndex > 0) PlayState.pageIndex--;
                    PlayState.nextPageTime = System.currentTimeMillis() + 500;
                } else if (GameState.isInputSet(GameState.inputRight)) {
                    if (PlayState.pageIndex < PlayState.pageCount - 1) PlayState.pageIndex++;
                    PlayState.nextPageTime = System.currentTimeMillis() + 500;
                }
            }
            return;
        }

        if (menuPage == 4) {
            if (GameState.isInputSet(GameState.inputUp) || GameState.isInputSet(GameState.inputDown)) {
                // The confirmation pages offer index 1 and 2 only, and up or down switches between
                // them.
                menuIndex = menuIndex == 1 ? 2 : 1;
                GameState.releaseInput(GameState.inputUp | GameState.inputDown);
            } else if (GameState.isInputSet(GameState.inputSoftLeft) || GameState.isInputSet(GameState.inputFire)) {
                // Index 2 confirms with action 4; index 1 goes back to the list without an action.
                if (menuIndex == 2) {
                	menuAction = 4;
                    menuOpen = false;
                } else {
                	menuIndex = 0;
                	menuPage = 0;
                }
                GameState.releaseInput(GameState.inputSoftLeft | GameState.inputFire);
            }
            return;
        }
        
        if (menuPage == 1) {
            if (GameState.isInputSet(GameState.inputUp) || GameState.isInputSet(GameState.inputDown)) {
                menuIndex = menuIndex == 1 ? 2 : 1;
                GameState.releaseInput(GameState.inputUp | GameState.inputDown);
            } else if (GameState.isInputSet(GameState.inputSoftLeft) || GameState.isInputSet(GameState.inputFire)) {
                if (menuIndex == 2) {
                	menuAction = 1;
                } else {
                	menuIndex = 0;
                	menuPage = 0;
                }
                GameState.releaseInput(GameState.inputSoftLeft | GameState.inputFire);
            }
            return;
        }

        if (GameState.isInputSet(GameState.inputUp)) {
            // Wraps around: with 5 items, up from 0 gives 4.
            menuIndex = (menuIndex - 1 + menuIds.length) % menuIds.length;
            GameState.releaseInput(GameState.inputUp);
        } else if (GameState.isInputSet(GameState.inputDown)) {
            menuIndex = (menuIndex + 1) % menuIds.length;
            GameState.releaseInput(GameState.inputDown);
        } else if (GameState.isInputSet(GameState.inputSoftLeft) || GameState.isInputSet(GameState.inputFire)) {
            // A toggle item flips in place and stays on page 0.
            if (menuIsToggle[menuIndex]) {
            	toggles[menuIndex] = !toggles[menuIndex];
            } else {
            	// Items 4 and 1 go to their confirmation pages with index 1 selected first.
            	if (menuIndex == 4) {
            		menuIndex = 1;
            		menuPage = 4;
            		menuAction = 5;
            	} else if (menuIndex == 1) {
            		menuIndex = 1;
            		menuPage = 1;
            		menuAction = 6;
            	} else {
            		if (menuIndex == 3) {
            			// The help pages get their own buttons; nextState rebuilds the list
            			// buttons when soft-right leaves page 3.
            			GameScreen.clearButtons();
            	        GameScreen.addNavButtons(false, false, true);
            			
            	    	GameScreen.addButton(180, 0, 90,  640, 3, 1, -1, -1, -1,  -1,  2);
            	    	GameScreen.addButton(270, 0, 90,  640, 4, 1, -1, -1, -1,  -1,  2);
            		}
            		
            		// With the given menuToggles this branch sees only index 0 or 3. The index
            		// becomes both the action and the page.
            		menuAction = menuIndex;
            		menuPage = menuIndex;
            		PlayState.pageIndex = 0;
            	}
            }

            // Reached for item 2 after its toggle, since toggling leaves menuPage at 0.
            if (menuIndex == 2 && menuPage == 0) {
            	PlayState.applySoundToggle();
            }

            GameState.releaseInput(GameState.inputSoftLeft | GameState.inputFire);
        }
    }

    /**
     * Draws the menu backdrop, then, once the slide-in ends, the page body, the title and the soft
     * keys.
     */
    private static void drawMenu(Graphics g) {
        int y = menuTop;

        // Dark translucent backdrop with alpha 0xC0, drawn even while sliding in, when nothing
        // else is drawn.
        ConfigLoadState.drawRect(g, 0, 0, ScreenMetrics.getFullWidth(), ScreenMetrics.getFullHeight(), 0xC0000000);

        if (menuScroll < menuScrollEnd) {
            return;
        } else if (menuPage == 4 || menuPage == 1) {
        	if (menuPage == 4) {
        		ConfigLoadState.drawText(g, Main.texts[250], 5, y - ScreenMetrics.getHalfFullHeight(), ScreenMetrics.getFullWidth() - 10, 2, PlayState.textBoxHeight, Graphics.HCENTER | Graphics.VCENTER, Main.texts[250].length());
        	} else {
        		ConfigLoadState.drawText(g, Main.texts[267], 5, y - ScreenMetrics.getHalfFullHeight(), ScreenMetrics.getFullWidth() - 10, 2, PlayState.textBoxHeight, Graphics.HCENTER | Graphics.VCENTER, Main.texts[267].length());
        	}
        	PlayState.fadeEffect.draw(g, 2, System.currentTimeMillis(), ScreenMetrics.getFullWidth() / 2, y - 60, 0, true);
        	        	y += 30;
        	
        	// The highlight is a 24-pixel bar centred on the selected row, for indexes 1 and 2 on
        	// the confirmation pages.
        	if (menuIndex == 1) {
        		g.setColor(0x603000);
        		g.fillRect(0, y - 12, ScreenMetrics.getFullWidth(), 24);
        	}
        	
        	ConfigLoadState.drawText(g, 2, Main.texts[207], ScreenMetrics.getHalfFullWidth(), y, Graphics.HCENTER | Graphics.VCENTER);
        	y += 30;
        	
        	if (menuIndex == 2) {
        		g.setColor(0x603000);
        		g.fillRect(0, y - 12, ScreenMetrics.getFullWidth(), 24);
        	}
        	
        	ConfigLoadState.drawText(g, 2, Main.texts[206], ScreenMetrics.getHalfFullWidth(), y, Graphics.HCENTER | Graphics.VCENTER);
        	PlayState.fadeEffect.draw(g, 3, System.currentTimeMillis(), ScreenMetrics.getFullWidth() / 2, y + 60, 0, true);
        } else if (menuPage == 3) {
        	int v = ScreenMetrics.getFullWidth();
        	int h = ScreenMetrics.getFullHeight();

        	// The help page shows texts[PlayState.menuTexts[pageIndex]] in full, starting at the
        	// top.
        	ConfigLoadState.drawText(g, Main.texts[PlayState.menuTexts[PlayState.pageIndex]], 5, 0, v - 10, 2, PlayState.textBoxHeight, Graphics.VCENTER, Main.texts[PlayState.menuTexts[PlayState.pageIndex]].length());
        	// The page counter sits at three quarters of the width. On 360 by 640 it is at x 270,
        	// y 500, with the arrows at x 225 and 315 when the pages reach that way.
        	ConfigLoadState.drawText(g, 2, (PlayState.pageIndex + 1) + "/" + PlayState.pageCount, v - (v >> 2), h - (h >> 2) + (h >> 5), Graphics.HCENTER);
        	if (PlayState.pageIndex > 0) {
        		ConfigLoadState.drawSprite(390, v - (v >> 2) - (v >> 3), h - (h >> 2) + (h >> 5), 0, 0);
        	}
        	if (PlayState.pageIndex < PlayState.pageCount - 1) {
        		ConfigLoadState.drawSprite(391, v - (v >> 2) + (v >> 3), h - (h >> 2) + (h >> 5), 0, 0);
        	}
        } else {
            PlayState.fadeEffect.draw(g, 2, System.currentTimeMillis(), ScreenMetrics.getFullWidth() / 2, y - 30, 0, true);
       for (int i = 0; i < menuIds.length; i++) {
                if (menuIndex == i) {
                    g.setColor(0x603000);
                    g.fillRect(0, y - 12, ScreenMetrics.getFullWidth(), 24);
                }
                int textId = textIds[menuIds[i]];
                String text = Main.texts[textId];
                if (menuIsToggle[i]) {
                    // Toggle items get textIds[15] or textIds[16] appended according to their
                    // toggles entry.
                    text += toggles[i] ? Main.texts[textIds[15]] : Main.texts[textIds[16]];
                }
                ConfigLoadState.drawText(g, 2, text, ScreenMetrics.getHalfFullWidth(), y, Graphics.HCENTER | Graphics.VCENTER);
                y += 30;
            }
            PlayState.fadeEffect.draw(g, 3, System.currentTimeMillis(), ScreenMetrics.getFullWidth() / 2, y, 0, true);
        }

        // The title comes from textIds[menuTextIndex], replaced by textIds[8] on page 4 and
        // textIds[40] on page 3.
        int midTextIndex = textIds[menuTextIndex];
        
        if (menuPage == 4) {
        	midTextIndex = textIds[8];
        } else if (menuPage == 3) {
        	midTextIndex = textIds[40];
        }
        
        ConfigLoadState.drawText(g, 1, Main.texts[midTextIndex], ScreenMetrics.getHalfFullWidth(), PlayState.titleY, Graphics.HCENTER | Graphics.BASELINE);
        PlayState.drawSoftKeys(g, 0, PlayState.titleRuleY);
        // The lower soft keys are left off on the help pages.
        if (menuPage != 3) {
        	PlayState.drawSoftKeys(g, 2, PlayState.softKeyY);
        }
    }
}
