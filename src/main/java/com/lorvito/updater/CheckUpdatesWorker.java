package com.lorvito.updater;

import android.content.Context;

import androidx.annotation.NonNull;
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
 * version code is above the installed one.
 */
public class CheckUpdatesWorker extends Worker {
    private static final String Tag = "CheckUpdatesWorker";

    public CheckUpdatesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Map<String, String> post = new HashMap<>();
        post.put("app", String.valueOf(getInputData().getString("app_name")));
        String answer = HttpTools.get_https_post_response(context, WebApi.getHttpsDomainPath(context) + "/api/version.php", post);
        Data.Builder out = new Data.Builder().putBoolean("isUpdateAvailable", false);
        try {
            JSONObject version = new JSONObject(answer);
            if (version.optInt("result") == 1000
                    && version.getInt("code") > CustomTools.get_version_code(context)) {
                out.putBoolean("isUpdateAvailable", true)
                        .putString("newVersionNumber", version.getString("version"))
                        .putString("newVersionAPK", version.getString("apk"))
                        .putString("newVersionAPKSize", String.valueOf(version.getLong("size")));
            }
        } catch (JSONException e) {
            Logger.e(Tag, "No version answer: " + answer, false);
        }
        return Result.success(out.build());
    }
}
