/*
 * A queued job that holds a ready JSON string. Each run reads the report URL from AppSettings,
 * POSTs the string as UTF-8, and throws on a non-2xx answer or any I/O failure.
 * shouldReRunOnThrowable then schedules another run with a doubling delay.
 */
package me.garrevo.android.sdk.core.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.garrevo.android.sdk.core.settings.AppSettings;

/**
 * Posts a JSON report to the back end once the network is up. An answer that is not 2xx throws,
 * so the queue retries.
 */
public class ReportJob extends Job {

    private final String json;

    public ReportJob(String json) {
        // Priority 1; requireNetwork keeps the job waiting in the queue until a network is
        // available.
        super(new Params(1).requireNetwork());
        this.json = json;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Read on every run, so a URL changed after a failure takes effect on the next retry; an
        // unset URL makes the run fail and retry.
        URL url = new URL(AppSettings.getInstance(getApplicationContext()).getReportUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // Closing the stream ends the request body before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("Report failed: HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The delay is 1000 × 2^(runCount−1) ms: 1 s after the first failed run, 2 s after the
        // second, 4 s after the third.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
