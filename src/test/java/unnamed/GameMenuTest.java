package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game menu of the left soft key, in a JVM of its own: it saves, and it ends with quit.
 */
public class GameMenuTest {
    @BeforeClass
    public static void musicOff() throws Exception {
        Play.quietMainMenu();
    }

    @Test
    public void menuUsesItemsShowsQuestsAndRunsTheSystemEntries() throws Exception {
        MainGame game = Play.newGame();
        Play.closeDialog(game);
        // The hero stays while the menu is open.
        Play.keys(game, "SR");
        assertTrue(game.gameMenuOpen);
        assertEquals(5 * 16, game.player.x);
        Play.keys(game, "DDF");
        assertEquals(2, game.menuIndex);
        assertFalse(game.itemSubMode);
        game.itemList.addElement(new SkillSlot((byte) 0, 2));
        game.itemList.addElement(new SkillSlot((byte) 3, 1));
        game.itemList.addElement(new SkillSlot((byte) 6, 1));
        game.player.hp = 10;
        game.player.energy = 5;
        // 取消 uses nothing; 确定 restores and counts down.
        Play.keys(game, "FFRF");
        assertFalse(game.useItemMode);
        assertEquals(10, game.player.hp);
        Play.keys(game, "FF");
        assertEquals("服用成功", Play.message(game));
        assertEquals(60, game.player.hp);
        assertEquals(1, ((SkillSlot) game.itemList.elementAt(0)).getCount());
        // The last 清泉水 restores energy up to the maximum and leaves the list.
        Play.keys(game, "D55");
        assertEquals("服用成功", Play.message(game));
        assertEquals(game.player.maxEnergy, game.player.energy);
        assertEquals(2, game.itemList.size());
        assertEquals(0, game.menuSubIndex);
        Play.keys(game, "DF");
        assertEquals("不能使用", Play.message(game));
        assertEquals(2, game.itemList.size());
        game.questList.addElement(new Quest("支线任务", "寻找蜜蜂"));
        Play.keys(game, "sDFF");
        assertTrue(game.questDetailOpen);
        Play.keys(game, "s");
        assertFalse(game.questDetailOpen);
        // System: load without a save, save, then load comes back to the saved cell.
        Play.keys(game, "sDFDF");
        assertEquals(4, game.menuIndex);
        assertEquals("没有存档", Play.message(game));
        Play.keys(game, "UF");
        assertEquals("存档成功", Play.message(game));
        Play.keys(game, "ss");
        Play.walk(game, "R");
        game.player.hp = 1;
        Play.keys(game, "SFDF");
        assertEquals(10, game.state);
        assertFalse(game.gameMenuOpen);
        assertEquals(5 * 16, game.player.x);
        assertEquals(60, game.player.hp);
        // Music on and off again (the class runs with it off), then back to the title.
        Play.keys(game, "SFDDFL");
        assertTrue(game.musicToggleOpen);
        assertTrue(game.music.enabled);
        Play.keys(game, "R");
        assertFalse(game.music.enabled);
        Play.keys(game, "sDF");
        assertEquals(4, game.state);
        game = Play.newGame();
        Play.closeDialog(game);
        Play.keys(game, "SUFUF");
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof pupaClan_midlet);
    }
}
