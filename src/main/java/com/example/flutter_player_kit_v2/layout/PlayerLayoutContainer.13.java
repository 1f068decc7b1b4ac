package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import logging.Logger;

import video.VideoViewManager;

import scene.ViewScene;

/**
 * PlayerLayoutContainer - 播放器布局容器
 * <p>
 * 管理大窗口和小窗（PRIVATE_CHAT）业务控件的显示/隐藏。
 */
public class PlayerLayoutContainer extends FrameLayout {

    // ==================== 布局组件 ====================
    public FrameLayout leftContainer;              // 大窗口容器
    public FrameLayout rightContainer;             // 小窗容器
    public ImageView leftAvatar;       // 大窗口头像
    public ImageView rightAvatar;      // 小窗头像
    public TextView bigNameText;       // 大窗口名字文本

    // ==================== 数据状态 ====================
    public String leftName;            // 大窗口名字
    public String label;               // 大窗口头像
    public String rightName2;          // 小窗名字
    public String footerText;          // 小窗头像

    // ==================== 动画对象 ====================
    public AnimatorSet animator;       // 当前动画对象

    // ==================== 小窗尺寸 ====================
    public double smallWindowWidth = 0.0;
    public double smallWindowHeight = 0.0;

    // ==================== 小窗显示控制 ====================
    public Runnable leftRunnable = null;

    /**
     * volatile makes writes from any thread visible to readers, but check-then-act sequences on it
     * stay non-atomic.
     */
    public volatile boolean isSmallWindowShown = false;  // 标记小窗是否已显示
    public Runnable delayedLayoutTask = null; // 延迟布局Runnable

    // ==================== 大窗口显示控制 ====================
    public volatile boolean bigWindowReady = false;  // 标记大窗口是否已准备好显示

    // ==================== 布局恢复控制 ====================
    public boolean isLayoutRestored = false;
    public float savedX = -1.0F;

    // ==================== Runnable 管理 ====================
    public Runnable clearRunnable = null;
    public Runnable hideTask = null;
    public Runnable pendingLayoutTask = null;
    public Runnable modeSwitchTask = null;    // SINGLE模式验证任务
    public Runnable fullscreenResetTask = null; // 全屏重置任务
    public Runnable pendingTask = null;

