package unnamed;

public class FeatureToggle {
    /**
     * Starts true, so each new toggle is on until set false.
     */
    public boolean enabled = true;
}
