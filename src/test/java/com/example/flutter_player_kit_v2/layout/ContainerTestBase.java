/*
 * Shared Robolectric setup: each test gets a fresh Activity whose content is a new
 * PlayerLayoutContainer, plus a sink that records every event as a short string, in order. Cleanup
 * clears the sink and returns each manager singleton to its start values, since singletons outlive
 * a single test. enterPrivateChat repeats the app's start-up order for private chat, and the other
 * helpers drive the main looper and touch input.
 */
package com.example.flutter_player_kit_v2.layout;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import core.EventBridge;
import core.PlayerManager;
import core.PrivateChatManager;
import video.PlayerSlot;
import video.VideoViewManager;

/**
 * The app's side for the container tests: an Activity whose content is a PlayerLayoutContainer
 * (320x414 px at density 1 under Robolectric's default display), an event sink, and the state the
 * app hands to the managers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ContainerTestBase {

    protected Activity activity;
    protected PlayerLayoutContainer container;
    /** "event" or "event:mode" for each event, in order. */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void setUpContainer() {
        // Registered before the container is built, so any event sent during construction or the
        // first layout is recorded too.
        EventBridge.getInstance().setEventSink((event, data) -> events.add(describe(event, data)));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's window manager reports an animator scale of 0; a device runs them at 1.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 1f));
        container = new PlayerLayoutContainer(activity);
        // (-1, -1) is MATCH_PARENT on both sides, so the container fills the 320x414 window.
        activity.setContentView(container, new ViewGroup.LayoutParams(-1, -1));
        // Drains the main looper so the first measure and layout are done before any test starts.
        idle();
    }

    @After
    public void resetApp() {
        // Every singleton field a test can change is put back here, or the next test in the same
        // process would inherit it.
        EventBridge.getInstance().setEventSink(null);
        PlayerManager.getInstance().setPlayMode(0);
        PlayerManager.getInstance().setCachedPkParams(null, null);
        PrivateChatManager chat = PrivateChatManager.getInstance();
        chat.setActive(false);
        chat.setRemoteCameraEnabled(false);
        chat.getCameraDevice().setCameraEnabled(false);
        chat.setSdkFullScreen(false);
        VideoViewManager.getInstance().setSlots(null, null);
    }

    private static String describe(String event, Map<String, Object> data) {
        // "mode" takes priority over "targetMode"; with neither, the bare event name is recorded.
        // Example: onLayoutModeChanged with mode PK_DUAL becomes "onLayoutModeChanged:PK_DUAL".
        Object mode = data.containsKey("mode") ? data.get("mode") : data.get("targetMode");
        return mode == null ? event : event + ":" + mode;
    }

    protected void idle() {
        // Runs every task already due without moving the clock; idleFor also runs tasks that come
        // due as the clock advances.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A slot as the app makes it: a container holding the TextureView a player renders into. */
    protected PlayerSlot newSlot(String name) {
        FrameLayout slotContainer = new FrameLayout(activity);
        TextureView textureView = new TextureView(activity);
        slotContainer.addView(textureView, new FrameLayout.LayoutParams(-1, -1));
        return new PlayerSlot(name, slotContainer, textureView);
    }

    /**
     * Private chat as the app starts it: play mode 7, a call active with the remote camera on,
     * slots handed in, the mode asked for, then the small window's parameters.
     */
    protected PlayerSlot enterPrivateChat(double w, double h, double top, double right) {
        // The order matters: the manager flags and slots are set before the mode switch so the
        // container sees an active call, and the small window's size and offsets come last. Only
        // the main slot's container is passed to applyViews; the tests expect the container itself
        // to place the sub slot.
        PlayerManager.getInstance().setPlayMode(7);
        PrivateChatManager.getInstance().setActive(true);
        PrivateChatManager.getInstance().setRemoteCameraEnabled(true);
        PlayerSlot main = newSlot("main");
        PlayerSlot sub = newSlot("sub");
        VideoViewManager.getInstance().setSlots(main, sub);
        container.applyViews(new View[] {main.getContainer()});
        container.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
        container.setPrivateChatLayoutParams(w, h, top, right);
        // 300 ms of clock lets posted and short-delay work finish before the caller checks.
        idleFor(300);
        return sub;
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are relative to the view that receives the event, which is dispatched to
        // that view directly.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, since MotionEvent.obtain takes the object from a shared pool.
        event.recycle();
    }

    protected static View childWithTag(ViewGroup group, String tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // tag.equals skips children whose tag is null, and the first match is returned.
            if (tag.equals(group.getChildAt(i).getTag())) {
                return group.getChildAt(i);
            }
        }
        return null;
    }
}
