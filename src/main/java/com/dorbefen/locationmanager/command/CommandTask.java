/*
 * Runs commands that arrive as JSON arrays one at a time, in arrival order, on the
 * BackgroundGeolocation thread pool. enqueue parses each array into a CommandTask and appends it
 * to a shared static queue under that queue's lock; the caller that flips the processing flag from
 * false to true starts the chain through processNext. processNext takes the head task and starts
 * it with a callback whose success and error paths both call processNext again, so the next
 * command begins only after the current one reports back. run picks the command method by a
 * case-insensitive name match, and each method ends by invoking that callback, directly or from a
 * service callback.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    public static final String TAG = Application.AEveEvIgqi("");
    private static final String PREFIX = Application.AEveEvIgqi("");

    /**
     * Queue of async commands tasks.
     */
    private static final List<CommandTask> pendingCommands = new ArrayList<CommandTask>();
    /**
     * Flag indicates whether a task is presently processing a command.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Command argument
     */
    private Object argument = null;

    /**
     * Held weakly so a queued task does not keep the Context alive; getContext turns a collected
     * reference into a CommandException.
     */
    private WeakReference<Context> contextRef;
    /**
     * Element 0 of the command array, compared case-insensitively in run.
     */
    private final String command;
    /**
     * Set by start; the queue advances only when this callback fires, so every command path ends
     * in onSuccess or onError.
     */
    private CommandCallback callback;

    /**
     * Element 0 is the command and element 1, if present, the argument; further elements are
     * ignored. For example ["x", {"a":1}] gives command "x" with a JSONObject argument, while
     * ["x"] leaves argument null. An empty array makes getString throw, which becomes a
     * CommandException.
     */
    private CommandTask(JSONArray args) throws CommandException {
        try {
            command = args.getString(0);
            if (args.length() > 1) {
                argument = args.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.AEveEvIgqi(""));
        }
    }

    /**
     * Context and callback are stored before the task is handed to the pool, so run sees both when
     * it executes.
     */
    private void start(Context context, CommandCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Enqueue a JSONArray command, or a JSONArray of commands.
     */
    public static void enqueue(Context context, JSONArray commands) {
        // processNext takes this same lock, so a batch is appended as a whole before any of it can
        // be removed.
        synchronized (pendingCommands) {
            try {
                // The batch form is detected by the class of the first element: [["a"],["b"]]
                // queues two commands, ["a", true] queues one. An empty array makes get(0) throw;
                // the error is logged and nothing is queued. In a batch, a non-array element stops
                // the loop at that index, keeping the commands queued before it.
                if (commands.get(0).getClass() == JSONArray.class) {
                    for (int i = 0, l = commands.length(); i < l; i++) {
                        enqueueCommand(commands.getJSONArray(i));
                    }
                } else {
                    enqueueCommand(commands);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.AEveEvIgqi("") + e.getMessage()));
            }
        }
        // Only the caller that flips the flag starts the chain; if processing is already true, the
        // running chain will reach the tasks just added.
        if (processing.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * A command that cannot be parsed is logged and dropped, so the rest of the batch is still
     * queued.
     */
    private static void enqueueCommand(JSONArray command) {
        try {
            CommandTask task = new CommandTask(command);
            pendingCommands.add(task);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Take next task from queue and run it.
     * If queue is empty, set processing flag to false.
     */
    private static void processNext(final Context context) {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                // The flag is cleared under the queue lock, so it drops to false only after the
                // queue was seen empty.
                processing.set(false); return;
            }
            // Removing index 0 keeps first-in, first-out order.
            CommandTask task = pendingCommands.remove(0);
            // Both paths call processNext, so a failed command does not stall the queue; the next
            // task is picked on whatever thread invoked the callback.
            task.start(context, new CommandCallback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }
                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.AEveEvIgqi("")), error);
                    processNext(context);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void checkArgumentType(@SuppressWarnings("rawtypes") Class clazz) throws CommandException {
        // The check uses exact class equality, not instanceof, so an Integer argument fails where
        // Boolean is required. A null argument gets its own message naming the expected class.
        if (argument == null) {
            throw new CommandException(command + Application.AEveEvIgqi("") + clazz + Application.AEveEvIgqi(""));
        } else if (argument.getClass() != clazz) {
            throw new CommandException(command + Application.AEveEvIgqi("") + clazz + Application.AEveEvIgqi("") + argument.getClass().toString());
        }
    }

    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context != null) {
            return context;
        }
        throw new CommandException(Application.AEveEvIgqi(""));
    }

    /**
     * Builds a geofence from its JSON description.
     */
    private static TSGeofence buildGeofence(JSONObject data) throws TSGeofence.Exception, JSONException {
        // Every key is optional and is applied only when present; fields not set are left to the
        // builder, and build may reject the result with TSGeofence.Exception. The flag and delay
        // fields are cast directly, so they must hold a Boolean or an Integer in the JSON.
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (data.has(Application.AEveEvIgqi(""))) {
            builder.setIdentifier(data.getString(Application.AEveEvIgqi("")));
        }
        if (data.has(Application.AEveEvIgqi(""))) {
            builder.setLatitude(data.getDouble(Application.AEveEvIgqi("")));
        }
        if (data.has(Application.AEveEvIgqi(""))) {
            builder.setLongitude(data.getDouble(Application.AEveEvIgqi("")));
        }
        if (data.has(Application.AEveEvIgqi(""))) {
            builder.setRadius((float) data.getDouble(Application.AEveEvIgqi("")));
        }
        if (data.has(Application.AEveEvIgqi(""))) {
            builder.setNotifyOnEntry((Boolean) data.get(Application.AEveEvIgqi("")));
        }
        if (data.has(Application.AEveEvIgqi(""))) {
            builder.setNotifyOnExit((Boolean) data.get(Application.AEveEvIgqi("")));
        }
        if (data.has(Application.AEveEvIgqi(""))) {
            builder.setNotifyOnDwell((Boolean) data.get(Application.AEveEvIgqi("")));
        }
        if (data.has(Application.AEveEvIgqi(""))) {
            builder.setLoiteringDelay((Integer) data.get(Application.AEveEvIgqi("")));
        }
        if (data.has(Application.AEveEvIgqi(""))) {
            builder.setExtras(data.getJSONObject(Application.AEveEvIgqi("")));
        }
        return builder.build();
    }

    // +------------------
    // | Command methods.
    // +------------------
    private void stop() throws CommandException {
        // Stopping completes asynchronously; the service result is passed on to the queue
        // callback.
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * The enabled flag and the stored mode are read before setTrackingMode overwrites the mode,
     * because the comparison needs the previous value.
     */
    private void applyTrackingMode(final int trackingMode) throws CommandException {
        final Context context = getContext();

        TSConfig config = TSConfig.getInstance(context);
        boolean isEnabled = config.getEnabled();
        // Example: enabled with stored mode 0 and request 1 gives isChangeMode true, so the
        // service switches modes; if tracking is disabled or the mode is unchanged, the service is
        // started instead.
        boolean isChangeMode = (config.getTrackingMode() != trackingMode);

        config.setTrackingMode(trackingMode);

        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation tsLocation) {
                // The command completes when a location is delivered, not when the mode is stored.
                callback.onSuccess();
            }

            public void onError(Integer errorCode) {
                // The error text is just the numeric code, for example "2".
                callback.onError(new CommandException(errorCode.toString()));
            }
        };

        if (isChangeMode && isEnabled) {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * The schedule call returns synchronously, so success is reported right after it.
     */
    private void startSchedule() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).startSchedule();
        callback.onSuccess();
    }

    private void stopSchedule() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stopSchedule();
        callback.onSuccess();
    }

    private void changePace() throws CommandException {
        // Type checking runs before getContext, so a wrong argument is reported even if the
        // context is gone.
        checkArgumentType(Boolean.class);

        Context context = getContext();

        final BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(context);
        final TSConfig config = TSConfig.getInstance(context);

        // Unboxing cannot fail here because checkArgumentType has already ruled out null and any
        // non-Boolean.
        final boolean isMoving = (Boolean) argument;
        // The service is called only when the requested motion state differs from the one stored
        // in the config.
        if (config.getIsMoving() != isMoving) {
            bgService.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            // Motion state unchanged: nothing to do.
            callback.onSuccess();
        }
    }

    private void updateConfig() throws CommandException {
        checkArgumentType(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        // The update is applied synchronously, so success follows at once.
        config.updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    private void addGeofence() throws CommandException {
        checkArgumentType(JSONObject.class);

        BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(getContext());
        try {
            // Build and JSON errors are reported through onError here instead of propagating to
            // run.
            TSGeofence geofence = buildGeofence((JSONObject) argument);
            bgService.addGeofence(geofence);
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);

        JSONArray data = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();

        try {
            // All or nothing: the first bad element reports an error and nothing is passed on,
            // while an empty array passes an empty list.
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                TSGeofence geofence = buildGeofence(o);
                geofences.add(geofence);
            }
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
            // Returning here keeps the callback from being invoked a second time.
            return;
        }

        BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(getContext());
        bgService.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);

        Context context = getContext();
        String identifier = String.valueOf(argument);
        BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(context);
        bgService.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException  {
        // A missing argument is treated as an empty list of identifiers.
        if (argument == null) {
            argument = new JSONArray();
        }
        // After the null substitution, only a non-JSONArray argument can fail this check.
        checkArgumentType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray data = (JSONArray) argument;
            for (int i = 0, l = data.length(); i < l; i++) {
                // Each element is turned into a string, so a numeric id such as 5 becomes "5".
                identifiers.add(data.get(i).toString());
            }
        } catch (JSONException e) {
            // Thrown rather than passed to the callback; run catches it and reports it through
            // onError.
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(getContext());
        bgService.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);

        // The argument is the upload URL; a fresh SQLQuery from SQLQuery.create is passed with it
        // to TSLog.uploadLog.
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(getContext());
        // Result of the service call is forwarded unchanged to the queue callback.
        bgService.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    @Override
    public void run() {
        // Each command is logged with its argument before dispatch.
        TSLog.logger.info(Application.AEveEvIgqi("") + command + Application.AEveEvIgqi("") + argument + Application.AEveEvIgqi(""));

        // Any CommandException thrown by a command method, such as a wrong argument type or a lost
        // context, is caught below and reported through onError, so the queue still advances.
        try {
        if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            stop();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            // The two tracking branches share applyTrackingMode and differ only in the mode value
            // passed, 1 or 0.
            applyTrackingMode(1);
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            applyTrackingMode(0);
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            startSchedule();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            stopSchedule();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            changePace();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            updateConfig();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            addGeofence();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            addGeofences();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            removeGeofence();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            removeGeofences();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            uploadLog();
        } else if (command.equalsIgnoreCase(Application.AEveEvIgqi(""))) {
            destroyLog();
        } else {
            // An unrecognised name is reported as an error, with the name appended to the message.
            callback.onError(new CommandException(Application.AEveEvIgqi("") + command));
        }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }

    /**
     * The message is kept in its own field because super() is called without one; toString is what
     * carries it, prefixed with a fixed string, and processNext logs that text.
     */
    static class CommandException extends Exception {
        private final String message;

        CommandException(String message) {
            super();
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.AEveEvIgqi("") + this.message;
        }
    }

    /**
     * Exactly one of these methods should be called per command; each call starts the next queued
     * task.
     */
    interface CommandCallback {
        void onSuccess();
        void onError(CommandException error);
    }
}
