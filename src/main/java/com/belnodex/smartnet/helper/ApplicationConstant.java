/*
 * Static helpers shared by the screens: random strings of upper-case letters and digits, hiding
 * the soft keyboard, capping an EditText's length, simple OK dialogs and sending a request by SMS.
 * FetchInfo chooses between the default SmsManager and one bound to a SIM. When two or more SIMs
 * are active it asks the user through a dialog, and both paths end in sendSms.
 */
package com.belnodex.smartnet.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belnodex.smartnet.R;

import java.security.SecureRandom;
import java.util.List;

public class ApplicationConstant {

    /** Put before the ID typed at login; the server knows retailers by the prefixed ID. */
    public static final String DEFAULTID = "M";

    /**
     * The alphabet has 36 symbols, and RANDOM is shared by every call.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each position draws nextInt(36) on its own, so all 36 symbols are equally likely;
     * randomString(6) yields six of them. A length of 0 returns an empty string, and a negative
     * length throws from the StringBuilder constructor.
     */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }

    public static void hideKeypad(Activity activity) {
        // With no focused view there is no window token to pass, so nothing happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setEditTextMaxLength(EditText editText, int length) {
        // setFilters replaces every filter already on the field, not just an earlier length cap.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public static void DisplayMessageDialog(Activity activity, String title, String message) {
        // A null button listener means OK just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void DisplayHelplineDialog(Activity activity) {
        DisplayMessageDialog(activity, "Helpline", activity.getString(R.string.helpline));
    }

    /**
     * Sends the request text by SMS to the server number. On a dual-SIM phone the user picks the
     * SIM it goes out from.
     */
    public static void FetchInfo(Activity activity, final Context context, boolean isDualSIM, final String message, final String serverNumber) {
        // When isDualSIM is false the list is never read and the default SmsManager is used. The
        // same happens when the system returns null or fewer than two subscriptions.
        final List<SubscriptionInfo> sims = isDualSIM ? SubscriptionManager.from(context).getActiveSubscriptionInfoList() : null;
        if (sims == null || sims.size() < 2) {
            sendSms(context, SmsManager.getDefault(), message, serverNumber);
            return;
        }
        // Dialog entries keep the list's order, so which indexes sims directly.
        CharSequence[] names = new CharSequence[sims.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sims.get(i).getDisplayName();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Send from SIM")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSms(context, SmsManager.getSmsManagerForSubscriptionId(sims.get(which).getSubscriptionId()), message, serverNumber);
                    }
                })
                .show();
    }

    private static void sendSms(Context context, SmsManager smsManager, String message, String serverNumber) {
        // With null sent and delivery intents no report comes back, so the toast only confirms
        // that the message was handed to the system.
        smsManager.sendTextMessage(serverNumber, null, message, null, null);
        Toast.makeText(context, "Request sent by SMS", Toast.LENGTH_SHORT).show();
    }
}
