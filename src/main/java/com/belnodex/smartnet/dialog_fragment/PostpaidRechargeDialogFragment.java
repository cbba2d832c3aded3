/*
 * Shows a centered dialog where the user enters a postpaid number, operator and amount, then pays
 * the bill. The starting operator code, operator name, number and amount come from the fragment
 * arguments. The operator can be replaced through OperatorSelectionDialog, whose choice arrives in
 * onComplete. The number can be picked from contacts after a runtime permission check. On submit
 * the fields are validated, the amount is checked against the stored balance, and a BalanceCheck
 * callback then runs RechargeMobile, which sends a request string either by SMS through
 * ApplicationConstant.FetchInfo or over HTTP with Retrofit and stores transaction rows through
 * DBHelper.
 */
package com.belnodex.smartnet.dialog_fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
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
 * Implements OnCompleteListener so the operator picker can hand back the chosen operator name and
 * code through onComplete.
 */
public class PostpaidRechargeDialogFragment extends DialogFragment implements View.OnClickListener,OperatorSelectionDialog.OnCompleteListener{

    /**
     * Set in bindViews to the host activity. RechargeMobile and insertRechargeTransaction cast it
     * to Activity, so it is only usable after onCreateView has run.
     */
    Context mContext;
    private EditText mPhone_editText;
    private EditText mMobile_operator;
    private EditText mAmount_editText;
    private Button mRecharge_button;
    private ImageView mImageViewPicNumber;
    private TextView mview_plan_textView;
    private RelativeLayout mrelativeLayout2;
    /**
     * Request code of the contacts permission request, matched again in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * onActivityResult accepts an operator result only when both the request code and the result
     * code equal this value.
     */
    private int SELECTOPERATOR = 1101;
    /**
     * Request code of the contact picker, started from picContact or from
     * onRequestPermissionsResult.
     */
    private int CONTACTPICK=301;
    ServiceCallApi service;
    PrefUtils prefs;
    /**
     * Operator code placed at the front of every request string. It starts from the arguments and
     * is replaced by onComplete or by an operator result in onActivityResult.
     */
    String opcode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        // A fresh LayoutParams object replaces the window's attributes, so every attribute except
        // the centered gravity goes back to the LayoutParams defaults.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // onStart runs once the content view is attached, so setting wrap-content here sizes
            // the window to the form.
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mobile_fragment, container, false);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        // Every later use of mContext depends on this assignment, so nothing that reads it may run
        // before onCreateView.
        mContext = getActivity();
        mPhone_editText = (EditText) rootView.findViewById(R.id.phone_editText);
        mMobile_operator = (EditText) rootView.findViewById(R.id.mobile_operator);
        mAmount_editText = (EditText) rootView.findViewById(R.id.amount_editText);
        mRecharge_button = (Button) rootView.findViewById(R.id.recharge_button);
        mImageViewPicNumber = (ImageView) rootView.findViewById(R.id.imageViewPicNumber);
        mview_plan_textView = (TextView) rootView.findViewById(R.id.view_plan_textView);
        // The plan link and relativeLayout2 are hidden, so neither one is offered on this form.
        mview_plan_textView.setVisibility(View.GONE);
        mrelativeLayout2 = (RelativeLayout) rootView.findViewById(R.id.relativeLayout2);
        mrelativeLayout2.setVisibility(View.GONE);


        mImageViewPicNumber.setOnClickListener(this);
        mRecharge_button.setOnClickListener(this);

        // Caps passed to the helper: 18 characters for the number and 5 for the amount, so the
        // largest whole amount that can be typed is 99999.
        ApplicationConstant.setEditTextMaxLength(mPhone_editText,18);
        ApplicationConstant.setEditTextMaxLength(mAmount_editText,5);
        mPhone_editText.setHint("Postpaid Number");
        // getArguments() must not be null, because the operator code, operator name, number and
        // amount are all read from it. A missing key gives null, which setText shows as an empty
        // field.
        opcode=getArguments().getString("OPERATOR_OPCODE");
        mMobile_operator.setText(getArguments().getString("OPERATOR"));
        mPhone_editText.setText(getArguments().getString("GETNUM"));
        mAmount_editText.setText(getArguments().getString("GETAMT"));




        mRecharge_button.setText("Pay Postpaid Bill");

        // Clicking the operator field opens the operator picker through onClick.
        mMobile_operator.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mobile_operator:
                // Only the service type P and the page name POSTPAID reach the picker.
                // LoadOperator accepts circleId and funfor but never puts them in the arguments.
                LoadOperator("0", "RECHARGETYPE", "P", "POSTPAID");
                break;
            case R.id.imageViewPicNumber:
                picContact();
                break;
            case R.id.recharge_button:
                // Checks run in the order number, operator, amount. The first empty field gets an
                // error and nothing is sent. Input made only of spaces counts as empty because of
                // trim.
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

                                // Both values are parsed as double. For example, an amount of 500
                                // against a stored Balance of 450.75 stops here with the
                                // insufficient-balance message.
                                double requestamt = Double.parseDouble(mAmount_editText.getText().toString().trim());
                                double avalamt = Double.parseDouble(prefs.getFromPrefs(mContext, "Balance", ""));
                                if (requestamt > avalamt) {
                                    ApplicationConstant.DisplayMessageDialog(getActivity(),"Response","Insufficient balance please try again");
                                }
                                else
                                {
                                    // The callback ignores the balance it receives and always
                                    // submits the trimmed field values. Those values are read when
                                    // the callback runs, not when the button was pressed.
                                    BalanceCheck check = new BalanceCheck(getActivity(), new BalanceCheck.getCurrentBalance() {
                                        @Override
                                        public void userCurrentBalance(double balance) {

                                            RechargeMobile(mPhone_editText.getText().toString().trim(), mMobile_operator.getText().toString().trim(), mAmount_editText.getText().toString().trim());
                                        }
                                    });
                                    check.getbalance();
                                    // Menu invalidation and the BalanceRefresh local broadcast
                                    // follow straight after getbalance returns; they do not wait
                                    // for the callback.
                                    getActivity().supportInvalidateOptionsMenu();
                                    Intent i = new Intent("BalanceRefresh");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);


                                }

                            }
                        }
                    } else {
                        mPhone_editText.setError("Enter Valid Number");
                    }
                }
                break;

        }
    }
    /**
     * Shows OperatorSelectionDialog with this fragment as its target, using request code 0. Only
     * type and formPage go into its arguments.
     */
    private void LoadOperator(String circleId, String funfor, String type, String formPage) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        OperatorSelectionDialog dialog = new OperatorSelectionDialog();
        Bundle args = new Bundle();
        args.putString("SERVICETYPE", type);
        args.putString("frompage", formPage);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(fm, "operatorSelectionDialog");
    }

    /**
     * The request is the opcode, then the number, the letter a, then the amount. For example,
     * opcode X1, number 5550123456 and amount 250 give X15550123456a250. A connectionType
     * preference of exactly SMS sends by text; any other value, including an unset one, goes over
     * HTTP.
     */
    private void RechargeMobile(final String mobileNo, final String operatorName, final String amount) {
        // The dashboard that showed this dialog, which stays when the dialog is closed before a reply.
        final Activity activity = (Activity) mContext;
        ApplicationConstant.hideKeypad(activity);
        final String request = opcode + mobileNo + "a" + amount;
        Calendar now = Calendar.getInstance();
        // Date and time come from the same Calendar instant, so they match each other in both the
        // stored row and the HTTP request.
        final String date = ConvertDate.getDate(now.getTime());
        final String time = ConvertDate.getTime(now.getTime());
        // One Transid is made here and used for both the server call and the stored row.
        final String Transid = ApplicationConstant.randomString(10);
        if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {
            // In SMS mode the dialog closes at once and no reply is awaited, so the row is always
            // stored as Pending.
            getDialog().dismiss();
            String CurrentBal = DashBoardFragment.currentBalance;
            // The new balance is the dashboard balance minus the amount. For example, 1000 and 250
            // give 750.0, which String.valueOf turns into the text 750.0.
            double resultbal = Double.parseDouble(DashBoardFragment.currentBalance)-  Double.parseDouble(amount);

            String newBal = String.valueOf(resultbal);
            // The row is written before the SMS is sent. Its connection value SMS routes it to the
            // SMS insert, which does not store the balances.
            insertRechargeTransaction(mobileNo, operatorName, amount, date, time, Transid, "", "Pending", prefs.getFromPrefs(mContext, "userid", ""), "Mobile", CurrentBal, newBal, "SMS",opcode);
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(activity);
            // The dual-SIM flag, the request string and the server_number preference go to
            // FetchInfo, which does the sending.
            ApplicationConstant.FetchInfo(activity, mContext, telephonyInfo.isDualSIM(), request, prefs.getFromPrefs(mContext, "server_number", ""));

        } else {

            // The progress dialog stays up until one of the Retrofit callbacks dismisses it.
            final ProgressDialog progressDialog = CustomProgressDialog.create(activity);
            progressDialog.show();
            service = ApiServiceGenerator.createService(ServiceCallApi.class);
            // User id, password and authno are read from preferences on every call. The request,
            // Transid, date and time follow in that order.
            Call<ResponseBody> rechargemobileRequestCall = service.rechargeMobile("1435", "EXIN", prefs.getFromPrefs(mContext, "userid", ""), prefs.getFromPrefs(mContext, "password", ""), prefs.getFromPrefs(mContext, "authno", ""), request, Transid, date, time);
            // enqueue runs the call off the main thread, and on Android Retrofit delivers
            // onResponse and onFailure on the main thread, which lets them touch views and show
            // dialogs.
            rechargemobileRequestCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Retrofit leaves body null for a non-success HTTP status, so that case falls
                    // to the generic error.
                    if (response.body() != null) {
                        String postpaidRechargeresult = null;
                        try {
                            // string() consumes the body, so the reply is read once into this
                            // variable and every check below compares that copy.
                            postpaidRechargeresult = response.body().string();
                            // These four exact replies store a FAILURE row that uses the current
                            // dashboard balance as both the previous and the new balance.
                            if (postpaidRechargeresult.equals("Request sent. No response from device") ||
                                    postpaidRechargeresult.equals("Invalid Reference-Duplicate") ||
                                    postpaidRechargeresult.equals("Request send Error-1") ||
                                    postpaidRechargeresult.equals("Error-Request received late")) {
                                insertRechargeTransaction(mobileNo, operatorName, amount, date, time, Transid, "", "FAILURE", prefs.getFromPrefs(mContext, "userid", ""), getArguments().getString("opType"), DashBoardFragment.currentBalance, DashBoardFragment.currentBalance, "GPRS",opcode);
                                // The reply and Please Try Again are joined with no space between
                                // them.
                                ApplicationConstant.DisplayMessageDialog(activity, "Error", postpaidRechargeresult + "Please Try Again");

                            } else {
                                // This reply is tested before the contains check below because it
                                // also contains ACCEPTED. Without this test the rejection would be
                                // handled as a success. No row is stored for it.
                                if (postpaidRechargeresult.equals("RECHARGE VALUE NOT ACCEPTED FOR SELECTED OPERATOR")) {
                                    ApplicationConstant.DisplayMessageDialog(activity, "Error", postpaidRechargeresult + "Please Try Again");
                                } else {
                                    if (postpaidRechargeresult.contains("ACCEPTED")) {
                                        // getDialog() is checked because the dialog may already
                                        // have been dismissed by the time the reply arrives.
                                        if (getDialog() != null) {
                                            getDialog().dismiss();
                                        }
                                        ApplicationConstant.DisplayMessageDialog(activity, "Submission Successfully", postpaidRechargeresult);
                                        mPhone_editText.setText("");
                                        mAmount_editText.setText("");
                                        mMobile_operator.setText("");

                                        // The reference is the reply with its prefix removed:
                                        // REQUEST ACCEPTED ref=AB12 becomes AB12. A reply that
                                        // contains ACCEPTED but not that prefix is stored whole,
                                        // trimmed.
                                        String referenceTransid = postpaidRechargeresult.replace("REQUEST ACCEPTED ref=", "").trim();
                                        String CurrentBal = DashBoardFragment.currentBalance;
                                        double resultbal = Double.parseDouble(DashBoardFragment.currentBalance)-  Double.parseDouble(amount);

                                        String newBal = String.valueOf(resultbal);
                                        // The Pending row is written before
                                        // updatePendingRechargeStatus runs, so the new entry
                                        // already exists when the status update starts.
                                        insertRechargeTransaction(mobileNo, operatorName, amount, date, time, Transid, referenceTransid, "Pending", prefs.getFromPrefs(mContext, "userid", ""), getArguments().getString("opType"), CurrentBal, newBal, "GPRS",opcode);
                                        UpdateServiceHelper updateStatus = new UpdateServiceHelper(mContext);
                                        updateStatus.updatePendingRechargeStatus();


                                    } else {
                                        // Any other reply is shown as an error and stores no row.
                                        ApplicationConstant.DisplayMessageDialog(activity, "Error", postpaidRechargeresult + "Please Try Again");

                                    }

                                }
                            }

                        } catch (IOException e) {
                            // If the body cannot be read, the error is shown and no row is
                            // stored.
                            e.printStackTrace();
                            ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                        }
                        // The printed value stays null when reading the body failed before the
                        // assignment.
                        System.out.println("postJSONRequest response.body : " + postpaidRechargeresult);

                    } else {
                        ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // A network failure writes no row; the user is told the request failed.
                    System.out.println("response failed" + t.getMessage());
                    ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                }
            });


        }
    }

    /**
     * GPRS rows go to insertRechargeTransaction with both balances. SMS rows go to
     * insertRechargeTransactionSMS, which gets no balances. Both are written with the status
     * passed and type "P", whatever opType is passed, and the user id is read again from
     * preferences.
     */
    private void insertRechargeTransaction(String mobileNo, String operatorName, String amount, String date,
                                           String time, String transid, String reftransid,
                                           String status, String userid, String opType, String prevBal, String newBal, String connectionType,String opcode) {
        DBHelper helper = new DBHelper(mContext);
        // Only the exact string GPRS takes the insert that carries balances, and it then has the
        // host activity rebuild its options menu. The SMS path passes SMS and lands in the else
        // branch.
        if (connectionType.equals("GPRS")) {
            helper.insertRechargeTransaction(mobileNo, operatorName, amount, date, time, transid, reftransid, status, prefs.getFromPrefs(mContext, "userid", ""), "P", "", prevBal, opcode, newBal);
            ((Activity) mContext).invalidateOptionsMenu();
        } else {
            helper.insertRechargeTransactionSMS(mobileNo, operatorName, amount, date, time, transid, reftransid, status, prefs.getFromPrefs(mContext, "userid", ""), "P", "","",opcode);
        }
    }
    /**
     * From API 23 READ_CONTACTS is a runtime permission. If it is not granted, the request goes
     * out and this method returns; onRequestPermissionsResult starts the picker later. On older
     * versions the permission is granted at install, so the picker starts at once.
     */
    private void picContact() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadContactPermission = getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
            else
            {
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(i, CONTACTPICK);
            }
        }
        else{
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(i, CONTACTPICK);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults array, which the system returns when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(i, CONTACTPICK);
                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // A false rationale flag after a denial means the system will not show the
                        // prompt again, so OK opens this app's settings page. Otherwise OK calls
                        // picContact, which asks for the permission again.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                            showMessageOKCancel("You need to allow access to Contacts to read contact..go to app setting and enable permission",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                        } else {
                            showMessageOKCancel("You need to allow access to Contacts",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            picContact();
                                        }
                                    }
                            );
                        }
                    }

                }
                break;
            // Other request codes are passed on to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Cancel has no listener, so it only closes the alert.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must equal SELECTOPERATOR. The extras then replace the opcode and the shown
        // operator name.
        if (requestCode == SELECTOPERATOR && resultCode == SELECTOPERATOR) {
            opcode=data.getStringExtra("OPERATOR_OPCODE");
            mMobile_operator.setText(data.getStringExtra("OPERATOR"));
        }
        // Only RESULT_OK is handled, so a cancelled pick leaves the number unchanged.
        if (requestCode == CONTACTPICK) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                // The picked contact is read for its _ID and HAS_PHONE_NUMBER columns. The phone
                // table is queried only when that flag reads 1, otherwise the field is left as it
                // was.
                Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
                if (c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String hasNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                    String num = "";
                    if (hasNumber.equalsIgnoreCase("1")) {
                        // The phone query filters on CONTACT_ID equal to the picked id and uses
                        // only the first row, so a contact with several numbers gives whichever
                        // row comes first.
                        Cursor numbers = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        if (numbers.moveToFirst()) {
                            num = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Only the digits are kept.
                            num = num.replaceAll("[^0-9]", "");
                            // keep the last ten digits (strips a country prefix)
                            String fnum = num.substring(Math.max(0, num.length() - 10), num.length());
                            // For example, +1 (555) 012-3456 becomes 15550123456 and then
                            // 5550123456. A number with fewer than ten digits is kept whole
                            // because the start index never drops below zero.
                            mPhone_editText.setText(fnum);
                        }
                        numbers.close();

                    }
                }
                c.close();
            }

        }
    }

    @Override
    public void onComplete(String opcode, String opName, String opType, String frompage, String number, String amount) {
        mMobile_operator.setText(opName);
        this.opcode=opcode;
    }
}
