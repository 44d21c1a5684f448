/*
 * Entry points that schedule update checks through WorkManager and turn their results into a
 * prompt for the user. start_periodic_updates enqueues a recurring check every 12 hours.
 * start_onetime_update enqueues a single expedited check and then calls set_worker_observer, which
 * watches that unique work. Once the work finishes, the observer either sends the user to the
 * store listing or launches UpdateDialog through create_ask_dlg. create_ask_dlg_intent is where
 * the dialog's extras are written, so its keys must match those read in UpdateDialog.onCreate.
 */
package com.lorvito.updater;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Updater {
    /**
     * Packs every dialog setting as an intent extra; each key string must match the one
     * UpdateDialog.onCreate reads, or that setting falls back to its default there.
     */
    public static Intent create_ask_dlg_intent(Context context, int button_count, String dlg_message, String package_name, String download_folder,
                                               String apk_url, long file_size, boolean save_timestamp, int theme) {
        Intent dialogIntent = new Intent(context, UpdateDialog.class);

        dialogIntent.putExtra("dlg_message", dlg_message);
        dialogIntent.putExtra("btn_count", button_count);
        dialogIntent.putExtra("package_name", package_name);
        dialogIntent.putExtra("app_folder", download_folder);
        dialogIntent.putExtra("apk_url", apk_url);
        dialogIntent.putExtra("file_size", file_size);
        dialogIntent.putExtra("save_timestamp", save_timestamp);
        dialogIntent.putExtra("color_theme", theme);

        return dialogIntent;
    }

    public static void create_ask_dlg(Context context, int button_count, String dlg_message, String package_name, String download_folder,
                                               String apk_url, long file_size, boolean save_timestamp, int theme) {
        Intent dialogIntent = create_ask_dlg_intent(context, button_count, dlg_message, package_name, download_folder, apk_url, file_size, save_timestamp, theme);
        // NEW_TASK is required when starting an activity from a context that is not an activity,
        // such as the application context.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    public static void update_from_stores(Context context, int apiVersion, boolean update_direct, String download_folder, String host_apk) {
        String packageName = context.getPackageName();
        // Tries the market: scheme first, which opens an installed store app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // When no app handles market: links, the same listing is opened as a web page through
            // the browser.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            anfe.printStackTrace();
        }
    }

    public static void start_periodic_updates(Context context, String host_apk, boolean developer_debug, boolean locale_marker1, boolean locale_marker2, String LOGGER_STR,
                                              String download_folder, int theme) {
        Data inputData = new Data.Builder()
                .putString("app_name", host_apk)
                .putString("download_folder", download_folder)
                .build();

        // Runs CheckUpdatesWorker roughly every 12 hours, passing the app name and download folder
        // as input data.
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(CheckUpdatesWorker.class,
                        12, TimeUnit.HOURS)
                        .setInputData(inputData)
                        .build();

        // KEEP means repeated calls leave an already scheduled periodic check untouched instead of
        // restarting its 12-hour interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "CheckUpdatesWork",
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest);
    }

    public static void start_onetime_update(Context context, String host_apk, boolean developer_debug, String LOGGER_STR, boolean locale_marker1, boolean locale_marker2,
                                            String download_folder, String log_tag, int theme) {
        Data inputData = new Data.Builder()
                .putString("app_name", host_apk)
                .putString("channel_id", LOGGER_STR)
                .putString("download_folder", download_folder)
                .build();

        // Expedited when quota allows; RUN_AS_NON_EXPEDITED_WORK_REQUEST runs it as ordinary work
        // instead of failing once the quota is spent.
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(CheckUpdatesWorker.class)
                .setInputData(inputData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();

        // KEEP drops this request if a check under the same unique name is still pending or
        // running, so only one one-time check exists at a time.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "check_updates_onetime",
                ExistingWorkPolicy.KEEP,
                workRequest);

        // The observer watches the same unique name enqueued above, so it sees this request's
        // result or the one already in progress.
        set_worker_observer(context, log_tag, host_apk, developer_debug, download_folder, theme);
    }

    public static void set_worker_observer(Context context, String LOGGER_STR, String host_apk, boolean developer_debug, String download_folder, int theme)
    {
        // LiveData can deliver the finished state more than once before the observer is removed;
        // this flag makes sure only the first delivery launches anything.
        final AtomicBoolean if_already_finished = new AtomicBoolean(false);
        LiveData liveData = WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData("check_updates_onetime");

        Observer observer = new Observer<List<WorkInfo>>() {

            @Override
            public void onChanged(List<WorkInfo> workInfo)
            {
                if(!workInfo.isEmpty())
                {
                    // Only the first WorkInfo under the unique name is examined.
                    WorkInfo workInfoItem = workInfo.get(0);

                    if(workInfoItem.getState().isFinished())
                    {
                        if(!if_already_finished.get())
                        {
                            // isUpdateAvailable is checked before the state, so a finished work
                            // that reports an update prompts the user in either terminal state.
                            if(workInfoItem.getOutputData().getBoolean("isUpdateAvailable", false))
                            {
                                Logger.i(LOGGER_STR, "Update Available", false);

                                // The host name "rtt", in any letter case, goes to the store
                                // listing; other hosts get the in-app dialog with a download
                                // button.
                                if(host_apk.equalsIgnoreCase("rtt"))
                                {
                                    int apiVersion = CustomTools.get_version_code(context);
                                    update_from_stores(context, apiVersion, developer_debug, download_folder, host_apk);
                                }
                                else
                                    {
                                        String newVersionName = workInfoItem.getOutputData().getString("newVersionNumber");
                                        String apkUrl = workInfoItem.getOutputData().getString("newVersionAPK");
                                        String apkSize = workInfoItem.getOutputData().getString("newVersionAPKSize");

                                        // Passing 2 buttons shows the update button, and
                                        // newVersionAPKSize is parsed from the string output into
                                        // the long file size.
                                        create_ask_dlg(context,
                                                2,
                                                context.getString(R.string.new_version) + " " + newVersionName,
                                                context.getPackageName(),
                                                download_folder,
                                                apkUrl,
                                                Long.valueOf(apkSize),
                                                false,
                                                theme);
                                    }
                            }
                            else if(workInfoItem.getState() == WorkInfo.State.SUCCEEDED)
                            {
                                // A successful check with no update shows a one-button dialog with
                                // empty URL and folder, so only closing is possible. Failed or
                                // cancelled work shows nothing.
                                create_ask_dlg(context,
                                        1,
                                        context.getString(R.string.no_update),
                                        context.getPackageName(),
                                        "",
                                        "",
                                        0,
                                        false,
                                        theme);
                            }

                            // Marking finished and removing the observer after any terminal state
                            // keeps later emissions from opening a second dialog.
                            if_already_finished.set(true);
                            liveData.removeObserver(this);
                        }
                    }
                }
            }
        };

        // The context must be a LifecycleOwner such as an activity, or this cast throws; the
        // observer then only receives updates while that owner is active.
        liveData.observe((LifecycleOwner) context, observer);
    }
}
