package com.example.flutter_player_kit_v2.layout;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import logging.Logger;

import video.VideoViewManager;

/**
 * 播放器布局容器，管理单屏、PK双屏和私聊小窗三种布局。
 *
 * <p>视图布局模式：
 * <ul>
 *   <li>SINGLE: 单屏模式，主屏全屏，副屏隐藏</li>
 *   <li>PK_DUAL: 双人并排模式，左右各占一半</li>
 *   <li>PRIVATE_CHAT: 私聊模式，副屏显示为小窗口</li>
 * </ul>
 */
public class PlayerLayoutContainer extends FrameLayout {

  private static final String TAG = "PlayerLayoutContainer";

  public String label;
  public int layoutFlags;

  /** 布局模式枚举 */
  public enum LayoutMode {
    SINGLE,       // 单屏：主屏全屏
    PK_DUAL,      // 双人PK：主屏和副屏并排分割
    PRIVATE_CHAT, // 私聊模式：副屏小窗口
  }

  public LayoutMode currentMode = LayoutMode.SINGLE;  // 当前布局模式
  public boolean animating = false;

  public double customPKTop = 0;     // PK模式自定义顶部位置（dp）
  public double customPKHeight = 0;  // PK模式自定义高度（dp）
  public boolean hasCustomPKParams = false;  // 是否收到了 PK 参数

  public double smallWindowWidth = 0;      // 私聊小窗口宽度
  public double smallWindowHeight = 0;     // 私聊小窗口高度
  public double smallWindowTop = 0;        // 私聊小窗口顶部位置
  public double customSmallRightMargin = 0; // 小窗口右侧间距

  public boolean hasPrivateChatParams = false;

  public volatile boolean isSmallWindowShown = false;        // 小窗是否已显示
  public volatile boolean isSmallWindowAllowedToShow = false;  // 是否允许显示小窗
  public volatile boolean isRemoteVideoCanvasReady = false;   // 远端视频画布是否就绪

  public volatile boolean remoteSurfaceReady = false;

  public FrameLayout leftContainer;   // 左侧容器（主屏）
  public FrameLayout rightContainer;  // 右侧容器（副屏）

  public boolean isPkLayoutPending = false;
  public LayoutMode pendingMode = null;      // 待应用的布局模式
  public boolean isPendingApply = false;     // 待应用标志

  public Runnable delayedLayoutTask = null;

  public volatile boolean bigWindowReady = false;

  public boolean isLayoutRestored = false;
  public float savedX = -1;
  public Runnable clearRunnable = null;            // PK 布局延迟验证任务
  public ImageView leftAvatar;    // 左侧头像视图
  public ImageView rightAvatar;   // 右侧头像视图
  public ImageView avatarView;    // 主屏头像视图
  public ImageView avatarImage;   // 副屏头像视图

