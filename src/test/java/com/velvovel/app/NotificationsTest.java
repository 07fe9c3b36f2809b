/*
 * Covers the notification bridge from both ends. SkalaNativeBridge calls post, replace and cancel
 * notifications and record their ids as seen. A tap intent that reaches the running activity is
 * dispatched to the page once and can be consumed once. The last argument of
 * showWhatsAppNotification decides whether a notification shows while the app is in front.
 */
package com.velvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Recording.class)
public class NotificationsTest {
    /**
     * A fixed timestamp, so the notification's when and the fallback tag can be checked exactly.
     */
    private static final long WHEN = 1_780_000_000_000L;

    @Test
    public void shownNotificationOpensTheAppWithItsActionAndCancels() throws Exception {
        MainActivity activity = AppHost.start().get();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));

        // Two posts with the same id both use tag n-1 and the same number, so the second replaces
        // the first.
        for (int i = 0; i < 2; i++) {
            AppHost.call(activity, "SkalaNativeBridge", "showWhatsAppNotification",
                "n-1", "Rapat", "Rapat pukul 10", "Agenda", "/agenda/1", WHEN, true);
        }
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        // The timestamp passed in is kept as the notification's when.
        assertEquals(WHEN, posted.get(0).when);
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("/agenda/1", tap.getStringExtra("skala_action_url"));
        assertEquals("n-1", tap.getStringExtra("skala_notification_id"));
        // Showing also records the id as seen, so the background job would not show it again.
        assertTrue(NotificationHelper.getSeenIds(activity).contains("n-1"));

        AppHost.call(activity, "SkalaNativeBridge", "cancelNotification", "n-1");
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void inFrontOnlyAForcedNotificationShowsAndAnUntrustedUrlIsDropped() throws Exception {
        MainActivity activity = AppHost.start().get();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));

        // Passing false while the activity is in front posts nothing, but the id is still marked
        // seen.
        AppHost.call(activity, "SkalaNativeBridge", "showWhatsAppNotification",
            "n-2", "Tugas", "Baru", "Tugas", "/tugas/2", WHEN, false);
        assertEquals(0, notifications.getAllNotifications().size());
        assertTrue(NotificationHelper.getSeenIds(activity).contains("n-2"));

        // A blank id falls back to skala- plus the timestamp. An http URL fails sanitizeActionUrl,
        // which accepts only https or a root-relative path.
        AppHost.call(activity, "SkalaNativeBridge", "showWhatsAppNotification",
            " ", "Tugas", "Baru", "Tugas", "http://evil.example/x", WHEN, true);
        // This is the only notification posted in this test, so it sits at index 0.
        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertFalse(tap.hasExtra("skala_action_url"));
        assertEquals("skala-" + WHEN, tap.getStringExtra("skala_notification_id"));
    }

    @Test
    public void tappedNotificationReachesThePageOnce() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // Drops the scripts evaluated during start, so the last script after the tap is the one
        // the tap caused.
        AppHost.takeScripts();

        Intent tap = new Intent(activity, MainActivity.class)
            .putExtra("skala_action_url", "https://www.updates-host.example/agenda/3")
            .putExtra("skala_notification_id", "n-3");
        controller.newIntent(tap);
        List<String> scripts = AppHost.takeScripts();
        // The detail is JSON whose slashes come escaped as \/, so the expected text carries them
        // in that form.
        assertTrue(scripts.get(scripts.size() - 1).contains(
            "'skala:open-notification', { detail: {\"id\":\"n-3\",\"actionUrl\":\"https:\\/\\/www.updates-host.example\\/agenda\\/3\"}"));

        assertEquals("{\"id\":\"n-3\",\"actionUrl\":\"https:\\/\\/www.updates-host.example\\/agenda\\/3\"}",
            AppHost.call(activity, "SkalaNativeBridge", "consumePendingNotificationAction"));
        // A second consume returns empty text, because the pending action is handed over only
        // once.
        assertEquals("", AppHost.call(activity, "SkalaNativeBridge", "consumePendingNotificationAction"));
        // A protocol-relative URL also starts with a slash, but the check for // rejects it.
        assertNull(NotificationHelper.sanitizeActionUrl("//evil.example/x"));
    }
}
