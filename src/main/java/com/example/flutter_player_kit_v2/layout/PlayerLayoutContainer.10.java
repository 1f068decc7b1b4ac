package com.example.flutter_player_kit_v2.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import logging.Logger;

import player.PlayerManager;
import videoview.PlayerSlot;
import videoview.VideoViewManager;

/**
 * 负责播放器容器的布局管理、PK 动画、模式切换
 */
public class PlayerLayoutContainer extends FrameLayout {
    private static final String TAG = "PlayerLayoutContainer";

    // 播放模式枚举
    public enum LayoutMode {
        SINGLE,      // 单视频播放
        PK_DUAL,     // PK 双窗口播放
        PRIVATE_CHAT // 私聊/视频通话（小窗口叠加）
    }

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public String label;
    public int index;
    public AnimatorSet animator;
    public LayoutMode currentMode = LayoutMode.SINGLE;
    public double customPKTop = 0.0;
    public double customPKHeight = 0.0;
    public boolean hasCustomPKParams = false;
    public boolean fullScreenApplied = false;
    public Runnable pendingTask = null;
    public volatile boolean isRemoteVideoCanvasReady = false;
    public volatile boolean hasRemoteVideo = false;
    public volatile boolean isLayoutLocked = false;
    public volatile boolean isLayoutReady = false;
    public long lastTimestamp = 0L;
    public float alpha = 0.0f;
    public float endAlpha = 0.0f;
    public boolean isLayoutRestored = false;

    /**
     * 验证并恢复alpha值：私聊模式下延迟检查副槽位与主槽位的显示状态
     */
    public final void verifyAndRestoreAlpha() {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：延迟检查副槽位alpha");
            PlayerManager manager = PlayerManager.getInstance();
            if (manager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：PlayerManager为null");
                return;
            }

            int mode = manager.getMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：当前模式=" + mode);

            // 7 为私聊模式
            if (mode != 7) {
                Logger.debug("PKV2-DIAG: [PrivateChat] 降级方案：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                return;
            }

            // 从VideoViewManager获取副槽位
            VideoViewManager vvm = VideoViewManager.getInstance();
            if (vvm == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：VideoViewManager为null");
                return;
            }

            PlayerSlot subSlot = vvm.getSubSlot();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：副槽位=" + (subSlot != null ? subSlot.getSlotName() : "null"));

            // All three must hold before the sub slot's alpha is touched. A hidden slot or a
            // non-VISIBLE right container makes this check a no-op.
            if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                    + ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A")
                    + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }

            // 检查alpha，如果<1.0则恢复
            float currentAlpha = subSlot.getContainer().getAlpha();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：副槽位alpha=" + currentAlpha + ", 容器VISIBLE=" + (rightContainer.getVisibility() == View.VISIBLE));

            // The alpha is only forced up, never down, and refresh runs only when it changed.
            if (currentAlpha < 1.0f) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 降级方案：强制恢复副槽位alpha: " + currentAlpha + " → 1.0");
                subSlot.setContainerAlpha(1.0f);
                // 触发重新绘制和布局更新
                subSlot.refresh();
            } else {
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 降级方案：副槽位alpha已为1.0，无需恢复");
            }

            // 检查并修复主槽位的容器alpha与渲染视图状态
            try {
                PlayerSlot primarySlot = vvm.getPrimarySlot();
                // Only an active, visible primary slot is repaired. Otherwise the method ends
                // here, after the sub slot has already been handled.
                if (primarySlot == null || !primarySlot.isActive() || !primarySlot.isVisible()) {
                    return;
                }
                float previousAlpha = primarySlot.getContainer().getAlpha();
                View renderView = primarySlot.getRenderView();
                if (renderView == null) {
                    return;
                }
                int renderViewVisibility = renderView.getVisibility();
                float renderViewAlpha = renderView.getAlpha();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：检查主槽位状态 - 容器alpha=" + previousAlpha
                        + ", TextureView可见性=" + renderViewVisibility + ", TextureView alpha=" + renderViewAlpha);

