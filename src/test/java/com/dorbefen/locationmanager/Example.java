/*
 * Drives the library end to end under Robolectric. It grants fine location, points sync at a local
 * server with autoSync on, and adds two geofences. It then reports an ENTER for home and queues
 * commands. Finally it waits until the server holds a body, the location table is empty and a log
 * line mentions start. It prints what is still stored, what the server got, the enabled flag and
 * PlatformValidator's answer, and asserts none of them.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.security.PlatformValidator;
import com.dorbefen.server.SyncServer;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingClient;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the library as a host app would. mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard out, so the library's logs appear beside the
        // printed results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // Without this grant, TrackingService.start would report an error instead of tracking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SyncServer server = new SyncServer();

        // autoSync lets the library send stored locations to the server without an explicit sync
        // call.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.getUrl()).put("autoSync", true));
        BackgroundGeolocation.getInstance(context).addGeofences(Arrays.asList(
                new TSGeofence.Builder().setIdentifier("home").setLatitude(52.52).setLongitude(13.405)
                        .setRadius(200).setNotifyOnEntry(true).setNotifyOnExit(true).build(),
                new TSGeofence.Builder().setIdentifier("work").setLatitude(52.50).setLongitude(13.44)
                        .setRadius(150).setNotifyOnEntry(true).build()), new TSCallback() {
            @Override
            public void onSuccess() {
                System.out.println("geofences added");
            }

            @Override
            public void onFailure(String error) {
                System.out.println("geofences not added: " + error);
            }
        });

        Location location = new Location("fused");
        location.setLatitude(52.5201);
        location.setLongitude(13.4049);
        location.setTime(System.currentTimeMillis());
        // The device is placed about 10 m from home's centre, well inside its 200 m radius.
        GeofencingClient.getInstance(context).reportTransition(Geofence.getGEOFENCE_TRANSITION_ENTER(), location, "home");
        // Runs whatever the report queued on the main looper before the commands are queued.
        shadowOf(Looper.getMainLooper()).idle();

        // A batch of two entries run in order: an empty command name, which CommandTaskTest shows
        // stops tracking, and then start.
        CommandTask.enqueue(context, new JSONArray("[[\"\"], [\"start\"]]"));
        // Waits for all three things together: a body reached the server, the synced rows left the
        // database, and a log line contains start.
        Await.until(() -> !server.getBodies().isEmpty() && LocationDAO.getInstance(context).all().isEmpty()
                && ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(item -> item.msg.contains("start")));

        System.out.println("== stored locations, once synced: " + LocationDAO.getInstance(context).all().size());
        for (LocationModel model : LocationDAO.getInstance(context).all()) {
            System.out.println(model.json);
        }
        System.out.println("== the server received: " + server.getBodies());
        System.out.println("== enabled: " + TSConfig.getInstance(context).getEnabled());
        // Printed, not asserted; PlatformValidatorTest expects false when no key is set.
        System.out.println("== licence check: " + PlatformValidator.isAuthorized(context));
        // Stops the HTTP server so its port and thread are freed.
        server.stop();
    }
}
