/*
 * Sends a wallet transfer to another user id, either by SMS or over the network, depending on the
 * "connectionType" preference. onClick checks three fields in order and builds the command text
 * "ST <id>A<amount>P<pin>". In SMS mode it hands the text to the stored server number and records
 * the transfer locally as SUCCESS at once. In network mode it posts the text through Retrofit
 * behind a progress dialog and records the transfer only when the reply contains "Transferred".
 * The reference id, date and time are made once per click and shared by both branches and by the
 * callback.
 */
package com.belnodex.smartnet.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belnodex.smartnet.MainActivity;
import com.belnodex.smartnet.R;
import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApplicationConstant;
import com.belnodex.smartnet.helper.ConvertDate;
import com.belnodex.smartnet.helper.CustomProgressDialog;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.helper.TelephonyInfo;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

@SuppressLint("NewApi")
public class WalletTransferActivity extends MainActivity implements View.OnClickListener {

    private EditText mUserIdEdittext,mAmountEdittext,mPinEdittext;
    private Button mTransfer_button;
    PrefUtils prefs;
    ServiceCallApi service;
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.wallet_transfer, frameLayout);
        bindViews();
    }

    public void bindViews() {

        mContext = this;
        mUserIdEdittext = (EditText) findViewById(R.id.userIdEdittext);
        mAmountEdittext = (EditText) findViewById(R.id.amountEdittext);
        mPinEdittext = (EditText) findViewById(R.id.pinEdittext);
        mTransfer_button = (Button) findViewById(R.id.transfer_button);

        // Amount and PIN are capped at five characters; the user id has no cap here.
        ApplicationConstant.setEditTextMaxLength(mAmountEdittext,5);
        ApplicationConstant.setEditTextMaxLength(mPinEdittext,5);

        mTransfer_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if(view.getId()==R.id.transfer_button)
        {
            // These values are computed before validation, so a rejected click still makes a new
            // reference. They are final so the callback can read them.
            final Calendar c = Calendar.getInstance();

            final String strDate = ConvertDate.getDate(c.getTime());
            final String strTime = ConvertDate.getTime(c.getTime());

            final String refId= ApplicationConstant.randomString(10);

            ApplicationConstant.hideKeypad(WalletTransferActivity.this);

            // The checks are nested, so only the first empty field gets an error. With the id
            // filled and the amount empty, the amount shows "Enter Amount" and the PIN is not
            // checked.
            if (TextUtils.isEmpty(mUserIdEdittext.getText().toString().trim())) {
                mUserIdEdittext.setError("Enter ID");
            } else {
                mUserIdEdittext.setError(null);

                if (TextUtils.isEmpty(mAmountEdittext.getText().toString().trim())) {
                    mAmountEdittext.setError("Enter Amount");
                } else {
                    mAmountEdittext.setError(null);

                    if (TextUtils.isEmpty(mPinEdittext.getText().toString().trim())) {
                        mPinEdittext.setError("Enter Pin");
                    } else {
                        mPinEdittext.setError(null);

                        // With id "U7", amount "100" and PIN "1234", the text is "ST U7A100P1234".
                        String smsmessage = "ST " + mUserIdEdittext.getText().toString().trim() + "A" + mAmountEdittext.getText().toString().trim() + "P" + mPinEdittext.getText().toString().trim();

                        if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {

                            // The dual-SIM flag and the stored server number are passed along with
                            // the message.
                            ApplicationConstant.FetchInfo(WalletTransferActivity.this, mContext, TelephonyInfo.getInstance(this).isDualSIM(), smsmessage, prefs.getFromPrefs(mContext, "server_number", ""));

                            final DBHelper dbHelper = new DBHelper(mContext);
                            // The row is written without waiting for any delivery result: the
                            // balance field is empty and the status is "SUCCESS".
                            dbHelper.InsertWalletTransferDataSMS(refId,strDate, strTime,prefs.getFromPrefs(mContext, "userid", ""),mUserIdEdittext.getText().toString().trim(), mAmountEdittext.getText().toString().trim(),"","SUCCESS");
                        }
                        else {

                            // The dialog is dismissed in both onResponse and onFailure.
                            final ProgressDialog progressDialog = CustomProgressDialog.create(WalletTransferActivity.this);

                            progressDialog.show();

                            service = ApiServiceGenerator.createService(ServiceCallApi.class);
                            Call<ResponseBody> call = service.rechargeMobile("1435", "EXIN", prefs.getFromPrefs(mContext, "userid", ""),
                                    prefs.getFromPrefs(mContext, "password", ""), prefs.getFromPrefs(mContext, "authno", ""),
                                    smsmessage, refId, strDate, strTime);

                            call.enqueue(new retrofit2.Callback<ResponseBody>() {

                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    if (response.body() != null) {

                                        try {

                                            String responce = response.body().string();

                                            // Exact error replies are checked first, then
                                            // substrings. Any reply without "Transferred" ends in
                                            // an error dialog.
                                            if (responce.equals("Request sent. No response from device") || responce.equals("Invalid Reference-Duplicate") || responce.equals("Request send Error-1") || responce.equals("Error-Request received late")) {
                                                ApplicationConstant.DisplayMessageDialog(WalletTransferActivity.this,"Error",responce + "Please Try Again");
                                            }
                                            else if (responce.contains("PIN Error")) {
                                                ApplicationConstant.DisplayMessageDialog(WalletTransferActivity.this,"Error",responce + "Please Try Again");
                                            }
                                            else if (responce.contains("Insufficient balance")) {
                                                ApplicationConstant.DisplayMessageDialog(WalletTransferActivity.this,"Error",responce + "Please Try Again");
                                            }
                                            else if (responce.contains("Transfer amount cannot")) {
                                                ApplicationConstant.DisplayMessageDialog(WalletTransferActivity.this,"Error",responce + "Please Try Again");
                                            }
                                            else if (responce.contains("Transferred")) {

                                                // The eleventh word of the reply, split on single
                                                // whitespace, is stored in the column the SMS path
                                                // leaves empty. A success reply must therefore have
                                                // at least eleven words.
                                                String[] segs = responce.split("\\s");
                                                DBHelper dbHelper = new DBHelper(mContext);
                                                dbHelper.InsertWalletTransferData(refId, strDate, strTime,prefs.getFromPrefs(mContext, "userid", ""), mUserIdEdittext.getText().toString().trim(), mAmountEdittext.getText().toString().trim(), segs[10], "SUCCESS");

                                                ApplicationConstant.DisplayMessageDialog(WalletTransferActivity.this,"",responce);
                                                // Asks for the options menu to be rebuilt after a
                                                // successful transfer.
                                                supportInvalidateOptionsMenu();

                                                mAmountEdittext.setText("");
                                                mPinEdittext.setText("");
                                                mUserIdEdittext.setText("");

                                            }
                                            else {
                                                ApplicationConstant.DisplayMessageDialog(WalletTransferActivity.this,"Error",responce + "Please Try Again");

                                            }

                                        } catch (IOException e) {
                                            // A failure to read the body is only logged; the
                                            // dialog is already dismissed, so the user sees
                                            // nothing.
                                            e.printStackTrace();
                                        }

                                    } else {
                                        // A null body, such as on a non-success HTTP status, gets
                                        // a generic error dialog.
                                        ApplicationConstant.DisplayMessageDialog(WalletTransferActivity.this, "Error", "An Error Occured. Try Again");
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    // Network failures get the same generic message as a null
                                    // body.
                                    ApplicationConstant.DisplayMessageDialog(WalletTransferActivity.this, "Error", "An Error Occured. Try Again");
                                }
                            });

                        }

                    }
                }


            }
        }
    }
}
