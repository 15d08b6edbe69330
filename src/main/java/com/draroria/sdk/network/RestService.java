package com.draroria.sdk.network;

import com.draroria.sdk.data.InitMessage;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The signalling server's REST calls, relative to Config.getRestHost().
 */
public interface RestService {
    @POST("init")
    Call<InitMessage> init(@Body InitMessage body);

    @GET("rooms/{serviceId}")
    Call<ResponseBody> getRooms(@Path("serviceId") String serviceId);

    @GET("calls/{serviceId}")
    Call<ResponseBody> getCalls(@Path("serviceId") String serviceId);
}
