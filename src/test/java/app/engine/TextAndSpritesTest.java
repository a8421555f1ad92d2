/*
 * Draws text and sprites into one shared 360×640 off-screen image after the MIDlet has started
 * once, then checks the line counts that ConfigLoadState.drawText leaves in lineCount or which
 * pixels differ from a blue fill. Pixel tests call clear() before each drawing and read a row back
 * with ink().
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Main;

public class TextAndSpritesTest {
    static Image image;
    static Graphics g;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        image = Image.createImage(360, 640);
        g = image.getGraphics();
    }

    /**
     * The clip is set to the whole image first so that the fill covers every pixel, whatever clip
     * earlier drawing left.
     */
    static void clear() {
        g.setClip(0, 0, 360, 640);
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 360, 640);
    }

    // The leftmost and rightmost columns of row y that are not the blue background.
    static int[] ink(int y) {
        int[] row = new int[360];
        image.getRGB(row, 0, 360, 0, y, 360, 1);
        int[] span = { -1, -1 };
        for (int x = 0; x < 360; ++x) {
            // The mask drops the alpha byte so that only the colour is compared.
            if ((row[x] & 0xFFFFFF) != 0x0000FF) {
                span[0] = span[0] < 0 ? x : span[0];
                span[1] = x;
            }
        }
        // A row with no ink gives {-1, -1}.
        return span;
    }

    @Test
    public void wrappedTextTakesItsLinesAndShowsOnlyItsFirstCharacters() {
        String text = "WWWW WWWW WWWW";
        // Drawn at y = -100, above the image; only the returned value is used, as the width of one
        // word.
        int word = Main.mediumFont.drawString(g, "WWWW", 0, -100, Graphics.LEFT | Graphics.TOP);
        // A width of one word plus 5 holds one word per line, so three words make 3 lines.
        ConfigLoadState.drawText(g, text, 0, 0, word + 5, 2, 300, Graphics.TOP | Graphics.LEFT, 0);
        assertEquals(3, ConfigLoadState.lineCount);
        // Twice the word plus 20 fits two words, giving 2 lines.
        ConfigLoadState.drawText(g, text, 0, 0, 2 * word + 20, 2, 300, Graphics.TOP | Graphics.LEFT, 0);
        assertEquals(2, ConfigLoadState.lineCount);
        // The last argument 6 keeps "WWWW W", which at one word per line takes 2 lines.
        ConfigLoadState.drawText(g, text, 0, 0, word + 5, 2, 300, Graphics.TOP | Graphics.LEFT, 6);
        assertEquals(2, ConfigLoadState.lineCount);
        // Line breaks of the text table ('|' in the file) start new lines.
        ConfigLoadState.drawText(g, Main.texts[60], 0, 0, 340, 2, 300, Graphics.TOP | Graphics.LEFT, 0);
        assertEquals(5, ConfigLoadState.lineCount);
    }

    @Test
    public void anchoredTextLandsWhereTheAnchorSays() {
        int y = 100;
        int h = Main.mediumFont.charHeight;
        clear();
        ConfigLoadState.drawText(g, 2, "HHHH", 200, y, Graphics.RIGHT | Graphics.BASELINE);
        // Half a character height above the baseline crosses the glyphs.
        int[] right = ink(y - h / 2);
        assertTrue(right[1] <= 200 && right[1] >= 196);
        clear();
        ConfigLoadState.drawText(g, 2, "HHHH", 180, y, Graphics.HCENTER | Graphics.BASELINE);
        int[] centre = ink(y - h / 2);
        // The middle of the inked span must be within 2 pixels of x = 180.
        assertTrue(Math.abs((centre[0] + centre[1]) / 2 - 180) <= 2);
        // Top-anchored text hangs below y.
        clear();
        ConfigLoadState.drawText(g, 2, "HHHH", 180, y, Graphics.HCENTER | Graphics.TOP);
        assertTrue(ink(y + h / 2)[0] >= 0);
        // Three pixels above y stays blue.
        assertEquals(-1, ink(y - 3)[0]);
    }

    @Test
    public void oneShotAnimationsEndAndLoopingOnesWrap() {
        // Animation 2 of the effect sheet: 4 frames of 6 hundredths.
        SpriteSheet sheet = Main.loadSprite("effect.ajo");
        // 4 frames × 6 = 24.
        assertEquals(24, sheet.animDurations[2]);
        assertEquals(1, sheet.draw(g, 2, 70L, 50, 50, 0, false));
        assertEquals(-1, sheet.draw(g, 2, 250L, 50, 50, 0, false));
        // 310 is 240 past 70, so the looping call wraps back to the result it gave at 70.
        assertEquals(1, sheet.draw(g, 2, 310L, 50, 50, 0, true));
        // An animation of no duration never runs out.
        SpriteSheet car = Main.loadSprite("play0.ajo");
        assertEquals(0, car.draw(g, 3, 99999L, 50, 50, 0, false));
    }

    @Test
    public void aColourVariantChangesTheDrawnColoursAndMinusOneLeavesThem() {
        int[] colours = new int[3];
        int[] variants = { -1, 0, 9 };
        for (int i = 0; i < 3; ++i) {
            clear();
            Main.loadSprite("play2.ajo", variants[i]).draw(g, 0, 0L, 100, 100, 0, false);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 100, 108, 1, 1);
            colours[i] = pixel[0];
        }
        // 0xFF0000FF is the opaque blue background, so the sprite covers the sampled pixel.
        assertNotEquals(0xFF0000FF, colours[0]);
        assertNotEquals(colours[0], colours[1]);
        // Variant 9 draws the same colour as -1.
        assertEquals(colours[0], colours[2]);
    }
}
