package game.core;

import javax.microedition.lcdui.Font;

/**
 * Fixed screen size and font. The layout code in MainGame uses fixed coordinates that assume
 * this 176 x 208 screen.
 */
public class GameConfig {
    public static final int screenWidth = 176;
    public static final int screenHeight = 208;
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
