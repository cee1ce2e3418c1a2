/*
 * Models one battle enemy and runs its side of a turn-based fight. init turns a type code from 30
 * to 54 into stats, an x offset, an animation file and a display name; types 30 to 51 take stats
 * from setLevel, while 52 to 54 set fixed values. setState keeps the state field and the
 * animator's action in step, update advances the animation and calls game.battle.hurtPlayer at
 * chosen frames, and attack resolves the player's strike by the current state through takeDamage.
 * init must run before update, paint or setState, because it creates animator.
 */
package unnamed;

import anim.engine.core.Animation;
import anim.engine.core.AnimationData;
import anim.engine.core.AnimationHost;
import anim.engine.core.AnimationLoader;
import anim.engine.core.SpriteAnimation;
import game.core.ElapsedTimer;
import game.core.GameConfig;
import game.core.ResourceLoader;
import game.core.Sprite;
import javax.microedition.lcdui.Graphics;

/**
 * 怪物类
 */
public class Monster extends Sprite implements AnimationHost {


    /**
     * Gives access to the battle, player, quest list, music and reward fields that update, attack,
     * takeDamage and countKill read and write. It is set in init, so an entry made with the
     * no-argument constructor has it null until init runs.
     */
    public MainGame game;
    /**站立状态说明常量*/
    public static final byte STATE_STAND = 0;
    /**行走状态说明常量*/
    public static final byte STATE_WALK = 1;
    /**动画*/
    public Animation animator;
    /**动画资源*/
    private AnimationData resource;
    /**血量*/
    public int hp;
    /**最大血量*/
    public int maxHp;
    /**攻击力*/
    public int attack;
    /**防御力*/
    public int defense;
    /**经验奖励*/
    public int expReward;
    /**金币奖励*/
    public int goldReward;
    /**怪物等级*/
    public int level;
    /**怪物名称*/
    public String displayName;
    /** 各怪物绘制时的X偏移量 */
    public static final int BODY_OFFSET_1 = 18;
    /**
     * BODY_OFFSET_2 to BODY_OFFSET_20 follow the same rule as BODY_OFFSET_1: init adds one of them
     * to the spawn x. Some are shared: BODY_OFFSET_1 by types 30 and 36, BODY_OFFSET_3 by 32 and
     * 34, BODY_OFFSET_6 by 37 and 40, BODY_OFFSET_8 by 39 and 46, and BODY_OFFSET_11 by 43 and 49.
     */
    public static final int BODY_OFFSET_2 = 14;
    public static final int BODY_OFFSET_3 = 12;
    public static final int BODY_OFFSET_4 = 14;
    public static final int BODY_OFFSET_5 = 21;
    public static final int BODY_OFFSET_6 = 16;
    public static final int BODY_OFFSET_7 = 16;
    public static final int BODY_OFFSET_8 = 23;
    public static final int BODY_OFFSET_9 = 14;
    public static final int BODY_OFFSET_10 = 17;
    public static final int BODY_OFFSET_11 = 29;
    public static final int BODY_OFFSET_12 = 19;
    public static final int BODY_OFFSET_13 = 25;
    public static final int BODY_OFFSET_14 = 22;
    public static final int BODY_OFFSET_15 = 21;
    public static final int BODY_OFFSET_16 = 19;
    public static final int BODY_OFFSET_17 = 25;
    public static final int BODY_OFFSET_18 = 27;
    public static final int BODY_OFFSET_19 = 17;
    /**
     * Used only by type 54 in init, as BODY_OFFSET_19 is used only by type 53.
     */
    public static final int BODY_OFFSET_20 = 43;


    /**等待状态说明常量*/
    public static final byte STATE_WAIT = 0;
    /**追击状态说明常量*/
    public static final byte STATE_CHASE = 1;
    /**准备状态说明常量*/
    public static final byte STATE_PREPARE = 2;
    /**冲锋状态说明常量*/
    public static final byte STATE_CHARGE = 3;
    /**攻击状态说明常量*/
    public static final byte STATE_ATTACK = 4;
    /**受击状态说明常量*/
    public static final byte STATE_HIT = 5;
    /**恢复状态说明常量*/
    public static final byte STATE_RECOVER = 6;
    /**逃跑状态说明常量*/
    public static final byte STATE_FLEE = 7;
    /**死亡状态说明常量*/
    public static final byte STATE_DIE = 8;
    /**当前状态*/
    private int state;
    public boolean enabled;
    /**行动计时器*/
    public ElapsedTimer cooldown = new ElapsedTimer();
    byte subType;
    /** The map this monster was spawned on. */
    public String sceneName;
    /** Live monsters of the map pool. */
    static int count;
    /** Size of the map pool. */
    static int capacity;

    /**
     * An empty pool entry; init sets it up when it is taken.
     */
    public Monster() {
    }

