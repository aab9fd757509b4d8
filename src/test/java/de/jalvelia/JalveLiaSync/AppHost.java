package de.jalvelia.JalveLiaSync;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity the way Android does, with the WebView package Robolectric lacks. */
final class AppHost {
    private AppHost() {
    }

    static ActivityController<MainActivity> start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static List<String> scripts(WebView webView) {
        return ((ShadowRecordingWebView) Shadow.extract(webView)).scripts;
    }

    /** Runs the bridge's background work and the main looper until done gives a value. */
    static <T> T await(MainActivity activity, Supplier<T> done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            CountDownLatch drained = new CountDownLatch(1);
            activity.getBridge().execute(drained::countDown);
            // The background work may wait for the UI thread, so the main looper runs meanwhile.
            while (!drained.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
            }
            ShadowLooper.idleMainLooper();
            T value = done.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
