/*
 * Singleton holding the main and sub slots the app passes in. Either slot may be null before
 * setSlots runs or after it is called with nulls. Every method copes with that by doing nothing or
 * returning null.
 */
package video;

import android.view.TextureView;
import android.view.View;

import scene.ViewScene;

/**
 * 主、副两个播放器槽位；App 创建槽位后交给它。
 */
public class VideoViewManager {

    private static final VideoViewManager INSTANCE = new VideoViewManager();

    private volatile PlayerSlot mainSlot;
    private volatile PlayerSlot subSlot;

    public static VideoViewManager getInstance() {
        return INSTANCE;
    }

    public void setSlots(PlayerSlot mainSlot, PlayerSlot subSlot) {
        this.mainSlot = mainSlot;
        this.subSlot = subSlot;
    }

    public PlayerSlot getMainSlot() {
        return mainSlot;
    }

    public PlayerSlot getSubSlot() {
        return subSlot;
    }

    /**
     * 显示副槽位的容器和视频
     */
    public void showSubSlot() {
        // Copies the volatile field once, so a concurrent setSlots cannot swap the slot between
        // the null check and its use.
        PlayerSlot slot = subSlot;
        if (slot == null) {
            return;
        }
        slot.getContainer().setVisibility(View.VISIBLE);
        if (slot.getTextureView() != null) {
            slot.getTextureView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * 场景对应槽位的 TextureView：私聊小窗为副槽位
     */
    public TextureView getTextureView(ViewScene scene) {
        // Every scene other than PRIVATE_CHAT, null included, gets the main slot.
        PlayerSlot slot = scene == ViewScene.PRIVATE_CHAT ? subSlot : mainSlot;
        return slot != null ? slot.getTextureView() : null;
    }
}