    /**
     * Sets up a monster at once with no map name, so sceneName stays null. The x passed in is
     * still shifted by the type's offset inside init.
     */
    public Monster(MainGame srcg, byte srctype, int srcx, int srcy) {
        init(srcg, srctype, srcx, srcy, null);
    }

    /**
     * Sets up a monster of the given type at the given spawn point on the named map.
     */
    public void init(MainGame srcg, byte srctype, int srcx, int srcy, String srcSceneName) {
        // Assigned before the try block, so the map name is kept even if loading the animation
        // throws.
        sceneName = srcSceneName;
        // Everything from here to the end of init is in one try block. A failing step stops the
        // setup at that point, and the fields assigned before it keep their new values.
        try {
            this.game = srcg;

            // The type code picks every value set below. update, takeDamage and countKill branch
            // on it as well.
            this.type = srctype;
            int offset = 0;
            String fileName = null;
            // Types 30 to 51 roll a level with ResourceLoader.random between the two bounds and
            // let setLevel fill hp, attack, defense and rewards. Types 52 to 54 skip setLevel and
            // set fixed stats, so level is not assigned for them.
            switch (type) {
                case 30:// 蜜蜂
                    setLevel(ResourceLoader.random(1, 3));
                    offset = BODY_OFFSET_1;
                    fileName = "/anu/monster/Bee.anu";
                    this.displayName = "蜜蜂";
                    break;
                case 31:// 蜘蛛
                    setLevel(ResourceLoader.random(1, 3));
                    offset = BODY_OFFSET_2;
                    fileName = "/anu/monster/Spider.anu";
                    this.displayName = "蜘蛛";
                    break;
                case 32:// 兔子
                    setLevel(ResourceLoader.random(3, 7));
                    offset = BODY_OFFSET_3;
                    fileName = "/anu/monster/Coney.anu";
                    this.displayName = "兔子";
                    break;
                case 33:// 野鹿
                    setLevel(ResourceLoader.random(5, 10));
                    offset = BODY_OFFSET_4;
                    fileName = "/anu/monster/Deer.anu";
                    this.displayName = "野鹿";
                    break;
                case 34:// 灰兔
                    setLevel(ResourceLoader.random(10, 13));
                    offset = BODY_OFFSET_3;
                    fileName = "/anu/monster/hui-Coney.anu";
                    this.displayName = "灰兔";
                    break;
                case 35://毒蜘蛛
                    setLevel(ResourceLoader.random(11, 15));
                    offset = BODY_OFFSET_5;
                    fileName = "/anu/monster/ToxinSpider.anu";
                    this.displayName = "毒蜘蛛";
                    break;
                case 36://蜂王
                    setLevel(ResourceLoader.random(15, 20));
                    offset = BODY_OFFSET_1;
                    fileName = "/anu/monster/king-Bee.anu";
                    this.displayName = "蜂王";
                    break;
                case 37://灰鹿
                    setLevel(ResourceLoader.random(18, 22));
                    offset = BODY_OFFSET_6;
                    fileName = "/anu/monster/BlackDeer.anu";
                    this.displayName = "灰鹿";
                    break;
                case 38:// 蛇
                    setLevel(ResourceLoader.random(20, 25));
                    offset = BODY_OFFSET_7;
                    fileName = "/anu/monster/Snake.anu";
                    this.displayName = "蛇";
                    break;
                case 39:// 野狼
                    setLevel(ResourceLoader.random(22, 25));
                    offset = BODY_OFFSET_8;
                    fileName = "/anu/monster/Wolf.anu";
                    this.displayName = "野狼";
                    break;
                case 40:// 黑鹿
                    setLevel(ResourceLoader.random(25, 28));
                    offset = BODY_OFFSET_6;
                    fileName = "/anu/monster/HaDeer.anu";
                    this.displayName = "黑鹿";
                    break;


                case 41:// 鹰
                    setLevel(ResourceLoader.random(26, 30));
                    offset = BODY_OFFSET_9;
                    fileName = "/anu/monster/Eagle.anu";
                    this.displayName = "鹰";
                    break;
                case 42:// 食人花
                    setLevel(ResourceLoader.random(28, 32));
                    offset = BODY_OFFSET_10;
                    fileName = "/anu/monster/Flower.anu";
                    this.displayName = "食人花";
                    break;
                case 43:// 穿山甲
                    setLevel(ResourceLoader.random(30, 35));
                    offset = BODY_OFFSET_11;
                    fileName = "/anu/monster/Pangolin.anu";
                    this.displayName = "穿山甲";
                    break;

                case 44:// 树怪
                    setLevel(ResourceLoader.random(32, 36));
                    offset = BODY_OFFSET_12;
                    fileName = "/anu/monster/TreeMonster.anu";
                    this.displayName = "树怪";
                    break;

                case 45://雕
                    setLevel(ResourceLoader.random(35, 40));
                    offset = BODY_OFFSET_13;
                    fileName = "/anu/monster/Vulture.anu";
                    this.displayName = "雕";
                    break;
                case 46:// 狼 青狼
                    setLevel(ResourceLoader.random(38, 40));
                    offset = BODY_OFFSET_8;
                    fileName = "/anu/monster/Wolf1.anu";
                    this.displayName = "青狼";
                    break;

                case 47:// 霸王花
                    setLevel(ResourceLoader.random(40, 45));
                    offset = BODY_OFFSET_14;
                    fileName = "/anu/monster/OverloadFlower.anu";
                    this.displayName = "霸王花";
                    break;

                case 48:// 眼镜蛇王
                    setLevel(ResourceLoader.random(42, 47));
                    offset = BODY_OFFSET_15;
                    fileName = "/anu/monster/Cobra.anu";
                    this.displayName = "眼镜蛇王";
                    break;

                case 49:// 穿山甲王
                    setLevel(ResourceLoader.random(43, 46));
                    offset = BODY_OFFSET_11;
                    fileName = "/anu/monster/Pangolin1.anu";
                    this.displayName = "穿山甲王";
                    break;
                case 50:// 千年树妖
                    setLevel(ResourceLoader.random(44, 48));
                    offset = BODY_OFFSET_16;
                    fileName = "/anu/monster/KiloTreeMonster.anu";
                    this.displayName = "千年树妖";
                    break;
                case 51://血狼
                    setLevel(ResourceLoader.random(45, 50));
                    offset = BODY_OFFSET_17;
                    fileName = "/anu/monster/BloodWolf.anu";
                    this.displayName = "血狼";
                    break;
                case 52://人熊
                    // hp starts equal to maxHp. For this type the test hp < maxHp >> 1 in update
                    // and takeDamage stays false until hp drops below 480 >> 1 = 240.
                    maxHp = 480;
                    hp =480;
                    attack=95;
                    defense=50;
                    expReward = 632;
                    goldReward=500;
                    offset = BODY_OFFSET_18;
                    fileName = "/anu/monster/Bear.anu";
                    this.displayName = "人熊";
                    break;
                // For this type the half-hp threshold is 850 >> 1 = 425. Below it, update and
                // takeDamage may also pick state 8.
                case 53:// 大狼
                    maxHp = 850;
                    hp =850;
                    attack=208;
                    defense=108;
                    expReward = 2571;
                    goldReward=1280;
                    offset = BODY_OFFSET_19;
                    fileName = "/anu/monster/BigWolf.anu";
                    this.displayName = "大狼";
                    break;

                // Type 54 shares the type 52 branch in update and takeDamage. Its half-hp
                // threshold is 1120 >> 1 = 560.
                case 54://剑齿虎
                    maxHp = 1120;
                    hp = 1120;
                    attack=309;
                    defense=160;
                    expReward = 4720;
                    goldReward=2000;
                    offset = BODY_OFFSET_20;
                    fileName = "/anu/monster/Tiger.anu";
                    this.displayName = "剑齿虎";

                    break;

            }


            // Only x takes the offset. Example: a bee (type 30) spawned at srcx 100, srcy 60 sits
            // at x 118, y 60.
            x = offset + srcx;
            y = srcy;

            // For a type outside 30 to 54, fileName is still null and offset is 0 when the loader
            // is called.
            resource = AnimationLoader.load(fileName, false,
                    AppContext.getInstance());
            // The monster passes itself as the host of the animation.
            animator = new SpriteAnimation(resource, this);
            // This must follow the animation's creation, because setState drives animator directly.
            setState(Monster.STATE_STAND);
            // animFrame is the value isReady returns. It is reached only when loading and setState
            // succeeded.
            animFrame = 1;
        } catch (Exception e) {
            // Exceptions are only printed, so init always returns. If loading fails,
            // animator is left unassigned.
            e.printStackTrace();
        }

    }

