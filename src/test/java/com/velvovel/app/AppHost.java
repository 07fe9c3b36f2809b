package com.velvovel.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that a device has and Robolectric lacks: an installed WebView provider, and a
 * WebView that keeps every script the app evaluates. Tests name Recording in their @Config.
 */
public final class AppHost {
    private AppHost() {
    }

    public static ActivityController<MainActivity> start() {
        return start(null);
    }

    /** Starts the app as the launcher or a notification tap does; null is the launcher's intent. */
    public static ActivityController<MainActivity> start(Intent launch) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Recording.scripts.clear();
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Serves the web app's host names on port 443 of this machine (stubs/hosts points them there)
     * over HTTPS with a certificate made here, which the app's connections then trust.
     */
    public static void serveTheHost(MockWebServer server) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("www.updates-host.example")
            .addSubjectAlternativeName("updates-host.example")
            .build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        HttpsURLConnection.setDefaultSSLSocketFactory(
            new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    /**
     * Calls a method of one of the page's JavaScript interfaces, as the page would, and runs what
     * it posted to the UI thread.
     */
    public static Object call(MainActivity activity, String bridgeName, String method, Object... args) throws Exception {
        Object bridge = Shadow.<ShadowWebView>extract(activity.getBridge().getWebView()).getJavascriptInterface(bridgeName);
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                Class<?>[] types = candidate.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    // The launcher passes every argument as the text the user typed.
                    if (args[i] instanceof String && types[i] == long.class) args[i] = Long.parseLong((String) args[i]);
                    if (args[i] instanceof String && types[i] == boolean.class) args[i] = Boolean.parseBoolean((String) args[i]);
                }
                Object result = candidate.invoke(bridge, args);
                ShadowLooper.idleMainLooper();
                return result;
            }
        }
        throw new NoSuchMethodException(bridgeName + "." + method);
    }

    /** Runs what the app posted, then hands over the scripts evaluated since the last call. */
    public static List<String> takeScripts() {
        ShadowLooper.idleMainLooper();
        List<String> taken = new ArrayList<>(Recording.scripts);
        Recording.scripts.clear();
        return taken;
    }

    @Implements(WebView.class)
    public static class Recording extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
