/*
 * Talks to the REST server with Retrofit: it fetches room lists, runs the init handshake that
 * yields a token, ICE servers and a WebSocket connection, and posts log records. getRooms,
 * getCalls and init build a fresh Retrofit against the configured REST host on each call but share
 * one lazily created static OkHttpClient. sendLog uses a separate static Retrofit aimed at the log
 * host. Every call is asynchronous and reports back through the observer held by the RemonContext,
 * which must be supplied before these methods run. init is the step that stores the token and the
 * WebSocket client in that context.
 */
package com.draroria.sdk.network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.IceServer;
import com.draroria.sdk.data.InitMessage;
import com.draroria.sdk.data.LogMessage;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestServiceHandler {

    /**
     * Disk cache limit in bytes: 5 × 1024 × 1024 = 5,242,880 (5 MiB).
     */
    private static final int DISK_CACHE_SIZE = 5 * 1024 * 1024;
    private static String TAG = "RestServiceHandler";
    /**
     * Shared by every instance and built once on first use, so its cache directory comes from the
     * context of whichever instance builds it first.
     */
    private static OkHttpClient okHttpClient = null;
    /**
     * Used only for the log endpoint, also static and built once; the REST-host calls do not use
     * it.
     */
    private static Retrofit retrofit = null;
    RemonContext recon;
    /**
     * Set in init and read by the disconnect listener, which reconnects through this same client.
     */
    private WebSocketClient wsClient;

    public RestServiceHandler(RemonContext recon) {
        this.recon = recon;
    }

    /**
     * Leaves recon null; getRooms, getCalls and init dereference it directly, and the first build
     * of the shared client reads its context.
     */
    public RestServiceHandler() {
    }

    /**
     * Lists the rooms for the configured service id and hands them to the observer's
     * onSearchRooms. Only a 200 response is parsed; other codes and transport failures just log,
     * so the observer hears nothing.
     */
    public void getRooms() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(recon.getConfig().getRestHost())
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Call<ResponseBody> roomInfo = retrofit.create(RestService.class).getRooms(recon.getConfig().getServiceId());

        Logger.i(TAG, "RestServiceHandler.getRooms is called");

        roomInfo.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                final int ok = 200;

                if (response.code() == ok) {
                    try {
                        String rooms = response.body().string();

                        // Each array element must be an object with string id, name, serviceId and
                        // status. A single malformed element throws JSONException, and then the
                        // whole list is dropped rather than partly delivered.
                        JSONArray roomArray = new JSONArray(rooms);
                        ArrayList<Room> roomList = new ArrayList<>();
                        for(int i=0; i<roomArray.length(); i++) {
                            JSONObject roomObj = (JSONObject) roomArray.get(i);

                            Room room = new Room(roomObj.getString("id"),
                                    roomObj.getString("name"),
                                    roomObj.getString("serviceId"),
                                    roomObj.getString("status"));

                            roomList.add(room);
                        }

                        recon.getObserver().onSearchRooms(roomList);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Logger.i(TAG, "getRooms=" + response.body());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.e(TAG, t.getMessage());
            }
        });
    }

    /**
     * Follows the same flow as getRooms but against the calls endpoint; entries are parsed into
     * Room objects and also delivered through onSearchRooms.
     */
    public void getCalls() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(recon.getConfig().getRestHost())
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Call<ResponseBody> calls = retrofit.create(RestService.class).getCalls(recon.getConfig().getServiceId());

        Logger.i(TAG, "RestServiceHandler.getRooms is called");

        calls.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                final int ok = 200;

                if (response.code() == ok) {
                    try {
                        String rooms = response.body().string();

                        JSONArray roomArray = new JSONArray(rooms);
                        ArrayList<Room> roomList = new ArrayList<>();
                        for(int i=0; i<roomArray.length(); i++) {
                            JSONObject roomObj = (JSONObject) roomArray.get(i);

                            Room room = new Room(roomObj.getString("id"),
                                    roomObj.getString("name"),
                                    roomObj.getString("serviceId"),
                                    roomObj.getString("status"));

                            roomList.add(room);
                        }

                        recon.getObserver().onSearchRooms(roomList);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Logger.i(TAG, "getRooms=" + response.body());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.e(TAG, t.getMessage());
            }
        });
    }

    /**
     * Runs the init handshake: posts an InitMessage built from the context and, on a usable reply,
     * stores room and URL data, ICE servers and the token. It then opens the WebSocket, moves the
     * context to INIT and notifies the observer. A failed request or an empty reply moves it to
     * FAIL and reports an initError.
     */
    public void init() {

        Retrofit retrofit;

        retrofit = new Retrofit.Builder()
                .baseUrl(recon.getConfig().getRestHost())
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestService restService = retrofit.create(RestService.class);

        // Clears the old token first, so the config holds none until this handshake succeeds.
        recon.getConfig().setToken(null);

        Call<InitMessage> init = restService.init(new InitMessage(recon));
        init.enqueue(new Callback<InitMessage>() {
            @Override
            public void onResponse(Call<InitMessage> call, Response<InitMessage> response) {
                // A reply without a body or token counts as a server failure even with an HTTP
                // success code: the state becomes FAIL, onStateChange fires, then onError.
                if ((response.body() == null) || (response.body().getToken() == null)) {
                    Logger.d(TAG, response.raw().toString());
                    recon.setState(RemonState.FAIL);
                    recon.getObserver().onStateChange(RemonState.FAIL);
                    RemonException e = new RemonException(RemonErrorCode.initError, "Remon server may be dead");
                    recon.getObserver().onError(e);
                    return;
                }

                String token = response.body().getToken();
                // The room id and the two URLs are overwritten only when the reply carries them;
                // otherwise earlier values survive.
                if(response.body().getRoomid() != null){
                    recon.setRoomid(response.body().getRoomid());
                }
                if(response.body().getMsurl() != null) { recon.setMsurl(response.body().getMsurl());}
                if(response.body().getRoomurl() != null) {recon.setRoomurl(response.body().getRoomurl());}



                Logger.i("MainActivity", "Token is created : " + token);

                // Metadata is attached to the log record and sent once before the ICE setup;
                // without meta, this log is skipped.
                if (recon.getConfig().getMeta() != null) {
                    recon.getKafkaLog().setMeta(recon.getConfig().getMeta());
                    sendLog("log", recon.getKafkaLog().getJsonKafkaLog());
                }

                List<PeerConnection.IceServer> servers = new ArrayList<>();
                if (response.body().getIceServers() != null) {
                    for (IceServer temp : response.body().getIceServers()) {
                        // A missing username or credential is passed as an empty string.
                        servers.add(new PeerConnection.IceServer(temp.getUrls(),
                                (temp.getUsername() == null ? "" : temp.getUsername()),
                                (temp.getCredential() == null ? "" : temp.getCredential())));

                    }
                }

                // A public STUN server is always appended last, so the list has at least one entry
                // even when the reply has no ICE servers.
                servers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302", "", ""));
                // The ICE servers and the token go into the config before the WebSocket client is
                // created and connected.
                recon.getConfig().setIceServers(servers);
                recon.getConfig().setToken(token);

                Logger.i("RestServiceHandler", "create objserver");

                // The listener reconnects with "RECONNECT" only when the context is in COMPLETE
                // state; a drop in any other state is not retried here.
                wsClient = new WebSocketClient(recon, "FIRST", new WebSocketClient.disconnectChannelListener() {
                    @Override
                    public void onDisconnectChannel() {
                        if(recon.getState() == RemonState.COMPLETE){
                            Log.i("reconnect Test", "send Reconnect msg");
                            wsClient.doConnect("RECONNECT");
                        }
                    }
                });

                // If the first connect fails, the method returns before storing the client: there
                // is no INIT state, no onInit and no error callback.
                if(wsClient.doConnect("FIRST") == false) {
                    Log.i(getClass().getSimpleName(), "doConnect false");
                    return;
                }

                recon.setWebSocketClient(wsClient);

                if (wsClient == null) {
                    recon.getObserver().onError(new RemonException(RemonErrorCode.initError,
                            "Websocket client is not instance"));
                }

                Logger.i("RestServiceHandler", "after setWebSocketClient");
                // onInit fires before the state becomes INIT, so an observer that reads the state
                // inside onInit still sees the previous value.
                recon.getObserver().onInit(token);
                recon.setState(RemonState.INIT);
                recon.getObserver().onStateChange(RemonState.INIT);

                // The token doubles as the peer id in the log record, which is then sent with
                // status INIT at info level.
                recon.getKafkaLog().setpId(token);
                recon.getKafkaLog().setStatus(RemonState.INIT.getState());
                recon.getKafkaLog().setLog("Peer Id is created : " + token);
                recon.getKafkaLog().setLogLevel("info");
                sendLog("log", recon.getKafkaLog().getJsonKafkaLog());
            }

            @Override
            public void onFailure(Call<InitMessage> call, Throwable t) {
                // Covers transport or conversion failure; the cause is kept in the RemonException
                // passed to onError after the FAIL state change.
                Logger.e("MainActivity", "Remon init process is failed, Remon WebServer is dead ");
                t.printStackTrace();
                recon.setState(RemonState.FAIL);
                recon.getObserver().onStateChange(RemonState.FAIL);
                RemonException e = new RemonException(t, RemonErrorCode.initError, "Remon WebServer may be dead");
                recon.getObserver().onError(e);


            }
        });
    }

    /**
     * Posts a log record, wrapped with its type, to the log host. Both callbacks are empty, so
     * delivery failures are silently ignored and the caller gets no result.
     */
    public void sendLog(String type, JsonObject log) {
        Retrofit retrofit = provideRetrofit();
        RestLogger restLogger = retrofit.create(RestLogger.class);
        LogMessage logMessage = new LogMessage(type, log);
        Call<LogMessage> call = restLogger.sendLog(logMessage);
        Log.d("send kafka log", logMessage.toString());
        call.enqueue(new Callback<LogMessage>() {
            @Override
            public void onResponse(Call<LogMessage> call, Response<LogMessage> response) {
            }

            @Override
            public void onFailure(Call<LogMessage> call, Throwable t) {
            }
        });
    }

    /**
     * Places the HTTP cache in the app's cache directory, capped at DISK_CACHE_SIZE; it needs
     * recon and its Android context.
     */
    private Cache getCache() {
        File httpCacheDirectory = new File(recon.getContext().getCacheDir(), "okHttpClient_cache");
        return new Cache(httpCacheDirectory, DISK_CACHE_SIZE);
    }

    /**
     * Lazily creates the shared client with 5-second connect, read and write timeouts, a pool that
     * keeps up to 10 idle connections for 1000 seconds, and the disk cache. Later calls return the
     * same instance.
     */
    private OkHttpClient provideOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5,TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(10, 1000, TimeUnit.SECONDS))
                    .cache(getCache())
                    .build();
        }
        return okHttpClient;
    }

    /**
     * The base URL comes from the "remon.log.url" system property, falling back to a built-in
     * host. It is read only on the first call, so later changes to the property have no effect.
     */
    private Retrofit provideRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("remon.log.url", "https://signal.vendor.example:2001"))
                    .client(provideOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