  /**
   * PK模式下调整布局，主屏和副屏左右并排显示。
   *
   * <p>仅在有有效 PK 参数时执行：未设置或高度 < 200dp 时拒绝应用。
   * 应用后 100ms 验证容器实际尺寸，若宽度不匹配则强制修复。
   */
  public void updateLayoutForPKMode() {
    // Nothing is applied until PK parameters arrive with a positive height.
    if (!hasCustomPKParams || customPKHeight <= 0) {
      Logger.warn(TAG + " ⚠️ PK参数无效或未设置，拒绝应用布局");
      Logger.warn(TAG + " ⚠️   hasCustomPKParams: " + hasCustomPKParams);
      Logger.warn(TAG + " ⚠️   customPKHeight: " + customPKHeight);
      Logger.warn(TAG + " 💡 等待Flutter层调用setPKLayoutParams");
      return;
    }

    // Heights under 200dp are treated as bad parameters, and the layout is left unchanged.
    if (customPKHeight < 200) {
      Logger.error(TAG + " 🚨 PK高度异常小: " + customPKHeight + "dp");
      Logger.error(TAG + " 🚨 这可能是错误的参数，拒绝应用");
      return;
    }

    Logger.info(TAG + " ✅ PK参数验证通过 - top: " + customPKTop + "dp, height: " + customPKHeight + "dp");
    Logger.info(TAG + " 🔥 强制应用PK布局");
    // Integer halving drops an odd pixel: a 1081px width gives 540px per side.
    final int halfWidth = getReliableScreenWidth() / 2;
    final int finalHeight = hasCustomPKParams ? dpToPx(customPKHeight) : getHeight();
    final int topY = hasCustomPKParams ? dpToPx(customPKTop) : 0;

    Logger.info(TAG + " 🔥 应用参数 - width: " + halfWidth + "px, height: " + finalHeight + "px, top: " + topY + "px");

    // 设置左侧容器（主屏）
    ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
    leftParams.width = halfWidth;
    leftParams.height = finalHeight;
    leftContainer.setLayoutParams(leftParams);
    leftContainer.setX(0);
    leftContainer.setY(topY);

    // ✅ 设置右侧容器（副屏）并确保可见
    ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
    rightParams.width = halfWidth;
    rightParams.height = finalHeight;
    rightContainer.setLayoutParams(rightParams);
    // The right container starts where the left one ends, so the two halves touch with no gap.
    rightContainer.setX(halfWidth);
    rightContainer.setY(topY);
    rightContainer.setVisibility(VISIBLE);
    rightContainer.setAlpha(1.0f);

    Logger.info(TAG + " 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PK_DUAL (来源: updateLayoutForPKMode)");
    // The mode is set before the check is posted, because the delayed check reads currentMode to
    // decide whether it still applies.
    currentMode = LayoutMode.PK_DUAL;
    cancelSingleAndFullscreenTasks();

    leftContainer.requestLayout();
    rightContainer.requestLayout();
    requestLayout();

    Logger.info(TAG + " 🔥 PK布局强制应用完成 - 左容器: " + halfWidth + "x" + finalHeight + " at (0," + topY + "), " +
            "右容器: " + halfWidth + "x" + finalHeight + " at (" + halfWidth + "," + topY + "), " +
            "右容器可见性: " + "VISIBLE");

    // Each call replaces the pending check, so at most one check is queued, and it compares
    // against this call's sizes.
    if (clearRunnable != null) removeCallbacks(clearRunnable);
    clearRunnable = new Runnable() {
      @Override
      public void run() {
        // Clears its own reference first, so a later call does not try to remove a task that has
        // already run.
        clearRunnable = null;
        // If the mode changed within the 100ms (for example through resetLayout), the check stops
        // here so the repair cannot shrink containers that are back in single mode.
        if (currentMode != LayoutMode.PK_DUAL) {
          Logger.info(TAG + " 🛡️ [PK结束修复] PK验证跳过：当前已不是PK模式(" + currentMode + ")");
          return;
        }

        int mainW = leftContainer.getWidth();
        int mainH = leftContainer.getHeight();
        int assistW = rightContainer.getWidth();
        int assistH = rightContainer.getHeight();

        Logger.info(TAG + " 🔍 PK布局验证（延迟100ms后）:");
        Logger.info(TAG + " 🔍   左容器实际尺寸: " + mainW + "x" + mainH);
        Logger.info(TAG + " 🔍   右容器实际尺寸: " + assistW + "x" + assistH);
        Logger.info(TAG + " 🔍   期望尺寸: " + halfWidth + "x" + finalHeight);

        if (mainW != halfWidth || mainH != finalHeight) {
          Logger.warn(TAG + " ⚠️ 左容器尺寸不正确！期望 " + halfWidth + "x" + finalHeight + ", 实际 " + mainW + "x" + mainH);
        }
        if (assistW != halfWidth || assistH != finalHeight) {
          Logger.warn(TAG + " ⚠️ 右容器尺寸不正确！期望 " + halfWidth + "x" + finalHeight + ", 实际 " + assistW + "x" + assistH);
        }

        // Only a width mismatch triggers the repair; a height-only mismatch is logged above and
        // left as it is.
        if (mainW != halfWidth || assistW != halfWidth) {
          Logger.warn(TAG + " 🔧 强制修复容器尺寸");
          ViewGroup.LayoutParams mLP = leftContainer.getLayoutParams();
          mLP.width = halfWidth;
          mLP.height = finalHeight;
          leftContainer.setLayoutParams(mLP);
          ViewGroup.LayoutParams aLP = rightContainer.getLayoutParams();
          aLP.width = halfWidth;
          aLP.height = finalHeight;
          rightContainer.setLayoutParams(aLP);
          leftContainer.forceLayout();
          rightContainer.forceLayout();
          Logger.info(TAG + " ✅ 容器尺寸强制修复完成");
        } else {
          Logger.info(TAG + " ✅ PK布局验证通过");
        }
      }
    };
    postDelayed(clearRunnable, 100);
  }

