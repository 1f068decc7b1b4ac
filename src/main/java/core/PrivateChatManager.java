/*
 * Singleton of private-chat state: whether a call is active, whether the remote camera is on, a
 * few display flags, and one CameraDevice for the local camera. Only toggleVideoPosition acts on
 * views, through the container returned by PlayerLayoutContainer.getCurrentInstance().
 */
package core;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

/**
 * 私聊状态：通话是否进行中、远端摄像头是否开启（由 App 的 RTC 层告知）和本地摄像头。
 */
public class PrivateChatManager {

    private static final PrivateChatManager INSTANCE = new PrivateChatManager();

    /**
     * One CameraDevice for the life of the singleton; callers change its flag rather than
     * replacing it.
     */
    private final CameraDevice cameraDevice = new CameraDevice();
    private volatile boolean active = false;
    private volatile boolean remoteCameraEnabled = false;
    private volatile boolean pendingShow = false;
    private volatile boolean waitingFirstFrame = false;
    private volatile boolean sdkFullScreen = false;

    public static PrivateChatManager getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isRemoteCameraEnabled() {
        return remoteCameraEnabled;
    }

    public void setRemoteCameraEnabled(boolean remoteCameraEnabled) {
        this.remoteCameraEnabled = remoteCameraEnabled;
    }

    public CameraDevice getCameraDevice() {
        return cameraDevice;
    }

    /**
     * 交换大小窗的视频：当前容器的大窗改为显示另一路，并按摄像头状态重新应用
     */
    public void toggleVideoPosition() {
        // Only the current container is changed; when there is none, the call does nothing.
        PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
        if (container != null) {
            // The flag is flipped before the refresh, so refreshVisibility applies the camera
            // state to the new arrangement.
            container.setVideoPositionRight(!container.videoPositionRight);
            container.refreshVisibility();
        }
    }

    public void setPendingShow(boolean pendingShow) {
        this.pendingShow = pendingShow;
    }

    public void setWaitingFirstFrame(boolean waitingFirstFrame) {
        this.waitingFirstFrame = waitingFirstFrame;
    }

    public boolean isSdkFullScreen() {
        return sdkFullScreen;
    }

    public void setSdkFullScreen(boolean sdkFullScreen) {
        this.sdkFullScreen = sdkFullScreen;
    }
}
