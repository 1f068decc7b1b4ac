package com.example.flutter_player_kit_v2.layout;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.Logger;
import core.CameraDevice;
import core.PlayerManager;
import core.PrivateChatManager;

/**
 * FrameLayout holding two child containers; in PRIVATE_CHAT the left one fills this view and the
 * right one is placed over it as a small window sized and positioned from the smallWindow fields.
 */
public class PlayerLayoutContainer extends FrameLayout {

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public String label;
    public int layoutFlags;
    public LayoutMode currentMode = LayoutMode.SINGLE;
    // 私聊布局参数相关字段
    public double smallWindowWidth = 0.0;      // 小窗内容的宽度（px）
    public double smallWindowHeight = 0.0;     // 小窗内容的高度（px）
    public double smallWindowTop = 0.0;        // 小窗内容的上边距（px）
    public double customSmallRightMargin = 0.0; // 小窗内容的右边距（px）
    public boolean hasPrivateChatParams = false; // 是否已设置私聊布局参数
    public enum LayoutMode {
    SINGLE,
    PK_DUAL,
    PRIVATE_CHAT
    }
    // 布局是否正在应用中
    public volatile boolean destroyed = false;
    public long lastApplyTime = 0L;

    public double appliedWidth = 0.0;
    public double appliedHeight = 0.0;

    // 🔥 标记小窗是否已经显示过
    public volatile boolean isSmallWindowShown = false;

    public volatile boolean isRemoteVideoCanvasReady = false;

    public volatile boolean modeChanged = false;
    public long lastEventTime = 0L;

    public float currentAlpha = 0.0f;
    public float lastY = 0.0f;

    public LayoutMode pendingMode = null;
    public boolean isPendingApply = false;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    // 🔥 标记小窗用户是否做过拖动，避免重设父容器时位置被覆盖
    public boolean isLayoutRestored = false;  // 与 applyPrivateChatLayout 使用一致
    public float savedX = -1;
    public float savedY = -1;
    public Runnable hideTask = null;

    /**
     * Applies a deferred mode only once this view has a height. The pending fields are cleared
     * before switchToMode, so a new pending mode set during that call is kept rather than wiped.
     */
    public void applyPendingMode() {
        if (pendingMode != null && getHeight() > 0) {
            Logger.info("PlayerLayoutContainer 🔥 手动应用待处理的模式: " + pendingMode);
            LayoutMode modeToApply = pendingMode;
            boolean shouldApplyParams = isPendingApply;
            pendingMode = null;
            isPendingApply = false;
            this.switchToMode(modeToApply, shouldApplyParams);
        } else if (pendingMode != null) {
            Logger.warn("PlayerLayoutContainer 待处理模式存在但容器高度为0: " + pendingMode + ", height: " + getHeight());
        } else {
             Logger.debug("PlayerLayoutContainer 无待处理模式需要应用");
        }
    }

    /**
     * Only PRIVATE_CHAT re-applies video visibility here. Both sides default to visible when
     * PrivateChatManager or its CameraDevice is null.
     */
    public final void refreshVisibility() {
        // 🔥 确保TextureView始终在头像之上
        this.ensureTextureViewHierarchy();
        Logger.info("PlayerLayoutContainer 🔧 已确保TextureView层级在头像之上");
        // 🔥 头像初始化完成，重新应用之前设置的视频状态
        Logger.info("PlayerLayoutContainer 🔥 头像初始化完成，根据摄像头状态重新应用视频状态");
        // 重新应用私聊模式的视频可见性
        if (this.currentMode == LayoutMode.PRIVATE_CHAT) {
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            boolean localCameraEnabled = true;
            boolean remoteCameraEnabled = true;

            if (privateChatManager != null) {
                CameraDevice cameraDevice = privateChatManager.getCameraDevice();
                if (cameraDevice != null) {
                    localCameraEnabled = cameraDevice.isCameraEnabled();
                }
                remoteCameraEnabled = privateChatManager.isRemoteCameraEnabled();
            }

            this.setVideoVisible(localCameraEnabled, remoteCameraEnabled);
            Logger.info("PlayerLayoutContainer 🔥 私聊模式：根据实际状态应用视频可见性 - 本地:" + localCameraEnabled + " 远端:" + remoteCameraEnabled);
        }
    }

