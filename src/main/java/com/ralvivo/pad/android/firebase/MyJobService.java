/*
 * Job for the Firebase JobDispatcher that only logs a line: onStartJob reports the work finished
 * at once and onStopJob asks for no retry.
 */
package com.ralvivo.pad.android.firebase;

import android.util.Log;

import com.firebase.jobdispatcher.JobService;

import com.firebase.jobdispatcher.JobParameters;

public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("MyJobService", "Performing long running task in scheduled job");
        // Returning false tells the dispatcher no work is still running, so the job is complete.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
