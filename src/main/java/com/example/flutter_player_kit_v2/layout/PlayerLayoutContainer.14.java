package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.Logger;

import playerview.PlayerSlot;
import playerview.VideoViewManager;
import player.PlayerManager;

/**
 * Hosts leftContainer and rightContainer. In PK_DUAL with custom params, onMeasure and onLayout
 * re-impose a side-by-side geometry on every pass. In PRIVATE_CHAT, onLayout pins the restored
 * small-window position.
 */
public class PlayerLayoutContainer extends FrameLayout {

    public LayoutMode currentMode = LayoutMode.SINGLE;

    // ==================== PK参数缓存 ====================
    /** 自定义PK参数 */
    public double customPKTop = 0;
    public double customPKHeight = 0;
    /**
     * Gates every PK_DUAL correction in onMeasure and onLayout. Without it the superclass layout
     * is used unchanged.
     */
    public boolean hasCustomPKParams = false;

    // ==================== 防抖机制 ====================
    /** 上次重新布局时间 */
    public long lastRelayoutTime = 0;

    // ==================== 延迟模式应用 ====================
    /** 待应用的模式 */
    public LayoutMode pendingMode = null;
    public boolean isPendingApply = false;

    /**
     * Volatile so a write from one thread is seen by readers on another.
     */
    public volatile boolean bigWindowReady = false;

    public boolean isLayoutRestored = false;

    /**
     * -1 marks "not saved". onLayout restores only when both coordinates are >= 0.
     */
    public float savedX = -1;

