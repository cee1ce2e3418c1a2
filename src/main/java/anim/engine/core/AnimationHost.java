package anim.engine.core;

/**
 * Whatever a SpriteAnimation is drawn at.
 */
public interface AnimationHost {
    int getX2();

    int getY2();
}
