package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import game.core.GameDriver;

/**
 * 5 or fire facing an NPC of map 1 opens its dialog; the texts follow DialogBox's flags.
 */
public class TalkTest {
    @BeforeClass
    public static void musicOff() throws Exception {
        Play.quietMainMenu();
    }

    /**
     * Puts the hero on the cell below the NPC, facing up, and presses the key; returns the text.
     */
    static int talk(MainGame game, int type, int keyCode) {
        NpcEntry npc = game.findNpc((byte) type);
        game.player.x = npc.x / 16 * 16;
        game.player.y = (npc.y / 16 + 1) * 16;
        game.player.setDirection(4);
        Play.key(game, keyCode);
        return game.popup.id;
    }

    /**
     * Reads the dialog to its end; the 5 that closes it must not open it again.
     */
    static void close(MainGame game) {
        Play.closeDialog(game);
        assertNull(game.popup);
        GameDriver.frame(game);
        assertNull(game.popup);
    }

    @Test
    public void eachNpcsTextFollowsTheStoryFlags() throws Exception {
        MainGame game = Play.newGame();
        Play.closeDialog(game);
        // Mom: walk up to her (she blocks the way), face her and talk.
        Play.walk(game, "R");
        Play.key(game, Play.RIGHT);
        Play.key(game, '5');
        assertEquals(2, game.popup.id);
        assertEquals(6, game.findNpc((byte) 15).getDirection());
        close(game);
        Play.key(game, Play.FIRE);
        assertEquals(2, game.popup.id);
        close(game);
        assertEquals(13, talk(game, 18, '5'));
        close(game);
        assertEquals(37, talk(game, 17, Play.FIRE));
        close(game);
        for (int type = 11; type <= 14; type++) {
            assertEquals(38, talk(game, type, '5'));
            close(game);
        }
        // The elder's first talk hands out the first token quest and shows the quest page.
        assertEquals(7, talk(game, 16, '5'));
        close(game);
        assertTrue(game.gameMenuOpen);
        assertEquals(3, game.menuIndex);
        Play.key(game, Play.SOFT_RIGHT);
        assertEquals(3, talk(game, 15, '5'));
        close(game);
        assertEquals(100, game.player.gold);
        assertEquals("获得100金币", Play.message(game));
        assertEquals(4, talk(game, 15, '5'));
        close(game);
        assertTrue(game.equipMode);
        Play.key(game, Play.SOFT_RIGHT);
        assertEquals(4, talk(game, 15, '5'));
        close(game);
        Play.key(game, Play.SOFT_RIGHT);
        assertEquals(100, game.player.gold);
        assertEquals(12, talk(game, 18, '5'));
        close(game);
        assertEquals(14, talk(game, 18, '5'));
        close(game);
        assertTrue(game.inventoryOpen);
    }

    @Test
    public void aVillagerTalkedToMidStepStillEndsOnATile() throws Exception {
        MainGame game = Play.newGame();
        Play.closeDialog(game);
        NpcEntry villager = game.findNpc((byte) 11);
        villager.x = villager.x / 16 * 16 + 4;
        villager.y = villager.y / 16 * 16;
        villager.setDirection(3);
        villager.stepCount = 3;
        game.player.x = (villager.x / 16 + 2) * 16;
        game.player.y = villager.y;
        game.player.setDirection(6);
        Play.key(game, '5');
        assertEquals(38, game.popup.id);
        close(game);
        GameDriver.frames(game, 4);
        assertEquals(0, villager.x % 16);
    }
}