                // Layout and invalidate are requested only if at least one of container alpha,
                // render view visibility or render view alpha had to be corrected.
                boolean needsRepaint = false;
                if (previousAlpha < 1.0f) {
                    Logger.warn("PKV2-FIX: [PrivateChat] 🔧 降级方案：主槽位容器alpha < 1.0 (" + previousAlpha + ")，强制恢复为1.0");
                    primarySlot.setContainerAlpha(1.0f);
                    needsRepaint = true;
                }
                if (renderViewVisibility != View.VISIBLE) {
                    Logger.warn("PKV2-FIX: [PrivateChat] 🔧 降级方案：主槽位TextureView不可见，强制恢复为VISIBLE");
                    renderView.setVisibility(View.VISIBLE);
                    needsRepaint = true;
                }
                if (renderViewAlpha < 1.0f) {
                    Logger.warn("PKV2-FIX: [PrivateChat] 🔧 降级方案：主槽位TextureView alpha < 1.0 (" + renderViewAlpha + ")，强制恢复为1.0");
                    renderView.setAlpha(1.0f);
                    needsRepaint = true;
                }

                // 触发布局更新和重新绘制（只在需要时）
                if (needsRepaint) {
                    renderView.requestLayout();
                    renderView.invalidate();
                    Logger.info("PKV2-FIX: [PrivateChat] ✅ 降级方案：主槽位状态已恢复");
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 降级方案：检查主槽位状态异常: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 降级方案：延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

    public final void animateToPKMode() {
        // 切换到 PK 模式：更新动画源头模式
        if (currentMode != LayoutMode.PK_DUAL) {
            // 【闪现修复】动画开始前立即设置mCurrentMode，让所有并发检查都能识别为PK模式
            Logger.info(TAG + " 🔥 [闪现修复] 立即设置模式状态: " + currentMode + " → PK_DUAL (动画开始前)");
            Logger.info(TAG + " 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PK_DUAL (来源: animateToPKMode入口)");
            currentMode = LayoutMode.PK_DUAL;
        }
        // This runs before the size check, so pending single or fullscreen work is dropped even
        // when the animation itself is postponed to a later frame.
        cancelSingleAndFullscreenTasks();

        // 使用当前容器实际尺寸进行动画过渡
        int currentWidth = getWidth();
        int currentHeight = getHeight();
        Logger.info(TAG + " Container size: " + currentWidth + "x" + currentHeight + "px");

        // currentMode was already switched to PK_DUAL above, so while this retry is pending the
        // container reports PK_DUAL even though nothing has been resized yet.
        if (currentWidth == 0 || currentHeight == 0) {
            Logger.warn(TAG + " Container size is 0, delaying PK mode animation");
            // 延迟到下一帧再尝试，避免在父容器尚未完成布局时创建子容器
            post(this::refresh);
            return;
        }

        // 目标尺寸：使用自定义高度参数（如果设置了）
        final int targetHeight = hasCustomPKParams ? dpToPx(customPKHeight) : currentHeight;
        // Each side gets half of the measured width. For example, 1080 px gives 540 px per side;
        // an odd 1081 px also gives 540, leaving one pixel unused.
        final int targetFinalWidth = currentWidth / 2;
        final int targetTopPx = hasCustomPKParams ? dpToPx(customPKTop) : 0;
        Logger.info(TAG + " PK mode target size for each video: " + targetFinalWidth + "x" + targetHeight + "px");

        // 【闪现修复】动画前立即修正左侧容器尺寸（如果是MATCH_PARENT或超过目标尺寸），避免动画过程中闪现放大
        FrameLayout.LayoutParams leftLp = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        // MATCH_PARENT is a negative constant, so the width comparison alone would never catch it.
        // It needs its own check before the left container is snapped to half width.
        if (leftLp.width == ViewGroup.LayoutParams.MATCH_PARENT || leftLp.width > targetFinalWidth) {
            Logger.info(TAG + " 🔥 [闪现修复] 动画前修正左侧容器尺寸: " + 
                  leftLp.width + "x" + leftLp.height + " → " + targetFinalWidth + "x" + targetHeight);
            leftLp.width = targetFinalWidth;
            leftLp.height = targetHeight;
            leftContainer.setLayoutParams(leftLp);
            leftContainer.setX(0);
            leftContainer.setY(targetTopPx);
            leftContainer.requestLayout();
        }

        // 准备右侧容器（确保在动画前就设置好位置）
        rightContainer.setVisibility(View.VISIBLE);
        rightContainer.setAlpha(1.0f);

        // 创建动画集合
        AnimatorSet animatorSet = new AnimatorSet();

        // 左侧容器动画组件
        ValueAnimator leftWidthAnimator = ValueAnimator.ofInt(
                currentWidth,
                targetFinalWidth);
        leftWidthAnimator.addUpdateListener(animation -> onLeftWidthAnimate(animation));

        ValueAnimator leftHeightAnimator = ValueAnimator.ofInt(
                currentHeight,
                targetHeight);
        leftHeightAnimator.addUpdateListener(animation -> onLeftHeightAnimate(animation));

        ObjectAnimator leftYAnimator = null;
        if (hasCustomPKParams) {
            // The Y animation is only added for a positive custom top. With no custom params, or a
            // custom top of 0, the left container's Y is not animated.
            if (targetTopPx > 0) {
                leftYAnimator = ObjectAnimator.ofFloat(leftContainer, "y", 0f, targetTopPx);
            }
        }

        // 右侧容器进入动画：宽度从 0 到 targetFinalWidth（与左侧等分）
        // 先重置右侧容器宽度为 0
        ViewGroup.LayoutParams rightLp = rightContainer.getLayoutParams();
        // The right side enters from zero width at the container's right edge (x = currentWidth),
        // growing to targetFinalWidth. At the end it is placed at x = targetFinalWidth, e.g. 540
        // for a 1080 px container.
        rightLp.width = 0; // 重置为 0
        rightContainer.setLayoutParams(rightLp);

        ValueAnimator rightWidthAnimator = ValueAnimator.ofInt(
                0,
                targetFinalWidth);
        rightWidthAnimator.addUpdateListener(animation -> onRightWidthAnimate(currentWidth, animation));

        // 右侧容器高度立即设置为 targetHeight，与左侧相同
        ViewGroup.LayoutParams rightHeightLp = rightContainer.getLayoutParams();
        rightHeightLp.height = targetHeight;
        rightContainer.setLayoutParams(rightHeightLp);

        // 右侧容器初始位置：容器右边缘（currentWidth）
        rightContainer.setX(currentWidth);
        // Y 位置：如果有自定义参数，使用自定义top
        if (hasCustomPKParams) {
            if (targetTopPx > 0) {
                rightContainer.setY(targetTopPx);
            }
        }

        // The explicit 0f start value means the right side fades in from transparent when the set
        // starts, whatever alpha was set just above.
        ObjectAnimator rightAlphaAnimator = ObjectAnimator.ofFloat(rightContainer, "alpha", 0f, 1f);

        if (leftYAnimator == null) {
            animatorSet.playTogether(
                    leftWidthAnimator,
                    leftHeightAnimator,
                    rightWidthAnimator,
                    rightAlphaAnimator);
        } else {
            animatorSet.playTogether(
                    leftWidthAnimator,
                    leftHeightAnimator,
                    leftYAnimator,
                    rightWidthAnimator,
                    rightAlphaAnimator);
        }
        // The enter and exit animations share this 600 ms duration and the 1.5 deceleration
        // factor, so the two directions look symmetric.
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));

