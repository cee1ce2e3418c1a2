package game.core;

/**
 * A small queue of game key codes, filled by the canvas key events and read by the game loop.
 */
public class KeyBuffer {
    private int[] codes = new int[16];
    private int head;
    private int size;

    public synchronized void add(int code) {
        if (size < codes.length) {
            codes[(head + size) % codes.length] = code;
            size++;
        }
    }

    /**
     * The oldest code, or -1 when the queue is empty.
     */
    public synchronized int poll() {
        if (size == 0) {
            return -1;
        }
        int code = codes[head];
        head = (head + 1) % codes.length;
        size--;
        return code;
    }

    public synchronized void clear() {
        size = 0;
    }
}
