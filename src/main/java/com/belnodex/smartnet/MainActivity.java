/*
 * Drawer-based host screen that other screens extend. onCreate builds the toolbar, the navigation
 * drawer and a FrameLayout that subclasses fill with their own layout, schedules the AlarmReceiver
 * alarm, and picks the drawer menu from the stored connection type. From onResume until onDestroy,
 * a local broadcast receiver listens for "read_sms" intents and parses each SMS reply body.
 * Balance replies go to DashBoardFragment and recharge replies go into DBHelper's transaction
 * data. Drawer clicks open the other screens or log out.
 */
package com.belnodex.smartnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.belnodex.smartnet.activities.AdduserActivity;
import com.belnodex.smartnet.activities.ChangePasswordActivity;
import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.DownLineActivity;
import com.belnodex.smartnet.activities.LoginActivity;
import com.belnodex.smartnet.activities.WalletTransferActivity;
import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApplicationConstant;
import com.belnodex.smartnet.helper.ConvertDate;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.receiver.AlarmReceiver;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    Context mContext;
    MenuItem balance;
    /**
     * Public so subclasses can inflate their content into it. It is set only inside this onCreate,
     * so subclasses must call super.onCreate before inflating.
     */
    public FrameLayout frameLayout;
    PrefUtils prefs;
    ServiceCallApi service;
    /**
     * Created once per activity instance in onResume and unregistered in onDestroy, so replies are
     * still handled while the screen is paused.
     */
    private BroadcastReceiver mReadSMSBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        frameLayout = (FrameLayout) findViewById(R.id.fragment_container);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        AlarmReceiver.SetAlarm(getApplicationContext());

        navigationView.getHeaderView(0);

        setmenus(navigationView);
    }

    /**
     * A stored connectionType of exactly "SMS" selects the SMS drawer menu; any other value,
     * including the empty default, selects the normal one. Clearing first stops the inflated items
     * from being added to items already there.
     */
    private void setmenus(NavigationView navigationView) {

        if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer_sms);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        }

    }


    /**
     * Builds the receiver that hands each "SMSBody" extra to updateDatabaseData, then registers it
     * for "read_sms" local broadcasts.
     */
    private void ReadSMS() {
        mReadSMSBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String message = intent.getStringExtra("SMSBody");

                try {
                    updateDatabaseData(message);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // a reply with fewer fields than its form has matches no row: nothing to update
                }

            }
        };
        registerReceiverForNotification();
    }

    /**
     * Uses only bodies that contain "Allin1:" and contain neither "UNABLE TO RECHARGE" nor
     * "BALANCE ADD". Balance replies go straight to DashBoardFragment. Any other reply is split on
     * colons: the third field holds the status text, the fourth the amount and the fifth the
     * transaction details.
     */
    private void updateDatabaseData(String message) {

        if (message.contains("Allin1:")) {

            if (!(message.contains("UNABLE TO RECHARGE") || message.contains("BALANCE ADD"))) {

                if (message.contains("Your current Balance")) {

                    DashBoardFragment.updateUserbalance(message);

                } else {

                    String[] data = message.split(":");
                    String tid = "";
                    String Amount = "";
                    String cardid = "";
                    String cardName = "";
                    String RequestStatus = "";

                    // Rejection replies, and third fields without "RECHARGE", write nothing.
                    if (!(data[2].contains("RECHARGE VALUE NOT ACCEPTED") || data[2].contains("RECHARGE NOT ALLOWED ") || data[2].contains("CHANNELS UNAVAILABLE TO RECHARGE") || data[2].contains("ANOTHER RECHARGE FOR SAME NUMBER") || data[2].contains("UNABLE TO RECHARGE"))) {

                        if (data[2].contains("RECHARGE")) {

                            // Checks run from most to least specific. "RECHARGE SUCCESS AND
                            // CONFIRM" also contains "SUCCESS", so it is tested first to give
                            // CONFIRM rather than success.
                            if (data[2].contains("RECHARGE SUCCESS AND CONFIRM")) {
                                RequestStatus = "CONFIRM";
                            } else if (data[2].contains("PENDING")) {
                                RequestStatus = "Pending";
                            } else if (data[2].contains("SUCCESS")) {
                                RequestStatus = "success";
                            } else {
                                RequestStatus = "Failed";
                            }

                            // For example, a fourth field of " Amt 100 " becomes "100".
                            Amount = data[3].replace("Amt", "").trim();

                            // Splitting on each single whitespace character leaves an empty token
                            // for every extra space. For example, "A  B" gives "A", "", "B", which
                            // is why the token positions below need fallbacks.
                            String[] recharge_data = data[4].split("\\s");

                            tid = recharge_data[2].trim();

                            // The id is normally the third token. When that token is the label
                            // "TR-ID" the second token is used, and when it is "=" the first.
                            if (tid.contains("TR-ID")) {
                                tid = recharge_data[1];
                            }
                            if (tid.equals("=")) {
                                tid = recharge_data[0];
                            }

                            // For confirmed recharges the card name is the fifth token, or the
                            // fourth when the fifth is empty because of a double space. The card
                            // id is the eighth token when the seventh is "is", otherwise the
                            // ninth, with "Serv" removed.
                            if (data[2].contains("RECHARGE SUCCESS AND CONFIRM")) {

                                cardName = recharge_data[4].trim();
                                if (cardName.equals("")) {
                                    cardName = recharge_data[3].trim();
                                }
                                if (recharge_data[6].equals("is")) {
                                    cardid = recharge_data[7].replace("Serv", "").trim();
                                } else {
                                    cardid = recharge_data[8].replace("Serv", "").trim();
                                }

                            } else if (data[2].contains("SUCCESS")) {

                                // A plain success reply takes the id from the first token,
                                // overriding the choice above, and the card id from the fifth; its
                                // card name stays empty.
                                tid = recharge_data[0].trim();
                                cardid = recharge_data[4].trim();

                            } else if (!RequestStatus.equals("Pending")) {

                                RequestStatus = "Failed";
                            }

                            // Runs once per accepted recharge reply, with empty strings for the
                            // two arguments after the status.
                            new DBHelper(mContext).upDateTransactionDataSMS(Amount, tid, RequestStatus, "", "", cardName, cardid);
                        }
                    }

                }
            }
        }
    }

    private void registerReceiverForNotification() {

        LocalBroadcastManager.getInstance(this).registerReceiver(mReadSMSBroadcastReceiver, new IntentFilter("read_sms"));
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // The null check stops repeated resumes from registering a second receiver for the same
        // instance.
        if (mReadSMSBroadcastReceiver == null) {
            ReadSMS();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReadSMSBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Sends the "CB" request over HTTP with the stored userid, password and authno. Replies equal
     * to one of the listed status messages, or containing "Request", are ignored. Any other reply
     * has the "Your current Balance is" prefix removed and its first word parsed as a Double; for
     * example, "Your current Balance is 250.5 Rs" gives 250.5.
     */
    private void getUserBalance() {

        Calendar cal = Calendar.getInstance();
        String Date = ConvertDate.getDate(cal.getTime());
        String Time = ConvertDate.getTime(cal.getTime());

        String request = "CB";
        String requestId = ApplicationConstant.randomString(10);

        service = ApiServiceGenerator.createService(ServiceCallApi.class);
        service.rechargeMobile("1435", "EXIN", prefs.getFromPrefs(mContext, "userid", ""), prefs.getFromPrefs(mContext, "password", ""),
                prefs.getFromPrefs(mContext, "authno", ""), request, requestId, Date, Time).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {

                    try {

                        String balString = response.body().string();

                        if (balString.equals("Request sent. No response from device")) {
                        } else if (balString.equals("Invalid Reference-Duplicate")) {
                        } else if (balString.equals("Request send Error-1")) {
                        } else if (balString.equals("Error-Request received late")) {
                        } else if (balString.contains("Request")) {
                        } else {

                            String bal = balString.replace("Your current Balance is", "").trim();

                            new Double(bal.split("\\s")[0].trim());
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each item opens its screen as a new activity on top of this one; only logout clears
        // stored data.
        if (id == R.id.nav_add_user) {

            startActivity(new Intent(mContext, AdduserActivity.class));

        } else if (id == R.id.nav_wallet_transfer) {

            startActivity(new Intent(mContext, WalletTransferActivity.class));

        } else if (id == R.id.nav_downLine) {

            startActivity(new Intent(mContext, DownLineActivity.class));

        } else if (id == R.id.nav_change_password) {

            startActivity(new Intent(mContext, ChangePasswordActivity.class));

        } else if (id == R.id.nav_help) {

            ApplicationConstant.DisplayHelplineDialog(this);

        } else if (id == R.id.nav_logout) {

            // Removes every saved preference, including the credentials and connection type,
            // before returning to login.
            prefs.removeAllFromPrefs(mContext);
            Intent i = new Intent(MainActivity.this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setFlags replaces the CLEAR_TOP flag added just above, leaving NEW_TASK and
            // CLEAR_TASK. LoginActivity therefore starts in a fresh task with the earlier screens
            // removed.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returns true for every item, so the item shows as selected, and the drawer is closed
        // whatever was chosen.
        return true;
    }

}
