package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;

import game.core.GameDriver;
import game.core.SaveFile;
import game.core.Sprite;

/**
 * A save written from the game menu and loaded from the main menu's entry 0 after another game.
 */
public class SaveLoadTest {
    @BeforeClass
    public static void musicOff() throws Exception {
        Play.quietMainMenu();
    }

    /**
     * The public fields of a hero or an NPC with its direction, its quest when it has one.
     */
    private static String fields(Sprite sprite, int direction, Quest quest) throws Exception {
        StringBuffer s = new StringBuffer("\n" + direction + (quest == null ? "" : quest.type + quest.name));
        Field[] all = sprite.getClass().getFields();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getType() != MainGame.class && all[i].getType() != Quest.class) {
                s.append(" " + all[i].getName() + "=" + all[i].get(sprite));
            }
        }
        return s.toString();
    }

    /**
     * Every field the save keeps.
     */
    private static String fields(MainGame game) throws Exception {
        StringBuffer s = new StringBuffer(MainGame.mapId + game.mapName + MainGame.stealthActive + game.music.enabled + DialogBox.introTalkDone
                + DialogBox.elderTalkDone + DialogBox.goldRewardDone + DialogBox.friendTalkDone + game.spawnTimer + game.bearDialogShown + game.tigerDialogShown
                + game.bearDefeated + game.mapIntroPending + game.visitedMaps + Monster.capacity + Monster.count);
        for (int i = 0; i < game.questList.size(); i++) {
            Quest q = (Quest) game.questList.elementAt(i);
            s.append("\n" + q.type + q.name + q.description);
        }
        for (int i = 0; i < game.itemList.size(); i++) {
            SkillSlot item = (SkillSlot) game.itemList.elementAt(i);
            s.append("\nitem " + item.getId() + "x" + item.getCount());
        }
        for (int i = 0; i < game.equipmentList.size(); i++) {
            s.append("\nequipment " + ((ItemSlot) game.equipmentList.elementAt(i)).getId());
        }
        s.append(fields(game.player, game.player.getDirection(), null));
        for (NpcEntry n = (NpcEntry) game.npcList.first(); n != null; n = (NpcEntry) n.next()) {
            s.append(fields(n, n.getDirection(), n.quest));
        }
        return s.toString();
    }

    @Test
    public void aSavedGameComesBackFromTheMainMenuWithEveryField() throws Exception {
        MainGame game = Play.newGame();
        Play.closeDialog(game);
        // A game under way on map 2, one tile below the landing cell, facing down.
        game.player.x = 46 * 16;
        Play.walk(game, "R");
        GameDriver.frame(game);
        Play.walk(game, "D");
        // Distinct stats, gold, kill counters and story stage.
        Field[] all = Player.class.getDeclaredFields();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getType() == int.class && Modifier.isPublic(all[i].getModifiers()) && !all[i].getName().equals("emotion")) {
                all[i].setInt(game.player, 100 + i);
            }
        }
        game.player.tokenFound = true;
        game.player.frame = 2;
        game.player.walkTime = 1234L;
        DialogBox.elderTalkDone = true;
        DialogBox.friendTalkDone = true;
        game.bearDialogShown = true;
        game.bearDefeated = true;
        game.spawnTimer = 6543L;
        game.music.setEnabled(false);
        game.itemList.addElement(new SkillSlot((byte) 2, 5));
        game.itemList.addElement(new SkillSlot((byte) 7, 1));
        game.equipmentList.addElement(new ItemSlot((byte) 10));
        game.equipmentList.addElement(new ItemSlot((byte) 14));
        game.questList.addElement(new Quest("主线任务", "寻找信物3"));
        game.questList.addElement(new Quest("支线任务", "猎人"));
        game.findNpc((byte) 16).quest = new Quest("主线任务", "寻找信物4");
        game.findNpc((byte) 5).quest = null;
        NpcEntry villager = game.findNpc((byte) 12);
        villager.talkState = 3;
        villager.lastActionTime = 777L;
        villager.setDirection(6);
        game.findNpc((byte) 17).setDirection(4);
        Monster.capacity = 31;
        Play.key(game, Play.SOFT_LEFT);
        Play.key(game, Play.UP);
        Play.key(game, Play.FIRE);
        // A store too full to take the save shows the failure, not the success.
        SaveFile store = game.saveFile;
        game.saveFile = new SaveFile("pupaClan") {
            public void commit() throws RecordStoreException {
                throw new RecordStoreFullException();
            }
        };
        Play.key(game, Play.FIRE);
        assertEquals("存档失败", Play.message(game));
        game.saveFile = store;
        String saved = fields(game);
        Play.key(game, Play.FIRE);
        assertEquals("存档成功", Play.message(game));
        // Another game, then back to the title: entry 0 is offered and loads the save.
        game = Play.newGame();
        Play.closeDialog(game);
        game.music.enabled = true;
        game = Play.mainMenu();
        assertEquals(1, game.inventoryCursor);
        Play.key(game, Play.LEFT);
        assertEquals(0, game.inventoryCursor);
        Play.key(game, Play.FIRE);
        assertEquals(10, game.state);
        assertEquals(saved, fields(game));
        // The loaded game goes on: back through the exit to map 1, whose NPCs are not spawned again.
        Play.walk(game, "UL");
        GameDriver.frame(game);
        assertEquals("主场景", game.mapName);
        assertEquals(46 * 16, game.player.x);
        assertEquals(12, NpcEntry.count);
    }
}
