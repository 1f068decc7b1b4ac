package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import core.EventBridge;
import core.PlayerManager;
import core.PrivateChatManager;
import java.util.HashMap;
import java.util.Map;
import logging.Logger;

/**
 * Hosts the main video container and the private chat small window. It switches between single, PK
 * and private chat layouts and forwards taps on either window to Flutter as events.
 */
public class PlayerLayoutContainer extends FrameLayout {

    // 双视图容器
    public FrameLayout leftContainer;   // 主视频容器（左侧）
    public FrameLayout rightContainer;  // 小窗容器（私聊时显示）

    // 头像视图
    public ImageView privateChatAvatarView;  // 私聊大窗口头像
    public TextView leftNameText;   // 左侧名字文字（大窗口）
    public TextView rightNameText;  // 右侧名字文字（小窗口）

    // 头像名字和地址
    public String leftName, rightName;            // 左右名字文字
    public String leftAvatarUrl, rightAvatarUrl;  // 左右头像地址
    public int leftAvatarWidth, leftAvatarHeight;    // 左侧头像的宽高
    public int rightAvatarWidth, rightAvatarHeight;  // 右侧头像的宽高

    // PK模式动画相关
    public AnimatorSet pkAnimatorSet;

    public enum LayoutMode {
        SINGLE,      // 单视图模式
        PK_DUAL,     // PK双视图模式
        PRIVATE_CHAT // 私聊双视图模式
    }

    // 当前布局模式
    public LayoutMode currentMode = LayoutMode.SINGLE;

    // 动画状态控制
    public boolean isAnimating = false;

    public double pkTop = 0.0;    // PK模式头像容器的top值

    public double pkHeight = 0.0;    // PK模式头像容器的height值

    public boolean hasCustomPKParams = false; // 标记是否使用Flutter传入的PK参数

    public double smallWindowWidth = 0.0;    // 小窗口宽度

    public double smallWindowHeight = 0.0;    // 小窗口高度

    public double smallWindowTop = 0.0;    // 小窗口上定位

    public double smallWindowRight = 0.0;    // 小窗口右定位

    public boolean hasPrivateChatParams = false; // 是否收到Flutter传入的私聊参数

    /**
     * These flags are volatile so writes are seen across threads. The other state fields are not
     * volatile and are expected to be used on the main thread.
     */
    public volatile boolean privateChatBadgeAllowed = false;  // 小窗口私聊标志显示控制标志位


    public volatile boolean isPrivateChatActive = false;  // 私聊模式是否激活
    public volatile boolean isProcessingPrivateChatParams = false;         // 是否正在处理私聊参数
    public long privateChatActivatedAt = 0L;                   // 私聊模式激活时间戳


    public boolean isDragging = false;                 // 是否正在拖动

    public float touchStartX = 0.0F, touchStartY = 0.0F;        // 触摸起始位置


    public float dragStartViewX = 0.0F, dragStartViewY = 0.0F;      // 小窗口起始位置


    /**
     * A null value means no switch is waiting. A pending PRIVATE_CHAT switch is only consumed once
     * valid small window sizes arrive.
     */
    public LayoutMode pendingMode = null;         // 待处理的模式

    public boolean pendingAnimate = false;         // 待处理的带动画标志

    /**
     * This is bound to the main looper, so posted work runs on the UI thread whichever thread
     * creates the view.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean hasUserDragPosition = false;            // 是否已保存用户拖动位置

    /**
     * -1 is only a placeholder; these values apply only while hasUserDragPosition is true.
     */
    public float userDragX = -1.0F, userDragY = -1.0F;      // 用户拖动的最终位置



    public Runnable debounceRunnable = null;           // 防抖延迟任务

    /**
     * 处理大窗口点击事件，发送UI隐藏切换事件到Flutter层
     */
    public final void onLargeWindowClick() {
        Logger.info("PlayerLayoutContainer 🎯 大窗口点击事件，发送UI隐藏切换事件到Flutter层");

        try {
            EventBridge eventManager = EventBridge.getInstance();
            if (eventManager != null) {
                Map<String, Object> uiEvent = new HashMap<>();
                uiEvent.put("action", "toggleUIVisibility");
                uiEvent.put("timestamp", System.currentTimeMillis());

                // Exceptions here are logged and swallowed, so a failed send gives the caller no
                // signal.
                eventManager.sendEvent("onViewHide", uiEvent);
                Logger.info("PlayerLayoutContainer ✅ 成功发送UI隐藏切换事件到Flutter层");
            } else {
                Logger.error("PlayerLayoutContainer ❌ EventManager为空，无法发送UI隐藏事件");
            }
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎯 处理大窗口点击事件失败: " + e.getMessage());
        }
    }

