/*
 * Turns package added, removed and replaced callbacks into category-3 events with type ids 31, 32
 * and 33. Each event is tagged with the stored session id and queued as a ReportJob, so a call
 * returns once the job is queued and the POST happens later on the job queue.
 */
package me.garrevo.android.sdk.core.events;

import android.content.Context;

import org.json.JSONException;

import java.util.HashMap;

import me.garrevo.android.sdk.core.event.Event;
import me.garrevo.android.sdk.core.job.ReportJob;
import me.garrevo.android.sdk.core.queue.JobManagerProvider;
import me.garrevo.android.sdk.core.settings.AppSettings;

/**
 * Reports package changes on the device to the back end.
 */
public class PackageEventHandler {

    public void onPackageAdded(Context context, String packageName) throws JSONException {
        report(context, 31L, "package-added", packageName);
    }

    public void onPackageRemoved(Context context, String packageName) throws JSONException {
        report(context, 32L, "package-removed", packageName);
    }

    public void onPackageReplaced(Context context, String packageName) throws JSONException {
        report(context, 33L, "package-replaced", packageName);
    }

    private void report(Context context, long typeId, String name, String packageName) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        params.put("packageName", packageName);
        Event event = new Event(3L, typeId, name, params);
        // Read at report time, so the event carries the session id current when the change
        // happens, or 0 if none was stored.
        event.setSessionId(AppSettings.getInstance(context).getSessionId());

        JobManagerProvider.getJobManager(context).addJobInBackground(new ReportJob(event.toJson().toString()));
    }
}
