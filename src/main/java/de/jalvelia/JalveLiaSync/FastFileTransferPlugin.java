/*
 * Downloads a batch of URLs to local files in parallel for a Capacitor app, reporting throttled
 * progress and allowing the batch to be canceled. downloadFiles hands each entry to a fixed pool
 * of one to eight threads running downloadFile, which streams into a ".download" sibling file and
 * renames it into place. A separate single thread waits on a latch until every entry has finished,
 * then resolves the call on the UI thread with one result per input, in input order. The cancel
 * flag and the sets of open connections and temp files are per plugin instance and shared with
 * cancelDownloads, and the progress counters are guarded by progressLock.
 */
package de.jalvelia.JalveLiaSync;

import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

@CapacitorPlugin(name = "FastFileTransfer")
public class FastFileTransferPlugin extends Plugin {
    /**
     * A progress event fires once the batch total has grown by at least 262144 bytes since the
     * last event.
     */
    private static final long PROGRESS_BYTE_DELTA = 256 * 1024;
    /**
     * A progress event also fires once this many milliseconds have passed since the last one,
     * whichever comes first.
     */
    private static final long PROGRESS_THROTTLE_MS = 250;

    private final Object progressLock = new Object();
    /**
     * These are concurrent sets because worker threads add and remove entries while
     * cancelDownloads iterates them from another thread.
     */
    private final Set<HttpURLConnection> activeConnections = ConcurrentHashMap.newKeySet();
    private final Set<File> activeTempFiles = ConcurrentHashMap.newKeySet();
    private long lastProgressNotificationMs = 0;
    /**
     * This holds the batch-wide cumulative total, not a per-file count.
     */
    private long lastNotifiedDownloadedBytes = 0;
    /**
     * It is volatile so that workers see a cancel between reads; resetProgress clears it when each
     * batch starts.
     */
    private volatile boolean batchCanceled = false;

    @PluginMethod
    public void downloadFiles(PluginCall call) {
        JSArray downloads = call.getArray("downloads");
        if (downloads == null) {
            call.reject("Missing downloads");
            return;
        }
        if (downloads.length() == 0) {
            JSObject ret = new JSObject();
            ret.put("results", new JSArray());
            call.resolve(ret);
            return;
        }

        int requestedConcurrency = call.getInt("maxConcurrent", 4);
        // Clamps the concurrency to the range 1 to 8, so a request of 0 runs with 1 thread and a
        // request of 20 runs with 8.
        int concurrency = Math.min(Math.max(requestedConcurrency, 1), 8);
        ExecutorService downloadExecutor = Executors.newFixedThreadPool(concurrency);
        ExecutorService resolveExecutor = Executors.newSingleThreadExecutor();
        // The latch is counted down in a finally block, so a task that throws still lets the
        // resolver finish.
        CountDownLatch latch = new CountDownLatch(downloads.length());
        // Each task writes only its own slot, so results keep input order, and the await on the
        // latch makes those writes visible to the resolver.
        JSObject[] results = new JSObject[downloads.length()];
        AtomicLong totalDownloadedBytes = new AtomicLong(0);
        resetProgress();

        for (int i = 0; i < downloads.length(); i++) {
            final int index = i;
            // optJSONObject returns null for an entry that is not an object, and downloadFile
            // turns that into "Invalid download request".
            final JSONObject download = downloads.optJSONObject(i);
            downloadExecutor.execute(() -> {
                try {
                    // Tasks still queued when a cancel arrives run but return a canceled result
                    // without opening a connection.
                    results[index] = batchCanceled
                        ? canceledResult(download)
                        : downloadFile(download, totalDownloadedBytes);
                } finally {
                    latch.countDown();
                }
            });
        }

        // Waiting happens on its own thread, so downloadFiles returns at once while the call stays
        // pending.
        resolveExecutor.execute(() -> {
            try {
                latch.await();
                JSArray resultArray = new JSArray();
                for (JSObject result : results) {
                    // This placeholder covers a slot left null, for example when a task threw
                    // before assigning its result.
                    resultArray.put(result != null ? result : failedResult("", "", "Missing download result"));
                }
                JSObject ret = new JSObject();
                ret.put("results", resultArray);
                getActivity().runOnUiThread(() -> call.resolve(ret));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                getActivity().runOnUiThread(() -> call.reject("Download batch interrupted", e));
            } finally {
                // Shutting down both executors lets their threads exit once this batch is done,
                // since each call creates new executors.
                downloadExecutor.shutdown();
                resolveExecutor.shutdown();
            }
        });
    }

    @PluginMethod
    public void cancelDownloads(PluginCall call) {
        // The flag is set before connections are closed, so any worker that checks it afterwards
        // reports "Download canceled".
        batchCanceled = true;
        for (HttpURLConnection connection : activeConnections) {
            connection.disconnect();
        }
        for (File tempFile : activeTempFiles) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
        // This resolves immediately, and the pending downloadFiles call resolves later with
        // per-entry results.
        call.resolve();
    }

