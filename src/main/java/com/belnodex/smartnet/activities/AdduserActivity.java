/*
 * Add-user screen that reuses MainActivity's toolbar and drawer and inflates its form into the
 * inherited frameLayout. A click on the add button checks the name, then the number, and builds an
 * "SC name,number" request. When the stored connection type is "SMS" the request goes through
 * ApplicationConstant.FetchInfo. Otherwise it goes over HTTP via ServiceCallApi, and the reply
 * text is shown in a dialog with the fields cleared.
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
public class AdduserActivity extends MainActivity implements View.OnClickListener {

    /**
     * These fields hide MainActivity's fields of the same names. Code in this class reads its own
     * copies, while MainActivity's methods keep using theirs.
     */
    Context mContext;
    private EditText mEditUserName, mNumberEdittext;
    private Button mAdd_user_button;
    PrefUtils prefs;
    ServiceCallApi service;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets frameLayout and builds the drawer and menu.
        getLayoutInflater().inflate(R.layout.add_user, frameLayout);
        bindViews();
    }

    public void bindViews() {
        mContext = this;

        mEditUserName = (EditText) findViewById(R.id.editUserName);
        mNumberEdittext = (EditText) findViewById(R.id.numberEdittext);
        mAdd_user_button = (Button) findViewById(R.id.add_user_button);

        // Caps the number field at ten characters.
        ApplicationConstant.setEditTextMaxLength(mNumberEdittext, 10);

        mAdd_user_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_user_button) {

            // Date, time and request id are computed on every click, before validation, but only
            // the HTTP path uses them.
            Calendar cal = Calendar.getInstance();
            String Date = ConvertDate.getDate(cal.getTime());
            String Time = ConvertDate.getTime(cal.getTime());
            String requestId = ApplicationConstant.randomString(10);

            ApplicationConstant.hideKeypad(this);

            // The number is checked only after the name passes, so at most one field shows an
            // error at a time.
            if (TextUtils.isEmpty(mEditUserName.getText().toString().trim())) {
                mEditUserName.setError("Enter Name");
            } else {

                mEditUserName.setError(null);

                if (TextUtils.isEmpty(mNumberEdittext.getText().toString().trim())) {
                    mNumberEdittext.setError("Enter Number");
                } else {
                    mNumberEdittext.setError(null);

                    // Both parts are trimmed; for example, a name " User1 " and number "12345"
                    // give "SC User1,12345".
                    final String request = "SC " + mEditUserName.getText().toString().trim() + "," + mNumberEdittext.getText().toString().trim();

                    // SMS mode passes the request, the stored server number and the dual-SIM flag
                    // to FetchInfo; this path shows no progress dialog and does not clear the
                    // fields.
                    if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {

                        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
                        boolean isDualSIM = telephonyInfo.isDualSIM();

                        ApplicationConstant.FetchInfo(AdduserActivity.this, mContext, isDualSIM, request, prefs.getFromPrefs(mContext, "server_number", ""));

                    } else {


                        // The dialog stays up until the callback dismisses it on either response
                        // or failure.
                        final ProgressDialog pd = CustomProgressDialog.create(this);
                        pd.show();

                        service = ApiServiceGenerator.createService(ServiceCallApi.class);
                        service.rechargeMobile("1435", "EXIN", prefs.getFromPrefs(mContext, "userid", ""), prefs.getFromPrefs(mContext, "password", ""),
                                prefs.getFromPrefs(mContext, "authno", ""), request, requestId, Date, Time).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }

                                // Retrofit leaves the body null for non-success HTTP statuses, so
                                // those show the generic error. The fields are cleared only when a
                                // body is read.
                                if (response.body() != null) {

                                    try {
                                        String responseString = response.body().string();

                                        mNumberEdittext.setText("");
                                        mEditUserName.setText("");

                                        ApplicationConstant.DisplayMessageDialog(AdduserActivity.this, "", responseString);

                                    } catch (IOException e) {
                                        // If reading the body throws, the fields stay filled and
                                        // no dialog appears.
                                        e.printStackTrace();
                                    }
                                } else {
                                    ApplicationConstant.DisplayMessageDialog(AdduserActivity.this, "Error", "An Error Occured. Try Again");
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }
                                ApplicationConstant.DisplayMessageDialog(AdduserActivity.this, "Error", "An Error Occured. Try Again");
                            }
                        });
                    }
                }
            }
        }
    }
}
