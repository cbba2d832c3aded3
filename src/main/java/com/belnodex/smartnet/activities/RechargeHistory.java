/*
 * Shows the user's transaction history in a list. At start it loads the list from the local
 * database, and it reloads it whenever a local "DataRefresh" broadcast arrives while the screen is
 * in front. The stored "connectionType" preference picks the source: SMS mode reads the SMS
 * history table and hides the search box. Searching by number instead posts a request through the
 * Retrofit service and parses the semicolon-separated text reply into rows that replace the list.
 * The receiver is registered in onResume and removed in onPause, so refreshes are applied only
 * while the screen is resumed.
 */
package com.belnodex.smartnet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnodex.smartnet.MainActivity;
import com.belnodex.smartnet.R;
import com.belnodex.smartnet.adapters.RechargeHistoryAdapter;
import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApplicationConstant;
import com.belnodex.smartnet.helper.ConvertDate;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.model.TransactionHistoryData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class RechargeHistory extends MainActivity implements View.OnClickListener {

    PrefUtils prefs;
    private ListView mActivity_main_listview;
    /**
     * Shared by the load, refresh and search paths: the first two reassign it from the database,
     * while the search path clears it and refills it from the server reply.
     */
    List<TransactionHistoryData> transactionHistoryDataList = new ArrayList<>();
    RechargeHistoryAdapter rechargeHistoryAdapter;
    Context mContext;
    ServiceCallApi service;
    private ProgressBar mRegistrationProgressBar;
    private TextView mEmpty_view;
    private EditText mEdittextSearchByNumber;
    private ImageView mImageViewSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.transaction_history, frameLayout);

        mContext = this;

        mActivity_main_listview = (ListView) findViewById(R.id.activity_main_listview);
        mEdittextSearchByNumber = (EditText) findViewById(R.id.edittextSearchByNumber);
        mImageViewSearch = (ImageView) findViewById(R.id.imageViewSearch);
        mRegistrationProgressBar = (ProgressBar) findViewById(R.id.registrationProgressBar);
        mEmpty_view = (TextView) findViewById(R.id.empty_view);

        ApplicationConstant.setEditTextMaxLength(mEdittextSearchByNumber,20);
        mImageViewSearch.setOnClickListener(this);

        getRechargeHistory("CR");
    }

    /**
     * Reads the whole local history from the table that matches the connection type. On an empty
     * result it shows "No Record found" and leaves rechargeHistoryAdapter null, which
     * updatedRefreshData later checks.
     */
    private void getRechargeHistory(String numbesearchStartWith) {

        DBHelper dbHelper = new DBHelper(mContext);

        // In SMS mode the search controls are hidden, so a search request can only be started in
        // network mode.
        if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {

            mEdittextSearchByNumber.setVisibility(View.GONE);
            mImageViewSearch.setVisibility(View.GONE);

            transactionHistoryDataList = dbHelper.getTransactionHistorySMS();
        }
        else
        {
            transactionHistoryDataList = dbHelper.getTransactionHistory();
        }

        // The adapter is created only for a non-empty list; otherwise the empty view carries the
        // message instead.
        if (transactionHistoryDataList.size() > 0) {
            rechargeHistoryAdapter = new RechargeHistoryAdapter(getApplicationContext(), transactionHistoryDataList,RechargeHistory.this);
            mActivity_main_listview.setAdapter(rechargeHistoryAdapter);
        } else {
            mEmpty_view.setText("No Record found");
            mEmpty_view.setVisibility(View.VISIBLE);
        }

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

                    // The IntentFilter in onResume already limits delivery to this action, so the
                    // check matches it.
                    if(intent.getAction().equalsIgnoreCase("DataRefresh")){
                        updatedRefreshData();
                    }
        }
    };

    private void updatedRefreshData() {

        DBHelper dbHelper = new DBHelper(mContext);

        // Empties the old list object, which the current adapter may still reference, before the
        // field is pointed at a freshly read list that is then handed to UpdateRefresh.
        transactionHistoryDataList.clear();
        transactionHistoryDataList = prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS") ? dbHelper.getTransactionHistorySMS() : dbHelper.getTransactionHistory();

        // the list opened empty: no adapter was set yet
        if (rechargeHistoryAdapter == null) {
            rechargeHistoryAdapter = new RechargeHistoryAdapter(getApplicationContext(), transactionHistoryDataList, RechargeHistory.this);
            mActivity_main_listview.setAdapter(rechargeHistoryAdapter);
        }
        rechargeHistoryAdapter.UpdateRefresh(transactionHistoryDataList);
        // Unlike the first load, a refresh also hides the empty view again once rows exist.
        mEmpty_view.setVisibility(transactionHistoryDataList.isEmpty() ? View.VISIBLE : View.GONE);

    }

    /**
     * Shows the spinner, hides the keypad and empties the visible list, then posts the search text
     * in the same request field that the wallet transfer screen uses for its command text.
     */
    private void getRechargeHistoryByID(String numbesearchStartWith) {

        mRegistrationProgressBar.setVisibility(View.VISIBLE);

        ApplicationConstant.hideKeypad(RechargeHistory.this);

        mEmpty_view.setVisibility(View.GONE);

        if (transactionHistoryDataList != null) {
            // The list becomes non-empty only through paths that also set an adapter, so
            // rechargeHistoryAdapter is not null when notifyDataSetChanged runs here.
            if (transactionHistoryDataList.size() > 0) {
                transactionHistoryDataList.clear();
                rechargeHistoryAdapter.notifyDataSetChanged();
            }
        }

        Calendar c = Calendar.getInstance();
        String strDate = ConvertDate.getDate(c.getTime());
        String strTime = ConvertDate.getTime(c.getTime());

        // Each request carries a new 10-character reference together with the current date and
        // time.
        String strRefId= ApplicationConstant.randomString(10);

        service = ApiServiceGenerator.createService(ServiceCallApi.class);

        Call<ResponseBody> call = service.rechargeMobile("1435","EXIN",prefs.getFromPrefs(mContext, "userid", ""),
                prefs.getFromPrefs(mContext, "password", ""),prefs.getFromPrefs(mContext, "authno", ""),
                numbesearchStartWith,strRefId,strDate,strTime);

        // Retrofit on Android delivers these callbacks on the main thread, so they update views
        // directly.
        call.enqueue(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                mRegistrationProgressBar.setVisibility(View.GONE);

                // With a null body, for example on a non-success HTTP status, only the spinner is
                // hidden and no message is shown.
                if (response.body() != null) {

                    try {

                        String responce=response.body().string();

                        System.out.println("postJSONRequest response.body : " + responce);

                        // Known fixed error replies are shown in the empty view with " Please Try
                        // Again" appended.
                        if (responce.equals("Request sent. No response from device") || responce.equals("Invalid Reference-Duplicate") || responce.equals("Request send Error-1") || responce.equals("Error-Request received late")) {
                            mEmpty_view.setText(responce + " Please Try Again");
                            mEmpty_view.setVisibility(View.VISIBLE);
                        }
                        else if (responce.contains("Number not found")) {
                            mEmpty_view.setText(responce + " Please Try Again");
                            mEmpty_view.setVisibility(View.VISIBLE);
                        }
                        else {

                            TransactionHistoryData transactionHistoryData;

                            // Each semicolon-separated segment is one row. A segment "D T N A S"
                            // splits on single whitespace characters into date D, time T, number
                            // N, amount A and status S, so fields must be separated by exactly one
                            // space and there must be at least five of them.
                            String[] parts = responce.split(";");

                            for (int i = 0; i < parts.length; i++) {

                                transactionHistoryData=new TransactionHistoryData();

                                String myToken = parts[i];

                                // Segments whose first word is "Your" are summary text, not rows,
                                // and are skipped.
                                if (!myToken.split("\\s")[0].equals("Your")) {

                                    transactionHistoryData.setDate(parts[i].split("\\s")[0]);
                                    transactionHistoryData.setTime(parts[i].split("\\s")[1]);
                                    transactionHistoryData.setNumber(parts[i].split("\\s")[2]);
                                    transactionHistoryData.setAmount(parts[i].split("\\s")[3]);
                                    transactionHistoryData.setStatus(parts[i].split("\\s")[4]);
                                    // The search reply carries no balance, so the field is left
                                    // blank.
                                    transactionHistoryData.setCurrentBal("");

                                    transactionHistoryDataList.add(transactionHistoryData);

                                }
                            }

                            // A fresh adapter is bound on each search that yields rows.
                            if (transactionHistoryDataList.size() > 0) {
                                rechargeHistoryAdapter = new RechargeHistoryAdapter(getApplicationContext(), transactionHistoryDataList,RechargeHistory.this);
                                mActivity_main_listview.setAdapter(rechargeHistoryAdapter);
                            } else {
                                mEmpty_view.setText("No Record found");
                                mEmpty_view.setVisibility(View.VISIBLE);
                            }

                        }

                    } catch (IOException e) {
                        // A failure to read the body is only logged; the spinner is already
                        // hidden.
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure only the spinner is hidden. The list was already emptied,
                // so the screen stays blank with no message.
                mRegistrationProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.imageViewSearch) {

            if (TextUtils.isEmpty(mEdittextSearchByNumber.getText().toString().trim())) {
                mEdittextSearchByNumber.setError("Enter Number");
            } else {
                mEdittextSearchByNumber.setError(null);

                String code="CR";
                // The typed number gets the "CR" prefix, so typing "12345" sends "CR12345".
                getRechargeHistoryByID(code+mEdittextSearchByNumber.getText().toString().trim());
            }
        }
    }

    @Override
    public void onResume(){
        // Registration here is paired with the unregister in onPause, so each resume adds the
        // receiver exactly once.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("DataRefresh"));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
