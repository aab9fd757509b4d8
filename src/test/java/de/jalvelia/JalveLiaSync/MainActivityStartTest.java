/*
 * Starts MainActivity and checks what the page needs from the start: the first URL loaded, the
 * FastFileTransfer plugin, and the NativeBlobDownloadBridge interface. It also checks for WebView
 * and Chrome clients declared inside MainActivity, a download listener, and the injected blob hook
 * script.
 */
package de.jalvelia.JalveLiaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/** The app's start: the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsWithBridgeAndDownloadHooks() {
        MainActivity activity = AppHost.start().get();
        WebView webView = AppHost.webView(activity);
        ShadowWebView shadow = Shadow.extract(webView);

        String loadedUrl = shadow.getLastLoadedUrl();
        boolean hasPlugin = activity.getBridge().getPlugin("FastFileTransfer") != null;
        Object blobBridge = shadow.getJavascriptInterface("NativeBlobDownloadBridge");
        // The printed lines let the output of the start command show this state even when an
        // assert below fails.
        System.out.println("Bridge loaded URL: " + loadedUrl);
        System.out.println("FastFileTransfer plugin registered: " + hasPlugin);
        System.out.println("NativeBlobDownloadBridge on WebView: " + (blobBridge != null));

        assertTrue(loadedUrl.startsWith("https://portal.example"));
        assertTrue(hasPlugin);
        assertNotNull(blobBridge);
        assertEquals(MainActivity.class, shadow.getWebViewClient().getClass().getEnclosingClass());
        assertEquals(MainActivity.class, shadow.getWebChromeClient().getClass().getEnclosingClass());
        assertNotNull(shadow.getDownloadListener());
        // The hook script sets window.__nativeBlobHookInstalled, so finding that text shows the
        // script was run in the WebView.
        assertTrue(AppHost.scripts(webView).stream().anyMatch(script -> script.contains("window.__nativeBlobHookInstalled=true")));
    }
}
