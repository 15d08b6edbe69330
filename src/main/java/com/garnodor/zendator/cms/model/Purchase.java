/*
 * Records one purchase: the product id and type, the purchase token and its check state, the
 * order, user, price text, purchase date, category, and the video or TV series bought.
 * toJSONObject builds a JSON object from it. A content block is added whenever a video is set, and
 * a serie block whenever a series is set, while mCategory decides the extra keys: "movie" and
 * "episode" add URLs from the Video cast to Movie or Episode, and "series" adds an episode list.
 * Any JSONException is rethrown unchecked through sneakyThrow, so the method declares no checked
 * exception.
 */
package com.garnodor.zendator.cms.model;

import com.garnodor.zendator.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    /**
     * Values for mPurchaseTokenState. A new Purchase starts at 0, which is
     * PURCHASE_TOKEN_CHECK_UNCHECKED, until setPurchaseTokenState stores another value.
     */
    public static final int PURCHASE_TOKEN_CHECK_UNCHECKED = 0;
    public static final int PURCHASE_TOKEN_CHECK_VALID = 1;
    public static final int PURCHASE_TOKEN_CHECK_INVALID = 2;

    /**
     * Passed as a long to Util.convertUTCTimeString to produce the purchase_date value.
     */
    private long mPurchaseDate;
    private String mProductId;
    private String mProductType;
    private String mPurchaseToken;
    private int mPurchaseTokenState;
    private String mOrderId;
    private String mUserId;
    private String mPriceString;
    private String mCategory;
    /**
     * Either this or mTvSeries may be null; toJSONObject then leaves the matching content or serie
     * key out of its result.
     */
    private Video mVideo;
    private TvSeries mTvSeries;

    public long getPurchaseDate() {
        return mPurchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.mPurchaseDate = purchaseDate;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        this.mProductId = productId;
    }

    public String getProductType() {
        return mProductType;
    }

    public void setProductType(String productType) {
        this.mProductType = productType;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.mPurchaseToken = purchaseToken;
    }

    public int getPurchaseTokenState() {
        return mPurchaseTokenState;
    }

    public void setPurchaseTokenState(int purchaseTokenState) {
        this.mPurchaseTokenState = purchaseTokenState;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        this.mOrderId = orderId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getPriceString() {
        return mPriceString;
    }

    public void setPriceString(String priceString) {
        this.mPriceString = priceString;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public Video getVideo() {
        return mVideo;
    }

    public void setVideo(Video video) {
        mVideo = video;
    }

    public TvSeries getTvSeries() {
        return mTvSeries;
    }

    public void setTvSeries(TvSeries tvSeries) {
        mTvSeries = tvSeries;
    }

    public JSONObject toJSONObject() {
        try {
            // Stays null when no video is set, which keeps the content key out of the result.
            JSONObject contentJSONObject = null;
            if (mVideo != null) {
                contentJSONObject = new JSONObject();
                // mCategory is dereferenced whenever a video is set, so it must be non-null then.
                // The category also picks the cast: a Video that is not the matching subclass
                // throws ClassCastException. Any other category keeps only the id, image_poster
                // and name keys.
                if (mCategory.equals("movie")) {
                    contentJSONObject.put("content_caption", ((Movie) mVideo).getSubtitleUrl());
                    contentJSONObject.put("content_movie", ((Movie) mVideo).getVideoUrl());
                    contentJSONObject.put("dialogue_highlight", ((Movie) mVideo).getKeyExpressionUrl());
                } else if (mCategory.equals("episode")) {
                    contentJSONObject.put("content_caption", ((Episode) mVideo).getSubtitleUrl());
                    contentJSONObject.put("content_movie", ((Episode) mVideo).getVideoUrl());
                    contentJSONObject.put("dialogue_highlight", ((Episode) mVideo).getKeyExpressionUrl());
                    contentJSONObject.put("serie_id", ((Episode) mVideo).getSeasonId());
                    contentJSONObject.put("episode_no", ((Episode) mVideo).getEpisodeNumber());
                }

                // Written for every video whatever the category, using Video's own getters, so no
                // cast is needed.
                contentJSONObject.put("id", mVideo.getId());
                contentJSONObject.put("image_poster", mVideo.getBestPortraitPosterUrl());
                contentJSONObject.put("name", mVideo.getTitle());
            }

            JSONObject serieJSONObject = null;
            // Built independently of the content block, so one purchase with both a video and a
            // series set yields both keys.
            if (mTvSeries != null) {
                serieJSONObject = new JSONObject();
                serieJSONObject.put("id", mTvSeries.getId());
                serieJSONObject.put("image_wide", mTvSeries.getBestLandscapePosterUrl());
                serieJSONObject.put("intro", mTvSeries.getIntro());
                serieJSONObject.put("name", mTvSeries.getTitle());

                // Only the "series" category adds an episodes array; for others the serie block
                // holds just id, image_wide, intro and name.
                if (mCategory.equals("series")) {
                    JSONArray episodesJSONArray = new JSONArray();

                    // Iterates whatever getEpisodes returns; an empty collection gives an empty
                    // episodes array.
                    for (Episode episode : mTvSeries.getEpisodes()) {
                        JSONObject episodeJSONObject = new JSONObject();
                        episodeJSONObject.put("id", episode.getId());
                        episodeJSONObject.put("name", episode.getTitle());
                        episodeJSONObject.put("product_id", episode.getProductId());
                        episodeJSONObject.put("episode_no", episode.getEpisodeNumber());
                        episodeJSONObject.put("content_caption", episode.getSubtitleUrl());
                        episodeJSONObject.put("content_movie", episode.getVideoUrl());
                        episodeJSONObject.put("dialogue_highlight", episode.getKeyExpressionUrl());

                        // JSONArray.put appends, so the array order follows the collection's
                        // iteration order.
                        episodesJSONArray.put(episodeJSONObject);
                    }

                    serieJSONObject.put("episodes", episodesJSONArray);
                }
            }

            // org.json drops a key when put is given a null value, so unset strings such as
            // mOrderId or mPriceString are absent from the result rather than written as JSON
            // null.
            JSONObject object = new JSONObject();
            object.put("category", mCategory);
            if (contentJSONObject != null) {
                object.put("content", contentJSONObject);
            }
            object.put("product_id", mProductId);
            object.put("product_type", mProductType);
            object.put("order_id", mOrderId);
            object.put("price_string", mPriceString);
            object.put("purchase_date", Util.convertUTCTimeString(mPurchaseDate));
            if (serieJSONObject != null) {
                object.put("serie", serieJSONObject);
            }
            return object;
        } catch (JSONException e) {
            // sneakyThrow always throws, so this throw is never reached; writing it lets the
            // method end without a return statement.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no checked exception needs
        // declaring. The cast is erased at run time, so the original JSONException object
        // propagates unchanged.
        throw (T) thrown;
    }
}