    /**
     * 设置头像和名字文字信息
     *
     * @param newLeftName 左侧名字文字
     * @param newLeftAvatarUrl 左侧头像地址
     * @param newRightName 右侧名字文字
     * @param newRightAvatarUrl 右侧头像地址
     * @param newLeftAvatarWidth 左侧头像宽度(px)
     * @param newLeftAvatarHeight 左侧头像高度(px)
     * @param newRightAvatarWidth 右侧头像宽度(px)
     * @param newRightAvatarHeight 右侧头像高度(px)
     */
    public void setAvatarInfo(String newLeftName, String newLeftAvatarUrl,
                   String newRightName, String newRightAvatarUrl,
                   int newLeftAvatarWidth, int newLeftAvatarHeight,
                   int newRightAvatarWidth, int newRightAvatarHeight) {
        Logger.info("PlayerLayoutContainer 🔧 设置头像信息 - 左侧: " + newLeftName + " (" + newLeftAvatarUrl + " " + newLeftAvatarWidth + "x" + newLeftAvatarHeight + "px), 右侧: " + newRightName + " (" + newRightAvatarUrl + " " + newRightAvatarWidth + "x" + newRightAvatarHeight + "px)");

        try {
            // 保存新数据
            leftName = newLeftName;
            leftAvatarUrl = newLeftAvatarUrl;
            rightName = newRightName;
            rightAvatarUrl = newRightAvatarUrl;

            // 保存头像尺寸
            leftAvatarWidth = newLeftAvatarWidth;
            leftAvatarHeight = newLeftAvatarHeight;
            rightAvatarWidth = newRightAvatarWidth;
            rightAvatarHeight = newRightAvatarHeight;

            // 实时更新文字内容（如果视图已创建）
            if (leftNameText != null && newLeftName != null) {
                leftNameText.setText(newLeftName);
                Logger.info("PlayerLayoutContainer 🔤 设置左侧文字内容: " + newLeftName);
            }
            // An empty name is still written to the TextView, while initAvatarView below receives
            // null for it.
            if (rightNameText != null && newRightName != null) {
                rightNameText.setText(newRightName);
                Logger.info("PlayerLayoutContainer 🔤 设置右侧文字内容: " + newRightName);
            }

            // 强制初始化左右两侧头像视图（无论当前是什么模式）
            // 空字符串统一处理为null
            final String finalLeftName = (newLeftName != null && !newLeftName.isEmpty()) ? newLeftName : null;
            final String finalLeftAvatarUrl = (newLeftAvatarUrl != null && !newLeftAvatarUrl.isEmpty()) ? newLeftAvatarUrl : null;
            final String finalRightName = (newRightName != null && !newRightName.isEmpty()) ? newRightName : null;
            final String finalRightAvatarUrl = (newRightAvatarUrl != null && !newRightAvatarUrl.isEmpty()) ? newRightAvatarUrl : null;

            // 初始化左侧头像视图
            initAvatarView("left", finalLeftName, finalLeftAvatarUrl, newLeftAvatarWidth, newLeftAvatarHeight);
            // 初始化右侧头像视图
            initAvatarView("right", finalRightName, finalRightAvatarUrl, newRightAvatarWidth, newRightAvatarHeight);

            Logger.info("PlayerLayoutContainer 🔥 已强制初始化左右两侧头像视图 - 左侧: " + finalLeftName + ", 右侧: " + finalRightName);

            // 触发视图状态刷新
            post(() -> refreshVisibility());

            Logger.info("PlayerLayoutContainer ✅ 头像信息设置完成 - 使用Flutter传入的尺寸参数");

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 设置头像信息失败: " + e.getMessage());
        }
    }

