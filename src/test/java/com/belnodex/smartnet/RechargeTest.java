/*
 * Tests each recharge dialog opened from the dashboard tiles: prepaid, DTH, postpaid and utility.
 * A dialog is filled by picking its operator from a list dialog and typing the fields; the
 * recharge button then sends a request built from the operator code, the number and the amount. An
 * accepted reply is shown in an alert, stored in DBHelper with the remaining balance, and followed
 * by a CR status check on the returned ref. Replies are scripted per request text, with
 * MockResponse used for error statuses, dropped connections and delays. A small ContentProvider
 * registered under the contacts authority supplies one contact with one number.
 */
package com.belnodex.smartnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.RechargePlanMainActivity;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.model.TransactionHistoryData;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

public class RechargeTest extends AppTest {

    /**
     * Operator-lookup reply whose data names the operator and the circle; the dialog puts these
     * into the operator field and the circle spinner.
     */
    private static final String AIRTEL_DELHI = "{\"result\":{\"data\":{\"operators\":\"AIRTEL\",\"circle\":\"Delhi NCR\"}}}";

    @Test
    public void prepaidDetectsOperatorAndCircleAndStoresTheAcceptedRecharge() {
        DashBoardFragment dash = logIn();
        // The lookup is keyed on the first five digits of the typed number.
        replies.put("/plan/operator?number=98100", AIRTEL_DELHI);
        // A recharge request is the operator code, the number, a lower-case a and the amount. The
        // accepted reply carries ref R7, which the status check CRR7 then uses.
        replies.put("RA9810012345a149", "REQUEST ACCEPTED ref=R7");
        replies.put("CRR7", "17-12-2026 10:00:00 9810012345 149 Pending");
        View dialog = open(dash, 0);
        type(dialog, R.id.phone_editText, "9810012345");
        await(() -> text(dialog, R.id.mobile_operator).equals("AIRTEL"));
        assertEquals("Delhi NCR", ((Spinner) dialog.findViewById(R.id.spinner_circle)).getSelectedItem().toString());

        type(dialog, R.id.amount_editText, "149");
        requests.clear();
        dialog.findViewById(R.id.recharge_button).performClick();
        await(() -> requests.size() == 4);

        // The balance check, the recharge, then the status refresh and the balance refresh in either order.
        assertEquals("[CB, RA9810012345a149]", requests.subList(0, 2).toString());
        assertTrue(requests.containsAll(Arrays.asList("CRR7", "CB")));
        assertAlert("REQUEST ACCEPTED ref=R7");
        // The stored balance after the 149 recharge is 851.0, and in the DTH test 300 leaves
        // 700.0; both fit a balance of 1000 before sending.
        TransactionHistoryData row = new DBHelper(app).getTransactionHistory().get(0);
        assertEquals("9810012345 AIRTEL 149 Pending M RA 851.0", row.getNumber() + " " + row.getOperator() + " " + row.getAmount() + " "
                + row.getStatus() + " " + row.getType() + " " + row.getOpcode() + " " + row.getCurrentBal());
    }

