package com.velvovel.app;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Recording.scripts.clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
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
