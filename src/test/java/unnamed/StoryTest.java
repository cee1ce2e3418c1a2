/*
 * Plays the main story through small helpers. talk and close read a dialog and close the quest
 * page. next runs up to 300 frames until a dialog opens, and arrive also checks where the Stage
 * stopped. momShop counts the equipment shop's entries. The main test takes each token in turn,
 * asserting text ids, story stage, the last quest and shop size. The other tests set state
 * directly on game and player to reach the ending, replayed cutscenes and NPCs or cells whose part
 * is done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.core.GameDriver;

/**
 * The main story in play: the elder sends the hero for four tokens (寻找信物1..4). Dalong leads
 * him to the first; to the second through the bear's cutscene and battle on 中级别场景F; to the
 * third past the big wolf; the fourth is the tiger's on 高级别场景D. With each token mom's shop
 * grows, and the fourth brings the ending. A replayed cutscene must not freeze the hero.
 */
public class StoryTest {
    /** Talks to the NPC, pages through the dialog and closes the quest page it may open. */
    private static int talk(MainGame game, int type) {
        int id = Play.talkTo(game, type).id;
        return close(game, id);
    }

    /**
     * If the dialog opened the game menu it must be on index 3, the quest page, which the right
     * soft key closes; the id passed in is returned unchanged so callers can assert on it.
     */
    private static int close(MainGame game, int id) {
        Play.closeDialog(game);
        if (game.gameMenuOpen) {
            assertEquals(3, game.menuIndex);
            Play.key(game, Play.SOFT_RIGHT);
        }
        return id;
    }

    /** Runs frames until a dialog opens (a Stage arriving, a cutscene ending) and closes it. */
    private static int next(MainGame game) {
        // The 300-frame bound stops a dialog that never opens from hanging the test; the assert
        // below fails instead.
        for (int i = 0; i < 300 && game.popup == null; i++) {
            GameDriver.frame(game);
        }
        assertNotNull(game.popup);
        return close(game, game.popup.id);
    }

    /** Like next, for a dialog the Stage opens on reaching its target (x, y). */
    private static int arrive(MainGame game, int x, int y) {
        for (int i = 0; i < 300 && game.popup == null; i++) {
            GameDriver.frame(game);
        }
        assertEquals(x, game.stage.x);
        assertEquals(y, game.stage.y);
        return next(game);
    }

    private static String quest(MainGame game) {
        return ((Quest) game.questList.lastElement()).name;
    }

    private static int momShop(MainGame game) {
        Play.goTo(game, 1, 7, 13);
        assertEquals(4, talk(game, 15));
        int size = game.listItems.size();
        Play.key(game, Play.SOFT_RIGHT);
        return size;
    }

    /** A step right: true when the hero walked a tile. */
    private static boolean walks(MainGame game) {
        int x = game.player.x;
        Play.key(game, Play.RIGHT);
        GameDriver.frames(game, 3);
        // A tile is 16 pixels, so a blocked or frozen hero leaves x unchanged and this returns
        // false.
        return game.player.x == x + 16;
    }

    @Test
    public void storyRunsFromTheElderToTheLastToken() throws Exception {
        MainGame game = Play.freshGame();
        Play.closeDialog(game);
        // The elder gives text 7 and the first token quest, then 5 when asked again. NPC 18 gives
        // 12, the elder 6 and mom 3. Mom's gift message is waited out before her shop is counted
        // at 7 entries.
        assertEquals(7, talk(game, 16));
        assertEquals("寻找信物1", quest(game));
        assertEquals(5, talk(game, 16));
        assertEquals(12, talk(game, 18));
        assertEquals(6, talk(game, 16));
        assertEquals(3, talk(game, 15));
        GameDriver.waitMessage(game);
        assertEquals(7, momShop(game));

        // NPC 20 on map 6 gives text 31 and starts a Stage walk that stops at (256, 80) with text
        // 42; text 43 then ends it with the token found.
        Play.goTo(game, 6, 8, 9);
        assertEquals(31, talk(game, 20));
        assertEquals(42, arrive(game, 256, 80));
        assertEquals(43, next(game));
        assertNull(game.stage);
        assertTrue(game.player.tokenFound);
        Play.goTo(game, 1, 24, 6);
        // Handing over the token gives text 8 and stage 1 and replaces the quest, so the list
        // still holds one; the shop grows to 11.
        assertEquals(8, talk(game, 16));
        assertEquals(1, game.player.storyStage);
        assertEquals("寻找信物2", quest(game));
        assertEquals(1, game.questList.size());
        assertEquals(11, momShop(game));

        Play.goTo(game, 6, 8, 9);
        assertEquals(32, talk(game, 20));
        // The second walk stops at (176, 176) with a cutscene running. After text 45, 5 pages text
        // 46 until 47 shows, with the hero at tile (40, 18) of the new map and the cutscene gone.
        assertEquals(44, arrive(game, 176, 176));
        assertNotNull(game.cutscene);
        assertEquals(45, next(game));
        for (int i = 0; i < 300 && game.popup == null; i++) {
            GameDriver.frame(game);
        }
        for (int i = 0; i < 50 && game.popup.id == 46; i++) {
            Play.key(game, '5');
        }
        assertEquals(47, game.popup.id);
        assertEquals("中级别场景F", game.mapName);
        assertEquals(40 * 16, game.player.x);
        assertEquals(18 * 16, game.player.y);
        assertNull(game.cutscene);
        Play.closeDialog(game);
        MainGame.stealthActive = true;
        // Two steps right are free; the third opens text 48 and the bear battle, enemy type 52.
        assertTrue(walks(game) & walks(game));
        Play.key(game, Play.RIGHT);
        GameDriver.frames(game, 3);
        assertEquals(48, game.popup.id);
        Play.closeDialog(game);
        assertEquals(52, game.enemy.type);
        Play.winBattle(game);
        // Winning sets the bear defeated and the token found and opens the quest page; close
        // ignores the 0 passed.
        assertTrue(game.bearDefeated & game.player.tokenFound & game.gameMenuOpen);
        close(game, 0);
        Play.goTo(game, 1, 24, 6);
        assertEquals(9, talk(game, 16));
        assertEquals(2, game.player.storyStage);
        assertEquals("寻找信物3", quest(game));
        assertEquals(15, momShop(game));

        Play.goTo(game, 6, 8, 9);
        assertEquals(33, talk(game, 20));
        // The third walk stops at (448, 288) against enemy 53; after the win the Stage still runs
        // and opens texts 34 and 50 before the token.
        assertEquals(49, arrive(game, 448, 288));
        assertEquals(53, game.enemy.type);
        Play.winBattle(game);
        assertNotNull(game.stage);
        assertEquals(34, next(game));
        assertEquals(50, next(game));
        assertTrue(game.player.tokenFound);
        Play.goTo(game, 1, 24, 6);
        assertEquals(10, talk(game, 16));
        assertEquals(3, game.player.storyStage);
        assertEquals("寻找信物4", quest(game));
        assertEquals(19, momShop(game));

        Play.goTo(game, 17, 24, 9);
        // NPC 54 on map 17 gives text 35, then 51 opens the battle with enemy 54; the win gives 36
        // and the token while the fourth quest stays listed.
        assertEquals(35, talk(game, 54));
        assertEquals(51, next(game));
        assertEquals(54, game.enemy.type);
        Play.winBattle(game);
        assertEquals(36, next(game));
        assertTrue(game.player.tokenFound);
        assertEquals("寻找信物4", quest(game));
    }