  /**
   * 重置布局到单屏模式。
   *
   * <p>主屏恢复全屏，副屏隐藏（不清空其子视图），头像视图隐藏，
   * 并重置小窗显示标志。PK 参数（customPKTop, customPKHeight）保持不变。
   */
  public void resetLayout() {
    Logger.info(TAG + " 🔄 重置布局状态");

    cancelAnimator();
    currentMode = LayoutMode.SINGLE;
    animating = false;
    pendingMode = null;
    isPendingApply = false;

    // PK parameters survive the reset, so a later updateLayoutForPKMode can reapply them without
    // new values.
    Logger.info(TAG + " 保持PK参数不变 - customPKTop: " + customPKTop + ", customPKHeight: " + customPKHeight);

    // 恢复主屏为全屏
    ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
    leftParams.width = LayoutParams.MATCH_PARENT;
    leftParams.height = LayoutParams.MATCH_PARENT;
    leftContainer.setLayoutParams(leftParams);
    leftContainer.setX(0);
    leftContainer.setY(0);
    leftContainer.setAlpha(1.0f);  // ✅ 重置主屏alpha

    // 副屏隐藏
    rightContainer.setVisibility(GONE);
    rightContainer.setAlpha(0.0f);  // ✅ 重置副屏alpha

    // Only the shown flag is cleared here; isSmallWindowAllowedToShow keeps its value.
    isSmallWindowShown = false;
    Logger.info(TAG + " 🔄 重置小窗显示标志，确保下次通话能正常显示");

    if (avatarView != null) {
      avatarView.setVisibility(GONE);
    }
    if (avatarImage != null) {
      avatarImage.setVisibility(GONE);
    }

    Logger.info(TAG + " ✅ 布局重置完成");
  }

