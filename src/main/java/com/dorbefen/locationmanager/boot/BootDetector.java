package com.dorbefen.locationmanager.boot;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dorbefen.locationmanager.logger.TSLog;

public final class BootDetector {
    public static final String PREFS_NAME = "tslocationmanager";
    public static final String KEY_LAST_BOOT_COUNT = "last_boot_count";
    public static final String KEY_REBOOT_AT_BOOT_COUNT = "reboot_at_boot_count";
    public static final String KEY_GEOFENCES_NEED_REBUILD = "geofences_need_rebuild";
    public static final String KEY_TRACKING_NEEDS_REARM = "tracking_needs_rearm";

    /** Cached Settings.Global.BOOT_COUNT; -1 when not yet read. */
    public static volatile int sBootCount = -1;

    /**
     * Compares the current boot count with the last observed one. When it has grown, marks geofences
     * for rebuild and tracking for re-arm and returns true. Otherwise returns whether the last reboot
     * was detected on the current boot. Returns false when BOOT_COUNT cannot be read.
     */
    public static boolean detectReboot(Context context) {
        int currentBootCount;
        int lastBootCount;
        int rebootAtBootCount;
        try {
            Context appContext = context.getApplicationContext();
            // The count is read from Settings.Global once per process; concurrent first calls may
            // both read it, which is harmless.
            currentBootCount = sBootCount;
            if (currentBootCount < 0) {
                currentBootCount = Settings.Global.getInt(
                        appContext.getContentResolver(),
                        Settings.Global.BOOT_COUNT);
                sBootCount = currentBootCount;
            }
            SharedPreferences prefs = getPrefs(appContext);
            lastBootCount = prefs.getInt(KEY_LAST_BOOT_COUNT, -1);
            // A missing stored count (-1) means first run, so only a growth from a known count
            // counts as a reboot: stored 41, current 42 flags a reboot.
            if (lastBootCount >= 0 && currentBootCount > lastBootCount) {
                TSLog.logger.info(TSLog.notice("Device reboot detected (BOOT_COUNT " +
                        lastBootCount + " -> " + currentBootCount +
                        "); geofence registrations must be rebuilt"));
                // All four values go in one edit so the new count and both flags are applied
                // together.
                prefs.edit()
                        .putInt(KEY_LAST_BOOT_COUNT, currentBootCount)
                        .putInt(KEY_REBOOT_AT_BOOT_COUNT, currentBootCount)
                        .putBoolean(KEY_GEOFENCES_NEED_REBUILD, true)
                        .putBoolean(KEY_TRACKING_NEEDS_REARM, true)
                        .apply();
                return true;
            }
            // This also records the count on first run, and overwrites a lower count without
            // flagging a reboot.
            if (lastBootCount != currentBootCount) {
                prefs.edit().putInt(KEY_LAST_BOOT_COUNT, currentBootCount).apply();
            }
            rebootAtBootCount = prefs.getInt(KEY_REBOOT_AT_BOOT_COUNT, -1);
        } catch (Throwable t) {
            // When the count cannot be read, no flags are set and no reboot is reported.
            TSLog.logger.debug(TSLog.info("BootDetector: BOOT_COUNT unavailable — " + t.getMessage()));
            return false;
        }
        // This keeps returning true for every later call on the boot where the reboot was
        // detected; with no stored marker, -1 never matches.
        return rebootAtBootCount == currentBootCount;
    }

    public static boolean consumeGeofencesNeedRebuild(Context context) {
        return consumeFlag(context, KEY_GEOFENCES_NEED_REBUILD);
    }

    public static boolean consumeTrackingNeedsRearm(Context context) {
        return consumeFlag(context, KEY_TRACKING_NEEDS_REARM);
    }

    /** Returns the stored flag and clears it if it was set. */
    public static boolean consumeFlag(Context context, String key) {
        SharedPreferences prefs = getPrefs(context.getApplicationContext());
        if (!prefs.getBoolean(key, false)) {
            return false;
        }
        prefs.edit().putBoolean(key, false).apply();
        return true;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Clears in-memory and persistent boot state. */
    public static void clearBootState(Context context) {
        // After this, the next detectReboot acts as a first run and flags nothing.
        sBootCount = -1;
        getPrefs(context.getApplicationContext()).edit()
                .remove(KEY_LAST_BOOT_COUNT)
                .remove(KEY_REBOOT_AT_BOOT_COUNT)
                .remove(KEY_GEOFENCES_NEED_REBUILD)
                .remove(KEY_TRACKING_NEEDS_REARM)
                .apply();
    }

    /** Resets cached boot count so the next read hits Settings.Global. */
    public static void resetBootCount() {
        sBootCount = -1;
    }
}
