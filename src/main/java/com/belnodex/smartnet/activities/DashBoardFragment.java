/*
 * Drives the main dashboard screen of the recharge app: an activity that inflates its layout into
 * the inherited frame, shows the user's identity and wallet balance, and opens recharge dialogs or
 * history screens from a three-column tile grid. The balance comes from a network request whose
 * plain-text reply is parsed for the first number after a fixed phrase. Each parsed value is saved
 * to preferences and written to a static text view, which static methods can also update. In SMS
 * mode the network fetch is skipped and the balance check goes through a phone-based path instead.
 * A local broadcast registered only between onResume and onPause triggers a silent refresh, and
 * intent extras from the report page can reopen a prefilled recharge dialog through the same
 * onComplete callback used by operator selection.
 */
package com.belnodex.smartnet.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belnodex.smartnet.MainActivity;
import com.belnodex.smartnet.R;
import com.belnodex.smartnet.adapters.DashboardAdapter;
import com.belnodex.smartnet.dialog_fragment.DTHRechargeDialogFragment;
import com.belnodex.smartnet.dialog_fragment.PostpaidRechargeDialogFragment;
import com.belnodex.smartnet.dialog_fragment.PrepaidRechargeDialogFragment;
import com.belnodex.smartnet.dialog_fragment.UtilityRechargeDialogFragment;
import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApplicationConstant;
import com.belnodex.smartnet.helper.ConvertDate;
import com.belnodex.smartnet.helper.CustomProgressDialog;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.RecyclerItemClickListener;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.helper.TelephonyInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs as an activity built on MainActivity and implements
 * OperatorSelectionDialog.OnCompleteListener, so an operator pick or retry extras arrive in
 * onComplete and open the matching recharge dialog.
 */
public class DashBoardFragment extends MainActivity implements OperatorSelectionDialog.OnCompleteListener {

    /**
     * Static so that the static methods updateUserbalance and UpdateBalance can write the balance
     * line; it is null until bindViews has run, and UpdateBalance checks for that.
     */
    public static TextView mTxtCurrentBalance;
    /**
     * Plain-number text of the last balance shown, e.g. "150.5"; it is only set when the balance
     * view exists.
     */
    public static String currentBalance = "";
    /**
     * Holds the last value parsed by updateUserbalance; the network paths pass their value
     * straight to UpdateBalance without storing it here.
     */
    public static Double balanceMoney;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Request code shared by checkAndRequestPermissions and picDeviceID, so both results arrive in
     * the same branch of onRequestPermissionsResult.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1000;
    Activity activity;
    /**
     * Static copy of this activity, set in bindViews and used by the static balance methods to
     * read resources and preferences.
     */
    static Context mContext;
    DashboardAdapter dashboardAdapter;
    Intent intent;
    PrefUtils prefs;
    private RecyclerView mRecyclerView;
    private TextView mTxtWelcomeText;
    private TextView mTxtConsumerNumber;
    private TextView mTxtUserId;
    /**
     * Listens for the local "BalanceRefresh" action; it is created once in the constructor and
     * registered only while the screen is resumed.
     */
    private BroadcastReceiver receiver;

    ServiceCallApi service;
    /**
     * Used by the static UpdateBalance to persist the balance, because the instance field prefs
     * cannot be reached from a static method.
     */
    static PrefUtils prefst;

    /**
     * Returns the reference stored in bindViews, so it is null if called before onCreate.
     */
    public Activity getActivity() {
        return activity;
    }

