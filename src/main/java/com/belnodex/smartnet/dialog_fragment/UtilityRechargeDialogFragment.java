/*
 * A dialog that collects a utility bill payment (consumer number, operator, optional state code,
 * customer name and bill period, and amount) and submits it. The fields are prefilled from the
 * arguments OPID, NUMBER, OPERATOR and AMOUNT. Tapping the operator field opens a picker whose
 * choice comes back through onCompleteMobile and replaces mOpCode. Tapping a date field opens a
 * date picker that fills one end of the bill period. On submit, the input is validated and
 * BalanceCheck fetches the balance. sendDataToServer then builds a compact request string and
 * sends it by SMS or over HTTP, depending on the stored connection type. Pending outcomes are
 * saved through insertIntoDatabase.
 */
package com.belnodex.smartnet.dialog_fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.belnodex.smartnet.R;
import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.OperatorSelectionDialogMobile;
import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApplicationConstant;
import com.belnodex.smartnet.helper.ConvertDate;
import com.belnodex.smartnet.helper.CustomProgressDialog;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.helper.TelephonyInfo;
import com.belnodex.smartnet.receiver.UpdateServiceHelper;
import com.belnodex.smartnet.utils.BalanceCheck;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance handles its own view clicks and also receives the operator picker's result, so the
 * picker and the click handlers all update the same fields and mOpCode.
 */
public class UtilityRechargeDialogFragment extends DialogFragment implements OperatorSelectionDialogMobile.OnCompleteListenerMobile,View.OnClickListener{
    private EditText mEdit_consumernumber, mAmount_editText, mMobile_operator, mStateCode;
    private ImageView mImageViewPicNumber;
    private LinearLayout mLayoutSelectOperator;
    private EditText mEdit_customerName;
    private EditText mEdit_billPeriodFrom, mEdit_billPeriodTo;

    private Button mRecharge_button;
    private Context mContext;
    private PrefUtils prefs;

    /**
     * Operator code placed at the very start of every request string. It comes from the "OPID"
     * argument and is overwritten when the user picks another operator.
     */
    String mOpCode = "";

    ServiceCallApi service;

