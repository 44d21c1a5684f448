package com.app.lgtregistration;

/**
 * Receives the server's answer of a registration task on the main thread.
 */
public interface ThreadComplete {
    void processFinish(String output);
}