    /**每帧执行*/
    public void update() {
        // Types accepted by Sprite.isBlockType run the per-type branches below, and any other type
        // runs the shared branch at the end. A type that passes isBlockType but is not 52, 53 or
        // 54 changes no state here and only advances the animation.
        if (Sprite.isBlockType(type)) {
            switch (type) {
                case 52://人熊
                case 54://剑齿虎
                    // Only states 0, 1 and 7 are handled for types 52 and 54. Any other state,
                    // such as 6 set by takeDamage, only advances the animation.
                    switch (state) {
                        case STATE_STAND:
                            // With & both sides are evaluated, so cooldown.isElapsed is called
                            // even when it is not the monster's turn. Below half hp,
                            // ResourceLoader.pickOne chooses between states 1 and 7; otherwise the
                            // state is 1.
                            if (game.battle.monsterTurn & cooldown.isElapsed(game.battle.actionInterval)) {
                                if (hp < maxHp >> 1)
                                    setState(ResourceLoader.pickOne(1, 7));
                                else
                                    setState(STATE_WALK);
                            }
                            break;

                        case STATE_WALK:
                            // Returning here skips animator.nextFrame, so the animation is held
                            // still until the action interval has passed.
                            if (!cooldown.isElapsed(game.battle.actionInterval))
                                return;

                            // hurtPlayer(1) is called on each update in which getAnimFrame returns
                            // 5 after the cooldown. nextFrame then moves the animation on.
                            if (getAnimFrame() == 5) {
                                game.battle.hurtPlayer(1);
                            }
                            break;
                        case STATE_FLEE:
                            if (!cooldown.isElapsed(game.battle.actionInterval))
                                return;
                            // In state 7 the hit comes later, at frame 6, and passes 2 to
                            // hurtPlayer.
                            if (getAnimFrame() == 6) {
                                game.battle.hurtPlayer(2);
                            }
                            break;
                    }
                    break;
                // Type 53 follows the same steps as 52 and 54, with two differences: below half hp
                // it may also pick state 8, and states 7 and 8 both call hurtPlayer(2) at frame 5.
                case 53://大狼
                    switch (state) {
                        case STATE_STAND:
                            if (game.battle.monsterTurn & cooldown.isElapsed(game.battle.actionInterval)) {
                                if (hp < maxHp >> 1)
                                    setState(ResourceLoader.pickOne(1, 7, 8));
                                else
                                    setState(STATE_WALK);
                            }
                            break;

                        case STATE_WALK:
                            if (!cooldown.isElapsed(game.battle.actionInterval))
                                return;

                            if (getAnimFrame() == 5) {
                                game.battle.hurtPlayer(1);
                            }
                            break;
                        case STATE_FLEE:
                        case STATE_DIE:
                            if (!cooldown.isElapsed(game.battle.actionInterval))
                                return;
                            if (getAnimFrame() == 5) {
                                game.battle.hurtPlayer(2);
                            }
                            break;
                    }
                    break;
            }
        } else {
            // Other types only switch from 0 to 1 when the turn and the cooldown allow, and call
            // hurtPlayer(1) at frame 4. They never choose 7 or 8 here.
            switch (state) {
                case STATE_STAND:
                    if (game.battle.monsterTurn & cooldown.isElapsed(game.battle.actionInterval)) {
                        setState(STATE_WALK);
                    }
                    break;
                case STATE_WALK:
                    if (!cooldown.isElapsed(game.battle.actionInterval))
                        return;
                    if (getAnimFrame() == 4) {
                        game.battle.hurtPlayer(1);
                    }
                    break;


            }
        }
        // Uses the animator created in init, so update must not run before a successful init.
        animator.nextFrame();
    }

