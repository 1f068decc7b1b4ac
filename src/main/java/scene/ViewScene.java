/*
 * Scenes a video view can belong to; VideoViewManager maps PRIVATE_CHAT to the sub slot.
 */
package scene;

/**
 * 视频画面所在的场景。
 */
public enum ViewScene {
    PRIVATE_CHAT // 私聊小窗
}
