/*
 * Job service whose jobs only log a message and report themselves finished at once, so nothing
 * keeps running afterwards.
 */
package com.lanlalix.plugin;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class LanlalixJobService extends JobService {
    private static final String TAG = "LanlalixJobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");
        // Returning false means that this job has completed its work.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the system not to reschedule a job that was stopped.
        return false;
    }
}
