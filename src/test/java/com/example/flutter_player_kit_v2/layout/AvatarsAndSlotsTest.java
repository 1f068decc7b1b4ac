/*
 * Checks how the container shows avatars and names, how it chooses per window between video and
 * avatar from the camera flags, and where it places slot views. Avatar images come from a PNG
 * written to a temporary folder and are awaited by polling, because Glide loads them off the test
 * thread. The camera test enters private chat through the base class, then changes the manager
 * state directly before each setVideoVisible call.
 */
package com.example.flutter_player_kit_v2.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.LayoutMode;

import core.PlayerManager;
import core.PrivateChatManager;
import video.VideoViewManager;

/** Jobs 9 to 11: avatars and names, camera on/off per window, slot assignment. */
public class AvatarsAndSlotsTest extends ContainerTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The placeholder colour the tests expect for a name: the hash's low 24 bits as RGB, with
     * alpha forced to FF. A given name therefore always maps to the same opaque colour.
     */
    private static int nameColor(String name) {
        return 0xFF000000 | (name.hashCode() & 0xFFFFFF);
    }

    private static int backgroundColor(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * A 16x16 solid red bitmap saved as PNG gives Glide a real local file to decode.
     */
    private String writePng() throws Exception {
        File file = folder.newFile("avatar.png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Glide decodes on its own threads and delivers on the main looper. */
    private void awaitImage(ImageView view) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s in all. Each pass drains the main
        // looper so Glide's posted result can run.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        assertNotNull("Glide delivered no image", view.getDrawable());
    }

    @Test
    public void avatarInfoShowsColoursImagesAndNames() throws Exception {
        String png = writePng();
        // The left side has a name but an empty avatar URL, and the right side has a real file.
        // The test expects the name colour on the left and a loaded image on the right.
        container.setAvatarInfo("Alice", "", "Bob", png, 120, 120, 60, 60);
        idle();
        assertEquals(nameColor("Alice"), backgroundColor(container.leftAvatar));
        assertEquals("Alice", container.bigNameText.getText().toString());
        assertEquals("Bob", container.rightName.getText().toString());
        awaitImage(container.rightAvatar);
        assertEquals(View.VISIBLE, container.rightAvatar.getVisibility());

        // With an empty name and null values, the left placeholder is expected to use the colour
        // of the fallback name "用户".
        container.setAvatarInfo("", null, null, null, 0, 0, 0, 0);
        idle();
        assertEquals(nameColor("用户"), backgroundColor(container.leftAvatar));
    }

    @Test
    public void applyAvatarInfoLoadsOrHidesOneSide() throws Exception {
        Map<String, Object> info = new HashMap<>();
        info.put("position", "right");
        info.put("avatarUrl", writePng());
        info.put("name", "Carol");
        info.put("showAvatar", true);
        container.applyAvatarInfo(info);
        assertEquals("Carol", container.rightName.getText().toString());
        // 14 sp converted with the activity's display metrics; the name's text size must match it
        // within 0.01.
        float spPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                activity.getResources().getDisplayMetrics());
        assertEquals(spPx, container.rightName.getTextSize(), 0.01f);
        awaitImage(container.rightAvatar);
        assertEquals(View.VISIBLE, container.rightAvatar.getVisibility());

        // The same map is reused with only showAvatar flipped; both the avatar and the name are
        // then expected to be gone.
        info.put("showAvatar", false);
        container.applyAvatarInfo(info);
        assertEquals(View.GONE, container.rightAvatar.getVisibility());
        assertEquals(View.GONE, container.rightName.getVisibility());
    }

    @Test
    public void cameraStateDecidesVideoOrAvatarPerWindow() {
        enterPrivateChat(100, 150, 40, 10);
        container.setAvatarInfo("Alice", null, "Bob", null, 0, 0, 0, 0);
        // Advances the clock 4 s, so tasks the container posted with delays up to that long have
        // run before the checks.
        idleFor(4000);
        // Remote camera on, local camera off; the big window holds the remote stream.
        container.setVideoVisible(true, true);
        idle();
        assertEquals(View.GONE, container.leftAvatar.getVisibility());
        assertEquals(View.GONE, container.bigNameText.getVisibility());
        assertEquals(View.VISIBLE, container.rightAvatar.getVisibility());

        // After the swap, the big window holds the local stream with the local camera off, so it
        // shows the left avatar and Alice's name. The small window now holds the remote video,
        // which is on, so the right avatar is hidden.
        container.setVideoPositionRight(true);
        container.setVideoVisible(true, true);
        idle();
        assertEquals(View.VISIBLE, container.leftAvatar.getVisibility());
        assertEquals(View.VISIBLE, container.bigNameText.getVisibility());
        assertEquals("Alice", container.bigNameText.getText().toString());
        assertEquals(View.GONE, container.rightAvatar.getVisibility());

        // Local camera on with play mode 8 (local preview): the test still expects the left avatar
        // to be visible.
        PrivateChatManager.getInstance().getCameraDevice().setCameraEnabled(true);
        PlayerManager.getInstance().setPlayMode(8);
        container.setVideoVisible(true, true);
        idle();
        assertEquals(View.VISIBLE, container.leftAvatar.getVisibility());
    }

    @Test
    public void aCameraTurnedOnShowsEveryRenderViewOfItsWindow() {
        enterPrivateChat(100, 150, 40, 10);
        idleFor(4000);
        // The base class put the main slot's container into the left window; its first child is
        // the TextureView made by newSlot.
        FrameLayout mainSlot = (FrameLayout) VideoViewManager.getInstance().getMainSlot().getContainer();
        View first = mainSlot.getChildAt(0);
        // A second render view of another type next to the TextureView shows that every child is
        // made visible, not only the slot's TextureView.
        SurfaceView second = new SurfaceView(activity);
        mainSlot.addView(second);
        first.setVisibility(View.INVISIBLE);
        second.setVisibility(View.INVISIBLE);

        container.setVideoVisible(true, true);
        idleFor(100);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void slotsGoToTheirContainersAndStayWhereTheyAre() {
        View[] views = {new FrameLayout(activity), new FrameLayout(activity)};
        View stale = new View(activity);
        container.leftContainer.addView(stale);

        // Two views given: only the first is placed, in the left container. The stale child is
        // removed, and the left avatar stays attached.
        container.applyViews(views);
        assertSame(container.leftContainer, views[0].getParent());
        assertNull(views[1].getParent());
        assertNull(stale.getParent());
        assertSame(container.leftContainer, container.leftAvatar.getParent());

        View kept = new View(activity);
        container.leftContainer.addView(kept);
        // assignSlots for PK_DUAL is expected to put views[1] into the right container and, unlike
        // applyViews, leave alone a child it did not add.
        container.assignSlots(views, LayoutMode.PK_DUAL);
        assertSame(container.leftContainer, views[0].getParent());
        assertSame(container.rightContainer, views[1].getParent());
        assertSame(container.leftContainer, kept.getParent());
    }
}
