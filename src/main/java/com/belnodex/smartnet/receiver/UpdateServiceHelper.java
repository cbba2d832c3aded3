/*
 * For every ref ID that DBHelper reports as pending, one asynchronous request is enqueued with the
 * saved credentials, a random 10-character value and the current date and time; replies arrive
 * independently and in any order. Each reply either updates that one ref's status and triggers a
 * refresh, or changes nothing, so an unanswered ref stays pending for the next run.
 */
package com.belnodex.smartnet.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApplicationConstant;
import com.belnodex.smartnet.helper.ConvertDate;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server for the status of each stored Pending recharge (CR&lt;ref&gt;), stores it, and
 * broadcasts "DataRefresh" so that the recharge history reloads.
 */
public class UpdateServiceHelper {

    private final Context context;

    public UpdateServiceHelper(Context context) {
        // The application context is kept because the callbacks can run after the caller, such as
        // a finished broadcast receiver, has gone.
        this.context = context.getApplicationContext();
    }

    public void updatePendingRechargeStatus() {
        final DBHelper dbHelper = new DBHelper(context);
        ServiceCallApi service = ApiServiceGenerator.createService(ServiceCallApi.class);
        for (final String refId : dbHelper.getPendingRefIds()) {
            Calendar cal = Calendar.getInstance();
            service.rechargeMobile("1435", "EXIN", PrefUtils.getFromPrefs(context, "userid", ""),
                    PrefUtils.getFromPrefs(context, "password", ""), PrefUtils.getFromPrefs(context, "authno", ""),
                    "CR" + refId, ApplicationConstant.randomString(10), ConvertDate.getDate(cal.getTime()),
                    ConvertDate.getTime(cal.getTime())).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // An error status gives a null body, and the ref is left as it was.
                    if (response.body() == null) {
                        return;
                    }
                    try {
                        // Records are "<date> <time> <number> <amount> <status>" joined by ";".
                        for (String record : response.body().string().split(";")) {
                            String[] fields = record.trim().split("\\s+");
                            // Example: a record of five whitespace-separated tokens ending in
                            // "Success" stores "Success"; a sentence reply starting with "Your" is
                            // skipped even if it has five words.
                            if (fields.length >= 5 && !fields[0].equals("Your")) {
                                dbHelper.updateRechargeStatus(refId, fields[4]);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DataRefresh"));
                                // Only the first matching record counts, and the refresh is
                                // broadcast once per updated ref.
                                return;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }
}
