/*
 * Robolectric tests for RtmpPlaybackService. They check its static start and stop helpers, the
 * foreground notification and locks it holds while alive, the tap intent on that notification, and
 * how it reacts when its task is removed. start and stop go through the application context, and
 * the shadow application records each started or stopped service intent. The service lifecycle
 * itself is driven through a ServiceController. The static running flag is shared by all tests, so
 * it is cleared after each one.
 */
package com.example.flutter_player_kit_v2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Job 13: the foreground service that keeps live playback alive. */
@RunWith(RobolectricTestRunner.class)
public class RtmpPlaybackServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetRunning() {
        // running is static and outlives a test. If it were left true, the next test's start call
        // would be skipped, as the repeated start below shows.
        RtmpPlaybackService.running = false;
    }

    @Test
    public void startAndStopGoThroughTheContextOnce() {
        ShadowApplication shadowApp = shadowOf(app);
        // The first start sets the flag and queues exactly one started-service intent naming the
        // service class.
        RtmpPlaybackService.start(app);
        assertTrue(RtmpPlaybackService.isRunning());
        Intent started = shadowApp.getNextStartedService();
        assertEquals(RtmpPlaybackService.class.getName(), started.getComponent().getClassName());

        // While running is true, a second start sends nothing, so the recorded queue is empty and
        // returns null.
        RtmpPlaybackService.start(app);
        assertNull(shadowApp.getNextStartedService());

        RtmpPlaybackService.stop(app);
        assertFalse(RtmpPlaybackService.isRunning());
        assertEquals(RtmpPlaybackService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceRunsInTheForegroundHoldingItsLocks() {
        // Calling start first makes running true, so the reset done by destroy can be observed at
        // the end.
        RtmpPlaybackService.start(app);
        // create runs onCreate, and startCommand(0, 1) delivers a start with flags 0 and start id
        // 1.
        ServiceController<RtmpPlaybackService> controller =
                Robolectric.buildService(RtmpPlaybackService.class).create().startCommand(0, 1);
        RtmpPlaybackService service = controller.get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1003, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("rtmp_playback_channel", notification.getChannelId());
        // FLAG_ONGOING_EVENT marks the notification as ongoing, so the user cannot swipe it away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(notification.getSmallIcon());
        // The locks are captured before destroy so their released state can still be checked
        // afterwards.
        PowerManager.WakeLock wakeLock = service.wakeLock;
        WifiManager.WifiLock wifiLock = service.wifiLock;
        assertTrue(wakeLock.isHeld());
        assertTrue(wifiLock.isHeld());

        // Destroying the service must release both locks and clear the running flag.
        controller.destroy();
        assertFalse(wakeLock.isHeld());
        assertFalse(wifiLock.isHeld());
        assertFalse(RtmpPlaybackService.isRunning());
    }

    @Test
    public void tappingTheNotificationReturnsToTheRunningApp() {
        // A launcher activity is registered in the shadow package manager so the service can
        // resolve the package's launch intent for the notification.
        ComponentName launcher = new ComponentName(app, "com.example.host.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        RtmpPlaybackService service = Robolectric.buildService(RtmpPlaybackService.class).create().get();
        // The notification's PendingIntent is unwrapped to the Intent it will fire.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(launcher, tap.getComponent());
        // NEW_TASK is set and CLEAR_TASK is not, so a tap brings back the existing task instead of
        // wiping it.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void removingTheTaskStopsTheService() {
        RtmpPlaybackService service = Robolectric.buildService(RtmpPlaybackService.class).create().get();
        // onTaskRemoved is called directly, and the service must end itself with stopSelf.
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
