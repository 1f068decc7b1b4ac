package com.example.flutter_player_kit_v2.layout;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import logging.Logger;
import core.CameraDevice;
import core.PlayerManager;
import core.PrivateChatManager;

public class PlayerLayoutContainer extends FrameLayout {

    public enum LayoutMode {
        SINGLE,         // 单人模式
        PK_DUAL,        // PK双人模式
        PRIVATE_CHAT    // 私聊模式
    }

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView avatarView;
    public ImageView avatarImage;
    public ImageView leftAvatar;
    public ImageView rightAvatar;
    public TextView bigNameText;
    public TextView rightNameText;

    public String leftName;
    public String leftAvatarUrl;
    public String rightName;
    public String rightAvatarUrl;

    public int layoutFlags;

    public LayoutMode currentMode = LayoutMode.SINGLE;

    // 视频位置在右侧：为 true 时大窗显示本地、小窗显示远程
    public boolean animating2 = false;
    public long lastUpdateTime = 0L;
    public String currentTag = "";
    public double smallWindowWidth = 0.0;
    public volatile boolean isSmallWindowShown = false;

    public float endAlpha = 0.0F;
    public float currentAlpha = 0.0F;
    public Runnable delayedLayoutTask = null;
    public Runnable leftRunnable = null;
    public Runnable modeSwitchTask = null;


