package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import logging.Logger;
import privatechat.PrivateChatManager;

public class PlayerLayoutContainer extends FrameLayout {
    // 定义布局的3种模式
    public enum LayoutMode {
        SINGLE,        // 单主播（全屏）
        PK_DUAL,       // 双人PK（左右分屏）
        PRIVATE_CHAT   // 私聊模式（PK布局 + 小窗）
    }

    public FrameLayout leftContainer;    // 左侧容器
    public FrameLayout rightContainer;   // 右侧容器

    // 头像与文字视图
    public ImageView ivLeftAvatar;
    public ImageView ivRightAvatar;
    public TextView tvLeftAvatarText;
    public TextView tvRightAvatarText;
    public String pkMode;
    public int remoteFullWidth;

    public AnimatorSet currentAnimator;
    public LayoutMode currentMode = LayoutMode.SINGLE;
    public boolean isAnimating = false;

    /**
     * A width or height of 0 means the small window cannot be shown by showSmallWindowIfReady or
     * the fallback check.
     */
    public double privateChatSmallX = 0.0;
    public double privateChatSmallW = 0.0;
    public double privateChatSmallH = 0.0;

    public boolean hasRealShapeParams = false; // ✅ 是否已获得真实形状参数

    public long lastVisibilityChangeMs = 0L;

    public volatile boolean isSmallWindowShown = false;            // 小窗是否已经显示（防止重复显示）
    public volatile boolean isSmallWindowAllowedToShow = false;    // 是否允许显示小窗
    public volatile boolean isRemoteVideoCanvasReady = false;      // 远端视频画布是否准备就绪
    public int sessionId = 0;
    public volatile boolean isPrivateChatSmallWindowOpen = false;  // 私聊小窗锁定（防止私聊模式被意外重置）
    public volatile boolean isAllowedToResetPrivateChat = false;
    /**
     * Start of the 5000 ms guard against leaving PRIVATE_CHAT.
     */
    public long privateChatRequestTime = 0L;                       // 私聊开始时间（用于计算私聊时长）
    /**
     * Set only when switchToMode actually changes mode. It drives the 800 ms SINGLE grace period.
     */
    public long lastRoomSwitchTime = 0L;                           // 上次模式切换时间戳（用于切换保护期）

    public float dx = 0.0F;
    public float dy = 0.0F;
    public LayoutMode pendingLayoutMode = null;
    public boolean pendingAnimate = false;

    // ❤️ 小窗持续监听机制（心跳检测）
    public Handler breathingHandler = new Handler(Looper.getMainLooper());     // 监听心跳Handler
    public Runnable breathingRunnable = null;                 // 监听心跳任务
    public volatile boolean isBreathingCheckRunning = false; // 监听是否正在运行（防止重复启动）
    public Runnable fallbackRunnable = null;                  // 重试布局任务
    public Runnable singleModeVerificationRunnable = null;    // SINGLE模式验证任务

    /**
     * 校正左右容器尺寸，并输出布局完成后的实际位置
     */
    public final void fixContainerSizes(int width, int height) {
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        boolean fixed = false;
        // Both containers are forced to the same width×height. A layout pass is requested only if
        // one of them changed.
        if (leftParams.width != width || leftParams.height != height) {
            Logger.warn("PKV2-LAYOUT: 🔧 左侧容器尺寸异常，强制修复: "
                    + leftParams.width + "x" + leftParams.height + " -> " + width + "x" + height);
            leftParams.width = width;
            leftParams.height = height;
            leftContainer.setLayoutParams(leftParams);
            fixed = true;
        }
        if (rightParams.width != width || rightParams.height != height) {
            Logger.warn("PKV2-LAYOUT: 🔧 右侧容器尺寸异常，强制修复: "
                    + rightParams.width + "x" + rightParams.height + " -> " + width + "x" + height);
            rightParams.width = width;
            rightParams.height = height;
            rightContainer.setLayoutParams(rightParams);
            fixed = true;
        }
        if (fixed) {
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();
            Logger.info("PKV2-LAYOUT: 🔧 容器尺寸已修复并触发重新布局");
        }
        // requestLayout only schedules a pass, so these positions come from the previous layout.
        Logger.info("PKV2-LAYOUT: 🔍 布局应用完成后的实际位置验证:");
        Logger.info("PKV2-LAYOUT:   左侧容器实际位置: " + (int) leftContainer.getX() + ","
                + (int) leftContainer.getY() + " " + leftContainer.getWidth() + "x" + leftContainer.getHeight() + "px");
        Logger.info("PKV2-LAYOUT:   右侧容器实际位置: " + (int) rightContainer.getX() + ","
                + (int) rightContainer.getY() + " " + rightContainer.getWidth() + "x" + rightContainer.getHeight() + "px");
        Logger.info("PKV2-LAYOUT:   左侧容器可见性: " + leftContainer.getVisibility());
        Logger.info("PKV2-LAYOUT:   右侧容器可见性: " + rightContainer.getVisibility());
    }

