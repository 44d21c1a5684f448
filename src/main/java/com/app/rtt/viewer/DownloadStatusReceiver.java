/*
 * Handles two DownloadManager broadcasts for the app. A notification click, handled only below
 * Android N, forwards the clicked download ids either to Activity_Main, when the app's package is
 * not the top task, or as an app broadcast to a running component. A completed download triggers a
 * walk over the comma-separated id list kept in default shared preferences: the completed id is
 * dropped and every listed download that succeeded has its file copied into the map folder and its
 * source deleted. The pruned list is saved, and if any file moved, a "CompletedDownload" broadcast
 * and a low-importance notification follow.
 */
package com.app.rtt.viewer;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DownloadStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            // Click handling runs only below API N; on N and later a click intent passes through
            // this receiver without any effect.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                long ids[] = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                // The same "dm_ids" extra key is used on both branches, so the activity and the
                // broadcast receiver read the ids the same way.
                if(!isForeground(context,"com.app.rtt.viewer")) {
                    Intent newIntent = new Intent(context, Activity_Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.putExtra("dm_ids",ids);
                    context.startActivity(newIntent);
                }else {
                    Intent newIntent = new Intent("com.app.rtt.viewer.canceldownload");
                    newIntent.putExtra("dm_ids",ids);
                    context.sendBroadcast(newIntent);
                }
            }
        }

        // The two action checks are independent, but an intent carries a single action, so at most
        // one branch runs.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();

            boolean moved=false;
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Holds decimal DownloadManager ids such as "12,15"; an empty value means nothing is
            // tracked, so no file moves, the preference is not rewritten and no notification is
            // posted.
            String download_ids = sharedPref.getString("download_ids", "");
            if (!download_ids.equals("")) {
                String[] ids = download_ids.split(",");
                String newIds="";
                // Example: with "12,15" and a completed id of 15, newIds ends as "12"; if the
                // intent lacks EXTRA_DOWNLOAD_ID the default -1 matches nothing and no id is
                // dropped.
                for (int i=0;i<ids.length;++i) {
                    // keep every id except the one that just completed
                    if (Long.valueOf(ids[i]) != intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) {
                        if (newIds.equals(""))
                            newIds = ids[i];
                        else
                            newIds += ","+ids[i];
                    }

                    try {
                        // One Query object is reused; setFilterById replaces its filter on each
                        // pass, so every tracked id is looked up, not just the completed one.
                        query.setFilterById(Long.valueOf(ids[i]));
                        Cursor c = mgr.query(query);

                        // Only rows with STATUS_SUCCESSFUL are moved; pending, paused or failed
                        // downloads keep their files where they are.
                        if (c!=null && c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            // get file information
                            String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if(filePath != null) {
                                // strip the "file://" prefix
                                File source= new File(filePath.subSequence(7,filePath.length()).toString());
                                // A file already moved on an earlier pass no longer exists at its
                                // source path, so it is skipped here.
                                if(source.exists()){
                                    String mapFolder=getMapFolder(context);
                                    File destination = new File(mapFolder+"/"+source.getName());
                                    if (source.exists()) {
                                        // A file of the same name in the map folder is removed
                                        // first so the copy replaces it.
                                        if(destination.exists())
                                            destination.delete();
                                        // moveFile writes into destination's folder, mapFolder;
                                        // a failed copy leaves moved unset.
                                        if (moveFile(source, destination))
                                            moved=true;
                                    }
                                }
                            }
                        }
                        // The cursor is closed whether or not a file was moved.
                        if (c != null) c.close();

                    } catch (NumberFormatException e) {

                    }
                }
                // commit() writes synchronously; the stored list becomes "" when the completed id
                // was the only one.
                sharedPref.edit().putString("download_ids", newIds).commit();

                if(moved) {
                    context.sendBroadcast(new Intent("com.app.rtt.viewer.CompletedDownload"));
                    // send notification
                    CharSequence name = context.getString(R.string.map_loaded_title);

                    String CHANNEL_ID = "Download";

                    // Notification channels exist only from API O; on older versions
                    // NotificationCompat ignores the channel id given to the builder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel chan1 = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.createNotificationChannel(chan1);
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_downloaded)
                            .setContentText(context.getString(R.string.map_loaded_notif_title))
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(context.getText(R.string.app_name));

                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The id is the current time in milliseconds truncated to int, so successive
                    // completions normally get different ids and each posts its own notification
                    // instead of replacing the last.
                    notificationManager.notify((int) System.currentTimeMillis(), builder.build());
                }
            }
        }
    }

    /**
     * Prefers "pref_mapsforge_folder"; when that is missing or empty it falls back to
     * "pref_app_folder", and only when that key is absent to Commons.getAppPath(context). A stored
     * empty "pref_app_folder" is returned as it is.
     */
    private String getMapFolder(Context context){
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = sharedPref.getString("pref_mapsforge_folder", "");
        if (folder == null || folder.equals("")) {
            folder = sharedPref.getString("pref_app_folder", Commons.getAppPath(context));
        }
        return folder;
    }

    /**
     * Copies source into destination's folder under destination's name, then deletes source, and
     * tells whether it did. Any exception is logged, and the source stays if it happens before the
     * delete.
     */
    private static boolean moveFile(File source, File destination) {
        try {
            String fileName = destination.getName();
            // The output path rebuilt from this parent and the name equals destination's own path.
            String folder = destination.getParent();

            Logger.v("copyMap", "Copy map file path " + folder, false);
            // An empty parent path means nothing is copied and false is returned.
            if (!folder.isEmpty()){
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(folder +"/"+fileName);
                Logger.v("copyMap", "Copy map file " + source.getAbsolutePath() + " to " + folder + "/" + fileName, false);
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream and may fill less than the buffer, so only len
                // bytes are written; a 2500-byte file goes out as 1024, 1024 and 452.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();
                Logger.v("copyMap", "Copy map file completed.", false);
                // true is returned once the copy finished, whatever delete reports.
                source.delete();
                return true;
            }
        } catch (Exception e) {
            Logger.w("copyMap", e.getMessage(), true);
        }
        return false;
    }

    public static boolean isForeground(Context ctx, String myPackage){
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is requested, and its top activity's package decides
        // the result; the list is expected to hold at least one entry.
        List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        if( componentInfo.getPackageName().equals(myPackage)) return true;
        return false;
    }

}
