/*
 * Exposes the inherited BestVideo id as a content id, casting setId's chained result back to
 * BestMovie.
 */
package com.garnodor.zendator.cms.model;

public class BestMovie extends BestVideo {
    public String getContentId() {
        return getId();
    }

    public BestMovie setContentId(String contentId) {
        return (BestMovie) setId(contentId);
    }
}
