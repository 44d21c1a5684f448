package com.app.rtt.reports;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.R;

/**
 * Hosts the report form. Opened from the main screen and from ReportWorker's notification, whose
 * "result" extra is shown in the form. While the form is on screen WorkerHandler's state is 1.
 */
public class MainReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.report_container, new ReportFragment(), "reportform").commitNow();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The form's view exists from onStart on, so the handed-over result is shown here.
        if (getIntent().hasExtra("result")) {
            ((ReportFragment) getSupportFragmentManager().findFragmentByTag("reportform"))
                    .showResult(getIntent().getIntExtra("result", ReportWorker.RESULT_FAILURE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App_Application.getInstance().getWorkerHandler().setState(1);
    }

    @Override
    protected void onPause() {
        App_Application.getInstance().getWorkerHandler().setState(0);
        super.onPause();
    }
}
