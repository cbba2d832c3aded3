/*
 * Drives the pending-recharge and recharge-history screens, reaching each one from a dashboard
 * tile or with a direct intent. Server answers are registered by request text in replies or
 * responses, and rows are written straight into DBHelper. A search types into the search field and
 * clicks the search icon, which sends CR followed by the typed text. A DataRefresh local broadcast
 * or the scheduled alarm makes an open history reload from the database. The retry tests start the
 * dashboard with a RetryRecharge intent and check which recharge dialog it shows, filled from the
 * extras.
 */
package com.belnodex.smartnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.PendingRechargeHistory;
import com.belnodex.smartnet.activities.RechargeHistory;
import com.belnodex.smartnet.dialog_fragment.DTHRechargeDialogFragment;
import com.belnodex.smartnet.dialog_fragment.PostpaidRechargeDialogFragment;
import com.belnodex.smartnet.dialog_fragment.UtilityRechargeDialogFragment;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.model.TransactionHistoryData;

import org.junit.Test;

public class HistoryTest extends AppTest {

    @Test
    public void checkStatusListsThePendingRechargesAndSearchesByRef() {
        DashBoardFragment dash = logIn();
        // The reply is split on semicolons: the first piece is a heading and each later piece is
        // one pending row, so this reply yields two rows, with the second number at position 1.
        replies.put("SENDPENDING", "Your pending recharges;17-12-2026 10:00:00 9810012345 149 Pending;17-12-2026 10:05:00 9811012345 99 Pending");
        // Tile 6 starts the pending-recharge screen, which is taken as the dashboard's next
        // started activity.
        tapTile(dash, 6);
        PendingRechargeHistory status = start(PendingRechargeHistory.class, shadowOf(dash).getNextStartedActivity());
        ListView list = status.findViewById(R.id.activity_main_listview);
        // The list is filled only after the SENDPENDING reply arrives, so the adapter can still be
        // null when the wait begins.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("9811012345", row(list, 1).getNumber());

        // Searching for R7 sends CRR7, and its single row replaces the two pending ones, so the
        // count drops to 1.
        replies.put("CRR7", "17-12-2026 10:00:00 9810012345 149 Success");
        type(status, R.id.edittextSearchByNumber, "R7");
        status.findViewById(R.id.imageViewSearch).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Success", row(list, 0).getStatus());
    }

    @Test
    public void checkStatusSaysWhenNothingIsPending() {
        logIn();
        PendingRechargeHistory status = start(PendingRechargeHistory.class, new Intent(app, PendingRechargeHistory.class));
        // This test sets no SENDPENDING reply, and the screen then shows the not-found text in its
        // empty view.
        assertEventually("Number not found", () -> text(status.getWindow().getDecorView(), R.id.empty_view));

        responses.put("SENDPENDING", SERVER_ERROR);
        // Clearing the log makes awaitRequest wait for the second screen's own request instead of
        // matching the first screen's.
        requests.clear();
        PendingRechargeHistory failed = start(PendingRechargeHistory.class, new Intent(app, PendingRechargeHistory.class));
        awaitRequest("SENDPENDING");
        // A failed request must still hide the progress bar; nothing else is checked for the
        // error.
        await(() -> failed.findViewById(R.id.registrationProgressBar).getVisibility() == View.GONE);
    }

