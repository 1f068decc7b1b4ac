package com.example.flutter_player_kit_v2.layout;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import util.Logger;

/**
 * 布局容器，管理单人、PK和私聊模式之间的切换
 *
 * 切换时按模式把槽位视图分配到左右两个子容器，
 * 已在正确位置的视图不会被移除。
 */
public class PlayerLayoutContainer extends FrameLayout {

    /**
     * 布局模式枚举
     */
    public enum LayoutMode {
        SINGLE,       // 单人模式
        PK_DUAL,      // PK双人模式（左右各半）
        PRIVATE_CHAT  // 私聊模式
    }

    public LayoutMode currentMode = LayoutMode.SINGLE;

    // 子容器
    public FrameLayout leftContainer;   // 左侧容器
    public FrameLayout rightContainer;  // 右侧容器（PK/私聊模式右侧使用）

    // 配置参数
    public int layoutFlags;
    public String label;
    public double customPKTop = 0.0;
    public double customPKHeight = 0.0;
    public boolean hasCustomPKParams = false;

    // 小窗头像ImageView
    public ImageView rightAvatar;

    // 小窗宽度（用于头像尺寸计算）
    public double smallWindowWidth = 0.0;

    // 左侧大屏头像ImageView
    public ImageView leftAvatar;

    // 大窗口名字TextView
    public TextView bigNameText;

    public static PlayerLayoutContainer instance;
    public Runnable leftRunnable = null;
    public Runnable fullscreenResetTask = null;

