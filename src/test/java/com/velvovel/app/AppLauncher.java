/*
 * A line-driven console over a Robolectric instance of the app. Each input line is split into
 * words and matched to a lifecycle step, a notification tap, a job run or a bridge call, and then
 * report prints everything that step produced. Report keeps a count of the notifications already
 * printed and takes the scripts and started activities, so each of them appears once, after the
 * step that caused it. A failing step is printed and the loop goes on; it ends on quit or at the
 * end of input.
 */
package com.velvovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric and does the host's part, reading one line a step from standard
 * input (run by ./start, kept out of `mvn test`):
 *   SkalaNativeBridge.METHOD [ARG ...] or SkalaNativeUpdater.METHOD [ARG ...]   ("quoted args" allowed)
 *   page-finished | resume | pause | result 102 | tap ACTION_URL [ID] | job | jobs | files | quit
 * After each step it prints what came back: return values, evaluated scripts, posted notifications,
 * started activities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Recording.class)
public class AppLauncher {
    /**
     * Number of posted notifications that report has already printed; new ones are those past this
     * index.
     */
    private int notificationsSeen = 0;

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // Shows the URL the activity loaded at start, before any input is read.
        System.out.println("started; loaded " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        report(activity, null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            List<String> words = split(line);
            if (words.isEmpty()) continue;
            String command = words.get(0);
            Object result = null;
            // A failing step prints failed, and the loop still reports and reads the next line.
            try {
                WebView webView = activity.getBridge().getWebView();
                switch (command) {
                    // Runs the remaining lifecycle steps so the activity ends as it would when
                    // closed, then leaves the test.
                    case "quit": controller.pause().stop().destroy(); return;
                    // Replays the page finishing loading on the current URL, which under
                    // Robolectric only happens when asked for.
                    case "page-finished": shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl()); break;
                    case "resume": controller.resume(); break;
                    case "pause": controller.pause(); break;
                    // Delivers RESULT_OK with no data for the given request code, for example 102
                    // after the install settings screen.
                    case "result": shadowOf(activity).callOnActivityResult(Integer.parseInt(words.get(1)), Activity.RESULT_OK, null); break;
                    case "tap":
                        // Builds the intent a notification tap carries; without a third word the
                        // id extra is null. Example: tap /agenda/1 n-1.
                        controller.newIntent(new Intent(activity, MainActivity.class)
                            .putExtra("skala_action_url", words.get(1))
                            .putExtra("skala_notification_id", words.size() > 2 ? words.get(2) : null));
                        break;
                    case "job": result = runJob(activity); break;
                    case "jobs":
                        // Prints each pending job's id, service class and period as MainActivity
                        // scheduled them.
                        for (JobInfo job : ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
                            System.out.println("job " + job.getId() + " " + job.getService().getClassName() + " every " + job.getIntervalMillis() + " ms");
                        }
                        break;
                    // Lists the files in the cache's updates folder, and prints nothing when the
                    // folder does not exist.
                    case "files": listFiles(new File(activity.getCacheDir(), "updates")); break;
                    default:
                        // Splits at the first dot only, so SkalaNativeBridge.cancelNotification
                        // gives the bridge name and the method. A command with no dot leaves no
                        // method, which throws and prints failed. Arguments stay text, and
                        // AppHost.call turns them into long or boolean where the method needs it.
                        String[] target = command.split("\\.", 2);
                        result = AppHost.call(activity, target[0], target[1], words.subList(1, words.size()).toArray());
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            report(activity, result);
        }
    }

    private Object runJob(MainActivity activity) throws Exception {
        // A fresh service each run that JobScheduler never sees; onStartJob gets null in place of
        // JobParameters.
        SkalaNotificationJobService service = Robolectric.buildService(SkalaNotificationJobService.class).create().get();
        boolean running = service.onStartJob(null);
        // Waits up to 200 times at 25 ms for the worker thread; a false start means the app was in
        // front and nothing ran.
        for (int i = 0; i < 200 && running && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(25);
        return running ? "job finished" : "job skipped";
    }

    /** Waits a moment for the download worker, then prints everything new. */
    private void report(MainActivity activity, Object result) throws Exception {
        // The pause gives background threads time to post before the main looper runs what they
        // posted.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        if (result != null) System.out.println("returned: " + result);
        for (String script : AppHost.takeScripts()) {
            // A script longer than 300 characters is cut to its first 300 and marked with an
            // ellipsis.
            System.out.println("script: " + (script.length() > 300 ? script.substring(0, 300) + "..." : script));
        }
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        // Math.min keeps the sublist valid when notifications were cancelled since the last report
        // and the list is now shorter.
        for (Notification notification : posted.subList(Math.min(notificationsSeen, posted.size()), posted.size())) {
            // Prints the extras that the tap would deliver to MainActivity.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " tap " + tap.getStringExtra("skala_action_url") + " id " + tap.getStringExtra("skala_notification_id"));
        }
        notificationsSeen = posted.size();
        Intent started;
        // Drains every started activity, so each is printed once.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + started.getAction() + " " + started.getDataString());
        }
        // Marks the end of a step's output.
        System.out.println("ready");
    }

    private static void listFiles(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) System.out.println("file: " + file.getName() + " " + file.length() + " bytes");
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        // A quoted run becomes one word without its quotes, and anything else is split on
        // whitespace. Example: tap "/a b" n-1 gives tap, /a b and n-1, while "" gives one empty
        // word.
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (matcher.find()) words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        return words;
    }
}
