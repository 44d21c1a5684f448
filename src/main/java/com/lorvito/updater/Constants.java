package com.lorvito.updater;

import java.util.concurrent.TimeUnit;

public class Constants {
    /** When the next update check is due after the user closed the dialog: one day later. */
    public static final long NEXT_UPDATE_TIME = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
}
