/*
 * Drives LatestPhotosAlarmService through AlarmManager's shadow: scheduling and cancelling the
 * daily alarm, and firing it against pictures on the test server. A firing must hold a wake lock
 * while it works and release it afterwards. Online, it fills both picture folders, records the
 * count, broadcasts it and posts a notification; an empty list or no network leaves everything
 * empty.
 */
package com.selvivo.latestphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.imageprocess.FileCache;
import com.selvivo.kiddopuzzle.Game;
import com.selvivo.kiddopuzzle.ResponsiveUIActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LatestPhotosTest {
    private final Game game = new Game();
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void stop() {
        game.stop();
    }

    // Sets the alarm and fires it as AlarmManager would: its broadcast reaches the manifest's receiver.
    // Returns whether a wake lock was held while the downloads ran; none is held after them.
    private boolean fireAlarm() throws Exception {
        new LatestPhotosAlarmService().SetAlarm(app);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Delivers the broadcast so the receiver runs before the wake lock is looked at.
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Read before settle, while the downloads are still queued.
        boolean awake = lock != null && lock.isHeld();
        game.settle();
        assertFalse(lock != null && lock.isHeld());
        return awake;
    }

    @Test
    public void setAlarmSchedulesTheDailyAlarmAndCancelAlarmRemovesIt() {
        LatestPhotosAlarmService service = new LatestPhotosAlarmService();
        service.SetAlarm(app);
        // 24 * 3600000 ms is 86,400,000 ms, which is one day.
        assertEquals(24 * 3600000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
        service.CancelAlarm(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void alarmOnlineCachesTheLatestPicturesTwiceAndNotifies() throws Exception {
        game.serve("a.png", "b.png", "c.png");
        assertTrue(fireAlarm());
        FileCache fileCache = new FileCache(app);
        assertEquals(3, fileCache.getFilesForLatestPhotos().size());
        // Each picture is cached twice, once in the latest folder and once in the gallery folder.
        assertEquals(3, fileCache.getFiles().size());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("latestPhotos", 0));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked; earlier ones in the list may be others.
        Intent newImages = sent.get(sent.size() - 1);
        assertEquals("new.images", newImages.getAction());
        assertEquals(3, newImages.getIntExtra("number", 0));
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("New Pictures Added!!!", shadowOf(notification).getContentTitle());
        assertEquals(ResponsiveUIActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmDownloadsNothingForAnEmptyListOrOffline() throws Exception {
        // With no names, the server serves an empty folder.
        game.serve();
        fireAlarm();
        // Stopped before serving again, since serve replaces the server and the proxy port.
        game.stop();
        game.serve("a.png");
        // With no active network, the device counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fireAlarm();
        // Neither firing cached a picture or posted a notification.
        assertEquals(0, new FileCache(app).getFiles().size());
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
