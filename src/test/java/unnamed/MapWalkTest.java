/*
 * A new game is started on map 1 and the hero is walked over the chain of maps, with music off for
 * the whole class. Positions are in pixels, 16 to a tile. Play.walk gives each step one press and
 * three frames, and teleport followed by a frame moves the hero to a map the way an exit does. The
 * tests check the camera, the map name, NpcEntry.count and a pixel painted by atMomsCell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import billing.SmsBilling;
import game.core.GameDriver;
import game.core.ResourceLoader;

/**
 * A new game on map 1 and the hero's walk over the chain of maps (48 x 24 tiles, exits on row 12).
 */
public class MapWalkTest {
    @BeforeClass
    public static void musicOff() throws Exception {
        Play.quietMainMenu();
    }

    /**
     * The colour the next frame paints in the middle of cell (7, 12), where mom stands on map 1.
     */
    private static int atMomsCell(MainGame game) {
        // The cell's centre column and a point 4 px below its top, moved by the camera; with the
        // camera at 0 the point is (120, 196).
        Image screen = Image.createImage(176, 208);
        game.renderFrame(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 7 * 16 + 8 - MainGame.cameraX, 12 * 16 + 4 - MainGame.cameraY, 1, 1);
        return rgb[0];
    }

    @Test
    public void newGameSlidesMapOneUpAndMomsFirstDialogTurnsPagesAndCloses() throws Exception {
        MainGame game = Play.mainMenu();
        SmsBilling.paid = true;
        game.inventoryCursor = 1;
        GameDriver.keyDown(game, Play.FIRE);
        game.handleKey();
        // A menu dialog may show first; soft left and fire again get past it.
        if (game.state == MainGame.STATE_MENU_DIALOG) {
            Play.key(game, Play.SOFT_LEFT);
            GameDriver.keyDown(game, Play.FIRE);
            game.handleKey();
        }
        assertEquals(9, game.state);
        GameDriver.frame(game);
        assertEquals("主场景", game.mapName);
        // One frame loads map 1 and starts its slide, with a band of 40 and an offset still below
        // 200.
        assertTrue(game.cameraFade && game.fadeOffset < 200 && game.fadeBand == 40);
        // Keys are ignored while the map slides up.
        Play.key(game, Play.RIGHT);
        assertEquals(5 * 16, game.player.x);
        // At most 200 frames; the slide takes more than 60 before the dialog of NPC 15 opens.
        int frames = 0;
        while (game.popup == null && frames++ < 200) {
            GameDriver.frame(game);
        }
        assertTrue(frames > 60);
        assertFalse(game.cameraFade);
        assertEquals(15, game.popup.key);
        assertEquals(1, game.popup.id);
        Play.key(game, '5');
        assertEquals(1, game.popup.pageIndex);
        Play.closeDialog(game);
        assertTrue(DialogBox.introTalkDone);
        GameDriver.frames(game, 3);
        assertNull(game.popup);
    }

    @Test
    public void arrowsAndDigitsWalkATileAtATimeAndTheCameraFollows() throws Exception {
        MainGame game = Play.newGame();
        Play.closeDialog(game);
        assertEquals(0, MainGame.cameraX);
        Play.key(game, Play.RIGHT);
        // One press starts the move, and three frames finish the tile.
        assertTrue(game.player.moving);
        GameDriver.frames(game, 3);
        assertFalse(game.player.moving);
        assertEquals(6 * 16, game.player.x);
        // The camera centres the hero on the 176 px screen: 96 + 8 - 88 = 16, and vertically 208 +
        // 8 - 104 = 112.
        assertEquals(6 * 16 + 8 - 88, MainGame.cameraX);
        Play.walk(game, "D");
        assertEquals(13 * 16 + 8 - 104, MainGame.cameraY);
        // Digits 4, 2 and 6 walk left, up and right: from (6, 13) the steps lead to (5, 10), and
        // at x 80 the camera is back at 0.
        Play.walk(game, "4226UL");
        assertEquals(5 * 16, game.player.x);
        assertEquals(10 * 16, game.player.y);
        assertEquals(6, game.player.getDirection());
        assertEquals(0, MainGame.cameraX);
    }

    @Test
    public void blockingTilesNpcsAndTheMapEdgeStopHim() throws Exception {
        MainGame game = Play.newGame();
        Play.closeDialog(game);
        // Mom on (7, 12): he turns to her and stays.
        Play.walk(game, "RR");
        // The first step reaches column 6; the second is blocked, and the hero only turns
        // (direction 7).
        assertEquals(6 * 16, game.player.x);
        assertEquals(7, game.player.getDirection());
        // The blocking border: (0, 12) on map 1, then row 0.
        game.player.x = 16;
        Play.walk(game, "L");
        assertEquals(16, game.player.x);
        game.player.y = 16;
        Play.walk(game, "2");
        assertEquals(16, game.player.y);
        // Map 2's exit cell (0, 12) is floor; beyond it is the map edge.
        game.player.teleport(0, 12, (byte) 102);
        GameDriver.frame(game);
        Play.walk(game, "4");
        assertEquals(0, game.player.x);
        assertEquals(2, MainGame.mapId);
    }

    @Test
    public void exitsLeadAlongTheChainAndBackAndEachMapSpawnsItsNpcsOnce() throws Exception {
        MainGame game = Play.newGame();
        Play.closeDialog(game);
        int[] mom = new int[1];
        // The first pixel of the NPC's image is the colour that atMomsCell should read where it
        // stands.
        ResourceLoader.getImage("/game/npc/15.bin").getRGB(mom, 0, 1, 0, 0, 1, 1);
        assertEquals(mom[0], atMomsCell(game));
        assertEquals(12, NpcEntry.count);
        game.player.x = 46 * 16;
        // From column 46 a step right reaches the exit, and the hero arrives on the next map at
        // (1, 12).
        Play.walk(game, "R");
        GameDriver.frame(game);
        assertEquals("低级别场景A", game.mapName);
        assertEquals(16, game.player.x);
        assertEquals(12 * 16, game.player.y);
        // Map 1's NPCs are neither drawn nor met here.
        game.player.x = 5 * 16;
        Play.walk(game, "R");
        assertNotEquals(mom[0], atMomsCell(game));
        // Nothing is met here, so '5' opens no dialog, and the cell of map 1's NPC does not block.
        Play.key(game, '5');
        assertNull(game.popup);
        Play.walk(game, "R");
        assertEquals(7 * 16, game.player.x);
        game.player.x = 16;
        Play.walk(game, "L");
        GameDriver.frame(game);
        assertEquals("主场景", game.mapName);
        assertEquals(46 * 16, game.player.x);
        // Coming back does not spawn map 1's NPCs a second time.
        assertEquals(12, NpcEntry.count);
        // Map 6 holds NPC 20: there and back twice, it is spawned once and met there.
        game.player.teleport(46, 12, (byte) 105);
        GameDriver.frame(game);
        // The steps go right, left, then right between the maps at 105 and the next one; the count
        // rises by one only.
        for (int i = 0; i < 3; i++) {
            Play.walk(game, i == 1 ? "L" : "R");
            GameDriver.frame(game);
            assertEquals(i == 1 ? 46 * 16 : 16, game.player.x);
        }
        assertEquals("中级别场景B", game.mapName);
        assertEquals(13, NpcEntry.count);
        assertEquals(31, TalkTest.talk(game, 20, '5'));
    }
}
