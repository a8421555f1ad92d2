/*
 * Full-screen canvas that fills a 360 by 640 area black and draws a white "Loading..." label
 * centred at (180, 320).
 */
package app.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Canvas {
    public LoadingScreen() {
        this.setFullScreenMode(true);
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 360, 640);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Loading...", 180, 320, Graphics.BASELINE | Graphics.HCENTER);
    }
}
