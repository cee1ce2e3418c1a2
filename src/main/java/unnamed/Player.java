package unnamed;

import javax.microedition.lcdui.Graphics;

import game.core.GameCanvas;
import game.core.Sprite;

/**
 * The hero on the map, and the holder of his stats, gold, kill counters and story progress.
 * Each press of an arrow or 2/8/4/6 walks one 16 px tile over four updates of 4 px. Directions
 * are 0..3 while walking up, down, left or right and 4..7 while standing facing the same way.
 */
public class Player extends Sprite {
    public MainGame game;
    public int level;
    public int hp;
    public int maxHp;
    public int energy;
    public int maxEnergy;
    public int attack;
    public int defense;
    public int exp;
    public int maxExp;
    public int gold;
    /**
     * Kill counters of the side quests: bees, spiders and flowers, then the hunter's five prey
     * (monster types 47..51).
     */
    public int beeKills;
    public int spiderKills;
    public int flowerKills;
    public int overlordFlowerKills;
    public int cobraKingKills;
    public int pangolinKingKills;
    public int treeDemonKills;
    public int bloodWolfKills;
    /**
     * Main-story stage 0..3, raised by the elder as each token is delivered.
     */
    public int storyStage;
    /**
     * Set when the token of the current main quest is in hand; the elder delivers on it.
     */
    public boolean tokenFound;
    /**
     * Emotion icon 0..4 shown above the head, -1 for none.
     */
    public int emotion = -1;
    public boolean moving;
    /**
     * Set by MainGame while an NPC stands on the tile above, to pick the drawing order.
     */
    public boolean npcAbove;
    /**
     * Walk frame 0..2, the row of hero.bin.
     */
    public byte frame;
    /**
     * Milliseconds walked since the last encounter, one frame's time (GameCanvas.FRAME_TIME) a
     * step frame; a battle starts when it reaches MainGame.spawnTimer.
     */
    public long walkTime;
    private int direction = 5;
    /**
     * 4 px steps left in the current walk.
     */
    private int stepsLeft;

    /**
     * Level 1: hp 100, energy 30, attack 10, defence 5; 50 exp to the next level. A level-1 bee
     * (hp 20, defence 2) falls to three basic attacks.
     */
    public Player(MainGame game, byte type, int x, int y) {
        this.game = game;
        this.type = type;
        this.x = x;
        this.y = y;
        level = 1;
        hp = maxHp = 100;
        energy = maxEnergy = 30;
        attack = 10;
        defense = 5;
        maxExp = 50;
    }

    /**
     * Raises levels while exp covers maxExp; the rest of exp carries over. Each level adds
     * maxHp/20 + 10 hp, 10 energy, attack/15 + 2 attack, defense/15 + 1 defence, and
     * maxExp/10 + 20 to the exp needed.
     */
    public boolean checkLevelUp() {
        boolean gained = false;
        while (exp >= maxExp) {
            exp -= maxExp;
            level++;
            maxHp += maxHp / 20 + 10;
            maxEnergy += 10;
            attack += attack / 15 + 2;
            defense += defense / 15 + 1;
            maxExp += maxExp / 10 + 20;
            gained = true;
        }
        return gained;
    }

    public void restoreHp(int amount) {
        hp = Math.min(hp + amount, maxHp);
    }

    public void restoreEnergy(int amount) {
        energy = Math.min(energy + amount, maxEnergy);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }

    public int centerX() {
        return x + 8;
    }

    public int centerY() {
        return y + 8;
    }

    /**
     * Moves to cell (tileX, tileY) of map exitCode - 100 and lets state 9 load that map.
     */
    public void teleport(int tileX, int tileY, byte exitCode) {
        MainGame.mapId = exitCode - 100;
        x = tileX * MainGame.TILE_SIZE;
        y = tileY * MainGame.TILE_SIZE;
        MainGame.clearMapData();
        game.setState((byte) 9);
    }

    /**
     * While walking, steps 4 px and adds one frame's time to walkTime. Standing, a direction key
     * turns the hero and starts a walk unless the map edge, a blocking tile or an NPC of this
     * scene fills the next cell; 5 or fire talks to the NPC of this scene in front of him.
     */
    public void update() {
        if (moving && direction < 4) {
            step();
            return;
        }
        // A loaded save may carry moving with a standing direction.
        moving = false;

        int key = MainGame.currentKey;
        int dir = -1;
        if (key == 2 | key == 10) {
            dir = 0;
        } else if (key == 8 | key == 11) {
            dir = 1;
        } else if (key == 4 | key == 12) {
            dir = 2;
        } else if (key == 6 | key == 13) {
            dir = 3;
        } else if (key == 5 | key == 14) {
            talk();
            return;
        }
        if (dir < 0) {
            return;
        }

        direction = dir + 4;
        int col = x / MainGame.TILE_SIZE + NpcEntry.DX[dir];
        int row = y / MainGame.TILE_SIZE + NpcEntry.DY[dir];
        if (NpcEntry.isWall(col, row) || NpcEntry.findAt(game, col, row, null) != null) {
            return;
        }
        direction = dir;
        moving = true;
        stepsLeft = 4;
        step();
    }

    private void step() {
        walkTime += GameCanvas.FRAME_TIME;
        x += NpcEntry.DX[direction] * 4;
        y += NpcEntry.DY[direction] * 4;
        frame = (byte) ((frame + 1) % 3);
        game.updateCamera();
        if (--stepsLeft <= 0) {
            moving = false;
            direction += 4;
            frame = 0;
            arrive();
        }
    }

    /**
     * On a new cell: an exit (code 100 + m) leads to map m, landing beside the exit back (maps
     * are 48 x 24, exits on row 12); a negative code opens that dialog (-8, the bear's challenge,
     * only while bearDefeated is false); otherwise an encounter may start.
     */
    private void arrive() {
        int code = MainGame.mapCodes[y / MainGame.TILE_SIZE][x / MainGame.TILE_SIZE];
        if (code >= 100) {
            teleport(code - 100 > MainGame.mapId ? 1 : 46, 12, (byte) code);
        } else if (code < 0) {
            if (code != -8 | !game.bearDefeated) {
                game.popup = new DialogBox(game, (byte) code, 162, 40, MainGame.font);
                game.popup.start(0);
            }
        } else if (walkTime >= game.spawnTimer & !MainGame.stealthActive) {
            game.startBattle();
        }
    }

    private void talk() {
        int dir = direction & 3;
        NpcEntry npc = NpcEntry.findAt(game, x / MainGame.TILE_SIZE + NpcEntry.DX[dir], y / MainGame.TILE_SIZE + NpcEntry.DY[dir], null);
        if (npc == null) {
            return;
        }
        // Facing each other: up and down (0, 1) and left and right (2, 3) are pairs. A walking NPC
        // keeps its direction so that it finishes the step onto its tile.
        if (npc.getDirection() >= 4) {
            npc.setDirection((dir ^ 1) + 4);
        }
        npc.talked = true;
        game.popup = new DialogBox(game, npc.type, 162, 40, MainGame.font);
        game.popup.start(0);
    }

    /**
     * The 16 x 24 frame of hero.bin for the direction and walk frame, standing on the hero's
     * tile, with the emotion icon above it.
     */
    public void paint(Graphics g) {
        NpcEntry.paintFigure(g, "/game/hero.bin", x, y, (direction & 3) * 16, frame * 24, emotion);
    }
}
