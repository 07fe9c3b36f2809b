/*
 * Robolectric tests of the permission flow that MainActivity exposes through the SkalaNativeBridge
 * interface, invoked via AppHost.call. They check which permissions one request asks for, and that
 * denials without a rationale are reported as permanent. They also check that later requests then
 * open system settings instead of prompting, and how the status JSON reports location and its
 * precision.
 */
package com.velvovel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Recording.class)
public class PermissionsTest {
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    @Test
    public void deniedPromptsAreRememberedAndThenOpenSettings() throws Exception {
        MainActivity activity = AppHost.start().get();
        ShadowActivity shadow = shadowOf(activity);
        AppHost.takeScripts();

        // A single request asks for notifications, fine and coarse location together, in that
        // order.
        AppHost.call(activity, "SkalaNativeBridge", "requestAllPermissions");
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{NOTIFICATIONS, FINE, COARSE}, request.requestedPermissions);
        // Each -1 is a denied result; with no rationale shown, all three denials are recorded as
        // permanent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        List<String> scripts = AppHost.takeScripts();
        // The last recorded script is the permissions-changed event sent after the result.
        String changed = scripts.get(scripts.size() - 1);
        assertTrue(changed.contains("'skala:permissions-changed'"));
        assertTrue(changed.contains("\"notifications\":\"denied\"") && changed.contains("\"location\":\"denied\""));
        assertTrue(changed.contains("\"permanentlyDenied\":{\"notifications\":true,\"location\":true}"));

        AppHost.call(activity, "SkalaNativeBridge", "requestLocationPermission");
        // With location permanently denied, asking again opens the app details settings screen
        // instead of a prompt.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
        AppHost.call(activity, "SkalaNativeBridge", "requestAllPermissions");
        // With notifications permanently denied, the combined request opens the notification
        // settings screen.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Neither call issued a new prompt, so the last request is still the first one.
        assertEquals(request, shadow.getLastRequestedPermission());
    }

    @Test
    public void aRationaleAsksAgainAndEitherLocationGrantCounts() throws Exception {
        MainActivity activity = AppHost.start().get();
        ShadowActivity shadow = shadowOf(activity);
        // A denial is fed straight in for the location pair under request code 103, without a
        // prompt. The rationale flag is set only afterwards.
        activity.onRequestPermissionsResult(103, new String[]{FINE, COARSE}, new int[]{-1, -1});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);

        // Because the system would show a rationale for coarse, the denial is not treated as
        // permanent and the bridge prompts again.
        AppHost.call(activity, "SkalaNativeBridge", "requestLocationPermission");
        assertArrayEquals(new String[]{FINE, COARSE}, shadow.getLastRequestedPermission().requestedPermissions);
        // A denied but still askable location is reported as "prompt" rather than "denied".
        assertTrue(((String) AppHost.call(activity, "SkalaNativeBridge", "getPermissionsStatus")).contains("\"location\":\"prompt\""));

        // Granting coarse alone is enough for location to count as granted, with precision
        // reported as "coarse".
        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        String status = (String) AppHost.call(activity, "SkalaNativeBridge", "getPermissionsStatus");
        assertTrue(status.contains("\"location\":\"granted\",\"locationPrecision\":\"coarse\""));
    }
}
