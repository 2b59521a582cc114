/*
 * Keeps the application context in a static field, then on initTracker saves the tracker id to
 * AppSettings and starts GarrevoSocketService with the action "Ches.START". Call with() first,
 * because initTracker reads the static context, which is null until then.
 */
package me.garrevo.android.sdk.core;

import android.content.Context;
import android.content.Intent;

import me.garrevo.android.sdk.core.push.mqtt.GarrevoSocketService;
import me.garrevo.android.sdk.core.settings.AppSettings;

/**
 * The host app's entry point: with(context), then initTracker(trackerId).
 */
public class Garrevo {

    private static Context context;

    public static void with(Context context) {
        // The application context is stored instead of the caller's, so the static field never
        // holds an Activity.
        Garrevo.context = context.getApplicationContext();
    }

    /**
     * Stores the tracker id and starts the push service.
     */
    public static void initTracker(String trackerId) {
        AppSettings.getInstance(context).setTrackerId(trackerId);

        Intent intent = new Intent(context, GarrevoSocketService.class);
        intent.setAction("Ches.START");
        context.startService(intent);
    }
}
