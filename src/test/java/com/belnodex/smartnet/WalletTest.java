/*
 * These tests drive the wallet transfer screen from the dashboard. A click sends the command "ST
 * <user id>A<amount>P<pin>" as a request, or as an SMS in SMS mode, and shows the reply in an
 * alert. A successful reply stores a wallet row under the mode name ("GPRS" or "SMS") with the
 * typed amount and the balance taken from the reply. An empty pin, a refused transfer, an error
 * status or a dropped connection stores nothing. A last test checks that the wallet history screen
 * lists the stored rows.
 */
package com.belnodex.smartnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.WalletHistory;
import com.belnodex.smartnet.activities.WalletTransferActivity;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.model.TransactionHistoryData;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;

public class WalletTest extends AppTest {

    /**
     * Counted by spaces, the new balance "500.00" is the 11th word. The stored row is expected to
     * carry exactly that text as its current balance.
     */
    private static final String TRANSFERRED = "Rs 500.00 Transferred to M1002 successfully. Your new balance is 500.00 Rs";

    @Test
    public void transferStoresTheWalletRowWithTheNewBalance() {
        WalletTransferActivity transfer = openTransfer(logIn());
        // Replies are keyed by the exact request text. This command is built from the fields
        // openTransfer fills in: M1002, 500 and 1234.
        replies.put("ST M1002A500P1234", TRANSFERRED);
        transfer.findViewById(R.id.transfer_button).performClick();
        awaitRequest("ST M1002A500P1234");

        assertAlert(TRANSFERRED);
        TransactionHistoryData row = new DBHelper(app).getWalletHistory("GPRS").get(0);
        // The amount is the typed "500", not the reply's "500.00", while the balance comes from
        // the reply. The status is stored as "SUCCESS".
        assertEquals("M1002 500 500.00 SUCCESS", row.getNumber() + " " + row.getAmount() + " " + row.getCurrentBal() + " " + row.getStatus());
        // After a successful transfer the amount field is emptied, so a second click cannot resend
        // the same amount without retyping it.
        assertEquals("", text(transfer.getWindow().getDecorView(), R.id.amountEdittext));
    }

    @Test
    public void refusedTransfersAndEmptyFieldsStoreNothing() {
        WalletTransferActivity transfer = openTransfer(logIn());
        type(transfer, R.id.pinEdittext, "");
        transfer.findViewById(R.id.transfer_button).performClick();
        // The empty pin is caught on the field itself, before any request is expected.
        assertEquals("Enter Pin", ((EditText) transfer.findViewById(R.id.pinEdittext)).getError().toString());

        type(transfer, R.id.pinEdittext, "9999");
        replies.put("ST M1002A500P9999", "PIN Error, please check your PIN");
        transfer.findViewById(R.id.transfer_button).performClick();
        awaitRequest("ST M1002A500P9999");
        // The alert shows the server's text with "Please Try Again" appended directly, with no
        // space between them.
        assertAlert("PIN Error, please check your PINPlease Try Again");

        // An error status or a dropped connection is reported.
        for (MockResponse failure : new MockResponse[]{SERVER_ERROR, DROPPED}) {
            assertReported(transfer.getWindow().getDecorView(), R.id.transfer_button, "ST M1002A500P9999", failure, "An Error Occured. Try Again");
        }
        // None of the refusals or failures above left a wallet row.
        assertTrue(new DBHelper(app).getWalletHistory("GPRS").isEmpty());
    }

    @Test
    public void smsModeSendsTheTransferBySmsAndStoresIt() {
        smsMode();
        WalletTransferActivity transfer = openTransfer(logIn());
        // No reply is registered here. In SMS mode the click hands the command to SmsManager, and
        // the Robolectric shadow records it as the last text sent.
        transfer.findViewById(R.id.transfer_button).performClick();

        assertEquals("ST M1002A500P1234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // SMS transfers are kept apart from GPRS ones by the mode name passed to getWalletHistory.
        assertEquals(1, new DBHelper(app).getWalletHistory("SMS").size());
        assertTrue(new DBHelper(app).getWalletHistory("GPRS").isEmpty());
    }

    @Test
    public void walletHistoryListsTheStoredTransfers() {
        DashBoardFragment dash = logIn();
        WalletTransferActivity transfer = openTransfer(dash);
        replies.put("ST M1002A500P1234", TRANSFERRED);
        transfer.findViewById(R.id.transfer_button).performClick();
        // The test waits for the stored row rather than for the request, because the history
        // screen reads the database.
        await(() -> new DBHelper(app).getWalletHistory("GPRS").size() == 1);

        // In this test, tile 8 is the one whose started activity is WalletHistory, and tile 4
        // starts WalletTransferActivity.
        tapTile(dash, 8);
        WalletHistory history = start(WalletHistory.class, shadowOf(dash).getNextStartedActivity());
        ListView list = history.findViewById(R.id.activity_main_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TransactionHistoryData) list.getAdapter().getItem(0)).getNumber().equals("M1002"));
    }

    /**
     * This taps the transfer tile, starts the activity the dashboard fired, and fills a valid
     * transfer of 500 to M1002 with pin 1234. Each test then clicks or changes fields from there.
     */
    private static WalletTransferActivity openTransfer(DashBoardFragment dash) {
        tapTile(dash, 4);
        WalletTransferActivity transfer = start(WalletTransferActivity.class, shadowOf(dash).getNextStartedActivity());
        type(transfer, R.id.userIdEdittext, "M1002");
        type(transfer, R.id.amountEdittext, "500");
        type(transfer, R.id.pinEdittext, "1234");
        return transfer;
    }
}
