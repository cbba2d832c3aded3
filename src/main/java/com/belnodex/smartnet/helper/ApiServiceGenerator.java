package com.belnodex.smartnet.helper;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;

/**
 * Retrofit for the recharge server, whose replies are plain text.
 */
public class ApiServiceGenerator {

    /** The recharge server's address: the stand-in server (stubs/) on this machine by default. */
    public static String API_BASE_URL = "http://127.0.0.1:8080/";

    public static <S> S createService(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(serviceClass);
    }
}
