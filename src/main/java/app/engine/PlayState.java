package app.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Main;

/**
 * The front end between rounds: the list of levels with their lock state and best score, and the
 * total of the bonuses that rounds have earned (MenuState.bonusTotal). Up and
 * down choose, fire or the left soft key starts an open level, the right soft key quits. It also
 * holds the settings, texts and drawing bits that the round's screens share.
 */
public final class PlayState extends GameState {
    public static boolean soundEnabled = true;
    public static int levelIndex;
    public static final int levelCount = 8;
    // Whether the current level pays the bonuses of MenuState.
    public static boolean hasBonus;
    // Set once a round is left, so MenuState draws nothing more of it.
    public static boolean frozen;
    // Seconds a weapon needs before it fires again, by weapon type and weapon level.
    public static final int[][] weaponCooldowns = {
        { 4, 3, 2 }, { 6, 5, 4 }, { 8, 6, 5 }, { 5, 4, 3 }, { 8, 7, 6 }, { 3, 2, 2 }, { 15, 12, 10 }
    };
    // Baselines of the soft-key bar, of the rule under the menu title, and of the title.
    public static int softKeyY = 628;
    public static int titleRuleY = 126;
    public static int titleY = 100;
    // Height of the box that the menu's questions and the help pages are centred in.
    public static int textBoxHeight = 400;
    public static SpriteSheet fadeEffect;
    // Text ids of the help pages.
    public static final int[] menuTexts = { 60, 61, 62, 63 };
    /**
     * Drives the help pages' page count and must match menuTexts.
     */
    public static int pageCount = menuTexts.length;
    public static int pageIndex;
    public static long nextPageTime;
    private static int[] bestScores = new int[levelCount];
    // Levels below this number are open.
    private static int openLevels = 1;
    private static byte[] levelData;
    private static long lockedNoticeUntil;

