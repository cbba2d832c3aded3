/*
 * Runs a dialog for recharging a DTH number. The host passes the operator, its code, the number
 * and the amount as arguments, and the user can pick another operator in a child selection dialog
 * that reports back through onComplete. The recharge button checks the fields against the stored
 * balance, then asks BalanceCheck for a fresh balance, and its callback calls RechargeMobile.
 * RechargeMobile builds a command string and sends it either by SMS or to the web API, depending
 * on the stored connection type, and records the attempt through insertRechargeTransaction. The
 * field opcode is shared: it is set from the arguments, replaced by onComplete, and read both when
 * building the command and when saving the row.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnodex.smartnet.R;
import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.OperatorSelectionDialog;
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
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnCompleteListener so that the operator dialog, shown with this fragment as its
 * target, can hand back the chosen operator.
 */
public class DTHRechargeDialogFragment extends DialogFragment implements View.OnClickListener, OperatorSelectionDialog.OnCompleteListener {
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private EditText mPhone_editText;
    private EditText mMobile_operator;
    private EditText mAmount_editText;
    private Button mRecharge_button;
    private TextView mview_plan_textView;
    private ImageView mImageViewPicNumber;
    private RelativeLayout mrelativeLayout2;
    private int SELECTOPERATOR = 1101, CONTACTPICK = 301;
    Context mContext;
    PrefUtils prefs;
    ServiceCallApi service;
    /**
     * Operator code that starts the recharge command and is saved with each transaction row; it
     * comes from the OPERATOR_OPCODE argument and changes when the user picks another operator.
     */
    String opcode;

    public DTHRechargeDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        Window window = d.getWindow();

        // A fresh LayoutParams with only gravity set replaces the window attributes, so the dialog
        // is centred on screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.gravity = Gravity.CENTER;