    /**
     * 显示大窗口业务控件
     */
    public final void showBigWindow() {
        // 确保容器可见
        if (leftContainer.getVisibility() != View.VISIBLE) {
            leftContainer.setVisibility(View.VISIBLE);
        }
        leftContainer.setAlpha(1.0f);

        // 在显示头像之前重新设置背景
        leftContainer.setBackground(createGradientBackground());

        // 显示大窗口的头像（确保可见和正确的层级）
        if (leftAvatar != null) {
            // 如果头像不在容器中，重新添加
            if (leftAvatar.getParent() == null) {
                // Used only when the avatar is detached: a centered 120dp square.
                android.widget.FrameLayout.LayoutParams params =
                        new android.widget.FrameLayout.LayoutParams(
                                dpToPx(120), dpToPx(120));
                params.gravity = Gravity.CENTER;
                leftContainer.addView(leftAvatar, params);
                Logger.warn("PlayerLayoutContainer ⚠️ 大窗口头像不在容器中，重新添加");
            }

            // 确保布局参数设置正确
            android.widget.FrameLayout.LayoutParams avatarParams =
                    (android.widget.FrameLayout.LayoutParams) leftAvatar.getLayoutParams();
            if (avatarParams != null) {
                // Non-positive also matches MATCH_PARENT and WRAP_CONTENT, so those are replaced
                // with a fixed centered 120dp square.
                if (avatarParams.width <= 0 || avatarParams.height <= 0) {
                    // 设置为120dp（默认大小）
                    int size = dpToPx(120);
                    avatarParams.width = size;
                    avatarParams.height = size;
                    avatarParams.gravity = Gravity.CENTER;
                    leftAvatar.setLayoutParams(avatarParams);
                }
            }

            // 检查头像是否有图片，如果没有则显示基于名字hash码的默认颜色
            if (leftAvatar.getDrawable() == null) {
                if (label != null && !label.isEmpty()) {
                    loadAvatar(leftAvatar, label, leftName, true);
                } else {
                    // A null or empty name falls back to a fixed string, so the color stays
                    // stable.
                    String displayName = (leftName != null && !leftName.isEmpty()) ? leftName : "用户";
                    // 取hash码低24位作为不透明颜色
                    int hashCode = displayName.hashCode();
                    // Keep the low 24 bits of the name hash and force full alpha; e.g. hash
                    // 0x12345678 gives 0xFF345678. String.hashCode depends only on the characters,
                    // so the same name always gets the same color.
                    int colorValue = 0xFF000000 | (hashCode & 0xFFFFFF);
                    // Low 24 bits of zero would give opaque black, so gray is used instead.
                    if (colorValue == 0xFF000000) {
                        colorValue = 0xFF666666;  // 确保不是纯黑色背景
                    }
                    leftAvatar.setBackgroundColor(colorValue);
                    Logger.info("PlayerLayoutContainer 🔥 post回调：设置大窗口默认头像颜色: " + Integer.toHexString(colorValue) + " (名字: " + displayName + ")");
                }
            } else {
                // 如果有图片，确保背景透明
                leftAvatar.setBackgroundColor(0x00000000);
            }

            // bringToFront only reorders among siblings; a sibling with a higher Z, such as a
            // TextureView given Z 10, still draws above.
            leftAvatar.bringToFront();
            leftAvatar.setVisibility(View.VISIBLE);
            leftAvatar.setAlpha(1.0f);
            leftAvatar.requestLayout();
            leftAvatar.invalidate();
        } else {
            Logger.error("PlayerLayoutContainer ❌ mLeftAvatarImage为null，无法显示大窗口头像");
        }

        // 显示大窗口的名字文本（确保可见和正确的层级）
        if (bigNameText == null) {
            // 如果bigNameText为null且有名字，创建新的TextView
            if (leftName != null && !leftName.isEmpty()) {
                Logger.warn("PlayerLayoutContainer ⚠️ mLeftNameText为null，创建新的TextView");
                // Created only when a name exists; the same check below attaches it to
                // leftContainer in this call.
                bigNameText = new android.widget.TextView(getContext());
                bigNameText.setTextColor(0xFFFFFFFF);
                bigNameText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
                bigNameText.setGravity(Gravity.CENTER);
                bigNameText.setShadowLayer(4, 2, 2, 0xFF000000);
            }
        }

        if (bigNameText != null) {
            if (leftName != null && !leftName.isEmpty()) {
                // Only a parentless view is added; one already attached elsewhere is left where it
                // is.
                if (bigNameText.getParent() == null) {
                    FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    nameParams.gravity = Gravity.CENTER;
                    // With CENTER gravity the top margin shifts the text down, so its center sits
                    // 80dp below the container center. Against a centered 120dp avatar (half
                    // height 60dp) that puts it 20dp below the avatar's bottom edge.
                    nameParams.topMargin = dpToPx(80);
                    leftContainer.addView(bigNameText, nameParams);
                    Logger.warn("PlayerLayoutContainer ⚠️ 大窗口名字文本不在容器中，重新添加");
                }
                bigNameText.setText(leftName);
                bigNameText.setVisibility(View.VISIBLE);
                bigNameText.bringToFront();
                bigNameText.setAlpha(1.0f);
                bigNameText.requestLayout();
                bigNameText.invalidate();
                Logger.info("PlayerLayoutContainer 🔤 显示大窗口名字: \"" + leftName + "\"");
            } else {
                bigNameText.setVisibility(View.GONE);
                Logger.warn("PlayerLayoutContainer ⚠️ mLeftName为空，隐藏名字文本");
            }
        }

        // 确保leftContainer重新布局，使子View可见
        leftContainer.requestLayout();
        leftContainer.invalidate();
        Logger.info("PlayerLayoutContainer ✅ 已强制刷新视图层级，头像和名字应位于最上层");
    }

