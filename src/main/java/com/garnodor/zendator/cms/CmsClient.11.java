package com.garnodor.zendator.cms;

import android.util.SparseArray;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.NewWork;
import com.garnodor.zendator.cms.model.Theme;
import com.garnodor.zendator.util.Util;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns catalogue JSON objects into NewWork, Theme and Episode models. The three parsers read most
 * keys the same way, so a key added to one of them usually needs adding to the others as well.
 */
public class CmsClient
{    
    /**
     * Builds a NewWork from one catalogue object. A key that is absent or JSON null is skipped, so
     * that field keeps whatever default NewWork gives it. A present value that cannot be converted
     * makes getInt, getDouble or getLong throw JSONException. That aborts the whole object, not
     * just the one field.
     */
    private NewWork parseNewWork(String base, JSONObject object) throws JSONException
    {
        NewWork newWork = new NewWork();
        
        // A per-object base_url replaces the caller's base for every relative path below, so this
        // line must stay ahead of the first concatenation. Only the local parameter is reassigned,
        // so the caller's value is unchanged.
        if (object.has("base_url") && !object.isNull("base_url"))
            base = object.getString("base_url");

        if (object.has("id") && !object.isNull("id"))
            newWork.setContentId(object.getString("id"));
        
        if (object.has("name") && !object.isNull("name"))
            newWork.setTitle(object.getString("name"));
        if (object.has("ctype") && !object.isNull("ctype"))
            newWork.setContentType(object.getString("ctype"));
        
        if (object.has("name_english") && !object.isNull("name_english"))
            newWork.setEnglishTitle(object.getString("name_english"));
        if (object.has("product_id") && !object.isNull("product_id"))
            newWork.setProductId(object.getString("product_id"));
        if (object.has("running_time") && !object.isNull("running_time"))
            newWork.setRunningTime(object.getInt("running_time"));
        if (object.has("rating_star") && !object.isNull("rating_star"))
            newWork.setRating((float) object.getDouble("rating_star"));
        if (object.has("rating_age") && !object.isNull("rating_age"))
            newWork.setAgeRating(object.getInt("rating_age"));
        if (object.has("level") && !object.isNull("level"))
            newWork.setLevel((float) object.getDouble("level"));
        if (object.has("intro") && !object.isNull("intro"))
            newWork.setIntro(object.getString("intro"));
        if (object.has("price") && !object.isNull("price"))
            newWork.setPrice(object.getInt("price"));
        if (object.has("country") && !object.isNull("country"))
            newWork.setCountry(object.getString("country"));
        if (object.has("file_size") && !object.isNull("file_size"))
            newWork.setFileSize(object.getLong("file_size"));
        if (object.has("free_count") && !object.isNull("free_count"))
            newWork.setFreeCount(object.getInt("free_count"));
        if (object.has("dialogue_highlight") && !object.isNull("dialogue_highlight")) {
            String keyExpressionUrl = object.getString("dialogue_highlight");
            // An empty path is skipped rather than joined, so the URL is never set to the bare
            // base.
            if (!Util.isEmpty(keyExpressionUrl)) {
                // Paths are joined by plain concatenation with no separator added. Base "media/"
                // and path "hl/12.json" give "media/hl/12.json", but a base of "media" would give
                // "mediahl/12.json". Every URL field below follows the same rule.
                keyExpressionUrl = base + keyExpressionUrl;
                newWork.setKeyExpressionUrl(keyExpressionUrl);
            }
        }
        if (object.has("director") && !object.isNull("director"))
            newWork.setDirector(object.getString("director"));
        if (object.has("actors") && !object.isNull("actors"))
            newWork.setActors(object.getString("actors"));
        if (object.has("region") && !object.isNull("region"))
            newWork.setRegion(object.getString("region"));
        
        if (object.has("grade_no") && !object.isNull("grade_no"))
            newWork.setGradeNo(object.getString("grade_no"));
        if (object.has("create_year") && !object.isNull("create_year"))
            newWork.setCreateYear(object.getString("create_year"));
        if (object.has("create_month") && !object.isNull("create_month"))
            newWork.setCreateMonth(object.getString("create_month"));
        if (object.has("grade_subject") && !object.isNull("grade_subject"))
            newWork.setGradeSubject(object.getString("grade_subject"));
        if (object.has("grade_suggestive") && !object.isNull("grade_suggestive"))
            newWork.setGradeSuggestive(object.getString("grade_suggestive"));
        if (object.has("grade_violence") && !object.isNull("grade_violence"))
            newWork.setGradeViolence(object.getString("grade_violence"));
        if (object.has("grade_horror") && !object.isNull("grade_horror"))
            newWork.setGradeHorror(object.getString("grade_horror"));
        if (object.has("grade_drug") && !object.isNull("grade_drug"))
            newWork.setGradeDrug(object.getString("grade_drug"));
        if (object.has("grade_line") && !object.isNull("grade_line"))
            newWork.setGradeLine(object.getString("grade_line"));
        if (object.has("grade_copy") && !object.isNull("grade_copy"))
            newWork.setGradeCopy(object.getString("grade_copy"));
        
        if (object.has("discount_price") && !object.isNull("discount_price"))
            newWork.setDiscountPrice(object.getInt("discount_price"));
        if (object.has("english_grade_listening") && !object.isNull("english_grade_listening"))
            newWork.setListeningLevel(object.getInt("english_grade_listening"));
        if (object.has("english_grade_vocabulary") && !object.isNull("english_grade_vocabulary"))
            newWork.setVocabularyLevel(object.getInt("english_grade_vocabulary"));
        if (object.has("english_grade_grammar") && !object.isNull("english_grade_grammar"))
            newWork.setGrammarLevel(object.getInt("english_grade_grammar"));
        
        // The list is always set, even when empty. genre_1 comes before genre_2, empty names are
        // skipped, and a name given in both keys is kept twice.
        List<String> genres = new ArrayList<>();
        if (object.has("genre_1") && !object.isNull("genre_1")) {
            String genre = object.getString("genre_1");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        if (object.has("genre_2") && !object.isNull("genre_2")) {
            String genre = object.getString("genre_2");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        newWork.setGenres(genres);
        
        if (object.has("summary") && !object.isNull("summary"))
            newWork.setSynopsis(object.getString("summary"));
        
        // key 0: poster image, key 1: wide image
        SparseArray<String> posterUrls = new SparseArray<>();
        // An index is put only when its path is non-empty, so readers must expect index 0, index 1
        // or both to be missing. The array itself is always set, possibly with no entries.
        if (object.has("image_poster") && !object.isNull("image_poster")) {
            String posterUrl = object.getString("image_poster");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(0, posterUrl);
            }
        }
        if (object.has("image_wide") && !object.isNull("image_wide")) {
            String posterUrl = object.getString("image_wide");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(1, posterUrl);
            }
        }
        newWork.setPosterUrls(posterUrls);
        
        if (object.has("content_movie") && !object.isNull("content_movie")) {
            String videoUrl = object.getString("content_movie");
            if (!Util.isEmpty(videoUrl)) {
                videoUrl = base + videoUrl;
                newWork.setVideoUrl(videoUrl);
            }
        }
        
        if (object.has("content_caption") && !object.isNull("content_caption")) {
            String subtitleUrl = object.getString("content_caption");
            if (!Util.isEmpty(subtitleUrl)) {
                subtitleUrl = base + subtitleUrl;
                newWork.setSubtitleUrl(subtitleUrl);
            }
        }
        
        if (object.has("preview_movie") && !object.isNull("preview_movie")) {
            String previewVideoUrl = object.getString("preview_movie");
            if (!Util.isEmpty(previewVideoUrl)) {
                previewVideoUrl = base + previewVideoUrl;
                newWork.setPreviewVideoUrl(previewVideoUrl);
                // hasPreview is only ever set to true here, and only when a non-empty preview path
                // exists. Otherwise it keeps the model's default.
                newWork.setHasPreview(true);
            }
        }
        
        // The preview caption is handled independently of preview_movie, so a preview subtitle URL
        // can be set while hasPreview is not.
        if (object.has("preview_caption") && !object.isNull("preview_caption")) {
            String previewSubtitleUrl = object.getString("preview_caption");
            if (!Util.isEmpty(previewSubtitleUrl)) {
                previewSubtitleUrl = base + previewSubtitleUrl;
                newWork.setPreviewSubtitleUrl(previewSubtitleUrl);
            }
        }
        
        if (object.has("service_info") && !object.isNull("service_info"))
            newWork.setServiceInfo(object.getString("service_info"));
        
        return newWork;
    }
    
