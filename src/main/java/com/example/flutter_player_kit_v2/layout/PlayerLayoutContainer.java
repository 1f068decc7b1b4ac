package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import log.Logger;
import java.util.HashMap;
import java.util.Map;
import player.PlayerManager;
import player.EventBridge;

/**
 * FrameLayout that lays out left and right player containers for the SINGLE, PK_DUAL and
 * PRIVATE_CHAT modes. The static field always points at the most recently constructed container.
 */
public class PlayerLayoutContainer extends FrameLayout {

    public enum LayoutMode { SINGLE, PK_DUAL, PRIVATE_CHAT }

    public static PlayerLayoutContainer instance;

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;

    public ImageView leftAvatar;
    public ImageView rightAvatar;
    // 观众头像（圆形）
    public ImageView avatarImage;
    public ImageView overlayImage;
    public TextView leftName;
    public TextView rightName;

    public String leftAvatarUrl;
    public String leftUserName;
    public String rightAvatarUrl;
    public String rightUserName;

    public int layoutWidth;
    public int rawHeight;
    public int layoutFlags;
    public int pendingFlags;

    public AnimatorSet modeAnimator;
    public LayoutMode currentMode = LayoutMode.SINGLE;
    public boolean animating = false;
    public boolean animating2 = false;
    public long lastUpdateTime = 0L;
    public String currentTag = "";

    // PK 模式自定义参数: 高度和位置
    public double customPKTop = 0.0;
    public double customPKHeight = 0.0;
    public boolean hasCustomPKParams = false;

    // 小窗口尺寸与位置
    public double smallWindowWidth = 0.0;
    public double smallWindowHeight = 0.0;
    public double smallWindowTop = 0.0;
    public double customSmallRightMargin = 0.0;

    public boolean fullScreenApplied = false;
    public volatile boolean destroyed = false;
    public long endTime = 0L;
    public double appliedWidth = 0.0;
    public double appliedHeight = 0.0;
    public long lastRelayoutTime = 0L;
    public long lastApplyTime = 0L;
    public boolean isPkLayoutPending = false;
    public Runnable modeSwitchTask = null;
    public long lastEventTime = 0L;

    // 🔒 小窗口显示状态追踪
    public volatile boolean isSmallWindowShown = false;  // 小窗口是否已显示
    public volatile boolean isSmallWindowAllowedToShow = false;  // 是否允许显示小窗口

    // 标记远程画面是否已就绪（用于降级方案）
    public volatile boolean isRemoteVideoCanvasReady = false;

    // 缓存的屏幕宽度（像素），0 表示尚未获取
    public int cachedScreenWidth = 0;

    public volatile boolean canvasReady = false;
    public volatile boolean isVideoReady = false;
    public long lastRoomSwitchTime = 0L;
    public long lastModeSwitchTime = 0L;

    public boolean isDragging = false;
    public float touchDownX = 0.0F;
    public float touchDownY = 0.0F;
    public float viewStartX = 0.0F;
    public float viewStartY = 0.0F;

    // 🔒 待应用的模式
    public LayoutMode pendingMode = null;
    public boolean hasPendingMode = false;

    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public Runnable delayedLayoutTask = null;
    public volatile boolean bigWindowReady = false;

    // 🔒 状态持久化
    public boolean isLayoutRestored = false;      // 标记是否已恢复过布局
    public float savedX = -1.0F;                  // 保存的布局位置坐标
    public float savedY = -1.0F;

    public Runnable hideTask = null;
    public Runnable pendingLayoutTask = null;
    public Runnable leftRunnable = null;
    public Runnable modeSwitchTask2 = null;
    public Runnable fullscreenResetTask = null;
    public Runnable privateChatMonitorTask = null;

    /**
     * 初始化容器
     */
    public PlayerLayoutContainer(Context context) {
        super(context);
        // Each new container overwrites the static reference, so getCurrentInstance returns the
        // latest one even if an older one is still attached.
        instance = this; // 保存引用
        initViews();
    }

