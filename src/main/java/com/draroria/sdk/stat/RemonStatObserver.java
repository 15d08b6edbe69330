/*
 * Polls WebRTC statistics on a timer, turns them into per-interval media quality figures, and
 * forwards them to the app observer and to a remote log endpoint. startReport builds a fresh
 * RemonStatReport and RestServiceHandler, zeroes the previous-counter fields and schedules
 * StatTimerTask. That task asks the peer connection manager for stats, with this object as the
 * callback. onComplete then parses candidate pairs, per-stream ssrc counters and bandwidth
 * estimates into reportData, derives loss fractions from the change in cumulative counters since
 * the last callback, and posts a health JSON when a websocket client is enabled. startReport must
 * run before the first callback, because onComplete uses reportData and restServiceHandler without
 * null checks.
 */
package com.draroria.sdk.stat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.TaskSynchronizer;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class RemonStatObserver implements StatsObserver{
    private static final String TAG = "RemonStatObserver";
    /**
     * One instance is reused across callbacks and the same reference is handed to the observer
     * each time, so its fields hold the latest values rather than a snapshot.
     */
    private RemonStatReport reportData;
    private RestServiceHandler restServiceHandler;

    /**
     * Cumulative packet and loss counters from the previous callback. They are subtracted from the
     * current totals to get per-interval loss, and startReport sets them back to zero.
     */
    private int videoBeforePacketsSent = 0;
    private int videoBeforePacketsSentLost = 0;
    private int audioBeforePacketsSent = 0;
    private int audioBeforePacketsSentLost = 0;

    private int videoBeforePacketsReceived = 0;
    private int videoBeforePacketsReceivedLost = 0;
    private int audioBeforePacketsReceived = 0;
    private int audioBeforePacketsReceivedLost = 0;

    private RemonContext ctx = null;
    private Timer statsTimer = null;

    /**
     * Makes the first active candidate pair after each startReport send one connection log; later
     * active pairs only update reportData.
     */
    private boolean isFirstReports = true;

    /**
     * Last parsed receive-side frame figures, kept as fields so the posted health task can read
     * them after onComplete's loop has ended.
     */
    private int googFrameRateOutput = 0; // 출력되고 있는 frame rate
    private int framesDecoded = 0;
    private int googFrameRateDecoded = 0; // receiver 측에서 decode되고 있는 frame rate
    private int googFrameRateReceived = 0; // 받고 있는 frame rate

    public RemonStatObserver(RemonContext ctx){
        this.ctx = ctx;
    }

    /**
     * Restarts reporting. Any running timer is cancelled before a new one is made, so repeated
     * calls never leave two timers polling. interval is in milliseconds and also serves as the
     * first delay.
     */
    public void startReport(long interval){
        Logger.i(TAG, "startReport: " + interval);

        reportData = new RemonStatReport(ctx);
        restServiceHandler = new RestServiceHandler(ctx);

        if(statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }

        // Clamps the period to at least two seconds; for example, 500 becomes 2000, while 5000 is
        // kept.
        if(interval < 2000){
            interval = 2000;
        }

        //reset data
        videoBeforePacketsSent = 0;
        videoBeforePacketsSentLost = 0;
        audioBeforePacketsSent = 0;
        audioBeforePacketsSentLost = 0;
        videoBeforePacketsReceived = 0;
        videoBeforePacketsReceivedLost = 0;
        audioBeforePacketsReceived = 0;
        audioBeforePacketsReceivedLost = 0;

        // A new session reports its connection candidates again on its first active pair.
        isFirstReports = true;

        statsTimer = new Timer();
        StatTimerTask statsTask = new StatTimerTask();
        statsTimer.scheduleAtFixedRate(statsTask, interval, interval);
    }

    /**
     * Only stops polling. reportData and the previous counters stay, so getReportData still
     * returns the last values.
     */
    public void stopReport(){
        if(statsTimer != null){
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    /**
     * Called with one stats snapshot. WebRTC counters here are cumulative, so the loop only
     * gathers the current totals, and the per-interval change is taken after it.
     */
    @Override
    public void onComplete(StatsReport[] reports) {
        Logger.i(TAG, "stat report is comming");

        int videoPacketsSent = 0;
        int videoPacketsSentLost = 0;
        int audioPacketsSent = 0;
        int audioPacketsSentLost = 0;
        int videoPacketsReceived = 0;
        int videoPacketsReceivedLost = 0;
        int audioPacketsReceived = 0;
        int audioPacketsReceivedLost = 0;

        for (StatsReport report : reports) {
            // Overwritten on every report, so after the loop it holds the text of the last report
            // in the array.
            reportData.setFullStatReport(report.toString());

            // A pair counts only when googActiveConnection is "true"; its local and remote
            // candidate types are then copied, and an inactive pair changes nothing.
            if (report.type.equals("googCandidatePair")) {
                String activeCandidate = "";
                String localCandidate = "";
                String remoteCandidate = "";

                for(StatsReport.Value value : report.values){
                    if(value.name.equals("googActiveConnection")){
                        if(value.value.equals("true")) {
                            activeCandidate = "1";
                        }
                    }else if(value.name.equals("googLocalCandidateType")){
                        localCandidate = value.value;
                    }else if(value.name.equals("googRemoteCandidateType")){
                        remoteCandidate = value.value;
                    }
                }

                if(activeCandidate.equals("1")){
                    reportData.setLocalCandidate(localCandidate);
                    reportData.setRemoteCandidate(remoteCandidate);

                    // Sent once per startReport: the candidate types are first written into
                    // ctx.getKafkaLog(), and its JSON is then sent under "log".
                    if(isFirstReports == true) {
                        isFirstReports = false;
                        ctx.getKafkaLog().setLocalCandidate(localCandidate);
                        ctx.getKafkaLog().setRemoteCandidate(remoteCandidate);

                        restServiceHandler.sendLog("log", ctx.getKafkaLog().getJsonKafkaLog());
                    }
                }
            }else if(report.type.equals("ssrc")) { // ssrc
                // Direction comes from the id suffix: ids ending in "send" describe outgoing
                // streams, and every other id describes an incoming one.
                boolean isSend = report.id.endsWith("send");

                // A stream counts as video only if a frame width field appears in it; otherwise
                // its packet counters are booked as audio.
                boolean isVideoReport = false;
                int packetsCount = 0;
                int packetsLost = 0;

                for (StatsReport.Value value : report.values) {
                    if(isSend == true) {
                        if (value.name.equals("googFrameWidthSent")) {
                            isVideoReport = true;
                            reportData.setLocalFrameWidth(Integer.parseInt(value.value));
                        } else if (value.name.equals("googFrameHeightSent")) {
                            reportData.setLocalFrameHeight(Integer.parseInt(value.value));
                        } else if (value.name.equals("googFrameRateSent")) {
                            reportData.setLocalFrameRate(Integer.parseInt(value.value));
                        } else if (value.name.equals("packetsSent")) {
                            // Values are parsed as int, so a non-numeric or out-of-range value
                            // throws NumberFormatException out of onComplete.
                            packetsCount = Integer.parseInt(value.value);
                        } else if (value.name.equals("packetsLost")) {
                            packetsLost = Integer.parseInt(value.value);
                        } else if (value.name.equals("googRtt")) {
                            reportData.setRtt(Integer.parseInt(value.value));
                        }
                    }else{
                        if (value.name.equals("googFrameWidthReceived")) {
                            isVideoReport = true;
                            reportData.setRemoteFrameWidth(Integer.parseInt(value.value));
                        } else if (value.name.equals("googFrameHeightReceived")) {
                            reportData.setRemoteFrameHeight(Integer.parseInt(value.value));
                        } else if (value.name.equals("googFrameRateReceived")) {
                            reportData.setRemoteFrameRate(Integer.parseInt(value.value));
                            googFrameRateReceived = Integer.parseInt(value.value);
                            reportData.setFrameRateReceived(googFrameRateReceived);
                        } else if (value.name.equals("packetsReceived")) {
                            packetsCount = Integer.parseInt(value.value);
                        } else if (value.name.equals("packetsLost")) {
                            packetsLost = Integer.parseInt(value.value);
                        } else if (value.name.equals("bytesReceived")) {
                            // Parsed as long and capped at Integer.MAX_VALUE, so a byte count past
                            // 2^31-1 is stored as the maximum instead of failing to parse.
                            reportData.setBytesReceived((int) Math.min(Long.parseLong(value.value), Integer.MAX_VALUE));
                        } else if (value.name.equals("googFrameRateOutput")) {
                            googFrameRateOutput = Integer.parseInt(value.value);
                            reportData.setFrameRateOutput(googFrameRateOutput);
                        } else if (value.name.equals("framesDecoded")) {
                            framesDecoded = Integer.parseInt(value.value);
                            reportData.setFramesDecoded(framesDecoded);
                        } else if (value.name.equals("googFrameRateDecoded")) {
                            googFrameRateDecoded = Integer.parseInt(value.value);
                            reportData.setFrameRateDecoded(googFrameRateDecoded);
                        } else if (value.name.equals("googFrameRateReceived")) {
                            googFrameRateReceived = Integer.parseInt(value.value);
                            reportData.setFrameRateReceived(googFrameRateReceived);
                        }
                    }
                }

                // When several streams share a kind and direction, the last one in the array sets
                // the totals.
                if (isVideoReport) {
                    if(isSend == true) {
                        videoPacketsSent = packetsCount;
                        videoPacketsSentLost = packetsLost;
                    } else{
                        videoPacketsReceived = packetsCount;
                        videoPacketsReceivedLost = packetsLost;
                    }
                } else{
                    if(isSend == true) {
                        audioPacketsSent = packetsCount;
                        audioPacketsSentLost = packetsLost;
                    } else{
                        audioPacketsReceived = packetsCount;
                        audioPacketsReceivedLost = packetsLost;
                    }
                }
            }

            // Bandwidth estimates come from a separate VideoBwe report, not from the ssrc entries.
            if(report.type.equals("VideoBwe")) {
                for (StatsReport.Value value : report.values) {
                    if(value.name.equals("googAvailableSendBandwidth")){
                        reportData.setAvailableSendBandwidth(Integer.parseInt(value.value));
                    }else if(value.name.equals("googAvailableReceiveBandwidth")){
                        reportData.setAvailableReceiveBandwidth(Integer.parseInt(value.value));
                    }
                }
            }
        }

        // videoFractionLost
        int curVideoPacketsSent = (videoPacketsSentLost - videoBeforePacketsSentLost);
        // Loss over the interval is scaled by 255. For example, previous 1000 sent and 10 lost,
        // now 1500 and 20, gives 10 / 500 * 255 = 5.1, stored as 5. Zero new packets yields 0
        // instead of a division by zero.
        int curVideoPacketsSentTotal = (videoPacketsSent - videoBeforePacketsSent);
        float calculatedSentVideoLoss = curVideoPacketsSentTotal != 0 ? ((curVideoPacketsSent*1f) / (curVideoPacketsSentTotal*1f)) * 255: 0;
        reportData.setLocalVideoFractionLost((int)calculatedSentVideoLoss);

        // audioFractionLost
        int curAudioPacketsSent = (audioPacketsSentLost - audioBeforePacketsSentLost);
        int curAudioPacketsSentTotal = (audioPacketsSent - audioBeforePacketsSent);
        float calculatedSentAudioLoss = curAudioPacketsSentTotal != 0 ? ((curAudioPacketsSent*1f) / (curAudioPacketsSentTotal*1f)) * 255: 0;
        reportData.setLocalAudioFractionLost((int)calculatedSentAudioLoss);


        // videoFractionLost
        int curVideoPacketsReceived = (videoPacketsReceivedLost - videoBeforePacketsReceivedLost);
        int curVideoPacketsReceivedTotal = (videoPacketsReceived - videoBeforePacketsReceived);
        float calculatedReceivedVideoLoss = curVideoPacketsReceivedTotal != 0 ? ((curVideoPacketsReceived*1f) / (curVideoPacketsReceivedTotal*1f)) * 255: 0;
        reportData.setRemoteVideoFractionLost((int)calculatedReceivedVideoLoss);

        // audioFractionLost
        int curAudioPacketsReceived = (audioPacketsReceivedLost - audioBeforePacketsReceivedLost);
        int curAudioPacketsReceivedTotal = (audioPacketsReceived - audioBeforePacketsReceived);
        float calculatedReceivedAudioLoss = curAudioPacketsReceivedTotal != 0 ? ((curAudioPacketsReceived*1f) / (curAudioPacketsReceivedTotal*1f)) * 255: 0;
        reportData.setRemoteAudioFractionLost((int)calculatedReceivedAudioLoss);

        // 이전 패킷 값 / 손실 값을 저장
        videoBeforePacketsSent = videoPacketsSent;
        videoBeforePacketsSentLost = videoPacketsSentLost;
        audioBeforePacketsSent = audioPacketsSent;
        audioBeforePacketsSentLost = audioPacketsSentLost;

        videoBeforePacketsReceived = videoPacketsReceived;
        videoBeforePacketsReceivedLost = videoPacketsReceivedLost;
        audioBeforePacketsReceived = audioPacketsReceived;
        audioBeforePacketsReceivedLost = audioPacketsReceivedLost;

        // The observer receives the shared reportData object itself on each callback.
        if(ctx.getObserver() != null) {
            ctx.getObserver().onStatReport(reportData);
        }

        if(ctx.getObserver() != null && ctx.getWebSocketClient() != null && ctx.getWebSocketClient().isEnabled()) {
            // Copied into final locals because these counters are reassigned in the loop and the
            // lambda cannot capture them directly. They are cumulative totals, not per-interval
            // deltas.
            final int localAudioLost = audioPacketsSentLost;
            final int localVideoLost = videoPacketsSentLost;
            final int remoteAudioLost = audioPacketsReceivedLost;
            final int remoteVideoLost = videoPacketsReceivedLost;

            TaskSynchronizer.post(() -> {
                // Builds the health payload by serializing a StatResult with Gson, then copying
                // each top-level entry into a new object. String.valueOf gives each value's JSON
                // text, so string values keep their quotes.
                StatResult statResult = new StatResult(reportData);

                Gson gson = new Gson();
                String valuesString = gson.toJson(statResult, StatResult.class);

                JsonObject stateObj =
                        (JsonObject)new JsonParser().parse(valuesString);
                JsonObject stateProperties = new JsonObject();

                Set<Map.Entry<String, JsonElement>> set = stateObj.entrySet();
                Iterator<Map.Entry<String,JsonElement>> iterator = set.iterator();

                String[] specificProperties = {"localAudioPacketsLost", "remoteAudioPacketsLost", "localVideoPacketsLost", "remoteVideoPacketsLost", "remoteAudioPacketsLost"};

                while(iterator.hasNext()) {
                    Map.Entry<String,JsonElement> entry= iterator.next();

                    for(int i = 0; i < specificProperties.length; i++) {
                        if(entry.getKey().equals(specificProperties[i]) == true) {
                            stateProperties.addProperty(specificProperties[i], String.valueOf(entry.getValue()));
                        }
                    }

                    stateProperties.addProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }

                // These later addProperty calls replace any same-named entry copied above, so the
                // loss counts and frame rates go out as numbers.
                stateProperties.addProperty("rating",  reportData.getHealthRating().getLevel());

                stateProperties.addProperty("localAudioPacketsLost", localAudioLost);
                stateProperties.addProperty("localVideoPacketsLost", localVideoLost);
                stateProperties.addProperty("remoteAudioPacketsLost", remoteAudioLost);
                stateProperties.addProperty("remoteVideoPacketsLost", remoteVideoLost);

                stateProperties.addProperty("googFrameRateOutput", googFrameRateOutput);
                stateProperties.addProperty("framesDecoded", framesDecoded);
                stateProperties.addProperty("googFrameRateDecoded", googFrameRateDecoded);
                stateProperties.addProperty("googFrameRateReceived", googFrameRateReceived);

                // Adds channel and service identifiers; ctx.getChannel() and ctx.getConfig() must
                // be non-null when the task runs.
                stateProperties.addProperty("msType", ctx.getChannel().getMsType());
                stateProperties.addProperty("chType", ctx.getChannel().getType().getType());
                stateProperties.addProperty("chId", ctx.getChannel().getId());
                stateProperties.addProperty("svcId", ctx.getConfig().getServiceId());
                stateProperties.addProperty("pId", ctx.getConfig().getToken());

                // A caster sends health on every callback. A viewer sends it only when the rating
                // level is 3 or higher or the output frame rate is 5 or less; for example, level 2
                // at 4 fps still sends.
                if(ctx.getConfig().isCaster == true) {
                    restServiceHandler.sendLog("health", stateProperties);
                }else {
                    if (reportData.getHealthRating().getLevel() >= 3 || reportData.getFrameRateOutput() <= 5) {
                        restServiceHandler.sendLog("health", stateProperties);
                    }
                }
            });
        }
    }

    /**
     * Runs on the Timer's thread at each period. It skips the tick when there is no peer
     * connection manager; otherwise it requests stats with the outer observer as the callback,
     * which leads to onComplete.
     */
    public class StatTimerTask extends TimerTask{
        @Override
        public void run() {
            if(ctx.getPeerConnectionManager() != null) {
                ctx.getPeerConnectionManager().getStats(RemonStatObserver.this);
            }
        }
    }

    /**
     * Before startReport there is no report, so each call returns a new empty one and does not
     * keep it.
     */
    public RemonStatReport getReportData(){
        if(reportData != null){
            return reportData;
        }else{
            return new RemonStatReport(ctx);
        }
    }
}
