/*
 * Runs SkalaNotificationJobService against MockWebServer. runScheduledJob closes the app, checks
 * that job 4101 names this service, starts it and waits for its worker. The tests then read the
 * posted notifications and the seen-id preferences. One case filters the feed by seen ids, the
 * other serves a page that is not JSON.
 */
package com.velvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the job that MainActivity schedules against the web app's host, served on port 443 of this
 * machine (stubs/hosts points the host names there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Recording.class)
public class NotificationJobTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void serveTheHost() throws Exception {
        AppHost.serveTheHost(server);
    }

    @After
    public void stopServing() throws Exception {
        server.shutdown();
    }

    @Test
    public void scheduledJobShowsOnlyUnseenFeedItems() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Marks seen-1 before the job runs, so the feed's second item has to be skipped.
        NotificationHelper.addSeenIds(context, Arrays.asList("seen-1"));
        // Only the first item has every field; the others rely on the job's optString and optLong
        // defaults.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("["
            + "{\"id\":\"new-1\",\"title\":\"A\",\"message\":\"a\",\"categoryLabel\":\"Tugas\",\"actionUrl\":\"/a\",\"timestampMs\":1},"
            + "{\"id\":\"seen-1\",\"title\":\"B\",\"message\":\"b\"},"
            + "{\"id\":\"new-2\",\"title\":\"C\",\"message\":\"c\"}]"));

        ShadowJobService job = runScheduledJob(context);

        assertEquals("/api/mobile/notifications", server.takeRequest().getPath());
        assertTrue(job.getIsJobFinished());
        // Three items minus the one already seen give 2 notifications.
        assertEquals(2, shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // The shown ids are added to the stored set, and seen-1 stays in it.
        assertTrue(NotificationHelper.getSeenIds(context).containsAll(Arrays.asList("new-1", "new-2")));
    }

    @Test
    public void feedThatIsNotJsonPostsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The HTML body makes JSONArray parsing throw; the job's catch swallows the error and its
        // finally still calls jobFinished.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<html>Login</html>"));

        ShadowJobService job = runScheduledJob(context);

        assertTrue(job.getIsJobFinished());
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    /**
     * Starts and closes the app, which schedules job 4101, then starts the service that the job
     * names, as JobScheduler would, and waits for it to finish.
     */
    private ShadowJobService runScheduledJob(Context context) throws Exception {
        // Closing the app matters because onStartJob returns false while
        // MainActivity.isActivityInForeground() is true.
        AppHost.start().pause().stop().destroy();
        String serviceName = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
            .getPendingJob(4101).getService().getClassName();
        assertEquals(SkalaNotificationJobService.class.getName(), serviceName);
        // Built and created by hand, as JobScheduler would, but started with null in place of
        // JobParameters.
        ServiceController<SkalaNotificationJobService> controller = Robolectric.buildService(SkalaNotificationJobService.class).create();
        ShadowJobService job = shadowOf(controller.get());
        assertTrue(controller.get().onStartJob(null));
        // Polls up to 100 times at 50 ms, about five seconds.
        for (int i = 0; i < 100 && !job.getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        // Runs anything the worker posted to the main thread before the caller checks the results.
        ShadowLooper.idleMainLooper();
        return job;
    }
}
