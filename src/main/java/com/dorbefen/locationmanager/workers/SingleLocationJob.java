/*
 * Runs one location lookup as WorkManager work and reports it on an event channel. enqueue packs
 * the action and optional overrides into input data, and startWork stores the completer before
 * calling requestCurrentLocation, which builds a CurrentLocationRequest from that data. A fix is
 * emitted directly; a null fix, a failed task or a SecurityException goes to
 * fallbackToLastLocation, which emits either a recent last-known fix or null. Each branch ends in
 * emitResult, which posts a SingleLocationResult and completes with success, while onStopped
 * completes with failure; the AtomicBoolean lets only the first of these resolve the future.
 */
package com.dorbefen.locationmanager.workers;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.common.util.concurrent.ListenableFuture;
import com.dorbefen.locationmanager.boot.ForegroundNotification;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fires a single {@code CurrentLocation} request and broadcasts
 * the result on the {@link TSEventBus "singleLocation"} channel.
 *
 * <p>On {@code getCurrentLocation} failure or null location the job falls
 * back to {@code FusedLocationProviderClient.getLastLocation()} bounded by
 * {@code fallbackMaxAgeMs} and emits a {@code null}-location result rather
 * than failing.
 */
public class SingleLocationJob extends ListenableWorker {

    /**
     * Input-data keys; any key missing from the supplied options makes requestCurrentLocation use
     * the matching DEFAULT_ constant.
     */
    public static final String KEY_ACTION               = "action";
    public static final String KEY_PRIORITY             = "priority";
    public static final String KEY_GRANULARITY          = "granularity";
    public static final String KEY_MAX_UPDATE_AGE_MS    = "maxUpdateAgeMs";
    public static final String KEY_DURATION_MS          = "durationMs";
    public static final String KEY_FALLBACK_MAX_AGE_MS  = "fallbackMaxAgeMs";

    /**
     * Defaults give a high-accuracy, fine-granularity fix that must be fresh (max update age 0),
     * wait up to 30 s, and accept a last-known fix up to 60 s old.
     */
    public static final int  DEFAULT_PRIORITY               = Priority.PRIORITY_HIGH_ACCURACY;
    public static final int  DEFAULT_GRANULARITY            = Granularity.GRANULARITY_FINE;
    public static final long DEFAULT_MAX_UPDATE_AGE_MS      = 0L;
    public static final long DEFAULT_DURATION_MS            = 30_000L;
    public static final long DEFAULT_FALLBACK_MAX_AGE_MS    = 60_000L;

    /**
     * Flips from false to true once, so completeWork resolves the completer at most one time
     * across the success and stop paths.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Its token is passed to getCurrentLocation, so cancelling it in onStopped aborts the
     * in-flight fetch.
     */
    public final CancellationTokenSource cancellationSource = new CancellationTokenSource();
    /**
     * Assigned inside startWork's getFuture callback, before requestCurrentLocation can trigger
     * any completion.
     */
    public CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    public SingleLocationJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    // region Static enqueue

