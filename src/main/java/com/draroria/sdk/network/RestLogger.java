package com.draroria.sdk.network;

import com.draroria.sdk.data.LogMessage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The log server's upload call.
 */
public interface RestLogger {
    @POST("log")
    Call<LogMessage> sendLog(@Body LogMessage body);
}
