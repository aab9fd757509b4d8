/*
 * Checks MainActivity's downloads by calling, from the test, what the WebView and the page would
 * call: the download listener, the WebViewClient and WebChromeClient hooks, and the
 * NativeBlobDownloadBridge interface. A local server serves a PDF and records the request's
 * headers; it also serves a 500 with no body and a 404 page. MediaStoreProvider is registered
 * under the "media" authority and keeps what the app inserts. Outcomes are read back from the
 * scripts each WebView ran: the COMPLETED and FAILED window events, and the blob request scripts
 * matched by REQUEST_ID.
 */
package de.jalvelia.JalveLiaSync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's downloads, with the page's side played by calling what the page calls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDownloadsTest {
    private static final byte[] REPORT = "%PDF report body".getBytes(StandardCharsets.UTF_8);
    private static final String BLOB = "blob:https://portal.example/";
    private static final String COMPLETED = "nativeWebDownloadCompleted";
    private static final String FAILED = "nativeWebDownloadFailed";
    /**
     * Captures the request id and the download URL from a blob request script. The URL may carry
     * escaped slashes, which requests() turns back into plain slashes.
     */
    private static final Pattern REQUEST_ID = Pattern.compile("const requestId=\"([^\"]+)\";const downloadUrl=\"([^\"]+)\"");

    private HttpServer server;
    /**
     * Holds the headers of the latest request to the report endpoint, set on a server thread.
     */
    private Headers reportRequest;
    private String base;
    private MediaStoreProvider mediaStore;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadow;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report.pdf", exchange -> {
            reportRequest = exchange.getRequestHeaders();
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, REPORT.length);
            exchange.getResponseBody().write(REPORT);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            byte[] page = "<h1>Not found</h1>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        controller = AppHost.start();
        activity = controller.get();
        webView = AppHost.webView(activity);
        shadow = Shadow.extract(webView);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void webDownloadIsFetchedWithPageSessionAndSavedUnderUniqueNames() throws Exception {
        String url = base + "/files/report.pdf";
        // The cookie is set for the download URL, so the test can see the app send the page's
        // session along.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // Three downloads of the same URL must end up under three names: report.pdf, report-1.pdf
        // and report-2.pdf.
        for (int i = 0; i < 3; i++) {
            shadow.getDownloadListener().onDownloadStart(url, "PortalAgent/1.0", null, "application/pdf", REPORT.length);
        }
        List<JSONObject> completed = awaitEvents(COMPLETED, 3);

        assertEquals("PortalAgent/1.0", reportRequest.getFirst("User-Agent"));
        assertTrue(reportRequest.getFirst("Cookie").contains("session=abc"));
        assertEquals(webView.getUrl(), reportRequest.getFirst("Referer"));
        JSONObject event = completed.get(0);
        assertFalse(event.getString("id").isEmpty());
        assertEquals("report.pdf", event.getString("fileName"));
        assertEquals("application/pdf", event.getString("mimeType"));
        assertEquals(REPORT.length, event.getInt("sizeBytes"));
        assertArrayEquals(REPORT, Base64.decode(event.getString("bytesBase64"), Base64.DEFAULT));
        // createdAt must be a UTC ISO-8601 time with three digits of milliseconds and a Z suffix.
        assertTrue(event.getString("createdAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals(url, event.getString("sourceUrl"));
        // MediaStoreProvider gives the first insert the id 1, so the event points at that row's
        // content URI.
        assertEquals("content://media/external/downloads/1", event.getString("destinationPath"));
        assertArrayEquals(REPORT, Files.readAllBytes(mediaStore.file(1).toPath()));
        assertEquals("Download/JalveLiaSync/", mediaStore.rows.get(0).getAsString("relative_path"));
        assertEquals(0, (int) mediaStore.rows.get(0).getAsInteger("is_pending"));
        assertEquals("report.pdf", mediaStore.rows.get(0).getAsString("_display_name"));
        assertEquals("report-1.pdf", mediaStore.rows.get(1).getAsString("_display_name"));
        assertEquals("report-2.pdf", mediaStore.rows.get(2).getAsString("_display_name"));
    }

    @Test
    public void webDownloadThatFailsReportsTheError() throws Exception {
        // The 500 is sent with no body, and the app reports it as "No response stream available".
        shadow.getDownloadListener().onDownloadStart(base + "/broken", "PortalAgent/1.0", null, null, 0);

        JSONObject failed = awaitEvents(FAILED, 1).get(0);
        assertEquals("No response stream available", failed.getString("error"));
        assertFalse(failed.getBoolean("canResume"));
        assertEquals(base + "/broken", failed.getString("sourceUrl"));

        // An error page is not the file: it fails and nothing is saved.
        shadow.getDownloadListener().onDownloadStart(base + "/missing", "PortalAgent/1.0", null, null, 0);
        // The 404's HTML body is not saved. The failure is the second FAILED event, with the error
        // "HTTP 404".
        assertEquals("HTTP 404", awaitEvents(FAILED, 2).get(1).getString("error"));
        assertTrue(events(COMPLETED).isEmpty());
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void webDownloadBeforeAndroid10FallsBackToTheAppFolderWhenPublicDownloadsCannotBeWritten() throws Exception {
        // A file where the app's public Downloads folder would be: nothing can be written there, as without the storage permission.
        File publicFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "JalveLiaSync");
        publicFolder.getParentFile().mkdirs();
        // mkdirs creates the public Downloads folder, then a plain file takes the name that the
        // app's own folder would need.
        assertTrue(publicFolder.createNewFile());
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on Android 9, so the app takes its path for versions before Android 10.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shadow.getDownloadListener().onDownloadStart(base + "/files/report.pdf", "PortalAgent/1.0", null, "application/pdf", REPORT.length);
            JSONObject completed = awaitEvents(COMPLETED, 1).get(0);

            // The fallback is the app's own external Downloads folder, with the same JalveLiaSync
            // subfolder and file name.
            File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "JalveLiaSync/report.pdf");
            assertEquals(saved.getAbsolutePath(), completed.getString("destinationPath"));
            assertArrayEquals(REPORT, Files.readAllBytes(saved.toPath()));
        } finally {
            // Restored in finally, so the real SDK level comes back even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void blobPostedByPageHookIsSavedOrReported() throws Exception {
        // The slashes and the colon in a/b:c.txt become underscores in the saved name.
        callPage("postBlobDownload", blobPayload(BLOB + "1", "a/b:c.txt", "hello").toString());
        JSONObject completed = awaitEvents(COMPLETED, 1).get(0);
        assertEquals("a_b_c.txt", completed.getString("fileName"));
        assertEquals("text/plain", completed.getString("mimeType"));
        assertEquals(BLOB + "1", completed.getString("sourceUrl"));
        assertEquals("hello", new String(Files.readAllBytes(mediaStore.file(1).toPath()), StandardCharsets.UTF_8));

        // A blob from another origin produces no event at all: the only FAILED event below is the
        // empty one, and there is still only one COMPLETED event.
        callPage("postBlobDownload", blobPayload("blob:https://other.example/2", "x.txt", "hello").toString());
        callPage("postBlobDownload", blobPayload(BLOB + "3", "x.txt", "").toString());
        assertEquals("Blob data is empty", awaitEvents(FAILED, 1).get(0).getString("error"));

        callPage("postBlobDownloadError", new JSONObject().put("sourceUrl", BLOB + "4").put("error", "xhr_error").toString());
        assertEquals("xhr_error", awaitEvents(FAILED, 2).get(1).getString("error"));
        assertEquals(1, events(COMPLETED).size());
    }

    @Test
    public void nativeBlobRequestResolvesInOwnerWebViewAndFreesTheUrl() throws Exception {
        String url = BLOB + "resolved";
        // Returning true means the app handles the blob URL itself and runs a request script in
        // the WebView that asked.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, request(url)));
        String requestId = awaitRequests(webView, url, 1).get(0);

        // The payload has no sourceUrl, yet the event still gets the request id as its id and the
        // blob URL the request started from.
        callPage("resolveBlobRequest", requestId, blobPayload(null, "export.csv", "a,b").toString());
        JSONObject completed = awaitEvents(COMPLETED, 1).get(0);
        assertEquals(requestId, completed.getString("id"));
        assertEquals("export.csv", completed.getString("fileName"));
        assertEquals(url, completed.getString("sourceUrl"));

        // Once the request is resolved, the same URL, this time through the String overload,
        // starts a fresh request with a new id.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url));
        assertFalse(requestId.equals(awaitRequests(webView, url, 2).get(1)));
    }

    @Test
    public void nativeBlobRequestStartsFromEachTriggerOnceWhileInFlight() throws Exception {
        // Four triggers, each with its own blob URL: a link load, a page start, a console error
        // for a blocked blob, and a new window opened from an anchor.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, BLOB + "string"));
        shadow.getWebViewClient().onPageStarted(webView, BLOB + "started", null);
        assertTrue(shadow.getWebChromeClient().onConsoleMessage(new ConsoleMessage(
            "Not allowed to load local resource: " + BLOB + "console", "page.js", 1, ConsoleMessage.MessageLevel.ERROR)));
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, BLOB + "window"));
        // No window is opened; instead, the anchor's blob URL from the hit test result gets a
        // request.
        assertFalse(shadow.getWebChromeClient().onCreateWindow(webView, false, true, null));

        for (String name : new String[] { "string", "started", "console", "window" }) {
            awaitRequests(webView, BLOB + name, 1);
        }
        // Triggering the same URL again while its request is still open is still handled. After
        // the queued work has drained, only one request script exists for that URL.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, BLOB + "string"));
        AppHost.await(activity, () -> true);
        assertEquals(1, requests(webView, BLOB + "string").size());
    }

    @Test
    public void rejectedBlobRequestMovesToNextWebViewThenFails() throws Exception {
        // A second WebView, not the activity's own, makes the request start there first.
        WebView popup = new WebView(activity);
        String url = BLOB + "rejected";
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(popup, request(url)));
        String requestId = awaitRequests(popup, url, 1).get(0);

        // After the popup rejects the request, the same request id is sent to the activity's
        // WebView.
        callPage("rejectBlobRequest", requestId, "xhr_status_404");
        assertEquals(requestId, awaitRequests(webView, url, 1).get(0));
        // A rejection there ends the request with a failed event that keeps the id, the last error
        // and the blob URL.
        callPage("rejectBlobRequest", requestId, "xhr_error");

        JSONObject failed = awaitEvents(FAILED, 1).get(0);
        assertEquals(requestId, failed.getString("id"));
        assertEquals("xhr_error", failed.getString("error"));
        assertEquals(url, failed.getString("sourceUrl"));
    }

    @Test
    public void destroysWithoutError() {
        // Walks the activity through pause, stop and destroy; any exception fails the test.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    /**
     * A null sourceUrl leaves the key out. Base64 uses NO_WRAP, so the encoded text has no line
     * breaks.
     */
    private static JSONObject blobPayload(String sourceUrl, String fileName, String text) throws Exception {
        return new JSONObject()
            .put("sourceUrl", sourceUrl)
            .put("fileName", fileName)
            .put("mimeType", "text/plain")
            .put("bytesBase64", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /**
     * A minimal request for the WebResourceRequest overload of shouldOverrideUrlLoading: main
     * frame, with a user gesture, GET and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Calls a NativeBlobDownloadBridge method as the page's script does. */
    private void callPage(String method, Object... args) throws Exception {
        Object blobBridge = shadow.getJavascriptInterface("NativeBlobDownloadBridge");
        // Picks the first public method with that name; args must match its parameter list, or
        // invoke throws.
        for (Method candidate : blobBridge.getClass().getMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                candidate.invoke(blobBridge, args);
                // One pass over the background work and the main looper lets the work queued by
                // the call run.
                AppHost.await(activity, () -> true);
                return;
            }
        }
        throw new AssertionError("No bridge method " + method);
    }

    /** The payloads of the window events the page got under this name. */
    private List<JSONObject> events(String name) {
        // Event scripts look like window.Capacitor.triggerEvent("name", "window", {...}), and the
        // payload follows this prefix.
        String prefix = "window.Capacitor.triggerEvent(\"" + name + "\", \"window\", ";
        List<JSONObject> found = new ArrayList<>();
        for (String script : AppHost.scripts(webView)) {
            if (script.startsWith(prefix)) {
                try {
                    // Drops the prefix and the closing ), which leaves the JSON payload.
                    found.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
                } catch (Exception malformed) {
                    throw new AssertionError(malformed);
                }
            }
        }
        return found;
    }

    private List<JSONObject> awaitEvents(String name, int count) throws InterruptedException {
        // Returns null, which AppHost.await treats as not done yet, until at least count events
        // exist. It then returns all of them, which may be more than count.
        return AppHost.await(activity, () -> events(name).size() >= count ? events(name) : null);
    }

    /** The ids of the blob request scripts a WebView ran for this URL. */
    private static List<String> requests(WebView view, String url) {
        List<String> ids = new ArrayList<>();
        for (String script : AppHost.scripts(view)) {
            Matcher matcher = REQUEST_ID.matcher(script);
            // Slashes in the script's URL may be escaped as \/, so they are turned back before the
            // comparison.
            if (matcher.find() && matcher.group(2).replace("\\/", "/").equals(url)) {
                ids.add(matcher.group(1));
            }
        }
        return ids;
    }

    private List<String> awaitRequests(WebView view, String url, int count) throws InterruptedException {
        return AppHost.await(activity, () -> requests(view, url).size() >= count ? requests(view, url) : null);
    }
}
