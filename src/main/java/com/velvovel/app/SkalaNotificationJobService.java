/*
 * The background notification sync that MainActivity schedules as job 4101: while the app is not
 * in front, it reads the web app's notification feed and shows each item whose id was not seen yet,
 * then records the shown ids as seen.
 */
package com.velvovel.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkalaNotificationJobService extends JobService {
    /**
     * A JSON array of objects with the arguments of SkalaNativeBridge.showWhatsAppNotification:
     * id, title, message, categoryLabel, actionUrl and timestampMs.
     */
    static final String FEED_URL = MainActivity.PRODUCTION_BASE_URL + "/api/mobile/notifications";

    private volatile Thread worker;

    /**
     * Nothing is fetched while the page is in front, since it shows its notifications itself.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        if (MainActivity.isActivityInForeground()) return false;
        worker = new Thread(() -> {
            try {
                showNewNotifications();
            } catch (Exception ignored) {
                // A network or feed error ends this run; the next period tries again.
            } finally {
                jobFinished(params, false);
            }
        }, "skala-notification-sync");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Thread running = worker;
        if (running != null) {
            running.interrupt();
        }
        return false;
    }

    private void showNewNotifications() throws Exception {
        JSONArray feed = new JSONArray(readFeed());
        Set<String> seen = NotificationHelper.getSeenIds(this);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < feed.length() && !Thread.currentThread().isInterrupted(); i++) {
            JSONObject item = feed.getJSONObject(i);
            String id = item.optString("id", "").trim();
            if (id.isEmpty() || seen.contains(id) || shown.contains(id)) continue;
            NotificationHelper.showWhatsAppHeadsUpNotification(
                this,
                id,
                item.optString("title", ""),
                item.optString("message", ""),
                item.optString("categoryLabel", ""),
                item.optString("actionUrl", ""),
                item.optLong("timestampMs", System.currentTimeMillis())
            );
            shown.add(id);
        }
        NotificationHelper.addSeenIds(this, shown);
    }

    private String readFeed() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(FEED_URL).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "SkalaApp/2.1 (Android)");
            conn.setRequestProperty("Accept", "application/json");
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Feed returned HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            conn.disconnect();
        }
    }
}
