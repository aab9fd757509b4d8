/*
 * Turns downloads started inside the Capacitor WebView into files in the device's Downloads
 * storage and reports each outcome to the page as a window event. Ordinary URLs come through the
 * download listener and are fetched natively with the WebView's cookies, user agent and referer.
 * Blob URLs under the supported prefixes can only be read from page context, so injected scripts
 * read them and send base64 data back through a JavaScript interface. WebView work runs on the UI
 * thread, while network, decoding and storage run on the bridge's background thread. A blob URL is
 * held in a shared set from start to finish, so duplicate triggers are dropped.
 */
package de.jalvelia.JalveLiaSync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

public class MainActivity extends BridgeActivity {

    /**
     * The single list of allowed blob prefixes. It drives the Java checks, the origin test written
     * into both page scripts, and the origin rules for the document-start script.
     */
    private static final String[] SUPPORTED_PREFIXES = {
        "blob:https://portal-test.example/",
        "blob:https://portal.example/"
    };

    /**
     * WebViews besides the main one. Each is offered as a fallback context for blob reads and
     * destroyed in onDestroy. Every shown access happens on the UI thread.
     */
    private final List<WebView> extraWebViews = new ArrayList<>();
    /**
     * Blob URLs with a download in progress. One click can fire several triggers (page hook,
     * navigation callbacks, console fallback), so a URL is claimed here before work starts and
     * released in finishBlobRequest. It is guarded by its own lock because the UI and bridge
     * threads both use it.
     */
    private final Set<String> activeBlobUrls = new HashSet<>();
    /**
     * Blob requests waiting for the page script's answer, keyed by the random download id that the
     * script echoes back. An entry is removed when the request succeeds or when all candidates
     * fail. Access is synchronized because resolve and reject run on the bridge thread.
     */
    private final Map<String, DownloadRequest> pendingDownloads = new HashMap<>();
    /**
     * Handle returned by the document-start registration. Non-null means the hook is installed,
     * which stops a second registration.
     */
    private ScriptHandler documentStartScript;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate creates the bridge.
        registerPlugin(FastFileTransferPlugin.class);
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate; setupWebViews does nothing while bridge or bridge.getWebView() is null.
        setupWebViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the extra WebViews on the UI thread; when onDestroy already runs there,
        // runOnUiThread runs the task at once.
        runOnUiThread(this::destroyAllWebViews);
    }

    /**
     * Wires up the main WebView: the JavaScript interface that both page scripts look up by name,
     * view and chrome clients that catch blob navigations, blocked-load console errors and
     * new-window requests, the blob hook for both future documents and the current one, and a
     * listener for ordinary downloads.
     */
    private void setupWebViews() {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        // Apply download settings/callbacks to the main Capacitor WebView instance.
        bridge.getWebView().getSettings().setSupportMultipleWindows(false);
        bridge.getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // The false flag means this WebView is kept after a download. The name must match
        // window.NativeBlobDownloadBridge, which the scripts read.
        bridge.getWebView().addJavascriptInterface(new BlobBridge(bridge.getWebView(), false), "NativeBlobDownloadBridge");
        bridge.getWebView().setWebChromeClient(new BlobChromeClient(bridge, bridge.getWebView(), false));
        // Set through the bridge. The subclass defers to BridgeWebViewClient for everything that
        // is not a supported blob URL.
        bridge.setWebViewClient(new BlobWebViewClient(bridge, false));
        // The document-start script covers documents loaded from now on, and the direct injection
        // covers the page already loaded. The script's installed flag stops the hook from running
        // twice in one document.
        installDocumentStartHook(bridge.getWebView());
        injectBlobHook(bridge.getWebView());
        // Ordinary downloads go to the bridge thread because the non-blob path opens a network
        // connection and blocks until the body is read.
        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            scheduleWebDownload(url, userAgent, contentDisposition, mimeType, contentLength);
        });
    }

    /**
     * Registers the blob hook to run before any page script in frames whose origin is in
     * supportedOrigins. It does nothing when the feature is missing, which leaves onPageFinished
     * injection as the only hook, or when a script is already registered. A registration error is
     * logged and the fallback stays in place.
     */
    private void installDocumentStartHook(WebView webView) {
        if (webView == null) {
            return;
        }

        if (!WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            Log.w("NativeWebDownload", "DOCUMENT_START_SCRIPT not supported, fallback to onPageFinished injection");
            return;
        }

        if (documentStartScript != null) {
            return;
        }

        try {
            documentStartScript = WebViewCompat.addDocumentStartJavaScript(webView, blobHookScript(), supportedOrigins());
            Log.i("NativeWebDownload", "Installed document-start blob hook for supported frame origins");
        } catch (Throwable throwable) {
            Log.e("NativeWebDownload", "Failed to install document-start blob hook: " + throwable.getMessage());
        }
    }

    /**
     * Queues the download on the bridge's background thread so the listener callback returns at
     * once.
     */
    private void scheduleWebDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        bridge.execute(() -> startWebDownload(url, userAgent, contentDisposition, mimeType));
    }

    /**
     * Downloads from the listener belong to the main WebView, which is never destroyed afterwards.
     */
    private void startWebDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        handleWebDownload(url, userAgent, contentDisposition, mimeType, bridge.getWebView(), false);
    }

    /**
     * Single entry point for downloads. Non-blob URLs are fetched here with blocking HTTP, so
     * callers passing such URLs must be off the UI thread. Blob URLs are checked against the
     * prefixes, claimed in activeBlobUrls and handed to the UI thread for a page-side read.
     * Unsupported or already-active blobs end silently, with no event.
     */
    private void handleWebDownload(String url, String userAgent, String contentDisposition, String mimeType, WebView ownerWebView, boolean destroyOwnerAfterRequest) {
        // A fresh id per call ties the completed or failed event to this attempt.
        String downloadId = UUID.randomUUID().toString();
        // Guessed before any request so that a failure event can still carry a name; for example,
        // a URL ending in /files/report.pdf gives report.pdf.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        fileName = sanitizeFileName(fileName);
        Log.d("NativeWebDownload", "handleWebDownload id=" + downloadId + " url=" + url + " mimeType=" + mimeType);

        boolean isBlob = url != null && url.startsWith("blob:");
        if (!isBlob) {
            HttpURLConnection connection = null;
            InputStream stream = null;
            ByteArrayOutputStream outputStream = null;

            try {
                URL requestUrl = new URL(url);
                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setInstanceFollowRedirects(true);

                if (userAgent != null && !userAgent.isEmpty()) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }

                // Cookies come from the WebView's cookie store, so the request carries the same
                // session as the page.
                String cookieHeader = CookieManager.getInstance().getCookie(url);
                if (cookieHeader != null && !cookieHeader.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookieHeader);
                }

                if (ownerWebView != null) {
                    // WebView methods must be called on the UI thread; this runs on the bridge's
                    // background thread.
                    FutureTask<String> refererTask = new FutureTask<>(ownerWebView::getUrl);
                    runOnUiThread(refererTask);
                    String referer = refererTask.get();
                    if (referer != null && !referer.isEmpty()) {
                        connection.setRequestProperty("Referer", referer);
                    }
                }

                connection.connect();
                int status = connection.getResponseCode();
                // getErrorStream can return null for an error status, so the null check comes
                // before the status test.
                stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (stream == null) {
                    throw new IOException("No response stream available");
                }
                // An error status fails the download; its body is the server's error page, not the file.
                if (status >= 400) {
                    throw new IOException("HTTP " + status);
                }

                // The whole body is buffered in memory because both the storage write and the
                // base64 event need the full byte array.
                outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = stream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                byte[] bytes = outputStream.toByteArray();
                // The server's Content-Type takes priority; the listener's mime type and then
                // application/octet-stream are the fallbacks.
                String resolvedMimeType = connection.getContentType();
                if (resolvedMimeType == null || resolvedMimeType.isEmpty()) {
                    resolvedMimeType = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;
                }

                // After redirects, getURL is the final address, so the name is guessed again from
                // it. For example, /download?id=7 redirecting to /files/a.pdf yields a.pdf rather
                // than a name derived from the first URL.
                String resolvedUrl = connection.getURL() != null ? connection.getURL().toString() : url;
                String resolvedFileName = fileName;
                if (resolvedUrl != null && !resolvedUrl.isEmpty()) {
                    resolvedFileName = URLUtil.guessFileName(resolvedUrl, contentDisposition, resolvedMimeType);
                    resolvedFileName = sanitizeFileName(resolvedFileName);
                }

                emitCompletedDownload(downloadId, url, resolvedFileName, resolvedMimeType, bytes);
            } catch (Exception ex) {
                emitDownloadFailed(downloadId, url, fileName, ex.getMessage());
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {
                }

                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }

                if (destroyOwnerAfterRequest && ownerWebView != null) {
                    scheduleWebViewDestroy(ownerWebView);
                }
            }

            // The non-blob path ends here; it never added anything to activeBlobUrls.
            return;
        }

        // Blob URLs from other origins are dropped without any event.
        if (!isSupportedBlobUrl(url)) {
            Log.d("NativeWebDownload", "Ignore unsupported blob url=" + url);
            return;
        }

        // A second trigger for a blob already in progress is dropped silently; the first request
        // reports the outcome.
        if (!tryBeginBlobRequest(url)) {
            return;
        }

        // The blob's bytes exist only inside a page, so the read continues on the UI thread by
        // injecting a script.
        queueWebBlobRequest(downloadId, url, fileName, mimeType, ownerWebView, destroyOwnerAfterRequest);
    }

    /**
     * Posts to the UI thread because building the candidate list and evaluating script both touch
     * WebViews.
     */
    private void queueWebBlobRequest(String downloadId, String url, String fileName, String mimeType, WebView ownerWebView, boolean destroyOwnerAfterRequest) {
        runOnUiThread(() -> startBlobDownloadRequest(ownerWebView, downloadId, url, fileName, destroyOwnerAfterRequest, mimeType));
    }

    /**
     * Runs on the UI thread. With no WebView to read from, it fails at once and releases the URL.
     * Otherwise it records the request before the first attempt, so the page's answer can find it
     * by id.
     */
    private void startBlobDownloadRequest(WebView ownerWebView, String downloadId, String url, String fileName, boolean destroyOwnerAfterRequest, String mimeType) {
        List<WebView> candidates = collectCandidateWebViews(ownerWebView);
        if (candidates.isEmpty()) {
            emitDownloadFailed(downloadId, url, fileName, "No WebView context available for blob download");
            finishBlobRequest(url, ownerWebView, destroyOwnerAfterRequest);
            return;
        }

        DownloadRequest request = new DownloadRequest(downloadId, url, fileName, mimeType, ownerWebView, destroyOwnerAfterRequest, candidates);
        synchronized (pendingDownloads) {
            pendingDownloads.put(downloadId, request);
        }
        Log.d("NativeWebDownload", "Start blob request " + downloadId + " url=" + url + " candidates=" + candidates.size());
        dispatchBlobAttempt(request, 0, null);
    }

    /**
     * Order matters: the owner WebView comes first, then the main WebView, then each extra one,
     * and the owner is never listed twice. For example, if the owner is the main WebView and there
     * is one extra E, the result is [main, E].
     */
    private List<WebView> collectCandidateWebViews(WebView ownerWebView) {
        List<WebView> candidates = new ArrayList<>();
        if (ownerWebView != null) {
            candidates.add(ownerWebView);
        }

        if (bridge != null && bridge.getWebView() != null && bridge.getWebView() != ownerWebView) {
            candidates.add(bridge.getWebView());
        }

        List<WebView> extras = new ArrayList<>(extraWebViews);
        for (WebView extra : extras) {
            if (extra != null && extra != ownerWebView) {
                candidates.add(extra);
            }
        }

        return candidates;
    }

    // Tries the blob request in the next candidate WebView; reports failure once all candidates are exhausted.
    private void dispatchBlobAttempt(DownloadRequest request, int candidateIndex, String lastError) {
        // Past the last candidate, the request leaves the pending map and fails with the last
        // script error if there was one. Its blob URL is then released.
        if (candidateIndex >= request.candidates.size()) {
            synchronized (pendingDownloads) {
                pendingDownloads.remove(request.id);
            }
            emitDownloadFailed(request.id, request.url, request.fileName, lastError != null ? lastError : "Blob download failed in all WebView contexts");
            Log.e("NativeWebDownload", "Blob request failed: id=" + request.id + " url=" + request.url + " error=" + lastError);
            finishBlobRequest(request.url, request.ownerWebView, request.destroyOwnerAfterRequest);
            return;
        }

        WebView webView = request.candidates.get(candidateIndex);
        // A null entry is skipped by moving straight to the next index, keeping the same last
        // error.
        if (webView == null) {
            dispatchBlobAttempt(request, candidateIndex + 1, lastError);
            return;
        }

        // Stored so that rejectPendingBlobRequest knows which index to advance from.
        request.candidateIndex = candidateIndex;
        // The script carries the request id, so the page's resolve or reject call finds this
        // request again.
        String script = blobRequestScript(request.id, request.url, request.mimeType, request.fileName);
        Log.d("NativeWebDownload", "Blob request attempt id=" + request.id + " candidateIndex=" + candidateIndex);
        // The script's return value ('started', 'bridge_missing', 'unsupported', 'exception') is
        // only logged. The next candidate is tried only when the page calls rejectBlobRequest.
        // A rejection arrives on the bridge's background thread, and evaluateJavascript must be
        // called on the UI thread.
        runOnUiThread(() -> webView.evaluateJavascript(script, value -> {
            Log.d("NativeWebDownload", "Blob request script injected id=" + request.id + " candidateIndex=" + candidateIndex + " evalResult=" + value);
        }));
    }

    /**
     * Runs on the bridge thread in two cases: when the page script reports a failure, or when
     * resolvePendingBlobRequest cannot use the data it received. An unknown id means the request
     * has already finished, so the late callback is ignored. Otherwise the next candidate is
     * tried.
     */
    private void rejectPendingBlobRequest(String downloadId, String error) {
        DownloadRequest request;
        synchronized (pendingDownloads) {
            request = pendingDownloads.get(downloadId);
        }

        if (request == null) {
            Log.w("NativeWebDownload", "rejectPendingBlobDownloadRequest: no request for id=" + downloadId);
            return;
        }

        Log.w("NativeWebDownload", "Blob request rejected id=" + request.id + " candidateIndex=" + request.candidateIndex + " error=" + error);
        // For example, with two candidates, a rejection at index 0 tries index 1. A rejection at
        // index 1 reaches the exhausted branch and emits the failure.
        dispatchBlobAttempt(request, request.candidateIndex + 1, error);
    }

    /**
     * Turns the page's JSON answer into a completed download. Missing or empty base64, malformed
     * JSON or base64, and a JSON error while building the event all throw. Each is handled as a
     * rejection of the current candidate, so the next WebView is tried. A storage failure does not
     * count, because emitCompletedDownload only logs it.
     */
    private void resolvePendingBlobRequest(String downloadId, String payloadJson) {
        DownloadRequest request;
        synchronized (pendingDownloads) {
            request = pendingDownloads.get(downloadId);
        }

        if (request == null) {
            Log.w("NativeWebDownload", "resolvePendingBlobDownloadRequest: no request for id=" + downloadId);
            return;
        }

        try {
            JSONObject payload = parseJsonObject(payloadJson);
            String base64 = payload.optString("bytesBase64", "");
            if (base64.isEmpty()) {
                throw new IOException("Blob data is empty");
            }

            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Missing fields fall back to the values the request was created with.
            String mimeType = payload.optString("mimeType", request.mimeType);
            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = "application/octet-stream";
            }

            String fileName = payload.optString("fileName", request.fileName);
            fileName = sanitizeFileName(fileName);
            if (fileName.isEmpty()) {
                fileName = request.fileName;
            }

            emitCompletedDownload(request.id, request.url, fileName, mimeType, bytes);
            Log.i("NativeWebDownload", "Blob request completed id=" + request.id + " fileName=" + fileName + " mimeType=" + mimeType);

            // Removal and release happen only after the event is posted, so a duplicate trigger
            // during the save is still dropped.
            synchronized (pendingDownloads) {
                pendingDownloads.remove(request.id);
            }
            finishBlobRequest(request.url, request.ownerWebView, request.destroyOwnerAfterRequest);
        } catch (Exception ex) {
            Log.e("NativeWebDownload", "Blob resolve failed id=" + request.id + " candidateIndex=" + request.candidateIndex + " error=" + ex.getMessage());
            rejectPendingBlobRequest(request.id, ex.getMessage());
        }
    }

    /**
     * Posts destruction to the UI thread, since WebView methods must run there.
     */
    private void scheduleWebViewDestroy(WebView webView) {
        runOnUiThread(() -> destroyWebView(webView));
    }

    /**
     * Removed from extraWebViews first, so later candidate lists no longer include it.
     */
    private void destroyWebView(WebView webView) {
        extraWebViews.remove(webView);
        webView.stopLoading();
        webView.destroy();
    }

    /**
     * Called from onDestroy on the UI thread; the list is cleared once every entry is destroyed.
     */
    private void destroyAllWebViews() {
        for (WebView webView : extraWebViews) {
            webView.stopLoading();
            webView.destroy();
        }
        extraWebViews.clear();
    }

    private Set<String> supportedOrigins() {
        Set<String> origins = new HashSet<>();
        for (String prefix : SUPPORTED_PREFIXES) {
            String origin = prefix.startsWith("blob:") ? prefix.substring("blob:".length()) : prefix;
            if (origin.endsWith("/")) {
                origin = origin.substring(0, origin.length() - 1);
            }
            origins.add(origin);
        }
        return origins;
    }

    /**
     * Plain prefix match, and null gives false. Because each prefix ends in '/', a URL whose host
     * merely begins with the same name does not match.
     */
    private boolean isSupportedBlobUrl(String url) {
        if (url == null) {
            return false;
        }

        for (String prefix : SUPPORTED_PREFIXES) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces characters not allowed in file names with '_' and trims the result. Blank input or
     * a blank result becomes 'download', so the return value is never empty. For example,
     * 'a/b:c?.pdf' becomes 'a_b_c_.pdf'.
     */
    private String sanitizeFileName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return "download";
        }

        String sanitized = fileName
            .replaceAll("[\\\\/:*?\"<>|]", "_")
            .trim();

        if (sanitized.isEmpty()) {
            return "download";
        }

        return sanitized;
    }

    /**
     * Returns where the file ended up: a content URI string on Android Q and later, otherwise an
     * absolute path.
     */
    private String saveDownloadedFile(String fileName, String mimeType, byte[] bytes) throws IOException {
        String safeFileName = sanitizeFileName(fileName);

        // From Android Q, downloads go through MediaStore. Older versions try the public Downloads
        // folder first, then the app-specific folder if that fails: without the storage
        // permission the folder or file cannot be created, which shows as an IOException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToMediaStore(safeFileName, mimeType, bytes);
        }

        try {
            return saveToPublicDownloads(safeFileName, mimeType, bytes);
        } catch (SecurityException | IOException publicDownloadsException) {
            Log.w("NativeWebDownload", "No permission for public downloads directory, falling back to app-specific external downloads", publicDownloadsException);
            return saveToAppExternalDownloads(safeFileName, mimeType, bytes);
        }
    }

    /**
     * Creates a hidden entry under Download/JalveLiaSync/, writes the bytes, then makes the entry
     * visible. The name is made unique first because an entry with the same name and path may
     * already exist.
     */
    private String saveToMediaStore(String fileName, String mimeType, byte[] bytes) throws IOException {
        String relativePath = Environment.DIRECTORY_DOWNLOADS + "/JalveLiaSync/";
        String uniqueFileName = uniqueDisplayName(fileName, relativePath);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, uniqueFileName);
        values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
        values.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);
        // IS_PENDING=1 keeps the entry hidden from other apps while it is written.
        values.put(MediaStore.Downloads.IS_PENDING, 1);

        ContentResolver resolver = getContentResolver();
        Uri insertedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (insertedUri == null) {
            throw new IOException("Could not create downloads entry");
        }

        try (OutputStream outputStream = resolver.openOutputStream(insertedUri, "w")) {
            if (outputStream == null) {
                throw new IOException("Could not open downloads output stream");
            }

            outputStream.write(bytes);
            outputStream.flush();
        } catch (Exception error) {
            resolver.delete(insertedUri, null, null);
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            throw new IOException("Could not persist downloaded file", error);
        }

        ContentValues readyValues = new ContentValues();
        // Clearing the pending flag publishes the finished file.
        readyValues.put(MediaStore.Downloads.IS_PENDING, 0);
        resolver.update(insertedUri, readyValues, null, null);

        return insertedUri.toString();
    }

    /**
     * Writes directly into the public Downloads folder. It throws when the folder or file cannot
     * be created, and the caller then switches to the app-specific folder.
     */
    private String saveToPublicDownloads(String fileName, String mimeType, byte[] bytes) throws IOException {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File targetDir = new File(downloadsDir, "JalveLiaSync");
        ensureDirectory(targetDir);

        File targetFile = uniqueFile(targetDir, fileName);
        writeFile(targetFile, bytes);

        // Tells the media scanner about the new file so it is indexed and shows up in apps that
        // browse downloads.
        MediaScannerConnection.scanFile(this, new String[] { targetFile.getAbsolutePath() }, new String[] { mimeType }, null);
        return targetFile.getAbsolutePath();
    }

    private String saveToAppExternalDownloads(String fileName, String mimeType, byte[] bytes) throws IOException {
        // getExternalFilesDir returns null when shared storage is not available.
        File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir == null) {
            throw new IOException("No external downloads directory available");
        }

        File targetDir = new File(downloadsDir, "JalveLiaSync");
        ensureDirectory(targetDir);

        File targetFile = uniqueFile(targetDir, fileName);
        writeFile(targetFile, bytes);

        MediaScannerConnection.scanFile(this, new String[] { targetFile.getAbsolutePath() }, new String[] { mimeType }, null);
        return targetFile.getAbsolutePath();
    }

    /**
     * Appends -1, -2 and so on to the original name until MediaStore has no entry with that name
     * in the folder. For example, if report.pdf and report-1.pdf are taken, the result is
     * report-2.pdf.
     */
    private String uniqueDisplayName(String fileName, String relativePath) {
        String candidate = fileName;
        int index = 1;
        while (downloadExists(candidate, relativePath)) {
            candidate = withIndexSuffix(fileName, index);
            index += 1;
        }
        return candidate;
    }

    /**
     * Looks for any row with exactly this display name and relative path; a null cursor counts as
     * not found.
     */
    private boolean downloadExists(String fileName, String relativePath) {
        String[] projection = { MediaStore.Downloads._ID };
        String selection = MediaStore.Downloads.DISPLAY_NAME + " = ? AND " + MediaStore.Downloads.RELATIVE_PATH + " = ?";
        String[] args = { fileName, relativePath };

        try (Cursor cursor = getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, args, null)) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /**
     * File-system counterpart of uniqueDisplayName. baseName + extension rebuilds the original
     * name, so the candidates are withIndexSuffix(fileName, 1), then 2, and so on. For example, if
     * notes.txt is taken, the result is notes-1.txt. The loop ends only when a free name is found.
     */
    private File uniqueFile(File directory, String fileName) {
        File candidate = new File(directory, fileName);
        if (!candidate.exists()) {
            return candidate;
        }

        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
        int index = 1;

        while (true) {
            File next = new File(directory, withIndexSuffix(baseName + extension, index));
            if (!next.exists()) {
                return next;
            }
            index += 1;
        }
    }

    /**
     * Inserts '-index' before the last dot. If there is no dot, or the only dot is at position 0,
     * the suffix is appended at the end. With index 1, 'a.tar.gz' gives 'a.tar-1.gz', '.env' gives
     * '.env-1' and 'README' gives 'README-1'.
     */
    private String withIndexSuffix(String fileName, int index) {
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex <= 0) {
            return fileName + "-" + index;
        }

        return fileName.substring(0, dotIndex) + "-" + index + fileName.substring(dotIndex);
    }

    /**
     * Returns if the directory exists. If mkdirs fails, an IOException is thrown so that
     * saveDownloadedFile can fall back.
     */
    private void ensureDirectory(File directory) throws IOException {
        if (directory.exists()) {
            return;
        }

        if (!directory.mkdirs()) {
            throw new IOException("Could not create directory " + directory.getAbsolutePath());
        }
    }

    /**
     * The file is opened without append, so an existing file would be overwritten; uniqueFile
     * picks an unused name beforehand.
     */
    private void writeFile(File file, byte[] bytes) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(file, false)) {
            outputStream.write(bytes);
            outputStream.flush();
        }
    }

    /**
     * The check and the insert happen under one lock, so two threads racing on the same URL cannot
     * both start it. Only the caller that claimed the URL gets true.
     */
    private boolean tryBeginBlobRequest(String url) {
        synchronized (activeBlobUrls) {
            if (activeBlobUrls.contains(url)) {
                Log.d("NativeWebDownload", "Blob request already active, skip url=" + url);
                return false;
            }
            activeBlobUrls.add(url);
            return true;
        }
    }

    /**
     * Read-only check, used by the console fallback to avoid starting a second request.
     */
    private boolean hasActiveBlobRequest(String url) {
        synchronized (activeBlobUrls) {
            return activeBlobUrls.contains(url);
        }
    }

    private void releaseBlobUrl(String url) {
        synchronized (activeBlobUrls) {
            activeBlobUrls.remove(url);
        }
    }

    /**
     * Final step of a blob request. It releases the URL so a later click can download it again,
     * and destroys the owner when asked to. A null URL only skips the release.
     */
    private void finishBlobRequest(String url, WebView ownerWebView, boolean destroyOwnerAfterRequest) {
        if (url != null && url.startsWith("blob:")) {
            releaseBlobUrl(url);
        }

        if (destroyOwnerAfterRequest && ownerWebView != null) {
            scheduleWebViewDestroy(ownerWebView);
        }
    }

    /**
     * Saves the bytes, then posts nativeWebDownloadCompleted with the data as base64 and, if the
     * save worked, destinationPath. A storage error is only logged, and the event is still sent
     * without destinationPath. A JSONException from building the payload is left to the caller.
     */
    private void emitCompletedDownload(String id, String sourceUrl, String fileName, String mimeType, byte[] bytes) throws JSONException {
        Log.i("NativeWebDownload", "emitCompletedDownload id=" + id + " file=" + fileName + " size=" + bytes.length);
        // Storage and the event use the same mime type; for example, an empty type becomes
        // application/octet-stream.
        String safeMimeType = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;
        String destinationPath = null;

        try {
            destinationPath = saveDownloadedFile(fileName, safeMimeType, bytes);
        } catch (Exception exception) {
            Log.e("NativeWebDownload", "Failed to persist downloaded file in user-visible storage: " + exception.getMessage(), exception);
        }

        JSONObject payload = new JSONObject()
            .put("id", id)
            .put("fileName", fileName)
            .put("mimeType", safeMimeType)
            .put("sizeBytes", bytes.length)
            .put("bytesBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("createdAt", currentIsoTimestamp());
        if (sourceUrl != null && !sourceUrl.isEmpty()) {
            payload.put("sourceUrl", sourceUrl);
        }
        if (destinationPath != null && !destinationPath.isEmpty()) {
            payload.put("destinationPath", destinationPath);
        }
        postBridgeEvent("nativeWebDownloadCompleted", payload);
    }

    /**
     * Posts nativeWebDownloadFailed with canResume set to false. A null error becomes 'Download
     * failed'. JSON errors are swallowed, so reporting a failure never throws.
     */
    private void emitDownloadFailed(String id, String sourceUrl, String fileName, String error) {
        try {
            JSONObject payload = new JSONObject()
                .put("id", id)
                .put("error", error == null ? "Download failed" : error)
                .put("canResume", false)
                .put("createdAt", currentIsoTimestamp());
            if (sourceUrl != null && !sourceUrl.isEmpty()) {
                payload.put("sourceUrl", sourceUrl);
            }
            if (fileName != null && !fileName.isEmpty()) {
                payload.put("fileName", fileName);
            }
            postBridgeEvent("nativeWebDownloadFailed", payload);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Events are delivered from the UI thread because triggerWindowJSEvent runs script in the
     * WebView.
     */
    private void postBridgeEvent(String eventName, JSONObject payload) {
        runOnUiThread(() -> dispatchBridgeEvent(eventName, payload));
    }

    private void dispatchBridgeEvent(String eventName, JSONObject payload) {
        // Without a bridge, the event is dropped.
        if (bridge == null) {
            return;
        }
        bridge.triggerWindowJSEvent(eventName, payload.toString());
    }

    /**
     * A new formatter per call means no SimpleDateFormat instance is shared between threads.
     * Output is UTC with milliseconds and a literal Z suffix.
     */
    private String currentIsoTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    /**
     * Handles data pushed by the click, anchor and window.open hooks, which read the blob
     * themselves; unlike the request path, nothing is retried in other WebViews. Runs on the
     * bridge thread. The URL is claimed before decoding, and the finally block releases whatever
     * URL sourceUrl holds when the method exits.
     */
    private void handleBlobDownloadFromJavascript(String payloadJson, WebView ownerWebView, boolean destroyOwnerAfterRequest) {
        String downloadId = UUID.randomUUID().toString();
        String fileName = "download";
        String sourceUrl = null;

        Log.d("NativeWebDownload", "handleBlobDownloadFromJavascript payload=" + payloadJson);

        try {
            JSONObject payload = parseJsonObject(payloadJson);
            // optString with a null fallback returns null when the key is absent, so a missing
            // sourceUrl is ignored just like an unsupported one.
            sourceUrl = payload.optString("sourceUrl", null);
            if (sourceUrl == null || !isSupportedBlobUrl(sourceUrl)) {
                Log.d("NativeWebDownload", "Ignore unsupported blob payload sourceUrl=" + sourceUrl);
                return;
            }

            if (!tryBeginBlobRequest(sourceUrl)) {
                // The URL belongs to the request in flight; finally must not release it.
                sourceUrl = null;
                return;
            }

            // No event has been sent yet; from here on, any error produces a failed event.
            fileName = payload.optString("fileName", "download");
            fileName = sanitizeFileName(fileName);

            String mimeType = payload.optString("mimeType", "application/octet-stream");
            String base64 = payload.optString("bytesBase64", "");
            if (base64.isEmpty()) {
                throw new IOException("Blob data is empty");
            }

            // Malformed base64 throws IllegalArgumentException, which the catch below reports as a
            // failure.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            emitCompletedDownload(downloadId, sourceUrl, fileName, mimeType, bytes);
        } catch (Exception exception) {
            Log.e("NativeWebDownload", "handleBlobDownloadFromJavascript failed id=" + downloadId + " error=" + exception.getMessage());
            emitDownloadFailed(downloadId, sourceUrl, fileName, exception.getMessage());
        } finally {
            finishBlobRequest(sourceUrl, ownerWebView, destroyOwnerAfterRequest);
        }
    }

    /**
     * Reports a failure sent through the hook's postBlobDownloadError. A missing sourceUrl is
     * still reported, but a URL outside the prefixes is ignored without an event. Unparsable JSON
     * leaves the defaults in place, so an error event is sent then too. The hook's error payload
     * has no fileName, so the default 'download' is what the event normally carries.
     */
    private void handleBlobDownloadErrorFromJavascript(String payloadJson, WebView ownerWebView, boolean destroyOwnerAfterRequest) {
        String downloadId = UUID.randomUUID().toString();
        String fileName = "download";
        String sourceUrl = null;
        String error = "Blob download hook failed";

        Log.w("NativeWebDownload", "handleBlobDownloadErrorFromJavascript payload=" + payloadJson);

        try {
            JSONObject payload = parseJsonObject(payloadJson);
            sourceUrl = payload.optString("sourceUrl", null);
            if (sourceUrl != null && !isSupportedBlobUrl(sourceUrl)) {
                Log.d("NativeWebDownload", "Ignore unsupported blob error payload sourceUrl=" + sourceUrl);
                return;
            }

            fileName = sanitizeFileName(payload.optString("fileName", "download"));
            error = payload.optString("error", "Blob download hook failed");
        } catch (Exception ignored) {
        }

        emitDownloadFailed(downloadId, sourceUrl, fileName, error);
        finishBlobRequest(sourceUrl, ownerWebView, destroyOwnerAfterRequest);
    }

    /**
     * Null or empty input gives an empty object, so every optString fallback applies. Malformed
     * JSON still throws.
     */
    private JSONObject parseJsonObject(String payloadJson) throws JSONException {
        if (payloadJson == null || payloadJson.isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(payloadJson);
    }

    /**
     * Injects the same hook into the document loaded now; it is called at setup and after every
     * finished page. The script's installed flag turns repeated injections into no-ops.
     */
    private void injectBlobHook(WebView webView) {
        if (webView == null) {
            return;
        }

        String script = blobHookScript();
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    // Page script that intercepts supported blob links and forwards their contents to the native bridge.
    private String blobHookScript() {
        // 'value' is the arrow-function parameter that the generated origin test reads.
        String originCheck = buildOriginCheck("value");
        // The script exits if the installed flag is set or the interface lacks postBlobDownload.
        // It reads a blob with an XHR (status 0 also counts as success), converts it with
        // FileReader's data URL and keeps the text after the comma as base64. Three paths lead to
        // postBlob: a capturing document click listener that cancels supported blob links, a
        // replaced HTMLAnchorElement.prototype.click for script-driven clicks, and a replaced
        // window.open that returns null. Other URLs keep their original behavior.
        return "(function(){"
            + "if(window.__nativeBlobHookInstalled){return;}"
            + "window.__nativeBlobHookInstalled=true;"
            + "const bridge=window.NativeBlobDownloadBridge;"
            + "if(!bridge||typeof bridge.postBlobDownload!=='function'){return;}"
            + "const isSupportedBlobUrl=(value)=>" + originCheck + ";"
            + "const toBase64=(blob)=>new Promise((resolve,reject)=>{"
            + "const reader=new FileReader();"
            + "reader.onloadend=()=>{const result=String(reader.result||'');const commaIndex=result.indexOf(',');resolve(commaIndex>=0?result.substring(commaIndex+1):'');};"
            + "reader.onerror=()=>reject(reader.error?reader.error.message:'read_error');"
            + "reader.readAsDataURL(blob);"
            + "});"
            + "const postBlob=async(url,fileName)=>{"
            + "if(!isSupportedBlobUrl(url)){return;}"
            + "try{"
            + "const blob=await new Promise((resolve,reject)=>{const xhr=new XMLHttpRequest();xhr.open('GET',url,true);xhr.responseType='blob';xhr.onload=()=>{if(xhr.status===200||xhr.status===0){resolve(xhr.response);}else{reject('xhr_status_'+xhr.status);}};xhr.onerror=()=>reject('xhr_error');xhr.send();});"
            + "const bytesBase64=await toBase64(blob);"
            + "bridge.postBlobDownload(JSON.stringify({sourceUrl:url,fileName:fileName||'download',mimeType:blob.type||'',bytesBase64:bytesBase64,sizeBytes:blob.size}));"
            + "}catch(error){"
            + "if(typeof bridge.postBlobDownloadError==='function'){bridge.postBlobDownloadError(JSON.stringify({sourceUrl:url,error:String(error)}));}"
            + "}"
            + "};"
            + "const resolveBlobLink=(target)=>{"
            + "if(!target){return null;}"
            + "if(target.closest){return target.closest('a[href^=\"blob:\"]');}"
            + "let node=target;"
            + "while(node&&node.tagName!=='A'){node=node.parentElement;}"
            + "if(!node||!node.getAttribute){return null;}"
            + "const href=node.getAttribute('href');"
            + "return typeof href==='string'&&href.startsWith('blob:')?node:null;"
            + "};"
            + "document.addEventListener('click',function(event){"
            + "const link=resolveBlobLink(event.target);"
            + "if(!link){return;}"
            + "const href=link.href||link.getAttribute('href');"
            + "if(!href||!isSupportedBlobUrl(href)){return;}"
            + "event.preventDefault();"
            + "event.stopPropagation();"
            + "postBlob(href,link.getAttribute('download')||'download');"
            + "},true);"
            + "if(window.HTMLAnchorElement&&window.HTMLAnchorElement.prototype&&window.HTMLAnchorElement.prototype.click){"
            + "const originalAnchorClick=window.HTMLAnchorElement.prototype.click;"
            + "window.HTMLAnchorElement.prototype.click=function(){"
            + "const href=this.href||this.getAttribute('href');"
            + "if(href&&isSupportedBlobUrl(href)){postBlob(href,this.getAttribute('download')||'download');return;}"
            + "return originalAnchorClick.apply(this,arguments);"
            + "};"
            + "}"
            + "const originalOpen=window.open;"
            + "if(typeof originalOpen==='function'){"
            + "window.open=function(url){"
            + "if(typeof url==='string'&&isSupportedBlobUrl(url)){postBlob(url,'download');return null;}"
            + "return originalOpen.apply(window,arguments);"
            + "};"
            + "}"
            + "})();";
    }

    // Script that reads one blob URL in a WebView context and reports the result back by request id.
    private String blobRequestScript(String requestId, String url, String mimeType, String fileName) {
        // Null values become '' and 'download' before they are embedded.
        String safeMimeType = mimeType == null ? "" : mimeType;
        String safeFileName = fileName == null ? "download" : fileName;
        String originCheck = buildOriginCheck("value");

        // Each Java value is embedded through JSONObject.quote, so quotes or backslashes in it
        // cannot end the JS string literal. A missing interface returns 'bridge_missing', and an
        // unsupported URL returns 'unsupported'; neither calls back. Otherwise, an XHR status
        // other than 200 or 0, an empty response, a read error or an exception calls
        // rejectBlobRequest. Success calls resolveBlobRequest with the fallback name, the blob's
        // type or fallback mime, the base64 and the size.
        return "(function(){"
            + "const requestId=" + JSONObject.quote(requestId) + ";"
            + "const downloadUrl=" + JSONObject.quote(url) + ";"
            + "const mimeFallback=" + JSONObject.quote(safeMimeType) + ";"
            + "const fileFallback=" + JSONObject.quote(safeFileName) + ";"
            + "const bridge=window.NativeBlobDownloadBridge;"
            + "if(!bridge||typeof bridge.resolveBlobRequest!=='function'||typeof bridge.rejectBlobRequest!=='function'){return 'bridge_missing';}"
            + "const isSupportedBlobUrl=(value)=>" + originCheck + ";"
            + "try{"
            + "if(!isSupportedBlobUrl(downloadUrl)){return 'unsupported';}"
            + "const readBlobAsBase64=(blob)=>new Promise((resolve,reject)=>{"
            + "const reader=new FileReader();"
            + "reader.onloadend=()=>{const result=String(reader.result||'');const commaIndex=result.indexOf(',');resolve(commaIndex>=0?result.substring(commaIndex+1):'');};"
            + "reader.onerror=()=>reject(reader.error?reader.error.message:'read_error');"
            + "reader.readAsDataURL(blob);"
            + "});"
            + "const xhr=new XMLHttpRequest();"
            + "xhr.open('GET',downloadUrl,true);"
            + "xhr.responseType='blob';"
            + "xhr.onload=()=>{"
            + "try{"
            + "if(xhr.status!==200&&xhr.status!==0){bridge.rejectBlobRequest(requestId,'xhr_status_'+xhr.status);return;}"
            + "const blob=xhr.response;"
            + "if(!blob){bridge.rejectBlobRequest(requestId,'empty_blob_response');return;}"
            + "const mimeType=blob&&blob.type?blob.type:(mimeFallback||'application/octet-stream');"
            + "readBlobAsBase64(blob).then((bytesBase64)=>{"
            + "bridge.resolveBlobRequest(requestId,JSON.stringify({fileName:fileFallback,mimeType:mimeType,bytesBase64:bytesBase64,sizeBytes:blob.size||0}));"
            + "}).catch((error)=>{bridge.rejectBlobRequest(requestId,String(error));});"
            + "}catch(error){bridge.rejectBlobRequest(requestId,String(error));}"
            + "};"
            + "xhr.onerror=()=>{bridge.rejectBlobRequest(requestId,'xhr_error');};"
            + "xhr.send();"
            + "return 'started';"
            + "}catch(error){"
            + "bridge.rejectBlobRequest(requestId,String(error));"
            + "return 'exception';"
            + "}"
            + "})();";
    }

    /**
     * Builds a JS boolean expression that ORs one startsWith test per prefix, each guarded by a
     * string type check. For prefixes P1 and P2, it yields ((typeof
     * value==='string'&&value.startsWith("P1"))||(typeof
     * value==='string'&&value.startsWith("P2"))).
     */
    private String buildOriginCheck(String valueVariable) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (int i = 0; i < SUPPORTED_PREFIXES.length; i++) {
            if (i > 0) {
                builder.append("||");
            }
            builder.append("(typeof ")
                .append(valueVariable)
                .append("==='string'&&")
                .append(valueVariable)
                .append(".startsWith(")
                .append(JSONObject.quote(SUPPORTED_PREFIXES[i]))
                .append("))");
        }
        builder.append(")");
        return builder.toString();
    }

    private String extractBlockedUrl(String message) {
        if (message == null) {
            return null;
        }

        String marker = "Not allowed to load local resource:";
        int index = message.indexOf(marker);
        if (index < 0) {
            return null;
        }

        String rest = message.substring(index + marker.length()).trim();
        if (!isSupportedBlobUrl(rest)) {
            return null;
        }

        return rest;
    }

    /**
     * Object exposed to page JavaScript. WebView calls these methods on its own background thread,
     * so each one only hands the work to the bridge thread and returns. The owner and the destroy
     * flag are passed along so the handlers know which WebView the call came from.
     */
    private class BlobBridge {

        private final WebView ownerWebView;
        private final boolean destroyOwnerAfterRequest;

        BlobBridge(WebView ownerWebView, boolean destroyOwnerAfterRequest) {
            this.ownerWebView = ownerWebView;
            this.destroyOwnerAfterRequest = destroyOwnerAfterRequest;
        }

        @JavascriptInterface
        public void postBlobDownload(String payloadJson) {
            if (bridge == null) {
                return;
            }

            bridge.execute(() -> handleBlobDownloadFromJavascript(payloadJson, ownerWebView, destroyOwnerAfterRequest));
        }

        @JavascriptInterface
        public void postBlobDownloadError(String payloadJson) {
            if (bridge == null) {
                return;
            }

            bridge.execute(() -> handleBlobDownloadErrorFromJavascript(payloadJson, ownerWebView, destroyOwnerAfterRequest));
        }

        /**
         * Lets page scripts write to the same log tag.
         */
        @JavascriptInterface
        public void log(String message) {
            Log.d("NativeWebDownload", "JS bridge: " + message);
        }

        /**
         * Callback for the request path started by dispatchBlobAttempt; it finds the request by
         * id.
         */
        @JavascriptInterface
        public void resolveBlobRequest(String requestId, String payloadJson) {
            if (bridge == null) {
                return;
            }

            bridge.execute(() -> resolvePendingBlobRequest(requestId, payloadJson));
        }

        @JavascriptInterface
        public void rejectBlobRequest(String requestId, String error) {
            if (bridge == null) {
                return;
            }

            bridge.execute(() -> rejectPendingBlobRequest(requestId, error));
        }
    }

    /**
     * Catches supported blob URLs at three points during navigation and starts a download instead
     * of loading them; everything else goes to Capacitor's client. These callbacks run on the UI
     * thread, and only blob URLs are passed to handleWebDownload here, so its network branch is
     * never taken from this class.
     */
    private class BlobWebViewClient extends BridgeWebViewClient {

        private final boolean destroyOwnerAfterRequest;

        BlobWebViewClient(Bridge bridge, boolean destroyOwnerAfterRequest) {
            super(bridge);
            this.destroyOwnerAfterRequest = destroyOwnerAfterRequest;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl() != null ? request.getUrl().toString() : null;
            // Returning true cancels the navigation; the read continues through the UI-thread
            // queue.
            if (isSupportedBlobUrl(url)) {
                String userAgent = view.getSettings() != null ? view.getSettings().getUserAgentString() : null;
                handleWebDownload(url, userAgent, null, null, view, destroyOwnerAfterRequest);
                return true;
            }

            // Subframe navigations load normally without going through Capacitor's handling.
            if (!request.isForMainFrame()) {
                return false;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Older WebViews call this String overload; it applies the same blob check.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isSupportedBlobUrl(url)) {
                String userAgent = view.getSettings() != null ? view.getSettings().getUserAgentString() : null;
                handleWebDownload(url, userAgent, null, null, view, destroyOwnerAfterRequest);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isSupportedBlobUrl(url)) {
                String userAgent = view.getSettings() != null ? view.getSettings().getUserAgentString() : null;
                handleWebDownload(url, userAgent, null, null, view, destroyOwnerAfterRequest);
                // Stops the blob page from loading once the download has been started.
                view.stopLoading();
                return;
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Re-injects the hook on every finished page; this is the only hook when
            // document-start scripts are unsupported.
            injectBlobHook(view);
            super.onPageFinished(view, url);
        }
    }

    /**
     * Adds two fallbacks for blob downloads that get past the WebView client: console errors about
     * a blocked blob load, and requests to open a new window.
     */
    private class BlobChromeClient extends BridgeWebChromeClient {

        BlobChromeClient(Bridge bridge, WebView ownerWebView, boolean destroyOwnerAfterRequest) {
            super(bridge);
            this.bridge = bridge;
            this.ownerWebView = ownerWebView;
            this.destroyOwnerAfterRequest = destroyOwnerAfterRequest;
        }

        /**
         * References passed in through the constructor and used by the callbacks below.
         */
        private final Bridge bridge;
        private final WebView ownerWebView;
        private final boolean destroyOwnerAfterRequest;

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage != null) {
                Log.d("NativeWebDownload", "WebView console [" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
            }

            // A blocked blob navigation shows up only as a console error; use it to start the download.
            String blockedUrl = extractBlockedUrl(consoleMessage != null ? consoleMessage.message() : null);
            if (blockedUrl != null) {
                // A blocked load often follows a navigation the client already caught. Returning
                // true marks the console message as handled without starting a duplicate.
                if (hasActiveBlobRequest(blockedUrl)) {
                    Log.d("NativeWebDownload", "Ignore console fallback for active blob url=" + blockedUrl);
                    return true;
                }

                // The user agent is read here on the UI thread and copied into a final local for
                // the lambda.
                String userAgent = null;
                if (ownerWebView != null && ownerWebView.getSettings() != null) {
                    userAgent = ownerWebView.getSettings().getUserAgentString();
                }
                String finalUserAgent = userAgent;
                // handleWebDownload still checks and claims the URL itself, so a race with another
                // trigger is settled there.
                bridge.execute(() -> handleWebDownload(blockedUrl, finalUserAgent, null, null, ownerWebView, destroyOwnerAfterRequest));
                return true;
            }

            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (view == null) {
                return false;
            }

            // The hit test gives the URL of the link under the last touch; without one, no window
            // is handled.
            WebView.HitTestResult hitTestResult = view.getHitTestResult();
            String url = hitTestResult != null ? hitTestResult.getExtra() : null;
            if (url == null || url.isEmpty()) {
                return false;
            }

            String userAgent = view.getSettings() != null ? view.getSettings().getUserAgentString() : null;
            // Supported blobs are downloaded in the background, and other URLs load in the same
            // WebView. Returning false tells WebView that no new window was created, so resultMsg
            // is never used.
            if (isSupportedBlobUrl(url)) {
                bridge.execute(() -> handleWebDownload(url, userAgent, null, null, view, false));
            } else {
                view.loadUrl(url);
            }
            return false;
        }
    }

    /**
     * State of one blob read across its attempts: the fixed request data, a copy of the candidate
     * list taken at creation, and the index of the WebView being tried now.
     */
    private static class DownloadRequest {

        final String id;
        final String url;
        final String fileName;
        final String mimeType;
        final WebView ownerWebView;
        final boolean destroyOwnerAfterRequest;
        final List<WebView> candidates;
        /**
         * Set by dispatchBlobAttempt before each attempt and read when a rejection arrives.
         */
        int candidateIndex;

        DownloadRequest(String id, String url, String fileName, String mimeType, WebView ownerWebView, boolean destroyOwnerAfterRequest, List<WebView> candidates) {
            this.id = id;
            this.url = url;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.ownerWebView = ownerWebView;
            this.destroyOwnerAfterRequest = destroyOwnerAfterRequest;
            this.candidates = new ArrayList<>(candidates);
            this.candidateIndex = 0;
        }
    }
}
