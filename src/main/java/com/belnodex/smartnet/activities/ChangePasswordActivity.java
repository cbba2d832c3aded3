/*
 * Change-password screen built on MainActivity's drawer layout, with its form inflated into the
 * inherited frameLayout. A button click checks three things in turn: all three fields are filled,
 * the trimmed new password has more than four characters, and the new and confirm entries match.
 * The first failed check is reported in a Snackbar. Valid input is sent over HTTP as one "CW"
 * request through ServiceCallApi, whatever the stored connection type. The reply text then appears
 * in a dialog and the fields are cleared.
 */
package com.belnodex.smartnet.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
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

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("NewApi")
public class ChangePasswordActivity extends MainActivity implements View.OnClickListener {

    /**
     * invisible is a layout field whose typeface is copied onto the three password fields.
     */
    private EditText mOldPassword, mNewPassword, mConfirmPassword, invisible;
    private Button mBtnChangePassword;
    /**
     * These hide MainActivity's fields of the same names; MainActivity's own methods keep using
     * their copies.
     */
    Context mContext;
    PrefUtils prefs;
    ServiceCallApi service;
    private CoordinatorLayout mCoordinatorLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must follow super.onCreate, which assigns frameLayout.
        getLayoutInflater().inflate(R.layout.change_password, frameLayout);
        bindViews();
    }

    public void bindViews() {
        mContext = this;

        mOldPassword = (EditText) findViewById(R.id.oldPassword);
        mNewPassword = (EditText) findViewById(R.id.newPassword);
        mConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
        mBtnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        invisible = (EditText) findViewById(R.id.invisible);

        mOldPassword.setTypeface(invisible.getTypeface());
        mNewPassword.setTypeface(invisible.getTypeface());
        mConfirmPassword.setTypeface(invisible.getTypeface());
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        mBtnChangePassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnChangePassword) {

            Calendar cal = Calendar.getInstance();
            String Date = ConvertDate.getDate(cal.getTime());
            String Time = ConvertDate.getTime(cal.getTime());
            String requestId = ApplicationConstant.randomString(10);

            ApplicationConstant.hideKeypad(this);

            // This emptiness test uses untrimmed length, so a field holding only spaces passes
            // here.
            if ((mOldPassword.getText().toString().length() > 0 && mNewPassword.getText().toString().length() > 0 && mConfirmPassword.getText().toString().length() > 0)) {

                // Needs at least five characters after trimming; for example, " abcd " trims to
                // four and is rejected.
                if (mNewPassword.getText().toString().trim().length() > 4) {

                    // The match compares untrimmed text, while the request below sends trimmed
                    // values.
                    if (mNewPassword.getText().toString().equals(mConfirmPassword.getText().toString())) {

                        // Shown only once validation passes; both callbacks dismiss it.
                        final ProgressDialog pd = CustomProgressDialog.create(this);
                        pd.show();

                        // No space follows "CW". For example, an old value "pass1" with new and
                        // confirm "pass22" gives "CWpass1 pass22 pass22".
                        String request = "CW" + mOldPassword.getText().toString().trim() + " " + mNewPassword.getText().toString().trim() + " " + mConfirmPassword.getText().toString().trim();

                        service = ApiServiceGenerator.createService(ServiceCallApi.class);
                        service.rechargeMobile("1435", "EXIN", prefs.getFromPrefs(mContext, "userid", ""), prefs.getFromPrefs(mContext, "password", ""),
                                prefs.getFromPrefs(mContext, "authno", ""), request, requestId, Date, Time).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }

                                // A response without a body shows a generic error and leaves the
                                // fields filled.
                                if (response.body() != null) {

                                    try {
                                        String responseString = response.body().string();

                                        mConfirmPassword.setText("");
                                        mNewPassword.setText("");
                                        mOldPassword.setText("");

                                        ApplicationConstant.DisplayMessageDialog(ChangePasswordActivity.this, "", responseString);

                                    } catch (IOException e) {
                                        // If reading the body throws, the fields stay filled and
                                        // no dialog is shown.
                                        e.printStackTrace();
                                    }
                                } else {
                                    ApplicationConstant.DisplayMessageDialog(ChangePasswordActivity.this, "Error", "An Error Occured. Try Again");
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }
                                ApplicationConstant.DisplayMessageDialog(ChangePasswordActivity.this, "Error", "An Error Occured. Try Again");
                            }
                        });

                    } else {
                        DisplaySnakeBar("Password Dosent Match");
                    }

                } else {
                    DisplaySnakeBar("Password Too Short...!");
                }

            } else {
                DisplaySnakeBar("Enter missing values");
            }
        }
    }

    /**
     * Hides the keyboard first, then shows the message in a long Snackbar anchored to the
     * coordinator layout.
     */
    private void DisplaySnakeBar(String message) {
        ApplicationConstant.hideKeypad(this);
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }


}
