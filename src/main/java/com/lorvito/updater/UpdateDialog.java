/*
 * Shows an update prompt as a floating dialog inside a host activity, and when the user accepts,
 * downloads the APK and hands it to the system installer. The dialog is built from the extras that
 * Updater.create_ask_dlg_intent puts on the launching intent. onCreate reads those extras into
 * fields, picks a layout and colours by theme, sizes the dialog to the visible display frame and
 * wires the buttons. The update button starts a DownloadFileThread with this activity as its
 * delegate, so download_process_finish receives the outcome and uses the DownloadParam kept in
 * apk_url to rebuild the file path. Closing through the close button or the dialog's back key runs
 * close_window, which may store the next check time before finishing.
 */
package com.lorvito.updater;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lib.downloadfile.DownloadFileThread;
import com.lib.downloadfile.DownloadParam;
import com.lib.downloadfile.DownloadTaskComplete;
import com.lib.logger.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class UpdateDialog extends Activity implements DownloadTaskComplete
{
    private static final String Tag = "ChangesDlg";
    private String package_name = "";
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private long file_size = 0;
    /**
     * Holds one DownloadParam, built in onCreate from the apk_url and app_folder extras;
     * download_process_finish reads index 0 of it to locate the downloaded file.
     */
    private ArrayList<DownloadParam> apk_url;
    /**
     * Copied from the save_timestamp extra; decides whether save_timestamp writes anything when
     * the window closes.
     */
    private boolean save_timestamp_onclose = false;
    /**
     * Kept as a field so close_window, onKeyDown and onDestroy can dismiss the same dialog that
     * onCreate showed.
     */
    private Dialog dlg = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // apply the language chosen in the preferences
        if(PreferenceManager.getDefaultSharedPreferences(this).contains("pref_language")) {
            try {
                int language = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "1"));

                // only when properly set
                if (language > 0)
                {
                    Locale locale;
                    switch (language)
                    {
                        case 1: locale = new Locale( "en" ); break;
                        case 2: locale = new Locale( "ru" ); break;
                        case 3: locale = new Locale( "es" ); break;
                        case 4: locale = new Locale( "et" ); break;
                        default: locale = new Locale( "en" ); break;
                    }

                    Locale.setDefault( locale );
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getResources().updateConfiguration( config, getResources().getDisplayMetrics() );
                }
            }
            catch(NumberFormatException ex)
            {
            }
        }

        Bundle b = null;
        try
        {
            b = getIntent().getExtras();
        }
        catch(NullPointerException ex)
        {
            Logger.e(Tag, "", ex, false);
        }

        String dlg_message = "";
        int btn_count = 1;

        String app_folder = "";
        String apk_url_string = "";
        int color_theme = 0;

        // Each extra is read in its own try block. With no extras, b is null, every getter throws
        // NullPointerException, and each variable keeps its initial default. With extras but a
        // missing key, getString yields null and the numeric and boolean getters yield 0 or false.
        try
        {
            dlg_message = b.getString("dlg_message");
        }
        catch(NullPointerException ex)
        {
            Logger.e(Tag, "", ex, false);
        }

        try
        {
            // A missing btn_count becomes 0 rather than 1, so the update button stays visible
            // unless the caller passes exactly 1.
            btn_count = b.getInt("btn_count");
        }
        catch(NullPointerException ex)
        {
            Logger.e(Tag, "", ex, false);
        }

        try
        {
            package_name = b.getString("package_name");
        }
        catch(NullPointerException ex)
        {
            Logger.e(Tag, "", ex, false);
        }

        try
        {
            app_folder = b.getString("app_folder");
        }
        catch(NullPointerException ex)
        {
            Logger.e(Tag, "", ex, false);
        }

        try
        {
            apk_url_string = b.getString("apk_url");
        }
        catch(NullPointerException ex)
        {
            Logger.e(Tag, "", ex, false);
        }

        try
        {
            file_size = b.getLong("file_size");
        }
        catch(NullPointerException ex)
        {
            Logger.e(Tag, "", ex, false);
        }

        try
        {
            save_timestamp_onclose = b.getBoolean("save_timestamp");
        }
        catch(NullPointerException ex)
        {
            Logger.e(Tag, "", ex, false);
        }

        try
        {
            color_theme = b.getInt("color_theme");
        }
        catch(NullPointerException ex)
        {
            Logger.e(Tag, "", ex, false);
        }
        catch(NumberFormatException ex)
        {
            Logger.e(Tag, "", ex, false);
        }

        DownloadParam dp = new DownloadParam();
        dp.set_url(apk_url_string);
        dp.set_folder(app_folder);

        apk_url = new ArrayList<>();
        apk_url.add(dp);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        int dlg_layout = R.layout.ask_dlg;

        // Only value 1 selects the white layout; any other theme value keeps the default layout.
        if(color_theme == 1)
            {
                dlg_layout = R.layout.ask_dlg_white;
            }


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(dlg_layout, null, false);
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        // The visible display frame excludes system bars, so the sizes below are fractions of the
        // usable width.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // The panel theme plus a fully transparent background leaves only the inflated layout
        // visible.
        dlg = new Dialog(this, android.R.style.Theme_Panel);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dlg.setContentView(view);
        int orientation = getResources().getConfiguration().orientation;
        Logger.i(Tag, String.valueOf(orientation), false);
        // Both dimensions come from the width. With a frame 2000 px wide, landscape gives 1400 x
        // 1000, and a portrait frame 1080 px wide gives 972 x 972. Any other orientation keeps the
        // dialog's default size.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Logger.i(Tag, "landscape", false);
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
            Logger.i(Tag, "portrait" ,false);
        }
        TextView tv_dlg_txt = dlg.findViewById(R.id.dlg_text);
        tv_dlg_txt.setText(dlg_message);
        Button close_button = dlg.findViewById(R.id.close_dlg);
        close_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                close_window();
            }
        });

        View text_line1 = dlg.findViewById(R.id.view_devider1);
        View text_line2 = dlg.findViewById(R.id.view_devider2);

        Button update_button = dlg.findViewById(R.id.update_from_apk);

        // INVISIBLE rather than GONE keeps the hidden button and dividers occupying their space,
        // so the layout does not shift.
        if(btn_count == 1)
        {
            update_button.setVisibility(View.INVISIBLE);
            text_line1.setVisibility(View.INVISIBLE);
            text_line2.setVisibility(View.INVISIBLE);
        }

        update_button.setOnClickListener(vv -> {

            // Setting delegate to this routes the download's result code to
            // download_process_finish.
            DownloadFileThread down = new DownloadFileThread(this, apk_url, getString(R.string.progress_caption), this, true,2);
            down.delegate = this;
            down.start();
        });

        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on key release makes one press close once; returning false lets the
                // dialog's own cancel handling still see the event.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    close_window();
                return false;
            }
        });

        if(color_theme == 1)
        {
            text_line1.setBackgroundColor(Color.rgb(150, 150, 150));
            text_line2.setBackgroundColor(Color.rgb(150, 150, 150));
            tv_dlg_txt.setTextColor(Color.BLACK);
            close_button.setTextColor(Color.BLACK);
            update_button.setTextColor(Color.BLACK);
        }

        // Showing a dialog on a finishing or destroyed activity would fail to attach a window, so
        // it is only shown while the activity is alive.
        if (isFinishing() || isDestroyed())
        {
            // We don't want to show the popup if the activity is finishing or destroyed
        }
        else
        {
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
    }

    private void save_timestamp()
    {
        // Stores Constants.NEXT_UPDATE_TIME under update_timestamp with a synchronous commit,
        // logging it as day.month.year.
        if(save_timestamp_onclose)
        {
            long date = Constants.NEXT_UPDATE_TIME;
            Logger.i(Tag, "next update check: " + new SimpleDateFormat("dd.MM.yyyy").format(date), true);
            settings_editor.putLong("update_timestamp", date);
            settings_editor.commit();
        }
    }

    private void close_window()
    {
        // The timestamp is written before finish so the preference is saved even though the
        // activity goes away immediately after.
        save_timestamp();
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100006);
        if(dlg != null)
            dlg.dismiss();
        // Dismissing first detaches the dialog window before the activity that owns it finishes.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Logger.v(Tag, "onKeyDown", false);
        // Unlike close_window, this path neither saves the timestamp nor cancels the notification,
        // and the key is still passed on to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if(dlg != null)
                dlg.dismiss();
            finish();
        }

        Logger.v(Tag, "return super.onKeyDown(keyCode, event)", false);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed first.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void download_process_finish(int result)
    {
        DownloadParam dp = apk_url.get(0);

        String file_name = "";
        try
        {
            file_name = dp.get_url().substring(dp.get_url().lastIndexOf("/") + 1, dp.get_url().length());
        }
        catch (IndexOutOfBoundsException ex)
        {
            Logger.e(Tag, "", ex, true);
        }
        catch (NullPointerException ex)
        {
            Logger.e(Tag, "", ex, true);
        }

        // Result 1 launches the installer. Results 2 and 3 delete whatever file exists at the
        // path. Result 4 only logs, and any other value does nothing.
        if (result == 1)
        {
            File file = new File(dp.get_folder() + "/" + file_name);
            try
            {
                // From Android N on, file URIs cannot be shared with other apps, so the file goes
                // through a FileProvider. Its authority, package name plus ".fileprovider", must
                // match a provider the app declares, and the read grant lets the installer open
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    Uri apkUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.startActivity(intent);
                }
                else
                {
                    // Older versions accept a plain file URI with the APK MIME type; NEW_TASK is
                    // set so the installer opens in its own task.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(intent);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (result == 2 || result == 3)
        {
            // Removes the file at the expected path so a later download starts without a leftover
            // copy.
            File file_apk = new File(dp.get_folder() + "/" + file_name);
            if(file_apk.exists())
                file_apk.delete();
        }
        else if(result == 4)
        {
            Logger.e(Tag, "Download of file failed", true);
        }
    }
}