    public final void applyVisibility(boolean localVisible, boolean remoteVisible) {
        setVideoVisible(localVisible, remoteVisible);
    }



    /**
     * 此方法会同步应用私聊布局参数到UI上。
     */

    public void applyPrivateChatLayout() {
        // Private chat with no usable size yet: hide the small window and park it at the screen
        // width, so its left edge sits at the right screen edge and no stale frame shows. The
        // guard is cleared so the call that brings real sizes is not skipped.
        if (currentMode == LayoutMode.PRIVATE_CHAT && (smallWindowWidth <= 0 || smallWindowHeight <= 0)) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 私聊模式但参数无效（"
                    + smallWindowWidth + "x" + smallWindowHeight + "），等待 setVideoArgs 设置真正参数，跳过本次布局");
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int offScreenX = metrics.widthPixels;
                rightContainer.setX(offScreenX);
            }
            destroyed = false;
            return;
        }
        final long now = System.currentTimeMillis();
        if (destroyed) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局正在应用中，跳过重复调用");
            return;
        }
        
        // 🔥 检测模式切换（从其他模式切换到私聊模式）
        if (currentMode != LayoutMode.PRIVATE_CHAT && smallWindowWidth > 0 && smallWindowHeight > 0) {
            PlayerManager manager = PlayerManager.getInstance();
            int playMode = (manager != null) ? manager.getPlayMode() : 0;

            // ⚠️ 只有 playMode = 7 或 8 才是真正的私聊模式
            if (playMode == 7 || playMode == 8) {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到模式不匹配（当前: " + currentMode +
                        "），playMode=" + playMode + "，自动恢复为私聊模式");
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PRIVATE_CHAT (来源: 参数有效自动恢复, playMode=" + playMode + ")");
                currentMode = LayoutMode.PRIVATE_CHAT;
                modeChanged = true;
                if (lastEventTime == 0) {
                    lastEventTime = System.currentTimeMillis();
                }
            } else {
                // 有参数但 playMode 不是私聊模式，清除参数并跳过
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到有效参数但playMode=" + playMode + "不是私聊模式，清除参数并跳过应用");
                smallWindowWidth = 0.0;
                smallWindowHeight = 0.0;
                smallWindowTop = 0.0;
                customSmallRightMargin = 0.0;
                return;
            }
        }
        
        // 🔥 检测参数是否改变
        boolean paramsChanged = (appliedWidth != smallWindowWidth || appliedHeight != smallWindowHeight);
        if (paramsChanged) {
            Logger.info("PKV2-I: [PrivateChat] 📏 参数已改变 - 旧尺寸: " + appliedWidth + "x" + appliedHeight +
                    ", 新尺寸: " + smallWindowWidth + "x" + smallWindowHeight);
        }

        // 🔥 如果有有效参数但小窗当前是GONE状态，设置为INVISIBLE
        if (paramsChanged && smallWindowWidth > 0 && smallWindowHeight > 0) {
            if (rightContainer != null && rightContainer.getVisibility() == View.GONE) {
                Logger.warn("PKV2-W: [PrivateChat] 🔄 检测到小窗口被隐藏（参数从0变为有效），等待布局完成后再显示");
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
                Logger.info("PKV2-I: [PrivateChat] 📐 小窗口将在布局完成且尺寸正确后显示");
            }
        }
        
        // 🔥 参数改变时跳过防重复检查，强制重新应用
        if (!paramsChanged && now - lastApplyTime < 50) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 距离上次应用仅" + (now - lastApplyTime) + "ms，跳过重复调用");
            return;
        }
        // From here every exit path sets destroyed back to false; an early return that skips this
        // must not leave it true.
        destroyed = true;
        lastApplyTime = now;
        Logger.info("PKV2-I: [PrivateChat] 📱 开始应用私聊布局参数");
        int w2 = getWidth();
        int h2 = getHeight();
        Logger.info("PKV2-I: [PrivateChat] 容器尺寸: " + w2 + "x" + h2 + "px");
        if (w2 > 0 && h2 > 0) {
                    ViewGroup.LayoutParams bigParams = leftContainer.getLayoutParams();
                    bigParams.width = w2;
                    bigParams.height = h2;
                    leftContainer.setLayoutParams(bigParams);
                    leftContainer.setX(0.0f);
                    leftContainer.setY(0.0f);
                    // 🔥 设置左容器为VISIBLE，确保私聊模式下左容器正常显示
                    leftContainer.setVisibility(View.VISIBLE);
                    Logger.info("PKV2-I: [PrivateChat] 大窗口(左侧)设置: " + w2 + "x" + h2 + "px at (0,0) 可见性=VISIBLE");
                    // Casts truncate toward zero, e.g. 300.7 px becomes 300.
                    int smallW = (int)this.smallWindowWidth;
                    int smallH = (int)this.smallWindowHeight;
                    int smallTop = (int)this.smallWindowTop;
                    int smallRight = (int)this.customSmallRightMargin;
                    Logger.info("PKV2-I: [PrivateChat] 小窗口参数: 宽度=" + smallW + "px, 高度=" + smallH + "px");
                    Logger.info("PKV2-I: [PrivateChat] 小窗口位置: 上边距=" + smallTop + "px, 右边距=" + smallRight + "px");
                    // Needs hasPrivateChatParams as well as a positive size; otherwise the small
                    // window is set to GONE below.
                    if (smallW > 0 && smallH > 0 && hasPrivateChatParams) {
                        ViewGroup.LayoutParams smallParams = rightContainer.getLayoutParams();
                        // 🔥 调试日志：设置前状态
                        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 设置前状态:");
                        Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams类型: " + smallParams.getClass().getSimpleName());
                        Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams尺寸: " + smallParams.width + "x" + smallParams.height);
                        Logger.info("PKV2-DEBUG: [PrivateChat]   getWidth/Height: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
                        Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility() + ", 透明度: " + rightContainer.getAlpha());
                        Logger.info("PKV2-DEBUG: [PrivateChat]   子视图数量: " + rightContainer.getChildCount());
                        
                        // 🔥 参数未变化时保留显示，避免重复隐藏/显示过程
                        if (!paramsChanged && isSmallWindowShown) {
                            // 参数没变化且小窗已显示，不隐藏
                            Logger.debug("PKV2-D: [PrivateChat] 参数未变化且小窗已显示，跳过隐藏");
                        } else {
                            // 第一次显示或参数改变，需要隐藏并重新显示
                            Logger.info("PKV2-I: [PrivateChat] 🎯 第一步：先隐藏容器（避免显示位置/尺寸变化过程）");
                            rightContainer.setVisibility(View.INVISIBLE);
                            if (paramsChanged) {
                                isSmallWindowShown = false;
                                Logger.info("PKV2-I: [PrivateChat] 🔄 参数变化，重置小窗显示标志");
                            }
                        }
                        
                        // Left edge that puts the right margin at smallRight, e.g. 1080 - 300 - 20
                        // = 760. It goes negative when smallW + smallRight exceeds the container
                        // width.
                        int offset = w2 - smallW - smallRight;
                        FrameLayout.LayoutParams newsmallParams = null;
                        // Existing FrameLayout params are reused and mutated; any other type is
                        // replaced, since leftMargin and gravity need FrameLayout.LayoutParams.
                        if (smallParams instanceof FrameLayout.LayoutParams) {
                            newsmallParams = (FrameLayout.LayoutParams)smallParams;
                        } else {
                            newsmallParams = new FrameLayout.LayoutParams(smallW, smallH);
                        }
                        newsmallParams.width = smallW;
                        newsmallParams.height = smallH;
                        newsmallParams.leftMargin = offset;
                        newsmallParams.topMargin = smallTop;
                        newsmallParams.rightMargin = 0;
                        newsmallParams.bottomMargin = 0;
                        // 🔥 设置gravity确保margin基于固定坐标系
                        newsmallParams.gravity = Gravity.TOP | Gravity.START;
                        // 🔥 清除translation，确保只使用layout margin定位
                        rightContainer.setTranslationX(0f);
                        rightContainer.setTranslationY(0f);
                        // 一次性设置所有参数
                        rightContainer.setLayoutParams(newsmallParams);
                        Logger.info("PKV2-I: [PrivateChat] 🎯 设置LayoutParams: 尺寸=" + smallW + "x" + smallH + ", margin=(" + offset + "," + smallTop + ")");

                        // 🔥 用户拖动后位置保留：根据 isLayoutRestored 标志决定使用拖动位置还是初始位置
                        if (!isLayoutRestored) {
                            // 设置初始位置
                            rightContainer.setX(offset);
                            // When isLayoutRestored is false the window goes to the computed
                            // margin position; otherwise to savedX/savedY, so a re-apply does not
                            // undo a drag.
                            rightContainer.setY(smallTop);
                            Logger.info("PKV2-I: [PrivateChat] 🎯 设置初始位置: (" + offset + "," + smallTop + ")");
                        } else {
                            // 用户已拖动小窗，恢复到拖动后的位置而非初始位置
                            rightContainer.setX(savedX);
                            rightContainer.setY(savedY);
                            Logger.info("PKV2-FIX: [PrivateChat] 用户已拖动小窗，恢复到拖动位置: (" + savedX + "," + savedY + ")，不使用初始位置(" + offset + "," + smallTop + ")");
                        }
                        Logger.info("PKV2-I: [PrivateChat] ✅ 位置和尺寸都已设置完成，等待显示时机");
                        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ setLayoutParams完成:");
                        Logger.info("PKV2-DEBUG: [PrivateChat]   目标尺寸: " + smallW + "x" + smallH);
                        Logger.info("PKV2-DEBUG: [PrivateChat]   目标margin: leftMargin=" + offset + ", topMargin=" + smallTop);
                        Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams实际值: " + newsmallParams.width + "x" + newsmallParams.height);
                        Logger.info("PKV2-DEBUG: [PrivateChat]   getWidth/Height: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
                        
                        // 🔥 立即开启 alpha，不等待首帧或100ms延迟
                        rightContainer.setAlpha(1.0f);

                        // 🔥 强制触发measure和layout，确保尺寸正确应用
                        int measureWidth = View.MeasureSpec.makeMeasureSpec(smallW, View.MeasureSpec.EXACTLY);
                        int measureHeight = View.MeasureSpec.makeMeasureSpec(smallH, View.MeasureSpec.EXACTLY);
                        // Measuring with EXACTLY makes the measured size smallW x smallH before
                        // the next layout pass. Layout is requested on both the child and this
                        // view so the new margins are used.
                        rightContainer.measure(measureWidth, measureHeight);
                        rightContainer.requestLayout();
                        requestLayout();

                        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 强制测量和布局完成");
                        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 测量后尺寸: " + rightContainer.getMeasuredWidth() + "x" + rightContainer.getMeasuredHeight());
                        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 布局后尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
                        
                        Logger.info("PKV2-I: [PrivateChat] 🔒 布局参数已设置，准备显示小窗");

                        // 尝试显示，若 Canvas/Texture 尚未就绪则等待首帧
                        // 🔥 私聊模式下，如果PrivateChatManager不可用，延迟一点再显示，确保 Canvas 已初始化
                        PrivateChatManager pm = PrivateChatManager.getInstance();
                        // Three show paths: an active manager waits for the first frame and tries
                        // after 100 ms; otherwise a ready remote canvas shows on the next loop
                        // turn; otherwise a fallback runs after 500 ms.
                        if (pm != null && pm.isActive()) {
                                pm.setWaitingFirstFrame(true);
                                Logger.info("PKV2-I: [PrivateChat] ✅ 已设置等待首帧标志");
                                postDelayed(() -> PlayerLayoutContainer.this.tryShowSmallWindow(pm), 100L);
                            } else {
                            // 🔥 PrivateChatManager不可用，检查是否需要显示小窗
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ PrivateChatManager不可用或未激活");
                            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案路径触发 - PrivateChatManager不可用");
                            if (isRemoteVideoCanvasReady) {
                                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：远程视频Canvas已就绪，立即执行显示小窗");
                                post(() -> PlayerLayoutContainer.this.showSmallWindowIfReady());
                            } else {
                                // 延迟更久，等待远程视频可见
                                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：远程视频Canvas未就绪，延迟检查 - isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady);
                                postDelayed(() -> PlayerLayoutContainer.this.fallbackShowSmallWindow2(), 500L); // 延迟500ms
                            }
                        }
                        // Runs 1000 ms later whichever show path was taken.
                        postDelayed(() -> PlayerLayoutContainer.this.enforcePrivateChatLayout(), 1000L);
                        Logger.info("PKV2-I: [PrivateChat] 小窗口(右侧)设置: " + smallW + "x" + smallH + "px at margin=(" + offset + "," + smallTop + ") 可见性=VISIBLE(alpha=1.0,立即显示)");
                        // 日志（放在最后确保一切就绪）
                        post(() -> PlayerLayoutContainer.this.logPrivateChatLayout());
                        this.applyAvatarLayout();
                        this.setupDragging();
                        this.setupClickToHide();
                        this.setupClickToSwap();
                        // Stores the window's X and Y as placed, which are savedX/savedY when a
                        // drag position was restored.
                        this.currentAlpha = rightContainer.getX();
                        this.lastY = rightContainer.getY();
                        Logger.info("PlayerLayoutContainer 私聊布局应用完成 - 大窗口: " + w2 + "x" + h2 + ", 小窗口: " + smallW + "x" + smallH + ", 小窗口位置: (" + offset + ", " + smallTop + ")");
                        // Stored as truncated ints, so a fractional request such as 300.5 never
                        // equals the stored 300.0 and every later call counts as a size change.
                        appliedWidth = smallW;
                        appliedHeight = smallH;
                        Logger.info("PKV2-I: [PrivateChat] 📝 记录应用的参数: " + appliedWidth + "x" + appliedHeight);
                        this.startPrivateChatMonitor();
                        if (currentMode != LayoutMode.PRIVATE_CHAT) {
                            Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PRIVATE_CHAT (来源: applyPrivateChatLayoutParams结束)");
                            currentMode = LayoutMode.PRIVATE_CHAT;
                            Logger.info("PlayerLayoutContainer 🔥 更新当前模式为 PRIVATE_CHAT");
                        }
                        // Sent on every successful apply, even when the mode was already
                        // PRIVATE_CHAT.
                        this.notifyLayoutModeChanged(LayoutMode.PRIVATE_CHAT);
                        Logger.info("PlayerLayoutContainer 🔥 已通知Flutter布局模式为 PRIVATE_CHAT");
                        destroyed = false;
                        return;
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗口尺寸无效(" + smallW + "x" + smallH + "px)或参数未设置(hasPrivateChatParams=" + hasPrivateChatParams + ")，隐藏小窗");
                        // GONE here pairs with the check above that turns GONE into INVISIBLE once
                        // a valid size arrives; the zeroed applied size makes that next size count
                        // as changed.
                        rightContainer.setVisibility(View.GONE);
                        appliedWidth = 0.0;
                        appliedHeight = 0.0;
                        destroyed = false;
                        return;
                    }
            } else {
                    // Released first so the retry below is not rejected by the in-progress guard.
                    destroyed = false;
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 容器尺寸为0，延迟100ms后重试");
                    // 🔥 容器宽度为 0 时，将右侧容器（小窗）移到屏幕外，避免错位残影
                    if (rightContainer != null) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // Screen width puts the small window fully off the right edge until the
                        // container has a size.
                        int offScreenX = metrics.widthPixels; // 移到屏幕外右侧
                        rightContainer.setX(offScreenX);
                        Logger.info("PKV2-I: [PrivateChat] 容器宽度为0，右侧容器临时移到屏幕外: X=" + offScreenX);
                    }

                    // 🔥 去重，避免重复延迟任务积压
                    if (hideTask != null) {
                        removeCallbacks(hideTask);
                        Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理旧的布局重试任务");
                    }

                    final PlayerLayoutContainer that = this;
                    hideTask = () -> that.retryLayoutOnce();
                    postDelayed(hideTask, 100L);
            }
    }


}
