package app.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Main;

/**
 * The loading phase, and the drawing helpers every screen uses: images of the image table, text
 * in the bitmap fonts and translucent rectangles.
 */
public final class ConfigLoadState {
    /**
     * Row of each image id of the image table (ui.ajo, whose animation i is image i): {frame id,
     * x, y, width, height}; null where the table has no image.
     */
    public static int[][] imageRects;
    // Line height of fonts 0 (small), 1 (large) and 2 (medium), once they are loaded.
    public static int[] lineHeights = new int[3];
    public static BitmapFont largeFont;
    // Lines that the last wrapped text took.
    public static int lineCount = 1;
    public static Graphics graphics;
    // Text id of the hint shown on the loading screen, -1 for none.
    public static int hintId = -1;
    private static SpriteSheet images;
    private static boolean loading;
    private static long readyAt;
    private static final int TILE = 64;
    private static Image tile;
    private static int tileColour;

    public static void init() {
        images = Main.loadSprite("ui.ajo");
        imageRects = new int[images.animStart.length][];
        for (int id = 0; id < imageRects.length; ++id) {
            // The frame the animation shows first; a negative index means the table has no image
            // there.
            int i = images.frameAt(id, 0L, true);
            if (i >= 0) {
                // Frame ids are kept as bytes and read as 0 to 255.
                short[] r = images.frameRects[images.frameIds[i] & 0xFF];
                imageRects[id] = new int[] { images.frameIds[i] & 0xFF, r[0], r[1], r[2], r[3] };
            }
        }
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Turning loading on shows the loading screen until setLoading(false), or until the loads
     * stop: 200 ms after the last finishLoad.
     */
    public static void setLoading(boolean on) {
        loading = on;
        readyAt = 0L;
    }

    public static boolean isLoading() {
        // The screen only ends by itself once a load has set readyAt; setLoading(true) clears it,
        // so it waits for at least one finishLoad.
        if (loading && readyAt != 0L && System.currentTimeMillis() >= readyAt) {
            loading = false;
        }
        return loading;
    }

    // One load is done: while loading, the loading screen shows, and stays 200 ms after it.
    public static void finishLoad() {
        if (loading) {
            readyAt = System.currentTimeMillis() + 200L;
            refresh();
        }
    }

    // Shows the loading screen's progress at once, from the loading thread.
    public static void refresh() {
        if (GameScreen.instance != null) {
            GameScreen.instance.repaint();
            // serviceRepaints waits for the paint to finish, so progress shows while the loading
            // thread keeps working.
            GameScreen.instance.serviceRepaints();
        }
    }

    /**
     * The text ids of the hints for the loading screen; one of them is picked.
     */
    public static void pickHint(short[] textIds) {
        hintId = textIds[GameScreen.nextRandom(textIds.length)];
    }

    /**
     * Draws image id centred on x, y; flip 2 mirrors it, time picks the frame of an animated one.
     */
    public static void drawSprite(int id, int x, int y, int flip, int time) {
        images.draw(graphics, id, time, x, y, flip, true);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) {
            return;
        }
        if ((argb >>> 24) == 0xFF) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        // The host blends only images, so the rectangle is tiled with a translucent one.
        if (tile == null || tileColour != argb) {
            int[] rgb = new int[TILE * TILE];
            for (int i = 0; i < rgb.length; ++i) {
                rgb[i] = argb;
            }
            tile = Image.createRGBImage(rgb, TILE, TILE, true);
            tileColour = argb;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so the tiles cover only the visible part and
        // are cut at its edges; the old clip is put back after.
        g.clipRect(x, y, w, h);
        for (int ty = g.getClipY(); ty < g.getClipY() + g.getClipHeight(); ty += TILE) {
            for (int tx = g.getClipX(); tx < g.getClipX() + g.getClipWidth(); tx += TILE) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static BitmapFont font(int font) {
        // Any font other than 0 and 1 is the medium one.
        return font == 0 ? Main.smallFont : (font == 1 ? largeFont : Main.mediumFont);
    }

    public static int drawText(Graphics g, int font, String text, int x, int y, int anchor) {
        return font(font).drawString(g, text, x, y, anchor);
    }

    /**
     * Draws the text and darkens it towards black by fade (0 leaves it, 255 or more, either sign,
     * hides it).
     */
    public static void drawText(Graphics g, int font, String text, int x, int y, int anchor, int fade) {
        BitmapFont f = font(font);
        int w = drawText(g, font, text, x, y, anchor);
        if (fade == 0) {
            return;
        }
        // Moves from the anchor to the text's top left: HCENTER with width 80 moves x left by 40;
        // BASELINE and BOTTOM both lift y by the line height.
        x -= (anchor & Graphics.RIGHT) != 0 ? w : ((anchor & Graphics.HCENTER) != 0 ? w / 2 : 0);
        y += (anchor & Graphics.TOP) != 0 ? 0 : ((anchor & Graphics.VCENTER) != 0 ? -f.charHeight / 2 : -f.charHeight);
        // The fade's size, capped at 255, becomes the alpha of black.
        drawRect(g, x, y, w, f.charHeight, Math.min(255, Math.abs(fade)) << 24);
    }

    /**
     * Wraps the text at width inside a box of the height (0 or less: down to the bottom of the
     * screen) and draws its first chars characters (0 or less: all of it); sets lineCount.
     */
    public static void drawText(Graphics g, String text, int x, int y, int width, int font, int height, int anchor, int chars) {
        // A chars count at or past the text's length keeps all of it.
        if (chars > 0 && chars < text.length()) {
            text = text.substring(0, chars);
        }
        if (height <= 0) {
            height = ScreenMetrics.getFullHeight() - y;
        }
        lineCount = font(font).drawWrapped(g, text, x, y, width, height, anchor).length;
    }
}