    /**按当前状态结算受到的伤害或战斗奖励*/
    public void attack() {
        // Resolves one strike of the player against the monster's current state. Damage is the
        // player's attack times a multiplier, plus the bonus of the item returned by
        // game.findEquipment((byte) 3) (0 when it returns null), minus defense. takeDamage then
        // clamps the result.
        switch (state) {
            // In states 1, 7 and 8 no damage is dealt. The monster returns to state 0 and the
            // monster's turn ends.
            case STATE_WALK:
            case STATE_FLEE:
            case STATE_DIE:
                setState(STATE_STAND);
                game.battle.monsterTurn = false;
                break;
            // States 2 to 5 deal damage, and the multiplier rises with the state number: 1 for
            // state 2, 1.5 for 3, 2 for 4 and 2.5 for 5.
            case STATE_PREPARE:
                takeDamage((game.player.attack + (game.findEquipment((byte) 3) != null ? ((ItemSlot) game.findEquipment((byte) 3))
                        .getAttackBonus() : 0) - defense));
                break;
            case STATE_CHARGE:
                // Integer arithmetic rounds down. With attack 40, a bonus of 10 and defense 20,
                // the damage is 40 * 15 / 10 + 10 - 20 = 50. With attack 5 the scaled part is 7,
                // not 7.5.
                takeDamage((game.player.attack * 15 / 10 + (game.findEquipment((byte) 3) != null ? ((ItemSlot) game.findEquipment((byte) 3))
                        .getAttackBonus() : 0) - defense));
                break;
            case STATE_ATTACK:
                takeDamage((game.player.attack * 2 + (game.findEquipment((byte) 3) != null ? ((ItemSlot) game.findEquipment((byte) 3))
                        .getAttackBonus() : 0) - defense));
                break;
            case STATE_HIT:
                // Example: attack 40, no item found and defense 20 give 40 * 25 / 10 - 20 = 80.
                takeDamage((game.player.attack * 25 / 10 + (game.findEquipment((byte) 3) != null ? ((ItemSlot) game.findEquipment((byte) 3))
                        .getAttackBonus() : 0) - defense));
                break;
            // takeDamage enters state 6 when hp reaches 0, so this branch pays the rewards on a
            // later call after the killing blow.
            case STATE_RECOVER:
                // battleWon acts as a latch. Rewards are paid only on the first call while it
                // is false, so repeated calls in state 6 do not pay twice.
                if (game.battleWon == false) {
                    // The victory tune is started inside the latch, so it plays once per win.
                    game.music.play("/sound/battlesuccess.mid", 1);
                    countKill();
                    game.player.gold += goldReward;
                    game.player.exp += expReward;
                    // checkLevelUp runs after the exp is added, so the reward itself can raise the
                    // player's level. Its result is stored in game.leveledUp.
                    game.leveledUp = game.player.checkLevelUp();
                    game.battleWon = true;
                    game.rewardAnimStep = 0;
                    game.lastRewardTime = System.currentTimeMillis();
                    // The reward display timing starts from this moment. Both the timestamp and
                    // elapsedTimer are reset together.
                    game.elapsedTimer.reset();
                }
                break;
        }
    }