  /**
   * 初始化或更新头像视图，有 URL 时加载图片，否则用名称哈希生成背景色。
   *
   * @param position 位置标识 "left"(主屏) 或其他(副屏)
   * @param name 用户名
   * @param avatarUrl 头像URL
   * @param width 宽度(仅用于日志)
   * @param height 高度(仅用于日志)
   */
  public final void initAvatarView(String position, String name, String avatarUrl, int width, int height) {
    try {
      Logger.info(TAG + " 🔥 强制初始化头像视图: position=" + position + ", name=" + name + ", url=" + avatarUrl + ", size=" + width + "x" + height + "px");

      // ✅ 区分主屏和副屏
      ImageView targetAvatar = "left".equals(position) ? leftAvatar : rightAvatar;
      ImageView fallbackAvatar = "left".equals(position) ? avatarView : avatarImage;
      FrameLayout targetContainer = "left".equals(position) ? leftContainer : rightContainer;

      if (targetAvatar == null || targetContainer == null) {
        Logger.error(TAG + " 🔥 头像视图或容器为null，无法初始化");
        return;
      }

      targetAvatar.setVisibility(GONE);
      targetAvatar.setAlpha(1.0f);
      targetAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
      targetContainer.setVisibility(VISIBLE);
      targetContainer.setAlpha(1.0f);

      // A View can have only one parent, and addView throws if the avatar is still attached
      // elsewhere, so it is detached first.
      if (targetAvatar.getParent() != targetContainer) {
        if (targetAvatar.getParent() != null) {
          ((ViewGroup) targetAvatar.getParent()).removeView(targetAvatar);
        }
        targetContainer.addView(targetAvatar);
        Logger.info(TAG + " 🔥 重新添加圆形头像到容器");
      }

      // ✅ 设置内容尺寸：主屏120dp，副屏为小窗宽度的60%
      boolean isLeftContainer = "left".equals(position);
      // The right avatar uses 60% of smallWindowWidth, truncated: a width of 250 gives 150. A
      // width of 0 gives a zero-size avatar.
      int visualSize = isLeftContainer
              ? dpToPx(120)
              : (int) (smallWindowWidth * 0.6f);

      LayoutParams pListParams = new LayoutParams(visualSize, visualSize);
      pListParams.gravity = Gravity.CENTER;
      targetAvatar.setLayoutParams(pListParams);

      if (avatarUrl != null && !avatarUrl.isEmpty()) {
        loadAvatar(targetAvatar, avatarUrl, name, isLeftContainer);
      } else {
        // A null or empty name falls back to a fixed default, so every such user gets the same
        // color.
        String safeName = (name != null && !name.isEmpty()) ? name : "用户";
        // The low 24 bits of the name hash become the RGB value, with alpha forced to opaque. A
        // hash of 0x12345678 gives 0xFF345678.
        int bgColor = 0xFF000000 | (safeName.hashCode() & 0x00FFFFFF);
        // Pure black is replaced by gray so the avatar stays visible on a dark background.
        if (bgColor == 0xFF000000) bgColor = 0xFF666666;

        targetAvatar.setBackgroundColor(bgColor);
        Logger.info(TAG + " 🔥 设置默认颜色: " + Integer.toHexString(bgColor) + " (名称: " + safeName + ")");
      }

      if (fallbackAvatar != null) {
        fallbackAvatar.setVisibility(GONE);
      }

      try {
        if (fallbackAvatar.getDrawable() == null) {
          // This color uses the raw name, with no black replacement; a null name gives gray.
          int hashColor = name != null ? (name.hashCode() & 0x00FFFFFF) : 0x666666;
          int bgColor = 0xFF000000 | hashColor;
          fallbackAvatar.setBackgroundColor(bgColor);
          Logger.info(TAG + " 🔥 设置默认颜色: " + Integer.toHexString(bgColor));
        }

        // Z 1 draws it above siblings that keep the default Z of 0.
        fallbackAvatar.setZ(1.0f);
        Logger.info(TAG + " 🔥 头像样式应用完成: " + position + ", Z值: " + fallbackAvatar.getZ());
      } catch (Exception e) {
        Logger.error(TAG + " 🔥 应用头像样式失败: " + e.getMessage());
      }

      // ✅ 刷新相应的容器
      targetContainer.requestLayout();
      targetContainer.invalidate();
      fallbackAvatar.requestLayout();
      fallbackAvatar.invalidate();

      Logger.info(TAG + " 🔥 头像视图初始化完成: " + position);

    } catch (Exception e) {
      Logger.error(TAG + " 🔥 强制初始化头像视图失败: " + e.getMessage());
    }
  }

  /**
   * 重置布局到初始状态（兼容别名）
   */
  public void reset() {
    resetLayout();
  }

