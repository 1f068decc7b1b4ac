/*
 * Resets the player's main container to the top-left corner unless the container is already in
 * PK_DUAL mode, then forces a redraw and relayout and posts a LayoutCheck 100 ms later. The target
 * size is stored here only for that check, which reads these package-private fields directly.
 */
package com.example.flutter_player_kit_v2.layout;

import logging.Logger;

/**
 * 修复闪现问题：全屏重置任务
 */
public class FullscreenReset implements Runnable {
    final PlayerLayoutContainer container;
    final int targetWidth;
    final int targetHeight;

    public FullscreenReset(PlayerLayoutContainer container, int targetWidth, int targetHeight) {
        this.container = container;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public void run() {
        // 当前已是 PK_DUAL 模式时跳过全屏重置
        if (PlayerLayoutContainer.getLayoutMode(container) == PlayerLayoutContainer.LayoutMode.PK_DUAL) {
            Logger.warn("PlayerLayoutContainer 🛡️ [闪现修复] 全屏重置任务跳过: 当前模式已是PK_DUAL");
            PlayerLayoutContainer.setFullscreenResetTask(container, null);
            return;
        }

        // 执行全屏重置
        PlayerLayoutContainer.getMainContainer(container).setX(0);
        PlayerLayoutContainer.getMainContainer(container).setY(0);
        PlayerLayoutContainer.getMainContainer(container).setTranslationX(0);
        PlayerLayoutContainer.getMainContainer(container).setTranslationY(0);

        // 强制重新布局
        PlayerLayoutContainer.getMainContainer(container).invalidate();
        PlayerLayoutContainer.getMainContainer(container).requestLayout();

        Logger.warn("PlayerLayoutContainer 🔥 全屏布局坐标已重置: X=0, Y=0");

        // 延迟验证布局
        container.postDelayed(new LayoutCheck(this), 100);

        // As on the PK_DUAL path, the container's stored reset task is cleared, here after the
        // check is posted, so it no longer refers to this finished run.
        PlayerLayoutContainer.setFullscreenResetTask(container, null);
    }
}
