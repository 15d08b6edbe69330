package com.garnodor.zendator.cms;

import android.util.SparseArray;
import com.garnodor.zendator.cms.model.BestVideo;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.PromoBanner;
import com.garnodor.zendator.cms.model.Sex;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.cms.model.User;
import com.garnodor.zendator.cms.model.Video;
import com.garnodor.zendator.util.Util;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds model objects from CMS JSON. Every field is optional: a key that is absent or JSON null
 * leaves the model's default in place. A key of the wrong type throws instead.
 */
public class CmsClient {

    private User parseUser(JSONObject jo) {
        try {
            User user = new User();

            if(jo.has("email") && !jo.isNull("email")) {
                user.setEmail(jo.getString("email"));
            }
            if(jo.has("password") && !jo.isNull("password")) {
                user.setPassword(jo.getString("password"));
            }
            if(jo.has("name") && !jo.isNull("name")) {
                user.setName(jo.getString("name"));
            }
            if(jo.has("birthday") && !jo.isNull("birthday")) {
                // The birthday is read as a date-format string, turned into millis, then written
                // back as a UTC time string. The stored text is the converted form, not the raw
                // JSON value.
                user.setBirthday(
                        Util.convertUTCTimeString(
                                Util.convertUTCTimeMillisFromDateFormat(jo.getString("birthday"))
                        )
                );
            }
            if(jo.has("sex") && !jo.isNull("sex")) {
                int sex = jo.getInt("sex");

                // Sex is stored as an index into the enum's declaration order. A negative or
                // too-large index leaves sex unset instead of throwing.
                if(sex >= 0 && sex < Sex.values().length) {
                    user.setSex(Sex.values()[sex]);
                }
            }
            if(jo.has("telephone") && !jo.isNull("telephone")) {
                user.setTelephone(jo.getString("telephone"));
            }
            if(jo.has("region") && !jo.isNull("region")) {
                user.setRegion(jo.getString("region"));
            }

            return user;
        } catch(Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private Device parseDevice(JSONObject jo) {
        try {
            Device device = new Device();

            if(jo.has("device_id") && !jo.isNull("device_id")) {
                device.setId(jo.getString("device_id"));
            }
            if(jo.has("device_type") && !jo.isNull("device_type")) {
                // The server's "device_type" is stored as the device model.
                device.setModel(jo.getString("device_type"));
            }
            if(jo.has("registration_date") && !jo.isNull("registration_date")) {
                device.setRegistrationTimeMillis(
                        Util.convertUTCTimeMillisFromDateFormat(jo.getString("registration_date"))
                );
            }

            return device;
        } catch(Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private PromoBanner parsePromoBanner(String baseUrl, JSONObject jo) {
        try {
            PromoBanner promoBanner = new PromoBanner();

            if(jo.has("id") && !jo.isNull("id")) {
                promoBanner.setId(jo.getString("id"));
            }
            // If "category" is absent or null, the type is left unset rather than defaulting to 1.
            if(jo.has("category") && !jo.isNull("category")) {
                // 0 for movies, 1 for everything else
                if(jo.getString("category").equals("movie")) {
                    promoBanner.setType(0);
                } else {
                    promoBanner.setType(1);
                }
            }
            if(jo.has("name") && !jo.isNull("name")) {
                promoBanner.setEnglishTitle(jo.getString("name"));
            }
            if(jo.has("region") && !jo.isNull("region")) {
                promoBanner.setRegion(jo.getString("region"));
            }
            if(jo.has("caption") && !jo.isNull("caption")) {
                promoBanner.setDescription(jo.getString("caption"));
            }
            if(jo.has("level") && !jo.isNull("level")) {
                // Unlike the other numeric fields, a "level" that is not a number is only printed
                // and skipped. The banner is still returned without a level.
                try {
                    promoBanner.setLevel((float)jo.getDouble("level"));
                } catch(JSONException e) {
                    // Any other bad field (for example a non-numeric "rating_star") still fails
                    // the whole banner through the outer catch.
                    e.printStackTrace();
                }
            }
            if(jo.has("rating_star") && !jo.isNull("rating_star")) {
                promoBanner.setRating((float)jo.getDouble("rating_star"));
            }
            if(jo.has("image_url") && !jo.isNull("image_url")) {
                String path = jo.getString("image_url");

                if(!Util.isEmpty(path)) {
                    promoBanner.setBannerImageUrl(
                            baseUrl + path
                    );
                }
            }
            // For banners, only the presence of a non-empty preview path is kept. The URL itself
            // is not stored.
            if(jo.has("preview_movie") && !jo.isNull("preview_movie")) {
                String url = jo.getString("preview_movie");

                if(!Util.isEmpty(url)) {
                    promoBanner.setHasPreview(true);
                }
            }

            return promoBanner;
        } catch(Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * type comes from the caller, not the JSON, so the same parser serves every kind of
     * best-content list.
     */
    private BestVideo parseBestContent(int type, String baseUrl, JSONObject jo) {
        try {
            BestVideo bestVideo = new BestVideo();

            bestVideo.setType(type);

            if(jo.has("id") && !jo.isNull("id")) {
                bestVideo.setId(jo.getString("id"));
            }
            if(jo.has("name") && !jo.isNull("name")) {
                bestVideo.setTitle(jo.getString("name"));
            }
            if(jo.has("region") && !jo.isNull("region")) {
                bestVideo.setRegion(jo.getString("region"));
            }
            if(jo.has("image_poster") && !jo.isNull("image_poster")) {
                String path = jo.getString("image_poster");

                if(!Util.isEmpty(path)) {
                    bestVideo.setPosterUrl(
                            baseUrl + path
                    );
                }
            }
            // As with banners, only a flag is kept. An empty preview path leaves hasPreview unset.
            if(jo.has("preview_movie") && !jo.isNull("preview_movie")) {
                String url = jo.getString("preview_movie");

                if(!Util.isEmpty(url)) {
                    bestVideo.setHasPreview(true);
                }
            }

            return bestVideo;
        } catch(Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private TvSeries parseTvSeries(String baseUrl, JSONObject jo) {
        try {
            TvSeries tvSeries = new TvSeries();

            if(jo.has("base_url") && !jo.isNull("base_url")) {
                // A "base_url" in the series JSON replaces the caller's baseUrl, so it must be
                // read before any path below is joined. The replaced value is also what each
                // episode is parsed with.
                baseUrl = jo.getString("base_url");
            }
            if(jo.has("id") && !jo.isNull("id")) {
                tvSeries.setId(jo.getString("id"));
            }
            if(jo.has("name") && !jo.isNull("name")) {
                tvSeries.setTitle(jo.getString("name"));
            }
            if(jo.has("name_english") && !jo.isNull("name_english")) {
                tvSeries.setEnglishTitle(jo.getString("name_english"));
            }
            if(jo.has("product_id") && !jo.isNull("product_id")) {
                tvSeries.setProductId(jo.getString("product_id"));
            }
            if(jo.has("is_temp_free") && !jo.isNull("is_temp_free")) {
                tvSeries.setIsTempFree(jo.getBoolean("is_temp_free"));
            }
            if(jo.has("in_store") && !jo.isNull("in_store")) {
                tvSeries.setInStore(jo.getBoolean("in_store"));
            }
            if(jo.has("running_time") && !jo.isNull("running_time")) {
                tvSeries.setRunningTime(jo.getInt("running_time"));
            }
            if(jo.has("rating_star") && !jo.isNull("rating_star")) {
                tvSeries.setRating((float)jo.getDouble("rating_star"));
            }
            if(jo.has("rating_age") && !jo.isNull("rating_age")) {
                tvSeries.setAgeRating(jo.getInt("rating_age"));
            }
            if(jo.has("level") && !jo.isNull("level")) {
                tvSeries.setLevel((float)jo.getDouble("level"));
            }
            if(jo.has("intro") && !jo.isNull("intro")) {
                tvSeries.setIntro(jo.getString("intro"));
            }
            if(jo.has("price") && !jo.isNull("price")) {
                tvSeries.setPrice(jo.getInt("price"));
            }
            if(jo.has("discount_price") && !jo.isNull("discount_price")) {
                tvSeries.setDiscountPrice(jo.getInt("discount_price"));
            }
            if(jo.has("country") && !jo.isNull("country")) {
                tvSeries.setCountry(jo.getString("country"));
            }
            if(jo.has("dialogue_highlight") && !jo.isNull("dialogue_highlight")) {
                String path = jo.getString("dialogue_highlight");

                if(!Util.isEmpty(path)) {
                    tvSeries.setKeyExpressionUrl(
                            baseUrl + path
                    );
                }
            }
            if(jo.has("director") && !jo.isNull("director")) {
                tvSeries.setDirector(jo.getString("director"));
            }
            if(jo.has("actors") && !jo.isNull("actors")) {
                tvSeries.setActors(jo.getString("actors"));
            }
            if(jo.has("grade_no") && !jo.isNull("grade_no")) {
                tvSeries.setGradeNo(jo.getString("grade_no"));
            }
            if(jo.has("create_year") && !jo.isNull("create_year")) {
                tvSeries.setCreateYear(jo.getString("create_year"));
            }
            if(jo.has("create_month") && !jo.isNull("create_month")) {
                tvSeries.setCreateMonth(jo.getString("create_month"));
            }
            if(jo.has("grade_subject") && !jo.isNull("grade_subject")) {
                tvSeries.setGradeSubject(jo.getString("grade_subject"));
            }
            if(jo.has("grade_suggestive") && !jo.isNull("grade_suggestive")) {
                tvSeries.setGradeSuggestive(jo.getString("grade_suggestive"));
            }
            if(jo.has("grade_violence") && !jo.isNull("grade_violence")) {
                tvSeries.setGradeViolence(jo.getString("grade_violence"));
            }
            if(jo.has("grade_horror") && !jo.isNull("grade_horror")) {
                tvSeries.setGradeHorror(jo.getString("grade_horror"));
            }
            if(jo.has("grade_drug") && !jo.isNull("grade_drug")) {
                tvSeries.setGradeDrug(jo.getString("grade_drug"));
            }
            if(jo.has("grade_line") && !jo.isNull("grade_line")) {
                tvSeries.setGradeLine(jo.getString("grade_line"));
            }
            if(jo.has("grade_copy") && !jo.isNull("grade_copy")) {
                tvSeries.setGradeCopy(jo.getString("grade_copy"));
            }
            // Series read the "_average" grade keys, while parseMovie reads the plain
            // "english_grade_*" keys.
            if(jo.has("english_grade_listening_average") && !jo.isNull("english_grade_listening_average")) {
                tvSeries.setListeningLevel(
                        jo.getInt("english_grade_listening_average")
                );
            }
            if(jo.has("english_grade_vocabulary_average") && !jo.isNull("english_grade_vocabulary_average")) {
                tvSeries.setVocabularyLevel(
                        jo.getInt("english_grade_vocabulary_average")
                );
            }
            if(jo.has("english_grade_grammar_average") && !jo.isNull("english_grade_grammar_average")) {
                tvSeries.setGrammarLevel(jo.getInt("english_grade_grammar_average"));
            }

            // At most two genres, in genre_1 then genre_2 order. Empty strings are skipped, and
            // the list is set even when it ends up empty.
            List<String> genres = new ArrayList<>();

            if(jo.has("genre_1") && !jo.isNull("genre_1")) {
                String genre = jo.getString("genre_1");
                if(!Util.isEmpty(genre)) {
                    genres.add(genre);
                }
            }
            if(jo.has("genre_2") && !jo.isNull("genre_2")) {
                String genre = jo.getString("genre_2");
                if(!Util.isEmpty(genre)) {
                    genres.add(genre);
                }
            }

            tvSeries.setGenres(genres);

            if(jo.has("summary") && !jo.isNull("summary")) {
                tvSeries.setSynopsis(jo.getString("summary"));
            }

            // key 0: poster image, key 1: wide image
            SparseArray<String> posterUrls = new SparseArray<>();

            if(jo.has("image_poster") && !jo.isNull("image_poster")) {
                String path = jo.getString("image_poster");
                if(!Util.isEmpty(path)) {
                    posterUrls.put(
                            0,
                            baseUrl + path
                    );
                }
            }
            if(jo.has("image_wide") && !jo.isNull("image_wide")) {
                String path = jo.getString("image_wide");
                if(!Util.isEmpty(path)) {
                    posterUrls.put(
                            1,
                            baseUrl + path
                    );
                }
            }

            // Set even when empty, so callers get an empty map rather than none when both images
            // are missing. Episodes below receive this same value.
            tvSeries.setPosterUrls(posterUrls);

            if(jo.has("preview_movie") && !jo.isNull("preview_movie")) {
                String path = jo.getString("preview_movie");
                if(!Util.isEmpty(path)) {
                    // hasPreview becomes true only together with a non-empty preview URL.
                    tvSeries.setPreviewVideoUrl(
                            baseUrl + path
                    );
                    tvSeries.setHasPreview(true);
                }
            }
            if(jo.has("preview_caption") && !jo.isNull("preview_caption")) {
                String path = jo.getString("preview_caption");
                if(!Util.isEmpty(path)) {
                    tvSeries.setPreviewSubtitleUrl(
                            baseUrl + path
                    );
                }
            }

            if(jo.has("service_info") && !jo.isNull("service_info")) {
                tvSeries.setServiceInfo(jo.getString("service_info"));
            }

            List<Episode> episodes = new ArrayList<>();

            // Without an "episodes" key the series still gets an empty episode list.
            if(jo.has("episodes")) {
                JSONArray ja = jo.getJSONArray("episodes");

                if(ja != null) {
                    int length = ja.length();

                    for(int i = 0; i < length; i++) {
                        Episode episode = parseEpisode(baseUrl, ja.getJSONObject(i));

                        // A null result from parseEpisode is dropped, so the list can be shorter
                        // than the JSON array.
                        if(episode != null) {
                            // These four values are set after parseEpisode returns, so the series'
                            // id, temp-free flag, poster URLs and age rating replace whatever the
                            // episode's own JSON gave. They depend on the series fields above
                            // already being set.
                            episode.setSeasonId(
                                    tvSeries.getId()
                            );
                            episode.setIsTempFree(
                                    tvSeries.getIsTempFree()
                            );
                            episode.setPosterUrls(
                                    tvSeries.getPosterUrls()
                            );
                            episode.setAgeRating(
                                    tvSeries.getAgeRating()
                            );

                            episodes.add(episode);
                        }
                    }
                }
            }

            tvSeries.setEpisodes(episodes);

            return tvSeries;
        } catch(Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private Video parseVideo(String baseUrl, JSONObject jo) {
        try {
            String category = null;

            if(jo.has("category") && !jo.isNull("category")) {
                category = jo.getString("category");
            }

            // A missing, null or empty category yields null, as does any category other than
            // "movie" or "episode". Callers must handle a null Video.
            if(Util.isEmpty(category)) {
                return null;
            }

            // The category check is case-sensitive, and the JSON object is passed on unchanged.
            // Any "base_url" inside it is honoured by the chosen parser.
            if(category.equals("movie")) {
                return parseMovie(baseUrl, jo);
            } else if(category.equals("episode")) {
                return parseEpisode(baseUrl, jo);
            } else {
                return null;
            }
        } catch(Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private Movie parseMovie(String baseUrl, JSONObject jo) {
        try {
            Movie movie = new Movie();

            if(jo.has("base_url") && !jo.isNull("base_url")) {
                // A "base_url" in the movie JSON replaces the caller's baseUrl, so it must be read
                // before any media path below is joined to it.
                baseUrl = jo.getString("base_url");
            }
            if(jo.has("id") && !jo.isNull("id")) {
                // The JSON "id" becomes the content id here, whereas series and banners store it
                // as their id.
                movie.setContentId(jo.getString("id"));
            }
            if(jo.has("name") && !jo.isNull("name")) {
                movie.setTitle(jo.getString("name"));
            }
            if(jo.has("name_english") && !jo.isNull("name_english")) {
                movie.setEnglishTitle(jo.getString("name_english"));
            }
            if(jo.has("product_id") && !jo.isNull("product_id")) {
                movie.setProductId(jo.getString("product_id"));
            }
            if(jo.has("running_time") && !jo.isNull("running_time")) {
                movie.setRunningTime(jo.getInt("running_time"));
            }
            if(jo.has("rating_star") && !jo.isNull("rating_star")) {
                movie.setRating((float)jo.getDouble("rating_star"));
            }
            if(jo.has("rating_age") && !jo.isNull("rating_age")) {
                movie.setAgeRating(jo.getInt("rating_age"));
            }
            if(jo.has("level") && !jo.isNull("level")) {
                movie.setLevel((float)jo.getDouble("level"));
            }
            if(jo.has("intro") && !jo.isNull("intro")) {
                movie.setIntro(jo.getString("intro"));
            }
            if(jo.has("price") && !jo.isNull("price")) {
                movie.setPrice(jo.getInt("price"));
            }
            if(jo.has("country") && !jo.isNull("country")) {
                movie.setCountry(jo.getString("country"));
            }
            if(jo.has("file_size") && !jo.isNull("file_size")) {
                // file_size is read as a long, so values past the int range are kept.
                movie.setFileSize(jo.getLong("file_size"));
            }
            if(jo.has("free_count") && !jo.isNull("free_count")) {
                movie.setFreeCount(jo.getInt("free_count"));
            }
            if(jo.has("dialogue_highlight") && !jo.isNull("dialogue_highlight")) {
                String path = jo.getString("dialogue_highlight");

                if(!Util.isEmpty(path)) {
                    movie.setKeyExpressionUrl(
                            baseUrl + path
                    );
                }
            }
            if(jo.has("director") && !jo.isNull("director")) {
                movie.setDirector(jo.getString("director"));
            }
            if(jo.has("actors") && !jo.isNull("actors")) {
                movie.setActors(jo.getString("actors"));
            }
            if(jo.has("grade_no") && !jo.isNull("grade_no")) {
                movie.setGradeNo(jo.getString("grade_no"));
            }
            if(jo.has("create_year") && !jo.isNull("create_year")) {
                movie.setCreateYear(jo.getString("create_year"));
            }
            if(jo.has("create_month") && !jo.isNull("create_month")) {
                movie.setCreateMonth(jo.getString("create_month"));
            }
            if(jo.has("grade_subject") && !jo.isNull("grade_subject")) {
                movie.setGradeSubject(jo.getString("grade_subject"));
            }
            if(jo.has("grade_suggestive") && !jo.isNull("grade_suggestive")) {
                movie.setGradeSuggestive(jo.getString("grade_suggestive"));
            }
            if(jo.has("grade_violence") && !jo.isNull("grade_violence")) {
                movie.setGradeViolence(jo.getString("grade_violence"));
            }
            if(jo.has("grade_horror") && !jo.isNull("grade_horror")) {
                movie.setGradeHorror(jo.getString("grade_horror"));
            }
            if(jo.has("grade_drug") && !jo.isNull("grade_drug")) {
                movie.setGradeDrug(jo.getString("grade_drug"));
            }
            if(jo.has("grade_line") && !jo.isNull("grade_line")) {
                movie.setGradeLine(jo.getString("grade_line"));
            }
            if(jo.has("grade_copy") && !jo.isNull("grade_copy")) {
                movie.setGradeCopy(jo.getString("grade_copy"));
            }
            if(jo.has("discount_price") && !jo.isNull("discount_price")) {
                movie.setDiscountPrice(jo.getInt("discount_price"));
            }
            // Movies read the plain grade keys, not the "_average" keys used for series.
            if(jo.has("english_grade_listening") && !jo.isNull("english_grade_listening")) {
                movie.setListeningLevel(jo.getInt("english_grade_listening"));
            }
            if(jo.has("english_grade_vocabulary") && !jo.isNull("english_grade_vocabulary")) {
                movie.setVocabularyLevel(jo.getInt("english_grade_vocabulary"));
            }
            if(jo.has("english_grade_grammar") && !jo.isNull("english_grade_grammar")) {
                movie.setGrammarLevel(jo.getInt("english_grade_grammar"));
            }

            // Same genre rule as series: up to two, in order, with empty values skipped.
            List<String> genres = new ArrayList<>();

            if(jo.has("genre_1") && !jo.isNull("genre_1")) {
                String genre = jo.getString("genre_1");
                if(!Util.isEmpty(genre)) {
                    genres.add(genre);
                }
            }
            if(jo.has("genre_2") && !jo.isNull("genre_2")) {
                String genre = jo.getString("genre_2");
                if(!Util.isEmpty(genre)) {
                    genres.add(genre);
                }
            }

            movie.setGenres(genres);

            if(jo.has("summary") && !jo.isNull("summary")) {
                movie.setSynopsis(jo.getString("summary"));
            }

            // key 0: poster image, key 1: wide image
            SparseArray<String> posterUrls = new SparseArray<>();

            if(jo.has("image_poster") && !jo.isNull("image_poster")) {
                String path = jo.getString("image_poster");
                if(!Util.isEmpty(path)) {
                    posterUrls.put(
                            0,
                            baseUrl + path
                    );
                }
            }
            if(jo.has("image_wide") && !jo.isNull("image_wide")) {
                String path = jo.getString("image_wide");
                if(!Util.isEmpty(path)) {
                    posterUrls.put(
                            1,
                            baseUrl + path
                    );
                }
            }

            // Always set, possibly empty. Key 0 is the poster and key 1 the wide image.
            movie.setPosterUrls(posterUrls);

            // The main video and its subtitle use the same baseUrl as the images, including any
            // "base_url" override.
            if(jo.has("content_movie") && !jo.isNull("content_movie")) {
                String path = jo.getString("content_movie");
                if(!Util.isEmpty(path)) {
                    movie.setVideoUrl(
                            baseUrl + path
                    );
                }
            }
            if(jo.has("content_caption") && !jo.isNull("content_caption")) {
                String path = jo.getString("content_caption");
                if(!Util.isEmpty(path)) {
                    movie.setSubtitleUrl(
                            baseUrl + path
                    );
                }
            }
            if(jo.has("preview_movie") && !jo.isNull("preview_movie")) {
                String path = jo.getString("preview_movie");
                if(!Util.isEmpty(path)) {
                    // hasPreview is set only when a non-empty preview URL is stored.
                    movie.setPreviewVideoUrl(
                            baseUrl + path
                    );
                    movie.setHasPreview(true);
                }
            }
            if(jo.has("preview_caption") && !jo.isNull("preview_caption")) {
                String path = jo.getString("preview_caption");
                if(!Util.isEmpty(path)) {
                    movie.setPreviewSubtitleUrl(
                            baseUrl + path
                    );
                }
            }

            if(jo.has("service_info") && !jo.isNull("service_info")) {
                movie.setServiceInfo(jo.getString("service_info"));
            }

            return movie;
        } catch(Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

}