        // 添加动画监听器
        animatorSet.addListener(new AnimatorListenerAdapter() {
            private void restoreSubSlotAlpha() {
                validatePkLayout();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 【状态保护】恢复状态变化
                setLayoutLocked(PlayerLayoutContainer.this, false);

                Logger.info(TAG + " 🔍 [MODE_TRACE] mCurrentMode变化: " + getLayoutMode(PlayerLayoutContainer.this) + " → PK_DUAL (来源: animateToPKMode动画结束)");
                setLayoutMode(PlayerLayoutContainer.this, LayoutMode.PK_DUAL);

                // 确保动画结束后，左右容器都明确设置尺寸
                ViewGroup.LayoutParams finalLeftLp = getMainContainer(PlayerLayoutContainer.this).getLayoutParams();
                ViewGroup.LayoutParams finalRightLp = getRightContainer(PlayerLayoutContainer.this).getLayoutParams();

                // Sizes are written explicitly here so the final layout does not depend on the
                // last value each animator delivered.
                finalLeftLp.width = targetFinalWidth;
                finalLeftLp.height = targetHeight;
                getMainContainer(PlayerLayoutContainer.this).setLayoutParams(finalLeftLp);
                finalRightLp.width = targetFinalWidth;
                finalRightLp.height = targetHeight;
                getRightContainer(PlayerLayoutContainer.this).setLayoutParams(finalRightLp);
                getRightContainer(PlayerLayoutContainer.this).setX(targetFinalWidth);
                if (isReady(PlayerLayoutContainer.this) && getVideoWidth(PlayerLayoutContainer.this) > 0.0) {
                    int pkVideoHeight = toPixels(PlayerLayoutContainer.this, getVideoWidth(PlayerLayoutContainer.this));
                    getRightContainer(PlayerLayoutContainer.this).setY(pkVideoHeight);
                }
                getRightContainer(PlayerLayoutContainer.this).setAlpha(1.0f); // 确保最终为完全显示
                getRightContainer(PlayerLayoutContainer.this).setVisibility(View.VISIBLE);

                // 确保布局立即更新
                getRightContainer(PlayerLayoutContainer.this).requestLayout();
                getMainContainer(PlayerLayoutContainer.this).requestLayout();
                requestLayout();

                // 延迟一帧再校验
                post(this::restoreSubSlotAlpha);

                // 验证右侧容器状态
                Logger.info(TAG + " PK animation completed - Left size: " + getMainContainer(PlayerLayoutContainer.this).getWidth() + "x"
                        + getMainContainer(PlayerLayoutContainer.this).getHeight() + "px, Right size: " + getRightContainer(PlayerLayoutContainer.this).getWidth() + "x"
                        + getRightContainer(PlayerLayoutContainer.this).getHeight() + "px, Right visibility: "
                        + (getRightContainer(PlayerLayoutContainer.this).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));

                // 验证左右容器的渲染内容
                Logger.info("PlayerLayoutContainer 🔍 Left container child count: "
                        + getMainContainer(PlayerLayoutContainer.this).getChildCount());
                Logger.info("PlayerLayoutContainer 🔍 Right container child count: "
                        + getRightContainer(PlayerLayoutContainer.this).getChildCount());

                for (int i = 0; i < getMainContainer(PlayerLayoutContainer.this).getChildCount(); i++) {
                    View child = getMainContainer(PlayerLayoutContainer.this).getChildAt(i);
                    Logger.info("PlayerLayoutContainer 🔍 Left child[" + i + "]: "
                            + child.getClass().getSimpleName() + ", visibility=" + child.getVisibility()
                            + ", alpha=" + child.getAlpha() + ", size=" + child.getWidth() + "x"
                            + child.getHeight());
                }

                for (int i = 0; i < getRightContainer(PlayerLayoutContainer.this).getChildCount(); i++) {
                    View child = getRightContainer(PlayerLayoutContainer.this).getChildAt(i);
                    Logger.info("PlayerLayoutContainer 🔍 Right child[" + i + "]: "
                            + child.getClass().getSimpleName() + ", visibility=" + child.getVisibility()
                            + ", alpha=" + child.getAlpha() + ", size=" + child.getWidth() + "x"
                            + child.getHeight());
                }

                // 设置最终状态
                applyLayoutMode(PlayerLayoutContainer.this, LayoutMode.PK_DUAL);

            }

            // Android calls onAnimationEnd right after onAnimationCancel, so a cancelled PK
            // animation still unlocks here and then snaps to the final PK sizes in the end
            // listener. currentMode is already PK_DUAL from the entry of this method.
            @Override
            public void onAnimationCancel(Animator animation) {
                // 【状态保护】恢复状态变化
                setLayoutLocked(PlayerLayoutContainer.this, false);
            }
        });

