/*
 * Singleton that forwards native events to one sink on the main thread. A call from another thread
 * is reposted to the main looper. With no sink, the event is logged and dropped.
 */
package core;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.function.BiConsumer;

import logging.Logger;

/**
 * 把原生事件交给 App 注册的接收者（在 App 中是插件发往 Flutter 的 EventChannel），在主线程上。
 * 没有接收者时事件被丢弃并记录日志。
 */
public class EventBridge {

    private static final EventBridge INSTANCE = new EventBridge();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile BiConsumer<String, Map<String, Object>> sink;

    public static EventBridge getInstance() {
        return INSTANCE;
    }

    /**
     * 注册事件接收者；传 null 取消注册
     */
    public void setEventSink(BiConsumer<String, Map<String, Object>> sink) {
        this.sink = sink;
    }

    public void sendEvent(String event, Map<String, Object> data) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposts the same call, which passes the looper check once it runs on the main
            // thread; the return keeps the event from being delivered twice.
            mainHandler.post(() -> sendEvent(event, data));
            return;
        }
        // Reads the volatile sink once, so a setEventSink(null) on another thread between the
        // check and the call cannot lead to calling null.
        BiConsumer<String, Map<String, Object>> current = sink;
        if (current == null) {
            Logger.warn("EventBridge ⚠️ 没有事件接收者，丢弃事件: " + event + " " + data);
            return;
        }
        current.accept(event, data);
    }
}
