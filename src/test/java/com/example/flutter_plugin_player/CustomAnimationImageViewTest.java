/*
 * Checks that CustomAnimationImageView keeps an AnimatedDrawable even after a plain drawable is
 * set over it, and does not start it before the view is shown. The animation starts on the first
 * visible aggregation and keeps running when visibility is lost.
 */
package com.example.flutter_plugin_player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: the view plays its animated drawable from the first time it is shown on. */
@RunWith(RobolectricTestRunner.class)
public class CustomAnimationImageViewTest {

    @Test
    public void startsPlayingWhenFirstShownAndKeepsPlaying() {
        CustomAnimationImageView view = new CustomAnimationImageView(RuntimeEnvironment.getApplication());
        AnimatedDrawable animated = new AnimatedDrawable();
        animated.addFrame(new ColorDrawable(Color.RED), 100);
        animated.addFrame(new ColorDrawable(Color.BLUE), 100);

        view.setImageDrawable(animated);
        // A plain drawable set later does not replace the animated one held in the drawable field.
        view.setImageDrawable(new ColorDrawable(Color.GREEN));
        assertSame(animated, view.drawable);
        view.setImageDrawable(animated);
        // No visibility callback has run yet, so the animation must not have started.
        assertFalse(animated.isRunning());

        // What the framework calls when the view's aggregated visibility changes (Robolectric's
        // activity windows report GONE, so attaching the view does not get there).
        view.onVisibilityAggregated(true);
        assertTrue(view.visibilityHandled);
        assertTrue(animated.isRunning());

        // Losing visibility afterwards does not stop the animation.
        view.onVisibilityAggregated(false);
        assertTrue(animated.isRunning());
    }
}
