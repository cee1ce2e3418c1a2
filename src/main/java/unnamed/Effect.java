package unnamed;

import anim.engine.core.AnimationData;
import anim.engine.core.AnimationLoader;
import anim.engine.core.FrameAnimation;
import game.core.GameConfig;
import javax.microedition.lcdui.Graphics;

/**
 * 特效类
 */
public class Effect {
    public MainGame game;
    /**动画类型*/
    public byte animType;
    /**无循环*/
    public static final byte NO_REPEAT = -1;
    /**无限循环*/
    public static final byte REPEAT_FOREVER = 0;

    AnimationData resource = null;
    FrameAnimation animation = null;

    /**
     * 特效类构造
     * @param g MainGame
     * @param srcfilename String
     * @param aniType int
     * @param aniFrameWidth int
     * @param aniFrameHeight int
     * @param saveMem boolean
     * @param rounds int
     */
    public Effect(MainGame g,String srcfilename, int aniType, int aniFrameWidth, int aniFrameHeight, boolean saveMem, int rounds) {
        // Exceptions are only printed, so construction always returns. If loading fails, animation
        // stays null and the effect counts as finished.
        try {
            this.game = g;
            this.animType = (byte) aniType;
            resource = AnimationLoader.load(srcfilename, saveMem,AppContext.getInstance());
            animation = new FrameAnimation(resource, aniFrameWidth, aniFrameHeight);
            // aniType is narrowed to a byte before it is used as the action index.
            animation.setAction(this.animType);
            // rounds takes the loop values above, -1 or 0, the same values Monster passes.
            animation.setLoop(rounds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *每帧执行
     */
    public  void update() {
        animation.nextFrame();
    }
    
    /**
     * 判断动画播放判断
     * @return boolean
     */
    public boolean isFinished(){
    	// This is true while the current frame is the last index. With 8 frames it is true on
    	// frame 7, and it is true again on every pass through a looping animation.
    	return animation == null || animation.getFrame()==animation.getFrameCount()-1;
    }
    
    /**
     * 显示动画
     * @param g Graphics
     */
    public void draw(Graphics g) {
        // The clip is reset to the full screen so earlier clipping cannot cut off the effect.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (animation != null) {
            animation.draw(g);
        }
    }
    
    
}