    /**
     * 受到伤害处理
     * @param srcvalue 伤害值
     */
    private void takeDamage(int srcvalue) {
        // When defense reaches or passes the attacking value the number is negative. It is treated
        // as 0, so a strike never heals. Example: a value of 15 against hp 10 leaves hp at 0, not
        // -5.
        if (srcvalue < 0) {
            srcvalue = 0;
        }
        hp -= srcvalue;
        if (hp < 0) {
            hp = 0;
        }
        // A surviving monster moves to an acting state and game.pauseFor(500L) is called. A
        // monster at 0 goes to state 6, which attack() treats as defeated and then pays its
        // rewards.
        if (hp > 0) {
            if (Sprite.isBlockType(type)) {
                switch (type) {
                    case 52://人熊
                    case 54://剑齿虎
                        // Example for type 52: maxHp 480 gives a threshold of 240. At hp 239 the
                        // state is 1 or 7, and at hp 240 it is 1.
                        if (hp < maxHp >> 1) {
                            setState(ResourceLoader.pickOne(1, 7));
                        } else {
                            setState(STATE_WALK);
                        }
                        game.pauseFor(500L);
                        break;
                    case 53://大狼
                        if (hp < maxHp >> 1) {
                            setState(ResourceLoader.pickOne(1, 7, 8));
                        } else {
                            setState(STATE_WALK);
                        }
                        game.pauseFor(500L);
                        break;
                }
            } else {
                // Types outside isBlockType always go to state 1 after a hit that leaves them
                // alive.
                setState(STATE_WALK);
                game.pauseFor(500L);
            }
        } else {
            // State 6 plays action 6 once (see setState). No pause is made for the killing blow.
            setState(STATE_RECOVER);
        }
    }

    /**
     * 显示怪物动画
     * @param g Graphics
     */
    public void paint(Graphics g) {
        // The clip is reset to the whole screen before drawing, so a clip left by earlier drawing
        // does not cut the monster off.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        animator.draw(g);
    }
    /**
     *getX2
     * @return int
     */
    public int getX2() {
        // Plain aliases of getX and getY; they add no offset.
        return getX();
    }
    /**
     *getY2
     * @return int
     */
    public int getY2() {
        return getY();
    }
    /**
     * 获取 animFrame 值
     * @return byte
     */
    public byte isReady() {
        // Returns the animFrame field. In this class only init assigns it, setting it to 1.
        return animFrame;
    }

    /**
     * 怪物移动
     * @param dx   int
     * @param dy   int
     */
    public void move(int dx, int dy) {
        // Shifts the position by the given amounts, with no limit on the result.
        x += dx;
        y += dy;
    }
    /**
     * 获得动画状态
     * @return int
     */
    public int getAnimState() {
        // After setState this equals the state number, because setState passes the state itself as
        // the action (0 for state 0).
        return animator.getAction();
    }
    /**
     * 获得动画帧序号
     * @return int
     */
    public int getAnimFrame() {
        // update compares this with fixed frames (4, 5 or 6) to time its hurtPlayer calls.
        return animator.getFrame();
    }

