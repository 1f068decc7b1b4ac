package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import logging.Logger;

import video.PlayerSlot;
import video.VideoViewManager;
import core.CameraDevice;
import core.PlayerManager;
import core.PrivateChatManager;

/**
 * 播放器布局容器
 * 处理 PK 模式和对麦小窗口的布局
 */
public class PlayerLayoutContainer extends FrameLayout {
    public double customPKHeight = 0.0;
    
    // ========== 对麦小窗口配置字段 ==========
    /** 对麦小窗口宽度（像素） */
    public double smallWindowWidth = 0.0;
    /** 对麦小窗口高度（像素） */
    public double smallWindowHeight = 0.0;
    /** 对麦小窗口顶部位置（像素） */
    public double smallWindowTop = 0.0;
    /** 对麦小窗口右侧距离（像素） */
    public double customSmallRightMargin = 0.0;
    public boolean hasPrivateChatParams = false;
    /** 小窗口是否已显示（防止重复调用） */
    public volatile boolean isSmallWindowShown = false;
    /** 小窗口是否已允许显示（true=参数已设置完成，可以显示） */
    public volatile boolean isSmallWindowAllowedToShow = false;
    public volatile boolean layoutPending = false;
    public AnimatorSet animator;

    public ImageView avatarView;
    public ImageView avatarImage;
    public String label;
    public int layoutFlags;
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;

    public float savedOffsetX = 0.0F;
    public float savedOffsetY = 0.0F;
    public float savedScale = -1.0F;

    
    /**
     * 显示对麦小窗口并添加边框。
     * 尺寸未就绪时隐藏容器并等待布局完成后重试；
     * 已显示且边框已添加时只检查并恢复副槽位和主槽位的状态。
     */
    public void showSmallWindowWithBorder2() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showSmallWindowWithBorder()被调用");
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 调用时状态 - isSmallWindowShown=" + isSmallWindowShown + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow);
        
