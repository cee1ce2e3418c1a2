package unnamed;

/**
 * The one application context. Its class loads the animation resources.
 */
public class AppContext {
    private static AppContext instance;

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }
}
