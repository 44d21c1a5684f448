package com.app.rtt.settings;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.R;
import com.lib.customtools.CustomTools;

import java.io.File;

/**
 * Shows the map download page of its data Uri. A file downloaded there goes through
 * DownloadManager into the "download" folder of "map_folder", and its id is added to download_ids,
 * so that DownloadStatusReceiver moves it into the mapsforge folder when it is complete.
 */
public class Activity_Web extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String mapFolder = getIntent().getStringExtra("map_folder");
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationUri(Uri.fromFile(new File(mapFolder + "/download", name)));
            long id = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String ids = preferences.getString("download_ids", "");
            preferences.edit().putString("download_ids", ids.isEmpty() ? String.valueOf(id) : ids + "," + id).commit();
            CustomTools.ShowToast(this, getString(R.string.map_download_started, name));
        });
        if (getIntent().getData() != null) webView.loadUrl(getIntent().getData().toString());
    }
}
