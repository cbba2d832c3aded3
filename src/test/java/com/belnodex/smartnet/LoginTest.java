/*
 * Exercises the login screen against scripted server replies. It covers a successful log-in
 * through the shared logIn helper, field checks that stop before any request, the three ways the
 * CB log-in request can fail, and parsing of the GIVEOPERATORS list into DBHelper. It also covers
 * the remember-me shortcut and the password visibility toggle. Outcomes are read from saved
 * preferences, the operator tables, alert and toast text, and the next started activity.
 */
package com.belnodex.smartnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.LoginActivity;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void logInStoresTheSessionAndOperatorsAndOpensTheDashboard() {
        DashBoardFragment dash = logIn();

        // A successful log-in stores the user id, password and PIN; without remember me, the saved
        // flag is the string false.
        assertEquals("M1001", PrefUtils.getFromPrefs(app, "userid", ""));
        assertEquals("pass123", PrefUtils.getFromPrefs(app, "password", ""));
        assertEquals("1234", PrefUtils.getFromPrefs(app, "authno", ""));
        assertEquals("false", PrefUtils.getFromPrefs(app, "savedUserLoggedIn", ""));
        DBHelper db = new DBHelper(app);
        // Operator codes come from the GIVEOPERATORS reply, and type M holds two operators here.
        assertEquals("RA", db.getOPCode("AIRTEL"));
        assertEquals("EB", db.getOPCode("BSES RAJDHANI"));
        assertEquals(2, db.getOperators("M").size());
        assertEquals("Welcome M1001", text(dash.getWindow().getDecorView(), R.id.txtWelcomeText));
    }

    @Test
    public void emptyFieldsAreRefusedInOrder() {
        LoginActivity login = fillLogin("", "pass123", "1234");
        login.findViewById(R.id.btnLogIn).performClick();
        // Checks stop at the first empty field, so each click reports exactly one error.
        assertEquals("Enter ID", ((EditText) login.findViewById(R.id.editText_username)).getError().toString());

        type(login, R.id.editText_username, "1001");
        // A single space counts as empty for the password.
        type(login, R.id.editText_password, " ");
        login.findViewById(R.id.btnLogIn).performClick();
        assertEquals("Enter Password", ((EditText) login.findViewById(R.id.editText_password)).getError().toString());

        type(login, R.id.editText_password, "pass123");
        type(login, R.id.pinEditText, "");
        login.findViewById(R.id.btnLogIn).performClick();
        assertEquals("Enter Pin", ((EditText) login.findViewById(R.id.pinEditText)).getError().toString());
        // None of the refused clicks reached the server.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void refusedCredentialsAndServerErrorsAreShownAndNothingIsSaved() {
        // A CB reply that is not a success is shown in an alert with its text as sent.
        replies.put("CB", "Invalid Credentials");
        LoginActivity login = fillLogin("1001", "wrong", "1234");
        login.findViewById(R.id.btnLogIn).performClick();
        awaitRequest("CB");
        assertAlert("Invalid Credentials");

        replies.put("CB", "Request send Error-1");
        // Clearing the log before each click makes awaitRequest wait for that click's own request.
        requests.clear();
        login.findViewById(R.id.btnLogIn).performClick();
        awaitRequest("CB");
        assertAlert("Request send Error-1");

        // An error status gives the generic alert instead of a reply body.
        responses.put("CB", SERVER_ERROR);
        requests.clear();
        login.findViewById(R.id.btnLogIn).performClick();
        awaitRequest("CB");
        assertAlert("An Error Occured. Try Again");

        // After any failure, the operator list is not fetched, no user id is saved and no screen
        // is started.
        assertFalse(requests.contains("GIVEOPERATORS"));
        assertEquals("", PrefUtils.getFromPrefs(app, "userid", ""));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void badOperatorLinesAreSkippedAndAFailedListKeepsTheStoredOnes() {
        // Operator lines are split on CRLF. The middle line has no comma-separated code and is
        // skipped, while the lines on either side are stored.
        replies.put("GIVEOPERATORS", "M:AIRTEL,RA\r\nM:BROKEN\r\nD:DISH TV,DD");
        logIn();
        DBHelper db = new DBHelper(app);
        assertEquals("RA DD", db.getOPCode("AIRTEL") + " " + db.getOPCode("DISH TV"));

        // When the operator list fails on a later log-in, a toast reports it and the codes stored
        // by the first log-in remain.
        responses.put("GIVEOPERATORS", SERVER_ERROR);
        requests.clear();
        LoginActivity login = fillLogin("1001", "pass123", "1234");
        login.findViewById(R.id.btnLogIn).performClick();
        await(() -> "No Operator found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("RA", db.getOPCode("AIRTEL"));
    }

    @Test
    public void rememberedLoginOpensTheDashboardAtOnce() {
        LoginActivity login = fillLogin("1001", "pass123", "1234");
        ((CheckBox) login.findViewById(R.id.checkBox_remember_me)).setChecked(true);
        login.findViewById(R.id.btnLogIn).performClick();
        next(login);
        // Ticking remember me saves the flag as true.
        assertEquals("true", PrefUtils.getFromPrefs(app, "savedUserLoggedIn", ""));

        // A fresh login screen with the flag set goes straight to the dashboard without any input.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(DashBoardFragment.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void touchingTheEyeShowsAndHidesThePassword() {
        LoginActivity login = fillLogin("1001", "pass123", "1234");
        EditText password = login.findViewById(R.id.editText_password);
        // A touch one pixel inside the right edge, where the eye sits, toggles the password. The
        // first touch removes the transformation and shows plain text; the second masks it again.
        touchUp(password, password.getRight() - 1);
        assertNull(password.getTransformationMethod());
        touchUp(password, password.getRight() - 1);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // A touch near the left edge leaves the password masked.
        touchUp(password, password.getLeft() + 1);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Sends only an ACTION_UP, with event time equal to down time. obtain takes x as the screen
     * position and setLocation sets the same value as the view position, so the listener sees the
     * edge whichever coordinate it reads.
     */
    private static void touchUp(EditText view, float rawX) {
        long now = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rawX, 1, 0);
        up.setLocation(rawX, 1);
        view.dispatchTouchEvent(up);
    }
}
