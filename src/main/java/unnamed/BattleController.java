package unnamed;

import anim.engine.core.Animation;
import anim.engine.core.AnimationHost;
import anim.engine.core.AnimationLoader;
import anim.engine.core.SpriteAnimation;
import game.core.GameConfig;
import game.core.ResourceLoader;
import javax.microedition.lcdui.Graphics;

/**
 * The hero's side of a battle (game.battle). It plays the hero's battle animation, lands the
 * hero's attacks on the enemy, ends the monster's reply and hands the turn back to the hero, and
 * keeps the hero's poison, stun and silence.
 *
 * States: 0, 8 and 9 are the hero's waiting states (normal, poisoned, silenced) and 1 is the
 * stunned waiting state; 3 is the basic attack and 5, 6, 7 are the three skills.
 */
public class BattleController implements AnimationHost {
    /** The hero's battle animation; its actions are numbered like the states. */
    private static final String HERO_ANIMATION = "/anu/hero/PuPa.anu";
    private static final int STATE_STUNNED = 1;
    /** Height of a hero frame; the status mark sits above it. */
    private static final int HERO_HEIGHT = 48;

    private MainGame game;
    private Animation hero;
    private int heroX;
    private int heroY;
    private int state;

    /** Set while the monster may start its reply; the monster clears it when the reply ends. */
    public boolean monsterTurn;
    /** Milliseconds the monster waits before it acts. */
    public int actionInterval = 800;
    /** Set by MainGame.pauseFor; the wait ends once the enemy's cooldown passes waitTime. */
    public boolean waiting;
    public long waitTime;
    /** Halves the next hit the hero takes, which clears it. */
    public boolean defending;
    public boolean poisoned;
    public boolean stunned;
    public boolean silenced;
    public int poisonTurns;
    public int stunTurns;
    public int silenceTurns;

    /**
     * The hero's battle figure stands with its feet at (heroX, heroY). The kind is the figure
     * MainGame asks for; there is only one.
     */
    public BattleController(MainGame game, byte kind, int heroX, int heroY) {
        this.game = game;
        this.heroX = heroX;
        this.heroY = heroY;
        try {
            hero = new SpriteAnimation(AnimationLoader.load(HERO_ANIMATION, false, AppContext.getInstance()), this);
        } catch (Exception e) {
            // Like Monster, a failed load is only printed.
            e.printStackTrace();
        }
        setState(0);
    }

    /**
     * Runs once per frame before the enemy's update. The hero's attack lands on the last frame of
     * its action; the monster's reply ends on the last frame of the monster's action.
     */
    public void update() {
        Monster enemy = game.enemy;
        if (isAttackState(state) && hero.getFrame() == hero.getFrameCount() - 1) {
            // 3, 5, 6, 7 set the enemy to 2, 3, 4, 5; attack() then applies the damage.
            enemy.setState(state == 3 ? 2 : state - 2);
            enemy.attack();
            setState(waitingState());
        }

        if (waiting && enemy.cooldown.isElapsed(waitTime)) {
            waiting = false;
            if (enemy.getAnimState() == 0 && enemy.hp > 0) {
                monsterTurn = true;
            }
        }

        int action = enemy.getAnimState();
        if ((action == 1 | action == 7 | action == 8) && enemy.animator.getFrame() == enemy.animator.getFrameCount() - 1) {
            // Returns the monster to standing and clears monsterTurn. beginHeroTurn may lose the
            // battle, which nulls game.battle and game.enemy, so nothing below reads them.
            enemy.attack();
            beginHeroTurn();
        } else if (action == 6 && !game.battleWon) {
            // The dead enemy pays its rewards and sets battleWon.
            enemy.attack();
        }

        hero.nextFrame();
    }

    /**
     * Status turns count down at the start of each hero turn; poison costs a tenth of the maximum
     * hp then.
     */
    private void beginHeroTurn() {
        Player player = game.player;
        if (poisoned) {
            player.hp -= Math.max(1, player.maxHp / 10);
            if (player.hp <= 0) {
                player.hp = 0;
                game.onBattleLost();
                return;
            }
        }

        if (poisoned && --poisonTurns <= 0) {
            poisoned = false;
        }
        if (stunned && --stunTurns <= 0) {
            stunned = false;
        }
        if (silenced && --silenceTurns <= 0) {
            silenced = false;
        }
        setState(waitingState());
    }

    /** The waiting state that fits the hero's status; stun comes first. */
    private int waitingState() {
        if (stunned) {
            return STATE_STUNNED;
        }
        if (poisoned) {
            return 8;
        }
        if (silenced) {
            return 9;
        }
        return 0;
    }

    private static boolean isAttackState(int s) {
        return s == 3 | s == 5 | s == 6 | s == 7;
    }

    /**
     * A hit from the monster. Kind 1 is a plain hit; kind 2 hits half as hard again and may
     * poison, stun or silence the hero for 2 to 4 turns.
     */
    public void hurtPlayer(int kind) {
        Player player = game.player;
        int damage = game.enemy.attack;
        if (kind == 2) {
            damage = damage * 15 / 10;
        }
        damage -= player.defense;
        ItemSlot armour = (ItemSlot) game.findEquipment((byte) 1);
        if (armour != null) {
            damage -= armour.getDefenseBonus();
        }
        if (defending) {
            damage >>= 1;
            defending = false;
        }
        if (damage < 1) {
            damage = 1;
        }

        player.hp -= damage;
        if (player.hp <= 0) {
            player.hp = 0;
            game.onBattleLost();
            return;
        }

        if (kind == 2) {
            switch (ResourceLoader.random(0, 5)) {
                case 0:
                    poisoned = true;
                    poisonTurns = ResourceLoader.random(2, 4);
                    break;
                case 1:
                    stunned = true;
                    stunTurns = ResourceLoader.random(2, 4);
                    break;
                case 2:
                    silenced = true;
                    silenceTurns = ResourceLoader.random(2, 4);
                    break;
            }
        }
    }

    /**
     * True while the hero's attack plays, while waiting, during the monster's turn, or while the
     * monster is not standing.
     */
    public boolean isActing() {
        return isAttackState(state) | waiting | monsterTurn | game.enemy.getAnimState() != 0;
    }

    public int getState() {
        return state;
    }

    /**
     * Attack states play their action once, and the skills 5, 6 and 7 take 13, 41 and 160 energy;
     * every other state plays the standing action for ever.
     */
    public void setState(int s) {
        state = s;
        if (isAttackState(s)) {
            hero.setAction(s);
            hero.setLoop(-1);
        } else {
            hero.setAction(0);
            hero.setLoop(0);
        }

        if (s == 5) {
            game.player.energy -= 13;
        } else if (s == 6) {
            game.player.energy -= 41;
        } else if (s == 7) {
            game.player.energy -= 160;
        }
    }

    /** The hero animation's frame. */
    public int getFrame() {
        return hero.getFrame();
    }

    /**
     * Draws the hero and, above it, a mark for each status it carries.
     */
    public void paint(Graphics g) {
        hero.draw(g);

        StringBuffer mark = new StringBuffer();
        if (poisoned) {
            mark.append("毒");
        }
        if (stunned) {
            mark.append("晕");
        }
        if (silenced) {
            mark.append("封");
        }
        if (mark.length() > 0) {
            g.setFont(GameConfig.defaultFont);
            g.setColor(0xFF0000);
            g.drawString(mark.toString(), heroX, heroY - HERO_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public int getX2() {
        return heroX;
    }

    public int getY2() {
        return heroY;
    }
}
