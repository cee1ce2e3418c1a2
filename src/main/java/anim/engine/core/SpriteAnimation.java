package anim.engine.core;

import javax.microedition.lcdui.Graphics;

/**
 * An animation that follows its host: the frame's bottom centre sits at the host's point.
 */
public class SpriteAnimation extends Animation {
    private AnimationHost host;

    public SpriteAnimation(AnimationData data, AnimationHost host) {
        super(data);
        this.host = host;
    }

    public void draw(Graphics g) {
        drawFrame(g, host.getX2() - (data.frameWidth >> 1), host.getY2() - data.frameHeight);
    }
}
