/*
 * Stores the Application object in a static field during onCreate, so getInstance gives null
 * before that. One WorkerHandler lives as long as the process. WorkManager receives a default
 * configuration through Configuration.Provider.
 */
package com.app.rtt.viewer;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.app.rtt.reports.WorkerHandler;

public class App_Application extends Application implements Configuration.Provider {
    private static App_Application instance;
    private final WorkerHandler workerHandler = new WorkerHandler();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App_Application getInstance() {
        return instance;
    }

    public WorkerHandler getWorkerHandler() {
        return workerHandler;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
