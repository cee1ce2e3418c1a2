package unnamed;

import java.lang.reflect.Field;
import java.util.Random;

import billing.SmsBilling;
import game.core.ElapsedTimer;
import game.core.GameDriver;
import game.core.ResourceLoader;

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
     * Runs the title animation to the main menu; a game left on the map by an earlier test goes
     * back through the title loader (state 5), as the game menu's entry does.
     */
    public static MainGame mainMenu() throws Exception {
        MainGame game = game();
        if (game.state > 4 || game.state < 0) {
            game.popup = null;
            game.shopVisible = false;
            game.messageBox.visible = false;
            game.setState((byte) 5);
        }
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

    /**
     * The main menu with the music switched off on its sound settings, as a player may do. Each
     * track start that fails on a device without an audio line costs a while, and the map tests
     * start many.
     */
    public static MainGame quietMainMenu() throws Exception {
        MainGame game = mainMenu();
        if (game.music.enabled) {
            game.inventoryCursor = 2;
            key(game, FIRE);
            key(game, FIRE);
            key(game, SOFT_RIGHT);
        }
        return game;
    }

    /**
     * Presses keys one frame each: U, D, L, R, F are up, down, left, right and fire, S and s the
     * left and right soft keys, any other character its own key.
     */
    public static void keys(MainGame game, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            int arrow = "UDLRFSs".indexOf(keys.charAt(i));
            key(game, arrow < 0 ? keys.charAt(i) : -1 - arrow);
        }
    }

    /**
     * Walks a tile per key (as keys reads them): the press and the three frames that finish the
     * step.
     */
    public static void walk(MainGame game, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            keys(game, keys.substring(i, i + 1));
            GameDriver.frames(game, 3);
        }
    }

    public interface Cond {
        boolean holds();
    }

    /**
     * Runs frames 10 ms apart until the condition holds, at most for ms; the game runs in real
     * time.
     */
    public static boolean until(MainGame game, Cond cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.holds() && System.currentTimeMillis() < end) {
            GameDriver.frame(game);
            ResourceLoader.sleep(10);
        }
        return cond.holds();
    }

    private static MainGame game;

    /**
     * A fresh level-1 hero with no items or equipment on map 2 (低级别场景A, bees and spiders),
     * no battle running.
     */
    public static MainGame map() throws Exception {
        roll(-1);
        if (game == null || game.state != 10 && game.state != 12) {
            game = newGame();
            closeDialog(game);
        }
        if (game.state == 12) {
            game.setState((byte) 11);
            until(game, () -> game.state == 10, 2000);
        }
        if (MainGame.mapId != 2) {
            game.player.teleport(1, 12, (byte) 102);
            until(game, () -> game.state == 10, 2000);
        }
        MainGame.stealthActive = false;
        game.player = new Player(game, (byte) 1, game.player.x, game.player.y);
        game.itemList.removeAllElements();
        game.equipmentList.removeAllElements();
        game.battleCursor = 0;
        return game;
    }

    /**
     * Walks one cell, right while there is room.
     */
    public static void step(MainGame game) {
        key(game, game.player.x < 400 ? RIGHT : LEFT);
        until(game, () -> !game.player.moving, 500);
    }

    /**
     * A battle on map 2 started by a step once the walk time is up; the encounter rolls 0, so the
     * enemy is a level-1 bee. Every roll after that is r (-1: random).
     */
    public static MainGame fight(int r) throws Exception {
        map();
        roll(0);
        game.player.walkTime = game.spawnTimer;
        step(game);
        until(game, () -> game.state == 12, 1000);
        roll(r);
        return game;
    }

    private static Random real;

    /**
     * Makes every ResourceLoader roll r (random(lo, hi) gives lo + r % (hi - lo + 1)); -1 gives
     * back the real randomness.
     */
    public static void roll(final int r) throws Exception {
        Field f = ResourceLoader.class.getDeclaredField("rnd");
        f.setAccessible(true);
        if (real == null) {
            real = (Random) f.get(null);
        }
        f.set(null, r < 0 ? real : new Random() {
            public int nextInt() {
                return r;
            }

            public long nextLong() {
                return r;
            }
        });
    }

    /**
     * The message the game shows, or null; it is hidden at once so that keys work again.
     */
    public static String message(MainGame game) throws Exception {
        if (!game.messageBox.visible) {
            return null;
        }
        game.messageBox.visible = false;
        return (String) field(game.messageBox, "message");
    }

    /**
     * A private field of the game's own code, read for a check.
     */
    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Sets the timer as if it had been reset ms ago.
     */
    public static void age(ElapsedTimer timer, long ms) throws Exception {
        Field f = ElapsedTimer.class.getDeclaredField("start");
        f.setAccessible(true);
        f.setLong(timer, System.currentTimeMillis() - ms);
    }

    /**
     * A new game again from whatever an earlier test of the class left on screen: its story
     * companion and cutscene go, and newGame's way through the title loader does the rest.
     */
    public static MainGame freshGame() throws Exception {
        MainGame game = game();
        game.stage = null;
        game.cutscene = null;
        return newGame();
    }

    /**
     * Stands the hero on the cell below the NPC, facing up, and presses 5.
     */
    public static DialogBox talkTo(MainGame game, int type) {
        NpcEntry npc = game.findNpc((byte) type);
        game.player.x = npc.x;
        game.player.y = npc.y + 16;
        game.player.setDirection(4);
        key(game, '5');
        return game.popup;
    }

    /**
     * Goes to cell (col, row) of map m the way an exit does, and keeps random battles away.
     */
    public static void goTo(MainGame game, int m, int col, int row) {
        game.player.teleport(col, row, (byte) (100 + m));
        GameDriver.frame(game);
        MainGame.stealthActive = true;
    }

    /**
     * Wins the battle that is starting with basic attacks of a strong hero, and waits for the map.
     */
    public static void winBattle(MainGame game) {
        GameDriver.frame(game);
        game.player.attack = 5000;
        game.player.hp = game.player.maxHp = 99999;
        game.battleCursor = 0;
        key(game, FIRE);
        key(game, FIRE);
        until(game, () -> game.state == 10, 6000);
        MainGame.stealthActive = true;
    }
}
