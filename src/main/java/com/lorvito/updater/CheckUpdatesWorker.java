/*
 * Runs as a WorkManager job: doWork posts the app name to the server's version.php, reads the JSON
 * answer and compares its version code with the installed one. The output Data always carries
 * isUpdateAvailable, and on a newer version it also carries the version name, the APK and the
 * size, the size as text. Only in that case does notifyUpdate run. It reads channel_id and
 * download_folder from the same input Data that supplied app_name.
 */
package com.lorvito.updater;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the newest version of the app named by "app_name" and tells whether its
 * version code is above the installed one, and then posts a notification that opens the update
 * dialog. Without a readable answer the work fails.
 */
public class CheckUpdatesWorker extends Worker {
    private static final String Tag = "CheckUpdatesWorker";
    /**
     * Channel id used when the input Data has no channel_id.
     */
    private static final String DEFAULT_CHANNEL = "updates";

    public CheckUpdatesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Map<String, String> post = new HashMap<>();
        // String.valueOf turns a missing app_name into the text "null", so the request is still
        // sent.
        post.put("app", String.valueOf(getInputData().getString("app_name")));
        String answer = HttpTools.get_https_post_response(context, WebApi.getHttpsDomainPath(context) + "/api/version.php", post);
        // Starts at false so that a readable answer with no newer version still reports the flag;
        // the branch below overwrites it with true.
        Data.Builder out = new Data.Builder().putBoolean("isUpdateAvailable", false);
        try {
            JSONObject version = new JSONObject(answer);
            // optInt gives 0 for a missing result, so such an answer counts as no update rather
            // than a failure. code is read only once result is 1000, and getInt throws
            // JSONException when it is missing, as does an answer that is not a JSON object.
            // Example: code 42 against installed 41 gives an update; 41 against 41 does not.
            if (version.optInt("result") == 1000
                    && version.getInt("code") > CustomTools.get_version_code(context)) {
                String versionName = version.getString("version");
                String apk = version.getString("apk");
                long size = version.getLong("size");
                out.putBoolean("isUpdateAvailable", true)
                        .putString("newVersionNumber", versionName)
                        .putString("newVersionAPK", apk)
                        .putString("newVersionAPKSize", String.valueOf(size));
                // All fields are read before this call, so a missing or non-numeric one fails the
                // work without posting a notification.
                notifyUpdate(context, versionName, apk, size);
            }
        } catch (JSONException e) {
            Logger.e(Tag, "No version answer: " + answer, false);
            return Result.failure();
        }
        return Result.success(out.build());
    }

    /**
     * Posts notification 100006 (UpdateDialog.close_window cancels it) on the channel named by
     * "channel_id", or on the library's own channel; tapping it opens the update dialog.
     */
    private void notifyUpdate(Context context, String versionName, String apk, long size) {
        String channel = getInputData().getString("channel_id");
        if (channel == null) channel = DEFAULT_CHANNEL;
        // Notification channels exist only from Android O on, and creating one whose id already
        // exists is allowed, so this can run for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channel, context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String message = context.getString(R.string.new_version) + " " + versionName;
        Intent dialog = Updater.create_ask_dlg_intent(context, 2, message, context.getPackageName(),
                getInputData().getString("download_folder"), apk, size, false, 0);
        // Reusing id 100006 replaces an earlier update notification instead of stacking another.
        // FLAG_UPDATE_CURRENT gives an existing PendingIntent with request code 100006 the new
        // dialog extras, and recent Android versions require a mutability flag such as
        // FLAG_IMMUTABLE.
        NotificationManagerCompat.from(context).notify(100006, new NotificationCompat.Builder(context, channel)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 100006, dialog,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
