/*
 * Holds one set of parsed call statistics and grades call quality from them. RemonStatObserver
 * fills the fields through the setters on each stats callback. getHealthRating then combines
 * packet loss, graded against loss bands taken from the context, round-trip time, graded by fixed
 * thresholds, and, for video viewers only, output frame rate. In the RTT and frame-rate graders a
 * higher level means a worse reading. The fraction-lost getters each grade one stream and write
 * the graded value back into its field.
 */
package com.draroria.sdk.stat;

import com.draroria.sdk.RemonContext;

import java.util.List;

public class RemonStatReport {
    /**
     * Supplies the call type, caster flag and loss bands; every rating method dereferences it, so
     * it must not be null when they run.
     */
    RemonContext ctx = null;
    private String localCandidate = "";
    private String remoteCandidate = "";

    private int localFrameWidth = 0;
    private int localFrameHeight = 0;

    private int remoteFrameWidth = 0;
    private int remoteFrameHeight = 0;

    private int localFrameRate = 0;
    private int remoteFrameRate = 0;

    private int frameRateOutput = 0;
    private int framesDecoded = 0;
    private int frameRateDecoded = 0;
    private int frameRateReceived = 0;

    private int availableSendBandwidth = 0;
    private int availableReceiveBandwidth = 0;

    private int rtt = 0;

    /**
     * Loss fractions scaled by 255, as computed by RemonStatObserver. They are read back only
     * through the rating getters below, never as a raw int.
     */
    private int localAudioFractionLost = 0;
    private int localVideoFractionLost = 0;

    private int remoteAudioFractionLost = 0;
    private int remoteVideoFractionLost = 0;

    private int bytesReceived = 0;

    /**
     * Text of the last StatsReport seen in a callback, not of the whole batch.
     */
    private String fullStatReport = "";