        window.setAttributes(params);
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Runs once the dialog exists, sizing its window to wrap the inflated layout in both
            // directions.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the mobile recharge layout; bindViews then hides the plan link, relativeLayout2
        // and the contact picker, and relabels the hint and button for DTH.
        View v = inflater.inflate(R.layout.mobile_fragment, container, false);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        bindViews(v);
        return v;

    }

    private void bindViews(View v) {
        mContext = getActivity();
        mPhone_editText = (EditText) v.findViewById(R.id.phone_editText);
        mMobile_operator = (EditText) v.findViewById(R.id.mobile_operator);
        mAmount_editText = (EditText) v.findViewById(R.id.amount_editText);
        mRecharge_button = (Button) v.findViewById(R.id.recharge_button);
        mImageViewPicNumber = (ImageView) v.findViewById(R.id.imageViewPicNumber);
        mview_plan_textView = (TextView) v.findViewById(R.id.view_plan_textView);
        mview_plan_textView.setVisibility(View.GONE);
        mrelativeLayout2 = (RelativeLayout) v.findViewById(R.id.relativeLayout2);
        mrelativeLayout2.setVisibility(View.GONE);
        mImageViewPicNumber.setOnClickListener(this);
        mRecharge_button.setOnClickListener(this);
        // Limits the number to 18 characters and the amount to 5, so a typed amount is at most
        // 99999.
        ApplicationConstant.setEditTextMaxLength(mPhone_editText, 18);
        ApplicationConstant.setEditTextMaxLength(mAmount_editText, 5);
        // getArguments() must not be null, so the fragment has to be created with a Bundle; a
        // missing key just leaves its field empty.
        opcode = getArguments().getString("OPERATOR_OPCODE");
        mMobile_operator.setText(getArguments().getString("OPERATOR"));
        mPhone_editText.setText(getArguments().getString("GETNUM"));
        mAmount_editText.setText(getArguments().getString("GETAMT"));
        mPhone_editText.setHint("DTH Number");
        mRecharge_button.setText("Recharge DTH");
        mImageViewPicNumber.setVisibility(View.GONE);
        mMobile_operator.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mobile_operator:
                // Only the service type "D" and the page name "DTH" are put into the selection
                // dialog's arguments.
                LoadOperator("0", "RECHARGETYPE", "D", "DTH");
                break;

            case R.id.recharge_button:
                // The checks run in order (number, then operator, then amount), and the first
                // empty field gets the error and stops the chain.
                if (TextUtils.isEmpty(mPhone_editText.getText().toString().trim())) {
                    mPhone_editText.setError("Enter Number");
                } else {
                    mPhone_editText.setError(null);
                    if (mPhone_editText.getText().toString().trim().length() > 0) {
                        mPhone_editText.setError(null);
                        if (TextUtils.isEmpty(mMobile_operator.getText().toString().trim())) {
                            mMobile_operator.setError("Enter Operator");
                        } else {
                            mMobile_operator.setError(null);
                            if (TextUtils.isEmpty(mAmount_editText.getText().toString().trim())) {
                                mAmount_editText.setError("Enter Amount");
                            } else {
                                mAmount_editText.setError(null);
                                // Both the typed amount and the stored "Balance" must parse as
                                // numbers. For example, an amount of 250 against a stored balance
                                // of 200 shows the insufficient balance message, and no request is
                                // sent.
                                double enter_amt = Double.parseDouble(mAmount_editText.getText().toString().trim());
                                double current_bal = Double.parseDouble(prefs.getFromPrefs(mContext, "Balance", ""));
                                if (enter_amt > current_bal) {
                                    ApplicationConstant.DisplayMessageDialog(getActivity(), "Response", "Insufficient balance please try again");
                                } else {
                                    // The cached balance is checked first, then BalanceCheck
                                    // fetches the current one. Its callback does not compare bal
                                    // with the amount; it sends the recharge using the field text
                                    // as it is when the callback fires.
                                    BalanceCheck b = new BalanceCheck(getActivity(), new BalanceCheck.getCurrentBalance() {
                                        @Override
                                        public void userCurrentBalance(double bal) {
                                            RechargeMobile(mPhone_editText.getText().toString().trim(), mMobile_operator.getText().toString().trim(), mAmount_editText.getText().toString().trim());
                                        }
                                    });
                                    b.getbalance();
                                    getActivity().supportInvalidateOptionsMenu();
                                }
                            }
                        }
                    } else {
                        mPhone_editText.setError("Enter Valid Number");
                    }
                }
                break;


            default:
                break;
        }
    }


    private void LoadOperator(String circleId, String funfor, String stype, String frompage) {
        // Setting this fragment as the target is what lets OperatorSelectionDialog deliver its
        // choice to onComplete below.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        OperatorSelectionDialog operatorSelectionDialog = new OperatorSelectionDialog();

        Bundle args = new Bundle();
        args.putString("SERVICETYPE", stype);

        args.putString("frompage", frompage);

        operatorSelectionDialog.setArguments(args);

        operatorSelectionDialog.setTargetFragment(this, 0);
        operatorSelectionDialog.show(fm, "operatorSelectionDialog");
    }


    private void RechargeMobile(String number, String operator, String amount) {
        // The dashboard that showed this dialog, which stays when the dialog is closed before a reply.
        final Activity activity = (Activity) mContext;
        ApplicationConstant.hideKeypad(activity);
        // Recharge command: operator code, number, "a", amount
        String message = opcode + number + "a" + amount;
        // The date, time and 10-character random transaction id are made once and used in both the
        // request and the saved row, so the two can be matched.
        Calendar c = Calendar.getInstance();
        String trans_date = ConvertDate.getDate(c.getTime());
        String trans_time = ConvertDate.getTime(c.getTime());
        String transaction_id = ApplicationConstant.randomString(10);

        // Only the exact value "SMS" takes the SMS path; any other value, including the empty
        // default, goes to the HTTP request.
        if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {
            // On the SMS path the dialog closes at once and no reply is awaited, so the row is
            // saved as Pending.
            getDialog().dismiss();

            String pre_bal = DashBoardFragment.currentBalance;
            // The new balance is worked out locally. For example, a current balance of "500.0" and
            // an amount of "150" give "350.0". DashBoardFragment.currentBalance must hold a
            // numeric string here.
            String newbal = String.valueOf((Double.parseDouble(DashBoardFragment.currentBalance)) - (Double.parseDouble(amount)));

            // Channel "sms" does not equal "GPRS", so insertRechargeTransaction takes its SMS
            // branch, which does not store these balances.
            insertRechargeTransaction(number, operator, amount, trans_date, trans_time, transaction_id, "", "Pending", prefs.getFromPrefs(mContext, "userid", ""), "Mobile", pre_bal, newbal, "sms");

            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(activity);
            // Passes the dual-SIM flag, the command and the stored server number to FetchInfo,
            // which sends the message.
            ApplicationConstant.FetchInfo(activity, mContext, telephonyInfo.isDualSIM(), message, prefs.getFromPrefs(mContext, "server_number", ""));

        } else {
            // The progress dialog is attached to the activity, not to this dialog, and each
            // callback below dismisses it.
            final ProgressDialog progress = CustomProgressDialog.create(activity);
            progress.show();

            this.service = ApiServiceGenerator.createService(ServiceCallApi.class);
            // Sends the fixed values "1435" and "EXIN", the stored user id, password and authno,
            // the command, and the transaction id, date and time. enqueue is asynchronous, and
            // Retrofit on Android delivers the callbacks on the main thread.
            service.rechargeMobile("1435", "EXIN", prefs.getFromPrefs(mContext, "userid", ""), prefs.getFromPrefs(mContext, "password", ""), prefs.getFromPrefs(mContext, "authno", ""), message,
                    transaction_id, trans_date, trans_time).enqueue(
                    new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }

                            // Retrofit leaves body() null for unsuccessful HTTP codes, which shows
                            // only a generic error and saves nothing.
                            if (response.body() == null) {
                                ApplicationConstant.DisplayMessageDialog(activity, "Error",
                                        "An Error Occured. Try Again");
                            } else {
                                String responseStatus = null;
                                try {
                                    // string() reads the whole body once and can throw
                                    // IOException, which is handled by the catch below.
                                    responseStatus = response.body().string();
                                    // These four exact replies are saved as FAILURE, with the same
                                    // balance before and after, so no deduction is recorded.
                                    if (responseStatus.equals("Request sent. No response from device")
                                            || responseStatus.equals("Invalid Reference-Duplicate")
                                            || responseStatus.equals("Request send Error-1")
                                            || responseStatus.equals("Error-Request received late")) {
                                        insertRechargeTransaction(number, operator, amount, trans_date, trans_time, transaction_id, "", "FAILURE", prefs.getFromPrefs(mContext, "userid", ""), "Mobile", DashBoardFragment.currentBalance, DashBoardFragment.currentBalance, "GPRS");
                                        ApplicationConstant.DisplayMessageDialog(activity, "Error",
                                                responseStatus + "Please Try Again");
                                    } else if (responseStatus.equals("RECHARGE VALUE NOT ACCEPTED FOR SELECTED OPERATOR")) {
                                        ApplicationConstant
                                                .DisplayMessageDialog(activity, "Error",
                                                        responseStatus
                                                                + "Please Try Again");
                                    } else if (responseStatus
                                            .contains("ACCEPTED")) {
                                        // getDialog() can be null if the dialog went away while
                                        // the request was running, which is why activity was
                                        // captured earlier.
                                        if (getDialog() != null) {
                                            getDialog().dismiss();
                                        }

                                        ApplicationConstant.DisplayMessageDialog(activity, "Submission Successfully", responseStatus);

                                        mPhone_editText.setText("");
                                        mAmount_editText.setText("");
                                        mMobile_operator.setText("");
                                        // For example, "REQUEST ACCEPTED ref=AB12" gives the refId
                                        // "AB12"; if the reply has a different prefix, the whole
                                        // trimmed text is kept.
                                        String refId = responseStatus.replace("REQUEST ACCEPTED ref=", "")
                                                .trim();
                                        String prev_balance = DashBoardFragment.currentBalance;
                                        String newbal = String.valueOf((Double.parseDouble(DashBoardFragment.currentBalance)) - (Double.parseDouble(amount)));

                                        insertRechargeTransaction(number, operator, amount, trans_date, trans_time, transaction_id, refId, "Pending", prefs.getFromPrefs(mContext, "userid", ""), "Mobile", prev_balance, newbal, "GPRS");

                                        // After the pending row is saved, the status update
                                        // starts, and a local "BalanceRefresh" broadcast tells
                                        // receivers inside the app to reload the balance.
                                        new UpdateServiceHelper(mContext).updatePendingRechargeStatus();
                                        Intent intent = new Intent("BalanceRefresh");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                    } else {
                                        // Any other reply is shown as an error, and no row is
                                        // saved.
                                        ApplicationConstant.DisplayMessageDialog(activity, "Error",
                                                responseStatus + "Please Try Again");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                                }
                                // Prints the reply, or null when reading the body failed.
                                System.out
                                        .println("postJSONRequest response.body : " + responseStatus);
                            }

                        }


                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }

                            System.out.println("response failed" + t.getMessage());
                            ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                        }
                    });
        }
    }

    /**
     * The channel decides which table call runs. "GPRS" stores the previous and new balances and
     * then refreshes the options menu; any other value uses the SMS insert, which gets empty
     * strings in place of balances. The service type "D" is fixed, and the user id is read again
     * from preferences.
     */
    private void insertRechargeTransaction(String number, String operator, String amount, String trans_date, String trans_time, String transaction_id, String refId, String status, String userid, String opType, String previousBalance, String newbal, String channel) {
        DBHelper db = new DBHelper(mContext);
        if (channel.equals("GPRS")) {
            db.insertRechargeTransaction(number, operator, amount, trans_date, trans_time, transaction_id, refId, status, PrefUtils.getFromPrefs(mContext, "userid", ""), "D", "", previousBalance, opcode, newbal);
            ((Activity) mContext).invalidateOptionsMenu();
        } else {
            db.insertRechargeTransactionSMS(number, operator, amount, trans_date, trans_time, transaction_id, refId, status, PrefUtils.getFromPrefs(mContext, "userid", ""), "D", "", "", opcode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onComplete(String opId, String opName, String opType, String frompage, String number, String amount) {
        // Replaces both the shown operator name and opcode; the other values from the selection
        // dialog are not used.
        mMobile_operator.setText(opName);
        opcode = opId;
    }

}
