/*
 * Checks container geometry in the 320x414 window. SINGLE gives the left container the whole
 * window and hides the right one. PK_DUAL splits the window into two 160 px halves at the PK top
 * and height. The tests cover switches with and without animation, deferral while the container
 * has no size, repairs that restore moved or hidden PK containers, and the timed reset after full
 * screen. Frames are asserted after draining the looper, and mode changes are checked through the
 * recorded events.
 */
package com.example.flutter_player_kit_v2.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.LayoutMode;

import core.PlayerManager;

/** Jobs 1 to 4: building the container, SINGLE and PK layouts, the animated switch, PK repairs. */
public class LayoutModesTest extends ContainerTestBase {

    /**
     * Position is compared within half a pixel, because getX and getY are floats that include
     * translation.
     */
    private void assertFrame(View view, int w, int h, float x, float y) {
        assertEquals("width", w, view.getWidth());
        assertEquals("height", h, view.getHeight());
        assertEquals("x", x, view.getX(), 0.5f);
        assertEquals("y", y, view.getY(), 0.5f);
    }

    private void assertPkHalves(int top, int height) {
        assertEquals(LayoutMode.PK_DUAL, container.currentMode);
        // Each half is 320 / 2 = 160 px wide. At density 1, PK dp values come out as pixels
        // unchanged: top 50 and height 300 give y 50 and height 300.
        assertFrame(container.leftContainer, 160, height, 0, top);
        assertFrame(container.rightContainer, 160, height, 160, top);
        assertEquals(View.VISIBLE, container.rightContainer.getVisibility());
    }

    private void assertSingle() {
        assertEquals(LayoutMode.SINGLE, container.currentMode);
        assertFrame(container.leftContainer, 320, 414, 0, 0);
        assertEquals(View.GONE, container.rightContainer.getVisibility());
    }

    @Test
    public void buildsContainerWithHiddenRightWindow() {
        assertSame(container, PlayerLayoutContainer.getCurrentInstance());
        assertFrame(container.leftContainer, 320, 414, 0, 0);
        assertEquals(View.GONE, container.rightContainer.getVisibility());
        // While gone, the right container waits at x 320, just past the window's right edge.
        assertEquals(320f, container.rightContainer.getX(), 0f);
        assertSame(container.leftContainer, container.leftAvatar.getParent());
        assertSame(container.rightContainer, container.rightAvatar.getParent());
        assertSame(container.rightContainer, container.rightName.getParent());
        assertTrue(container.bigNameText != null);

        // A later container becomes the current instance, which is the one PrivateChatManager acts
        // on.
        PlayerLayoutContainer newer = new PlayerLayoutContainer(activity);
        assertSame(newer, PlayerLayoutContainer.getCurrentInstance());
    }

    @Test
    public void switchesBetweenPkAndSingleWithoutAnimation() {
        container.setPKLayoutParams(50, 300);
        container.switchToMode(LayoutMode.PK_DUAL, false);
        idle();
        assertPkHalves(50, 300);

        container.switchToMode(LayoutMode.SINGLE, false);
        idle();
        assertSingle();
        assertEquals(Arrays.asList("onLayoutModeChanged:PK_DUAL", "onLayoutModeChanged:SINGLE"), events);
    }

    @Test
    public void zeroHeightContainerDefersModeUntilSized() {
        // Never attached, so it has zero height: the switch keeps SINGLE and stores PK_DUAL as
        // pending.
        PlayerLayoutContainer detached = new PlayerLayoutContainer(activity);
        detached.setPKLayoutParams(50, 300);
        detached.switchToMode(LayoutMode.PK_DUAL, false);
        assertEquals(LayoutMode.SINGLE, detached.currentMode);
        assertEquals(LayoutMode.PK_DUAL, detached.pendingMode);

        container = detached;
        activity.setContentView(detached, new ViewGroup.LayoutParams(-1, -1));
        idle();
        // Attaching and laying out applies the pending mode and clears it; PK_DUAL is announced
        // only once.
        assertNull(detached.pendingMode);
        // Android measures again in the same frame when layout asks for it; Robolectric needs a nudge.
        detached.requestLayout();
        idle();
        assertPkHalves(50, 300);
        assertEquals(Arrays.asList("onLayoutModeChanged:PK_DUAL"), events);
    }

