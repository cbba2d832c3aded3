/*
 * Lists pending recharges and lets the user look up a single one by reference id. onCreate places
 * the history layout inside MainActivity's frame and immediately requests "SENDPENDING". The
 * search icon sends the same kind of request again, with "CR" plus the entered reference.
 * getRechargeHistory makes the call through rechargeMobile with the stored credentials and splits
 * the reply into TransactionHistoryData rows. Those rows are then either shown through a new
 * RechargeHistoryAdapter or replaced by a message in the empty view. The shared list field is
 * cleared before each request and filled again by that request's callback.
 */
package com.belnodex.smartnet.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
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
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.model.TransactionHistoryData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PendingRechargeHistory extends MainActivity implements View.OnClickListener {
    private ListView mActivity_main_listview;
    private EditText mEdittextSearchByNumber;
    private ImageView mImageViewSearch;
    private ProgressBar mRegistrationProgressBar;
    private TextView mEmpty_view;

    Context mContext;
    RechargeHistoryAdapter rechargeHistoryAdapter;
    ServiceCallApi service;
    PrefUtils prefs;
    /**
     * Shared across requests: it is emptied at the start of each getRechargeHistory call, filled
     * in that call's callback, and handed to the adapter.
     */
    List<TransactionHistoryData> transactionHistoryDataList = new ArrayList<>();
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
        // The search field takes a plain-text reference id here, not a phone number.
        mEdittextSearchByNumber.setHint("ref id");
        mEdittextSearchByNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        mImageViewSearch.setOnClickListener(this);
        // The pending list loads as soon as the screen opens, with no input from the user.
        getRechargeHistory("SENDPENDING");
    }


    /**
     * type is the request text: "SENDPENDING" for the whole pending list, or "CR" plus a reference
     * for a single lookup.
     */
    private void getRechargeHistory(String type) {
        mRegistrationProgressBar.setVisibility(View.VISIBLE);
        ApplicationConstant.hideKeypad(this);
        mEmpty_view.setVisibility(View.GONE);
        // The list can only be non-empty after an earlier reply created the adapter, so notifying
        // is safe here. Clearing first removes the old rows from the screen while the new request
        // runs.
        if (transactionHistoryDataList != null && transactionHistoryDataList.size() > 0) {
            transactionHistoryDataList.clear();
            rechargeHistoryAdapter.notifyDataSetChanged();

        }
        Calendar cal = Calendar.getInstance();
        final String todaysDate = ConvertDate.getDate(cal.getTime());
        final String currentTime = ConvertDate.getTime(cal.getTime());
        final String mSereialNo = ApplicationConstant.randomString(10);


        service = ApiServiceGenerator.createService(ServiceCallApi.class);
        Call<ResponseBody> call = service.rechargeMobile("1435", "EXIN", prefs.getFromPrefs(mContext, "userid", ""),
                prefs.getFromPrefs(mContext, "password", ""), prefs.getFromPrefs(mContext, "authno", ""),
                type, mSereialNo, todaysDate, currentTime);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The progress bar is hidden on every response. A null body, which Retrofit gives
                // for responses that are not 2xx, leaves the list and the empty view unchanged.
                mRegistrationProgressBar.setVisibility(View.GONE);
                if (response.body() != null) {
                    try {
                        String responseData = response.body().string();
                        System.out.println("postJSONRequest response.body : " + responseData);
                        // These exact error texts, or any reply containing "Number not found", are
                        // shown in the empty view and not parsed.
                        if (responseData.equals("Request sent. No response from device") ||
                                responseData.equals("Invalid Reference-Duplicate") ||
                                responseData.equals("Request send Error-1") ||
                                responseData.contains("Number not found")) {
                            mEmpty_view.setText(responseData);
                            mEmpty_view.setVisibility(View.VISIBLE);

                        } else {


                            // Each ;-separated record holds date, time, number, amount and status,
                            // separated by whitespace. For the record "d1 t1 555 50 PENDING", the
                            // number is 555, the amount 50 and the status PENDING.
                            String[] list = responseData.split(";");

                            for (int i = 0; i < list.length; i++) {
                                TransactionHistoryData transactionHistoryData = new TransactionHistoryData();
                                String key = list[i].split("\\s")[0];
                                // A record whose first word is "Your" adds no row, so message text
                                // in the reply does not turn into a list entry.
                                if (!key.equals("Your")) {
                                    transactionHistoryData.setDate(list[i].split("\\s")[0]);
                                    transactionHistoryData.setTime(list[i].split("\\s")[1]);
                                    transactionHistoryData.setNumber(list[i].split("\\s")[2]);
                                    transactionHistoryData.setAmount(list[i].split("\\s")[3]);
                                    transactionHistoryData.setStatus(list[i].split("\\s")[4]);
                                    transactionHistoryDataList.add(transactionHistoryData);
                                }
                            }
                            // Each reply that yields rows gets a new adapter. It wraps the same
                            // list object that the next request clears.
                            if (transactionHistoryDataList.size() > 0) {
                                rechargeHistoryAdapter = new RechargeHistoryAdapter(getApplicationContext(), transactionHistoryDataList, PendingRechargeHistory.this);
                                mActivity_main_listview.setAdapter(rechargeHistoryAdapter);
                            } else {
                                mEmpty_view.setText("No Record found");
                                mEmpty_view.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On failure, only the progress bar is hidden. The empty view stays hidden, as it
                // was set at the start of the call.
                mRegistrationProgressBar.setVisibility(View.GONE);

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewSearch:
                if (TextUtils.isEmpty(mEdittextSearchByNumber.getText().toString().trim())) {
                    mEdittextSearchByNumber.setError("Enter Number");
                } else {
                    mEdittextSearchByNumber.setError(null);
                    // The trimmed reference gets the prefix, so entering "77" sends "CR77".
                    getRechargeHistory("CR" + mEdittextSearchByNumber.getText().toString().trim());
                }
                break;

        }
    }
}
