package game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers. Each leaves the clip at the whole screen, so plain drawing after them is not
 * cut off.
 */
public class GfxUtil {
    /**
     * Draws the w x h region of img that starts at (srcX, srcY) at (x, y), by clipping to the box
     * and drawing the image shifted by the source offset.
     */
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public static void drawTextAt(Graphics g, String s, int x, int y) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws s ending at x; anchor gives the vertical anchor.
     */
    public static void drawTextRight(Graphics g, String s, int x, int y, int anchor) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawString(s, x, y, anchor | Graphics.RIGHT);
    }

    /**
     * Draws s at x, centred vertically in the h px high band starting at y.
     */
    public static void drawTextVCentered(Graphics g, String s, int x, int y, int h) {
        drawTextAt(g, s, x, y + ((h - g.getFont().getHeight()) >> 1));
    }

    public static void fillScreen(Graphics g, int colour) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(colour);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public static void drawImageCentered(Graphics g, Image img) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(img, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
}
