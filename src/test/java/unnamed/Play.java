package unnamed;

import billing.SmsBilling;
import game.core.GameDriver;

/**
 * Runs the real MIDlet for a test: key codes of MicroEmulator's default device and the steps a
 * player takes from the start.
 */
public class Play {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /**
     * The MIDlet's game, its loop taken over by the test, still in the title animation the first
     * time.
     */
    public static MainGame game() throws Exception {
        MainGame game = ((pupaClan_midlet) GameDriver.start("unnamed.pupaClan_midlet")).game;
        GameDriver.takeOver(game);
        return game;
    }

    /**
     * Runs the title animation to the main menu.
     */
    public static MainGame mainMenu() throws Exception {
        MainGame game = game();
        for (int i = 0; i < 100 && game.state != 4; i++) {
            GameDriver.frame(game);
        }
        return game;
    }

    public static void key(MainGame game, int keyCode) {
        GameDriver.press(game, keyCode);
    }

    /**
     * Pays the billing stand-in (test code only), activates the game and starts a new one, up to
     * mom's first dialog after the map's intro slide.
     */
    public static MainGame newGame() throws Exception {
        MainGame game = mainMenu();
        SmsBilling.paid = true;
        game.inventoryCursor = 1;
        key(game, FIRE);
        if (game.state == MainGame.STATE_MENU_DIALOG) {
            key(game, SOFT_LEFT);
            key(game, FIRE);
        }
        for (int i = 0; i < 200 && game.popup == null; i++) {
            GameDriver.frame(game);
        }
        MainGame.stealthActive = true;
        return game;
    }

    /**
     * Presses 5 until the open dialog closes.
     */
    public static void closeDialog(MainGame game) {
        for (int i = 0; i < 200 && game.popup != null; i++) {
            key(game, '5');
        }
    }
}
