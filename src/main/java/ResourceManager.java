// The shared resources of the story screens: loaded when a story starts, released when it hands over.
public final class ResourceManager {
    private static ResourceManager instance = null;
    public boolean loaded = false;

    public static ResourceManager getInstance() {
        if (instance == null) instance = new ResourceManager();
        return instance;
    }

    // the menu's tunes are not needed while the story shows
    public final void load() {
        MusicPlayer.getInstance().stopCurrent();
        loaded = true;
    }

    public final void release() {
        loaded = false;
        System.gc();
    }
}
