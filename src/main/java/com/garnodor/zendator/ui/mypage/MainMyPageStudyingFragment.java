/*
 * Runs a study screen that shows key expressions one page at a time, in either a study mode or a
 * check-up quiz mode. The refresh methods set the mode and category and fill expressionList from
 * one of four sources: the network (EpisodeLoader, then KeyExpressionLoader), the favorites
 * thread, StudyDBPool, or a list the caller passes in. Every load ends with initStudy followed by
 * createView(true). Buttons and horizontal flings change index and rebuild the page through
 * showNextWord and createView(false). In check-up modes, outcomes are kept per index in success
 * and wrongExpressions and handed to OnStudyingListener after the last page; study modes instead
 * open a dialog activity, whose reply onActivityResult routes.
 */
package com.garnodor.zendator.ui.mypage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.db.SemDatabase;
import com.garnodor.zendator.db.StudyDBPool;
import com.garnodor.zendator.inka.InkaLibrary;
import com.garnodor.zendator.player.SubtitleParser;
import com.garnodor.zendator.player.SubtitleParser.SmiSubtitle;
import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainMyPageStudyingFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "uzi";
	
	/**
	 * Study mode, one of the MainMyPageStudyDialogActivity TYPE_ constants; it picks the data
	 * source in refresh, the page class in createView, and whether finishing opens a dialog or
	 * reports results.
	 */
	private int type;
	private StudyCategory studyCategory;
	private View mHeaderView;
	private LinearLayout linearTop;
	private CheckBox chkFavorite;
	private TextView tvTitle;
	private TextView  tvContent;
	/**
	 * Minimum horizontal distance between a fling's two events before LRGestureDetector treats it
	 * as a page turn.
	 */
	public static final int SWIPE_VERTICAL_Y_THRESHOLD = 40;
	private  ViewFlipper viewFlipper;
	private ImageButton btnNext, btnPrev;
	/**
	 * Position of the shown item in expressionList, and the key under which its outcome is stored
	 * in success and wrongExpressions.
	 */
	private int index;
	/**
	 * List size captured by initStudy; every end-of-list check compares index against this rather
	 * than the live list size.
	 */
	private int sentenceCount;
	private KeyExpressionListItem curItem;
	private Map<String, LinkedList<SmiSubtitle>> mAllVideoScriptList;
	/**
	 * The shown page, which owns a speech engine that is stopped on pause and navigation and shut
	 * down when the page is replaced or the fragment is destroyed.
	 */
	private StudyCommonView curViewHolder;
	
	private List<KeyExpressionListItem> expressionList;
	/**
	 * Keyed by index, so answering the same position again replaces its entry instead of adding a
	 * second one.
	 */
	private Map<Integer, KeyExpressionListItem>  wrongExpressions = new HashMap<Integer, KeyExpressionListItem>();
	/**
	 * A present key means the page at that index has an outcome, which onClick uses to tell an
	 * answered page from a skipped one.
	 */
	private Map<Integer, Boolean> success = new HashMap<Integer, Boolean>();
	private String categoryName;
	private OnStudyingListener listener;
	public void setListener(OnStudyingListener listener) {
		this.listener = listener;
	}
	private KeyExpressionLoader mKeyExpressionLoader;
	private Episode mEpisode;
	private EpisodeLoader mEpisodeLoader;
	/**
	 * Posts work from the favorites thread back to the looper of the thread that constructed the
	 * fragment, where views may be touched.
	 */
	private Handler handler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
    public void onDestroy() {
		// Stops speech and releases its engine, so neither outlives the fragment.
		if(curViewHolder != null)
		{
			curViewHolder.ttsStop();
			curViewHolder.ttsShutdown();
		}
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		expressionList = new ArrayList<KeyExpressionListItem>();
		mHeaderView = inflater.inflate(R.layout.fragment_main_mypage_studying, null, false);
		// LRGestureDetector.onDown returns true, so the detector keeps getting the rest of each
		// gesture and can report flings.
		final GestureDetector gestureDetector = new GestureDetector(getActivity(), new LRGestureDetector());
		mHeaderView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		return mHeaderView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		linearTop = (LinearLayout)mHeaderView.findViewById(R.id.linearTop);
		// The header stays hidden until createView has a page to show.
		linearTop.setVisibility(View.INVISIBLE);
        tvTitle = (TextView)mHeaderView.findViewById(R.id.tvTitle);
        tvContent = (TextView) mHeaderView.findViewById(R.id.tvContent);
        chkFavorite = (CheckBox)mHeaderView.findViewById(R.id.chkFavorite);
        viewFlipper = (ViewFlipper) mHeaderView.findViewById(R.id.flipper);
        btnNext = (ImageButton) mHeaderView.findViewById(R.id.btnNext);
        btnPrev = (ImageButton) mHeaderView.findViewById(R.id.btnPrev);
        chkFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
        
        btnNext.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
	    mHeaderView.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			   
			@Override
			public void onClick(View v) {
				// Clears any shown page before handing control back; without a listener the button
				// does nothing.
				if(listener != null)
				{
                    if(viewFlipper.getChildCount() > 0)
					{
						viewFlipper.removeAllViews();
						linearTop.setVisibility(View.INVISIBLE);
					}
					listener.onHomeClick();
				}
			}
		});
	}

    @Override
    public void onPause()
    {
        super.onPause();
        // Only stops speech here; the engine is kept so the same page can speak again after
        // resuming.
        if(curViewHolder != null)
        {
            curViewHolder.ttsStop();
        }
    }

	/**
	 * Callers must fill expressionList before this, because sentenceCount is read from its size
	 * here and the earlier run's outcomes are dropped.
	 */
	private void initStudy(int type, StudyCategory studyCategory)
	{
		index = 0;
		sentenceCount = expressionList == null?0:expressionList.size();
		success.clear();
		wrongExpressions.clear();
		categoryName = studyCategory.getTitle();
		// A 20-character title becomes its first 15 characters plus " ..."; a title of exactly 15
		// characters also gets the suffix.
		if(categoryName.length() >= 15)
		{
			categoryName = categoryName.substring(0, 15) + " ...";
		}
		// tvTitle is still null if this runs before onActivityCreated, and then the title is
		// skipped.
		if(this.tvTitle != null) {
			if (type == MainMyPageStudyDialogActivity.TYPE_ATTEND_MAIN)
				tvTitle.setText("주요표현 학습하기");
			else if (type == MainMyPageStudyDialogActivity.TYPE_ATTEND_FAVORITE)
				tvTitle.setText("즐겨찾기 학습하기");
			else
				tvTitle.setText("Check Up");
		}
		if(type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_MAKE_MAIN || type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_MAKE_FAVORITE)
			Toast.makeText(getActivity(), "순서에 맞게 단어를 선택하여 문장을 완성해주세요",  Toast.LENGTH_LONG).show();
	}
	/**
	 * Subtitle parsing and the favorites lookup run off the main thread, and the outcome is posted
	 * back through handler.
	 */
	private void getFavoriteExpression()
	{
		new Thread(){
			@Override
			public void run() {
				SubtitleParser parser = new SubtitleParser(getActivity());
				String path = Storages.getSubtitleContentPath(studyCategory.getId());
	    		if(parser.loadSubtitle(getActivity(), path, studyCategory.getId()))
	    		{
	    			mAllVideoScriptList = parser.getTrimmedFullSubtitle();
	    			// The favorites key is the user id and the last segment of the subtitle path,
	    			// joined by an underscore; for example, user u with a path ending in /123
	    			// gives u_123.
	    			String[] folders = path.split("/");
	    			
	    			SemDatabase memberDB = SemDatabase.getInstance(getActivity());
	    			Integer[] favoriteList = memberDB.getContentFavoriteSubtitles(InkaLibrary.getUserID(getActivity())+"_"+folders[folders.length-1]);
		    	    // No favorites ends the load with onEmptyFavorite and leaves expressionList as
		    	    // it was.
		    	    if(favoriteList == null || favoriteList.length == 0)
		    	    {
		    	    	if(listener != null)
		    	    	{
		    	    		handler.post(new Runnable() {
								
								@Override
								public void run() {
									listener.onEmptyFavorite();
								}
							});
		    	    	}
		    	    	return;
		    	    }
	    			final List<KeyExpressionListItem> favorites = new ArrayList<KeyExpressionListItem>();
	    			for(int i=0;i<favoriteList.length;i++)
	    			{
	    				// Each favorite id is used as a position in both the "en-us" and "ko"
	    				// lists; past the end of the Korean list the Korean line is empty.
	    				favorites.add(new KeyExpressionListItem(favoriteList[i], mAllVideoScriptList.get("en-us").get(favoriteList[i]).subtitle,
	    						favoriteList[i] < mAllVideoScriptList.get("ko").size() ? mAllVideoScriptList.get("ko").get(favoriteList[i]).subtitle : "" ));
	    			}
	    			// The list swap and page building run through handler, because views may not
	    			// be touched from this worker thread.
	    			handler.post(new Runnable() {
						
						@Override
						public void run() {
							expressionList.clear();
							expressionList.addAll(favorites);
							initStudy(type, studyCategory);
							createView(true);
						}
					});
	    			
	    		}
	    		else if(listener != null)
    	    	{
    	    		handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onEmptyFavorite();
						}
					});
    	    	}		
			}
		}.start();
	}
	/**
	 * Every mode other than the three favorite modes first fetches the episode; its loader then
	 * starts KeyExpressionLoader, so the first page appears only after both network steps.
	 */
	public void refresh(int type, StudyCategory studyCategory)
	{
		this.studyCategory = studyCategory;
		this.type = type;
		if(type == MainMyPageStudyDialogActivity.TYPE_ATTEND_FAVORITE || type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_FILL_FAVORITE || type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_MAKE_FAVORITE)
		{
			getFavoriteExpression();
		}
		else
		{
			mEpisodeLoader = new EpisodeLoader();
	        mEpisodeLoader.execute(studyCategory.getId());
		}
		
	}
	
	/**
	 * Reads synchronously from StudyDBPool for the study and main check-up modes, replacing
	 * expressionList with the returned list object; the favorite check-up modes fall back to
	 * getFavoriteExpression.
	 */
	public void refreshFromDB(int type, StudyCategory studyCategory)
	{
		this.studyCategory = studyCategory;
		this.type = type;
		final StudyDBPool sdb = StudyDBPool.getInstance(getContext());

		if(type == MainMyPageStudyDialogActivity.TYPE_ATTEND_MAIN || type == MainMyPageStudyDialogActivity.TYPE_ATTEND_FAVORITE) {
			this.expressionList = sdb.getKeyExpressionListItem(studyCategory.getId());
			initStudy(type, studyCategory);
			createView(true);
		}
		else{
			if(type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_FILL_MAIN)
			{
				// The category id must parse as an integer here, or Integer.parseInt throws
				// NumberFormatException.
				this.expressionList = sdb.getSentencesFromFill(Integer.parseInt(studyCategory.getId()));
				initStudy(type, studyCategory);
				createView(true);
			}
			else if(type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_MAKE_MAIN)
			{
				this.expressionList = sdb.getSentencesFromMake(Integer.parseInt(studyCategory.getId()));
				initStudy(type, studyCategory);
				createView(true);
			}
			else
				getFavoriteExpression();
		}
		
	}
	
	/**
	 * Needs onCreateView to have run, since it clears the list created there; a null keyExList
	 * leaves the list empty, so createView shows no page.
	 */
	public void refresh(int type, StudyCategory studyCategory, List<KeyExpressionListItem> keyExList)
	{
		this.studyCategory = studyCategory;
		this.type = type;

		this.expressionList.clear();
		if(keyExList != null)
			this.expressionList.addAll(keyExList);
		
		initStudy(type, studyCategory);
		createView(true);
	}
	
	/**
	 * Builds the page for the item at index and flips to it; first is true only for an opening
	 * page, when no previous page has to be removed.
	 */
	private void createView(boolean first)
	{
		if(expressionList == null || expressionList.isEmpty())
			return;
		// Shutting down the old page's engine comes after this, so every path that builds a page
		// releases the previous one.
		curItem = expressionList.get(index);
		// The page being replaced releases its speech engine.
		if(curViewHolder != null)
			curViewHolder.ttsShutdown();
		if(type == MainMyPageStudyDialogActivity.TYPE_ATTEND_MAIN || type == MainMyPageStudyDialogActivity.TYPE_ATTEND_FAVORITE) {
			curViewHolder = new MyPageStudySentenceView(getActivity(), curItem);
		}
		else
		{
			if(type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_FILL_MAIN || type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_FILL_FAVORITE)
			{
				// An item that is already a SentenceFill is used as it is; any other item is
				// wrapped.
				if(!(curItem instanceof SentenceFill))
					curItem = new SentenceFill(curItem);
				curViewHolder = new MyPageStudyFillView(getActivity(), (SentenceFill) curItem);
				curViewHolder.setListener(new StudyCommonView.OnResultListener() {
					@Override
					public void onResult(boolean isSuccess, KeyExpressionListItem item) {
						// A right answer clears any earlier wrong entry at this index, a wrong one
						// records the item, and the outcome is stored before performClick, so
						// onClick sees this page as answered and does not mark it wrong.
						if(!isSuccess)
							wrongExpressions.put(index, item);
						else if(wrongExpressions.containsKey(index))
							wrongExpressions.remove(index);
						success.put(index, isSuccess);
						btnNext.performClick();
					}
				});
			}
			else
			{
				// Make modes always wrap the item in a new SentenceMake.
				curViewHolder = new MyPageStudyMakeView(getActivity(), new SentenceMake(curItem));
				curViewHolder.setListener(new StudyCommonView.OnResultListener() {
					@Override
					public void onResult(boolean isSuccess, KeyExpressionListItem item) {
						if(!isSuccess)
							wrongExpressions.put(index, item);
						else if(wrongExpressions.containsKey(index))
							wrongExpressions.remove(index);
						success.put(index, isSuccess);
						btnNext.performClick();
					}
				});
			}
		}
		
		// Adding the new page and showing it makes it the flipper's second child; on later turns
		// the child at position 0, the old page, is then removed, so only the new page remains.
		viewFlipper.addView(curViewHolder.getView());
		viewFlipper.showNext();
		if(viewFlipper.getChildAt(0) != null && !first)
		{
			viewFlipper.removeViewAt(0);
			linearTop.setVisibility(View.INVISIBLE);
		}
		// With 10 items and index 2, the header shows the category name over (3/10).
		tvContent.setText(String.format("%s\n(%d/%d)", categoryName, index+1, expressionList.size()));
		linearTop.setVisibility(View.VISIBLE);
		setLRButton(true);
	}
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Speech of the page being left stops before any navigation.
		curViewHolder.ttsStop();
		switch(v.getId()) {
		case R.id.btnPrev:
			if (index != 0) {
				index--;
				showNextWord(false);
			}
			break;
		case R.id.btnNext:
			// Passing the last item clears the pager; study modes then open the end dialog, while
			// check-up modes report results.
			if (index == sentenceCount - 1) {
				//마지막 문장일때 예외처리
				if(viewFlipper.getChildCount() > 0)
				{
					viewFlipper.removeAllViews();
					linearTop.setVisibility(View.INVISIBLE);
				}
				if(type == MainMyPageStudyDialogActivity.TYPE_ATTEND_MAIN || type == MainMyPageStudyDialogActivity.TYPE_ATTEND_FAVORITE)
				{
					showDialog(DIALOG_CHECKEND);
				}
				else
				{
					if(listener != null) {

						// Wrong items follow the HashMap's key iteration order, which is not
						// required to match index order.
						List<KeyExpressionListItem> wrongList = new ArrayList<KeyExpressionListItem>();
						for (Integer key : wrongExpressions.keySet())
						{
							wrongList.add(wrongExpressions.get(key));
						}
						listener.onResult(success, type, studyCategory, wrongList);
					}
				}
			}
			else {
				// Leaving a page that has no outcome counts it as wrong, so a skipped page is
				// reported among the wrong ones.
				if(!success.containsKey(index))
				{
					wrongExpressions.put(index, curItem);
					success.put(index, false);
				}
				index++;
				showNextWord(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On the first item, Next shows if more items follow or in study modes, where Next on the last
	 * item opens the end dialog. Prev shows everywhere but the first item. Check-up modes hide
	 * Next on the last item, so only the answer's performClick finishes the run; with one item,
	 * index 0 equals sentenceCount - 1 and Next is hidden.
	 */
	private void setLRButton(boolean isVisible) {
		if(isVisible) {
			if (index == 0) {
				if (index < sentenceCount - 1 || type == MainMyPageStudyDialogActivity.TYPE_ATTEND_MAIN || type == MainMyPageStudyDialogActivity.TYPE_ATTEND_FAVORITE)
					btnNext.setVisibility(View.VISIBLE);
				else
					btnNext.setVisibility(View.INVISIBLE);
				btnPrev.setVisibility(View.INVISIBLE);
			}
			else if (index > 0 && index < sentenceCount - 1) {
				btnNext.setVisibility(View.VISIBLE);
				btnPrev.setVisibility(View.VISIBLE);
			}
			else {
				if (type != MainMyPageStudyDialogActivity.TYPE_ATTEND_MAIN && type != MainMyPageStudyDialogActivity.TYPE_ATTEND_FAVORITE) {
					btnNext.setVisibility(View.INVISIBLE);
				}
				btnPrev.setVisibility(View.VISIBLE);
			}
		}
		else {
			btnNext.setVisibility(View.INVISIBLE);
			btnPrev.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Callers change index first; this sets the flipper's in and out animations for the direction
	 * before createView swaps the pages.
	 */
	private synchronized void showNextWord(boolean isNext){
		if(isNext) {
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
		}
		else {
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
		}
		createView(false);
	}

	/**
	 * The reply arrives in onActivityResult, which does not check request code 1000.
	 */
	private void showDialog(int dialogType)
	{
		Intent intent = new Intent(getActivity(), MainMyPageStudyDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("type", dialogType);
		startActivityForResult(intent, 1000);
	}
	
	private static final int DIALOG_CHECKEND = 11;
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The CLICK extra picks the next step: 0 reopens the dialog with type 0, a missing extra
		// (-1) goes home, and any other n starts check-up type n+1 for the same category; for
		// example, CLICK 2 calls onGoCheckUp(3, ...). A null intent is ignored.
		if(data != null)
		{
			int value =  data.getIntExtra("CLICK", -1);
			if(value == 0)
			{
				showDialog(value);
			}
			else if(value == -1)
			{
				if(listener != null)
				{
					listener.onHomeClick();
				}
			}
			else
			{
				if(listener != null)
				{
					listener.onGoCheckUp(value+1, studyCategory);
				}
			}
		}
	}
	
	/**
	 * Callbacks through which the fragment hands control back to its host; with no listener set,
	 * every one of these exits is skipped.
	 */
	public interface OnStudyingListener
	{
		void onHomeClick();
		void onGoCheckUp(int checkUpType, StudyCategory category); 
		void onResult(Map<Integer, Boolean> success, int type, StudyCategory category,List<KeyExpressionListItem> wrongList);
		void onEmptyFavorite();
	}
	
	private class LRGestureDetector extends GestureDetector.SimpleOnGestureListener{

		/* (non-Javadoc)
		 * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {

			// A move from x=100 to x=130 covers 30 and is ignored, while one from 100 to 150 turns
			// the page.
			if(Math.abs(e1.getX() - e2.getX()) < SWIPE_VERTICAL_Y_THRESHOLD)
			{
				return false;
			}
			// A leftward fling goes forward and a rightward one goes back; unlike Next, a forward
			// fling records no outcome for the page it leaves, and it stops at the last item
			// without finishing.
			if (e2.getX() < e1.getX()) {
				if (index != sentenceCount - 1) 
				{
					index++;
					showNextWord(true);
				}
			}
			else {
				if (index != 0) 
				{
					index--;
					showNextWord(false);
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event is what lets the detector later report the fling.
			return true;
		}
		
	}

	/**
	 * Makes sure the episode's key-expression subtitle file is on storage, downloading it only
	 * when it is absent, then parses it and pairs English and Korean lines by start time.
	 */
	private class KeyExpressionLoader extends AsyncTask<Void, Void, List<KeyExpressionListItem>> {

		@Override
		protected List<KeyExpressionListItem> doInBackground(Void... voids) {
			// Cancellation is checked again between the download, parse and pairing steps, so a
			// cancelled task stops at the next check.
			if (isCancelled()) {
				return null;
			}

			if (mEpisode == null) {
				Log.w(TAG, "can't load key expression because episode is null.");
				return null;
			}

			if (!Storages.isStorageMounted()) {
				return null;
			}

			String url = mEpisode.getKeyExpressionUrl();
			if (url == null || url.length() == 0) {
				return null;
			}

			Log.d(TAG, "content id = " + mEpisode.getId());

			// Downloads go to a temporary path and are renamed to the content path only after the
			// checks pass, so an existing content file is taken as complete and is not fetched
			// again.
			File contentFile = new File(Storages.getKeyScriptContentPath(mEpisode.getId()));
			File tempFile = new File(Storages.getKeyScriptTempContentPath(mEpisode.getId()));

			if (!contentFile.exists()) {
				InputStream is = null;
				OutputStream os = null;
				int fileSize = -1;
				String checksum = null;
				HttpClient httpclient = null;
				try {
					HttpGet request = new HttpGet(url);
					request.addHeader("Content-Type", "application/json");
					request.addHeader("Referer", "studyapp.example");
					String userAgent = Util.getHttpUserAgent();
					request.addHeader("User-Agent", userAgent);
					httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(request);
					if(response.getStatusLine() == null){
						Log.e(TAG, "statusLine is null.");
						return null;
					}
					if (response.getStatusLine().getStatusCode() != 200) {
						Log.e(TAG, "failed response of MovieExpression, statusCode: " +
								response.getStatusLine().getStatusCode());
						return null;
					}
					if(response.getEntity() == null){
						Log.e(TAG, "entity is null.");
						return null;
					}

					// An unparsable length leaves fileSize at -1, which later skips the size
					// check.
					Header header = response.getLastHeader("Content-Length");
					if (header != null) {
						try {
							fileSize = Integer.parseInt(header.getValue());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

					// The Etag is kept as the expected checksum and later compared, ignoring case,
					// with the file's MD5.
					header = response.getLastHeader("Etag");
					if (header != null) {
						checksum = header.getValue();
					}

					if (!tempFile.getParentFile().exists()) {
						tempFile.getParentFile().mkdirs();
					}
					is = response.getEntity().getContent();
					os = new FileOutputStream(tempFile);

					byte[] buf = new byte[4096];
					int size;
					while((size = is.read(buf)) > 0){
						os.write(buf, 0, size);
					}
					os.close();
					is.close();
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					// A read or write failure deletes the partial temp file, so the exists check
					// below returns null.
					e.printStackTrace();
					tempFile.delete();
				}
				finally {
					Util.close(is);
					Util.close(os);
					if (httpclient != null) {
						httpclient.getConnectionManager().shutdown();
					}
				}

				if (!tempFile.exists()) {
					Log.d(TAG, "not found " + tempFile);
					return null;
				}

				// A Content-Length of 5000 with 4096 bytes written fails the load.
				if (fileSize > 0 && tempFile.length() != fileSize) {
					Log.d(TAG, "not equals fileSize. contentLength: " + fileSize + ", fileSize:" + tempFile.length() + ", url: " + url);
					return null;
				}

				String fileChecksum = Util.getMD5Checksum(tempFile);
				// The checksum is compared only when both the header and the computed MD5 exist.
				if (fileChecksum != null && checksum != null) {
					if (!fileChecksum.equalsIgnoreCase(checksum)) {
						Log.e(TAG, "not equals checksum. file checksum: " + fileChecksum + ", expected: " + checksum);
						return null;
					}
				}

				if (!contentFile.getParentFile().exists()) {
					contentFile.getParentFile().mkdirs();
				}
				if (!tempFile.renameTo(contentFile)) {
					Log.d(TAG, "failed to move " + tempFile + " to " + contentFile);
					return null;
				}
			}

			if (isCancelled()) {
				return null;
			}

			SubtitleParser p = new SubtitleParser(getActivity());

			// A parse exception deletes the content file so the next run downloads it again; a
			// false return keeps the file.
			try{
				if(!p.loadSubtitle(getActivity(), contentFile.getPath(), mEpisode.getId())) {
					Log.d(TAG, "occured error while parsing " + contentFile);
					return null;
				}
			} catch(Exception e) {
				// unparsable content file, just delete.
				contentFile.delete();
				return null;
			}

			if (isCancelled()) {
				return null;
			}

			Map<String, LinkedList<SmiSubtitle>> subtitles = p.getTrimmedFullSubtitle();
			List<SmiSubtitle> englishSubtitles = subtitles.get("en-us");
			List<SmiSubtitle> koreanSubtitles = subtitles.get("ko");
			Map<Integer, KeyExpressionListItem> expressionMap = new HashMap<Integer, KeyExpressionListItem>();

			// English lines are keyed by start time, so two English lines with the same start keep
			// only the later one.
			for (SmiSubtitle subtitle : englishSubtitles) {
				KeyExpressionListItem item = new KeyExpressionListItem();
				item.setStartTimeMillis(subtitle.start);
				item.setConvertEnglishSubtitle(subtitle.subtitle);
				expressionMap.put(subtitle.start, item);
			}

			// A Korean line attaches only where an English line starts at exactly the same time;
			// all other Korean lines are dropped.
			for (SmiSubtitle subtitle : koreanSubtitles) {
				KeyExpressionListItem item = expressionMap.get(subtitle.start);
				if (item == null) {
					continue;
				}
				item.setConvertKoreanSubtitle(subtitle.subtitle);
			}

			List<KeyExpressionListItem> result = new ArrayList<KeyExpressionListItem>(expressionMap.values());
			// Order comes from KeyExpressionListItem's natural ordering, since the HashMap values
			// have no order of their own.
			Collections.sort(result);

			return result;
		}

		@Override
		protected void onPostExecute(List<KeyExpressionListItem> keyExpressions) {
			// A cancelled task leaves the list and the page untouched; a null result empties the
			// list, and createView then builds no page.
			if (isCancelled()) {
				return;
			}

			expressionList.clear();
			if (keyExpressions != null) {
				expressionList.addAll(keyExpressions);
			}
			initStudy(type, studyCategory);
			createView(true);
		}
	}

	/**
	 * Fetches episode metadata through CmsClient by id; only a non-null episode starts
	 * KeyExpressionLoader, and only while the fragment is attached.
	 */
	private class EpisodeLoader extends AsyncTask<String, Void, Episode>
	{
		public EpisodeLoader()
		{
		}

		@Override
		protected Episode doInBackground(String... param)
		{
			if (isCancelled())
			{
				return null;
			}

			if (param.length < 1)
			{
				return null;
			}
			String id = param[0];
			CmsClient client = CmsClient.getInstance();
			return client.getEpisode(id);
		}

		@Override
		protected void onPostExecute(Episode episode)
		{
			if (isCancelled())
			{
				return;
			}

			// A failed fetch stops silently, leaving the screen without pages.
			if (episode == null)
			{
				return;
			}

			mEpisode = episode;

			if (getActivity() != null) {
				mKeyExpressionLoader = new KeyExpressionLoader();
				mKeyExpressionLoader.execute();
			}
		}
	}
}
