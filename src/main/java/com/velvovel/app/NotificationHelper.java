/*
 * Native notifications for the web app and the background job: one high-importance channel, a
 * heads-up notification per web notification id whose tap reopens MainActivity with the action URL,
 * a preference set of ids already seen, and short in-app sound and vibration feedback.
 */
package com.velvovel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NotificationHelper {
    static final String CHANNEL_ID = "skala_notifications";
    /**
     * Every notification is posted under its web id as tag and this number, so a second post of
     * the same id replaces the first, and cancelNotification finds it by id alone.
     */
    private static final int NOTIFICATION_NUMBER = 1;
    private static final String PREF_NOTIFICATIONS = "skala_notification_prefs";
    private static final String KEY_SEEN_IDS = "seen_ids";
    private static final long FEEDBACK_VIBRATION_MS = 200L;

    private NotificationHelper() {
    }

    /**
     * High importance is what makes the system show a heads-up notification. Creating a channel
     * that exists already changes nothing, and channels exist only from Android 8.
     */
    public static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * Keeps a root-relative path of the web app, or an https URL on a host that
     * MainActivity.isTrustedHost accepts, and returns null for anything else, blank included.
     */
    public static String sanitizeActionUrl(String actionUrl) {
        if (actionUrl == null || actionUrl.trim().isEmpty()) return null;
        String value = actionUrl.trim();
        if (value.startsWith("/") && !value.startsWith("//")) return value;
        Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme()) && MainActivity.isTrustedHost(uri.getHost()) ? value : null;
    }

    /**
     * Returns a copy, so callers may change it freely.
     */
    static Set<String> getSeenIds(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_SEEN_IDS, new HashSet<>()));
    }

    public static synchronized void addSeenIds(Context context, List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        Set<String> seen = getSeenIds(context);
        for (String id : ids) {
            if (id != null && !id.trim().isEmpty()) {
                seen.add(id.trim());
            }
        }
        prefs(context).edit().putStringSet(KEY_SEEN_IDS, seen).apply();
    }

    /**
     * Without an id the notification is tagged by its timestamp. A tap opens the running
     * MainActivity (onNewIntent) or a new one (onCreate) with the sanitized action URL, when there
     * is one, and the id.
     */
    public static void showWhatsAppHeadsUpNotification(
        Context context,
        String id,
        String title,
        String message,
        String categoryLabel,
        String actionUrl,
        long timestampMs
    ) {
        String tag = id != null && !id.trim().isEmpty() ? id.trim() : "skala-" + timestampMs;
        Intent tapIntent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("skala_notification_id", tag);
        String safeUrl = sanitizeActionUrl(actionUrl);
        if (safeUrl != null) {
            tapIntent.putExtra("skala_action_url", safeUrl);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            tag.hashCode(),
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setSubText(categoryLabel)
            .setWhen(timestampMs)
            .setShowWhen(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(contentIntent);
        NotificationManagerCompat.from(context).notify(tag, NOTIFICATION_NUMBER, builder.build());
    }

    public static void cancelNotification(Context context, String notificationId) {
        if (notificationId == null || notificationId.trim().isEmpty()) return;
        NotificationManagerCompat.from(context).cancel(notificationId.trim(), NOTIFICATION_NUMBER);
    }

    /**
     * The default notification sound and one short vibration, each only when asked for.
     */
    public static void playInAppFeedback(Context context, boolean playSound, boolean vibrate) {
        if (playSound) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
            if (ringtone != null) {
                ringtone.play();
            }
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(FEEDBACK_VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(FEEDBACK_VIBRATION_MS);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NOTIFICATIONS, Context.MODE_PRIVATE);
    }
}
