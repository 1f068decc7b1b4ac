package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import logging.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import core.PlayerManager;
import core.EventBridge;

public class PlayerLayoutContainer extends FrameLayout {

    private static final String TAG = "PlayerLayoutContainer";
    
    public enum LayoutMode {
        SINGLE,      // 单窗口模式
        PK_DUAL,     // PK双窗口模式  
        PRIVATE_CHAT // 私聊模式
    }
    
    public FrameLayout leftContainer; // 左侧大窗口容器
    public FrameLayout rightContainer; // 右侧小窗口容器
    public ImageView avatarView; // 大窗口封面
    public ImageView avatarImage; // 小窗口封面
    public ImageView leftAvatar; // 大窗口头像
    public ImageView rightAvatar; // 小窗口头像
    public TextView bigNameText; // 大窗口名字
    public TextView rightName; // 小窗口名字
    public String currentLabel;
    public int pendingFlags;
    public int layoutFlags;
    public AnimatorSet animator;

    public double smallWindowWidth = 0.0;
    public double smallWindowHeight = 0.0;
    public boolean hasPrivateChatParams = false;
    public double appliedWidth = 0.0;   // 应用的宽度参数
    public double appliedHeight = 0.0;  // 应用的高度参数
    
    // 🚀 响应式状态管理
    public volatile boolean isSmallWindowShown = false;  // 小窗口是否已显示
    public volatile boolean userDragged = false;
    public volatile boolean isReady = false;
    public long lastEventTime = 0L;
    
    public float currentAlpha = 0.0f;

    // 🔥 用户拖动状态持久化
    public boolean isLayoutRestored = false;
    /**
     * A value of -1 on either coordinate means no drag position is saved.
     */
    public float savedX = -1.0f;     // 保存的拖动位置X坐标
    public float savedY = -1.0f;     // 保存的拖动位置Y坐标
    
    // 🔥 待执行的布局任务
    public Runnable pendingLayoutTask = null;
    
    /**
     * 🖼️ 加载头像图片
     * @param imageView 目标ImageView
     * @param imagePath 图片路径
     * @param fallbackColor 用于生成占位颜色的字符串
     * @param isBigWindow 是否为大窗口
     */
    public final void loadAvatar(final ImageView imageView, final String imagePath, final String fallbackColor, final boolean isBigWindow) {
        try {
            Logger.info(TAG + " 🖼️ 加载头像: " + imagePath);
            
            // 设置基础属性
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // A null path, an empty path and a path to a missing file all end with the colour
            // placeholder and no Glide request. Only a non-empty path that is missing logs a
            // warning.
            if (imagePath == null || imagePath.isEmpty() || !new File(imagePath).exists()) {
                if (imagePath != null && !imagePath.isEmpty()) {
                    Logger.warn(TAG + " 🖼️ 头像文件不存在: " + imagePath);
                }
                // 使用颜色占位符
                int placeholderColor = (fallbackColor != null && !fallbackColor.isEmpty()) 
                    ? (0xFF000000 | (fallbackColor.hashCode() & 0x00FFFFFF))
                    : 0xFF666666; // 默认灰色
                // An opaque colour derived from the string's hash, so the same fallbackColor
                // always gives the same colour. For example, "a" hashes to 97 (0x61), which gives
                // 0xFF000061. Without a usable string the colour is grey 0xFF666666.
                imageView.setBackgroundColor(placeholderColor);
                
                Logger.info(TAG + " 🖼️ 使用颜色占位符: " + Integer.toHexString(placeholderColor));
                return;
            }
            
            // 🔥 使用Glide异步加载真实图片
            File imageFile = new File(imagePath);
            
            // Glide loads asynchronously, so the mode and visibility checks in onResourceReady run
            // when the load completes, not when this method is called.
            Glide.with(imageView.getContext())
                    .load(imageFile)
                    .apply(RequestOptions.circleCropTransform()) // 设置圆形裁剪
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            // 图片加载成功，消除所有背景
                            imageView.setImageDrawable(resource);
                            // The circle crop leaves the corners transparent, so any placeholder
                            // colour set earlier would show around the image unless it is cleared.
                            imageView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            Logger.info(TAG + " 🔥 头像图片加载成功，清除背景色");
                            
                            // 🔥 LOCAL_PREVIEW模式（模式值8）：完全禁用任何显示逻辑，只保持隐藏状态
                            PlayerManager pm = PlayerManager.getInstance();
                            if (pm != null && pm.getMode() == 8) {
                                imageView.setVisibility(GONE);
                                Logger.info(TAG + " 🔥 LOCAL_PREVIEW模式-头像加载完成但保持隐藏");
                                return; // 直接返回，不执行任何设置
                            }
                            
                            // Both conditions must hold. The avatar then stays hidden so it does
                            // not cover the video in this window.
                            if (PlayerLayoutContainer.getLayoutMode(PlayerLayoutContainer.this) == LayoutMode.PRIVATE_CHAT
                                    && PlayerLayoutContainer.applyVideoReadyFlag(PlayerLayoutContainer.this, isBigWindow)) {
                                imageView.setVisibility(GONE);
                                Logger.info(TAG + " 🔥 私聊模式-头像异步加载完成但视频应显示，隐藏头像: " + (isBigWindow ? "大窗口" : "小窗口"));
                                return; // 视频准备好了，隐藏头像
                            }

                            // 普通私聊/其他模式：直接显示头像
                            imageView.setVisibility(VISIBLE);
                            imageView.setAlpha(1.0f);
                            // This moves the avatar above its siblings, including any video view
                            // in the same container. ensureTextureViewHierarchy works in the
                            // opposite direction for video views.
                            imageView.bringToFront(); // 确保头像在容器的最前面
                            Logger.info(TAG + " 🖼️ 头像加载成功: " + imagePath);
                            
                            // 🔍 输出ImageView状态
                            Logger.info(TAG + " 🔍 ImageView验证: visibility=" + imageView.getVisibility() + 
                                             ", alpha=" + imageView.getAlpha() + 
                                             ", width=" + imageView.getWidth() + 
                                             ", height=" + imageView.getHeight() + 
                                             ", drawable=" + (imageView.getDrawable() != null ? "存在" : "null"));
                            
                            // 强制刷新父容器
                            if (imageView.getParent() instanceof ViewGroup) {
                                ((ViewGroup) imageView.getParent()).invalidate();
                            }
                        }
                        
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            Logger.warn(TAG + " 🖼️ 头像加载被清除: " + imagePath);
                        }
                        
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            Logger.error(TAG + " 🖼️ 头像加载失败: " + imagePath);
                            