    @Test
    public void elderTextElevenLeadsToTheSuccessScreenAndTheTitle() throws Exception {
        MainGame game = Play.freshGame();
        Play.closeDialog(game);
        talk(game, 16);
        talk(game, 18);
        // Only the fourth token quest is left, on the list and on the elder, so that stage 3 with
        // the token reaches the ending text 11.
        game.questList.removeAllElements();
        game.questList.addElement(new Quest("主线任务", "寻找信物4"));
        game.findNpc((byte) 16).quest = new Quest("主线任务", "寻找信物4");
        game.player.storyStage = 3;
        game.player.tokenFound = true;
        assertEquals(11, Play.talkTo(game, 16).id);
        // 5 pages text 11 until state 17 with text 52 shows; the quests are cleared, and closing
        // that dialog returns to state 4, the title menu.
        for (int i = 0; i < 50 && game.popup.id == 11; i++) {
            Play.key(game, '5');
        }
        assertEquals(17, game.state);
        assertEquals(52, game.popup.id);
        assertEquals(0, game.questList.size());
        assertNull(game.findNpc((byte) 16).quest);
        Play.closeDialog(game);
        assertEquals(4, game.state);
    }

    @Test
    public void replayedCutscenesLeaveTheHeroFree() throws Exception {
        MainGame game = Play.freshGame();
        Play.closeDialog(game);
        // After the bear, before the elder takes its token: story stage 1.
        game.player.storyStage = 1;
        game.bearDialogShown = true;
        game.bearDefeated = true;
        Play.goTo(game, 6, 8, 9);
        // With the bear already shown and beaten, NPC 20 still gives 32 and 44, but 40 frames
        // later no dialog, cutscene or Stage is left and the hero walks.
        assertEquals(32, talk(game, 20));
        assertEquals(44, next(game));
        GameDriver.frames(game, 40);
        assertNull(game.popup);
        assertNull(game.cutscene);
        assertNull(game.stage);
        assertTrue(walks(game));

        // After the tiger.
        game.player.storyStage = 3;
        game.tigerDialogShown = true;
        // With the tiger dialog already shown, text 35 leaves no cutscene, and the map state 10
        // stays.
        Play.goTo(game, 17, 24, 9);
        assertEquals(35, talk(game, 54));
        GameDriver.frames(game, 40);
        assertNull(game.popup);
        assertNull(game.cutscene);
        assertEquals(10, game.state);
        assertTrue(walks(game));
    }

    @Test
    public void dalongAfterTheStoryAndTheBearCellAfterTheBearStayQuiet() throws Exception {
        MainGame game = Play.freshGame();
        Play.closeDialog(game);
        game.player.storyStage = 3;
        Play.goTo(game, 6, 8, 9);
        // At stage 3 NPC 20 gives text 38 and starts no Stage.
        assertEquals(38, talk(game, 20));
        assertNull(game.stage);
        assertTrue(walks(game));

        // With the bear beaten, a step from tile (42, 18) of map 10 opens no dialog and keeps
        // state 10.
        game.bearDefeated = true;
        Play.goTo(game, 10, 42, 18);
        assertTrue(walks(game));
        assertNull(game.popup);
        assertEquals(10, game.state);
    }
}