    /**
     * Same parsing as parseNewWork, applied to a Theme. The same rules hold for absent or null
     * keys, type errors and URL joining.
     */
    private Theme parseTheme(String base, JSONObject object) throws JSONException
    {
        Theme theme = new Theme();
        
        // Must stay before the first concatenation, since every relative path below is joined to
        // whichever base is current at that point.
        if (object.has("base_url") && !object.isNull("base_url"))
            base = object.getString("base_url");
        
        if (object.has("id") && !object.isNull("id"))
            theme.setContentId(object.getString("id"));
        
        if (object.has("name") && !object.isNull("name"))
            theme.setTitle(object.getString("name"));
        if (object.has("ctype") && !object.isNull("ctype"))
            theme.setContentType(object.getString("ctype"));
        
        if (object.has("name_english") && !object.isNull("name_english"))
            theme.setEnglishTitle(object.getString("name_english"));
        if (object.has("product_id") && !object.isNull("product_id"))
            theme.setProductId(object.getString("product_id"));
        if (object.has("running_time") && !object.isNull("running_time"))
            theme.setRunningTime(object.getInt("running_time"));
        if (object.has("rating_star") && !object.isNull("rating_star"))
            theme.setRating((float) object.getDouble("rating_star"));
        if (object.has("rating_age") && !object.isNull("rating_age"))
            theme.setAgeRating(object.getInt("rating_age"));
        if (object.has("level") && !object.isNull("level"))
            theme.setLevel((float) object.getDouble("level"));
        if (object.has("intro") && !object.isNull("intro"))
            theme.setIntro(object.getString("intro"));
        if (object.has("price") && !object.isNull("price"))
            theme.setPrice(object.getInt("price"));
        if (object.has("country") && !object.isNull("country"))
            theme.setCountry(object.getString("country"));
        if (object.has("file_size") && !object.isNull("file_size"))
            theme.setFileSize(object.getLong("file_size"));
        if (object.has("free_count") && !object.isNull("free_count"))
            theme.setFreeCount(object.getInt("free_count"));
        if (object.has("dialogue_highlight") && !object.isNull("dialogue_highlight")) {
            String keyExpressionUrl = object.getString("dialogue_highlight");
            // Empty paths are skipped, and non-empty ones are joined to the base with no separator
            // inserted.
            if (!Util.isEmpty(keyExpressionUrl)) {
                keyExpressionUrl = base + keyExpressionUrl;
                theme.setKeyExpressionUrl(keyExpressionUrl);
            }
        }
        if (object.has("director") && !object.isNull("director"))
            theme.setDirector(object.getString("director"));
        if (object.has("actors") && !object.isNull("actors"))
            theme.setActors(object.getString("actors"));
        if (object.has("region") && !object.isNull("region"))
            theme.setRegion(object.getString("region"));
        
        if (object.has("grade_no") && !object.isNull("grade_no"))
            theme.setGradeNo(object.getString("grade_no"));
        if (object.has("create_year") && !object.isNull("create_year"))
            theme.setCreateYear(object.getString("create_year"));
        if (object.has("create_month") && !object.isNull("create_month"))
            theme.setCreateMonth(object.getString("create_month"));
        if (object.has("grade_subject") && !object.isNull("grade_subject"))
            theme.setGradeSubject(object.getString("grade_subject"));
        if (object.has("grade_suggestive") && !object.isNull("grade_suggestive"))
            theme.setGradeSuggestive(object.getString("grade_suggestive"));
        if (object.has("grade_violence") && !object.isNull("grade_violence"))
            theme.setGradeViolence(object.getString("grade_violence"));
        if (object.has("grade_horror") && !object.isNull("grade_horror"))
            theme.setGradeHorror(object.getString("grade_horror"));
        if (object.has("grade_drug") && !object.isNull("grade_drug"))
            theme.setGradeDrug(object.getString("grade_drug"));
        if (object.has("grade_line") && !object.isNull("grade_line"))
            theme.setGradeLine(object.getString("grade_line"));
        if (object.has("grade_copy") && !object.isNull("grade_copy"))
            theme.setGradeCopy(object.getString("grade_copy"));
        
        if (object.has("discount_price") && !object.isNull("discount_price"))
            theme.setDiscountPrice(object.getInt("discount_price"));
        if (object.has("english_grade_listening") && !object.isNull("english_grade_listening"))
            theme.setListeningLevel(object.getInt("english_grade_listening"));
        if (object.has("english_grade_vocabulary") && !object.isNull("english_grade_vocabulary"))
            theme.setVocabularyLevel(object.getInt("english_grade_vocabulary"));
        if (object.has("english_grade_grammar") && !object.isNull("english_grade_grammar"))
            theme.setGrammarLevel(object.getInt("english_grade_grammar"));
        
        // Always set, possibly empty, with genre_1 first and repeats kept.
        List<String> genres = new ArrayList<>();
        if (object.has("genre_1") && !object.isNull("genre_1")) {
            String genre = object.getString("genre_1");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        if (object.has("genre_2") && !object.isNull("genre_2")) {
            String genre = object.getString("genre_2");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        theme.setGenres(genres);
        
        if (object.has("summary") && !object.isNull("summary"))
            theme.setSynopsis(object.getString("summary"));
        
        // key 0: poster image, key 1: wide image
        SparseArray<String> posterUrls = new SparseArray<>();
        // Either index may be absent from the array when its path is missing or empty.
        if (object.has("image_poster") && !object.isNull("image_poster")) {
            String posterUrl = object.getString("image_poster");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(0, posterUrl);
            }
        }
        if (object.has("image_wide") && !object.isNull("image_wide")) {
            String posterUrl = object.getString("image_wide");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(1, posterUrl);
            }
        }
        theme.setPosterUrls(posterUrls);
        
        if (object.has("content_movie") && !object.isNull("content_movie")) {
            String videoUrl = object.getString("content_movie");
            if (!Util.isEmpty(videoUrl)) {
                videoUrl = base + videoUrl;
                theme.setVideoUrl(videoUrl);
            }
        }
        
        if (object.has("content_caption") && !object.isNull("content_caption")) {
            String subtitleUrl = object.getString("content_caption");
            if (!Util.isEmpty(subtitleUrl)) {
                subtitleUrl = base + subtitleUrl;
                theme.setSubtitleUrl(subtitleUrl);
            }
        }
        
        if (object.has("preview_movie") && !object.isNull("preview_movie")) {
            String previewVideoUrl = object.getString("preview_movie");
            if (!Util.isEmpty(previewVideoUrl)) {
                previewVideoUrl = base + previewVideoUrl;
                theme.setPreviewVideoUrl(previewVideoUrl);
                // Set only to true, and only when a non-empty preview path exists.
                theme.setHasPreview(true);
            }
        }
        
        if (object.has("preview_caption") && !object.isNull("preview_caption")) {
            String previewSubtitleUrl = object.getString("preview_caption");
            if (!Util.isEmpty(previewSubtitleUrl)) {
                previewSubtitleUrl = base + previewSubtitleUrl;
                theme.setPreviewSubtitleUrl(previewSubtitleUrl);
            }
        }
        
        if (object.has("service_info") && !object.isNull("service_info"))
            theme.setServiceInfo(object.getString("service_info"));
        
        return theme;
    }
    
