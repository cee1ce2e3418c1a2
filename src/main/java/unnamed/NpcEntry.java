package unnamed;

import javax.microedition.lcdui.Graphics;

import game.core.GfxUtil;
import game.core.ResourceLoader;
import game.core.Sprite;

/**
 * A villager or story character on a map, taken from the NPC pool. The type is also its DialogBox
 * key. Directions are 0..3 while walking up, down, left or right and 4..7 while standing facing
 * the same way. Actor types (Sprite.isActorType) stroll a tile at a time within moveRange tiles of
 * their origin.
 */
public class NpcEntry extends Sprite {
    /**
     * Live NPCs in the pool, kept by MainGame for the save.
     */
    public static int count;

    /** Cell offsets per direction 0..3 (up, down, left, right). */
    static final int[] DX = {0, 0, -1, 1};
    static final int[] DY = {-1, 1, 0, 0};

    public MainGame game;
    /**
     * The map this NPC lives on, picked from the type since the save does not store it.
     */
    public String sceneName;
    public Quest quest;
    /**
     * Kept in the save; no behaviour reads it.
     */
    public int talkState;
    /**
     * When the last stroll step started (ms).
     */
    public long lastActionTime;
    /**
     * Pixel steps of 4 px left in the current stroll step.
     */
    public int stepCount;
    public int originX;
    public int originY;
    /**
     * How far from the origin an actor may stroll, in tiles.
     */
    public int moveRange;
    /**
     * Set while the hero talks to this NPC; it stands still until the dialog closes.
     */
    public boolean talked;
    /**
     * Emotion icon 0..4 shown above the head, -1 for none.
     */
    public int emotion;
    private int direction;

    public NpcEntry() {
    }

    public void init(MainGame game, byte type, int x, int y) {
        this.game = game;
        this.type = type;
        this.x = x;
        this.y = y;
        originX = x;
        originY = y;
        moveRange = Sprite.isActorType(type) ? 2 : 0;
        if (type == 20) {
            sceneName = "中级别场景B";
        } else if (type == 54) {
            sceneName = "高级别场景D";
        } else {
            sceneName = "主场景";
        }
        quest = null;
        talkState = 0;
        lastActionTime = 0L;
        stepCount = 0;
        talked = false;
        emotion = -1;
        direction = 5;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Whether a 16 px body at pixel (px, py), possibly between two cells, covers cell (col, row).
     */
    static boolean covers(int px, int py, int col, int row) {
        return col >= px / MainGame.TILE_SIZE && col <= (px + MainGame.TILE_SIZE - 1) / MainGame.TILE_SIZE && row >= py / MainGame.TILE_SIZE && row <= (py + MainGame.TILE_SIZE - 1) / MainGame.TILE_SIZE;
    }

    /**
     * Whether any NPC of the current scene other than except covers cell (col, row); returns it.
     */
    static NpcEntry findAt(MainGame game, int col, int row, NpcEntry except) {
        for (NpcEntry npc = (NpcEntry) game.npcList.first(); npc != null; npc = (NpcEntry) npc.next()) {
            if (npc != except && npc.sceneName.equals(game.mapName) && covers(npc.x, npc.y, col, row)) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Whether the map edge or a blocking tile stops walking into cell (col, row).
     */
    static boolean isWall(int col, int row) {
        return col < 0 || row < 0 || col >= MainGame.mapCols || row >= MainGame.mapRows || MapTiles.isBlocked(MainGame.secondMapData[row][col]);
    }

    /**
     * A standing actor on the current scene picks a direction every 2 s and steps that way when
     * the cell is free and within moveRange of its origin. A walking NPC moves 4 px per update,
     * starting in the update that chose the step, until the tile is reached.
     */
    public void update() {
        if (direction >= 4) {
            if (talked) {
                if (game.popup != null) {
                    return;
                }
                talked = false;
            }

            if (!Sprite.isActorType(type) || !sceneName.equals(game.mapName)) {
                return;
            }

            long now = System.currentTimeMillis();
            if (now - lastActionTime < 2000L) {
                return;
            }
            lastActionTime = now;
            int dir = ResourceLoader.random(0, 3);
            direction = dir + 4;
            int col = x / MainGame.TILE_SIZE + DX[dir];
            int row = y / MainGame.TILE_SIZE + DY[dir];
            if (Math.abs(col * 16 - originX) > moveRange * 16 || Math.abs(row * 16 - originY) > moveRange * 16) {
                return;
            }
            if (isWall(col, row) || findAt(game, col, row, this) != null || covers(game.player.x, game.player.y, col, row)) {
                return;
            }
            direction = dir;
            stepCount = 4;
        }

        x += DX[direction] * 4;
        y += DY[direction] * 4;
        if (--stepCount <= 0) {
            direction += 4;
        }
    }

    /**
     * Drawn only on its own scene: the 16 x 24 frame of its direction standing on its tile, and
     * the emotion icon above it.
     */
    public void paint(Graphics g) {
        if (!sceneName.equals(game.mapName)) {
            return;
        }
        paintFigure(g, "/game/npc/" + type + ".bin", x, y, (direction & 3) * 16, 0, emotion);
    }

    /**
     * Draws the 16 x 24 frame at (srcX, srcY) of the image standing on the tile at map position
     * (x, y), and emotion icon 0..4 above it (-1 for none).
     */
    static void paintFigure(Graphics g, String image, int x, int y, int srcX, int srcY, int emotion) {
        int drawX = x - MainGame.cameraX;
        int drawY = y - 8 - MainGame.cameraY;
        GfxUtil.drawImageClipped(g, ResourceLoader.getImage(image), drawX, drawY, 16, 24, srcX, srcY);
        if (emotion >= 0) {
            GfxUtil.drawImageClipped(g, ResourceLoader.getImage("/game/emotion.bin"), drawX, drawY - 16, 16, 16, emotion * 16, 0);
        }
    }
}
