package com.example.flutter_player_kit_v2.layout;

import android.view.Gravity;
import android.widget.FrameLayout;

import logging.Logger;
import privatechat.PrivateChatManager;

/**
 * 自定义播放器布局容器
 */
public class PlayerLayoutContainer extends FrameLayout {
    
    // 布局模式枚举
    public enum LayoutMode {
        SINGLE,         // 单窗口模式
        PK_DUAL,        // PK双窗口模式
        PRIVATE_CHAT   // 私聊模式
    }

    // 左侧容器（用于PK模式下显示左侧视频）
    public FrameLayout leftContainer;
    
    // 右侧容器（用于PK模式下显示右侧视频或私聊模式下显示小窗）
    public FrameLayout rightContainer;

    public String statusText;
    public int statusCode;
    
    // 当前布局模式（默认为单窗口模式）
    public LayoutMode currentMode = LayoutMode.SINGLE;

     // 私聊小窗相关字段
     public double smallWindowWidth = 0.0;
     public double smallWindowHeight = 0.0;
     public double smallWindowTop = 0.0;
     /**
      * Used as pixels, like the three fields above. enforcePrivateChatLayout subtracts it, without
      * dp conversion, from the container width.
      */
     public double customSmallRightMargin = 0.0; // 自定义右边距
    
    /**
     * Together with fullScreenApplied, this gates the 800 ms debounce in
     * updateLayoutForFullScreen.
     */
    public long endTime = 0L;
    public boolean fullScreenApplied = false;
     
     // 🔥 [小窗双检查锁] 小窗显示状态标记
     public volatile boolean isSmallWindowShown = false; // 小窗是否已显示
     /**
      * enforcePrivateChatLayout acts only while this is true and isSmallWindowShown is false. Both
      * are volatile, so a write from another thread is seen here.
      */
     public volatile boolean isSmallWindowAllowedToShow = false; // 是否允许显示小窗

     public boolean statusFlag = false;
     
     // 全屏恢复任务
     public Runnable fullscreenResetTask = null;

     // 待执行的PK布局验证任务
     public Runnable clearRunnable = null;
     
