package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules under the battle's jobs: the later skills' gates, costs and strength, the flight odds
 * at their edges, and the status effects' turns and cures.
 */
public class BattleRulesTest {
    static final String SHORT = "\u7cbe\u529b\u4e0d\u591f";

    /** Opens the attack list and moves down three times; returns where the cursor stops. */
    static int lowestSkill(MainGame g, int level) {
        g.player.level = level;
        BattleTest.keys(g, Play.SOFT_RIGHT, Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN);
        return g.battleSubCursor;
    }

    /** Uses the chosen skill with one energy short, then with enough; returns the damage. */
    static int skill(MainGame g, int cost, int state) throws Exception {
        g.player.energy = cost - 1;
        Play.key(g, Play.FIRE);
        assertEquals(SHORT, Play.message(g));
        g.player.energy = cost;
        int hp = g.enemy.hp;
        Play.key(g, Play.FIRE);
        assertEquals(state, g.battle.getState());
        assertEquals(0, g.player.energy);
        assertTrue(Play.until(g, () -> g.enemy.hp < hp, 1000));
        BattleTest.heroTurn(g);
        return hp - g.enemy.hp;
    }

    @Test
    public void theSecondAndThirdSkillsOpenAtLevels25And40AndHitTwiceAndTwoAndAHalfTimes() throws Exception {
        MainGame g = Play.fight(-1);
        g.enemy.hp = 2000;
        int def = g.enemy.defense;
        assertEquals(1, lowestSkill(g, 24));
        assertEquals(2, lowestSkill(g, 25));
        assertEquals(10 * 2 - def, skill(g, 41, 6));
        assertEquals(2, lowestSkill(g, 39));
        assertEquals(3, lowestSkill(g, 40));
        assertEquals(10 * 25 / 10 - def, skill(g, 160, 7));
    }

    /** Flees from the level-1 bee with the roll of 0..10 fixed; true when back on the map. */
    static boolean flee(int level, int roll) throws Exception {
        MainGame g = Play.fight(roll);
        g.player.level = level;
        g.enemy.level = 2;
        BattleTest.keys(g, Play.LEFT, Play.FIRE, Play.FIRE);
        return g.state == 10;
    }

    @Test
    public void flightFailsBelowTwoOfElevenAboveTheEnemysLevelAndBelowSevenUnderIt() throws Exception {
        assertFalse(flee(3, 1));
        assertTrue(flee(3, 2));
        assertFalse(flee(1, 6));
        assertTrue(flee(1, 7));
    }

    @Test
    public void poisonCostsATenthOfTheMaximumHpEachTurnUntilItsTurnsRunOut() throws Exception {
        MainGame g = Play.fight(0);
        // Roll 0: the strong hit (5 * 1.5 - 5 = 2) poisons for 2 turns.
        g.battle.hurtPlayer(2);
        assertEquals(98, g.player.hp);
        assertTrue(g.battle.poisoned);
        assertEquals(2, g.battle.poisonTurns);
        // Each defended bee hit costs 1, the poison 10.
        BattleTest.keys(g, Play.RIGHT, Play.FIRE, Play.FIRE);
        BattleTest.heroTurn(g);
        assertEquals(87, g.player.hp);
        assertEquals(8, g.battle.getState());
        BattleTest.keys(g, Play.FIRE, Play.FIRE);
        BattleTest.heroTurn(g);
        assertEquals(76, g.player.hp);
        assertFalse(g.battle.poisoned);
        assertEquals(0, g.battle.getState());
    }

    @Test
    public void silenceLeavesTheBasicAttackAndTheRemedyCuresOneStatusPoisonFirst() throws Exception {
        MainGame g = Play.fight(2);
        g.battle.hurtPlayer(2);
        assertTrue(g.battle.silenced);
        Play.roll(0);
        g.battle.hurtPlayer(2);
        assertTrue(g.battle.poisoned);
        assertEquals(0, lowestSkill(g, 40));
        g.itemList.addElement(new SkillSlot((byte) 9, 2));
        BattleTest.keys(g, Play.SOFT_RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE, Play.FIRE);
        assertFalse(g.battle.poisoned);
        assertTrue(g.battle.silenced);
        assertEquals(1, ((SkillSlot) g.itemList.elementAt(0)).getCount());
    }
}
