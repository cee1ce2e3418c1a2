package anim.engine.core;

import game.core.GfxUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Plays the frames of one action of an AnimationData. A loop value of 0 repeats the action for
 * ever; -1 plays it once and stays on the last frame.
 */
public abstract class Animation {
    protected AnimationData data;
    private int action;
    private int frame;
    private int loop;

    protected Animation(AnimationData data) {
        this.data = data;
    }

    /**
     * Starts the action from its first frame.
     */
    public void setAction(int action) {
        this.action = action;
        frame = 0;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public void nextFrame() {
        if (frame < getFrameCount() - 1) {
            frame++;
        } else if (loop == 0) {
            frame = 0;
        }
    }

    public int getFrame() {
        return frame;
    }

    public int getAction() {
        return action;
    }

    public int getFrameCount() {
        return data.frameCounts[action];
    }

    /**
     * Draws the current frame with its top-left corner at (x, y).
     */
    protected void drawFrame(Graphics g, int x, int y) {
        GfxUtil.drawImageClipped(g, data.image, x, y, data.frameWidth, data.frameHeight, frame * data.frameWidth, action * data.frameHeight);
    }

    public abstract void draw(Graphics g);
}
