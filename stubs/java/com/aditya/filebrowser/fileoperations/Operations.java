/*
 * Stand-in for the aditya file browser's Operations: holds the chooser's filter option.
 */
package com.aditya.filebrowser.fileoperations;

import android.content.Context;

import com.aditya.filebrowser.Constants;

public class Operations {
    private static Operations instance;
    private Constants.FILTER_OPTIONS currentFilterOption = Constants.FILTER_OPTIONS.ALL;

    public static synchronized Operations getInstance(Context context) {
        if (instance == null) instance = new Operations();
        return instance;
    }

    public void setmCurrentFilterOption(Constants.FILTER_OPTIONS option) {
        currentFilterOption = option;
    }

    public Constants.FILTER_OPTIONS getmCurrentFilterOption() {
        return currentFilterOption;
    }
}