    /**
     * Builds an Episode. This differs from the other two parsers: it also reads serie_id,
     * episode_no, is_temp_free and the relate_content keys, and it does not read ctype or region.
     * Absent or null keys are skipped, and type errors throw JSONException for the whole object.
     */
    private Episode parseEpisode(String base, JSONObject object) throws JSONException
    {
        Episode episode = new Episode();
        
        // Must stay before the first concatenation, because it replaces the base for every
        // relative path in this object.
        if (object.has("base_url") && !object.isNull("base_url"))
            base = object.getString("base_url");

        if (object.has("id") && !object.isNull("id"))
            episode.setId(object.getString("id"));
        // The serie_id key is stored as the season id.
        if (object.has("serie_id") && !object.isNull("serie_id"))
            episode.setSeasonId(object.getString("serie_id"));
        // getInt also accepts a numeric string, and it truncates a fractional value, so 3.9 is
        // stored as 3.
        if (object.has("episode_no") && !object.isNull("episode_no"))
            episode.setEpisodeNumber(object.getInt("episode_no"));
        
        if (object.has("name") && !object.isNull("name"))
            episode.setTitle(object.getString("name"));
        if (object.has("name_english") && !object.isNull("name_english"))
            episode.setEnglishTitle(object.getString("name_english"));
        if (object.has("product_id") && !object.isNull("product_id"))
            episode.setProductId(object.getString("product_id"));
        if (object.has("running_time") && !object.isNull("running_time"))
            episode.setRunningTime(object.getInt("running_time"));
        if (object.has("rating_star") && !object.isNull("rating_star"))
            episode.setRating((float) object.getDouble("rating_star"));
        if (object.has("rating_age") && !object.isNull("rating_age"))
            episode.setAgeRating(object.getInt("rating_age"));
        if (object.has("level") && !object.isNull("level"))
            episode.setLevel((float) object.getDouble("level"));
        if (object.has("intro") && !object.isNull("intro"))
            episode.setIntro(object.getString("intro"));
        if (object.has("price") && !object.isNull("price"))
            episode.setPrice(object.getInt("price"));
        if (object.has("country") && !object.isNull("country"))
            episode.setCountry(object.getString("country"));
        if (object.has("file_size") && !object.isNull("file_size"))
            episode.setFileSize(object.getLong("file_size"));
        if (object.has("free_count") && !object.isNull("free_count"))
            episode.setFreeCount(object.getInt("free_count"));
        if (object.has("dialogue_highlight") && !object.isNull("dialogue_highlight")) {
            String keyExpressionUrl = object.getString("dialogue_highlight");
            if (!Util.isEmpty(keyExpressionUrl)) {
                keyExpressionUrl = base + keyExpressionUrl;
                episode.setKeyExpressionUrl(keyExpressionUrl);
            }
        }
        if (object.has("director") && !object.isNull("director"))
            episode.setDirector(object.getString("director"));
        if (object.has("actors") && !object.isNull("actors"))
            episode.setActors(object.getString("actors"));
        // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case.
        // Anything else, such as 0 or 1, throws JSONException and aborts the whole episode.
        if (object.has("is_temp_free") && !object.isNull("is_temp_free"))
            episode.setIsTempFree(object.getBoolean("is_temp_free"));
        if (object.has("relate_content_type") && !object.isNull("relate_content_type"))
            episode.setRelateContentType(object.getString("relate_content_type"));
        if (object.has("relate_content_id") && !object.isNull("relate_content_id"))
            episode.setRelateContentId(object.getString("relate_content_id"));
        
        if (object.has("grade_no") && !object.isNull("grade_no"))
            episode.setGradeNo(object.getString("grade_no"));
        if (object.has("create_year") && !object.isNull("create_year"))
            episode.setCreateYear(object.getString("create_year"));
        if (object.has("create_month") && !object.isNull("create_month"))
            episode.setCreateMonth(object.getString("create_month"));
        if (object.has("grade_subject") && !object.isNull("grade_subject"))
            episode.setGradeSubject(object.getString("grade_subject"));
        if (object.has("grade_suggestive") && !object.isNull("grade_suggestive"))
            episode.setGradeSuggestive(object.getString("grade_suggestive"));
        if (object.has("grade_violence") && !object.isNull("grade_violence"))
            episode.setGradeViolence(object.getString("grade_violence"));
        if (object.has("grade_horror") && !object.isNull("grade_horror"))
            episode.setGradeHorror(object.getString("grade_horror"));
        if (object.has("grade_drug") && !object.isNull("grade_drug"))
            episode.setGradeDrug(object.getString("grade_drug"));
        if (object.has("grade_line") && !object.isNull("grade_line"))
            episode.setGradeLine(object.getString("grade_line"));
        if (object.has("grade_copy") && !object.isNull("grade_copy"))
            episode.setGradeCopy(object.getString("grade_copy"));
        
        if (object.has("discount_price") && !object.isNull("discount_price"))
            episode.setDiscountPrice(object.getInt("discount_price"));
        if (object.has("english_grade_listening") && !object.isNull("english_grade_listening"))
            episode.setListeningLevel(object.getInt("english_grade_listening"));
        if (object.has("english_grade_vocabulary") && !object.isNull("english_grade_vocabulary"))
            episode.setVocabularyLevel(object.getInt("english_grade_vocabulary"));
        if (object.has("english_grade_grammar") && !object.isNull("english_grade_grammar"))
            episode.setGrammarLevel(object.getInt("english_grade_grammar"));
        
        // Always set, possibly empty, with genre_1 first and repeats kept.
        List<String> genres = new ArrayList<>();
        if (object.has("genre_1") && !object.isNull("genre_1")) {
            String genre = object.getString("genre_1");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        if (object.has("genre_2") && !object.isNull("genre_2")) {
            String genre = object.getString("genre_2");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        episode.setGenres(genres);
        
        if (object.has("summary") && !object.isNull("summary"))
            episode.setSynopsis(object.getString("summary"));
        
        // key 0: poster image, key 1: wide image
        SparseArray<String> posterUrls = new SparseArray<>();
        // Either index may be absent from the array when its path is missing or empty.
        if (object.has("image_poster") && !object.isNull("image_poster")) {
            String posterUrl = object.getString("image_poster");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(0, posterUrl);
            }
        }
        if (object.has("image_wide") && !object.isNull("image_wide")) {
            String posterUrl = object.getString("image_wide");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(1, posterUrl);
            }
        }
        episode.setPosterUrls(posterUrls);
        
        if (object.has("content_movie") && !object.isNull("content_movie")) {
            String videoUrl = object.getString("content_movie");
            if (!Util.isEmpty(videoUrl)) {
                videoUrl = base + videoUrl;
                episode.setVideoUrl(videoUrl);
            }
        }
        
        if (object.has("content_caption") && !object.isNull("content_caption")) {
            String subtitleUrl = object.getString("content_caption");
            if (!Util.isEmpty(subtitleUrl)) {
                subtitleUrl = base + subtitleUrl;
                episode.setSubtitleUrl(subtitleUrl);
            }
        }
        
        if (object.has("preview_movie") && !object.isNull("preview_movie")) {
            String previewVideoUrl = object.getString("preview_movie");
            if (!Util.isEmpty(previewVideoUrl)) {
                previewVideoUrl = base + previewVideoUrl;
                episode.setPreviewVideoUrl(previewVideoUrl);
                // Set only to true, and only when a non-empty preview path exists.
                episode.setHasPreview(true);
            }
        }
        
        if (object.has("preview_caption") && !object.isNull("preview_caption")) {
            String previewSubtitleUrl = object.getString("preview_caption");
            if (!Util.isEmpty(previewSubtitleUrl)) {
                previewSubtitleUrl = base + previewSubtitleUrl;
                episode.setPreviewSubtitleUrl(previewSubtitleUrl);
            }
        }
        
        if (object.has("service_info") && !object.isNull("service_info"))
            episode.setServiceInfo(object.getString("service_info"));
        
        return episode;
    }
    
    public void storeCookie()
    {
    }
    
    public void restoreCookie()
    {
    }
}