        animator = animatorSet;
        animator.start();
    }

    public final void showSmallWindow() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：调用showSmallWindowWithBorder()");
        showSmallWindowWithBorder2();

        // 延迟检查并恢复alpha
        rightContainer.postDelayed(() -> verifyAndRestoreAlpha(), 200);  // 200ms: 60fps约12帧
    }

    /**
     * 从PK模式恢复到单视频模式
     */
    public final void animateToSingleMode() {
        // Unlike animateToPKMode, currentMode is not changed at the start here; it becomes SINGLE
        // only when the animation ends.
        int currentWidth = getWidth();
        int currentHeight = getHeight();
        AnimatorSet animatorSet = new AnimatorSet();

        // The left side grows from its current size back to the full container, e.g. 540 → 1080 px
        // wide, while the right side fades from 1 to 0.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(leftContainer.getWidth(), currentWidth);
        widthAnimator.addUpdateListener(animation -> updateLeftWidth(animation));

        ValueAnimator heightAnimator = ValueAnimator.ofInt(leftContainer.getHeight(), currentHeight);
        heightAnimator.addUpdateListener(animation -> updateLeftHeight(animation));

        animatorSet.playTogether(widthAnimator, heightAnimator,
                ObjectAnimator.ofFloat(rightContainer, "alpha", 1f, 0f));
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));

        // There is no cancel override. A cancel still reaches onAnimationEnd, so single mode is
        // applied and the layout is unlocked either way.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The right container is hidden only after the fade has finished, so it stays laid
                // out during the exit animation.
                getRightContainer(PlayerLayoutContainer.this).setVisibility(View.GONE);

                // 左侧容器恢复为全屏
                getMainContainer(PlayerLayoutContainer.this).setX(0f);
                getMainContainer(PlayerLayoutContainer.this).setY(0f);
                getMainContainer(PlayerLayoutContainer.this).setTranslationX(0f);
                getMainContainer(PlayerLayoutContainer.this).setTranslationY(0f);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getMainContainer(PlayerLayoutContainer.this)
                        .getLayoutParams();
                // MATCH_PARENT is used instead of the measured size so the main container keeps
                // following later parent resizes.
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.topMargin = 0;
                lp.leftMargin = 0;
                getMainContainer(PlayerLayoutContainer.this).setLayoutParams(lp);
                getMainContainer(PlayerLayoutContainer.this).requestLayout();

                // 【状态保护】恢复状态变化
                setLayoutLocked(PlayerLayoutContainer.this, false);

                Logger.info(TAG + " 🔍 [MODE_TRACE] mCurrentMode变化: " + getLayoutMode(PlayerLayoutContainer.this)
                        + " → SINGLE (来源: animateToSingleMode动画结束)");
                setLayoutMode(PlayerLayoutContainer.this, LayoutMode.SINGLE);
                applyLayoutMode(PlayerLayoutContainer.this, LayoutMode.SINGLE);
                Logger.info(TAG + " 🔥 [SINGLE动画修复] 动画结束，布局已完全重置");
            }
        });

        animator = animatorSet;
        animatorSet.start();
    }
}
