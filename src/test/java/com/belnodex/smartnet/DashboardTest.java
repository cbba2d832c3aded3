/*
 * Tests of the dashboard opened by logging in: the header's balance and ID text, the nine tiles,
 * the check-balance tile in network and SMS mode, the screens that tiles and drawer items start,
 * and logout. Tiles are tapped with touch events at their centre and drawer items by clicking the
 * row found in the navigation view, with the main looper idled after each step.
 */
package com.belnodex.smartnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.belnodex.smartnet.activities.AdduserActivity;
import com.belnodex.smartnet.activities.ChangePasswordActivity;
import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.DownLineActivity;
import com.belnodex.smartnet.activities.LoginActivity;
import com.belnodex.smartnet.activities.PendingRechargeHistory;
import com.belnodex.smartnet.activities.RechargeHistory;
import com.belnodex.smartnet.activities.WalletHistory;
import com.belnodex.smartnet.activities.WalletTransferActivity;
import com.belnodex.smartnet.helper.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DashboardTest extends AppTest {

    @Test
    public void dashboardShowsTheHeaderTheFetchedBalanceAndNineTiles() {
        DashBoardFragment dash = logIn();
        View root = dash.getWindow().getDecorView();

        // The header shows the balance with two decimals, while the preference keeps Double's own
        // text, "1000.0".
        assertEquals("Current Balance :\u20B9 1000.00", text(root, R.id.txtCurrentBalance));
        assertEquals("1000.0", PrefUtils.getFromPrefs(app, "Balance", ""));
        // In network mode the second header line is the auth number; SMS mode shows the server
        // number instead.
        assertEquals("Auth no : 1234", text(root, R.id.txtUserId));
        assertEquals(9, ((RecyclerView) dash.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void checkBalanceToastsTheReplyAndShowsTheNewBalance() {
        DashBoardFragment dash = logIn();
        replies.put("CB", "Your current Balance is 150.5 Rs");
        // Tile 3 is check balance.
        tapTile(dash, 3);
        await(() -> "Your current Balance is 150.5 Rs".equals(ShadowToast.getTextOfLatestToast()));

        // 150.5 from the reply appears as 150.50 in the header and as "150.5" in the preference.
        assertEquals("Current Balance :\u20B9 150.50", text(dash.getWindow().getDecorView(), R.id.txtCurrentBalance));
        assertEquals("150.5", PrefUtils.getFromPrefs(app, "Balance", ""));
    }

    @Test
    public void checkBalanceKeepsTheBalanceOnAStatusReply() {
        DashBoardFragment dash = logIn();
        replies.put("CB", "Request sent. No response from device");
        requests.clear();
        tapTile(dash, 3);
        await(() -> "Request sent. No response from device".equals(ShadowToast.getTextOfLatestToast()));
        // A reply that is not a balance is only toasted, and the static balance keeps the value
        // fetched at login.
        assertEquals("1000.0", DashBoardFragment.currentBalance);

        // So does an error status, on a tap and when a dashboard opens.
        responses.put("CB", SERVER_ERROR);
        requests.clear();
        tapTile(dash, 3);
        awaitRequest("CB");
        requests.clear();
        // Opening a dashboard fetches CB on its own, as the awaited request shows.
        start(DashBoardFragment.class, new Intent(app, DashBoardFragment.class));
        awaitRequest("CB");
        // After the error on the tap and on opening, the balance is still the login value.
        assertEquals("1000.0", DashBoardFragment.currentBalance);
    }

    @Test
    public void smsModeSendsCheckBalanceBySmsAndFetchesNothing() {
        smsMode();
        DashBoardFragment dash = logIn();
        assertEquals("Server no : 9990001111", text(dash.getWindow().getDecorView(), R.id.txtUserId));
        // The phone-state permission is granted before the tap, so the SMS path runs with it.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        requests.clear();
        tapTile(dash, 3);

        assertEquals("CB", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("9990001111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // Requests were cleared just before the tap, so an empty list means the tap reached no
        // server.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void tilesOpenTheirScreens() {
        DashBoardFragment dash = logIn();
        // Index i holds the screen for tile i + 4; tile 5 is tapped but its result is not checked.
        Class<?>[] screens = {WalletTransferActivity.class, null, PendingRechargeHistory.class, RechargeHistory.class, WalletHistory.class};
        for (int tile = 4; tile <= 8; tile++) {
            tapTile(dash, tile);
            if (screens[tile - 4] != null) {
                // getNextStartedActivity removes the intent it returns, so each check reads the
                // screen that its own tap started.
                assertEquals(screens[tile - 4].getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void drawerOpensEachScreenHelpAndLogout() {
        DashBoardFragment dash = logIn();
        Class<?>[] screens = {AdduserActivity.class, WalletTransferActivity.class, DownLineActivity.class, ChangePasswordActivity.class};
        int[] items = {R.id.nav_add_user, R.id.nav_wallet_transfer, R.id.nav_downLine, R.id.nav_change_password};
        for (int i = 0; i < items.length; i++) {
            pick(dash, items[i]);
            assertEquals(screens[i].getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        }

        pick(dash, R.id.nav_help);
        // Help shows the helpline string in an alert instead of starting a screen.
        assertAlert(app.getString(R.string.helpline));

        pick(dash, R.id.nav_logout);
        Intent login = shadowOf(dash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout returns to the login screen and clears the saved user ID.
        assertEquals("", PrefUtils.getFromPrefs(app, "userid", ""));
    }

    @Test
    public void smsModeDrawerHasNoChangePassword() {
        smsMode();
        Menu menu = ((NavigationView) logIn().findViewById(R.id.nav_view)).getMenu();
        // SMS mode removes change password from the drawer but keeps downline.
        assertNull(menu.findItem(R.id.nav_change_password));
        assertNotNull(menu.findItem(R.id.nav_downLine));
    }

    /** Opens the drawer and clicks the item's row. */
    private static void pick(DashBoardFragment dash, int item) {
        DrawerLayout drawer = dash.findViewById(R.id.drawer_layout);
        // Opening without animation lays the rows out at once.
        drawer.openDrawer(GravityCompat.START, false);
        await(() -> true);
        View row = row(dash.findViewById(R.id.nav_view), item);
        assertNotNull(row);
        row.performClick();
        await(() -> true);
    }

    /**
     * Depth-first search for the menu row whose item has this ID; returns null when no row
     * matches.
     */
    private static View row(View view, int item) {
        if (view instanceof NavigationMenuItemView && ((NavigationMenuItemView) view).getItemData().getItemId() == item) {
            return view;
        }
        // The instanceof test in the condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = row(((ViewGroup) view).getChildAt(i), item);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
