package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import d0.Logger;

import e0.PlayerSlot;
import e0.VideoViewManager;
import y.PlayerManager;

/**
 * PlayerLayoutContainer - 播放器布局容器
 * <p>
 * 支持三种布局模式的切换：
 * 1. SINGLE: 单播放器全屏模式
 * 2. PK_DUAL: 双播放器并排显示模式
 * 3. PRIVATE_CHAT: 私聊模式（大窗口 + 小窗口）
 * <p>
 * 布局结构：
 * ```
 * PlayerLayoutContainer (FrameLayout)
 * ├─ leftContainer (FrameLayout)  - 单播放器或PK左侧/大窗口
 * └─ rightContainer (FrameLayout) - PK右侧/小窗口
 * ```
 */
public class PlayerLayoutContainer extends FrameLayout {

    // ===== 布局模式枚举 =====
    /**
     * 布局模式
     * <p>
     * SINGLE: 单播放器模式，占满全屏（默认）
     * PK_DUAL: 双播放器并排模式，左右各占50%宽度
     * PRIVATE_CHAT: 私聊模式，大窗口 + 小窗口
     */
    public enum LayoutMode {
        SINGLE, PK_DUAL, PRIVATE_CHAT
    }

    /**
     * Public and written directly by the mode switch. SINGLE until a switch happens.
     */
    public LayoutMode currentMode = LayoutMode.SINGLE;  // 当前布局模式

    // ===== 容器视图 =====
    /**
     * 左侧/大播放器容器
     * SINGLE 模式：占满全屏
     * PK_DUAL 模式：左半屏
     * PRIVATE_CHAT 模式：大窗口
     */
    public FrameLayout leftContainer;

    /**
     * 右侧/小播放器容器
     * SINGLE 模式：隐藏不显示
     * PK_DUAL 模式：右半屏
     * PRIVATE_CHAT 模式：小窗口
     */
    public FrameLayout rightContainer;

    // ===== PK模式自定义布局参数 =====
    /**
     * 是否包含PK模式自定义布局参数（来自Flutter）
     * false：使用默认布局
     * true：使用Flutter传递的自定义参数
     */
    public boolean hasCustomPKParams = false;

    /**
     * PK模式顶部边距（单位：dp）
     */
    public double customPKTop = 0.0;  // dp单位

    /**
     * PK模式容器高度（单位：dp）
     */
    public double customPKHeight = 0.0;  // dp单位

    // ===== 私聊模式小窗口布局参数 =====
    /**
     * 私聊模式小窗口宽度
     */
    public double smallWindowWidth = 0.0;

    /**
     * 私聊模式小窗口高度
     */
    public double smallWindowHeight = 0.0;

    /**
     * 私聊模式小窗口Y位置
     */
    public double smallWindowTop = 0.0;

    /**
     * 私聊模式小窗口右侧边距
     */
    public double customSmallRightMargin = 0.0;

    /**
     * 小窗口是否已显示
     */
    public volatile boolean isSmallWindowShown = false;  // 使用volatile确保线程可见性

    /**
     * 是否允许显示小窗口
     */
    public volatile boolean isSmallWindowAllowedToShow = false;

    // ===== Handler和动画 =====
    public AnimatorSet animator;    // 当前执行中的动画
    public float currentAlpha = 0f; // 当前Alpha值
    public float lastY = 0f;        // 最后Y位置
    public LayoutMode pendingMode = null;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean layoutPending = false;

    // ===== 标识和状态 =====
    public String label;           // 容器标识（用于调试）
    public int layoutFlags;        // 布局标志

    /**
     * 获取当前布局模式
     *
     * @return 当前 LayoutMode
     */
    public LayoutMode getCurrentMode() {
        return currentMode;
    }

    /**
     * 获取右侧容器
     *
     * @return rightContainer
     */
    public FrameLayout getRightVideoContainer() {
        return rightContainer;
    }

    /**
     * 获取左侧容器
     *
     * @return leftContainer
     */
    public FrameLayout getLeftVideoContainer() {
        return leftContainer;
    }

