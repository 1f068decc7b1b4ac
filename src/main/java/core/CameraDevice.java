/*
 * Holds the local camera's on/off flag as the app sets it; volatile, so a read on any thread sees
 * the latest write.
 */
package core;

/**
 * 本地摄像头：是否开启由 App（RTC 层）告知。
 */
public class CameraDevice {

    private volatile boolean cameraEnabled = false;

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }
}
