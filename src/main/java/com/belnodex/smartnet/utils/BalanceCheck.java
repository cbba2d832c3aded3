/*
 * getbalance resolves the balance either locally, from the saved "Balance" preference in SMS mode,
 * or with a "CB" request carrying the saved credentials. The callback runs only when a number is
 * obtained; otherwise a dialog shows the reply or a generic error and the caller hears nothing.
 */
package com.belnodex.smartnet.utils;

import android.app.Activity;

import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApplicationConstant;
import com.belnodex.smartnet.helper.ConvertDate;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.helper.ServiceCallApi;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the current balance (CB) and hands it to the callback; the recharge dialogs send their
 * request from there. In SMS mode no reply comes back over the network, so the stored balance is
 * handed on.
 */
public class BalanceCheck {

    public interface getCurrentBalance {
        void userCurrentBalance(double balance);
    }

    private final Activity activity;
    private final getCurrentBalance callback;

    public BalanceCheck(Activity activity, getCurrentBalance callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void getbalance() {
        if (PrefUtils.getFromPrefs(activity, "connectionType", "").equals("SMS")) {
            // The saved value must be a number; an empty or unset "Balance" makes parseDouble
            // throw.
            callback.userCurrentBalance(Double.parseDouble(PrefUtils.getFromPrefs(activity, "Balance", "")));
            return;
        }
        Calendar cal = Calendar.getInstance();
        ApiServiceGenerator.createService(ServiceCallApi.class).rechargeMobile("1435", "EXIN",
                PrefUtils.getFromPrefs(activity, "userid", ""), PrefUtils.getFromPrefs(activity, "password", ""),
                PrefUtils.getFromPrefs(activity, "authno", ""), "CB", ApplicationConstant.randomString(10),
                ConvertDate.getDate(cal.getTime()), ConvertDate.getTime(cal.getTime())).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // an error status brings no body: shown as a failed request is
                    String message = response.body() != null ? response.body().string() : "An Error Occured. Try Again";
                    // The match is case-sensitive; any other reply, such as a status text, goes to
                    // the error dialog instead of the callback.
                    if (message.contains("current Balance")) {
                        // Example: "Your current Balance is 1000.00 Rs" becomes "1000.00 Rs" after
                        // the replace and trim, the first token "1000.00" is kept, and the
                        // callback gets 1000.0.
                        String balance = message.replace("Your current Balance is", "").trim().split("\\s")[0];
                        callback.userCurrentBalance(Double.parseDouble(balance));
                    } else {
                        ApplicationConstant.DisplayMessageDialog(activity, "Error", message);
                    }
                } catch (IOException e) {
                    // A failed read of the body shows nothing and skips the callback.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // No connection, or a dropped one, ends here with the same message an error status
                // produces.
                ApplicationConstant.DisplayMessageDialog(activity, "Error", "An Error Occured. Try Again");
            }
        });
    }
}
