package com.example.flutter_plugin_player;

import android.graphics.drawable.AnimationDrawable;

/**
 * 会动的图片：逐帧动画
 */
public class AnimatedDrawable extends AnimationDrawable {
}
