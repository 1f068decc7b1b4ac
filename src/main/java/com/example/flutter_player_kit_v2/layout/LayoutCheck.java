/*
 * Runs 100 ms after a FullscreenReset and logs the main container's position and size. It logs at
 * debug level when the size equals the reset's target, and otherwise as a warning showing target
 * and actual size; it changes nothing.
 */
package com.example.flutter_player_kit_v2.layout;

import logging.Logger;

/**
 * 布局验证任务
 */
public class LayoutCheck implements Runnable {
    private final FullscreenReset fullscreenReset;

    public LayoutCheck(FullscreenReset fullscreenReset) {
        this.fullscreenReset = fullscreenReset;
    }

    @Override
    public void run() {
        // The container may be gone by the time this delayed task runs, and then nothing is
        // logged.
        if (PlayerLayoutContainer.getMainContainer(fullscreenReset.container)  == null) return;

        float finalX = PlayerLayoutContainer.getMainContainer(fullscreenReset.container).getX();
        float finalY = PlayerLayoutContainer.getMainContainer(fullscreenReset.container).getY();
        int currentWidth = PlayerLayoutContainer.getMainContainer(fullscreenReset.container).getWidth();
        int currentHeight = PlayerLayoutContainer.getMainContainer(fullscreenReset.container).getHeight();

        // Only width and height are compared; the position is logged but never checked.
        if (currentWidth == fullscreenReset.targetWidth && currentHeight == fullscreenReset.targetHeight) {
            Logger.debug("PlayerLayoutContainer ✅ 全屏布局确认: " + currentWidth + "x" + currentHeight + " at (" + finalX + "," + finalY + ")");
        } else {
            Logger.warn("PlayerLayoutContainer ✅ 全屏布局已更新: " + fullscreenReset.targetWidth + "x" + fullscreenReset.targetHeight + " -> " + currentWidth + "x" + currentHeight + " at (" + finalX + "," + finalY + ")");
        }
    }
}