    /**
     * Enqueues a unique one-time work request keyed by the supplied
     * {@code action}, replacing any pending request with the same name.
     */
    public static void enqueue(
            @NonNull Context context, int action, @Nullable Data options) {
        // The name includes the action and the policy is REPLACE, so enqueueing the same action
        // again replaces the earlier job rather than running two side by side.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "single-location:" + action,
                ExistingWorkPolicy.REPLACE,
                buildWorkRequest(context, action, options));
    }

    @NonNull
    public static OneTimeWorkRequest buildWorkRequest(
            @NonNull Context context, int action, @Nullable Data options) {
        // Options are copied after the action, so their entries take over the keys they share with
        // it, and every option stays readable in the input data.
        final Data.Builder data = new Data.Builder().putInt(KEY_ACTION, action);
        if (options != null) data.putAll(options);

        // Only request expedited execution when the authorization check allows it.
        final OneTimeWorkRequest.Builder request =
                new OneTimeWorkRequest.Builder(SingleLocationJob.class).setInputData(data.build());
        if (LocationAuthorization.canRunExpeditedWork(context)) {
            // When expedited quota is exhausted, this policy lets the request run as ordinary work
            // instead of failing.
            request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        return request.build();
    }

    // endregion

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // The notification is built on the calling thread; the future resolves immediately with
        // it.
        final android.app.Notification notification =
                ForegroundNotification.build(getApplicationContext());
        return CallbackToFutureAdapter.getFuture(completer -> {
            // 9942585 is the foreground notification id.
            completer.set(new ForegroundInfo(9942585, notification));
            return "SingleLocationJob.getForegroundInfoAsync";
        });
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Cancelling first stops the fetch; a listener that still fires later emits its event, but
        // completeWork then finds finished already set and leaves the failure result in place.
        cancellationSource.cancel();
        completeWork(ListenableWorker.Result.failure());
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            // Stored before the fetch starts, because the task listeners call completeWork through
            // emitResult.
            this.completer = completer;
            requestCurrentLocation();
            // The returned string only labels the future for debugging.
            return "[SingleLocationJob action=" + getInputData().getInt(KEY_ACTION, 0)
                    + " workId=" + getId() + "]";
        });
    }

    @SuppressLint("MissingPermission")
    public final void requestCurrentLocation() {
        final Data data = getInputData();
        final int action = data.getInt(KEY_ACTION, 0);
        // Read once and captured by the listeners, so every fallback path uses the same bound and
        // the same input data.
        final long fallbackMaxAgeMs = data.getLong(KEY_FALLBACK_MAX_AGE_MS, DEFAULT_FALLBACK_MAX_AGE_MS);

        // Each setting comes from input data or its default; for example, options holding only
        // durationMs = 10000 give high accuracy, fine granularity, age 0 and a 10 s wait.
        final CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                .setPriority(data.getInt(KEY_PRIORITY, DEFAULT_PRIORITY))
                .setGranularity(data.getInt(KEY_GRANULARITY, DEFAULT_GRANULARITY))
                .setMaxUpdateAgeMillis(data.getLong(KEY_MAX_UPDATE_AGE_MS, DEFAULT_MAX_UPDATE_AGE_MS))
                .setDurationMillis(data.getLong(KEY_DURATION_MS, DEFAULT_DURATION_MS))
                .build();

        final FusedLocationProviderClient flpClient =
                LocationServices.getFusedLocationProviderClient(getApplicationContext());

        try {
            // Listeners are added without an executor, so the Tasks library runs them on the main
            // thread.
            flpClient.getCurrentLocation(request, cancellationSource.getToken())
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            emitResult(action, location, data);
                        } else {
                            // A successful task with no fix is treated like a failure and tries
                            // the last-known location.
                            fallbackToLastLocation(flpClient, action, fallbackMaxAgeMs, data);
                        }
                    })
                    .addOnFailureListener(e -> {
                        TSLog.logger.warn(TSLog.warn(
                                "SingleLocationJob: getCurrentLocation failure: " + e.getMessage()));
                        fallbackToLastLocation(flpClient, action, fallbackMaxAgeMs, data);
                    });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SingleLocationJob SecurityException: " + e.getMessage()));
            // A synchronous SecurityException still ends in an emitted result instead of a failed
            // work result.
            fallbackToLastLocation(flpClient, action, fallbackMaxAgeMs, data);
        }
    }

    /**
     * Falls back to {@link FusedLocationProviderClient#getLastLocation()} when
     * {@code getCurrentLocation} doesn't return a fix (failure, exception,
     * or null). Bounded by {@code fallbackMaxAgeMs} — older fixes are
     * emitted as {@code null}; a non-positive bound disables the fallback.
     */
    @SuppressLint("MissingPermission")
    public final void fallbackToLastLocation(
            @NonNull FusedLocationProviderClient client,
            int action,
            long fallbackMaxAgeMs,
            @NonNull Data data) {
        // Zero or a negative bound skips getLastLocation entirely and emits null right away.
        if (fallbackMaxAgeMs <= 0) {
            TSLog.logger.warn(TSLog.warn(
                    "SingleLocationJob: fallback disabled; emitting null location"));
            emitResult(action, null, data);
            return;
        }
        try {
            client.getLastLocation()
                    .addOnSuccessListener(last -> {
                        if (last == null) {
                            TSLog.logger.warn(TSLog.warn(
                                    "SingleLocationJob: getLastLocation null"));
                            emitResult(action, null, data);
                            return;
                        }
                        // Age is wall-clock time minus the fix time; for example, a fix taken 90 s
                        // ago gives 90000 ms, which exceeds the 60000 ms default, so null is
                        // emitted and the log reads 90s > 60s. An age equal to the bound is still
                        // accepted.
                        final long age = System.currentTimeMillis() - last.getTime();
                        if (age > fallbackMaxAgeMs) {
                            TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation stale (age="
                                    + (age / 1000) + "s > " + (fallbackMaxAgeMs / 1000) + "s)"));
                            // A stale fix is dropped rather than reported, so subscribers never
                            // see one older than the bound.
                            emitResult(action, null, data);
                        } else {
                            emitResult(action, last, data);
                        }
                    })
                    .addOnFailureListener(e -> {
                        TSLog.logger.error(TSLog.error(
                                "SingleLocationJob: getLastLocation failure: " + e.getMessage()));
                        // Failures of the fallback itself also end in a null result, keeping the
                        // work result at success.
                        emitResult(action, null, data);
                    });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(
                    "SingleLocationJob: getLastLocation SecurityException: " + e.getMessage()));
            emitResult(action, null, data);
        }
    }

    public final void emitResult(int action, @Nullable android.location.Location location, @NonNull Data data) {
        // Extras are materialised before the event is built so subscribers receive them with the
        // location.
        TSLocationManager.materializeExtras(location);
        // The full input data travels with the result, so subscribers can read back the options
        // this run used.
        TSEventBus.get().emit("singleLocation", new SingleLocationResult(action, location, data));
        // Success is reported even when the location is null; the null location, not the work
        // result, signals that no fix was found.
        completeWork(ListenableWorker.Result.success());
    }

    public final void completeWork(@NonNull ListenableWorker.Result result) {
        // compareAndSet makes a second call, such as onStopped after emitResult, a no-op.
        if (finished.compareAndSet(false, true) && completer != null) {
            try {
                // Exceptions from set are swallowed, so a future that has already been resolved or
                // cancelled cannot throw into a task listener.
                completer.set(result);
            } catch (Throwable ignored) {
                // Already resolved/cancelled — safe to ignore
            }
        }
    }
}
