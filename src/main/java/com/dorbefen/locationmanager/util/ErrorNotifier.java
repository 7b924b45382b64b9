/*
 * Carries an error's text into a Runnable, so code on a worker thread can hand it to the main
 * looper, where a Toast can be shown; the text is the reason, a line break, then the message.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error's reason and message to the user in a Toast; post it to the main thread.
 */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String reason;
    private final String message;

    public ErrorNotifier(Context context, String reason, String message) {
        this.context = context;
        this.reason = reason;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, reason + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