    /**
     * 添加黑色背景层和白色边框overlay到小窗口容器
     * 黑色背景层在底层，边框overlay在顶层
     *
     * @param addBlackBackground 是否添加黑色背景层
     * @param forceVisible 是否强制设置容器为可见
     */
    public final void addBorderOverlay(boolean addBlackBackground, boolean forceVisible) {
        // 小窗未显示且不强制可见时跳过
        if (!isSmallWindowShown && !forceVisible) {
            Logger.debug("PKV2-D: [PrivateChat] 小窗未显示（等待首帧事件），跳过添加边框，避免闪烁");
            return;
        }
        
        try {
            // 圆角半径10dp
            float cornerRadius = dpToPx(10);
            
            // 设置容器的圆角裁剪
            rightContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            // Clips drawing of the container and its children to the rounded rectangle. The
            // outline reads the view size each time it is queried, so it follows later size
            // changes.
            rightContainer.setClipToOutline(true);
            
            // 移除已存在的边框overlay和黑色背景（避免重复添加）
            // 从后往前遍历，避免移除时索引问题
            for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                View child = rightContainer.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null) {
                    if ("border_overlay".equals(tag) || "black_background".equals(tag)) {
                        rightContainer.removeViewAt(i);
                        Logger.info("PlayerLayoutContainer 移除旧的overlay: " + tag);
                    }
                }
            }
            
