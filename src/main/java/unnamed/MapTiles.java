package unnamed;

/**
 * Which tile indices of the loaded tileset block walking. Every tileset is one row of tiles, and
 * in each of them tiles 1, 2 and 3 block. The Player and the NPCs ask isBlocked for the
 * secondMapData entry of the cell they want to enter.
 */
public class MapTiles {
    /**
     * blocking[i] is true when tile i stops walking; null while no tileset is loaded.
     */
    private static boolean[] blocking;
    /** The blocking tiles that every tileset shares. */
    private static final boolean[] TILESET_BLOCKING = {false, true, true, true};

    public static void loadForMap1() {
        blocking = TILESET_BLOCKING;
    }

    public static void loadForMap2Part1() {
        blocking = TILESET_BLOCKING;
    }

    public static void loadForMap2() {
        blocking = TILESET_BLOCKING;
    }

    public static void loadForMap3() {
        blocking = TILESET_BLOCKING;
    }

    public static void release() {
        blocking = null;
    }

    /**
     * Negative (empty) cells and indices outside the set never block.
     */
    public static boolean isBlocked(int tileIndex) {
        return blocking != null && tileIndex >= 0 && tileIndex < blocking.length && blocking[tileIndex];
    }
}