    /**
     * 处理小窗口点击事件，控制视频位置切换
     */
    public final void onSmallWindowClick() {
        Logger.info("PlayerLayoutContainer 🎯 小窗口被点击，触发视频位置切换");

        try {
            // 私聊激活时切换视频位置
            PrivateChatManager chatManager = PrivateChatManager.getInstance();
            // The position toggle happens only while a private chat is active, but the Flutter
            // event below is sent in either case.
            if (chatManager != null && chatManager.isActive()) {
                Logger.info("PlayerLayoutContainer 🎯 执行视频位置切换");
                chatManager.toggleVideoPosition();
            } else {
                Logger.warn("PlayerLayoutContainer 🎯 私聊未激活或PrivateChatManager为空，跳过视频切换");
            }

            // 发送小窗口点击事件到Flutter层
            EventBridge eventManager = EventBridge.getInstance();
            if (eventManager != null) {
                Map<String, Object> clickEvent = new HashMap<>();
                clickEvent.put("action", "smallWindowClicked");
                clickEvent.put("timestamp", System.currentTimeMillis());

                eventManager.sendEvent("onPrivateChatSmallWindowClicked", clickEvent);
            }

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎯 处理小窗口点击事件失败: " + e.getMessage());
        }
    }

    /**
     * 设置PK模式头像容器的位置和尺寸参数
     * @param top 容器top值，单位dp
     * @param height 容器height值，单位dp
     */
    public void setPKLayoutParams(double top, double height) {
        Logger.info("PlayerLayoutContainer setPKLayoutParams - top: " + top + "dp, height: " + height + "dp");

        // 保存Flutter传入的参数
        pkTop = top;
        pkHeight = height;
        // Only height decides whether the custom params count; a top of 0 is accepted.
        hasCustomPKParams = (height > 0);

        // 如果当前已在PK模式，检查是否立即应用参数
        if (currentMode == LayoutMode.PK_DUAL && !isAnimating) {
            // 检查是否有预配置状态未触发
            float currentY = leftContainer.getY();
            int expectedTopPx = dpToPx(top);

            Logger.info("PlayerLayoutContainer 🔥 setPKLayoutParams时检查 - 当前Y: " + currentY + ", 目标Y: " + expectedTopPx + "px");

            // 如果Y位置已经在PK模式位置，说明预配置已完成，立即应用布局参数
            if (currentY >= expectedTopPx) {
                Logger.info("PlayerLayoutContainer Y位置已在PK位置，立即应用布局参数");
                applyPkLayoutParams();
            } else {
                Logger.info("PlayerLayoutContainer 🔥 检测到预配置状态（Y=" + currentY + "），跳过立即应用布局");
            }
        }
    }

    /**
     * 处理小窗口触摸事件：拖动或点击
     */
    public final boolean onSmallWindowTouch(View v, MotionEvent event) {
        // getAction() is not masked, so secondary-pointer events fall through to the default and
        // return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                dragStartViewX = v.getX();
                dragStartViewY = v.getY();
                Logger.debug("PlayerLayoutContainer 🎯 小窗口触摸开始 - X: " + touchStartX + ", Y: " + touchStartY);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!isDragging) return false;
                float deltaX = event.getRawX() - touchStartX;
                float deltaY = event.getRawY() - touchStartY;

                // 计算新位置
                float newX = dragStartViewX + deltaX;
                float newY = dragStartViewY + deltaY;

                // 边界限制
                float clampedX = clampX(newX);
                float clampedY = clampY(newY);
                v.setX(clampedX);
                v.setY(clampedY);
                return true;