  /**
   * 小窗口的保底显示方案
   */
  public final void applyFallbackLayout() {
    try {
      // The fallback does nothing until the small window is allowed to show.
      if (!isSmallWindowAllowedToShow) {
        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 保底方案：小窗口尚未允许显示（参数可能还未设置），跳过");
        return;
      }

      Logger.warn("PKV2-W: [PrivateChat] ⚠️ 执行保底方案：强制显示小窗口");
      float smallWindowX;
      float smallWindowY;
      int containerWidth = getWidth();
      // Repositioning needs a measured width and positive width and margin. For example, 1080 -
      // 300 - 16 = 764 for X. Otherwise the current position is kept.
      if (containerWidth > 0 && smallWindowWidth > 0 && customSmallRightMargin > 0) {
        smallWindowX = containerWidth - (float) smallWindowWidth - (float) customSmallRightMargin;
        smallWindowY = (float) smallWindowTop;
        rightContainer.setX(smallWindowX);
        rightContainer.setY(smallWindowY);
        Logger.info("PKV2-I: [PrivateChat] 保底方案：设置位置为 (" + smallWindowX + "," + smallWindowY + ")");
      } else if (containerWidth <= 0) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        if (smallWindowWidth > 0 && customSmallRightMargin > 0) {
          smallWindowX = screenWidth - (float) smallWindowWidth - (float) customSmallRightMargin;
          smallWindowY = (float) smallWindowTop;
          rightContainer.setX(smallWindowX);
          rightContainer.setY(smallWindowY);
          Logger.warn("PKV2-W: [PrivateChat] 保底方案：容器宽度为0，使用屏幕宽度计算位置 (" + smallWindowX + "," + smallWindowY + ")");
        }
      }

      // The small-window sizes are applied as pixels, without dpToPx, and the cast truncates any
      // fraction.
      if (smallWindowWidth > 0 && smallWindowHeight > 0) {
        ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
        params.width = (int) smallWindowWidth;
        params.height = (int) smallWindowHeight;
        rightContainer.setLayoutParams(params);
        Logger.info("PKV2-I: [PrivateChat] 保底方案：设置尺寸为 " + (int) smallWindowWidth + "x" + (int) smallWindowHeight);

        rightContainer.setVisibility(VISIBLE);
        rightContainer.setAlpha(1.0f);
        // This raises the small window above the left container in drawing order.
        rightContainer.bringToFront();

        VideoViewManager videoViewManager = VideoViewManager.getInstance();
        if (videoViewManager != null) {
          videoViewManager.showSubSlot();
          Logger.info("PKV2-I: [PrivateChat] ✅ 保底方案：已通知VideoViewManager显示副槽位");
          // Posted on rightContainer's queue 200ms after showSubSlot.
          rightContainer.postDelayed(() -> onSubSlotShown(videoViewManager), 200);
        } else {
          Logger.error("PKV2-E: [PrivateChat] ❌ 保底方案：VideoViewManager实例为null");
        }
      } else {
        Logger.warn("PKV2-W: [PrivateChat] 保底方案：参数无效（" + smallWindowWidth + "x" + smallWindowHeight + "），跳过显示，等待参数设置");
        // INVISIBLE keeps the layout space, unlike the GONE used by the resets.
        rightContainer.setVisibility(INVISIBLE);
        rightContainer.setAlpha(0.0f);
      }
    } catch (Exception e) {
      Logger.error("PKV2-E: [PrivateChat] 保底方案执行失败: " + e.getMessage());
    }
  }

  /**
   * 只重置小窗显示标志，保留 isSmallWindowAllowedToShow 不变
   */
  public void resetSmallWindowShown() {
    Logger.info("PKV2-FIX: [PrivateChat] 🔄 只重置isSmallWindowShown - 重置前: " + isSmallWindowShown + ", 保留isSmallWindowAllowedToShow: " + isSmallWindowAllowedToShow);
    isSmallWindowShown = false;
    Logger.info("PKV2-FIX: [PrivateChat] ✅ isSmallWindowShown已重置为false");
  }

  /**
   * 辅助方法：将 visibility 常量转换为可读字符串
   */
  public final String visibilityToString(int visibility) {
    // The numbers in the labels match the values of the View visibility constants.
    switch (visibility) {
      case VISIBLE:
        return "VISIBLE(0)";
      case INVISIBLE:
        return "INVISIBLE(4)";
      case GONE:
        return "GONE(8)";
      default:
        return "UNKNOWN(" + visibility + ")";
    }
  }
  /**
   * 重置小窗口显示状态（用于下一次通话）
   */
  public void resetSmallWindowState() {
    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 重置前: isSmallWindowShown=" + isSmallWindowShown + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow + ", isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady);
    // Pending tasks are cleared before the flags so that none of them runs against the reset
    // state.
    clearPendingTasks();
    isSmallWindowShown = false;
    // Unlike resetSmallWindowShown, this also revokes permission, so applyFallbackLayout skips
    // until the flag is set again.
    isSmallWindowAllowedToShow = false;
    isRemoteVideoCanvasReady = false;
    if(rightContainer != null){
      Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 容器重置前: visibility=" + rightContainer.getVisibility() + ", alpha=" + rightContainer.getAlpha());
      rightContainer.setVisibility(GONE);
      rightContainer.setAlpha(0.0f);
      Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 容器重置后: visibility=" + rightContainer.getVisibility() + ", alpha=" + rightContainer.getAlpha());
    }
    Logger.info("PKV2-I: [PrivateChat] 🔄 小窗显示状态已重置，isSmallWindowShown=false, isSmallWindowAllowedToShow=false");
  }
}
