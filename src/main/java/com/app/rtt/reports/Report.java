package com.app.rtt.reports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A report template as the form builds it and ReportWorker reads it (through Gson): its name,
 * type, the imeis of its trackers and the settings that its type reads.
 */
public class Report {
    public enum ReportType {EVENTS, MOVEMENT, GEOZONE, MOTO_HOURS, OIL, PARAMS, STATS}

    private String reportName = "";
    private ReportType reportType = ReportType.MOVEMENT;
    private List<String> assignedTrackers = new ArrayList<>();
    private Map<String, String> fields = new HashMap<>();

    public Report(String reportName, ReportType reportType, List<String> assignedTrackers, Map<String, String> fields) {
        this.reportName = reportName;
        this.reportType = reportType;
        this.assignedTrackers = assignedTrackers;
        this.fields = fields;
    }

    public String getReportName() {
        return reportName;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public List<String> getAssignedTrackers() {
        return assignedTrackers;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
