/*
 * Presents one movie's summary as a single list row holding a WebView. The row is filled from a
 * raw HTML template whose format placeholders receive the movie's levels, credits, genres,
 * ratings, running time, file size and synopsis. getCount is 1 when a movie is set and 0
 * otherwise. Each bind points the public webview field at the row's WebView, enables JavaScript
 * and exposes a bridge named jsinterface, through which page script opens the level info dialog on
 * the UI thread. clearWebView destroys whichever WebView was bound last and nulls the field, so it
 * expects getView to have run first and cannot be called twice.
 */
package com.garnodor.zendator.ui.movie;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.ui.dialog.LevelInfoDialog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MovieDetailSummaryListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Movie mMovie;
	private Context mContext;
	/**
	 * The WebView bound by the most recent getView, or null after clearWebView.
	 */
	public WebView webview;
	
	/** 12세 이상 관람가 */
	private final int AGE_RATING_12 = 1;
	/** 15세 이상 관람가 */
	private final int AGE_RATING_15 = 2;
	/** 청소년 관람불가 */
	private final int AGE_RATING_18 = 3;
	
	public MovieDetailSummaryListAdapter(Context context, Movie movie) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMovie = movie;
	}
	
	public WebView getWebView() {
		return webview;
	}
	
	/**
	 * Loading a blank URL and stopping come before detaching the clients and destroying the view.
	 * Nulling the field makes the delayed scroll runnable in getView skip the destroyed view.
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

	@Override
	public int getCount() {
		// With no movie the list has no row, so getView and createHtml never run for a null movie
		// through the list.
		if (mMovie == null)
			return 0;
		else 
			return 1;
	}

	@Override
	public Object getItem(int position) {
		return mMovie;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_movie_detail_summary, parent, false);
		}
		
		// Looked up on every bind rather than cached, because the field must always track the row
		// currently shown.
		webview = (WebView)convertView.findViewById(R.id.movie_summary_webview);
		
		// WebView timers are global to the app, so this resumes JavaScript timers that a
		// pauseTimers call elsewhere may have stopped.
		webview.resumeTimers();
		// The page is built from a string on each bind, so nothing is served from the cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);

		// Only methods marked @JavascriptInterface are reachable from page script, here just
		// showLevelInfoDialog.
		webview.addJavascriptInterface(new JSInterface(), "jsinterface");
		webview.setBackgroundColor(Color.TRANSPARENT);
		// A null base URL means relative links in the template do not resolve against any site.
		webview.loadDataWithBaseURL(null, createHtml(mMovie), "text/html", "utf-8", null);
		
        Handler handler = new Handler();
        // The runnable scrolls by one pixel after 100 ms, but only if the field still holds this
        // same WebView. A later bind or clearWebView makes it do nothing, so a destroyed view is
        // never touched.
        final WebView boundView = webview;
        Runnable r = new Runnable() {
            public void run() {
            	if (webview == boundView) {
            		boundView.scrollTo(0, 1);
            	}
            }
        };
        handler.postDelayed(r, 100);	
		
		return convertView;
	}
	
	/**
	 * Bridge calls arrive on a WebView background thread, so UI work is posted to the activity's
	 * UI thread; mContext must therefore be an Activity.
	 */
	private class JSInterface {
		@JavascriptInterface
		public void showLevelInfoDialog() {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LevelInfoDialog dialog = new LevelInfoDialog(mContext);
					Window dialogWindow = dialog.getWindow();
					WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
					// Anchors the dialog to the left edge of the screen before showing it.
					dialogWindow.setGravity(Gravity.LEFT);
					dialogWindow.setAttributes(layoutParams);
					dialog.show();
				}
			});
		}
	}
	
	/**
	 * Returns an empty string when the movie is null or the template cannot be read, which leaves
	 * a blank page.
	 */
	private String createHtml(Movie movie) {
		if (movie == null)
			return "";
		
		try {
			InputStream inputStream = mContext.getResources().openRawResource(R.raw.summary);
			String htmlTamplate = Util.convertToString(inputStream);
			inputStream.close();
			
			String levelCode;
			// Level 4.5 maps to HC, 3.0 to MC and 2.9 to SC; the template gets both the lowercase
			// and uppercase code.
			if (movie.getLevel() >= 4f) {
				levelCode = "HC";
			} else if (movie.getLevel() >= 3f) {
				levelCode = "MC";
			} else {
				levelCode = "SC";
			}
			
			String actor = movie.getActors() != null ? movie.getActors() : "";
			String director = movie.getDirector() != null ? movie.getDirector() : "";
			List<String> genreList = movie.getGenres();
			String genre = "";
			// Genres are joined with " | ", so ["Drama", "Comedy"] becomes "Drama | Comedy"; a
			// null or empty list gives "".
			for (int i=0; genreList != null && i<genreList.size(); i++) {
				String item = genreList.get(i);
				if (i > 0)
					genre += " | ";
				genre += item;
			}

			String country = movie.getCountry() != null ? movie.getCountry() : "";
			String ageRating = "";
			// Only codes 1 to 3 have their own label; any other value, including 0, gets the
			// default label.
			switch (movie.getAgeRating()) {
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
			
			String synopsis = movie.getSynopsis() != null ? movie.getSynopsis() : "";
			
			String gradeNo = movie.getGradeNo() != null ? movie.getGradeNo() : "";
			String createYear = movie.getCreateYear() != null ? movie.getCreateYear() : "";
			String createMonth = movie.getCreateMonth() != null ? movie.getCreateMonth() : "";
			
			String gradeMessage = "";
			// The month is prefixed with a space, so a month without a year yields a string
			// starting with a space, and with neither field the message stays empty.
			if (!createYear.isEmpty()) gradeMessage += createYear + "년";
			if (!createMonth.isEmpty()) gradeMessage += " " + createMonth + "월";
			
			String gradeSubject = movie.getGradeSubject() != null ? movie.getGradeSubject() : "";
			
			String gradeSuggestive = movie.getGradeSuggestive() != null ? movie.getGradeSuggestive() : "";
			String gradeViolence = movie.getGradeViolence() != null ? movie.getGradeViolence() : "";
			String gradeHorror = movie.getGradeHorror() != null ? movie.getGradeHorror() : "";
			String gradeDrug = movie.getGradeDrug() != null ? movie.getGradeDrug() : "";
			String gradeLine = movie.getGradeLine() != null ? movie.getGradeLine() : "";
			String gradeCopy = movie.getGradeCopy() != null ? movie.getGradeCopy() : "";
			
			// Hide the grade detail block in the HTML when there is no grade subject
			String commentBegin = gradeSubject.trim().equals("") ? "<!--" : "";
			String gradeSubjectMessage = gradeSubject;
			String commentEnd = gradeSubject.trim().equals("") ? "-->" : "";
			
			// Argument order must match the template's 24 placeholders exactly. Movie text is
			// HTML-escaped, while the age label and the comment markers are inserted raw because
			// they must stay live markup.
			String htmlContents = String.format(
			htmlTamplate, 
					levelCode.toLowerCase(), 
					levelCode, 
					movie.getListeningLevel(), 
					movie.getVocabularyLevel(), 
					movie.getGrammarLevel(), 
					TextUtils.htmlEncode(actor), 
					TextUtils.htmlEncode(director), 
					TextUtils.htmlEncode(genre), 
					TextUtils.htmlEncode(country), 	
					ageRating,
					TextUtils.htmlEncode(gradeNo), TextUtils.htmlEncode(gradeMessage),
					commentBegin, TextUtils.htmlEncode(gradeSubjectMessage), TextUtils.htmlEncode(gradeSuggestive), TextUtils.htmlEncode(gradeViolence), TextUtils.htmlEncode(gradeHorror), TextUtils.htmlEncode(gradeDrug), TextUtils.htmlEncode(gradeLine), TextUtils.htmlEncode(gradeCopy), commentEnd,
					movie.getRunningTime(),
					Util.convertFileSizeFormat(movie.getFileSize()),
					TextUtils.htmlEncode(synopsis));
			Log.d("MovieDetailSummaryListAdapter", "html contents: \n" + htmlContents);
			return htmlContents;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