    public float savedY = -1;

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public AnimatorSet animator;
    public String label;
    public Runnable hideTask = null;
    public Runnable pendingLayoutTask = null;

    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any running animation when the view leaves the window, so it does not keep
        // updating a detached view.
        cancelAnimator();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // savedX/savedY of -1 mean no saved position. A restored position is re-applied if it
        // drifted by more than 1px.
        if (currentMode == LayoutMode.PRIVATE_CHAT && isLayoutRestored && rightContainer != null && savedX >= 0 && savedY >= 0) {
            float currentX = rightContainer.getX();
            float currentY = rightContainer.getY();
            final float TOLERANCE = 1.0f;
            if (Math.abs(currentX - savedX) > TOLERANCE || Math.abs(currentY - savedY) > TOLERANCE) {
                rightContainer.setX(savedX);
                rightContainer.setY(savedY);
                Logger.w("PKV2-FIX: [onLayout] 私聊小窗位置被重置，强制恢复: (" + currentX + "," + currentY + ") → (" + savedX + "," + savedY + ")");
            }
        }
        // The pre-pass runs before super.onLayout and corrects only X. Left is pinned to 0. Right
        // is placed at the left container's real width when that is positive, otherwise at half
        // the reliable width. For example, a reliable width of 1080 gives 540, and a left width of
        // 540 puts right at X=540.
        if (currentMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            int screenWidth = (int)(getReliableScreenWidth() / 2);
            dpToPx(customPKTop);
            float leftX = leftContainer.getX();
            float rightX = rightContainer.getX();
            final float X_POSITION_TOLERANCE = 2.0f;
            if (Math.abs(leftX - 0) > X_POSITION_TOLERANCE) {
                leftContainer.setX(0);
                Logger.d("PlayerLayoutContainer 🛡️ onLayout前置修复: 左侧X " + leftX + " -> 0");
            }
            if (Math.abs(rightX - screenWidth) > X_POSITION_TOLERANCE) {
                int leftActualWidth = leftContainer.getWidth();
                int correctRightX = (leftActualWidth > 0) ? leftActualWidth : screenWidth;
                rightContainer.setX(correctRightX);
                Logger.d("PlayerLayoutContainer 🛡️ onLayout前置修复: 右侧X " + rightX + " -> " + correctRightX + " (左侧实际宽度: " + leftActualWidth + ", 计算值: " + screenWidth + ")");
            }
        }
        super.onLayout(changed, left, top, right, bottom);
        // The post-layout correction is debounced for 500 ms. lastRelayoutTime is set only when a
        // fix was applied, so the requestLayout calls a fix triggers cannot loop back into another
        // correction straight away.
        if (currentMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            long now = System.currentTimeMillis();
            // 500ms 防抖
            if (now - lastRelayoutTime < 500L) {
                return;
            }
            int screenWidth = (int)(getReliableScreenWidth() / 2);
            int pkHeight = dpToPx(customPKHeight);
            int pkTop = dpToPx(customPKTop);
            boolean needFix = false;
            ViewGroup.LayoutParams leftLp = leftContainer.getLayoutParams();
            int leftCurrentW = leftContainer.getWidth();
            int leftCurrentH = leftContainer.getHeight();
            float leftCurrentX = leftContainer.getX();
            float leftCurrentY = leftContainer.getY();
            // Both the measured size and the LayoutParams must match. A stale LayoutParams value
            // would undo the fix on the next measure even when the current size looks right.
            if (leftCurrentW != screenWidth || leftCurrentH != pkHeight || leftLp.width != screenWidth || leftLp.height != pkHeight) {
                Logger.w("PlayerLayoutContainer 🔧 onLayout检测到左侧容器尺寸异常: " + leftCurrentW + "x" + leftCurrentH + " (LayoutParams: " + leftLp.width + "x" + leftLp.height + "), 修复为: " + screenWidth + "x" + pkHeight);
                leftLp.width = screenWidth;
                leftLp.height = pkHeight;
                leftContainer.setLayoutParams(leftLp);
                leftContainer.setX(0);
                leftContainer.setY(pkTop);
                // Children are forced to MATCH_PARENT so the video view fills the resized half
                // instead of keeping an old fixed size.
                for (int i = 0; i < leftContainer.getChildCount(); i++) {
                    View child = leftContainer.getChildAt(i);
                    ViewGroup.LayoutParams childLp = child.getLayoutParams();
                    if (childLp != null) {
                        childLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childLp);
                    }
                }
                needFix = true;
            }
            // Positions use a 2px tolerance so float rounding from setX/setY does not count as a
            // mismatch on every pass.
            if (Math.abs(leftCurrentY - pkTop) > 2) {
                Logger.w("PlayerLayoutContainer 🔧 onLayout检测到左侧容器Y位置异常: " + leftCurrentY + ", 修复为: " + pkTop);
                leftContainer.setY(pkTop);
                needFix = true;
            }
            if (Math.abs(leftCurrentX - 0) > 2) {
                Logger.w("PlayerLayoutContainer 🔧 onLayout检测到左侧容器X位置异常: " + leftCurrentX + ", 修复为: 0");
                leftContainer.setX(0);
                needFix = true;
            }
            ViewGroup.LayoutParams rightLp = rightContainer.getLayoutParams();
            int rightCurrentW = rightContainer.getWidth();
            int rightCurrentH = rightContainer.getHeight();
            float rightCurrentX = rightContainer.getX();
            float rightCurrentY = rightContainer.getY();
            int rightExpectedX = screenWidth;
            if (rightCurrentW != screenWidth || rightCurrentH != pkHeight || rightLp.width != screenWidth || rightLp.height != pkHeight) {
                Logger.w("PlayerLayoutContainer 🔧 onLayout检测到右侧容器尺寸异常: " + rightCurrentW + "x" + rightCurrentH + " (LayoutParams: " + rightLp.width + "x" + rightLp.height + "), 修复为: " + screenWidth + "x" + pkHeight);
                rightLp.width = screenWidth;
                rightLp.height = pkHeight;
                rightContainer.setLayoutParams(rightLp);
                int leftActualWidth = leftContainer.getWidth();
                int correctRightX = (leftActualWidth > 0) ? leftActualWidth : screenWidth;
                rightContainer.setX(correctRightX);
                Logger.i("PlayerLayoutContainer 🔧 尺寸修复时设置右侧X: " + correctRightX + " (左侧实际: " + leftActualWidth + ", 计算值: " + screenWidth + ")");
                rightContainer.setY(pkTop);
                for (int i = 0; i < rightContainer.getChildCount(); i++) {
                    View child = rightContainer.getChildAt(i);
                    ViewGroup.LayoutParams childLp = child.getLayoutParams();
                    if (childLp != null) {
                        childLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childLp);
                    }
                }
                needFix = true;
            }
            if (Math.abs(rightCurrentY - pkTop) > 2) {
                Logger.w("PlayerLayoutContainer 🔧 onLayout检测到右侧容器Y位置异常: " + rightCurrentY + ", 修复为: " + pkTop);
                rightContainer.setY(pkTop);
                needFix = true;
            }
            // Every branch moves the right container. The first two both use the left container's
            // real width. Half the reliable width is used only when the left width is still 0 (not
            // yet laid out).
            if (Math.abs(rightCurrentX - rightExpectedX) > 2) {
                Logger.w("PlayerLayoutContainer 🔧 onLayout检测到右侧容器X位置异常: " + rightCurrentX + ", 期望: " + rightExpectedX);
                int leftActualWidth = leftContainer.getWidth();
                if (leftActualWidth > 0 && Math.abs(leftActualWidth - screenWidth) < 10) {
                    int correctRightX = leftActualWidth;
                    Logger.i("PlayerLayoutContainer 🔧 使用左侧实际宽度作为右侧X坐标: " + correctRightX + " (计算值: " + screenWidth + ")");
                    rightContainer.setX(correctRightX);
                } else if (leftActualWidth > 0) {
                    Logger.w("PlayerLayoutContainer 🔧 左侧实际宽度(" + leftActualWidth + ")与计算值(" + screenWidth + ")差异较大，使用实际宽度");
                    rightContainer.setX(leftActualWidth);
                } else {
                    Logger.w("PlayerLayoutContainer 🔧 左侧容器宽度为0（异常），使用计算值: " + screenWidth);
                    rightContainer.setX(screenWidth);
                }
                needFix = true;
            }
            // The debounce window starts only after all fixes, so the requestLayout below falls
            // inside it.
            if (needFix) {
                lastRelayoutTime = System.currentTimeMillis();
                leftContainer.requestLayout();
                rightContainer.requestLayout();
                Logger.i("PlayerLayoutContainer 🔧 onLayout修复完成，已触发重新布局，开始500ms防抖保护");
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            int pkWidth = (int)(getReliableScreenWidth() / 2);
            int pkHeight = dpToPx(customPKHeight);
            // A height under 200dp is treated as invalid, and nothing is corrected. This covers
            // the default customPKHeight of 0.
            if (pkHeight < dpToPx(200)) {
                Logger.e("PlayerLayoutContainer 🚨 onMeasure: PK高度异常 " + pkHeight + "px");
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // LayoutParams are edited in place without setLayoutParams, so no extra layout request
            // is queued. The super.onMeasure call below then measures with the corrected sizes.
            ViewGroup.LayoutParams leftLp = leftContainer.getLayoutParams();
            if (leftLp != null && (leftLp.width != pkWidth || leftLp.height != pkHeight)) {
                Logger.d("PlayerLayoutContainer 🔧 onMeasure修正左容器: " + leftLp.width + "x" + leftLp.height + " -> " + pkWidth + "x" + pkHeight);
                leftLp.width = pkWidth;
                leftLp.height = pkHeight;
            }
            ViewGroup.LayoutParams rightLp = rightContainer.getLayoutParams();
            if (rightLp != null && (rightLp.width != pkWidth || rightLp.height != pkHeight)) {
                rightLp.width = pkWidth;
                rightLp.height = pkHeight;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.i("PlayerLayoutContainer onSizeChanged - width: " + w + ", height: " + h);
        Logger.i("PKV2-LAYOUT-DEBUG: [onSizeChanged] " + oldw + "x" + oldh + " → " + w + "x" + h
                + ", currentMode=" + currentMode + ", hasPendingMode=" + (pendingMode != null ? pendingMode.toString() : "null"));
        // The pending mode is applied only once the container has a nonzero height, so it never
        // runs against an unmeasured layout.
        if (h > 0 && pendingMode != null) {
            Logger.i("PlayerLayoutContainer 容器已有尺寸，自动应用pending mode: " + pendingMode);
            applyPendingMode();
        }
    }

    /**
     * Keeps the small window inside this container. For example, a width of 1080 and a window of
     * 360 give a range of 0..720. If the window is wider than the container, maxX is negative and
     * the result is 0.
     */
    public final float clampX(float v) {
        View activeView = getActualSmallWindowContainer();
        float maxX = getWidth() - activeView.getWidth();
        return Math.max(0, Math.min(v, maxX));
    }

    /**
     * The z-order adjustment is posted so it runs after the current layout pass. The container is
     * shown only once a visible TextureView exists inside it. Otherwise its visibility is left
     * unchanged.
     */
    public final void revealRightContainer() {
        revealVideoViews(rightContainer);
        rightContainer.post(this::adjustTextureViewZOrder);
        if (rightContainer.getVisibility() != VISIBLE) {
            View textureView = findTextureView(rightContainer);
            if (textureView != null && textureView.getVisibility() == VISIBLE) {
                rightContainer.setVisibility(VISIBLE);
                Logger.i("PlayerLayoutContainer 🎨 视频已准备好，显示右侧容器");
                return;
            }
            Logger.i("PlayerLayoutContainer 🔧 视频未准备好，保持容器当前状态: " + visibilityToString(rightContainer.getVisibility()));
        }
    }

    /**
     * Same rule as clampX, applied to the vertical axis.
     */
    public final float clampY(float v) {
        View activeView = getActualSmallWindowContainer();
        float maxY = getHeight() - activeView.getHeight();
        return Math.max(0, Math.min(v, maxY));
    }

    public final void verifyAlphaState(VideoViewManager manager) {
        try {
            Logger.i("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：开始检查副槽位alpha");
            // Any exception here is caught and logged, so this delayed check can never crash its
            // caller.
            PlayerManager pm = PlayerManager.getInstance();
            if (pm == null) { Logger.w("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：PlayerManager为null"); return; }
            int currentMode = pm.getCurrentMode();
            Logger.i("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：当前模式=" + currentMode);
            // 7 为私聊模式
            if (currentMode != 7) { Logger.d("PKV2-DIAG: [PrivateChat] 延迟检查：当前模式不是PRIVATE_CHAT，跳过alpha恢复"); return; }
            if (manager == null) { Logger.w("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：viewManager为null"); return; }
            PlayerSlot subSlot = manager.getSubSlot();
            Logger.i("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：副槽位=" + (subSlot != null ? subSlot.describe() : "null"));
            // Alpha is restored only when the sub slot and the right container are both visible.
            // Restoring it on a hidden slot would reveal nothing.
            if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != VISIBLE) {
                Logger.w("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                        + ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A")
                        + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }
            float containerAlpha = rightContainer.getAlpha();
            float subSlotAlpha = subSlot.getContainer().getAlpha();
            Logger.i("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：容器alpha=" + containerAlpha + ", 副槽位alpha=" + subSlotAlpha);
            if (subSlotAlpha < 1.0f) {
                Logger.i("PKV2-FIX: [PrivateChat] 🔧 延迟检查：恢复副槽位alpha: " + subSlotAlpha + " → 1.0");
                subSlot.setAlpha(1.0f);
                subSlot.refresh();
            } else {
                Logger.i("PKV2-DIAG: [PrivateChat] ✅ 延迟检查：副槽位alpha已为1.0，无需恢复");
            }
            // The main-slot check has its own try, so a failure there does not hide whether the
            // sub-slot alpha was already restored.
            try {
                PlayerSlot mainSlot = manager.getMainSlot();
                if (mainSlot != null && mainSlot.isReady() && mainSlot.isVisible()) {
                    float mainSlotAlpha = mainSlot.getContainer().getAlpha();
                    View mainSlotTextureView = mainSlot.getTextureView();
                    if (mainSlotTextureView != null) {
                        int mainSlotVisibility = mainSlotTextureView.getVisibility();
                        float mainSlotTextureAlpha = mainSlotTextureView.getAlpha();
                        Logger.i("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：检查主槽位状态 - 容器alpha=" + mainSlotAlpha + ", TextureView可见性=" + mainSlotVisibility + ", TextureView alpha=" + mainSlotTextureAlpha);
                        boolean needFix = false;
                        if (mainSlotAlpha < 1.0f) { Logger.w("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位容器alpha < 1.0 (" + mainSlotAlpha + ")，强制恢复为1.0"); mainSlot.setAlpha(1.0f); needFix = true; }
                        if (mainSlotVisibility != VISIBLE) { Logger.w("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位TextureView不可见，强制恢复为VISIBLE"); mainSlotTextureView.setVisibility(VISIBLE); needFix = true; }
                        if (mainSlotTextureAlpha < 1.0f) { Logger.w("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位TextureView alpha < 1.0 (" + mainSlotTextureAlpha + ")，强制恢复为1.0"); mainSlotTextureView.setAlpha(1.0f); needFix = true; }
                        // Layout and redraw are requested only when something actually changed.
                        if (needFix) { mainSlotTextureView.requestLayout(); mainSlotTextureView.invalidate(); Logger.i("PKV2-FIX: [PrivateChat] ✅ 延迟检查：主槽位状态已恢复"); }
                    }
                }
            } catch (Exception e) { Logger.e("PKV2-E: [PrivateChat] 延迟检查：检查主槽位状态异常: " + e.getMessage()); }
        } catch (Exception e) { Logger.e("PKV2-E: [PrivateChat] 延迟检查恢复alpha异常: " + e.getMessage()); }
    }

    /** 递归统计可见的视频视图数量 */
    public final int countVideoViews(ViewGroup container) {
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // The match is by simple class name, so this class needs no compile-time reference to
            // TXCloudVideoView. A matched view is counted without descending into it. Views that
            // are not video views are searched recursively.
            if ((child instanceof TextureView || child.getClass().getSimpleName().equals("TXCloudVideoView"))
                    && child.getVisibility() == View.VISIBLE) {
                count++;
            } else if (child instanceof ViewGroup) {
                count += countVideoViews((ViewGroup) child);
            }
        }
        return count;
    }

}
