package com.example.flutter_player_kit_v2.layout;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import logging.Logger;

import video.VideoViewManager;
import video.PlayerSlot;

import player.ViewScene;
import player.PlayerManager;

/**
 * 播放器布局容器，负责管理左右视频容器和头像显示
 * 支持单画面、PK双画面和私聊模式
 */
public class PlayerLayoutContainer extends FrameLayout {
    // 单例引用
    public static PlayerLayoutContainer instance;

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView avatarImage;
    public ImageView leftAvatar;
    public ImageView rightAvatar;
    public String stateText;
    public int stateCode;
    public boolean videoPositionRight = false;
    public double widthRatio = 0.0;
    public double heightRatio = 0.0;
    public boolean hasPrivateChatParams = false;
    public Runnable privateChatTimeoutTask = null;

    public volatile boolean isSmallWindowShown = false;
    public float currentAlpha = 0.0f;

    public LayoutMode pendingMode = null;
    public Runnable delayedLayoutTask = null;

    /**
     * -1 is the initial value, before any position has been stored.
     */
    public float savedX = -1;

    public enum LayoutMode {
        SINGLE, PK_DUAL, PRIVATE_CHAT
    }

    public Runnable modeSwitchTask = null;
    public Runnable fullscreenResetTask = null;
    public Runnable clearRunnable = null;
    public Runnable visibilityTask = null;


    /**
     * A null second argument leaves the matching option of assignSlots unset.
     */
    public void applyViews(View[] views) {
        assignSlots(views, null);
    }

