/*
 * Stand-in for the phone carrier's SMS billing, which the game uses to sell the full-game
 * activation, gold and the stealth charm. That billing cannot be had here, so this class always
 * answers unpaid. Nothing in the main code sets paid; only tests may, to reach the game behind
 * the purchase gate.
 */
package billing;

/**
 * Answers whether a purchase has been paid.
 */
public class SmsBilling {
    /** False: every charge is unpaid. Only tests set it. */
    public static boolean paid;

    /**
     * Asks to charge the purchase of the given DialogScreen mode.
     *
     * @return paid, which is false outside tests
     */
    public static boolean charge(int mode) {
        return paid;
    }
}
