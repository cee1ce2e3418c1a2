package game.core;

public class NumberUtil {
    /**
     * Part as a whole percentage of whole; 0 when whole is 0.
     */
    public static int percent(int part, int whole) {
        if (whole == 0) {
            return 0;
        }
        return part * 100 / whole;
    }

    /**
     * The given percentage of length. For example, 25 % of 78 gives 19.
     */
    public static int applyPercent(int percent, int length) {
        return percent * length / 100;
    }
}
