// MakeAssets: generates the game's placeholder resources into src/main/resources/x/: the .ajo
// sprite sheets (plain filled shapes; app.engine.SpriteSheet reads the format), three bitmap fonts
// rendered from a standard bold sans font (read by app.engine.BitmapFont) and three short MIDI
// tunes. It uses only the JDK.
//
// Run from the repository root with:   java tools/MakeAssets.java

import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

public class MakeAssets {
    static final File OUT = new File("src/main/resources/x");
    static final int WHITE = 0xFFFFFF, BLACK = 0x000000;

    /** Draws frame i of an animation (or variant i of an object), the drawing point at the origin. */
    interface Art { void on(Graphics2D g, int i); }

    /** One .ajo file being built: frames, animations by index, colour variants and the owner header. */
    static final class Sheet {
        final List<BufferedImage> images = new ArrayList<>();
        final List<int[]> rects = new ArrayList<>();             // per frame x, y, w, h (from the point), sx, sy
        final TreeMap<Integer, int[]> anims = new TreeMap<>();   // per animation: frame id, duration, ...
        final List<int[]> variants = new ArrayList<>();          // per variant: RGB drawn, RGB instead, ...
        byte[] header = new byte[0];

        /** A frame with the given rectangle relative to the point; drawing outside it is cut. */
        int frame(int x, int y, int w, int h, Consumer<Graphics2D> art) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.translate(-x, -y);
            art.accept(g);
            images.add(img);
            rects.add(new int[] {x, y, w, h, 0, 0});
            return images.size() - 1;
        }

