/*
 * Battle scenarios are played against the one game that Play keeps: Play.fight or Play.map sets up
 * map 2 with the rolls fixed, keys presses one code per frame, and Play.until runs real frames
 * until an effect lands. heroTurn waits out the monster's delayed reply and is also used by
 * BattleRulesTest, as is keys. Each test then checks hp, energy, battle state codes and game
 * states: 10 is the map, 12 a battle, 15 game over and 4 the state Play.mainMenu stops at.
 * MainGame.stealthActive is a static flag shared across tests, so each test that changes it sets
 * it back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.core.GameDriver;

/**
 * The battle's jobs, played with keys from the map of bees and spiders. Battles run in real time:
 * the monster waits 800 ms before it acts.
 */
public class BattleTest {
    /**
     * Waits up to 3 s of frames until the battle stops acting or the game leaves state 12, so the
     * monster's reply has landed before the next check; the assert fails if neither happens in
     * time.
     */
    static void heroTurn(MainGame g) {
        assertTrue(Play.until(g, () -> g.state != 12 || !g.battle.isActing(), 3000));
    }

    /**
     * Each code is its own press and frame, so a menu sees the presses one at a time, for example
     * cursor, choose, confirm.
     */
    static void keys(MainGame g, int... codes) {
        for (int c : codes) {
            Play.key(g, c);
        }
    }

    @Test
    public void walkingPastTheSpawnTimeStartsABattleFromTheMapsPool() throws Exception {
        MainGame g = Play.map();
        // Play.map gives a fresh spawn time between 5000 and 8000 ms of walking.
        assertTrue(g.spawnTimer >= 5000 && g.spawnTimer <= 8000);
        // With stealth on, a step that reaches the spawn time still leaves the hero on the map.
        MainGame.stealthActive = true;
        g.player.walkTime = g.spawnTimer;
        Play.step(g);
        assertEquals(10, g.state);
        MainGame.stealthActive = false;
        // Half a second short, one step does not reach the spawn time.
        g.player.walkTime = g.spawnTimer - 500;
        Play.step(g);
        assertEquals(10, g.state);
        // Time in the game menu, opened mid-step, is not walked.
        Play.keys(g, "RS");
        assertTrue(g.gameMenuOpen);
        Thread.sleep(1000);
        Play.keys(g, "s");
        assertTrue(Play.until(g, () -> !g.player.moving, 500));
        assertEquals(10, g.state);
        // One millisecond short, the next step crosses the spawn time and a battle starts.
        g.player.walkTime = g.spawnTimer - 1;
        Play.step(g);
        assertTrue(Play.until(g, () -> g.state == 12, 1000));
        // The map's pool holds types 30 and 31, and the level lies between 1 and 3.
        assertTrue(g.enemy.type == 30 | g.enemy.type == 31);
        // A Monster set to the same level gives the table values, which the spawned enemy must
        // match; its hp equals maxHp, so it starts unhurt.
        Monster table = new Monster();
        table.setLevel(g.enemy.level);
        assertTrue(g.enemy.level >= 1 && g.enemy.level <= 3);
        assertEquals(table.maxHp, g.enemy.hp);
        assertEquals(table.attack, g.enemy.attack);
        assertEquals(table.defense, g.enemy.defense);
        assertEquals("/sound/battle.mid", g.music.currentPath);
    }

    @Test
    public void attackAddsTheWeaponLessDefenceAndTheFirstSkillNeedsLevelTenAndEnergy() throws Exception {
        MainGame g = Play.fight(-1);
        g.equipmentList.addElement(new ItemSlot((byte) 4));
        g.enemy.hp = 500;
        keys(g, Play.FIRE, Play.FIRE);
        assertEquals(3, g.battle.getState());
        assertTrue(Play.until(g, () -> g.enemy.hp < 500, 1000));
        // Damage is the hero's attack of 10 plus the weapon's 8 minus the enemy's defense; with a
        // defense of 5 that leaves 487.
        assertEquals(500 - (10 + 8 - g.enemy.defense), g.enemy.hp);
        heroTurn(g);
        // At level 1 only the basic attack is open, so DOWN leaves the cursor on 0.
        keys(g, Play.FIRE, Play.DOWN);
        assertEquals(0, g.battleSubCursor);
        // From level 10 the cursor reaches entry 1, and a second DOWN stays there.
        g.player.level = 10;
        keys(g, Play.DOWN, Play.DOWN);
        assertEquals(1, g.battleSubCursor);
        // One energy short of 13, the skill shows a message and the battle stays in state 0.
        g.player.energy = 12;
        Play.key(g, Play.FIRE);
        assertEquals("\u7cbe\u529b\u4e0d\u591f", Play.message(g));
        assertEquals(0, g.battle.getState());
        // With exactly 13 energy the skill starts (state 5) and uses all of it.
        g.player.energy = 13;
        int hp = g.enemy.hp;
        Play.key(g, Play.FIRE);
        assertEquals(5, g.battle.getState());
        assertEquals(0, g.player.energy);
        assertTrue(Play.until(g, () -> g.enemy.hp < hp, 1000));
        assertEquals(hp - (15 + 8 - g.enemy.defense), g.enemy.hp);
    }

