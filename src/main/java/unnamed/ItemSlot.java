package unnamed;

/**
 * One piece of equipment, as sold by mom (NPC 15). Slot 3 is the weapon (attack bonus), slot 1
 * the armour (defence bonus); slots 0 (headwear) and 2 (shoes) are ornaments. The shop offers ids
 * 4, 5, 6, 0 from the start, 7, 8, 9, 1 from story stage 1, 10, 11, 12, 2 from stage 2 and 13,
 * 14, 15, 3 from stage 3; 16, 17 and 18 always (16 is also the spider-quest reward).
 */
public class ItemSlot {
    private static final String[] NAMES = {"草鞋", "皮靴", "藤靴", "虎皮靴", "木棒", "草衣", "贝壳项链", "石斧", "兽皮衣", "兽牙项链",
            "骨矛", "藤甲", "玉石项链", "兽牙刀", "熊皮甲", "金羽头饰", "蛛牙匕首", "蛛丝衣", "羽毛头饰"};
    private static final int[] SLOTS = {2, 2, 2, 2, 3, 1, 0, 3, 1, 0, 3, 1, 0, 3, 1, 0, 3, 1, 0};
    /**
     * Attack bonus for a weapon, defence bonus for an armour, 0 for the ornaments.
     */
    private static final int[] BONUSES = {0, 0, 0, 0, 8, 5, 0, 25, 15, 0, 60, 35, 0, 120, 70, 0, 40, 25, 0};
    private static final int[] PRICES = {80, 400, 1200, 3000, 200, 150, 100, 1000, 800, 500, 3000, 2500, 1500, 8000, 6500, 4000, 2500, 2000, 600};
    private static final String[] DESCRIPTIONS = {"干草编的鞋子，走山路不磨脚。", "兽皮缝的靴子，又暖和又结实。", "老藤编的靴子，踩过荆棘也不怕。",
            "虎皮做的靴子，只有部落勇士才穿。", "结实的木棒。攻击+8", "草叶编成的衣服。防御+5", "贝壳串成的项链，挺好看。", "磨得锋利的石斧。攻击+25",
            "厚实的兽皮衣。防御+15", "野兽牙齿串成的项链。", "兽骨削成的长矛。攻击+60", "老藤编的护甲。防御+35", "河里捡的玉石做的项链。",
            "猛兽牙齿做的刀。攻击+120", "人熊皮做的护甲。防御+70", "金色羽毛做的头饰，首领才配戴。", "毒蜘蛛的牙做的匕首。攻击+40",
            "蛛丝织成的衣服，又轻又韧。防御+25", "彩色羽毛做的头饰。"};

    private byte id;

    public ItemSlot(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    public int getSlot() {
        return SLOTS[id];
    }

    public String getName() {
        return NAMES[id];
    }

    public int getPrice() {
        return PRICES[id];
    }

    public String getDescription() {
        return DESCRIPTIONS[id];
    }

    public int getAttackBonus() {
        return SLOTS[id] == 3 ? BONUSES[id] : 0;
    }

    public int getDefenseBonus() {
        return SLOTS[id] == 1 ? BONUSES[id] : 0;
    }
}
