package anim.engine.core;

import javax.microedition.lcdui.Graphics;

/**
 * An animation at a fixed screen point: the frame's top centre sits at (x, y).
 */
public class FrameAnimation extends Animation {
    private int x;
    private int y;

    public FrameAnimation(AnimationData data, int x, int y) {
        super(data);
        this.x = x;
        this.y = y;
    }

    public void draw(Graphics g) {
        drawFrame(g, x - (data.frameWidth >> 1), y);
    }
}
