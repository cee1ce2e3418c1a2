package anim.engine.core;

import javax.microedition.lcdui.Image;

/**
 * One animation resource: an image holding a grid of frames (row = action, column = frame) and
 * the number of frames of each action.
 */
public class AnimationData {
    public Image image;
    public int frameWidth;
    public int frameHeight;
    public int[] frameCounts;
}
