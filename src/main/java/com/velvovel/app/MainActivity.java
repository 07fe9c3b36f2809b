/*
 * Runs a web app inside a Capacitor bridge WebView and adds native services to it: an edge-to-edge
 * window, permission prompts and status, delivery of tapped notifications, and in-app APK updates.
 * The page calls two JavaScript interfaces on a WebView background thread, and most of their
 * methods post to the UI thread before touching the activity. Native state goes back to the page
 * through evaluated scripts that set window globals and dispatch CustomEvents. This happens when a
 * page finishes loading and whenever permissions, update progress or a pending notification
 * change. APK downloads run on one worker thread and are checked by package name. The file then
 * goes to the system installer, or is parked in preferences until install permission is granted
 * and the user returns.
 */
package com.velvovel.app;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle callbacks keep the static foreground flag current. They also refresh the page's copies
 * of permission and app info, and pick up a parked APK install when the user comes back from
 * settings.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Only this request code is matched in onActivityResult, to resume a parked install. The three
     * permission codes go to requestPermissions, and the result handler treats them all alike.
     */
    private static final int REQUEST_CODE_INSTALL_PACKAGES = 102;
    private static final int REQUEST_CODE_NOTIFICATIONS = 101;
    private static final int REQUEST_CODE_LOCATION = 103;
    private static final int REQUEST_CODE_ALL_PERMISSIONS = 104;
    /**
     * Counts redirects followed, not requests: the loop makes up to six requests, so a sixth
     * redirect in a row fails.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, thirty minutes; a parked APK older than this is dropped
     * instead of installed.
     */
    private static final long PENDING_APK_MAX_AGE_MS = 30 * 60 * 1000L;
    private static final String PREF_PERMISSIONS = "skala_permission_prompts";
    private static final String PREF_UPDATES = "skala_updater_prefs";
    /**
     * These flags are set only when the user denies the permission. Combined with a false
     * rationale result, a set flag marks the permission as permanently denied.
     */
    private static final String KEY_ASKED_NOTIFICATIONS = "asked_notifications";
    private static final String KEY_ASKED_LOCATION = "asked_location";
    /**
     * Path and save time of a downloaded APK waiting for install permission; both are removed once
     * installation starts or validation fails.
     */
    private static final String KEY_PENDING_APK_PATH = "pending_apk_path";
    private static final String KEY_PENDING_APK_TIME = "pending_apk_time";
    /**
     * URL of the most recent download start; retryPendingInstall downloads from it again when no
     * parked file is usable.
     */
    private static final String KEY_LAST_APK_URL = "last_apk_url";
    /**
     * Used for root-relative APK paths when the current page is not an https page on an accepted
     * host, and as the base of the default retry URL.
     */
    static final String PRODUCTION_BASE_URL = "https://www.updates-host.example";
    /**
     * injectMobileCss embeds this inside a JavaScript template literal, so it must not contain a
     * backtick or a ${ sequence. It forces full-width layout, drops sidebar margins, pads the
     * header and container by the safe-area insets, and gives buttons a 44px minimum height.
     */
    private static final String APP_INJECTED_CSS = ":root {  --app-safe-top: env(safe-area-inset-top, 24px);  --app-safe-bottom: env(safe-area-inset-bottom, 16px);}html, body {  width: 100% !important;  max-width: 100vw !important;  overflow-x: hidden !important;  -webkit-text-size-adjust: 100% !important;}.page-wrapper {  margin-left: 0 !important;  width: 100% !important;  max-width: 100vw !important;  min-width: 0 !important;}.body-wrapper {  margin-left: 0 !important;  width: 100% !important;  max-width: 100vw !important;  min-width: 0 !important;}.body-wrapper > header {  padding-top: max(env(safe-area-inset-top, 0px), 12px) !important;}.container {  width: 100% !important;  max-width: 100vw !important;  padding-left: 12px !important;  padding-right: 12px !important;  padding-bottom: max(env(safe-area-inset-bottom, 0px), 24px) !important;}/* Mobile User: optimalkan seluruh button & kontrol sentuh di Android */button, [role=\"button\"], input[type=\"button\"], input[type=\"submit\"], .btn {  min-height: 44px !important;  touch-action: manipulation !important;  -webkit-tap-highlight-color: transparent !important;  user-select: none !important;}button:active, [role=\"button\"]:active {  transform: scale(0.97) !important;  transition: transform 0.08s ease !important;}@media (max-width: 1280px) {  .page-wrapper { margin-left: 0 !important; }  .body-wrapper { margin-left: 0 !important; }}";
    /**
     * A single thread, so downloads never overlap; onDestroy interrupts it with shutdownNow.
     */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet before a download is queued and reset in the worker's finally block. A
     * second request during a download therefore only reports progress.
     */
    private final AtomicBoolean isDownloadingUpdate = new AtomicBoolean(false);
    /**
     * Written by the worker while downloading and read on the UI thread when a duplicate request
     * arrives; volatile makes each write visible there.
     */
    private volatile int lastDownloadPercent = 0;
    private volatile long lastDownloadedBytes = 0L;
    private volatile long lastTotalBytes = 0L;
    /**
     * 15 × 60 × 1000 = 900,000 ms, fifteen minutes, the shortest period JobScheduler allows for
     * periodic jobs.
     */
    private static final long BACKGROUND_SYNC_INTERVAL_MS = 15 * 60 * 1000L;
    /**
     * A fixed id makes each schedule call replace the earlier job instead of adding another.
     */
    private static final int JOB_ID_NOTIFICATION_SYNC = 4101;
    /**
     * Notification tap waiting for the page. It is written from intents on the UI thread and
     * cleared by consumePendingNotificationAction on the JavaScript bridge thread, hence volatile;
     * the pair is set, read and cleared under the activity's lock so one tap's id and URL stay
     * together.
     */
    private volatile String pendingNotificationActionId = null;
    private volatile String pendingNotificationActionUrl = null;
    /**
     * True while super.onCreate restores a recreated activity, whose load() hands the already
     * handled launching intent to onNewIntent.
     */
    private boolean restoringState = false;
    /**
     * Static so it can be read through isActivityInForeground without an activity reference; true
     * only between onResume and onPause.
     */
    private static volatile boolean activityInForeground = false;

    public static boolean isActivityInForeground() {
        return activityInForeground;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen has to be installed before super.onCreate runs.
        SplashScreen.installSplashScreen(this);
        restoringState = savedInstanceState != null;
        super.onCreate(savedInstanceState);
        restoringState = false;

        // Lets content draw behind the status and navigation bars; the injected CSS pads the page
        // by the safe-area insets to make up for it.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // On Android 11 and later, passing 0 under the mask of both light-bar flags clears them,
        // so the transparent bars show light icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (window.getInsetsController() != null) {
                window.getInsetsController().setSystemBarsAppearance(
                    0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {
            // Before Android 11 the same draw-behind-the-bars layout comes from the deprecated
            // system UI visibility flags.
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }

        // From Android 9, lets the window extend into a display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }

        // The channel must exist before any notification is posted. The launching intent's
        // notification is stored before the WebView is configured, so onPageFinished can dispatch
        // it once the page has loaded; a recreated activity does not park that handled tap again.
        NotificationHelper.ensureNotificationChannel(this);
        scheduleBackgroundNotificationSync();
        if (savedInstanceState == null) extractPendingNotificationFromIntent(getIntent());
        // Runs after super.onCreate so the inherited bridge can already exist; configureWebView
        // does nothing if it is still null.
        configureWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        activityInForeground = true;
        // Permissions and the install-from-unknown-sources setting may have changed in system
        // settings while the activity was hidden, so both snapshots are sent again on every
        // resume.
        emitPermissionsChanged();
        if (bridge != null && bridge.getWebView() != null) {
            injectNativeAppInfo(bridge.getWebView());
        }
        // False keeps this silent: an expired or still unpermitted parked file sends no event, and
        // only a ready file opens the installer.
        resumePendingApkInstallIfReady(false);
    }

    @Override
    public void onPause() {
        activityInForeground = false;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launching one.
        setIntent(intent);
        // The page is normally loaded already, so the notification is sent at once instead of
        // waiting for onPageFinished as in onCreate. A recreated activity's launching intent was
        // handled already.
        if (!restoringState && extractPendingNotificationFromIntent(intent)) {
            dispatchPendingNotificationToWebView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code is handled the same way, including the combined request from
        // requestAllPermissions.
        if (permissions != null && grantResults != null) {
            SharedPreferences prefs = getSharedPreferences(PREF_PERMISSIONS, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // The loop stops at the shorter array. Only denials set an asked flag, so a grant
            // leaves it unset. A denial of either location permission marks location as asked.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                String permission = permissions[i];
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (Manifest.permission.POST_NOTIFICATIONS.equals(permission) && !granted) {
                    editor.putBoolean(KEY_ASKED_NOTIFICATIONS, true);
                }
                if ((Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
                    && !granted) {
                    editor.putBoolean(KEY_ASKED_LOCATION, true);
                }
            }
            editor.apply();
        }
        // Sent even when the arrays are null, so the page always gets a fresh snapshot after a
        // prompt closes.
        emitPermissionsChanged();
    }

    /**
     * Schedules SkalaNotificationJobService every fifteen minutes when any network is available,
     * persisted across reboots. setPersisted requires the boot-completed permission. Any exception
     * while building or scheduling the job is swallowed, leaving no job and no error.
     */
    private void scheduleBackgroundNotificationSync() {
        try {
            JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            ComponentName component = new ComponentName(this, SkalaNotificationJobService.class);
            JobInfo job = new JobInfo.Builder(JOB_ID_NOTIFICATION_SYNC, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(BACKGROUND_SYNC_INTERVAL_MS)
                .setPersisted(true)
                .build();
            scheduler.schedule(job);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the intent carries a non-blank action URL; otherwise an earlier
     * pending notification is left as it was. The URL is stored after
     * NotificationHelper.sanitizeActionUrl, and the id may be null.
     */
    private synchronized boolean extractPendingNotificationFromIntent(Intent intent) {
        if (intent == null) return false;
        String actionUrl = intent.getStringExtra("skala_action_url");
        if (actionUrl == null || actionUrl.trim().isEmpty()) return false;
        pendingNotificationActionUrl = NotificationHelper.sanitizeActionUrl(actionUrl);
        pendingNotificationActionId = intent.getStringExtra("skala_notification_id");
        return true;
    }

    /**
     * The pending fields are not cleared here, so each later page finish sends the same event
     * again until consumePendingNotificationAction takes it. JSONObject.toString yields a valid
     * JavaScript object literal, so it is embedded as is.
     */
    private synchronized void dispatchPendingNotificationToWebView() {
        if (pendingNotificationActionUrl == null || bridge == null || bridge.getWebView() == null) return;
        JSONObject detail = new JSONObject();
        try {
            detail.put("id", pendingNotificationActionId != null ? pendingNotificationActionId : "");
            detail.put("actionUrl", pendingNotificationActionUrl);
        } catch (Exception ignored) {
            return;
        }
        String script = "window.dispatchEvent(new CustomEvent('skala:open-notification', { detail: "
            + detail.toString()
            + " }));";
        // evaluateJavascript must run on the UI thread. The bridge is checked again there because
        // the activity may be gone by the time the task runs.
        runOnUiThread(() -> {
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().evaluateJavascript(script, null);
            }
        });
    }

    private void configureWebView() {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        WebView webView = bridge.getWebView();
        WebSettings settings = webView.getSettings();
        // A wide viewport in overview mode lays the page out at its viewport width and zooms out
        // to fit. Pinch zoom stays enabled without on-screen zoom buttons.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setGeolocationEnabled(true);
        // Lets media start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Exposed to the page as window.SkalaNativeUpdater and window.SkalaNativeBridge. Their
        // methods are called on a WebView background thread, which is why most of them post to the
        // UI thread.
        webView.addJavascriptInterface(new SkalaUpdaterBridge(), "SkalaNativeUpdater");
        webView.addJavascriptInterface(new SkalaNativeBridge(), "SkalaNativeBridge");

        // A link counts as an in-app update when isTrustedApkUri matches. It also counts when the
        // server reports the APK MIME type from an accepted host, even if the path lacks .apk.
        // Other downloads go to whichever app handles ACTION_VIEW, and a missing handler is
        // ignored.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Uri uri = url != null ? Uri.parse(url) : null;
            boolean isApkMime = "application/vnd.android.package-archive".equalsIgnoreCase(mimetype);
            if (isTrustedApkUri(uri) || (isApkMime && uri != null && isTrustedHost(uri.getHost()))) {
                startApkUpdateInternal(url);
                return;
            }
            if (uri != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });

        // Subclasses Capacitor's client, so every request not intercepted here keeps the bridge's
        // normal routing.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request != null ? request.getUrl() : null;
                // Only https links to an .apk path on an accepted host are intercepted; returning
                // true stops the WebView from navigating there.
                if (isTrustedApkUri(uri)) {
                    startApkUpdateInternal(uri.toString());
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every page finish, reloads included. The steps after super are: CSS, app
                // info with the native-ready event, the permissions global without an event, then
                // any pending notification.
                super.onPageFinished(view, url);
                injectMobileCss(view);
                injectNativeAppInfo(view);
                injectPermissionsSnapshot(view);
                dispatchPendingNotificationToWebView();
            }
        });

        // JavaScript interfaces are visible only to pages loaded after addJavascriptInterface.
        // Stopping and reloading the app URL makes the first page see both bridges and the new
        // client.
        String appUrl = bridge.getAppUrl();
        if (appUrl != null && !appUrl.isEmpty()) {
            webView.stopLoading();
            webView.loadUrl(appUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not used, because resumePendingApkInstallIfReady checks
        // canRequestPackageInstalls itself. Passing true makes it report expiry or a still missing
        // permission to the page.
        if (requestCode == REQUEST_CODE_INSTALL_PACKAGES) {
            resumePendingApkInstallIfReady(true);
        }
    }

    @Override
    public void onDestroy() {
        activityInForeground = false;
        // Interrupts a download in progress and drops queued tasks before the activity goes away.
        updateExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * The page's window.SkalaNativeUpdater: app info, web cache clearing and control of APK
     * updates.
     */
    private class SkalaUpdaterBridge {
        @JavascriptInterface
        public String getAppInfo() {
            return buildAppInfoJson().toString();
        }

        @JavascriptInterface
        public void clearWebCache() {
            runOnUiThread(() -> {
                if (bridge != null && bridge.getWebView() != null) {
                    // true also deletes the cached files on disk, not only the in-memory cache.
                    bridge.getWebView().clearCache(true);
                }
            });
        }

        @JavascriptInterface
        public void startApkUpdate(String apkUrl) {
            // No thread hop is needed here, because startApkUpdateInternal posts its own work to
            // the UI thread.
            startApkUpdateInternal(apkUrl);
        }

        @JavascriptInterface
        public void openInstallUnknownAppsSettings() {
            openUnknownSourcesSettingsInternal();
        }

        /**
         * Prefers a parked APK that passes loadValidPendingApkFile and installs it, or waits for
         * install permission as resumePendingApkInstallIfReady does. Without such a file it
         * downloads again from the last saved URL, or from the default APK path on the production
         * base when none was saved.
         */
        @JavascriptInterface
        public void retryPendingInstall() {
            runOnUiThread(() -> {
                File pendingFile = loadValidPendingApkFile();
                if (pendingFile != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                        // Saving with a null URL rewrites only the path and time, so the
                        // thirty-minute window restarts from now while the user is in settings.
                        savePendingApkState(pendingFile, null);
                        emitUpdateEvent(
                            "permission_required",
                            100,
                            pendingFile.length(),
                            pendingFile.length(),
                            "Aktifkan izin instalasi aplikasi dari sumber ini terlebih dahulu."
                        );
                        openUnknownSourcesSettingsInternal();
                    } else {
                        // The parked path is cleared before the installer opens, so a later
                        // onResume does not open it a second time.
                        clearPendingApkPath();
                        emitUpdateEvent(
                            "installing",
                            100,
                            pendingFile.length(),
                            pendingFile.length(),
                            "Membuka pemasang pembaruan Android..."
                        );
                        installApkFile(pendingFile);
                    }
                    return;
                }

                String fallbackUrl = getSharedPreferences(PREF_UPDATES, MODE_PRIVATE)
                    .getString(KEY_LAST_APK_URL, PRODUCTION_BASE_URL + "/Skala-Prioritas.apk");
                startApkUpdateInternal(fallbackUrl);
            });
        }
    }

    /**
     * The page's window.SkalaNativeBridge: permission status and prompts, shortcuts to settings,
     * and pass-throughs to NotificationHelper.
     */
    private class SkalaNativeBridge {
        @JavascriptInterface
        public String getPermissionsStatus() {
            return buildPermissionsJson().toString();
        }

        /**
         * Below Android 13 there is no runtime notification permission. The same holds on 13+ when
         * the permission is granted but notifications are switched off. In both cases only
         * settings can change the state, so settings open. When notifications are already enabled,
         * the page only gets a fresh snapshot.
         */
        @JavascriptInterface
        public void requestNotificationPermission() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                        if (!NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()) {
                            openNotificationSettingsInternal();
                        } else {
                            emitPermissionsChanged();
                        }
                        return;
                    }

                    SharedPreferences prefs = getSharedPreferences(PREF_PERMISSIONS, MODE_PRIVATE);
                    boolean askedBefore = prefs.getBoolean(KEY_ASKED_NOTIFICATIONS, false);
                    boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        MainActivity.this,
                        Manifest.permission.POST_NOTIFICATIONS
                    );

                    // shouldShowRequestPermissionRationale returns false both before the first
                    // request and after a permanent denial, and the stored asked flag tells them
                    // apart. Asked with no rationale means the system dialog would not appear, so
                    // settings open instead.
                    if (askedBefore && !rationale) {
                        openNotificationSettingsInternal();
                    } else {
                        ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                            REQUEST_CODE_NOTIFICATIONS
                        );
                    }
                    return;
                }

                if (!NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()) {
                    openNotificationSettingsInternal();
                } else {
                    emitPermissionsChanged();
                }
            });
        }

        @JavascriptInterface
        public void requestLocationPermission() {
            runOnUiThread(() -> {
                boolean hasFine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                boolean hasCoarse = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

                // Either precision counts as granted, after which only the device-wide location
                // switch can still be off.
                if (hasFine || hasCoarse) {
                    if (!isLocationServicesEnabled()) {
                        openLocationSettingsInternal();
                    } else {
                        emitPermissionsChanged();
                    }
                    return;
                }

                SharedPreferences prefs = getSharedPreferences(PREF_PERMISSIONS, MODE_PRIVATE);
                boolean askedBefore = prefs.getBoolean(KEY_ASKED_LOCATION, false);
                boolean rationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Same asked-plus-no-rationale test as for notifications, but it opens the app
                // details screen, where location permission is changed.
                if (askedBefore && !rationale) {
                    openAppSettingsInternal();
                } else {
                    // Both permissions are requested together, so the system dialog can offer
                    // approximate or precise location.
                    ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        REQUEST_CODE_LOCATION
                    );
                }
            });
        }

        @JavascriptInterface
        public void requestAllPermissions() {
            runOnUiThread(() -> {
                List<String> permissionsToRequest = new ArrayList<>();
                SharedPreferences prefs = getSharedPreferences(PREF_PERMISSIONS, MODE_PRIVATE);

                boolean needsNotificationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !hasPermission(Manifest.permission.POST_NOTIFICATIONS);
                if (needsNotificationPermission) {
                    boolean askedNotifications = prefs.getBoolean(KEY_ASKED_NOTIFICATIONS, false);
                    boolean rationaleNotifications = ActivityCompat.shouldShowRequestPermissionRationale(
                        MainActivity.this,
                        Manifest.permission.POST_NOTIFICATIONS
                    );
                    // A permission is included when it was never denied or when the rationale flag
                    // shows the system will still prompt.
                    if (!askedNotifications || rationaleNotifications) {
                        permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }

                boolean hasLocation = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (!hasLocation) {
                    boolean askedLocation = prefs.getBoolean(KEY_ASKED_LOCATION, false);
                    boolean rationaleLocation =
                        ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!askedLocation || rationaleLocation) {
                        permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                }

                if (!permissionsToRequest.isEmpty()) {
                    ActivityCompat.requestPermissions(
                        MainActivity.this,
                        permissionsToRequest.toArray(new String[0]),
                        REQUEST_CODE_ALL_PERMISSIONS
                    );
                    return;
                }

                // Reaching this point with needsNotificationPermission true means the permission
                // is permanently denied. Example: Android 13, asked flag set, no rationale, so the
                // list stays empty and notification settings open, even if areNotificationsEnabled
                // is true.
                if (!NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled() || needsNotificationPermission) {
                    openNotificationSettingsInternal();
                    return;
                }

                // Location still missing here means it could not be prompted, so it is treated as
                // permanently denied and app details open.
                if (!hasLocation) {
                    openAppSettingsInternal();
                    return;
                }

                // The permission is held but the device location switch is off.
                if (!isLocationServicesEnabled()) {
                    openLocationSettingsInternal();
                    return;
                }

                emitPermissionsChanged();
            });
        }

        @JavascriptInterface
        public void openAppSettings() {
            runOnUiThread(() -> openAppSettingsInternal());
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            runOnUiThread(() -> openNotificationSettingsInternal());
        }

        @JavascriptInterface
        public void openLocationSettings() {
            runOnUiThread(() -> openLocationSettingsInternal());
        }

        /**
         * The id is recorded as seen before the show decision, so a notification suppressed while
         * the app is in front still counts as seen. In the foreground nothing is shown unless
         * forceHeadsUp is set. The method runs on the bridge thread without a UI hop.
         */
        @JavascriptInterface
        public void showWhatsAppNotification(
            String id,
            String title,
            String message,
            String categoryLabel,
            String actionUrl,
            long timestampMs,
            boolean forceHeadsUp
        ) {
            if (id != null && !id.trim().isEmpty()) {
                List<String> seen = new ArrayList<>();
                seen.add(id.trim());
                NotificationHelper.addSeenIds(MainActivity.this, seen);
            }

            if (!forceHeadsUp && activityInForeground) {
                return;
            }

            NotificationHelper.showWhatsAppHeadsUpNotification(
                MainActivity.this,
                id,
                title,
                message,
                categoryLabel,
                actionUrl,
                timestampMs
            );
        }

        @JavascriptInterface
        public void syncSeenNotificationIds(String jsonIdsArray) {
            if (jsonIdsArray == null || jsonIdsArray.trim().isEmpty()) return;
            try {
                JSONArray array = new JSONArray(jsonIdsArray);
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    String value = array.optString(i, "").trim();
                    if (!value.isEmpty()) {
                        ids.add(value);
                    }
                }
                NotificationHelper.addSeenIds(MainActivity.this, ids);
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public void cancelNotification(String notificationId) {
            NotificationHelper.cancelNotification(MainActivity.this, notificationId);
        }

        @JavascriptInterface
        public void playNotificationFeedback(boolean playSound, boolean vibrate) {
            NotificationHelper.playInAppFeedback(MainActivity.this, playSound, vibrate);
        }

        /**
         * One-shot pull for the page. It returns {"id", "actionUrl"} with an empty id when none
         * was given and clears both fields. It returns an empty string when nothing is pending.
         */
        @JavascriptInterface
        public String consumePendingNotificationAction() {
            String actionUrl;
            String notificationId;
            synchronized (MainActivity.this) {
                actionUrl = pendingNotificationActionUrl;
                notificationId = pendingNotificationActionId;
                if (actionUrl == null) return "";
                pendingNotificationActionUrl = null;
                pendingNotificationActionId = null;
            }
            JSONObject detail = new JSONObject();
            try {
                detail.put("id", notificationId != null ? notificationId : "");
                detail.put("actionUrl", actionUrl);
                return detail.toString();
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    /**
     * Uses the flags-object overload on Android 13+ and the int overload before it; both throw
     * NameNotFoundException for an unknown package.
     */
    private PackageInfo getCurrentPackageInfo() throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getPackageManager().getPackageInfo(
                getPackageName(),
                PackageManager.PackageInfoFlags.of(0)
            );
        }
        return getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    /**
     * Reads the manifest of an APK file without installing it. A null result, for example for an
     * unparsable file, is treated by callers as a failed check.
     */
    private PackageInfo getArchivePackageInfo(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getPackageManager().getPackageArchiveInfo(
                path,
                PackageManager.PackageInfoFlags.of(0)
            );
        }
        return getPackageManager().getPackageArchiveInfo(path, 0);
    }

    /**
     * From Android 9 the long version code includes the major part; earlier releases only have the
     * int field.
     */
    private long extractVersionCode(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    /**
     * Reports disabled when there is no LocationManager. Before Android 9, either the GPS or the
     * network provider being on counts as enabled.
     */
    private boolean isLocationServicesEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Notifications and location are each reported as "granted", "denied" or "prompt", while
     * camera is only "granted" or "prompt". If anything throws, the partly filled object is
     * returned as it stands.
     */
    private JSONObject buildPermissionsJson() {
        JSONObject json = new JSONObject();
        try {
            SharedPreferences prefs = getSharedPreferences(PREF_PERMISSIONS, MODE_PRIVATE);
            boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
            String notifState;
            boolean notificationsPermanentlyDenied = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean granted = hasPermission(Manifest.permission.POST_NOTIFICATIONS);
                if (granted) {
                    // Granted but switched off reports "denied" without the permanent flag, since
                    // the permission itself can still be used once notifications are switched back
                    // on.
                    notifState = areNotificationsEnabled ? "granted" : "denied";
                } else {
                    boolean askedBefore = prefs.getBoolean(KEY_ASKED_NOTIFICATIONS, false);
                    boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);
                    notificationsPermanentlyDenied = askedBefore && !rationale;
                    notifState = notificationsPermanentlyDenied ? "denied" : "prompt";
                }
            } else {
                // Below Android 13 there is no runtime prompt, so disabled notifications are
                // reported as permanently denied: only settings can change them.
                notifState = areNotificationsEnabled ? "granted" : "denied";
                notificationsPermanentlyDenied = !areNotificationsEnabled;
            }

            String locationState;
            String locationPrecision = "none";
            boolean locationPermanentlyDenied = false;
            boolean fineGranted = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            boolean coarseGranted = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fineGranted || coarseGranted) {
                locationState = "granted";
                // When both are granted, fine wins.
                locationPrecision = fineGranted ? "fine" : "coarse";
            } else {
                boolean askedBefore = prefs.getBoolean(KEY_ASKED_LOCATION, false);
                boolean rationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                locationPermanentlyDenied = askedBefore && !rationale;
                locationState = locationPermanentlyDenied ? "denied" : "prompt";
            }

            boolean cameraGranted = hasPermission(Manifest.permission.CAMERA);
            JSONObject permanentlyDenied = new JSONObject();
            permanentlyDenied.put("notifications", notificationsPermanentlyDenied);
            permanentlyDenied.put("location", locationPermanentlyDenied);

            json.put("platform", "android");
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("notifications", notifState);
            json.put("notificationsEnabled", areNotificationsEnabled);
            json.put("location", locationState);
            json.put("locationPrecision", locationPrecision);
            json.put("locationServicesEnabled", isLocationServicesEnabled());
            json.put("camera", cameraGranted ? "granted" : "prompt");
            json.put("permanentlyDenied", permanentlyDenied);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Sets only the global; emitPermissionsChanged sets the same global and also dispatches an
     * event.
     */
    private void injectPermissionsSnapshot(WebView view) {
        String permissionsJson = buildPermissionsJson().toString();
        String script = "window.__SKALA_NATIVE_PERMISSIONS__ = " + permissionsJson + ";";
        view.evaluateJavascript(script, null);
    }

    /**
     * The script is built on the calling thread and evaluated on the UI thread. The global is set
     * before the event fires, so handlers that read it see the same data as the event detail.
     */
    private void emitPermissionsChanged() {
        if (bridge == null || bridge.getWebView() == null) return;
        String permissionsJson = buildPermissionsJson().toString();
        String script = "window.__SKALA_NATIVE_PERMISSIONS__ = " + permissionsJson + ";"
            + "window.dispatchEvent(new CustomEvent('skala:permissions-changed', { detail: "
            + permissionsJson + " }));";
        runOnUiThread(() -> {
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Android 8+ opens the app's notification settings; older releases open app details. If the
     * activity cannot start, it falls back to app details.
     */
    private void openNotificationSettingsInternal() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + getPackageName()));
            }
            startActivity(intent);
        } catch (Exception ignored) {
            openAppSettingsInternal();
        }
    }

    private void openLocationSettingsInternal() {
        try {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception ignored) {
            openAppSettingsInternal();
        }
    }

    /**
     * Last fallback for every settings shortcut; if even this fails, nothing happens.
     */
    private void openAppSettingsInternal() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * canRequestPackageInstalls exists only from Android 8, so older releases report true. On any
     * failure the keys are overwritten with fixed fallback version values and
     * canRequestPackageInstalls false.
     */
    private JSONObject buildAppInfoJson() {
        JSONObject json = new JSONObject();
        try {
            PackageInfo packageInfo = getCurrentPackageInfo();
            json.put("platform", "android");
            json.put("packageName", getPackageName());
            json.put("versionName", packageInfo.versionName != null ? packageInfo.versionName : "2.1.4");
            json.put("versionCode", extractVersionCode(packageInfo));

            boolean canInstall = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canInstall = getPackageManager().canRequestPackageInstalls();
            }
            json.put("canRequestPackageInstalls", canInstall);
        } catch (Exception e) {
            try {
                json.put("platform", "android");
                json.put("packageName", getPackageName());
                json.put("versionName", "2.1.4");
                json.put("versionCode", 7);
                json.put("canRequestPackageInstalls", false);
            } catch (Exception ignored) {
            }
        }
        return json;
    }

    /**
     * Called on every page finish and every resume, so native-ready can fire several times for one
     * page.
     */
    private void injectNativeAppInfo(WebView view) {
        String appInfo = buildAppInfoJson().toString();
        String script = "window.__SKALA_NATIVE_APP__ = " + appInfo + ";"
            + "window.dispatchEvent(new CustomEvent('skala:native-ready', { detail: window.__SKALA_NATIVE_APP__ }));";
        view.evaluateJavascript(script, null);
    }

    /**
     * Exact, case-insensitive match against two host names. Subdomains do not match and a null
     * host gives false. A port is not part of the host, so it does not affect the result.
     */
    static boolean isTrustedHost(String host) {
        return "www.updates-host.example".equalsIgnoreCase(host)
            || "updates-host.example".equalsIgnoreCase(host);
    }

    /**
     * Example: https on an accepted host with path /dl/App.APK?x=1 passes, because getPath leaves
     * out the query and the suffix test is case-insensitive. The same link over http fails.
     */
    private boolean isTrustedApkUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme)) return false;

        String host = uri.getHost();
        if (!isTrustedHost(host)) return false;

        String path = uri.getPath();
        return path != null && path.toLowerCase().endsWith(".apk");
    }

    /**
     * Root-relative paths are joined to the current page's scheme and authority when that page is
     * https on an accepted host, and to the production base otherwise. Example: current page https
     * on an accepted host at port 8443 plus /a.apk keeps port 8443. Paths starting with // and
     * bare paths like a.apk have no https scheme and return null. Unlike isTrustedApkUri, no .apk
     * suffix is required.
     */
    private String resolveTrustedApkUrl(String rawUrl, Uri currentUri) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return null;
        String value = rawUrl.trim();

        if (value.startsWith("/") && !value.startsWith("//")) {
            if (currentUri != null && "https".equalsIgnoreCase(currentUri.getScheme()) && isTrustedHost(currentUri.getHost())) {
                return currentUri.getScheme() + "://" + currentUri.getEncodedAuthority() + value;
            }
            return PRODUCTION_BASE_URL + value;
        }

        Uri uri = Uri.parse(value);
        if ("https".equalsIgnoreCase(uri.getScheme()) && isTrustedHost(uri.getHost())) {
            return value;
        }
        return null;
    }

    /**
     * Status values used in this class are downloading, permission_required, installing and error.
     * It can be called from any thread. If a put fails, the partly filled detail is still sent.
     */
    private void emitUpdateEvent(
        String status,
        int percent,
        long downloadedBytes,
        long totalBytes,
        String message
    ) {
        if (bridge == null || bridge.getWebView() == null) return;

        JSONObject detail = new JSONObject();
        try {
            detail.put("status", status);
            detail.put("percent", percent);
            detail.put("downloadedBytes", downloadedBytes);
            detail.put("totalBytes", totalBytes);
            detail.put("message", message != null ? message : "");
        } catch (Exception ignored) {
        }

        String script = "window.dispatchEvent(new CustomEvent('skala:apk-update-progress', { detail: "
            + detail.toString()
            + " }));";

        runOnUiThread(() -> {
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().evaluateJavascript(script, null);
            }
        });
    }

    /**
     * A null file leaves the stored path and time as they are, and a blank URL leaves the last
     * URL. apply writes asynchronously.
     */
    private void savePendingApkState(File file, String sourceUrl) {
        SharedPreferences.Editor editor = getSharedPreferences(PREF_UPDATES, MODE_PRIVATE).edit();
        if (file != null) {
            editor.putString(KEY_PENDING_APK_PATH, file.getAbsolutePath());
            editor.putLong(KEY_PENDING_APK_TIME, System.currentTimeMillis());
        }
        if (sourceUrl != null && !sourceUrl.trim().isEmpty()) {
            editor.putString(KEY_LAST_APK_URL, sourceUrl.trim());
        }
        editor.apply();
    }

    private void clearPendingApkPath() {
        getSharedPreferences(PREF_UPDATES, MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_APK_PATH)
            .remove(KEY_PENDING_APK_TIME)
            .apply();
    }

    private File loadValidPendingApkFile() {
        SharedPreferences prefs = getSharedPreferences(PREF_UPDATES, MODE_PRIVATE);
        String pendingPath = prefs.getString(KEY_PENDING_APK_PATH, null);
        long pendingTime = prefs.getLong(KEY_PENDING_APK_TIME, 0L);

        // With no stored path, the default cache file is judged by its own modification time and
        // package name. Nothing in preferences is cleared on this branch.
        if (pendingPath == null || pendingPath.trim().isEmpty()) {
            File fallback = new File(new File(getCacheDir(), "updates"), "Skala-Prioritas-update.apk");
            if (!fallback.exists() || fallback.length() <= 0) return null;
            if ((System.currentTimeMillis() - fallback.lastModified()) > PENDING_APK_MAX_AGE_MS) return null;
            PackageInfo archiveInfo = getArchivePackageInfo(fallback.getAbsolutePath());
            if (archiveInfo != null && getPackageName().equals(archiveInfo.packageName)) {
                return fallback;
            }
            return null;
        }

        // Example: saved 31 minutes ago gives 1,860,000 ms, which is over 1,800,000, so the entry
        // is cleared and null returned. A missing time reads as 0, which any real clock exceeds.
        if ((System.currentTimeMillis() - pendingTime) > PENDING_APK_MAX_AGE_MS) {
            clearPendingApkPath();
            return null;
        }

        File file = new File(pendingPath);
        if (!file.exists() || file.length() <= 0) {
            clearPendingApkPath();
            return null;
        }

        // Only the package name is compared; version and signature are left to the system
        // installer.
        PackageInfo archiveInfo = getArchivePackageInfo(file.getAbsolutePath());
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
            clearPendingApkPath();
            return null;
        }
        return file;
    }

    /**
     * Called from the download worker as well, hence the post to the UI thread.
     * startActivityForResult routes the return through onActivityResult. Before Android 8, or if
     * the screen cannot open, app details open instead.
     */
    private void openUnknownSourcesSettingsInternal() {
        runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_CODE_INSTALL_PACKAGES);
                    return;
                }
            } catch (Exception ignored) {
            }
            openAppSettingsInternal();
        });
    }

    private void resumePendingApkInstallIfReady(boolean fromSettingsReturn) {
        SharedPreferences prefs = getSharedPreferences(PREF_UPDATES, MODE_PRIVATE);
        String pendingPath = prefs.getString(KEY_PENDING_APK_PATH, null);
        // Does nothing unless a path was parked in preferences, so a plain resume with no pending
        // update costs one preference read.
        if (pendingPath == null || pendingPath.trim().isEmpty()) return;

        File pendingFile = loadValidPendingApkFile();
        if (pendingFile == null) {
            if (fromSettingsReturn) {
                emitUpdateEvent(
                    "error",
                    0,
                    0L,
                    0L,
                    "Berkas pembaruan sudah kedaluwarsa. Silakan ulangi pembaruan."
                );
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            if (fromSettingsReturn) {
                emitUpdateEvent(
                    "permission_required",
                    100,
                    pendingFile.length(),
                    pendingFile.length(),
                    "Aktifkan izin instalasi aplikasi dari sumber ini lalu kembali ke aplikasi."
                );
            }
            return;
        }

        // Cleared before installing so a later resume does not reopen the installer for the same
        // file.
        clearPendingApkPath();
        emitUpdateEvent(
            "installing",
            100,
            pendingFile.length(),
            pendingFile.length(),
            "Membuka pemasang pembaruan Android..."
        );
        installApkFile(pendingFile);
    }

    /**
     * Follows redirects by hand so each hop can be checked. Every Location is resolved against the
     * current URL and must be https on an accepted host, otherwise a SecurityException is thrown.
     * Redirect responses are disconnected before the next hop. The first non-redirect connection
     * is returned open whatever its status, and the caller checks it and disconnects.
     */
    private HttpURLConnection openTrustedConnectionWithRedirects(String startUrl) throws Exception {
        String currentUrl = startUrl;
        for (int redirectCount = 0; redirectCount <= MAX_REDIRECTS; redirectCount++) {
            URL url = new URL(currentUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", "SkalaApp/2.1 (Android)");
            conn.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream, */*");
            // Asks for an unencoded body, so a Content-Length header counts the bytes actually
            // written to disk, which the percent math uses.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();

            int status = conn.getResponseCode();
            // 301, 302, 303, 307 and 308 are followed; any other status, errors included, is
            // returned to the caller.
            boolean isRedirect = status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307
                || status == 308;
            if (!isRedirect) {
                return conn;
            }

            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (location == null || location.trim().isEmpty()) {
                throw new IllegalStateException("Redirect pembaruan tidak memiliki lokasi tujuan (HTTP " + status + ").");
            }

            // Resolving against the current URL handles relative Location values such as
            // /file.apk.
            URL resolved = new URL(url, location.trim());
            Uri resolvedUri = Uri.parse(resolved.toString());
            if (!"https".equalsIgnoreCase(resolvedUri.getScheme()) || !isTrustedHost(resolvedUri.getHost())) {
                throw new SecurityException("Redirect unduhan menuju domain di luar Skala Prioritas ditolak.");
            }
            currentUrl = resolved.toString();
        }
        throw new IllegalStateException("Terlalu banyak pengalihan URL saat mengunduh APK.");
    }

    /**
     * getUriForFile needs a FileProvider with authority package name + ".fileprovider" that covers
     * the file's directory. Otherwise it throws, and the catch reports an error event. The read
     * grant lets the installer open the content URI.
     */
    private void installApkFile(File apkFile) {
        try {
            Uri apkUri = FileProvider.getUriForFile(
                MainActivity.this,
                getPackageName() + ".fileprovider",
                apkFile
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
            startActivity(intent);
        } catch (Exception e) {
            emitUpdateEvent("error", 0, 0, 0, "Gagal membuka installer APK: " + e.getMessage());
        }
    }

    /**
     * Runs on the UI thread because it reads the WebView URL. When that URL is empty or
     * about:blank, the app URL is used. That page must be on an accepted host, with any scheme,
     * before the APK URL is resolved and the single-download guard is taken.
     */
    private void startApkUpdateInternal(String apkUrl) {
        runOnUiThread(() -> {
            String currentUrl = null;
            if (bridge != null && bridge.getWebView() != null) {
                currentUrl = bridge.getWebView().getUrl();
            }
            if (currentUrl == null || currentUrl.isEmpty() || "about:blank".equals(currentUrl)) {
                currentUrl = bridge != null ? bridge.getAppUrl() : null;
            }
            Uri currentUri = currentUrl != null ? Uri.parse(currentUrl) : null;

            if (currentUri == null || !isTrustedHost(currentUri.getHost())) {
                emitUpdateEvent("error", 0, 0, 0, "Pembaruan hanya diizinkan dari domain resmi Skala Prioritas.");
                return;
            }

            String finalUrl = resolveTrustedApkUrl(apkUrl, currentUri);
            if (finalUrl == null) {
                emitUpdateEvent("error", 0, 0, 0, "URL pembaruan APK tidak valid atau tidak terpercaya.");
                return;
            }

            // A download is already running: report its latest progress and return without
            // queueing another.
            if (!isDownloadingUpdate.compareAndSet(false, true)) {
                emitUpdateEvent(
                    "downloading",
                    lastDownloadPercent,
                    lastDownloadedBytes,
                    lastTotalBytes,
                    "Unduhan pembaruan sedang berjalan (" + lastDownloadPercent + "%)..."
                );
                return;
            }
            lastDownloadPercent = 0;
            lastDownloadedBytes = 0;
            lastTotalBytes = 0;
            // The URL is recorded before downloading, so retryPendingInstall can start again even
            // if this attempt fails. Any parked path is left untouched.
            savePendingApkState(null, finalUrl);
            emitUpdateEvent("downloading", 0, 0, 0, "Menyiapkan unduhan pembaruan APK...");

            updateExecutor.execute(() -> {
                HttpURLConnection conn = null;
                try {
                    conn = openTrustedConnectionWithRedirects(finalUrl);
                    int status = conn.getResponseCode();
                    // Any non-2xx status fails, including statuses returned unfollowed by the
                    // redirect helper.
                    if (status < 200 || status >= 300) {
                        emitUpdateEvent(
                            "error",
                            0,
                            0,
                            0,
                            "Server mengembalikan status HTTP " + status
                        );
                        return;
                    }

                    String contentType = conn.getContentType();
                    // An HTML content type fails the download before any bytes are written.
                    if (contentType != null && contentType.toLowerCase().contains("text/html")) {
                        emitUpdateEvent("error", 0, 0, 0, "Server mengembalikan halaman HTML, bukan berkas APK.");
                        return;
                    }

                    // -1 when the server sends no Content-Length; the percentage then stays 0 for
                    // the whole download.
                    long total = conn.getContentLengthLong();
                    lastTotalBytes = total;
                    File updatesDir = new File(getCacheDir(), "updates");
                    if (!updatesDir.exists() && !updatesDir.mkdirs()) {
                        emitUpdateEvent("error", 0, 0, 0, "Gagal menyiapkan direktori sementara pembaruan.");
                        return;
                    }

                    // Data goes to a .part file and is renamed only after the stream ends, so
                    // outFile never holds a partial download.
                    File tempFile = new File(updatesDir, "Skala-Prioritas-update.apk.part");
                    File outFile = new File(updatesDir, "Skala-Prioritas-update.apk");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    try (InputStream in = new BufferedInputStream(conn.getInputStream());
                         FileOutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[16 * 1024];
                        long downloaded = 0;
                        int count;
                        int lastPercent = -1;
                        // Reads 16 KiB at a time. The header check runs only on the first read,
                        // and only if that read returned at least two bytes. A mismatch throws
                        // into the outer catch and leaves the .part file in place.
                        while ((count = in.read(buffer)) != -1) {
                            // APK files are ZIP archives and start with "PK"
                            if (downloaded == 0 && count >= 2) {
                                if (buffer[0] != 0x50 || buffer[1] != 0x4B) {
                                    throw new IllegalStateException("Berkas yang diunduh bukan paket APK yang valid.");
                                }
                            }
                            out.write(buffer, 0, count);
                            downloaded += count;
                            lastDownloadedBytes = downloaded;
                            // Capped at 99 so 100 only appears in the installing or
                            // permission_required event. Example: total 10,000,000 bytes gives 50
                            // after 5,000,000 bytes and 99 at the end.
                            int percent = total > 0 ? (int) Math.min(99, (downloaded * 100L) / total) : 0;
                            lastDownloadPercent = percent;
                            // An event is sent only when the integer percent changes, so a
                            // download sends at most about a hundred progress events. With an
                            // unknown total it sends just one.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                emitUpdateEvent(
                                    "downloading",
                                    percent,
                                    downloaded,
                                    total,
                                    "Mengunduh paket pembaruan (" + percent + "%)..."
                                );
                            }
                        }
                        out.flush();
                    }

                    // Any previous copy is removed so the rename can put the new file in its
                    // place.
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    if (!tempFile.renameTo(outFile) || outFile.length() <= 0) {
                        emitUpdateEvent("error", 0, 0, 0, "File APK hasil unduhan tidak lengkap.");
                        return;
                    }

                    // A file whose package name does not match is deleted, so it can never be
                    // parked or installed.
                    PackageInfo archiveInfo = getArchivePackageInfo(outFile.getAbsolutePath());
                    if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
                        outFile.delete();
                        emitUpdateEvent("error", 0, 0, 0, "Verifikasi paket APK gagal (package tidak cocok).");
                        return;
                    }

                    // Without install permission the file is parked with its URL. onActivityResult
                    // or a later onResume picks it up once the user returns from settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                        savePendingApkState(outFile, finalUrl);
                        emitUpdateEvent(
                            "permission_required",
                            100,
                            outFile.length(),
                            outFile.length(),
                            "Aktifkan izin instalasi aplikasi dari sumber ini lalu kembali ke aplikasi."
                        );
                        openUnknownSourcesSettingsInternal();
                        return;
                    }

                    clearPendingApkPath();
                    emitUpdateEvent(
                        "installing",
                        100,
                        outFile.length(),
                        outFile.length(),
                        "Membuka pemasang pembaruan Android..."
                    );
                    // The installer activity is started on the UI thread; the installing event was
                    // already queued just before.
                    runOnUiThread(() -> installApkFile(outFile));
                } catch (Exception e) {
                    // Also covers interruption by shutdownNow, a failed header check and the
                    // SecurityException from a redirect to another host.
                    emitUpdateEvent("error", 0, 0, 0, "Gagal mengunduh pembaruan: " + e.getMessage());
                } finally {
                    // Runs after early returns too, so the guard is always released and the
                    // connection closed.
                    isDownloadingUpdate.set(false);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            });
        });
    }

    /**
     * The style element is added once per document, checked by its id, so repeated page-finish
     * calls do not stack copies. The viewport meta is created if missing, and its content is
     * always overwritten. viewport-fit=cover is what lets the env(safe-area-inset-*) values in the
     * CSS report the real insets.
     */
    private void injectMobileCss(WebView view) {
        String js = "(function() {"
            + "  var existing = document.getElementById('skala-mobile-injected-css');"
            + "  if (!existing) {"
            + "    var style = document.createElement('style');"
            + "    style.id = 'skala-mobile-injected-css';"
            + "    style.innerHTML = `" + APP_INJECTED_CSS + "`;"
            + "    document.head.appendChild(style);"
            + "  }"
            + "  var meta = document.querySelector('meta[name=\"viewport\"]');"
            + "  if (!meta) {"
            + "    meta = document.createElement('meta');"
            + "    meta.name = 'viewport';"
            + "    document.head.appendChild(meta);"
            + "  }"
            + "  meta.content = 'width=device-width, initial-scale=1.0, viewport-fit=cover';"
            + "})();";
        view.evaluateJavascript(js, null);
    }
}