    @Test
    public void theMonsterRepliesThroughArmourDefendHalvesAndItemsAreUsedUp() throws Exception {
        MainGame g = Play.fight(-1);
        g.equipmentList.addElement(new ItemSlot((byte) 5));
        g.enemy.attack = 40;
        g.enemy.hp = 500;
        keys(g, Play.RIGHT, Play.FIRE, Play.FIRE);
        assertTrue(g.battle.defending);
        heroTurn(g);
        // Armour 5 and the hero's own 5 come off the attack of 40, and defending halves the rest:
        // 30 / 2 = 15, so hp is 85.
        assertEquals(100 - (40 - 5 - 5) / 2, g.player.hp);
        assertFalse(g.battle.defending);
        // LEFT takes the cursor from defend back to attack; the undefended reply costs the full
        // 30.
        keys(g, Play.LEFT, Play.FIRE, Play.FIRE);
        assertTrue(Play.until(g, () -> g.enemy.hp < 500, 1000));
        heroTurn(g);
        assertEquals(85 - 30, g.player.hp);
        g.itemList.addElement(new SkillSlot((byte) 0, 1));
        g.itemList.addElement(new SkillSlot((byte) 3, 1));
        // The first item restores 50, capped at the maximum: 55 + 50 gives 100, and its count of 1
        // takes it off the list.
        keys(g, Play.RIGHT, Play.RIGHT, Play.FIRE, Play.FIRE);
        assertEquals(100, g.player.hp);
        assertEquals(1, g.itemList.size());
        // The message is hidden so that keys work again.
        Play.message(g);
        heroTurn(g);
        assertEquals(70, g.player.hp);
        g.player.energy = 5;
        keys(g, Play.FIRE, Play.FIRE);
        assertEquals(30, g.player.energy);
        assertEquals(0, g.itemList.size());
        Play.message(g);
        // Waits until the monster's turn is over, so the last FIRE reaches the item command with
        // an empty list.
        assertTrue(Play.until(g, () -> !g.battle.waiting, 1500));
        Play.key(g, Play.FIRE);
        assertEquals("\u6ca1\u6709\u9053\u5177", Play.message(g));
    }

    @Test
    public void flightFailsByTheOddsOrReturnsToTheMapAndBossesRefuseIt() throws Exception {
        // The hero and the bee are both level 1: a roll below 5 of 0..10 fails.
        MainGame g = Play.fight(4);
        // The cursor moves left to flight; with a roll of 4 the attempt fails and the monster's
        // turn follows.
        keys(g, Play.LEFT, Play.FIRE, Play.FIRE);
        assertEquals("\u9003\u8dd1\u5931\u8d25", Play.message(g));
        assertEquals(12, g.state);
        assertTrue(g.battle.waiting);
        // g stays valid because Play.fight works on the same game that Play keeps.
        Play.fight(5);
        keys(g, Play.LEFT, Play.FIRE, Play.FIRE);
        assertEquals(10, g.state);
        assertEquals("\u4f4e\u7ea7\u522b\u573a\u666fA", g.mapName);
        // A boss battle starts straight from the map, with battleCursor not reset from the last
        // flight.
        g.startBossBattle((byte) 52);
        assertTrue(Play.until(g, () -> g.state == 12, 1000));
        // The command cursor is still on flight.
        keys(g, Play.FIRE, Play.FIRE);
        assertEquals("\u4e0d\u80fd\u9003\u8dd1", Play.message(g));
        assertEquals(12, g.state);
    }