                            // 加载失败时使用颜色占位符
                            int fallbackBgColor = (fallbackColor != null) 
                                ? (0xFF000000 | (fallbackColor.hashCode() & 0x00FFFFFF))
                                : 0xFF666666; // 默认灰色
                            imageView.setBackgroundColor(fallbackBgColor);
                            imageView.setVisibility(VISIBLE);
                        }
                    });
            
        } catch (Exception e) {
            // This only catches exceptions thrown while the request is being set up. Exceptions
            // inside the Glide callbacks are not caught here.
            Logger.error(TAG + " 🖼️ 头像加载失败: " + e.getMessage());
        }
    }
    
    public final int dpToPx(double dp) {
        android.util.DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The cast truncates toward zero. For example, 10.5 dp at density 2.75 is 28.875, which
        // becomes 28 px.
        return (int) (dp * metrics.density);
    }

    /**
     * This method is diagnostic only. It changes no view, and any exception is logged and
     * swallowed.
     */
    public final void logViewState(String stage) {
        try {
            Logger.info(TAG + " 🔍 视图状态检查 (" + stage + "):");
            
            // 检查左侧大窗口
            if (leftContainer != null) {
                int leftVideoCount = countVideoViews(leftContainer);
                boolean leftAvatarVisible = leftAvatar != null && leftAvatar.getVisibility() == VISIBLE;
                boolean leftNameVisible = bigNameText != null && bigNameText.getVisibility() == VISIBLE;
                Logger.info(TAG + " 🔍 左侧窗口: TextureView数量=" + leftVideoCount + ", 头像=" + leftAvatarVisible + ", 名字=" + leftNameVisible);
            }
            
            // 检查右侧小窗口
            if (rightContainer != null) {
                int rightVideoCount = countVideoViews(rightContainer);
                boolean rightAvatarVisible = rightAvatar != null && rightAvatar.getVisibility() == VISIBLE;
                boolean rightNameVisible = rightName != null && rightName.getVisibility() == VISIBLE;
                Logger.info(TAG + " 🔍 右侧窗口: TextureView数量=" + rightVideoCount + ", 头像=" + rightAvatarVisible + ", 名字=" + rightNameVisible);
            }
        } catch (Exception e) {
            Logger.warn(TAG + " 🔍 视图状态检查异常: " + e.getMessage());
        }
    }
    
    public final void reportLayoutAnimationEnd(LayoutMode mode) {
        Map<String, Object> event = new HashMap<>();
        event.put("mode", mode.name());
        EventBridge.getInstance().send("onLayoutAnimationEnd", event);
    }

    /**
     * The duration is a fixed 600 and is not read from the animator. The start event uses the key
     * "targetMode", while the end event uses "mode".
     */
    public final void reportLayoutAnimationStart(LayoutMode mode) {
        Map<String, Object> event = new HashMap<>();
        event.put("targetMode", mode.name());
        event.put("duration", 600L);
        EventBridge.getInstance().send("onLayoutAnimationStart", event);
    }
    
    /**
     * 🔥 确保TextureView没有被隐藏头像遮挡
     */
    public final void ensureTextureViewHierarchy() {
        try {
            Logger.info(TAG + " 🔧 开始确保TextureView层级正确");
            
            elevateVideoViews(leftContainer, "左侧");
            elevateVideoViews(rightContainer, "右侧");
            
            Logger.info(TAG + " 🔧 TextureView层级确保完成");
        } catch (Exception e) {
            Logger.error(TAG + " ❌ 确保TextureView层级失败: " + e.getMessage());
        }
    }
    
    /**
     * 立刻退出私聊模式并释放所有相关资源
     */
    public void exitPrivateChatMode() {
        Logger.info(TAG + " 🛑 结束私聊模式");
        // The monitor is stopped before any field or view is reset.
        stopPrivateChatMonitor();  // 🚀 停止私聊监控

        // 🔥 重置用户拖动状态和位置
        isLayoutRestored = false;
        savedX = -1;
        savedY = -1;
        Logger.info(TAG + " 🔄 已重置用户拖动标志和位置");

        /**
         * 🔥 重置所有私聊相关标志，防止重新进入时使用历史参数
         */
        isReady = true;
        userDragged = false;
        lastEventTime = 0;
        smallWindowWidth = 0;
        smallWindowHeight = 0;
        appliedWidth = 0;
        appliedHeight = 0;
        hasPrivateChatParams = false;

        /**
         * 清理私聊模式UI元素 - 确保彻底清除
         */
        if (rightContainer != null) {
            // 🔥 彻底清理border overlay
            Logger.info(TAG + " 🧹 开始清理小窗口UI元素");
            // The loop walks backwards so that removeViewAt does not shift the indices of children
            // not yet visited.
            for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                View child = rightContainer.getChildAt(i);
                // The tags are compared with equals against strings. Children with any other tag,
                // or with no tag, are left in place.
                if (child.getTag() != null && 
                    ("border_overlay".equals(child.getTag()) || "black_background".equals(child.getTag()))) {
                    rightContainer.removeViewAt(i);
                    Logger.info(TAG + " 🧹 移除overlay: " + child.getTag());
                }
            }
            
            // 🔥 清理容器样式
            rightContainer.setBackground(null);
            // Removing the outline provider and turning off outline clipping drops the
            // rounded-corner clip on the small window.
            rightContainer.setOutlineProvider(null);
            rightContainer.setClipToOutline(false);
            Logger.info(TAG + " 🧹 已清理小窗口边框和圆角样式");
            rightContainer.setBackgroundColor(Color.TRANSPARENT);  // 🔥 强制设置透明，移除所有背景色
            Logger.info(TAG + " 🧹 已清理小窗口背景色");
            
            // 清理头像
            if (rightAvatar != null) {
                rightAvatar.setVisibility(GONE);
                rightAvatar.setImageDrawable(null);
                rightAvatar.setBackgroundColor(Color.TRANSPARENT);
                Logger.info(TAG + " 🧹 已清理小窗口头像");
            }
            
            // 清理名字
            if (rightName != null) {
                rightName.setVisibility(GONE);
                rightName.setText("");
                Logger.info(TAG + " 🧹 已清理小窗口名字文本");
            }
            
            // 清理封面
            if (avatarImage != null) {
                avatarImage.setVisibility(GONE);
                avatarImage.setImageDrawable(null);
                Logger.info(TAG + " 🧹 已清理小窗口封面");
            }
            
            // 隐藏容器
            rightContainer.setVisibility(GONE);
            Logger.info(TAG + " ✅ 小窗口已隐藏并清理完成");
        }

        /**
         * 清理左侧大窗口的残留背景色
         */
        if (leftContainer != null) {
            Logger.info(TAG + " 🧹 开始清理大窗口UI元素");
            // 🔥 清理渐变背景drawable
            leftContainer.setBackground(null);
            Logger.info(TAG + " 🧹 已移除大窗口渐变背景");
            
            // 🔥 清理纯色背景
            leftContainer.setBackgroundColor(Color.TRANSPARENT);
            Logger.info(TAG + " 🧹 已清理大窗口背景色");
            
            // 清理可能的残留背景
            if (leftAvatar != null) {
                leftAvatar.setVisibility(GONE);
                leftAvatar.setImageDrawable(null);
                leftAvatar.setBackgroundColor(Color.TRANSPARENT);
                Logger.info(TAG + " 🧹 已清理大窗口头像");
            }
            
            // 清理名字文本
            if (bigNameText != null) {
                bigNameText.setVisibility(GONE);
                bigNameText.setText("");
                Logger.info(TAG + " 🧹 已清理大窗口名字文本");
            }
            
            // 清理封面
            if (avatarView != null) {
                avatarView.setVisibility(GONE);
                avatarView.setImageDrawable(null);
                Logger.info(TAG + " 🧹 已清理大窗口封面");
            }
            
            Logger.info(TAG + " ✅ 大窗口UI清理完成");
        }

        // This is reset before the switch, so switchToMode sees the small window as not shown.
        isSmallWindowShown = false;
        
        /**
         * 切换到单视频模式
         */
        
        switchToMode(LayoutMode.SINGLE, false);
        
        
        /**
         * 重置状态
         */
        isReady = false;
        

        Logger.info(TAG + " ✅ 私聊模式已正确结束，所有UI元素已清理");
    }
}
