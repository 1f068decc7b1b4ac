/*
 * Starts the image's animation when the view becomes effectively visible, counting its ancestors
 * and window, and stops it when hidden, so an animated drawable does not keep running off screen.
 * Drawables that are not Animatable are left alone.
 */
package com.example.flutter_plugin_player;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示时播放图片的动画，隐藏时停止
 */
public class AnimationImageView extends ImageView {

    public AnimationImageView(Context context) {
        super(context);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // The drawable is read at each visibility change, so an image set later is handled on the
        // next change.
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            if (isVisible) {
                ((Animatable) drawable).start();
            } else {
                ((Animatable) drawable).stop();
            }
        }
    }
}