    /**
     * 获取小窗口实际容器（CardView或rightContainer）
     * removeView操作应该在CardView上执行，因为rightContainer是CardView的子view
     */
    private View getActualSmallWindowContainer() {
        View container = rightContainer;
        // When rightContainer sits inside a CardView, the CardView is returned, so removal acts on
        // the wrapper rather than leaving an empty card behind.
        if (container != null && container.getParent() instanceof CardView) {
            return (View) rightContainer.getParent();
        }
        return rightContainer;
    }

    /**
     * 获取静态实例
     */
    public static PlayerLayoutContainer getCurrentInstance() {
        return instance;
    }

    /**
     * 获取可靠的屏幕宽度（缓存机制 + 合理性校验）
     * 
     * 原则：
     * 1. 只获取一次，之后返回缓存值（不再查询系统API）
     * 2. 取短边（应在1000-1600之间）
     */
    private int getReliableScreenWidth() {
        // 如果已有缓存值，直接返回
        if (cachedScreenWidth > 0) {
            // After the first call the width is never re-queried, so later rotation or display
            // changes are not reflected. A value of 0 means it has not been measured yet.
            return cachedScreenWidth;
        }
        
        int width, height;
        
        // 优先使用 WindowManager.getDefaultDisplay() + getRealMetrics()
        try {
            android.util.DisplayMetrics realMetrics = new android.util.DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // getRealMetrics reports the full display including system bars. Any exception falls
            // back to resource metrics, which may exclude decor areas.
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
            width = realMetrics.widthPixels;
            height = realMetrics.heightPixels;
        } catch (Exception e) {
            // 降级到 getResources().getDisplayMetrics()
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
        
        // 取较小值作为竖屏宽度
        int result = Math.min(width, height);
        
        // 合理性校验：应该在合理范围内（1000-1600）
        if (result < 1000 || result > 1600) {
            // An out-of-range value is only logged; it is still cached and returned. For example,
            // a 720x1600 display yields 720.
            Logger.warn("PlayerLayoutContainer ⚠️ 屏幕宽度异常: " + result + ", raw: " + width + "x" + height);
        }
        
        // 缓存结果
        cachedScreenWidth = result;
        Logger.info("PlayerLayoutContainer 📐 首次获取并缓存屏幕宽度(realMetrics): " + result + " (raw: " + width + "x" + height + ")");
        
        return result;
    }

    /**
     * 确保所有视频类 View 在容器内位于最上层
     */
    public final void elevateVideoViews(ViewGroup container, String logTag) {
        if (container == null) return;
        
        try {
            // Matching is by simple class-name substring, so subclasses such as a GL-based
            // TextureView also match. A matched view's own children are not searched.
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                String className = child.getClass().getSimpleName();
                
                // 只处理 TextureView/SurfaceView（视频相关）
                boolean isVideoView = className.contains("TextureView") 
                                   || className.contains("SurfaceView")
                                   || className.contains("VideoView")
                                   || className.contains("RenderView");
                
                if (isVideoView) {
                    // Z decides drawing order among siblings, and bringToFront also moves the view
                    // to the last child index.
                    child.setZ(10.0f);
                    child.bringToFront();
                    Logger.info("PlayerLayoutContainer 🔧 " + logTag + "容器TextureView层级设置: " + className + " Z=" + child.getZ());
                } else if (child instanceof ViewGroup) {
                    // 递归检查子 ViewGroup
                    elevateVideoViews((ViewGroup) child, logTag);
                }
            }
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 确保" + logTag + "容器TextureView层级失败: " + e.getMessage());
        }
    }

