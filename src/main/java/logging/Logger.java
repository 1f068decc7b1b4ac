/*
 * Static helpers over android.util.Log. The one-argument forms all use the fixed tag. The two- and
 * three-argument forms take the caller's tag, and that error form also logs the throwable's stack
 * trace.
 */
package logging;

import android.util.Log;

/**
 * 插件日志：写入 android.util.Log。
 * 布局容器的消息以自己的标记开头（如 "PlayerLayoutContainer ..."、"PKV2-I: ..."），所以一个固定标记就够；
 * 服务传入自己的标记。
 */
public final class Logger {

    private static final String TAG = "FlutterPlayerKit";

    /**
     * Private, so the class is only used through its static methods.
     */
    private Logger() {
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
