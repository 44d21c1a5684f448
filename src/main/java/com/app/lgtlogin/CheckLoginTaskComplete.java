package com.app.lgtlogin;

/**
 * Receives the server's answer of a login or account task on the main thread.
 */
public interface CheckLoginTaskComplete {
    void checkLoginProcessFinish(String output);
}
