/*
 * With billing paid, fire and then soft left on the main menu activate the game and return it to
 * state 4. A further fire starts a new game (state 9), and one update loads map 1 and reaches the
 * map (state 10).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import billing.SmsBilling;
import game.core.GameDriver;

public class PaidActivationTest {
    @Test
    public void paidActivationReturnsToTheMenuAndNewGameLoadsMapOne() throws Exception {
        MainGame game = Play.mainMenu();
        SmsBilling.paid = true;
        Play.key(game, Play.FIRE);
        Play.key(game, Play.SOFT_LEFT);
        assertEquals(4, game.state);
        assertTrue(game.menuScreen.isActivated());
        game.handleKey();
        GameDriver.keyDown(game, Play.FIRE);
        game.handleKey();
        assertEquals(9, game.state);
        game.update();
        assertEquals("\u4e3b\u573a\u666f", game.mapName);
        assertEquals(10, game.state);
    }
}