    /**
     * myCalendar only supplies the date both pickers open on, which is the moment this fragment
     * was created. The from and to calendars keep the dates the user actually chose.
     */
    Calendar myCalendar = Calendar.getInstance();
    Calendar myFromCalender = Calendar.getInstance();
    Calendar myToCalender = Calendar.getInstance();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the window's attributes with a fresh LayoutParams whose only customised field
        // is gravity, so the dialog is centred on screen.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        return dialog;
    }

    @Override
    public void onStart() {
        // getDialog returns null when the fragment is shown as an embedded view instead of a
        // dialog, hence the check before resizing the window.
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // set the width and height of dialog
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.utility_dailog, container, false);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        // mContext is the hosting activity. Later code casts it to Activity for dialogs, the
        // options menu and SMS sending.
        mContext = getActivity();
        mEdit_consumernumber = (EditText) rootView.findViewById(R.id.edit_consumernumber);
        mImageViewPicNumber = (ImageView) rootView.findViewById(R.id.imageViewPicNumber);
        mLayoutSelectOperator = (LinearLayout) rootView.findViewById(R.id.LayoutSelectOperator);
        mMobile_operator = (EditText) rootView.findViewById(R.id.mobile_operator);
        mStateCode = (EditText) rootView.findViewById(R.id.stateCode);
        mEdit_customerName= (EditText) rootView.findViewById(R.id.edit_customerName);
        mEdit_billPeriodFrom = (EditText) rootView.findViewById(R.id.edit_billPeriod);
        mEdit_billPeriodTo = (EditText) rootView.findViewById(R.id.edit_billPeriodTo);
        mAmount_editText = (EditText) rootView.findViewById(R.id.amount_editText);

        mRecharge_button = (Button) rootView.findViewById(R.id.recharge_button);

        mRecharge_button.setOnClickListener(this);
        mMobile_operator.setOnClickListener(this);
        mEdit_billPeriodFrom.setOnClickListener(this);
        mEdit_billPeriodTo.setOnClickListener(this);

        // Arguments must be supplied. An absent key yields null, and setText(null) simply leaves
        // that field empty.
        mOpCode = getArguments().getString("OPID");
        mEdit_consumernumber.setText(getArguments().getString("NUMBER"));
        mMobile_operator.setText(getArguments().getString("OPERATOR"));
        mAmount_editText.setText(getArguments().getString("AMOUNT"));
    }
    /**
     * Opens the operator picker for the utility service type. This fragment is set as the picker's
     * target so the picker can reach it when a choice is made.
     */
    private void LoadOperator() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        OperatorSelectionDialogMobile operatorSelectionDialog = new OperatorSelectionDialogMobile();
        Bundle bundle = new Bundle();
        bundle.putString("SERVICETYPE", "UTILITY");
        bundle.putString("frompage", "UTILITY");
        operatorSelectionDialog.setArguments(bundle);
        operatorSelectionDialog.setTargetFragment(UtilityRechargeDialogFragment.this, 0);
        operatorSelectionDialog.show(fm, "operatorSelectionDialog");
    }

    @Override
    public void onCompleteMobile(String opId, String opName, String opType, String frompage, String number, String amount) {
        mMobile_operator.setText(opName);
        mOpCode = opId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.edit_billPeriod:
                // Both pickers open on myCalendar's date rather than on a date already chosen. The
                // picker is shown through the activity's framework fragment manager, not the
                // support one.
                final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(myDatePickerDialogFromDate, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
                datePickerDialog.setAccentColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                break;
            case R.id.edit_billPeriodTo:
                final DatePickerDialog datePickerDialog1 = DatePickerDialog.newInstance(myDatePickerDialogEndDate, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog1.show(getActivity().getFragmentManager(), "Datepickerdialog");
                datePickerDialog1.setAccentColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                break;
            case R.id.mobile_operator:
                LoadOperator();
                break;
            case R.id.recharge_button:
                // Checks run in order (consumer number, then operator, then amount), and only the
                // first empty field gets an error and focus. The operator check looks at the
                // displayed name, not at mOpCode.
                if (TextUtils.isEmpty(mEdit_consumernumber.getText().toString().trim())) {
                    mEdit_consumernumber.setError("Enter Consumer Number");
                    mEdit_consumernumber.requestFocus();
                }else {
                    mMobile_operator.setError(null);
                    if (TextUtils.isEmpty(mMobile_operator.getText().toString().trim())) {
                        mMobile_operator.setError("Select Operator");
                        mMobile_operator.requestFocus();
                    }else {
                        mMobile_operator.setError(null);
                        if (TextUtils.isEmpty(mAmount_editText.getText().toString().trim())) {
                            mAmount_editText.setError("Enter Amount");
                            mAmount_editText.requestFocus();
                        } else {
                            mAmount_editText.setError(null);
                            String finalBillperiod = "";
                            // The bill period is optional, but once a From date is set a To date
                            // is required. A From of A and a To of B become the single value
                            // "ATOB".
                            if (TextUtils.isEmpty(mEdit_billPeriodFrom.getText().toString().trim())) {
                                finalBillperiod = "";
                            }else {
                                if (TextUtils.isEmpty(mEdit_billPeriodTo.getText().toString().trim())) {
                                    mEdit_billPeriodTo.requestFocus();
                                    mEdit_billPeriodTo.setError("Enter To Date");
                                    return;
                                }else {
                                    finalBillperiod = mEdit_billPeriodFrom.getText().toString().trim() + "TO" +  mEdit_billPeriodTo.getText().toString().trim();
                                }
                            }
                            // An effectively final copy is needed so the anonymous balance
                            // callback can capture the bill period.
                            final String finalBillperiod1 = finalBillperiod;
                            // Submission waits until BalanceCheck reports the balance. The form
                            // fields are read when the callback runs, so edits made in between are
                            // included.
                            BalanceCheck balanceCheck = new BalanceCheck(getActivity(), new BalanceCheck.getCurrentBalance() {
                                @Override
                                public void userCurrentBalance(double balance) {
                                    sendDataToServer(mEdit_consumernumber.getText().toString().trim(), mMobile_operator.getText().toString().trim(), mStateCode.getText().toString().trim(), mAmount_editText.getText().toString().trim(), mEdit_customerName.getText().toString().trim(), finalBillperiod1, balance);
                                }
                            });
                            balanceCheck.getbalance();
                        }
                    }
                }
                break;
        }
    }

    private void sendDataToServer(String consumerNumber, String operator, String state, String amount, String customerName, String finalBillperiod, double balance) {
        // The dashboard that showed this dialog, which stays when the dialog is closed before a reply.
        final Activity activity = (Activity) mContext;

        // The state code adds its own trailing comma, and an empty state code adds nothing at all.
        String statecode;
        if (state.isEmpty()){
            statecode = "";
        }else {
            statecode = state + ",";
        }
        String request;
        // With a customer name the parts stay comma-separated. For op code "X", number "123",
        // state "MH", name "N" and period "P", the text is "X123,MH,N,P", which becomes
        // "X123,MH,N,PA500" for amount 500.
        if (customerName.isEmpty()){
            request = mOpCode + consumerNumber + "," + statecode+ finalBillperiod;
        }else {
            request = mOpCode + consumerNumber + "," + statecode + customerName + "," +finalBillperiod;
        }

        // Drops a trailing comma and appends "A" plus the amount. With op code "X", number
        // "123", state "MH", no name and no bill period, "X123,MH," becomes "X123,MH" and then
        // "X123,MH" + "A500" gives "X123,MHA500". A bill period ends the text with no comma.
        request = request.replaceAll(",$", "") + "A" + amount;
        // Date and time are taken from one Calendar reading so they match. The 10-character random
        // string is sent as the request reference and stored as the record's unique id.
        Calendar calendar = Calendar.getInstance();

        final String transactiondate = ConvertDate.getDate(calendar.getTime());
        final String transactiontime = ConvertDate.getTime(calendar.getTime());
        final String referance = ApplicationConstant.randomString(10);

        // Only the exact value "SMS" chooses the SMS path. Any other value, including the empty
        // default, goes over HTTP.
        String connection = PrefUtils.getFromPrefs(mContext, "connectionType", "");
        if (connection.equals("SMS")) {
            // On the SMS path the dialog closes at once and no reply is awaited. The after-balance
            // is the dashboard balance minus the amount, for example "1000" and "250" give
            // "750.0". Both values go through Double.parseDouble, so non-numeric text throws
            // NumberFormatException.
            getDialog().dismiss();

            String before_balance = DashBoardFragment.currentBalance;
            double amountTopup = Double.parseDouble(amount);
            double beforetopupDouble = Double.parseDouble(DashBoardFragment.currentBalance);
            double aftertopupDouble = beforetopupDouble - amountTopup;
            String after_balance = String.valueOf(aftertopupDouble);
            insertIntoDatabase(consumerNumber, operator, amount, transactiondate, transactiontime, referance, "", "SMS", mOpCode, before_balance, after_balance);

            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(activity);
            // The request text is sent to the stored "server_number", together with whether the
            // device reports two SIMs.
            ApplicationConstant.FetchInfo(activity, mContext, telephonyInfo.isDualSIM(), request, PrefUtils.getFromPrefs(mContext, "server_number", ""));

        } else {
            // The progress dialog stays up until one of the two callbacks dismisses it. The
            // request carries the stored user id, password and auth number along with the
            // reference, date and time.
            final ProgressDialog progressDialog = CustomProgressDialog.create(activity);
            progressDialog.show();
            service = ApiServiceGenerator.createService(ServiceCallApi.class);
            service.rechargeMobile("1435", "EXIN", PrefUtils.getFromPrefs(mContext, "userid", ""), PrefUtils.getFromPrefs(mContext, "password", ""), PrefUtils.getFromPrefs(mContext, "authno", ""), request, referance, transactiondate, transactiontime).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (response.body() != null) {
                        String result=null;
                        try {
                            result = response.body().string();

                            // These four exact, case-sensitive replies are recorded as a Pending
                            // GPRS record with before and after balance equal, so nothing is
                            // deducted. The user is then told to retry.
                            if (result.equals("Request sent. No response from device") || result.equals("Invalid Reference-Duplicate") || result.equals("Request send Error-1") || result.equals("Error-Request received late")) {
                                String before_balance = DashBoardFragment.currentBalance;
                                String after_balance = DashBoardFragment.currentBalance;
                                insertIntoDatabase(consumerNumber, operator, amount, transactiondate, transactiontime, referance, "", "GPRS", mOpCode, before_balance, after_balance);
                                ApplicationConstant.DisplayMessageDialog(activity, "Error", result + "Please Try Again");
                            } else {
                                // This exact rejection must be tested before the "ACCEPTED" check
                                // below, because its text also contains "ACCEPTED". No record is
                                // stored for it.
                                if (result.equals("RECHARGE VALUE NOT ACCEPTED FOR SELECTED OPERATOR")) {
                                    ApplicationConstant.DisplayMessageDialog(activity, "Error", result + "Please Try Again");
                                } else {
                                    // Any other reply containing "ACCEPTED" counts as success. The
                                    // dialog is closed only if it is still attached.
                                    if (result.contains("ACCEPTED")) {
                                        if (getDialog() != null) {
                                            getDialog().dismiss();
                                        }
                                        ApplicationConstant.DisplayMessageDialog(activity, "Submission Successfully", result);
                                        // The amount and operator text are cleared, but mOpCode
                                        // keeps its value.
                                        mAmount_editText.setText("");
                                        mMobile_operator.setText("");



                                        // The server reference is the reply with its prefix
                                        // removed, so "REQUEST ACCEPTED ref=R1" gives "R1". A
                                        // reply without that prefix is stored whole, trimmed.
                                        String referancecode = result.replace("REQUEST ACCEPTED ref=", "").trim();
                                        // The before-balance is the value BalanceCheck reported.
                                        // The after-balance subtracts the amount from
                                        // DashBoardFragment.currentBalance instead.
                                        String before_balance = String.valueOf(balance);
                                        double amountTopup = Double.parseDouble(amount);
                                        double beforetopupDouble = Double.parseDouble(DashBoardFragment.currentBalance);
                                        double aftertopupDouble = beforetopupDouble - amountTopup;
                                        String after_balance = String.valueOf(aftertopupDouble);


                                        insertIntoDatabase(consumerNumber, operator, amount, transactiondate, transactiontime, referance, referancecode, "GPRS", mOpCode, before_balance, after_balance);

                                        // After storing, pending recharge statuses are refreshed
                                        // and a local "BalanceRefresh" broadcast is sent so
                                        // registered receivers can update the balance.
                                        UpdateServiceHelper updateServiceHelper = new UpdateServiceHelper(mContext);
                                        updateServiceHelper.updatePendingRechargeStatus();

                                        Intent intent = new Intent("BalanceRefresh");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                    } else {
                                        ApplicationConstant.DisplayMessageDialog(activity, "Error", result + "Please Try Again");
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // Reading the body can fail mid-stream. result then stays null, which
                            // is what the log line below prints.
                            e.printStackTrace();
                            ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                        }

                        System.out.println("postJSONRequest response.body : " + result);
                    } else {
                        // Retrofit gives a null body for non-success HTTP codes, so server errors
                        // end up here and store no record.
                        ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A network failure inserts no record; the user is told the request failed.
                    System.out.println("response failed" + t.getMessage());
                    ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                }
            });
        }
    }

    /**
     * A Pending record with the same number, operator, amount and date blocks a second insert, so
     * repeating the same payment on the same day is stored once. GPRS records also keep the
     * after-balance and rebuild the options menu; the SMS variant stores neither. Records are
     * tagged "UTILITY".
     */
    public void insertIntoDatabase(String mobileNumberStr, String operatorStr, String amountStr, String transactionDate, String transctionTime, String UniqueId, String refId, String connectionType, String operatorCode, String before_balance, String after_balance) {
        DBHelper dbh = new DBHelper(mContext);
        if (dbh.checkPendingRecord(mobileNumberStr,operatorStr,amountStr,transactionDate,"Pending")){
            System.out.print("All Ready Inserted Same Number, Same Amount and more.......");
        }else {
            if (connectionType.equals("GPRS")) {
                dbh.insertRechargeTransaction(mobileNumberStr, operatorStr, amountStr, transactionDate, transctionTime, UniqueId, refId, "Pending", PrefUtils.getFromPrefs(mContext, "userid", ""), "UTILITY", "", before_balance, operatorCode, after_balance);
                ((Activity) mContext).invalidateOptionsMenu();
            }else {
                dbh.insertRechargeTransactionSMS(mobileNumberStr, operatorStr, amountStr, transactionDate, transctionTime, UniqueId, refId, "Pending", PrefUtils.getFromPrefs(mContext, "userid", ""), "UTILITY", "", before_balance, operatorCode);
            }
        }
    }


    /**
     * Choosing a new From date clears the To date, so a To picked against an earlier From must be
     * chosen again.
     */
    final DatePickerDialog.OnDateSetListener myDatePickerDialogFromDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            myFromCalender.set(Calendar.YEAR, year);
            myFromCalender.set(Calendar.MONTH, monthOfYear);
            myFromCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel(mEdit_billPeriodFrom, myFromCalender);
            mEdit_billPeriodTo.setText("");
        }
    };
    /**
     * The To date is stored and shown as picked. Nothing here checks that it falls after the From
     * date.
     */
    final DatePickerDialog.OnDateSetListener myDatePickerDialogEndDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            myToCalender.set(Calendar.YEAR, year);
            myToCalender.set(Calendar.MONTH, monthOfYear);
            myToCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel(mEdit_billPeriodTo, myToCalender);

        }
    };


    /**
     * Formats with a fixed pattern and Locale.US so the text sent in the request looks the same
     * whatever the device's locale, for example "MM/dd/yyyy" gives two-digit month and day and a
     * four-digit year.
     */
    private void updateLabel(EditText mEditTextView, Calendar myCalendar) {
        String myFormat = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        mEditTextView.setText(sdf.format(myCalendar.getTime()));

    }

    }
