package com.belnodex.smartnet.helper;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the plan service (operator detection and plan lists), whose replies are JSON.
 */
public class ApiServiceGenerator_for_plan {

    /** The plan service's address: the stand-in server (stubs/) on this machine by default. */
    public static String API_BASE_URL = "http://127.0.0.1:8080/plan/";

    public static <S> S createService(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(serviceClass);
    }
}
