/*
 * Checks that fire on main-menu entry 5 ends the MIDlet, so the emulator no longer holds the
 * game's MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitEntryEndsTheMidlet() throws Exception {
        MainGame game = Play.mainMenu();
        game.inventoryCursor = 5;
        Play.key(game, Play.FIRE);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof pupaClan_midlet);
    }
}
