/*
 * Robolectric tests that start MainActivity through AppHost and read back the scripts its WebView
 * was asked to run, as recorded by the AppHost.Recording shadow. The first test fires page-finish
 * callbacks and checks the order of injected scripts, and that a launching notification tap is
 * replayed until the page consumes it and is not parked again after recreation. The second test
 * checks that resuming pushes both permission and app snapshots, and that the foreground flag
 * follows pause, resume and destroy.
 */
package com.velvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Recording.class)
public class PageAndLifecycleTest {
    @Test
    public void finishedPageGetsCssAppInfoPermissionsThenTheLaunchingTap() throws Exception {
        Intent tap = new Intent().putExtra("skala_action_url", "/agenda/4").putExtra("skala_notification_id", "n-4");
        ActivityController<MainActivity> controller = AppHost.start(tap);
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        // Drains the scripts from startup so the next take holds only what the finished page
        // triggers.
        AppHost.takeScripts();

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.updates-host.example/");
        List<String> scripts = AppHost.takeScripts();
        // Four scripts in a fixed order: CSS, app info with the ready event, permissions snapshot,
        // then the pending tap.
        assertEquals(4, scripts.size());
        assertTrue(scripts.get(0).contains("skala-mobile-injected-css"));
        assertTrue(scripts.get(1).contains("window.__SKALA_NATIVE_APP__ = {")
            && scripts.get(1).contains("'skala:native-ready'"));
        // On page finish the permissions snapshot only sets the global; unlike on resume, no
        // change event is dispatched here.
        assertTrue(scripts.get(2).startsWith("window.__SKALA_NATIVE_PERMISSIONS__ = {\"platform\":\"android\"")
            && !scripts.get(2).contains("dispatchEvent"));
        // Id and actionUrl come from the intent extras, and the JSON escapes each slash, so
        // "/agenda/4" appears as "\/agenda\/4".
        assertTrue(scripts.get(3).contains("'skala:open-notification', { detail: {\"id\":\"n-4\",\"actionUrl\":\"\\/agenda\\/4\"}"));

        // The tap is sent on every page finish until the page consumes it.
        AppHost.call(activity, "SkalaNativeBridge", "consumePendingNotificationAction");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.updates-host.example/");
        // Once consumed, only the three standing scripts remain: 4 minus the tap gives 3.
        assertEquals(3, AppHost.takeScripts().size());

        // A recreated activity keeps the launching intent but does not park its handled tap again.
        activity = controller.recreate().get();
        webView = activity.getBridge().getWebView();
        AppHost.takeScripts();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.updates-host.example/");
        // Still three, so the kept intent's already handled tap is not queued a second time.
        assertEquals(3, AppHost.takeScripts().size());
    }

    @Test
    public void resumeRefreshesBothSnapshotsAndOnlyTheVisibleAppCountsAsInFront() {
        ActivityController<MainActivity> controller = AppHost.start();
        assertTrue(MainActivity.isActivityInForeground());
        controller.pause();
        assertFalse(MainActivity.isActivityInForeground());
        AppHost.takeScripts();

        controller.resume();
        List<String> scripts = AppHost.takeScripts();
        // Resume dispatches both the permissions-changed and native-ready events.
        assertTrue(scripts.stream().anyMatch(script -> script.contains("'skala:permissions-changed'")));
        assertTrue(scripts.stream().anyMatch(script -> script.contains("'skala:native-ready'")));
        assertTrue(MainActivity.isActivityInForeground());

        controller.pause().stop().destroy();
        // Stop and destroy leave the flag false, as a plain pause did.
        assertFalse(MainActivity.isActivityInForeground());
    }
}