     public void updateLayoutForFullScreen() {
        // 🛡️ [PK结束修复] 取消待执行的PK布局验证任务，防止闪现
        Runnable pendingTask = this.clearRunnable;
        // The pending PK check is cancelled before the debounce return, so even a skipped call
        // still drops it.
        if (pendingTask != null) {
            removeCallbacks(pendingTask);
            Logger.info("PlayerLayoutContainer 🛡️ [PK结束修复] 取消待执行的PK布局验证任务");
            this.clearRunnable = null;
        }
 
        // 🔥 [BUG-002状态记录] 入口时记录修改前的布局状态
        Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] 入口 - currentMode=" + this.currentMode);
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] 修改前leftContainer: " +
                     "actualSize=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() +
                     ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY() +
                     ", layoutParams=" + leftContainer.getLayoutParams().width + "x" + leftContainer.getLayoutParams().height);
        }
 
        // 🔥 短时间防抖（800ms内不重复修复）
        long currentTime = System.currentTimeMillis();
        // Skips only when both hold: fewer than 800 ms since endTime and fullScreenApplied is
        // true. With endTime at 0, the difference is huge, so the first call is never skipped.
        if (currentTime - endTime < 800L && fullScreenApplied) {
            Logger.debug("PlayerLayoutContainer 🔥 全屏布局更新防抖：距离上次修复仅 " + (currentTime - endTime) + "ms，跳过");
            Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] ⚠️ 被防抖跳过！");
            return;
        }
 
        Logger.info("PlayerLayoutContainer 🔥 更新布局为全屏模式");
 
        // 🔥 [临时修复] 在PK模式和SINGLE模式之间切换时，同步模式状态
        if (currentMode != LayoutMode.SINGLE) {
            Logger.info("PlayerLayoutContainer 🔥 模式状态同步更新: " + currentMode + " -> SINGLE");
            currentMode = LayoutMode.SINGLE;
        }
 
        // 记录修复前的状态
        float beforeX = leftContainer.getX();
        float beforeY = leftContainer.getY();
        int beforeWidth = leftContainer.getWidth();
        int beforeHeight = leftContainer.getHeight();
 
        Logger.info("PlayerLayoutContainer 🔥 全屏恢复前状态: " + beforeWidth + "x" + beforeHeight +
                " at (" + beforeX + "," + beforeY + ")");
 
        // The size logged above is captured before MATCH_PARENT is applied, so the reset task gets
        // the pre-fullscreen size.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        // 🔥 [修复] 清除所有margin，确保全屏时占满整个屏幕
        params.topMargin = 0;
        params.leftMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        params.gravity = Gravity.TOP | Gravity.START;
 
        // 应用布局变更
        leftContainer.setLayoutParams(params);
        leftContainer.requestLayout();
 
        // 创建新任务并保存引用
        fullscreenResetTask = new FullscreenReset(this, beforeWidth, beforeHeight);
 
        // 使用post确保在下一个UI循环执行
        leftContainer.post(fullscreenResetTask);
 
        // 🔥 [修复] 隐藏右侧容器，确保全屏时只显示一个播放窗口
        rightContainer.setVisibility(GONE);
        // The PK offset is cleared so the container does not reappear at the old right-hand
        // position when it is next made visible.
        rightContainer.setX(0.0F);
        rightContainer.setY(0.0F);
 
        // Both leftContainer and this container request layout, so the parent re-measures with the
        // right side gone.
        requestLayout();
        invalidate();
 
        Logger.info("PlayerLayoutContainer 🔥 全屏布局更新完成");
    }
    
    /**
     * 强制小窗布局的保底循环
     */
    public final void forceLayout2() {
        showSmallWindowWithBorder2(); // 重新执行整个小窗布局
    }
    
    /**
     * 更新布局为PK模式
     * @param top 顶部间距（dp）
     * @param height PK窗口高度（dp）
     * @param smallWindowWidth PK窗口宽度（dp，可选）
     */
    public void updateLayoutForPK(Double top, Double height, Double smallWindowWidth) {
        Logger.info("PlayerLayoutContainer 🔥 更新布局为PK模式 - top: " + top + ", height: " + height + ", width: " + smallWindowWidth);
        Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForPK] top=" + top + ", height=" + height + ", width=" + smallWindowWidth + ", currentMode=" + currentMode);

        // 🔥 [闪现修复] 在入口处立即同步设置模式状态，确保后续逻辑正确执行
        if (currentMode != LayoutMode.PK_DUAL) {
            Logger.info("PlayerLayoutContainer 🔥 [闪现修复] 立即设置模式状态: " + currentMode + " → PK_DUAL");
            Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PK_DUAL (来源: updateLayoutForPK入口)");
            currentMode = LayoutMode.PK_DUAL;
        }

        // 清理SINGLE模式及全屏相关的待执行任务
        cancelSingleAndFullscreenTasks();

        // 转换单位
        int pxTop = dpToPx(top != null ? top.doubleValue() : 200.0); // 默认200dp
        int pxHeight = dpToPx(height != null ? height.doubleValue() : 300.0); // 默认300dp
        
        // 获取物理屏幕尺寸（不受软键盘影响）
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        try {
            // 使用getRealMetrics获取真实物理屏幕尺寸
            android.view.WindowManager wm = (android.view.WindowManager) getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } catch (Exception e) {
            // 如果失败，退回到使用getDisplayMetrics
            metrics = getResources().getDisplayMetrics();
        }
        
        int physicalWidth = metrics.widthPixels;
        int physicalHeight = metrics.heightPixels;
        // The shorter side is taken as the width whatever the orientation. For example, 2400x1080
        // gives 1080.
        int realScreenWidth = Math.min(physicalWidth, physicalHeight);
        
        Logger.info("PlayerLayoutContainer [updateLayoutForPK] realMetrics: " + physicalWidth + "x" + physicalHeight + 
                 ", screenWidth=" + realScreenWidth);
        
        // 先获取getWidth()，如果等于物理屏幕宽度，直接使用；否则使用物理屏幕宽度
        int containerWidth = getWidth();
        int screenWidth;
        
        // Every branch ends with screenWidth equal to realScreenWidth. The branches differ only in
        // what they log, so getWidth() never changes the result.
        if (containerWidth == realScreenWidth) {
            // getWidth()等于物理屏幕宽度，直接使用
            screenWidth = containerWidth;
        } else if (containerWidth <= 0) {
            // getWidth()返回0，使用物理屏幕宽度
            screenWidth = realScreenWidth;
            Logger.warn("PlayerLayoutContainer ⚠️ getWidth()返回0，使用物理屏幕宽度: " + screenWidth + "px");
        } else if (containerWidth > realScreenWidth) {
            // getWidth()大于物理屏幕宽度（不合理），使用物理屏幕宽度
            screenWidth = realScreenWidth;
            Logger.warn("PlayerLayoutContainer ⚠️ getWidth()=" + containerWidth + " 大于物理屏幕宽度=" + realScreenWidth + "，使用物理屏幕宽度");
        } else {
            // getWidth()小于物理屏幕宽度，使用物理屏幕宽度
            screenWidth = realScreenWidth;
            Logger.warn("PlayerLayoutContainer ⚠️ getWidth()=" + containerWidth + " 小于物理屏幕宽度=" + realScreenWidth + "，使用物理屏幕宽度");
        }
        
        // 计算宽度：如果提供了width参数，使用指定宽度；否则使用屏幕宽度的50%
        int pxWidth;
        if (smallWindowWidth != null) {
            pxWidth = dpToPx(smallWindowWidth);
        } else {
            // For example, 1080 px gives 540 px per window, and the right window then starts at
            // x=540. A given width is not clamped, so two wide windows can run past the screen
            // edge.
            pxWidth = screenWidth / 2;
        }
        
        // 🔥 [闪现修复] 在设置模式状态后，立即应用左侧容器的初始布局
        leftContainer.getLayoutParams().width = pxWidth;
        leftContainer.getLayoutParams().height = pxHeight;
        leftContainer.setX(0.0F);
        leftContainer.setY(pxTop);
        leftContainer.requestLayout();
        Logger.info("PlayerLayoutContainer 🔥 [闪现修复] 立即应用左侧容器初始布局: " + pxWidth + "x" + pxHeight + " at (0," + pxTop + ")");

        // 左侧容器：width固定为指定宽度，排列在最左侧
        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        leftParams.width = pxWidth;
        leftParams.height = pxHeight;
        // Position is carried by setX/setY, not margins. Leftover margins would add to the
        // translation.
        leftParams.topMargin = 0; // 保持0，使用 setY() 控制位置
        leftParams.leftMargin = 0; // 左边距为0，使用 setX() 控制位置
        leftParams.gravity = Gravity.TOP | Gravity.START;
        
        leftContainer.setLayoutParams(leftParams);
        
        // 在LayoutParams设置后再次设置setX和setY
        leftContainer.setX(0.0F);
        leftContainer.setY(pxTop);

        // 右侧容器：width固定为指定宽度，排列在左侧容器右侧
        FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) rightContainer.getLayoutParams();
        rightParams.width = pxWidth;
        rightParams.height = pxHeight;
        rightParams.topMargin = 0; // 保持0，使用 setY() 控制位置
        rightParams.rightMargin = 0;
        rightParams.gravity = Gravity.TOP | Gravity.START;
        
        rightContainer.setLayoutParams(rightParams);
        
        // 右侧容器固定在左侧容器的右侧
        rightContainer.setX(pxWidth);
        rightContainer.setY(pxTop);
        rightContainer.setVisibility(VISIBLE);
        Logger.info("PlayerLayoutContainer 🔥 PK布局更新完成 - 左侧容器: (0," + pxTop + ") " + pxWidth + "x" + pxHeight + ", 右侧容器: (" + pxWidth + "," + pxTop + ") " + pxWidth + "x" + pxHeight);
    }
    
    /**
     * 私聊模式下强制小窗布局的超时保底，确保小窗始终显示
     */
    public final void enforcePrivateChatLayout() {
        // 🔥 [全局架构保底] 小窗未显示、允许显示且已有小窗尺寸时，强制显示
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && smallWindowWidth > 0.0 && smallWindowHeight > 0.0) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒超时，小窗仍未显示，使用已设置的参数强制显示（终极保底）");
            
            // 获取 PrivateChatManager 中缓存的 SDK 层全屏开启状态
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            // SDK fullscreen is turned off first, so it cannot cover the small window being forced
            // in.
            if (privateChatManager != null && privateChatManager.isSdkFullScreen()) {
                // 强行关闭 SDK 的全屏
                privateChatManager.setSdkFullScreen(false);
            }
            
            // 使用已保存的小窗参数，直接设置layoutParams
            if (rightContainer != null) {
                int viewWidth = getWidth(); // 获取组件宽度
                // With a width of 0, no params change, but forceLayout2 is still posted below.
                if (viewWidth > 0) {
                    double width = smallWindowWidth;
                    double height = smallWindowHeight;
                    double top = smallWindowTop;
                    
                    // leftMargin = 容器宽度 - 小窗宽度 - 自定义右边距
                    int leftMargin = (int)(viewWidth - width - customSmallRightMargin);
                    int topMargin = (int)top;
                    
                    android.view.ViewGroup.LayoutParams currentParams = rightContainer.getLayoutParams();
                    FrameLayout.LayoutParams layoutParams;
                    // The existing FrameLayout params are reused. Otherwise new ones are built at
                    // the saved size.
                    if (currentParams instanceof FrameLayout.LayoutParams) {
                        layoutParams = (FrameLayout.LayoutParams) currentParams;
                    } else {
                        layoutParams = new FrameLayout.LayoutParams((int)width, (int)height);
                    }
                    
                    // 🔥 [小窗缓存修复] 保底机制：直接设置LayoutParams位置，确保小窗立即显示
                    Logger.info("PKV2-I: [PrivateChat] 保底机制：设置LayoutParams位置 leftMargin=" + leftMargin + ", topMargin=" + topMargin);
                    
                    layoutParams.width = (int)width;
                    layoutParams.height = (int)height;
                    layoutParams.leftMargin = leftMargin;
                    layoutParams.topMargin = topMargin;
                    layoutParams.rightMargin = 0; // 🔥 [关键修复] 清零rightMargin，避免leftMargin和rightMargin同时生效导致定位错乱
                    layoutParams.bottomMargin = 0;
                    layoutParams.gravity = Gravity.TOP | Gravity.START; // 🔥 [坐标系] 明确使用TOP|START，leftMargin/topMargin相对于左上角
                    
                    // 🔥 [防黑屏] 确保 translation 重置
                    rightContainer.setTranslationX(0.0F);
                    rightContainer.setTranslationY(0.0F);
                    
                    rightContainer.setLayoutParams(layoutParams);
                    rightContainer.requestLayout(); // 强制布局
                }
            }
            
            PlayerLayoutContainer container = this;
            // The whole small-window layout is rerun on rightContainer's next message-loop pass,
            // after the params above take effect.
            rightContainer.post(() -> container.forceLayout2());
            return;
        }
        // 小窗已显示，正常保底
        Logger.debug("PKV2-D: [PrivateChat] 小窗已正常显示");
    }
}
