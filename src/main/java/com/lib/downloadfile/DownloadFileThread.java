/*
 * Downloads a list of URLs into folders on a background thread and reports one status code to a
 * delegate on the UI thread. When progress is requested, the constructor builds and shows a dialog
 * with a progress bar and a cancel button, so it must run on the UI thread before start(). run()
 * then goes through the entries in order and writes each response to a file named after the last
 * path segment of its URL. The cancel button and run() share the volatile cancel flag, which is
 * read before each file and each buffer. Once the loop ends, run() posts the dialog dismissal and
 * the delegate callback back to the activity's UI thread.
 */
package com.lib.downloadfile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lib.customtools.R;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadFileThread extends Thread {
    private static final String Tag = "DownloadFileThread";
    /**
     * Set by the caller before start(); if it is still null when the UI task runs, no result is
     * delivered.
     */
    public DownloadTaskComplete delegate = null;
    private final Context context;
    private final ArrayList<DownloadParam> urls;
    private final String progress_caption;
    private final boolean is_progress;
    /**
     * Compared with FILE_IGNORE and FILE_REWRITE; any other value opens an existing file directly,
     * and FileOutputStream truncates it.
     */
    private final int do_if_exist;

    private final int FILE_IGNORE = 1;
    private final int FILE_REWRITE = 2;

    /**
     * Volatile because the click listener writes it on the UI thread while run() reads it on the
     * worker thread.
     */
    private volatile boolean is_cancel_task;
    private ProgressDialog progressDialog;
    private ProgressBar custom_progress;
    private TextView custom_message;
    /**
     * run() chooses FAIL if any file hit an exception, otherwise INTERRUPT after a cancel,
     * otherwise OK.
     */
    private final int DOWNLOAD_STATUS_OK = 1;
    private final int DOWNLOAD_STATUS_PART = 2;
    private final int DOWNLOAD_STATUS_INTERRUPT = 3;
    private final int DOWNLOAD_STATUS_FAIL = 4;
    private final Activity activity;

    public DownloadFileThread(Context context, ArrayList<DownloadParam> p_urls, String p_progress_caption, Activity activity, boolean p_is_progress, int do_if_exist) {
        this.context = context;
        this.urls = p_urls;
        this.activity = activity;
        this.progress_caption = p_progress_caption;
        this.is_progress = p_is_progress;
        this.do_if_exist = do_if_exist;

        Logger.v(Tag, "PreExecute start. Time = " + System.currentTimeMillis(),false);
        // Without progress, the dialog fields stay null and nothing can set the cancel flag, so
        // the download runs to the end.
        if (is_progress) {
            is_cancel_task = false;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.custom_progress, null, false);

            Rect displayRectangle = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

            custom_message = dialogLayout.findViewById(R.id.custom_message);

            TextView custom_caption = dialogLayout.findViewById(R.id.custom_caption);
            custom_caption.setText(this.progress_caption);

            custom_progress = dialogLayout.findViewById(R.id.custom_progress);
            custom_progress.setIndeterminate(false);
            custom_progress.setMax(100);
            custom_progress.setProgress(0);

            TextView interrupt = dialogLayout.findViewById(R.id.progress_cancel);
            interrupt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interrupt.setTextColor(Color.GRAY);
                    is_cancel_task = true;
                }
            });

            progressDialog = new ProgressDialog(context, android.R.style.Theme_Panel);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(dialogLayout);
            // The dialog takes 90% of the visible frame width: a 1080 px frame gives 972 px.
            progressDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9F), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * super.run() does nothing here because the thread was built without a Runnable.
     */
    public void run() {
        super.run();
        Logger.v(Tag, "doInBackground start. Time = " + System.currentTimeMillis(),false);
        final int result;
        boolean is_error = false;
        // Holds either 0 or DOWNLOAD_STATUS_INTERRUPT; the final status is chosen from it and
        // is_error.
        int is_interrupt = 0;

        for (int i = 0; i < urls.size(); i++) {
            String path = urls.get(i).get_folder();
            // A cancel inside the read loop breaks out of that loop only, so this check at the
            // start of the next entry is what ends the outer loop.
            if (is_cancel_task) {
                // a cancel stops the files that are left, too
                is_error = false;
                is_interrupt = DOWNLOAD_STATUS_INTERRUPT;
                break;
            }

            try {
                Logger.v(Tag, "Saving to folder: " + path + ", file: " + get_file_name(urls.get(i).get_url()), false);

                File file = new File(path);
                file.mkdirs();

                File outputFile = new File(file, get_file_name(urls.get(i).get_url()));
                // With FILE_IGNORE an existing file is skipped before any connection is opened.
                if (do_if_exist == FILE_IGNORE && outputFile.exists()) {
                    continue;
                }
                if (do_if_exist == FILE_REWRITE) {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                }

                OutputStream output = new FileOutputStream(outputFile);

                URL url = new URL(urls.get(i).get_url());
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength gives -1 when the server sends no length; both the total size
                // and the percentage are derived from it.
                long lengthOfFile = connection.getContentLength();

                // download the file
                InputStream input = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int read;
                int counter = 0;
                int total = 0;
                // The total shown in MB is rounded up to two decimals: 5,000,000 bytes gives 4882
                // after the long division, then 4882 / 1024 = 4.767…, rounded up to 4.77.
                double total_size = new BigDecimal((double) (lengthOfFile / 1024)).divide(new BigDecimal(1024d), 2, RoundingMode.CEILING).doubleValue();
                double total_counter = 0;
                while ((read = input.read(buffer)) != -1) {
                    if (is_cancel_task) {
                        // a later interrupt overrides an earlier failure
                        is_error = false;
                        is_interrupt = DOWNLOAD_STATUS_INTERRUPT;
                        break;
                    } else {
                        output.write(buffer, 0, read);

                        if (is_progress) {
                            total += read;
                            // The loaded-MB figure is refreshed only on every tenth buffer, while
                            // the percentage below is recomputed for each buffer.
                            if (counter >= 10) {
                                counter = 0;
                                total_counter = new BigDecimal(total / 1024d).divide(new BigDecimal(1024d), 2, RoundingMode.CEILING).doubleValue();
                            }
                            counter++;

                            // For example, 2,500,000 of 5,000,000 bytes gives 50.
                            final int publish = (int) ((((double) total) / lengthOfFile) * 100);
                            if (activity != null) {
                                final String publish_message = context.getString(R.string.progress_loaded)
                                        + " " + String.format("%.2f", total_counter)
                                        + " " + context.getString(R.string.mb)
                                        + " " + context.getString(R.string.progress_from)
                                        + " " + total_size
                                        + " " + context.getString(R.string.mb) + " (" + publish + "%)";

                                // Views can only be touched on the UI thread, so each buffer posts
                                // one update there.
                                activity.runOnUiThread(() -> {
                                    if (is_progress) {
                                        custom_progress.setProgress(publish);
                                        custom_message.setText(publish_message);
                                    }
                                });
                            }
                        }
                    }
                }

                // close streams
                output.close();
                input.close();
            } catch (IOException e) {
                // A failure marks the whole run as failed, but the loop goes on with the next
                // entry.
                Logger.e(Tag, "", e, true);
                is_error = true;
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, true);
                is_error = true;
            }
        }

        result = (is_error) ? DOWNLOAD_STATUS_FAIL :
                ((is_interrupt > 0) ? is_interrupt : DOWNLOAD_STATUS_OK);

        Logger.v(Tag, "doInBackground end. Time = " + System.currentTimeMillis(),false);

        // With no activity, the dialog is not dismissed and the delegate is never called.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Logger.v(Tag, "PostExecute start. Time = " + System.currentTimeMillis(),false);

                if (is_progress) {
                    try {
                        progressDialog.dismiss();
                    } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                    }
                }
                try {
                    if (delegate != null) {
                        delegate.download_process_finish(result);
                    }
                } catch (NullPointerException e) {
                    Logger.e("Post Execute", "", e, false);
                }
            });
        }
    }

    private String get_file_name(String url) {
        String filename;
        try {
            filename = url.substring(url.lastIndexOf("/") + 1);
        } catch (IndexOutOfBoundsException e) {
            Logger.e(Tag, "", e, true);
            filename = "";
        }
        return filename;
    }
}
