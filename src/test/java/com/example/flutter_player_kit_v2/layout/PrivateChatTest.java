/*
 * Checks the private-chat layout: the left container fills the window as the big window, and the
 * right container becomes a 100x150 small window placed from the given top and right offsets. Most
 * tests enter through enterPrivateChat. They then check the small window's frame and flags, its
 * response to drag and tap, and that leaving or resetting returns to SINGLE. Taps and drags are
 * raw MotionEvents sent to the right container.
 */
package com.example.flutter_player_kit_v2.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.LayoutMode;

import core.PlayerManager;
import video.PlayerSlot;

/** Jobs 5 to 8 and 12: the private-chat small window, its fallback, drag and taps, leaving. */
public class PrivateChatTest extends ContainerTestBase {

    private void assertSmallWindowAt(float x, float y) {
        View small = container.rightContainer;
        assertEquals(View.VISIBLE, small.getVisibility());
        // 100x150 px, because density is 1 and every test here passes width 100 and height 150.
        assertEquals(100, small.getWidth());
        assertEquals(150, small.getHeight());
        assertEquals(x, small.getX(), 0.5f);
        assertEquals(y, small.getY(), 0.5f);
    }

    @Test
    public void privateChatShowsTheSmallWindowOverTheBigOne() {
        // Play mode 7 with no active call or slots: the switch waits and leaves PRIVATE_CHAT
        // pending.
        PlayerManager.getInstance().setPlayMode(7);
        container.switchToMode(LayoutMode.PRIVATE_CHAT, false);
        idle();
        assertEquals(LayoutMode.SINGLE, container.currentMode);
        assertEquals(LayoutMode.PRIVATE_CHAT, container.pendingMode);

        PlayerSlot sub = enterPrivateChat(100, 150, 40, 10);
        assertEquals(LayoutMode.PRIVATE_CHAT, container.currentMode);
        assertEquals(320, container.leftContainer.getWidth());
        assertEquals(414, container.leftContainer.getHeight());
        // x = 320 - 100 - 10 = 210, since the right offset is measured from the window's right
        // edge; y is the top offset, 40.
        assertSmallWindowAt(320 - 100 - 10, 40);
        assertTrue(container.isSmallWindowShown);
        assertNotNull(childWithTag(container.rightContainer, "border_overlay"));
        assertSame(container.rightContainer, sub.getContainer().getParent());
        assertTrue(events.contains("onLayoutModeChanged:PRIVATE_CHAT"));
    }

    @Test
    public void smallWindowParamsAreClearedOutsideAPrivateChatPlayMode() {
        // Play mode 1 is not private chat, so the parameters are dropped: the width stays 0 and no
        // small window appears.
        PlayerManager.getInstance().setPlayMode(1);
        container.setPrivateChatLayoutParams(100, 150, 40, 10);
        idle();
        assertEquals(LayoutMode.SINGLE, container.currentMode);
        assertEquals(0.0, container.smallWindowWidth, 0);
        assertEquals(View.GONE, container.rightContainer.getVisibility());
    }

    @Test
    public void remoteCanvasReadyShowsTheWindowOnlyWhileAllowed() {
        enterPrivateChat(100, 150, 40, 10);
        idleFor(4000);
        // The shown flag is cleared and the window hidden by hand while it stays allowed, so
        // onRemoteCanvasReady alone must bring it back at 210,40.
        container.resetSmallWindowShown();
        container.rightContainer.setVisibility(View.INVISIBLE);
        assertTrue(container.isSmallWindowAllowedToShow);

        container.onRemoteCanvasReady();
        idleFor(300);
        assertTrue(container.isSmallWindowShown);
        assertSmallWindowAt(210, 40);

        // After resetSmallWindowState the window is no longer allowed, so a later canvas-ready
        // call must leave it gone.
        container.resetSmallWindowState();
        assertFalse(container.isSmallWindowShown);
        assertFalse(container.isSmallWindowAllowedToShow);
        assertEquals(View.GONE, container.rightContainer.getVisibility());
        container.onRemoteCanvasReady();
        idleFor(300);
        assertFalse(container.isSmallWindowShown);
        assertEquals(View.GONE, container.rightContainer.getVisibility());
    }

