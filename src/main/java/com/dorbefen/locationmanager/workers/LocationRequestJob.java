package com.dorbefen.locationmanager.workers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.dorbefen.locationmanager.boot.ForegroundNotification;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches current-location fixes for the {@link SingleLocationRequest} identified
 * by the {@code requestId} input and hands each fix to {@link LocationRequestProcessor}.
 *
 * <p>On each fix the worker:
 * <ol>
 *   <li>Materialises the location's extras</li>
 *   <li>Finishes the request with its best collected fix if
 *       {@code Location.getElapsedRealtimeNanos()} matches the last fix this
 *       execution observed.</li>
 *   <li>Hands off via {@link LocationRequestProcessor} and fetches the next fix
 *       while the outcome is {@code DELIVERED}.</li>
 * </ol>
 *
 * <p>A null fix or a failed fetch is retried after {@link #RETRY_DELAY_MS} on the
 * main looper. Location callbacks run on {@code BackgroundGeolocation.getThreadPool()}.
 */
public class LocationRequestJob extends ListenableWorker {
    /**
     * Input data key for the request id. Wherever it is read, a missing key reads as 0.
     */
    public static final String KEY_REQUEST_ID = "requestId";

    /** Maximum duration of a single getCurrentLocation call. */
    public static final long DURATION_MS = 30_000L;

    /** Delay before fetching again after a null fix or a failure. */
    public static final long RETRY_DELAY_MS = 2_000L;

    /** Test hook: when non-null, {@link #fetchCurrentLocation} uses this fetcher instead of the
     * {@link LocationServices} default. */
    public static volatile LocationFetcher sFetcherForTest;

    /** Test indirection so tests can drive the fetch step without a real
     * {@link LocationServices} client. */
    public interface LocationFetcher {
        @NonNull
        Task<Location> fetch(@NonNull Context context, @NonNull CurrentLocationRequest request,
                             @NonNull CancellationToken cancellationToken);
    }

    // Completer mediates between WorkManager's lifecycle and FLP's async Task.
    public final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Set once in startWork before the first fetch. Until then completeWork marks the job finished
     * but has nothing to resolve.
     */
    public CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    public final CancellationTokenSource cancellationSource = new CancellationTokenSource();
    /**
     * Retries are posted here so that onStopped can drop every pending one with
     * removeCallbacksAndMessages(null).
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** {@code getElapsedRealtimeNanos} of the most recent fix this execution
     * observed. */
    public volatile long lastElapsedNanos = Long.MIN_VALUE;

    public LocationRequestJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    // region Static enqueue

    /**
     * Enqueues the job for the given request id, replacing any pending job with
     * the same unique name.
     */
    public static void enqueue(@NonNull Context context, int requestId) {
        // REPLACE cancels any pending or running job with the same name, and a running one gets
        // onStopped. Only the newest enqueue for a request id survives; id 7 maps to
        // "location-request:7".
        WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueName(requestId), ExistingWorkPolicy.REPLACE, buildWorkRequest(context, requestId));
    }

    /** Per-request unique work name. */
    @NonNull
    public static String uniqueName(int requestId) {
        return "location-request:" + requestId;
    }

    /** Posts a re-fetch on the main looper after {@link #RETRY_DELAY_MS}, or
     * completes the work if it has been stopped. */
    public final void retryLater() {
        if (isStopped()) {
            completeWork(ListenableWorker.Result.failure());
            return;
        }
        // The delayed call re-enters requestCurrentLocation, which checks isStopped and the
        // request's finished state before fetching again.
        handler.postDelayed(this::requestCurrentLocation, RETRY_DELAY_MS);
    }

    public static OneTimeWorkRequest buildWorkRequest(@NonNull Context context, int requestId) {
        final OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(LocationRequestJob.class)
                .setInputData(new Data.Builder().putInt(KEY_REQUEST_ID, requestId).build());
        // Only request expedited execution when the authorization check allows it.
        if (LocationAuthorization.canRunExpeditedWork(context)) {
            // When the expedited quota is spent, the request runs as regular work instead of being
            // rejected.
            request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        return request.build();
    }

    // endregion

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Expedited work on Android versions before 12 runs as a foreground service and needs this
        // notification.
        final android.app.Notification notification =
                ForegroundNotification.build(getApplicationContext());
        return CallbackToFutureAdapter.getFuture(
                completer -> {
                    // 9942585 is the foreground notification id.
                    completer.set(
                            new ForegroundInfo(9942585, notification));
                    return "LocationRequestJob.getForegroundInfoAsync";
                });
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Cancelling the token stops the in-flight fetch, and clearing the handler drops queued
        // retries, so nothing restarts the loop after stop.
        cancellationSource.cancel();
        handler.removeCallbacksAndMessages(null);
        completeWork(ListenableWorker.Result.failure());
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        return CallbackToFutureAdapter.getFuture(
                completer -> {
                    // Store the completer so completeWork() can resolve it from any thread.
                    this.completer = completer;
                    // This must run after the completer is stored, because a fetch can complete
                    // the work before getFuture returns.
                    requestCurrentLocation();
                    return "[LocationRequestJob "
                            + "requestId=" + getInputData().getInt(KEY_REQUEST_ID, 0)
                            + " workId=" + getId() + "]";
                });
    }

    // region Request Handler

    /**
     * Fetches the current location and dispatches it via
     * {@link LocationRequestProcessor#deliver}. Dedupes by
     * {@code getElapsedRealtimeNanos} and fetches the next fix after a delivered one.
     *
     * <p>A missing or finished request completes the work; a SecurityException
     * is reported and ends this run.
     */
    @SuppressLint("MissingPermission")
    public final void requestCurrentLocation() {
        // The check is repeated on every entry because retries and follow-up fetches arrive after
        // the worker may already have been stopped.
        if (isStopped()) {
            completeWork(ListenableWorker.Result.failure());
            return;
        }

        final Context context = getApplicationContext();
        final int requestId = getInputData().getInt(KEY_REQUEST_ID, 0);

        final SingleLocationRequest request =
                TSLocationManager.getInstance(context).getRequest(requestId);
        // The request can finish through another path between fetches, and that ends the loop.
        if (request == null || request.isFinished()) {
            completeWork(ListenableWorker.Result.success());
            return;
        }

        // A max update age of 0 rejects cached fixes. Granularity follows whichever location
        // permission is granted. Each call waits at most DURATION_MS (30 s).
        final CurrentLocationRequest locationRequest = new CurrentLocationRequest.Builder()
                .setPriority(LocationRequestProcessor.resolvePriority(context))
                .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                .setMaxUpdateAgeMillis(0)
                .setDurationMillis(DURATION_MS)
                .build();

        // Only a SecurityException thrown while starting the fetch reaches the catch. Failures
        // reported through the Task go to the failure listener.
        try {
            fetchCurrentLocation(context, locationRequest)
                    .addOnSuccessListener(BackgroundGeolocation.getThreadPool(), location -> {
                        if (location == null) {
                            retryLater();
                            return;
                        }

                        TSLocationManager.materializeExtras(location);

                        // A repeated fix (same elapsedRealtimeNanos as the previous
                        // fix this run) finishes the request.
                        final long nanos = location.getElapsedRealtimeNanos();
                        // lastElapsedNanos starts at Long.MIN_VALUE, so the first fix of an
                        // execution never matches it. The field is per worker instance, so a
                        // replaced or rescheduled job starts comparing afresh.
                        if (nanos == lastElapsedNanos) {
                            request.finishWithBestCollected();
                            completeWork(ListenableWorker.Result.success());
                            return;
                        }
                        // This is updated before deliver, so the next fetch compares against this
                        // fix.
                        lastElapsedNanos = nanos;

                        final LocationRequestProcessor.Outcome outcome =
                                LocationRequestProcessor.deliver(
                                        context, request.getAction(), requestId, location);

                        // The call only registers new listeners and returns, so the stack does not
                        // grow across fixes. Any other outcome ends the work.
                        if (outcome == LocationRequestProcessor.Outcome.DELIVERED) {
                            // Fetch the next fix within this execution.
                            requestCurrentLocation();
                        } else {
                            completeWork(ListenableWorker.Result.success());
                        }
                    })
                    .addOnFailureListener(BackgroundGeolocation.getThreadPool(), e -> {
                        TSLog.logger.warn(TSLog.warn(
                                "LocationRequestJob: getCurrentLocation failure: " + e.getMessage()));
                        retryLater();
                    });
        } catch (SecurityException e) {
            // Location permission missing: report it and end this run.
            TSLog.logger.error(TSLog.error(
                    "SecurityException while attempting to fetch location: " + e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, request.getAction()));
            completeWork(ListenableWorker.Result.failure());
        }
    }

    /** Production path delegates to {@link LocationServices}. Tests install
     * a {@link LocationFetcher} via {@link #sFetcherForTest} to drive the
     * fetch step with a stubbed Task. */
    @NonNull
    public final Task<Location> fetchCurrentLocation(@NonNull Context context,
                                                     @NonNull CurrentLocationRequest request) {
        // The volatile field is read once so that the null check and the call see the same
        // fetcher.
        final LocationFetcher fetcher = sFetcherForTest;
        if (fetcher != null) {
            return fetcher.fetch(context, request, cancellationSource.getToken());
        }
        return LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(request, cancellationSource.getToken());
    }

    // endregion

    // region completeWork

    public final void completeWork(@NonNull ListenableWorker.Result result) {
        // compareAndSet lets only the first caller resolve the future. Stop, retry, success and
        // failure paths can race here, and later calls are no-ops.
        if (finished.compareAndSet(false, true) && completer != null) {
            try {
                completer.set(result);
            } catch (Throwable ignored) {
                // Already resolved/cancelled — safe to ignore
            }
        }
    }

    // endregion
}
