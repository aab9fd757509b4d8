/*
 * Calls the FastFileTransfer plugin the way the page does: it posts Capacitor messages to the
 * WebView's androidBridge interface and reads the answers from the scripts the WebView was asked
 * to run. A local HTTP server on a free port serves two files, a 404 and a slow stream that lasts
 * about ten seconds. post only sends. send also waits through AppHost.await until an answer for
 * its callback id appears. response picks the latest such answer.
 */
package de.jalvelia.JalveLiaSync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** FastFileTransfer called through Capacitor's bridge, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class FastFileTransferPluginTest {
    private static final byte[] FIRST = "first file".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SECOND = "second file, a little longer".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opened once the first kilobyte of /slow has been flushed, so a test knows the transfer has
     * begun.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/first", exchange -> {
            exchange.sendResponseHeaders(200, FIRST.length);
            exchange.getResponseBody().write(FIRST);
            exchange.close();
        });
        server.createContext("/second", exchange -> {
            exchange.sendResponseHeaders(200, SECOND.length);
            exchange.getResponseBody().write(SECOND);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            // A length of 0 sends the body chunked with no declared size, so the client only
            // learns of the end when the stream closes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                // 100 chunks of 1024 bytes with 100 ms pauses keep the response open for about ten
                // seconds, which is long enough to cancel it.
                for (int i = 0; i < 100; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    slowStarted.countDown();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException closedByClient) {
                // The app hung up: the end of this response.
            }
        });
        // A thread pool lets /slow keep streaming while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = AppHost.start().get();
        webView = AppHost.webView(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsBatchAndReportsEachItemInOrder() throws Exception {
        // Registers a progress listener under the callback id "progress", so response("progress")
        // can later find the progress events.
        post("progress", "addListener", new JSONObject().put("eventName", "progress"));
        File nested = new File(folder.getRoot(), "sub/dir/first.bin");
        File second = new File(folder.getRoot(), "second.bin");
        File missing = new File(folder.getRoot(), "missing.bin");
        JSONArray downloads = new JSONArray()
            .put(item(base + "/first", nested.getAbsolutePath(), "First"))
            .put(item(base + "/second", "file://" + second.getAbsolutePath(), "Second"))
            .put(item(base + "/missing", missing.getAbsolutePath(), "Missing"))
            .put(new JSONObject().put("url", base + "/first"));

        JSONArray results = send("batch", "downloadFiles", new JSONObject().put("downloads", downloads).put("maxConcurrent", 2))
            .getJSONObject("data").getJSONArray("results");

        // There is one result per item, in the order given, even though two downloads run at once.
        assertEquals(4, results.length());
        assertTrue(results.getJSONObject(0).getBoolean("success"));
        assertEquals(base + "/first", results.getJSONObject(0).getString("url"));
        assertTrue(results.getJSONObject(1).getBoolean("success"));
        assertEquals("HTTP 404", results.getJSONObject(2).getString("error"));
        // The entry without a path is rejected, while the other items in the same batch still run.
        assertEquals("Invalid download request", results.getJSONObject(3).getString("error"));
        assertArrayEquals(FIRST, Files.readAllBytes(nested.toPath()));
        assertArrayEquals(SECOND, Files.readAllBytes(second.toPath()));
        assertFalse(missing.exists());
        // The app first writes to a sibling file ending in .download, and none may remain after a
        // success.
        assertFalse(new File(nested.getPath() + ".download").exists());
        JSONObject progress = response("progress").getJSONObject("data");
        assertTrue(progress.has("downloadedBytes"));
        // Which item the latest progress event names depends on timing, so any of the three
        // display names is accepted.
        assertTrue(progress.getString("currentFileName").matches("First|Second|Missing"));
    }

    @Test
    public void rejectsMissingListAndResolvesEmptyOne() throws Exception {
        JSONObject missing = send("missing", "downloadFiles", new JSONObject());
        assertFalse(missing.getBoolean("success"));
        assertEquals("Missing downloads", missing.getJSONObject("error").getString("message"));

        JSONObject empty = send("empty", "downloadFiles", new JSONObject().put("downloads", new JSONArray()));
        assertEquals(0, empty.getJSONObject("data").getJSONArray("results").length());
    }

    @Test
    public void cancelEndsDownloadInFlightAndNextBatchRuns() throws Exception {
        File target = new File(folder.getRoot(), "slow.bin");
        // This uses post and not send, because the answer to this call only arrives after the
        // cancel below.
        post("slow", "downloadFiles", new JSONObject().put("downloads", new JSONArray().put(item(base + "/slow", target.getPath(), null))));
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Waiting for the .download file as well makes sure the app is writing when the cancel
        // arrives.
        AppHost.await(activity, () -> new File(target.getPath() + ".download").exists());

        send("cancel", "cancelDownloads", new JSONObject());
        JSONObject result = AppHost.await(activity, () -> response("slow"))
            .getJSONObject("data").getJSONArray("results").getJSONObject(0);

        assertEquals("Download canceled", result.getString("error"));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".download").exists());
        File next = new File(folder.getRoot(), "next.bin");
        // A batch started after cancelDownloads runs normally, so the cancel does not stay in
        // force.
        JSONObject after = send("next", "downloadFiles", new JSONObject().put("downloads", new JSONArray().put(item(base + "/first", next.getPath(), null))));
        assertTrue(after.getJSONObject("data").getJSONArray("results").getJSONObject(0).getBoolean("success"));
        assertArrayEquals(FIRST, Files.readAllBytes(next.toPath()));
    }

    /**
     * A null displayName leaves the key out, since org.json's put removes a mapping when the value
     * is null.
     */
    private static JSONObject item(String url, String path, String displayName) throws Exception {
        return new JSONObject().put("url", url).put("path", path).put("displayName", displayName);
    }

    private void post(String callbackId, String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", "FastFileTransfer")
            .put("methodName", method)
            .put("options", options);
        // The bridge object is reached through the shadow, and its postMessage(String) is called
        // by reflection with the JSON text.
        Object androidBridge = ((ShadowWebView) Shadow.extract(webView)).getJavascriptInterface("androidBridge");
        androidBridge.getClass().getMethod("postMessage", String.class).invoke(androidBridge, message.toString());
    }

    private JSONObject send(String callbackId, String method, JSONObject options) throws Exception {
        post(callbackId, method, options);
        // AppHost.await keeps running background work and the main looper until the answer is
        // there, or fails after ten seconds.
        return AppHost.await(activity, () -> response(callbackId));
    }

    /** The latest answer the page got for a callback id, or null. */
    private JSONObject response(String callbackId) {
        JSONObject latest = null;
        // Scripts are scanned in the order they ran, so a later answer for the same id replaces an
        // earlier one, as happens with repeated progress events.
        for (String script : AppHost.scripts(webView)) {
            if (!script.startsWith("window.Capacitor.fromNative(")) {
                continue;
            }
            try {
                // Takes the text between the first ( and the last ); for example,
                // window.Capacitor.fromNative({...}) gives {...}.
                JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                if (callbackId.equals(answer.getString("callbackId"))) {
                    latest = answer;
                }
            } catch (Exception notAnAnswer) {
                // A fromNative script that is not JSON with a callbackId fails the test instead of
                // being skipped.
                throw new AssertionError(notAnAnswer);
            }
        }
        return latest;
    }
}
