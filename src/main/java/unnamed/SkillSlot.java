package unnamed;

/**
 * A stack of one consumable, as sold by Nini (NPC 18) and kept in the item list. Ids 0..2 restore
 * HP, 3..5 restore energy, and 6..9 are the battle cures for poison, stun, silence and any one of
 * them; the cures restore nothing.
 */
public class SkillSlot {
    private static final String[] NAMES = {"野果", "烤肉", "大骨汤", "清泉水", "蜂蜜", "人参", "解毒草", "醒神草", "润喉草", "百草丸"};
    private static final String[] DESCRIPTIONS = {"恢复50点生命", "恢复200点生命", "恢复800点生命", "恢复30点精力", "恢复120点精力", "恢复400点精力",
            "战斗中解除中毒", "战斗中解除眩晕", "战斗中解除沉默", "战斗中解除一种异常状态"};
    private static final int[] PRICES = {20, 80, 300, 30, 100, 300, 50, 50, 50, 120};
    private static final int[] HP_AMOUNTS = {50, 200, 800, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] ENERGY_AMOUNTS = {0, 0, 0, 30, 120, 400, 0, 0, 0, 0};
    /**
     * Icon column of thing.bin; 0 also means usable from the item menu.
     */
    private static final int[] CATEGORIES = {0, 0, 0, 0, 0, 0, 1, 2, 3, 3};

    private byte id;
    private int count;

    public SkillSlot(byte id, int count) {
        this.id = id;
        this.count = count;
    }

    public byte getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPrice() {
        return PRICES[id];
    }

    public String getName() {
        return NAMES[id];
    }

    public String getDescription() {
        return DESCRIPTIONS[id];
    }

    public int getCategory() {
        return CATEGORIES[id];
    }

    public boolean restoresHp() {
        return HP_AMOUNTS[id] > 0;
    }

    public int getHpAmount() {
        return HP_AMOUNTS[id];
    }

    public boolean restoresEnergy() {
        return ENERGY_AMOUNTS[id] > 0;
    }

    public int getEnergyAmount() {
        return ENERGY_AMOUNTS[id];
    }
}
