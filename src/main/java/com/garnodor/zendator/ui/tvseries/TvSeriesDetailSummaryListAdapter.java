/*
 * Shows one TV series summary as a single list row holding a WebView. The adapter reports one item
 * when a series is set and none otherwise. getView configures the row's WebView, builds the page
 * with createHtml from an HTML template in a raw resource, and loads it. The WebView is kept in a
 * public field that getWebView, clearWebView and a delayed scroll task all share, so clearWebView
 * nulls it and the scroll task checks for null. A JavaScript bridge lets the page open a level
 * info dialog on the UI thread.
 */
package com.garnodor.zendator.ui.tvseries;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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

import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.ui.dialog.LevelInfoDialog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TvSeriesDetailSummaryListAdapter extends BaseAdapter{
    /**
     * Age rating codes matched against getAgeRating in createHtml; any other value, including 0,
     * falls to the default label.
     */
    private final int AGE_RATING_12 = 1;
    private final int AGE_RATING_15 = 2;
    private final int AGE_RATING_18 = 3;

    private Context mContext;
    private LayoutInflater mInflater;
    private TvSeries mTvSeries;

    /**
     * WebView bound by the most recent getView call; it is overwritten on each call and set to
     * null by clearWebView.
     */
    public WebView webview;

    public WebView getWebView() {
        return webview;
    }

    /**
     * Tears down the current WebView by loading an empty URL and stopping the load before it
     * detaches the clients and destroys it. It then drops the reference so the delayed scroll in
     * getView skips it. webview is used without a null check, so getView must have run since the
     * last clear.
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
     * Exposed to page scripts under the name jsinterface. Bridge methods are called off the main
     * thread, so the dialog is created through runOnUiThread. This needs mContext to be an
     * Activity, or the cast throws.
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

    public TvSeriesDetailSummaryListAdapter(Context context, TvSeries tvSeries) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTvSeries = tvSeries;
    }

    @Override
    public int getCount() {
        // At most one row, because the whole summary is rendered in one WebView.
        return mTvSeries == null ? 0 : 1;
    }

    @Override
    public TvSeries getItem(int position) {
        return mTvSeries;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and in both cases the WebView below is set up and
        // reloaded again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_tvseries_detail_summary, parent, false);
        }

        webview = (WebView) convertView.findViewById(R.id.tvseries_summary_webview);
        // WebView timers are shared by every WebView in the process, so this undoes any earlier
        // pauseTimers call.
        webview.resumeTimers();
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        // Registered before the load below, because an added interface only becomes visible to
        // scripts on the next page load.
        webview.addJavascriptInterface(new JSInterface(), "jsinterface");
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        // A null base URL loads the generated markup as a standalone document; when createHtml
        // returns an empty string, the page is blank.
        webview.loadDataWithBaseURL(null, createHtml(mTvSeries), "text/html", "utf-8", null);
        webview.setBackgroundColor(Color.WHITE);

    	// 100ms 후 WebView를 세로 1px 위치로 스크롤
        new Handler().postDelayed( new Runnable() {
    		@Override
            public void run() {
    			// The task reads the field when it runs, 100 ms later, so it scrolls whichever
    			// WebView is current by then, or does nothing if clearWebView has already nulled
    			// it.
    			if (webview != null) webview.scrollTo(0, 1);
            }
        }, 100 );

        return convertView;
    }

    /**
     * Fills the raw template with String.format, so the template's format specifiers must match
     * the argument list below in count, order and type. A null series gives an empty string. Null
     * text fields become empty strings. An IOException while reading prints the stack trace and
     * also gives an empty string.
     */
    private String createHtml(TvSeries tvSeries) {
    	if( tvSeries == null )
    		return "";

    	try {
            //raw 리소스의 summary_tvseries 파일을 읽어온다.
	    	InputStream is = mContext.getResources().openRawResource(R.raw.summary_tvseries);
	    	String html = Util.convertToString(is);
	    	is.close();
	    	
	    	//레벨 표시 HC, MC, SC
	    	String strLevel;
	    	// Thresholds: 4.0 and above gives HC, 3.0 up to 4.0 gives MC, and below 3.0 gives SC.
	    	// For example, 3.5 gives MC. Both the lower-case and the upper-case forms are passed
	    	// to the template.
	    	if( tvSeries.getLevel() >= 4.0F) {
	    		strLevel = "HC";
	    	} else if( tvSeries.getLevel() >= 3.0F) {
	    		strLevel = "MC";
	    	} else {
	    		strLevel = "SC";
	    	}
	    	
	    	String actors = tvSeries.getActors() != null ? tvSeries.getActors() : "";
	    	String director = tvSeries.getDirector() != null? tvSeries.getDirector() : "";
	    	    	
	    	// 장르들은 " | "로 구분하여 표시함
	    	String genres= "";
            List<String>tvSeriesGenres = tvSeries.getGenres();
	    	// The null check in the loop condition leaves genres empty for a null list; for
	    	// example, [Drama, Comedy] becomes "Drama | Comedy".
	    	for( int i = 0; tvSeriesGenres != null && i < tvSeriesGenres.size(); i++ ) {
	    		String genre = tvSeriesGenres.get(i);
	    		if( i>0 ) {
	    			genres += " | ";
	    		}
	    		genres += genre;
	    	}
	    	
	    	String country = tvSeries.getCountry() != null ? tvSeries.getCountry() : "";
			String ageRating;
            switch (tvSeries.getAgeRating()) {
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
	    	String synopsis = tvSeries.getSynopsis() != null ? tvSeries.getSynopsis() : "";
	    	String gradeNo = tvSeries.getGradeNo() != null ? tvSeries.getGradeNo() : "";
	    	String createYear = tvSeries.getCreateYear() != null ? tvSeries.getCreateYear() : "";
	    	String createMonth = tvSeries.getCreateMonth() != null ? tvSeries.getCreateMonth() : "";
            String createDate = "";
            // With both parts, the result is the year with its suffix, then a space and the month
            // with its suffix. With only a month it starts with a space, and with neither it stays
            // empty.
            if( !createYear.equals("") ) {
                createDate += createYear + "년";
            }
            if( !createMonth.equals("") ) {
                createDate += " " + createMonth + "월";
            }

            // gradeSubject가 존재하지 않을 경우 gradeSubject, 등급 사유 갯수, xml comment tag는 표시하지 않음
            String gradeSubject = tvSeries.getGradeSubject() != null? tvSeries.getGradeSubject() : "";
            // Because of trim, a whitespace-only subject also counts as blank. The two markers are
            // passed unencoded around the grade arguments so that they stay live markup and hide
            // that block in the page.
            String xmlCommentBegin = gradeSubject.trim().equals("")? "<!--" : "";
            String xmlCommentEnd = gradeSubject.trim().equals("") ? "-->" : "";
            String gradeSuggestive = tvSeries.getGradeSuggestive() != null ? tvSeries.getGradeSuggestive() : "";
            String gradeViolence = tvSeries.getGradeViolence() != null ? tvSeries.getGradeViolence() : "";
            String gradeHorror = tvSeries.getGradeHorror() != null ? tvSeries.getGradeHorror() : "";
            String gradeDrug = tvSeries.getGradeDrug() != null ? tvSeries.getGradeDrug() : "";
            String gradeLine = tvSeries.getGradeLine() != null ? tvSeries.getGradeLine() : "";
            String gradeCopy = tvSeries.getGradeCopy() != null ? tvSeries.getGradeCopy() : "";

            Log.d("TvSeriesDetailSummaryListAdapter", "scaledDensity: " + Resources.getSystem().getDisplayMetrics().scaledDensity + ", html contents before: \n" + html);

            // Free text is HTML-encoded before insertion. ageRating and the comment markers are
            // inserted raw. The level values and running time are passed as returned, so their
            // specifiers must accept those types.
            html = String.format( html,
	    			strLevel.toLowerCase(),
                    strLevel,
                    tvSeries.getListeningLevel(),
                    tvSeries.getVocabularyLevel(),
                    tvSeries.getGrammarLevel(),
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

                    tvSeries.getRunningTime(),
	    			TextUtils.htmlEncode(synopsis) );

            Log.d("TvSeriesDetailSummaryListAdapter", "scaledDensity: " + Resources.getSystem().getDisplayMetrics().scaledDensity + ", html contents: \n" + html);

            return html;
    	} catch (IOException e) {
			e.printStackTrace();
		}
    
    	// Reached only after a read failure, so the WebView shows a blank page.
    	return "";
    }
}
