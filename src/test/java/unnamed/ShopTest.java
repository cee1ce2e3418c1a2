/*
 * Opens each shop by talking to an NPC with the needed DialogBox flags set, then drives purchases
 * with Play.keys strings, where s is the right soft key. Each test checks the result message, gold
 * and stock. The item shop buys at 20 gold each through a count prompt capped at 99 per stack. The
 * equipment shop charges per piece, refuses duplicates and grows with story stage. The overlay
 * purchases only apply once billing reports paid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import billing.SmsBilling;

/**
 * Nini's item shop (text 14), mom's equipment shop (text 4) and the right soft key's shop overlay.
 */
public class ShopTest {
    @BeforeClass
    public static void musicOff() throws Exception {
        Play.quietMainMenu();
    }

    /**
     * Sets the elder, friend and gold-reward flags so NPC 18 answers with text 14 and NPC 15 with
     * text 4; reading that dialog to its end is what leaves the shop open.
     */
    private static MainGame shop(int npc) throws Exception {
        MainGame game = Play.newGame();
        Play.closeDialog(game);
        DialogBox.elderTalkDone = true;
        DialogBox.friendTalkDone = true;
        DialogBox.goldRewardDone = true;
        assertEquals(npc == 18 ? 14 : 4, TalkTest.talk(game, npc, '5'));
        TalkTest.close(game);
        return game;
    }

    /**
     * Count of the stack at index 0 of the item list, the one each item-shop test buys into.
     */
    private static int count(MainGame game) {
        return ((SkillSlot) game.itemList.elementAt(0)).getCount();
    }

    @Test
    public void niniSellsItemsThroughTheCountPrompt() throws Exception {
        MainGame game = shop(18);
        assertTrue(game.inventoryOpen);
        assertEquals(10, game.listItems.size());
        Play.keys(game, "D2");
        assertEquals(0, game.inventoryCursor);
        // The prompt starts at 1: digits append, the right soft key deletes the last one.
        Play.keys(game, "F2");
        assertEquals(12, game.buyCount);
        // Two right soft keys take the prompt from 12 to 1 and then to 0; confirming 0 is refused
        // and buy mode stays on.
        Play.keys(game, "ssF");
        assertEquals("输入数为0", Play.message(game));
        assertTrue(game.buyMode);
        game.player.gold = 100;
        // From 0 the digit makes 3; 3 x 20 = 60 gold, so 100 leaves 40 and the stack holds 3.
        Play.keys(game, "3F");
        assertEquals("购买成功", Play.message(game));
        assertEquals(40, game.player.gold);
        assertEquals(3, count(game));
        // 5 confirms too; 13 x 20 is more than the 40 gold left.
        Play.keys(game, "53F");
        // The refused purchase changes neither gold nor count, and it ends buy mode.
        assertEquals("金币不足", Play.message(game));
        assertEquals(40, game.player.gold);
        assertEquals(3, count(game));
        assertFalse(game.buyMode);
    }

    @Test
    public void aStackHoldsAtMost99() throws Exception {
        MainGame game = shop(18);
        game.player.gold = 100000;
        game.itemList.addElement(new SkillSlot((byte) 0, 3));
        // The prompt starts at 1 and s clears it to 0; then 9 and 97, and the third digit leaves
        // the prompt at 99.
        Play.keys(game, "Fs977");
        assertEquals(99, game.buyCount);
        // Deleting a digit of 99 leaves 9, and 7 makes 97; 3 held plus 97 is 100, over the stack
        // limit, so nothing is charged or added.
        Play.keys(game, "s7F");
        assertEquals("超过最大携带数", Play.message(game));
        assertEquals(100000, game.player.gold);
        assertEquals(3, count(game));
        // 96 plus the 3 held is exactly 99, so it is accepted and charged 96 x 20.
        Play.keys(game, "Fs96F");
        assertEquals("购买成功", Play.message(game));
        assertEquals(99, count(game));
        assertEquals(100000 - 96 * 20, game.player.gold);
    }