    @Test
    public void modeAskedForAfterSizingWinsOverPendingOne() {
        PlayerLayoutContainer detached = new PlayerLayoutContainer(activity);
        detached.setPKLayoutParams(50, 300);
        detached.switchToMode(LayoutMode.PK_DUAL, false);
        // Measured and laid out by hand so the pending PK_DUAL is applied, then SINGLE is
        // requested. After attaching, the later request must win, and both events appear in order.
        detached.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(414, View.MeasureSpec.EXACTLY));
        detached.layout(0, 0, 320, 414);
        detached.switchToMode(LayoutMode.SINGLE, false);

        container = detached;
        activity.setContentView(detached, new ViewGroup.LayoutParams(-1, -1));
        idleFor(1000);
        assertEquals(LayoutMode.SINGLE, detached.currentMode);
        assertEquals(Arrays.asList("onLayoutModeChanged:PK_DUAL", "onLayoutModeChanged:SINGLE"), events);
    }

    @Test
    public void animatesToPkAndBack() {
        // Frames then come every 16 ms of the clock, so the 600 ms animation takes its time.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        container.setPKLayoutParams(50, 300);
        container.switchToMode(LayoutMode.PK_DUAL, true);
        idleFor(300);
        assertTrue(container.animating);
        assertEquals(Arrays.asList("onLayoutAnimationStart:PK_DUAL"), events);

        // Another 1000 ms is past the end: animating is false and the final frame matches the
        // non-animated PK layout.
        idleFor(1000);
        assertFalse(container.animating);
        assertPkHalves(50, 300);
        assertEquals("onLayoutAnimationEnd:PK_DUAL", events.get(events.size() - 1));

        events.clear();
        container.switchToMode(LayoutMode.SINGLE, true);
        idleFor(300);
        // Partway back to SINGLE the right container is still visible; it is gone only once the
        // animation ends.
        assertEquals(View.VISIBLE, container.rightContainer.getVisibility());
        idleFor(1000);
        assertSingle();
        assertEquals(Arrays.asList("onLayoutAnimationStart:SINGLE", "onLayoutAnimationEnd:SINGLE"), events);
    }

    @Test
    public void updateLayoutForPkPlacesBothHalves() {
        // A null width gives 160 px halves. A width of 100 gives 100 px each, with the right half
        // starting at x 100.
        container.updateLayoutForPK(40.0, 250.0, null);
        idle();
        assertEquals(LayoutMode.PK_DUAL, container.currentMode);
        assertFrame(container.leftContainer, 160, 250, 0, 40);
        assertFrame(container.rightContainer, 160, 250, 160, 40);

        container.updateLayoutForPK(40.0, 250.0, 100.0);
        idle();
        assertFrame(container.leftContainer, 100, 250, 0, 40);
        assertFrame(container.rightContainer, 100, 250, 100, 40);
    }

    @Test
    public void validatePkLayoutRepairsMovedAndHiddenContainers() {
        container.setPKLayoutParams(50, 300);
        container.switchToMode(LayoutMode.PK_DUAL, false);
        idle();
        // Breaks the layout three ways: the left container is moved to y 0, and the right one is
        // moved to x 0 and hidden. validatePkLayout must undo all three.
        container.leftContainer.setY(0);
        container.rightContainer.setX(0);
        container.rightContainer.setVisibility(View.GONE);

        container.validatePkLayout();
        idle();
        assertPkHalves(50, 300);
    }

    @Test
    public void validatePkLayoutFallsBackOnCachedPkParams() {
        // No parameters are passed to updateLayoutForPK, so validatePkLayout is expected to fall
        // back on the cached 20 and 240 and record them as custom parameters.
        PlayerManager.getInstance().setCachedPkParams(20.0, 240.0);
        container.updateLayoutForPK(null, null, null);
        idle();

        container.validatePkLayout();
        idle();
        assertTrue(container.hasCustomPKParams);
        assertEquals(240.0, container.customPKHeight, 0);
        assertPkHalves(20, 240);
    }

    @Test
    public void pkRepairsApplyTheStoredParams() {
        container.setPKLayoutParams(50, 300);
        container.applyPkLayoutParams();
        idle();
        assertFrame(container.leftContainer, 160, 300, 0, 50);
        // Only the right container's params width and x are checked here; its visibility is
        // checked after updateLayoutForPKMode.
        assertEquals(160, container.rightContainer.getLayoutParams().width);
        assertEquals(160f, container.rightContainer.getX(), 0f);

        // Full screen followed at once by PK mode must end in PK halves, so the pending
        // full-screen reset must not win.
        container.updateLayoutForFullScreen();
        container.updateLayoutForPKMode();
        idle();
        assertPkHalves(50, 300);
    }

    @Test
    public void pkHeightUnder200DpIsRefused() {
        // A height of 150 is below the 200 dp floor the test's name gives, so the layout stays
        // SINGLE.
        container.setPKLayoutParams(50, 150);
        container.updateLayoutForPKMode();
        idle();
        assertSingle();
    }

    @Test
    public void measureAndLayoutKeepPkGeometry() {
        container.setPKLayoutParams(50, 300);
        container.switchToMode(LayoutMode.PK_DUAL, false);
        idle();
        ViewGroup.LayoutParams params = container.leftContainer.getLayoutParams();
        // The left params become 300x100 and the right container's x is nudged to 5; the next
        // measure and layout must force both back to the PK halves.
        params.width = 300;
        params.height = 100;
        container.leftContainer.setLayoutParams(params);
        container.rightContainer.setX(5);
        idle();
        assertPkHalves(50, 300);
    }

    @Test
    public void fullScreenResetPutsTheMainContainerBack() {
        container.updateLayoutForPK(40.0, 250.0, null);
        idle();

        container.updateLayoutForFullScreen();
        assertEquals(LayoutMode.SINGLE, container.currentMode);
        // The reset runs as a task. Right after the call the mode is SINGLE but the task is still
        // pending. Within 200 ms it has run, cleared its field, and set the left top margin back
        // to 0.
        assertTrue(container.fullscreenResetTask != null);
        idleFor(200);
        assertNull(container.fullscreenResetTask);
        assertSingle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.leftContainer.getLayoutParams();
        assertEquals(0, params.topMargin);
    }

    @Test
    public void fullScreenResetSkipsWhenPkCameBack() {
        container.updateLayoutForPK(40.0, 250.0, null);
        idle();
        container.updateLayoutForFullScreen();
        // PK requested again before the reset runs: the task is dropped, and the left container
        // stays at y 40.
        container.updateLayoutForPK(40.0, 250.0, null);
        idle();
        assertNull(container.fullscreenResetTask);
        assertEquals(40f, container.leftContainer.getY(), 0f);
    }

    @Test
    public void singleRepairWaitsOut800MsAfterASwitch() {
        container.setPKLayoutParams(50, 300);
        container.switchToMode(LayoutMode.PK_DUAL, false);
        // These back-to-back switches start an 800 ms hold. At 100 ms, another SINGLE request
        // leaves a hand-moved x of 50 alone. After another 800 ms, the same request repairs x to 0
        // and sends exactly one SINGLE event.
        container.switchToMode(LayoutMode.SINGLE, false);
        idleFor(100);
        container.leftContainer.setX(50);

        container.switchToMode(LayoutMode.SINGLE, false);
        idle();
        assertEquals(50f, container.leftContainer.getX(), 0f);

        idleFor(800);
        events.clear();
        container.switchToMode(LayoutMode.SINGLE, false);
        idle();
        assertEquals(0f, container.leftContainer.getX(), 0f);
        assertEquals(Arrays.asList("onLayoutModeChanged:SINGLE"), events);
    }
}
