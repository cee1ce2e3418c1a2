package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the game canvas once, shows it and runs its loop.
 */
public class pupaClan_midlet extends MIDlet {
    public MainGame game;

    protected void startApp() {
        if (game == null) {
            game = new MainGame(this);
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
