/*
 * Drives JournalActivity under Robolectric against the TrackingServer that Session.start returns
 * for each test. open builds the activity and idles until its JournalViewModel holds a journal
 * result, so assertions read a finished load. The tests cover today's six rows, the 120-second
 * cache, a picked period, a missing connection, the event filter dialog with the rtt slot of
 * JournalFilter, and rows whose position does not parse.
 */
package com.app.rtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.host.Screens;
import com.app.rtt.host.Session;
import com.app.rtt.journal.JournalActivity;
import com.app.rtt.journal.JournalFilter;
import com.app.rtt.journal.JournalViewModel;
import com.app.rtt.reports.ReportViewModel;
import com.app.rtt.viewer.R;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.RangeDateSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.TrackingServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    private Application app;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Session.start(app);
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start a fresh one.
        server.stop();
    }

    private JournalActivity open() {
        JournalActivity journal = Robolectric.buildActivity(JournalActivity.class).setup().get();
        JournalViewModel model = new ViewModelProvider(journal).get(JournalViewModel.class);
        // The journal result may arrive after setup returns, so rows are counted only once it is
        // set.
        Screens.idleUntil(() -> model.getJournalResultData().getValue() != null);
        return journal;
    }

    private static int rows(JournalActivity journal) {
        return ((ListView) journal.findViewById(R.id.journal_list)).getAdapter().getCount();
    }

    @Test
    public void showsTodaysRowsAndReloadsFromTheCacheWithin120Seconds() {
        JournalActivity journal = open();
        assertEquals(6, rows(journal));
        assertTrue(((ListView) journal.findViewById(R.id.journal_list)).getAdapter().getItem(0).toString().contains("Tracker switched on"));
        long loaded = System.currentTimeMillis() - 100000;
        // A load time 100 s ago is inside the 120-second window, and the server address now points
        // elsewhere, so the second open can show six rows only from the cache.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server_address", "http://127.0.0.1:1")
                .putLong("journal_load_time", loaded).commit();
        assertEquals(6, rows(open()));
        // A cache hit keeps the server load's time, so the cache still ends 120 s after it.
        assertEquals(loaded, PreferenceManager.getDefaultSharedPreferences(app).getLong("journal_load_time", 0));
    }

    @Test
    public void aPeriodPickedWithin120SecondsShowsItsOwnRows() throws Exception {
        JournalActivity journal = open();
        assertEquals(6, rows(journal));
        journal.findViewById(R.id.journal_period).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) journal.getSupportFragmentManager().findFragmentByTag("period");
        // The picker's selection is set through its private dateSelector field, which avoids
        // tapping days in the calendar view.
        Field selector = MaterialDatePicker.class.getDeclaredField("dateSelector");
        selector.setAccessible(true);
        // One day is 86 400 000 ms, so start and end both fall on yesterday's UTC midnight, a
        // one-day range.
        long yesterday = MaterialDatePicker.todayInUtcMilliseconds() - 86400000L;
        ((RangeDateSelector) selector.get(picker)).setSelection(new Pair<>(yesterday, yesterday));
        picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        // A single row at 17:30:00 shows that the picked period was loaded, even though today's
        // cached load was under 120 s old.
        Screens.idleUntil(() -> rows(journal) == 1);
        assertTrue(((ListView) journal.findViewById(R.id.journal_list)).getAdapter().getItem(0).toString().contains("17:30:00"));
    }

    @Test
    public void noConnectionShowsTheFailure() {
        // A null active network reads as no connection, so the list stays empty and the status
        // line shows journal_load_error.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        JournalActivity journal = open();
        assertEquals(0, rows(journal));
        assertEquals(app.getString(R.string.journal_load_error),
                ((android.widget.TextView) journal.findViewById(R.id.journal_status)).getText().toString());
    }

    @Test
    public void filterDialogHidesAnEventGroupAndKeepsItsBoxes() {
        JournalActivity journal = open();
        journal.findViewById(R.id.journal_filter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.rtt_check)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.sort_down_check)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unchecking rtt and ticking sort down leave four of the six rows, with a Van row first.
        Screens.idleUntil(() -> rows(journal) == 4);
        assertTrue(((ListView) journal.findViewById(R.id.journal_list)).getAdapter().getItem(0).toString().contains("Van"));

        // A new JournalFilter reads back what the dialog stored, so the unchecked rtt box and the
        // descending sort outlive the dialog.
        JournalFilter filter = new JournalFilter(app);
        CheckBox rtt = new CheckBox(app);
        rtt.setId(R.id.rtt_check);
        assertFalse(filter.getEventCheck(rtt));
        assertEquals(JournalFilter.SORT_BY_DATE_DOWN, filter.getSortType());
    }

    @Test
    public void rttSlotGatesTheTerminalEvents() {
        JournalFilter filter = new JournalFilter(app);
        // The slot is chosen by the checkbox id alone, so a bare CheckBox given rtt_check stands
        // for the dialog's box.
        CheckBox rtt = new CheckBox(app);
        rtt.setId(R.id.rtt_check);
        assertTrue(Arrays.asList(filter.getEventsList()).contains(100));
        filter.setEventCheck(rtt, false);
        List<Integer> codes = Arrays.asList(filter.getEventsList());
        // With the rtt slot off, codes 100 and 121 leave the event list while 21 stays.
        assertFalse(codes.contains(100));
        assertFalse(codes.contains(121));
        assertTrue(codes.contains(21));
    }

    @Test
    public void aPositionThatDoesNotParseLeavesNoCoordinates() {
        JournalActivity journal = open();
        List<ReportViewModel.EventRow> rows = new ViewModelProvider(journal).get(JournalViewModel.class).getEventRows().getValue();
        for (ReportViewModel.EventRow row : rows) {
            // A row whose position did not parse keeps longitude 0 and an empty address and link,
            // while a parsed row keeps latitude 59.441. If neither description appears, the loop
            // checks nothing.
            if (row.getDescription().equals("Left zone Office")) {
                assertEquals(0, row.getLongitude(), 0);
                assertEquals("", row.getAddress() + row.getLink());
            }
            if (row.getDescription().equals("Entered zone Office")) assertEquals(59.441, row.getLatitude(), 1e-9);
        }
    }
}
