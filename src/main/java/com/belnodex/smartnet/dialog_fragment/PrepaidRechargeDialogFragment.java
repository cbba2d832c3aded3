/*
 * Collects a ten-digit mobile number, operator, circle and amount in a dialog and submits a
 * prepaid recharge, either as an SMS through ApplicationConstant.FetchInfo or as a Retrofit HTTP
 * call, depending on the stored "connectionType" preference. Fragment arguments prefill the
 * fields. Typing the tenth digit sends the first five to a lookup service, which sets opcode, the
 * operator text and the circle spinner. The operator picker dialog reports back through
 * onCompleteMobile, which also sets GETOPRATORNAME. The recharge button validates the fields,
 * checks the amount against the stored balance, fetches a live balance through BalanceCheck and
 * then calls RechargeMobile, which builds the request string from opcode, number and amount. The
 * SMS path and several HTTP replies record a Pending row through insertIntoDatabase, and the
 * contact picker and plan browser return their values through onActivityResult.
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
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnodex.smartnet.R;
import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.OperatorSelectionDialogMobile;
import com.belnodex.smartnet.activities.RechargePlanMainActivity;
import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApiServiceGenerator_for_plan;
import com.belnodex.smartnet.helper.ApplicationConstant;
import com.belnodex.smartnet.helper.ConvertDate;
import com.belnodex.smartnet.helper.CustomProgressDialog;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.helper.TelephonyInfo;
import com.belnodex.smartnet.model.OperatorList;
import com.belnodex.smartnet.pojo.plans.auto_selection.AutoOperatorSelection;
import com.belnodex.smartnet.receiver.UpdateServiceHelper;
import com.belnodex.smartnet.utils.BalanceCheck;
import com.belnodex.smartnet.utils.JSONParser;
import com.belnodex.smartnet.utils.MobileCircle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for its own views and as the completion listener of
 * OperatorSelectionDialogMobile, which LoadOperator shows with this fragment as its target.
 */
public class PrepaidRechargeDialogFragment extends DialogFragment implements View.OnClickListener, OperatorSelectionDialogMobile.OnCompleteListenerMobile {

    private EditText mPhone_editText;
    private EditText mMobile_operator;
    private EditText mAmount_editText;
    private Button mRecharge_button;
    private ImageView mImageViewPicNumber;
    private LinearLayout mRelativeLayoutSelectOperator;
    private RadioGroup mRadioTariffSelected;
    private RadioButton mRadioTopUp, mRadioSpecial;
    private Spinner mspinner_circle;
    private TextView mview_plan_textView;
    /**
     * Spinner adapter over mobileCircleList; indexOfCircle searches it when the lookup reply names
     * a circle.
     */
    ArrayAdapter<MobileCircle> mobileCircleArrayAdapter;


    private android.support.v4.app.FragmentManager mFragmentManager;
    PrefUtils prefs;
    Context mContext;
    ServiceCallApi service;
    ServiceCallApi restinterface;
    /**
     * Operator code that starts every recharge request string. It is set from the OPERATOR_OPCODE
     * argument, replaced by the number lookup and by onCompleteMobile, and left empty when the
     * lookup names an operator this class does not map.
     */
    String opcode;
    List<OperatorList> operatorLists = new ArrayList<OperatorList>();
    List<MobileCircle> mobileCircleList = new ArrayList<>();
    /**
     * Circle name from the last lookup reply; the spinner selection, not this field, is what the
     * plan browser receives.
     */
    String circle = "";