    /**
     * Applies the requested local and remote visibility to the big (left) and small (right)
     * windows. A window shows video only if that stream was asked to be visible and its camera is
     * reported on; otherwise it shows an avatar placeholder. This method must touch views only on
     * the main thread.
     */
    public void setVideoVisible(boolean localVisible, boolean remoteVisible) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A call from any other thread is handed to applyVisibility on the main looper, and
            // nothing below runs for that call.
            new Handler(Looper.getMainLooper()).post(() -> PlayerLayoutContainer.this.applyVisibility(localVisible, remoteVisible));
            return;
        }
        PlayerManager playerController = PlayerManager.getInstance();
        // When the player manager reports mode 8, the whole call is skipped and no view changes.
        if (playerController != null && playerController.getMode() == 8) {
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 LOCAL_PREVIEW模式，跳过setVideoVisible（预览模式不处理远程视频状态）");
            return;
        }
        long nowCheck = System.currentTimeMillis();
        String newTag = "本地:" + localVisible + ",远程:" + remoteVisible;
        // Calls less than 100 ms apart are only logged, not dropped; the update still runs. The
        // first call skips this check because lastUpdateTime starts at 0.
        if (lastUpdateTime > 0 && nowCheck - lastUpdateTime < 100L) {
            Logger.warn("PlayerLayoutContainer ⚠️ 检测到快速连续调用 - 间隔: " + (nowCheck - lastUpdateTime) + "ms");
            Logger.warn("PlayerLayoutContainer ⚠️ 上次调用: " + currentTag + " -> 本次调用: " + newTag);
        }
        lastUpdateTime = nowCheck;
        currentTag = newTag;
        Logger.info("PlayerLayoutContainer \uD83C\uDFA5\uD83D\uDD0D setVideoVisible调用 [时间:" + nowCheck + "] - 本地可见: " + localVisible + ", 远程可见: " + remoteVisible);
        Logger.info("PlayerLayoutContainer \uD83C\uDFA5\uD83D\uDD0D 当前状态 - 视频位置右侧: " + animating2 + ", 当前模式: " + currentMode);
        String bigStreamDesc = animating2 ? "本地(左侧大窗)" : "远程(左侧大窗)";
        // animating2 swaps which stream is in which window. For example, animating2=true with
        // local=true and remote=false makes the big window visible and the small one hidden; with
        // animating2=false the same input gives the reverse.
        boolean  bigStreamVisible = animating2 ? localVisible : remoteVisible;
        String smallStreamDesc = animating2 ? "远程(右侧小窗)" : "本地(右侧小窗)";
        boolean smallStreamVisible = animating2 ? remoteVisible : localVisible;
        Logger.info("PlayerLayoutContainer \uD83C\uDFA5 设置视频可见性 - " + bigStreamDesc + ": " + bigStreamVisible + ", " + smallStreamDesc + ": " + smallStreamVisible);
        // Both camera flags stay false if the chat manager or its camera device is null, so each
        // window then falls back to the avatar.
        boolean localCameraEnabled = false;
        boolean remoteCameraEnabled = false;
        PrivateChatManager privateChat = PrivateChatManager.getInstance();
        if (privateChat != null) {
            remoteCameraEnabled = privateChat.isRemoteCameraOn();
            CameraDevice cameraController = privateChat.getCameraDevice();
            if (cameraController != null) {
                localCameraEnabled = cameraController.isCameraOn();
            }
        }
        Logger.info("PlayerLayoutContainer \uD83D\uDD0D 实际摄像头状态 - 本地: " + localCameraEnabled + ", 远程: " + remoteCameraEnabled);
        logViewState("开始处理前");
        try {
            if (this.leftContainer != null) {
                // The camera check follows the same swap as bigStreamVisible, so the big window
                // checks the camera of whichever stream it holds.
                boolean bigVisible = animating2 ?
                        (bigStreamVisible && localCameraEnabled) :         // animating2=true: bigStream是本地，检查本地摄像头
                        (bigStreamVisible && remoteCameraEnabled);  // animating2=false: bigStream是远程，检查远程摄像头

                if (bigVisible) {
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + bigStreamDesc + " 摄像头开启 - 隐藏左侧头像背景");
                    this.leftContainer.setBackground(null);
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 移除大窗口渐变背景");
                    if (this.leftAvatar != null) this.leftAvatar.setVisibility(View.GONE);
                    if (this.avatarView != null) this.avatarView.setVisibility(View.GONE);
                    if (this.bigNameText != null) this.bigNameText.setVisibility(View.GONE);
                    // The texture refresh is posted 50 ms later instead of run now, after the
                    // avatar and name views have been hidden.
                    new Handler(Looper.getMainLooper()).postDelayed(PlayerLayoutContainer.this::refreshTextureView, 50);
                } else {
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + bigStreamDesc + " 摄像头关闭 - 显示左侧头像背景");
                    Logger.info("PlayerLayoutContainer \uD83D\uDD0D 左侧头像信息检查 - 名字: " + this.leftName + ", URL: " + this.leftAvatarUrl + ", ImageView存在: " + (this.leftAvatar != null));
                    hideVideoViews(this.leftContainer);
                    this.leftContainer.setBackground(createGradientBackground());
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 应用紫色渐变背景到大窗口");
                    if (this.leftAvatar == null) {
                        Logger.warn("PlayerLayoutContainer ⚠️ mLeftAvatarImage为null，重新创建大窗口头像");
                        // This may or may not assign leftAvatar, so it is checked again right
                        // below.
                        createAvatarViews();
                    }
                    if (this.leftAvatar != null) {
                        // If the avatar's params are not FrameLayout.LayoutParams, the cast
                        // throws; the catch at the end then logs it, and the rest of this call is
                        // skipped.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.leftAvatar.getLayoutParams();
                        if (params == null) {
                            // The fallback size is 120 dp, centred, used when the avatar has no
                            // params or its width or height is 0 or less.
                            int avatarSizePx = dpToPx(120.0);
                            params = new FrameLayout.LayoutParams(avatarSizePx, avatarSizePx);
                            params.gravity = Gravity.CENTER;
                            this.leftAvatar.setLayoutParams(params);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像布局参数为空，重新创建: " + avatarSizePx + "x" + avatarSizePx + "px");
                        } else if (params.width <= 0 || params.height <= 0) {
                            int res = dpToPx(120.0);
                            params.width = res;
                            params.height = res;
                            params.gravity = Gravity.CENTER;
                            this.leftAvatar.setLayoutParams(params);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像尺寸为0，重新设置: " + res + "x" + res + "px");
                        }
                        // A detached avatar is re-added to the big window with the params fixed
                        // above.
                        if (this.leftAvatar.getParent() == null) {
                            this.leftContainer.addView(this.leftAvatar, params);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像不在容器中，重新添加");
                        }
                        if (this.leftAvatarUrl == null || this.leftAvatarUrl.isEmpty()) {
                            // 无头像地址时按名字生成不透明的默认颜色，纯黑则换成灰色
                            String nameForColor = (this.leftName != null && !this.leftName.isEmpty()) ? this.leftName : "用户";
                            // The colour comes from the name's hash: its low 24 bits become RGB,
                            // and alpha is forced to 0xFF. For example, hash 0x12345678 gives
                            // 0xFF345678. The same name always gives the same colour, and a null
                            // or empty name uses the fixed default string.
                            int bgColor = (nameForColor.hashCode() & 0xFFFFFF) | 0xFF000000;
                            // Low 24 bits of zero would give opaque black (0xFF000000). That value
                            // is replaced with grey 0xFF666666, which is -10066330.
                            if (bgColor == -16777216) bgColor = -10066330;
                            this.leftAvatar.setBackgroundColor(bgColor);
                            Logger.info("PlayerLayoutContainer \uD83D\uDD25 设置默认头像颜色: " + Integer.toHexString(bgColor) + " (名字: " + nameForColor + ")");
                        } else if (this.leftAvatar.getDrawable() == null) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像未加载，重新加载头像: " + this.leftAvatarUrl);
                            loadAvatar(this.leftAvatar, this.leftAvatarUrl, this.leftName, true);
                        } else {
                            // Once an image is loaded, the placeholder colour is cleared so it
                            // does not show around the drawable.
                            this.leftAvatar.setBackgroundColor(0);
                            Logger.info("PlayerLayoutContainer ✅ 大窗口头像已加载，清除背景色");
                        }
                        this.leftAvatar.setVisibility(View.VISIBLE);
                        // This raises the avatar above any video views that are still in the
                        // container.
                        this.leftAvatar.bringToFront();
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 显示大窗口圆形头像 - 头像URL: " + this.leftAvatarUrl + ", 名字: " + this.leftName);
                    } else {
                        // This branch is reached only if the earlier createAvatarViews call left
                        // leftAvatar null; it tries once more and does nothing if that also fails.
                        Logger.error("PlayerLayoutContainer ❌ mLeftAvatarImage创建失败，尝试重新创建");
                        createAvatarViews();
                        if (this.leftAvatar != null) {
                            if (this.leftAvatarUrl == null || this.leftAvatarUrl.isEmpty()) {
                                String str3 = (this.leftName != null && !this.leftName.isEmpty()) ? this.leftName : "用户";
                                int colorInt = (str3.hashCode() & 0xFFFFFF) | 0xFF000000;
                                if (colorInt == -16777216) colorInt = -10066330;
                                this.leftAvatar.setBackgroundColor(colorInt);
                            } else {
                                loadAvatar(this.leftAvatar, this.leftAvatarUrl, this.leftName, true);
                            }
                            this.leftAvatar.setVisibility(View.VISIBLE);
                            this.leftAvatar.bringToFront();
                            Logger.info("PlayerLayoutContainer ✅ 大窗口头像重新创建成功");
                        }
                    }
                    if (this.avatarView != null) this.avatarView.setVisibility(View.GONE);
                    if (this.bigNameText == null) {
                        Logger.warn("PlayerLayoutContainer ⚠️ mLeftNameText为null，创建新的TextView");
                        this.bigNameText = new TextView(getContext());
                        // The text is white (-1), 16 in sp units (unit 2), with a black shadow.
                        this.bigNameText.setTextColor(-1);
                        this.bigNameText.setTextSize(2, 16f);
                        this.bigNameText.setGravity(Gravity.CENTER);
                        this.bigNameText.setShadowLayer(4.0f, 2.0f, 2.0f, -16777216);
                    }
                    if (this.leftName != null && !this.leftName.isEmpty()) {
                        // A view can have only one parent, so the label is detached first;
                        // otherwise addView would throw. Re-adding it each time also puts it on
                        // top of the container.
                        if (this.bigNameText.getParent() != null) ((ViewGroup) this.bigNameText.getParent()).removeView(this.bigNameText);
                        this.bigNameText.setText(this.leftName);
                        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(-2, -2);
                        nameParams.gravity = Gravity.CENTER;
                        // The name sits centred, 80 dp below the centre, under the 120 dp avatar.
                        nameParams.topMargin = dpToPx(80.0);
                        this.leftContainer.addView(this.bigNameText, nameParams);
                        this.bigNameText.setVisibility(View.VISIBLE);
                        this.bigNameText.bringToFront();
                        this.bigNameText.setAlpha(1.0f);
                        Logger.info("PlayerLayoutContainer \uD83D\uDD24 显示名字: \"" + this.leftName + "\" at center+80dp");
                    } else {
                        Logger.warn("PlayerLayoutContainer ⚠️ mLeftName为空，隐藏名字文本");
                        if (this.bigNameText != null) this.bigNameText.setVisibility(View.GONE);
                    }
                    Logger.info("PlayerLayoutContainer \uD83D\uDD27 左侧头像视图已预初始化，直接显示");
                    // showBigWindow is posted so it runs after the view changes above have been
                    // queued for layout.
                    this.leftContainer.post(PlayerLayoutContainer.this::showBigWindow);
                }
            }
            if (this.rightContainer != null) {
                boolean smallVisible = animating2 ?
                        (smallStreamVisible && remoteCameraEnabled) :       // animating2=true: smallStream是远程，检查远程摄像头
                        (smallStreamVisible && localCameraEnabled);   // animating2=false: smallStream是本地，检查本地摄像头

                if (smallVisible) {
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + smallStreamDesc + " 摄像头开启 - 隐藏右侧头像");
                    // The loop walks backwards so removing a child does not shift the indexes
                    // still to be visited.
                    for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                        View child = rightContainer.getChildAt(i);
                        Object tag = child.getTag();
                        if (tag != null && ("border_overlay".equals(tag) || "black_background".equals(tag))) {
                            rightContainer.removeViewAt(i);
                            Logger.info("PlayerLayoutContainer \uD83C\uDFA8 移除overlay: " + tag);
                        }
                    }
                    // Both overlays were just removed. In private chat only the border is added
                    // back, through addBorderOverlay(false, false); other modes get no overlay.
                    if (currentMode == LayoutMode.PRIVATE_CHAT) {
                        addBorderOverlay(false, false);
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 私聊模式：保留白色边框(无黑色背景，不强制可见)");
                    }
                    rightContainer.setBackground(null);
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 摄像头开启：移除黑色背景");
                    if (rightAvatar != null) rightAvatar.setVisibility(View.GONE);
                    if (avatarImage != null) avatarImage.setVisibility(View.GONE);
                    if (rightNameText != null) rightNameText.setVisibility(View.GONE);
                    // The small window is revealed 50 ms later, after its avatar and name views
                    // have been hidden.
                    new Handler(Looper.getMainLooper()).postDelayed(PlayerLayoutContainer.this::revealRightContainer, 50);
                } else {
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + smallStreamDesc + " 摄像头关闭 - 显示右侧圆形头像");
                    Logger.info("PlayerLayoutContainer \uD83D\uDD0D 右侧头像信息检查 - 名字: " + this.rightName + ", URL: " + this.rightAvatarUrl + ", ImageView存在: " + (this.rightAvatar != null));
                    hideVideoViews(this.rightContainer);
                    if (this.rightAvatar == null) {
                        Logger.warn("PlayerLayoutContainer ⚠️ mRightAvatarImage为null，重新创建小窗口头像");
                        createAvatarViews();
                    }
                    if (this.rightAvatar != null) {
                        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) this.rightAvatar.getLayoutParams();
                        if (avatarParams == null) {
                            // The small avatar is 60% of smallWindowWidth; for example, 300 px
                            // gives 180 px. If the width is 0 or unset, the result is 0, and 109
                            // dp is used instead.
                            int res = (int)(this.smallWindowWidth * 0.60000002f);
                            if (res <= 0) res = dpToPx(109.0);
                            avatarParams = new FrameLayout.LayoutParams(res, res);
                            avatarParams.gravity = Gravity.CENTER;
                            this.rightAvatar.setLayoutParams(avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像布局参数为空，重新创建: " + res + "x" + res + "px");
                        } else if (avatarParams.width <= 0 || avatarParams.height <= 0) {
                            int res = (int)(this.smallWindowWidth * 0.60000002f);
                            if (res <= 0) res = dpToPx(109.0);
                            avatarParams.width = res;
                            avatarParams.height = res;
                            avatarParams.gravity = Gravity.CENTER;
                            this.rightAvatar.setLayoutParams(avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像尺寸为0，重新设置: " + res + "x" + res + "px");
                        }
                        if (this.rightAvatar.getParent() == null) {
                            // 头像插在黑色背景之上，没有黑色背景时放在最底层
                            int insertIndex = 0;
                            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                                Object tag = rightContainer.getChildAt(i).getTag();
                                if (tag != null && "black_background".equals(tag)) {
                                    insertIndex = i + 1;
                                    break;
                                }
                            }
                            rightContainer.addView(this.rightAvatar, insertIndex, avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像不在容器中，重新添加到索引: " + insertIndex);
                        }
                        if (this.rightAvatarUrl == null || this.rightAvatarUrl.isEmpty()) {
                            String nameForColor = (this.rightName != null && !this.rightName.isEmpty()) ? this.rightName : "用户";
                            int bgColor = (nameForColor.hashCode() & 0xFFFFFF) | 0xFF000000;
                            if (bgColor == -16777216) bgColor = -10066330;
                            this.rightAvatar.setBackgroundColor(bgColor);
                            Logger.info("PlayerLayoutContainer \uD83D\uDD25 设置小窗口默认头像颜色: " + Integer.toHexString(bgColor) + " (名字: " + nameForColor + ")");
                        } else if (this.rightAvatar.getDrawable() == null) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像未加载，重新加载头像: " + this.rightAvatarUrl);
                            loadAvatar(this.rightAvatar, this.rightAvatarUrl, this.rightName, false);
                        } else {
                            this.rightAvatar.setBackgroundColor(0);
                            Logger.info("PlayerLayoutContainer ✅ 小窗口头像已加载，清除背景色");
                        }
                        this.rightAvatar.setVisibility(View.VISIBLE);
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 显示小窗口圆形头像 - 头像URL: " + this.rightAvatarUrl + ", 名字: " + this.rightName);
                    } else {
                        Logger.error("PlayerLayoutContainer ❌ mRightAvatarImage创建失败，无法显示小窗口头像");
                        if (currentMode == LayoutMode.PRIVATE_CHAT) {
                            // In private chat the black background and border go on only after
                            // isSmallWindowShown is true. Until then, the small window gets no
                            // overlays.
                            if (isSmallWindowShown) {
                                Logger.warn("PlayerLayoutContainer ⚠️ 头像创建失败，小窗已显示，创建黑色背景和白色边框");
                                addBorderOverlay(true, false);
                            } else {
                                Logger.warn("PlayerLayoutContainer ⚠️ 头像创建失败，但小窗未显示（等待首帧事件），跳过添加边框");
                            }
                        }
                    }
                    if (currentMode == LayoutMode.PRIVATE_CHAT) {
                        if (isSmallWindowShown) {
                            addBorderOverlay(true, false);
                            Logger.info("PlayerLayoutContainer \uD83C\uDFA8 私聊模式：小窗已显示，应用白色边框+黑色背景");
                        } else {
                            Logger.info("PlayerLayoutContainer ⏳ 私聊模式：小窗未显示（等待首帧事件），跳过添加边框和背景");
                        }
                        // The reorder runs only when the avatar is a child of this container.
                        if (rightAvatar != null && rightAvatar.getParent() == rightContainer) {
                            // 保证层级顺序：黑色背景 -> 头像 -> 白色边框
                            int avatarIndex = rightContainer.indexOfChild(rightAvatar);
                            int blackIndex = -1;
                            int borderIndex = -1;
                            // The scan keeps the last index of each tag. Nothing is moved unless
                            // the black background, the border and the avatar are all found.
                            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                                View child = rightContainer.getChildAt(i);
                                Object childTag = child.getTag();
                                if (childTag != null && "black_background".equals(childTag)) {
                                    blackIndex = i;
                                } else if (childTag != null && "border_overlay".equals(childTag)) {
                                    borderIndex = i;
                                }
                            }
                            if (blackIndex >= 0 && borderIndex >= 0 && avatarIndex >= 0) {
                                if (avatarIndex < blackIndex || avatarIndex > borderIndex) {
                                    rightContainer.removeView(rightAvatar);
                                    rightContainer.addView(rightAvatar, borderIndex);
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD27 调整头像层级：黑色背景(" + blackIndex + ") -> 头像(" + rightContainer.indexOfChild(rightAvatar) + ") -> 白色边框(" + borderIndex + ")");
                                }
                            }
                        } else if (rightAvatar == null) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像不存在，尝试重新创建");
                            createAvatarViews();
                            if (rightAvatar != null) {
                                if (this.rightAvatarUrl == null || this.rightAvatarUrl.isEmpty()) {
                                    String nameForColor = (this.rightName != null && !this.rightName.isEmpty()) ? this.rightName : "用户";
                                    int bgColor = (nameForColor.hashCode() & 0xFFFFFF) | 0xFF000000;
                                    if (bgColor == -16777216) bgColor = -10066330;
                                    this.rightAvatar.setBackgroundColor(bgColor);
                                } else {
                                    loadAvatar(this.rightAvatar, this.rightAvatarUrl, this.rightName, false);
                                }
                                this.rightAvatar.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Outside private chat the small window's background is cleared, and no
                        // border is applied.
                        rightContainer.setBackground(null);
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 PK模式：不应用白色边框");
                    }
                    if (avatarImage != null) avatarImage.setVisibility(View.GONE);
                    if (rightNameText != null) {
                        rightNameText.setVisibility(View.GONE);
                        Logger.info("PlayerLayoutContainer \uD83D\uDD24 小窗口：隐藏名字文本");
                    }
                    // The small window refresh is posted so it runs after the changes above.
                    rightContainer.post(PlayerLayoutContainer.this::refreshSmallWindow);
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 小窗口圆形头像显示完成（黑色背景+白色边框+圆角）");
                }
            }
            Logger.info("PlayerLayoutContainer ✅ 视频可见性设置完成");
            logViewState("处理完成后");
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 设置视频可见性失败: " + e.getMessage());
        }
    }
}
