/*
 * Shows one episode summary as a single list row holding a WebView. The adapter reports one item
 * when an episode is set and none otherwise. getView configures the row's WebView, fills an HTML
 * template from a raw resource through createHtml, and loads the result. The WebView is kept in a
 * public field shared by getWebView, clearWebView and a delayed scroll task, so clearWebView nulls
 * it and the task checks for null first. A JavaScript bridge lets the page open a level info
 * dialog on the UI thread.
 */
package com.garnodor.zendator.ui.tvseries;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.ui.dialog.LevelInfoDialog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TvSeriesEpisodeSummaryListAdapter extends BaseAdapter{
    /**
     * Rating codes compared with getAgeRating in createHtml; unmatched values, including 0, use
     * the default label.
     */
    private final int AGE_RATING_12 = 1;
    private final int AGE_RATING_15 = 2;
    private final int AGE_RATING_18 = 3;

    private Context mContext;
    private LayoutInflater mInflater;
    private Episode mEpisode;

    /**
     * Set by each getView call and cleared to null by clearWebView.
     */
    public WebView webview;

    public WebView getWebView() {
        return webview;
    }

    /**
     * Loads an empty URL and stops loading, detaches the clients, then destroys the WebView and
     * drops the reference so the pending scroll task skips it. getView must have run since the
     * last clear, because webview is dereferenced directly.
     */
    public void clearWebView() {
        webview.clearHistory();
        webview.clearFormData();
        webview.loadUrl("");
        webview.stopLoading();
        webview.setWebChromeClient(null);
        webview.setWebViewClient(null);
        webview.destroy();
        webview = null;
    }

    /**
     * Registered as jsinterface. Its method runs off the main thread, so it hands the dialog to
     * runOnUiThread, which needs mContext to be an Activity.
     */
    private class JSInterface {
        @JavascriptInterface
        public void showLevelInfoDialog() {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new LevelInfoDialog(mContext).show();
                }
            });
        }
    }

    public TvSeriesEpisodeSummaryListAdapter(Context context, Episode episode) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEpisode = episode;
    }

    @Override
    public int getCount() {
        // A single row, or none when no episode was given.
        return mEpisode == null ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return mEpisode;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_tvseries_episode_summary, parent, false);
        }

        // Runs on every bind, whether the row is fresh or recycled, and replaces the shared
        // webview field.
        webview = (WebView) convertView.findViewById(R.id.episode_summary_webview);
        // pauseTimers and resumeTimers act on every WebView in the process, so this resumes any
        // global pause.
        webview.resumeTimers();
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        // Added before loading, since a new interface is only injected into the next page that
        // loads.
        webview.addJavascriptInterface(new JSInterface(), "jsinterface");
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.loadDataWithBaseURL(null, createHtml(mEpisode), "text/html", "utf-8", null);
        webview.setBackgroundColor(0xFFFFFF);

    	// 100ms 후 WebView를 세로 1px 위치로 스크롤
        new Handler().postDelayed( new Runnable() {
    		@Override
            public void run() {
    			// The field is read 100 ms after the post, so a WebView that was cleared or
    			// replaced in between is handled by this check or by scrolling the newer instance.
    			if (webview != null) {
    				webview.scrollTo(0, 1);
    			}
            }
        }, 100 );

        return convertView;
    }
    
    /**
     * Builds the page with String.format over the raw summary template; its specifiers must match
     * the arguments below in count, order and type. A null episode, or an IOException while
     * reading, gives an empty string, and null text fields become empty.
     */
    private String createHtml(Episode episode) {
    	if( episode == null )
    		return "";
    	    	
    	try {
            //raw 리소스의 summary 파일을 읽어온다.
	    	InputStream is = mContext.getResources().openRawResource(R.raw.summary);
	    	String html = Util.convertToString(is);
	    	is.close();
	    	
	    	//레벨 표시 HC, MC, SC
	    	String strLevel;	    	
	    	// For example, level 4.0 gives HC, 3.2 gives MC and 2.9 gives SC; the lower-case form
	    	// is the template's first argument.
	    	if( episode.getLevel() >= 4.0F) {
	    		strLevel = "HC";
	    	} else if( episode.getLevel() >= 3.0F) {
	    		strLevel = "MC";
	    	} else {
	    		strLevel = "SC";
	    	}
	    	
	    	String actors = episode.getActors() != null ? episode.getActors() : "";
	    	String director = episode.getDirector() != null? episode.getDirector() : "";
	    	    	
	    	// 장르들은 " | "로 구분하여 표시함
	    	String genres= "";

            List<String> episodeGenres = episode.getGenres();
	    	// A null list skips the loop; three genres A, B, C join as "A | B | C".
	    	for( int i = 0; episodeGenres != null && i < episodeGenres.size(); i++ ) {
	    		String genre = episodeGenres.get(i);
	    		if( i>0 ) {
	    			genres += " | ";
	    		}
	    		genres += genre;
	    	}
	    	
	    	String country = episode.getCountry() != null ? episode.getCountry() : "";
			String ageRating;
            switch (episode.getAgeRating()) {
                case AGE_RATING_12:
                    ageRating = "12세 이상 관람가";
                    break;
                case AGE_RATING_15:
                    ageRating = "15세 이상 관람가";
                    break;
                case AGE_RATING_18:
                    ageRating = "청소년관람불가";
                    break;
                default:
                    ageRating = "전체 관람가";
            }
	    	String synopsis = episode.getSynopsis() != null ? episode.getSynopsis() : "";
	    	String gradeNo = episode.getGradeNo() != null ? episode.getGradeNo() : "";
	    	String createYear = episode.getCreateYear() != null ? episode.getCreateYear() : "";
	    	String createMonth = episode.getCreateMonth() != null ? episode.getCreateMonth() : "";
            String createDate = "";
            // Year and month each get their own suffix; a missing year leaves a leading space
            // before the month, and missing both gives an empty string.
            if( !createYear.equals("") ) {
                createDate += createYear + "년";
            }
            if( !createMonth.equals("") ) {
                createDate += " " + createMonth + "월";
            }

            // gradeSubject가 존재하지 않을 경우 gradeSubject, 등급 사유 갯수, xml comment tag는 표시하지 않음
            String gradeSubject = episode.getGradeSubject() != null? episode.getGradeSubject() : "";
            // trim makes a whitespace-only subject count as blank. The markers are not encoded, so
            // they wrap the grade detail block in an HTML comment.
            String xmlCommentBegin = gradeSubject.trim().equals("")? "<!--" : "";
            String xmlCommentEnd = gradeSubject.trim().equals("") ? "-->" : "";
            String gradeSuggestive = episode.getGradeSuggestive() != null ? episode.getGradeSuggestive() : "";
            String gradeViolence = episode.getGradeViolence() != null ? episode.getGradeViolence() : "";
            String gradeHorror = episode.getGradeHorror() != null ? episode.getGradeHorror() : "";
            String gradeDrug = episode.getGradeDrug() != null ? episode.getGradeDrug() : "";
            String gradeLine = episode.getGradeLine() != null ? episode.getGradeLine() : "";
            String gradeCopy = episode.getGradeCopy() != null ? episode.getGradeCopy() : "";

            Log.d("TvSeriesDetailSummaryListAdapter", "scaledDensity: " + Resources.getSystem().getDisplayMetrics().scaledDensity + ", html contents before: \n" + html);

            // Same order as the series template, except that the formatted file size sits between
            // the running time and the synopsis. Text fields are HTML-encoded, while ageRating and
            // the markers are inserted raw.
            html = String.format( html,
	    			strLevel.toLowerCase(),
                    strLevel,
                    episode.getListeningLevel(),
                    episode.getVocabularyLevel(),
                    episode.getGrammarLevel(),
                    TextUtils.htmlEncode(actors),
                    TextUtils.htmlEncode(director),
	    			TextUtils.htmlEncode(genres),
	    			TextUtils.htmlEncode(country),
	    			ageRating,
                    TextUtils.htmlEncode(gradeNo),
                    TextUtils.htmlEncode(createDate),

                    xmlCommentBegin,
                    TextUtils.htmlEncode(gradeSubject),
                    TextUtils.htmlEncode(gradeSuggestive),
                    TextUtils.htmlEncode(gradeViolence),
                    TextUtils.htmlEncode(gradeHorror),
                    TextUtils.htmlEncode(gradeDrug),
                    TextUtils.htmlEncode(gradeLine),
                    TextUtils.htmlEncode(gradeCopy),
                    xmlCommentEnd,

	    			episode.getRunningTime(),
	    			Util.convertFileSizeFormat( episode.getFileSize() ),
	    			TextUtils.htmlEncode(synopsis) );

            Log.d("TvSeriesDetailSummaryListAdapter", "scaledDensity: " + Resources.getSystem().getDisplayMetrics().scaledDensity + ", html contents: \n" + html);

            return html;
    	} catch (IOException e) {
			e.printStackTrace();
		}
    
    	// Only reached when reading the template fails, which leaves the WebView blank.
    	return "";
    }
}
