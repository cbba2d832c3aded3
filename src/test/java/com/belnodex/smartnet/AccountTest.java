/*
 * Each test logs in through AppTest's mock server first, then opens an account screen, sets the
 * server's reply for the exact request text the screen should send, clicks, and checks the alert
 * the reply becomes. Validation is checked by clicks that must send nothing, and SMS mode by the
 * text handed to the shadow SmsManager instead of the server.
 */
package com.belnodex.smartnet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnodex.smartnet.activities.AdduserActivity;
import com.belnodex.smartnet.activities.ChangePasswordActivity;
import com.belnodex.smartnet.activities.DownLineActivity;

import org.junit.Test;

public class AccountTest extends AppTest {

    @Test
    public void addUserSendsNameAndNumberAndShowsTheReply() {
        logIn();
        AdduserActivity add = start(AdduserActivity.class, new Intent(app, AdduserActivity.class));
        type(add, R.id.editUserName, "Ravi");
        add.findViewById(R.id.add_user_button).performClick();
        // An empty number stops the click at a field error, before any request is sent.
        assertEquals("Enter Number", ((EditText) add.findViewById(R.id.numberEdittext)).getError().toString());

        type(add, R.id.numberEdittext, "9876543210");
        // The add-user request is "SC" followed by the name and number joined by a comma.
        replies.put("SC Ravi,9876543210", "User Ravi added with ID M1003");
        add.findViewById(R.id.add_user_button).performClick();
        awaitRequest("SC Ravi,9876543210");
        assertAlert("User Ravi added with ID M1003");
        // A successful add clears the name field.
        assertEquals("", text(add.getWindow().getDecorView(), R.id.editUserName));
    }

    @Test
    public void downlineBalanceSendsTheIdAndShowsTheReply() {
        logIn();
        DownLineActivity downline = start(DownLineActivity.class, new Intent(app, DownLineActivity.class));
        type(downline, R.id.userIdEdittext, "M1002");
        // The downline balance request is "SB", a space and the user ID.
        replies.put("SB M1002", "Balance of M1002 is 500.00 Rs");
        downline.findViewById(R.id.check_button).performClick();
        awaitRequest("SB M1002");
        assertAlert("Balance of M1002 is 500.00 Rs");
    }

    @Test
    public void smsModeSendsAddUserAndDownlineBySms() {
        smsMode();
        logIn();
        AdduserActivity add = start(AdduserActivity.class, new Intent(app, AdduserActivity.class));
        type(add, R.id.editUserName, "Ravi");
        type(add, R.id.numberEdittext, "9876543210");
        add.findViewById(R.id.add_user_button).performClick();
        // In SMS mode the same request text goes out as an SMS.
        assertEquals("SC Ravi,9876543210", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        DownLineActivity downline = start(DownLineActivity.class, new Intent(app, DownLineActivity.class));
        type(downline, R.id.userIdEdittext, "M1002");
        downline.findViewById(R.id.check_button).performClick();
        assertEquals("SB M1002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The server saw only CB and GIVEOPERATORS, so neither account request went over the
        // network.
        assertEquals("[CB, GIVEOPERATORS]", requests.toString());
    }

    @Test
    public void changePasswordSendsOnlyAFilledLongEnoughMatchingPassword() {
        logIn();
        ChangePasswordActivity change = start(ChangePasswordActivity.class, new Intent(app, ChangePasswordActivity.class));
        type(change, R.id.oldPassword, "pass123");
        change.findViewById(R.id.btnChangePassword).performClick();
        // Only the old password is filled, so the empty new and confirm fields are rejected first.
        assertEquals("Enter missing values", snackbar(change));

        type(change, R.id.newPassword, "abcd");
        type(change, R.id.confirmPassword, "abcd");
        change.findViewById(R.id.btnChangePassword).performClick();
        // Four characters is too short; the next steps use five, and the later success shows five
        // passes the length check.
        assertEquals("Password Too Short...!", snackbar(change));

        type(change, R.id.newPassword, "abcde");
        change.findViewById(R.id.btnChangePassword).performClick();
        // New is now "abcde" but confirm is still "abcd", so the match check fails.
        assertEquals("Password Dosent Match", snackbar(change));

        type(change, R.id.confirmPassword, "abcde");
        // "CW" is joined to the old password without a space, then new and confirm follow,
        // separated by spaces.
        replies.put("CWpass123 abcde abcde", "Password changed successfully");
        change.findViewById(R.id.btnChangePassword).performClick();
        awaitRequest("CWpass123 abcde abcde");
        assertAlert("Password changed successfully");
        // Exactly one CW request proves the three rejected clicks sent nothing.
        assertEquals(1, requests.stream().filter(request -> request.startsWith("CW")).count());
    }

    @Test
    public void anErrorStatusIsReportedOnEachAccountScreen() {
        logIn();
        AdduserActivity add = start(AdduserActivity.class, new Intent(app, AdduserActivity.class));
        type(add, R.id.editUserName, "Ravi");
        type(add, R.id.numberEdittext, "9876543210");
        // A 500 reply has no body, and each screen shows the generic message for it.
        assertReported(add.getWindow().getDecorView(), R.id.add_user_button, "SC Ravi,9876543210", SERVER_ERROR, "An Error Occured. Try Again");

        DownLineActivity downline = start(DownLineActivity.class, new Intent(app, DownLineActivity.class));
        type(downline, R.id.userIdEdittext, "M1002");
        assertReported(downline.getWindow().getDecorView(), R.id.check_button, "SB M1002", SERVER_ERROR, "An Error Occured. Try Again");

        ChangePasswordActivity change = start(ChangePasswordActivity.class, new Intent(app, ChangePasswordActivity.class));
        type(change, R.id.oldPassword, "pass123");
        type(change, R.id.newPassword, "abcde");
        type(change, R.id.confirmPassword, "abcde");
        assertReported(change.getWindow().getDecorView(), R.id.btnChangePassword, "CWpass123 abcde abcde", SERVER_ERROR, "An Error Occured. Try Again");
    }

    private static String snackbar(Activity activity) {
        // Idles the main looper once so that a snackbar just shown is attached.
        await(() -> true);
        ViewGroup coordinator = activity.findViewById(R.id.coordinatorLayout);
        // The newest snackbar is the coordinator's last child; removing it after reading keeps the
        // next call from reading a stale bar.
        View bar = coordinator.getChildAt(coordinator.getChildCount() - 1);
        String message = ((TextView) bar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
        coordinator.removeView(bar);
        return message;
    }
}
