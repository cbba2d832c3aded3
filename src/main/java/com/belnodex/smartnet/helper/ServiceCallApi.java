/*
 * Declares the Retrofit calls of two services. Form-encoded POSTs go to the recharge server's
 * request path and return the raw body. GETs go to the plan service, whose JSON Gson turns into
 * AutoOperatorSelection or RechargePlans. Relative paths resolve against the base URL of whichever
 * generator built the proxy.
 */
package com.belnodex.smartnet.helper;

import com.belnodex.smartnet.pojo.plans.RechargePlans;
import com.belnodex.smartnet.pojo.plans.auto_selection.AutoOperatorSelection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The recharge server (ApiServiceGenerator: every request is one text command, the reply plain
 * text) and the plan service (ApiServiceGenerator_for_plan: JSON).
 */
public interface ServiceCallApi {

    /**
     * rechargeMobile and getOperators post to the same path, and the command is carried in the
     * request field. rechargeMobile also sends refid, date and time.
     */
    @FormUrlEncoded
    @POST("request")
    Call<ResponseBody> rechargeMobile(@Field("appid") String appId, @Field("source") String source,
                                      @Field("userid") String userId, @Field("password") String password,
                                      @Field("pin") String pin, @Field("request") String request,
                                      @Field("refid") String refId, @Field("date") String date,
                                      @Field("time") String time);

    @FormUrlEncoded
    @POST("request")
    Call<ResponseBody> getOperators(@Field("appid") String appId, @Field("source") String source,
                                 @Field("userid") String userId, @Field("password") String password,
                                 @Field("pin") String pin, @Field("request") String request);

    @GET("operator")
    Call<AutoOperatorSelection> searchOperatorByNumber(@Query("number") String number);

    @GET("plans")
    Call<RechargePlans> getPlans(@Query("operator") String operator, @Query("circle") String circle);
}
