package unnamed;

/**
 * Stand-in for the paid unlock behind condition kind 6 (a billing service that cannot be had here).
 * It always answers unpaid; only a test's own assignment to {@code loaded} may make it answer paid.
 */
public final class AssetCache implements Runnable {
    static boolean loaded;
    private static AssetCache instance;

    public static AssetCache getInstance() {
        if (instance == null) {
            instance = new AssetCache();
        }
        return instance;
    }

    public final void load(String address, String text) {
    }

    public final void run() {
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
