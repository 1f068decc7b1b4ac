/*
 * Singleton holding the play mode and the PK top and height cached from Flutter. Each value is
 * volatile and is read and written on its own, with no checks on range.
 */
package core;

/**
 * 播放器状态：Flutter 层设置的播放模式，以及 updateVideoLayout 传入的 PK 参数（dp）。
 * 播放模式 7 为私聊，8 为本地预览。
 */
public class PlayerManager {

    private static final PlayerManager INSTANCE = new PlayerManager();

    private volatile int playMode = 0;
    /**
     * Boxed so that null can mean not cached; both values start as null and can be set back to
     * null.
     */
    private volatile Double cachedPkTop = null;
    private volatile Double cachedPkHeight = null;

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    /**
     * 缓存 Flutter 层传入的 PK 参数，单位 dp；未缓存时为 null
     */
    public void setCachedPkParams(Double pkTop, Double pkHeight) {
        this.cachedPkTop = pkTop;
        this.cachedPkHeight = pkHeight;
    }

    public Double getCachedPkHeight() {
        return cachedPkHeight;
    }

    public Double getCachedPkTop() {
        return cachedPkTop;
    }
}
