/*
 * Tests how geofence transitions move through the library. A transition for a stored geofence is
 * posted as a GeofenceEvent and stored as a location tagged with the geofence. That location is
 * synced to a local SyncServer and then deleted, all inside a background task whose wake lock is
 * released afterwards. Every test starts with sync pointed at a fresh server, autoSync on, and two
 * geofences at the same spot: home for entry only, work for entry and exit. Other tests cover
 * filtered transitions, a PersistEvent subscriber standing in for the database, geofence removal,
 * sync with no URL and the builder's checks.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.server.SyncServer;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Registered in setUp and unregistered in tearDown around every test, so a test only registers
     * its own subscribers for other event types.
     */
    private final GeofenceEvents geofenceEvents = new GeofenceEvents();
    private SyncServer server;

    public static class GeofenceEvents {
        final List<GeofenceEvent> received = new ArrayList<>();

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            received.add(event);
        }
    }

    /**
     * While registered, this receives the location that would otherwise be written to the
     * database.
     */
    public static class PersistEvents {
        final List<PersistEvent> received = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            received.add(event);
        }
    }

    /**
     * Both geofences sit at 52.52, 13.405 with a 200 m radius, and report places the device
     * exactly there, so every reported transition is inside them.
     */
    private static TSGeofence geofence(String identifier, boolean notifyOnExit) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(52.52).setLongitude(13.405)
                .setRadius(200).setNotifyOnEntry(true).setNotifyOnExit(notifyOnExit).build();
    }

    /**
     * Fails the test if adding the geofences in setUp reports an error.
     */
    private static final TSCallback NO_CALLBACK = new TSCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String error) {
            fail(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = new SyncServer();
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.getUrl()).put("autoSync", true));
        // home is entry only and work is entry and exit; the filter tests rely on this difference.
        BackgroundGeolocation.getInstance(context).addGeofences(Arrays.asList(geofence("home", false), geofence("work", true)), NO_CALLBACK);
        EventBus.getDefault().register(geofenceEvents);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(geofenceEvents);
        server.stop();
    }

    /**
     * Idling the main looper afterwards makes sure everything the report queued there has run
     * before the test checks results.
     */
    private void report(int transition, String... ids) {
        Location location = new Location("fused");
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        location.setTime(System.currentTimeMillis());
        GeofencingClient.getInstance(context).reportTransition(transition, location, ids);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enterIsStoredSyncedAndPosted() throws Exception {
        report(Geofence.getGEOFENCE_TRANSITION_ENTER(), "home");

        // The event is posted during report's idle, so it is counted at once; the sync happens off
        // the main thread, hence Await.
        assertEquals(1, geofenceEvents.received.size());
        Await.until(() -> !server.getBodies().isEmpty());
        // The body's locations array holds the stored location; its geofence object gives the
        // identifier and the action as text.
        JSONObject sent = new JSONObject(server.getBodies().get(0)).getJSONArray("locations").getJSONObject(0);
        assertEquals("home", sent.getJSONObject("geofence").getString("identifier"));
        assertEquals("ENTER", sent.getJSONObject("geofence").getString("action"));
        // After a successful sync the rows are deleted, so the table ends empty.
        Await.until(() -> LocationDAO.getInstance(context).all().isEmpty());

        // The latest wake lock belongs to the background task opened for this transition, and it
        // is still held at this point.
        PowerManager.WakeLock task = ShadowPowerManager.getLatestWakeLock();
        assertTrue(task.isHeld());
        // Moving the main looper's clock forward one second at a time lets delayed work run until
        // the task ends and its lock is released.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !task.isHeld();
        });
    }

    @Test
    public void transitionsThatAreNotStoredOrPersistedHere() throws Exception {
        // Registered for ENTER only: no EXIT reaches the library.
        report(Geofence.getGEOFENCE_TRANSITION_EXIT(), "home");
        assertTrue(geofenceEvents.received.isEmpty());

        // An identifier that isn't stored is skipped, and its background task still ends.
        GeofenceDAO.getInstance(context).delete("home");
        report(Geofence.getGEOFENCE_TRANSITION_ENTER(), "home");
        assertTrue(geofenceEvents.received.isEmpty());
        // This lock belongs to the skipped transition; one second of looper time is enough to
        // release it.
        PowerManager.WakeLock task = ShadowPowerManager.getLatestWakeLock();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(task.isHeld());

        // maxRecordsToPersist 0 skips persisting.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        // work does listen for exit, so the empty event list, empty table and empty server all
        // come from the limit of 0.
        report(Geofence.getGEOFENCE_TRANSITION_EXIT(), "work");
        assertTrue(geofenceEvents.received.isEmpty());
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        assertTrue(server.getBodies().isEmpty());
    }

    @Test
    public void persistSubscriberGetsTheLocationInsteadOfTheDatabase() throws Exception {
        // Registered only around this one report, so it sees just this transition.
        PersistEvents persistEvents = new PersistEvents();
        EventBus.getDefault().register(persistEvents);
        try {
            report(Geofence.getGEOFENCE_TRANSITION_EXIT(), "work");
        } finally {
            EventBus.getDefault().unregister(persistEvents);
        }
        assertEquals(1, persistEvents.received.size());
        // The location in the event carries the geofence action in its JSON, here EXIT.
        assertEquals("EXIT", persistEvents.received.get(0).location.toJson().getJSONObject("geofence").getString("action"));
        // Nothing reaches the database while a PersistEvent subscriber is registered.
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
    }

    @Test
    public void removeGeofences() throws Exception {
        List<String> failures = new ArrayList<>();
        TSCallback recorder = new TSCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String error) {
                failures.add(error);
            }
        };
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context);
        // An unknown identifier calls onFailure once and leaves the stored geofences in place.
        bg.removeGeofence("nowhere", recorder);
        assertEquals(1, failures.size());
        assertTrue(GeofenceDAO.getInstance(context).find("home") != null);

        // An empty list removes them all, from the database and the device.
        bg.removeGeofences(Collections.emptyList(), recorder);
        // The count is still 1, so removing with an empty list did not fail.
        assertEquals(1, failures.size());
        assertTrue(GeofenceDAO.getInstance(context).identifiers().isEmpty());
        // With both geofences removed, a reported transition for either produces no event.
        report(Geofence.getGEOFENCE_TRANSITION_ENTER(), "home", "work");
        assertTrue(geofenceEvents.received.isEmpty());
    }

    @Test
    public void syncWithoutUrlKeepsTheLocations() throws Exception {
        // An empty url leaves sync with nowhere to send.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", ""));
        report(Geofence.getGEOFENCE_TRANSITION_ENTER(), "home");
        // The location is stored during report's idle, before any sync attempt.
        assertEquals(1, LocationDAO.getInstance(context).all().size());
        // Waiting until the background task's lock is released means any sync attempt is over
        // before the row count is checked again.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !ShadowPowerManager.getLatestWakeLock().isHeld();
        });
        assertEquals(1, LocationDAO.getInstance(context).all().size());
    }

    @Test
    public void builderRejectsInvalidGeofences() {
        // Each builder breaks one rule: no identifier, an empty identifier, latitude 91 (beyond
        // the 90 degree limit), no latitude, or no radius.
        List<TSGeofence.Builder> invalid = Arrays.asList(
                new TSGeofence.Builder().setLatitude(0).setLongitude(0).setRadius(100),
                new TSGeofence.Builder().setIdentifier("").setLatitude(0).setLongitude(0).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(91).setLongitude(0).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLongitude(0).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(0).setLongitude(0));
        // Each build must throw TSGeofence.Exception; any other exception ends the test as an
        // error.
        for (TSGeofence.Builder builder : invalid) {
            try {
                builder.build();
                fail("built an invalid geofence");
            } catch (TSGeofence.Exception expected) {
            }
        }
    }
}