        // 尚未允许显示：隐藏容器并返回
        if (!isSmallWindowAllowedToShow) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗口尚未允许显示（isSmallWindowAllowedToShow=false），参数可能还未通过 setPrivateChatLayoutParams 设置，跳过显示");
            Logger.info("PKV2-DIAG: [PrivateChat] ⚠️ showSmallWindowWithBorder()提前返回 - 原因: isSmallWindowAllowedToShow=false");
            // 隐藏容器，等待参数设置
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
            }
            return;
        }
        
        // 使用期望的尺寸进行检查（而不是布局后的尺寸）
        int currentWidth = rightContainer.getWidth();
        int currentHeight = rightContainer.getHeight();
        // Casting truncates: 320.7 becomes 320.
        int expectedWidth = (int) smallWindowWidth;
        int expectedHeight = (int) smallWindowHeight;
        
        // 如果当前尺寸和期望尺寸的差异大于1像素，说明尺寸还未正确，需要等待布局完成
        // 期望尺寸必须有效
        if (expectedWidth <= 0 || expectedHeight <= 0) {
            // 期望尺寸无效，不显示，等待参数设置
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 期望尺寸无效（" + expectedWidth + "x" + expectedHeight + "），参数可能还未设置，跳过显示小窗口");
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);
            return;
        }
        
        // A 1-pixel tolerance absorbs rounding from the truncated double sizes: expected 320
        // accepts an actual 319 to 321. If the observer is no longer alive, the wait is skipped
        // and display goes ahead at the current size.
        if (Math.abs(currentWidth - expectedWidth) > 1 || Math.abs(currentHeight - expectedHeight) > 1) {
            Logger.info("PKV2-I: [PrivateChat] 🔍 小窗口尺寸检查 - 当前: " + currentWidth + "x" + currentHeight + ", 期望: " + expectedWidth + "x" + expectedHeight);
            Logger.info("PKV2-I: [PrivateChat] ⏳ 尺寸不正确，等待布局完成后再显示（避免尺寸闪烁）");
            // 隐藏容器，等待布局完成
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);
            
            // 使用 ViewTreeObserver 监听布局完成
            ViewTreeObserver observer = rightContainer.getViewTreeObserver();
            if (observer.isAlive()) {
                // Final copies give the listener fixed target sizes, so field changes after
                // registration do not alter what it waits for.
                final int finalExpectedWidth = expectedWidth;
                final int finalExpectedHeight = expectedHeight;
                // This listener fires on every global layout pass until it removes itself. It then
                // re-enters this method, which repeats every check from the top, so a size that is
                // still off registers a new listener with its own retry count.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public int retryCount = 0;
                    // Mismatched callbacks are ignored while retryCount is below 5, so the sixth
                    // mismatched callback stops waiting.
                    private static final int MAX_RETRY_COUNT = 5; // 最多重试5次

                    // 私聊模式下副槽位可见但 alpha 未恢复时，将其恢复为 1.0
                    public final void restoreSubSlotAlpha() {
                        try {
                            PlayerManager manager = PlayerManager.getInstance();
                            // Restoring is skipped outside the mode marked PRIVATE_CHAT and
                            // whenever the slot or the small window is not visible.
                            if (manager == null || manager.getMode() != 7) { // PRIVATE_CHAT
                                return;
                            }

                            VideoViewManager vvManager = VideoViewManager.getInstance();
                            if (vvManager == null) {
                                return;
                            }

                            PlayerSlot subSlot = vvManager.getSubSlot();
                            if (subSlot == null || !subSlot.isVisible() || getSmallWindowContainer(PlayerLayoutContainer.this).getVisibility() != View.VISIBLE) {
                                return;
                            }

                            float currentAlpha = subSlot.getContainer().getAlpha();
                            if (currentAlpha < 1.0f) {
                                Logger.info("PKV2-FIX: [PrivateChat] 🔧 递归调用后恢复副槽位alpha: " + currentAlpha + " → 1.0 (严格遵守所有条件)");
                                subSlot.setSlotAlpha(1.0f);
                                // 确保 alpha 变化通知被触发
                                subSlot.notifyAlphaChanged();
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-E: [PrivateChat] 递归调用后恢复alpha异常: " + e.getMessage());
                        }
                    }
                    
                    @Override
                    public void onGlobalLayout() {
                        int actualWidth = getSmallWindowContainer(PlayerLayoutContainer.this).getWidth();
                        int actualHeight = getSmallWindowContainer(PlayerLayoutContainer.this).getHeight();
                        
                        // 再次检查尺寸是否正确
                        boolean isCorrect = Math.abs(actualWidth - finalExpectedWidth) <= 1 && Math.abs(actualHeight - finalExpectedHeight) <= 1;
                        
                        Logger.info("PKV2-I: [PrivateChat] 📐 布局监听器回调 - 实际: " + actualWidth + "x" + actualHeight + 
                                    ", 期望: " + finalExpectedWidth + "x" + finalExpectedHeight + 
                                    ", 匹配: " + isCorrect + ", 重试次数: " + retryCount);
                        
                        // 如果尺寸还不正确，且未达到最大重试次数，继续等待
                        if (!isCorrect && retryCount < MAX_RETRY_COUNT) {
                            retryCount++;
                            Logger.debug("PKV2-D: [PrivateChat] 尺寸仍不正确，继续等待...");
                            return;
                        }
                            
                        // 移除监听器
                        ViewTreeObserver obs = getSmallWindowContainer(PlayerLayoutContainer.this).getViewTreeObserver();
                        if (obs.isAlive()) {
                            obs.removeOnGlobalLayoutListener(this);
                        }
                            
                        // 如果尺寸已正确，或者达到最大重试次数，显示小窗口
                        if (isCorrect) {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 尺寸已正确，现在显示小窗口");
                        } else {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 达到最大重试次数，强制显示小窗口");
                        }
                            
                        // 尺寸已正确（或已达到最大重试次数），重新调用显示逻辑
                        showSmallWindowWithBorder2();
                        
                        // 延迟100ms后再次检查副槽位alpha
                        getSmallWindowContainer(PlayerLayoutContainer.this).postDelayed(() -> restoreSubSlotAlpha(), 100L);
                    }
                });
                
                // 触发布局
                rightContainer.requestLayout();
                return; // 等待布局完成，不显示小窗口（避免尺寸闪烁）
            }
        }
        
        // 检查边框是否已经添加
        boolean hasBorder = false;
        // A border counts as present when any direct child carries the tag "border_overlay".
        // Nested children are not searched.
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && "border_overlay".equals(tag)) {
                hasBorder = true;
                break;
            }
        }
        
        // 如果小窗口已显示且边框已添加，避免重复调用（防止闪烁）
        if (isSmallWindowShown && hasBorder && rightContainer.getVisibility() == View.VISIBLE) {
            Logger.debug("PKV2-D: [PrivateChat] 小窗已显示且边框已添加，跳过重复调用 showSmallWindowWithBorder()");
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查触发 - isSmallWindowShown=" + isSmallWindowShown + ", hasBorder=" + hasBorder + ", container.visibility=" + rightContainer.getVisibility());
            // 防重复检查：确保副槽位和主槽位状态正确
            try {
                PlayerManager manager = PlayerManager.getInstance();
                if (manager == null) {
                    Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：PlayerManager为null");
                    return;
                }
                int mode = manager.getMode();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：当前模式=" + mode);
                if (mode != 7) { // PRIVATE_CHAT
                    Logger.debug("PKV2-DIAG: [PrivateChat] 防重复检查：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                    return;
                }
                VideoViewManager vvManager = VideoViewManager.getInstance();
                if (vvManager == null) {
                    Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：VideoViewManager为null");
                    return;
                }
                PlayerSlot subSlot = vvManager.getSubSlot();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：副槽位=" + (subSlot != null ? subSlot.describe() : "null"));
                // 副槽位和容器必须可见且有效
                if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                    Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                            + ", subSlot.isVisible()=" + (subSlot != null ? String.valueOf(subSlot.isVisible()) : "N/A")
                            + ", container.visibility=" + rightContainer.getVisibility());
                    return;
                }
                float containerAlpha = rightContainer.getAlpha();
                float currentAlpha = subSlot.getContainer().getAlpha();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：容器alpha=" + containerAlpha + ", 副槽位alpha=" + currentAlpha);
                // 如果alpha任一小于1，恢复副槽位alpha
                if (currentAlpha < 1.0f || containerAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 防重复检查：恢复副槽位alpha: " + currentAlpha + " → 1.0" + 
                        (containerAlpha < 1.0f ? " (容器alpha=" + containerAlpha + ")" : ""));
                    subSlot.setSlotAlpha(1.0f);
                    // 同时恢复容器alpha
                    if (containerAlpha < 1.0f) {
                        rightContainer.setAlpha(1.0f);
                        Logger.info("PKV2-FIX: [PrivateChat] 🔧 防重复检查：同时恢复容器alpha: " + containerAlpha + " → 1.0");
                    }
                    // 确保 alpha 变化通知被触发
                    subSlot.notifyAlphaChanged();
                } else {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 防重复检查：副槽位和容器alpha都已为1.0，无需恢复");
                }
                
                // 确保主槽位状态正确
                try {
                    PlayerSlot mainSlot = vvManager.getMainSlot();
                    if (mainSlot != null && mainSlot.isActive() && mainSlot.isVisible()) {
                        float alpha = mainSlot.getContainer().getAlpha();
                        View textureView = mainSlot.getTextureView();
                        if (textureView != null) {
                            int visibility = textureView.getVisibility();
                            float textureViewAlpha = textureView.getAlpha();
                            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：检查主槽位状态 - 容器alpha=" + alpha + 
                                ", TextureView可见性=" + visibility + ", TextureView alpha=" + textureViewAlpha);
                            // 如果需要修复，立即应用
                            boolean needFix = false;
                            if (alpha < 1.0f) {
                                Logger.warn("PKV2-FIX: [PrivateChat] 🔧 防重复检查：主槽位容器alpha < 1.0 (" + alpha + ")，强制恢复为1.0");
                                mainSlot.setSlotAlpha(1.0f);
                                needFix = true;
                            }
                            if (visibility != View.VISIBLE) {
                                Logger.warn("PKV2-FIX: [PrivateChat] 🔧 防重复检查：主槽位TextureView不可见，强制恢复为VISIBLE");
                                textureView.setVisibility(View.VISIBLE);
                                needFix = true;
                            }
                            if (textureViewAlpha < 1.0f) {
                                Logger.warn("PKV2-FIX: [PrivateChat] 🔧 防重复检查：主槽位TextureView alpha < 1.0 (" + textureViewAlpha + ")，强制恢复为1.0");
                                textureView.setAlpha(1.0f);
                                needFix = true;
                            }
                            // Relayout and redraw are requested only when something was actually
                            // changed, so a repeated call that finds everything correct causes no
                            // extra layout pass.
                            if (needFix) {
                                textureView.requestLayout();
                                textureView.invalidate();
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ 防重复检查：主槽位状态已恢复");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] 防重复检查：检查主槽位状态异常: " + e.getMessage());
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 防重复检查时恢复alpha异常: " + e.getMessage());
            }
            return; // 已显示，不需要重复调用
        }
        
        // 如果标志已设置但边框未添加，可能是之前添加失败，需要重新添加
        if (isSmallWindowShown && !hasBorder) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗标志已设置但边框未添加，重置标志并重新添加");
            isSmallWindowShown = false;
        }

        try {
            Logger.info("PKV2-I: [PrivateChat] 🎨 开始显示小窗口并添加边框（尺寸已验证正确: " + currentWidth + "x" + currentHeight + "）");
            Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 显示前容器状态:");
            Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams: " + rightContainer.getLayoutParams().width + "x" + rightContainer.getLayoutParams().height);
            Logger.info("PKV2-DEBUG: [PrivateChat]   getWidth/Height: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
            Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility());
            Logger.info("PKV2-DEBUG: [PrivateChat]   透明度: " + rightContainer.getAlpha());
            Logger.info("PKV2-DEBUG: [PrivateChat]   子视图数量: " + rightContainer.getChildCount());

            // 读取摄像头状态（取不到时视为开启）
            boolean pip = true;
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            if (privateChatManager != null) {
                CameraDevice devices = privateChatManager.getCameraDevice();
                if (devices != null) {
                    pip = devices.isEnabled();
                }
            }
            Logger.info("PKV2-DEBUG: [PrivateChat] 摄像头状态: " + (pip ? "开启" : "关闭"));

            // 防闪动：检查容器当前位置是否与期望位置一致，参数生效后再显示
            int containerWidth = getWidth();
            boolean needsPositionFix = false;
            
            if (containerWidth > 0 && rightContainer != null && smallWindowWidth > 0 && smallWindowHeight > 0) {
                // 计算期望的位置（距离右侧 customSmallRightMargin 像素）
                int desiredLeft = (int) (containerWidth - smallWindowWidth - customSmallRightMargin);
                int desiredTop = (int) smallWindowTop;
                
                ViewGroup.LayoutParams currentLayoutParams = rightContainer.getLayoutParams();
                FrameLayout.LayoutParams currentParams;
                if (currentLayoutParams instanceof FrameLayout.LayoutParams) {
                    currentParams = (FrameLayout.LayoutParams) currentLayoutParams;
                } else {
                    // When the existing params are not FrameLayout params, fresh ones with zero
                    // margins are used. Unless the desired position is (0, 0), these always
                    // mismatch, so they end up replacing the container's params below.
                    currentParams = new FrameLayout.LayoutParams((int) smallWindowWidth, (int) smallWindowHeight);
                }
                
                int currentMarginLeft = currentParams.leftMargin;
                int currentMarginTop = currentParams.topMargin;
                
                // 检查LayoutParams是否与期望位置一致
                boolean marginMismatch = currentMarginLeft != desiredLeft || currentMarginTop != desiredTop;
                
                // 获取 translationX 和 translationY，如果它们不为0，这可能是动画留下的
                float currentTranslationX = rightContainer.getTranslationX();
                float currentTranslationY = rightContainer.getTranslationY();
                float currentX = rightContainer.getX();
                float currentY = rightContainer.getY();
                
                // 详细日志：记录当前位置的各种信息
                Logger.info("PKV2-I: [PrivateChat] 📍 位置检查详情:");
                Logger.info("PKV2-I: [PrivateChat]   当前margin: left=" + currentMarginLeft + ", top=" + currentMarginTop);
                Logger.info("PKV2-I: [PrivateChat]   期望margin: left=" + desiredLeft + ", top=" + desiredTop);
                Logger.info("PKV2-I: [PrivateChat]   当前translation: X=" + currentTranslationX + ", Y=" + currentTranslationY);
                Logger.info("PKV2-I: [PrivateChat]   当前getX/Y: X=" + currentX + ", Y=" + currentY);
                
                // 检查实际位置与期望位置的差异（经过 translation 影响后）
                boolean actualPositionMismatch = Math.abs(currentX - desiredLeft) > 1.0f || Math.abs(currentY - desiredTop) > 1.0f;
                
                // 如果LayoutParams不正确，或者实际位置因为translation而不正确，都需要修正
                if (marginMismatch || actualPositionMismatch) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 显示前检测到位置不正确，使用LayoutParams重新设置");
                    Logger.warn("PKV2-W: [PrivateChat] 当前位置: (" + currentX + "," + currentY + "), 期望位置: (" + desiredLeft + "," + desiredTop + ") " +
                               "参数来源: " + (smallWindowWidth > 0 ? "已设置" : "默认值"));
                    
                    // 完整设置 width/height/leftMargin/topMargin，确保位置稳定
                    currentParams.width = (int) smallWindowWidth;
                    currentParams.height = (int) smallWindowHeight;
                    currentParams.leftMargin = desiredLeft;
                    currentParams.topMargin = desiredTop;
                    currentParams.rightMargin = 0;
                    currentParams.bottomMargin = 0;
                    // 设置 gravity 为 start|top，leftMargin 才能生效
                    currentParams.gravity = Gravity.START | Gravity.TOP;
                    // 清除动画可能留下的 translation，确保位置只由 leftMargin/topMargin 控制
                    rightContainer.setTranslationX(0f);
                    rightContainer.setTranslationY(0f);
                    rightContainer.setLayoutParams(currentParams);
                    rightContainer.requestLayout();
                    Logger.info("PKV2-I: [PrivateChat] ✅ 位置已通过LayoutParams修正为: leftMargin=" + desiredLeft + ", topMargin=" + desiredTop);
                    needsPositionFix = true;
                } else {
                    Logger.debug("PKV2-D: [PrivateChat] 位置正确: margin=(" + currentParams.leftMargin + "," + currentParams.topMargin + ")");
                }
            }
            
            // 如果需要修正位置，延迟一帧后再显示
            final boolean finalNeedsPositionFix = needsPositionFix;
            
            // 使用lambda将 pip 作为 effectively-final 变量捕获
            final boolean finalPip = pip;
            Runnable showRunnable = () -> showPrivateChat(finalPip);
            
            // After a position change, showing is posted to the container's message queue so the
            // requested layout can run first. Showing immediately would draw one frame at the old
            // position.
            if (finalNeedsPositionFix) {
                // 位置已修正，延迟一帧后再显示
                Logger.info("PKV2-I: [PrivateChat] 📍 位置已修正，延迟一帧后显示");
                rightContainer.post(showRunnable);
            } else {
                // 位置正确，直接显示
                showRunnable.run();
            }
        } catch (Exception e) {
            // Any exception on the display path clears the flag, so the next call runs the full
            // path again and does not take the duplicate-call shortcut.
            isSmallWindowShown = false; // 显示失败，重置标志
            Logger.error("PKV2-E: [PrivateChat] 显示小窗口失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
