/*
 * Tests the command queue and its link to tracking under Robolectric, reading results from log
 * lines tagged TSLog.TAG. A batch must run its entries in order and log errors for malformed and
 * unknown entries. It must also leave the queue ready for more work. An empty command must stop
 * tracking, so later fixes no longer arrive. Starting without location permission must report one
 * error and leave tracking disabled.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keeps only lines of the given priority, such as Log.INFO or Log.ERROR, in the order they
     * were written.
     */
    private static List<ShadowLog.LogItem> logs(int type) {
        List<ShadowLog.LogItem> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TSLog.TAG)) {
            if (item.type == type) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Position of an exact match among info lines only, or -1; comparing two positions shows which
     * command ran first.
     */
    private static int indexOfRun(String line) {
        List<ShadowLog.LogItem> infos = logs(Log.INFO);
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).msg.equals(line)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A partial match is enough, so a command's name finds the error logged for it.
     */
    private static boolean errorLogged(String text) {
        for (ShadowLog.LogItem item : logs(Log.ERROR)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void batchRunsInOrderAndSkipsMalformedAndUnknownCommands() throws Exception {
        // Three entries: first with no argument, an empty array that cannot form a command, and
        // second with argument 2.
        CommandTask.enqueue(context, new JSONArray("[[\"first\"], [], [\"second\", 2]]"));
        // Waiting for the last entry's error gives the batch time to finish before the checks.
        Await.until(() -> errorLogged("second"));

        // The info line is the name followed by the argument, so a missing argument reads as null:
        // firstnull for the first entry, second2 for the last.
        assertTrue(indexOfRun("firstnull") >= 0);
        assertTrue(indexOfRun("firstnull") < indexOfRun("second2"));
        assertTrue(errorLogged("first"));
        // CommandTask.<init> is the JVM's name for the constructor, so the empty entry fails while
        // the command is being built.
        assertTrue("the malformed entry is logged", errorLogged("CommandTask.<init>"));

        // The queue ran dry: it takes new work.
        CommandTask.enqueue(context, new JSONArray("[\"third\"]"));
        Await.until(() -> errorLogged("third"));
    }

    /**
     * Records every TSLocation posted on EventBus, so the test can count fixes; TrackingService
     * posts one per fix.
     */
    public static class Fixes {
        final List<TSLocation> received = new ArrayList<>();

        @Subscribe
        public void onLocation(TSLocation location) {
            received.add(location);
        }
    }

    /**
     * Carries both wall-clock time and an elapsed-realtime stamp, as a fix from the system would.
     */
    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void emptyCommandStopsTracking() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Fixes fixes = new Fixes();
        // Registered before tracking starts so the first fix is counted; the finally block
        // unregisters it even when an assertion fails, so later tests are not affected.
        EventBus.getDefault().register(fixes);
        try {
            TrackingService.start(context, new TSLocationCallback() {
                @Override
                public void onLocation(TSLocation location) {
                }

                @Override
                public void onError(Integer errorCode) {
                }
            });
            // The listener is called on the main looper, so the looper must be idled before
            // counting.
            shadowOf(locationManager).simulateLocation(fix());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, fixes.received.size());
            assertTrue(TSConfig.getInstance(context).getEnabled());

            // The command runs on the library's thread pool, so the result is awaited instead of
            // checked at once.
            CommandTask.enqueue(context, new JSONArray("[\"\"]"));
            Await.until(() -> !TSConfig.getInstance(context).getEnabled());

            // Five seconds is far beyond the 1000 ms minimum interval, so a listener that was
            // still registered would get the next fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            shadowOf(locationManager).simulateLocation(fix());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("no updates after stop", 1, fixes.received.size());
            assertFalse(TSConfig.getInstance(context).getEnabled());
        } finally {
            EventBus.getDefault().unregister(fixes);
        }
    }

    @Test
    public void trackingNeedsLocationPermission() {
        List<Integer> errors = new ArrayList<>();
        TrackingService.start(context, new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
            }

            @Override
            public void onError(Integer errorCode) {
                errors.add(errorCode);
            }
        });
        // onError is called before start returns, so the list can be checked at once.
        assertEquals(1, errors.size());
        assertFalse(TSConfig.getInstance(context).getEnabled());
    }
}
