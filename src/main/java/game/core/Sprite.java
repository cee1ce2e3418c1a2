package game.core;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything placed on a map or in a battle. Sprites live in a fixed pool and are linked
 * into an EntityList while in use.
 */
public class Sprite {
    public byte type;
    public int x;
    public int y;
    public byte animFrame;
    /** Next live sprite of the same EntityList. */
    Sprite nextLive;
    boolean live;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public byte getType() {
        return type;
    }

    public Sprite next() {
        return nextLive;
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    /**
     * Size of the NPC pool.
     */
    public static int maxCount() {
        return 20;
    }

    public static boolean isMonsterType(int code) {
        return code >= 30 && code <= 53;
    }

    /**
     * The map codes of NPCs, which are also their DialogBox keys. 54 is the tiger's NPC.
     */
    public static boolean isNpcType(int code) {
        return code >= 5 && code <= 8 || code >= 11 && code <= 18 || code == 20 || code == 54;
    }

    /**
     * NPCs that stroll about and turn: the villagers.
     */
    public static boolean isActorType(int type) {
        return type >= 11 && type <= 14;
    }

    public static boolean isBlockType(int type) {
        return isBoss(type);
    }

    public static boolean isBoss(int type) {
        return type >= 52 && type <= 54;
    }
}