    private JSObject downloadFile(JSONObject download, AtomicLong totalDownloadedBytes) {
        String sourceUrl = download != null ? download.optString("url", "") : "";
        String targetPath = download != null ? download.optString("path", "") : "";
        String displayName = download != null ? download.optString("displayName", null) : null;

        if (sourceUrl.isEmpty() || targetPath.isEmpty()) {
            return failedResult(sourceUrl, targetPath, "Invalid download request");
        }
        if (batchCanceled) {
            return canceledResult(download);
        }
        // A forced event at the start of each file publishes its name even before any bytes
        // arrive.
        notifyProgress(totalDownloadedBytes.get(), displayName, true);

        HttpURLConnection connection = null;
        File tempFile = null;
        boolean tempFileStarted = false;

        try {
            URL url = new URL(sourceUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            // The connection is registered before connect so that a cancel can disconnect it
            // during the connect phase as well.
            activeConnections.add(connection);
            connection.connect();

            int statusCode = connection.getResponseCode();
            // Any response outside 2xx becomes a failure; for example, a 404 response is reported
            // as "HTTP 404".
            if (statusCode < 200 || statusCode >= 300) {
                return failedResult(sourceUrl, targetPath, "HTTP " + statusCode);
            }

            File targetFile = resolveTargetFile(targetPath);
            File parent = targetFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return failedResult(sourceUrl, targetPath, "Failed to create parent directory");
            }

            // Download into a temporary file first and move it into place once complete
            tempFile = new File(targetFile.getAbsolutePath() + ".download");
            // This marks that the finally block owns the temp file and must delete it and
            // unregister it.
            tempFileStarted = true;
            activeTempFiles.add(tempFile);
            byte[] buffer = new byte[64 * 1024];

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(tempFile, false)) {
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    if (batchCanceled) {
                        return canceledResult(download);
                    }
                    outputStream.write(buffer, 0, bytesRead);
                    // The counter is shared across all files of the batch, so progress events
                    // report total bytes rather than per-file bytes.
                    long downloadedBytes = totalDownloadedBytes.addAndGet(bytesRead);
                    notifyProgress(downloadedBytes, displayName, false);
                }
                // Syncing to disk before the rename ensures that the renamed file holds complete
                // contents.
                outputStream.getFD().sync();
            }

            if (batchCanceled) {
                return canceledResult(download);
            }
            // The old target is removed first because File.renameTo is not guaranteed to overwrite
            // an existing file.
            if (targetFile.exists() && !targetFile.delete()) {
                return failedResult(sourceUrl, targetPath, "Failed to replace existing target file");
            }
            if (batchCanceled) {
                return canceledResult(download);
            }
            // After a successful rename the temp path no longer exists, so the delete in the
            // finally block does nothing.
            if (!tempFile.renameTo(targetFile)) {
                return failedResult(sourceUrl, targetPath, "Failed to move downloaded file");
            }

            JSObject result = new JSObject();
            result.put("url", sourceUrl);
            result.put("path", targetPath);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            // Malformed URLs, timeouts and I/O errors all become failures carrying the exception
            // message, and a null message becomes "Download failed".
            return failedResult(sourceUrl, targetPath, e.getMessage());
        } finally {
            if (connection != null) {
                activeConnections.remove(connection);
                connection.disconnect();
            }
            // This deletes a partial or canceled temp file on every exit path.
            if (tempFileStarted && tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            if (tempFileStarted && tempFile != null) {
                activeTempFiles.remove(tempFile);
            }
        }
    }

    private File resolveTargetFile(String targetPath) {
        Uri uri = Uri.parse(targetPath);
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return new File(targetPath);
    }

    private JSObject failedResult(String sourceUrl, String targetPath, String error) {
        JSObject result = new JSObject();
        result.put("url", sourceUrl);
        result.put("path", targetPath);
        result.put("success", false);
        // A null error, such as an exception without a message, falls back to a generic text.
        result.put("error", error != null ? error : "Download failed");
        return result;
    }

    private JSObject canceledResult(JSONObject download) {
        String sourceUrl = download != null ? download.optString("url", "") : "";
        String targetPath = download != null ? download.optString("path", "") : "";
        return failedResult(sourceUrl, targetPath, "Download canceled");
    }

    private void resetProgress() {
        // Clearing the flag here means a cancel from a previous batch does not abort the new one.
        batchCanceled = false;
        synchronized (progressLock) {
            lastProgressNotificationMs = 0;
            lastNotifiedDownloadedBytes = 0;
        }
    }

    private void notifyProgress(long downloadedBytes, String currentFileName, boolean force) {
        synchronized (progressLock) {
            long now = System.currentTimeMillis();
            // For example, with the last event at 100000 bytes and the total now at 400000, the
            // difference of 300000 is at least 262144, so an event fires.
            boolean byteThresholdReached = downloadedBytes - lastNotifiedDownloadedBytes >= PROGRESS_BYTE_DELTA;
            boolean timeThresholdReached = now - lastProgressNotificationMs >= PROGRESS_THROTTLE_MS;
            // A forced call bypasses both thresholds but still updates the baseline for the next
            // event.
            if (!force && !byteThresholdReached && !timeThresholdReached) {
                return;
            }
            lastNotifiedDownloadedBytes = downloadedBytes;
            lastProgressNotificationMs = now;
        }

        // The event is built and sent outside the lock, so listener delivery does not block other
        // workers.
        JSObject event = new JSObject();
        event.put("downloadedBytes", downloadedBytes);
        // The file name is left out of the event when it is null or empty.
        if (currentFileName != null && !currentFileName.isEmpty()) {
            event.put("currentFileName", currentFileName);
        }
        notifyListeners("progress", event);
    }
}
