package com.example.flutter_player_kit_v2.layout;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Outline;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import log.Logger;
import chat.PrivateChatManager;
import chat.PrivateChatSession;

public class PlayerLayoutContainer extends FrameLayout {

    // Container elements
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public TextView rightName;

    public double smallWindowWidth = 0.0;

    public ImageView avatarView;
    public ImageView avatarImage;

    public Runnable leftRunnable = null;
    public boolean animating2 = false;

    // Views
    public TextView bigNameText;
    public ImageView leftAvatar;
    public ImageView rightAvatar;

    public String label;

    /**
     * Initialize UI views
     */
    public final void initViews() {
        // 确保PlayerLayoutContainer本身不会裁剪子视图，允许小窗口超出边界显示
        setBackgroundColor(Color.TRANSPARENT);
        // Children must stay unclipped so the small window can be dragged or animated partly past
        // this container's edges without being cut off.
        setClipChildren(false);
        setClipToPadding(false);
        
        Logger.info("PlayerLayoutContainer 🔧 已禁用子视图裁剪，允许小窗口超出边界显示");
        
        // Create left video container
        leftContainer = new FrameLayout(getContext());
        LayoutParams leftParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 
                LayoutParams.MATCH_PARENT
        );
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setBackgroundColor(Color.TRANSPARENT); // 透明背景
        
        // The left container is added first and the right one later, so the small right window
        // draws above the full-size left one.
        addView(leftContainer);

        
        // Create right video container
        rightContainer = new FrameLayout(getContext());
        // The right container starts with zero width. Its width is set later through
        // onRightWidthAnimate.
        LayoutParams rightParams = new LayoutParams(
                0, 
                LayoutParams.MATCH_PARENT
        );
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setBackgroundColor(Color.TRANSPARENT); // 透明背景

        // 初始化右侧容器位置到屏幕外，y=0，x=屏幕宽度
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Parking it at x = screen width keeps it off screen. Without this it would sit at x = 0
        // and could flash in the top-left corner when first shown.
        rightContainer.setX(screenWidth); // 先放到屏幕外，避免播放时显示再动画
        rightContainer.setY(0); // 确保y坐标为0
        Logger.info( "PKV2-I: [PrivateChat] 右侧容器初始化 - 安全位置: 屏幕外X=" + screenWidth + " (避免提前显示时从左上角闪现)");
        
        rightContainer.setVisibility(View.GONE);
        addView(rightContainer);



        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        avatarView.setLayoutParams(params);
        // Avatars and labels are neither clickable nor focusable. Touches then fall through to the
        // containers, which own the click and drag listeners.
        avatarView.setClickable(false);
        avatarView.setFocusable(false);
        leftContainer.addView(avatarView);

        avatarImage = new ImageView(getContext());
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        avatarImage.setClickable(false);
        avatarImage.setFocusable(false);
        rightContainer.addView(avatarImage);

        createAvatarViews();


        bigNameText = new TextView(getContext());
        bigNameText.setTextColor(Color.WHITE);
        bigNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bigNameText.setGravity(Gravity.CENTER);
        bigNameText.setVisibility(GONE);
        bigNameText.setClickable(false);
        bigNameText.setFocusable(false);

        rightName = new TextView(getContext());
        rightName.setTextColor(Color.WHITE);

        rightName.setGravity(Gravity.CENTER);
        rightName.setVisibility(GONE);
        rightName.setClickable(false);
        rightName.setFocusable(false);
        
        // 设置小尺寸名字文字居中（水平和垂直都居中）
        FrameLayout.LayoutParams rightNameParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        rightNameParams.gravity = Gravity.CENTER; // 水平和垂直都居中
        rightName.setLayoutParams(rightNameParams);
        
        rightContainer.addView(rightName);





