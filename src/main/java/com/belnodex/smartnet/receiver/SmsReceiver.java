package com.belnodex.smartnet.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

/**
 * Hands the text of each incoming SMS on to MainActivity as the local broadcast "read_sms"
 * (extra "SMSBody"), where the server's replies are parsed.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(part.getMessageBody());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("read_sms").putExtra("SMSBody", body.toString()));
    }
}
