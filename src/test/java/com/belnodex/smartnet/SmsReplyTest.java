/*
 * These tests feed server replies in as SMS messages and check what each reply changes: the stored
 * balance preference, the dashboard balance label, and the status of stored SMS recharge rows.
 * Rows are matched to replies by the reply's details. A last test checks that the dashboard keeps
 * exactly one receiver for the local "read_sms" broadcast across pause and resume cycles, and none
 * once it is destroyed.
 */
package com.belnodex.smartnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.model.TransactionHistoryData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

public class SmsReplyTest extends AppTest {

    @Test
    public void serverSmsRepliesUpdateTheBalanceAndTheStoredRecharge() {
        smsMode();
        DashBoardFragment dash = logIn();
        // The reply carries a prefix and the user id ahead of the balance text. The preference is
        // expected as "800.0", while the label keeps the reply's two decimals, "800.00".
        receiveSms("Allin1:M1001:Your current Balance is 800.00 Rs");
        assertEquals("800.0", PrefUtils.getFromPrefs(app, "Balance", ""));
        assertEquals("Current Balance :\u20B9 800.00", text(dash.getWindow().getDecorView(), R.id.txtCurrentBalance));

        DBHelper db = new DBHelper(app);
        // A single Pending row for mobile 9810012345 and amount 100 is inserted. The SUCCESS reply
        // below repeats both, and the row is expected to read "success" in lower case.
        db.insertRechargeTransactionSMS("9810012345", "AIRTEL", "100", "17-12-2026", "10:00:00", "T1", "", "Pending", "M1001", "M", "", "800.0", "RA");
        receiveSms("Allin1:M1001:RECHARGE SUCCESS:Amt 100:R100001 Mob 9810012345 Card 1122");
        // Only one row exists here, so index 0 is the row inserted above.
        TransactionHistoryData row = db.getTransactionHistorySMS().get(0);
        assertEquals("success", row.getStatus());
    }

    @Test
    public void eachReplyFormUpdatesOnlyTheRowItAnswers() {
        smsMode();
        logIn();
        DBHelper db = new DBHelper(app);
        // Three Pending rows are inserted: a mobile recharge of 100, a DTH recharge of 300, and a
        // mobile recharge of 50.
        db.insertRechargeTransactionSMS("9810012345", "AIRTEL", "100", "17-12-2026", "10:00:00", "T1", "", "Pending", "M1001", "M", "", "800.0", "RA");
        db.insertRechargeTransactionSMS("123456789", "DISH TV", "300", "17-12-2026", "10:01:00", "T2", "", "Pending", "M1001", "D", "", "700.0", "DD");
        db.insertRechargeTransactionSMS("9811012345", "AIRTEL", "50", "17-12-2026", "10:02:00", "T3", "", "Pending", "M1001", "M", "", "400.0", "RA");

        // This reply has no Mob field, so only its amount, 300, ties it to the DISH TV row. That
        // row is expected to read "CONFIRM".
        receiveSms("Allin1:M1001:RECHARGE SUCCESS AND CONFIRM:Amt 300:TR-ID = R100002 Card TATA Serv is Serv5544");
        // By the final assertions, none of the replies about amount 50 move that row off Pending.
        // This includes this NOT ACCEPTED reply and the next one, which lacks the "Allin1:M1001:"
        // prefix.
        receiveSms("Allin1:M1001:RECHARGE VALUE NOT ACCEPTED:Amt 50:R100003 Mob 9811012345");
        receiveSms("RECHARGE SUCCESS:Amt 50:R100004 Mob 9811012345 Card 1");
        // This FAILED reply names amount 100 but no mobile, and the 100 row ends up "Failed".
        receiveSms("Allin1:M1001:RECHARGE FAILED:Amt 100:Txn No R100005");
        // The same reply twice still updates one row.
        receiveSms("Allin1:M1001:RECHARGE FAILED:Amt 100:Txn No R100005");
        // A reply too short to read changes nothing; a pending one keeps its row Pending.
        receiveSms("Allin1:M1001:RECHARGE SUCCESS:Amt 50");
        receiveSms("Allin1:M1001:RECHARGE PENDING:Amt 50:Txn No R100006");

        List<TransactionHistoryData> rows = db.getTransactionHistorySMS();
        // The assertions read the rows newest first: index 0 is the 50 row, 1 is the 300 row, and
        // 2 is the 100 row.
        assertEquals("Pending", rows.get(0).getStatus());
        assertEquals("CONFIRM", rows.get(1).getStatus());
        assertEquals("Failed", rows.get(2).getStatus());
    }

    @Test
    public void aScreenListensForRepliesOnceAndNotAfterItIsGone() {
        smsMode();
        ActivityController<DashBoardFragment> screen = Robolectric.buildActivity(DashBoardFragment.class).setup();
        screen.pause().resume().pause().resume();
        // LocalBroadcastManager's private mActions map is read by reflection. It holds one list
        // entry per receiver registered for an action, so a size of 1 after two pause/resume
        // cycles shows that no duplicate registration was made.
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
        assertEquals(1, actions.get("read_sms").size());

        screen.pause().stop().destroy();
        // Once the screen is destroyed, the action key itself is gone, so no receiver is left for
        // "read_sms".
        assertFalse(actions.containsKey("read_sms"));
    }
}