    private static byte[] readAll(String name) {
        try {
            DataInputStream input = FileLoader.open(name);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[100];
            int bytesRead;
            while ((bytesRead = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }
            // Reads in 100-byte chunks until read returns -1, whatever the file's length.
            input.close();
            return buffer.toByteArray();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int currentLanguage() {
        return Main.language;
    }

    public static void setLanguage(byte language) {
        Main.language = language;
    }

    /**
     * The text table of a language: lng<language>.txt, a text a line, '|' standing for a line break.
     */
    public static String[] readTexts(int language) {
        String all;
        try {
            all = new String(readAll("lng" + language + ".txt"), "UTF-8");
        }
        catch (IOException e) {
            // The UTF-8 decoding's UnsupportedEncodingException is an IOException, so it also ends
            // here with null.
            return null;
        }
        Vector lines = new Vector();
        int start = 0;
        // Running to i == length keeps a last line that has no trailing newline. A trailing
        // newline adds one empty text.
        for (int i = 0; i <= all.length(); ++i) {
            if (i == all.length() || all.charAt(i) == '\n') {
                lines.addElement(all.substring(start, i).replace('|', '\n'));
                start = i + 1;
            }
        }
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        return texts;
    }

    /**
     * The current level's file, level<n>.dd (its layout is read by ConfigParser); the bonus flag
     * is its byte 3.
     */
    public static byte[] loadLevelData() {
        levelData = readAll("level" + levelIndex + ".dd");
        // The file must hold at least 4 bytes.
        hasBonus = levelData[3] != 0;
        return levelData;
    }

    // The score the level asks for: the short at byte 4 of its file.
    public static int getThreshold() {
        // Big-endian signed short. Masking only the low byte keeps its sign out, so 0x01 0x2C is
        // 300 and 0xFF 0xFF is -1. loadLevelData must run first for the current level.
        return (short)((levelData[4] << 8) | (levelData[5] & 0xFF));
    }

    public static boolean isLocked(byte level) {
        return level >= openLevels;
    }

    /**
     * Banks a round's score: it is the level's best if better, and at the threshold it opens the
     * next level.
     */
    public static void setScore(int score) {
        // Any score counts toward the best, even one under the threshold.
        bestScores[levelIndex] = Math.max(bestScores[levelIndex], score);
        // levelIndex + 2 opens the level after this one, capped at levelCount. openLevels only
        // ever grows: scoring at index 2 sets it to 4, opening index 3.
        if (score >= getThreshold() && openLevels < Math.min(levelCount, levelIndex + 2)) {
            openLevels = levelIndex + 2;
        }
    }

    // A round begins: the front end's music stops and the menu's sound item shows the setting.
    public static void reset() {
        AudioManager.getInstance().stopAll();
        // Item 2 of MenuState.toggles is the sound item.
        MenuState.toggles[2] = soundEnabled;
        pageIndex = 0;
    }

    // The pause menu's sound item was chosen: the setting follows it.
    public static void applySoundToggle() {
        soundEnabled = MenuState.toggles[2];
    }

    // Play of the front end is over: its music must not run under the round's screens.
    public static void stopFrontEndMusic() {
        // Loop 1 is the front end's music, started by enter and onResume. Other music is left
        // running.
        if (AudioManager.currentIndex == 1) {
            AudioManager.getInstance().stopAll();
        }
    }

    // The round is quit from the pause menu.
    public static void endRound() {
        MenuState.retrying = false;
        frozen = true;
    }

    private static BitmapFont loadFont(String name) {
        BitmapFont font = new BitmapFont(readAll(name), 0);
        ConfigLoadState.finishLoad();
        return font;
    }

    public final void enter() {
        // Texts are read once. A language of -1 means none was chosen yet, so 0 is used.
        if (Main.texts == null) {
            if (currentLanguage() == -1) {
                setLanguage((byte)0);
            }
            Main.texts = readTexts(currentLanguage());
        }
        // Fonts load once. The medium font may already be there, so it is only loaded when
        // missing.
        if (ConfigLoadState.largeFont == null) {
            Main.smallFont = loadFont("DDerby_smallfont240.ajo");
            ConfigLoadState.largeFont = loadFont("DDerby_largefont240.ajo");
            if (Main.mediumFont == null) {
                Main.mediumFont = loadFont("DDerby_mediumfont240.ajo");
            }
            // The order must stay small, large, medium: a face's index here is the index drawText
            // and lineHeights use.
            BitmapFont[] faces = { Main.smallFont, ConfigLoadState.largeFont, Main.mediumFont };
            for (int i = 0; i < faces.length; ++i) {
                ConfigLoadState.lineHeights[i] = faces[i].charHeight + faces[i].lineGap;
            }
            fadeEffect = Main.loadSprite("menufx.ajo");
        }
        Vehicle.releaseSprites();
        ModelTable.unloadAll();
        GameScreen.initButtons();
        // Keys held over from the previous screen are dropped so they don't move the list at once.
        releaseInput(allInputMask);
        AudioManager.getInstance().playLoop(1);
    }

    public final GameState nextState() {
        if (isInputSet(inputUp)) {
            releaseInput(inputUp);
            // Adding levelCount - 1 instead of subtracting 1 keeps the % operand non-negative, so
            // 0 wraps to 7.
            levelIndex = (levelIndex + levelCount - 1) % levelCount;
        } else if (isInputSet(inputDown)) {
            releaseInput(inputDown);
            levelIndex = (levelIndex + 1) % levelCount;
        } else if (isInputSet(inputFire | inputSoftLeft)) {
            releaseInput(inputFire | inputSoftLeft);
            if (!isLocked((byte)levelIndex)) {
                // The loading screen shows while the round loads the level.
                ConfigLoadState.setLoading(true);
                ConfigLoadState.refresh();
                return GameState.menuState;
            }
            // A locked level stays on this screen and shows the locked notice for two seconds.
            lockedNoticeUntil = System.currentTimeMillis() + 2000L;
        } else if (isInputSet(inputSoftRight)) {
            releaseInput(inputSoftRight);
            Main.instance.quit();
            return null;
        }
        return this;
    }

    public final void render(Graphics g) {
        String[] text = Main.texts;
        g.setColor(0x102030);
        g.fillRect(0, 0, 360, 640);
        ConfigLoadState.drawText(g, 1, text[0], 180, 60, Graphics.HCENTER | Graphics.BASELINE);
        fadeEffect.draw(g, 0, 0L, 180, 80, 0, true);
        for (int i = 0; i < levelCount; ++i) {
            // Rows are 54 px apart from 130, so the last baseline is 508. The highlight spans 22
            // px above to 28 px below it.
            int y = 130 + i * 54;
            if (i == levelIndex) {
                g.setColor(0x603000);
                g.fillRect(0, y - 22, 360, 50);
            }
            ConfigLoadState.drawText(g, 2, (i + 1) + ". " + text[20 + i], 24, y, Graphics.LEFT | Graphics.BASELINE);
            ConfigLoadState.drawText(g, 0, isLocked((byte)i) ? text[8] : text[9] + bestScores[i], 44, y + 20, Graphics.LEFT | Graphics.BASELINE);
        }
        fadeEffect.draw(g, 1, 0L, 180, 570, 0, true);
        ConfigLoadState.drawText(g, 0, text[13] + MenuState.bonusTotal, 180, 598, Graphics.HCENTER | Graphics.BASELINE);
        if (System.currentTimeMillis() < lockedNoticeUntil) {
            ConfigLoadState.drawRect(g, 0, 250, 360, 120, 0xC0000000);
            ConfigLoadState.drawText(g, text[10], 20, 250, 320, 2, 120, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        // Bits 8 and 32 label the keys nextState handles: Play on the left, Quit on the right.
        drawSoftKeys(g, 8 | 32, softKeyY);
    }

    public final void onPause() {
    }

    public final void onResume() {
        AudioManager.getInstance().playLoop(1);
    }

    /**
     * The loading screen, with a hint from the text table once the texts are there.
     */
    public static void drawLoadingScreen(Graphics g) {
        // The clip is widened to the whole screen so a clip left by an earlier draw doesn't cut
        // the fill.
        g.setClip(0, 0, 360, 640);
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
        // drawText with face 2 needs the medium font and the texts, so until both exist a fixed
        // platform-font string is drawn.
        if (Main.texts == null || Main.mediumFont == null) {
            g.setColor(0xFFFFFF);
            g.drawString("Loading...", 180, 320, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        ConfigLoadState.drawText(g, 2, Main.texts[1], 180, 300, Graphics.HCENTER | Graphics.BASELINE);
        // A negative hintId means no hint.
        if (ConfigLoadState.hintId >= 0) {
            ConfigLoadState.drawText(g, Main.texts[ConfigLoadState.hintId], 20, 340, 320, 2, 200, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }

    /**
     * The soft-key bar: a rule across the screen and the labels that the bits of n ask for: 1
     * "Menu" on the right, 2 "OK" on the left, 4 the level's name in the middle, 8 "Play" on the
     * left, 16 the round's score at the top right of the screen, 32 "Quit" on the right.
     */
    public static void drawSoftKeys(Graphics g, int n, int y) {
        String[] text = Main.texts;
        g.setColor(0xC08030);
        g.drawLine(10, y - 18, 350, y - 18);
        int right = Graphics.RIGHT | Graphics.BASELINE;
        int left = Graphics.LEFT | Graphics.BASELINE;
        // Bits 1 and 32 both draw at the right, and 2 and 8 both at the left, so set one of each
        // pair. Bit 16 ignores y.
        if ((n & 1) != 0) {
            ConfigLoadState.drawText(g, 2, text[5], 352, y, right);
        }
        if ((n & 2) != 0) {
            ConfigLoadState.drawText(g, 2, text[6], 8, y, left);
        }
        if ((n & 4) != 0) {
            ConfigLoadState.drawText(g, 0, text[20 + levelIndex], 180, y, Graphics.HCENTER | Graphics.BASELINE);
        }
        if ((n & 8) != 0) {
            ConfigLoadState.drawText(g, 2, text[3], 8, y, left);
        }
        if ((n & 16) != 0) {
            ConfigLoadState.drawText(g, 0, text[46] + " " + ConfigParser.score, 352, 30, right);
        }
        if ((n & 32) != 0) {
            ConfigLoadState.drawText(g, 2, text[4], 352, y, right);
        }
    }
}