    /**
     * 获取 PK 容器像素宽度
     *
     * @return PK 模式容器宽度（容器宽度的一半）
     */
    public int getPKContainerWidth() {
        // Before the first layout the width is 0. The fallback is the shorter display side, so it
        // is the portrait width in any orientation. Example: 1080x2400 gives 540.
        int width = getWidth();
        if (width == 0) {
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        return width / 2; // PK 模式为半屏
    }

    /**
     * 获取 PK 容器像素高度
     *
     * @return PK 容器高度（来自 Flutter 自定义参数，未设置时为 -1）
     */
    public int getPKContainerHeight() {
        // 如果提供 Flutter 自定义参数 customPKHeight，则使用
        if (hasCustomPKParams && customPKHeight > 0) {
            // -1 means unset. It is also returned when custom params exist but the height is 0 or
            // less.
            return dpToPx(customPKHeight);
        }
        // 没有自定义参数，使用 -1（未设置标志）
        return -1;
    }

    /**
     * 容器尺寸首次就绪时，在私聊模式下重新设置小窗口位置
     *
     * @param view      布局发生变化的视图
     * @param left      新的左边界（px）
     * @param top       新的上边界（px）
     * @param right     新的右边界（px）
     * @param bottom    新的下边界（px）
     * @param oldLeft   旧的左边界（px）
     * @param oldTop    旧的上边界（px）
     * @param oldRight  旧的右边界（px）
     * @param oldBottom 旧的下边界（px）
     */
    public final void adjustSmallWindowPosition(View view, int left, int top, int right, int bottom,
                                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int newWidth = right - left;
        int newHeight = bottom - top;
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;

        // 仅处理从无尺寸到有尺寸的变化
        if ((oldWidth <= 0 || oldHeight <= 0) && newWidth > 0 && newHeight > 0) {
            Logger.info("PKV2-I: [PrivateChat] 📐 容器尺寸变化: " + oldWidth + "x" + oldHeight + " → " + newWidth + "x" + newHeight);

            // 事件驱动：容器尺寸就绪，自动设置小窗口位置
            if (currentMode == LayoutMode.PRIVATE_CHAT && smallWindowWidth > 0 && customSmallRightMargin > 0) {
                float expectedX = newWidth - (float) smallWindowWidth - (float) customSmallRightMargin;
                float expectedY = (float) smallWindowTop;

                // 仅在位置不正确时应用
                if (Math.abs(rightContainer.getX() - expectedX) > 1) {
                    Logger.info("PKV2-I: [PrivateChat] 📐 事件驱动：容器尺寸就绪，自动设置小窗口位置");
                    rightContainer.setX(expectedX);
                    rightContainer.setY(expectedY);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 小窗口位置已设置为: (" + expectedX + "," + expectedY + ")");
                }
            }
        }
    }

    /**
     * Null until the first SINGLE switch. It then holds the posted repair task.
     */
    public Runnable modeSwitchTask = null;

    /**
     * 立即应用指定模式布局（不等待布局完成）
     *
     * @param mode 要应用的布局模式
     */
    public final void applyModeImmediately(LayoutMode mode) {
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        // PK模式：如果 getWidth() 与物理屏幕宽度不一致，使用物理屏幕宽度
        if (mode == LayoutMode.PK_DUAL) {
            try {
                android.util.DisplayMetrics realMetrics = new android.util.DisplayMetrics();
                android.view.WindowManager wm = (android.view.WindowManager) getContext()
                        .getSystemService(android.content.Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(realMetrics);
                int physicalScreenWidth = Math.min(realMetrics.widthPixels, realMetrics.heightPixels);

                // 如果 getWidth() 与物理屏幕宽度不一致，则使用物理屏幕宽度
                if (containerWidth != physicalScreenWidth && containerWidth > 0) {
                    Logger.warn("PlayerLayoutContainer [applyModeImmediately] getWidth()=" + containerWidth
                            + " 与物理屏幕宽度=" + physicalScreenWidth + " 不一致，使用物理屏幕宽度");
                    containerWidth = physicalScreenWidth;
                } else if (containerWidth == 0) {
                    containerWidth = physicalScreenWidth;
                }
            } catch (Exception e) {
                Logger.warn("PlayerLayoutContainer [applyModeImmediately] getRealMetrics异常: " + e.getMessage());
            }
        }

        Logger.info("PlayerLayoutContainer applyModeImmediately - Container size: " + containerWidth + "x" + containerHeight + "px, " +
                "mode: " + mode);

        // 详细诊断：打印当前leftContainer状态
        Logger.info("PKV2-LAYOUT-DEBUG: [applyModeImmediately] mode=" + mode + ", containerSize=" + containerWidth + "x"
                + containerHeight + ", hasCustomPKParams=" + hasCustomPKParams);
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [applyModeImmediately] 修改前leftContainer: " +
                    "actualSize=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() + ", " +
                    "x=" + leftContainer.getX() + ", y=" + leftContainer.getY() + ", " +
                    "translationX=" + leftContainer.getTranslationX() + ", translationY=" + leftContainer.getTranslationY());
        }

        if (mode == LayoutMode.PK_DUAL) {
            // 如果当前不是 PK 模式，先设置模式状态再应用布局
            if (currentMode != LayoutMode.PK_DUAL) {
                Logger.info("PlayerLayoutContainer \uD83D\uDD25 [闪现修复] 立即设置模式状态: "
                        + currentMode + " → PK_DUAL (applyModeImmediately入口)");
                Logger.info("PlayerLayoutContainer \uD83D\uDD0D [MODE_TRACE] mCurrentMode变化: "
                        + currentMode + " → PK_DUAL (来源: applyModeImmediately-PK入口)");
                // The mode is switched before the layout work, so anything reached from the calls
                // below already sees PK_DUAL. In the PRIVATE_CHAT branch, applyPrivateChatLayout
                // still sees the previous mode.
                currentMode = LayoutMode.PK_DUAL;
            }
            // 取消任何可能的单播放器修复任务
            cancelSingleAndFullscreenTasks();

            // 详细的布局计算日志
            Logger.info("PKV2-LAYOUT: 🔍 布局计算详情:");
            Logger.info("PKV2-LAYOUT:   容器尺寸: " + containerWidth + "x" + containerHeight + "px");
            Logger.info("PKV2-LAYOUT:   是否有自定义参数: " + hasCustomPKParams);
            if (hasCustomPKParams) {
                Logger.info("PKV2-LAYOUT:   Flutter传递customPKTop: " + customPKTop + "dp");
                Logger.info("PKV2-LAYOUT:   Flutter传递customPKHeight: " + customPKHeight + "dp");
                Logger.info("PKV2-LAYOUT:   设备密度: " + getContext().getResources().getDisplayMetrics().density);
            }

            // Without custom params, both players take the full container height at top 0. With
            // them, dp values are converted to pixels.
            int h = hasCustomPKParams ? dpToPx(customPKHeight) : containerHeight;
            int w = containerWidth / 2;  // PK模式：每个播放器占一半宽度
            int y = hasCustomPKParams ? dpToPx(customPKTop) : 0;

            Logger.info("PKV2-LAYOUT:switchToMode called   转换后像素值 - top: " + y + "px, height: " + h + "px");
            Logger.info("PKV2-LAYOUT:switchToMode called   计算后目标值 - width: " + w + "px");

            Logger.info("PlayerLayoutContainer PK_DUAL immediate mode - Target size: " +
                    "switchToMode called" + w + "x" + h + "px, Target top: " + y + "px");

            // 左侧播放器
            FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(w, h);
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(y);
            leftContainer.setVisibility(VISIBLE);
            leftContainer.setAlpha(1f);

            // 右侧播放器
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(w, h);
            rightContainer.setLayoutParams(rightParams);
            // The right player starts exactly where the left one ends. An odd width loses one
            // pixel, e.g. 1081 gives two 540px halves.
            rightContainer.setX(w);  // 放在右半边
            rightContainer.setY(y);
            rightContainer.setVisibility(VISIBLE);
            rightContainer.setAlpha(1f);

            // 强制设置模式状态
            currentMode = LayoutMode.PK_DUAL;
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 [Android修复] 强制设置当前模式为 PK_DUAL");

            // 强制重新布局
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();

            Logger.info("PlayerLayoutContainer PK_DUAL applied - Left: switchToMode called" + w + "x" + h + " at (0, " + y +
                    "), Right: " + w + "x" + h + " at (" + w + ", " + y + ")");

            // 布局完成后强制设置容器尺寸
            post(() -> forceContainerSize(w, h));

        } else if (mode == LayoutMode.PRIVATE_CHAT) {
            Logger.info("PlayerLayoutContainer 应用私聊模式布局");
            applyPrivateChatLayout();
        } else {
            // SINGLE 模式：强制恢复全屏布局
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 [SINGLE模式修复] 开始恢复全屏布局");
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 [SINGLE模式修复] 修复前 - X:" + leftContainer.getX() + ", Y:" + leftContainer.getY() +
                    ", W:" + leftContainer.getWidth() + ", H:" + leftContainer.getHeight());

            FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
            l.width = FrameLayout.LayoutParams.MATCH_PARENT;
            l.height = FrameLayout.LayoutParams.MATCH_PARENT;
            l.topMargin = 0;
            l.leftMargin = 0;
            l.rightMargin = 0;
            l.bottomMargin = 0;
            l.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            leftContainer.setLayoutParams(l);

            // 重置位置和偏移
            leftContainer.setX(0f);
            leftContainer.setY(0f);
            leftContainer.setTranslationX(0f);
            leftContainer.setTranslationY(0f);

            // 强制立即布局刷新
            leftContainer.requestLayout();

            rightContainer.setVisibility(GONE);

            // 布局完成后再次恢复单播放器布局
            modeSwitchTask = () -> repairSingleModeLayout();
            post(modeSwitchTask);
        }

