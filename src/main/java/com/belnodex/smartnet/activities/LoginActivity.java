/*
 * Signs the user in by sending the entered ID with ApplicationConstant.DEFAULTID in front, the
 * password and the pin as a "CB" request. When the reply is not one of the known error texts,
 * those credentials are saved to preferences, the operator list is downloaded into the local
 * database, and DashBoardFragment opens as a new task. If an earlier login left
 * "savedUserLoggedIn" holding anything other than "" or "false", bindViews sends the user straight
 * to the dashboard. Tapping the right-hand icon of the password field switches its masking on and
 * off. The progress dialog created in onClick is handed to GetOperator, so one dialog stays up
 * across both network calls.
 */
package com.belnodex.smartnet.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnodex.smartnet.R;
import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApplicationConstant;
import com.belnodex.smartnet.helper.ConvertDate;
import com.belnodex.smartnet.helper.CustomProgressDialog;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.model.OperatorList;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("NewApi")
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mEditText_username;
    private EditText mEditText_password;
    private CheckBox checkBox_remember_me;
    private Button mBtnLogIn;
    private TextView txtUserId;

    Context mContext;
    ServiceCallApi service;
    PrefUtils prefs;

    /**
     * Records whether the password is currently shown as plain text. It starts false, so the first
     * tap on the icon unmasks the field.
     */
    private boolean eyesFlag = false;
    private EditText mPinEditText;
    


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);
        bindViews();
    }


    public void bindViews() {
        
        mContext = this;
        mEditText_username = (EditText) findViewById(R.id.editText_username);
        mEditText_password = (EditText) findViewById(R.id.editText_password);
        mPinEditText = (EditText) findViewById(R.id.pinEditText);
        mBtnLogIn = (Button) findViewById(R.id.btnLogIn);
        checkBox_remember_me = (CheckBox) findViewById(R.id.checkBox_remember_me);
        txtUserId = (TextView) findViewById(R.id.txtUserId);
        // This label shows the same fixed value that every request below passes as its first
        // argument.
        txtUserId.setText("1435");


        mEditText_password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-lift event is handled. Down and move events return false, so the
                // EditText still handles focus and cursor placement itself. Index 2 of
                // getCompoundDrawables is the right drawable, and its width sets how far the tap
                // zone reaches back from the field's right edge.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // touch on the right compound drawable toggles password visibility
                    if (event.getRawX() >= (mEditText_password.getRight() - mEditText_password.getCompoundDrawables()[2].getBounds().width())) {
                        // A null transformation method shows the text as typed, and a new
                        // PasswordTransformationMethod masks it again. The flag is flipped each
                        // time to match.
                        if (!eyesFlag) {
                            mEditText_password.setTransformationMethod(null);
                            eyesFlag = true;
                        } else {
                            mEditText_password.setTransformationMethod(new PasswordTransformationMethod());
                            eyesFlag = false;
                        }

                        // Returning true consumes the lift, so a tap on the icon is not also
                        // treated as an ordinary touch on the field.
                        return true;
                    }
                }
                return false;
            }
        });
        // Runs on every creation, before the login button is wired up, so a remembered session
        // leaves this screen straight away.
        checkUserLoggedIn();
        mBtnLogIn.setOnClickListener(this);
    }

    /**
     * Redirects only when the stored flag is non-empty and not "false". onClick writes "true" when
     * remember-me is ticked, which is the value that normally sets this off. An unset flag reads
     * as "" and, like "false", keeps the user on the login screen.
     */
    private void checkUserLoggedIn() {
        //Check if already logged in
        if (prefs.getFromPrefs(mContext, "savedUserLoggedIn", "") != null
                && (!(prefs.getFromPrefs(mContext, "savedUserLoggedIn", "").equals("")))) {
            if (!(prefs.getFromPrefs(mContext, "savedUserLoggedIn", "").equals("false"))) {
                //user is already logged in // redirect user to main activity
                Intent intent = new Intent(mContext, DashBoardFragment.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // setFlags replaces the CLEAR_TOP flag added on the line before, so only NEW_TASK
                // and CLEAR_TASK take effect. The dashboard becomes the root of a fresh task, and
                // this screen is removed from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnLogIn:
                ApplicationConstant.hideKeypad(this);
                // The fields are checked in the order ID, password, pin. Only the first empty
                // field gets an error, and the request is sent only when all three hold text after
                // trimming.
                if (TextUtils.isEmpty(mEditText_username.getText().toString().trim())) {
                    mEditText_username.setError("Enter ID");
                } else {
                    mEditText_username.setError(null);
                    if (TextUtils.isEmpty(mEditText_password.getText().toString().trim())) {
                        mEditText_password.setError("Enter Password");
                    } else {
                        mEditText_password.setError(null);
                        if (TextUtils.isEmpty(mPinEditText.getText().toString().trim())) {
                            mPinEditText.setError("Enter Pin");
                        } else {
                            mPinEditText.setError(null);
                            // When the login succeeds, this dialog is passed on to GetOperator, so
                            // it stays visible until the operator list has loaded as well.
                            final ProgressDialog progressDialog = CustomProgressDialog.create(this);
                            progressDialog.show();





                                // Each attempt sends a new 10-character random serial together
                                // with the current date and time.
                                Calendar cal = Calendar.getInstance();
                                final String todaysDate = ConvertDate.getDate(cal.getTime());
                                final String currentTime = ConvertDate.getTime(cal.getTime());
                                final String mSereialNo = ApplicationConstant.randomString(10);
                                service = ApiServiceGenerator.createService(ServiceCallApi.class);
                                // The ID sent is DEFAULTID followed by the trimmed input. This
                                // same prefixed value is later saved as "userid", which the other
                                // screens then send.
                                Call<ResponseBody> call = service.rechargeMobile("1435", "EXIN", ApplicationConstant.DEFAULTID + mEditText_username.getText().toString().trim(),
                                        mEditText_password.getText().toString().trim(), mPinEditText.getText().toString().trim(), "CB", mSereialNo, todaysDate, currentTime);

                                call.enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (response.body() != null) {
                                            try {
                                                String responseData = response.body().string();

                                                // Success is decided by ruling things out: the reply
                                                // is compared exactly against a set of known error
                                                // texts. Any other reply, an empty one included,
                                                // counts as a valid login.
                                                if (responseData.equals("Request sent. No response from device") ||
                                                        responseData.equals("Invalid Reference-Duplicate") ||
                                                        responseData.equals("Request send Error-1")) {
                                                    ApplicationConstant.DisplayMessageDialog(LoginActivity.this, "Server Error", responseData);
                                                    if (progressDialog != null && progressDialog.isShowing())
                                                        progressDialog.dismiss();
                                                } else if (responseData.equals("Invalid Credentials") ||
                                                        responseData.equals("Invalid  user ID") ||
                                                        responseData.equals("Invalid User ID")) {

                                                    // Both error groups close the dialog and show the
                                                    // reply. They differ only in which of those two
                                                    // steps comes first.
                                                    if (progressDialog != null && progressDialog.isShowing())
                                                        progressDialog.dismiss();
                                                    ApplicationConstant.DisplayMessageDialog(LoginActivity.this, "Server Error", responseData);
                                                } else {

                                                    // The flag is written on every successful login, so
                                                    // unticking the box replaces a previously remembered
                                                    // session with "false".
                                                    if (checkBox_remember_me.isChecked()) {
                                                        prefs.saveToPrefs(mContext, "savedUserLoggedIn", "true");
                                                    } else {
                                                        prefs.saveToPrefs(mContext, "savedUserLoggedIn", "false");
                                                    }
                                                    // These three keys are the credentials that the
                                                    // other screens send with their requests.
                                                    // GetOperator reads them back straight away, so they
                                                    // must be saved before it is called.
                                                    prefs.saveToPrefs(mContext, "userid", ApplicationConstant.DEFAULTID + mEditText_username.getText().toString().trim());
                                                    prefs.saveToPrefs(mContext, "password", mEditText_password.getText().toString().trim());
                                                    prefs.saveToPrefs(mContext, "authno", mPinEditText.getText().toString().trim());
                                                    GetOperator(progressDialog);
                                                }

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            if (progressDialog != null && progressDialog.isShowing())
                                                progressDialog.dismiss();
                                            ApplicationConstant.DisplayMessageDialog(LoginActivity.this, "Server Error", "An Error Occured. Try Again");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        // On a network failure, only the dialog is closed and no
                                        // message is shown.
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                });
                        }
                    }
                }
                break;
        }
    }


    /**
     * Requests the operator list with the saved credentials and the text "GIVEOPERATORS". The
     * parsed entries replace the operator table in DBHelper, and then the dashboard opens. From
     * here on, this method is responsible for the progress dialog, and both of its callbacks close
     * it.
     */
    private void GetOperator(final ProgressDialog progressDialog) {

        DBHelper dbHelper = new DBHelper(getApplicationContext());

        service = ApiServiceGenerator.createService(ServiceCallApi.class);
        Call<ResponseBody> call = service.getOperators("1435", "EXIN", prefs.getFromPrefs(mContext, "userid", ""),
                prefs.getFromPrefs(mContext, "password", ""), prefs.getFromPrefs(mContext, "authno", ""), "GIVEOPERATORS");

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    String modal_ResponseDatas = "";
                    if (response.body() != null) {
                        // Old operators are deleted only once a body has arrived, so a response
                        // with no body leaves the previous table as it was.
                        dbHelper.deleteExistingOperator();
                        modal_ResponseDatas = response.body().string();
                        // Each CRLF-separated line has the form TYPE:NAME,CODE. For
                        // "PREPAID:Alpha,A1", the type is PREPAID, the name is Alpha and the id is
                        // A1. Only the text between the first and second colon is read, and only
                        // its first two comma-separated pieces are used.
                        String[] list = modal_ResponseDatas.split("\r\n");
                        for (int i = 0; i < list.length; i++) {
                            String[] list1 = list[i].split(":");
                            // a line not of the form TYPE:NAME,CODE names no operator
                            if (list1.length < 2 || list1[1].split(",").length < 2) {
                                continue;
                            }
                            OperatorList operatorList = new OperatorList();
                            operatorList.setOpType(list1[0]);
                            operatorList.setOpId(list1[1].split(",")[1]);
                            operatorList.setOpName(list1[1].split(",")[0]);
                            dbHelper.insertOperator(operatorList);
                        }

                        // redirect user to main activity
                        Intent intent = new Intent(mContext, DashBoardFragment.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // As in checkUserLoggedIn, setFlags overrides CLEAR_TOP, so the dashboard
                        // opens in a cleared new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        // With no body, the user stays on the login screen, even though the
                        // credentials were already saved to preferences.
                        Toast.makeText(getApplicationContext(), "No Operator found", Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This sits after the try/catch, so the dialog closes after a parsed list, an
                // empty body or a read error alike.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();


            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Only the failure message is logged. The user stays on the login screen without
                // any notice.
                System.out.println("response failed" + t.getMessage());

            }
        });
    }
}