    @Test
    public void aBeatenEnemyPaysOnceCountsForItsQuestLevelsUpAndTheMapReturns() throws Exception {
        MainGame g = Play.fight(-1);
        g.questList.addElement(new Quest("\u652f\u7ebf\u4efb\u52a1", "\u5bfb\u627e\u871c\u8702"));
        g.enemy.hp = 1;
        g.player.exp = 49;
        keys(g, Play.FIRE, Play.FIRE);
        // Enemy hp 1 means one hit ends the battle; exp 49 plus the reward passes the 50 needed
        // for level 2.
        assertTrue(Play.until(g, () -> g.battleWon, 1000));
        GameDriver.frames(g, 5);
        assertEquals(g.enemy.goldReward, g.player.gold);
        assertEquals(2, g.player.level);
        // The exp left over after the 50 spent on the level is carried.
        assertEquals(49 + g.enemy.expReward - 50, g.player.exp);
        assertTrue(g.leveledUp);
        assertEquals(1, g.player.beeKills);
        // The panel's level roll, then the new level.
        for (long t = 1200; t <= 2000; t += 400) {
            g.lastRewardTime = System.currentTimeMillis() - t;
            GameDriver.frame(g);
        }
        // At 2300 ms the battle state still holds; at 2500 it ends and the map returns with the
        // enemy cleared.
        Play.age(g.elapsedTimer, 2300);
        GameDriver.frame(g);
        assertEquals(12, g.state);
        Play.age(g.elapsedTimer, 2500);
        GameDriver.frame(g);
        assertTrue(Play.until(g, () -> g.state == 10, 2000));
        assertNull(g.enemy);
        assertEquals("\u4f4e\u7ea7\u522b\u573a\u666fA", g.mapName);
    }

    @Test
    public void atNoHpTheGameOverScreenShowsForThreeSecondsAndTheTitleFollows() throws Exception {
        MainGame g = Play.fight(-1);
        g.player.hp = 1;
        // At hp 1 even a defended reply ends the hero's hp, and game over (state 15) replaces the
        // battle.
        keys(g, Play.RIGHT, Play.FIRE, Play.FIRE);
        assertTrue(Play.until(g, () -> g.state == 15, 3000));
        assertEquals(0, g.player.hp);
        assertNull(g.battle);
        assertEquals("/sound/battlefail.mid", g.music.currentPath);
        // At 2800 ms the game-over screen still shows; from 3000 ms the following frames lead to
        // state 4.
        Play.age(g.elapsedTimer, 2800);
        GameDriver.frame(g);
        assertEquals(15, g.state);
        Play.age(g.elapsedTimer, 3000);
        GameDriver.frames(g, 2);
        assertEquals(4, g.state);
        assertEquals("/sound/title.mid", g.music.currentPath);
    }

    @Test
    public void aBossesStrongHitStunsTheHeroUntilCured() throws Exception {
        MainGame g = Play.map();
        // Roll 1: the wounded bear picks its strong hit (state 7) and the hit stuns for 3 turns.
        Play.roll(1);
        g.startBossBattle((byte) 52);
        assertTrue(Play.until(g, () -> g.state == 12, 1000));
        g.player.hp = g.player.maxHp = 1000;
        // Roll 1 is fixed before the boss is made, so the boss's choice of hit is fixed too.
        g.enemy.hp = 239;
        keys(g, Play.RIGHT, Play.FIRE, Play.FIRE);
        heroTurn(g);
        // The strong hit is 95 * 15 / 10 = 142 in integers, less a defense of 5 and halved by
        // defending: 68, leaving 932.
        assertEquals(1000 - (95 * 15 / 10 - 5) / 2, g.player.hp);
        assertTrue(g.battle.stunned);
        assertEquals(2, g.battle.stunTurns);
        // While stunned, choosing attack does not open the attack list.
        keys(g, Play.LEFT, Play.FIRE);
        assertFalse(g.attackMenuOpen);
        // Item 7 clears the stun, and the battle goes back to command choice (state 0).
        g.itemList.addElement(new SkillSlot((byte) 7, 1));
        keys(g, Play.RIGHT, Play.RIGHT, Play.FIRE, Play.FIRE);
        assertFalse(g.battle.stunned);
        assertEquals(0, g.battle.getState());
    }
}
