/*
 * Exercises the update path end to end: a WebView download or a SkalaNativeUpdater call makes the
 * app fetch an APK from MockWebServer, and each outcome is read back from the progress scripts the
 * page would receive and from the activities the app starts. The installer is reached only after
 * the unknown-sources permission is granted. A rejected link, an off-host redirect and a non-APK
 * body each end in an error event.
 */
package com.velvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * In-app APK updates from the web app's host, served on port 443 of this machine (stubs/hosts
 * points the host names there). The APK is the app's own resource package that the build links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Recording.class)
public class ApkUpdateTest {
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void serveTheHostAndStart() throws Exception {
        AppHost.serveTheHost(server);
        // Each test starts its own activity against the same served host.
        activity = AppHost.start().get();
        // Drops the scripts evaluated during start, so awaitEvent sees only update events.
        AppHost.takeScripts();
    }

    @After
    public void stopServing() throws Exception {
        server.shutdown();
    }

    @Test
    public void apkLinkDownloadsParksUntilPermittedThenOpensTheInstaller() throws Exception {
        // The first request, to the www host, is answered with a redirect to the bare host; both
        // names reach this one server, so it answers the two requests in queue order.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "https://updates-host.example/dl/app.apk"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(new Buffer().write(Files.readAllBytes(Paths.get("target/app-resources.ap_")))));

        // Fires the WebView's download listener as if the page had followed an .apk link; the
        // other arguments are empty and the length is zero.
        shadowOf(activity.getBridge().getWebView()).getDownloadListener()
            .onDownloadStart("https://www.updates-host.example/Skala-Prioritas.apk", "", "", "", 0);
        // The download has reached 100 percent before the app asks for install permission, which
        // Robolectric's package manager withholds until it is set below.
        assertTrue(awaitEvent("permission_required").contains("\"percent\":100"));
        // The second request is the one that followed the redirect.
        assertEquals("/dl/app.apk", takePath(2));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The result must come back with request code 102; AppLauncher's "result 102" step replays
        // the same code.
        assertEquals(102, settings.requestCode);

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The permission is granted before the result arrives, so the app's check passes this time
        // and it goes on to install.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(awaitEvent("installing").contains("Membuka pemasang"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets the file through the app's FileProvider content URI, not through the
        // download URL.
        assertEquals("content://com.velvovel.app.fileprovider/updates/Skala-Prioritas-update.apk", installer.getDataString());
    }

    @Test
    public void untrustedOrInvalidDownloadsEndInAnError() throws Exception {
        // A host the app does not accept is rejected before any request is made, which is why
        // nothing is enqueued for this call.
        AppHost.call(activity, "SkalaNativeUpdater", "startApkUpdate", "https://evil.example/app.apk");
        assertTrue(awaitEvent("error").contains("tidak valid atau tidak terpercaya"));

        // This time the root-relative path is fetched from the served host, and the redirect it
        // gets to another host is what is rejected.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "https://evil.example/app.apk"));
        AppHost.call(activity, "SkalaNativeUpdater", "startApkUpdate", "/app.apk");
        assertTrue(awaitEvent("error").contains("di luar Skala Prioritas ditolak"));

        // A normal response whose body is not an APK package fails the package check.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody("not an apk"));
        AppHost.call(activity, "SkalaNativeUpdater", "startApkUpdate", "/app.apk");
        assertTrue(awaitEvent("error").contains("bukan paket APK yang valid"));
    }

    /** Waits for the download worker's event with the given status and returns its script. */
    private String awaitEvent(String status) throws Exception {
        // Polls up to 200 times at 25 ms, about five seconds. Each poll takes every new script, so
        // scripts that do not match are discarded, and events must be awaited in the order they
        // occur.
        for (int i = 0; i < 200; i++) {
            List<String> scripts = AppHost.takeScripts();
            for (String script : scripts) {
                if (script.contains("skala:apk-update-progress") && script.contains("\"status\":\"" + status + "\"")) {
                    return script;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + status + " event");
    }

    private String takePath(int requests) throws Exception {
        String path = null;
        for (int i = 0; i < requests; i++) {
            // takeRequest blocks until the server has received a request, so this waits for all of
            // them and keeps only the last path; zero requests returns null.
            path = server.takeRequest().getPath();
        }
        return path;
    }
}