    public DashBoardFragment() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is compared ignoring case; a refresh passes 1 so getbalance runs
                // without a progress dialog.
                if (intent.getAction().equalsIgnoreCase("BalanceRefresh")) {
                    getbalance(1);
                }
            }
        };
    }

    /**
     * Persists the balance under the "Balance" key before touching the UI, so the value is stored
     * even when no view is bound. The label formats it to two decimals after the rupee symbol from
     * resources, e.g. 150.5 is shown as "150.50".
     */
    private static void UpdateBalance(double money) {
        prefst.saveToPrefs(mContext, "Balance", String.valueOf(money));
        if (mTxtCurrentBalance != null) {
            currentBalance = String.valueOf(money);
            mTxtCurrentBalance.setText("Current Balance :" + mContext.getResources().getString(R.string.Rs) + " " + String.format("%.2f", money));
        }
    }

    /**
     * Parses a colon-separated reply: the third piece has the fixed phrase removed, is trimmed,
     * and is cut at the first whitespace. Example: "X:Y: Your current Balance is 150.50 Rs" gives
     * "150.50 Rs", then "150.50", then 150.5. Fewer than two colons throws
     * ArrayIndexOutOfBoundsException, and a non-numeric first token throws NumberFormatException;
     * both reach the caller.
     */
    public static void updateUserbalance(String balStr) {

        String mBalStr = balStr.split(":")[2].replace("Your current Balance is", "");
        balanceMoney = Double.parseDouble(mBalStr.trim().split("\\s")[0].trim());
        UpdateBalance(balanceMoney);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the dashboard layout into frameLayout from MainActivity, so the parent's
        // onCreate must run first to set up that container.
        getLayoutInflater().inflate(R.layout.dashboard, frameLayout);

        bindViews();


    }

    private void bindViews() {
        // These must be set before anything below, because the adapter, the preference reads and
        // the static balance updates all go through mContext and activity.
        mContext = this;
        activity = this;

        intent = getIntent();

        supportInvalidateOptionsMenu();

        // Screen size is read only for the debug log below; width and height are not used anywhere
        // else.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        Log.d("width", "" + width + " height" + height + " density" + getResources().getDisplayMetrics().density);


        dashboardAdapter = new DashboardAdapter(mContext, activity);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // Three tiles per row. The click handler below maps adapter positions 0 to 8 to actions,
        // so the adapter's item order must match that switch.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(dashboardAdapter);

        mTxtWelcomeText = (TextView) findViewById(R.id.txtWelcomeText);
        mTxtConsumerNumber = (TextView) findViewById(R.id.txtConsumerNumber);
        mTxtUserId = (TextView) findViewById(R.id.txtUserId);
        mTxtCurrentBalance = (TextView) findViewById(R.id.txtCurrentBalance);

        // Each label is built as HTML for bold text; API 24 and later use the flagged fromHtml
        // overload, and older releases use the one-argument form.
        Spanned welcome_user_id,authanticated_number,consumer_number,company_name;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            welcome_user_id = Html.fromHtml("Welcome <b>" + prefs.getFromPrefs(mContext, "userid", "") + "</b>", Html.FROM_HTML_MODE_LEGACY);
        } else {
            welcome_user_id = Html.fromHtml("Welcome <b>" + prefs.getFromPrefs(mContext, "userid", "") + "</b>");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            authanticated_number = Html.fromHtml("<b>Auth no :</b> " + prefs.getFromPrefs(mContext, "authno", ""), Html.FROM_HTML_MODE_LEGACY);
        } else {
            authanticated_number = Html.fromHtml("<b>Auth no :</b> " + prefs.getFromPrefs(mContext, "authno", ""));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            consumer_number = Html.fromHtml("<b>Consumer Number :</b> M12345678", Html.FROM_HTML_MODE_LEGACY);
        } else {
            consumer_number = Html.fromHtml("<b>Consumer Number :</b> M12345678");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            company_name = Html.fromHtml("<b>Company Name :</b> Acme Recharge", Html.FROM_HTML_MODE_LEGACY);
        } else {
            company_name = Html.fromHtml("<b>Company Name :</b> Acme Recharge");
        }

        mTxtWelcomeText.setText(welcome_user_id);
        mTxtUserId.setText(authanticated_number);
        mTxtConsumerNumber.setText(consumer_number);

        // In SMS mode the header shows the app name and the server number instead of the user id
        // and auth number, the consumer line is blanked, and no network balance request is made;
        // otherwise the balance is fetched silently.
        if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                welcome_user_id = Html.fromHtml("Welcome to  <b>" + getString(R.string.app_name)+ "</b>", Html.FROM_HTML_MODE_LEGACY);
            } else {
                welcome_user_id = Html.fromHtml("Welcome to  <b>" + getString(R.string.app_name)+ "</b>");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                authanticated_number = Html.fromHtml("<b>Server no :</b> " + prefs.getFromPrefs(mContext, "server_number", ""), Html.FROM_HTML_MODE_LEGACY);
            } else {
                authanticated_number = Html.fromHtml("<b>Server no :</b> " + prefs.getFromPrefs(mContext, "server_number", ""));
            }

            mTxtWelcomeText.setText(welcome_user_id);
            mTxtUserId.setText(authanticated_number);
            mTxtConsumerNumber.setText("");
        }else {
            getUserBalance();
        }

        // Reopen the recharge dialog when coming back from a retry in the report page
        if (intent.getStringExtra("ReportPage") != null) {
            // The null check above guards this equals call; any other ReportPage value leaves the
            // screen as it is.
            if (intent.getStringExtra("ReportPage").equals("RetryRecharge")) {
                fetchIntentValues();
            }
        }

        // Asks for every missing runtime permission each time the screen is created.
        checkAndRequestPermissions();

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(mContext, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Positions follow the adapter's tile order: 0 prepaid, 1 DTH and 2
                        // postpaid dialogs, 3 balance check, 4 wallet transfer, 5 utility, 6
                        // pending status, 7 recharge history, 8 wallet history; any other position
                        // does nothing.
                        switch (position) {
                            case 0:

                                FragmentManager fm = getSupportFragmentManager();
                                PrepaidRechargeDialogFragment prepaidRechargeDialogFragment = new PrepaidRechargeDialogFragment();
                                Bundle prepaidArgs = new Bundle();
                                // An empty bundle opens the dialog with no operator, number or
                                // amount prefilled, unlike the onComplete path.
                                prepaidRechargeDialogFragment.setArguments(prepaidArgs);


                                prepaidRechargeDialogFragment.show(fm, "operatorSelectionDialog");


                                break;
                            case 1:

                                FragmentManager fm1 = getSupportFragmentManager();
                                DTHRechargeDialogFragment DTHRechargeDialogFragment = new DTHRechargeDialogFragment();
                                Bundle DTHRechargeArgs = new Bundle();
                                DTHRechargeDialogFragment.setArguments(DTHRechargeArgs);


                                DTHRechargeDialogFragment.show(fm1, "operatorSelectionDialog");

                                break;
                            case 2:

                                FragmentManager fm2 = getSupportFragmentManager();
                                PostpaidRechargeDialogFragment PostpaidrechargeDialogFragment = new PostpaidRechargeDialogFragment();
                                Bundle PostpaidArgs = new Bundle();
                                PostpaidrechargeDialogFragment.setArguments(PostpaidArgs);


                                PostpaidrechargeDialogFragment.show(fm2, "operatorSelectionDialog");


                                break;
                            case 3:
                                // Check Balance
                                if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {

                                    // SMS balance checks need READ_PHONE_STATE for the SIM info.
                                    // When it is missing, the call below only issues the
                                    // permission request, so the user has to tap the tile again
                                    // after granting it.
                                    if (picDeviceID()) {
                                        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(DashBoardFragment.this);
                                        // Passes whether the device has two SIMs, along with the
                                        // "CB" code and the saved server number.
                                        ApplicationConstant.FetchInfo(DashBoardFragment.this,mContext, telephonyInfo.isDualSIM(),
                                                "CB", prefs.getFromPrefs(mContext, "server_number", ""));
                                    }else {
                                        picDeviceID();
                                    }

                                }else {
                                    // Passing 0 makes getbalance show a progress dialog, since the
                                    // user started this check.
                                    getbalance(0);
                                }
                                break;

                            case 4:
                                // Money Transfer
                                Intent intentTransfer = new Intent(mContext, WalletTransferActivity.class);
                                mContext.startActivity(intentTransfer);

                                break;


                            case 5:
                                // Utility
                                callUtilityDialog("", "","","","","");
                                break;

                            case 6:


                                // CheckStatus
                                Intent checkStatus = new Intent(mContext, PendingRechargeHistory.class);
                                mContext.startActivity(checkStatus);

                                break;

                            case 7:
                                // Recharge History
                                Intent intentRecharge = new Intent(mContext, RechargeHistory.class);
                                // Hands over the whole displayed label text, prefix and currency
                                // included, not just the number.
                                intentRecharge.putExtra("opbal", mTxtCurrentBalance.getText().toString());
                                mContext.startActivity(intentRecharge);
                                break;

                            case 8:
                                // Wallet History
                                Intent intentWallet = new Intent(mContext, WalletHistory.class);
                                mContext.startActivity(intentWallet);

                                break;


                        }

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                })
        );

    }

    /**
     * For call Utility Dialog
     *
     * @param opId
     * @param opName
     * @param optType
     * @param category
     * @param number
     * @param amount
     */
    private void callUtilityDialog(String opId, String opName, String optType,String category, String number, String amount) {

        // Only opId, opName, number and amount go into the bundle, under OPID, OPERATOR, NUMBER
        // and AMOUNT; a retry from the report page supplies them, and the tile supplies empty
        // strings.
        FragmentManager fm = getSupportFragmentManager();
        UtilityRechargeDialogFragment uFragemnt = new UtilityRechargeDialogFragment();
        Bundle b = new Bundle();
        b.putString("OPID", opId);
        b.putString("OPERATOR", opName);
        b.putString("NUMBER", number);
        b.putString("AMOUNT", amount);
        uFragemnt.setArguments(b);
        uFragemnt.show(fm, uFragemnt.getTag());
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause limits refresh broadcasts to the time the
        // screen is in the foreground; a broadcast sent while the screen is paused is not
        // delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("BalanceRefresh");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);


    }

    /**
     * A pdFlag of 0 shows a modal progress dialog for user-started checks; any other value runs
     * silently, as for broadcast refreshes. The request carries the stored credentials, the "CB"
     * code, a 10-character random reference and the current date and time.
     */
    private void getbalance(int pdFlag) {
        final Calendar cal = Calendar.getInstance();
        String date = ConvertDate.getDate(cal.getTime());
        String time = ConvertDate.getTime(cal.getTime());
        final String r_number = ApplicationConstant.randomString(10);


        final ProgressDialog pdm;
        if (pdFlag == 0) {
            pdm = CustomProgressDialog.create(activity);
            pdm.show();
        } else
            pdm = null;

        // A new service instance is built from ApiServiceGenerator for each call.
        service = ApiServiceGenerator.createService(ServiceCallApi.class);
        Call<ResponseBody> balCall = service.rechargeMobile("YOUR_APP_ID",
                "EXIN", prefs.getFromPrefs(mContext, "userid", ""), prefs.getFromPrefs(mContext, "password", ""),
                prefs.getFromPrefs(mContext, "authno", ""), "CB", r_number, date, time);

        // Retrofit runs the call in the background and delivers onResponse and onFailure on the
        // main thread, so the toast and view updates there can touch the UI directly.
        balCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> retrofitResponse) {
                if (pdm != null && pdm.isShowing())
                    pdm.dismiss();


                // A null body, as for a non-2xx status, only dismisses the dialog and leaves the
                // balance unchanged.
                if (retrofitResponse.body() != null) {
                    //get data
                    try {
                        if (pdm != null && pdm.isShowing())
                            pdm.dismiss();
                        String message = retrofitResponse.body().string();
                        // Every server reply is shown to the user, including error texts that are
                        // not parsed below.
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                        // Replies that name a request problem are filtered out; any message
                        // containing "Request" is skipped, so only other texts reach the parser.
                        if (!(message.equals("Request sent. No response from device")) && !(message.equals("Invalid Reference-Duplicate"))
                                && !(message.equals("Request send Error-1"))
                                && !(message.equals("Error-Request received late"))
                                && !(message.contains("Request"))
                                && !(message.equals("REQUEST"))
                                ) {

                            try {
                                // Example: "Your current Balance is 250.00 Rs" becomes "250.00 Rs"
                                // after the phrase is removed and the text is trimmed, then
                                // "250.00", and the label shows 250.00. If the first token is not
                                // a number, the exception is swallowed and the old balance stays.
                                String mBalStr = message.replace("Your current Balance is", "");

                                UpdateBalance(Double.parseDouble(mBalStr.trim().split("\\s")[0].trim()));
                            } catch (Exception e) {

                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (pdm != null && pdm.isShowing())
                        pdm.dismiss();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only closes the dialog; no message is shown and the balance
                // stays as it was.
                if (pdm != null && pdm.isShowing())
                    pdm.dismiss();
            }
        });
    }


    /**
     * Rebuilds the dialog the user retried from. Type M maps to category MOBILE, D to DTH and P to
     * POSTPAID, each passed to onComplete, while UTILITY goes to callUtilityDialog; any other
     * type, or a missing one, opens nothing.
     */
    private void fetchIntentValues() {

        if (intent.getStringExtra("OPERATOR_OPTYPE") != null) {

            if (intent.getStringExtra("OPERATOR_OPTYPE").equals("M")) {
                onComplete(intent.getStringExtra("OPID"), intent.getStringExtra("OPERATOR"), intent.getStringExtra("OPERATOR_OPTYPE"), "MOBILE", intent.getStringExtra("NUMBER"), intent.getStringExtra("AMOUNT"));

            }
            else if (intent.getStringExtra("OPERATOR_OPTYPE").equals("D")) {
                onComplete(intent.getStringExtra("OPID"), intent.getStringExtra("OPERATOR"), intent.getStringExtra("OPERATOR_OPTYPE"), "DTH", intent.getStringExtra("NUMBER"), intent.getStringExtra("AMOUNT"));
            }
            else if (intent.getStringExtra("OPERATOR_OPTYPE").equals("P")) {
                onComplete(intent.getStringExtra("OPID"), intent.getStringExtra("OPERATOR"), intent.getStringExtra("OPERATOR_OPTYPE"), "POSTPAID", intent.getStringExtra("NUMBER"), intent.getStringExtra("AMOUNT"));
            }else if (intent.getStringExtra("OPERATOR_OPTYPE").equals("UTILITY")) {
                callUtilityDialog(intent.getStringExtra("OPID"),intent.getStringExtra("OPERATOR"), intent.getStringExtra("OPERATOR_OPTYPE"),
                        "POSTPAID", intent.getStringExtra("NUMBER"),
                        intent.getStringExtra("AMOUNT"));
            }

        }
    }

    /**
     * Opens a dialog only for these pairs: M with MOBILE gives prepaid, D with DTH gives DTH, and
     * M or P with POSTPAID gives postpaid; other pairs do nothing. The arguments prefill the
     * dialog through OPERATOR_OPCODE, OPERATOR, opType, GETNUM and GETAMT. optType must not be
     * null, since equals is called on it.
     */
    @Override
    public void onComplete(String opId, String opName, String optType, String category, String number, String amount) {
        if (optType.equals("M") && category.equals("MOBILE")) {

            FragmentManager fm = getSupportFragmentManager();
            PrepaidRechargeDialogFragment prepaidRechargeDialogFragment = new PrepaidRechargeDialogFragment();
            Bundle prepaidArgs = new Bundle();
            prepaidArgs.putString("OPERATOR_OPCODE", opId);
            prepaidArgs.putString("OPERATOR", opName);
            prepaidArgs.putString("opType", optType);
            prepaidArgs.putString("GETNUM", number);
            prepaidArgs.putString("GETAMT", amount);
            prepaidRechargeDialogFragment.setArguments(prepaidArgs);


            prepaidRechargeDialogFragment.show(fm, "operatorSelectionDialog");

        } else if (optType.equals("D") && category.equals("DTH")) {

            FragmentManager fm = getSupportFragmentManager();
            DTHRechargeDialogFragment DTHRechargeDialogFragment = new DTHRechargeDialogFragment();
            Bundle DTHRechargeArgs = new Bundle();
            DTHRechargeArgs.putString("OPERATOR_OPCODE", opId);
            DTHRechargeArgs.putString("OPERATOR", opName);
            DTHRechargeArgs.putString("opType", optType);
            DTHRechargeArgs.putString("GETNUM", number);
            DTHRechargeArgs.putString("GETAMT", amount);
            DTHRechargeDialogFragment.setArguments(DTHRechargeArgs);


            DTHRechargeDialogFragment.show(fm, "operatorSelectionDialog");
        } else if ((optType.equals("M") || optType.equals("P")) && category.equals("POSTPAID")) {

            FragmentManager fm = getSupportFragmentManager();
            PostpaidRechargeDialogFragment PostpaidrechargeDialogFragment = new PostpaidRechargeDialogFragment();
            Bundle PostpaidArgs = new Bundle();
            PostpaidArgs.putString("OPERATOR_OPCODE", opId);
            PostpaidArgs.putString("OPERATOR", opName);
            // opType is forced to "P" here, so a postpaid dialog reached with type M still
            // receives P.
            PostpaidArgs.putString("opType", "P");
            PostpaidArgs.putString("GETNUM", number);
            PostpaidArgs.putString("GETAMT", amount);
            PostpaidrechargeDialogFragment.setArguments(PostpaidArgs);


            PostpaidrechargeDialogFragment.show(fm, "operatorSelectionDialog");

        }
    }

    /**
     * Auto Balance Update
     */
    private void getUserBalance() {
        // Used at startup when not in SMS mode. It sends the same request as getbalance but shows
        // no progress dialog and no toast, and it ignores failures.
        final Calendar cal = Calendar.getInstance();
        String date = ConvertDate.getDate(cal.getTime());
        String time = ConvertDate.getTime(cal.getTime());
        final String r_number = ApplicationConstant.randomString(10);


        service = ApiServiceGenerator.createService(ServiceCallApi.class);
        Call<ResponseBody> balCall = service.rechargeMobile("YOUR_APP_ID",
                "EXIN", prefs.getFromPrefs(mContext, "userid", ""), prefs.getFromPrefs(mContext, "password", ""),
                prefs.getFromPrefs(mContext, "authno", ""), "CB", r_number, date, time);


        balCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> retrofitResponse) {


                if (retrofitResponse.body() != null) {
                    try {
                        String message = retrofitResponse.body().string();
                        // Only replies containing the balance phrase are parsed; e.g. "Your
                        // current Balance is 99.5" yields 99.5, and any other reply leaves the
                        // label untouched.
                        if (message.contains("current Balance")) {
                            String mBalStr = message.replace("Your current Balance is", "");
                            UpdateBalance(Double.parseDouble(mBalStr.trim().split("\\s")[0].trim()));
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


    /**
     * Check and Request all Permissions
     *
     * @return true only when all Permissions are granted
     */
    private boolean checkAndRequestPermissions() {
        // Each of the eight permissions is checked separately; the missing ones are collected and
        // requested together in one system prompt.
        int READ_CONTACTS = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS);
        int CALL_PHONE = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE);
        int INTERNET = ContextCompat.checkSelfPermission(mContext, Manifest.permission.INTERNET);
        int ACCESS_NETWORK_STATE = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE);
        int WRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int READ_PHONE_STATE = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        int SEND_SMS = ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS);
        int READ_SMS = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (READ_CONTACTS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        if (CALL_PHONE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }
        if (ACCESS_NETWORK_STATE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (INTERNET != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (SEND_SMS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
        }
        if (READ_SMS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_SMS);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // Runtime requests exist only from API 23 on; below that nothing is requested, but
            // false is still returned if any check failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Only results for REQUEST_ID_MULTIPLE_PERMISSIONS are examined, and each granted permission
     * is only logged; no dashboard action is retried here, so after granting phone state the
     * balance tile must be tapped again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // grantResults can be empty if the request was interrupted, and then the loop is
                // skipped; permissions and grantResults are read at the same index.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Manifest.permission.CALL_PHONE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg", "call granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg", "sms granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.INTERNET)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg", "sms granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.ACCESS_NETWORK_STATE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg", "sms granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg", "sms granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg", "sms granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg", "sms granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.SEND_SMS)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg", "sms granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.READ_SMS)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg", "sms granted");
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Checks only READ_PHONE_STATE and returns true when it is granted. Otherwise it requests it
     * under the shared code on API 23 and later and returns false, so the caller must not go on
     * during that call.
     */
    private boolean picDeviceID() {
        int READ_PHONE_STATE = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }
}
