/*
 * Tests the side quests of NPCs 5 to 8 by talking to them and checking the dialog text id. That id
 * moves from offer to in progress to reward to done as the story stage and the player's kill
 * counters change. Counters are set directly, raised by a won battle or raised through
 * Monster.countKill. The quest page's detail text is read by reflection from ScrollText. Taking a
 * quest opens the game menu on the quest page, which the helpers close with the right soft key so
 * the next talk can follow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import game.core.GameDriver;
import game.core.ScrollText;

/**
 * The side quests of NPCs 5, 6, 7 and 8 on the main map: offers gated by story stage, kill
 * counters, the done hint on the quest page and the rewards.
 */
public class SideQuestTest {
    /**
     * Returns the NPC's text id after reading the dialog to its end and closing the quest page an
     * offer opens, so talks can be chained.
     */
    private static int talk(MainGame game, int type) {
        int id = Play.talkTo(game, type).id;
        Play.closeDialog(game);
        if (game.gameMenuOpen) {
            Play.key(game, Play.SOFT_RIGHT);
        }
        return id;
    }

    /**
     * Matches on the quest name alone; the type is not compared.
     */
    private static boolean listed(MainGame game, String name) {
        for (int i = 0; i < game.questList.size(); i++) {
            if (((Quest) game.questList.elementAt(i)).name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The quest page's detail of the first quest, opened with keys, as one string. */
    private static String detail(MainGame game) throws Exception {
        // Left soft key, then fire twice, reaches the first quest's detail; the three right soft
        // keys after the read back out to the map, so this order must match the menus.
        Play.key(game, Play.SOFT_LEFT);
        Play.key(game, Play.FIRE);
        Play.key(game, Play.FIRE);
        // The field is looked up by the name lines, so renaming it in ScrollText breaks this
        // helper.
        Field lines = ScrollText.class.getDeclaredField("lines");
        lines.setAccessible(true);
        Vector text = (Vector) lines.get(game.textPanel);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < text.size(); i++) {
            all.append(text.elementAt(i));
        }
        Play.key(game, Play.SOFT_RIGHT);
        Play.key(game, Play.SOFT_RIGHT);
        Play.key(game, Play.SOFT_RIGHT);
        return all.toString();
    }

    @Test
    public void beeQuestIsOfferedCountedByBattleAndPaidOnce() throws Exception {
        MainGame game = Play.freshGame();
        Play.closeDialog(game);
        // The first talk to NPC 5 is the offer, text 16, which lists the bee quest and opens the
        // quest page at index 3.
        assertEquals(16, Play.talkTo(game, 5).id);
        Play.closeDialog(game);
        assertTrue(game.gameMenuOpen);
        assertEquals(3, game.menuIndex);
        assertTrue(listed(game, "寻找蜜蜂"));
        Play.key(game, Play.SOFT_RIGHT);

        // A bee on the main map, met by walking once the encounter time is up.
        MainGame.stealthActive = false;
        // Walk time equal to the spawn timer makes the next step meet a monster; with stealth off,
        // state 13 after three frames is the battle.
        game.player.walkTime = game.spawnTimer;
        Play.key(game, Play.LEFT);
        GameDriver.frames(game, 3);
        assertEquals(13, game.state);
        Play.winBattle(game);
        assertEquals(10, game.state);
        // The win raises the bee counter to 1, shown without the done hint, and NPC 5 answers text
        // 17 while the count is short.
        assertEquals(1, game.player.beeKills);
        String running = detail(game);
        assertTrue(running, running.contains("数量:1"));
        assertFalse(running.contains("恭喜任务完成"));
        assertEquals(17, talk(game, 5));

        // At 20 the detail carries the done hint; the reward, text 18, pays 200 exp once and
        // removes the quest, and later talks give text 15 with no more exp.
        game.player.beeKills = 20;
        assertTrue(detail(game).contains("数量:20提示:恭喜任务完成"));
        game.player.exp = 0;
        game.player.maxExp = 100000;
        assertEquals(18, talk(game, 5));
        assertEquals(200, game.player.exp);
        assertFalse(listed(game, "寻找蜜蜂"));
        assertEquals(15, talk(game, 5));
        assertEquals(200, game.player.exp);
    }

    @Test
    public void laterQuestsOpenFromTheirStoryStage() throws Exception {
        MainGame game = Play.freshGame();
        Play.closeDialog(game);
        // At stage 0 NPCs 6, 7 and 8 give 19, 23 and 27 and hand out nothing. Each offer opens at
        // its own stage: NPC 6 at 1, NPC 7 at 2 and NPC 8 at 3.
        assertEquals(19, talk(game, 6));
        assertEquals(23, talk(game, 7));
        assertEquals(27, talk(game, 8));
        assertEquals(0, game.questList.size());
        game.player.storyStage = 1;
        assertEquals(20, talk(game, 6));
        assertEquals(23, talk(game, 7));
        game.player.storyStage = 2;
        assertEquals(24, talk(game, 7));
        assertEquals(27, talk(game, 8));
        game.player.storyStage = 3;
        assertEquals(28, talk(game, 8));
        assertTrue(listed(game, "毒蜘蛛") & listed(game, "食人花") & listed(game, "猎人"));
        assertEquals(21, talk(game, 6));

        // Equipment 16 already bought: the reward adds no second one.
        game.equipmentList.addElement(new ItemSlot((byte) 16));
        game.player.spiderKills = 30;
        // 30 spider kills give the reward text 22, yet the list keeps one piece.
        assertEquals(22, talk(game, 6));
        assertEquals(1, game.equipmentList.size());
    }

    @Test
    public void fullCountersPayEachRewardOnce() throws Exception {
        MainGame game = Play.freshGame();
        Play.closeDialog(game);
        game.player.storyStage = 3;
        talk(game, 6);
        talk(game, 7);
        talk(game, 8);
        game.player.exp = 0;
        game.player.maxExp = 100000;
        game.player.gold = 0;

        // 29 kills are one short, text 21; 30 pay 800 exp and equipment 16, and the next talk
        // gives 19 with nothing paid again.
        game.player.spiderKills = 29;
        assertEquals(21, talk(game, 6));
        game.player.spiderKills = 30;
        assertEquals(22, talk(game, 6));
        assertEquals(800, game.player.exp);
        assertTrue(game.hasEquipment((byte) 16));
        assertEquals(19, talk(game, 6));
        assertEquals(800, game.player.exp);
        assertEquals(1, game.equipmentList.size());

        // 30 flower kills pay 3000 gold, and the next talk is text 23 with no second payment.
        game.player.flowerKills = 30;
        assertEquals(26, talk(game, 7));
        assertEquals(3000, game.player.gold);
        assertEquals(23, talk(game, 7));

        // The hunter needs 10 on each of five counters; 9 blood-wolf kills keep text 29, and 10
        // pay 10000 exp on top of 800 for 10800 and 5000 gold on top of 3000 for 8000.
        game.player.overlordFlowerKills = game.player.cobraKingKills = game.player.pangolinKingKills = 10;
        game.player.treeDemonKills = 10;
        game.player.bloodWolfKills = 9;
        assertEquals(29, talk(game, 8));
        game.player.bloodWolfKills = 10;
        assertEquals(30, talk(game, 8));
        assertEquals(10800, game.player.exp);
        assertEquals(8000, game.player.gold);
        assertEquals(27, talk(game, 8));
        assertEquals(0, game.questList.size());
    }

    @Test
    public void killsCountForEachTakenQuestUpToItsCap() throws Exception {
        MainGame game = Play.freshGame();
        Play.closeDialog(game);
        // The hunter's quest taken before the spider's must not swallow the spider kills.
        game.player.storyStage = 3;
        // The hunter's quest is held before the spider's, and both must still count.
        talk(game, 8);
        talk(game, 6);
        game.player.spiderKills = 29;
        game.player.overlordFlowerKills = 9;
        // Type 35 raises the spider counter and stops at 30 on the second kill; type 30 leaves the
        // bee counter at 0, as no bee quest is held.
        Monster spider = new Monster(game, (byte) 35, 0, 0);
        spider.countKill();
        spider.countKill();
        assertEquals(30, game.player.spiderKills);
        new Monster(game, (byte) 30, 0, 0).countKill();
        assertEquals(0, game.player.beeKills);
        // Type 47 stops at the cap of 10; type 51 counts one blood-wolf kill and leaves the cobra
        // counter untouched.
        Monster overlord = new Monster(game, (byte) 47, 0, 0);
        overlord.countKill();
        overlord.countKill();
        assertEquals(10, game.player.overlordFlowerKills);
        new Monster(game, (byte) 51, 0, 0).countKill();
        assertEquals(1, game.player.bloodWolfKills);
        assertEquals(0, game.player.cobraKingKills);
    }
}
