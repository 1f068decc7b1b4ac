/*
 * Keeps RTMP playback alive in the background as a started, unbound foreground service. Callers
 * use the static start and stop, which share the lock and the volatile running flag, so repeated
 * calls while running send no extra start request. onCreate then posts the notification and takes
 * a partial WakeLock and a WifiLock. onDestroy releases both and clears the flag, which also
 * covers stops the service triggers itself.
 */
package com.example.flutter_player_kit_v2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import logging.Logger;

/**
 * RTMP 直播播放前台服务
 *
 * 核心功能：
 * 1. 以前台服务方式运行
 * 2. 持有 WakeLock（PARTIAL_WAKE_LOCK）和 WifiLock
 * 3. 显示前台通知
 *
 * 注意：通知上不显示暂停/恢复按钮，点击通知返回直播间
 */
public class RtmpPlaybackService extends Service {

    private static final String TAG = "RtmpPlaybackService";
    private static final String CHANNEL_ID = "rtmp_playback_channel";
    private static final int NOTIFICATION_ID = 1003;
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms; after that the system drops the WakeLock even if
     * releaseWakeLock is never called.
     */
    private static final long WAKELOCK_TIMEOUT_MS = 4 * 60 * 60 * 1000L; // 4 小时超时

    public static final Object lock = new Object();
    /**
     * Set when a start request is sent, not when onCreate runs, so it can read true before the
     * service exists; isRunning reads it without the lock.
     */
    public static volatile boolean running = false;

    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    // ========== 公共 API ==========

    public static void start(Context context) {
        synchronized (lock) {
            if (!running) {
                Logger.info(TAG, "Starting RTMP playback foreground service");
                Intent intent = new Intent(context, RtmpPlaybackService.class);
                try {
                    // From Android 8.0 a background start must go through startForegroundService,
                    // after which the service has to call startForeground, which onCreate does.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                    running = true;
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to start service: " + e.getMessage(), e);
                    // Left false on failure so the next start call tries again.
                    running = false;
                }
            } else {
                Logger.verbose(TAG, "Service already running, skipping start");
            }
        }
    }

    public static void stop(Context context) {
        synchronized (lock) {
            if (running) {
                Logger.info(TAG, "Stopping RTMP playback foreground service");
                Intent intent = new Intent(context, RtmpPlaybackService.class);
                try {
                    context.stopService(intent);
                } finally {
                    // Reset even if stopService throws; the exception still propagates to the
                    // caller.
                    running = false;
                }
            } else {
                Logger.verbose(TAG, "Service not running, skipping stop");
            }
        }
    }

    public static boolean isRunning() {
        return running;
    }

    // ========== 生命周期 ==========

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null tells the system no client can bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "Service onCreate()");

        // The foreground notification is posted before the locks are taken. On failure, stopSelf
        // leads to onDestroy, which releases whatever was acquired and clears running. The acquire
        // methods catch their own errors, so this catch mainly sees notification or
        // startForeground failures.
        try {
            Notification notification = createNotification();
            startForeground(NOTIFICATION_ID, notification);
            acquireWakeLock();
            acquireWifiLock();
            Logger.info(TAG, "startForeground + WakeLock + WifiLock acquired \u2705");
        } catch (Exception e) {
            Logger.error(TAG, "Failed to start foreground: " + e.getMessage(), e);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose(TAG, "Service onStartCommand()");

        try {
            Notification notification = createNotification();
            // Repeated for each start command with the same ID, so the existing notification is
            // replaced rather than duplicated.
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to start foreground in onStartCommand: " + e.getMessage(), e);
            stopSelf();
        }

        // START_NOT_STICKY：被系统杀死后不重启
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "Service onDestroy()");
        // Releases in reverse order of acquisition.
        releaseWifiLock();
        releaseWakeLock();
        super.onDestroy();
        // Cleared under the lock here as well because stopSelf paths, such as onTaskRemoved or a
        // failed onCreate, never go through stop.
        synchronized (lock) {
            running = false;
        }
    }

    // ========== WakeLock ==========

    /**
     * 获取 WakeLock，防止 CPU 休眠导致直播中断
     * 使用 PARTIAL_WAKE_LOCK：屏幕可休眠，但 CPU 保持运行
     */
    public final void acquireWakeLock() {
        try {
            // Releasing first means a second call does not leave an earlier lock held and
            // unreferenced; if PowerManager is unavailable, wakeLock stays null.
            releaseWakeLock(); // 防止重复获取

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "flutter_player_kit_v2:rtmp_playback");
                wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
                Logger.info(TAG, "WakeLock acquired \u2705");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to acquire WakeLock: " + e.getMessage(), e);
        }
    }

    /**
     * 释放 WakeLock
     */
    public final void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Logger.info(TAG, "WakeLock released \u2705");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to release WakeLock: " + e.getMessage(), e);
        }
        // Nulled even when release failed, so later calls never retry releasing that lock.
        wakeLock = null;
    }

    // ========== WifiLock ==========

    /**
     * 获取 WifiLock，防止 WiFi 进入省电模式影响直播流传输
     * 使用 WIFI_MODE_FULL_HIGH_PERF：保持 WiFi 高性能状态
     */
    public final void acquireWifiLock() {
        try {
            releaseWifiLock();

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // Acquired with no timeout, unlike the WakeLock, so it stays held until
                // releaseWifiLock runs, normally from onDestroy.
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "flutter_player_kit_v2:rtmp_wifi");
                wifiLock.acquire();
                Logger.info(TAG, "WifiLock acquired \u2705");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to acquire WifiLock: " + e.getMessage(), e);
        }
    }

    /**
     * 释放 WifiLock
     */
    public final void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                Logger.info(TAG, "WifiLock released \u2705");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to release WifiLock: " + e.getMessage(), e);
        }
        wifiLock = null;
    }

    // ========== 通知 ==========

    /**
     * 创建前台服务通知
     * 不显示暂停/恢复按钮，只提供"返回直播间"入口
     */
    public final Notification createNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0; creating one with the same ID on each
        // call does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "直播播放",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("保持直播音频播放");
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        // Low priority and ongoing, so the user cannot swipe it away while the service is in the
        // foreground.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("直播播放中")
                .setContentText("点击返回直播间")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);

        // 点击通知回到宿主 App
        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        // Without a launch intent for the package, the notification has no tap action.
        if (launchIntent != null) {
            // NEW_TASK brings the app's existing task to the front as it is, live room included.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // An immutable PendingIntent; Android 12 and later require mutability to be declared
            // explicitly.
            int piFlags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, piFlags);
            builder.setContentIntent(contentIntent);
        }

        return builder.build();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.verbose(TAG, "Service onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
        // Swiping the app out of recents stops the service; onDestroy then releases the locks and
        // clears running.
        stopSelf();
    }
}