    @Test
    public void dragMovesTheWindowWithinTheContainerAndTheSpotIsKept() {
        enterPrivateChat(100, 150, 40, 10);
        idleFor(4000);
        View small = container.rightContainer;

        // The expected numbers fit offsets taken from the down point. The move is (-250-50,
        // 600-50) = (-300, 550) from 210,40, which gives -90,590; that is clamped to 0 and 414 -
        // 150 = 264.
        touch(small, MotionEvent.ACTION_DOWN, 50, 50);
        touch(small, MotionEvent.ACTION_MOVE, -250, 600);
        assertEquals(0f, small.getX(), 0f);
        assertEquals(414 - 150, small.getY(), 0f);
        // Likewise (0-50, 0-50) from 210,40 gives 160,-10, which is clamped to 160,0 and saved as
        // the drag spot. A drag does not send the click event.
        touch(small, MotionEvent.ACTION_MOVE, 0, 0);
        touch(small, MotionEvent.ACTION_UP, 0, 0);
        assertTrue(container.hasUserDragPosition);
        assertEquals(160f, container.savedX, 0f);
        assertEquals(0f, container.savedY, 0f);
        assertFalse(events.contains("onPrivateChatSmallWindowClicked"));

        // Setting the parameters again and laying out must keep the dragged spot, not return to
        // 210,40.
        container.setPrivateChatLayoutParams(100, 150, 40, 10);
        small.requestLayout();
        idleFor(2000);
        assertSmallWindowAt(160, 0);
    }

    @Test
    public void tapOnTheSmallWindowSwapsTheVideos() {
        enterPrivateChat(100, 150, 40, 10);
        boolean before = container.videoPositionRight;

        // A movement of 5 by 4 px between down and up counts as a tap: the videos swap, the click
        // event is sent, and no drag spot is saved.
        touch(container.rightContainer, MotionEvent.ACTION_DOWN, 30, 30);
        touch(container.rightContainer, MotionEvent.ACTION_UP, 35, 34);
        assertEquals(!before, container.videoPositionRight);
        assertEquals("onPrivateChatSmallWindowClicked", events.get(events.size() - 1));
        assertFalse(container.hasUserDragPosition);
    }

    @Test
    public void tapOnTheBigWindowAsksFlutterToHideItsUi() {
        enterPrivateChat(100, 150, 40, 10);
        events.clear();

        // A click on the big window must send onViewHide as the first event after the clear.
        container.leftContainer.performClick();
        assertEquals("onViewHide", events.get(0));
    }

    @Test
    public void privateChatIsKeptForFiveSecondsUnlessItIsLeft() {
        enterPrivateChat(100, 150, 40, 10);

        // Within five seconds of entering, a SINGLE request is ignored; after 5000 ms of clock the
        // same request switches.
        container.switchToMode(LayoutMode.SINGLE, false);
        idle();
        assertEquals(LayoutMode.PRIVATE_CHAT, container.currentMode);

        idleFor(5000);
        container.switchToMode(LayoutMode.SINGLE, false);
        idle();
        assertEquals(LayoutMode.SINGLE, container.currentMode);
    }

    @Test
    public void exitPrivateChatClearsItAllWithinTheLock() {
        enterPrivateChat(100, 150, 40, 10);
        container.setAvatarInfo("Alice", null, "Bob", null, 0, 0, 0, 0);
        idle();

        // Leaving must remove the overlay and background children found by tag, hide both avatars,
        // empty both names and clear the parameters, with SINGLE as the last event.
        container.exitPrivateChatMode();
        idle();
        assertEquals(LayoutMode.SINGLE, container.currentMode);
        assertEquals(View.GONE, container.rightContainer.getVisibility());
        assertNull(childWithTag(container.rightContainer, "border_overlay"));
        assertNull(childWithTag(container.rightContainer, "black_background"));
        assertEquals(View.GONE, container.leftAvatar.getVisibility());
        assertEquals(View.GONE, container.rightAvatar.getVisibility());
        assertEquals("", container.bigNameText.getText().toString());
        assertEquals("", container.rightName.getText().toString());
        assertFalse(container.isSmallWindowShown);
        assertFalse(container.hasPrivateChatParams);
        assertEquals(320, container.leftContainer.getWidth());
        assertEquals("onLayoutModeChanged:SINGLE", events.get(events.size() - 1));
    }

    @Test
    public void resetLayoutReturnsToSingleWithinTheLock() {
        enterPrivateChat(100, 150, 40, 10);

        // reset leaves private chat right after entering, without the five-second hold that
        // switchToMode keeps.
        container.reset();
        idle();
        assertEquals(LayoutMode.SINGLE, container.currentMode);
        assertEquals(320, container.leftContainer.getWidth());
        assertEquals(414, container.leftContainer.getHeight());
        assertEquals(View.GONE, container.rightContainer.getVisibility());
        assertFalse(container.isSmallWindowShown);
    }
}
