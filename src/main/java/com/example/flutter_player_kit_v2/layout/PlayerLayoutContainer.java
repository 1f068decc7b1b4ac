/*
 * Lays out two child FrameLayouts inside this view for three modes. In SINGLE, leftContainer fills
 * the view and rightContainer is hidden. In PK_DUAL, the two sit side by side at about half the
 * width each. In PRIVATE_CHAT, leftContainer stays full size and rightContainer becomes a
 * draggable small window with a rounded white border. Callers store sizes through
 * setPKLayoutParams (dp) and setPrivateChatLayoutParams (px), then switchToMode animates or
 * applies the mode at once. A mode that cannot run yet (zero height, or no chat params) is parked
 * in pendingMode and replayed later. Posted tasks, the onMeasure and onLayout overrides and a 500
 * ms monitor re-check and reset sizes, positions, alpha and child order when they drift. When a
 * camera is off, avatars and names stand in for video, coloured from the name's hash when there is
 * no image file.
 */
package com.example.flutter_player_kit_v2.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import logging.Logger;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import core.CameraDevice;
import core.EventBridge;
import core.PlayerManager;
import core.PrivateChatManager;
import video.PlayerSlot;
import video.VideoViewManager;
import scene.ViewScene;

/**
 * FrameLayout that lays out left and right player containers for the SINGLE, PK_DUAL and
 * PRIVATE_CHAT modes. The static field always points at the most recently constructed container.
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

    /**
     * Only currentMode and pendingMode hold these values. PlayerManager's integer playMode is a
     * separate state read alongside it; several methods treat playMode 7 or 8 as private chat and
     * leave a LayoutMode mismatch to be corrected from that.
     */
    public enum LayoutMode {
        SINGLE,       // 单屏：主屏全屏
        PK_DUAL,      // 双人PK：主屏和副屏并排分割
        PRIVATE_CHAT  // 私聊模式：副屏小窗口
    }

    /**
     * Set by every constructor call and not cleared in onDetachedFromWindow. Once a second
     * container is built, getCurrentInstance returns the newer one even while the older is still
     * attached.
     */
    public static PlayerLayoutContainer instance;

    /**
     * Both containers are created in initViews and added to this view in that order.
     * rightContainer therefore draws above leftContainer unless bringToFront is called on one of
     * them or their Z values differ.
     */
    public FrameLayout leftContainer;   // 左侧容器（主屏/大窗口）
    public FrameLayout rightContainer;  // 右侧容器（副屏/私聊小窗）

    /**
     * The circular avatars are built by createAvatarViews, which makes new views on every call and
     * adds them to the containers. Several methods call it again to recover when one of these
     * fields is null.
     */
    public ImageView leftAvatar;
    public ImageView rightAvatar;
    /**
     * avatarView and avatarImage are full-size cover images added in initViews. Most code here
     * only hides them, whenever a circular avatar or video is to be shown instead.
     */
    public ImageView avatarView;    // 大窗口封面
    // 观众头像（圆形）
    public ImageView avatarImage;
    public ImageView overlayImage;
    public ImageView privateChatAvatarView;  // 私聊大窗口头像
    public TextView bigNameText;       // 大窗口名字文本
    public TextView rightName;         // 小窗口名字

    /**
     * These hold the last values passed to setAvatarInfo, empty strings included. showBigWindow,
     * refreshSmallWindow and setVideoVisible read them later to reload an image or recompute the
     * fallback colour.
     */
    public String leftAvatarUrl;
    public String leftUserName;
    public String rightAvatarUrl;
    public String rightUserName;
    /**
     * Stored by setAvatarInfo and passed to initAvatarView, where they are only logged. The avatar
     * view size is computed separately: 120 dp on the left and 60 % of smallWindowWidth on the
     * right.
     */
    public int leftAvatarWidth, leftAvatarHeight;    // 左侧头像的宽高
    public int rightAvatarWidth, rightAvatarHeight;  // 右侧头像的宽高

    public String label;
    public String currentLabel;
    public String pkMode;
    public String statusText;
    public int statusCode;
    public boolean statusFlag = false;
    public String stateText;
    public int stateCode;
    public int count;
    public int index;
    public int sessionId = 0;
    public int remoteFullWidth;
    public int layoutWidth;
    public int rawHeight;
    public int layoutFlags;
    public int pendingFlags;

    /**
     * Holds the AnimatorSet most recently started by animateToPKMode or animateToSingleMode.
     * cancelAnimator cancels it only while it is still running; switchToMode, resetLayout and
     * onDetachedFromWindow go through that.
     */
    public AnimatorSet animator;    // 当前执行中的动画
    /**
     * Written from many places: the switch paths, the PK updaters, the chat monitor,
     * applyPrivateChatLayout and the animator listeners. It can therefore change outside
     * switchToMode. Several methods assign it before doing their layout work, so checks posted in
     * between already see the new mode.
     */
    public LayoutMode currentMode = LayoutMode.SINGLE;
    /**
     * True from switchLayoutMode until an animator's end or cancel listener clears it. While it is
     * set, setPKLayoutParams and setPrivateChatLayoutParams store their values without applying
     * them.
     */
    public boolean animating = false;
    // 视频位置在右侧：为 true 时大窗显示本地、小窗显示远程
    public boolean videoPositionRight = false;
    /**
     * lastUpdateTime and currentTag remember the previous setVideoVisible call. A second call
     * within 100 ms is logged with both argument pairs, and the call still goes ahead.
     */
    public long lastUpdateTime = 0L;
    public String currentTag = "";

    // PK 模式自定义参数: 高度和位置（dp）
    public double customPKTop = 0.0;
    /**
     * Used only when hasCustomPKParams is true and this height is above 0. A zero height falls
     * through to the PlayerManager cache in validatePkLayout.
     */
    public double customPKHeight = 0.0;
    /**
     * Set by setPKLayoutParams whenever the height is above 0, or by validatePkLayout when it
     * copies cached values from PlayerManager. onMeasure and onLayout enforce PK sizes only while
     * it is true.
     */
    public boolean hasCustomPKParams = false;  // 是否收到了 PK 参数

    // 小窗口尺寸与位置（px）
    public double smallWindowWidth = 0.0;
    /**
     * The small-window size and offsets are pixels from setPrivateChatLayoutParams, with negative
     * inputs stored as 0. The window's left edge is derived as containerWidth - smallWindowWidth -
     * customSmallRightMargin, for example 1080 - 300 - 30 = 750.
     */
    public double smallWindowHeight = 0.0;
    public double smallWindowTop = 0.0;
    public double customSmallRightMargin = 0.0;
    public double privateChatSmallX = 0.0;
    public boolean hasPrivateChatParams = false; // 是否收到Flutter传入的私聊参数
    public double widthRatio = 0.0;
    public double heightRatio = 0.0;

    /**
     * updateLayoutForFullScreen skips its work while fullScreenApplied is true and endTime is less
     * than 800 ms old. Both fields are read there.
     */
    public boolean fullScreenApplied = false;
    // 布局是否正在应用中
    public volatile boolean isApplyingLayout = false;
    public long endTime = 0L;
    /**
     * appliedWidth and appliedHeight remember the small-window size last laid out by
     * applyPrivateChatLayout. A difference from smallWindowWidth/Height counts as a parameter
     * change there. A change bypasses the 50 ms repeat guard and forces the window to be hidden
     * and shown again.
     */
    public double appliedWidth = 0.0;   // 应用的宽度参数
    public double appliedHeight = 0.0;  // 应用的高度参数
    /** 上次重新布局时间 */
    public long lastRelayoutTime = 0L;
    /**
     * Timestamp for the 50 ms duplicate-call guard in applyPrivateChatLayout.
     */
    public long lastApplyTime = 0L;
    public boolean isPkLayoutPending = false;
    /**
     * Holds the repairSingleModeLayout runnable posted by the SINGLE branch of
     * applyModeImmediately. cancelSingleAndFullscreenTasks removes it when a PK layout starts, so
     * a late SINGLE repair cannot pull the left container back to full size.
     */
    public Runnable modeSwitchTask = null;

    /**
     * 私聊小窗锁定（防止私聊模式被意外重置）. switchToMode keeps PRIVATE_CHAT for 5000 ms from
     * lastEventTime while this is set, unless isAllowedToResetPrivateChat is true.
     */
    public volatile boolean isPrivateChatActive = false;
    /**
     * Only exitPrivateChatMode sets this, and only around its own switchToMode(SINGLE) call, so
     * that call passes the 5 s chat guard.
     */
    public volatile boolean isAllowedToResetPrivateChat = false;
    public volatile boolean isProcessingPrivateChatParams = false;         // 是否正在处理私聊参数
    /**
     * Set when valid chat params arrive; the 5 s guard in switchToMode measures from it. 0 means
     * unset, and applyPrivateChatLayout fills it only in that case.
     */
    public long lastEventTime = 0L;

    // 🔒 小窗口显示状态追踪
    public volatile boolean isSmallWindowShown = false;  // 小窗口是否已显示
    /**
     * isSmallWindowShown, above, becomes true only at the end of showPrivateChat.
     * isSmallWindowAllowedToShow is set only by setPrivateChatLayoutParams with a positive size
     * and cleared by resetSmallWindowState. The show paths check it first, so the window cannot
     * appear before real params arrive.
     */
    public volatile boolean isSmallWindowAllowedToShow = false;  // 是否允许显示小窗口
    // Set while the size listener's last retry re-enters showSmallWindowWithBorder, so the size
    // check lets that call show the window.
    public boolean isSmallWindowSizeWaitOver = false;

    // 标记远程画面是否已就绪（用于降级方案）
    public volatile boolean isRemoteVideoCanvasReady = false;
    /**
     * isRemoteVideoCanvasReady, above, is set by onRemoteCanvasReady and cleared by
     * resetSmallWindowState. monitorPrivateChatWindow and its repeating loop run only while it is
     * true.
     */
    public volatile boolean remoteSurfaceReady = false;
    public volatile boolean hasRemoteVideo = false;
    public volatile boolean isLayoutReady = false;
    public volatile boolean layoutPending = false;

    // 缓存的屏幕宽度（像素），0 表示尚未获取
    public int cachedScreenWidth = 0;

    public volatile boolean isVideoReady = false;
    /**
     * Stamped by switchToMode each time it goes on to a real mode change. A SINGLE request that
     * finds the mode already SINGLE within 800 ms of it skips the full-screen repair.
     */
    public long lastRoomSwitchTime = 0L;
    public long lastModeSwitchTime = 0L;
    public long lastVisibilityChangeMs = 0L;
    public long lastTimestamp = 0L;

    /**
     * Touch state for onSmallWindowTouch. It records raw screen coordinates at ACTION_DOWN and the
     * view's x/y at that moment, so each move sets position = start + (raw - rawDown).
     */
    public boolean isDragging = false;
    public float touchDownX = 0.0F;
    public float touchDownY = 0.0F;
    public float viewStartX = 0.0F;
    public float viewStartY = 0.0F;
    public float dx = 0.0F;
    public float dy = 0.0F;
    public float lastX = 0.0F;
    public float lastY = 0.0F;
    public float alpha = 0.0f;
    public float currentAlpha = 0.0F;
    public float endAlpha = 0.0F;
    public float savedOffsetX = 0.0F;
    public float savedOffsetY = 0.0F;
    public float savedScale = -1.0F;

    /**
     * pendingMode and pendingAnimate hold a switch that could not run yet: PRIVATE_CHAT before
     * params exist, or any mode while the height is 0. setPrivateChatLayoutParams replays
     * PRIVATE_CHAT, and applyPendingMode (called from onSizeChanged) replays any mode. Both clear
     * the fields before calling switchToMode, so a re-park inside it can set them again.
     */
    public LayoutMode pendingMode = null;
    public boolean hasPendingMode = false;
    public boolean pendingAnimate = false;     // 待应用的 animate 标志

    /**
     * Main-looper Handler used by the chat monitor. Tasks posted on it are removed through
     * mainHandler.removeCallbacks, not through this view's removeCallbacks.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public Runnable delayedLayoutTask = null;
    public volatile boolean bigWindowReady = false;

    // 🔒 状态持久化：用户拖动小窗后的位置，避免被后续布局重置覆盖
    public boolean hasUserDragPosition = false;   // 用户是否拖动过小窗（savedX/savedY 为拖动后的位置）
    /**
     * hasUserDragPosition, above, is set at the end of a drag. From then on savedX/savedY win over
     * computed margins in applyPrivateChatLayout and onLayout. -1 means no saved position, and
     * exitPrivateChatMode restores both to it.
     */
    public float savedX = -1.0F;                  // 保存的布局位置坐标
    public float savedY = -1.0F;

    /**
     * Keeping posted runnables in fields lets later code cancel them. clearPendingTasks removes
     * five of them: pkLayoutCheckTask, retryLayoutTask, pendingLayoutTask, leftRunnable and
     * pendingTask.
     */
    public Runnable retryLayoutTask = null;
    public Runnable pendingLayoutTask = null;
    public Runnable leftRunnable = null;
    public Runnable modeSwitchTask2 = null;
    public Runnable fullscreenResetTask = null;
    public Runnable privateChatMonitorTask = null;
    public volatile boolean isPrivateChatMonitorRunning = false; // 监听是否正在运行（防止重复启动）
    public Runnable pkLayoutCheckTask = null;            // PK 布局延迟验证任务
    public Runnable pendingTask = null;
    public Runnable debounceRunnable = null;           // 防抖延迟任务
    public Runnable privateChatTimeoutTask = null;
    public Runnable visibilityTask = null;

    /**
     * 初始化容器
     */
    public PlayerLayoutContainer(Context context) {
        super(context);
        instance = this; // 保存引用
        // initViews creates leftContainer and rightContainer, which most methods dereference
        // without a null check. Running it in the constructor means they exist before any other
        // call.
        initViews();
    }

    /**
     * 获取小窗口实际容器（CardView或rightContainer）
     * removeView操作应该在CardView上执行，因为rightContainer是CardView的子view
     */
    private View getActualSmallWindowContainer() {
        // When rightContainer has been wrapped in a CardView parent, the drag bounds in clampX and
        // clampY use the wrapper's size; otherwise rightContainer itself is measured.
        View container = rightContainer;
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

    // 供 FullscreenReset、LayoutCheck 使用的访问方法
    static FrameLayout getMainContainer(PlayerLayoutContainer c) { return c.leftContainer; }

    static LayoutMode getLayoutMode(PlayerLayoutContainer c) { return c.currentMode; }

    /**
     * setFullscreenResetTask replaces the reference that cancelSingleAndFullscreenTasks later uses
     * to remove a posted full-screen reset.
     */
    static void setFullscreenResetTask(PlayerLayoutContainer c, Runnable task) { c.fullscreenResetTask = task; }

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
            // The first call fixes the value for the life of the object, so a later rotation or
            // display change is not picked up. onLayout and onMeasure in PK mode call this on
            // every pass and get the cached number rather than a new display query.
            return cachedScreenWidth;
        }
        
        int width, height;
        
        // 优先使用 WindowManager.getDefaultDisplay() + getRealMetrics()
        try {
            // getRealMetrics reports the full physical display, system bars included. The catch
            // falls back to getResources().getDisplayMetrics(), which can exclude them, when the
            // window service call throws.
            android.util.DisplayMetrics realMetrics = new android.util.DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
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
            // The range check only logs. A 1080x2400 display gives min = 1080 and passes silently.
            // A 720x1600 one gives 720, is warned about, and is still cached and returned.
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
        // A null container is ignored. Recursion goes only into ViewGroups that do not themselves
        // match a video class name.
        if (container == null) return;
        
        try {
            // Matching is by simple class-name substring, so subclasses such as a GL-based
            // TextureView also match. A matched view's own children are not searched.
            // bringToFront moves a child to the end, so the children are listed before any move.
            View[] children = new View[container.getChildCount()];
            for (int i = 0; i < children.length; i++) children[i] = container.getChildAt(i);
            for (View child : children) {
                String className = child.getClass().getSimpleName();
                
                // 只处理 TextureView/SurfaceView（视频相关）
                boolean isVideoView = className.contains("TextureView") 
                                   || className.contains("SurfaceView")
                                   || className.contains("VideoView")
                                   || className.contains("RenderView");
                
                if (isVideoView) {
                    // Z = 10 draws the video view above siblings at the default Z of 0, such as
                    // the avatars and name text. bringToFront also moves it last among its
                    // parent's children.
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
        // Always reports animated=false. The callers are the non-animated paths: the SINGLE repair
        // in switchToMode, applyModeImmediately and applyPrivateChatLayout. The animated paths
        // report through reportLayoutAnimationStart and reportLayoutAnimationEnd instead.
        Map<String, Object> eventData = new HashMap<>();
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
        // Places the small window through its layout margins at the computed top-left position,
        // then posts showSmallWindow so the show runs after that change.
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：执行显示小窗逻辑");
            
            if (rightContainer != null) {
                // With a width of 0 the margin step is skipped, but showSmallWindow is still
                // posted below.
                int containerWidth = getWidth();
                if (containerWidth > 0) {
                    // 计算小窗口位置（需要加上 customSmallRightMargin）
                    double smallW = smallWindowWidth;
                    double smallH = smallWindowHeight;
                    double smallT = smallWindowTop;
                    // For a 1080 px container, a 300 px window and a 30 px right margin,
                    // leftMargin = 1080 - 300 - 30 = 750. The top margin is smallWindowTop
                    // truncated to int.
                    int leftMargin = (int) (containerWidth - smallW - customSmallRightMargin);
                    int topMargin = (int) smallT;
                    
                    // 获取或创建 LayoutParams
                    ViewGroup.LayoutParams existingParams = rightContainer.getLayoutParams();
                    FrameLayout.LayoutParams params;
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
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    params.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
                    // Translation is zeroed because getX() is left + translationX. A translation
                    // left by setX, a drag or an animation would otherwise shift the window away
                    // from the margin position.
                    rightContainer.setTranslationX(0);
                    rightContainer.setTranslationY(0);
                    rightContainer.setLayoutParams(params);
                    rightContainer.requestLayout();
                }
            }
            
            // Posting defers showSmallWindow to a later main-loop turn, so the layout requested
            // above can run before its size check in showSmallWindowWithBorder.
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
        // Setting this flag also lets the chat monitor loop keep running, since that loop exits as
        // soon as it sees the flag false.
        this.isRemoteVideoCanvasReady = true;
        
        // 降级方案：如果小窗还没显示且允许显示，立即显示
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && smallWindowWidth > 0 && smallWindowHeight > 0) {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 远程视频Canvas已就绪，触发降级方案显示小窗");
            // The show is posted rather than run here. fallbackShowSmallWindowIfReady re-checks
            // the same four conditions, so a show that happened in between is not repeated.
            post(() -> {
                this.fallbackShowSmallWindowIfReady();
            });
        }
    }
    
    /**
     * 查找TextureView
     */
    public final TextureView findTextureView(ViewGroup container) {
        // Depth-first search in child order: each child is tested before its subtree, and the
        // first TextureView found at any depth wins. Unlike elevateVideoViews this matches by
        // type, so subclasses count but views that are only named like one do not.
        if (container == null) {
            return null;
        }
        
        try {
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
        // Each pass checks position, then visibility, then mode. It returns early when the window
        // may not be shown yet or has no stored size.
        if (rightContainer == null) return;
        
        if (!isRemoteVideoCanvasReady || !isSmallWindowAllowedToShow) return;
        if (smallWindowWidth <= 0 || smallWindowHeight <= 0) return;
        
        // 1️⃣ 检查尺寸和位置
        int containerWidth = getWidth();
        if (containerWidth > 0) {
            double expectedWidth = smallWindowWidth;
            double expectedHeight = smallWindowHeight;
            double expectedTop = smallWindowTop;
            // The expected position mirrors applyPrivateChatLayout: right-aligned by
            // customSmallRightMargin, with the top at smallWindowTop.
            int expectedLeftMargin = (int) (containerWidth - expectedWidth - customSmallRightMargin);
            int expectedTopMargin = (int) expectedTop;
            
            ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
                
                // 检查实际位置
                float actualX = rightContainer.getX();
                float actualY = rightContainer.getY();
                
                // Compares getX/getY, which include translation, with the margins; more than 1 px
                // off on either axis resets the window to the margins. A drag moves the window by
                // translation, so while the monitor runs, a dragged window is put back at the
                // margin position.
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
            rightContainer.setVisibility(VISIBLE);
            rightContainer.setAlpha(1.0f);
            rightContainer.bringToFront();
            Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 可见性已恢复");
        }
        
        // 3️⃣ 检查模式是否被改变
        if (currentMode != LayoutMode.PRIVATE_CHAT) {
            // The mode is restored only while PlayerManager still reports playMode 7 or 8. Only
            // the field changes here; no layout is applied.
            PlayerManager manager = PlayerManager.getInstance();
            int currentPlayMode = (manager != null) ? manager.getPlayMode() : 0;

            // 只在播放模式仍然是私聊时才恢复（避免在退出私聊后误恢复）
            if (currentPlayMode == 7 || currentPlayMode == 8) {
                Logger.warn("PKV2-W: [PrivateChatMonitor] ⚠️ 检测到模式被改变（当前: " + currentMode + "），playMode=" + currentPlayMode + "，恢复为私聊模式");
                Logger.warn("PKV2-W: [PrivateChatMonitor] 🔍 mCurrentMode变化追踪: " + currentMode + " → PRIVATE_CHAT (原因: playMode=" + currentPlayMode + " 确认是私聊)");
                currentMode = LayoutMode.PRIVATE_CHAT;
                Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 模式已恢复");
            }
        }
    }

    /**
      * PK模式下调整布局，主屏和副屏左右并排显示。
      *
      * <p>仅在有有效 PK 参数时执行：未设置或高度 < 200dp 时拒绝应用。
      * 应用后 100ms 验证容器实际尺寸，若宽度不匹配则强制修复。
      */
    public void updateLayoutForPKMode() {
        // Refuses to lay out when hasCustomPKParams is false or the height is 0 or less, and
        // separately when the height is under 200 dp. For example, setPKLayoutParams(100, 150) is
        // stored but never laid out here.
        if (!hasCustomPKParams || customPKHeight <= 0) {
            Logger.warn(TAG + " ⚠️ PK参数无效或未设置，拒绝应用布局");
            Logger.warn(TAG + " ⚠️   hasCustomPKParams: " + hasCustomPKParams);
            Logger.warn(TAG + " ⚠️   customPKHeight: " + customPKHeight);
            Logger.warn(TAG + " 💡 等待Flutter层调用setPKLayoutParams");
            return;
        }

        if (customPKHeight < 200) {
            Logger.error(TAG + " 🚨 PK高度异常小: " + customPKHeight + "dp");
            Logger.error(TAG + " 🚨 这可能是错误的参数，拒绝应用");
            return;
        }

        Logger.info(TAG + " ✅ PK参数验证通过 - top: " + customPKTop + "dp, height: " + customPKHeight + "dp");
        Logger.info(TAG + " 🔥 强制应用PK布局");
        // Width comes from the cached short screen edge, not getWidth(): a cached 1080 px gives
        // 540 px per side. hasCustomPKParams was checked above, so height and top come from the dp
        // params; 400 dp at density 3 gives 1200 px.
        final int halfWidth = getReliableScreenWidth() / 2;
        final int finalHeight = hasCustomPKParams ? dpToPx(customPKHeight) : getHeight();
        final int topY = hasCustomPKParams ? dpToPx(customPKTop) : 0;

        Logger.info(TAG + " 🔥 应用参数 - width: " + halfWidth + "px, height: " + finalHeight + "px, top: " + topY + "px");

        // 设置左侧容器（主屏）
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        // Only width and height change in the params. Position goes through setX/setY, which act
        // as translation on top of the params' margins and gravity.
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
        rightContainer.setX(halfWidth);
        rightContainer.setY(topY);
        rightContainer.setVisibility(VISIBLE);
        rightContainer.setAlpha(1.0f);

        Logger.info(TAG + " 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PK_DUAL (来源: updateLayoutForPKMode)");
        currentMode = LayoutMode.PK_DUAL;
        // Removes any queued SINGLE repair or full-screen reset, so neither can stretch the left
        // container or hide the right one after this layout.
        cancelSingleAndFullscreenTasks();

        leftContainer.requestLayout();
        rightContainer.requestLayout();
        requestLayout();

        Logger.info(TAG + " 🔥 PK布局强制应用完成 - 左容器: " + halfWidth + "x" + finalHeight + " at (0," + topY + "), " +
                        "右容器: " + halfWidth + "x" + finalHeight + " at (" + halfWidth + "," + topY + "), " +
                        "右容器可见性: " + "VISIBLE");

        // Re-posting replaces any earlier check, so several quick calls leave a single
        // verification 100 ms after the last one.
        if (pkLayoutCheckTask != null) removeCallbacks(pkLayoutCheckTask);
        pkLayoutCheckTask = new Runnable() {
            @Override
            public void run() {
                // The field is cleared first, so a check that has started is no longer removed by
                // updateLayoutForFullScreen or clearPendingTasks.
                pkLayoutCheckTask = null;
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

                // Height mismatches are only logged. The params are rewritten below only when a
                // width is off.
                if (mainW != halfWidth || mainH != finalHeight) {
                    Logger.warn(TAG + " ⚠️ 左容器尺寸不正确！期望 " + halfWidth + "x" + finalHeight + ", 实际 " + mainW + "x" + mainH);
                }
                if (assistW != halfWidth || assistH != finalHeight) {
                    Logger.warn(TAG + " ⚠️ 右容器尺寸不正确！期望 " + halfWidth + "x" + finalHeight + ", 实际 " + assistW + "x" + assistH);
                }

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
                    // forceLayout marks the containers as needing layout without scheduling a
                    // traversal. The setLayoutParams calls above are what request the next layout.
                    leftContainer.forceLayout();
                    rightContainer.forceLayout();
                    Logger.info(TAG + " ✅ 容器尺寸强制修复完成");
                } else {
                    Logger.info(TAG + " ✅ PK布局验证通过");
                }
            }
        };
        postDelayed(pkLayoutCheckTask, 100);
    }

    /**
      * 重置布局到单屏模式。
      *
      * <p>主屏恢复全屏，副屏隐藏（不清空其子视图），头像视图隐藏，
      * 并重置小窗显示标志。PK 参数（customPKTop, customPKHeight）保持不变。
      */
    public void resetLayout() {
        Logger.info(TAG + " 🔄 重置布局状态");

        // AnimatorSet.cancel calls onAnimationCancel and then onAnimationEnd synchronously, and
        // the PK end listener writes PK_DUAL. Cancelling before the assignment below leaves SINGLE
        // as the final value.
        cancelAnimator();
        currentMode = LayoutMode.SINGLE;
        animating = false;
        pendingMode = null;
        pendingAnimate = false;

        Logger.info(TAG + " 保持PK参数不变 - customPKTop: " + customPKTop + ", customPKHeight: " + customPKHeight);

        // 恢复主屏为全屏
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        // MATCH_PARENT with x and y at 0 makes leftContainer fill this view again. Margins and
        // gravity are left as they were.
        leftParams.width = LayoutParams.MATCH_PARENT;
        leftParams.height = LayoutParams.MATCH_PARENT;
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setX(0);
        leftContainer.setY(0);
        leftContainer.setAlpha(1.0f);  // ✅ 重置主屏alpha

        // 副屏隐藏
        rightContainer.setVisibility(GONE);
        rightContainer.setAlpha(0.0f);  // ✅ 重置副屏alpha

        // Only isSmallWindowShown is reset. isSmallWindowAllowedToShow and the stored window sizes
        // survive, unlike in resetSmallWindowState.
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
            // Only the exact string "left" selects leftAvatar, avatarView and leftContainer; null
            // or any other value selects the right-side views.
            ImageView fallbackAvatar = "left".equals(position) ? avatarView : avatarImage;
            FrameLayout targetContainer = "left".equals(position) ? leftContainer : rightContainer;

            if (targetAvatar == null || targetContainer == null) {
                Logger.error(TAG + " 🔥 头像视图或容器为null，无法初始化");
                return;
            }

            // The avatar is left GONE here. Later passes decide when it appears: setVideoVisible,
            // showBigWindow, refreshSmallWindow or a finished Glide load. The container itself is
            // made visible at once.
            targetAvatar.setVisibility(GONE);
            targetAvatar.setAlpha(1.0f);
            targetAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            targetContainer.setVisibility(VISIBLE);
            targetContainer.setAlpha(1.0f);

            // Re-parents the avatar if something moved it, for example assignSlots emptying a
            // container with removeAllViews.
            if (targetAvatar.getParent() != targetContainer) {
                if (targetAvatar.getParent() != null) {
                    ((ViewGroup) targetAvatar.getParent()).removeView(targetAvatar);
                }
                targetContainer.addView(targetAvatar);
                Logger.info(TAG + " 🔥 重新添加圆形头像到容器");
            }

            // ✅ 设置内容尺寸：主屏120dp，副屏为小窗宽度的60%
            boolean isLeftContainer = "left".equals(position);
            // The left avatar is a fixed 120 dp, 360 px at density 3. The right one is 60 % of
            // smallWindowWidth, so a 300 px window gives 180 px, and it is 0 before chat params
            // arrive.
            int visualSize = isLeftContainer
                            ? dpToPx(120)
                            : (int) (smallWindowWidth * 0.6f);

            LayoutParams avatarParams = new LayoutParams(visualSize, visualSize);
            avatarParams.gravity = Gravity.CENTER;
            targetAvatar.setLayoutParams(avatarParams);

            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                loadAvatar(targetAvatar, avatarUrl, name, isLeftContainer);
            } else {
                String safeName = (name != null && !name.isEmpty()) ? name : "用户";
                // The fallback colour keeps the low 24 bits of the name's hashCode and forces the
                // alpha to opaque; for "a" (hash 97) that is 0xFF000061. Zero low bits would give
                // black, which is replaced by grey 0xFF666666.
                int bgColor = 0xFF000000 | (safeName.hashCode() & 0x00FFFFFF);
                if (bgColor == 0xFF000000) bgColor = 0xFF666666;

                targetAvatar.setBackgroundColor(bgColor);
                Logger.info(TAG + " 🔥 设置默认颜色: " + Integer.toHexString(bgColor) + " (名称: " + safeName + ")");
            }

            if (fallbackAvatar != null) {
                fallbackAvatar.setVisibility(GONE);
            }

            try {
                if (fallbackAvatar.getDrawable() == null) {
                    // The cover view gets a hash colour only when it has no drawable. Unlike the
                    // colour above, a null name here gives grey directly and there is no
                    // black-to-grey swap.
                    int hashColor = name != null ? (name.hashCode() & 0x00FFFFFF) : 0x666666;
                    int bgColor = 0xFF000000 | hashColor;
                    fallbackAvatar.setBackgroundColor(bgColor);
                    Logger.info(TAG + " 🔥 设置默认颜色: " + Integer.toHexString(bgColor));
                }

                // Z = 1 keeps the cover above siblings at 0 but below video views raised to 10 by
                // elevateVideoViews or showVideoViewsIn.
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
            // Unlike fallbackShowSmallWindow, this places the window with setX/setY instead of
            // margins, and it calls VideoViewManager.showSubSlot directly rather than going
            // through showSmallWindowWithBorder.
            if (!isSmallWindowAllowedToShow) {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 保底方案：小窗口尚未允许显示（参数可能还未设置），跳过");
                return;
            }

            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 执行保底方案：强制显示小窗口");
            float smallWindowX;
            float smallWindowY;
            int containerWidth = getWidth();
            // Position is set only when customSmallRightMargin is positive; with a right margin of
            // 0 the window keeps its current x/y. When this view has no width yet, the display
            // width stands in: 1080 - 300 - 30 = 750.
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

            // The size is written into whatever params type rightContainer has, without touching
            // margins or gravity.
            if (smallWindowWidth > 0 && smallWindowHeight > 0) {
                ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
                params.width = (int) smallWindowWidth;
                params.height = (int) smallWindowHeight;
                rightContainer.setLayoutParams(params);
                Logger.info("PKV2-I: [PrivateChat] 保底方案：设置尺寸为 " + (int) smallWindowWidth + "x" + (int) smallWindowHeight);

                rightContainer.setVisibility(VISIBLE);
                rightContainer.setAlpha(1.0f);
                rightContainer.bringToFront();

                VideoViewManager videoViewManager = VideoViewManager.getInstance();
                if (videoViewManager != null) {
                    videoViewManager.showSubSlot();
                    Logger.info("PKV2-I: [PrivateChat] ✅ 保底方案：已通知VideoViewManager显示副槽位");
                    // 200 ms after showSubSlot, restoreSubSlotAlpha re-checks the alpha of the sub
                    // slot and the main slot.
                    rightContainer.postDelayed(() -> restoreSubSlotAlpha(videoViewManager), 200);
                } else {
                    Logger.error("PKV2-E: [PrivateChat] ❌ 保底方案：VideoViewManager实例为null");
                }
            } else {
                // Invalid sizes hide the window (INVISIBLE with alpha 0) rather than leaving it on
                // screen at a stale size.
                Logger.warn("PKV2-W: [PrivateChat] 保底方案：参数无效（" + smallWindowWidth + "x" + smallWindowHeight + "），跳过显示，等待参数设置");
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
        // Lets the next showSmallWindowWithBorder call run a full show instead of its
        // already-shown alpha repair, without revoking permission to show.
        isSmallWindowShown = false;
        Logger.info("PKV2-FIX: [PrivateChat] ✅ isSmallWindowShown已重置为false");
    }

    /**
      * 辅助方法：将 visibility 常量转换为可读字符串
      */
    public final String visibilityToString(int visibility) {
        // The numbers in the strings are the View constants' values, so log output matches raw
        // getVisibility numbers printed elsewhere.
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
        // Tracked pending tasks are cleared first, so a queued retry or PK check cannot act on the
        // window after the flags below are cleared. Unlike resetLayout, this also revokes
        // permission to show and forgets that the remote canvas was ready.
        clearPendingTasks();
        isSmallWindowShown = false;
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

    /**
     * 处理大窗口点击事件，发送UI隐藏切换事件到Flutter层
     */
    public final void onLargeWindowClick() {
        Logger.info("PlayerLayoutContainer 🎯 大窗口点击事件，发送UI隐藏切换事件到Flutter层");

        try {
            // Each click only sends a toggle request. No visibility state is kept here, so the
            // receiver of onViewHide decides what toggling means.
            EventBridge eventManager = EventBridge.getInstance();
            if (eventManager != null) {
                Map<String, Object> uiEvent = new HashMap<>();
                uiEvent.put("action", "toggleUIVisibility");
                uiEvent.put("timestamp", System.currentTimeMillis());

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
            leftUserName = newLeftName;
            leftAvatarUrl = newLeftAvatarUrl;
            rightUserName = newRightName;
            rightAvatarUrl = newRightAvatarUrl;

            // 保存头像尺寸
            leftAvatarWidth = newLeftAvatarWidth;
            leftAvatarHeight = newLeftAvatarHeight;
            rightAvatarWidth = newRightAvatarWidth;
            rightAvatarHeight = newRightAvatarHeight;

            // 实时更新文字内容（如果视图已创建）
            if (bigNameText != null && newLeftName != null) {
                bigNameText.setText(newLeftName);
                Logger.info("PlayerLayoutContainer 🔤 设置左侧文字内容: " + newLeftName);
            }
            if (rightName != null && newRightName != null) {
                rightName.setText(newRightName);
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

            // refreshVisibility is posted rather than called, so it runs after initAvatarView's
            // layout requests. In PRIVATE_CHAT it reapplies the camera-based visibility, which
            // decides whether these avatars actually show.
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
        customPKTop = top;
        // Any positive height marks params as present, even below the 200 dp that
        // updateLayoutForPKMode and onMeasure require. A height of 0 or less clears the flag,
        // though the values are still stored.
        customPKHeight = height;
        hasCustomPKParams = (height > 0);

        // 如果当前已在PK模式，检查是否立即应用参数
        if (currentMode == LayoutMode.PK_DUAL && !animating) {
            // 检查是否有预配置状态未触发
            float currentY = leftContainer.getY();
            // The check uses the new top. If leftContainer is already at or below that y, the
            // params are applied now; for example y 600 px against 150 dp (450 px at density 3)
            // applies. If the container is still higher, this call leaves the layout to the PK
            // path that is already under way.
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
        // Returning true on ACTION_DOWN claims the gesture, so this listener also receives the
        // MOVE and UP events that follow. A tap and a drag are told apart only at UP or CANCEL.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                viewStartX = v.getX();
                viewStartY = v.getY();
                Logger.debug("PlayerLayoutContainer 🎯 小窗口触摸开始 - X: " + touchDownX + ", Y: " + touchDownY);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!isDragging) return false;
                // Offsets use raw screen coordinates, which do not change when the view itself
                // moves, unlike event.getX, which is relative to v.
                float deltaX = event.getRawX() - touchDownX;
                float deltaY = event.getRawY() - touchDownY;

                // 计算新位置
                float newX = viewStartX + deltaX;
                float newY = viewStartY + deltaY;

                // 边界限制
                float clampedX = clampX(newX);
                // clampX and clampY keep the window inside this view: with a 1080 px width and a
                // 300 px window, x is limited to 0..780.
                float clampedY = clampY(newY);
                v.setX(clampedX);
                v.setY(clampedY);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isDragging) return false;
                // 判断是点击还是拖动
                float moveDistance = Math.abs(event.getRawX() - touchDownX);
                float yMoveDistance = Math.abs(event.getRawY() - touchDownY);
                // A release within 10 px of the press on both axes counts as a tap, even after a
                // drag out and back, and then no position is saved. ACTION_CANCEL is handled the
                // same way as ACTION_UP.
                if (moveDistance < 10 && yMoveDistance < 10) {
                    // 小距离移动，认为是点击事件
                    Logger.info("PlayerLayoutContainer 🎯 小窗口点击事件");
                    onSmallWindowClick();
                } else {
                    Logger.info("PlayerLayoutContainer 🎯 小窗口拖动结束 - 最终位置: (" + v.getX() + ", " + v.getY() + ")");

                    // 拖动后保存位置，避免被后续布局重置覆盖
                    hasUserDragPosition = true;
                    // The stored position is the final clamped x/y. onLayout and
                    // applyPrivateChatLayout re-apply it from now on, until exitPrivateChatMode
                    // clears it.
                    savedX = v.getX();
                    savedY = v.getY();

                    Logger.info("PKV2-FIX: [PrivateChat] 用户拖动小窗，保存位置: (" + savedX + "," + savedY + ")，后续将使用此位置");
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
        Logger.info("PlayerLayoutContainer 当前模式: " + currentMode + ", 动画中: " + animating + ", 容器尺寸: " + getWidth() + "x" + getHeight());

        // 保存Flutter传入的私聊参数
        smallWindowWidth = smallW > 0 ? smallW : 0;
        // Negative inputs are stored as 0. hasPrivateChatParams becomes true even when every value
        // is 0, which lets a later switchToMode(PRIVATE_CHAT) get past its params check.
        smallWindowHeight = smallH > 0 ? smallH : 0;
        smallWindowTop = rightViewTop > 0 ? rightViewTop : 0;
        customSmallRightMargin = rightViewPos > 0 ? rightViewPos : 0;
        hasPrivateChatParams = true;

        // 激活私聊模式保护，设置小窗口可见标志
        if (smallW > 0 && smallH > 0) {
            Logger.info("PlayerLayoutContainer 🛡️ 激活私聊模式保护");
            // The 5 s protection against leaving chat mode in switchToMode counts from the
            // lastEventTime set here.
            isPrivateChatActive = true;
            lastEventTime = System.currentTimeMillis();
            isProcessingPrivateChatParams = false;  // 重置处理状态
            isSmallWindowAllowedToShow = true;  // 设置为可显示
            Logger.info("PlayerLayoutContainer ✅ 小窗口参数有效，允许显示标志已设置");

            // 预设置小窗口位置到右侧，防止位置跳动
            if (rightContainer != null) {
                int containerWidth = getWidth();
                // The preset uses the raw arguments, not the clamped fields. With a 1080 px
                // display width, a 300 px window and a 30 px margin, it places x at 750.
                if (containerWidth <= 0) {
                    containerWidth = getResources().getDisplayMetrics().widthPixels;
                    Logger.info("PlayerLayoutContainer 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                }

                float presetX = containerWidth - (float)smallW - (float)rightViewPos;
                float presetY = (float)rightViewTop;

                rightContainer.setX(presetX);
                rightContainer.setY(presetY);
                Logger.info("PlayerLayoutContainer 📐 预设小窗口位置: (" + presetX + "," + presetY + ")");
            }
        }

        Logger.info("PlayerLayoutContainer 参数已保存，hasPrivateChatParams=" + hasPrivateChatParams + ", isPrivateChatActive=" + isPrivateChatActive);

        // A parked PRIVATE_CHAT switch is replayed only with a positive size. pendingMode is
        // cleared first, so a re-park inside switchToMode starts fresh.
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
            // When not yet in chat mode, PlayerManager's playMode decides. 7 or 8 switches without
            // animation; any other value wipes the four size fields, while hasPrivateChatParams
            // and isSmallWindowAllowedToShow stay true.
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
                customSmallRightMargin = 0;
            }
        }

        // 如果当前已在私聊模式且不在动画中，立即应用
        if (currentMode == LayoutMode.PRIVATE_CHAT && !animating) {
            // The layout is applied now only when already in chat mode and not animating.
            // Otherwise the stored values wait for the next caller of applyPrivateChatLayout.
            Logger.info("PlayerLayoutContainer 当前为私聊模式且无动画，立即应用布局");

            // 确保小窗口可见性正确
            if (rightContainer != null && rightContainer.getVisibility() == View.GONE && smallWindowWidth > 0 && smallWindowHeight > 0) {
                Logger.info("PlayerLayoutContainer 🔧 小窗口之前被隐藏，现在参数有效，重新显示");
                rightContainer.setVisibility(View.INVISIBLE);  // 先设为INVISIBLE，等位置设置后再显示
            }

            applyPrivateChatLayout();
        } else {
            Logger.info("PlayerLayoutContainer 暂不应用布局 - 当前模式: " + currentMode + ", 动画中: " + animating);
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
            // Matches by class-name substring, like elevateVideoViews. A TextureView moved to
            // index 0 shifts only the children before it, so the loop neither skips nor revisits a
            // sibling.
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
                            // Removing and re-adding puts the hidden TextureView first in child
                            // order, so the avatar and backgrounds in the same container draw
                            // above it.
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

    /**
     * Decides for each window whether it shows video or an avatar: a side shows video only when
     * its requested flag and that stream's camera state are both true. The big window shows the
     * remote stream unless videoPositionRight is set, and the small window shows the other stream.
     */
    public void setVideoVisible(boolean localVisible, boolean remoteVisible) {
        // Off the main thread, the call is re-posted through applyVisibility, which calls this
        // method again on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> applyVisibility(localVisible, remoteVisible));
            return;
        }
        PlayerManager playerController = PlayerManager.getInstance();
        // playMode 8 skips everything, including the rapid-call bookkeeping below.
        if (playerController != null && playerController.getPlayMode() == 8) {
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 LOCAL_PREVIEW模式，跳过setVideoVisible（预览模式不处理远程视频状态）");
            return;
        }
        long nowCheck = System.currentTimeMillis();
        String newTag = "本地:" + localVisible + ",远程:" + remoteVisible;
        // A second call within 100 ms only produces warnings; it is still carried out in full.
        if (lastUpdateTime > 0 && nowCheck - lastUpdateTime < 100L) {
            Logger.warn("PlayerLayoutContainer ⚠️ 检测到快速连续调用 - 间隔: " + (nowCheck - lastUpdateTime) + "ms");
            Logger.warn("PlayerLayoutContainer ⚠️ 上次调用: " + currentTag + " -> 本次调用: " + newTag);
        }
        lastUpdateTime = nowCheck;
        currentTag = newTag;
        Logger.info("PlayerLayoutContainer \uD83C\uDFA5\uD83D\uDD0D setVideoVisible调用 [时间:" + nowCheck + "] - 本地可见: " + localVisible + ", 远程可见: " + remoteVisible);
        Logger.info("PlayerLayoutContainer \uD83C\uDFA5\uD83D\uDD0D 当前状态 - 视频位置右侧: " + videoPositionRight + ", 当前模式: " + currentMode);
        String bigStreamDesc = videoPositionRight ? "本地(左侧大窗)" : "远程(左侧大窗)";
        // videoPositionRight swaps which stream is in which window. For example,
        // videoPositionRight=true with local=true and remote=false makes the big window visible and
        // the small one hidden; with videoPositionRight=false the same input gives the reverse.
        boolean  bigStreamVisible = videoPositionRight ? localVisible : remoteVisible;
        String smallStreamDesc = videoPositionRight ? "远程(右侧小窗)" : "本地(右侧小窗)";
        boolean smallStreamVisible = videoPositionRight ? remoteVisible : localVisible;
        Logger.info("PlayerLayoutContainer \uD83C\uDFA5 设置视频可见性 - " + bigStreamDesc + ": " + bigStreamVisible + ", " + smallStreamDesc + ": " + smallStreamVisible);
        // Camera states default to false when PrivateChatManager or its camera device is missing,
        // so both sides then show avatars whatever the arguments say.
        boolean localCameraEnabled = false;
        boolean remoteCameraEnabled = false;
        PrivateChatManager privateChat = PrivateChatManager.getInstance();
        if (privateChat != null) {
            remoteCameraEnabled = privateChat.isRemoteCameraEnabled();
            CameraDevice cameraController = privateChat.getCameraDevice();
            if (cameraController != null) {
                localCameraEnabled = cameraController.isCameraEnabled();
            }
        }
        Logger.info("PlayerLayoutContainer \uD83D\uDD0D 实际摄像头状态 - 本地: " + localCameraEnabled + ", 远程: " + remoteCameraEnabled);
        logViewState("开始处理前");
        try {
            if (this.leftContainer != null) {
                boolean bigVisible = videoPositionRight ?
                        (bigStreamVisible && localCameraEnabled) :         // videoPositionRight=true: bigStream是本地，检查本地摄像头
                        (bigStreamVisible && remoteCameraEnabled);  // videoPositionRight=false: bigStream是远程，检查远程摄像头

                if (bigVisible) {
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + bigStreamDesc + " 摄像头开启 - 隐藏左侧头像背景");
                    // Clearing the background removes the gradient painted while the camera was
                    // off.
                    this.leftContainer.setBackground(null);
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 移除大窗口渐变背景");
                    if (this.leftAvatar != null) this.leftAvatar.setVisibility(View.GONE);
                    if (this.avatarView != null) this.avatarView.setVisibility(View.GONE);
                    if (this.bigNameText != null) this.bigNameText.setVisibility(View.GONE);
                    // 50 ms later, refreshTextureView raises the video views to Z 10, then shows
                    // the big window's TextureView on the following turn.
                    new Handler(Looper.getMainLooper()).postDelayed(this::refreshTextureView, 50);
                } else {
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + bigStreamDesc + " 摄像头关闭 - 显示左侧头像背景");
                    Logger.info("PlayerLayoutContainer \uD83D\uDD0D 左侧头像信息检查 - 名字: " + this.leftUserName + ", URL: " + this.leftAvatarUrl + ", ImageView存在: " + (this.leftAvatar != null));
                    // Video views are hidden first (made invisible, TextureViews moved to index
                    // 0), so the gradient and avatar can show in their place.
                    hideVideoViews(this.leftContainer);
                    this.leftContainer.setBackground(createGradientBackground());
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 应用紫色渐变背景到大窗口");
                    if (this.leftAvatar == null) {
                        Logger.warn("PlayerLayoutContainer ⚠️ mLeftAvatarImage为null，重新创建大窗口头像");
                        // createAvatarViews replaces both avatars, not only the missing left one,
                        // and adds the new views to the containers.
                        createAvatarViews();
                    }
                    if (this.leftAvatar != null) {
                        // A null or non-positive avatar size is replaced by 120 dp centred; any
                        // other existing size is kept.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.leftAvatar.getLayoutParams();
                        if (params == null) {
                            int avatarSizePx = dpToPx(120.0);
                            params = new FrameLayout.LayoutParams(avatarSizePx, avatarSizePx);
                            params.gravity = Gravity.CENTER;
                            this.leftAvatar.setLayoutParams(params);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像布局参数为空，重新创建: " + avatarSizePx + "x" + avatarSizePx + "px");
                        } else if (params.width <= 0 || params.height <= 0) {
                            int avatarSizePx = dpToPx(120.0);
                            params.width = avatarSizePx;
                            params.height = avatarSizePx;
                            params.gravity = Gravity.CENTER;
                            this.leftAvatar.setLayoutParams(params);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像尺寸为0，重新设置: " + avatarSizePx + "x" + avatarSizePx + "px");
                        }
                        // If the avatar was detached, for example by assignSlots emptying the
                        // container, it is re-added with those params.
                        if (this.leftAvatar.getParent() == null) {
                            this.leftContainer.addView(this.leftAvatar, params);
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像不在容器中，重新添加");
                        }
                        if (this.leftAvatarUrl == null || this.leftAvatarUrl.isEmpty()) {
                            // 无头像地址时按名字生成不透明的默认颜色，纯黑则换成灰色
                            String nameForColor = (this.leftUserName != null && !this.leftUserName.isEmpty()) ? this.leftUserName : "用户";
                            int bgColor = (nameForColor.hashCode() & 0xFFFFFF) | 0xFF000000;
                            // Low 24 bits of zero would give opaque black. That value is replaced
                            // with grey 0xFF666666.
                            if (bgColor == Color.BLACK) bgColor = 0xFF666666;
                            this.leftAvatar.setBackgroundColor(bgColor);
                            Logger.info("PlayerLayoutContainer \uD83D\uDD25 设置默认头像颜色: " + Integer.toHexString(bgColor) + " (名字: " + nameForColor + ")");
                        } else if (this.leftAvatar.getDrawable() == null) {
                            // With a URL but no drawable yet, loadAvatar runs again. It treats the
                            // URL as a local file path and paints the hash colour when that file
                            // does not exist.
                            Logger.warn("PlayerLayoutContainer ⚠️ 头像未加载，重新加载头像: " + this.leftAvatarUrl);
                            loadAvatar(this.leftAvatar, this.leftAvatarUrl, this.leftUserName, true);
                        } else {
                            this.leftAvatar.setBackgroundColor(Color.TRANSPARENT);
                            Logger.info("PlayerLayoutContainer ✅ 大窗口头像已加载，清除背景色");
                        }
                        this.leftAvatar.setVisibility(View.VISIBLE);
                        // bringToFront moves the avatar last in leftContainer's child order, above
                        // siblings at the same Z.
                        this.leftAvatar.bringToFront();
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 显示大窗口圆形头像 - 头像URL: " + this.leftAvatarUrl + ", 名字: " + this.leftUserName);
                    } else {
                        Logger.error("PlayerLayoutContainer ❌ mLeftAvatarImage创建失败，尝试重新创建");
                        // A second createAvatarViews attempt. If leftAvatar is still null after
                        // it, the big window shows only the gradient and the name.
                        createAvatarViews();
                        if (this.leftAvatar != null) {
                            if (this.leftAvatarUrl == null || this.leftAvatarUrl.isEmpty()) {
                                String nameForColor = (this.leftUserName != null && !this.leftUserName.isEmpty()) ? this.leftUserName : "用户";
                                int bgColor = (nameForColor.hashCode() & 0xFFFFFF) | 0xFF000000;
                                if (bgColor == Color.BLACK) bgColor = 0xFF666666;
                                this.leftAvatar.setBackgroundColor(bgColor);
                            } else {
                                loadAvatar(this.leftAvatar, this.leftAvatarUrl, this.leftUserName, true);
                            }
                            this.leftAvatar.setVisibility(View.VISIBLE);
                            this.leftAvatar.bringToFront();
                            Logger.info("PlayerLayoutContainer ✅ 大窗口头像重新创建成功");
                        }
                    }
                    if (this.avatarView != null) this.avatarView.setVisibility(View.GONE);
                    if (this.bigNameText == null) {
                        Logger.warn("PlayerLayoutContainer ⚠️ mLeftNameText为null，创建新的TextView");
                        // This replacement name view differs from the one built in initViews,
                        // which uses 18 sp and no shadow.
                        this.bigNameText = new TextView(getContext());
                        // The text is white, 16 sp, with a black shadow.
                        this.bigNameText.setTextColor(Color.WHITE);
                        this.bigNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                        this.bigNameText.setGravity(Gravity.CENTER);
                        this.bigNameText.setShadowLayer(4.0f, 2.0f, 2.0f, Color.BLACK);
                    }
                    if (this.leftUserName != null && !this.leftUserName.isEmpty()) {
                        // The name view is detached and re-added on every call, so it ends up last
                        // in leftContainer with fresh params. Centre gravity plus an 80 dp top
                        // margin puts it 80 dp below centre, which clears the 120 dp avatar whose
                        // lower edge is 60 dp below centre.
                        if (this.bigNameText.getParent() != null) ((ViewGroup) this.bigNameText.getParent()).removeView(this.bigNameText);
                        this.bigNameText.setText(this.leftUserName);
                        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        nameParams.gravity = Gravity.CENTER;
                        nameParams.topMargin = dpToPx(80.0);
                        this.leftContainer.addView(this.bigNameText, nameParams);
                        this.bigNameText.setVisibility(View.VISIBLE);
                        this.bigNameText.bringToFront();
                        this.bigNameText.setAlpha(1.0f);
                        Logger.info("PlayerLayoutContainer \uD83D\uDD24 显示名字: \"" + this.leftUserName + "\" at center+80dp");
                    } else {
                        Logger.warn("PlayerLayoutContainer ⚠️ mLeftName为空，隐藏名字文本");
                        if (this.bigNameText != null) this.bigNameText.setVisibility(View.GONE);
                    }
                    Logger.info("PlayerLayoutContainer \uD83D\uDD27 左侧头像视图已预初始化，直接显示");
                    // showBigWindow is posted to redo the gradient, avatar and name setup on a
                    // later turn, after the re-parenting above has been laid out.
                    this.leftContainer.post(this::showBigWindow);
                }
            }
            if (this.rightContainer != null) {
                boolean smallVisible = videoPositionRight ?
                        (smallStreamVisible && remoteCameraEnabled) :       // videoPositionRight=true: smallStream是远程，检查远程摄像头
                        (smallStreamVisible && localCameraEnabled);   // videoPositionRight=false: smallStream是本地，检查本地摄像头

                if (smallVisible) {
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + smallStreamDesc + " 摄像头开启 - 隐藏右侧头像");
                    // Iterates backwards, so removing a tagged overlay does not shift the indices
                    // still to be visited.
                    for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                        View child = rightContainer.getChildAt(i);
                        Object tag = child.getTag();
                        if (tag != null && ("border_overlay".equals(tag) || "black_background".equals(tag))) {
                            rightContainer.removeViewAt(i);
                            Logger.info("PlayerLayoutContainer \uD83C\uDFA8 移除overlay: " + tag);
                        }
                    }
                    // In chat mode the border is re-added without the black background.
                    // addBorderOverlay does nothing unless isSmallWindowShown is already true.
                    if (currentMode == LayoutMode.PRIVATE_CHAT) {
                        addBorderOverlay(false, false);
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 私聊模式：保留白色边框(无黑色背景，不强制可见)");
                    }
                    rightContainer.setBackground(null);
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 摄像头开启：移除黑色背景");
                    if (rightAvatar != null) rightAvatar.setVisibility(View.GONE);
                    if (avatarImage != null) avatarImage.setVisibility(View.GONE);
                    if (rightName != null) rightName.setVisibility(View.GONE);
                    // 50 ms later, revealRightContainer shows the video views and orders the
                    // TextureView against the border.
                    new Handler(Looper.getMainLooper()).postDelayed(this::revealRightContainer, 50);
                } else {
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA5 " + smallStreamDesc + " 摄像头关闭 - 显示右侧圆形头像");
                    Logger.info("PlayerLayoutContainer \uD83D\uDD0D 右侧头像信息检查 - 名字: " + this.rightUserName + ", URL: " + this.rightAvatarUrl + ", ImageView存在: " + (this.rightAvatar != null));
                    hideVideoViews(this.rightContainer);
                    if (this.rightAvatar == null) {
                        Logger.warn("PlayerLayoutContainer ⚠️ mRightAvatarImage为null，重新创建小窗口头像");
                        createAvatarViews();
                    }
                    if (this.rightAvatar != null) {
                        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) this.rightAvatar.getLayoutParams();
                        if (avatarParams == null) {
                            // The avatar is 60 % of the window width, e.g. 180 px for 300 px.
                            // Before chat params arrive the width is 0, so 109 dp is used instead.
                            int avatarSizePx = (int)(this.smallWindowWidth * 0.6f);
                            if (avatarSizePx <= 0) avatarSizePx = dpToPx(109.0);
                            avatarParams = new FrameLayout.LayoutParams(avatarSizePx, avatarSizePx);
                            avatarParams.gravity = Gravity.CENTER;
                            this.rightAvatar.setLayoutParams(avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像布局参数为空，重新创建: " + avatarSizePx + "x" + avatarSizePx + "px");
                        } else if (avatarParams.width <= 0 || avatarParams.height <= 0) {
                            int avatarSizePx = (int)(this.smallWindowWidth * 0.6f);
                            if (avatarSizePx <= 0) avatarSizePx = dpToPx(109.0);
                            avatarParams.width = avatarSizePx;
                            avatarParams.height = avatarSizePx;
                            avatarParams.gravity = Gravity.CENTER;
                            this.rightAvatar.setLayoutParams(avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像尺寸为0，重新设置: " + avatarSizePx + "x" + avatarSizePx + "px");
                        }
                        if (this.rightAvatar.getParent() == null) {
                            // 头像插在黑色背景之上，没有黑色背景时放在最底层
                            int insertIndex = 0;
                            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                                Object tag = rightContainer.getChildAt(i).getTag();
                                if (tag != null && "black_background".equals(tag)) {
                                    insertIndex = i + 1;
                                    break;
                                }
                            }
                            rightContainer.addView(this.rightAvatar, insertIndex, avatarParams);
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像不在容器中，重新添加到索引: " + insertIndex);
                        }
                        if (this.rightAvatarUrl == null || this.rightAvatarUrl.isEmpty()) {
                            String nameForColor = (this.rightUserName != null && !this.rightUserName.isEmpty()) ? this.rightUserName : "用户";
                            int bgColor = (nameForColor.hashCode() & 0xFFFFFF) | 0xFF000000;
                            if (bgColor == Color.BLACK) bgColor = 0xFF666666;
                            this.rightAvatar.setBackgroundColor(bgColor);
                            Logger.info("PlayerLayoutContainer \uD83D\uDD25 设置小窗口默认头像颜色: " + Integer.toHexString(bgColor) + " (名字: " + nameForColor + ")");
                        } else if (this.rightAvatar.getDrawable() == null) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像未加载，重新加载头像: " + this.rightAvatarUrl);
                            loadAvatar(this.rightAvatar, this.rightAvatarUrl, this.rightUserName, false);
                        } else {
                            this.rightAvatar.setBackgroundColor(Color.TRANSPARENT);
                            Logger.info("PlayerLayoutContainer ✅ 小窗口头像已加载，清除背景色");
                        }
                        this.rightAvatar.setVisibility(View.VISIBLE);
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 显示小窗口圆形头像 - 头像URL: " + this.rightAvatarUrl + ", 名字: " + this.rightUserName);
                    } else {
                        Logger.error("PlayerLayoutContainer ❌ mRightAvatarImage创建失败，无法显示小窗口头像");
                        if (currentMode == LayoutMode.PRIVATE_CHAT) {
                            if (isSmallWindowShown) {
                                Logger.warn("PlayerLayoutContainer ⚠️ 头像创建失败，小窗已显示，创建黑色背景和白色边框");
                                addBorderOverlay(true, false);
                            } else {
                                Logger.warn("PlayerLayoutContainer ⚠️ 头像创建失败，但小窗未显示（等待首帧事件），跳过添加边框");
                            }
                        }
                    }
                    // The black background and border go on only once the window has been shown.
                    // Before that the container is left bare, so nothing draws while it is still
                    // hidden or resizing.
                    if (currentMode == LayoutMode.PRIVATE_CHAT) {
                        if (isSmallWindowShown) {
                            addBorderOverlay(true, false);
                            Logger.info("PlayerLayoutContainer \uD83C\uDFA8 私聊模式：小窗已显示，应用白色边框+黑色背景");
                        } else {
                            Logger.info("PlayerLayoutContainer ⏳ 私聊模式：小窗未显示（等待首帧事件），跳过添加边框和背景");
                        }
                        if (rightAvatar != null && rightAvatar.getParent() == rightContainer) {
                            // 保证层级顺序：黑色背景 -> 头像 -> 白色边框
                            int avatarIndex = rightContainer.indexOfChild(rightAvatar);
                            int blackIndex = -1;
                            int borderIndex = -1;
                            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                                View child = rightContainer.getChildAt(i);
                                Object childTag = child.getTag();
                                if (childTag != null && "black_background".equals(childTag)) {
                                    blackIndex = i;
                                } else if (childTag != null && "border_overlay".equals(childTag)) {
                                    borderIndex = i;
                                }
                            }
                            if (blackIndex >= 0 && borderIndex >= 0 && avatarIndex >= 0) {
                                if (avatarIndex < blackIndex || avatarIndex > borderIndex) {
                                    rightContainer.removeView(rightAvatar);
                                    rightContainer.addView(rightAvatar, borderIndex);
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD27 调整头像层级：黑色背景(" + blackIndex + ") -> 头像(" + rightContainer.indexOfChild(rightAvatar) + ") -> 白色边框(" + borderIndex + ")");
                                }
                            }
                        } else if (rightAvatar == null) {
                            Logger.warn("PlayerLayoutContainer ⚠️ 小窗口头像不存在，尝试重新创建");
                            createAvatarViews();
                            if (rightAvatar != null) {
                                if (this.rightAvatarUrl == null || this.rightAvatarUrl.isEmpty()) {
                                    String nameForColor = (this.rightUserName != null && !this.rightUserName.isEmpty()) ? this.rightUserName : "用户";
                                    int bgColor = (nameForColor.hashCode() & 0xFFFFFF) | 0xFF000000;
                                    if (bgColor == Color.BLACK) bgColor = 0xFF666666;
                                    this.rightAvatar.setBackgroundColor(bgColor);
                                } else {
                                    loadAvatar(this.rightAvatar, this.rightAvatarUrl, this.rightUserName, false);
                                }
                                this.rightAvatar.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Outside chat mode, the right container's background is cleared instead
                        // of adding the border and black fill.
                        rightContainer.setBackground(null);
                        Logger.info("PlayerLayoutContainer \uD83C\uDFA8 PK模式：不应用白色边框");
                    }
                    if (avatarImage != null) avatarImage.setVisibility(View.GONE);
                    if (rightName != null) {
                        rightName.setVisibility(View.GONE);
                        Logger.info("PlayerLayoutContainer \uD83D\uDD24 小窗口：隐藏名字文本");
                    }
                    // refreshSmallWindow is posted so it re-checks avatar size, image and child
                    // order after this pass. It makes the container visible only if the window
                    // already counts as shown.
                    rightContainer.post(this::refreshSmallWindow);
                    Logger.info("PlayerLayoutContainer \uD83C\uDFA8 小窗口圆形头像显示完成（黑色背景+白色边框+圆角）");
                }
            }
            Logger.info("PlayerLayoutContainer ✅ 视频可见性设置完成");
            logViewState("处理完成后");
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 设置视频可见性失败: " + e.getMessage());
        }
    }

    /**
     * Initialize UI views
     */
    public final void initViews() {
        // 确保PlayerLayoutContainer本身不会裁剪子视图，允许小窗口超出边界显示
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(false);
        setClipToPadding(false);
        
        Logger.info("PlayerLayoutContainer 🔧 已禁用子视图裁剪，允许小窗口超出边界显示");
        
        // Create left video container
        leftContainer = new FrameLayout(getContext());
        // The left container starts at full size, and the right one at width 0 and hidden; each
        // mode later overwrites these params.
        LayoutParams leftParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 
                LayoutParams.MATCH_PARENT
        );
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setBackgroundColor(Color.TRANSPARENT); // 透明背景
        
        addView(leftContainer);

        
        // Create right video container
        rightContainer = new FrameLayout(getContext());
        LayoutParams rightParams = new LayoutParams(
                0, 
                LayoutParams.MATCH_PARENT
        );
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setBackgroundColor(Color.TRANSPARENT); // 透明背景

        // 初始化右侧容器位置到屏幕外，y=0，x=屏幕宽度
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        rightContainer.setX(screenWidth); // 先放到屏幕外，避免播放时显示再动画
        rightContainer.setY(0); // 确保y坐标为0
        Logger.info( "PKV2-I: [PrivateChat] 右侧容器初始化 - 安全位置: 屏幕外X=" + screenWidth + " (避免提前显示时从左上角闪现)");
        
        rightContainer.setVisibility(View.GONE);
        addView(rightContainer);



        // avatarView and avatarImage are added first, so each starts at index 0 of its container,
        // under everything added later.
        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        avatarView.setLayoutParams(params);
        avatarView.setClickable(false);
        avatarView.setFocusable(false);
        leftContainer.addView(avatarView);

        avatarImage = new ImageView(getContext());
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        avatarImage.setClickable(false);
        avatarImage.setFocusable(false);
        rightContainer.addView(avatarImage);

        // createAvatarViews adds the circular avatars after the cover images, so they draw above
        // them.
        createAvatarViews();


        // bigNameText is created but not attached here; setVideoVisible and showBigWindow add it
        // to leftContainer when a name is to be shown.
        bigNameText = new TextView(getContext());
        bigNameText.setTextColor(Color.WHITE);
        bigNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bigNameText.setGravity(Gravity.CENTER);
        bigNameText.setVisibility(GONE);
        bigNameText.setClickable(false);
        bigNameText.setFocusable(false);

        // rightName, by contrast, is attached to rightContainer right away, centred and kept GONE.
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





        // Listens to this view's own bounds. adjustSmallWindowPosition acts only on the first
        // change from no size to a real size.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            adjustSmallWindowPosition(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });



    }

    /**
     * 应用头像定位样式
     */
    public final void applyAvatarLayout() {
        // The small avatar is sized first and the large one second. The small avatar's size
        // depends on smallWindowWidth, so calling this before chat params arrive sizes it 0x0.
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
        try {
            // Uses the same swap as setVideoVisible: the local camera state belongs to the left
            // side when videoPositionRight is true, and to the right side otherwise. Unlike
            // setVideoVisible, a missing camera device counts as enabled here. Any exception
            // answers false, meaning the avatar should show.
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            if (privateChatManager == null) {
                Logger.warn( "PlayerLayoutContainer ⚠️ PrivateChatManager为空，默认显示头像");
                return false;
            }
            
            // 检查私聊视频是否应该显示
            boolean isVideoVisible = privateChatManager.isRemoteCameraEnabled();
            CameraDevice session = privateChatManager.getCameraDevice();
            
            // 获取摄像头的启用状态，无会话时视为启用
            boolean isCameraDeviceEnabled = session != null ? session.isCameraEnabled() : true;
            
            // 简化逻辑：只检查视频可见性和容器匹配
            if (isLeftContainer) {
                // 检查左侧容器
                if (videoPositionRight) {
                    return isCameraDeviceEnabled;
                } else {
                    return isVideoVisible;
                }
            } else {
                // 检查右侧容器
                if (!videoPositionRight) {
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
            // Padding is cleared so the image fills the whole oval clip instead of sitting inset
            // inside it.
            imageView.setPadding(padding, padding, padding, padding);

            // 圆形裁剪
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is rebuilt from the current width and height whenever the view's
                    // size changes, so the circle follows a change from, say, 0 to 120 dp.
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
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
        // Despite its name, this starts the PK animation; animateToPKMode also posts it to retry
        // while this view has no size.
        animateToPKMode();
    }




    /**
     * 设置大窗口头像定位（居中）
     */
    public final void layoutLargeAvatar() {
        if (leftAvatar == null) return;
        
        // 120 dp is 360 px at density 3; the avatar is centred with no margins.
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
        // The width is truncated to int before scaling: 300.7 px becomes 300, and 300 × 0.6 gives
        // 180 px.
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
        // Called on every animation frame. setLayoutParams requests a new layout each time, so the
        // container is re-measured at the animated width.
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.width = (int) animator.getAnimatedValue();
        leftContainer.setLayoutParams(leftParams);
        Logger.debug("PlayerLayoutContainer 🎬 左侧容器动画进度 - 宽度: " + leftParams.width);
    }

    /**
     * Set up click to hide functionality only for big window
     * Small window click handling is integrated into drag handling
     */
    public final void setupClickToHide() {
        // setOnClickListener replaces any earlier listener, so the repeated calls from
        // applyPrivateChatLayout leave a single handler.
        if (leftContainer == null) {
            Logger.error("PlayerLayoutContainer mLeftVideoContainer is null, cannot setup click to hide");
            return;
        }
        
        Logger.info("PlayerLayoutContainer 🎯 设置大窗口点击隐藏UI功能");
        leftContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("PlayerLayoutContainer 🎯 大窗口被点击，触发UI隐藏/显示切换");
                // Every click on the big window goes to onLargeWindowClick.
                onLargeWindowClick();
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
        // Keeps the right edge pinned at endX while the width grows: with endX 1080, a width of
        // 270 puts x at 810 and the final 540 puts it at 540.
        int width = (int) animator.getAnimatedValue();
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = width;
        rightContainer.setLayoutParams(rightParams);
        int x = endX - width;
        rightContainer.setX(x);
        Logger.debug("PlayerLayoutContainer 🎬 右侧容器动画进度 - 宽度: " + width + ", X位置: " + x);
    }


    /**
     * Set up click to swap functionality for small window
     * 小窗口点击交换功能集成在拖动处理中
     */
    public final void setupClickToSwap() {
        // Only checks for a container and logs. Taps on the small window are recognised in
        // onSmallWindowTouch.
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
        // Same per-frame width update as onLeftWidthAnimate, without the log; animateToSingleMode
        // uses this one.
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
        
        // setOnTouchListener replaces the previous listener, so repeated calls leave one. The
        // listener returns true for handled events, so they go no further.
        rightContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onSmallWindowTouch(v, event);
            }
        });
    }
    
    /**
     * Update left container height
     */
    public final void updateLeftHeight(ValueAnimator animator) {
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.height = (int) animator.getAnimatedValue();
        leftContainer.setLayoutParams(leftParams);
    }

    /**
     * 显示对麦小窗口并添加边框。
     * 尺寸未就绪时隐藏容器并等待布局完成后重试；
     * 已显示且边框已添加时只检查并恢复副槽位和主槽位的状态。
     */
    public void showSmallWindowWithBorder() {
        // Checks run top to bottom, and each failure returns: permission to show, a positive
        // expected size, and an actual size within 1 px (otherwise a layout listener is armed). An
        // already shown, bordered window only gets alpha repairs. After these, the position is
        // corrected if needed and showPrivateChat runs, at once or one post later.
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showSmallWindowWithBorder()被调用");
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 调用时状态 - isSmallWindowShown=" + isSmallWindowShown + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow);
        
        // 尚未允许显示：隐藏容器并返回
        if (!isSmallWindowAllowedToShow) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗口尚未允许显示（isSmallWindowAllowedToShow=false），参数可能还未通过 setPrivateChatLayoutParams 设置，跳过显示");
            Logger.info("PKV2-DIAG: [PrivateChat] ⚠️ showSmallWindowWithBorder()提前返回 - 原因: isSmallWindowAllowedToShow=false");
            // 隐藏容器，等待参数设置
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
            }
            return;
        }
        
        // 使用期望的尺寸进行检查（而不是布局后的尺寸）
        int currentWidth = rightContainer.getWidth();
        // Actual sizes come from the last layout pass, so right after new params are set they
        // still report the old size until a layout runs.
        int currentHeight = rightContainer.getHeight();
        int expectedWidth = (int) smallWindowWidth;
        int expectedHeight = (int) smallWindowHeight;
        
        // 如果当前尺寸和期望尺寸的差异大于1像素，说明尺寸还未正确，需要等待布局完成
        // 期望尺寸必须有效
        if (expectedWidth <= 0 || expectedHeight <= 0) {
            // 期望尺寸无效，不显示，等待参数设置
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 期望尺寸无效（" + expectedWidth + "x" + expectedHeight + "），参数可能还未设置，跳过显示小窗口");
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);
            return;
        }
        
        // A 1-pixel tolerance absorbs rounding from the truncated double sizes: expected 320
        // accepts an actual 319 to 321. If the observer is no longer alive, or the listener below
        // has run out of retries, the wait is skipped and display goes ahead at the current size.
        if (!isSmallWindowSizeWaitOver
                && (Math.abs(currentWidth - expectedWidth) > 1 || Math.abs(currentHeight - expectedHeight) > 1)) {
            Logger.info("PKV2-I: [PrivateChat] 🔍 小窗口尺寸检查 - 当前: " + currentWidth + "x" + currentHeight + ", 期望: " + expectedWidth + "x" + expectedHeight);
            Logger.info("PKV2-I: [PrivateChat] ⏳ 尺寸不正确，等待布局完成后再显示（避免尺寸闪烁）");
            // 隐藏容器，等待布局完成
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);
            
            // 使用 ViewTreeObserver 监听布局完成
            ViewTreeObserver observer = rightContainer.getViewTreeObserver();
            if (observer.isAlive()) {
                // The listener captures the local target sizes, so field changes after
                // registration do not alter what it waits for.
                // This listener fires on every global layout pass until it removes itself. It then
                // re-enters this method, which repeats every check from the top but the size one
                // once the retries are used up, so a size that is still off is shown as it is.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // retryCount counts layout passes with the wrong size. After 5 such passes the
                    // next wrong one gives up and shows anyway, so at most 6 callbacks reach the
                    // size test.
                    public int retryCount = 0;
                    private static final int MAX_RETRY_COUNT = 5; // 最多重试5次

                    // 私聊模式下副槽位可见但 alpha 未恢复时，将其恢复为 1.0
                    public final void restoreSubSlotAlpha() {
                        // Runs 100 ms after the re-entry, for playMode 7 only. It raises only the
                        // sub slot's alpha, unlike the outer restoreSubSlotAlpha, which also
                        // repairs the main slot.
                        try {
                            PlayerManager manager = PlayerManager.getInstance();
                            if (manager == null || manager.getPlayMode() != 7) { // PRIVATE_CHAT
                                return;
                            }

                            VideoViewManager vvManager = VideoViewManager.getInstance();
                            if (vvManager == null) {
                                return;
                            }

                            PlayerSlot subSlot = vvManager.getSubSlot();
                            if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                                return;
                            }

                            float currentAlpha = subSlot.getContainer().getAlpha();
                            if (currentAlpha < 1.0f) {
                                Logger.info("PKV2-FIX: [PrivateChat] 🔧 递归调用后恢复副槽位alpha: " + currentAlpha + " → 1.0 (严格遵守所有条件)");
                                subSlot.setContainerAlpha(1.0f);
                                // 确保 alpha 变化通知被触发
                                subSlot.refresh();
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-E: [PrivateChat] 递归调用后恢复alpha异常: " + e.getMessage());
                        }
                    }
                    
                    @Override
                    public void onGlobalLayout() {
                        int actualWidth = rightContainer.getWidth();
                        int actualHeight = rightContainer.getHeight();
                        
                        // 再次检查尺寸是否正确
                        boolean isCorrect = Math.abs(actualWidth - expectedWidth) <= 1 && Math.abs(actualHeight - expectedHeight) <= 1;
                        
                        Logger.info("PKV2-I: [PrivateChat] 📐 布局监听器回调 - 实际: " + actualWidth + "x" + actualHeight + 
                                    ", 期望: " + expectedWidth + "x" + expectedHeight + 
                                    ", 匹配: " + isCorrect + ", 重试次数: " + retryCount);
                        
                        // 如果尺寸还不正确，且未达到最大重试次数，继续等待
                        if (!isCorrect && retryCount < MAX_RETRY_COUNT) {
                            retryCount++;
                            Logger.debug("PKV2-D: [PrivateChat] 尺寸仍不正确，继续等待...");
                            return;
                        }
                            
                        // 移除监听器
                        ViewTreeObserver obs = rightContainer.getViewTreeObserver();
                        // The listener is removed before re-entering, so the layout passes that
                        // the re-entry causes cannot trigger the show logic again.
                        if (obs.isAlive()) {
                            obs.removeOnGlobalLayoutListener(this);
                        }
                            
                        // 如果尺寸已正确，或者达到最大重试次数，显示小窗口
                        if (isCorrect) {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 尺寸已正确，现在显示小窗口");
                        } else {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 达到最大重试次数，强制显示小窗口");
                        }
                            
                        // 尺寸已正确（或已达到最大重试次数），重新调用显示逻辑
                        isSmallWindowSizeWaitOver = !isCorrect;
                        showSmallWindowWithBorder();
                        isSmallWindowSizeWaitOver = false;
                        
                        // 延迟100ms后再次检查副槽位alpha
                        rightContainer.postDelayed(() -> restoreSubSlotAlpha(), 100L);
                    }
                });
                
                // 触发布局
                rightContainer.requestLayout();
                return; // 等待布局完成，不显示小窗口（避免尺寸闪烁）
            }
        }
        
        // 检查边框是否已经添加
        boolean hasBorder = false;
        // A child tagged "border_overlay" marks a completed show. addBorderOverlay creates it, and
        // the tag is how the rest of this class finds it.
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && "border_overlay".equals(tag)) {
                hasBorder = true;
                break;
            }
        }
        
        // 如果小窗口已显示且边框已添加，避免重复调用（防止闪烁）
        if (isSmallWindowShown && hasBorder && rightContainer.getVisibility() == View.VISIBLE) {
            // A repeat call on an already shown, bordered, visible window does no layout work. It
            // only repairs the alpha and visibility of the two video slots, and only for playMode
            // 7.
            Logger.debug("PKV2-D: [PrivateChat] 小窗已显示且边框已添加，跳过重复调用 showSmallWindowWithBorder()");
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查触发 - isSmallWindowShown=" + isSmallWindowShown + ", hasBorder=" + hasBorder + ", container.visibility=" + rightContainer.getVisibility());
            // 防重复检查：确保副槽位和主槽位状态正确
            try {
                PlayerManager manager = PlayerManager.getInstance();
                if (manager == null) {
                    Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：PlayerManager为null");
                    return;
                }
                int mode = manager.getPlayMode();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：当前模式=" + mode);
                if (mode != 7) { // PRIVATE_CHAT
                    Logger.debug("PKV2-DIAG: [PrivateChat] 防重复检查：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                    return;
                }
                VideoViewManager vvManager = VideoViewManager.getInstance();
                if (vvManager == null) {
                    Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：VideoViewManager为null");
                    return;
                }
                PlayerSlot subSlot = vvManager.getSubSlot();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：副槽位=" + (subSlot != null ? subSlot.getSlotName() : "null"));
                // 副槽位和容器必须可见且有效
                if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                    Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 防重复检查：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                            + ", subSlot.isVisible()=" + (subSlot != null ? String.valueOf(subSlot.isVisible()) : "N/A")
                            + ", container.visibility=" + rightContainer.getVisibility());
                    return;
                }
                // Here the repair also runs when only the container's alpha is below 1, and then
                // restores both. The other repair helpers look only at the slot's own alpha.
                float containerAlpha = rightContainer.getAlpha();
                float currentAlpha = subSlot.getContainer().getAlpha();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：容器alpha=" + containerAlpha + ", 副槽位alpha=" + currentAlpha);
                // 如果alpha任一小于1，恢复副槽位alpha
                if (currentAlpha < 1.0f || containerAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 防重复检查：恢复副槽位alpha: " + currentAlpha + " → 1.0" + 
                        (containerAlpha < 1.0f ? " (容器alpha=" + containerAlpha + ")" : ""));
                    subSlot.setContainerAlpha(1.0f);
                    // 同时恢复容器alpha
                    if (containerAlpha < 1.0f) {
                        rightContainer.setAlpha(1.0f);
                        Logger.info("PKV2-FIX: [PrivateChat] 🔧 防重复检查：同时恢复容器alpha: " + containerAlpha + " → 1.0");
                    }
                    // 确保 alpha 变化通知被触发
                    subSlot.refresh();
                } else {
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 防重复检查：副槽位和容器alpha都已为1.0，无需恢复");
                }
                
                // 确保主槽位状态正确
                try {
                    // The main slot is repaired only while it is active and visible and has a
                    // texture view. Its container alpha, the view's visibility and the view's
                    // alpha are each forced back to full.
                    PlayerSlot mainSlot = vvManager.getMainSlot();
                    if (mainSlot != null && mainSlot.isActive() && mainSlot.isVisible()) {
                        float alpha = mainSlot.getContainer().getAlpha();
                        View textureView = mainSlot.getTextureView();
                        if (textureView != null) {
                            int visibility = textureView.getVisibility();
                            float textureViewAlpha = textureView.getAlpha();
                            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 防重复检查：检查主槽位状态 - 容器alpha=" + alpha + 
                                ", TextureView可见性=" + visibility + ", TextureView alpha=" + textureViewAlpha);
                            // 如果需要修复，立即应用
                            boolean needFix = false;
                            if (alpha < 1.0f) {
                                Logger.warn("PKV2-FIX: [PrivateChat] 🔧 防重复检查：主槽位容器alpha < 1.0 (" + alpha + ")，强制恢复为1.0");
                                mainSlot.setContainerAlpha(1.0f);
                                needFix = true;
                            }
                            if (visibility != View.VISIBLE) {
                                Logger.warn("PKV2-FIX: [PrivateChat] 🔧 防重复检查：主槽位TextureView不可见，强制恢复为VISIBLE");
                                textureView.setVisibility(View.VISIBLE);
                                needFix = true;
                            }
                            if (textureViewAlpha < 1.0f) {
                                Logger.warn("PKV2-FIX: [PrivateChat] 🔧 防重复检查：主槽位TextureView alpha < 1.0 (" + textureViewAlpha + ")，强制恢复为1.0");
                                textureView.setAlpha(1.0f);
                                needFix = true;
                            }
                            if (needFix) {
                                textureView.requestLayout();
                                textureView.invalidate();
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ 防重复检查：主槽位状态已恢复");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] 防重复检查：检查主槽位状态异常: " + e.getMessage());
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 防重复检查时恢复alpha异常: " + e.getMessage());
            }
            return; // 已显示，不需要重复调用
        }
        
        // 如果标志已设置但边框未添加，可能是之前添加失败，需要重新添加
        if (isSmallWindowShown && !hasBorder) {
            // A set flag with no border means an earlier show stopped partway; clearing the flag
            // lets the full show run again.
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗标志已设置但边框未添加，重置标志并重新添加");
            isSmallWindowShown = false;
        }

        try {
            Logger.info("PKV2-I: [PrivateChat] 🎨 开始显示小窗口并添加边框（尺寸已验证正确: " + currentWidth + "x" + currentHeight + "）");
            Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 显示前容器状态:");
            Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams: " + rightContainer.getLayoutParams().width + "x" + rightContainer.getLayoutParams().height);
            Logger.info("PKV2-DEBUG: [PrivateChat]   getWidth/Height: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
            Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility());
            Logger.info("PKV2-DEBUG: [PrivateChat]   透明度: " + rightContainer.getAlpha());
            Logger.info("PKV2-DEBUG: [PrivateChat]   子视图数量: " + rightContainer.getChildCount());

            // 读取摄像头状态（取不到时视为开启）
            boolean cameraEnabled = true;
            // The camera state decides whether showPrivateChat adds a black background under the
            // border. Without a manager or device the camera counts as on, so no black fill is
            // added.
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            if (privateChatManager != null) {
                CameraDevice cameraDevice = privateChatManager.getCameraDevice();
                if (cameraDevice != null) {
                    cameraEnabled = cameraDevice.isCameraEnabled();
                }
            }
            Logger.info("PKV2-DEBUG: [PrivateChat] 摄像头状态: " + (cameraEnabled ? "开启" : "关闭"));

            // 防闪动：检查容器当前位置是否与期望位置一致，参数生效后再显示
            int containerWidth = getWidth();
            boolean needsPositionFix = false;
            
            // The position check needs this view's width. When the width is 0, the window is shown
            // without a position correction.
            if (containerWidth > 0 && rightContainer != null && smallWindowWidth > 0 && smallWindowHeight > 0) {
                // 计算期望的位置（距离右侧 customSmallRightMargin 像素）
                int desiredLeft = (int) (containerWidth - smallWindowWidth - customSmallRightMargin);
                // For a 1080 px container, a 300 px window and a 30 px margin, desiredLeft is 750;
                // desiredTop is smallWindowTop truncated.
                int desiredTop = (int) smallWindowTop;
                
                ViewGroup.LayoutParams currentLayoutParams = rightContainer.getLayoutParams();
                FrameLayout.LayoutParams currentParams;
                if (currentLayoutParams instanceof FrameLayout.LayoutParams) {
                    currentParams = (FrameLayout.LayoutParams) currentLayoutParams;
                } else {
                    currentParams = new FrameLayout.LayoutParams((int) smallWindowWidth, (int) smallWindowHeight);
                }
                
                int currentMarginLeft = currentParams.leftMargin;
                int currentMarginTop = currentParams.topMargin;
                
                // 检查LayoutParams是否与期望位置一致
                boolean marginMismatch = currentMarginLeft != desiredLeft || currentMarginTop != desiredTop;
                
                // 获取 translationX 和 translationY，如果它们不为0，这可能是动画留下的
                float currentTranslationX = rightContainer.getTranslationX();
                float currentTranslationY = rightContainer.getTranslationY();
                // getX/getY include translation, so a window moved by setX (drag, preset or
                // animation) reads as misplaced even when its margins are right.
                float currentX = rightContainer.getX();
                float currentY = rightContainer.getY();
                
                // 详细日志：记录当前位置的各种信息
                Logger.info("PKV2-I: [PrivateChat] 📍 位置检查详情:");
                Logger.info("PKV2-I: [PrivateChat]   当前margin: left=" + currentMarginLeft + ", top=" + currentMarginTop);
                Logger.info("PKV2-I: [PrivateChat]   期望margin: left=" + desiredLeft + ", top=" + desiredTop);
                Logger.info("PKV2-I: [PrivateChat]   当前translation: X=" + currentTranslationX + ", Y=" + currentTranslationY);
                Logger.info("PKV2-I: [PrivateChat]   当前getX/Y: X=" + currentX + ", Y=" + currentY);
                
                // 检查实际位置与期望位置的差异（经过 translation 影响后）
                boolean actualPositionMismatch = Math.abs(currentX - desiredLeft) > 1.0f || Math.abs(currentY - desiredTop) > 1.0f;
                
                // 如果LayoutParams不正确，或者实际位置因为translation而不正确，都需要修正
                if (marginMismatch || actualPositionMismatch) {
                    // Zeroing translation here also drops a dragged position, since drags are
                    // stored in translation. In chat mode onLayout puts savedX/savedY back while a
                    // drag position is saved.
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 显示前检测到位置不正确，使用LayoutParams重新设置");
                    Logger.warn("PKV2-W: [PrivateChat] 当前位置: (" + currentX + "," + currentY + "), 期望位置: (" + desiredLeft + "," + desiredTop + ") " +
                               "参数来源: " + (smallWindowWidth > 0 ? "已设置" : "默认值"));
                    
                    // 完整设置 width/height/leftMargin/topMargin，确保位置稳定
                    currentParams.width = (int) smallWindowWidth;
                    currentParams.height = (int) smallWindowHeight;
                    currentParams.leftMargin = desiredLeft;
                    currentParams.topMargin = desiredTop;
                    currentParams.rightMargin = 0;
                    currentParams.bottomMargin = 0;
                    // 设置 gravity 为 start|top，leftMargin 才能生效
                    currentParams.gravity = Gravity.START | Gravity.TOP;
                    // 清除动画可能留下的 translation，确保位置只由 leftMargin/topMargin 控制
                    rightContainer.setTranslationX(0f);
                    rightContainer.setTranslationY(0f);
                    rightContainer.setLayoutParams(currentParams);
                    rightContainer.requestLayout();
                    Logger.info("PKV2-I: [PrivateChat] ✅ 位置已通过LayoutParams修正为: leftMargin=" + desiredLeft + ", topMargin=" + desiredTop);
                    needsPositionFix = true;
                } else {
                    Logger.debug("PKV2-D: [PrivateChat] 位置正确: margin=(" + currentParams.leftMargin + "," + currentParams.topMargin + ")");
                }
            }
            
            // 使用lambda将 cameraEnabled 作为 effectively-final 变量捕获
            final boolean finalCameraEnabled = cameraEnabled;
            Runnable showRunnable = () -> showPrivateChat(finalCameraEnabled);
            
            // After a correction the show waits one post, so the container is not made visible at
            // the old position before the new params are laid out.
            if (needsPositionFix) {
                // 位置已修正，延迟一帧后再显示
                Logger.info("PKV2-I: [PrivateChat] 📍 位置已修正，延迟一帧后显示");
                rightContainer.post(showRunnable);
            } else {
                // 位置正确，直接显示
                showRunnable.run();
            }
        } catch (Exception e) {
            // On any failure the shown flag is cleared, so the next call retries the whole show.
            isSmallWindowShown = false; // 显示失败，重置标志
            Logger.error("PKV2-E: [PrivateChat] 显示小窗口失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 校正左右容器尺寸，并输出布局完成后的实际位置
     */
    public final void fixContainerSizes(int width, int height) {
        // Posted by the PK branch of applyModeImmediately to force both containers back to the
        // given size after the first layout. It does not touch positions, and it requests layouts
        // only when something changed.
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        boolean fixed = false;
        if (leftParams.width != width || leftParams.height != height) {
            Logger.warn("PKV2-LAYOUT: 🔧 左侧容器尺寸异常，强制修复: "
                    + leftParams.width + "x" + leftParams.height + " -> " + width + "x" + height);
            leftParams.width = width;
            leftParams.height = height;
            leftContainer.setLayoutParams(leftParams);
            fixed = true;
        }
        if (rightParams.width != width || rightParams.height != height) {
            Logger.warn("PKV2-LAYOUT: 🔧 右侧容器尺寸异常，强制修复: "
                    + rightParams.width + "x" + rightParams.height + " -> " + width + "x" + height);
            rightParams.width = width;
            rightParams.height = height;
            rightContainer.setLayoutParams(rightParams);
            fixed = true;
        }
        if (fixed) {
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();
            Logger.info("PKV2-LAYOUT: 🔧 容器尺寸已修复并触发重新布局");
        }
        Logger.info("PKV2-LAYOUT: 🔍 布局应用完成后的实际位置验证:");
        Logger.info("PKV2-LAYOUT:   左侧容器实际位置: " + (int) leftContainer.getX() + ","
                + (int) leftContainer.getY() + " " + leftContainer.getWidth() + "x" + leftContainer.getHeight() + "px");
        Logger.info("PKV2-LAYOUT:   右侧容器实际位置: " + (int) rightContainer.getX() + ","
                + (int) rightContainer.getY() + " " + rightContainer.getWidth() + "x" + rightContainer.getHeight() + "px");
        Logger.info("PKV2-LAYOUT:   左侧容器可见性: " + leftContainer.getVisibility());
        Logger.info("PKV2-LAYOUT:   右侧容器可见性: " + rightContainer.getVisibility());
    }

    /**
     * 递归显示容器中的视频渲染视图（跳过由各模式自行管理的RTMP播放视图）
     */
    public final void showVideoViewsIn(ViewGroup group) {
        String side = (group == leftContainer) ? "左侧" : "右侧";
        Logger.info("PlayerLayoutContainer 🔥📺 开始显示" + side + "容器中的视频视图");
        int shownCount = 0;
        try {
            // bringToFront moves a child to the end, so the children are listed before any move.
            View[] children = new View[group.getChildCount()];
            for (int i = 0; i < children.length; i++) children[i] = group.getChildAt(i);
            for (View child : children) {
                String simpleName = child.getClass().getSimpleName();
                // Views whose class name has none of the four video markers are searched into.
                // Views with a marker are shown, unless the name also contains one of the two
                // excluded substrings; those are left alone.
                if (!simpleName.contains("TextureView") && !simpleName.contains("SurfaceView")
                        && !simpleName.contains("VideoView") && !simpleName.contains("RenderView")) {
                    if (child instanceof ViewGroup) {
                        showVideoViewsIn((ViewGroup) child);
                    }
                } else if (!simpleName.contains("TXCloud") && !simpleName.contains("CloudVideo")) {
                    Logger.info("PlayerLayoutContainer 🔥 显示视频渲染视图: " + simpleName
                            + " (之前可见: " + (child.getVisibility() == View.VISIBLE)
                            + ", 之前alpha: " + child.getAlpha() + ")");
                    child.setVisibility(View.VISIBLE);
                    child.setAlpha(1.0F);
                    // Moving the view last and setting Z to 10 mirrors elevateVideoViews, so video
                    // draws above avatars and name text in the same container.
                    child.bringToFront();
                    child.setZ(10.0F);
                    Logger.info("PlayerLayoutContainer 🔧 视频画面层级设置: Z=10.0, alpha=1.0");
                    shownCount++;
                } else {
                    Logger.debug("PlayerLayoutContainer 🔧 跳过RTMP播放视图: " + simpleName
                            + " (由各模式自行管理可见性)");
                }
            }
            Logger.info("PlayerLayoutContainer 🔥📺 " + side + "容器显示完成 - 共显示了" + shownCount + "个视频视图");
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer ❌ 显示TextureView失败: " + e.getMessage());
        }
    }

    /**
     * SINGLE模式布局补救：位置不在(0,0)时强制重置
     */
    public final void repairSingleModeLayout() {
        // ✅ 必须是SINGLE模式，其他都 return
        if (currentMode != LayoutMode.SINGLE) {
            // modeSwitchTask is cleared on both exits, so cancelSingleAndFullscreenTasks does not
            // try to remove a task that has already run.
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] SINGLE验证任务跳过: 当前模式已是 " + currentMode);
            modeSwitchTask = null;
            return;
        }
        float x = leftContainer.getX();
        float y = leftContainer.getY();
        Logger.info("PlayerLayoutContainer 🔥 [SINGLE模式修复] 修复后 - X:" + x + ", Y:" + y + ", W:" + leftContainer.getWidth() + ", H:" + leftContainer.getHeight());
        // Any non-zero x or y counts, so even half a pixel left by an animation is reset, together
        // with translation.
        if (x != 0 || y != 0) {
            Logger.warn("PlayerLayoutContainer 🔥 [SINGLE模式修复] 位置异常！强制重置X/Y");
            leftContainer.setX(0);
            leftContainer.setY(0);
            leftContainer.setTranslationX(0);
            leftContainer.setTranslationY(0);
            leftContainer.invalidate();
            leftContainer.requestLayout();
        }
        modeSwitchTask = null;
    }

    /**
     * 启动小窗持续监听（每500ms检查一次，3秒后自动停止）
     */
    public final void startPrivateChatMonitor() {
        if (isPrivateChatMonitorRunning) {
            Logger.info("PKV2-I: [PrivateChatMonitor] ⚠️ 监听已在运行，跳过重复启动");
            return;
        }
        isPrivateChatMonitorRunning = true;
        Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 启动小窗持续监听机制（每500ms检查一次）");
        privateChatMonitorTask = new Runnable() {
            @Override
            public void run() {
                // The loop reposts itself every 500 ms while both checks hold. The first failed
                // check ends it for good, but isPrivateChatMonitorRunning stays true, so later
                // starts are skipped until stopPrivateChatMonitor runs.
                if (isPrivateChatMonitorRunning
                        && isRemoteVideoCanvasReady) {
                    monitorPrivateChatWindow();
                    if (isPrivateChatMonitorRunning) {
                        mainHandler.postDelayed(this, 500L);
                    }
                    return;
                }
                Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 监听已停止或私聊已结束，退出监听");
            }
        };
        // Both tasks go on mainHandler. stopPrivateChatMonitor can remove the repeating one
        // through its field. The 3 s stop task is never stored, so nothing here removes it.
        mainHandler.postDelayed(privateChatMonitorTask, 500L);
        // This one-shot task stops the monitor 3 s later if it is still running: it removes the
        // 500 ms task and clears the running flag.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPrivateChatMonitorRunning) {
                    Logger.info("PKV2-I: [PrivateChatMonitor] ⏱️ 接通3秒后，自动停止心跳监听");
                    stopPrivateChatMonitor();
                    Logger.info("PKV2-I: [PrivateChatMonitor] ✅ 小窗已稳定，心跳已停止，用户可自由拖动");
                }
            }
        }, 3000L);
    }

    /**
     * 重试布局应用1次
     */
    public final void retryLayoutOnce() {
        // Called 100 ms after applyPrivateChatLayout found this view without a size. A second
        // failure does not retry again; it falls back to applyFallbackLayout, which can place the
        // window using the display width.
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 重试成功，容器尺寸: " + w + "x" + h + "px");
            applyPrivateChatLayout();
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ 重试后容器尺寸仍为0，放弃应用布局");
            applyFallbackLayout();
        }
        retryLayoutTask = null;
    }

    /**
     * 停止小窗持续监听
     */
    public final void stopPrivateChatMonitor() {
        if (isPrivateChatMonitorRunning) {
            // Clearing the flag first also ends a pass that is already running, because the loop
            // re-checks the flag before re-posting itself.
            isPrivateChatMonitorRunning = false;
            Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 停止小窗持续监听");
            // Callbacks are removed only from mainHandler's queue.
            if (privateChatMonitorTask != null) {
                mainHandler.removeCallbacks(privateChatMonitorTask);
                this.privateChatMonitorTask = null;
            }
        }
    }

    /**
     * 尝试显示小窗（私聊进行中且小窗尚未显示时）
     */
    public final void tryShowSmallWindow(PrivateChatManager pcm) {
        // Proceeds only for an active chat whose window is not yet shown. The manager's
        // pending-show flag is cleared before showSmallWindowWithBorder, which may still decide to
        // wait for the right size.
        if (pcm.isActive() && !isSmallWindowShown) {
            Logger.info("PKV2-I: [PrivateChat] 🎬 布局完成后显示小窗");
            pcm.setPendingShow(false);
            showSmallWindowWithBorder();
            return;
        }
        Logger.debug("PKV2-D: [PrivateChat] 私聊已结束或小窗已显示，跳过显示");
    }

    /**
     * The gates run in order: chat params, the 5 s chat protection, and the same-mode case (with a
     * SINGLE repair). Then any running animation is cancelled, the request is parked on zero
     * height, and finally the mode is animated or applied at once.
     */
    public void switchToMode(LayoutMode mode, boolean animate) {
        Logger.info("PlayerLayoutContainer switchToMode called - target: " + mode + ", animate: " + animate + ", current: " + currentMode);
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [switchToMode] 入口 → target=" + mode + ", animate=" + animate +
                    ", leftContainer: size=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() +
                    ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY() +
                    ", layoutParams=" + leftContainer.getLayoutParams().width + "x" + leftContainer.getLayoutParams().height);
        }
        if (rightContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [switchToMode] 入口 → rightContainer: size=" + rightContainer.getWidth() + "x" + rightContainer.getHeight() +
                    ", visible=" + (rightContainer.getVisibility() == View.VISIBLE));
        }

        // 私聊模式需等参数设置后再切换
        if (mode == LayoutMode.PRIVATE_CHAT && !hasPrivateChatParams) {
            // The request is parked, not dropped. checkPrivateChatParams after 1 s only logs; the
            // real replay comes from setPrivateChatLayoutParams.
            Logger.warn("PlayerLayoutContainer ⚠️ 延迟切换到私聊模式，等待参数设置");
            pendingMode = LayoutMode.PRIVATE_CHAT;
            pendingAnimate = animate;
            postDelayed(() -> checkPrivateChatParams(), 1000L);
            return;
        }

        // 私聊模式不允许被意外重置
        if (currentMode == LayoutMode.PRIVATE_CHAT && isPrivateChatActive && mode != LayoutMode.PRIVATE_CHAT && !isAllowedToResetPrivateChat) {
            // Leaving chat mode is refused for 5 s after the params arrived, unless
            // exitPrivateChatMode allowed it. A SINGLE request 3200 ms in is ignored; one at 6000
            // ms goes through with a warning.
            long timeSincePrivateChatStart = System.currentTimeMillis() - lastEventTime;
            if (timeSincePrivateChatStart < 5000L) {  // 5秒保护期
                Logger.warn("PlayerLayoutContainer ⚠️ 阻止私聊模式被意外重置 - 保持PRIVATE_CHAT模式 (私聊时长: " + timeSincePrivateChatStart + "ms)");
                return;
            }
            Logger.warn("PlayerLayoutContainer ⚠️ 私聊模式被切换到 " + mode + " (私聊时长: " + timeSincePrivateChatStart + "ms)");
        }

        if (currentMode == mode) {
            Logger.debug("PlayerLayoutContainer Already in target mode: " + mode);

            // ✅ 补救：如果模式标记是SINGLE，但实际布局不对，强制重新应用
            if (mode == LayoutMode.SINGLE) {
                int actualWidth = leftContainer.getWidth();
                float actualX = leftContainer.getX();
                float actualY = leftContainer.getY();
                int containerWidth = getWidth();

                // SINGLE模式应该占满全宽，位置在(0,0)
                boolean isValid = (actualWidth <= 0 || !(actualWidth < containerWidth * 0.9)) && !(actualX > 10) && !(actualY > 10);

                // The layout counts as valid when the left container is unmeasured or at least 90
                // % of this view's width, and neither x nor y exceeds 10 px. With a 1080 px view,
                // a 540 px wide container fails and a 1000 px one passes.
                if (isValid) {
                    Logger.debug("PlayerLayoutContainer ✅ SINGLE模式布局验证通过，实际布局正确");
                    return;
                }

                // 刚切换过模式时处于保护期，不强制全屏
                long timeSinceLastSwitch = System.currentTimeMillis() - lastRoomSwitchTime;
                // lastRoomSwitchTime is stamped below on each real switch, so a SINGLE repair
                // within 800 ms of one is skipped and a half-width layout is not stretched.
                if (timeSinceLastSwitch < 800L) {
                    Logger.info("PlayerLayoutContainer 🛡️ [闪烁修复] 房间切换保护期(" + timeSinceLastSwitch + "ms < 800ms)");
                    Logger.info("PlayerLayoutContainer 🛡️ 跳过SINGLE布局强制应用，等待正确的布局指令");
                    Logger.info("PlayerLayoutContainer 🛡️ 原因：从PK房间切到PK房间时，布局可能还是半屏，不应强制全屏");
                    return;
                }

                Logger.warn("PlayerLayoutContainer ⚠️ 模式标记是SINGLE，但实际布局不正确！");
                Logger.warn("PlayerLayoutContainer ⚠️ 实际布局: " + actualWidth + "x" + leftContainer.getHeight() + " at (" + actualX + "," + actualY + "), 容器: " + containerWidth);
                Logger.warn("PlayerLayoutContainer 🔥 强制重新应用SINGLE布局");
                // The repair goes through updateLayoutForFullScreen, which also hides the right
                // container and has its own 800 ms debounce.
                updateLayoutForFullScreen();
                notifyLayoutModeChanged(LayoutMode.SINGLE);
            }

            return;
        }

        // ✅ 记录模式切换时间戳（用于保护期判断）
        lastRoomSwitchTime = System.currentTimeMillis();

        // The running animation is cancelled. Its end listener then runs synchronously and may
        // write its own target mode before this switch is applied.
        if (animating) {
            Logger.warn("PlayerLayoutContainer Animation in progress, canceling...");
            cancelAnimator();
        }

        // 高度为0时记录待切换的目标模式
        if (getHeight() == 0) {
            // Height 0 means this view has not been laid out yet. onSizeChanged replays the parked
            // mode once the height is positive.
            Logger.warn("PlayerLayoutContainer Container height is 0, setting pending mode: " + mode);
            pendingMode = mode;
            pendingAnimate = animate;
            return;
        }

        // Animated switches report start and end over EventBridge; immediate ones report through
        // notifyLayoutModeChanged.
        if (animate) {
            switchLayoutMode(mode);
            return;
        }
        applyModeImmediately(mode);
    }

    /**
     * 条件满足时显示小窗
     */
    public final void showSmallWindowIfReady() {
        // Same four conditions as fallbackShowSmallWindowIfReady and checkFallbackSmallWindow; all
        // three end in fallbackShowSmallWindow.
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && smallWindowWidth > 0.0 && smallWindowHeight > 0.0) {
            fallbackShowSmallWindow();
        }
    }

    /**
     * Reads position, avatarUrl, name and showAvatar from a raw map. A missing showAvatar counts
     * as false. A value of the wrong type throws a ClassCastException, which the catch only logs.
     */
    public void applyAvatarInfo(Map avatarInfo) {
        try {
            String position = (String) avatarInfo.get("position");
            String avatarUrl = (String) avatarInfo.get("avatarUrl");
            String userName = (String) avatarInfo.get("name");  // ✅ 获取用户名
            boolean showAvatar = (Boolean) avatarInfo.getOrDefault("showAvatar", Boolean.FALSE);

            Logger.info("PlayerLayoutContainer 🎭 更新" + position + "侧头像: " + avatarUrl + ", 显示: " + showAvatar);
            ImageView targetView = ("left".equals(position)) ? leftAvatar : rightAvatar;
            TextView textView = ("left".equals(position)) ? bigNameText : rightName;
            boolean isSmallWindow = ("right".equals(position));
            if (targetView == null || textView == null) {
                Logger.warn("PlayerLayoutContainer " + position + "侧视图为空");
                return;
            }
            // 如果showAvatar为false或avatarUrl为空，隐藏所有
            if (!showAvatar || avatarUrl == null || avatarUrl.isEmpty()) {
                // Hiding is the default: unless showAvatar is true and the URL is non-empty, both
                // the avatar and its name text are hidden.
                targetView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                Logger.info("PlayerLayoutContainer ❌ " + position + "侧头像和文字已隐藏");
                return;
            }
            loadAvatar(targetView, avatarUrl, userName, "left".equals(position));
            targetView.setVisibility(View.VISIBLE);

            // The style background is set after loadAvatar. For a missing file it replaces the
            // hash colour loadAvatar just painted. A later successful load clears the background
            // to transparent.
            applyAvatarBackground(targetView, isSmallWindow);

            if (userName != null && !userName.isEmpty()) {
                textView.setText(userName);
                if (isSmallWindow) {
                    // ✅ 小窗口：小字体
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    Logger.info("PlayerLayoutContainer 🔤 小窗口：设置文字内容 - " + userName);
                } else {
                    // ✅ 大窗口：正常字体
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    Logger.info("PlayerLayoutContainer 🔤 大窗口：设置文字内容 - " + userName);
                }
            }

            Logger.info("PlayerLayoutContainer ✅ " + position + "侧头像显示完成: " + avatarUrl);

        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎭 更新头像失败: " + e.getMessage());
        }
    }

    /**
     * 降级方案：延迟检查后用已设置的参数显示小窗
     */
    public final void checkFallbackSmallWindow() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：延迟检查开始 - isSmallWindowShown="
                + isSmallWindowShown + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow
                + ", isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady + ", smallWindowWidth="
                + smallWindowWidth + ", smallWindowHeight=" + smallWindowHeight);
        // Runs 500 ms after applyPrivateChatLayout when no active manager was found and the remote
        // canvas was not yet ready. It checks only the window's own flags and size, not the
        // canvas.
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && smallWindowWidth > 0.0 && smallWindowHeight > 0.0) {
            Logger.warn("PKV2-W: [PrivateChat] PrivateChatManager不可用，使用已设置的参数显示小窗（降级方案-延迟保底）");
            fallbackShowSmallWindow();
            return;
        }
        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：条件不满足，跳过显示 - isSmallWindowShown="
                + isSmallWindowShown + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow
                + ", smallWindowWidth=" + smallWindowWidth + ", smallWindowHeight=" + smallWindowHeight);
    }

     /**
      * Returns to one full-size player. The left params become MATCH_PARENT with no margins,
      * currentMode becomes SINGLE, rightContainer is hidden and moved to 0,0, and a
      * FullscreenReset built with the old size is posted on leftContainer.
      */
     public void updateLayoutForFullScreen() {
        // 🛡️ 取消待执行的PK布局验证任务，防止闪现
        // The pending PK check is cancelled before the debounce return, so even a skipped call
        // still drops it.
        if (pkLayoutCheckTask != null) {
            removeCallbacks(pkLayoutCheckTask);
            Logger.info("PlayerLayoutContainer 🛡️ [PK结束修复] 取消待执行的PK布局验证任务");
            this.pkLayoutCheckTask = null;
        }
 
        // 🔥 入口时记录修改前的布局状态
        Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] 入口 - currentMode=" + this.currentMode);
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] 修改前leftContainer: " +
                     "actualSize=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() +
                     ", x=" + leftContainer.getX() + ", y=" + leftContainer.getY() +
                     ", layoutParams=" + leftContainer.getLayoutParams().width + "x" + leftContainer.getLayoutParams().height);
        }
 
        // 🔥 短时间防抖（800ms内不重复修复）
        long currentTime = System.currentTimeMillis();
        // Both conditions are needed to skip: fullScreenApplied set, and endTime less than 800 ms
        // old.
        if (currentTime - endTime < 800L && fullScreenApplied) {
            Logger.debug("PlayerLayoutContainer 🔥 全屏布局更新防抖：距离上次修复仅 " + (currentTime - endTime) + "ms，跳过");
            Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForFullScreen] ⚠️ 被防抖跳过！");
            return;
        }
 
        Logger.info("PlayerLayoutContainer 🔥 更新布局为全屏模式");
 
        // 🔥 在PK模式和SINGLE模式之间切换时，同步模式状态
        if (currentMode != LayoutMode.SINGLE) {
            Logger.info("PlayerLayoutContainer 🔥 模式状态同步更新: " + currentMode + " -> SINGLE");
            currentMode = LayoutMode.SINGLE;
        }
 
        // 记录修复前的状态
        float beforeX = leftContainer.getX();
        // The pre-change position and size are captured before the params change; the width and
        // height are handed to FullscreenReset.
        float beforeY = leftContainer.getY();
        int beforeWidth = leftContainer.getWidth();
        int beforeHeight = leftContainer.getHeight();
 
        Logger.info("PlayerLayoutContainer 🔥 全屏恢复前状态: " + beforeWidth + "x" + beforeHeight +
                " at (" + beforeX + "," + beforeY + ")");
 
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        // 🔥 清除所有margin，确保全屏时占满整个屏幕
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
 
        // 🔥 隐藏右侧容器，确保全屏时只显示一个播放窗口
        rightContainer.setVisibility(GONE);
        // Resetting x/y to 0 discards the PK position; whichever mode comes next sets its own
        // position.
        rightContainer.setX(0.0F);
        rightContainer.setY(0.0F);
 
        requestLayout();
        invalidate();
 
        Logger.info("PlayerLayoutContainer 🔥 全屏布局更新完成");
    }
    
    /**
     * 强制小窗布局的保底循环
     */
    public final void forceSmallWindowLayout() {
        showSmallWindowWithBorder(); // 重新执行整个小窗布局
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

        // 🔥 在入口处立即同步设置模式状态，确保后续逻辑正确执行
        if (currentMode != LayoutMode.PK_DUAL) {
            // The mode is switched and SINGLE tasks are cancelled first, so nothing queued by a
            // previous full-screen pass can overwrite this layout.
            Logger.info("PlayerLayoutContainer 🔥 [闪现修复] 立即设置模式状态: " + currentMode + " → PK_DUAL");
            Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PK_DUAL (来源: updateLayoutForPK入口)");
            currentMode = LayoutMode.PK_DUAL;
        }

        // 清理SINGLE模式及全屏相关的待执行任务
        cancelSingleAndFullscreenTasks();

        // 转换单位
        int pxTop = dpToPx(top != null ? top.doubleValue() : 200.0); // 默认200dp
        // Null arguments fall back to 200 dp top and 300 dp height, which are 600 and 900 px at
        // density 3.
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
        // Short physical edge, e.g. 1080 for a 1080x2400 panel in either orientation.
        int realScreenWidth = Math.min(physicalWidth, physicalHeight);
        
        Logger.info("PlayerLayoutContainer [updateLayoutForPK] realMetrics: " + physicalWidth + "x" + physicalHeight + 
                 ", screenWidth=" + realScreenWidth);
        
        // 先获取getWidth()，如果等于物理屏幕宽度，直接使用；否则使用物理屏幕宽度
        int containerWidth = getWidth();
        int screenWidth;
        
        // Every branch except exact equality ends with the physical width, so getWidth() is used
        // only when it already equals it.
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
        // A given width is in dp, so 180 dp at density 3 gives 540 px. Otherwise each half is
        // screenWidth / 2, e.g. 540 px, rounding down for odd widths.
        if (smallWindowWidth != null) {
            pxWidth = dpToPx(smallWindowWidth);
        } else {
            pxWidth = screenWidth / 2;
        }
        
        // 🔥 在设置模式状态后，立即应用左侧容器的初始布局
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
        // The right half starts exactly at the left width, so the two containers touch with no
        // gap: 540 + 540 = 1080.
        rightContainer.setY(pxTop);
        rightContainer.setVisibility(VISIBLE);
        Logger.info("PlayerLayoutContainer 🔥 PK布局更新完成 - 左侧容器: (0," + pxTop + ") " + pxWidth + "x" + pxHeight + ", 右侧容器: (" + pxWidth + "," + pxTop + ") " + pxWidth + "x" + pxHeight);
    }
    
    /**
     * 私聊模式下强制小窗布局的超时保底，确保小窗始终显示
     */
    public final void enforcePrivateChatLayout() {
        // 🔥 小窗未显示、允许显示且已有小窗尺寸时，强制显示
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && smallWindowWidth > 0.0 && smallWindowHeight > 0.0) {
            // Posted 1 s after applyPrivateChatLayout. If the window still has not been shown, it
            // clears the manager's full-screen flag, writes the margin params directly and posts a
            // full show attempt.
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒超时，小窗仍未显示，使用已设置的参数强制显示（终极保底）");
            
            // 获取 PrivateChatManager 中缓存的 SDK 层全屏开启状态
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            if (privateChatManager != null && privateChatManager.isSdkFullScreen()) {
                // 强行关闭 SDK 的全屏
                privateChatManager.setSdkFullScreen(false);
            }
            
            // 使用已保存的小窗参数，直接设置layoutParams
            if (rightContainer != null) {
                int viewWidth = getWidth(); // 获取组件宽度
                // With a width of 0, no params change, but forceSmallWindowLayout is still posted
                // below.
                if (viewWidth > 0) {
                    double width = smallWindowWidth;
                    double height = smallWindowHeight;
                    double top = smallWindowTop;
                    
                    // leftMargin = 容器宽度 - 小窗宽度 - 自定义右边距
                    int leftMargin = (int)(viewWidth - width - customSmallRightMargin);
                    // For a width of 1080, a 300 px window and a 30 px margin, leftMargin is 750;
                    // topMargin is the stored top truncated to int.
                    int topMargin = (int)top;
                    
                    android.view.ViewGroup.LayoutParams currentParams = rightContainer.getLayoutParams();
                    FrameLayout.LayoutParams layoutParams;
                    if (currentParams instanceof FrameLayout.LayoutParams) {
                        layoutParams = (FrameLayout.LayoutParams) currentParams;
                    } else {
                        layoutParams = new FrameLayout.LayoutParams((int)width, (int)height);
                    }
                    
                    // 🔥 保底机制：直接设置LayoutParams位置，确保小窗立即显示
                    Logger.info("PKV2-I: [PrivateChat] 保底机制：设置LayoutParams位置 leftMargin=" + leftMargin + ", topMargin=" + topMargin);
                    
                    layoutParams.width = (int)width;
                    layoutParams.height = (int)height;
                    layoutParams.leftMargin = leftMargin;
                    layoutParams.topMargin = topMargin;
                    layoutParams.rightMargin = 0; // 🔥 清零rightMargin，避免leftMargin和rightMargin同时生效导致定位错乱
                    layoutParams.bottomMargin = 0;
                    layoutParams.gravity = Gravity.TOP | Gravity.START; // 🔥 明确使用TOP|START，leftMargin/topMargin相对于左上角
                    
                    // 🔥 确保 translation 重置（防黑屏）
                    rightContainer.setTranslationX(0.0F);
                    rightContainer.setTranslationY(0.0F);
                    
                    rightContainer.setLayoutParams(layoutParams);
                    rightContainer.requestLayout(); // 强制布局
                }
            }
            
            // forceSmallWindowLayout only calls showSmallWindowWithBorder, which repeats its
            // permission, size and border checks.
            rightContainer.post(() -> forceSmallWindowLayout());
            return;
        }
        // 小窗已显示，正常保底
        Logger.debug("PKV2-D: [PrivateChat] 小窗已正常显示");
    }

    /**
     * Compares both containers with the PK target and repairs any difference in size, position,
     * visibility or child params. It then requests layout and schedules a follow-up. It does
     * nothing outside PK_DUAL.
     */
    public void validatePkLayout() {
        // 非主线程调用时切换到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A call from another thread posts requestRelayout, which runs this method again on
            // the main thread, and returns without checking anything.
            Logger.error("PlayerLayoutContainer ❌ [JNI-SAFE] validateAndFixPKLayout必须在UI线程执行！当前线程: " + Thread.currentThread().getName());
            // 自动切换到主线程
            post(() -> requestRelayout());
            return;
        }

        if (currentMode != LayoutMode.PK_DUAL) {
            Logger.debug("PlayerLayoutContainer 跳过PK布局验证 - 当前模式: " + currentMode);
            return;
        }

        // 验证displayMetrics合理性
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The smaller display side is taken as the portrait width. A landscape 2400x1080 reading
        // gives 1080 and logs a warning.
        int validWidth = Math.min(screenWidth, screenHeight);
        if (screenWidth != validWidth) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] displayMetrics宽高异常(宽=" + screenWidth + " > 高=" + screenHeight + ")，使用较小值: " + validWidth);
        }

        // 容器宽度与屏幕宽度不一致或为0时使用屏幕宽度
        int containerWidth = getWidth();
        int actualContainerWidth = containerWidth;

        // getWidth() is trusted only when it already equals that width; a different positive
        // value, or 0, is replaced. 1080 gives targetWidth 540.
        if (containerWidth != validWidth && containerWidth > 0) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] getWidth()=" + containerWidth + " 与屏幕宽度=" + validWidth + " 不一致，使用屏幕宽度");
            actualContainerWidth = validWidth;
        } else if (containerWidth == 0) {
            Logger.warn("PlayerLayoutContainer ⚠️ [validateAndFixPKLayout] getWidth()返回0，使用屏幕宽度: " + validWidth);
            actualContainerWidth = validWidth;
        } else {
            actualContainerWidth = containerWidth;
        }

        int targetWidth = actualContainerWidth / 2; // PK模式下每个容器占容器的一半

        int targetHeight;
        int targetTop;

        // Height and top come, in order, from the stored params, then from PlayerManager's cached
        // values, then from this view's own height with a top of 0. Cached values are copied into
        // the fields, which also sets hasCustomPKParams.
        if (hasCustomPKParams && customPKHeight > 0) {
            // 使用自定义参数(dp转px)
            targetHeight = dpToPx(customPKHeight);
            targetTop = dpToPx(customPKTop);
            Logger.info("PlayerLayoutContainer 🔍 使用自定义PK参数 - height: " + customPKHeight + "dp, top: " +
                    customPKTop + "dp");
        } else {
            // 优先从PlayerManager获取缓存参数,而非直接使用容器高度
            PlayerManager playerManager = PlayerManager.getInstance();
            Double cachedHeight = playerManager != null ? playerManager.getCachedPkHeight() : null;
            Double cachedTop = playerManager != null ? playerManager.getCachedPkTop() : null;
            if (cachedHeight != null && cachedHeight > 0) {
                // 正常路径:使用缓存参数
                targetHeight = dpToPx(cachedHeight);
                targetTop = cachedTop != null ? dpToPx(cachedTop) : 0;
                Logger.info("PlayerLayoutContainer 🔍 [471修复] 从PlayerManager获取缓存PK参数 - height: " + cachedHeight + "dp, top: " +
                        cachedTop + "dp");
                // 同步到成员变量
                customPKHeight = cachedHeight;
                customPKTop = cachedTop != null ? cachedTop : 0;
                hasCustomPKParams = true;
            } else {
                // 无自定义参数且无缓存时,告警并以容器高度兜底
                targetHeight = getHeight();
                targetTop = 0;
                Logger.error("PlayerLayoutContainer ⚠️ [471修复] 无自定义参数且无缓存！使用容器高度: " + targetHeight + "px");
                Logger.error("PlayerLayoutContainer ⚠️ [471修复] 请确保 Flutter 层调用 updateVideoLayout 时传递 pkTop 和 pkHeight 参数");
            }
        }

        Logger.info("PlayerLayoutContainer 🔍 PK布局验证开始 - containerWidth: " + actualContainerWidth +
                ", 目标尺寸: " + targetWidth + "x" + targetHeight + ", 目标top: " + targetTop);

        // 记录当前实际尺寸
        int actualLeftWidth = leftContainer.getWidth();
        int actualLeftHeight = leftContainer.getHeight();
        int actualRightWidth = rightContainer.getWidth();
        int actualRightHeight = rightContainer.getHeight();

        Logger.info("PlayerLayoutContainer 🔍 当前实际尺寸 - 左侧: " + actualLeftWidth + "x" + actualLeftHeight +
                ", 右侧: " + actualRightWidth + "x" + actualRightHeight);

        boolean needFix = false;

        // 验证左侧容器
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        // Both the params and the last measured size must match. The measured size only updates
        // after a layout pass, so a container whose params were just set can still be rewritten
        // here.
        if (leftParams.width != targetWidth || leftParams.height != targetHeight ||
            actualLeftWidth != targetWidth || actualLeftHeight != targetHeight) {

            Logger.warn("PlayerLayoutContainer 🔧 左侧容器尺寸异常，需要修复:");
            Logger.warn("PlayerLayoutContainer     LayoutParams: " + leftParams.width + "x" + leftParams.height);
            Logger.warn("PlayerLayoutContainer     实际尺寸: " + actualLeftWidth + "x" + actualLeftHeight);
            Logger.warn("PlayerLayoutContainer     目标尺寸: " + targetWidth + "x" + targetHeight);

            // 修复布局参数
            leftParams.width = targetWidth;
            leftParams.height = targetHeight;
            leftContainer.setLayoutParams(leftParams);
            needFix = true;
        }

        // 验证左侧容器位置
        if (leftContainer.getX() != 0 || leftContainer.getY() != targetTop) {
            // Exact float comparison: a y of 449.5 against a 450 px target counts as wrong and is
            // reset.
            Logger.warn("PlayerLayoutContainer 🔧 左侧容器位置异常，需要修复: (" + leftContainer.getX() + "," + leftContainer.getY() +
                    ") -> (0," + targetTop + ")");
            leftContainer.setX(0);
            leftContainer.setY(targetTop);
            needFix = true;
        }

        // 验证右侧容器
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        if (rightParams.width != targetWidth || rightParams.height != targetHeight ||
            actualRightWidth != targetWidth || actualRightHeight != targetHeight) {

            Logger.warn("PlayerLayoutContainer 🔧 右侧容器尺寸异常，需要修复:");
            Logger.warn("PlayerLayoutContainer     LayoutParams: " + rightParams.width + "x" + rightParams.height);
            Logger.warn("PlayerLayoutContainer     实际尺寸: " + actualRightWidth + "x" + actualRightHeight);
            Logger.warn("PlayerLayoutContainer     目标尺寸: " + targetWidth + "x" + targetHeight);

            // 修复布局参数
            rightParams.width = targetWidth;
            rightParams.height = targetHeight;
            rightContainer.setLayoutParams(rightParams);
            needFix = true;
        }

        // 验证右侧容器位置
        if (rightContainer.getX() != targetWidth || rightContainer.getY() != targetTop) {
            Logger.warn("PlayerLayoutContainer 🔧 右侧容器位置异常，需要修复: (" + rightContainer.getX() + "," + rightContainer.getY() +
                    ") -> (" + targetWidth + "," + targetTop + ")");
            rightContainer.setX(targetWidth);
            rightContainer.setY(targetTop);
            needFix = true;
        }

        // 验证右侧容器可见性
        if (rightContainer.getVisibility() != View.VISIBLE) {
            Logger.warn("PlayerLayoutContainer 🔧 右侧容器不可见，设置为可见");
            rightContainer.setVisibility(View.VISIBLE);
            rightContainer.setAlpha(1f);
            needFix = true;
        }

        // 验证左、右容器的子视图布局参数
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            // Every child, avatars and name text included, is forced to MATCH_PARENT and made
            // VISIBLE. Alpha is kept, so a view hidden through alpha 0 stays unseen.
            View child = leftContainer.getChildAt(i);
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            boolean childNeedFix = false;

            if (childParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedFix = true;
            }
            if (childParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedFix = true;
            }

            if (childNeedFix) {
                child.setLayoutParams(childParams);
                Logger.warn("PlayerLayoutContainer 🔧 修复左侧容器子视图[" + i + "]布局参数");
                needFix = true;
            }

            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                Logger.warn("PlayerLayoutContainer 🔧 修复左侧容器子视图[" + i + "]可见性(仅VISIBLE，保持alpha=" + child.getAlpha() + ")");
                needFix = true;
            }
        }

        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            boolean childNeedFix = false;

            if (childParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedFix = true;
            }
            if (childParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                childNeedFix = true;
            }

            if (childNeedFix) {
                child.setLayoutParams(childParams);
                Logger.warn("PlayerLayoutContainer 🔧 修复右侧容器子视图[" + i + "]布局参数");
                needFix = true;
            }

            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                Logger.warn("PlayerLayoutContainer 🔧 修复右侧容器子视图[" + i + "]可见性(仅VISIBLE，保持alpha=" + child.getAlpha() + ")");
                needFix = true;
            }
        }

        // 如果需要修复，强制触发布局重新计算
        if (needFix) {
            // After any change, the next turn logs readiness, and 100 ms later relayoutPkPanels
            // re-checks with the same targets in case something resized the views in between.
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();

            leftContainer.invalidate();
            rightContainer.invalidate();
            invalidate();

            Logger.info("PlayerLayoutContainer 🔧 PK布局已修复并触发重新布局");

            // 修复后在下一帧及100ms后继续处理
            post(this::notifyPkLayoutReady);
            postDelayed(() -> relayoutPkPanels(targetWidth, targetHeight), 100);
        }

        Logger.info("PlayerLayoutContainer ✅ PK布局验证完成 - 左侧: " + leftParams.width + "x" + leftParams.height +
                " at (" + (int)leftContainer.getX() + "," + (int)leftContainer.getY() + "), 右侧: " +
                rightParams.width + "x" + rightParams.height + " at (" + (int)rightContainer.getX() + "," +
                (int)rightContainer.getY() + "), 是否需要修复: " + needFix);

    }

    // 输出私聊模式下右侧容器的状态并将其置顶
    public final void logPrivateChatLayout() {
        // Posted by applyPrivateChatLayout. Besides logging, it always ends by raising
        // rightContainer and setting its alpha to 1.
        Logger.info("PKV2-I: [PrivateChat] 验证设置结果:");
        Logger.info("PKV2-I: [PrivateChat]   左侧容器实际可见性: " + visibilityToString(leftContainer.getVisibility()));
        Logger.info("PKV2-I: [PrivateChat]   右侧容器实际可见性: " + visibilityToString(rightContainer.getVisibility()));
        Logger.info("PKV2-I: [PrivateChat]   右侧容器实际尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight() + "px");
        Logger.info("PKV2-I: [PrivateChat]   右侧容器实际位置: (" + rightContainer.getX() + "," + rightContainer.getY() + ")");
        Logger.info("PKV2-I: [PrivateChat]   右侧容器子视图数量: " + rightContainer.getChildCount());
        Logger.info("PKV2-I: [PrivateChat]   父容器尺寸: " + getWidth() + "x" + getHeight() + "px");
        Logger.info("PKV2-I: [PrivateChat]   右侧容器透明度: " + rightContainer.getAlpha());
        Logger.info("PKV2-I: [PrivateChat]   右侧容器层级: " + rightContainer.getElevation());

        // 检查子视图
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info("PKV2-I: [PrivateChat]   右侧子视图[" + i + "]: " +
                    child.getClass().getSimpleName() + " 可见性=" + visibilityToString(child.getVisibility()) +
                    " 尺寸=" + child.getWidth() + "x" + child.getHeight() + "px 透明度=" + child.getAlpha());
        }

        // 检查是否在父容器范围内
        boolean isInBounds = rightContainer.getX() >= 0 && rightContainer.getY() >= 0 &&
                rightContainer.getX() + rightContainer.getWidth() <= getWidth() &&
                rightContainer.getY() + rightContainer.getHeight() <= getHeight();
        // In bounds means fully inside this view. A window partly outside is only reported here,
        // not moved.
        Logger.info("PKV2-I: [PrivateChat]   右侧容器是否在父容器边界内: " + isInBounds);

        if (!isInBounds) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 右侧容器位置超出父容器边界，可能被裁剪！");
        }

        // 右侧容器置于最顶层
        rightContainer.bringToFront();
        // 恢复右侧容器不透明
        rightContainer.setAlpha(1f);

        Logger.info("PKV2-I: [PrivateChat] 📊 post()回调完成,边框将在布局完成后添加");
    }

    // 执行PK布局验证和修复
    public final void runPkLayoutCheck() {
        Logger.info("PlayerLayoutContainer 🔧 执行PK布局验证和修复");
        validatePkLayout();
        logViewHierarchy();
    }

    public final void switchLayoutMode(LayoutMode mode) {
        // animating is set before any animator exists, so setPKLayoutParams and
        // setPrivateChatLayoutParams hold back. The animator listeners clear it when an animation
        // ends or is cancelled.
        animating = true;
        reportLayoutAnimationStart(mode);

        if (mode == LayoutMode.PK_DUAL) {
            animateToPKMode();
            return;
        }
        animateToSingleMode();
    }

    /**
     * 验证并恢复alpha值：私聊模式下延迟检查副槽位与主槽位的显示状态
     */
    public final void verifyAndRestoreAlpha() {
        // Called 200 ms after showSmallWindow. It runs the same checks as restoreSubSlotAlpha, but
        // reads VideoViewManager itself instead of taking it as an argument.
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：延迟检查副槽位alpha");
            PlayerManager manager = PlayerManager.getInstance();
            if (manager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：PlayerManager为null");
                return;
            }

            int mode = manager.getPlayMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：当前模式=" + mode);

            // 7 为私聊模式
            if (mode != 7) {
                Logger.debug("PKV2-DIAG: [PrivateChat] 降级方案：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                return;
            }

            // 从VideoViewManager获取副槽位
            VideoViewManager vvm = VideoViewManager.getInstance();
            if (vvm == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：VideoViewManager为null");
                return;
            }

            PlayerSlot subSlot = vvm.getSubSlot();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：副槽位=" + (subSlot != null ? subSlot.getSlotName() : "null"));

            if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 降级方案：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                    + ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A")
                    + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }

            // 检查alpha，如果<1.0则恢复
            float currentAlpha = subSlot.getContainer().getAlpha();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：副槽位alpha=" + currentAlpha + ", 容器VISIBLE=" + (rightContainer.getVisibility() == View.VISIBLE));

            if (currentAlpha < 1.0f) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 降级方案：强制恢复副槽位alpha: " + currentAlpha + " → 1.0");
                subSlot.setContainerAlpha(1.0f);
                // 触发重新绘制和布局更新
                subSlot.refresh();
            } else {
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 降级方案：副槽位alpha已为1.0，无需恢复");
            }

            // 检查并修复主槽位的容器alpha与渲染视图状态
            try {
                PlayerSlot primarySlot = vvm.getMainSlot();
                if (primarySlot == null || !primarySlot.isActive() || !primarySlot.isVisible()) {
                    return;
                }
                float previousAlpha = primarySlot.getContainer().getAlpha();
                View renderView = primarySlot.getTextureView();
                if (renderView == null) {
                    return;
                }
                int renderViewVisibility = renderView.getVisibility();
                float renderViewAlpha = renderView.getAlpha();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：检查主槽位状态 - 容器alpha=" + previousAlpha
                        + ", TextureView可见性=" + renderViewVisibility + ", TextureView alpha=" + renderViewAlpha);

                boolean needsRepaint = false;
                if (previousAlpha < 1.0f) {
                    Logger.warn("PKV2-FIX: [PrivateChat] 🔧 降级方案：主槽位容器alpha < 1.0 (" + previousAlpha + ")，强制恢复为1.0");
                    primarySlot.setContainerAlpha(1.0f);
                    needsRepaint = true;
                }
                if (renderViewVisibility != View.VISIBLE) {
                    Logger.warn("PKV2-FIX: [PrivateChat] 🔧 降级方案：主槽位TextureView不可见，强制恢复为VISIBLE");
                    renderView.setVisibility(View.VISIBLE);
                    needsRepaint = true;
                }
                if (renderViewAlpha < 1.0f) {
                    Logger.warn("PKV2-FIX: [PrivateChat] 🔧 降级方案：主槽位TextureView alpha < 1.0 (" + renderViewAlpha + ")，强制恢复为1.0");
                    renderView.setAlpha(1.0f);
                    needsRepaint = true;
                }

                // 触发布局更新和重新绘制（只在需要时）
                if (needsRepaint) {
                    renderView.requestLayout();
                    renderView.invalidate();
                    Logger.info("PKV2-FIX: [PrivateChat] ✅ 降级方案：主槽位状态已恢复");
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 降级方案：检查主槽位状态异常: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 降级方案：延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

    /**
     * Animates from the current full size to two halves over 600 ms. The left container shrinks in
     * width and height and, with a top offset, slides down. The right one grows from width 0, with
     * its right edge pinned to this view's right edge, and fades in.
     */
    public final void animateToPKMode() {
        // 切换到 PK 模式：更新动画源头模式
        if (currentMode != LayoutMode.PK_DUAL) {
            // 动画开始前立即设置currentMode，让所有并发检查都能识别为PK模式
            Logger.info(TAG + " 🔥 [闪现修复] 立即设置模式状态: " + currentMode + " → PK_DUAL (动画开始前)");
            Logger.info(TAG + " 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PK_DUAL (来源: animateToPKMode入口)");
            currentMode = LayoutMode.PK_DUAL;
        }
        cancelSingleAndFullscreenTasks();

        // 使用当前容器实际尺寸进行动画过渡
        int currentWidth = getWidth();
        int currentHeight = getHeight();
        Logger.info(TAG + " Container size: " + currentWidth + "x" + currentHeight + "px");

        // A zero size posts refresh, which calls this method again on the next loop turn,
        // repeating until the view has been measured.
        if (currentWidth == 0 || currentHeight == 0) {
            Logger.warn(TAG + " Container size is 0, delaying PK mode animation");
            // 延迟到下一帧再尝试，避免在父容器尚未完成布局时创建子容器
            post(this::refresh);
            return;
        }

        // 目标尺寸：使用自定义高度参数（如果设置了）
        final int targetHeight = hasCustomPKParams ? dpToPx(customPKHeight) : currentHeight;
        // Targets are half of getWidth(), e.g. 540 of 1080, with height and top from the dp
        // params: 400 dp and 100 dp at density 3 give 1200 and 300 px. Without params they are the
        // full height and 0.
        final int targetFinalWidth = currentWidth / 2;
        final int targetTopPx = hasCustomPKParams ? dpToPx(customPKTop) : 0;
        Logger.info(TAG + " PK mode target size for each video: " + targetFinalWidth + "x" + targetHeight + "px");

        // 动画前立即修正左侧容器尺寸（如果是MATCH_PARENT或超过目标尺寸），避免动画过程中闪现放大
        FrameLayout.LayoutParams leftLp = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        if (leftLp.width == ViewGroup.LayoutParams.MATCH_PARENT || leftLp.width > targetFinalWidth) {
            Logger.info(TAG + " 🔥 [闪现修复] 动画前修正左侧容器尺寸: " + 
                  leftLp.width + "x" + leftLp.height + " → " + targetFinalWidth + "x" + targetHeight);
            leftLp.width = targetFinalWidth;
            leftLp.height = targetHeight;
            leftContainer.setLayoutParams(leftLp);
            leftContainer.setX(0);
            leftContainer.setY(targetTopPx);
            leftContainer.requestLayout();
        }

        // 准备右侧容器（确保在动画前就设置好位置）
        rightContainer.setVisibility(View.VISIBLE);
        rightContainer.setAlpha(1.0f);

        // 创建动画集合
        AnimatorSet animatorSet = new AnimatorSet();

        // 左侧容器动画组件
        ValueAnimator leftWidthAnimator = ValueAnimator.ofInt(
                currentWidth,
                targetFinalWidth);
        leftWidthAnimator.addUpdateListener(animation -> onLeftWidthAnimate(animation));

        ValueAnimator leftHeightAnimator = ValueAnimator.ofInt(
                currentHeight,
                targetHeight);
        leftHeightAnimator.addUpdateListener(animation -> onLeftHeightAnimate(animation));

        ObjectAnimator leftYAnimator = null;
        if (hasCustomPKParams) {
            // Without custom params, or with a top of 0, there is no y animation and the left y
            // stays where it is.
            if (targetTopPx > 0) {
                leftYAnimator = ObjectAnimator.ofFloat(leftContainer, "y", 0f, targetTopPx);
            }
        }

        // 右侧容器进入动画：宽度从 0 到 targetFinalWidth（与左侧等分）
        // 先重置右侧容器宽度为 0
        ViewGroup.LayoutParams rightLp = rightContainer.getLayoutParams();
        rightLp.width = 0; // 重置为 0
        rightContainer.setLayoutParams(rightLp);

        ValueAnimator rightWidthAnimator = ValueAnimator.ofInt(
                0,
                targetFinalWidth);
        // Passing currentWidth keeps the growing container flush with this view's right edge on
        // every frame: x = 1080 - width.
        rightWidthAnimator.addUpdateListener(animation -> onRightWidthAnimate(currentWidth, animation));

        // 右侧容器高度立即设置为 targetHeight，与左侧相同
        ViewGroup.LayoutParams rightHeightLp = rightContainer.getLayoutParams();
        rightHeightLp.height = targetHeight;
        rightContainer.setLayoutParams(rightHeightLp);

        // 右侧容器初始位置：容器右边缘（currentWidth）
        rightContainer.setX(currentWidth);
        // Y 位置：如果有自定义参数，使用自定义top
        if (hasCustomPKParams) {
            if (targetTopPx > 0) {
                rightContainer.setY(targetTopPx);
            }
        }

        // Alpha goes from 0 to 1 over the same 600 ms, so the right half fades in while it widens.
        ObjectAnimator rightAlphaAnimator = ObjectAnimator.ofFloat(rightContainer, "alpha", 0f, 1f);

        if (leftYAnimator == null) {
            animatorSet.playTogether(
                    leftWidthAnimator,
                    leftHeightAnimator,
                    rightWidthAnimator,
                    rightAlphaAnimator);
        } else {
            animatorSet.playTogether(
                    leftWidthAnimator,
                    leftHeightAnimator,
                    leftYAnimator,
                    rightWidthAnimator,
                    rightAlphaAnimator);
        }
        animatorSet.setDuration(600);
        // A DecelerateInterpolator with factor 1.5 moves fastest at the start and eases into the
        // final size.
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));

        // 添加动画监听器
        animatorSet.addListener(new AnimatorListenerAdapter() {
            private void revalidatePkLayout() {
                validatePkLayout();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 恢复状态变化
                animating = false;

                Logger.info(TAG + " 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PK_DUAL (来源: animateToPKMode动画结束)");
                // The end listener re-applies every final value instead of trusting the last
                // animation frame, then posts validatePkLayout for the next turn.
                currentMode = LayoutMode.PK_DUAL;

                // 确保动画结束后，左右容器都明确设置尺寸
                ViewGroup.LayoutParams finalLeftLp = leftContainer.getLayoutParams();
                ViewGroup.LayoutParams finalRightLp = rightContainer.getLayoutParams();

                finalLeftLp.width = targetFinalWidth;
                finalLeftLp.height = targetHeight;
                leftContainer.setLayoutParams(finalLeftLp);
                finalRightLp.width = targetFinalWidth;
                finalRightLp.height = targetHeight;
                rightContainer.setLayoutParams(finalRightLp);
                rightContainer.setX(targetFinalWidth);
                // The right y is set again only for a positive top, matching the setup before the
                // animation.
                if (hasCustomPKParams && customPKTop > 0.0) {
                    int pkVideoHeight = dpToPx(customPKTop);
                    rightContainer.setY(pkVideoHeight);
                }
                rightContainer.setAlpha(1.0f); // 确保最终为完全显示
                rightContainer.setVisibility(View.VISIBLE);

                // 确保布局立即更新
                rightContainer.requestLayout();
                leftContainer.requestLayout();
                requestLayout();

                // 延迟一帧再校验
                post(this::revalidatePkLayout);

                // 验证右侧容器状态
                Logger.info(TAG + " PK animation completed - Left size: " + leftContainer.getWidth() + "x"
                        + leftContainer.getHeight() + "px, Right size: " + rightContainer.getWidth() + "x"
                        + rightContainer.getHeight() + "px, Right visibility: "
                        + (rightContainer.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));

                // 验证左右容器的渲染内容
                Logger.info("PlayerLayoutContainer 🔍 Left container child count: "
                        + leftContainer.getChildCount());
                Logger.info("PlayerLayoutContainer 🔍 Right container child count: "
                        + rightContainer.getChildCount());

                for (int i = 0; i < leftContainer.getChildCount(); i++) {
                    View child = leftContainer.getChildAt(i);
                    Logger.info("PlayerLayoutContainer 🔍 Left child[" + i + "]: "
                            + child.getClass().getSimpleName() + ", visibility=" + child.getVisibility()
                            + ", alpha=" + child.getAlpha() + ", size=" + child.getWidth() + "x"
                            + child.getHeight());
                }

                for (int i = 0; i < rightContainer.getChildCount(); i++) {
                    View child = rightContainer.getChildAt(i);
                    Logger.info("PlayerLayoutContainer 🔍 Right child[" + i + "]: "
                            + child.getClass().getSimpleName() + ", visibility=" + child.getVisibility()
                            + ", alpha=" + child.getAlpha() + ", size=" + child.getWidth() + "x"
                            + child.getHeight());
                }

                // 设置最终状态
                reportLayoutAnimationEnd(LayoutMode.PK_DUAL);

            }

            // Cancel clears only the flag here. AnimatorSet.cancel also calls onAnimationEnd, so
            // the full end handling above runs on cancel as well.
            @Override
            public void onAnimationCancel(Animator animation) {
                // 恢复状态变化
                animating = false;
            }
        });

        // Stored so that cancelAnimator, and through it switchToMode, can stop it when another
        // switch arrives.
        animator = animatorSet;
        animator.start();
    }

    public final void showSmallWindow() {
        // Entry point of the fallback show. The delayed verifyAndRestoreAlpha re-checks slot alpha
        // after the show has run.
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：调用showSmallWindowWithBorder()");
        showSmallWindowWithBorder();

        // 延迟检查并恢复alpha
        rightContainer.postDelayed(() -> verifyAndRestoreAlpha(), 200);  // 200ms: 60fps约12帧
    }

    /**
     * 从PK模式恢复到单视频模式
     */
    public final void animateToSingleMode() {
        // Grows the left container from its current size back to this view's size over 600 ms
        // while the right one fades out. Only at the end is the left container switched to
        // MATCH_PARENT at 0,0.
        int currentWidth = getWidth();
        int currentHeight = getHeight();
        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator widthAnimator = ValueAnimator.ofInt(leftContainer.getWidth(), currentWidth);
        widthAnimator.addUpdateListener(animation -> updateLeftWidth(animation));

        ValueAnimator heightAnimator = ValueAnimator.ofInt(leftContainer.getHeight(), currentHeight);
        heightAnimator.addUpdateListener(animation -> updateLeftHeight(animation));

        animatorSet.playTogether(widthAnimator, heightAnimator,
                ObjectAnimator.ofFloat(rightContainer, "alpha", 1f, 0f));
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The right container is hidden only after the fade, so it stays visible, fading,
                // for the whole 600 ms.
                rightContainer.setVisibility(View.GONE);

                // 左侧容器恢复为全屏
                leftContainer.setX(0f);
                leftContainer.setY(0f);
                // Translation is zeroed explicitly. setX(0)/setY(0) alone set translation to minus
                // the current left/top, which would leave an offset once the margins reset below
                // move the layout edge to 0.
                leftContainer.setTranslationX(0f);
                leftContainer.setTranslationY(0f);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) leftContainer
                        .getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.topMargin = 0;
                lp.leftMargin = 0;
                leftContainer.setLayoutParams(lp);
                leftContainer.requestLayout();

                // 恢复状态变化
                animating = false;

                Logger.info(TAG + " 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode
                        + " → SINGLE (来源: animateToSingleMode动画结束)");
                currentMode = LayoutMode.SINGLE;
                reportLayoutAnimationEnd(LayoutMode.SINGLE);
                Logger.info(TAG + " 🔥 [SINGLE动画修复] 动画结束，布局已完全重置");
            }
        });

        animator = animatorSet;
        animatorSet.start();
    }

    /**
     * 获取当前布局模式
     *
     * @return 当前 LayoutMode
     */
    public LayoutMode getCurrentMode() {
        return currentMode;
    }

    /**
     * 获取右侧容器
     *
     * @return rightContainer
     */
    public FrameLayout getRightVideoContainer() {
        return rightContainer;
    }

    /**
     * 获取左侧容器
     *
     * @return leftContainer
     */
    public FrameLayout getLeftVideoContainer() {
        return leftContainer;
    }

    /**
     * 获取 PK 容器像素宽度
     *
     * @return PK 模式容器宽度（容器宽度的一半）
     */
    public int getPKContainerWidth() {
        // Before layout this falls back to the short display edge: a 1080x2400 display gives 540.
        int width = getWidth();
        if (width == 0) {
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        return width / 2; // PK 模式为半屏
    }

    /**
     * 获取 PK 容器像素高度
     *
     * @return PK 容器高度（来自 Flutter 自定义参数，未设置时为 -1）
     */
    public int getPKContainerHeight() {
        // 如果提供 Flutter 自定义参数 customPKHeight，则使用
        if (hasCustomPKParams && customPKHeight > 0) {
            // -1 tells the caller no usable height is stored; a customPKHeight of 0 or less also
            // gives -1.
            return dpToPx(customPKHeight);
        }
        // 没有自定义参数，使用 -1（未设置标志）
        return -1;
    }

    /**
     * 容器尺寸首次就绪时，在私聊模式下重新设置小窗口位置
     *
     * @param view      布局发生变化的视图
     * @param left      新的左边界（px）
     * @param top       新的上边界（px）
     * @param right     新的右边界（px）
     * @param bottom    新的下边界（px）
     * @param oldLeft   旧的左边界（px）
     * @param oldTop    旧的上边界（px）
     * @param oldRight  旧的右边界（px）
     * @param oldBottom 旧的下边界（px）
     */
    public final void adjustSmallWindowPosition(View view, int left, int top, int right, int bottom,
                                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the first transition from no size to a real size acts; later resizes, such as a
        // rotation, are ignored here.
        int newWidth = right - left;
        int newHeight = bottom - top;
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;

        // 仅处理从无尺寸到有尺寸的变化
        if ((oldWidth <= 0 || oldHeight <= 0) && newWidth > 0 && newHeight > 0) {
            Logger.info("PKV2-I: [PrivateChat] 📐 容器尺寸变化: " + oldWidth + "x" + oldHeight + " → " + newWidth + "x" + newHeight);

            // 事件驱动：容器尺寸就绪，自动设置小窗口位置
            if (currentMode == LayoutMode.PRIVATE_CHAT && smallWindowWidth > 0 && customSmallRightMargin > 0) {
                // The position is set through setX/setY, not margins. With width 1080, a 300 px
                // window and a 30 px margin, x becomes 750. A right margin of 0 skips this step.
                float expectedX = newWidth - (float) smallWindowWidth - (float) customSmallRightMargin;
                float expectedY = (float) smallWindowTop;

                // 仅在位置不正确时应用
                if (Math.abs(rightContainer.getX() - expectedX) > 1) {
                    Logger.info("PKV2-I: [PrivateChat] 📐 事件驱动：容器尺寸就绪，自动设置小窗口位置");
                    rightContainer.setX(expectedX);
                    rightContainer.setY(expectedY);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 小窗口位置已设置为: (" + expectedX + "," + expectedY + ")");
                }
            }
        }
    }

    /**
     * 立即应用指定模式布局（不等待布局完成）
     *
     * @param mode 要应用的布局模式
     */
    public final void applyModeImmediately(LayoutMode mode) {
        // For PK, the physical short edge replaces getWidth() whenever they differ, as in
        // updateLayoutForPK; other modes use getWidth() as measured.
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        // PK模式：如果 getWidth() 与物理屏幕宽度不一致，使用物理屏幕宽度
        if (mode == LayoutMode.PK_DUAL) {
            try {
                android.util.DisplayMetrics realMetrics = new android.util.DisplayMetrics();
                android.view.WindowManager wm = (android.view.WindowManager) getContext()
                        .getSystemService(android.content.Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(realMetrics);
                int physicalScreenWidth = Math.min(realMetrics.widthPixels, realMetrics.heightPixels);

                // 如果 getWidth() 与物理屏幕宽度不一致，则使用物理屏幕宽度
                if (containerWidth != physicalScreenWidth && containerWidth > 0) {
                    Logger.warn("PlayerLayoutContainer [applyModeImmediately] getWidth()=" + containerWidth
                            + " 与物理屏幕宽度=" + physicalScreenWidth + " 不一致，使用物理屏幕宽度");
                    containerWidth = physicalScreenWidth;
                } else if (containerWidth == 0) {
                    containerWidth = physicalScreenWidth;
                }
            } catch (Exception e) {
                Logger.warn("PlayerLayoutContainer [applyModeImmediately] getRealMetrics异常: " + e.getMessage());
            }
        }

        Logger.info("PlayerLayoutContainer applyModeImmediately - Container size: " + containerWidth + "x" + containerHeight + "px, " +
                "mode: " + mode);

        // 详细诊断：打印当前leftContainer状态
        Logger.info("PKV2-LAYOUT-DEBUG: [applyModeImmediately] mode=" + mode + ", containerSize=" + containerWidth + "x"
                + containerHeight + ", hasCustomPKParams=" + hasCustomPKParams);
        if (leftContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [applyModeImmediately] 修改前leftContainer: " +
                    "actualSize=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() + ", " +
                    "x=" + leftContainer.getX() + ", y=" + leftContainer.getY() + ", " +
                    "translationX=" + leftContainer.getTranslationX() + ", translationY=" + leftContainer.getTranslationY());
        }

        if (mode == LayoutMode.PK_DUAL) {
            // 如果当前不是 PK 模式，先设置模式状态再应用布局
            if (currentMode != LayoutMode.PK_DUAL) {
                Logger.info("PlayerLayoutContainer \uD83D\uDD25 [闪现修复] 立即设置模式状态: "
                        + currentMode + " → PK_DUAL (applyModeImmediately入口)");
                Logger.info("PlayerLayoutContainer \uD83D\uDD0D [MODE_TRACE] mCurrentMode变化: "
                        + currentMode + " → PK_DUAL (来源: applyModeImmediately-PK入口)");
                currentMode = LayoutMode.PK_DUAL;
            }
            // 取消任何可能的单播放器修复任务
            cancelSingleAndFullscreenTasks();

            // 详细的布局计算日志
            Logger.info("PKV2-LAYOUT: 🔍 布局计算详情:");
            Logger.info("PKV2-LAYOUT:   容器尺寸: " + containerWidth + "x" + containerHeight + "px");
            Logger.info("PKV2-LAYOUT:   是否有自定义参数: " + hasCustomPKParams);
            if (hasCustomPKParams) {
                Logger.info("PKV2-LAYOUT:   Flutter传递customPKTop: " + customPKTop + "dp");
                Logger.info("PKV2-LAYOUT:   Flutter传递customPKHeight: " + customPKHeight + "dp");
                Logger.info("PKV2-LAYOUT:   设备密度: " + getContext().getResources().getDisplayMetrics().density);
            }

            // Widths round down: an odd 1081 px width gives 540 px halves and leaves one pixel on
            // the right.
            int h = hasCustomPKParams ? dpToPx(customPKHeight) : containerHeight;
            int w = containerWidth / 2;  // PK模式：每个播放器占一半宽度
            int y = hasCustomPKParams ? dpToPx(customPKTop) : 0;

            Logger.info("PKV2-LAYOUT:switchToMode called   转换后像素值 - top: " + y + "px, height: " + h + "px");
            Logger.info("PKV2-LAYOUT:switchToMode called   计算后目标值 - width: " + w + "px");

            Logger.info("PlayerLayoutContainer PK_DUAL immediate mode - Target size: " +
                    "switchToMode called" + w + "x" + h + "px, Target top: " + y + "px");

            // 左侧播放器
            FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(w, h);
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(y);
            leftContainer.setVisibility(VISIBLE);
            leftContainer.setAlpha(1f);

            // 右侧播放器
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(w, h);
            rightContainer.setLayoutParams(rightParams);
            rightContainer.setX(w);  // 放在右半边
            rightContainer.setY(y);
            rightContainer.setVisibility(VISIBLE);
            rightContainer.setAlpha(1f);

            // 强制设置模式状态
            currentMode = LayoutMode.PK_DUAL;
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 [Android修复] 强制设置当前模式为 PK_DUAL");

            // 强制重新布局
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();

            Logger.info("PlayerLayoutContainer PK_DUAL applied - Left: switchToMode called" + w + "x" + h + " at (0, " + y +
                    "), Right: " + w + "x" + h + " at (" + w + ", " + y + ")");

            // 布局完成后强制设置容器尺寸
            post(() -> fixContainerSizes(w, h));

        } else if (mode == LayoutMode.PRIVATE_CHAT) {
            Logger.info("PlayerLayoutContainer 应用私聊模式布局");
            // The chat layout depends on the stored small-window params; applyPrivateChatLayout
            // hides the window and returns when they are missing.
            applyPrivateChatLayout();
        } else {
            // SINGLE 模式：强制恢复全屏布局
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 [SINGLE模式修复] 开始恢复全屏布局");
            Logger.info("PlayerLayoutContainer \uD83D\uDD25 [SINGLE模式修复] 修复前 - X:" + leftContainer.getX() + ", Y:" + leftContainer.getY() +
                    ", W:" + leftContainer.getWidth() + ", H:" + leftContainer.getHeight());

            // SINGLE resets params, position and translation now and hides the right container. It
            // then posts repairSingleModeLayout to catch anything that moves the left container
            // before the next turn.
            FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
            leftParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            leftParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            leftParams.topMargin = 0;
            leftParams.leftMargin = 0;
            leftParams.rightMargin = 0;
            leftParams.bottomMargin = 0;
            leftParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            leftContainer.setLayoutParams(leftParams);

            // 重置位置和偏移
            leftContainer.setX(0f);
            leftContainer.setY(0f);
            leftContainer.setTranslationX(0f);
            leftContainer.setTranslationY(0f);

            // 强制立即布局刷新
            leftContainer.requestLayout();

            rightContainer.setVisibility(GONE);

            // 布局完成后再次恢复单播放器布局
            modeSwitchTask = () -> repairSingleModeLayout();
            post(modeSwitchTask);
        }

        // 状态更新 - 必须在最后
        Logger.info("PlayerLayoutContainer \uD83D\uDD0D [MODE_TRACE] mCurrentMode变化: " + currentMode + " → " + mode
                + " " +
                "(来源: applyModeImmediately)");
        // Assigned last, so each branch ends with the requested mode even if a helper inside it
        // wrote another value.
        currentMode = mode;

        // 通知模式变化
        notifyLayoutModeChanged(mode);
    }

    /**
     * 保底方案：在私聊模式下检查并恢复副槽位alpha，以及主槽位容器alpha和TextureView状态
     */
    public final void restoreSubSlotAlpha(VideoViewManager viewManager) {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：延迟检查副槽位alpha");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：PlayerManager为null");
                return;
            }

            // playMode is PlayerManager's integer mode, so the check below ignores this
            // container's own LayoutMode. The whole body is wrapped so any failure is only logged
            // and never reaches the caller.
            int playMode = playerManager.getPlayMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：当前模式=" + playMode);

            // 只在PRIVATE_CHAT模式（7）下检查和恢复
            if (playMode != 7) {
                Logger.debug("PKV2-DIAG: [PrivateChat] 保底方案：当前模式不是PRIVATE_CHAT，跳过alpha恢复");
                return;
            }
            if (viewManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：viewManager为null");
                return;
            }

            // 检查并恢复副槽位alpha
            PlayerSlot subSlot = viewManager.getSubSlot();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：副槽位=" + (subSlot != null ? subSlot.getSlotName() : "null"));

            if (subSlot == null
                    || !subSlot.isVisible()  // 副槽位当前不可见
                    || rightContainer.getVisibility() != VISIBLE) {  // 容器未显示
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 保底方案：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                        + ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A")
                        + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }

            float containerAlpha = rightContainer.getAlpha();
            float subViewAlpha = subSlot.getContainer().getAlpha();

            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：容器alpha=" + containerAlpha + ", 副槽位alpha=" + subViewAlpha);

            // Only the slot's own alpha decides here. A container alpha below 1 is logged but not
            // changed.
            if (subViewAlpha < 1.0f) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 保底方案：恢复副槽位alpha: " + subViewAlpha + " → 1.0");
                subSlot.setContainerAlpha(1.0f);  // 恢复alpha
                subSlot.refresh();
            } else {
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 保底方案：副槽位alpha已为1.0，无需恢复");
            }

            // 检查并恢复主槽位状态
            try {
                PlayerSlot mainSlot = viewManager.getMainSlot();
                if (mainSlot != null && mainSlot.isActive() && mainSlot.isVisible()) {  // 主槽位当前可见
                    float mainContainerAlpha = mainSlot.getContainer().getAlpha();
                    View mainTextureView = mainSlot.getTextureView();

                    if (mainTextureView != null) {
                        int mainTextureVisibility = mainTextureView.getVisibility();
                        float mainTextureAlpha = mainTextureView.getAlpha();

                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 保底方案：检查主槽位状态 - "
                                + "容器alpha=" + mainContainerAlpha + ", "
                                + "TextureView可见性=" + mainTextureVisibility + ", "
                                + "TextureView alpha=" + mainTextureAlpha);

                        boolean needFix = false;

                        // 恢复容器alpha
                        if (mainContainerAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位容器alpha < 1.0 (" + mainContainerAlpha + ")，强制恢复为1.0");
                            mainSlot.setContainerAlpha(1.0f);
                            needFix = true;
                        }

                        // 恢复TextureView可见性
                        if (mainTextureVisibility != VISIBLE) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位TextureView不可见，强制恢复为VISIBLE");
                            mainTextureView.setVisibility(VISIBLE);
                            needFix = true;
                        }

                        // 恢复TextureView alpha
                        if (mainTextureAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] 🔧 保底方案：主槽位TextureView alpha < 1.0 (" + mainTextureAlpha + ")，强制恢复为1.0");
                            mainTextureView.setAlpha(1.0f);
                            needFix = true;
                        }

                        // 应用修复
                        if (needFix) {
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ 保底方案：主槽位状态已恢复");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 保底方案：检查主槽位状态异常: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 保底方案：延迟检查恢复alpha异常: " + e.getMessage());
        }
    }

    /**
     * 应用头像样式：小窗口圆角+黑色背景，大窗口深紫色背景
     *
     * @param avatarView    头像 ImageView
     * @param isSmallWindow 是否小窗口
     */
    public final void applyAvatarBackground(ImageView avatarView, boolean isSmallWindow) {
        try {
            // A new drawable is built on each call, so the small and large styles never share one.
            android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
            background.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);

            if (isSmallWindow) {
                // 小窗口样式：黑色背景 + 15px圆角
                background.setCornerRadius(15f);
                background.setColor(Color.BLACK);
                Logger.info("PlayerLayoutContainer 🎨 应用小窗口头像样式：黑色背景 + 15px圆角（匹配参考组件）");
            } else {
                // 大窗口样式：深紫色背景
                background.setColor(0xFF1F0934);
                Logger.info("PlayerLayoutContainer 🎨 应用大窗口头像样式：深紫色背景");
            }

            avatarView.setBackground(background);
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎨 应用头像样式失败: " + e.getMessage());
        }
    }

    /**
     * 触发小窗口显示（降级方案）
     * <p>
     * 仅在小窗口未显示、允许显示且尺寸参数已设置时生效
     */
    public final void fallbackShowSmallWindowIfReady() {
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && smallWindowWidth > 0 && smallWindowHeight > 0) {
            Logger.warn("PKV2-W: [PrivateChat] 远程视频Canvas已就绪，使用已设置的参数显示小窗（降级方案-回调触发）");
            fallbackShowSmallWindow();
        }
    }

    /**
     * 应用当前的PK布局参数
     * - 仅在自定义参数已设置时有效
     * - 计算PK双槽位大小和位置
     */
    public final void applyPkLayoutParams() {
        // Unlike validatePkLayout, this does not check the mode or the 200 dp minimum. It uses the
        // display metrics width, not the physical one, when this view has no width.
        if (!hasCustomPKParams) {
            Logger.warn("PlayerLayoutContainer No custom PK params to apply");
            return;
        }

        Logger.info("PlayerLayoutContainer Applying PK layout params - top: " + customPKTop + ", height: " + customPKHeight);
        Logger.info("PlayerLayoutContainer 🔥 当前Y位置: " + leftContainer.getY() + ", 目标Y位置: " + customPKTop + ", 当前模式: " + currentMode);

        // 强制应用布局，无需检查currentMode
        Logger.info("PlayerLayoutContainer 🔥 [Android修复] 强制应用完整的PK布局（直接加入PK房间场景）");

        int containerWidth = getWidth();  // 获取容器宽度
        if (containerWidth == 0) {
            // 尚未布局时为0，使用屏幕宽度
            containerWidth = getResources().getDisplayMetrics().widthPixels;
            Logger.warn("PlayerLayoutContainer ⚠️ getWidth()返回0，使用屏幕宽度: " + containerWidth + "px");
        }

        // PK模式：每个播放器占一半宽度，固定高度（用 Flutter 传递的）
        int singleWidth = containerWidth / 2;  // 每个播放器宽度为容器一半
        // Example: a width of 1080 and a height of 400 dp at density 3 give 540 x 1200 px for each
        // side, with the right one at x 540.
        int singleHeight = dpToPx(customPKHeight);  // 固定高度

        int top = dpToPx(customPKTop);  // Y位置
        int leftMargin = 0;  // 左侧播放器X位置

        // 应用左侧播放器位置和大小
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.width = singleWidth;
        leftParams.height = singleHeight;
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setX(0);
        leftContainer.setY(top);

        // 应用右侧播放器位置和大小
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = singleWidth;
        rightParams.height = singleHeight;
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setX(leftMargin + singleWidth);  // 右侧播放器在左侧播放器右边
        rightContainer.setY(top);

    }

    /**
     * pendingMode is cleared before switching, so switchToMode can park a new request without this
     * one overwriting it.
     */
    public void applyPendingMode() {
        if (pendingMode != null && getHeight() > 0) {
            Logger.info("PlayerLayoutContainer 🔥 手动应用待处理的模式: " + pendingMode);
            LayoutMode modeToApply = pendingMode;
            boolean animateToApply = pendingAnimate;
            pendingMode = null;
            pendingAnimate = false;
            this.switchToMode(modeToApply, animateToApply);
        } else if (pendingMode != null) {
            Logger.warn("PlayerLayoutContainer 待处理模式存在但容器高度为0: " + pendingMode + ", height: " + getHeight());
        } else {
             Logger.debug("PlayerLayoutContainer 无待处理模式需要应用");
        }
    }

    /**
     * Raises video views above the avatars in both containers. Then, in PRIVATE_CHAT only, it
     * reapplies setVideoVisible with the live camera states; a missing manager or device counts as
     * on here.
     */
    public final void refreshVisibility() {
        // 🔥 确保TextureView始终在头像之上
        this.ensureTextureViewHierarchy();
        Logger.info("PlayerLayoutContainer 🔧 已确保TextureView层级在头像之上");
        // 🔥 头像初始化完成，重新应用之前设置的视频状态
        Logger.info("PlayerLayoutContainer 🔥 头像初始化完成，根据摄像头状态重新应用视频状态");
        // 重新应用私聊模式的视频可见性
        if (this.currentMode == LayoutMode.PRIVATE_CHAT) {
            PrivateChatManager privateChatManager = PrivateChatManager.getInstance();
            boolean localCameraEnabled = true;
            boolean remoteCameraEnabled = true;

            if (privateChatManager != null) {
                CameraDevice cameraDevice = privateChatManager.getCameraDevice();
                if (cameraDevice != null) {
                    localCameraEnabled = cameraDevice.isCameraEnabled();
                }
                remoteCameraEnabled = privateChatManager.isRemoteCameraEnabled();
            }

            this.setVideoVisible(localCameraEnabled, remoteCameraEnabled);
            Logger.info("PlayerLayoutContainer 🔥 私聊模式：根据实际状态应用视频可见性 - 本地:" + localCameraEnabled + " 远端:" + remoteCameraEnabled);
        }
    }

    /**
     * Thin wrapper used as the main-thread re-entry point for setVideoVisible.
     */
    public final void applyVisibility(boolean localVisible, boolean remoteVisible) {
        setVideoVisible(localVisible, remoteVisible);
    }



    /**
     * 此方法会同步应用私聊布局参数到UI上。
     */

    public void applyPrivateChatLayout() {
        // Zero sizes in chat mode hide the window and move it off-screen to x = display width, so
        // it does not sit at a stale position until setPrivateChatLayoutParams supplies a size.
        if (currentMode == LayoutMode.PRIVATE_CHAT && (smallWindowWidth <= 0 || smallWindowHeight <= 0)) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 私聊模式但参数无效（"
                    + smallWindowWidth + "x" + smallWindowHeight + "），等待 setVideoArgs 设置真正参数，跳过本次布局");
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int offScreenX = metrics.widthPixels;
                rightContainer.setX(offScreenX);
            }
            isApplyingLayout = false;
            return;
        }
        final long now = System.currentTimeMillis();
        // isApplyingLayout blocks re-entry while an application is in progress.
        if (isApplyingLayout) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局正在应用中，跳过重复调用");
            return;
        }
        
        // 🔥 检测模式切换（从其他模式切换到私聊模式）
        if (currentMode != LayoutMode.PRIVATE_CHAT && smallWindowWidth > 0 && smallWindowHeight > 0) {
            // Coming from another mode with valid sizes, PlayerManager's playMode decides: 7 or 8
            // adopts chat mode, and any other value wipes the sizes as leftovers.
            PlayerManager manager = PlayerManager.getInstance();
            int playMode = (manager != null) ? manager.getPlayMode() : 0;

            // ⚠️ 只有 playMode = 7 或 8 才是真正的私聊模式
            if (playMode == 7 || playMode == 8) {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到模式不匹配（当前: " + currentMode +
                        "），playMode=" + playMode + "，自动恢复为私聊模式");
                Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PRIVATE_CHAT (来源: 参数有效自动恢复, playMode=" + playMode + ")");
                currentMode = LayoutMode.PRIVATE_CHAT;
                isPrivateChatActive = true;
                // lastEventTime is set only when unset, so the 5 s protection counts from the
                // first params, not from this call.
                if (lastEventTime == 0) {
                    lastEventTime = System.currentTimeMillis();
                }
            } else {
                // 有参数但 playMode 不是私聊模式，清除参数并跳过
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到有效参数但playMode=" + playMode + "不是私聊模式，清除参数并跳过应用");
                smallWindowWidth = 0.0;
                smallWindowHeight = 0.0;
                smallWindowTop = 0.0;
                customSmallRightMargin = 0.0;
                return;
            }
        }
        
        // 🔥 检测参数是否改变
        boolean paramsChanged = (appliedWidth != smallWindowWidth || appliedHeight != smallWindowHeight);
        // paramsChanged compares with the last applied size. The first apply after
        // exitPrivateChatMode always counts as a change, because appliedWidth was reset to 0.
        if (paramsChanged) {
            Logger.info("PKV2-I: [PrivateChat] 📏 参数已改变 - 旧尺寸: " + appliedWidth + "x" + appliedHeight +
                    ", 新尺寸: " + smallWindowWidth + "x" + smallWindowHeight);
        }

        // 🔥 如果有有效参数但小窗当前是GONE状态，设置为INVISIBLE
        if (paramsChanged && smallWindowWidth > 0 && smallWindowHeight > 0) {
            if (rightContainer != null && rightContainer.getVisibility() == View.GONE) {
                Logger.warn("PKV2-W: [PrivateChat] 🔄 检测到小窗口被隐藏（参数从0变为有效），等待布局完成后再显示");
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
                Logger.info("PKV2-I: [PrivateChat] 📐 小窗口将在布局完成且尺寸正确后显示");
            }
        }
        
        // 🔥 参数改变时跳过防重复检查，强制重新应用
        if (!paramsChanged && now - lastApplyTime < 50) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 距离上次应用仅" + (now - lastApplyTime) + "ms，跳过重复调用");
            return;
        }
        // From here every exit path sets isApplyingLayout back to false; an early return that skips
        // this must not leave it true.
        isApplyingLayout = true;
        // lastApplyTime is stamped even when the container turns out to have no size and the work
        // is retried later.
        lastApplyTime = now;
        Logger.info("PKV2-I: [PrivateChat] 📱 开始应用私聊布局参数");
        int containerWidth = getWidth();
        int containerHeight = getHeight();
        Logger.info("PKV2-I: [PrivateChat] 容器尺寸: " + containerWidth + "x" + containerHeight + "px");
        if (containerWidth > 0 && containerHeight > 0) {
                    // The big window is given this view's exact pixel size rather than
                    // MATCH_PARENT, at 0,0.
                    ViewGroup.LayoutParams bigParams = leftContainer.getLayoutParams();
                    bigParams.width = containerWidth;
                    bigParams.height = containerHeight;
                    leftContainer.setLayoutParams(bigParams);
                    leftContainer.setX(0.0f);
                    leftContainer.setY(0.0f);
                    // 🔥 设置左容器为VISIBLE，确保私聊模式下左容器正常显示
                    leftContainer.setVisibility(View.VISIBLE);
                    Logger.info("PKV2-I: [PrivateChat] 大窗口(左侧)设置: " + containerWidth + "x" + containerHeight + "px at (0,0) 可见性=VISIBLE");
                    int smallW = (int)this.smallWindowWidth;
                    int smallH = (int)this.smallWindowHeight;
                    int smallTop = (int)this.smallWindowTop;
                    int smallRight = (int)this.customSmallRightMargin;
                    Logger.info("PKV2-I: [PrivateChat] 小窗口参数: 宽度=" + smallW + "px, 高度=" + smallH + "px");
                    Logger.info("PKV2-I: [PrivateChat] 小窗口位置: 上边距=" + smallTop + "px, 右边距=" + smallRight + "px");
                    // The small window needs a positive size and hasPrivateChatParams. Otherwise
                    // it is hidden with GONE and the applied size is reset, so the next valid
                    // params count as a change.
                    if (smallW > 0 && smallH > 0 && hasPrivateChatParams) {
                        ViewGroup.LayoutParams smallParams = rightContainer.getLayoutParams();
                        // 🔥 调试日志：设置前状态
                        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 设置前状态:");
                        Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams类型: " + smallParams.getClass().getSimpleName());
                        Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams尺寸: " + smallParams.width + "x" + smallParams.height);
                        Logger.info("PKV2-DEBUG: [PrivateChat]   getWidth/Height: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
                        Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility() + ", 透明度: " + rightContainer.getAlpha());
                        Logger.info("PKV2-DEBUG: [PrivateChat]   子视图数量: " + rightContainer.getChildCount());
                        
                        // 🔥 参数未变化时保留显示，避免重复隐藏/显示过程
                        if (!paramsChanged && isSmallWindowShown) {
                            // 参数没变化且小窗已显示，不隐藏
                            Logger.debug("PKV2-D: [PrivateChat] 参数未变化且小窗已显示，跳过隐藏");
                        } else {
                            // 第一次显示或参数改变，需要隐藏并重新显示
                            Logger.info("PKV2-I: [PrivateChat] 🎯 第一步：先隐藏容器（避免显示位置/尺寸变化过程）");
                            rightContainer.setVisibility(View.INVISIBLE);
                            if (paramsChanged) {
                                isSmallWindowShown = false;
                                Logger.info("PKV2-I: [PrivateChat] 🔄 参数变化，重置小窗显示标志");
                            }
                        }
                        
                        // offset is the left margin: 1080 - 300 - 30 = 750 for a 1080 px view, a
                        // 300 px window and a 30 px right margin.
                        int offset = containerWidth - smallW - smallRight;
                        FrameLayout.LayoutParams newsmallParams = null;
                        if (smallParams instanceof FrameLayout.LayoutParams) {
                            newsmallParams = (FrameLayout.LayoutParams)smallParams;
                        } else {
                            newsmallParams = new FrameLayout.LayoutParams(smallW, smallH);
                        }
                        newsmallParams.width = smallW;
                        newsmallParams.height = smallH;
                        newsmallParams.leftMargin = offset;
                        newsmallParams.topMargin = smallTop;
                        newsmallParams.rightMargin = 0;
                        newsmallParams.bottomMargin = 0;
                        // 🔥 设置gravity确保margin基于固定坐标系
                        newsmallParams.gravity = Gravity.TOP | Gravity.START;
                        // 🔥 清除translation，确保只使用layout margin定位
                        rightContainer.setTranslationX(0f);
                        rightContainer.setTranslationY(0f);
                        // 一次性设置所有参数
                        rightContainer.setLayoutParams(newsmallParams);
                        Logger.info("PKV2-I: [PrivateChat] 🎯 设置LayoutParams: 尺寸=" + smallW + "x" + smallH + ", margin=(" + offset + "," + smallTop + ")");

                        // 🔥 用户拖动后位置保留：根据 hasUserDragPosition 标志决定使用拖动位置还是初始位置
                        if (!hasUserDragPosition) {
                            // 设置初始位置
                            rightContainer.setX(offset);
                            // When hasUserDragPosition is false the window goes to the computed
                            // margin position; otherwise to savedX/savedY, so a re-apply does not
                            // undo a drag.
                            rightContainer.setY(smallTop);
                            Logger.info("PKV2-I: [PrivateChat] 🎯 设置初始位置: (" + offset + "," + smallTop + ")");
                        } else {
                            // 用户已拖动小窗，恢复到拖动后的位置而非初始位置
                            rightContainer.setX(savedX);
                            rightContainer.setY(savedY);
                            Logger.info("PKV2-FIX: [PrivateChat] 用户已拖动小窗，恢复到拖动位置: (" + savedX + "," + savedY + ")，不使用初始位置(" + offset + "," + smallTop + ")");
                        }
                        Logger.info("PKV2-I: [PrivateChat] ✅ 位置和尺寸都已设置完成，等待显示时机");
                        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ setLayoutParams完成:");
                        Logger.info("PKV2-DEBUG: [PrivateChat]   目标尺寸: " + smallW + "x" + smallH);
                        Logger.info("PKV2-DEBUG: [PrivateChat]   目标margin: leftMargin=" + offset + ", topMargin=" + smallTop);
                        Logger.info("PKV2-DEBUG: [PrivateChat]   LayoutParams实际值: " + newsmallParams.width + "x" + newsmallParams.height);
                        Logger.info("PKV2-DEBUG: [PrivateChat]   getWidth/Height: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
                        
                        // 🔥 立即开启 alpha，不等待首帧或100ms延迟
                        rightContainer.setAlpha(1.0f);

                        // 🔥 强制触发measure和layout，确保尺寸正确应用
                        int measureWidth = View.MeasureSpec.makeMeasureSpec(smallW, View.MeasureSpec.EXACTLY);
                        // Measuring with EXACTLY specs sets the measured size at once, but
                        // getWidth/getHeight still report the old layout until the requested pass
                        // runs. The size wait in showSmallWindowWithBorder depends on that pass.
                        int measureHeight = View.MeasureSpec.makeMeasureSpec(smallH, View.MeasureSpec.EXACTLY);
                        rightContainer.measure(measureWidth, measureHeight);
                        rightContainer.requestLayout();
                        requestLayout();

                        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 强制测量和布局完成");
                        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 测量后尺寸: " + rightContainer.getMeasuredWidth() + "x" + rightContainer.getMeasuredHeight());
                        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ 布局后尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());
                        
                        Logger.info("PKV2-I: [PrivateChat] 🔒 布局参数已设置，准备显示小窗");

                        // 尝试显示，若 Canvas/Texture 尚未就绪则等待首帧
                        // 🔥 私聊模式下，如果PrivateChatManager不可用，延迟一点再显示，确保 Canvas 已初始化
                        PrivateChatManager pm = PrivateChatManager.getInstance();
                        // With an active manager, the show is tried 100 ms later through
                        // tryShowSmallWindow. Otherwise the fallback shows at once if the remote
                        // canvas is ready, or re-checks after 500 ms.
                        if (pm != null && pm.isActive()) {
                                pm.setWaitingFirstFrame(true);
                                Logger.info("PKV2-I: [PrivateChat] ✅ 已设置等待首帧标志");
                                postDelayed(() -> tryShowSmallWindow(pm), 100L);
                            } else {
                            // 🔥 PrivateChatManager不可用，检查是否需要显示小窗
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ PrivateChatManager不可用或未激活");
                            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案路径触发 - PrivateChatManager不可用");
                            if (isRemoteVideoCanvasReady) {
                                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：远程视频Canvas已就绪，立即执行显示小窗");
                                post(() -> showSmallWindowIfReady());
                            } else {
                                // 延迟更久，等待远程视频可见
                                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：远程视频Canvas未就绪，延迟检查 - isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady);
                                postDelayed(() -> checkFallbackSmallWindow(), 500L); // 延迟500ms
                            }
                        }
                        // Whichever path runs, enforcePrivateChatLayout follows after 1 s and
                        // forces a show if the window is still hidden.
                        postDelayed(() -> enforcePrivateChatLayout(), 1000L);
                        Logger.info("PKV2-I: [PrivateChat] 小窗口(右侧)设置: " + smallW + "x" + smallH + "px at margin=(" + offset + "," + smallTop + ") 可见性=VISIBLE(alpha=1.0,立即显示)");
                        // 日志（放在最后确保一切就绪）
                        post(() -> logPrivateChatLayout());
                        // The rest runs synchronously: avatar sizes, drag and click listeners
                        // (replacing earlier ones), the last known x/y, the applied size and the 3
                        // s monitor.
                        this.applyAvatarLayout();
                        this.setupDragging();
                        this.setupClickToHide();
                        this.setupClickToSwap();
                        this.lastX = rightContainer.getX();
                        this.lastY = rightContainer.getY();
                        Logger.info("PlayerLayoutContainer 私聊布局应用完成 - 大窗口: " + containerWidth + "x" + containerHeight + ", 小窗口: " + smallW + "x" + smallH + ", 小窗口位置: (" + offset + ", " + smallTop + ")");
                        appliedWidth = smallW;
                        appliedHeight = smallH;
                        Logger.info("PKV2-I: [PrivateChat] 📝 记录应用的参数: " + appliedWidth + "x" + appliedHeight);
                        this.startPrivateChatMonitor();
                        // The mode and the notification come last. notifyLayoutModeChanged fires
                        // on every completed apply, even when the mode was already PRIVATE_CHAT.
                        if (currentMode != LayoutMode.PRIVATE_CHAT) {
                            Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode + " → PRIVATE_CHAT (来源: applyPrivateChatLayoutParams结束)");
                            currentMode = LayoutMode.PRIVATE_CHAT;
                            Logger.info("PlayerLayoutContainer 🔥 更新当前模式为 PRIVATE_CHAT");
                        }
                        this.notifyLayoutModeChanged(LayoutMode.PRIVATE_CHAT);
                        Logger.info("PlayerLayoutContainer 🔥 已通知Flutter布局模式为 PRIVATE_CHAT");
                        isApplyingLayout = false;
                        return;
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗口尺寸无效(" + smallW + "x" + smallH + "px)或参数未设置(hasPrivateChatParams=" + hasPrivateChatParams + ")，隐藏小窗");
                        rightContainer.setVisibility(View.GONE);
                        appliedWidth = 0.0;
                        appliedHeight = 0.0;
                        isApplyingLayout = false;
                        return;
                    }
            } else {
                    // With no size yet, the window is moved off-screen and one retry is scheduled
                    // 100 ms later, replacing any retry already queued.
                    isApplyingLayout = false;
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 容器尺寸为0，延迟100ms后重试");
                    // 🔥 容器宽度为 0 时，将右侧容器（小窗）移到屏幕外，避免错位残影
                    if (rightContainer != null) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int offScreenX = metrics.widthPixels; // 移到屏幕外右侧
                        rightContainer.setX(offScreenX);
                        Logger.info("PKV2-I: [PrivateChat] 容器宽度为0，右侧容器临时移到屏幕外: X=" + offScreenX);
                    }

                    // 🔥 去重，避免重复延迟任务积压
                    if (retryLayoutTask != null) {
                        removeCallbacks(retryLayoutTask);
                        Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理旧的布局重试任务");
                    }

                    retryLayoutTask = () -> retryLayoutOnce();
                    postDelayed(retryLayoutTask, 100L);
            }
    }

    /**
     * 显示大窗口业务控件
     */
    public final void showBigWindow() {
        // 确保容器可见
        if (leftContainer.getVisibility() != View.VISIBLE) {
            // Rebuilds the no-video state of the big window: gradient background, a 120 dp avatar
            // and the name 80 dp below centre. Each view is re-added to leftContainer if it was
            // detached.
            leftContainer.setVisibility(View.VISIBLE);
        }
        leftContainer.setAlpha(1.0f);

        // 在显示头像之前重新设置背景
        leftContainer.setBackground(createGradientBackground());

        // 显示大窗口的头像（确保可见和正确的层级）
        if (leftAvatar != null) {
            // 如果头像不在容器中，重新添加
            if (leftAvatar.getParent() == null) {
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
                // Without a drawable, a URL triggers loadAvatar; without a URL the name's hash
                // colour is painted, with grey for black.
                if (leftAvatarUrl != null && !leftAvatarUrl.isEmpty()) {
                    loadAvatar(leftAvatar, leftAvatarUrl, leftUserName, true);
                } else {
                    String displayName = (leftUserName != null && !leftUserName.isEmpty()) ? leftUserName : "用户";
                    // 取hash码低24位作为不透明颜色
                    int hashCode = displayName.hashCode();
                    int colorValue = 0xFF000000 | (hashCode & 0xFFFFFF);
                    if (colorValue == 0xFF000000) {
                        colorValue = 0xFF666666;  // 确保不是纯黑色背景
                    }
                    leftAvatar.setBackgroundColor(colorValue);
                    Logger.info("PlayerLayoutContainer 🔥 post回调：设置大窗口默认头像颜色: " + Integer.toHexString(colorValue) + " (名字: " + displayName + ")");
                }
            } else {
                // 如果有图片，确保背景透明
                leftAvatar.setBackgroundColor(Color.TRANSPARENT);
            }

            // The avatar is raised before the name text below, so the name ends up last and draws
            // on top of it.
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
            if (leftUserName != null && !leftUserName.isEmpty()) {
                Logger.warn("PlayerLayoutContainer ⚠️ mLeftNameText为null，创建新的TextView");
                bigNameText = new android.widget.TextView(getContext());
                bigNameText.setTextColor(Color.WHITE);
                bigNameText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
                bigNameText.setGravity(Gravity.CENTER);
                bigNameText.setShadowLayer(4, 2, 2, Color.BLACK);
            }
        }

        if (bigNameText != null) {
            if (leftUserName != null && !leftUserName.isEmpty()) {
                if (bigNameText.getParent() == null) {
                    FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    nameParams.gravity = Gravity.CENTER;
                    nameParams.topMargin = dpToPx(80);
                    leftContainer.addView(bigNameText, nameParams);
                    Logger.warn("PlayerLayoutContainer ⚠️ 大窗口名字文本不在容器中，重新添加");
                }
                bigNameText.setText(leftUserName);
                bigNameText.setVisibility(View.VISIBLE);
                bigNameText.bringToFront();
                bigNameText.setAlpha(1.0f);
                bigNameText.requestLayout();
                bigNameText.invalidate();
                Logger.info("PlayerLayoutContainer 🔤 显示大窗口名字: \"" + leftUserName + "\"");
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
            // Without forceVisible, nothing is added until isSmallWindowShown is true, so
            // setVideoVisible cannot give a still-hidden window its border early.
            Logger.debug("PKV2-D: [PrivateChat] 小窗未显示（等待首帧事件），跳过添加边框，避免闪烁");
            return;
        }
        
        try {
            // 圆角半径10dp
            float cornerRadius = dpToPx(10);
            
            // 设置容器的圆角裁剪
            rightContainer.setOutlineProvider(new ViewOutlineProvider() {
                // The container itself is clipped to a 10 dp rounded rectangle, 30 px at density
                // 3. The border drawable uses the same radius, so its stroke follows the clip.
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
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
                blackBackground.setBackgroundColor(Color.BLACK);  // 黑色背景
                blackBackground.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ));
                blackBackground.setClickable(false);
                blackBackground.setFocusable(false);
                rightContainer.addView(blackBackground, 0);  // 在底层
                Logger.info("PlayerLayoutContainer ✅ 添加黑色背景层");
            }
            
            // 2. 创建GradientDrawable用于边框overlay
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(cornerRadius);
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
            // The overlay is measured and laid out by hand so it has a size right away, before the
            // container's next layout pass. The size comes from the chat params, then the
            // container params, then 93x157 dp.
            if (smallWindowWidth > 0 && smallWindowHeight > 0) {
                // 使用保存的小窗尺寸
                overlayWidth = (int) smallWindowWidth;
                overlayHeight = (int) smallWindowHeight;
                Logger.info("PlayerLayoutContainer 📐 使用私聊参数尺寸: " + overlayWidth + "x" + overlayHeight);
            } else {
                // 尝试从容器的LayoutParams获取尺寸
                ViewGroup.LayoutParams containerParams = rightContainer.getLayoutParams();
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

        // Only the first TextureView found depth-first is shown and raised; any others in
        // leftContainer are left as they are.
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
        // isRunning excludes an animator that has already ended. cancel fires the cancel and end
        // listeners, so animating is cleared and the end-of-animation layout still applies.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * 刷新TextureView：刷新大窗口视图层级，再在布局后显示TextureView
     */
    public final void refreshTextureView() {
        // 刷新单窗口视图层级
        showVideoViewsIn(leftContainer);

        // 延迟到下一帧显示TextureView
        leftContainer.post(() -> {
            // Posted so the texture view is handled after the child-order changes above have been
            // laid out.
            showTextureViewInBigWindow();
        });
    }

    /**
     * 取消单窗口和全屏相关的待执行任务
     */
    public final void cancelSingleAndFullscreenTasks() {
        // Called at the start of the PK layout paths, so a queued SINGLE repair or full-screen
        // reset cannot run after the PK layout and undo it.
        if (modeSwitchTask != null) {
            removeCallbacks(modeSwitchTask);
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] 取消待执行的SINGLE模式验证任务");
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
        // Re-checks the small window's avatar: its size (60 % of the window width, or 109 dp),
        // image or hash colour, attachment above the black background and order below the border.
        // The container is shown only if the window already counts as shown.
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
                if (rightAvatarUrl != null && !rightAvatarUrl.isEmpty()) {
                    loadAvatar(rightAvatar, rightAvatarUrl, rightUserName, false);
                } else {
                    String displayName = (rightUserName != null && !rightUserName.isEmpty()) ? rightUserName : "用户";
                    // 取hash码低24位作为不透明颜色
                    int hashCode = displayName.hashCode();
                    int colorValue = 0xFF000000 | (hashCode & 0xFFFFFF);
                    if (colorValue == 0xFF000000) {
                        colorValue = 0xFF666666;  // 确保不是纯黑色背景
                    }
                    rightAvatar.setBackgroundColor(colorValue);
                    Logger.info("PlayerLayoutContainer 🔥 post回调：设置小窗口默认头像颜色: " + Integer.toHexString(colorValue));
                }
            } else {
                // 如果有图片，确保背景透明
                rightAvatar.setBackgroundColor(Color.TRANSPARENT);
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
                // The avatar is inserted just above the black background if there is one,
                // otherwise at index 0 under everything.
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
        // Only these five tracked runnables are removed. Anonymous posts, such as the delayed show
        // attempts, and the monitor on mainHandler are not touched.
        int cancelledCount = 0;

        if (pkLayoutCheckTask != null) {
            removeCallbacks(pkLayoutCheckTask);
            pkLayoutCheckTask = null;
            cancelledCount++;
        }
        if (retryLayoutTask != null) {
            removeCallbacks(retryLayoutTask);
            retryLayoutTask = null;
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
                // For a nested TextureView, its Z only orders it within its own parent; the
                // border's Z of 10 is compared with that parent's Z inside rightContainer.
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
                if (manager != null) {
                    View parentView = manager.getTextureView(ViewScene.PRIVATE_CHAT);
                    if (parentView != null) {
                        Logger.info("PlayerLayoutContainer ✅ 通过VideoViewManager找到TextureView");
                        parentView.setVisibility(View.VISIBLE);
                        parentView.setAlpha(1.0f);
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

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running animator so its update listeners stop writing params; posted tasks are
        // not removed here.
        cancelAnimator();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs before the children are placed. In chat mode with a saved drag position, an x or y
        // that drifted more than 1 px is reset to savedX/savedY.
        if (currentMode == LayoutMode.PRIVATE_CHAT && hasUserDragPosition && rightContainer != null && savedX >= 0 && savedY >= 0) {
            float currentX = rightContainer.getX();
            float currentY = rightContainer.getY();
            final float TOLERANCE = 1.0f;
            if (Math.abs(currentX - savedX) > TOLERANCE || Math.abs(currentY - savedY) > TOLERANCE) {
                rightContainer.setX(savedX);
                rightContainer.setY(savedY);
                Logger.warn("PKV2-FIX: [onLayout] 私聊小窗位置被重置，强制恢复: (" + currentX + "," + currentY + ") → (" + savedX + "," + savedY + ")");
            }
        }
        // In PK mode with params, x positions are corrected with a 2 px tolerance before the
        // children are placed. The right one goes to the left container's current width, or to
        // half the cached screen width while that is 0.
        if (currentMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            int pkWidth = getReliableScreenWidth() / 2;
            float leftX = leftContainer.getX();
            float rightX = rightContainer.getX();
            final float X_POSITION_TOLERANCE = 2.0f;
            if (Math.abs(leftX - 0) > X_POSITION_TOLERANCE) {
                leftContainer.setX(0);
                Logger.debug("PlayerLayoutContainer 🛡️ onLayout前置修复: 左侧X " + leftX + " -> 0");
            }
            if (Math.abs(rightX - pkWidth) > X_POSITION_TOLERANCE) {
                int leftActualWidth = leftContainer.getWidth();
                int correctRightX = (leftActualWidth > 0) ? leftActualWidth : pkWidth;
                rightContainer.setX(correctRightX);
                Logger.debug("PlayerLayoutContainer 🛡️ onLayout前置修复: 右侧X " + rightX + " -> " + correctRightX + " (左侧实际宽度: " + leftActualWidth + ", 计算值: " + pkWidth + ")");
            }
        }
        // FrameLayout places children from their params. The x/y set above act as translation,
        // which this call leaves unchanged, though getX shifts if a child's left edge moves.
        super.onLayout(changed, left, top, right, bottom);
        if (currentMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            // After layout, repairs run at most once per 500 ms. A repair stamps lastRelayoutTime,
            // and its requestLayout calls lead to another onLayout, which then returns early
            // instead of repairing again.
            long now = System.currentTimeMillis();
            // 500ms 防抖
            if (now - lastRelayoutTime < 500L) {
                return;
            }
            int pkWidth = getReliableScreenWidth() / 2;
            // The height uses the stored dp directly, so 400 dp at density 3 is 1200 px. There is
            // no 200 dp floor here; onMeasure has one.
            int pkHeight = dpToPx(customPKHeight);
            int pkTop = dpToPx(customPKTop);
            boolean needFix = false;
            ViewGroup.LayoutParams leftLp = leftContainer.getLayoutParams();
            int leftCurrentW = leftContainer.getWidth();
            int leftCurrentH = leftContainer.getHeight();
            float leftCurrentX = leftContainer.getX();
            float leftCurrentY = leftContainer.getY();
            // When the size is rewritten, the children are forced to MATCH_PARENT too, so avatars
            // sized in dp are stretched to the whole half as well.
            if (leftCurrentW != pkWidth || leftCurrentH != pkHeight || leftLp.width != pkWidth || leftLp.height != pkHeight) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到左侧容器尺寸异常: " + leftCurrentW + "x" + leftCurrentH + " (LayoutParams: " + leftLp.width + "x" + leftLp.height + "), 修复为: " + pkWidth + "x" + pkHeight);
                leftLp.width = pkWidth;
                leftLp.height = pkHeight;
                leftContainer.setLayoutParams(leftLp);
                leftContainer.setX(0);
                leftContainer.setY(pkTop);
                for (int i = 0; i < leftContainer.getChildCount(); i++) {
                    View child = leftContainer.getChildAt(i);
                    ViewGroup.LayoutParams childLp = child.getLayoutParams();
                    if (childLp != null) {
                        childLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childLp);
                    }
                }
                needFix = true;
            }
            if (Math.abs(leftCurrentY - pkTop) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到左侧容器Y位置异常: " + leftCurrentY + ", 修复为: " + pkTop);
                leftContainer.setY(pkTop);
                needFix = true;
            }
            if (Math.abs(leftCurrentX - 0) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到左侧容器X位置异常: " + leftCurrentX + ", 修复为: 0");
                leftContainer.setX(0);
                needFix = true;
            }
            ViewGroup.LayoutParams rightLp = rightContainer.getLayoutParams();
            int rightCurrentW = rightContainer.getWidth();
            int rightCurrentH = rightContainer.getHeight();
            float rightCurrentX = rightContainer.getX();
            float rightCurrentY = rightContainer.getY();
            int rightExpectedX = pkWidth;
            if (rightCurrentW != pkWidth || rightCurrentH != pkHeight || rightLp.width != pkWidth || rightLp.height != pkHeight) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到右侧容器尺寸异常: " + rightCurrentW + "x" + rightCurrentH + " (LayoutParams: " + rightLp.width + "x" + rightLp.height + "), 修复为: " + pkWidth + "x" + pkHeight);
                rightLp.width = pkWidth;
                rightLp.height = pkHeight;
                rightContainer.setLayoutParams(rightLp);
                int leftActualWidth = leftContainer.getWidth();
                int correctRightX = (leftActualWidth > 0) ? leftActualWidth : pkWidth;
                rightContainer.setX(correctRightX);
                Logger.info("PlayerLayoutContainer 🔧 尺寸修复时设置右侧X: " + correctRightX + " (左侧实际: " + leftActualWidth + ", 计算值: " + pkWidth + ")");
                rightContainer.setY(pkTop);
                for (int i = 0; i < rightContainer.getChildCount(); i++) {
                    View child = rightContainer.getChildAt(i);
                    ViewGroup.LayoutParams childLp = child.getLayoutParams();
                    if (childLp != null) {
                        childLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childLp);
                    }
                }
                needFix = true;
            }
            if (Math.abs(rightCurrentY - pkTop) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到右侧容器Y位置异常: " + rightCurrentY + ", 修复为: " + pkTop);
                rightContainer.setY(pkTop);
                needFix = true;
            }
            if (Math.abs(rightCurrentX - rightExpectedX) > 2) {
                Logger.warn("PlayerLayoutContainer 🔧 onLayout检测到右侧容器X位置异常: " + rightCurrentX + ", 期望: " + rightExpectedX);
                int leftActualWidth = leftContainer.getWidth();
                // When the left width is within 10 px of the computed half (e.g. 538 against 540),
                // the right container starts at the actual left edge so the two stay flush. The
                // other positive-width branch does the same, so only a zero width falls back to
                // the computed half.
                if (leftActualWidth > 0 && Math.abs(leftActualWidth - pkWidth) < 10) {
                    int correctRightX = leftActualWidth;
                    Logger.info("PlayerLayoutContainer 🔧 使用左侧实际宽度作为右侧X坐标: " + correctRightX + " (计算值: " + pkWidth + ")");
                    rightContainer.setX(correctRightX);
                } else if (leftActualWidth > 0) {
                    Logger.warn("PlayerLayoutContainer 🔧 左侧实际宽度(" + leftActualWidth + ")与计算值(" + pkWidth + ")差异较大，使用实际宽度");
                    rightContainer.setX(leftActualWidth);
                } else {
                    Logger.warn("PlayerLayoutContainer 🔧 左侧容器宽度为0（异常），使用计算值: " + pkWidth);
                    rightContainer.setX(pkWidth);
                }
                needFix = true;
            }
            if (needFix) {
                lastRelayoutTime = System.currentTimeMillis();
                leftContainer.requestLayout();
                rightContainer.requestLayout();
                Logger.info("PlayerLayoutContainer 🔧 onLayout修复完成，已触发重新布局，开始500ms防抖保护");
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In PK mode with params, both containers' params are overwritten in place with the PK
        // size before measuring. The measure that follows reads them, so no setLayoutParams is
        // needed. Heights under 200 dp skip this and measure normally.
        if (currentMode == LayoutMode.PK_DUAL && hasCustomPKParams && leftContainer != null && rightContainer != null) {
            int pkWidth = getReliableScreenWidth() / 2;
            int pkHeight = dpToPx(customPKHeight);
            if (pkHeight < dpToPx(200)) {
                Logger.error("PlayerLayoutContainer 🚨 onMeasure: PK高度异常 " + pkHeight + "px");
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            ViewGroup.LayoutParams leftLp = leftContainer.getLayoutParams();
            if (leftLp != null && (leftLp.width != pkWidth || leftLp.height != pkHeight)) {
                Logger.debug("PlayerLayoutContainer 🔧 onMeasure修正左容器: " + leftLp.width + "x" + leftLp.height + " -> " + pkWidth + "x" + pkHeight);
                leftLp.width = pkWidth;
                leftLp.height = pkHeight;
            }
            ViewGroup.LayoutParams rightLp = rightContainer.getLayoutParams();
            if (rightLp != null && (rightLp.width != pkWidth || rightLp.height != pkHeight)) {
                rightLp.width = pkWidth;
                rightLp.height = pkHeight;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.info("PlayerLayoutContainer onSizeChanged - width: " + w + ", height: " + h);
        Logger.info("PKV2-LAYOUT-DEBUG: [onSizeChanged] " + oldw + "x" + oldh + " → " + w + "x" + h
                + ", currentMode=" + currentMode + ", hasPendingMode=" + (pendingMode != null ? pendingMode.toString() : "null"));
        // A parked mode is replayed as soon as the height is positive; applyPendingMode repeats
        // that check.
        if (h > 0 && pendingMode != null) {
            Logger.info("PlayerLayoutContainer 容器已有尺寸，自动应用pending mode: " + pendingMode);
            applyPendingMode();
        }
    }

    /**
     * Limits x to 0..(this width - window width): 1080 - 300 gives 0..780. If the window is wider
     * than this view, the maximum is negative and Math.max makes the result 0.
     */
    public final float clampX(float v) {
        View activeView = getActualSmallWindowContainer();
        float maxX = getWidth() - activeView.getWidth();
        return Math.max(0, Math.min(v, maxX));
    }

    /**
     * Shows the video views and posts a Z-order adjustment against the border. The container is
     * made visible only if a visible TextureView is found inside it.
     */
    public final void revealRightContainer() {
        showVideoViewsIn(rightContainer);
        rightContainer.post(this::adjustTextureViewZOrder);
        if (rightContainer.getVisibility() != VISIBLE) {
            View textureView = findTextureView(rightContainer);
            if (textureView != null && textureView.getVisibility() == VISIBLE) {
                rightContainer.setVisibility(VISIBLE);
                Logger.info("PlayerLayoutContainer 🎨 视频已准备好，显示右侧容器");
                return;
            }
            Logger.info("PlayerLayoutContainer 🔧 视频未准备好，保持容器当前状态: " + visibilityToString(rightContainer.getVisibility()));
        }
    }

    /**
     * Same as clampX for y: a 2400 px height and a 500 px window allow 0..1900.
     */
    public final float clampY(float v) {
        View activeView = getActualSmallWindowContainer();
        float maxY = getHeight() - activeView.getHeight();
        return Math.max(0, Math.min(v, maxY));
    }

    /**
     * Runs 200 ms after showPrivateChat, with the manager that call used; it performs the same
     * checks as restoreSubSlotAlpha.
     */
    public final void verifyAlphaState(VideoViewManager manager) {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：开始检查副槽位alpha");
            PlayerManager pm = PlayerManager.getInstance();
            if (pm == null) { Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：PlayerManager为null"); return; }
            int playMode = pm.getPlayMode();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：当前模式=" + playMode);
            // 7 为私聊模式
            if (playMode != 7) { Logger.debug("PKV2-DIAG: [PrivateChat] 延迟检查：当前模式不是PRIVATE_CHAT，跳过alpha恢复"); return; }
            if (manager == null) { Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：viewManager为null"); return; }
            PlayerSlot subSlot = manager.getSubSlot();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：副槽位=" + (subSlot != null ? subSlot.getSlotName() : "null"));
            if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != VISIBLE) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 延迟检查：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                        + ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "N/A")
                        + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }
            float containerAlpha = rightContainer.getAlpha();
            float subSlotAlpha = subSlot.getContainer().getAlpha();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：容器alpha=" + containerAlpha + ", 副槽位alpha=" + subSlotAlpha);
            if (subSlotAlpha < 1.0f) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟检查：恢复副槽位alpha: " + subSlotAlpha + " → 1.0");
                subSlot.setContainerAlpha(1.0f);
                subSlot.refresh();
            } else {
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 延迟检查：副槽位alpha已为1.0，无需恢复");
            }
            try {
                PlayerSlot mainSlot = manager.getMainSlot();
                if (mainSlot != null && mainSlot.isActive() && mainSlot.isVisible()) {
                    float mainSlotAlpha = mainSlot.getContainer().getAlpha();
                    View mainSlotTextureView = mainSlot.getTextureView();
                    if (mainSlotTextureView != null) {
                        int mainSlotVisibility = mainSlotTextureView.getVisibility();
                        float mainSlotTextureAlpha = mainSlotTextureView.getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 延迟检查：检查主槽位状态 - 容器alpha=" + mainSlotAlpha + ", TextureView可见性=" + mainSlotVisibility + ", TextureView alpha=" + mainSlotTextureAlpha);
                        boolean needFix = false;
                        if (mainSlotAlpha < 1.0f) { Logger.warn("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位容器alpha < 1.0 (" + mainSlotAlpha + ")，强制恢复为1.0"); mainSlot.setContainerAlpha(1.0f); needFix = true; }
                        if (mainSlotVisibility != VISIBLE) { Logger.warn("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位TextureView不可见，强制恢复为VISIBLE"); mainSlotTextureView.setVisibility(VISIBLE); needFix = true; }
                        if (mainSlotTextureAlpha < 1.0f) { Logger.warn("PKV2-FIX: [PrivateChat] 🔧 延迟检查：主槽位TextureView alpha < 1.0 (" + mainSlotTextureAlpha + ")，强制恢复为1.0"); mainSlotTextureView.setAlpha(1.0f); needFix = true; }
                        if (needFix) { mainSlotTextureView.requestLayout(); mainSlotTextureView.invalidate(); Logger.info("PKV2-FIX: [PrivateChat] ✅ 延迟检查：主槽位状态已恢复"); }
                    }
                }
            } catch (Exception e) { Logger.error("PKV2-E: [PrivateChat] 延迟检查：检查主槽位状态异常: " + e.getMessage()); }
        } catch (Exception e) { Logger.error("PKV2-E: [PrivateChat] 延迟检查恢复alpha异常: " + e.getMessage()); }
    }

    /** 递归统计可见的视频视图数量 */
    public final int countVideoViews(ViewGroup container) {
        // Counts visible TextureViews and visible views whose simple class name is exactly the
        // named one. A matched view is not searched inside, and parent visibility is ignored.
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if ((child instanceof TextureView || child.getClass().getSimpleName().equals("TXCloudVideoView"))
                    && child.getVisibility() == View.VISIBLE) {
                count++;
            } else if (child instanceof ViewGroup) {
                count += countVideoViews((ViewGroup) child);
            }
        }
        return count;
    }

    /**
     * Passes null as the mode, so assignSlots places the views according to currentMode.
     */
    public void applyViews(View[] views) {
        assignSlots(views, null);
    }

    /**
     * Final step of a small-window show. It makes the container visible with its border and
     * re-parents the sub slot and the chat texture view's parent into rightContainer if needed. It
     * then asks VideoViewManager to show the sub slot, repairs slot alpha in playMode 7, and only
     * then marks the window shown.
     */
    public final void showPrivateChat(boolean cameraEnabled) {
        Logger.info("PKV2-DEBUG: [PrivateChat] 设置小窗可见性为VISIBLE...");
        rightContainer.setVisibility(VISIBLE);
        Logger.info("PKV2-DEBUG: [PrivateChat] 调用 applyWhiteBorderToRightContainer...");

        // With the camera off, the border goes on over a black background.
        addBorderOverlay(!cameraEnabled, true);
        Logger.info("PKV2-DEBUG: [PrivateChat] 设置透明度为1.0...");
        rightContainer.setAlpha(1.0f);
        Logger.info("PKV2-DEBUG: [PrivateChat] 调用 bringToFront...");
        rightContainer.bringToFront();

        Logger.info("PKV2-I: [PrivateChat] 🎨 边框添加完成并显示(摄像头状态: " + (cameraEnabled ? "开启" : "关闭") + ")");

        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 显示后容器状态:");
        Logger.info("PKV2-DEBUG: [PrivateChat]   可见性: " + rightContainer.getVisibility());
        Logger.info("PKV2-DEBUG: [PrivateChat]   透明度: " + rightContainer.getAlpha());
        Logger.info("PKV2-DEBUG: [PrivateChat]   尺寸: " + rightContainer.getWidth() + "x" + rightContainer.getHeight());

        Logger.info("PKV2-DEBUG: [PrivateChat] 获取 VideoViewManager 实例...");
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager != null) {
            // 检查并确保副槽位容器在右侧容器中
            try {
                PlayerSlot subSlot = viewManager.getSubSlot();
                if (subSlot != null) {
                    View subSlotContainer = subSlot.getContainer();
                    if (subSlotContainer != null) {
                        ViewParent currentParent = subSlotContainer.getParent();
                        // A re-parented slot is appended with MATCH_PARENT after the border just
                        // added, so in child order it sits above the border; only Z can put the
                        // border back on top, which adjustTextureViewZOrder does.
                        if (currentParent != rightContainer) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 副槽位容器不在右侧容器中，父容器: " + (currentParent != null ? currentParent.getClass().getSimpleName() : "null"));
                            Logger.warn("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                            if (currentParent != null && currentParent instanceof ViewGroup) {
                                ((ViewGroup) currentParent).removeView(subSlotContainer);
                                Logger.info("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                            }
                            FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            );
                            rightContainer.addView(subSlotContainer, subParams);
                            Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器");
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已在右侧容器中");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 检查副槽位容器位置异常: " + e.getMessage());
            }

            Logger.info("PKV2-DEBUG: [PrivateChat] 调用 viewManager.showSubSlot()...");
            viewManager.showSubSlot();
            Logger.info("PKV2-I: [PrivateChat] ✅ 已通知VideoViewManager显示副槽位");

            try {
                View subSlotView = viewManager.getTextureView(ViewScene.PRIVATE_CHAT);
                if (subSlotView != null) {
                    subSlotView.setVisibility(VISIBLE);
                    subSlotView.setAlpha(1.0f);
                    subSlotView.setZ(10.0f);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 显示 TextureView");

                    ViewParent parent = subSlotView.getParent();
                    if (parent instanceof ViewGroup) {
                        ViewGroup slotContainer = (ViewGroup) parent;
                        slotContainer.setVisibility(VISIBLE);
                        slotContainer.setAlpha(1.0f);
                        Logger.info("PKV2-I: [PrivateChat] ✅ 显示 slot container");

                        // 确保 slot container 在右侧容器中
                        ViewParent containerParent = slotContainer.getParent();
                        if (containerParent != rightContainer) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ slot container不在右侧容器中，父容器: " + (containerParent != null ? containerParent.getClass().getSimpleName() : "null"));
                            if (containerParent != null && containerParent instanceof ViewGroup) {
                                ((ViewGroup) containerParent).removeView(slotContainer);
                            }
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            );
                            rightContainer.addView(slotContainer, params);
                            Logger.info("PKV2-I: [PrivateChat] ✅ slot container已添加到右侧容器");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [PrivateChat] 显示 slot container 和 TextureView 时异常: " + e.getMessage());
            }
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ VideoViewManager实例为null");
        }

        // 私聊模式下恢复副槽位和主槽位的 alpha / 可见性
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：开始检查副槽位alpha恢复");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ showRunnable：PlayerManager为null");
            } else {
                int playMode = playerManager.getPlayMode();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：当前模式=" + playMode);
                // 模式 7 为私聊模式
                if (playMode != 7 || viewManager == null) {
                    Logger.debug("PKV2-DIAG: [PrivateChat] showRunnable：当前模式不是PRIVATE_CHAT或viewManager为null，跳过alpha恢复");
                } else {
                    PlayerSlot subSlot = viewManager.getSubSlot();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：副槽位=" + (subSlot != null ? subSlot.getSlotName() : "null"));
                    if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != VISIBLE) {
                        Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ showRunnable：条件不满足 - subSlot=" + (subSlot != null ? "存在" : "null")
                                + ", subSlot.isVisible()=" + (subSlot != null ? String.valueOf(subSlot.isVisible()) : "N/A")
                                + ", container.visibility=" + rightContainer.getVisibility());
                    } else {
                        float containerAlpha = rightContainer.getAlpha();
                        float subSlotAlpha = subSlot.getContainer().getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：容器alpha=" + containerAlpha + ", 副槽位alpha=" + subSlotAlpha);
                        if (subSlotAlpha < 1.0f) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 小窗口容器已显示，恢复副槽位alpha: " + subSlotAlpha + " → 1.0");
                            subSlot.setContainerAlpha(1.0f);
                            subSlot.refresh();
                        } else {
                            Logger.info("PKV2-DIAG: [PrivateChat] ✅ showRunnable：副槽位alpha已为1.0，无需恢复");
                        }

                        try {
                            PlayerSlot mainSlot = viewManager.getMainSlot();
                            if (mainSlot != null && mainSlot.isActive() && mainSlot.isVisible()) {
                                float mainContainerAlpha = mainSlot.getContainer().getAlpha();
                                View textureView = mainSlot.getTextureView();
                                if (textureView != null) {
                                    int textureVisibility = textureView.getVisibility();
                                    float textureAlpha = textureView.getAlpha();
                                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：检查主槽位状态 - 容器alpha=" + mainContainerAlpha
                                            + ", TextureView可见性=" + textureVisibility + ", TextureView alpha=" + textureAlpha);

                                    boolean restored = false;
                                    if (mainContainerAlpha < 1.0f) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位容器alpha < 1.0 (" + mainContainerAlpha + ")，强制恢复为1.0");
                                        mainSlot.setContainerAlpha(1.0f);
                                        restored = true;
                                    }
                                    if (textureVisibility != VISIBLE) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView不可见，强制恢复为VISIBLE");
                                        textureView.setVisibility(VISIBLE);
                                        restored = true;
                                    }
                                    if (textureAlpha < 1.0f) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView alpha < 1.0 (" + textureAlpha + ")，强制恢复为1.0");
                                        textureView.setAlpha(1.0f);
                                        restored = true;
                                    }
                                    if (restored) {
                                        textureView.requestLayout();
                                        textureView.invalidate();
                                        Logger.info("PKV2-FIX: [PrivateChat] ✅ showRunnable：主槽位状态已恢复");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("PKV2-E: [PrivateChat] showRunnable：检查主槽位状态异常: " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 恢复副槽位alpha异常: " + e.getMessage());
        }

        // 标记小窗已显示
        isSmallWindowShown = true;
        Logger.info("PKV2-I: [PrivateChat] ✅ 小窗显示完成，已标记为已显示状态");

        // 200 ms later, verifyAlphaState re-checks using the manager instance captured here.
        rightContainer.postDelayed(() -> {
            verifyAlphaState(viewManager);
        }, 200);
    }

    public final void createAvatarViews() {
        // Creates fresh circular, non-clickable, GONE avatars, adds each to its container, and
        // points the fields at the new views.
        leftAvatar = new ImageView(getContext());
        leftAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        leftAvatar.setClickable(false);
        leftAvatar.setFocusable(false);
        leftAvatar.setVisibility(View.GONE);

        rightAvatar = new ImageView(getContext());
        rightAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rightAvatar.setClickable(false);
        rightAvatar.setFocusable(false);
        rightAvatar.setVisibility(View.GONE);

        applyAvatarStyle(leftAvatar, true);
        applyAvatarStyle(rightAvatar, false);

        leftContainer.addView(leftAvatar);
        rightContainer.addView(rightAvatar);

        Logger.info("PlayerLayoutContainer 🎨 头像视图创建完成");
    }

    public final void checkPrivateChatParams() {
        // Only logs. It never applies default sizes, so the parked request keeps waiting for
        // setPrivateChatLayoutParams.
        if (pendingMode == LayoutMode.PRIVATE_CHAT && !hasPrivateChatParams) {
            Logger.warn("PlayerLayoutContainer ⚠️ 私聊参数超时（1秒）仍未设置，继续等待真正参数，不使用默认值");
        }
    }

    public final GradientDrawable createGradientBackground() {
        // Three colours at alpha 204 of 255 (80 % opaque) blended left to right; a new drawable on
        // each call, so containers never share one.
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{Color.argb(204, 92, 115, 204), Color.argb(204, 107, 107, 201),
                Color.argb(204, 128, 97, 204)});
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        return gradient;
    }


    /**
     * This only stores the flag and logs it. No relayout happens here, so call refreshVisibility for
     * the windows to follow (PrivateChatManager.toggleVideoPosition does both).
     */
    public void setVideoPositionRight(boolean videoPositionRight) {
        this.videoPositionRight = videoPositionRight;


        Logger.info("PlayerLayoutContainer 🔄 视频位置状态更新: " + (videoPositionRight ? "本地在右侧(大窗)" : "本地在左侧(小窗)"));
    }

    public final void requestRelayout() {

        // Re-entry point posted by validatePkLayout when it is called off the main thread.
        validatePkLayout();
    }

    /*
     * 输出左右容器及其子视图的层级调试信息
     */
    public final void logViewHierarchy() {
        Logger.info("PlayerLayoutContainer ===== 视图层级调试信息 =====");
        Logger.info("PlayerLayoutContainer PlayerLayoutContainer: " + getWidth() + "x" + getHeight() + ", Y=" + getY()
                + ", Visibility=" + getVisibility());
        Logger.info("PlayerLayoutContainer └─ LeftVideoContainer: " + leftContainer.getWidth() + "x" + leftContainer.getHeight()
                + ", X=" + leftContainer.getX() + ", Y=" + leftContainer.getY() + ", Visibility=" + leftContainer.getVisibility());
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "]: " + child.getClass().getSimpleName() + " "
                    + child.getWidth() + "x" + child.getHeight() + ", Visibility=" + child.getVisibility());
        }
        Logger.info("PlayerLayoutContainer └─ RightVideoContainer: " + rightContainer.getWidth() + "x" + rightContainer.getHeight()
                + ", X=" + rightContainer.getX() + ", Y=" + rightContainer.getY() + ", Visibility=" + rightContainer.getVisibility());
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "]: " + child.getClass().getSimpleName() + " "
                    + child.getWidth() + "x" + child.getHeight() + ", Visibility=" + child.getVisibility());
        }
        Logger.info("PlayerLayoutContainer ===========================");
    }

    /*
     * 异步通知布局就绪
     */
    public final void notifyPkLayoutReady() {
        Logger.info("PlayerLayoutContainer 🛡️ [JNI-SAFE] PK布局操作已在当前帧完成，View状态稳定");
        // The delayed task only logs; nothing here signals other components.
        postDelayed(() -> {
            Logger.info("PlayerLayoutContainer ✅ [JNI-SAFE] Flutter可以安全访问PK视图");
        }, 50);
    }

    /**
     * PK模式布局修复核心方法
     *
     * 职责：
     * 1. 修复子视图的LayoutParams，恢复为MATCH_PARENT
     * 2. 对比预期的容器尺寸与实际参数
     * 3. 如果不一致，重新应用容器尺寸
     */
    public final void relayoutPkPanels(int containerWidth, int containerHeight) {
        // Runs 100 ms after validatePkLayout changed something, with that call's targets. It
        // leaves positions and visibility alone and only re-forces child and container sizes.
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
        // Slot 0 belongs to leftContainer and slot 1 to rightContainer. A container whose slot
        // view is already a direct child is left untouched. Any other container is emptied with
        // removeAllViews and rebuilt, which also detaches its avatars and name text.
        Logger.info("PlayerLayoutContainer 🎯 开始分配视图槽位到PK容器");

        // These record whether the fields are non-null, not whether the views were in a container;
        // a non-null avatar is re-added after its container is emptied.
        boolean leftAvatarWasInContainer = (leftAvatar != null);
        boolean rightAvatarWasInContainer = (rightAvatar != null);
        boolean bigNameWasInContainer = (bigNameText != null);

        // 检查Widget是否已在正确位置，避免反复移除导致Surface销毁
        boolean shouldRemoveLeft = true;
        boolean shouldRemoveRight = true;

        // 检查左侧Widget是否已在左侧容器中
        if (slotViews != null && slotViews.length >= 1 && slotViews[0] != null) {
            // Only a direct child counts: a slot nested inside another view of leftContainer is
            // treated as misplaced.
            ViewGroup slotParent = (ViewGroup) slotViews[0].getParent();
            if (slotParent == leftContainer) {
                shouldRemoveLeft = false;
                Logger.info("PlayerLayoutContainer 🎯 左侧槽位已在正确位置，跳过移除避免Surface销毁");
            }
        }

        // 检查右侧Widget是否已在右侧容器中
        if (slotViews != null && slotViews.length >= 2 && slotViews[1] != null) {
            ViewGroup slotParent = (ViewGroup) slotViews[1].getParent();
            if (slotParent == rightContainer) {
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
                // The zero-size repair uses half of getWidth() and the PK params or the full
                // height. For 1080 px and 400/100 dp at density 3, that is 540 x 1200 at x 540, y
                // 300.
                if (containerWidth > 0 && (rightParams.width <= 0 || rightContainer.getWidth() == 0)) {
                    int rightWidth = containerWidth / 2;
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
            // removeAllViews also drops the border, black background, cover images and any other
            // children; only the avatars and name text are put back below.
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

        // The avatars and name are restored by this point, so a null or empty slot array still
        // leaves each emptied container with just those views.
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
                // The slot is detached from any old parent before it is added, since a view can
                // have only one parent.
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

            // With PK params, both containers are set again after the children were added: half of
            // getWidth() each, with the dp height and top. For a 1080 px view with 400/100 dp at
            // density 3, that is 540 x 1200 at y 300.
            if (targetMode == LayoutMode.PK_DUAL && hasCustomPKParams) {
                int containerWidth = getWidth();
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
            // PK and chat modes get runPkLayoutCheck on the next turn. validatePkLayout inside it
            // returns at once unless the mode is PK_DUAL, so chat mode only gets the hierarchy
            // log.
            post(() -> runPkLayoutCheck());
        } else {
            logViewHierarchy();
        }
    }

    /**
     * 🖼️ 加载头像图片
     * @param imageView 目标ImageView
     * @param imagePath 图片路径
     * @param nameForColor 用于生成占位颜色的字符串
     * @param isBigWindow 是否为大窗口
     */
    public final void loadAvatar(final ImageView imageView, final String imagePath, final String nameForColor, final boolean isBigWindow) {
        // The path is read as a local file: a null or empty path, or a missing file, gives a hash
        // colour instead of an image. Otherwise Glide loads it asynchronously into a target that
        // decides visibility when the image arrives.
        try {
            Logger.info(TAG + " 🖼️ 加载头像: " + imagePath);
            
            // 设置基础属性
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            if (imagePath == null || imagePath.isEmpty() || !new File(imagePath).exists()) {
                if (imagePath != null && !imagePath.isEmpty()) {
                    Logger.warn(TAG + " 🖼️ 头像文件不存在: " + imagePath);
                }
                // 使用颜色占位符
                int placeholderColor = (nameForColor != null && !nameForColor.isEmpty()) 
                    ? (0xFF000000 | (nameForColor.hashCode() & 0x00FFFFFF))
                    : 0xFF666666; // 默认灰色
                // An opaque colour derived from the string's hash, so the same nameForColor
                // always gives the same colour. For example, "a" hashes to 97 (0x61), which gives
                // 0xFF000061. Without a usable string the colour is grey 0xFF666666.
                imageView.setBackgroundColor(placeholderColor);
                
                Logger.info(TAG + " 🖼️ 使用颜色占位符: " + Integer.toHexString(placeholderColor));
                return;
            }
            
            // 🔥 使用Glide异步加载真实图片
            File imageFile = new File(imagePath);
            
            // circleCropTransform crops the bitmap itself to a circle, on top of the oval outline
            // clip set by applyAvatarStyle.
            Glide.with(imageView.getContext())
                    .load(imageFile)
                    .apply(RequestOptions.circleCropTransform()) // 设置圆形裁剪
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            // 图片加载成功，消除所有背景
                            imageView.setImageDrawable(resource);
                            imageView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            Logger.info(TAG + " 🔥 头像图片加载成功，清除背景色");
                            
                            // 🔥 LOCAL_PREVIEW模式（模式值8）：完全禁用任何显示逻辑，只保持隐藏状态
                            PlayerManager pm = PlayerManager.getInstance();
                            // When the image arrives, playMode 8 keeps it hidden, and chat mode
                            // hides it if isVideoVisible says video is showing on that side.
                            // Otherwise the avatar is shown and raised.
                            if (pm != null && pm.getPlayMode() == 8) {
                                imageView.setVisibility(GONE);
                                Logger.info(TAG + " 🔥 LOCAL_PREVIEW模式-头像加载完成但保持隐藏");
                                return; // 直接返回，不执行任何设置
                            }
                            
                            if (currentMode == LayoutMode.PRIVATE_CHAT
                                    && PlayerLayoutContainer.this.isVideoVisible(isBigWindow)) {
                                imageView.setVisibility(GONE);
                                Logger.info(TAG + " 🔥 私聊模式-头像异步加载完成但视频应显示，隐藏头像: " + (isBigWindow ? "大窗口" : "小窗口"));
                                return; // 视频准备好了，隐藏头像
                            }

                            // 普通私聊/其他模式：直接显示头像
                            imageView.setVisibility(VISIBLE);
                            imageView.setAlpha(1.0f);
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
                            int fallbackBgColor = (nameForColor != null) 
                                ? (0xFF000000 | (nameForColor.hashCode() & 0x00FFFFFF))
                                : 0xFF666666; // 默认灰色
                            // On failure the view is shown with the name's hash colour, or with
                            // grey when there is no name.
                            imageView.setBackgroundColor(fallbackBgColor);
                            imageView.setVisibility(VISIBLE);
                        }
                    });
            
        } catch (Exception e) {
            Logger.error(TAG + " 🖼️ 头像加载失败: " + e.getMessage());
        }
    }
    
    /**
     * Truncates toward zero: 10 dp at density 2.75 is 27.5 and becomes 27 px.
     */
    public final int dpToPx(double dp) {
        android.util.DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return (int) (dp * metrics.density);
    }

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
        EventBridge.getInstance().sendEvent("onLayoutAnimationEnd", event);
    }

    public final void reportLayoutAnimationStart(LayoutMode mode) {
        Map<String, Object> event = new HashMap<>();
        event.put("targetMode", mode.name());
        // 600 matches the AnimatorSet duration used by both animate methods.
        event.put("duration", 600L);
        EventBridge.getInstance().sendEvent("onLayoutAnimationStart", event);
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
        // The monitor is stopped first, so it cannot switch currentMode back to PRIVATE_CHAT or
        // move the window while state is being cleared.
        stopPrivateChatMonitor();  // 🚀 停止私聊监控

        // 🔥 重置用户拖动状态和位置
        hasUserDragPosition = false;
        savedX = -1;
        savedY = -1;
        Logger.info(TAG + " 🔄 已重置用户拖动标志和位置");

        /**
         * 🔥 重置所有私聊相关标志，防止重新进入时使用历史参数
         */
        isAllowedToResetPrivateChat = true;
        // isAllowedToResetPrivateChat stays true until after switchToMode(SINGLE) below, so the 5
        // s guard lets this exit through.
        isPrivateChatActive = false;
        lastEventTime = 0;
        // Only width and height are cleared. smallWindowTop, customSmallRightMargin and
        // isSmallWindowAllowedToShow keep their values here.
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
            for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                View child = rightContainer.getChildAt(i);
                if (child.getTag() != null && 
                    ("border_overlay".equals(child.getTag()) || "black_background".equals(child.getTag()))) {
                    rightContainer.removeViewAt(i);
                    Logger.info(TAG + " 🧹 移除overlay: " + child.getTag());
                }
            }
            
            // 🔥 清理容器样式
            rightContainer.setBackground(null);
            // The rounded outline clip from addBorderOverlay is removed, so the container is no
            // longer clipped in other modes.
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

        isSmallWindowShown = false;
        
        /**
         * 切换到单视频模式
         */
        
        switchToMode(LayoutMode.SINGLE, false);
        
        
        /**
         * 重置状态
         */
        isAllowedToResetPrivateChat = false;
        

        // The clean-up above happens whatever switchToMode(SINGLE) then did. That call may park
        // the request on zero height, or only run its same-mode check if the mode was already
        // SINGLE.
        Logger.info(TAG + " ✅ 私聊模式已正确结束，所有UI元素已清理");
    }
}