        /** A frame holding its whole drawing, in the smallest rectangle centred on the point. */
        int frame(Consumer<Graphics2D> art) {
            BufferedImage big = new BufferedImage(800, 800, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = big.createGraphics();
            g.translate(400, 400);
            art.accept(g);
            int hw = 0, hh = 0;   // half width and half height
            for (int y = 0; y < 800; y++) {
                for (int x = 0; x < 800; x++) {
                    if (big.getRGB(x, y) >>> 24 == 0) continue;
                    hw = Math.max(hw, Math.max(400 - x, x - 399));
                    hh = Math.max(hh, Math.max(400 - y, y - 399));
                }
            }
            return frame(-hw, -hh, 2 * hw, 2 * hh, q -> q.drawImage(big, -400, -400, null));
        }

        /** Animation index shows the frames in turn, each for dur hundredths of a second. */
        void anim(int index, int dur, int... frames) {
            int[] pairs = new int[frames.length * 2];
            for (int i = 0; i < frames.length; i++) { pairs[2 * i] = frames[i]; pairs[2 * i + 1] = dur; }
            anims.put(index, pairs);
        }

        /** Animation index made of n centred frames of dur each; frame i is drawn by art. */
        void anim(int index, int n, int dur, Art art) {
            int[] ids = new int[n];
            for (int i = 0; i < n; i++) { final int f = i; ids[i] = frame(g -> art.on(g, f)); }
            anim(index, dur, ids);
        }

        void still(int index, Consumer<Graphics2D> art) { anim(index, 0, frame(art)); }

        /** Packs the frames into one PNG (left to right in rows, one pixel apart) and writes the file. */
        void write(String name) throws IOException {
            if (images.size() > 256) throw new IllegalStateException(name + ": too many frames");
            int maxW = 256, x = 0, y = 0, rowH = 0, width = 1;
            for (int[] r : rects) maxW = Math.max(maxW, r[2]);
            for (int[] r : rects) {
                if (x > 0 && x + r[2] > maxW) { x = 0; y += rowH + 1; rowH = 0; }
                r[4] = x;
                r[5] = y;
                x += r[2] + 1;
                rowH = Math.max(rowH, r[3]);
                width = Math.max(width, x - 1);
            }
            BufferedImage sheet = new BufferedImage(width, y + rowH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            for (int i = 0; i < images.size(); i++) g.drawImage(images.get(i), rects.get(i)[4], rects.get(i)[5], null);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(sheet, "png", png);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, name + ".ajo")))) {
                out.writeInt(header.length);
                out.write(header);
                out.writeShort(rects.size());
                for (int[] r : rects) for (int v : r) out.writeShort(v);
                int count = anims.isEmpty() ? 0 : anims.lastKey() + 1;   // indices never given stay empty
                out.writeShort(count);
                for (int a = 0; a < count; a++) {
                    int[] pairs = anims.getOrDefault(a, new int[0]);
                    out.writeByte(pairs.length / 2);
                    for (int v : pairs) out.writeByte(v);
                }
                out.writeByte(variants.size());
                for (int[] v : variants) { out.writeByte(v.length / 2); for (int c : v) out.writeInt(c); }
                out.writeInt(png.size());
                png.writeTo(out);
            }
        }
    }

    /** A file whose animations 0 .. n-1 are one still, centred frame each, animation i drawn by art. */
    static void stills(String name, int n, Art art) throws IOException {
        Sheet s = new Sheet();
        for (int i = 0; i < n; i++) { final int a = i; s.still(i, g -> art.on(g, a)); }
        s.write(name);
    }

    // ---- Drawing helpers. Colours are 0xRRGGBB (opaque) or 0xAARRGGBB with a non-zero alpha.

    static Color col(int c) { return new Color((c >>> 24) == 0 ? c | 0xFF000000 : c, true); }

    static int shade(int rgb, double f) {
        int r = (int) Math.min(255, (rgb >> 16 & 0xFF) * f), g = (int) Math.min(255, (rgb >> 8 & 0xFF) * f);
        return r << 16 | g << 8 | (int) Math.min(255, (rgb & 0xFF) * f);
    }

    static void rect(Graphics2D g, int c, int x, int y, int w, int h) { g.setColor(col(c)); g.fillRect(x, y, w, h); }

    /** A rectangle with a one-pixel border. */
    static void box(Graphics2D g, int fill, int border, int x, int y, int w, int h) {
        rect(g, border, x, y, w, h); rect(g, fill, x + 1, y + 1, w - 2, h - 2);
    }

    /** A filled ellipse w x h centred on (cx, cy). */
    static void oval(Graphics2D g, int c, double cx, double cy, double w, double h) {
        g.setColor(col(c)); g.fill(new Ellipse2D.Double(cx - w / 2, cy - h / 2, w, h));
    }

    static void disc(Graphics2D g, int c, double cx, double cy, double r) { oval(g, c, cx, cy, 2 * r, 2 * r); }

    /** Discs on the point, one per colour, of the given radii (drawn in order, so largest first). */
    static void discs(Graphics2D g, int[] colours, double... radii) {
        for (int i = 0; i < colours.length; i++) disc(g, colours[i], 0, 0, radii[i]);
    }

    /** A disc of radius r at distance d from the point, deg clockwise from straight up. */
    static void discAt(Graphics2D g, int c, double deg, double d, double r) {
        disc(g, c, d * Math.sin(Math.toRadians(deg)), -d * Math.cos(Math.toRadians(deg)), r);
    }

    static void ring(Graphics2D g, int c, double r, float width) {
        g.setColor(col(c)); g.setStroke(new BasicStroke(width)); g.draw(new Ellipse2D.Double(-r, -r, 2 * r, 2 * r));
    }

    static void poly(Graphics2D g, int c, double... xy) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        g.setColor(col(c)); g.fill(p);
    }

    /** A star of n points between radii outer and inner, turned by deg. */
    static void star(Graphics2D g, int c, int n, double outer, double inner, double deg) {
        double[] xy = new double[4 * n];
        for (int i = 0; i < 2 * n; i++) {
            double a = Math.toRadians(deg + i * 180.0 / n), r = i % 2 == 0 ? outer : inner;
            xy[2 * i] = r * Math.sin(a); xy[2 * i + 1] = -r * Math.cos(a);
        }
        poly(g, c, xy);
    }

    /** Draws art turned deg degrees clockwise about the point. */
    static void turned(Graphics2D g, double deg, Consumer<Graphics2D> art) {
        AffineTransform t = g.getTransform();
        g.rotate(Math.toRadians(deg)); art.accept(g); g.setTransform(t);
    }

    /** Alternating stripes of size s filling a rectangle, along x or along y. */
    static void stripes(Graphics2D g, int x, int y, int w, int h, int s, int c1, int c2, int phase, boolean alongX) {
        for (int p = 0, n = phase, len = alongX ? w : h; p < len; p += s, n++) {
            int c = n % 2 == 0 ? c1 : c2, size = Math.min(s, len - p);
            if (alongX) rect(g, c, x + p, y, size, h); else rect(g, c, x, y + p, w, size);
        }
    }

    /** An arrow w x h centred on the point, pointing up, turned deg clockwise. */
    static void arrow(Graphics2D g, int c, double w, double h, double deg) {
        double hd = h * 0.4 - h / 2, sh = w * 0.15;
        turned(g, deg, q -> poly(q, c, 0, -h / 2, w / 2, hd, sh, hd, sh, h / 2, -sh, h / 2, -sh, hd, -w / 2, hd));
    }

    static void crate(Graphics2D g, int size, int phase) {
        int h = size / 2;
        box(g, 0xB07A40, 0x5A3A1A, -h, -h, size, size);
        g.setColor(col(0x6E4822)); g.setStroke(new BasicStroke(2));
        if (phase == 0) g.drawLine(-h + 2, -h + 2, h - 3, h - 3); else g.drawLine(h - 3, -h + 2, -h + 2, h - 3);
        g.drawRect(-h + 2, -h + 2, size - 5, size - 5);
    }

    // ---- Cars and their overlays. A car faces up; heading k is turned k * 11.25 degrees clockwise.

    static final int[] BODY = {0xD02020, 0x2050D0, 0x20A040, 0xE0C020, 0x9030C0};
    static final int[] PLAY2_VARIANTS = {0xF07010, 0x10B0C0, 0xE0E0E0, 0xF060A0};

    static int glass(int body) { return shade(body, 0.4); }

    static void car(Graphics2D g, int body) {
        rect(g, body, -8, -19, 16, 38);
        rect(g, glass(body), -6, -11, 12, 5);                                   // windscreen
        rect(g, 0xFFFFA0, -7, -19, 3, 2); rect(g, 0xFFFFA0, 4, -19, 3, 2);      // headlights
        for (int y : new int[] {-15, 8}) { rect(g, 0x202020, -8, y, 2, 7); rect(g, 0x202020, 6, y, 2, 7); }
    }

    /** Animations first .. first+count-1: headings 0 .. count-1 of art, n centred frames of dur each. */
    static void headings(Sheet s, int first, int count, int n, int dur, Art art) {
        for (int k = 0; k < count; k++) {
            final double deg = k * 11.25;
            s.anim(first + k, n, dur, (g, i) -> turned(g, deg, q -> art.on(q, i)));
        }
    }

    static void cars() throws IOException {
        for (int p = 0; p < 5; p++) {
            Sheet s = new Sheet();
            final int body = BODY[p];
            headings(s, 0, 17, 1, 0, (g, i) -> car(g, body));
            if (p == 2) for (int v : PLAY2_VARIANTS) s.variants.add(new int[] {body, v, glass(body), glass(v)});
            s.write("play" + p);
        }
        Sheet s = new Sheet();
        headings(s, 0, 17, 1, 0, (g, i) -> {
            g.setColor(col(0x60000000));
            g.fill(new RoundRectangle2D.Double(-9, -20, 18, 40, 6, 6));
        });
        s.write("shadow");
    }

    static void gun(Graphics2D g) { rect(g, 0x707070, -3, -5, 6, 10); rect(g, 0x404040, -1, -13, 2, 8); }

    static void launcher(Graphics2D g) {
        rect(g, 0x2F5F2F, -5, -6, 10, 12); rect(g, 0x102010, -3, -5, 2, 4); rect(g, 0x102010, 1, -5, 2, 4);
    }

    /** A 6 x 14 rocket centred on the point, nose up, with a flame that long behind (0: none). */
    static void rocket(Graphics2D g, int flame, int tip) {
        if (flame > 0) poly(g, 0xFF8000, -3, 7, 3, 7, 0, 7 + flame);
        if (flame > 0) poly(g, 0xFFFF60, -1.5, 7, 1.5, 7, 0, 7 + flame / 2.0);
        rect(g, 0xE02020, -3, -3, 6, 10); rect(g, WHITE, -3, 1, 6, 2); poly(g, tip, -3, -3, 3, -3, 0, -7);
    }

    static void hammerHead(Graphics2D g, int x, int y) {
        box(g, 0x909090, 0x303030, x, y, 16, 16);
        rect(g, 0xB8B8B8, x + 3, y + 3, 10, 10);
    }

    static void weapons() throws IOException {
        Sheet s = new Sheet();                                                  // 0: laser
        headings(s, 0, 17, 1, 30, (g, i) -> gun(g));
        s.anim(17, 2, 5, (g, i) -> {   // spark: a cyan square with a white cross, then a white diamond
            if (i == 1) { poly(g, WHITE, 0, -5, 5, 0, 0, 5, -5, 0); disc(g, 0x60E0FF, 0, 0, 2); return; }
            rect(g, 0x60E0FF, -5, -5, 10, 10);
            rect(g, WHITE, -1, -5, 2, 10);
            rect(g, WHITE, -5, -1, 10, 2);
        });
        headings(s, 19, 8, 1, 10, (g, i) -> { gun(g); disc(g, 0xFFFF60, 0, -19, 5); disc(g, WHITE, 0, -19, 2.5); });
        s.write("weapon0");
        s = new Sheet();                                                        // 1: missile
        headings(s, 0, 17, 1, 10, (g, i) -> launcher(g));
        headings(s, 17, 8, 2, 5, (g, i) -> { launcher(g); rocket(g, 0, i == 0 ? WHITE : 0xFFD000); });
        headings(s, 25, 8, 2, 5, (g, i) -> rocket(g, 4 + 3 * i, WHITE));
        s.write("weapon1");
        s = new Sheet();                                                        // 2: shockwave
        headings(s, 0, 17, 1, 30, (g, i) -> { disc(g, 0x3080FF, 0, 4, 4); disc(g, WHITE, 0, 4, 1.5); });
        headings(s, 17, 8, 2, 5, (g, i) -> { ring(g, 0x9060C0FF, 27 + 2 * i, 4); ring(g, 0x60FFFFFF, 27 + 2 * i, 1); });
        s.write("weapon2");
        s = new Sheet();                                                        // 3: ram spike
        headings(s, 0, 17, 1, 30, (g, i) -> poly(g, 0x909090, -4, -19, 4, -19, 0, -25));
        headings(s, 17, 8, 1, 10, (g, i) -> poly(g, 0xA0A0A0, -4, -19, 4, -19, 0, -39));
        s.write("weapon3");
        s = new Sheet();                                                        // 4: homing
        s.anim(0, 1, 30, (g, i) -> { rect(g, 0x502060, -4, -4, 8, 8); disc(g, 0xFF30FF, 0, 0, 2); });
        s.anim(1, 3, 15, (g, i) -> discs(g, new int[] {0x80FF40FF, 0xFFFF90FF}, 5 + 4 * i, 2 + 2 * i));
        s.anim(2, 2, 5, (g, i) -> { disc(g, 0xFF20FF, 0, 0, 6); disc(g, 0xFFB0FF, i == 0 ? -2 : 2, -2, 2); });
        s.write("weapon4");
        s = new Sheet();                                                        // 5: hammer
        s.anim(0, 1, 30, (g, i) -> { rect(g, 0x8B5A2B, -1, -4, 2, 14); box(g, 0x909090, 0x303030, -6, -10, 12, 7); });
        int[] right = new int[4], left = new int[4], out = {10, 16, 21, 24};
        for (int i = 0; i < 4; i++) {   // a swing frame's rectangle is exactly the head: the game's hit area
            final int x = out[i];
            right[i] = s.frame(x, -8, 16, 16, g -> hammerHead(g, x, -8));
            left[i] = s.frame(-x - 16, -8, 16, 16, g -> hammerHead(g, -x - 16, -8));
        }
        s.anim(1, 8, right); s.anim(2, 8, left);
        s.write("weapon5");
        s = new Sheet();                                                        // 6: flash
        s.anim(0, 1, 30, (g, i) -> { rect(g, 0x505050, -4, -3, 8, 6); disc(g, 0xFFFF60, 0, 0, 2); });
        int[] glow = {0x60FFFF80, 0xA0FFFFC0, WHITE};
        s.anim(1, 5, 30, (g, i) -> discs(g, glow, 10 + 10 * i, 6 + 6 * i, 3 + 3 * i));
        s.write("weapon6");
    }

    // ---- Effects and the dropped / hanging road blocks.

    /** The 80 x 30 crushing panel with its top edge at y. */
    static void panel(Graphics2D g, int y, int phase) {
        box(g, 0x505860, 0x202020, -40, y, 80, 30);
        stripes(g, -39, y + 22, 78, 7, 8, 0xF0C000, 0x202020, phase, true);
        rect(g, 0x707880, -30, y + 5, 60, 3); rect(g, 0x707880, -30, y + 12, 60, 3);
    }

    static void effects() throws IOException {
        Sheet s = new Sheet();
        s.anim(0, 5, 8, (g, i) -> {   // explosion, fading as it grows
            int fade = (255 - 40 * i) << 24, r = 6 + 7 * i;
            discs(g, new int[] {fade | 0xD02010, fade | 0xFF8020, fade | 0xFFE060}, r, r * 0.7, r * 0.4);
        });
        int[] burst = {6, 10, 13, 9};
        s.anim(2, 4, 6, (g, i) -> {   // hit burst
            star(g, WHITE, 8, burst[i], burst[i] * 0.45, i * 10);
            star(g, 0xFFE040, 8, burst[i] * 0.6, burst[i] * 0.3, i * 10);
        });
        s.anim(3, 4, 6, (g, i) -> {   // sparkle
            for (int j = 0; j < 4; j++) {
                double a = Math.toRadians(i * 22.5 + j * 90), d = 4 + 2 * i;
                rect(g, 0x60FFFF, (int) Math.round(d * Math.sin(a)) - 1, (int) Math.round(-d * Math.cos(a)) - 1, 3, 3);
            }
        });
        s.anim(4, 4, 6, (g, i) -> ring(g, 0x30E040, 6 + 4 * i, 3));
        s.write("effect");
        String[] splash = {"effect_ice", "effect_oil", "effect_dust"};
        int[] wet = {0xC0A0E0FF, 0xD0101010, 0xC08B6A40};
        for (int k = 0; k < 3; k++) {
            final int c = wet[k];
            s = new Sheet();
            s.anim(0, 3, 10, (g, i) -> {
                for (int j = 0; j < 6; j++) discAt(g, c, 60 * j + 15 * i, 16 + 6 * i, 6 - i);
            });
            s.write(splash[k]);
        }
        s = new Sheet();   // a crate dropped from the sky, its landing and its growing shadow
        s.anim(0, 2, 10, (g, i) -> crate(g, 30, i));
        s.anim(1, 4, 10, (g, i) -> {
            for (int j = 0; j < 8; j++) discAt(g, 0xA0C0A070, j * 45 + 20, 16 + 4 * i, 4 + i);
            crate(g, 30, 0);
        });
        for (int j = 0; j < 6; j++) {
            final int w = 10 + 6 * j, h = 6 + 3 * j;
            s.still(2 + j, g -> oval(g, 0x70000000, 0, 0, w, h));
        }
        s.write("roadblock0");
        s = new Sheet();   // the crushing panel: hanging (top edge on the point), shaking, dropped; its chain
        int[] hang = new int[2], shake = new int[4], chain = new int[3];
        for (int i = 0; i < 4; i++) {
            final int phase = i, dx = i % 2 == 0 ? -1 : 1;
            if (i < 2) hang[i] = s.frame(-40, 0, 80, 30, g -> panel(g, 0, phase));
            shake[i] = s.frame(-40, 0, 80, 30, g -> { g.translate(dx, 0); panel(g, 0, phase); });
            if (i < 3) chain[i] = s.frame(-3, 0, 6, 640, g -> {
                rect(g, 0x808890, -3, 0, 6, 640);
                for (int y = 4 * phase - 12; y < 640; y += 12) rect(g, 0x404850, -3, y, 6, 3);
                rect(g, 0xB0B8C0, -1, 0, 2, 640);
            });
        }
        s.anim(0, 20, hang); s.anim(1, 10, shake); s.anim(3, 20, chain);
        s.anim(2, 0, s.frame(-40, -15, 80, 30, g -> panel(g, -15, 0)));
        s.anim(4, 0, s.frame(-40, -15, 80, 30, g -> panel(g, -15, 0)));
        s.write("roadblock6");
    }

    // ---- Road objects: one file each, animation index = variant.

    static void roadObjects() throws IOException {
        stills("DDerby_tree_palm240", 1, (g, i) -> {
            for (int j = 0; j < 8; j++) turned(g, j * 45, q -> oval(q, 0x2E8B3A, 0, -11, 10, 22));
            disc(g, 0x7A5230, 0, 0, 4);
        });
        int[] bush = {0x2E7D32, 0x388E3C, 0x1B5E20}, drums = {0x2050C0, 0x209040};
        int[] roofs = {0x808080, 0x8B6B4B, 0x9A9A9A, 0x6E5A48, 0x707880, 0xA08060};
        stills("DDerby_tree_grass240", 3, (g, i) -> {   // bushes 30 .. 44 px
            discs(g, new int[] {bush[i], shade(bush[i], 1.3)}, 15 + 3.5 * i, 10 + 3 * i);
        });
        stills("DDerby_treepine240", 3, (g, i) -> {
            star(g, 0x1E4D2B, 8, 15 + 2.5 * i, 10.5 + 1.75 * i, 0);
            star(g, 0x2E6B3B, 8, 9.75 + 1.6 * i, 6.75 + 1.1 * i, 22.5);
        });
        stills("DDerby_cityenv240", 6, (g, i) -> {   // roofs 50 .. 90 wide
            int w = 50 + 8 * i, h = 40 + 10 * (i % 3), c = roofs[i];
            box(g, c, shade(c, 0.5), -w / 2, -h / 2, w, h);
            box(g, shade(c, 0.8), shade(c, 0.5), -w / 4, -h / 4, 10, 8);
        });
        stills("DDerby_desertenv240", 6, (g, i) -> {   // rocks and cacti, 20 .. 50 px
            int d = 20 + 6 * i;
            if (i % 2 == 0) oval(g, i == 2 ? 0x8B5A2B : 0xD2B48C, 0, 0, d, d * 0.7);
            else { rect(g, 0x2E7D32, -4, -d / 2, 8, d); rect(g, 0x2E7D32, -d / 2, -3, d, 6); }
        });
        int[] petals = {0xF080C0, 0xFFE040, WHITE, 0xA060E0};
        stills("DDerby_grassenv240", 12, (g, i) -> {   // tufts, flowers and bushes, 12 .. 40 px
            double r = 6 + 14 * i / 11.0;
            if (i % 3 == 0) star(g, 0x3C9A3C, 6, r, r / 3, 0);
            if (i % 3 == 1) { star(g, petals[i % 4], 5, r, r * 0.6, 0); disc(g, 0xFFC000, 0, 0, r / 3); }
            if (i % 3 == 2) discs(g, new int[] {0x3C8C3C, 0x5CB85C}, r, r / 2);
        });
        stills("DDerby_curves240", 7, (g, i) -> {   // kerbs: 0..3 vertical 12 x 60, 4..6 horizontal 60 x 12
            boolean v = i < 4;
            stripes(g, v ? -6 : -30, v ? -30 : -6, v ? 12 : 60, v ? 60 : 12, 12, 0xE02020, WHITE, i % 2, !v);
        });
        Sheet s = new Sheet();
        int[] power = {0xD02020, 0x20A040, 0xE0C000, 0x2060E0};   // ram, repair, boost, shield
        for (int k = 0; k < 4; k++) {
            final int c = power[k], kind = k;
            s.anim(k, 2, 25, (g, i) -> {   // frame 1 is the pulse
                box(g, i == 0 ? c : shade(c, 1.35), i == 0 ? shade(c, 0.5) : WHITE, -11, -11, 22, 22);
                if (kind == 0) poly(g, WHITE, -6, 6, 6, 6, 0, -7);
                if (kind == 1) { rect(g, WHITE, -2, -7, 4, 14); rect(g, WHITE, -7, -2, 14, 4); }
                if (kind == 2) arrow(g, WHITE, 14, 16, 0);
                if (kind == 3) poly(g, WHITE, -6, -7, 6, -7, 6, 0, 0, 8, -6, 0);
            });
        }
        s.write("DDerby_powerups240");
        int[][] patch = {{90, 60, 0x80A0D8FF}, {70, 50, 0xA0101010}, {90, 60, 0x808B6A40}};   // ice, oil, dust
        for (int k = 0; k < 3; k++) {
            final int[] p = patch[k];
            stills("roadsurface" + (k + 1), 1, (g, i) -> {
                oval(g, p[2], 0, 0, p[0], p[1]);
                oval(g, p[2], -p[0] / 8.0, -p[1] / 8.0, p[0] / 2.0, p[1] / 2.0);
            });
        }
        stills("roadblock1", 2, (g, i) -> arrow(g, WHITE, 20, 40, 180 * i));
        stills("roadblock2", 1, (g, i) -> rect(g, WHITE, -20, -4, 40, 8));
        stills("roadblock3", 2, (g, i) -> stripes(g, -45, -12, 90, 24, 10, 0xE02020, WHITE, i, true));
        s = new Sheet();   // level crossing: frame ids 0..2 the arm raised, 3..6 lowered, in one loop
        s.anim(0, 7, 50, (g, i) -> {
            if (i < 3) stripes(g, -50, -4, 100, 8, 10, 0xF0C000, 0x202020, 0, true);
            else stripes(g, -60, -5, 120, 10, 12, 0xE02020, WHITE, 0, true);
            box(g, 0x404040, 0x101010, i < 3 ? -56 : -66, -7, 12, 14);
            disc(g, i % 2 == 1 ? 0xFF2020 : 0x601010, i < 3 ? -50 : -60, 0, 3);
        });
        s.write("roadblock4");
        stills("roadblock5", 1, (g, i) -> {   // a sign gantry over the road
            rect(g, 0x303030, -130, -5, 260, 10);
            box(g, 0x1E7A3A, WHITE, -90, -14, 70, 28);
            box(g, 0x1E7A3A, WHITE, 20, -14, 70, 28);
        });
        stills("DDerby_cone240", 1, (g, i) -> discs(g, new int[] {0xFF7F00, WHITE, 0xFF7F00}, 7, 4.5, 3));
        stills("box", 1, (g, i) -> crate(g, 24, 0));
        stills("can", 2, (g, i) -> discs(g, new int[] {drums[i], shade(drums[i], 0.6), drums[i]}, 9, 7, 5.5));
        s = new Sheet();
        for (int[] sign : new int[][] {{0, 0xF0C000, BLACK}, {3, 0xE02020, WHITE}}) {   // {anim, colour, mark}
            s.anim(sign[0], 2, 30, (g, i) -> {
                poly(g, i == 0 ? BLACK : WHITE, 0, -12, 12, 12, -12, 12);
                poly(g, i == 0 ? sign[1] : shade(sign[1], 1.3), 0, -7, 8.5, 10, -8.5, 10);
                rect(g, sign[2], -1, -3, 2, 8);
                rect(g, sign[2], -1, 7, 2, 2);
            });
        }
        s.write("act_roadblock");
    }

    // ---- The UI image table (animation index = image id), the driver portrait and the menu ornaments.

    static void ui() throws IOException {
        Sheet s = new Sheet();
        for (int[] d : new int[][] {{106, WHITE}, {107, 0x30D030}, {109, 0x3070F0}, {110, 0x909090}}) {
            s.still(d[0], g -> disc(g, d[1], 0, 0, 5));
        }
        s.still(108, g -> poly(g, 0xFFE020, -6, -6, 6, -6, 0, 6));
        s.still(111, g -> poly(g, 0xE02020, -5, -5, 5, -5, 0, 5));
        int[] damage = {0x30C030, 0xE0E020, 0xF08020, 0x901010};
        for (int level = 0; level < 4; level++) {
            for (int sec = 0; sec < 6; sec++) {   // car diagram: columns left / right, rows front / middle / rear
                final int x = sec % 2 == 0 ? -12 : 0, y = -20 + 13 * (sec / 2), c = damage[level];
                s.anim(265 + 6 * level + sec, 0, s.frame(x, y, 12, 13, g -> box(g, c, shade(c, 0.6), x, y, 12, 13)));
            }
        }
        s.still(329, g -> discs(g, new int[] {BLACK, 0x404040}, 20, 17));
        s.still(330, g -> { discs(g, new int[] {BLACK, 0xFF2020}, 20, 17); disc(g, 0xFF9090, -5, -5, 5); });
        s.still(350, g -> {   // message panel
            box(g, 0x102060, 0xA0C0FF, -45, -30, 90, 60);
            box(g, 0x102060, 0x4060A0, -43, -28, 86, 56);
        });
        s.anim(390, 0, s.frame(-10, -10, 20, 20, g -> arrow(g, WHITE, 21, 21, -90)));
        s.anim(391, 0, s.frame(-10, -10, 20, 20, g -> arrow(g, WHITE, 21, 21, 90)));
        s.write("ui");
    }

    /** The portrait, bottom-centre on the point: head dropped by nod, mouth 0 shut 1 open 2 grin, thumb 0..3 up. */
    static void driver(Graphics2D g, int nod, boolean eyes, int mouth, int thumb) {
        oval(g, 0x2050A0, 0, -8, 76, 40); rect(g, 0x2050A0, -38, -8, 76, 8);    // shoulders
        rect(g, 0xE0C0A0, -8, -36, 16, 12);                                     // neck
        int y = -62 + nod;
        disc(g, 0xC02020, 0, y, 26); rect(g, WHITE, -3, y - 26, 6, 16);         // helmet
        oval(g, 0xF0D0B0, 0, y + 6, 36, 30);                                    // face
        if (eyes) { disc(g, BLACK, -8, y + 1, 3); disc(g, BLACK, 8, y + 1, 3); }
        else { rect(g, BLACK, -11, y + 1, 6, 2); rect(g, BLACK, 5, y + 1, 6, 2); }
        if (mouth == 0) rect(g, 0x803030, -6, y + 13, 12, 2);
        if (mouth == 1) oval(g, 0x602020, 0, y + 14, 10, 7);
        if (mouth == 2) { oval(g, 0x602020, 0, y + 13, 20, 9); rect(g, WHITE, -8, y + 10, 16, 3); }
        if (thumb > 0) {
            int ty = -10 - 12 * thumb;
            rect(g, 0x2050A0, 22, ty + 10, 10, -ty - 10);
            box(g, 0xF0D0B0, 0x806040, 20, ty, 14, 12); box(g, 0xF0D0B0, 0x806040, 24, ty - 9, 6, 10);
        }
    }

    static void driver() throws IOException {
        Sheet s = new Sheet();
        int[][][] anims = {   // per animation: {duration}, then per frame {nod, eyes open, mouth, thumb}
            {{40}, {0, 1, 0, 0}, {0, 0, 0, 0}},                                // idle, blinking
            {{15}, {0, 1, 0, 0}, {4, 1, 0, 0}, {8, 1, 0, 0}, {4, 1, 0, 0}},    // nod
            {{15}, {0, 1, 1, 0}, {0, 1, 0, 0}},                                // talking
            {{15}, {0, 1, 0, 1}, {0, 1, 0, 2}, {0, 1, 2, 3}, {0, 1, 2, 3}},    // thumbs up
            {{20}, {0, 1, 2, 0}, {0, 0, 2, 0}},                                // grin
        };
        for (int a = 0; a < anims.length; a++) {
            int[] ids = new int[anims[a].length - 1];
            for (int i = 0; i < ids.length; i++) {
                int[] p = anims[a][i + 1];
                ids[i] = s.frame(-40, -100, 80, 100, g -> driver(g, p[0], p[1] == 1, p[2], p[3]));
            }
            s.anim(a, anims[a][0][0], ids);
        }
        s.write("driver");
    }

    static void menufx() throws IOException {
        stills("menufx", 4, (g, i) -> {   // 0 and 2 top bars, 1 and 3 bottom bars; 2 and 3 lighter
            boolean top = i % 2 == 0;
            int gold = i < 2 ? 0xFFD040 : 0xFFE890, orange = i < 2 ? 0xE07010 : 0xF0A040;
            g.setPaint(new GradientPaint(-150, 0, col(top ? gold : orange), 150, 0, col(top ? orange : gold)));
            g.fillRect(-144, -2, 288, 4);
            rect(g, shade(orange, 0.6), -144, top ? 2 : -3, 288, 1);
            for (int x : new int[] {-150, 144}) box(g, gold, shade(orange, 0.6), x, -3, 6, 6);
        });
    }

    // ---- Bitmap fonts: white glyphs with a one-pixel black outline, the cell's bottom on the point.

    /** The glyph's ink (antialiased, then cut at about half cover); baseline at row pad, origin at column pad. */
    static boolean[][] glyph(Font f, char c, int pad) {
        BufferedImage img = new BufferedImage(3 * pad, 3 * pad, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f); g.drawString(String.valueOf(c), pad, pad);
        boolean[][] on = new boolean[3 * pad][3 * pad];
        for (int y = 0; y < 3 * pad; y++) for (int x = 0; x < 3 * pad; x++) on[y][x] = img.getRGB(x, y) >>> 24 >= 112;
        return on;
    }

    static void font(String name, int cell, int lineGap, int spacing) throws IOException {
        String family = cell < 12 ? "DejaVu Sans Condensed" : "DejaVu Sans";   // condensed reads better when tiny
        Font base = new Font(family, Font.BOLD, 10);
        if (!base.getFamily().equals(family)) base = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        // The largest size (in half points) whose letters and digits, with the outline, fit the
        // cell; the few taller signs ($, |, brackets) may lose a pixel.
        int pad = 2 * cell, top, bottom;
        boolean[][][] ink = new boolean[127][][];
        float size = cell + 0.5f;
        do {
            size -= 0.5f; top = pad; bottom = -pad;
            for (char c = 33; c < 127; c++) {
                ink[c] = glyph(base.deriveFont(size), c, pad);
                for (int y = 0; y < 3 * pad; y++) {
                    for (int x = 0; x < 3 * pad && Character.isLetterOrDigit(c); x++) {
                        if (ink[c][y][x]) { top = Math.min(top, y - pad); bottom = Math.max(bottom, y - pad); }
                    }
                }
            }
        } while (bottom - top + 3 > cell);
        int baseline = cell - 2 - bottom;
        Sheet s = new Sheet();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        h.write(new byte[] {(byte) cell, (byte) lineGap, (byte) spacing, (byte) (cell / 3)});   // last: space width
        h.writeShort(126 - 32);
        for (char c = 33; c < 127; c++) {
            boolean[][] on = ink[c];
            int x0 = 3 * pad, x1 = 0;
            for (boolean[] row : on) {
                for (int x = 0; x < 3 * pad; x++) if (row[x]) { x0 = Math.min(x0, x); x1 = Math.max(x1, x); }
            }
            // White ink, black wherever one of the 8 neighbours is ink.
            int w = x1 - x0 + 3, sx = x0 - 1, sy = pad - baseline;
            BufferedImage img = new BufferedImage(w, cell, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < cell; y++) {
                for (int x = 0; x < w; x++) {
                    boolean near = false;
                    for (int d = 0; d < 9; d++) near |= on[sy + y + d / 3 - 1][sx + x + d % 3 - 1];
                    if (near) img.setRGB(x, y, on[sy + y][sx + x] ? 0xFFFFFFFF : 0xFF000000);
                }
            }
            h.writeChar(c);
            h.writeShort(s.frame(0, -cell, w, cell, g -> g.drawImage(img, 0, -cell, null)));
        }
        s.header = head.toByteArray(); s.write(name);
        System.out.println(name + ": font size " + size + ", baseline " + baseline + " of " + cell);
    }

    // ---- MIDI: format 0, one track, from note tables in eighth-note steps.

    static final class Song {
        static final int STEP = 48;   // ticks per eighth note (96 per quarter)
        final Sequence seq = new Sequence(Sequence.PPQ, 96);
        final Track track = seq.createTrack();
        Song(int bpm) throws Exception {
            int us = 60000000 / bpm;   // a quarter note, in microseconds
            byte[] tempo = {(byte) (us >> 16), (byte) (us >> 8), (byte) us};
            track.add(new MidiEvent(new MetaMessage(0x51, tempo, 3), 0));
        }
        void msg(int cmd, int ch, int a, int b, long tick) throws Exception {
            track.add(new MidiEvent(new ShortMessage(cmd, ch, a, b), tick));
        }
        void note(int ch, int key, int vel, long tick, long len) throws Exception {
            msg(ShortMessage.NOTE_ON, ch, key, vel, tick); msg(ShortMessage.NOTE_OFF, ch, key, 0, tick + len);
        }
        /** One entry per step: a key, 0 for a rest, -1 to hold the previous note a step longer. */
        void steps(int ch, int program, int vel, int... keys) throws Exception {
            if (ch != 9) msg(ShortMessage.PROGRAM_CHANGE, ch, program, 0, 0);
            for (int i = 0; i < keys.length; i++) {
                int len = 1;
                while (i + len < keys.length && keys[i + len] == -1) len++;
                if (keys[i] > 0) note(ch, keys[i], vel, (long) i * STEP, len * STEP - 4);
            }
        }
        void write(String name) throws IOException { MidiSystem.write(seq, 0, new File(OUT, name)); }
    }

    static void music() throws Exception {
        Song s = new Song(140);                                                 // in-game: Am F C G twice
        s.steps(0, 81, 90,
            69, 72, 76, 72, 69, -1, 76, 74,   72, -1, 69, 72, 77, -1, 76, 72,
            67, -1, 72, 76, 79, -1, 76, 72,   74, -1, 71, 67, 71, 74, 79, -1,
            81, -1, 79, 76, 72, 76, 69, -1,   77, 76, 72, 69, 72, -1, 77, -1,
            76, -1, 79, -1, 84, -1, 79, 76,   74, -1, 71, -1, 67, -1, -1, 0);
        int[] roots = {45, 41, 48, 43}, bass = new int[64], kick = new int[64], snare = new int[64], hat = new int[64];
        for (int i = 0; i < 64; i++) {
            bass[i] = roots[i / 8 % 4] + (i % 2) * 12;
            kick[i] = i % 8 == 0 || i % 8 == 3 || i % 8 == 4 ? 36 : 0;
            snare[i] = i % 8 == 2 || i % 8 == 6 ? 38 : 0;
            hat[i] = 42;
        }
        s.steps(1, 38, 100, bass); s.steps(9, 0, 110, kick); s.steps(9, 0, 95, snare); s.steps(9, 0, 55, hat);
        s.write("ingame.mid");
        s = new Song(96);                                                       // menu: C Am F G twice
        int[][] chords = {{60, 64, 67}, {57, 60, 64}, {53, 57, 60}, {55, 59, 62}};
        int[] arp = new int[64], low = new int[64], order = {0, 1, 2, 3, 2, 1, 0, 1};
        s.msg(ShortMessage.PROGRAM_CHANGE, 2, 48, 0, 0);
        for (int bar = 0; bar < 8; bar++) {
            int[] ch = chords[bar % 4];
            for (int k : ch) s.note(2, k, 55, bar * 8L * Song.STEP, 8 * Song.STEP - 4);   // strings
            for (int j = 0; j < 8; j++) {
                arp[bar * 8 + j] = order[j] == 3 ? ch[0] + 12 : ch[order[j]] + 12;
                low[bar * 8 + j] = j == 0 ? ch[0] - 24 : j == 4 ? ch[0] - 17 : -1;
            }
        }
        s.steps(0, 46, 75, arp);                                                // harp
        s.steps(1, 32, 80, low);                                                // bass
        s.write("ppal.mid");
        s = new Song(120);                                                      // explosion, under half a second
        int[][] hits = {{36, 127, 0, 40}, {49, 127, 0, 80}, {57, 110, 0, 80}, {41, 120, 8, 30}, {45, 100, 24, 40}};
        for (int[] n : hits) s.note(9, n[0], n[1], n[2], n[3]);                 // {key, velocity, tick, length}
        s.write("explosion_1.mid");
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        cars(); weapons(); effects(); roadObjects(); ui(); driver(); menufx();
        font("DDerby_smallfont240", 10, 2, 1);
        font("DDerby_mediumfont240", 12, 2, 1);   // 14-pixel lines, as the round's message panel spaces them
        font("DDerby_largefont240", 22, 3, 1);
        music();
        System.out.println("Assets written to " + OUT);
    }
}
