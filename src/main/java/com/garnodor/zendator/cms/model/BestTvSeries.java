/*
 * Exposes the inherited BestVideo id as a season id, casting setId's chained result back to
 * BestTvSeries.
 */
package com.garnodor.zendator.cms.model;

public class BestTvSeries extends BestVideo {
    public String getSeasonId() {
        return getId();
    }

    public BestTvSeries setSeasonId(String seasonId) {
        return (BestTvSeries) setId(seasonId);
    }
}
