package game.core;

/**
 * The live entries of a fixed sprite pool, in the order they were taken.
 */
public class EntityList {
    private Sprite[] pool;
    private Sprite head;

    public EntityList(Sprite[] pool) {
        this.pool = pool;
    }

    /**
     * Takes a free sprite of the pool into the list, or null when the pool is full.
     */
    public Sprite obtain() {
        for (int i = 0; i < pool.length; i++) {
            Sprite s = pool[i];
            if (!s.live) {
                s.live = true;
                s.nextLive = null;
                if (head == null) {
                    head = s;
                } else {
                    Sprite last = head;
                    while (last.nextLive != null) {
                        last = last.nextLive;
                    }
                    last.nextLive = s;
                }
                return s;
            }
        }
        return null;
    }

    public void release(Sprite s) {
        if (head == s) {
            head = s.nextLive;
        } else {
            for (Sprite p = head; p != null; p = p.nextLive) {
                if (p.nextLive == s) {
                    p.nextLive = s.nextLive;
                    break;
                }
            }
        }
        s.live = false;
    }

    public Sprite first() {
        return head;
    }
}
