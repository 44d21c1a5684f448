package com.app.rtt.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics that the server offers for the STATS report, each an id and its name.
 */
public class StatObjects {
    private final List<StatObject> list = new ArrayList<>();

    public static class StatObject {
        public final String id;
        public final String name;

        public StatObject(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public List<StatObject> getList() {
        return list;
    }
}
