/*
 * Image view that remembers the most recent AnimatedDrawable it was given. It lets the parent
 * class handle aggregated visibility only once, ignoring every later visibility change.
 */
package com.example.flutter_plugin_player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * 自定义动画ImageView
 */
public class CustomAnimationImageView extends AnimationImageView {
    public AnimatedDrawable drawable;
    /**
     * Set after the first onVisibilityAggregated call and never reset, so later calls, visible or
     * hidden, are not forwarded.
     */
    public boolean visibilityHandled = false;
    
    public CustomAnimationImageView(Context context) {
        super(context);
    }
    
    public CustomAnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomAnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        // 只在第一次调用时交给父类处理
        if (!visibilityHandled) {
            super.onVisibilityAggregated(isVisible);
            visibilityHandled = true;
        }
    }
    
    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // Other drawables, including null, leave the previously stored AnimatedDrawable in place.
        if (drawable instanceof  AnimatedDrawable) {
            this.drawable = (AnimatedDrawable) drawable;
        }
    }
}
