/*
 * Shows a one-line message in a white box with a coloured border at the centre of the screen. show
 * stores the text, makes the box visible and restarts its timer. Hiding happens inside paint, so
 * the box only goes away if paint keeps being called.
 */
package game.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A one-line message in a box at the centre of the screen. It hides itself when it has been
 * painted for SHOW_TIME ms.
 */
public class AlertBox {
    public static final long SHOW_TIME = 800L;
    public boolean visible;
    private String message;
    private Font font = GameConfig.defaultFont;
    private int color;
    private ElapsedTimer timer = new ElapsedTimer();

    public void setFont(Font font) {
        this.font = font;
    }

    public void setColor(int r, int g, int b) {
        // Packs the channels as 0xRRGGBB, so setColor(255, 128, 0) gives 0xFF8000; each value is
        // assumed to be 0..255.
        color = (r << 16) | (g << 8) | b;
    }

    public void show(String message) {
        this.message = message;
        visible = true;
        timer.reset();
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // Checked before drawing, so the first paint after 800 ms clears visible and draws
        // nothing.
        if (timer.isElapsed(SHOW_TIME)) {
            visible = false;
            return;
        }
        // The box pads the text by 8 px on each side and by 5 px above and below, matching the
        // text offset used by drawString.
        int w = font.stringWidth(message) + 16;
        int h = font.getHeight() + 10;
        int x = (GameConfig.screenWidth - w) >> 1;
        int y = (GameConfig.screenHeight - h) >> 1;
        // Resets the clip so that clipping left by earlier drawing does not cut off the box.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
        g.setFont(font);
        g.drawString(message, x + 8, y + 5, Graphics.TOP | Graphics.LEFT);
    }
}
