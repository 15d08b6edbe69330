package com.draroria.sdk.stat;

/**
 * A plain copy of a stat report's values for the "health" log.
 */
public class StatResult {
    private final String localCandidate;
    private final String remoteCandidate;
    private final int localFrameWidth;
    private final int localFrameHeight;
    private final int localFrameRate;
    private final int remoteFrameWidth;
    private final int remoteFrameHeight;
    private final int remoteFrameRate;
    private final int availableSendBandwidth;
    private final int availableReceiveBandwidth;
    private final int rtt;
    private final int bytesReceived;

    public StatResult(RemonStatReport report) {
        localCandidate = report.getLocalCandidate();
        remoteCandidate = report.getRemoteCandidate();
        localFrameWidth = report.getLocalFrameWidth();
        localFrameHeight = report.getLocalFrameHeight();
        localFrameRate = report.getLocalFrameRate();
        remoteFrameWidth = report.getRemoteFrameWidth();
        remoteFrameHeight = report.getRemoteFrameHeight();
        remoteFrameRate = report.getRemoteFrameRate();
        availableSendBandwidth = report.getAvailableSendBandwidth();
        availableReceiveBandwidth = report.getAvailableReceiveBandwidth();
        rtt = report.getRtt();
        bytesReceived = report.getBytesReceived();
    }
}
