/*
 * A MIDlet whose single loop thread drives the game. The constructor shows a loading screen,
 * creates the GameScreen, fixes the metrics at 360 by 640 and takes the first scene from
 * GameState. The first startApp swaps in the GameScreen and starts run; later calls resume
 * instead. Each loop pass handles pointer input and landscape orientation, applies pending pause,
 * resume and scene switches, asks the current scene for its successor, repaints and paces frames
 * to targetFps. The loop ends when a scene returns null or exitRequested is set. Settings persist
 * as two bytes in the record store "SYS".
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.engine.AudioManager;
import app.engine.BitmapFont;
import app.engine.ConfigLoadState;
import app.engine.FileLoader;
import app.engine.GameScreen;
import app.engine.GameState;
import app.engine.LoadingScreen;
import app.engine.PlayState;
import app.engine.ScreenMetrics;
import app.engine.SpriteSheet;

public class Main extends MIDlet implements Runnable
{
	/**
	 * Shown from the constructor until the first startApp swaps in GameScreen and drops this
	 * reference.
	 */
	public LoadingScreen loadingScreen = new LoadingScreen();
	public static Main instance;
	public static Object sceneLock = new Object();
	private static GameState currentScene = null;
	/**
	 * Holds whatever the current scene's nextState returned on the last frame; null ends the loop.
	 */
	private static GameState nextScene = null;
	public static boolean paused;
	/**
	 * This flag and resumeRequested are only consumed by the loop while the screen is not
	 * landscape.
	 */
	public static boolean pauseRequested;
	public static boolean resumeRequested = false;
	public static boolean exitRequested = false;
	public static boolean started;
	public static int frameCounter;
	public static final String[] soundFiles = { "ingame.mid", "ppal.mid", "explosion_1.mid" };
	public static boolean gamePaused;
	public static BitmapFont smallFont;
	public static BitmapFont mediumFont;
	/**
	 * Counts whole frame intervals elapsed since the last frame, never less than 1 after pacing.
	 */
	public static int frameDelta;
	public static long currentTime;
	/**
	 * Advances in whole frame-interval steps rather than being set to the clock, so leftover time
	 * carries into the next frame.
	 */
	public static long lastFrameTime;
	public static int targetFps = 22;
	/**
	 * Integer division makes this 1000 / 22 = 45 ms, so the real rate is a little above 22 frames
	 * per second.
	 */
	public static int frameInterval;
	public static Display display;
	/**
	 * When true, a gap of more than 1500 ms between frames pauses the game.
	 */
	public static boolean pauseOnLag = false;
	public static boolean dataLoaded = false;
	/**
	 * Stored in byte 1 of saveBuffer; -1 means no language is chosen.
	 */
	public static int language = -1;
	public static final int[] columnWidths;
	/**
	 * Works out to 115 + 236 + 178 = 529.
	 */
	public static final int totalColumnWidth;
	/**
	 * 0 is idle, 1 follows '*', 2 follows '#', 3 is partway through entry cheatIndex at key
	 * cheatStep, and 4 marks a completed code.
	 */
	public static int cheatState;
	public static int cheatIndex;
	public static int cheatStep;
	/**
	 * Holds two entries of four keys each.
	 */
	public static final int[][] cheatCodes;
	/**
	 * Sized for the two-byte layout written by saveSettings.
	 */
	public static byte[] saveBuffer;
	private static RecordStore recordStore;
	public static String[] texts;
	public static String appVersion;
	public static String switchDartSound;
	static
	{
		columnWidths = new int[] { 115, 236, 178 };
		totalColumnWidth = columnWidths[0] + columnWidths[1] + columnWidths[2];
		frameInterval = 1000 / targetFps;
		appVersion = "x.x.x";
		cheatCodes = new int[][] { { Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2 }, { Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3 } };
		saveBuffer = new byte[2];
		recordStore = null;
	}
	
	public static SpriteSheet loadSprite(String path)
	{
		return loadSprite(path, 0);
	}
	
	/**
	 * Reads the whole file into memory in 100-byte chunks and builds the sheet from it; an
	 * IOException leaves null as the result. ConfigLoadState.finishLoad runs whether or not
	 * loading succeeded.
	 */
	public static SpriteSheet loadSprite(String path, int variant)
	{
		SpriteSheet sprite = null;
		try
		{
			DataInputStream input = FileLoader.open(path);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[100];
			int bytesRead;
			while ((bytesRead = input.read(chunk)) != -1)
			{
				buffer.write(chunk, 0, bytesRead);
			}
			input.close();
			sprite = new SpriteSheet(buffer.toByteArray(), variant, true);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		ConfigLoadState.finishLoad();
		return sprite;
	}
	
	public static void resetCheats()
	{
		cheatState = 0;
		// -1 means no cheat entry is selected.
		cheatIndex = -1;
	}
	
	// Key sequence: '*', '#', then every key of one entry in cheatCodes
	public static void checkCheats()
	{
		// Takes one step per call, and each state first drops back to 0, so any call without the
		// expected key restarts the sequence. For example, '*', '#', 3, 3, 3, 3 gives states 1, 2,
		// 3 with cheatIndex 1 and cheatStep 1, then cheatStep 2, 3 and 4, and reaching the length
		// 4 sets state 4.
		switch (cheatState)
		{
			case 1:
				cheatState = 0;
				if (GameScreen.isKeyHeld(Canvas.KEY_POUND, false))
				{
					cheatState = 2;
					cheatStep = 0;
				}
				break;
			case 2:
				cheatState = 0;
				for (int i = 0; i < cheatCodes.length; i++)
				{
					// The first key of an entry is matched here, which is why cheatStep starts at
					// 1.
					if (GameScreen.isKeyHeld(cheatCodes[i][0], false))
					{
						cheatState = 3;
						cheatIndex = i;
						cheatStep = 1;
						break;
					}
				}
				break;
			case 3:
				cheatState = 0;
				if (GameScreen.isKeyHeld(cheatCodes[cheatIndex][cheatStep], false))
				{
					cheatState = 3;
					cheatStep++;
					if (cheatStep >= cheatCodes[cheatIndex].length)
					{
						// State 4 lasts for one call only; the next call treats it like state 0.
						cheatState = 4;
					}
				}
				break;
			case 0:
			case 4:
				cheatState = 0;
				if (GameScreen.isKeyHeld(Canvas.KEY_STAR, false))
				{
					cheatState = 1;
				}
				break;
		}
	}
	
	public Main()
	{
		display = Display.getDisplay(this);
		display.setCurrent(loadingScreen);
		System.gc();
		instance = this;
		paused = false;
		pauseRequested = false;
		frameCounter = 0;
		started = false;
		System.gc();
		// A custom application property, read once at construction.
		switchDartSound = instance.getAppProperty("Switch-DartSound");
		resetCheats();
		new GameScreen();
		// The fixed size is applied whatever the real canvas size is.
		ScreenMetrics.setSize(360, 640);
		// currentScene is still null, so the first portrait frame enters this scene through
		// applyNextScene.
		nextScene = GameState.getCurrentState();
	}
	
	public void startApp()
	{
		System.gc();
		if (!started)
		{
			started = true;
			display = Display.getDisplay(this);
			display.setCurrent(GameScreen.instance);
			loadingScreen = null;
			System.gc();
			new Thread(this).start();
		}
		else
		{
			// Later startApp calls, for example after pauseApp, only resume the current scene.
			resumeGame();
		}
	}
	
	public void pauseApp()
	{
		pauseGame();
	}
	
	public void destroyApp(boolean unconditional)
	{
	}
	
	/**
	 * Saves settings, stops audio and ends the MIDlet; an exception at any step is swallowed and
	 * skips the steps after it.
	 */
	public final void quit()
	{
		try
		{
			saveSettings();
			AudioManager.getInstance().stopAll();
			destroyApp(true);
			notifyDestroyed();
			instance = null;
		}
		catch (Exception ex)
		{
		}
	}
	
	public static GameState getCurrentScene()
	{
		return currentScene;
	}
	
	public static void applyNextScene()
	{
		synchronized (sceneLock)
		{
			// References are compared, so a scene that returns itself from nextState stays current
			// without running enter again.
			if (currentScene != nextScene)
			{
				// The incoming scene's enter runs before it becomes current, and the start time
				// is reset so its timing counts from this frame.
				nextScene.enter();
				currentScene = nextScene;
				GameState.advanceTime(lastFrameTime);
			}
		}
	}
	
	public void run()
	{
		try
		{
			// If the property cannot be read, appVersion keeps "x.x.x".
			appVersion = instance.getAppProperty("MIDlet-Version");
		}
		catch (Exception ex)
		{
		}
		frameDelta = 1;
		lastFrameTime = System.currentTimeMillis();
		// Loads the three sounds in the order they appear in soundFiles.
		AudioManager.getInstance().load(soundFiles[0]);
		AudioManager.getInstance().load(soundFiles[1]);
		AudioManager.getInstance().load(soundFiles[2]);
		GameScreen.pointer.reset();
		GameState.loadConfig();
		try
		{
			while (!exitRequested)
			{
				GameScreen.instance.processPointerEvents();
				// Pausing, resuming and scene switches below are applied only while landscape is
				// false; until then pauseRequested and resumeRequested stay pending.
				GameScreen.landscape = GameScreen.isGreater(GameScreen.instance.getWidth(), GameScreen.instance.getHeight());
				if (GameScreen.landscape)
				{
					// Texts and the medium font are loaded once, on the first landscape frame,
					// because texts stays non-null afterwards.
					if (texts == null)
					{
						// Language -1 means none is chosen, so the texts are read with language 0
						// set briefly and -1 restored afterwards.
						if (PlayState.currentLanguage() == -1)
						{
							PlayState.setLanguage((byte)0);
							texts = PlayState.readTexts(PlayState.currentLanguage());
							PlayState.setLanguage((byte)-1);
						}
						else
						{
							texts = PlayState.readTexts(PlayState.currentLanguage());
						}
						if (mediumFont == null)
						{
							try
							{
								DataInputStream input = FileLoader.open("DDerby_mediumfont240.ajo");
								ByteArrayOutputStream buffer = new ByteArrayOutputStream();
								byte[] chunk = new byte[100];
								int bytesRead;
								while ((bytesRead = input.read(chunk)) != -1)
								{
									buffer.write(chunk, 0, bytesRead);
								}
								input.close();
								mediumFont = new BitmapFont(buffer.toByteArray(), 0);
								ConfigLoadState.finishLoad();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
					// Each landscape frame flags the pause, calls hideNotify and forces a repaint.
					GameScreen.landscapePaused = true;
					GameScreen.instance.hideNotify();
					GameScreen.instance.repaint();
					GameScreen.instance.serviceRepaints();
				}
				// showNotify runs once on the first portrait frame after landscape.
				if (!GameScreen.landscape && GameScreen.landscapePaused)
				{
					GameScreen.landscapePaused = false;
					GameScreen.instance.showNotify();
				}
				if (!GameScreen.landscape)
				{
					if (pauseRequested)
					{
						paused = true;
						pauseRequested = false;
					}
					if (resumeRequested)
					{
						paused = false;
						resumeRequested = false;
					}
					applyNextScene();
				}
				// While paused, the scene does not advance and frameCounter does not change, but
				// frame pacing below still runs.
				if (!paused)
				{
					if (currentScene != null)
					{
						GameState.advanceTime(lastFrameTime);
						try
						{
							// Exceptions from nextState are swallowed, so nextScene keeps its
							// previous value.
							nextScene = currentScene.nextState();
						}
						catch (ArithmeticException e)
						{
						}
						catch (Exception ex)
						{
						}
					}
					frameCounter++;
					GameScreen.instance.repaint();
					GameScreen.instance.serviceRepaints();
				}
				currentTime = System.currentTimeMillis();
				if ((currentTime - lastFrameTime) > 1500L && pauseOnLag)
				{
					frameDelta = 1;
					pauseGame();
				}
				// Number of whole frame intervals elapsed; wait out the rest of the frame if none
				frameDelta = (int)((currentTime - lastFrameTime) / frameInterval);
				if (frameDelta <= 0)
				{
					frameDelta = 1;
					// Busy-waits with yields until one interval has passed. With a 45 ms interval,
					// 30 ms elapsed gives 0, so the loop waits to 45 ms and adds 45; 100 ms
					// elapsed gives 2, adds 90 and carries 10 ms over.
					while (System.currentTimeMillis() - lastFrameTime < frameInterval)
					{
						Thread.yield();
					}
				}
				lastFrameTime += (frameDelta * frameInterval);
				if (nextScene == null)
				{
					exitRequested = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Reached after a normal exit or after an exception ends the loop.
		GameScreen.pointer.reset();
		instance = null;
	}
	
	public static void pauseGame()
	{
		// The loop-level paused flag makes this a no-op; otherwise it sets gamePaused, stops audio
		// and notifies the scene.
		if (paused) return;
		gamePaused = true;
		AudioManager.getInstance().stopAll();
		if (currentScene != null)
		{
			currentScene.onPause();
		}
	}
	
	public static void resumeGame()
	{
		// Has no guard, so it always notifies a non-null current scene.
		gamePaused = false;
		if (currentScene != null)
		{
			currentScene.onResume();
		}
	}
	
	/**
	 * Opens the store, creating it if absent, then closes and deletes it, so the store no longer
	 * exists afterwards. A RecordStoreException still counts as success; any other exception
	 * returns false.
	 */
	public static boolean resetRecordStore(String storeName)
	{
		recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, true);
			if (recordStore != null)
			{
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				recordStore = null;
			}
			return true;
		}
		catch (RecordStoreException e)
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Saves the first dataSize bytes of saveBuffer as the only record of a freshly emptied store.
	 * If space is short the method closes the store and returns; on failure the store is deleted
	 * again.
	 */
	public static void saveRecord(String storeName, int dataSize)
	{
		if (resetRecordStore(storeName))
		{
			recordStore = null;
			try
			{
				recordStore = RecordStore.openRecordStore(storeName, true);
				// For example, saveSettings needs 2 bytes of free space here.
				if (dataSize > recordStore.getSizeAvailable())
				{
					recordStore.closeRecordStore();
					return;
				}
				// The store was just emptied, so this is its only record.
				recordStore.addRecord(saveBuffer, 0, dataSize);
				recordStore.closeRecordStore();
			}
			catch (Exception ex)
			{
				resetRecordStore(storeName);
			}
		}
	}
	
	/**
	 * Layout: byte 0 holds the running flag, byte 1 the language, so the language must fit in a
	 * signed byte (-1 when unset).
	 */
	public static void saveSettings()
	{
		saveBuffer[0] = (byte)(GameScreen.running ? 1 : 0);
		// The cast keeps the low 8 bits, so -1 is stored as 0xFF.
		saveBuffer[1] = (byte)language;
		saveRecord("SYS", 2);
	}
	
	public static boolean isInputDown(int type, boolean clear)
	{
		// Every switch path returns during the first pass, so the loop body runs once; a type
		// outside 0 to 10 returns false.
		for (boolean result = false;; result = false)
		{
			switch (type)
			{
				case 0:
					return (GameScreen.isKeyHeld(Canvas.KEY_NUM2, clear) || GameScreen.isKeyDown(Canvas.UP, clear));
				case 1:
					return (GameScreen.isKeyHeld(Canvas.KEY_NUM8, clear) || GameScreen.isKeyDown(Canvas.DOWN, clear));
				case 2:
					return (GameScreen.isKeyHeld(Canvas.KEY_NUM4, clear) || GameScreen.isKeyDown(Canvas.LEFT, clear));
				case 3:
					return (GameScreen.isKeyHeld(Canvas.KEY_NUM6, clear) || GameScreen.isKeyDown(Canvas.RIGHT, clear));
				case 4:
					// || short-circuits, so when consumeKey(0) is true, KEY_NUM5 is neither
					// checked nor cleared.
					return (GameScreen.consumeKey(0) || GameScreen.isKeyHeld(Canvas.KEY_NUM5, clear));
				case 5:
					result = GameScreen.consumeKey(1);
					break;
				case 6:
					return (GameScreen.isKeyDown(Canvas.FIRE, clear) || GameScreen.isKeyHeld(Canvas.KEY_NUM5, clear));
				case 7:
					result = GameScreen.isKeyHeld(Canvas.KEY_NUM7, clear);
					break;
				case 8:
					result = GameScreen.isKeyHeld(Canvas.KEY_NUM9, clear);
					break;
				case 9:
					result = GameScreen.isKeyHeld(Canvas.KEY_NUM1, clear);
					break;
				case 10:
					result = GameScreen.isKeyHeld(Canvas.KEY_NUM3, clear);
					break;
			}
			return result;
		}
	}
}