    /**
     * 递归显示容器中的视频渲染视图（跳过由各模式自行管理的RTMP播放视图）
     */
    public final void showVideoViewsIn(ViewGroup group) {
        // Any group other than leftContainer, including nested groups reached by recursion, is
        // logged as the right side.
        String side = (group == leftContainer) ? "左侧" : "右侧";
        Logger.info("PlayerLayoutContainer 🔥📺 开始显示" + side + "容器中的视频视图");
        int shownCount = 0;
        try {
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                String simpleName = child.getClass().getSimpleName();
                // Views are matched by class name. A render view is shown but not searched
                // further. Any other ViewGroup is searched recursively.
                if (!simpleName.contains("TextureView") && !simpleName.contains("SurfaceView")
                        && !simpleName.contains("VideoView") && !simpleName.contains("RenderView")) {
                    if (child instanceof ViewGroup) {
                        showVideoViewsIn((ViewGroup) child);
                    }
                } else if (!simpleName.contains("TXCloud") && !simpleName.contains("CloudVideo")) {
                    Logger.info("PlayerLayoutContainer 🔥 显示视频渲染视图: " + simpleName
                            + " (之前可见: " + (child.getVisibility() == View.VISIBLE)
                            + ", 之前alpha: " + child.getAlpha() + ")");
                    child.setVisibility(View.VISIBLE);
                    child.setAlpha(1.0F);
                    child.bringToFront();
                    // Z 10 and bringToFront keep the video above sibling views such as avatars in
                    // the same container.
                    child.setZ(10.0F);
                    Logger.info("PlayerLayoutContainer 🔧 视频画面层级设置: Z=10.0, alpha=1.0");
                    shownCount++;
                } else {
                    Logger.debug("PlayerLayoutContainer 🔧 跳过RTMP播放视图: " + simpleName
                            + " (由各模式自行管理可见性)");
                }
            }
            Logger.info("PlayerLayoutContainer 🔥📺 " + side + "容器显示完成 - 共显示了" + shownCount + "个视频视图");
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 显示TextureView失败: " + e.getMessage());
        }
    }

    /**
     * SINGLE模式布局补救：位置不在(0,0)时强制重置
     */
    public final void repairSingleModeLayout() {
        // ✅ 必须是SINGLE模式，其他都 return
        if (currentMode != LayoutMode.SINGLE) {
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] SINGLE验证任务跳过: 当前模式已是 " + currentMode);
            singleModeVerificationRunnable = null;
            return;
        }
        float x = leftContainer.getX();
        float y = leftContainer.getY();
        Logger.info("PlayerLayoutContainer 🔥 [SINGLE模式修复] 修复后 - X:" + x + ", Y:" + y + ", W:" + leftContainer.getWidth() + ", H:" + leftContainer.getHeight());
        if (x != 0 || y != 0) {
            Logger.warn("PlayerLayoutContainer 🔥 [SINGLE模式修复] 位置异常！强制重置X/Y");
            leftContainer.setX(0);
            leftContainer.setY(0);
            // Translation is reset last, so afterwards X/Y equal the layout left/top.
            leftContainer.setTranslationX(0);
            leftContainer.setTranslationY(0);
            leftContainer.invalidate();
            leftContainer.requestLayout();
        }
        singleModeVerificationRunnable = null;
    }

    /**
     * 启动小窗持续监听（每500ms检查一次，3秒后自动停止）
     */
    public final void startPrivateChatMonitor() {
        // Repeated starts are ignored while the flag is set. Only stopPrivateChatMonitor clears
        // it.
        if (isBreathingCheckRunning) {
            Logger.info("PKV2-I: [PrivateChatMonitor] ⚠️ 监听已在运行，跳过重复启动");
            return;
        }
        isBreathingCheckRunning = true;
        Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 启动小窗持续监听机制（每500ms检查一次）");
        breathingRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop reposts itself every 500 ms while both checks hold. The first failed
                // check ends it for good, but isBreathingCheckRunning stays true, so later starts
                // are skipped until stopPrivateChatMonitor runs.
                if (PlayerLayoutContainer.isSurfaceReady(PlayerLayoutContainer.this)
                        && PlayerLayoutContainer.isRemoteCanvasReady(PlayerLayoutContainer.this)) {
                    PlayerLayoutContainer.monitorPrivateChat(PlayerLayoutContainer.this);
                    if (PlayerLayoutContainer.isSurfaceReady(PlayerLayoutContainer.this)) {
                        PlayerLayoutContainer.getMainHandler(PlayerLayoutContainer.this).postDelayed(this, 500L);
                    }
                    return;
                }
                Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 监听已停止或私聊已结束，退出监听");
            }
        };
        breathingHandler.postDelayed(breathingRunnable, 500L);
        // This one-shot task only calls refreshLayout when the surface is ready. It does not
        // remove the 500 ms task or clear the running flag.
        breathingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PlayerLayoutContainer.isSurfaceReady(PlayerLayoutContainer.this)) {
                    Logger.info("PKV2-I: [PrivateChatMonitor] ⏱️ 接通3秒后，自动停止心跳监听");
                    PlayerLayoutContainer.refreshLayout(PlayerLayoutContainer.this);
                    Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 小窗已稳定，心跳已停止，用户可自由拖动");
                }
            }
        }, 3000L);
    }

    /**
     * 重试布局应用1次
     */
    public final void retryLayoutOnce() {
        // A positive size applies the private-chat layout. A zero size in either dimension uses
        // the fallback layout.
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 重试成功，容器尺寸: " + w + "x" + h + "px");
            applyPrivateChatLayout();
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ 重试后容器尺寸仍为0，放弃应用布局");
            applyFallbackLayout();
        }
        fallbackRunnable = null;
    }

    /**
     * 停止小窗持续监听
     */
    public final void stopPrivateChatMonitor() {
        if (isBreathingCheckRunning) {
            isBreathingCheckRunning = false;
            Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 停止小窗持续监听");
            // Callbacks are removed only from breathingHandler's queue.
            Runnable runnable = this.breathingRunnable;
            if (runnable != null) {
                breathingHandler.removeCallbacks(runnable);
                this.breathingRunnable = null;
            }
        }
    }

    /**
     * 尝试显示小窗（私聊进行中且小窗尚未显示时）
     */
    public final void tryShowSmallWindow(PrivateChatManager pcm) {
        if (pcm.isPrivateChatActive() && !isSmallWindowShown) {
            Logger.info("PKV2-I: [PrivateChat] 🎬 布局完成后显示小窗");
            // The manager's pending flag is cleared before showing, so the window is not requested
            // twice.
            pcm.setPendingShow(false);
            showSmallWindowWithBorder2();
            return;
        }
        Logger.debug("PKV2-D: [PrivateChat] 私聊已结束或小窗已显示，跳过显示");
    }

    /**
     * Applies a mode now, animates to it, or defers it. Deferral covers PRIVATE_CHAT without shape
     * params and a zero-height container.
     */
    public void switchToMode(LayoutMode mode, boolean animate) {
        Logger.info("PlayerLayoutContainer switchToMode called - target: " + mode + ", animate: " + animate + ", current: " + currentMode);
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [switchToMode] 入口 → target=" + mode + ", animate=" + animate +
                    ", leftContainer: size=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() +
                    ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY() +
                    ", layoutParams=" + leftContainer.getLayoutParams().width + "x" + leftContainer.getLayoutParams().height);
        }
        if (rightContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [switchToMode] 入口 → rightContainer: size=" + rightContainer.getWidth() + "x" + rightContainer.getHeight() +
                    ", visible=" + (rightContainer.getVisibility() == View.VISIBLE));
        }

        // 私聊模式需等参数设置后再切换
        if (mode == LayoutMode.PRIVATE_CHAT && !hasRealShapeParams) {
            Logger.warn("PlayerLayoutContainer ⚠️ 延迟切换到私聊模式，等待参数设置");
            pendingLayoutMode = LayoutMode.PRIVATE_CHAT;
            pendingAnimate = animate;
            postDelayed(() -> checkPrivateChatParams(), 1000L);
            return;
        }

        // 私聊模式不允许被意外重置
        if (currentMode == LayoutMode.PRIVATE_CHAT && isPrivateChatSmallWindowOpen && mode != LayoutMode.PRIVATE_CHAT && !isAllowedToResetPrivateChat) {
            long timeSincePrivateChatStart = System.currentTimeMillis() - privateChatRequestTime;
            if (timeSincePrivateChatStart < 5000L) {  // 5秒保护期
                Logger.warn("PlayerLayoutContainer ⚠️ 阻止私聊模式被意外重置 - 保持PRIVATE_CHAT模式 (私聊时长: " + timeSincePrivateChatStart + "ms)");
                return;
            }
            Logger.warn("PlayerLayoutContainer ⚠️ 私聊模式被切换到 " + mode + " (私聊时长: " + timeSincePrivateChatStart + "ms)");
        }

        if (currentMode == mode) {
            Logger.debug("PlayerLayoutContainer Already in target mode: " + mode);

            // ✅ 补救：如果模式标记是SINGLE，但实际布局不对，强制重新应用
            if (mode == LayoutMode.SINGLE) {
                int actualWidth = leftContainer.getWidth();
                float actualX = leftContainer.getX();
                float actualY = leftContainer.getY();
                int containerWidth = getWidth();

                // SINGLE模式应该占满全宽，位置在(0,0)
                boolean isValid = (actualWidth <= 0 || !(actualWidth < containerWidth * 0.9)) && !(actualX > 10) && !(actualY > 10);

                if (isValid) {
                    Logger.debug("PlayerLayoutContainer ✅ SINGLE模式布局验证通过，实际布局正确");
                    return;
                }

                // 刚切换过模式时处于保护期，不强制全屏
                long timeSinceLastSwitch = System.currentTimeMillis() - lastRoomSwitchTime;
                // lastRoomSwitchTime is set only when the mode really changes. So this 800 ms
                // grace applies to a SINGLE request that arrives just after a switch.
                if (timeSinceLastSwitch < 800L) {
                    Logger.info("PlayerLayoutContainer 🛡️ [闪烁修复] 房间切换保护期(" + timeSinceLastSwitch + "ms < 800ms)");
                    Logger.info("PlayerLayoutContainer 🛡️ 跳过SINGLE布局强制应用，等待正确的布局指令");
                    Logger.info("PlayerLayoutContainer 🛡️ 原因：从PK房间切到PK房间时，布局可能还是半屏，不应强制全屏");
                    return;
                }

                Logger.warn("PlayerLayoutContainer ⚠️ 模式标记是SINGLE，但实际布局不正确！");
                Logger.warn("PlayerLayoutContainer ⚠️ 实际布局: " + actualWidth + "x" + leftContainer.getHeight() + " at (" + actualX + "," + actualY + "), 容器: " + containerWidth);
                Logger.warn("PlayerLayoutContainer 🔥 强制重新应用SINGLE布局");
                updateLayoutForFullScreen();
                notifyLayoutModeChanged(LayoutMode.SINGLE);
            }

            return;
        }

        // ✅ 记录模式切换时间戳（用于保护期判断）
        lastRoomSwitchTime = System.currentTimeMillis();

        if (isAnimating) {
            Logger.warn("PlayerLayoutContainer Animation in progress, canceling...");
            cancelAnimator();
        }

        // 高度为0时记录待切换的目标模式
        if (getHeight() == 0) {
            Logger.warn("PlayerLayoutContainer Container height is 0, setting pending mode: " + mode);
            pendingLayoutMode = mode;
            pendingAnimate = animate;
            return;
        }

        if (animate) {
            animateToMode(mode);
            return;
        }
        applyModeImmediately(mode);
    }

    /**
     * 条件满足时显示小窗
     */
    public final void showSmallWindowIfReady() {
        // The window needs to be not yet shown, allowed, and given a positive width and height. X
        // may be 0, and canvas readiness is not required.
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && privateChatSmallW > 0.0 && privateChatSmallH > 0.0) {
            fallbackShowSmallWindow();
        }
    }

    /**
     * Reads position, avatarUrl, name and showAvatar from the map. Any failure is logged and
     * leaves the views as they were at that point.
     */
    public void applyAvatarInfo(Map avatarInfo) {
        try {
            String position = (String) avatarInfo.get("position");
            String avatarUrl = (String) avatarInfo.get("avatarUrl");
            String userName = (String) avatarInfo.get("name");  // ✅ 获取用户名
            // getOrDefault falls back only when the key is absent. An explicit null value throws
            // on unboxing and ends up in the catch below, as does a value of the wrong type.
            boolean showAvatar = (Boolean) avatarInfo.getOrDefault("showAvatar", Boolean.FALSE);

            Logger.info("PlayerLayoutContainer 🎭 更新" + position + "侧头像: " + avatarUrl + ", 显示: " + showAvatar);
            // Any position other than "left", including null, uses the right-side views.
            ImageView targetView = ("left".equals(position)) ? ivLeftAvatar : ivRightAvatar;
            TextView textView = ("left".equals(position)) ? tvLeftAvatarText : tvRightAvatarText;
            // Only exactly "right" gets the small-window style and font. An unknown position gets
            // right views with the large style.
            boolean isSmallWindow = ("right".equals(position));
            if (targetView == null || textView == null) {
                Logger.warn("PlayerLayoutContainer " + position + "侧视图为空");
                return;
            }
            // 如果showAvatar为false或avatarUrl为空，隐藏所有
            if (!showAvatar || avatarUrl == null || avatarUrl.isEmpty()) {
                targetView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                Logger.info("PlayerLayoutContainer ❌ " + position + "侧头像和文字已隐藏");
                return;
            }
            loadAvatar(targetView, avatarUrl, userName, "left".equals(position));
            targetView.setVisibility(View.VISIBLE);

            applyAvatarStyle2(targetView, isSmallWindow);

            // An empty or missing name leaves the previous text in place. The text view's
            // visibility is not changed here.
            if (userName != null && !userName.isEmpty()) {
                textView.setText(userName);
                if (isSmallWindow) {
                    // ✅ 小窗口：小字体
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    Logger.info("PlayerLayoutContainer 🔤 小窗口：设置文字内容 - " + userName);
                } else {
                    // ✅ 大窗口：正常字体
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    Logger.info("PlayerLayoutContainer 🔤 大窗口：设置文字内容 - " + userName);
                }
            }

            Logger.info("PlayerLayoutContainer ✅ " + position + "侧头像显示完成: " + avatarUrl);

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎭 更新头像失败: " + e.getMessage());
        }
    }

    /**
     * 降级方案：延迟检查后用已设置的参数显示小窗
     */
    public final void checkFallbackSmallWindow() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：延迟检查开始 - isSmallWindowShown="
                + isSmallWindowShown + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow
                + ", isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady + ", privateChatSmallW="
                + privateChatSmallW + ", privateChatSmallH=" + privateChatSmallH);
        // Same conditions as showSmallWindowIfReady. isRemoteVideoCanvasReady is only logged.
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && privateChatSmallW > 0.0 && privateChatSmallH > 0.0) {
            Logger.warn("PKV2-W: [PrivateChat] PrivateChatManager不可用，使用已设置的参数显示小窗（降级方案-延迟保底）");
            fallbackShowSmallWindow();
            return;
        }
        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：条件不满足，跳过显示 - isSmallWindowShown="
                + isSmallWindowShown + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow
                + ", privateChatSmallW=" + privateChatSmallW + ", privateChatSmallH=" + privateChatSmallH);
    }
}