    /**
     * 设置状态
     * @param srcparam int
     */
    public void setState(int srcparam) {
        // State 0 plays action 0 for ever. Every other state plays the action with the same
        // number once.
        switch (srcparam) {
            case STATE_STAND:
                animator.setAction(0);
                // Effect.REPEAT_FOREVER is 0 and Effect.NO_REPEAT is -1. Both are passed straight
                // to setLoop.
                animator.setLoop(Effect.REPEAT_FOREVER);
                break;
            default:
                animator.setAction(srcparam);
                animator.setLoop(Effect.NO_REPEAT);
                break;
        }
        // state is written after the animator calls. If animator is null, the call throws and
        // state keeps its old value.
        state = srcparam;
    }


    /**
     * Fills hp, maxHp, attack and defense from a fixed table for levels 1 to 50. It rolls both
     * rewards between tier bounds that change every five levels. A level outside 1 to 50 leaves
     * the stats as they were. Example: level 12 gives hp 78, attack 29 and defense 14, with exp
     * between 94 and 110 and gold between 48 and 90.
     */
    public void setLevel(int srcLevel) {
        level = srcLevel;
        switch (level) {
            case 1:
                // hp is set equal to maxHp in every case, so a levelled monster starts at full
                // health.
                maxHp = 20;
                hp = 20;
                attack = 5;
                defense = 2;
                expReward = ResourceLoader.random(8, 10);
                goldReward = ResourceLoader.random(1, 10);
                break;
            case 2:
                maxHp = 23;
                hp = 23;
                attack = 6;
                defense = 3;
                expReward = ResourceLoader.random(8, 10);
                goldReward = ResourceLoader.random(1, 10);
                break;
            case 3:
                maxHp = 26;
                hp = 26;
                attack = 8;
                defense = 4;
                expReward = ResourceLoader.random(8, 10);
                goldReward = ResourceLoader.random(1, 10);
                break;
            case 4:
                maxHp = 30;
                hp = 30;
                attack = 9;
                defense = 4;
                expReward = ResourceLoader.random(8, 10);
                goldReward = ResourceLoader.random(1, 10);
                break;
            case 5:
                maxHp = 34;
                hp = 34;
                attack = 11;
                defense = 5;
                expReward = ResourceLoader.random(8, 10);
                goldReward = ResourceLoader.random(1, 10);
                break;
            // From level 6 the reward ranges move up a tier. The next tiers start at levels 11,
            // 16, 21, 26, 31, 36, 41 and 46.
            case 6:
                maxHp = 39;
                hp = 39;
                attack = 13;
                defense = 6;
                expReward = ResourceLoader.random(34, 40);
                goldReward = ResourceLoader.random(14, 40);
                break;
            case 7:
                maxHp = 44;
                hp = 44;
                attack = 15;
                defense = 7;
                expReward = ResourceLoader.random(34, 40);
                goldReward = ResourceLoader.random(14, 40);
                break;
            case 8:
                maxHp = 50;
                hp = 50;
                attack = 18;
                defense = 9;
                expReward = ResourceLoader.random(34, 40);
                goldReward = ResourceLoader.random(14, 40);
                break;
            case 9:
                maxHp = 56;
                hp = 56;
                attack = 20;
                defense = 10;
                expReward = ResourceLoader.random(34, 40);
                goldReward = ResourceLoader.random(14, 40);
                break;
            case 10:
                maxHp = 63;
                hp = 63;
                attack = 23;
                defense = 11;
                expReward = ResourceLoader.random(34, 40);
                goldReward = ResourceLoader.random(14, 40);
                break;
            case 11:
                maxHp = 70;
                hp = 70;
                attack = 26;
                defense = 13;
                expReward = ResourceLoader.random(94, 110);
                goldReward = ResourceLoader.random(48, 90);
                break;
            case 12:
                maxHp = 78;
                hp = 78;
                attack = 29;
                defense = 14;
                expReward = ResourceLoader.random(94, 110);
                goldReward = ResourceLoader.random(48, 90);
                break;
            case 13:
                maxHp = 86;
                hp = 86;
                attack = 32;
                defense = 16;
                expReward = ResourceLoader.random(94, 110);
                goldReward = ResourceLoader.random(48, 90);
                break;
            case 14:
                maxHp = 95;
                hp = 95;
                attack = 36;
                defense = 18;
                expReward = ResourceLoader.random(94, 110);
                goldReward = ResourceLoader.random(48, 90);
                break;
            case 15:
                maxHp = 104;
                hp = 104;
                attack = 40;
                defense = 20;
                expReward = ResourceLoader.random(94, 110);
                goldReward = ResourceLoader.random(48, 90);
                break;
            case 16:
                maxHp = 113;
                hp = 113;
                attack = 44;
                defense = 22;
                expReward = ResourceLoader.random(171, 200);
                goldReward = ResourceLoader.random(102, 160);
                break;
            case 17:
                maxHp = 123;
                hp = 123;
                attack = 48;
                defense = 24;
                expReward = ResourceLoader.random(171, 200);
                goldReward = ResourceLoader.random(102, 160);
                break;
            case 18:
                maxHp = 134;
                hp = 134;
                attack = 52;
                defense = 26;
                expReward = ResourceLoader.random(171, 200);
                goldReward = ResourceLoader.random(102, 160);
                break;
            case 19:
                maxHp = 144;
                hp = 144;
                attack = 57;
                defense = 28;
                expReward = ResourceLoader.random(171, 200);
                goldReward = ResourceLoader.random(102, 160);
                break;
            case 20:
                maxHp = 156;
                hp = 156;
                attack = 62;
                defense = 31;
                expReward = ResourceLoader.random(171, 200);
                goldReward = ResourceLoader.random(102, 160);
                break;
            case 21:
                maxHp = 168;
                hp = 168;
                attack = 67;
                defense = 33;
                expReward = ResourceLoader.random(300, 350);
                goldReward = ResourceLoader.random(176, 250);
                break;
            case 22:
                maxHp = 180;
                hp = 180;
                attack = 72;
                defense = 36;
                expReward = ResourceLoader.random(300, 350);
                goldReward = ResourceLoader.random(176, 250);
                break;
            case 23:
                maxHp = 193;
                hp = 193;
                attack = 77;
                defense = 38;
                expReward = ResourceLoader.random(300, 350);
                goldReward = ResourceLoader.random(176, 250);
                break;
            case 24:
                maxHp = 206;
                hp = 206;
                attack = 83;
                defense = 41;
                expReward = ResourceLoader.random(300, 350);
                goldReward = ResourceLoader.random(176, 250);
                break;
            case 25:
                maxHp = 220;
                hp = 220;
                attack = 89;
                defense = 44;
                expReward = ResourceLoader.random(300, 350);
                goldReward = ResourceLoader.random(176, 250);
                break;
            case 26:
                maxHp = 234;
                hp = 234;
                attack = 95;
                defense = 47;
                expReward = ResourceLoader.random(462, 540);
                goldReward = ResourceLoader.random(270, 360);
                break;
            case 27:
                maxHp = 248;
                hp = 248;
                attack = 101;
                defense = 50;
                expReward = ResourceLoader.random(462, 540);
                goldReward = ResourceLoader.random(270, 360);
                break;
            case 28:
                maxHp = 263;
                hp = 263;
                attack = 107;
                defense = 53;
                expReward = ResourceLoader.random(462, 540);
                goldReward = ResourceLoader.random(270, 360);
                break;
            case 29:
                maxHp = 279;
                hp = 279;
                attack = 114;
                defense = 57;
                expReward = ResourceLoader.random(462, 540);
                goldReward = ResourceLoader.random(270, 360);
                break;
            case 30:
                maxHp = 295;
                hp = 295;
                attack = 120;
                defense = 60;
                expReward = ResourceLoader.random(462, 540);
                goldReward = ResourceLoader.random(270, 360);
                break;
            case 31:
                maxHp = 311;
                hp = 311;
                attack = 127;
                defense = 63;
                expReward = ResourceLoader.random(651, 760);
                goldReward = ResourceLoader.random(384, 490);
                break;
            case 32:
                maxHp = 328;
                hp = 328;
                attack = 135;
                defense = 67;
                expReward = ResourceLoader.random(651, 760);
                goldReward = ResourceLoader.random(384, 490);
                break;
            case 33:
                maxHp = 346;
                hp = 346;
                attack = 142;
                defense = 71;
                expReward = ResourceLoader.random(651, 760);
                goldReward = ResourceLoader.random(384, 490);
                break;
            case 34:
                maxHp = 363;
                hp = 363;
                attack = 149;
                defense = 74;
                expReward = ResourceLoader.random(651, 760);
                goldReward = ResourceLoader.random(384, 490);
                break;
            case 35:
                maxHp = 382;
                hp = 382;
                attack = 157;
                defense = 78;
                expReward = ResourceLoader.random(651, 760);
                goldReward = ResourceLoader.random(384, 490);
                break;
            case 36:
                maxHp = 401;
                hp = 401;
                attack = 165;
                defense = 82;
                expReward = ResourceLoader.random(857, 1000);
                goldReward = ResourceLoader.random(518, 640);
                break;
            case 37:
                maxHp = 420;
                hp = 420;
                attack = 173;
                defense = 86;
                expReward = ResourceLoader.random(857, 1000);
                goldReward = ResourceLoader.random(518, 640);
                break;
            case 38:
                maxHp = 440;
                hp = 440;
                attack = 182;
                defense = 91;
                expReward = ResourceLoader.random(857, 1000);
                goldReward = ResourceLoader.random(518, 640);
                break;
            case 39:
                maxHp = 460;
                hp = 460;
                attack = 190;
                defense = 95;
                expReward = ResourceLoader.random(857, 1000);
                goldReward = ResourceLoader.random(518, 640);
                break;
            case 40:
                maxHp = 480;
                hp = 480;
                attack = 199;
                defense = 99;
                expReward = ResourceLoader.random(857, 1000);
                goldReward = ResourceLoader.random(518, 640);
                break;
            case 41:
                maxHp = 501;
                hp = 501;
                attack = 208;
                defense = 104;
                expReward = ResourceLoader.random(1114, 1300);
                goldReward = ResourceLoader.random(672, 810);
                break;
            case 42:
                maxHp = 523;
                hp = 523;
                attack = 217;
                defense = 108;
                expReward = ResourceLoader.random(1114, 1300);
                goldReward = ResourceLoader.random(672, 810);
                break;
            case 43:
                maxHp = 545;
                hp = 545;
                attack = 227;
                defense = 113;
                expReward = ResourceLoader.random(1114, 1300);
                goldReward = ResourceLoader.random(672, 810);
                break;
            case 44:
                maxHp = 567;
                hp = 567;
                attack = 236;
                defense = 118;
                expReward = ResourceLoader.random(1114, 1300);
                goldReward = ResourceLoader.random(672, 810);
                break;
            case 45:
                maxHp = 590;
                hp = 590;
                attack = 246;
                defense = 123;
                expReward = ResourceLoader.random(1114, 1300);
                goldReward = ResourceLoader.random(672, 810);
                break;
            case 46:
                maxHp = 614;
                hp = 614;
                attack = 256;
                defense = 128;
                expReward = ResourceLoader.random(1285, 1500);
                goldReward = ResourceLoader.random(846, 1000);
                break;
            case 47:
                maxHp = 638;
                hp = 638;
                attack = 266;
                defense = 133;
                expReward = ResourceLoader.random(1285, 1500);
                goldReward = ResourceLoader.random(846, 1000);
                break;
            case 48:
                maxHp = 662;
                hp = 662;
                attack = 276;
                defense = 138;
                expReward = ResourceLoader.random(1285, 1500);
                goldReward = ResourceLoader.random(846, 1000);
                break;
            case 49:
                maxHp = 687;
                hp = 687;
                attack = 287;
                defense = 143;
                expReward = ResourceLoader.random(1285, 1500);
                goldReward = ResourceLoader.random(846, 1000);
                break;
            case 50:
                maxHp = 712;
                hp = 712;
                attack = 298;
                defense = 149;
                expReward = ResourceLoader.random(1285, 1500);
                goldReward = ResourceLoader.random(846, 1000);
                break;

        }

    }

