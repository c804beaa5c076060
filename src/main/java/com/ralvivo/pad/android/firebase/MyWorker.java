/*
 * Worker enqueued by the messaging service for each data message; it logs a line and reports
 * success, so WorkManager never retries it.
 */
package com.ralvivo.pad.android.firebase;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {

    public MyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d("MyWorker", "Performing long running task in scheduled job");
        // Success marks the request finished; a retry or failure result would change how
        // WorkManager reschedules it.
        return ListenableWorker.Result.success();
    }
}
