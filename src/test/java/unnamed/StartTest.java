package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The MIDlet's start, in a JVM of its own so that the title animation is seen from its beginning.
 */
public class StartTest {
    @Test
    public void startsWithTheTitleAnimationAndOpensTheMenuOnNewGame() throws Exception {
        MainGame game = Play.game();
        assertEquals(3, game.state);
        game = Play.mainMenu();
        assertEquals(4, game.state);
        assertEquals(1, game.inventoryCursor);
        assertEquals("/sound/title.mid", game.music.currentPath);
    }
}