    @Test
    public void pickedOperatorAndChosenPlanFillThePrepaidDialog() {
        DashBoardFragment dash = logIn();
        View dialog = open(dash, 0);
        dialog.findViewById(R.id.mobile_operator).performClick();
        // Picking the operator by hand makes the tariff radio visible.
        pick(dash, "BSNL");
        assertEquals("BSNL", text(dialog, R.id.mobile_operator));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.radioTariffSelected).getVisibility());

        // With no number typed, the plan request uses the circle spinner's current item,
        // URL-encoded with %20 for the space.
        replies.put("/plan/plans?operator=BSNL&circle=Andhra%20Pradesh",
                "{\"plans\":[{\"amount\":\"99\",\"validity\":\"14 days\",\"description\":\"Calls\"},{\"amount\":\"199\",\"validity\":\"28 days\",\"description\":\"Data\"}]}");
        dialog.findViewById(R.id.view_plan_textView).performClick();
        // The plan screen is started for a result, and the test builds it itself from the recorded
        // intent.
        Intent planRequest = shadowOf(dash).getNextStartedActivityForResult().intent;
        RechargePlanMainActivity plans = start(RechargePlanMainActivity.class, planRequest);
        ListView list = plans.findViewById(R.id.planListView);
        await(() -> list.getAdapter() != null);
        // Clicking the second plan finishes the plan screen with that plan as its result.
        shadowOf(list).performItemClick(1);

        assertTrue(plans.isFinishing());
        // The result is handed back by hand, and the dialog's amount becomes the second plan's
        // 199.
        shadowOf(dash).receiveResult(planRequest, shadowOf(plans).getResultCode(), shadowOf(plans).getResultIntent());
        assertEquals("199", text(dialog, R.id.amount_editText));
    }

    @Test
    public void pickedContactGivesTheLastTenDigits() {
        // Registers the contacts provider and grants READ_CONTACTS so the dialog can query the
        // picked contact.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        DashBoardFragment dash = logIn();
        View dialog = open(dash, 0);
        dialog.findViewById(R.id.imageViewPicNumber).performClick();
        Intent pick = shadowOf(dash).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The pick result points at contact 7. The provider's number has a country prefix and
        // spaces, and only its last ten digits reach the phone field.
        shadowOf(dash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("9810012345", text(dialog, R.id.phone_editText));
    }

    @Test
    public void prepaidRepliesAndChecksKeepTheRightRows() {
        DashBoardFragment dash = logIn();
        View dialog = open(dash, 0);
        // A five-digit number is refused before anything is sent.
        type(dialog, R.id.phone_editText, "98100");
        dialog.findViewById(R.id.recharge_button).performClick();
        assertEquals("Enter Valid Number", ((android.widget.EditText) dialog.findViewById(R.id.phone_editText)).getError().toString());

        type(dialog, R.id.phone_editText, "9810012345");
        dialog.findViewById(R.id.mobile_operator).performClick();
        pick(dash, "AIRTEL");
        // 5000 exceeds the balance and is refused on the device. The request log stays empty, so
        // not even a balance check goes out.
        type(dialog, R.id.amount_editText, "5000");
        requests.clear();
        dialog.findViewById(R.id.recharge_button).performClick();
        assertAlert("Insufficient balance please try again");
        assertTrue(requests.isEmpty());

        type(dialog, R.id.amount_editText, "5");
        // An operator refusal is shown with Please Try Again appended directly to it, and no row
        // is kept.
        replies.put("RA9810012345a5", "RECHARGE VALUE NOT ACCEPTED FOR SELECTED OPERATOR");
        dialog.findViewById(R.id.recharge_button).performClick();
        awaitRequest("RA9810012345a5");
        assertAlert("RECHARGE VALUE NOT ACCEPTED FOR SELECTED OPERATORPlease Try Again");
        assertTrue(new DBHelper(app).getTransactionHistory().isEmpty());

        // A server failure keeps the attempt as Pending, once: the same recharge again adds no row.
        replies.put("RA9810012345a5", "Request send Error-1");
        // Sends the same failing recharge twice, clearing the log before each attempt so every
        // wait matches its own request.
        for (int attempt = 0; attempt < 2; attempt++) {
            requests.clear();
            dialog.findViewById(R.id.recharge_button).performClick();
            awaitRequest("RA9810012345a5");
        }
        assertAlert("Request send Error-1Please Try Again");
        List<TransactionHistoryData> rows = new DBHelper(app).getTransactionHistory();
        assertEquals(1, rows.size());
        assertEquals("Pending", rows.get(0).getStatus());
        // The fragment tagged operatorSelectionDialog is still attached after the failures.
        assertTrue(dash.getSupportFragmentManager().findFragmentByTag("operatorSelectionDialog").isAdded());
    }

    @Test
    public void errorStatusesDroppedConnectionsAndFailureRepliesAreReportedInEachDialog() {
        DashBoardFragment dash = logIn();
        // Each assertReported call pairs a request text with a response and the alert expected
        // after the button is clicked. An error status and a dropped connection both give the same
        // generic message.
        View prepaid = fill(dash, 0, "AIRTEL", "9810012345", "100");
        assertReported(prepaid, R.id.recharge_button, "RA9810012345a100", SERVER_ERROR, "An Error Occured. Try Again");
        assertReported(prepaid, R.id.recharge_button, "RA9810012345a100", DROPPED, "An Error Occured. Try Again");
        View dth = fill(dash, 1, "DISH TV", "123456789", "300");
        assertReported(dth, R.id.recharge_button, "DD123456789a300", SERVER_ERROR, "An Error Occured. Try Again");
        View postpaid = fill(dash, 2, "AIRTEL POSTPAID", "9810012345", "500");
        assertReported(postpaid, R.id.recharge_button, "PA9810012345a500", SERVER_ERROR, "An Error Occured. Try Again");
        View utility = open(dash, 5);
        utility.findViewById(R.id.mobile_operator).performClick();
        pick(dash, "BSES RAJDHANI");
        type(utility, R.id.edit_consumernumber, "CN777");
        type(utility, R.id.amount_editText, "20");
        // The utility request is the operator code, the consumer number, an upper-case A and the
        // amount.
        assertReported(utility, R.id.recharge_button, "EBCN777A20", SERVER_ERROR, "An Error Occured. Try Again");
        assertReported(utility, R.id.recharge_button, "EBCN777A20", DROPPED, "An Error Occured. Try Again");
        // Errors and dropped connections store nothing, in any dialog.
        assertTrue(new DBHelper(app).getTransactionHistory().isEmpty());

        // The server's failure reply is stored as a failure by the DTH and postpaid dialogs.
        MockResponse failure = new MockResponse().setBody("Request send Error-1");
        assertReported(dth, R.id.recharge_button, "DD123456789a300", failure, "Request send Error-1Please Try Again");
        assertReported(postpaid, R.id.recharge_button, "PA9810012345a500", failure, "Request send Error-1Please Try Again");
        List<TransactionHistoryData> rows = new DBHelper(app).getTransactionHistory();
        assertEquals("FAILURE FAILURE", rows.get(0).getStatus() + " " + rows.get(1).getStatus());
    }

    @Test
    public void aReplyAfterTheDialogClosedIsStillShownAndStored() {
        DashBoardFragment dash = logIn();
        // Both replies arrive after their dialogs are gone, and each is still stored, giving two
        // rows.
        sendThenClose(dash, fill(dash, 0, "AIRTEL", "9810012345", "100"), "RA9810012345a100", "R11");
        sendThenClose(dash, fill(dash, 1, "DISH TV", "123456789", "300"), "DD123456789a300", "R12");
        assertEquals(2, new DBHelper(app).getTransactionHistory().size());
    }

    @Test
    public void smsModeStoresTheRechargeAndSendsItBySms() {
        smsMode();
        DashBoardFragment dash = logIn();
        // Delivers a balance message before recharging in SMS mode.
        receiveSms("Allin1:M1001:Your current Balance is 800.00 Rs");
        fill(dash, 0, "AIRTEL", "9810012345", "100").findViewById(R.id.recharge_button).performClick();
        await(() -> true);

        // The SMS text is the same request text an online recharge would send.
        assertEquals("RA9810012345a100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        List<TransactionHistoryData> rows = new DBHelper(app).getTransactionHistorySMS();
        assertEquals(1, rows.size());
        assertEquals("Pending", rows.get(0).getStatus());
        // The row goes only to the SMS table, and no HTTP recharge is made.
        assertTrue(new DBHelper(app).getTransactionHistory().isEmpty());
        assertFalse(requests.contains("RA9810012345a100"));
    }

    @Test
    public void dthRechargeGoesOutWithThePickedOperator() {
        View dialog = fill(logIn(), 1, "DISH TV", "123456789", "300");
        replies.put("DD123456789a300", "REQUEST ACCEPTED ref=R8");
        dialog.findViewById(R.id.recharge_button).performClick();
        // Waiting for the CRR8 status check means the accepted reply has already been handled and
        // stored.
        awaitRequest("CRR8");

        TransactionHistoryData row = new DBHelper(app).getTransactionHistory().get(0);
        // DTH rows store type D and the remaining balance, 700.0 after 300.
        assertEquals("D DD DISH TV 700.0", row.getType() + " " + row.getOpcode() + " " + row.getOperator() + " " + row.getCurrentBal());
    }

    @Test
    public void postpaidBillGoesOutWithThePickedOperator() {
        View dialog = fill(logIn(), 2, "AIRTEL POSTPAID", "9810012345", "500");
        replies.put("PA9810012345a500", "REQUEST ACCEPTED ref=R9");
        dialog.findViewById(R.id.recharge_button).performClick();
        awaitRequest("CRR9");

        TransactionHistoryData row = new DBHelper(app).getTransactionHistory().get(0);
        // Postpaid rows store type P and start as Pending.
        assertEquals("P PA 500 Pending", row.getType() + " " + row.getOpcode() + " " + row.getAmount() + " " + row.getStatus());
    }

    @Test
    public void utilityBillIsSentAsTheCodeBuildsIt() {
        DashBoardFragment dash = logIn();
        View dialog = open(dash, 5);
        dialog.findViewById(R.id.mobile_operator).performClick();
        pick(dash, "BSES RAJDHANI");
        type(dialog, R.id.edit_consumernumber, "CN12345");
        type(dialog, R.id.stateCode, "DL");
        type(dialog, R.id.edit_customerName, "Ravi");
        type(dialog, R.id.amount_editText, "750");
        // Month index 0 is the first month: the date picker counts months from zero, while the
        // field shows them from 01.
        pickDate(dash, dialog, R.id.edit_billPeriod, 0, 1);
        assertEquals("01/01/2026", text(dialog, R.id.edit_billPeriod));

        dialog.findViewById(R.id.recharge_button).performClick();
        // With a from date but no to date, the click is refused with an error on the to field and
        // nothing is sent.
        assertEquals("Enter To Date", ((android.widget.EditText) dialog.findViewById(R.id.edit_billPeriodTo)).getError().toString());
        assertFalse(requests.contains("EBCN12345,DL,Ravi,01/01/2026TO01/31/2026A750"));

        pickDate(dash, dialog, R.id.edit_billPeriodTo, 0, 31);
        // The full request joins consumer number, state code, customer name and period with
        // commas; the from and to dates are joined by TO, then come A and the amount.
        replies.put("EBCN12345,DL,Ravi,01/01/2026TO01/31/2026A750", "REQUEST ACCEPTED ref=R10");
        dialog.findViewById(R.id.recharge_button).performClick();
        awaitRequest("CRR10");
        TransactionHistoryData row = new DBHelper(app).getTransactionHistory().get(0);
        // The stored row uses the consumer number as its number, with type UTILITY.
        assertEquals("CN12345 UTILITY EB 750", row.getNumber() + " " + row.getType() + " " + row.getOpcode() + " " + row.getAmount());

        // With no optional field the consumer number's trailing comma is the character dropped.
        View plain = open(dash, 5);
        plain.findViewById(R.id.mobile_operator).performClick();
        pick(dash, "BSES RAJDHANI");
        type(plain, R.id.edit_consumernumber, "CN777");
        type(plain, R.id.amount_editText, "20");
        plain.findViewById(R.id.recharge_button).performClick();
        awaitRequest("EBCN777A20");
    }

    /** Sends the filled dialog's recharge and closes the dialog before the server accepts it. */
    private void sendThenClose(DashBoardFragment dash, View dialog, String request, String ref) {
        // The dialog fragment is captured before sending so it can be dismissed while the reply is
        // still outstanding.
        DialogFragment shown = shownDialog(dash);
        // The 300 ms header delay holds back the reply until after the dialog is dismissed.
        responses.put(request, new MockResponse().setBody("REQUEST ACCEPTED ref=" + ref).setHeadersDelay(300, TimeUnit.MILLISECONDS));
        dialog.findViewById(R.id.recharge_button).performClick();
        // Dismisses only once the request has reached the server, so the reply lands on a closed
        // dialog.
        await(() -> requests.contains(request));
        shown.dismiss();
        // The status check and the alert still follow the late reply.
        awaitRequest("CR" + ref);
        assertAlert("REQUEST ACCEPTED ref=" + ref);
    }

    /**
     * Taps a tile and returns the root view of the dialog fragment it shows.
     */
    private static View open(DashBoardFragment dash, int tile) {
        tapTile(dash, tile);
        return shownDialog(dash).getView();
    }

    /** Opens the tile's recharge dialog and fills it in, the operator picked from the list. */
    private static View fill(DashBoardFragment dash, int tile, String operator, String number, String amount) {
        // Returns the dialog's root view so callers can click its button and read its fields.
        View dialog = open(dash, tile);
        dialog.findViewById(R.id.mobile_operator).performClick();
        pick(dash, operator);
        type(dialog, R.id.phone_editText, number);
        type(dialog, R.id.amount_editText, amount);
        return dialog;
    }

    /** Picks the operator of this name in the operator list shown last. */
    private static void pick(DashBoardFragment dash, String name) {
        // Items are matched by their toString text, and clickOnItem selects one as a user click
        // would. With no match, the test fails and names the operator.
        DialogFragment picker = shownDialog(dash);
        AlertDialog list = (AlertDialog) picker.getDialog();
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (list.getListView().getItemAtPosition(i).toString().equals(name)) {
                shadowOf(list).clickOnItem(i);
                await(() -> true);
                return;
            }
        }
        throw new AssertionError("no operator " + name);
    }

    /**
     * Opens the date picker from the field, selects the given day in the given zero-based month,
     * then presses OK so the dialog writes the date into the field.
     */
    private static void pickDate(DashBoardFragment dash, View dialog, int field, int month, int day) {
        dialog.findViewById(field).performClick();
        await(() -> true);
        // The picker lives in the framework fragment manager, not the support one that holds the
        // recharge dialogs.
        DatePickerDialog picker = (DatePickerDialog) dash.getFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.onDayOfMonthSelected(2026, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        await(() -> true);
    }

    /** The phone's contacts: contact 7 with one number. */
    public static class Contacts extends ContentProvider {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Any phone query gets one number with a country prefix and spaces; selection and
            // arguments are ignored.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{"+91 98100 12345"});
                return phones;
            }
            // Every other query, including the one for the picked contact, gets contact 7 with
            // HAS_PHONE_NUMBER set to 1.
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[]{"7", "1"});
            return contact;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Type lookups and writes are not supported and return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
