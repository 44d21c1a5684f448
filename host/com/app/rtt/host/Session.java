package com.app.rtt.host;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import stub.server.TrackingServer;

import java.lang.reflect.Field;
import java.nio.file.Path;

/**
 * Sets the app up as a signed-in user of the stand-in tracking server: starts the server on a free
 * loopback port, points pref_server_address at it, and stores the login and the device list.
 */
public class Session {
    public static final String CAR = "356938035643809";
    public static final String VAN = "356938035643817";
    public static final String DEVICES = "[{\"imei\":\"" + CAR + "\",\"name\":\"Car\"},{\"imei\":\"" + VAN + "\",\"name\":\"Van\"},"
            + "{\"imei\":\"356938035643841\",\"name\":\"Bus\",\"user\":\"anna\"}]";

    public static TrackingServer start(Context context) throws Exception {
        // Robolectric gives each test a new Application, but the ViewModel factory keeps the first
        // one in a static field: forget it, so that AndroidViewModels get this test's Application.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        TrackingServer server = new TrackingServer(Path.of("stubs/server/data.json"), 0).start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_server_address", server.address())
                .putString("pref_lgt_login", "demo")
                .putString("pref_lgt_password", "demo123")
                .putString("pref_devices_list", DEVICES)
                .commit();
        return server;
    }
}