        // 状态更新 - 必须在最后
        Logger.info("PlayerLayoutContainer \uD83D\uDD0D [MODE_TRACE] mCurrentMode变化: " + currentMode + " → " + mode
                + " " +
                "(来源: applyModeImmediately)");
        // Written again for every mode, and before the notification, so listeners always read the
        // new mode.
        currentMode = mode;

        // 通知模式变化
        notifyLayoutModeChanged(mode);
    }

    /**
     * 保底方案：在私聊模式下检查并恢复副槽位alpha，以及主槽位容器alpha和TextureView状态
     */
    public final void restoreSubSlotAlpha(VideoViewManager viewManager) {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：延迟检查副槽位alpha");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：PlayerManager为null");
                return;
            }

            // This local currentMode is PlayerManager's integer mode and shadows the LayoutMode
            // field, so the check below ignores this container's own mode. The whole body is
            // wrapped so any failure is only logged and never reaches the caller.
            int currentMode = playerManager.getCurrentMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：当前模式=" + currentMode);

            // 只在PRIVATE_CHAT模式（7）下检查和恢复
            if (currentMode != 7) {
                Logger.debug("PKV2-DIAG: [PrivateChat] 保底方案：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                return;
            }
            if (viewManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：viewManager为null");
                return;
            }

            // 检查并恢复副槽位alpha
            PlayerSlot subSlot = viewManager.getSubSlot();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：副槽位=" + (subSlot != null ? subSlot.getSlotName() : "null"));

            // Both the slot and rightContainer must be visible. A hidden small window is never
            // made opaque here.
            if (subSlot == null
                    || !subSlot.isVisible()  // 副槽位当前不可见
                    || rightContainer.getVisibility() != VISIBLE) {  // 容器未显示
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                        + ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A")
                        + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }

            float containerAlpha = rightContainer.getAlpha();
            float subViewAlpha = subSlot.getContainerView().getAlpha();

            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：容器alpha=" + containerAlpha + ", 副槽位alpha=" + subViewAlpha);

            // Alpha is only ever raised to 1, never lowered. The container alpha above is logged
            // but not changed.
            if (subViewAlpha < 1.0f) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 保底方案：恢复副槽位alpha: " + subViewAlpha + " → 1.0");
                subSlot.setContainerAlpha(1.0f);  // 恢复alpha
                subSlot.refreshView();
            } else {
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 保底方案：副槽位alpha已为1.0，无需恢复");
            }

            // 检查并恢复主槽位状态
            try {
                PlayerSlot mainSlot = viewManager.getMainSlot();
                if (mainSlot != null && mainSlot.isActive() && mainSlot.isVisible()) {  // 主槽位当前可见
                    float mainContainerAlpha = mainSlot.getContainerView().getAlpha();
                    View mainTextureView = mainSlot.getTextureView();

                    if (mainTextureView != null) {
                        int mainTextureVisibility = mainTextureView.getVisibility();
                        float mainTextureAlpha = mainTextureView.getAlpha();

                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：检查主槽位状态 - "
                                + "容器alpha=" + mainContainerAlpha + ", "
                                + "TextureView可见性=" + mainTextureVisibility + ", "
                                + "TextureView alpha=" + mainTextureAlpha);

                        boolean needFix = false;

                        // 恢复容器alpha
                        if (mainContainerAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位容器alpha < 1.0 (" + mainContainerAlpha + ")，强制恢复为1.0");
                            mainSlot.setContainerAlpha(1.0f);
                            needFix = true;
                        }

                        // 恢复TextureView可见性
                        if (mainTextureVisibility != VISIBLE) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位TextureView不可见，强制恢复为VISIBLE");
                            mainTextureView.setVisibility(VISIBLE);
                            needFix = true;
                        }

                        // 恢复TextureView alpha
                        if (mainTextureAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位TextureView alpha < 1.0 (" + mainTextureAlpha + ")，强制恢复为1.0");
                            mainTextureView.setAlpha(1.0f);
                            needFix = true;
                        }

                        // 应用修复
                        if (needFix) {
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ 保底方案：主槽位状态已恢复");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 保底方案：检查主槽位状态异常: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 保底方案：延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

    /**
     * 应用头像样式：小窗口圆角+黑色背景，大窗口深紫色背景
     *
     * @param avatarView    头像 ImageView
     * @param isSmallWindow 是否小窗口
     */
    public final void applyAvatarStyle2(ImageView avatarView, boolean isSmallWindow) {
        try {
            android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
            background.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);

            if (isSmallWindow) {
                // 小窗口样式：黑色背景 + 15px圆角
                background.setCornerRadius(15f);
                // Opaque ARGB colours. Any failure is only logged and leaves the old background.
                background.setColor(0xFF000000);
                Logger.info("PlayerLayoutContainer 🎨 应用小窗口头像样式：黑色背景 + 15px圆角（匹配参考组件）");
            } else {
                // 大窗口样式：深紫色背景
                background.setColor(0xFF1F0934);
                Logger.info("PlayerLayoutContainer 🎨 应用大窗口头像样式：深紫色背景");
            }

            avatarView.setBackground(background);
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎨 应用头像样式失败: " + e.getMessage());
        }
    }

    /**
     * 触发小窗口显示（降级方案）
     * <p>
     * 仅在小窗口未显示、允许显示且尺寸参数已设置时生效
     */
    public final void fallbackShowSmallWindowIfReady() {
        // All three conditions must hold. Zero sizes mean the parameters have not been set yet,
        // and a window already shown is not shown again.
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && smallWindowWidth > 0 && smallWindowHeight > 0) {
            Logger.warn("PKV2-W: [PrivateChat] 远程视频Canvas已就绪，使用已设置的参数显示小窗（降级方案-回调触发）");
            fallbackShowSmallWindow();
        }
    }

    /**
     * 应用当前的PK布局参数
     * - 仅在自定义参数已设置时有效
     * - 计算PK双槽位大小和位置
     */
    public final void applyPkLayoutParams() {
        if (!hasCustomPKParams) {
            Logger.warn("PlayerLayoutContainer No custom PK params to apply");
            return;
        }

        Logger.info("PlayerLayoutContainer Applying PK layout params - top: " + customPKTop + ", height: " + customPKHeight);
        Logger.info("PlayerLayoutContainer 🔥 当前Y位置: " + leftContainer.getY() + ", 目标Y位置: " + customPKTop + ", 当前模式: " + currentMode);

        // 强制应用布局，无需检查currentMode
        Logger.info("PlayerLayoutContainer 🔥 [Android修复] 强制应用完整的PK布局（直接加入PK房间场景）");

        int containerWidth = getWidth();  // 获取容器宽度
        // Unlike getPKContainerWidth, this falls back to the plain display width. In landscape
        // that is the longer side.
        if (containerWidth == 0) {
            // 尚未布局时为0，使用屏幕宽度
            containerWidth = getResources().getDisplayMetrics().widthPixels;
            Logger.warn("PlayerLayoutContainer ⚠️ getWidth()返回0，使用屏幕宽度: " + containerWidth + "px");
        }

        // PK模式：每个播放器占一半宽度，固定高度（用 Flutter 传递的）
        int singleWidth = containerWidth / 2;  // 每个播放器宽度为容器一半
        int singleHeight = dpToPx(customPKHeight);  // 固定高度

        int top = dpToPx(customPKTop);  // Y位置
        int leftMargin = 0;  // 左侧播放器X位置

        // 应用左侧播放器位置和大小
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.width = singleWidth;
        leftParams.height = singleHeight;
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setX(0);
        leftContainer.setY(top);

        // 应用右侧播放器位置和大小
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = singleWidth;
        rightParams.height = singleHeight;
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setX(leftMargin + singleWidth);  // 右侧播放器在左侧播放器右边
        rightContainer.setY(top);

    }
}