    /**
     * PK模式布局修复核心方法
     *
     * 职责：
     * 1. 修复子视图的LayoutParams，恢复为MATCH_PARENT
     * 2. 对比预期的容器尺寸与实际参数
     * 3. 如果不一致，重新应用容器尺寸
     */
    public final void relayoutPkPanels(int containerWidth, int containerHeight) {
        // Does nothing unless currentMode is PK_DUAL, so a call that runs after the mode has moved
        // on leaves the layout as it is.
        if (currentMode != LayoutMode.PK_DUAL) {
            Logger.info("PlayerLayoutContainer 🔧 延迟验证跳过：当前模式已不是PK_DUAL，当前模式=" + currentMode);
            return;
        }

        Logger.info("PlayerLayoutContainer 🔧 延迟验证：再次检查PK布局");

        // 检查并修复子视图的LayoutParams
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            android.view.View child = leftContainer.getChildAt(i);
            android.view.ViewGroup.LayoutParams childParams = child.getLayoutParams();
            if (childParams != null) {
                if (childParams.width != FrameLayout.LayoutParams.MATCH_PARENT ||
                    childParams.height != FrameLayout.LayoutParams.MATCH_PARENT) {
                    childParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    childParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    child.setLayoutParams(childParams);
                    Logger.warn("PlayerLayoutContainer 🔧 延迟修复：左侧容器子视图[" + i + "]被改回固定尺寸，重新设置为MATCH_PARENT");
                }
            }
        }

        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            android.view.View child = rightContainer.getChildAt(i);
            android.view.ViewGroup.LayoutParams childParams = child.getLayoutParams();
            if (childParams != null) {
                if (childParams.width != FrameLayout.LayoutParams.MATCH_PARENT ||
                    childParams.height != FrameLayout.LayoutParams.MATCH_PARENT) {
                    childParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    childParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    child.setLayoutParams(childParams);
                    Logger.warn("PlayerLayoutContainer 🔧 延迟修复：右侧容器子视图[" + i + "]被改回固定尺寸，重新设置为MATCH_PARENT");
                }
            }
        }

        // Expects both containers to already have layout params. Only width and height are
        // compared and restored here, while X/Y placement is left untouched.
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        if (leftParams.width != containerWidth || leftParams.height != containerHeight) {
            leftParams.width = containerWidth;
            leftParams.height = containerHeight;
            leftContainer.setLayoutParams(leftParams);
            leftContainer.requestLayout();
            Logger.warn("PlayerLayoutContainer 🔧 延迟修复：左侧容器尺寸被改变，重新设置为 " + containerWidth + "x" + containerHeight);
        }

        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        if (rightParams.width != containerWidth || rightParams.height != containerHeight) {
            rightParams.width = containerWidth;
            rightParams.height = containerHeight;
            rightContainer.setLayoutParams(rightParams);
            rightContainer.requestLayout();
            Logger.warn("PlayerLayoutContainer 🔧 延迟修复：右侧容器尺寸被改变，重新设置为 " + containerWidth + "x" + containerHeight);
        }
    }

    /**
     * 分配视图槽位到对应容器
     *
     * 根据目标模式将视图添加到对应容器：
     * - SINGLE: 槽位0添加到左侧容器
     * - PK_DUAL / PRIVATE_CHAT: 前两个槽位分别添加到左右容器（MATCH_PARENT）
     * 已在正确容器中的槽位不会被移除
     */
    public void assignSlots(android.view.View[] slotViews, LayoutMode mode) {
        Logger.info("PlayerLayoutContainer 🎯 开始分配视图槽位到PK容器");

        // These are snapshots taken before removeAllViews below. They are true whenever the field
        // is set, whatever the view's current parent.
        boolean leftAvatarWasInContainer = (leftAvatar != null);
        boolean rightAvatarWasInContainer = (rightAvatar != null);
        boolean bigNameWasInContainer = (bigNameText != null);

        // 检查Widget是否已在正确位置，避免反复移除导致Surface销毁
        boolean shouldRemoveLeft = true;
        boolean shouldRemoveRight = true;

        // 检查左侧Widget是否已在左侧容器中
        if (slotViews != null && slotViews.length >= 1 && slotViews[0] != null) {
            ViewGroup arrParent = (ViewGroup) slotViews[0].getParent();
            if (arrParent == leftContainer) {
                shouldRemoveLeft = false;
                Logger.info("PlayerLayoutContainer 🎯 左侧槽位已在正确位置，跳过移除避免Surface销毁");
            }
        }

        // 检查右侧Widget是否已在右侧容器中
        if (slotViews != null && slotViews.length >= 2 && slotViews[1] != null) {
            ViewGroup arrParent = (ViewGroup) slotViews[1].getParent();
            if (arrParent == rightContainer) {
                shouldRemoveRight = false;
                Logger.info("PlayerLayoutContainer 🎯 右侧槽位已在正确位置，跳过移除避免Surface销毁");

                // 如果右侧容器不可见但Widget已在正确位置，需要恢复可见性
                if (rightContainer.getVisibility() != View.VISIBLE) {
                    Logger.warn("PlayerLayoutContainer 🔧 右侧容器不可见，立即修复: visibility=" + rightContainer.getVisibility());
                    rightContainer.setVisibility(View.VISIBLE);
                    rightContainer.setAlpha(1.0f);
                }

                // 如果右侧容器尺寸为0，立即修复布局参数
                int containerWidth = getWidth();
                ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
                // A width of 0 or less also covers MATCH_PARENT (-1) and WRAP_CONTENT (-2), so
                // those are replaced by a fixed half width too.
                if (containerWidth > 0 && (rightParams.width <= 0 || rightContainer.getWidth() == 0)) {
                    // With 1080px the result is 540 wide at X=540. With an odd width such as 1081,
                    // integer division leaves the last pixel column uncovered.
                    int rightWidth = containerWidth / 2;
                    // Without custom PK params the panel takes this container's full height and
                    // sits at the top.
                    int rightHeight = hasCustomPKParams ? dpToPx(customPKHeight) : getHeight();
                    int rightTop = hasCustomPKParams ? dpToPx(customPKTop) : 0;

                    Logger.warn("PlayerLayoutContainer 🔧 右侧容器尺寸异常(width=" + rightParams.width + ", actual=" + rightContainer.getWidth() + ")，立即修复为: " + rightWidth + "x" + rightHeight);

                    rightParams.width = rightWidth;
                    rightParams.height = rightHeight;
                    rightContainer.setLayoutParams(rightParams);
                    rightContainer.setX(rightWidth);
                    rightContainer.setY(rightTop);
                    rightContainer.requestLayout();
                }
            }
        }

        // 先将原有视图移除容器（仅在需要时移除）
        if (shouldRemoveLeft) {
            Logger.info("PlayerLayoutContainer 🔄 需要重新分配左侧容器");
            leftContainer.removeAllViews();
        }
        if (shouldRemoveRight) {
            Logger.info("PlayerLayoutContainer 🔄 需要重新分配右侧容器");
            rightContainer.removeAllViews();
        }

        // 根据具体需求决定是否重新添加leftAvatar
        if (shouldRemoveLeft && leftAvatarWasInContainer && leftAvatar != null) {
            Logger.info("PlayerLayoutContainer 🔧 重新添加大窗口头像到容器");
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftAvatar.getLayoutParams();
            if (params == null) {
                int size = dpToPx(120);
                params = new FrameLayout.LayoutParams(size, size);
                params.gravity = Gravity.CENTER;
            }
            leftContainer.addView(leftAvatar, params);
        } else if (shouldRemoveLeft && currentMode == LayoutMode.PRIVATE_CHAT) {
            Logger.info("PlayerLayoutContainer 🔧 私聊模式首次创建大窗口头像");
            createAvatarViews();
        }

        // 根据具体需求决定是否重新添加rightAvatar
        if (shouldRemoveRight && rightAvatarWasInContainer && rightAvatar != null) {
            Logger.info("PlayerLayoutContainer 🔧 重新添加小窗口头像到容器");
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rightAvatar.getLayoutParams();
            if (params == null) {
                // The size is 60% of the small window width and truncated, e.g. 180 → 108. A width
                // of 0 falls back to 109dp.
                int size = (int)(smallWindowWidth * 0.6f);
                if (size <= 0) size = dpToPx(109);
                params = new FrameLayout.LayoutParams(size, size);
                params.gravity = Gravity.CENTER;
            }
            rightContainer.addView(rightAvatar, params);
        } else if (shouldRemoveRight && currentMode == LayoutMode.PRIVATE_CHAT) {
            if (rightAvatar == null) {
                // 首次创建头像
                Logger.info("PlayerLayoutContainer 🔧 私聊模式首次创建小窗口头像");
                createAvatarViews();
            } else {
                // 重新添加现有头像
                Logger.info("PlayerLayoutContainer 🔧 重新添加小窗口头像到容器");
                // This path always uses 109dp and does not take smallWindowWidth into account.
                FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
                        dpToPx(109), dpToPx(109)
                );
                rightParams.gravity = Gravity.CENTER;
                rightContainer.addView(rightAvatar, rightParams);
            }
        }

        // 根据具体需求决定是否重新添加bigNameText
        if (shouldRemoveLeft && bigNameWasInContainer && bigNameText != null) {
            Logger.info("PlayerLayoutContainer 🔧 重新添加大窗口名字TextView到容器");
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bigNameText.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.CENTER;
                params.topMargin = dpToPx(80);
            }
            leftContainer.addView(bigNameText, params);
        }

        // An empty or null slot array still clears both containers and re-adds the avatars and
        // name before returning.
        if (slotViews == null || slotViews.length == 0) {
            Logger.warn("PlayerLayoutContainer 没有槽位需要分配");
            return;
        }

        // 如果传入了mode参数，使用传入的mode，否则使用当前模式
        LayoutMode targetMode = (mode != null) ? mode : currentMode;
        Logger.info("PlayerLayoutContainer 🎯 使用模式: " + targetMode + " (当前: " + currentMode + ", 目标: " + mode + ")");

        // 根据目标模式分配视图
        if (targetMode == LayoutMode.PK_DUAL || targetMode == LayoutMode.PRIVATE_CHAT) {
            // PK/私聊模式：前两个槽位分别为左右视图
            // 只在Widget不在正确位置时才添加
            if (shouldRemoveLeft && slotViews.length >= 1 && slotViews[0] != null) {
                // addView throws if the child still has a parent, so the slot is detached from
                // wherever it is first.
                if (slotViews[0].getParent() != null) {
                    ((android.view.ViewGroup) slotViews[0].getParent()).removeView(slotViews[0]);
                }
                // 使用MATCH_PARENT填满左侧容器
                FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                leftContainer.addView(slotViews[0], leftParams);
                Logger.info("PlayerLayoutContainer 🎯 槽位0添加到左侧容器（MATCH_PARENT）");
            } else if (!shouldRemoveLeft) {
                Logger.info("PlayerLayoutContainer ⏭️ 槽位0已在左侧容器，跳过添加");
            }
            if (shouldRemoveRight && slotViews.length >= 2 && slotViews[1] != null) {
                if (slotViews[1].getParent() != null) {
                    ((android.view.ViewGroup) slotViews[1].getParent()).removeView(slotViews[1]);
                }
                // 使用MATCH_PARENT填满右侧容器
                FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                rightContainer.addView(slotViews[1], rightParams);
                Logger.info("PlayerLayoutContainer 🎯 槽位1添加到右侧容器（MATCH_PARENT）");
            } else if (!shouldRemoveRight) {
                Logger.info("PlayerLayoutContainer ⏭️ 槽位1已在右侧容器，跳过添加");
            }

        } else {
            // 单人模式：槽位0添加到左侧容器
            // 只在Widget不在正确位置时才添加
            if (shouldRemoveLeft && slotViews.length >= 1 && slotViews[0] != null) {
                if (slotViews[0].getParent() != null) {
                    ((ViewGroup) slotViews[0].getParent()).removeView(slotViews[0]);
                }
                // Single mode passes no params, so the view keeps its own layout params, or gets
                // the container's defaults when it has none.
                leftContainer.addView(slotViews[0]);
                Logger.info("PlayerLayoutContainer 🎯 槽位0添加到左侧容器（单人模式）");
            } else if (!shouldRemoveLeft) {
                Logger.info("PlayerLayoutContainer ⏭️ 槽位0已在左侧容器，跳过添加（单人模式）");
            }
        }

        Logger.info("PlayerLayoutContainer 🎯 分配完成 - 左侧容器子视图数: " + leftContainer.getChildCount() + ", 右侧容器子视图数: " + rightContainer.getChildCount());

        // 如果是PK模式且右侧槽位已在容器中但容器宽度为0，立即修复
        if (targetMode == LayoutMode.PK_DUAL && !shouldRemoveRight) {
            int containerWidth = getWidth();
            int rightActualWidth = rightContainer.getWidth();
            if (containerWidth > 0 && rightActualWidth == 0) {
                Logger.warn("PlayerLayoutContainer 🔧 检测到右侧容器尺寸为0，强制修复PK布局参数");

                int rightWidth = containerWidth / 2;
                int rightHeight = hasCustomPKParams ? dpToPx(customPKHeight) : getHeight();
                int rightTop = hasCustomPKParams ? dpToPx(customPKTop) : 0;

                ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
                rightParams.width = rightWidth;
                rightParams.height = rightHeight;
                rightContainer.setLayoutParams(rightParams);
                rightContainer.setX(rightWidth);
                rightContainer.setY(rightTop);
                rightContainer.setVisibility(View.VISIBLE);
                rightContainer.setAlpha(1.0f);
                rightContainer.requestLayout();

                Logger.info("PlayerLayoutContainer 🔧 右侧容器布局已修复 - 尺寸: " + rightWidth + "x" + rightHeight);
            }
        }

        // 添加子视图后，立即再次强制应用布局参数
        if (targetMode == LayoutMode.PK_DUAL || targetMode == LayoutMode.PRIVATE_CHAT) {
            Logger.info("PlayerLayoutContainer 🔥 添加子视图后，立即重新强制应用布局参数");

            // This only runs for PK_DUAL with custom params. Before this container has been laid
            // out, getWidth() is 0 and both panels get width 0. Otherwise the earlier panel sizes
            // are left as they were.
            if (targetMode == LayoutMode.PK_DUAL && hasCustomPKParams) {
                int containerWidth = getWidth();
                // For 1080px wide and a 300dp custom height: both panels are 540px wide, the left
                // one at X=0 and the right one at X=540, both at the custom top.
                int panelWidth = containerWidth / 2;
                int panelHeight = dpToPx(customPKHeight);
                int customTopPx = dpToPx(customPKTop);

                // 重新设置左侧容器
                ViewGroup.LayoutParams leftParamsFinal = leftContainer.getLayoutParams();
                leftParamsFinal.width = panelWidth;
                leftParamsFinal.height = panelHeight;
                leftContainer.setLayoutParams(leftParamsFinal);
                leftContainer.setX(0);
                leftContainer.setY(customTopPx);

                // 重新设置右侧容器
                ViewGroup.LayoutParams rightParamsFinal = rightContainer.getLayoutParams();
                rightParamsFinal.width = panelWidth;
                rightParamsFinal.height = panelHeight;
                rightContainer.setLayoutParams(rightParamsFinal);
                rightContainer.setX(panelWidth);
                rightContainer.setY(customTopPx);

                // 强制重新布局
                leftContainer.requestLayout();
                rightContainer.requestLayout();

                Logger.info("PlayerLayoutContainer 🔥 重新强制应用完成 - 左右容器: " + panelWidth + "x" + panelHeight + "px");
            }
        }

        if (targetMode == LayoutMode.PK_DUAL || targetMode == LayoutMode.PRIVATE_CHAT) {
            final PlayerLayoutContainer self = this;
            // Posting defers the check to a later message on the UI thread, after the
            // requestLayout calls above have been queued, rather than running it inside this call.
            self.post(() -> self.runPkLayoutCheck());
        } else {
            dumpViewHierarchy();
        }
    }

}
