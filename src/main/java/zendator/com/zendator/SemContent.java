/*
 * Holds the file paths, identity, age-rating grades and creation date for one piece of content,
 * and hands them to a player screen as Intent extras. fromMovie fills the descriptive fields from
 * a Movie, while callers set the three file paths, resume and isPreview themselves before calling
 * _injectToIntnet. _injectToIntnet then copies every field as a string extra under a fixed key.
 */
package zendator.com.zendator;

import android.content.Intent;

import com.garnodor.zendator.cms.model.Movie;

public class SemContent {
    public String videoFilePath;            // 컨텐츠 파일 경로.
    public String subtitleFilePath;         // 자막파일 경로.
    public String expressionFilePath;       // 용어파일 경로.

    public String contentId;				// 컨텐츠 아이디
    public String title;					// 컨텐츠 제목
    public String poster;					// 컨텐츠 포스터
    /**
     * fromMovie never sets this. It is still sent under "resume", separately from the "resumeTime"
     * extra that SemPlayer adds.
     */
    public String resume;					// 이어보기 시간
    public String isPreview;				// 부분미리보기 영상 여부.

    public String relateContentId;          // 관련 컨텐츠 아이디.
    public String relateContentType;        // 관련 컨텐츠 유형.

    public String ageRating;           	    // 연령제한

    public String gradeSubject;				// 주제 선정성 단계
    public String gradeSuggestive;			// 선정성 단계
    public String gradeViolence;			// 폭력성 단계
    public String gradeLine;				// 대사 단계
    public String gradeHorror;				// 공포심리 단계
    public String gradeDrug;				// 약물(흡연, 음주) 단계
    public String gradeCopy;				// 모방위험 단계
    public String gradeNo;					// 베바법 준수

    public String createYear;				// 제작년도
    public String createMonth;				// 제작월

    /**
     * Copies the Movie's id, title, landscape poster, related-content fields, age rating, grades
     * and creation date. The video, subtitle and expression paths, resume and isPreview stay null
     * until the caller assigns them.
     */
    public static SemContent fromMovie(Movie result) {
        SemContent item = new SemContent();

        item.contentId = result.getId();
        item.title = result.getTitle();
        item.poster = result.getBestLandscapePosterUrl();

        item.relateContentType = result.getRelateContentType();
        item.relateContentId = result.getRelateContentId();

        // The rating, the eight grades and the year and month all go through String.valueOf, so
        // they reach the Intent as text rather than as numbers.
        item.ageRating = String.valueOf(result.getAgeRating());

        item.gradeSubject = String.valueOf(result.getGradeSubject());
        item.gradeSuggestive = String.valueOf(result.getGradeSuggestive());
        item.gradeViolence = String.valueOf(result.getGradeViolence());
        item.gradeLine = String.valueOf(result.getGradeLine());
        item.gradeHorror = String.valueOf(result.getGradeHorror());
        item.gradeDrug = String.valueOf(result.getGradeDrug());
        item.gradeCopy = String.valueOf(result.getGradeCopy());
        item.gradeNo = String.valueOf(result.getGradeNo());

        item.createYear = String.valueOf(result.getCreateYear());
        item.createMonth = String.valueOf(result.getCreateMonth());

        return item;
    }

    /**
     * Writes each field with putExtra(String, String), so a field that was never set is still
     * sent, as a null extra under its key. These key names must match the ones the receiving
     * activity reads.
     */
    public void _injectToIntnet(Intent i) {
        i.putExtra("video", videoFilePath);
        i.putExtra("subtitle", subtitleFilePath);
        i.putExtra("expression", expressionFilePath);

        i.putExtra("content_id", contentId);
        i.putExtra("title", title);
        i.putExtra("poster", poster);
        i.putExtra("isPreview", isPreview);

        i.putExtra("relate_content_type", relateContentType);
        i.putExtra("relate_content_id", relateContentId);

        i.putExtra("resume", resume);

        i.putExtra("ageRating", ageRating);

        i.putExtra("gradeSubject", gradeSubject);
        i.putExtra("gradeSuggestive", gradeSuggestive);
        i.putExtra("gradeViolence", gradeViolence);
        i.putExtra("gradeLine", gradeLine);
        i.putExtra("gradeHorror", gradeHorror);
        i.putExtra("gradeDrug", gradeDrug);
        i.putExtra("gradeCopy", gradeCopy);
        i.putExtra("gradeNo", gradeNo);

        i.putExtra("createYear", createYear);
        i.putExtra("createMonth", createMonth);
    }
}
