package com.lib.downloadfile;

/**
 * Told the outcome of a DownloadFileThread: 1 done, 2 partial, 3 interrupted, 4 failed.
 */
public interface DownloadTaskComplete {
    void download_process_finish(int result);
}
