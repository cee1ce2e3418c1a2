/*
 * The main menu (state 4) is driven with device keys, with inventoryCursor as its cursor over
 * entries 1 to 5. Each entry leads to its own state, and soft right brings the game back to 4.
 * toGameCode is checked on its own, with no menu needed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu, run from the MIDlet with key presses.
 */
public class MainMenuTest {
    @Test
    public void cursorWrapsOverTheEntriesWithoutASave() throws Exception {
        MainGame game = Play.mainMenu();
        // LEFT from entry 1 wraps to entry 5, and '6' moves right, wrapping from 5 back to 1.
        game.inventoryCursor = 1;
        Play.key(game, Play.LEFT);
        assertEquals(5, game.inventoryCursor);
        Play.key(game, '6');
        assertEquals(1, game.inventoryCursor);
        Play.key(game, Play.RIGHT);
        assertEquals(2, game.inventoryCursor);
    }

    @Test
    public void storyAndHelpScrollAndReturn() throws Exception {
        MainGame game = Play.mainMenu();
        // Entry 3 opens state 7, and entry 4 opens state 8, with '5' working as fire.
        game.inventoryCursor = 3;
        Play.key(game, Play.FIRE);
        assertEquals(7, game.state);
        Play.key(game, Play.DOWN);
        Play.key(game, Play.UP);
        Play.key(game, Play.SOFT_RIGHT);
        assertEquals(4, game.state);
        game.inventoryCursor = 4;
        Play.key(game, '5');
        assertEquals(8, game.state);
        Play.key(game, Play.SOFT_RIGHT);
        assertEquals(4, game.state);
    }

    @Test
    public void soundSettingFlipsTheMusic() throws Exception {
        MainGame game = Play.mainMenu();
        // Entry 2 opens the sound settings (state 6), where each FIRE flips music.enabled.
        game.inventoryCursor = 2;
        Play.key(game, Play.FIRE);
        assertEquals(6, game.state);
        Play.key(game, Play.FIRE);
        assertFalse(game.music.enabled);
        Play.key(game, Play.FIRE);
        assertTrue(game.music.enabled);
        Play.key(game, Play.SOFT_RIGHT);
        assertEquals(4, game.state);
    }

    @Test
    public void digitsArrowsAndSoftKeysMapToGameCodes() throws Exception {
        MainGame game = Play.game();
        // Digits map to their own value, the arrows to 10 to 13, fire to 14 and the soft keys to
        // 15 and 16; any other key gives -1.
        assertEquals(2, game.toGameCode('2'));
        assertEquals(0, game.toGameCode('0'));
        assertEquals(10, game.toGameCode(Play.UP));
        assertEquals(13, game.toGameCode(Play.RIGHT));
        assertEquals(14, game.toGameCode(Play.FIRE));
        assertEquals(15, game.toGameCode(Play.SOFT_LEFT));
        assertEquals(16, game.toGameCode(Play.SOFT_RIGHT));
        assertEquals(-1, game.toGameCode('#'));
    }
}