    /**
     * Credits the kill to at most one quest. The loop walks game.questList in order and stops at
     * the first quest whose name matches this monster's type. Each counter stops at its cap, so
     * extra kills are not counted: 20 for bees, 30 for 毒蜘蛛 and 食人花, and 10 for each 猎人 target.
     */
    public void countKill() {
        for (int i = 0; i < game.questList.size(); i++) {
            Quest quest = (Quest) game.questList.elementAt(i);

            // & evaluates both sides. A quest whose name matches but whose type does not is passed
            // over, and the search goes on to the next quest.
            if (quest.name.equals("寻找蜜蜂") & type == 30) {
                if (game.player.beeKills < 20) {
                    game.player.beeKills++;
                }

                break;
            }

            if (quest.name.equals("毒蜘蛛") & type == 35) {
                if (game.player.spiderKills < 30) {
                    game.player.spiderKills++;
                }
                break;
            }
            if (quest.name.equals("食人花") & type == 42) {
                if (game.player.flowerKills < 30) {
                    game.player.flowerKills++;
                }
                break;
            }

            // A 猎人 quest takes only its five prey, so other kills go on to the quests after it.
            if (quest.name.equals("猎人") & type >= 47 & type <= 51) {
                // Each of types 47 to 51 has its own counter, capped at 10. For example, a kill of
                // type 48 raises cobraKingKills from 3 to 4, and a kill at 10 leaves it at 10.
                switch (type) {
                    case 47:
                        if (game.player.overlordFlowerKills < 10) {
                            game.player.overlordFlowerKills++;
                        }
                        break;
                    case 48:
                        if (game.player.cobraKingKills < 10) {
                            game.player.cobraKingKills++;
                        }
                        break;
                    case 49:
                        if (game.player.pangolinKingKills < 10) {
                            game.player.pangolinKingKills++;
                        }
                        break;
                    case 50:
                        if (game.player.treeDemonKills < 10) {
                            game.player.treeDemonKills++;
                        }
                        break;
                    case 51:
                        if (game.player.bloodWolfKills < 10) {
                            game.player.bloodWolfKills++;
                        }
                        break;
                }
                // This break ends the for loop. The break inside each case above ends only the
                // switch.
                break;
            }

        }
    }
}
