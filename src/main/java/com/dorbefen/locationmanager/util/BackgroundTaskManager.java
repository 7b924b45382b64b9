/*
 * Hands out numbered background tasks, each holding its own partial wake lock until stopped,
 * through one shared instance. Every createBackgroundTask needs a matching stopBackgroundTask,
 * since the lock stays held until then. Both methods are synchronized, so the counter and the map
 * stay consistent across threads.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake, with a partial WakeLock, while a background task runs.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int nextId = 1;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int createBackgroundTask(Context context) {
        // Ids start at 1 and only grow, so a stale id does not match a newer task.
        int id = nextId++;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tslocationmanager:task" + id);
        wakeLock.acquire();
        tasks.put(id, wakeLock);
        TSLog.logger.debug("Background task started: " + id);
        return id;
    }

    public synchronized void stopBackgroundTask(Context context, int id) {
        // Because remove returns null for an id that is unknown or already stopped, a second stop
        // does nothing.
        PowerManager.WakeLock wakeLock = tasks.remove(id);
        if (wakeLock != null) {
            wakeLock.release();
            TSLog.logger.debug("Background task stopped: " + id);
        }
    }
}
