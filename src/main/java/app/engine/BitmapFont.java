/*
 * Draws text with a bitmap font whose glyphs are frames of a SpriteSheet built from the same
 * bytes. The constructor reads the header into metrics and a table of character and frame-index
 * pairs, then sorts the pairs by character so findGlyph can binary-search them. It then caches
 * each glyph's frame width in glyphAdvance at the sorted positions. drawString draws one line;
 * drawWrapped splits the text into line records with wrapLines and draws them through drawLines
 * and drawLine, and each character goes through drawChar, which returns the pen advance.
 */
package app.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    public int charHeight;
    public int lineGap;
    public int charSpacing;
    public int spaceWidth;
    public SpriteSheet sheet;
    public int[] glyphAdvance;
    public char[] glyphChars;
    /**
     * Frame index for the glyph at the same position in glyphChars; quickSort moves both arrays
     * together to keep the pairing.
     */
    private short[] glyphIndex;
    
    public BitmapFont(byte[] data, int variant) {
        this.sheet = new SpriteSheet(data, variant, true);
        this.parse(data);
    }
    
    private void parse(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            // The header is read from the start of data, after four leading bytes, whatever variant
            // the sheet was given.
            dis.skipBytes(4);
            this.readHeader(dis);
            this.buildLookup();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Layout: four signed bytes for height, line gap, spacing and space width, a short count, then
     * count entries of a two-byte char and a short frame index.
     */
    private void readHeader(DataInputStream dis) throws IOException {
        this.charHeight = dis.readByte();
        this.lineGap = dis.readByte();
        this.charSpacing = dis.readByte();
        this.spaceWidth = dis.readByte();
        int count = dis.readShort();
        this.glyphChars = new char[count];
        this.glyphIndex = new short[count];
        for (int i = 0; i < count; ++i) {
            this.glyphChars[i] = dis.readChar();
            this.glyphIndex[i] = dis.readShort();
        }
    }
    
    private void buildLookup() {
        // Sorting must come before the widths are cached, or glyphAdvance would not line up with
        // glyphChars.
        this.quickSort(0, this.glyphChars.length - 1);
        this.glyphAdvance = new int[this.glyphChars.length];
        for (int i = 0; i < this.glyphAdvance.length; ++i) {
            this.glyphAdvance[i] = this.sheet.frameWidth(this.glyphIndex[i]);
        }
    }
    
    /**
     * Partitions around the middle character: i moves past smaller chars one step per pass and j
     * past larger ones, then each out-of-place pair is swapped in both arrays before each side is
     * sorted on its own.
     */
    private void quickSort(int lo, int hi) {
        int i = lo;
        int j = hi;
        char pivot = this.glyphChars[(lo + hi) / 2];
        while (true) {
            if (this.glyphChars[i] < pivot && i < hi) {
                ++i;
                continue;
            }
            while (pivot < this.glyphChars[j] && j > lo) {
                --j;
            }
            if (i <= j) {
                final char tc = this.glyphChars[i];
                final short ti = this.glyphIndex[i];
                this.glyphChars[i] = this.glyphChars[j];
                this.glyphIndex[i] = this.glyphIndex[j];
                this.glyphChars[j] = tc;
                this.glyphIndex[j] = ti;
                ++i;
                --j;
            }
            if (i > j) {
                if (lo < j) {
                    this.quickSort(lo, j);
                }
                if (i < hi) {
                    this.quickSort(i, hi);
                }
                return;
            }
        }
    }
    
    public final int drawString(Graphics g, String str, int x, int y, int anchor) {
        // Vertical anchors shift y from the anchor point to where drawChar draws: TOP adds
        // charHeight, VCENTER half of it, BOTTOM subtracts lineGap.
        if ((anchor & Graphics.TOP) != 0) {
            y += this.charHeight;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineGap;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y += this.charHeight / 2;
        }
        int totalWidth = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            totalWidth = this.measure(str);
            x -= totalWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            totalWidth = this.measure(str);
            x -= totalWidth / 2;
        }
        // With a left anchor the width is summed while drawing and keeps a trailing charSpacing:
        // "ab" with advances 5 and 6 and spacing 1 returns 13, while RIGHT or HCENTER return the
        // measured 12.
        if (totalWidth == 0) {
            for (int i = 0; i < str.length(); ++i) {
                totalWidth += this.drawChar(g, str.charAt(i), x + totalWidth, y) + this.charSpacing;
            }
        }
        else {
            for (int i = 0; i < str.length(); ++i) {
                x += this.drawChar(g, str.charAt(i), x, y) + this.charSpacing;
            }
        }
        return totalWidth;
    }
    
    public final short[][] drawWrapped(Graphics g, String str, int x, int y, int width, int height, int anchor) {
        short[][] lines = this.wrapLines(str, width);
        this.drawLines(g, str, x, y, width, height, anchor, lines);
        return lines;
    }
    
    private short[][] drawLines(Graphics g, String str, int x, int y, int width, int height, int anchor, short[][] info) {
        // height 50 with charHeight 10 gives 5 + 100 = 105 and no remainder step; three records
        // then cap it at 3.
        int numLines = height / this.charHeight;
        numLines += 100;
        if (numLines > 1 && height % this.charHeight != 0) {
            --numLines;
        }
        if (info.length < numLines) {
            numLines = info.length;
        }
        // n lines take n * (charHeight + lineGap) pixels, except a single line, which takes
        // charHeight.
        int totalHeight = (numLines == 1) ? (numLines * this.charHeight) : (numLines * (this.charHeight + this.lineGap));
        int startY;
        if ((anchor & Graphics.BOTTOM) != 0) {
            startY = y - totalHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            // The shift halves height - totalHeight: height 60 and two lines of 10 with gap 2
            // (total 24) put the first line at y + 10 + 18.
            startY = y + this.charHeight + (height - totalHeight >> 1);
        }
        else {
            startY = y + this.charHeight;
        }
        // x becomes the right edge or centre of the box; drawLine then moves each line back by all
        // or half of its own width.
        if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        }
        for (int i = 0; i < numLines; ++i) {
            // Zero-width records, such as the blank line between two newlines, are not drawn but
            // still take a line's height.
            if (info[i][2] != 0) {
                if (startY + this.lineGap + this.charHeight > 0 && startY - this.lineGap - this.charHeight < 640) {
                    this.drawLine(g, str, x, startY, anchor, info[i]);
                }
            }
            startY += this.lineGap + this.charHeight;
        }
        return info;
    }
    
    private void drawLine(Graphics g, String str, int x, int y, int anchor, short[] lineInfo) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= lineInfo[2];
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x -= lineInfo[2] / 2;
        }
        // lineInfo[1] is the index of the last character, so the range is inclusive.
        for (int i = lineInfo[0]; i < lineInfo[1] + 1; ++i) {
            x += this.drawChar(g, str.charAt(i), x, y) + this.charSpacing;
        }
    }
    
    // Each line record holds {first char index, last char index, pixel width}.
    private short[][] wrapLines(String str, int width) {
        Vector result = new Vector();
        short[] cur = new short[3];
        cur[0] = 0;
        cur[1] = 0;
        cur[2] = 0;
        int i = 0;
        // Each pass reads one word up to a space or newline; w adds every character's width plus
        // charSpacing.
        while (i < str.length()) {
            int w = 0;
            while (i < str.length() && str.charAt(i) != '\n' && str.charAt(i) != ' ') {
                w += this.charWidth(str.charAt(i)) + this.charSpacing;
                ++i;
            }
            // The first word of a line is always taken, even when wider than width.
            if (cur[2] == 0) {
                cur[2] += w;
                cur[1] = (short)(i - 1);
            }
            else if (cur[2] + this.spaceWidth + this.charSpacing + w < width) {
                cur[2] += this.spaceWidth + this.charSpacing + w;
                cur[1] = (short)(i - 1);
            }
            else {
                result.addElement(cur);
                cur = new short[3];
                // The new line starts two past the previous line's last character, skipping the
                // one space between them.
                cur[0] = (short)(((short[])result.elementAt(result.size() - 1))[1] + 2);
                cur[1] = (short)(i - 1);
                cur[2] += w;
            }
            // A newline closes the record and opens an empty one just after it.
            if (i < str.length() && str.charAt(i) == '\n') {
                result.addElement(cur);
                cur = new short[3];
                cur[0] = (short)(i + 1);
                cur[1] = (short)(i + 1);
                cur[2] = 0;
            }
            ++i;
        }
        // For an empty string the loop never runs and these clamps leave the single record at {0,
        // 0, 0}.
        if (cur[0] > str.length() - 1) {
            cur[0] = (short)(str.length() - 1);
        }
        if (cur[1] > str.length() - 1) {
            cur[1] = (short)(str.length() - 1);
        }
        if (cur[0] < 0) {
            cur[0] = 0;
        }
        if (cur[1] < 0) {
            cur[1] = 0;
        }
        result.addElement(cur);
        short[][] out = new short[result.size()][];
        for (int j = 0; j < result.size(); ++j) {
            final short[] tmp = (short[])result.elementAt(j);
            out[j] = new short[3];
            out[j][0] = tmp[0];
            out[j][1] = tmp[1];
            // Removes the trailing charSpacing from each width without going below 0, so the 28
            // above becomes 27.
            out[j][2] = ((tmp[2] >= this.charSpacing) ? ((short)(tmp[2] - this.charSpacing)) : 0);
        }
        return out;
    }
    
    /**
     * charSpacing goes only between characters, so the result has no trailing gap; unknown
     * characters add 0.
     */
    private int measure(String str) {
        if (str.length() < 1) {
            return 0;
        }
        int w = this.charWidth(str.charAt(0));
        for (int i = 1; i < str.length(); ++i) {
            w += this.charWidth(str.charAt(i)) + this.charSpacing;
        }
        return w;
    }
    
    private int drawChar(Graphics g, char c, int x, int y) {
        if (c == ' ') {
            return this.spaceWidth;
        }
        final int p = this.findGlyph(c, 0, this.glyphChars.length - 1);
        if (p == -1) {
            return 0;
        }
        // Glyphs more than 20 pixels outside the full screen are not drawn, but the advance is
        // returned either way so layout does not change.
        if (x >= -20 && x <= ScreenMetrics.getFullWidth() + 20 && y >= -20 && y <= ScreenMetrics.getFullHeight() + 20) {
            this.sheet.drawFrame(g, this.glyphIndex[p], x, y, 0);
            return this.glyphAdvance[p];
        }
        return this.glyphAdvance[p];
    }
    
    private int charWidth(char c) {
        if (c == ' ') {
            return this.spaceWidth;
        }
        final int p = this.findGlyph(c, 0, this.glyphChars.length - 1);
        if (p < 0) {
            return 0;
        }
        return this.glyphAdvance[p];
    }
    
    /**
     * Recursive binary search that needs glyphChars sorted; it returns the position or -1, and
     * callers pass 0 and glyphChars.length - 1.
     */
    public final int findGlyph(char c, int lo, int hi) {
        if (hi < lo) {
            return -1;
        }
        final int mid = (lo + hi) / 2;
        if (this.glyphChars[mid] == c) {
            return mid;
        }
        if (c < this.glyphChars[mid]) {
            return this.findGlyph(c, lo, mid - 1);
        }
        return this.findGlyph(c, mid + 1, hi);
    }
}