            case MotionEvent.ACTION_UP:
            // A cancelled gesture is handled like a release, so a short cancelled touch still
            // fires the click.
            case MotionEvent.ACTION_CANCEL:
                if (!isDragging) return false;
                // 判断是点击还是拖动
                float moveDistance = Math.abs(event.getRawX() - touchStartX);
                float yMoveDistance = Math.abs(event.getRawY() - touchStartY);
                // A tap needs under 10 raw pixels of movement on both axes. Moving 8 by 12 counts
                // as a drag.
                if (moveDistance < 10 && yMoveDistance < 10) {
                    // 小距离移动，认为是点击事件
                    Logger.info("PlayerLayoutContainer 🎯 小窗口点击事件");
                    onSmallWindowClick();
                } else {
                    Logger.info("PlayerLayoutContainer 🎯 小窗口拖动结束 - 最终位置: (" + v.getX() + ", " + v.getY() + ")");

                    // 拖动后保存位置，避免被后续布局重置覆盖
                    hasUserDragPosition = true;
                    // The saved position is the clamped one applied during ACTION_MOVE, not the
                    // raw finger position.
                    userDragX = v.getX();
                    userDragY = v.getY();

                    Logger.info("PKV2-FIX: [PrivateChat] 用户拖动小窗，保存位置: (" + userDragX + "," + userDragY + ")，后续将使用此位置");
                }
                isDragging = false;
                return true;
        }
        return false;
    }

    /**
     * 设置私聊模式的布局参数
     *
     * @param smallW 小窗口宽度，单位px
     * @param smallH 小窗口高度，单位px
     * @param rightViewTop 小窗口上定位，单位px
     * @param rightViewPos 小窗口右定位，单位px
     */
    public void setPrivateChatLayoutParams(double smallW, double smallH, double rightViewTop, double rightViewPos) {
        Logger.info("PlayerLayoutContainer setPrivateChatLayoutParams - smallW: " + smallW + "px, smallH: " + smallH + "px, rightViewTop: " + rightViewTop + "px, rightViewPos: " + rightViewPos + "px");
        Logger.info("PlayerLayoutContainer 当前模式: " + currentMode + ", 动画中: " + isAnimating + ", 容器尺寸: " + getWidth() + "x" + getHeight());

        // 保存Flutter传入的私聊参数
        smallWindowWidth = smallW > 0 ? smallW : 0;
        smallWindowHeight = smallH > 0 ? smallH : 0;
        smallWindowTop = rightViewTop > 0 ? rightViewTop : 0;
        smallWindowRight = rightViewPos > 0 ? rightViewPos : 0;
        hasPrivateChatParams = true;

        // 激活私聊模式保护，设置小窗口可见标志
        if (smallW > 0 && smallH > 0) {
            Logger.info("PlayerLayoutContainer 🛡️ 激活私聊模式保护");
            isPrivateChatActive = true;
            privateChatActivatedAt = System.currentTimeMillis();
            isProcessingPrivateChatParams = false;  // 重置处理状态
            privateChatBadgeAllowed = true;  // 设置为可显示
            Logger.info("PlayerLayoutContainer ✅ 小窗口参数有效，允许显示标志已设置");

            // 预设置小窗口位置到右侧，防止位置跳动
            if (rightContainer != null) {
                int containerWidth = getWidth();
                // Before the first layout getWidth() is 0, so the screen width stands in to keep
                // the preset off the left edge.
                if (containerWidth <= 0) {
                    containerWidth = getResources().getDisplayMetrics().widthPixels;
                    Logger.info("PlayerLayoutContainer 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                }

                // The preset uses the raw arguments, not the clamped fields. For example, width
                // 1080, smallW 300 and rightViewPos 20 give presetX = 760.
                float presetX = containerWidth - (float)smallW - (float)rightViewPos;
                float presetY = (float)rightViewTop;

                rightContainer.setX(presetX);
                rightContainer.setY(presetY);
                Logger.info("PlayerLayoutContainer 📐 预设小窗口位置: (" + presetX + "," + presetY + ")");
            }
        }

        Logger.info("PlayerLayoutContainer 参数已保存，hasPrivateChatParams=" + hasPrivateChatParams + ", isPrivateChatActive=" + isPrivateChatActive);

        // The pending switch takes precedence over the playMode check below. It is cleared before
        // switchToMode runs, so a nested call into this method cannot replay it.
        if (pendingMode == LayoutMode.PRIVATE_CHAT && smallW > 0 && smallH > 0) {
            Logger.info("PlayerLayoutContainer 🎯 参数已设置，执行待处理的私聊模式切换");
            // 执行待处理的切换
            LayoutMode modeToApply = pendingMode;
            boolean animateToApply = pendingAnimate;
            pendingMode = null;
            pendingAnimate = false;
            switchToMode(modeToApply, animateToApply);
            return;
        }

        // 主动触发私聊模式切换检查
        if (currentMode != LayoutMode.PRIVATE_CHAT && smallW > 0 && smallH > 0) {
            // 检查当前播放模式是否应该是私聊模式
            PlayerManager playerManager = PlayerManager.getInstance();
            int currentPlayMode = playerManager != null ? playerManager.getPlayMode() : 0;

            // 播放模式为7或8时切换到私聊模式
            if (currentPlayMode == 7 || currentPlayMode == 8) {
                Logger.warn("PlayerLayoutContainer 🔄 检测到有效私聊参数且playMode=" + currentPlayMode + "，切换到私聊模式");
                switchToMode(LayoutMode.PRIVATE_CHAT, false);
                return;
            } else {
                // 非私聊播放模式，清除私聊尺寸参数
                Logger.warn("PlayerLayoutContainer ⚠️ 检测到有效私聊参数但playMode=" + currentPlayMode + "不是私聊模式，清除参数避免污染直播房间");
                smallWindowWidth = 0;
                smallWindowHeight = 0;
                smallWindowTop = 0;
                smallWindowRight = 0;
            }
        }

        // 如果当前已在私聊模式且不在动画中，立即应用
        if (currentMode == LayoutMode.PRIVATE_CHAT && !isAnimating) {
            Logger.info("PlayerLayoutContainer 当前为私聊模式且无动画，立即应用布局");

            // 确保小窗口可见性正确
            if (rightContainer != null && rightContainer.getVisibility() == View.GONE && smallWindowWidth > 0 && smallWindowHeight > 0) {
                Logger.info("PlayerLayoutContainer 🔧 小窗口之前被隐藏，现在参数有效，重新显示");
                rightContainer.setVisibility(View.INVISIBLE);  // 先设为INVISIBLE，等位置设置后再显示
            }

            applyPrivateChatLayout();
        } else {
            Logger.info("PlayerLayoutContainer 暂不应用布局 - 当前模式: " + currentMode + ", 动画中: " + isAnimating);
        }
    }

    /**
     * 隐藏ViewGroup中的视频视图
     * 递归查找并隐藏包含视频内容的视图
     */
    public final void hideVideoViews(ViewGroup container) {
        String containerName = (container == leftContainer) ? "左侧" : "右侧";
        Logger.info("PlayerLayoutContainer 🔥🚫 开始隐藏" + containerName + "容器中的视频视图");

        try {
            int hiddenCount = 0;
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                String className = child.getClass().getSimpleName();

                // 检查是否是视频渲染视图
                if (className.contains("TextureView") || className.contains("SurfaceView")
                        || className.contains("VideoView") || className.contains("RenderView")) {
                    Logger.info("PlayerLayoutContainer 🔥 隐藏视频渲染视图: " + className + " (之前可见: " + (child.getVisibility() == View.VISIBLE) + ")");

                    // 特殊处理TextureView
                    if (child instanceof TextureView) {
                        TextureView textureView = (TextureView) child;
                        try {
                            // 隐藏TextureView并移至底层，让Flutter层封面直接显示
                            textureView.setAlpha(0.0f);
                            textureView.setVisibility(View.INVISIBLE);
                            textureView.setZ(0.0f);
                            // Removing the TextureView at index i and re-adding it at index 0
                            // leaves the next unvisited child at i+1, so the loop skips nothing.
                            // The children that shift up by one have already been checked.
                            container.removeView(textureView);
                            container.addView(textureView, 0);  // 移到最底层
                            Logger.info("PlayerLayoutContainer 🔥 已隐藏TextureView并移到底层，Flutter层封面将显示在上方");
                        } catch (Exception e) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 处理TextureView时出错: " + e.getMessage());
                            // 回退：直接设置为不可见
                            child.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // 对于SurfaceView等其他视图，直接设置为不可见
                        child.setVisibility(View.INVISIBLE);
                    }
                    // Only direct children of this call are counted; views hidden by the recursive
                    // calls are not added to this total.
                    hiddenCount++;
                }
                // 如果是ViewGroup，递归查找
                else if (child instanceof ViewGroup) {
                    hideVideoViews((ViewGroup) child);
                }
            }

            Logger.info("PlayerLayoutContainer 🔥🚫 " + containerName + "容器隐藏完成 - 共隐藏了" + hiddenCount + "个视频视图");
            Logger.info("PlayerLayoutContainer 🔥 提示：Flutter层封面应立即显示，避免白屏（容器为透明，依赖Flutter层背景）");

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 隐藏TextureView失败: " + e.getMessage());
        }
    }

}
