package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scripted companion of the main story (dalong, drawn with NPC 20's art), held in
 * MainGame.stage. It appears at (x, y), walks speed px per update to the target, and opens its
 * first dialog there. Once triggered is set by a dialog it walks back to where it appeared and
 * opens its second dialog. Each dialog opens once, and only while no other dialog shows.
 */
public class Stage {
    /** First and second dialog keys of types 1, 2 and 3 (index 0 unused). */
    private static final byte[] FIRST_DIALOG = {0, -3, -5, -10};
    private static final byte[] SECOND_DIALOG = {0, -4, -7, -11};

    public MainGame game;
    public byte type;
    public int speed;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int originX;
    public int originY;
    /**
     * Set by the story dialogs (42, 45, 34) to send the companion back.
     */
    public boolean triggered;
    /**
     * Emotion icon 0..4 shown above the head, -1 for none.
     */
    public int emotion = -1;
    private boolean firstShown;
    private boolean secondShown;
    /**
     * Facing 0..3: up, down, left, right.
     */
    private int direction = 1;

    public Stage(MainGame game, byte type, byte speed, int targetX, int targetY, int x, int y) {
        this.game = game;
        this.type = type;
        this.speed = speed;
        this.targetX = targetX;
        this.targetY = targetY;
        this.x = x;
        this.y = y;
        originX = x;
        originY = y;
    }

    public void update() {
        int goalX = triggered ? originX : targetX;
        int goalY = triggered ? originY : targetY;
        if (x != goalX | y != goalY) {
            int dx = Math.max(-speed, Math.min(speed, goalX - x));
            int dy = Math.max(-speed, Math.min(speed, goalY - y));
            x += dx;
            y += dy;
            if (dx != 0) {
                direction = dx < 0 ? 2 : 3;
            } else {
                direction = dy < 0 ? 0 : 1;
            }
            return;
        }

        if (game.popup != null) {
            return;
        }
        if (!triggered & !firstShown) {
            firstShown = true;
            openDialog(FIRST_DIALOG[type]);
        } else if (triggered & !secondShown) {
            secondShown = true;
            openDialog(SECOND_DIALOG[type]);
        }
    }

    private void openDialog(byte key) {
        game.popup = new DialogBox(game, key, 162, 40, MainGame.font);
        game.popup.start(0);
    }

    public void paint(Graphics g) {
        NpcEntry.paintFigure(g, "/game/npc/20.bin", x, y, direction * 16, 0, emotion);
    }
}