            // 1. 先添加黑色背景层（在底层，索引0）
            if (addBlackBackground) {
                View blackBackground = new View(rightContainer.getContext());
                blackBackground.setTag("black_background");
                blackBackground.setBackgroundColor(0xFF000000);  // 黑色背景
                blackBackground.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ));
                // Not clickable or focusable, so it takes no taps or focus from the views below.
                blackBackground.setClickable(false);
                blackBackground.setFocusable(false);
                // Index 0 puts it first in drawing order, under every other child, since
                // FrameLayout draws later children on top.
                rightContainer.addView(blackBackground, 0);  // 在底层
                Logger.info("PlayerLayoutContainer ✅ 添加黑色背景层");
            }
            
            // 2. 创建GradientDrawable用于边框overlay
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(cornerRadius);
            // Transparent fill lets the content underneath show through; only the stroke is drawn.
            gradientDrawable.setColor(Color.TRANSPARENT);
            
            // 设置白色边框，宽度2dp（转换为像素）
            int strokeWidth = dpToPx(2);
            gradientDrawable.setStroke(strokeWidth, Color.WHITE);
            
            // 3. 创建边框overlay view
            View overlayView = new View(rightContainer.getContext());
            overlayView.setTag("border_overlay");
            overlayView.setBackground(gradientDrawable);
            
            // 设置overlay view的LayoutParams为MATCH_PARENT，确保覆盖整个容器
            FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            overlayView.setLayoutParams(overlayLayoutParams);
            
            // 确保overlay view不可点击，不拦截触摸事件
            overlayView.setClickable(false);
            overlayView.setFocusable(false);
            
            // 4. 添加边框overlay到容器顶层（黑色背景之上）
            rightContainer.addView(overlayView);
            
            // 5. 确保边框overlay正确测量和布局
            int overlayWidth, overlayHeight;
            // Size priority: saved small-window size, then explicit container params, then 93x157
            // dp. The cast truncates, so 93.9 becomes 93 px.
            if (smallWindowWidth > 0 && smallWindowHeight > 0) {
                // 使用保存的小窗尺寸
                overlayWidth = (int) smallWindowWidth;
                overlayHeight = (int) smallWindowHeight;
                Logger.info("PlayerLayoutContainer 📐 使用私聊参数尺寸: " + overlayWidth + "x" + overlayHeight);
            } else {
                // 尝试从容器的LayoutParams获取尺寸
                ViewGroup.LayoutParams containerParams = rightContainer.getLayoutParams();
                // Requiring values above zero excludes MATCH_PARENT (-1) and WRAP_CONTENT (-2),
                // which are not pixel sizes.
                if (containerParams != null && containerParams.width > 0 && containerParams.height > 0) {
                    overlayWidth = containerParams.width;
                    overlayHeight = containerParams.height;
                    Logger.info("PlayerLayoutContainer 📐 从LayoutParams获取尺寸: " + overlayWidth + "x" + overlayHeight);
                } else {
                    // 使用默认小窗口尺寸（93x157 dp）
                    overlayWidth = dpToPx(93);
                    overlayHeight = dpToPx(157);
                    Logger.warn("PlayerLayoutContainer ⚠️ 使用默认小窗口尺寸: " + overlayWidth + "x" + overlayHeight);
                }
            }
            
            if (overlayWidth > 0 && overlayHeight > 0) {
                // Measure and lay out by hand so the overlay has a real size at once instead of
                // waiting for the next layout pass. That pass re-measures it from its MATCH_PARENT
                // params and replaces these bounds.
                overlayView.measure(
                    View.MeasureSpec.makeMeasureSpec(overlayWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(overlayHeight, View.MeasureSpec.EXACTLY)
                );
                overlayView.layout(0, 0, overlayWidth, overlayHeight);
                Logger.info("PlayerLayoutContainer ✅ 边框View强制测量和布局完成（使用正确尺寸）: " + overlayView.getWidth() + "x" + overlayView.getHeight());
            } else {
                Logger.warn("PlayerLayoutContainer ⚠️ 无法获取有效尺寸，边框View可能不可见");
            }
            
            // 6. 只在forceVisible时强制设置容器为可见，否则保持当前状态
            if (forceVisible) {
                rightContainer.setVisibility(View.VISIBLE);
                Logger.info("PlayerLayoutContainer ✅ 强制设置容器为VISIBLE");
            } else {
                Logger.info("PlayerLayoutContainer 🔧 保持当前可见性状态: " + visibilityToString(rightContainer.getVisibility()));
            }
            
            Logger.info("PlayerLayoutContainer ✅ 成功创建边框overlay（黑色背景=" + addBlackBackground + "，圆角=" + cornerRadius + "px，边框=" + strokeWidth + "dp，强制可见=" + forceVisible + "）");
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 添加白色边框失败: " + e.getMessage());
        }
    }


    /**
     * 显示 TextureView（大窗口）
     * 确保 TextureView 视觉属性正确。
     */
    public final void showTextureViewInBigWindow() {
        // 重新查找TextureView
        TextureView currentTextureView = findTextureView(leftContainer);

        if (currentTextureView != null) {
            currentTextureView.setVisibility(View.VISIBLE);
            currentTextureView.setAlpha(1.0f);
            currentTextureView.setZ(10.0f);  // 设置最高Z值，确保在最上层
            currentTextureView.bringToFront();
            currentTextureView.requestLayout();
            currentTextureView.invalidate();

            Logger.info("PlayerLayoutContainer ✅ TextureView已调整: visibility=VISIBLE, alpha=1.0, Z=10.0");
        } else {
            Logger.warn("PlayerLayoutContainer ⚠️ 未找到TextureView，无法显示视频");
        }

        // 强制刷新leftContainer
        leftContainer.requestLayout();
        leftContainer.invalidate();

        // 确保leftContainer可见
        if (leftContainer.getVisibility() != View.VISIBLE) {
            leftContainer.setVisibility(View.VISIBLE);
        }
        leftContainer.setAlpha(1.0f);
    }

    /**
     * 取消动画
     */
    public final void cancelAnimator() {
        // Cancels only a running animator; the field still references it afterwards.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * 刷新TextureView：刷新大窗口视图层级，再在布局后显示TextureView
     */
    public final void refreshTextureView() {
        // 刷新单窗口视图层级
        revealVideoViews(leftContainer);

        // 延迟到下一帧显示TextureView
        leftContainer.post(() -> {
            showTextureViewInBigWindow();
        });
    }

    /**
     * 取消单窗口和全屏相关的待执行任务
     */
    public final void cancelSingleAndFullscreenTasks() {
        if (modeSwitchTask != null) {
            removeCallbacks(modeSwitchTask);
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] 取消待执行的SINGLE模式验证任务");
            // Reset each field after cancelling so a later call doesn't cancel again or keep the
            // old task referenced.
            modeSwitchTask = null;
        }
        if (fullscreenResetTask != null) {
            removeCallbacks(fullscreenResetTask);
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] 取消待执行的全屏重置任务");
            fullscreenResetTask = null;
        }
    }


    /**
     * 刷新小窗口视图层级（确保头像显示在正确层级）
     */
    public final void refreshSmallWindow() {
        Logger.info("PlayerLayoutContainer 🔍 容器当前可见性: " + visibilityToString(rightContainer.getVisibility()) + ", 小窗显示标志: " + isSmallWindowShown);

        // 只有小窗已显示才设置容器可见
        if (isSmallWindowShown) {
            if (rightContainer.getVisibility() != View.VISIBLE) {
                rightContainer.setVisibility(View.VISIBLE);
            }
            rightContainer.setAlpha(1.0f);
            Logger.info("PlayerLayoutContainer ✅ 小窗已显示，设置容器可见");
        } else {
            Logger.info("PlayerLayoutContainer ⏳ 小窗未显示（等待首帧事件），保持容器当前状态");
        }

        if (rightAvatar != null) {
            // 确保布局参数设置正确
            android.widget.FrameLayout.LayoutParams avatarParams =
                    (android.widget.FrameLayout.LayoutParams) rightAvatar.getLayoutParams();
            if (avatarParams != null) {
                // Non-positive also matches MATCH_PARENT and WRAP_CONTENT. Size is 60% of
                // smallWindowWidth, e.g. 300 px gives 180 px; a width of 0 gives 0, which falls
                // back to 109dp.
                if (avatarParams.width <= 0 || avatarParams.height <= 0) {
                    int size = (int) (smallWindowWidth * 0.6f);
                    if (size <= 0) size = dpToPx(109); // 默认值
                    avatarParams.width = size;
                    avatarParams.height = size;
                    avatarParams.gravity = Gravity.CENTER;
                    rightAvatar.setLayoutParams(avatarParams);
                }
            }

            // 检查头像是否有图片，如果没有则显示基于名字hash码的默认颜色
            if (rightAvatar.getDrawable() == null) {
                if (footerText != null && !footerText.isEmpty()) {
                    loadAvatar(rightAvatar, footerText, rightName2, false);
                } else {
                    String displayName = (rightName2 != null && !rightName2.isEmpty()) ? rightName2 : "用户";
                    // 取hash码低24位作为不透明颜色
                    int hashCode = displayName.hashCode();
                    int colorValue = 0xFF000000 | (hashCode & 0xFFFFFF);
                    // Low 24 bits of zero would give pure black, which matches the black
                    // background layer below the avatar, so gray is used instead.
                    if (colorValue == 0xFF000000) {
                        colorValue = 0xFF666666;  // 确保不是纯黑色背景
                    }
                    rightAvatar.setBackgroundColor(colorValue);
                    Logger.info("PlayerLayoutContainer 🔥 post回调：设置小窗口默认头像颜色: " + Integer.toHexString(colorValue));
                }
            } else {
                // 如果有图片，确保背景透明
                rightAvatar.setBackgroundColor(0x00000000);
            }

            // 确保头像添加到容器中（在黑色背景之后）
            if (rightAvatar.getParent() == null) {
                // 查找黑色背景的索引，确保头像添加到它之后
                int blackBgIndex = -1;
                for (int i = 0; i < rightContainer.getChildCount(); i++) {
                    View child = rightContainer.getChildAt(i);
                    Object tag = child.getTag();
                    if (tag != null && "black_background".equals(tag)) {
                        blackBgIndex = i;
                        break;
                    }
                }
                // Insert right after the black background so it stays underneath; with no black
                // background the avatar goes to the bottom.
                int insertIndex = (blackBgIndex >= 0) ? blackBgIndex + 1 : 0;
                
                // 使用已有的或创建新的LayoutParams
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) rightAvatar.getLayoutParams();
                if (params == null) {
                    params = new android.widget.FrameLayout.LayoutParams(dpToPx(109), dpToPx(109));
                }
                params.gravity = Gravity.CENTER;
                rightContainer.addView(rightAvatar, insertIndex, params);
                Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像不在容器中，重新添加到索引: " + insertIndex);
            }

            // 验证头像层级（应该在黑色背景之上，边框overlay之下）
            int avatarIndex = rightContainer.indexOfChild(rightAvatar);
            int blackBgIndex = -1;
            int borderIndex = -1;
            // Unlike the lookup above, this loop keeps the last match for each tag;
            // addBorderOverlay leaves at most one of each.
            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                View child = rightContainer.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && "black_background".equals(tag)) {
                    blackBgIndex = i;
                } else if (tag != null && "border_overlay".equals(tag)) {
                    borderIndex = i;
                }
            }
            
            // 如果头像不在正确的层级，调整位置
            if (blackBgIndex >= 0 && borderIndex >= 0 && avatarIndex >= 0) {
                // Out of range means drawn below the black layer or above the border overlay.
                if (avatarIndex < blackBgIndex || avatarIndex > borderIndex) {
                    rightContainer.removeView(rightAvatar);
                    // 添加到边框overlay之前（索引borderIndex）
                    rightContainer.addView(rightAvatar, borderIndex);
                    Logger.info("PlayerLayoutContainer 🔧 调整头像层级到索引: " + rightContainer.indexOfChild(rightAvatar));
                }
            }

            rightAvatar.setVisibility(View.VISIBLE);
            rightAvatar.setAlpha(1.0f);
            rightAvatar.requestLayout();
            rightAvatar.invalidate();
        }

        // 确保容器重新布局
        rightContainer.requestLayout();
        rightContainer.invalidate();
        Logger.info("PlayerLayoutContainer ✅ 已强制刷新小窗口视图层级，头像应位于最上层");
    }

    /**
     * 清理所有待执行的 Runnable
     */
    public void clearPendingTasks() {
        // Counted only for the log. modeSwitchTask and fullscreenResetTask are not cleared here;
        // cancelSingleAndFullscreenTasks handles them.
        int cancelledCount = 0;

        if (clearRunnable != null) {
            removeCallbacks(clearRunnable);
            clearRunnable = null;
            cancelledCount++;
        }
        if (hideTask != null) {
            removeCallbacks(hideTask);
            hideTask = null;
            cancelledCount++;
        }
        if (pendingLayoutTask != null) {
            removeCallbacks(pendingLayoutTask);
            pendingLayoutTask = null;
            cancelledCount++;
        }
        if (leftRunnable != null) {
            removeCallbacks(leftRunnable);
            leftRunnable = null;
            cancelledCount++;
        }
        if (pendingTask != null) {
            removeCallbacks(pendingTask);
            pendingTask = null;
            cancelledCount++;
        }

        if (cancelledCount > 0) {
            Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理 " + cancelledCount + " 个pending任务");
        }
    }


    /**
     * 调整小窗TextureView的层级
     * <p>
     * 有边框overlay时，TextureView放在边框之后并用Z值让边框在上；
     * 没有边框时，TextureView设置最高Z值并移到最前。
     * 找不到TextureView时，尝试通过VideoViewManager获取。
     */
    public final void adjustTextureViewZOrder() {
        View textureView = findTextureView(rightContainer);

        // 查找边框overlay
        View borderOverlay = null;
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && "border_overlay".equals(tag)) {
                borderOverlay = child;
                break;
            }
        }

        if (textureView != null) {
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(1.0f);

            // 确保边框overlay在TextureView之上（如果存在）
            if (borderOverlay != null) {
                // 只有当TextureView直接在容器中时，才调整它的层级
                // 如果TextureView在嵌套容器中，不调整它的层级，只设置Z值
                if (textureView.getParent() == rightContainer) {
                    int textureViewIndex = rightContainer.indexOfChild(textureView);
                    int borderOverlayIndex = rightContainer.indexOfChild(borderOverlay);
                    
                    // TextureView在边框之前时，移到容器末尾
                    if (textureViewIndex >= 0 && textureViewIndex < borderOverlayIndex) {
                        rightContainer.removeView(textureView);
                        rightContainer.addView(textureView);
                        Logger.info("PlayerLayoutContainer 🔧 调整TextureView顺序，确保在边框之后（索引: " + rightContainer.indexOfChild(textureView) + "）");
                    }
                } else {
                    Logger.info("PlayerLayoutContainer 🔧 TextureView在嵌套容器中，不调整顺序，只设置Z值");
                }
                
                // 确保边框overlay在TextureView之上（使用Z值）
                textureView.setZ(5.0f);
                borderOverlay.setZ(10.0f);  // 边框overlay设置更高的Z值
                
                Logger.info("PlayerLayoutContainer ✅ TextureView已调整: visibility=VISIBLE, alpha=1.0, Z=5.0 (边框Z=10.0，透明)");
            } else {
                // 没有边框，TextureView设置最高Z值
                textureView.setZ(10.0f);
                // 将TextureView移到最前
                ViewParent textureViewParent = textureView.getParent();
                if (textureViewParent == rightContainer) {
                    textureView.bringToFront();
                } else if (textureViewParent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) textureViewParent;
                    parentGroup.bringChildToFront(textureView);
                }
                Logger.info("PlayerLayoutContainer ✅ TextureView已显示: visibility=VISIBLE, alpha=1.0, Z=10.0");
            }

            textureView.requestLayout();
            textureView.invalidate();

            // 确保小窗容器重新布局
            rightContainer.requestLayout();
            rightContainer.invalidate();
        } else {
            Logger.warn("PlayerLayoutContainer ⚠️ 未找到TextureView，尝试通过VideoViewManager获取");

            // 如果没找到，尝试通过VideoViewManager获取
            try {
                VideoViewManager manager = VideoViewManager.getInstance();
                // A null manager skips this fallback without logging.
                if (manager != null) {
                    View parentView = manager.getVideoView(ViewScene.PRIVATE_CHAT);
                    if (parentView != null) {
                        Logger.info("PlayerLayoutContainer ✅ 通过VideoViewManager找到TextureView");
                        parentView.setVisibility(View.VISIBLE);
                        parentView.setAlpha(1.0f);
                        // Same Z as the direct TextureView case, so an existing border at Z 10
                        // stays on top.
                        parentView.setZ(5.0f);
                        if (borderOverlay != null) {
                            borderOverlay.setZ(10.0f); // 边框在上
                        }
                        parentView.requestLayout();
                        parentView.invalidate();
                        rightContainer.requestLayout();
                        rightContainer.invalidate();
                    } else {
                        Logger.warn("PlayerLayoutContainer ⚠️ VideoViewManager中也未找到TextureView");
                    }
                }
            } catch (Exception e) {
                Logger.error("PlayerLayoutContainer ❌ 通过VideoViewManager获取TextureView时异常: " + e.getMessage());
            }
        }
    }

}