    public RemonStatReport(RemonContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Audio-only calls take the worst of the two audio loss values, while video calls also include
     * both video values. In both cases the worst value is graded against the video loss bands.
     */
    public RatingValue getHealthRating(){
        float totalFractionLost = 0;

        if(ctx.getConfig().isVideoCall()) {
            float[] arr = {remoteAudioFractionLost, localAudioFractionLost, localVideoFractionLost, remoteVideoFractionLost};
            totalFractionLost = getMaxLostValue(arr);
        }else{
            float[] arr = {remoteAudioFractionLost, localAudioFractionLost};
            totalFractionLost = getMaxLostValue(arr);
        }

        RatingValue fractionLostLevel = getFractionLostLevel((ctx.getVideoFractionLost()), totalFractionLost);
        RatingValue rtt = getRttRating();
        RatingValue fpsRatingValue = getFpsRating();

        // Caster and audio-only calls return whichever of loss and RTT has the higher level, and
        // RTT on a tie.
        if(ctx.getConfig().isVideoCall()){
            if(ctx.getConfig().isCaster) {
                if (fractionLostLevel.getLevel() > rtt.getLevel()) {
                    return fractionLostLevel;
                } else {
                    return rtt;
                }
            }else{
                // 뷰어 측에서만 receive FPS 를 가지고 평가한다.
                if(remoteFrameRate == 0){
                    // A viewer with no received frames gets level 5 with value 0 at once, before
                    // loss or RTT are weighed.
                    return new RatingValue(5, 0);
                }

                // The frame-rate rating wins only when its level is strictly above both others.
                // For example, fps level 3 against loss 2 and RTT 1 returns the fps rating, while
                // fps 3 against RTT 3 returns the RTT rating.
                int score = 0;
                if(fractionLostLevel.getLevel() > rtt.getLevel()){
                    score = fractionLostLevel.getLevel();
                }else{
                    score = rtt.getLevel();
                }

                if(fpsRatingValue.getLevel() > score){
                    return fpsRatingValue;
                }else if(fractionLostLevel.getLevel() > rtt.getLevel()){
                    return fractionLostLevel;
                }
                return rtt;
            }

        }else{
            if (fractionLostLevel.getLevel() > rtt.getLevel()) {
                return fractionLostLevel;
            } else {
                return rtt;
            }
        }
    }

    /**
     * An output of 0 fps gets level 5 and anything above 5 fps gets level 1; for example, 4 fps
     * falls through to level 3.
     */
    public RatingValue getFpsRating(){
        int level = 5;

        if(frameRateOutput != 0){
            if(frameRateOutput > 5){
                level = 1;
            }else{
                level = 3;
            }
        }

        return new RatingValue(level, frameRateOutput);
    }

    /**
     * Grades remote audio loss against the audio bands and stores the graded value back in the
     * field, so calling it changes what getHealthRating reads next; the other three getters do the
     * same for their streams.
     */
    public RatingValue getRemoteAudioFractionLost(){
        RatingValue ratingValue = getFractionLostLevel(ctx.getAudioFractionLost(), remoteAudioFractionLost);
        remoteAudioFractionLost = ratingValue.getValue();
        return ratingValue;
    }

    public RatingValue getLocalAudioFractionLost(){
        RatingValue ratingValue = getFractionLostLevel((ctx.getAudioFractionLost()), localAudioFractionLost);
        localAudioFractionLost = ratingValue.getValue();
        return ratingValue;
    }

    public RatingValue getLocalVideoFractionLost(){
        RatingValue ratingValue = getFractionLostLevel((ctx.getVideoFractionLost()), localVideoFractionLost);
        localVideoFractionLost = ratingValue.getValue();
        return ratingValue;
    }

    public RatingValue getRemoteVideoFractionLost(){
        RatingValue ratingValue = getFractionLostLevel((ctx.getVideoFractionLost()), remoteVideoFractionLost);
        remoteVideoFractionLost = ratingValue.getValue();
        return ratingValue;
    }

    /**
     * Starts from 0, so an empty array or all-negative values yield 0.
     */
    private float getMaxLostValue(float arr[]) {
        float maxFractionLost = 0f;

        for(int i = 0; i < arr.length; i++) {
            if(arr[i] > maxFractionLost) {
                maxFractionLost = arr[i];
            }
        }

        return maxFractionLost;
    }

    /**
     * Grades half the RTT using integer division: rtt 1000 gives 500 and level 5, while rtt 999
     * gives 499 and level 4. The returned value is the full rtt, not the half.
     */
    public RatingValue getRttRating(){
        if((rtt/2) >= 500.0f){
            return new RatingValue(5, (rtt*1f));
        }else if((rtt/2) >= 400.0f){
            return new RatingValue(4, (rtt*1f));
        }else if((rtt/2) >= 300.0f){
            return new RatingValue(3, (rtt*1f));
        }else if((rtt/2) >= 200.0f){
            return new RatingValue(2, (rtt*1f));
        }else{
            return new RatingValue(1, (rtt*1f));
        }
    }

    /**
     * Reads exactly the first five bands and returns the level of the first whose inclusive min to
     * max range contains afc. A list with fewer than five entries throws
     * IndexOutOfBoundsException, and a value outside every band gets a default RatingValue.
     */
    private RatingValue getFractionLostLevel(List<FractionLost> fractionLostList, float afc){
        for(int i = 0; i < 5; i++){
            FractionLost fractionLost = fractionLostList.get(i);

            if(afc >= fractionLost.getMin() && afc <= fractionLost.getMax()){
                return new RatingValue(fractionLost.getLevel(), afc);
            }
        }

        return new RatingValue();
    }

    public RemonContext getCtx() {
        return ctx;
    }

    /**
     * Replacing the context changes the call type, caster flag and loss bands used by every later
     * rating.
     */
    public void setCtx(RemonContext ctx) {
        this.ctx = ctx;
    }

    public String getLocalCandidate() {
        return localCandidate;
    }

    public void setLocalCandidate(String localCandidate) {
        this.localCandidate = localCandidate;
    }

    public String getRemoteCandidate() {
        return remoteCandidate;
    }

    public void setRemoteCandidate(String remoteCandidate) {
        this.remoteCandidate = remoteCandidate;
    }

    public int getLocalFrameWidth() {
        return localFrameWidth;
    }

    public void setLocalFrameWidth(int localFrameWidth) {
        this.localFrameWidth = localFrameWidth;
    }

    public int getLocalFrameHeight() {
        return localFrameHeight;
    }

    public void setLocalFrameHeight(int localFrameHeight) {
        this.localFrameHeight = localFrameHeight;
    }

    public int getRemoteFrameWidth() {
        return remoteFrameWidth;
    }

    public void setRemoteFrameWidth(int remoteFrameWidth) {
        this.remoteFrameWidth = remoteFrameWidth;
    }

    public int getRemoteFrameHeight() {
        return remoteFrameHeight;
    }

    public void setRemoteFrameHeight(int remoteFrameHeight) {
        this.remoteFrameHeight = remoteFrameHeight;
    }

    public int getLocalFrameRate() {
        return localFrameRate;
    }

    public void setLocalFrameRate(int localFrameRate) {
        this.localFrameRate = localFrameRate;
    }

    public int getRemoteFrameRate() {
        return remoteFrameRate;
    }

    public void setRemoteFrameRate(int remoteFrameRate) {
        this.remoteFrameRate = remoteFrameRate;
    }

    public int getAvailableSendBandwidth() {
        return availableSendBandwidth;
    }

    public void setAvailableSendBandwidth(int availableSendBandwidth) {
        this.availableSendBandwidth = availableSendBandwidth;
    }

    public int getAvailableReceiveBandwidth() {
        return availableReceiveBandwidth;
    }

    public void setAvailableReceiveBandwidth(int availableReceiveBandwidth) {
        this.availableReceiveBandwidth = availableReceiveBandwidth;
    }

    public int getRtt() {
        return rtt;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public void setLocalAudioFractionLost(int localAudioFractionLost) {
        this.localAudioFractionLost = localAudioFractionLost;
    }

    public void setLocalVideoFractionLost(int localVideoFractionLost) {
        this.localVideoFractionLost = localVideoFractionLost;
    }

    public void setRemoteAudioFractionLost(int remoteAudioFractionLost) {
        this.remoteAudioFractionLost = remoteAudioFractionLost;
    }

    public void setRemoteVideoFractionLost(int remoteVideoFractionLost) {
        this.remoteVideoFractionLost = remoteVideoFractionLost;
    }

    public String getFullStatReport() {
        return fullStatReport;
    }

    public void setFullStatReport(String fullStatReport) {
        this.fullStatReport = fullStatReport;
    }

    public int getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(int bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public int getFrameRateOutput() {
        return frameRateOutput;
    }

    public void setFrameRateOutput(int frameRateOutput) {
        this.frameRateOutput = frameRateOutput;
    }

    public int getFramesDecoded() {
        return framesDecoded;
    }

    public void setFramesDecoded(int framesDecoded) {
        this.framesDecoded = framesDecoded;
    }

    public int getFrameRateDecoded() {
        return frameRateDecoded;
    }

    public void setFrameRateDecoded(int frameRateDecoded) {
        this.frameRateDecoded = frameRateDecoded;
    }

    public int getFrameRateReceived() {
        return frameRateReceived;
    }

    public void setFrameRateReceived(int frameRateReceived) {
        this.frameRateReceived = frameRateReceived;
    }

    /**
     * Includes ctx's own toString and the full raw stats text, so the output can be long.
     */
    @Override
    public String toString() {
        return "RemonStatReport{" +
                "ctx=" + ctx +
                ", localCandidate='" + localCandidate + '\'' +
                ", remoteCandidate='" + remoteCandidate + '\'' +
                ", localFrameWidth=" + localFrameWidth +
                ", localFrameHeight=" + localFrameHeight +
                ", remoteFrameWidth=" + remoteFrameWidth +
                ", remoteFrameHeight=" + remoteFrameHeight +
                ", localFrameRate=" + localFrameRate +
                ", remoteFrameRate=" + remoteFrameRate +
                ", frameRateOutput=" + frameRateOutput +
                ", framesDecoded=" + framesDecoded +
                ", frameRateDecoded=" + frameRateDecoded +
                ", frameRateReceived=" + frameRateReceived +
                ", availableSendBandwidth=" + availableSendBandwidth +
                ", availableReceiveBandwidth=" + availableReceiveBandwidth +
                ", rtt=" + rtt +
                ", localAudioFractionLost=" + localAudioFractionLost +
                ", localVideoFractionLost=" + localVideoFractionLost +
                ", remoteAudioFractionLost=" + remoteAudioFractionLost +
                ", remoteVideoFractionLost=" + remoteVideoFractionLost +
                ", bytesReceived=" + bytesReceived +
                ", fullStatReport='" + fullStatReport + '\'' +
                '}';
    }
}
