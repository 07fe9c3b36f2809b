/*
 * Checks what a single start of MainActivity sets up: the periodic, persisted sync job 4101, both
 * JavaScript interfaces on the WebView, and the load of the web app's base URL.
 */
package com.velvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Recording.class)
public class MainActivityTest {
    @Test
    public void startSchedulesTheSyncJobAndLoadsTheAppWithBothBridges() {
        MainActivity activity = AppHost.start().get();

        JobInfo job = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4101);
        assertTrue(job.isPeriodic() && job.isPersisted());
        // 15 × 60 × 1000 = 900000 ms, a fifteen-minute period.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        assertNotNull(shadow.getJavascriptInterface("SkalaNativeUpdater"));
        assertNotNull(shadow.getJavascriptInterface("SkalaNativeBridge"));
        // The loaded page is the bare host, with no path and no trailing slash.
        assertEquals("https://www.updates-host.example", shadow.getLastLoadedUrl());
    }
}
