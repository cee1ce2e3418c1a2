package game.core;

/**
 * Measures the time since the last reset.
 */
public class ElapsedTimer {
    private long start = System.currentTimeMillis();

    public void reset() {
        start = System.currentTimeMillis();
    }

    /**
     * True once ms milliseconds have passed since the last reset. It stays true until the next
     * reset.
     */
    public boolean isElapsed(long ms) {
        return System.currentTimeMillis() - start >= ms;
    }
}
