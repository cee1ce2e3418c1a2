package game.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas with its own loop thread. Each frame reads a key (handleKey), updates the
 * game (update) and repaints. Key events are turned into game codes: digits 0..9, up 10, down 11,
 * left 12, right 13, fire 14, left soft key 15, right soft key 16.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
    /** Milliseconds per frame. */
    public static final int FRAME_TIME = 50;
    protected KeyBuffer keyBuffer = new KeyBuffer();
    private volatile boolean running;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public abstract void handleKey();

    public abstract void update();

    public abstract void renderFrame(Graphics g);

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            try {
                handleKey();
                update();
                repaint();
                serviceRepaints();
            } catch (Exception e) {
                // One failing frame is printed and the loop goes on.
                e.printStackTrace();
            }
            long spent = System.currentTimeMillis() - begin;
            if (spent < FRAME_TIME) {
                ResourceLoader.sleep(FRAME_TIME - spent);
            }
        }
    }

    protected void paint(Graphics g) {
        renderFrame(g);
    }

    /**
     * Maps a device key code to a game code, or -1. Digits are tested before game actions, so 2,
     * 4, 6 and 8 stay digits.
     */
    public int toGameCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        // The soft keys have no MIDP constant; -6 and -7 are the usual codes.
        if (keyCode == -6) {
            return 15;
        }
        if (keyCode == -7) {
            return 16;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 10;
            case DOWN:
                return 11;
            case LEFT:
                return 12;
            case RIGHT:
                return 13;
            case FIRE:
                return 14;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int code = toGameCode(keyCode);
        if (code >= 0) {
            keyBuffer.add(code);
        }
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}