    @Test
    public void momSellsEquipmentByStoryStageOnePieceEachForWeaponAndArmour() throws Exception {
        MainGame game = shop(15);
        assertTrue(game.equipMode);
        // Stage 0: 木棒, 草衣, 贝壳项链, 草鞋, then 蛛牙匕首, 蛛丝衣, 羽毛头饰 at every stage.
        assertEquals(7, game.listItems.size());
        // One gold short of the first entry's price of 200, as 20000 - 200 = 19800 confirms below.
        game.player.gold = 199;
        Play.keys(game, "F");
        assertEquals("金币不足", Play.message(game));
        game.player.gold = 20000;
        Play.keys(game, "F");
        assertEquals("购买成功", Play.message(game));
        // 5 buys the same entry again; the duplicate is refused without charging.
        Play.keys(game, "5");
        assertEquals("已有相同装备", Play.message(game));
        assertEquals(19800, game.player.gold);
        // 草衣, 贝壳项链 and 羽毛头饰 (ornaments are kept side by side), then 蛛牙匕首 replaces 木棒
        // and 蛛丝衣 replaces 草衣.
        int[] cursor = {1, 2, 6, 4, 5};
        // Each pass puts the cursor one above the wanted entry and presses down then fire, so
        // entries 1, 2, 6, 4 and 5 are bought at the prices subtracted below.
        for (int i = 0; i < cursor.length; i++) {
            game.inventoryCursor = (byte) (cursor[i] - 1);
            Play.keys(game, "DF");
            assertEquals("购买成功", Play.message(game));
        }
        // Six pieces were bought, but the weapon and armour replacements leave four.
        assertEquals(4, game.equipmentList.size());
        assertTrue(game.hasEquipment((byte) 16) && game.hasEquipment((byte) 17) && game.hasEquipment((byte) 6) && game.hasEquipment((byte) 18));
        assertEquals(19800 - 150 - 100 - 600 - 2500 - 2000, game.player.gold);
        Play.keys(game, "s");
        assertFalse(game.equipMode);
        // At story stage 3 the same shop lists 19 entries instead of 7.
        game.player.storyStage = 3;
        TalkTest.talk(game, 15, '5');
        TalkTest.close(game);
        assertEquals(19, game.listItems.size());
    }

    @Test
    public void shopOverlayOpensThePurchaseDialogAndOnlyAPaidOneBuys() throws Exception {
        MainGame game = Play.newGame();
        Play.closeDialog(game);
        SmsBilling.paid = false;
        MainGame.stealthActive = false;
        // Unpaid, each overlay entry opens the purchase dialog, and cancelling it returns to the
        // map with the shop list showing and result 2 or 3 kept.
        for (int entry = 0; entry < 2; entry++) {
            Play.keys(game, entry == 0 ? "s2SS" : "s8SS");
            assertEquals(MainGame.STATE_MENU_DIALOG, game.state);
            // Cancel comes back to the map's shop list, whose right soft key closes it.
            Play.keys(game, "s");
            assertEquals(10, game.state);
            assertTrue(game.shopVisible);
            assertEquals(2 + entry, game.menuScreen.result);
            Play.keys(game, "s");
            assertFalse(game.shopVisible);
        }
        // Neither unpaid purchase gave gold or stealth, and the closed overlay no longer blocks
        // walking.
        assertEquals(0, game.player.gold);
        assertFalse(MainGame.stealthActive);
        Play.walk(game, "R");
        assertEquals(6 * 16, game.player.x);
        // Paid (test code only), each purchase applies and closes the shop.
        SmsBilling.paid = true;
        // Paid, the same keys return straight to the map with the shop closed; the first entry
        // gives 1000 gold and the second turns stealth on.
        for (int entry = 0; entry < 2; entry++) {
            Play.keys(game, entry == 0 ? "s2SS" : "s8SS");
            assertEquals(10, game.state);
            assertFalse(game.shopVisible);
            assertEquals(1000, game.player.gold);
        }
        assertTrue(MainGame.stealthActive);
    }
}
