package app.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An .ajo sprite sheet: frames cut from one PNG and animations made of frames. The file holds, in
 * order: an int header length and that many bytes of header for the owner (a font's glyph table);
 * a short frame count and per frame the shorts x, y, w, h (the rectangle relative to the drawing
 * point) and sx, sy (its place in the image); a short animation count and per animation a byte
 * frame count and per frame a byte frame id and a byte duration in hundredths of a second; a byte
 * count of colour variants and per variant a byte pair count and that many int pairs (RGB drawn,
 * RGB of the variant); then an int length and the PNG.
 */
public final class SpriteSheet {
    // Per frame {x, y, w, h, sx, sy}.
    public short[][] frameRects;
    // Pairs of frame id and duration, animation after animation.
    public byte[] frameIds;
    public int[] animStart;
    public int[] animDurations;
    private int[] animEnd;
    private Image image;

    /**
     * variant picks one of the file's colour variants; -1, or any number the file has no variant
     * for, keeps the colours as drawn.
     */
    public SpriteSheet(byte[] data, int variant, boolean processAlpha) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // The owner's header is skipped here; the owner reads it itself.
            dis.skipBytes(dis.readInt());
            this.frameRects = new short[dis.readShort()][6];
            for (int i = 0; i < this.frameRects.length; ++i) {
                for (int j = 0; j < 6; ++j) {
                    this.frameRects[i][j] = dis.readShort();
                }
            }
            int anims = dis.readShort();
            this.animStart = new int[anims];
            this.animEnd = new int[anims];
            this.animDurations = new int[anims];
            // Each stored pair took two bytes of data, so data.length always bounds n.
            byte[] pairs = new byte[data.length];
            int n = 0;
            for (int a = 0; a < anims; ++a) {
                this.animStart[a] = n;
                for (int f = dis.readByte(); f > 0; --f) {
                    pairs[n++] = dis.readByte();
                    pairs[n++] = dis.readByte();
                    // Durations are read unsigned, 0..255 hundredths.
                    this.animDurations[a] += pairs[n - 1] & 0xFF;
                }
                this.animEnd[a] = n;
            }
            this.frameIds = new byte[n];
            System.arraycopy(pairs, 0, this.frameIds, 0, n);
            int[] map = null;
            int variants = dis.readByte();
            // Every variant is read, even after the chosen one, to bring the stream to the PNG.
            for (int v = 0; v < variants; ++v) {
                int[] colours = new int[dis.readByte() * 2];
                for (int k = 0; k < colours.length; ++k) {
                    colours[k] = dis.readInt();
                }
                if (v == variant) {
                    map = colours;
                }
            }
            byte[] png = new byte[dis.readInt()];
            dis.readFully(png);
            this.image = Image.createImage(png, 0, png.length);
            if (map != null) {
                this.image = recolour(this.image, map, processAlpha);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Image recolour(Image source, int[] map, boolean processAlpha) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] rgb = new int[w * h];
        source.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; ++i) {
            for (int k = 0; k < map.length; k += 2) {
                // Only RGB is compared and the source alpha is kept; the first matching pair wins.
                // The variant colour is ORed under the alpha, so it should hold no alpha bits.
                if ((rgb[i] & 0xFFFFFF) == map[k]) {
                    rgb[i] = (rgb[i] & 0xFF000000) | map[k + 1];
                    break;
                }
            }
        }
        // With processAlpha false, createRGBImage treats every pixel as opaque.
        return Image.createRGBImage(rgb, w, h, processAlpha);
    }

    public int frameWidth(int id) {
        return this.frameRects[id][2];
    }

    public int frameHeight(int id) {
        return this.frameRects[id][3];
    }

    /**
     * Index into frameIds of the frame shown time milliseconds into the animation, or -1 once a
     * non-looping animation has run out (an animation of no duration never does) or when it has
     * no frames.
     */
    public int frameAt(int anim, long time, boolean loop) {
        int i = this.animStart[anim];
        if (i == this.animEnd[anim]) {
            return -1;
        }
        // Durations are hundredths, hence milliseconds / 10.
        long t = time / 10;
        if (this.animDurations[anim] > 0) {
            if (loop) {
                t %= this.animDurations[anim];
            }
            else if (t >= this.animDurations[anim]) {
                return -1;
            }
        }
        // Stops at the last pair, so time past the end of a zero-duration animation stays on its
        // last frame. Durations 10, 20 at 250 ms: t = 25, minus 10 leaves 15 on the second frame.
        while (i + 2 < this.animEnd[anim] && t >= (this.frameIds[i + 1] & 0xFF)) {
            t -= this.frameIds[i + 1] & 0xFF;
            i += 2;
        }
        return i;
    }

    /**
     * Draws the frame of the animation for the time; flip 2 mirrors it. Returns the frame's number
     * within the animation, or -1 when nothing is drawn.
     */
    public int draw(Graphics g, int anim, long time, int x, int y, int flip, boolean loop) {
        return this.draw(g, anim, time, x, y, flip, loop, -1);
    }

    /**
     * As the seven-argument draw; a frame of 0 or more draws that frame of the animation whatever
     * the time.
     */
    public int draw(Graphics g, int anim, long time, int x, int y, int flip, boolean loop, int frame) {
        // Pairs are two bytes, hence frame * 2. A frame past the end is caught below.
        int i = frame >= 0 ? this.animStart[anim] + frame * 2 : this.frameAt(anim, time, loop);
        if (i < 0 || i >= this.animEnd[anim]) {
            return -1;
        }
        this.drawFrame(g, this.frameIds[i] & 0xFF, x, y, flip);
        return (i - this.animStart[anim]) / 2;
    }

    public void drawFrame(Graphics g, int frameId, int x, int y, int flip) {
        short[] r = this.frameRects[frameId];
        if (r[2] <= 0 || r[3] <= 0) {
            return;
        }
        // Mirroring reflects the rectangle about x. With x offset -5 and width 20 it spans
        // x-5..x+15 unmirrored and x-15..x+5 mirrored.
        int dx = flip == 2 ? x - r[0] - r[2] : x + r[0];
        g.drawRegion(this.image, r[4], r[5], r[2], r[3], flip == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dx, y + r[1], Graphics.TOP | Graphics.LEFT);
    }
}
