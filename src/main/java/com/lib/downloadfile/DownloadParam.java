package com.lib.downloadfile;

/**
 * One file to download: its address and the folder it is saved in.
 */
public class DownloadParam {
    private String url = "";
    private String folder = "";

    public void set_url(String url) {
        this.url = url;
    }

    public String get_url() {
        return url;
    }

    public void set_folder(String folder) {
        this.folder = folder;
    }

    public String get_folder() {
        return folder;
    }
}