    /**
     * 通知模式变化
     */
    public final void notifyLayoutModeChanged(LayoutMode mode) {
        Map<String, Object> eventData = new HashMap<>();
        // The mode is sent as its enum name, for example "PK_DUAL". animated is always false here.
        eventData.put("mode", mode.name());
        eventData.put("animated", false);
        EventBridge.getInstance().sendEvent("onLayoutModeChanged", eventData);
    }

    // ==================== PrivateChat 模式降级方案 ====================

    /**
     * 降级方案：显示小窗口（调用showSmallWindow）
     * 先设置 FrameLayout.LayoutParams 让小窗口位于正确位置
     */
    public final void fallbackShowSmallWindow() {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：执行显示小窗逻辑");
            
            if (rightContainer != null) {
                int containerWidth = getWidth();
                // Before the first layout the width is 0. Positioning is then skipped, but the
                // show is still posted.
                if (containerWidth > 0) {
                    // 计算小窗口位置（需要加上 customSmallRightMargin）
                    double smallW = smallWindowWidth;
                    double smallH = smallWindowHeight;
                    double smallT = smallWindowTop;
                    // Right-anchored via a left margin: width 1080, small width 300 and right
                    // margin 20 give leftMargin 760. The double result is truncated.
                    int leftMargin = (int) (containerWidth - smallW - customSmallRightMargin);
                    int topMargin = (int) smallT;
                    
                    // 获取或创建 LayoutParams
                    ViewGroup.LayoutParams existingParams = rightContainer.getLayoutParams();
                    FrameLayout.LayoutParams params;
                    // Existing params are reused so fields not set below keep their values.
                    if (existingParams instanceof FrameLayout.LayoutParams) {
                        params = (FrameLayout.LayoutParams) existingParams;
                    } else {
                        params = new FrameLayout.LayoutParams((int) smallW, (int) smallH);
                    }
                    
                    Logger.info("PKV2-I: [PrivateChat] 降级方案：设置LayoutParams位置 leftMargin=" + leftMargin + ", topMargin=" + topMargin);
                    
                    // 设置 LayoutParams（使用 leftMargin 精确定位，gravity 为左上）
                    params.width = (int) smallW;
                    params.height = (int) smallH;
                    params.leftMargin = leftMargin;
                    params.topMargin = topMargin;
                    // With TOP|START gravity and zero right/bottom margins, only leftMargin and
                    // topMargin decide the position.
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    params.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
                    // Translations are reset because getX includes translationX. The monitor
                    // compares getX against the expected left margin and would otherwise keep
                    // reporting an error.
                    rightContainer.setTranslationX(0);
                    rightContainer.setTranslationY(0);
                    rightContainer.setLayoutParams(params);
                    rightContainer.requestLayout();
                }
            }
            
            // Posting lets the layout requested above be processed before the window is shown.
            rightContainer.post(() -> {
                showSmallWindow();
            });
            
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 降级方案执行异常: " + e.getMessage());
        }
    }
    
    /**
     * 当远程视频Canvas就绪时调用
     * 用于降级方案检查是否需要显示小窗
     */
    public void onRemoteCanvasReady() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 收到远程视频Canvas就绪通知");
        // The flag is recorded even when nothing is shown, so later checks can see the canvas is
        // ready.
        this.isRemoteVideoCanvasReady = true;
        
        // 降级方案：如果小窗还没显示且允许显示，立即显示
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && smallWindowWidth > 0 && smallWindowHeight > 0) {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 远程视频Canvas已就绪，触发降级方案显示小窗");
            post(() -> {
                this.showSmallWindowFallback();
            });
        }
    }
    
    /**
     * 查找TextureView
     */
    public final TextureView findTextureView(ViewGroup container) {
        if (container == null) {
            return null;
        }
        
        try {
            // Depth-first search in child order. The first TextureView found wins, and null is
            // returned when there is none or on an exception.
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof TextureView) {
                    return (TextureView) child;
                }
                if (child instanceof ViewGroup) {
                    TextureView tv = findTextureView((ViewGroup) child);
                    if (tv != null) {
                        return tv;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 查找TextureView时异常: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * 🔒 监控小窗口：检测位置错误、可见性问题和模式异常
     * 🔧 仅监测大小和位置（不检查 Alpha）
     */
    public final void monitorPrivateChatWindow() {
        // No correction happens until the canvas is ready, showing is allowed and a positive size
        // is set.
        if (rightContainer == null) return;
        
        if (!canvasReady || !isSmallWindowAllowedToShow) return;
        if (smallWindowWidth <= 0 || smallWindowHeight <= 0) return;
        
        // 1️⃣ 检查尺寸和位置
        int containerWidth = getWidth();
        // Position checks need a laid-out container. With width 0 only the visibility and mode
        // checks run.
        if (containerWidth > 0) {
            double expectedWidth = smallWindowWidth;
            double expectedHeight = smallWindowHeight;
            double expectedTop = smallWindowTop;
            int expectedLeftMargin = (int) (containerWidth - expectedWidth - customSmallRightMargin);
            int expectedTopMargin = (int) expectedTop;
            
            ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
                
                // 检查实际位置
                float actualX = rightContainer.getX();
                float actualY = rightContainer.getY();
                
                // A tolerance of 1 px absorbs rounding between the float position and the int
                // margins.
                boolean posChanged = Math.abs(actualX - expectedLeftMargin) > 1 || Math.abs(actualY - expectedTopMargin) > 1;
                
                if (posChanged) {
                    Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到位置错误，修正中...");
                    Logger.warn("PKV2-W: [PrivateChatMonitor] 当前位置: (" + actualX + "," + actualY + "), 期望位置: (" + expectedLeftMargin + "," + expectedTopMargin + ")");
                    
                    // 重新设置位置
                    frameParams.width = (int) expectedWidth;
                    frameParams.height = (int) expectedHeight;
                    frameParams.leftMargin = expectedLeftMargin;
                    frameParams.topMargin = expectedTopMargin;
                    frameParams.rightMargin = 0;
                    frameParams.bottomMargin = 0;
                    frameParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
                    rightContainer.setTranslationX(0);
                    rightContainer.setTranslationY(0);
                    rightContainer.setLayoutParams(frameParams);
                    rightContainer.requestLayout();
                    Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 位置已修正");
                }
            }
        }
        
        // 2️⃣ 检查可见性
        if (rightContainer.getVisibility() != VISIBLE && isSmallWindowAllowedToShow) {
            Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到小窗被隐藏，恢复显示中...");
            // Alpha is forced to 1 as well, since a view faded to 0 while VISIBLE would stay
            // unseen.
            rightContainer.setVisibility(VISIBLE);
            rightContainer.setAlpha(1.0f);
            rightContainer.bringToFront();
            Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 可见性已恢复");
        }
        
        // 3️⃣ 检查模式是否被改变
        if (currentMode != LayoutMode.PRIVATE_CHAT) {
            PlayerManager manager = PlayerManager.getInstance();
            // Without a PlayerManager the play mode is taken as 0, which never triggers the
            // restore below.
            int currentPlayMode = (manager != null) ? manager.getPlayMode() : 0;

            // 只在播放模式仍然是私聊时才恢复（避免在退出私聊后误恢复）
            if (currentPlayMode == 7 || currentPlayMode == 8) {
                Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到模式被改变（当前: " + currentMode + "），playMode=" + currentPlayMode + "，恢复为私聊模式");
                Logger.warn("PKV2-W: [PrivateChatMonitor] 🔍 mCurrentMode变化追踪: " + currentMode + " → PRIVATE_CHAT (原因: playMode=" + currentPlayMode + " 确认是私聊)");
                // Only the field is changed. No relayout is done and notifyLayoutModeChanged is
                // not called.
                currentMode = LayoutMode.PRIVATE_CHAT;
                Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 模式已恢复");
            }
        }
    }
}