    /**
     * Shows the private chat small window in rightContainer. The order is: make it visible with a
     * border and bring it to the front, move the sub slot into it, show the TextureView, restore
     * alpha, then verify 200 ms later. rightContainer must be non-null.
     */
    public final void showPrivateChat(boolean animating) {
        Logger.info("PKV2-DEBUG: [PrivateChat] 设置小窗可见性为VISIBLE...");
        rightContainer.setVisibility(VISIBLE);
        Logger.info("PKV2-DEBUG: [PrivateChat] 调用 applyWhiteBorderToRightContainer...");

        // The animating flag is passed on negated. The log below reads the same flag as the camera
        // state.
        addBorderOverlay(!animating, true);
        Logger.info("PKV2-DEBUG: [PrivateChat] 设置透明度为1.0...");
        rightContainer.setAlpha(1.0f);
        Logger.info("PKV2-DEBUG: [PrivateChat] 调用 bringToFront...");
        rightContainer.bringToFront();

        Logger.info("PKV2-I: [PrivateChat] 🎨 边框添加完成并显示(摄像头状态: " + (animating ? "开启" : "关闭") + ")");

        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 显示后容器状态:");
        Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility());
        Logger.info("PKV2-DEBUG: [PrivateChat]   透明度: " + rightContainer.getAlpha());
        Logger.info("PKV2-DEBUG: [PrivateChat]   尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());

        Logger.info("PKV2-DEBUG: [PrivateChat] 获取 VideoViewManager 实例...");
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager != null) {
            // 检查并确保副槽位容器在右侧容器中
            try {
                PlayerSlot subSlot = viewManager.getSubSlot();
                if (subSlot != null) {
                    View subSlotContainer = subSlot.getContainer();
                    if (subSlotContainer != null) {
                        ViewParent currentParent = subSlotContainer.getParent();
                        // A view can have only one parent, and addView throws if it still has one,
                        // so it is detached first. If the old parent is not a ViewGroup, addView
                        // throws, the catch below logs it, and the method goes on.
                        if (currentParent != rightContainer) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 副槽位容器不在右侧容器中，父容器: " + (currentParent != null ? currentParent.getClass().getSimpleName() : "null"));
                            Logger.warn("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                            if (currentParent != null && currentParent instanceof ViewGroup) {
                                ((ViewGroup) currentParent).removeView(subSlotContainer);
                                Logger.info("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                            }
                            // MATCH_PARENT makes the sub slot fill the small window, whatever
                            // params it had in its old parent.
                            FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            );
                            rightContainer.addView(subSlotContainer, subParams);
                            Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器");
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已在右侧容器中");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 检查副槽位容器位置异常: " + e.getMessage());
            }

            Logger.info("PKV2-DEBUG: [PrivateChat] 调用 viewManager.showPrivateChatSubSlot()...");
            // This runs even when the reparent above failed, because that failure is caught and
            // only logged.
            viewManager.showPrivateChatSubSlot();
            Logger.info("PKV2-I: [PrivateChat] ✅ 已通知VideoViewManager显示副槽位");

            try {
                View subSlotView = viewManager.getTextureView(ViewScene.PRIVATE_CHAT);
                if (subSlotView != null) {
                    subSlotView.setVisibility(VISIBLE);
                    subSlotView.setAlpha(1.0f);
                    // Z only orders the view among children of the same parent. It lifts the
                    // TextureView above its siblings in the slot container, not above views in
                    // other containers.
                    subSlotView.setZ(10.0f);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 显示 TextureView");

                    ViewParent parent = subSlotView.getParent();
                    if (parent instanceof ViewGroup) {
                        ViewGroup slotContainer = (ViewGroup) parent;
                        slotContainer.setVisibility(VISIBLE);
                        slotContainer.setAlpha(1.0f);
                        Logger.info("PKV2-I: [PrivateChat] ✅ 显示 slot container");

                        // 确保 slot container 在右侧容器中
                        ViewParent containerParent = slotContainer.getParent();
                        // If the TextureView's parent is the same view as the sub slot container
                        // handled above, it is already in rightContainer and this branch is
                        // skipped. A different container is moved in here.
                        if (containerParent != rightContainer) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ slot container不在右侧容器中，父容器: " + (containerParent != null ? containerParent.getClass().getSimpleName() : "null"));
                            if (containerParent != null && containerParent instanceof ViewGroup) {
                                ((ViewGroup) containerParent).removeView(slotContainer);
                            }
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            );
                            rightContainer.addView(slotContainer, params);
                            Logger.info("PKV2-I: [PrivateChat] ✅ slot container已添加到右侧容器");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [PrivateChat] 显示 slot container 和 TextureView 时异常: " + e.getMessage());
            }
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ VideoViewManager实例为null");
        }

        // 私聊模式下恢复副槽位和主槽位的 alpha / 可见性
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：开始检查副槽位alpha恢复");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ showRunnable：PlayerManager为null");
            } else {
                int currentMode = playerManager.getCurrentMode();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：当前模式=" + currentMode);
                // 模式 7 为私聊模式
                if (currentMode != 7 || viewManager == null) {
                    Logger.debug("PKV2-DIAG: [PrivateChat] showRunnable：当前模式不是PRIVATE_CHAT或viewManager为null，跳过alpha恢复");
                } else {
                    PlayerSlot subSlot = viewManager.getSubSlot();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：副槽位=" + (subSlot != null ? subSlot.getSlotInfo() : "null"));
                    // The check needs rightContainer to be VISIBLE, so it depends on the
                    // setVisibility call at the top of this method running first.
                    if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != VISIBLE) {
                        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ showRunnable：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                                + ", subSlot.isVisible()=" + (subSlot != null ? String.valueOf(subSlot.isVisible()) : "N/A")
                                + ", container.visibility=" + rightContainer.getVisibility());
                    } else {
                        float containerAlpha = rightContainer.getAlpha();
                        float subSlotAlpha = subSlot.getContainer().getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：容器alpha=" + containerAlpha + ", 副槽位alpha=" + subSlotAlpha);
                        if (subSlotAlpha < 1.0f) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 小窗口容器已显示，恢复副槽位alpha: " + subSlotAlpha + " → 1.0");
                            subSlot.setContainerAlpha(1.0f);
                            subSlot.refreshAlpha();
                        } else {
                            Logger.info("PKV2-DIAG: [PrivateChat] ✅ showRunnable：副槽位alpha已为1.0，无需恢复");
                        }

                        // This has its own catch, so an error on the main slot is logged
                        // separately and does not undo the sub slot restore already done.
                        try {
                            PlayerSlot mainSlot = viewManager.getMainSlot();
                            if (mainSlot != null && mainSlot.isActive() && mainSlot.isVisible()) {
                                float mainContainerAlpha = mainSlot.getContainer().getAlpha();
                                View textureView = mainSlot.getTextureView();
                                if (textureView != null) {
                                    int textureVisibility = textureView.getVisibility();
                                    float textureAlpha = textureView.getAlpha();
                                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：检查主槽位状态 - 容器alpha=" + mainContainerAlpha
                                            + ", TextureView可见性=" + textureVisibility + ", TextureView alpha=" + textureAlpha);

                                    boolean restored = false;
                                    if (mainContainerAlpha < 1.0f) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位容器alpha < 1.0 (" + mainContainerAlpha + ")，强制恢复为1.0");
                                        mainSlot.setContainerAlpha(1.0f);
                                        restored = true;
                                    }
                                    if (textureVisibility != VISIBLE) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView不可见，强制恢复为VISIBLE");
                                        textureView.setVisibility(VISIBLE);
                                        restored = true;
                                    }
                                    if (textureAlpha < 1.0f) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView alpha < 1.0 (" + textureAlpha + ")，强制恢复为1.0");
                                        textureView.setAlpha(1.0f);
                                        restored = true;
                                    }
                                    // Layout and redraw are requested only when a value actually
                                    // changed, so a healthy main slot costs no extra layout pass.
                                    if (restored) {
                                        textureView.requestLayout();
                                        textureView.invalidate();
                                        Logger.info("PKV2-FIX: [PrivateChat] ✅ showRunnable：主槽位状态已恢复");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-E: [PrivateChat] showRunnable：检查主槽位状态异常: " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 恢复副槽位alpha异常: " + e.getMessage());
        }

        // 标记小窗已显示
        isSmallWindowShown = true;
        Logger.info("PKV2-I: [PrivateChat] ✅ 小窗显示完成，已标记为已显示状态");

        final VideoViewManager finalViewManager = viewManager;
        // verifyAlphaState runs 200 ms later on rightContainer's queue, after this frame's alpha
        // and visibility changes have settled. The captured manager may be null when the lookup
        // above failed.
        rightContainer.postDelayed(() -> {
            verifyAlphaState(finalViewManager);
        }, 200);
    }

    /**
     * leftContainer and rightContainer must already exist. The avatars are added last, so they
     * draw above existing children. They start GONE and take no clicks or focus, so touches reach
     * the video below. A second call adds a second pair and overwrites the fields.
     */
    public final void createAvatarViews() {
        leftAvatar = new ImageView(getContext());
        leftAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        leftAvatar.setClickable(false);
        leftAvatar.setFocusable(false);
        leftAvatar.setVisibility(View.GONE);

        rightAvatar = new ImageView(getContext());
        rightAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rightAvatar.setClickable(false);
        rightAvatar.setFocusable(false);
        rightAvatar.setVisibility(View.GONE);

        // true styles the left avatar and false the right one.
        applyAvatarStyle(leftAvatar, true);
        applyAvatarStyle(rightAvatar, false);

        leftContainer.addView(leftAvatar);
        rightContainer.addView(rightAvatar);

        Logger.info("PlayerLayoutContainer 🎨 头像视图创建完成");
    }

    /**
     * This only logs. No default parameters are applied, and private chat keeps waiting for real
     * ones.
     */
    public final void checkPrivateChatParams() {
        if (pendingMode == LayoutMode.PRIVATE_CHAT && !hasPrivateChatParams) {
            Logger.warn("PlayerLayoutContainer ⚠️ 私聊参数超时（1秒）仍未设置，继续等待真正参数，不使用默认值");
        }
    }

    public final GradientDrawable createGradientBackground() {
        GradientDrawable gradient = new GradientDrawable();
        // An alpha of 204 out of 255 gives each stop about 80% opacity, so the video behind shows
        // through.
        gradient.setColors(new int[]{Color.argb(204, 92, 115, 204), Color.argb(204, 107, 107, 201),
                Color.argb(204, 128, 97, 204)});
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        return gradient;
    }


    /**
     * This only stores the flag and logs it. No relayout happens here, so call requestRelayout for
     * the layout to follow.
     */
    public void setVideoPositionRight(boolean videoPositionRight) {
        this.videoPositionRight = videoPositionRight;


        Logger.info("PlayerLayoutContainer 🔄 视频位置状态更新: " + (videoPositionRight ? "本地在右侧(大窗)" : "本地在左侧(小窗)"));
    }

    /**
     * This only delegates to validatePkLayout.
     */
    public final void requestRelayout() {

        validatePkLayout();
    }

    /*
     * 输出左右容器及其子视图的层级调试信息
     */
    public final void logViewHierarchy() {
        Logger.info("PlayerLayoutContainer ===== 视图层级调试信息 =====");
        Logger.info("PlayerLayoutContainer PlayerLayoutContainer: " + getWidth() + "x" + getHeight() + ", Y=" + getY()
                + ", Visibility=" + getVisibility());
        Logger.info("PlayerLayoutContainer └─ LeftVideoContainer: " + leftContainer.getWidth() + "x" + leftContainer.getHeight()
                + ", X=" + leftContainer.getX() + ", Y=" + leftContainer.getY() + ", Visibility=" + leftContainer.getVisibility());
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "]: " + child.getClass().getSimpleName() + " "
                    + child.getWidth() + "x" + child.getHeight() + ", Visibility=" + child.getVisibility());
        }
        Logger.info("PlayerLayoutContainer └─ RightVideoContainer: " + rightContainer.getWidth() + "x" + rightContainer.getHeight()
                + ", X=" + rightContainer.getX() + ", Y=" + rightContainer.getY() + ", Visibility=" + rightContainer.getVisibility());
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "]: " + child.getClass().getSimpleName() + " "
                    + child.getWidth() + "x" + child.getHeight() + ", Visibility=" + child.getVisibility());
        }
        Logger.info("PlayerLayoutContainer ===========================");
    }

    /*
     * 异步通知布局就绪
     */
    public final void notifyPkLayoutReady() {
        Logger.info("PlayerLayoutContainer 🛡️ [JNI-SAFE] PK布局操作已在当前帧完成，View状态稳定");
        // This only logs, 50 ms later. It is posted on this view's queue, so it runs on the UI
        // thread after the current frame.
        postDelayed(() -> {
            Logger.info("PlayerLayoutContainer ✅ [JNI-SAFE] Flutter可以安全访问PK视图");
        }, 50);
    }

}
