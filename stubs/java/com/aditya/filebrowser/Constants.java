/*
 * Stand-in for the aditya file browser library (served by no registry here): its option names.
 */
package com.aditya.filebrowser;

public class Constants {
    public enum SELECTION_MODES {SINGLE_SELECTION, MULTIPLE_SELECTION}

    public enum FILTER_OPTIONS {FILES, FOLDER, ALL}
}
