/*
 * Lazily builds one JobManager for the process and hands that same instance to every caller.
 */
package me.garrevo.android.sdk.core.queue;

import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

public class JobManagerProvider {

    private static JobManager jobManager;

    /**
     * One job queue per process.
     */
    public static synchronized JobManager getJobManager(Context context) {
        // Synchronized, so concurrent first calls build only one manager; the context passed on
        // later calls is ignored.
        if (jobManager == null) {
            jobManager = new JobManager(new Configuration.Builder(context.getApplicationContext()).build());
        }
        return jobManager;
    }
}
