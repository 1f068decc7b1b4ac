/*
 * Pairs a slot name with the container the app created and the TextureView inside it. Visibility
 * is read live from the container, while the bound flag is only what the app last set.
 */
package video;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 播放器在屏幕上的槽位：一个容器，里面是播放器渲染用的 TextureView。
 */
public class PlayerSlot {

    private final String slotName;
    private final ViewGroup container;
    private final TextureView textureView;
    /**
     * Volatile, so a flag the app sets on one thread is seen on others.
     */
    private volatile boolean active = false;

    public PlayerSlot(String slotName, ViewGroup container, TextureView textureView) {
        this.slotName = slotName;
        this.container = container;
        this.textureView = textureView;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public String getSlotName() {
        return slotName;
    }

    /**
     * 容器是否显示
     */
    public boolean isVisible() {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden, and the TextureView's own
        // visibility is not consulted.
        return container.getVisibility() == View.VISIBLE;
    }

    /**
     * 是否已绑定播放器
     */
    public boolean isActive() {
        return active;
    }

    /**
     * App 在播放器绑定或解绑时调用
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setContainerAlpha(float alpha) {
        container.setAlpha(alpha);
    }

    /**
     * 修改后重绘
     */
    public void refresh() {
        container.invalidate();
    }
}
