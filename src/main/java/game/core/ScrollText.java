/*
 * Holds text broken at construction into lines no wider than the box width. topLine is the first
 * line shown, scrollUp and scrollDown move it by one line, and paint draws the lines that fit from
 * there on, clipped to the box.
 */
package game.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text in a fixed box that scrolls a line at a time.
 */
public class ScrollText {
    private Vector lines;
    private Font font;
    private int width;
    private int height;
    private int topLine;
    private int textColor;

    public ScrollText(String text, Font font, int width, int height) {
        this.font = font;
        this.width = width;
        this.height = height;
        lines = ResourceLoader.wrapText(text, font, width, "");
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    private int visibleLines() {
        // Counts only whole lines and never fewer than one. For example, a 40 px box with a 13 px
        // font shows 3 lines.
        return Math.max(1, height / font.getHeight());
    }

    public void scrollUp() {
        if (topLine > 0) {
            topLine--;
        }
    }

    public void scrollDown() {
        // Stops once the last line reaches the bottom of the box. With 10 lines and 3 visible,
        // topLine goes no higher than 7. When every line fits, the text does not scroll.
        if (topLine < lines.size() - visibleLines()) {
            topLine++;
        }
    }

    public void paint(Graphics g, int x, int y) {
        g.setFont(font);
        g.setColor(textColor);
        // Limits the drawing to the box, and the clip is set back to the whole screen afterwards.
        g.setClip(x, y, width, height);
        for (int i = topLine; i < lines.size() && i < topLine + visibleLines(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + (i - topLine) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
}
