package com.example.flutter_player_kit_v2.layout;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import logging.Logger;
import player.PlayerManager;

/**
 * Hosts a left and a right player container and arranges them for the modes in LayoutMode.
 * validatePkLayout only acts in PK_DUAL and must run on the UI thread.
 */
public class PlayerLayoutContainer extends FrameLayout {

    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT
    }

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView avatarImage;
    public String label;
    public int count;

    public LayoutMode currentMode = LayoutMode.SINGLE;
    public boolean animating = false;

    // 自定义PK参数:存储传入的高度和距离顶部距离(单位dp)
    public double customPKTop = 0.0;
    /**
     * Used only when hasCustomPKParams is true and this height is above 0. A zero height falls
     * through to the PlayerManager cache.
     */
    public double customPKHeight = 0.0;
    public boolean hasCustomPKParams = false;

    public long lastRoomSwitchTime = 0L;
    public long lastModeSwitchTime = 0L;
    public float lastX = 0.0F;
    public float lastY = 0.0F;

    public Runnable fullscreenResetTask = null;

    /**
     * Forces both containers into side-by-side halves at the PK height and top, and makes both
     * containers and their children visible. It relayouts only when something was changed.
     */
    public void validatePkLayout() {
        // 非主线程调用时切换到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.error("PlayerLayoutContainer ❌ [JNI-SAFE] validateAndFixPKLayout必须在UI线程执行！当前线程: " + Thread.currentThread().getName());
            // 自动切换到主线程
            post(() -> requestRelayout());
            // When called off the UI thread, this call does no validation; it only posts
            // requestRelayout to the UI thread.
            return;
        }

        if (currentMode != LayoutMode.PK_DUAL) {
            Logger.debug("PlayerLayoutContainer 跳过PK布局验证 - 当前模式: " + currentMode);
            return;
        }

        // 验证displayMetrics合理性
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The shorter screen side is taken as the width, so landscape metrics of 2400x1080 give
        // 1080.
        int validWidth = Math.min(screenWidth, screenHeight);
        if (screenWidth != validWidth) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] displayMetrics宽高异常(宽=" + screenWidth + " > 高=" + screenHeight + ")，使用较小值: " + validWidth);
        }

        // 容器宽度与屏幕宽度不一致或为0时使用屏幕宽度
        int containerWidth = getWidth();
        int actualContainerWidth = containerWidth;

        // Any positive container width that differs from the screen width is replaced, so for
        // non-negative widths the result always equals validWidth.
        if (containerWidth != validWidth && containerWidth > 0) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] getWidth()=" + containerWidth + " 与屏幕宽度=" + validWidth + " 不一致，使用屏幕宽度");
            actualContainerWidth = validWidth;
        } else if (containerWidth == 0) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] getWidth()返回0，使用屏幕宽度: " + validWidth);
            actualContainerWidth = validWidth;
        } else {
            actualContainerWidth = containerWidth;
        }

        // Integer halving drops an odd pixel: 1081 gives 540 per side.
        int targetWidth = actualContainerWidth / 2; // PK模式下每个容器占容器的一半

        int targetHeight;
        int targetTop;

        // Explicit parameters take precedence over the PlayerManager cache.
        if (hasCustomPKParams && customPKHeight > 0) {
            // 使用自定义参数(dp转px)
            targetHeight = dpToPx(customPKHeight);
            targetTop = dpToPx(customPKTop);
            Logger.info("PlayerLayoutContainer 🔍 使用自定义PK参数 - height: " + customPKHeight + "dp, top: " +
                    customPKTop + "dp");
        } else {
            // 优先从PlayerManager获取缓存参数,而非直接使用容器高度
            PlayerManager playerManager = PlayerManager.getInstance();
            Double cachedHeight = playerManager != null ? playerManager.getCachedPkHeight() : null;
            Double cachedTop = playerManager != null ? playerManager.getCachedPkTop() : null;
            if (cachedHeight != null && cachedHeight > 0) {
                // 正常路径:使用缓存参数
                targetHeight = dpToPx(cachedHeight);
                targetTop = cachedTop != null ? dpToPx(cachedTop) : 0;
                Logger.info("PlayerLayoutContainer 🔍 [471修复] 从PlayerManager获取缓存PK参数 - height: " + cachedHeight + "dp, top: " +
                        cachedTop + "dp");
                // 同步到成员变量
                customPKHeight = cachedHeight;
                // A missing cached top becomes 0, the same as the px value computed above.
                customPKTop = cachedTop != null ? cachedTop : 0;
                hasCustomPKParams = true;
            } else {
                // 无自定义参数且无缓存时,告警并以容器高度兜底
                targetHeight = getHeight();
                targetTop = 0;
                Logger.error("PlayerLayoutContainer ⚠️ [471修复] 无自定义参数且无缓存！使用容器高度: " + targetHeight + "px");
                Logger.error("PlayerLayoutContainer ⚠️ [471修复] 请确保 Flutter 层调用 updateVideoLayout 时传递 pkTop 和 pkHeight 参数");
            }
        }

        Logger.info("PlayerLayoutContainer 🔍 PK布局验证开始 - containerWidth: " + actualContainerWidth +
                ", 目标尺寸: " + targetWidth + "x" + targetHeight + ", 目标top: " + targetTop);

        // 记录当前实际尺寸
        int actualLeftWidth = leftContainer.getWidth();
        int actualLeftHeight = leftContainer.getHeight();
        int actualRightWidth = rightContainer.getWidth();
        int actualRightHeight = rightContainer.getHeight();

        Logger.info("PlayerLayoutContainer 🔍 当前实际尺寸 - 左侧: " + actualLeftWidth + "x" + actualLeftHeight +
                ", 右侧: " + actualRightWidth + "x" + actualRightHeight);

        boolean needFix = false;

        // 验证左侧容器
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        // Both requested and measured sizes are checked. Measured sizes only catch up after the
        // next layout pass, so a call made before then repeats the fix.
        if (leftParams.width != targetWidth || leftParams.height != targetHeight ||
            actualLeftWidth != targetWidth || actualLeftHeight != targetHeight) {

            Logger.warn("PlayerLayoutContainer 🔧 左侧容器尺寸异常，需要修复:");
            Logger.warn("PlayerLayoutContainer     LayoutParams: " + leftParams.width + "x" + leftParams.height);
            Logger.warn("PlayerLayoutContainer     实际尺寸: " + actualLeftWidth + "x" + actualLeftHeight);
            Logger.warn("PlayerLayoutContainer     目标尺寸: " + targetWidth + "x" + targetHeight);

            // 修复布局参数
            leftParams.width = targetWidth;
            leftParams.height = targetHeight;
            leftContainer.setLayoutParams(leftParams);
            needFix = true;
        }

        // 验证左侧容器位置
        if (leftContainer.getX() != 0 || leftContainer.getY() != targetTop) {
            Logger.warn("PlayerLayoutContainer 🔧 左侧容器位置异常，需要修复: (" + leftContainer.getX() + "," + leftContainer.getY() +
                    ") -> (0," + targetTop + ")");
            leftContainer.setX(0);
            leftContainer.setY(targetTop);
            needFix = true;
        }

        // 验证右侧容器
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        if (rightParams.width != targetWidth || rightParams.height != targetHeight ||
            actualRightWidth != targetWidth || actualRightHeight != targetHeight) {

            Logger.warn("PlayerLayoutContainer 🔧 右侧容器尺寸异常，需要修复:");
            Logger.warn("PlayerLayoutContainer     LayoutParams: " + rightParams.width + "x" + rightParams.height);
            Logger.warn("PlayerLayoutContainer     实际尺寸: " + actualRightWidth + "x" + actualRightHeight);
            Logger.warn("PlayerLayoutContainer     目标尺寸: " + targetWidth + "x" + targetHeight);

            // 修复布局参数
            rightParams.width = targetWidth;
            rightParams.height = targetHeight;
            rightContainer.setLayoutParams(rightParams);
            needFix = true;
        }

        // 验证右侧容器位置
        if (rightContainer.getX() != targetWidth || rightContainer.getY() != targetTop) {
            Logger.warn("PlayerLayoutContainer 🔧 右侧容器位置异常，需要修复: (" + rightContainer.getX() + "," + rightContainer.getY() +
                    ") -> (" + targetWidth + "," + targetTop + ")");
            rightContainer.setX(targetWidth);
            rightContainer.setY(targetTop);
            needFix = true;
        }

        // 验证右侧容器可见性
        if (rightContainer.getVisibility() != View.VISIBLE) {
            Logger.warn("PlayerLayoutContainer 🔧 右侧容器不可见，设置为可见");
            rightContainer.setVisibility(View.VISIBLE);
            // Alpha is reset only for the container itself. Children keep their alpha, as the log
            // messages below note.
            rightContainer.setAlpha(1f);
            needFix = true;
        }

        // 验证左、右容器的子视图布局参数
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            boolean childNeedFix = false;

            if (childParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedFix = true;
            }
            if (childParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedFix = true;
            }

            if (childNeedFix) {
                child.setLayoutParams(childParams);
                Logger.warn("PlayerLayoutContainer 🔧 修复左侧容器子视图[" + i + "]布局参数");
                needFix = true;
            }

            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                Logger.warn("PlayerLayoutContainer 🔧 修复左侧容器子视图[" + i + "]可见性(仅VISIBLE，保持alpha=" + child.getAlpha() + ")");
                needFix = true;
            }
        }

        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            boolean childNeedFix = false;

            if (childParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedFix = true;
            }
            if (childParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedFix = true;
            }

            if (childNeedFix) {
                child.setLayoutParams(childParams);
                Logger.warn("PlayerLayoutContainer 🔧 修复右侧容器子视图[" + i + "]布局参数");
                needFix = true;
            }

            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                Logger.warn("PlayerLayoutContainer 🔧 修复右侧容器子视图[" + i + "]可见性(仅VISIBLE，保持alpha=" + child.getAlpha() + ")");
                needFix = true;
            }
        }

        // 如果需要修复，强制触发布局重新计算
        if (needFix) {
            // Requests go to both children and this container, so the parent measures with the new
            // params.
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();

            leftContainer.invalidate();
            rightContainer.invalidate();
            invalidate();

            Logger.info("PlayerLayoutContainer 🔧 PK布局已修复并触发重新布局");

            // 修复后在下一帧及100ms后继续处理
            post(PlayerLayoutContainer.this::notifyPkLayoutReady);
            final int finalTargetWidth = targetWidth;
            final int finalTargetHeight = targetHeight;
            postDelayed(() -> relayoutPkPanels(finalTargetWidth, finalTargetHeight), 100);
        }

        // This reports the params as they are after any fix, not the values found on entry.
        Logger.info("PlayerLayoutContainer ✅ PK布局验证完成 - 左侧: " + leftParams.width + "x" + leftParams.height +
                " at (" + (int)leftContainer.getX() + "," + (int)leftContainer.getY() + "), 右侧: " +
                rightParams.width + "x" + rightParams.height + " at (" + (int)rightContainer.getX() + "," +
                (int)rightContainer.getY() + "), 是否需要修复: " + needFix);

    }

    // 输出私聊模式下右侧容器的状态并将其置顶
    public final void logPrivateChatLayout() {
        Logger.info("PKV2-I: [PrivateChat] 验证设置结果:");
        Logger.info("PKV2-I: [PrivateChat]   左侧容器实际可见性: " + visibilityToString(leftContainer.getVisibility()));
        Logger.info("PKV2-I: [PrivateChat]   右侧容器实际可见性: " + visibilityToString(rightContainer.getVisibility()));
        Logger.info("PKV2-I: [PrivateChat]   右侧容器实际尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight() + "px");
        Logger.info("PKV2-I: [PrivateChat]   右侧容器实际位置: (" + rightContainer.getX() + "," + rightContainer.getY() + ")");
        Logger.info("PKV2-I: [PrivateChat]   右侧容器子视图数量: " + rightContainer.getChildCount());
        Logger.info("PKV2-I: [PrivateChat]   父容器尺寸: " + getWidth() + "x" + getHeight() + "px");
        Logger.info("PKV2-I: [PrivateChat]   右侧容器透明度: " + rightContainer.getAlpha());
        Logger.info("PKV2-I: [PrivateChat]   右侧容器层级: " + rightContainer.getElevation());

        // 检查子视图
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info("PKV2-I: [PrivateChat]   右侧子视图[" + i + "]: " +
                    child.getClass().getSimpleName() + " 可见性=" + visibilityToString(child.getVisibility()) +
                    " 尺寸=" + child.getWidth() + "x" + child.getHeight() + "px 透明度=" + child.getAlpha());
        }

        // 检查是否在父容器范围内
        boolean isInBounds = rightContainer.getX() >= 0 && rightContainer.getY() >= 0 &&
                rightContainer.getX() + rightContainer.getWidth() <= getWidth() &&
                rightContainer.getY() + rightContainer.getHeight() <= getHeight();
        Logger.info("PKV2-I: [PrivateChat]   右侧容器是否在父容器边界内: " + isInBounds);

        if (!isInBounds) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 右侧容器位置超出父容器边界，可能被裁剪！");
        }

        // 右侧容器置于最顶层
        rightContainer.bringToFront();
        // 恢复右侧容器不透明
        rightContainer.setAlpha(1f);

        Logger.info("PKV2-I: [PrivateChat] 📊 post()回调完成,边框将在布局完成后添加");
    }

    // 执行PK布局验证和修复
    public final void runPkLayoutCheck() {
        Logger.info("PlayerLayoutContainer 🔧 执行PK布局验证和修复");
        validatePkLayout();
        dumpViewHierarchy();
    }

    public final void switchLayoutMode(LayoutMode mode) {
        // The flag is set before the animation starts and is not cleared here.
        animating = true;
        reportLayoutAnimationStart(mode);

        if (mode == LayoutMode.PK_DUAL) {
            animateToPKMode();
            return;
        }
        // Every mode other than PK_DUAL, including PRIVATE_CHAT, takes the single-mode animation.
        animateToSingleMode();
    }

}