        // This runs after every layout pass of this container, including the first one.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            adjustSmallWindowPosition(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });



    }

    /**
     * 应用头像定位样式
     */
    public final void applyAvatarLayout() {
        // Failures are only logged, so a bad avatar layout never stops the caller. The small
        // avatar is placed before the large one.
        try {
            // 设置专门的小容器头像定位
            layoutSmallAvatar();

            // 设置专门的大容器头像定位
            layoutLargeAvatar();

            Logger.info( "PlayerLayoutContainer 🎨 头像定位设置完成");

        } catch (Exception e) {
            Logger.error( "PlayerLayoutContainer 设置头像定位异常: " + e.getMessage());
        }
    }



    /**
     * 检查私聊视频可见性
     * @param isLeftContainer true表示检查左侧容器，false表示检查右侧容器
     * @return true表示视频可见（应隐藏头像），false表示视频不可见（应显示头像）
     */
    public final boolean isVideoVisible(boolean isLeftContainer) {
        // Any failure, or a missing manager, returns false, which means the avatar is shown.
        try {
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            if (privateChatManager == null) {
                Logger.warn( "PlayerLayoutContainer ⚠️ PrivateChatManager为空，默认显示头像");
                return false;
            }
            
            // 检查私聊视频是否应该显示
            boolean isVideoVisible = privateChatManager.isVideoVisible();
            PrivateChatSession session = privateChatManager.getCurrentSession();
            
            // 获取摄像头的启用状态，无会话时视为启用
            boolean isCameraDeviceEnabled = session != null ? session.isCameraEnabled() : true;
            
            // 简化逻辑：只检查视频可见性和容器匹配
            if (isLeftContainer) {
                // 检查左侧容器
                if (animating2) {
                    return isCameraDeviceEnabled;
                } else {
                    return isVideoVisible;
                }
            } else {
                // 检查右侧容器
                if (!animating2) {
                    return isCameraDeviceEnabled;
                } else {
                    return isVideoVisible;
                }
            }
            
        } catch (Exception e) {
            Logger.error( "PlayerLayoutContainer ❌ 检查私聊视频可见性失败: " + e.getMessage());
            return false; // 出错时默认显示头像
        }
    }
    
    /**
     * 应用头像样式（圆形裁剪，无内边距）
     */
    public final void applyAvatarStyle(ImageView imageView, boolean isLargeWindow) {
        try {
            // 清除内边距
            int padding = 0;
            imageView.setPadding(padding, padding, padding, padding);

            // 圆形裁剪
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            // The outline only clips the drawing once clip-to-outline is enabled.
            imageView.setClipToOutline(true);

            if (isLargeWindow) {
                Logger.info( "PlayerLayoutContainer 🎨 应用大窗口头像样式：无padding，圆形裁剪");
            } else {
                Logger.info( "PlayerLayoutContainer 🎨 应用小窗口头像样式：无padding，圆形裁剪");
            }

        } catch (Exception e) {
            Logger.error( "PlayerLayoutContainer 设置头像样式异常: " + e.getMessage());
        }
    }


    /**
     * 刷新布局
     */
    public final void refresh() {
        animateToPKMode();
    }




    /**
     * 设置大窗口头像定位（居中）
     */
    public final void layoutLargeAvatar() {
        // With no left avatar this does nothing and logs nothing.
        if (leftAvatar == null) return;
        
        // The large avatar has a fixed size of 120dp, centred in its parent.
        int largeSize = dpToPx(120); // 大窗口头像尺寸

        
        // 创建LayoutParams并设置居中
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(largeSize, largeSize);
        params.gravity = Gravity.CENTER; // 水平垂直居中

        
        // 设置到大窗口头像上
        leftAvatar.setLayoutParams(params);



        
        Logger.info("PlayerLayoutContainer 🎨 大窗口头像设置: 尺寸=" + largeSize + "px, 位置=居中");
    }
    
    /**
     * 设置小窗口头像定位（居中）
     */
    public final void layoutSmallAvatar() {
        if (rightAvatar == null) return;
        
        // 小窗口头像尺寸为小窗口宽度的60%
        int smallSize = (int)((int)smallWindowWidth * 0.6f);
        
        // 创建LayoutParams并设置居中
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(smallSize, smallSize);
        params.gravity = Gravity.CENTER; // 水平垂直居中


        
        // 设置到小窗口头像上
        rightAvatar.setLayoutParams(params);
        
        Logger.info("PlayerLayoutContainer 🎨 小窗口头像设置: 尺寸=" + smallSize + "px, 位置=居中");
    }

    /**
     * Apply left container width
     */
    public final void onLeftWidthAnimate(ValueAnimator animator) {
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        // The animated value must be an Integer, as from ValueAnimator.ofInt. A Float value throws
        // ClassCastException here.
        leftParams.width = (int) animator.getAnimatedValue();
        leftContainer.setLayoutParams(leftParams);
        Logger.debug("PlayerLayoutContainer 🎬 左侧容器动画进度 - 宽度: " + leftParams.width);
    }

    /**
     * Set up click to hide functionality only for big window
     * Small window click handling is integrated into drag handling
     */
    public final void setupClickToHide() {
        // initViews must run first, otherwise no click handling is installed.
        if (leftContainer == null) {
            Logger.error("PlayerLayoutContainer mLeftVideoContainer is null, cannot setup click to hide");
            return;
        }
        
        Logger.info("PlayerLayoutContainer 🎯 设置大窗口点击隐藏UI功能");
        leftContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("PlayerLayoutContainer 🎯 大窗口被点击，触发UI隐藏/显示切换");
                // Every click on the big window goes to relayoutSmallWindow with this container.
                relayoutSmallWindow(PlayerLayoutContainer.this);
            }
        });
    }

    /**
     * Apply left container height
     */
    public final void onLeftHeightAnimate(ValueAnimator animator) {
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.height = (int) animator.getAnimatedValue();
        leftContainer.setLayoutParams(leftParams);
    }

    /**
     * Apply right container width and keep its right edge at endX
     */
    public final void onRightWidthAnimate(int endX, ValueAnimator animator) {
        // Expects an Integer animated value, like the other animate callbacks.
        int width = (int) animator.getAnimatedValue();
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = width;
        rightContainer.setLayoutParams(rightParams);
        // Moving x by the width keeps the right edge fixed at endX while the width changes. For
        // example, endX 1080 and width 300 give x = 780.
        int x = endX - width;
        rightContainer.setX(x);
        Logger.debug("PlayerLayoutContainer 🎬 右侧容器动画进度 - 宽度: " + width + ", X位置: " + x);
    }


    /**
     * Set up click to swap functionality for small window
     * 小窗口点击交换功能集成在拖动处理中
     */
    public final void setupClickToSwap() {
        // This only checks and logs. Swapping on tap is handled by the touch listener installed in
        // setupDragging.
        if (rightContainer == null) {
            Logger.error("PlayerLayoutContainer mRightVideoContainer is null, cannot setup click to swap");
            return;
        }
        
        Logger.info("PlayerLayoutContainer 🔄 小窗口点击交换功能已集成到拖动处理中，无需重复设置TouchListener");
    }




    /**
     * Update left container width
     */
    public final void updateLeftWidth(ValueAnimator animator) {
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.width = (int) animator.getAnimatedValue();
        leftContainer.setLayoutParams(leftParams);
    }

    /**
     * Set up dragging functionality for small window
     */
    public final void setupDragging() {
        if (rightContainer == null) {
            Logger.error("PlayerLayoutContainer mRightVideoContainer is null, cannot setup dragging");
            return;
        }
        
        Logger.info("PlayerLayoutContainer 🎯 设置小窗口拖动功能");
        
        rightContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The returned value decides whether the touch is consumed. Returning true keeps
                // the view's own click handling from firing.
                return dispatchTouch(PlayerLayoutContainer.this,  v, event);
            }
        });
    }
    
    /**
     * Update left container height
     */
    public final void updateLeftHeight(ValueAnimator animator) {
        // Expects an Integer animated value, like onLeftHeightAnimate.
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.height = (int) animator.getAnimatedValue();
        leftContainer.setLayoutParams(leftParams);
    }


}
