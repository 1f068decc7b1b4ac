/*
 * Runs the player kit in one Robolectric test and prints a walkthrough. It builds an activity and
 * fills it with a PlayerLayoutContainer, hands the container two player slots, and switches
 * through PK_DUAL and PRIVATE_CHAT. It then taps the small window, leaves private chat, and starts
 * and stops the playback service. The singletons for events, slots, play mode and private chat are
 * set before the container calls that follow them. After each stage, step advances the main looper
 * so posted and delayed work runs before the container's frames are printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.LayoutMode;
import com.example.flutter_player_kit_v2.service.RtmpPlaybackService;

import core.EventBridge;
import core.PlayerManager;
import core.PrivateChatManager;
import video.PlayerSlot;
import video.VideoViewManager;

/**
 * The README's example: the app's part, under Robolectric as the Android host. It prints what it
 * does, the two containers' frames and the events that arrive. Run it with
 * {@code mvn -B test -Dtest=PlayerKitExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerKitExample {

    /**
     * Kept as a field so step can read its current mode and both child containers.
     */
    private PlayerLayoutContainer container;

    @Test
    public void run() {
        // setup drives the activity through create, start and resume, so a window exists for
        // setContentView.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // 1. The container fills the screen; events go to a sink (in an app: the event channel).
        EventBridge.getInstance().setEventSink((event, data) -> System.out.println("  event " + event + " " + data));
        container = new PlayerLayoutContainer(activity);
        // -1 is MATCH_PARENT for both width and height.
        activity.setContentView(container, new ViewGroup.LayoutParams(-1, -1));
        step("created", 0);

        // 2. Two player slots, each a container with the TextureView its player renders into.
        PlayerSlot main = slot(activity, "main");
        PlayerSlot sub = slot(activity, "sub");
        // Both slots are activated and registered before their containers are handed to the
        // layout.
        main.setActive(true);
        sub.setActive(true);
        VideoViewManager.getInstance().setSlots(main, sub);
        // The order is main then sub. The first print checks that main lands in the left
        // container, and the PK_DUAL assignment checks that sub lands in the right one.
        View[] views = {main.getContainer(), sub.getContainer()};
        container.applyViews(views);
        step("slots handed in, main slot in the left container: "
                + (main.getContainer().getParent() == container.leftContainer), 0);

        // 3. PK: parameters in dp, the mode, and both slots placed for it.
        container.setPKLayoutParams(60, 280);
        container.switchToMode(LayoutMode.PK_DUAL, false);
        container.assignSlots(views, LayoutMode.PK_DUAL);
        step("PK_DUAL, top 60dp, height 280dp, sub slot in the right container: "
                + (sub.getContainer().getParent() == container.rightContainer), 100);

        // 4. Private chat: play mode 7, a call active with the remote camera on, then the mode and
        //    the small window's parameters in px.
        PlayerManager.getInstance().setPlayMode(7);
        PrivateChatManager.getInstance().setActive(true);
        PrivateChatManager.getInstance().setRemoteCameraEnabled(true);
        container.switchToMode(LayoutMode.PRIVATE_CHAT, false);
        container.setPrivateChatLayoutParams(100, 150, 40, 10);
        step("PRIVATE_CHAT, small window 100x150 px, 40 px from the top, 10 px from the right", 4000);

        // 5. A tap on the small window swaps the videos.
        tap(container.rightContainer);
        // The tap is dispatched straight to the right container, and videoPositionRight is printed
        // to show the swap.
        step("small window tapped, big window shows local: " + container.videoPositionRight, 100);

        // 6. Leaving private chat.
        PrivateChatManager.getInstance().setActive(false);
        PlayerManager.getInstance().setPlayMode(0);
        container.exitPrivateChatMode();
        step("private chat left", 100);

        // 7. The foreground service that keeps live playback alive.
        RtmpPlaybackService.start(activity);
        // Only start has run here, so isRunning reports the static flag rather than a created
        // service.
        System.out.println("playback service started, running: " + RtmpPlaybackService.isRunning());
        RtmpPlaybackService.stop(activity);
        System.out.println("playback service stopped, running: " + RtmpPlaybackService.isRunning());
    }

    /**
     * Each slot is a FrameLayout with a TextureView filling it, which is the surface its player
     * renders into.
     */
    private static PlayerSlot slot(Activity activity, String name) {
        FrameLayout slotContainer = new FrameLayout(activity);
        TextureView textureView = new TextureView(activity);
        slotContainer.addView(textureView, new FrameLayout.LayoutParams(-1, -1));
        return new PlayerSlot(name, slotContainer, textureView);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one timestamp, so the gesture is a tap with no duration. The
        // coordinates (20, 20) are in the view's own space because the events are dispatched to it
        // directly.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 20, 20, 0);
            view.dispatchTouchEvent(event);
            // Each event comes from the MotionEvent pool and goes back to it once dispatch
            // returns.
            event.recycle();
        }
    }

    private void step(String what, long settleMs) {
        // idleFor moves the paused main looper's clock forward and runs every message due within
        // that span. A settle of 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(settleMs));
        System.out.println(what + " -> mode " + container.currentMode
                + ", left " + frame(container.leftContainer) + ", right " + frame(container.rightContainer));
    }

    private static String frame(View v) {
        // Any visibility other than VISIBLE or GONE is reported as invisible.
        String visibility = v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible";
        // getX and getY include translation, so views that are moved or animated show their
        // current on-screen position.
        return v.getWidth() + "x" + v.getHeight() + " at (" + (int) v.getX() + "," + (int) v.getY() + ") " + visibility;
    }
}