    @Test
    public void rechargeHistoryListsStoredRowsReloadsAndSearchesTheServer() {
        DashBoardFragment dash = logIn();
        DBHelper db = new DBHelper(app);
        // One row goes to the online table and one to the SMS table. Outside SMS mode the history
        // lists only the online row, hence the count of 1. The two balance arguments, 1000.0 and
        // 851.0, differ by the 149 recharged.
        db.insertRechargeTransaction("9810012345", "AIRTEL", "149", "17-12-2026", "10:00:00", "T1", "R7", "Pending", "M1001", "M", "", "1000.0", "RA", "851.0");
        db.insertRechargeTransactionSMS("9811012345", "AIRTEL", "99", "17-12-2026", "10:05:00", "T2", "", "Pending", "M1001", "M", "", "851.0", "RA");
        tapTile(dash, 7);
        RechargeHistory history = start(RechargeHistory.class, shadowOf(dash).getNextStartedActivity());
        ListView list = history.findViewById(R.id.activity_main_listview);
        assertEquals(1, list.getAdapter().getCount());

        // The status changes only in the database; the list shows it after the DataRefresh
        // broadcast makes the screen reload.
        db.updateRechargeStatus("R7", "Success");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("DataRefresh"));
        await(() -> "Success".equals(row(list, 0).getStatus()));

        // A number search sends CR plus the number, and both reply rows are listed in reply order,
        // so the failed one is second.
        replies.put("CR9811012345", "17-12-2026 10:05:00 9811012345 99 Success;17-12-2026 09:00:00 9811012345 10 Failed");
        type(history, R.id.edittextSearchByNumber, "9811012345");
        history.findViewById(R.id.imageViewSearch).performClick();
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Failed", row(list, 1).getStatus());

        // No reply is set for this number, and the screen reports it as not found.
        type(history, R.id.edittextSearchByNumber, "9000000000");
        history.findViewById(R.id.imageViewSearch).performClick();
        assertEventually("Number not found Please Try Again", () -> text(history.getWindow().getDecorView(), R.id.empty_view));