    /**
     * Written only by onCompleteMobile and empty until the picker is used. While it holds none of
     * the five names onClick tests, the tariff letter is "r" whatever the radio buttons show, so
     * operators that come only from arguments or the lookup give "r".
     */
    private String GETOPRATORNAME = "";
    private  int SELECTOPERATOR = 1101;
    /**
     * Request code for the contacts picker; picContact and onRequestPermissionsResult start the
     * picker, and onActivityResult reads the chosen contact.
     */
    private int CONTACTPICK = 301;
    /**
     * onActivityResult requires both the request code and the result code to equal this value, so
     * RechargePlanMainActivity has to finish with result code 200 for its amount to be taken.
     */
    private int PLANREQUESTCODE = 200;
    /**
     * Matched in onRequestPermissionsResult to tell the contacts permission request apart from
     * others.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;


    public PrepaidRechargeDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Gives the window a fresh LayoutParams with only gravity set to center; onStart then sizes
     * the window to wrap its content once the dialog exists.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog d = super.onCreateDialog(savedInstanceState);
        Window window = d.getWindow();

        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.gravity = Gravity.CENTER;
        window.setAttributes(p);

        return d;
    }

    /**
     * Scans the adapter front to back, casting each item to MobileCircle and comparing its
     * getCircle() with value by equals. The match is therefore exact and case-sensitive, and the
     * first hit wins: a reply circle that differs from a spinner entry only in letter case yields
     * -1.
     */
    private int indexOfCircle(Adapter adapter, Object value) {
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            Object item = adapter.getItem(i);
            if (((MobileCircle) item).getCircle().equals(value))
                return i;
        }
        return -1;
    }

    /**
     * getDialog() is null when the fragment is attached as a plain view rather than shown as a
     * dialog, so the size is only set in the dialog case.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }

    }

    /**
     * attachToRoot is false because the fragment machinery adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mobile_fragment, container, false);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        bindViews(view);

        return view;
    }

    /**
     * Requires getArguments() to be set, since it reads OPERATOR_OPCODE, OPERATOR, GETNUM and
     * GETAMT without a null check. mContext is taken from the host activity here and is later cast
     * back to Activity by RechargeMobile and insertIntoDatabase.
     */
    private void bindViews(View view) {
        mContext = getActivity();
        mPhone_editText = (EditText) view.findViewById(R.id.phone_editText);
        mMobile_operator = (EditText) view.findViewById(R.id.mobile_operator);
        mAmount_editText = (EditText) view.findViewById(R.id.amount_editText);
        mRecharge_button = (Button) view.findViewById(R.id.recharge_button);
        mImageViewPicNumber = (ImageView) view.findViewById(R.id.imageViewPicNumber);
        mRadioTariffSelected = (RadioGroup) view.findViewById(R.id.radioTariffSelected);
        mRadioTopUp = (RadioButton) view.findViewById(R.id.radioTopUp);
        mRadioSpecial = (RadioButton) view.findViewById(R.id.radioSpecial);
        mspinner_circle = (Spinner) view.findViewById(R.id.spinner_circle);
        mview_plan_textView = (TextView) view.findViewById(R.id.view_plan_textView);

        mMobile_operator.setOnClickListener(this);
        mImageViewPicNumber.setOnClickListener(this);
        mRecharge_button.setOnClickListener(this);
        mview_plan_textView.setOnClickListener(this);
        // The number field accepts ten characters, matching the length checks in the watcher and
        // onClick, and the amount field accepts five, so at most 99999 can be typed.
        ApplicationConstant.setEditTextMaxLength(mPhone_editText, 10);
        ApplicationConstant.setEditTextMaxLength(mAmount_editText, 5);

        // In SMS mode the plan link is hidden and the watcher below skips the network lookup, so
        // operator and circle then come only from arguments or the picker.
        if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {
            mview_plan_textView.setVisibility(View.GONE);
        } else {
            mview_plan_textView.setVisibility(View.VISIBLE);
        }


        // Circle entries come from JSONParser.getCircleList; the spinner shows each entry's
        // toString text, which is also what the plan browser receives.
        mobileCircleList = JSONParser.getCircleList(mContext);
        mobileCircleArrayAdapter = new ArrayAdapter<MobileCircle>(getActivity(),
                android.R.layout.simple_spinner_item, mobileCircleList);
        mobileCircleArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mspinner_circle.setAdapter(mobileCircleArrayAdapter);

        // These fields are filled before the text watcher is attached, so a prefilled number does
        // not trigger the operator lookup; a number set later, such as from the contact picker,
        // does.
        opcode = getArguments().getString("OPERATOR_OPCODE");
        mMobile_operator.setText(getArguments().getString("OPERATOR"));
        mPhone_editText.setText(getArguments().getString("GETNUM"));
        mAmount_editText.setText(getArguments().getString("GETAMT"));

        mPhone_editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // Fires on every edit but acts only when the trimmed text is exactly ten
                // characters. For "9876543210" it sends "98765", the first five digits, to
                // CallWebService, and it fires again each time the number is edited back to ten
                // characters.
                if (mPhone_editText.getText().toString().trim().length() == 10) {

                    if (!prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {
                        CallWebService(mPhone_editText.getText().toString().trim().substring(0, 5));
                    }
                    mPhone_editText.requestFocus();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int start, int count, int after) {

            }


            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Only type and frompage reach the picker's bundle; circleId and funfor are accepted but not
     * passed on. The target fragment is set so the picker can reach this fragment, which
     * implements its completion method, onCompleteMobile.
     */
    private void LoadOperator(String circleId, String funfor, String type, String frompage) {
        android.support.v4.app.FragmentManager manager = getActivity().getSupportFragmentManager();
        OperatorSelectionDialogMobile myDialog = new OperatorSelectionDialogMobile();
        Bundle bundle = new Bundle();
        bundle.putString("SERVICETYPE", type);
        bundle.putString("frompage", frompage);
        myDialog.setArguments(bundle);
        myDialog.setTargetFragment(this, 0);
        myDialog.show(manager, "operatorSelectionDialog");
    }


    /**
     * Runs the operator-and-circle lookup asynchronously behind a progress dialog. The Retrofit
     * callbacks run later on the main thread and write opcode, the operator field and the spinner,
     * but leave GETOPRATORNAME and the tariff radio group as they were.
     */
    private void CallWebService(String mobileNo) {

        final ProgressDialog progressDialog = CustomProgressDialog.create(getActivity());
        progressDialog.show();
        restinterface = ApiServiceGenerator_for_plan.createService(ServiceCallApi.class);
        Call<AutoOperatorSelection> call = restinterface.searchOperatorByNumber(mobileNo);
        call.enqueue(new Callback<AutoOperatorSelection>() {
            @Override
            public void onResponse(Call<AutoOperatorSelection> call, Response<AutoOperatorSelection> response) {
                // The progress dialog is dismissed before the body is inspected, so it closes on
                // every response. That includes error statuses, where Retrofit leaves body() null
                // and nothing else happens.
                AutoOperatorSelection autoOperatorSelection = response.body();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // getResult() is assumed present whenever a body arrived; only a missing data
                // object skips the update.
                if (autoOperatorSelection != null && autoOperatorSelection.getResult().getData() != null) {
                    DBHelper dbHelper = new DBHelper(mContext);
                    // Each branch maps the reply's operator name, compared case-insensitively, to
                    // a code stored in the local database through DBHelper.getOPCode.
                    if ("AIRTEL".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        opcode = dbHelper.getOPCode("AIRTEL");
                    } else if ("AIRCEL".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        opcode = dbHelper.getOPCode("AIRCEL");
                    } else if ("IDEA".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        opcode = dbHelper.getOPCode("IDEA");
                    } else if ("VODAFONE".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        opcode = dbHelper.getOPCode("VODAFONE");
                    } else if ("DOCOMO".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "DOCOMO NORMAL".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "DOCOMO RECHARGE".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "DOCOMO SPECIAL".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "DOCOMO TOPUP".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {

                        // Families with several names accept any of them from the server, then try
                        // the local names in a fixed order and keep the first non-empty code. The
                        // stored code therefore depends on which names exist locally, not on which
                        // variant the reply named.
                        opcode = dbHelper.getOPCode("DOCOMO");
                        if (opcode.equals("")) {
                            opcode = dbHelper.getOPCode("DOCOMO NORMAL");
                            if (opcode.equals("")) {
                                opcode = dbHelper.getOPCode("DOCOMO RECHARGE");
                                if (opcode.equals("")) {
                                    opcode = dbHelper.getOPCode("DOCOMO SPECIAL");
                                    if (opcode.equals("")) {
                                        opcode = dbHelper.getOPCode("DOCOMO TOPUP");
                                    }

                                }
                            }
                        }
                    } else if ("TATAINDICOM".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        opcode = dbHelper.getOPCode("TATAINDICOM");
                    } else if ("UNINOR RECHARGE".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "UNINOR STV".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "UNINOR".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        // This chain also tries three local names that the condition above does
                        // not accept from the server.
                        opcode = dbHelper.getOPCode("UNINOR RECHARGE");
                        if (opcode.equals("")) {
                            opcode = dbHelper.getOPCode("UNINOR STV");
                            if (opcode.equals("")) {
                                opcode = dbHelper.getOPCode("UNINOR");
                                if (opcode.equals("")) {
                                    opcode = dbHelper.getOPCode("UNINOR TOPUP");
                                    if (opcode.equals("")) {
                                        opcode = dbHelper.getOPCode("UNINOR NORMAL");
                                        if (opcode.equals("")) {
                                            opcode = dbHelper.getOPCode("UNINOR SPECIAL");
                                        }
                                    }
                                }
                            }
                        }

                    } else if ("BSNL".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "BSNL RECHARGE".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "BSNL TOPUP".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "BSNL SPECIAL".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        opcode = dbHelper.getOPCode("BSNL");
                        if (opcode.equals("")) {
                            opcode = dbHelper.getOPCode("BSNL RECHARGE");
                            if (opcode.equals("")) {
                                opcode = dbHelper.getOPCode("BSNL TOPUP");
                                if (opcode.equals("")) {
                                    opcode = dbHelper.getOPCode("BSNL SPECIAL");
                                }
                            }
                        }
                    } else if ("MTNL".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "MTNL RECHARGE".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "MTNL TOPUP".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "MTNL SPECIAL".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        opcode = dbHelper.getOPCode("MTNL");
                        if (opcode.equals("")) {
                            opcode = dbHelper.getOPCode("MTNL RECHARGE");
                            if (opcode.equals("")) {
                                opcode = dbHelper.getOPCode("MTNL TOPUP");
                                if (opcode.equals("")) {
                                    opcode = dbHelper.getOPCode("MTNL SPECIAL");
                                }
                            }
                        }

                    } else if ("RELIANCE".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "RELIANCE GSM".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators()) || "RELIANCE CDMA".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        opcode = dbHelper.getOPCode("RELIANCE");
                        if (opcode.equals("")) {
                            opcode = dbHelper.getOPCode("RELIANCE GSM");
                            if (opcode.equals("")) {
                                opcode = dbHelper.getOPCode("RELIANCE CDMA");
                            }
                        }
                    } else if ("JIO".equalsIgnoreCase(autoOperatorSelection.getResult().getData().getOperators())) {
                        opcode = dbHelper.getOPCode("JIO");
                    } else {
                        // An unrecognised operator clears opcode, so a recharge sent afterwards
                        // starts directly with the phone number unless the picker sets a code
                        // first.
                        opcode = "";
                    }

                    // The field shows the server's name verbatim. RechargeMobile later receives
                    // this text as the operator, and it is what the transaction row records.
                    mMobile_operator.setText(autoOperatorSelection.getResult().getData().getOperators());

                    circle = autoOperatorSelection.getResult().getData().getCircle();
                    // indexOfCircle returns -1 when the server circle matches no entry in the
                    // list; the selection then stays as it was.
                    int circlePosition = indexOfCircle(mobileCircleArrayAdapter, circle);
                    if (circlePosition >= 0) {
                        mspinner_circle.setSelection(circlePosition);
                    }
                }


            }

            @Override
            public void onFailure(Call<AutoOperatorSelection> call, Throwable throwable) {
                // Network or conversion failures show the exception message as a toast and leave
                // opcode, the operator field and the circle unchanged.
                Toast.makeText(getActivity(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        });
    }

    /**
     * Dispatches by view id. The recharge branch checks that the number is present, then that it
     * is exactly ten characters, then the operator, then the amount, and stops at the first
     * failing field with an inline error.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.imageViewPicNumber:
                picContact();
                break;
            case R.id.mobile_operator:
                LoadOperator("0", "RECHARGETYPE", "M", "MOBILE");
                break;
            case R.id.recharge_button:
                if (TextUtils.isEmpty(mPhone_editText.getText().toString().trim())) {
                    mPhone_editText.setError("Enter Number");
                } else {
                    mPhone_editText.setError(null);
                    if (mPhone_editText.getText().toString().trim().length() == 10) {
                        mPhone_editText.setError(null);
                        if (TextUtils.isEmpty(mMobile_operator.getText().toString().trim())) {
                            mMobile_operator.setError("Enter Operator");
                        } else {
                            mMobile_operator.setError(null);
                            if (TextUtils.isEmpty(mAmount_editText.getText().toString().trim())) {
                                mAmount_editText.setError("Enter Amount");
                            } else {
                                mAmount_editText.setError(null);
                                // TOPUP,SPECIAL
                                String tariffType = "";

                                // The tariff letter is "r" unless GETOPRATORNAME is one of these
                                // five names; in that case the special radio button gives "T" and
                                // anything else gives "R". RechargeMobile receives it as type,
                                // though its request string uses only opcode, number and amount.
                                if (!GETOPRATORNAME.equals("UNINOR") && !GETOPRATORNAME.equals("DOCOMO") && !GETOPRATORNAME.equals("MTNL")
                                        && !GETOPRATORNAME.equals("BSNL") && !GETOPRATORNAME.equals("VIDEOCON")) {
                                    tariffType = "r";
                                } else {
                                    if (mRadioTariffSelected.getCheckedRadioButtonId() == R.id.radioSpecial) {
                                        tariffType = "T";
                                    } else {
                                        tariffType = "R";
                                    }
                                }
                                // The first check uses the balance cached in preferences. An
                                // amount of 150 against a stored 100 shows the
                                // insufficient-balance message and sends nothing, while against
                                // 500 it goes on to BalanceCheck.
                                double amount = Double.parseDouble(mAmount_editText.getText().toString().trim());
                                final String finalTariffType = tariffType;
                                if (amount > Double.parseDouble(prefs.getFromPrefs(mContext, "Balance", ""))) {
                                    ApplicationConstant.DisplayMessageDialog(getActivity(), "Response", "Insufficient balance please try again");
                                } else {
                                    // BalanceCheck fetches a live balance and passes it to this
                                    // callback. The three fields are read again at that moment, so
                                    // edits made while the fetch runs are what get sent.
                                    final BalanceCheck balanceCheck = new BalanceCheck(getActivity(), new BalanceCheck.getCurrentBalance() {
                                        @Override
                                        public void userCurrentBalance(double balance) {
                                            RechargeMobile(finalTariffType, mPhone_editText.getText().toString().trim(), mMobile_operator.getText().toString().trim(), mAmount_editText.getText().toString().trim(), balance);
                                        }
                                    });
                                    balanceCheck.getbalance();
                                }
                            }
                        }
                    } else {
                        mPhone_editText.setError("Enter Valid Number");
                    }
                }
                break;

            // Sends the operator text and the selected circle's display text; the chosen amount
            // comes back in onActivityResult under PLANREQUESTCODE.
            case R.id.view_plan_textView:
                Intent intent = new Intent(getActivity(), RechargePlanMainActivity.class);
                intent.putExtra("key", mMobile_operator.getText().toString().trim());
                intent.putExtra("key_circle_name", mspinner_circle.getSelectedItem().toString().trim());
                startActivityForResult(intent, PLANREQUESTCODE);

                break;

            default:
                break;
        }

    }


    /**
     * Builds the request as opcode + number + "a" + amount, so "AB" + "9876543210" + "a" + "150"
     * gives "AB9876543210a150". Date and time come from one Calendar reading so they agree. tId is
     * a ten-character random string used as the transaction id for both the request and the stored
     * row.
     */
    private void RechargeMobile(String type, final String mobileNo, final String operator, final String amount, final double balance) {
        // The dashboard that showed this dialog, which stays when the dialog is closed before a reply.
        final Activity activity = (Activity) mContext;
        ApplicationConstant.hideKeypad(activity);
        final String rchFormat;

        rchFormat = opcode + mobileNo + "a" + amount;
        Calendar c = Calendar.getInstance();
        final String transactionDate = ConvertDate.getDate(c.getTime());
        final String time = ConvertDate.getTime(c.getTime());
        final String tId = ApplicationConstant.randomString(10);

        // SMS mode closes the dialog first and records the row with a new balance computed
        // locally, so currentBalance "500" minus "150" gives "350.0". It then hands the request
        // string and the stored server number to FetchInfo, along with whether the device has two
        // SIMs.
        if (prefs.getFromPrefs(mContext, "connectionType", "").equals("SMS")) {
            getDialog().dismiss();
            String old_amount = DashBoardFragment.currentBalance;
            String newAmount = String.valueOf(Double.parseDouble(DashBoardFragment.currentBalance) - Double.parseDouble(amount));
            insertIntoDatabase(mobileNo, operator, amount, transactionDate, time, tId, "", "SMS", opcode, old_amount, newAmount);

            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(activity);
            ApplicationConstant.FetchInfo(activity, mContext, telephonyInfo.isDualSIM(), rchFormat, prefs.getFromPrefs(mContext, "server_number", ""));
        } else {
            // CALL FOR JSON
            final ProgressDialog progressDialog = CustomProgressDialog.create(activity);
            progressDialog.show();
            service = ApiServiceGenerator.createService(ServiceCallApi.class);
            // Credentials come from preferences. rchFormat, tId, date and time are the same values
            // later written by insertIntoDatabase, so the stored row carries the same transaction
            // id as the request.
            Call<ResponseBody> call = service.rechargeMobile(
                    "YOUR_APP_ID",
                    "EXIN",
                    prefs.getFromPrefs(mContext, "userid", ""),
                    prefs.getFromPrefs(mContext, "password", ""),
                    prefs.getFromPrefs(mContext, "authno", ""),

                    rchFormat, tId, transactionDate, time);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String str_responce = null;
                    if (response.body() != null) {
                        try {
                            str_responce = response.body().string();
                            // These four exact replies still store a Pending row, with old and new
                            // balance both set to the current dashboard balance so the row records
                            // no deduction, and then show an error.
                            if (str_responce.equals("Request sent. No response from device") || str_responce.equals("Invalid Reference-Duplicate") || str_responce.equals("Request send Error-1") || str_responce.equals("Error-Request received late")) {
                                insertIntoDatabase(mobileNo, operator, amount, transactionDate, time, tId, "", "GPRS", opcode, DashBoardFragment.currentBalance, DashBoardFragment.currentBalance);
                                ApplicationConstant.DisplayMessageDialog(activity, "Error", str_responce + "Please Try Again");
                            } else if (str_responce.equals("RECHARGE VALUE NOT ACCEPTED FOR SELECTED OPERATOR")) {
                                // This exact reply also contains "ACCEPTED", so it must be tested
                                // before the contains check below or it would be treated as a
                                // success; it shows an error without storing a row.
                                ApplicationConstant.DisplayMessageDialog(activity, "Error", str_responce + "Please Try Again");
                            } else if (str_responce.contains("ACCEPTED")) {
                                // Any other reply containing "ACCEPTED" counts as success: the
                                // dialog is closed if it is still shown, the result is displayed
                                // on the activity, and the fields are cleared.
                                if (getDialog() != null) {
                                    getDialog().dismiss();
                                }
                                ApplicationConstant.DisplayMessageDialog(activity, "Submission Successfully", str_responce);

                                mPhone_editText.setText("");
                                mAmount_editText.setText("");
                                mMobile_operator.setText("");
                                // Strips the success prefix to get the reference, so "REQUEST
                                // ACCEPTED ref=12345" gives "12345"; a reply without that exact
                                // prefix is stored whole, trimmed.
                                String ref = str_responce.replace("REQUEST ACCEPTED ref=", "").trim();
                                // The old balance is the live value from BalanceCheck, while the
                                // new one is derived from DashBoardFragment.currentBalance minus
                                // the amount, so the two come from different sources.
                                String oldAmount = String.valueOf(balance);
                                String newAmount = String.valueOf(Double.parseDouble(DashBoardFragment.currentBalance) - Double.parseDouble(amount));
                                insertIntoDatabase(mobileNo, operator, amount, transactionDate, time, tId, ref, "GPRS", opcode, oldAmount, newAmount);
                                // After the row is stored, pending statuses are refreshed and a
                                // local "BalanceRefresh" broadcast is sent for any registered
                                // receivers.
                                UpdateServiceHelper updateServiceHelper = new UpdateServiceHelper(mContext);
                                updateServiceHelper.updatePendingRechargeStatus();

                                Intent balanceUpdate = new Intent("BalanceRefresh");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(balanceUpdate);
                            } else {
                                ApplicationConstant.DisplayMessageDialog(activity, "Error", str_responce + "Please Try Again");
                            }
                        } catch (IOException e) {
                            // Reading the body can fail mid-stream; the user then gets the generic
                            // error and no row is stored.
                            e.printStackTrace();
                            ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                        }

                        System.out.println("postJSONRequest response.body : " + str_responce);
                    } else {
                        // Retrofit leaves body() null for non-success HTTP statuses, which land
                        // here with the generic error.
                        ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    // Connection or protocol failures only close the progress dialog and show the
                    // generic error; nothing is stored.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    System.out.println("response failed" + throwable.getMessage());
                    ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
                }
            });
        }
    }

    /**
     * Writes at most one Pending row per call. GPRS rows go through insertRechargeTransaction with
     * the new balance and refresh the activity's options menu; any other connection type uses the
     * SMS variant, which takes no new balance.
     */
    public void insertIntoDatabase(String mobile_no, String operator, String amount, String date, String time, String trans_id, String ref_id, String connectionType, String opcode, String oldBalance, String newBalance) {
        DBHelper dbhelper = new DBHelper(mContext);
        // Skip the insert when the same recharge is already stored as pending.
        boolean checkpending = dbhelper.checkPendingRecord(mobile_no, operator, amount, date, "Pending");
        // Time and transaction id are not passed to checkPendingRecord, so two requests that
        // differ only in those cannot be told apart by it.
        if (checkpending) {
            System.out.print("All Ready Inserted Same Number, Same Amount and more.......");
        } else {
            if (connectionType.equals("GPRS")) {
                dbhelper.insertRechargeTransaction(mobile_no, operator, amount, date, time, trans_id, ref_id, "Pending", prefs.getFromPrefs(mContext, "userid", ""), "M", "", oldBalance, opcode, newBalance);
                ((Activity) mContext).invalidateOptionsMenu();

            } else {
                dbhelper.insertRechargeTransactionSMS(mobile_no, operator, amount, date, time, trans_id, ref_id, "Pending", prefs.getFromPrefs(mContext, "userid", ""), "M", "", oldBalance, opcode);

            }
        }


    }

    /**
     * On Android 6.0 and later the picker starts only when READ_CONTACTS is already granted;
     * otherwise the permission request goes out and onRequestPermissionsResult starts the picker
     * on a grant. Earlier versions grant the permission at install, so the picker starts directly.
     */
    private void picContact() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadContactPermission = getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
            Intent contactPickerIntent =
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactPickerIntent, CONTACTPICK);

        } else {
            Intent contactPickerIntent =
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactPickerIntent, CONTACTPICK);
        }
    }

    /**
     * A grant starts the picker. A denial where the system will no longer show a rationale offers
     * a shortcut to this app's settings page. Any other denial explains the need and lets OK call
     * picContact again, which asks once more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent contactPickerIntent =
                            new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(contactPickerIntent, CONTACTPICK);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                            showMessageOKCancel("You need to allow access to Contacts to read contact..go to app setting and enable permission",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package",
                                                    getActivity().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    }
                            );


                            return;
                        }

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
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Cancel has no listener, so it only closes the alert; OK runs the given listener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Handles two returns: the plan browser's amount, and a picked contact whose first phone
     * number is reduced to digits.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLANREQUESTCODE && resultCode == PLANREQUESTCODE) {
            mAmount_editText.setText(String.valueOf(data.getStringExtra("Amount")));
        }

        // Reads the contact's id and HAS_PHONE_NUMBER flag, then queries the phone table for that
        // id and takes only the first number returned.
        if (requestCode == CONTACTPICK && resultCode == Activity.RESULT_OK) {
            String phoneNumber = "";

            Uri result = data.getData();
            Cursor cursor = getActivity().getContentResolver().query(result, null, null, null, null);

            if (cursor.moveToFirst()) {
                String contactID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String hasNumber = cursor.getString(cursor.getColumnIndex(

                        ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasNumber.equalsIgnoreCase("1")) {
                    Cursor c = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactID, null, null);
                    if (c.moveToFirst()) {
                        phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // For example, "+1 (555) 010-2345" becomes "15550102345" and then
                        // "5550102345"; numbers shorter than ten digits are kept whole.
                        phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
                        // Drop leading country/trunk prefix digits, keeping the last ten digits
                        phoneNumber = phoneNumber.substring(Math.max(0, phoneNumber.length() - 10), phoneNumber.length());
                        // Setting the text fires the watcher, so a ten-digit result starts the
                        // operator lookup in non-SMS mode.
                        mPhone_editText.setText(phoneNumber);
                    }
                    c.close();

                }
            }
            cursor.close();
        }
    }

    /**
     * Takes the operator and its code from the picker; of its parameters only opcode and operator
     * are used. The tariff radio group is shown for the five names that make onClick read it.
     */
    @Override
    public void onCompleteMobile(String opcode, String operator, String opType, String frompage, String number, String amount) {
        mMobile_operator.setText(operator);
        this.opcode = opcode;
        GETOPRATORNAME = operator;
        if (operator.equals("UNINOR") || operator.equals("DOCOMO") || operator.equals("MTNL") || operator.equals("BSNL") || operator.equals("VIDEOCON")) {
            mRadioTariffSelected.setVisibility(View.VISIBLE);
        }
    }
}
