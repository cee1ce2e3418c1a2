/*
 * Starts a new game from the main menu into the activation dialog while billing is unpaid. The
 * left soft key's purchase attempt keeps the dialog up and unactivated and shows the failure text,
 * and the right soft key then ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * New game behind the activation, with the billing stand-in unpaid as it ships.
 */
public class PurchaseGateTest {
    @Test
    public void unpaidActivationStaysAndCancelQuits() throws Exception {
        MainGame game = Play.mainMenu();
        Play.key(game, Play.FIRE);
        assertEquals(MainGame.STATE_MENU_DIALOG, game.state);
        Play.key(game, Play.SOFT_LEFT);
        assertEquals(MainGame.STATE_MENU_DIALOG, game.state);
        assertFalse(game.menuScreen.isActivated());
        // Reflection reads the menu screen's field named text and then that object's lines vector,
        // so both field names must stay as they are.
        Vector lines = (Vector) Play.field(Play.field(game.menuScreen, "text"), "lines");
        assertTrue(String.join("", lines).contains("支付未成功"));
        Play.key(game, Play.SOFT_RIGHT);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof pupaClan_midlet);
    }
}
