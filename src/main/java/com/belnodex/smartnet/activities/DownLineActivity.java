/*
 * Lets the user look up a downline ID. The ID typed into a text field gets "SB " put in front of
 * it. It is then sent either by SMS through ApplicationConstant.FetchInfo or over HTTP through
 * rechargeMobile, depending on the stored "connectionType" preference. The layout is placed inside
 * the frame supplied by MainActivity, and bindViews then connects the button to onClick. On the
 * HTTP route, a progress dialog is shown before the asynchronous call and closed in both
 * callbacks, and the server's reply text appears in a message dialog.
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
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.helper.TelephonyInfo;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("NewApi")
public class DownLineActivity extends MainActivity implements View.OnClickListener {


    Context mContext;
    private EditText mUserIdEdittext;
    private Button mCheck_button;
    ServiceCallApi service;
    PrefUtils prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the parent's frameLayout instead of calling setContentView,
        // so the surrounding MainActivity frame stays in place. bindViews has to run after this so
        // that findViewById can find the inflated views.
        getLayoutInflater().inflate(R.layout.downline, frameLayout);
        bindViews();
    }

    /**
     * Stores the context used for every preference read and registers this activity as the click
     * listener. onClick depends on both.
     */
    public void bindViews() {

        mContext = this;
        mUserIdEdittext = (EditText) findViewById(R.id.userIdEdittext);
        mCheck_button = (Button) findViewById(R.id.check_button);
        mCheck_button.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {


        switch (view.getId()) {
            case R.id.check_button:
                // The date, time and 10-character random serial are worked out on every click,
                // even when validation fails next. They are only used as request arguments on the
                // HTTP route.
                Calendar cal = Calendar.getInstance();
                final String todaysDate = ConvertDate.getDate(cal.getTime());
                final String currentTime = ConvertDate.getTime(cal.getTime());
                final String mSereialNo = ApplicationConstant.randomString(10);
                ApplicationConstant.hideKeypad(this);

                if (TextUtils.isEmpty(mUserIdEdittext.getText().toString().trim())) {
                    mUserIdEdittext.setError("Enter ID");
                } else {
                    mUserIdEdittext.setError(null);

                    // The request text is the trimmed input after "SB ". For input " 42 ", the
                    // value sent is "SB 42".
                    final String mUserID = "SB " + mUserIdEdittext.getText().toString().trim();

                    // Any connectionType other than "SMS" takes the HTTP route, including an unset
                    // value, which reads as "".
                    if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {

                        // The SMS route passes whether the device reports two SIMs, plus the
                        // stored server number. It shows no progress dialog.
                        ApplicationConstant.FetchInfo(this, mContext, TelephonyInfo.getInstance(this).isDualSIM(), mUserID, prefs.getFromPrefs(mContext, "server_number", ""));
                    } else {

                        final ProgressDialog progressDialog = CustomProgressDialog.create(this);
                        progressDialog.show();

                        service = ApiServiceGenerator.createService(ServiceCallApi.class);
                        // The user id, password and auth number come from the preference keys that
                        // LoginActivity writes after a successful sign-in. The request text goes
                        // in the slot where LoginActivity passes "CB".
                        Call<ResponseBody> call = service.rechargeMobile("1435", "EXIN", prefs.getFromPrefs(mContext, "userid", ""),
                                prefs.getFromPrefs(mContext, "password", ""), prefs.getFromPrefs(mContext, "authno", ""),
                                mUserID, mSereialNo, todaysDate, currentTime);

                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                // The dialog is closed before the body is checked, so it closes on
                                // every response, error bodies included.
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                // Retrofit gives a null body for responses that are not 2xx, so
                                // those fall through to the generic error dialog.
                                if (response.body() != null) {
                                    try {
                                        String transactionResponse = response.body().string();
                                        // The field is cleared only after a body was read, so
                                        // after an error the user can resend the same ID without
                                        // retyping it.
                                        mUserIdEdittext.setText("");
                                        ApplicationConstant.DisplayMessageDialog(DownLineActivity.this, "", transactionResponse);
                                        supportInvalidateOptionsMenu();

                                    } catch (IOException e) {
                                        // If reading the body fails, the user sees nothing beyond
                                        // the dialog closing.
                                        e.printStackTrace();
                                    }
                                } else {
                                    ApplicationConstant.DisplayMessageDialog(DownLineActivity.this, "Error", "An Error Occured. Try Again");
                                }

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                ApplicationConstant.DisplayMessageDialog(DownLineActivity.this, "Error", "An Error Occured. Try Again");
                            }
                        });

                    }
                }
                break;
        }
    }

}