        // A server error on a search must also end with the progress bar hidden.
        responses.put("CR9000000001", SERVER_ERROR);
        type(history, R.id.edittextSearchByNumber, "9000000001");
        history.findViewById(R.id.imageViewSearch).performClick();
        awaitRequest("CR9000000001");
        await(() -> history.findViewById(R.id.registrationProgressBar).getVisibility() == View.GONE);
    }

    @Test
    public void aRefreshFillsAHistoryThatOpenedEmpty() {
        logIn();
        RechargeHistory history = start(RechargeHistory.class, new Intent(app, RechargeHistory.class));
        // The screen opened with no rows. The row inserted afterwards appears only after the
        // broadcast, and the wait lets that reload happen before the list is read.
        new DBHelper(app).insertRechargeTransaction("9810012345", "AIRTEL", "149", "17-12-2026", "10:00:00", "T1", "R7", "Success", "M1001", "M", "", "1000.0", "RA", "851.0");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("DataRefresh"));
        await(() -> true);

        ListView list = history.findViewById(R.id.activity_main_listview);
        assertEquals("9810012345", row(list, 0).getNumber());
        // Once there are rows, the empty view is hidden.
        assertEquals(View.GONE, history.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void smsModeHistoryListsTheSmsRows() {
        smsMode();
        logIn();
        DBHelper db = new DBHelper(app);
        db.insertRechargeTransaction("9810012345", "AIRTEL", "149", "17-12-2026", "10:00:00", "T1", "R7", "Pending", "M1001", "M", "", "1000.0", "RA", "851.0");
        db.insertRechargeTransactionSMS("9811012345", "AIRTEL", "99", "17-12-2026", "10:05:00", "T2", "", "Pending", "M1001", "M", "", "851.0", "RA");
        RechargeHistory history = start(RechargeHistory.class, new Intent(app, RechargeHistory.class));
        ListView list = history.findViewById(R.id.activity_main_listview);
        // In SMS mode only the SMS-table row is listed, and the search icon is gone.
        assertEquals("9811012345", row(list, 0).getNumber());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, history.findViewById(R.id.imageViewSearch).getVisibility());
    }

    @Test
    public void retryOfAStoredRowReopensItsDialogFilledIn() {
        logIn();
        new DBHelper(app).insertRechargeTransaction("9810012345", "AIRTEL", "149", "17-12-2026", "10:00:00", "T1", "R7", "Failed", "M1001", "M", "", "1000.0", "RA", "851.0");
        RechargeHistory history = start(RechargeHistory.class, new Intent(app, RechargeHistory.class));
        ListView list = history.findViewById(R.id.activity_main_listview);
        // Builds the first row's view straight from the adapter so its retry button can be clicked
        // without a laid-out list.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btnRetry).performClick();

        // Retry starts the dashboard, whose shown dialog carries the stored row's number, operator
        // and amount.
        DashBoardFragment dash = start(DashBoardFragment.class, shadowOf(history).getNextStartedActivity());
        View dialog = shownDialog(dash).getView();
        assertEquals("9810012345 AIRTEL 149", text(dialog, R.id.phone_editText) + " " + text(dialog, R.id.mobile_operator) + " " + text(dialog, R.id.amount_editText));
    }

    @Test
    public void retryOpensTheDialogOfEachTypeAndNoneForAnother() {
        logIn();
        // Operator types map to dialogs: D to DTH, P to postpaid and UTILITY to utility. An
        // unknown type opens no dialog, so retry returns null.
        assertEquals(DTHRechargeDialogFragment.class, retry("D", "DD").getClass());
        assertEquals(PostpaidRechargeDialogFragment.class, retry("P", "PA").getClass());
        DialogFragment utility = retry("UTILITY", "EB");
        assertEquals(UtilityRechargeDialogFragment.class, utility.getClass());
        // For a utility retry, the NUMBER extra fills the consumer-number field.
        assertEquals("9810012345", text(utility.getView(), R.id.edit_consumernumber));
        assertNull(retry("X", "XX"));
    }

    @Test
    public void backgroundRefreshStoresTheServersStatusAndReloadsTheHistory() throws Exception {
        logIn();
        DBHelper db = new DBHelper(app);
        db.insertRechargeTransaction("9810012345", "AIRTEL", "149", "17-12-2026", "10:00:00", "T1", "R5", "Pending", "M1001", "M", "", "1000.0", "RA", "851.0");
        db.insertRechargeTransaction("9811012345", "AIRTEL", "99", "17-12-2026", "10:05:00", "T2", "R6", "Success", "M1001", "M", "", "851.0", "RA", "752.0");
        // Only R5 is Pending, and its status check is set to answer Success.
        replies.put("CRR5", "17-12-2026 10:00:00 9810012345 149 Success");
        RechargeHistory history = start(RechargeHistory.class, new Intent(app, RechargeHistory.class));
        ListView list = history.findViewById(R.id.activity_main_listview);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm by sending its PendingIntent directly, without advancing
        // the clock.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // R5 was inserted first and is shown second, after the later R6, so position 1 is the row
        // being refreshed.
        await(() -> "Success".equals(row(list, 1).getStatus()));

        // Everything logged after the first three requests must be the one check for R5; the
        // Success row R6 is not queried again.
        assertEquals("[CRR5]", requests.subList(3, requests.size()).toString());
        // The server's status is written back to the database, not only shown.
        assertEquals("Success", db.getTransactionHistory().get(1).getStatus());
    }

    /**
     * Starts the dashboard the way a retry does, with operator type, code, number and amount as
     * extras. Returns the dialog it shows, or null when the fragment manager holds no fragments at
     * all.
     */
    private DialogFragment retry(String type, String opcode) {
        Intent intent = new Intent(app, DashBoardFragment.class).putExtra("ReportPage", "RetryRecharge").putExtra("OPERATOR_OPTYPE", type)
                .putExtra("OPID", opcode).putExtra("OPERATOR", "OPERATOR").putExtra("NUMBER", "9810012345").putExtra("AMOUNT", "100");
        DashBoardFragment dash = start(DashBoardFragment.class, intent);
        return dash.getSupportFragmentManager().getFragments().isEmpty() ? null : shownDialog(dash);
    }

    /**
     * Returns the data item behind a list position, not its view.
     */
    private static TransactionHistoryData row(ListView list, int position) {
        return (TransactionHistoryData) list.getAdapter().getItem(position);
    }
}
