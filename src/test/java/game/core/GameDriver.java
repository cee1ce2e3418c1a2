package game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet once per test JVM inside MicroEmulator's headless device, stops its loop thread
 * and then runs its frames by hand: handleKey, update and a paint into an off-screen image.
 */
public class GameDriver {
    private static MIDlet midlet;
    private static Graphics screen;

    public static MIDlet start(String midletClass) throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
            for (int i = 0; i < 200 && !MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass); i++) {
                Thread.sleep(50);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
            screen = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight).getGraphics();
        }
        return midlet;
    }

    /**
     * Stops the canvas' own loop so that the test runs every frame.
     */
    public static void takeOver(GameCanvas canvas) {
        canvas.stop();
        ResourceLoader.sleep(3 * GameCanvas.FRAME_TIME);
        canvas.keyBuffer.clear();
    }

    public static void frame(GameCanvas canvas) {
        canvas.handleKey();
        canvas.update();
        canvas.paint(screen);
    }

    public static void frames(GameCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            frame(canvas);
        }
    }

    /**
     * A device key press followed by one frame.
     */
    public static void press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        frame(canvas);
    }

    /**
     * A device key press alone, read by the next handleKey.
     */
    public static void keyDown(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
    }

    /**
     * Waits out a message box, which blocks keys while it shows.
     */
    public static void waitMessage(GameCanvas canvas) {
        ResourceLoader.sleep(AlertBox.SHOW_TIME + 50);
        frame(canvas);
    }
}
