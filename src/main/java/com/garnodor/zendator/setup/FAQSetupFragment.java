/*
 * Shows a FAQ screen with three category tabs and a keyword search over the loaded entries. A
 * background task fetches all FAQs once from the CMS client and splits them by category into three
 * lists, each backing its own expandable-list adapter, then redraws the screen. Two fields, the
 * search flag and the selected tab, drive every redraw through updateViews. Each redraw shows
 * either the tabbed container with one list visible or the search container. Tab clicks, the close
 * button and back all leave search mode, and submitting a search enters it.
 */
package com.garnodor.zendator.setup;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.BaseFragment;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.FAQ;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FAQSetupFragment extends BaseFragment {
	
	private static final String TAG = FAQSetupFragment.class.getSimpleName();
	
	/**
	 * True while the search results container is shown instead of the tabbed lists; onResume, tab
	 * clicks, the close button and back all redraw from it.
	 */
	private boolean mIsSearchMode;
	
	private View mDefaultContainer;
	private View mSearchContainer;
	
	private EditText mSearchEditText;
	private TextView mSearchKeywordTextView;
	private Button mSearchCloseButton;
	private ExpandableListView mFaqSearchResultListView;
	private FAQExpandableListAdapter mFaqSearchResultExpandableListAdapter;
	/**
	 * Filled only by the search action; it is cleared and refilled in place rather than
	 * reassigned, so the field keeps the object that was given to the search adapter in
	 * onActivityCreated.
	 */
	private List<FAQ> mFaqSearchResultList;
	
	private Button mFaqSignupButton;
	private ExpandableListView mFaqSignupListView;
	private FAQExpandableListAdapter mFaqSignupExpandableListAdapter;
	private List<FAQ> mFaqSignupList;
	
	private Button mFaqPlayingButton;
	private ExpandableListView mFaqPlayingListView;
	private FAQExpandableListAdapter mFaqPlayingExpandableListAdapter;
	private List<FAQ> mFaqPlayingList;
	
	private Button mFaqPaymentButton;
	private ExpandableListView mFaqPaymentListView;
	private FAQExpandableListAdapter mFaqPaymentExpandableListAdapter;
	private List<FAQ> mFaqPaymentList;
	
	/**
	 * Tab shown when not in search mode; it starts as SIGNUP and is left unchanged by a search, so
	 * closing the results returns to the same tab.
	 */
	private FAQType mFaqType;
	private GetFaqThread mGetFaqThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The lists must exist before onActivityCreated wraps them in adapters; afterwards they
		// are only cleared and refilled, never reassigned, so the objects handed to the adapters
		// stay the fields' objects.
		mFaqSearchResultList = new ArrayList<FAQ>();
		mFaqSignupList = new ArrayList<FAQ>();
		mFaqPlayingList = new ArrayList<FAQ>();
		mFaqPaymentList = new ArrayList<FAQ>();
		
		mIsSearchMode = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setup_faq, container, false);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mSearchEditText = (EditText) getView().findViewById(R.id.faq_search_edittext);
		mSearchEditText.setOnEditorActionListener(mSearchEditorActionListener);
		
		mDefaultContainer = getView().findViewById(R.id.faq_default_container);
		
		mSearchKeywordTextView = (TextView) getView().findViewById(R.id.faq_search_keyword_textview);
		mSearchCloseButton = (Button) getView().findViewById(R.id.faq_search_close_button);
		mSearchCloseButton.setOnClickListener(mSearchCloseButtonClickListener);
		mFaqSearchResultListView = (ExpandableListView) getView().findViewById(R.id.faq_search_result_listview);
		// The search view gets its adapter here and again on every search, because a search with
		// no hits swaps in a different adapter on this same view.
		mFaqSearchResultExpandableListAdapter = new FAQExpandableListAdapter(getActivity(), mFaqSearchResultList);
		mFaqSearchResultListView.setAdapter(mFaqSearchResultExpandableListAdapter);
		
		mSearchContainer = getView().findViewById(R.id.faq_search_container);
		
		mFaqSignupButton = (Button) getView().findViewById(R.id.faq_signup_button);
		mFaqSignupButton.setOnClickListener(mFaqSingupButtonClickListener);
		mFaqSignupListView = (ExpandableListView) getView().findViewById(R.id.faq_signup_listview);
		mFaqSignupListView.setOnGroupClickListener(mFaqSignupListGroupClickListener);
		mFaqSignupExpandableListAdapter = new FAQExpandableListAdapter(getActivity(), mFaqSignupList);
		// Only the sign-up list gets the view reference and the group-click listener that flips
		// the row indicator.
		mFaqSignupExpandableListAdapter.setListView(mFaqSignupListView);
		mFaqSignupListView.setAdapter(mFaqSignupExpandableListAdapter);
		
		mFaqPlayingButton = (Button) getView().findViewById(R.id.faq_playing_button);
		mFaqPlayingButton.setOnClickListener(mFaqPlayingButtonClickListener);
		mFaqPlayingListView = (ExpandableListView) getView().findViewById(R.id.faq_playing_listview);
		mFaqPlayingExpandableListAdapter = new FAQExpandableListAdapter(getActivity(), mFaqPlayingList);
		mFaqPlayingListView.setAdapter(mFaqPlayingExpandableListAdapter);
		
		mFaqPaymentButton = (Button) getView().findViewById(R.id.faq_payment_button);
		mFaqPaymentButton.setOnClickListener(mFaqPaymentButtonClickListener);
		mFaqPaymentListView = (ExpandableListView) getView().findViewById(R.id.faq_payment_listview);
		mFaqPaymentExpandableListAdapter = new FAQExpandableListAdapter(getActivity(), mFaqPaymentList);
		mFaqPaymentListView.setAdapter(mFaqPaymentExpandableListAdapter);
		
		// The default tab is chosen before the fetch starts, so the redraw at the end of the fetch
		// always has a category to show.
		mFaqType = FAQType.SIGNUP;
		
		// Started last, after every view and adapter exists, because onPostExecute refills the
		// lists, notifies all three adapters and calls updateViews.
		mGetFaqThread = new GetFaqThread();
		mGetFaqThread.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateViews();
	}
	
	private void updateViews() {
		showFaq(mIsSearchMode, mFaqType);
	}
	
	/**
	 * In search mode only the containers swap, and button and list state is left as it was, so the
	 * previous tab reappears unchanged on return. Otherwise exactly one tab button is selected and
	 * only its list is visible; e.g. PLAYING selects the middle button and hides the sign-up and
	 * payment lists.
	 */
	private void showFaq(boolean isSearchMode, FAQType faqType) {
		if (isSearchMode == false) {
			mDefaultContainer.setVisibility(View.VISIBLE);
			mSearchContainer.setVisibility(View.GONE);
			
			switch (faqType) {
			case SIGNUP:
				mFaqSignupButton.setSelected(true);
				mFaqPlayingButton.setSelected(false);
				mFaqPaymentButton.setSelected(false);
				
				mFaqSignupListView.setVisibility(View.VISIBLE);
				mFaqPlayingListView.setVisibility(View.GONE);
				mFaqPaymentListView.setVisibility(View.GONE);
				break;
			case PLAYING:
				mFaqSignupButton.setSelected(false);
				mFaqPlayingButton.setSelected(true);
				mFaqPaymentButton.setSelected(false);
				
				mFaqSignupListView.setVisibility(View.GONE);
				mFaqPlayingListView.setVisibility(View.VISIBLE);
				mFaqPaymentListView.setVisibility(View.GONE);
				break;
			case PAYMENT:
				mFaqSignupButton.setSelected(false);
				mFaqPlayingButton.setSelected(false);
				mFaqPaymentButton.setSelected(true);
				
				mFaqSignupListView.setVisibility(View.GONE);
				mFaqPlayingListView.setVisibility(View.GONE);
				mFaqPaymentListView.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			mDefaultContainer.setVisibility(View.GONE);
			mSearchContainer.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onBackPressed() {
		
		// Returns true, consuming the press, only while results are shown, and switches back to
		// the tabs; otherwise false leaves the press to the caller.
		if (mIsSearchMode) {
			mIsSearchMode = false;
			updateViews();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Requests cancellation of the fetch; onPostExecute checks isCancelled and then leaves the
		// lists untouched.
		if (mGetFaqThread != null) mGetFaqThread.stop();
	}
	
	private OnEditorActionListener mSearchEditorActionListener = new OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				Log.d(TAG, "search click!");
				
				String searchKeyword = mSearchEditText.getText().toString();
				// A blank or whitespace-only keyword shows a toast and leaves the mode, the
				// results and the heading as they were.
				if (searchKeyword.trim().length() == 0) {
					Toast.makeText(getActivity(), "검색 키워드를 입력하세요", Toast.LENGTH_SHORT).show();
					return false;
				}
				
				// The resource string is a format template, and the untrimmed keyword fills its
				// placeholder.
				String searchTemplate = getActivity().getString(R.string.setup_faq_keyword_search_result);
				String searchResultString = String.format(searchTemplate, searchKeyword);
				mSearchKeywordTextView.setText(searchResultString);
				
				// Search runs over the three in-memory category lists, so it finds nothing until
				// the fetch has completed and only covers entries in categories 1 to 3.
				List<FAQ> allFAQList = new ArrayList<FAQ>();
				allFAQList.addAll(mFaqSignupList);
				allFAQList.addAll(mFaqPlayingList);
				allFAQList.addAll(mFaqPaymentList);
				
				// the keyword is matched as literal text
				Pattern searchPattern = Pattern.compile(String.format(".*%s.*", Pattern.quote(searchKeyword)), Pattern.DOTALL);
				// The .* on both sides, together with DOTALL, turns matches() into a
				// case-sensitive contains test that also spans line breaks; e.g. the keyword card
				// matches an answer reading "Pay by" followed by a newline and "card here".
				List<FAQ> searchFAQList = new ArrayList<FAQ>();
				
				// The else-if adds each FAQ at most once even when both its question and its
				// answer match; results keep the combined order, sign-up first, then playing, then
				// payment.
				for (FAQ faq : allFAQList) {
					if (searchPattern.matcher(faq.getQuestion()).matches()) {
						searchFAQList.add(faq);
					} else if (searchPattern.matcher(faq.getAnswer()).matches()) {
						searchFAQList.add(faq);
					}
				}
				
				mFaqSearchResultList.clear();
				mFaqSearchResultList.addAll(searchFAQList);
				
				// With no hits the view gets a separate empty adapter, which is why the real
				// adapter has to be set back whenever results exist.
				if (mFaqSearchResultList.size() > 0) {
					mFaqSearchResultListView.setAdapter(mFaqSearchResultExpandableListAdapter);
				} else {
					mFaqSearchResultListView.setAdapter(new FAQEmptyExpandableListAdapter(getActivity()));
				}
				
				mIsSearchMode = true;
				
				updateViews();
				
				v.clearFocus();
			}
			
			return false;
		}
	};
	
	private OnClickListener mSearchCloseButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			mIsSearchMode = false;
			updateViews();
		}
	};
	
	private OnClickListener mFaqSingupButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			mIsSearchMode = false;
			mFaqType = FAQType.SIGNUP;
			updateViews();
		}
	};
	
	private OnClickListener mFaqPlayingButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			mIsSearchMode = false;
			mFaqType = FAQType.PLAYING;
			updateViews();
		}
	};
	
	private OnClickListener mFaqPaymentButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			mIsSearchMode = false;
			mFaqType = FAQType.PAYMENT;
			updateViews();
		}
	};
	
	private OnGroupClickListener mFaqSignupListGroupClickListener = new OnGroupClickListener() {
		
		@Override
		public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
			Log.d(TAG, "onGroupClick, view:" + view + ", groupPosition:" + groupPosition + ", id:" + id);
			
			ImageView faqIndicatorImageView = (ImageView) view.findViewById(R.id.faq_indicator_imageview);
			
			// Runs before the list toggles the group, since returning false leaves expansion to
			// the view, so the indicator is set from the state before the click: selected when the
			// group was expanded and is now collapsing.
			faqIndicatorImageView.setSelected(parent.isGroupExpanded(groupPosition));
			
			return false;
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The session opened here is closed in onStop.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
	
	/**
	 * Fetches the whole FAQ list in doInBackground and applies it in onPostExecute; start and stop
	 * wrap execute and cancel, and the fragment holds one instance for its lifetime.
	 */
	private class GetFaqThread extends AsyncTask<Void, Void, List<FAQ>> {
		
		public void start() {
			execute();
		}
		
		public void stop() {
			cancel(true);
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<FAQ> doInBackground(Void... params) {
			if (isCancelled()) return null;
			
			return CmsClient.getInstance().getFAQs();
		}
		
		@Override
		protected void onPostExecute(List<FAQ> result) {
			if (isCancelled()) return;
			// A null result keeps whatever the lists already held, so the screen stays as it was.
			if (result == null) return;
			
			mFaqSignupList.clear();
			mFaqPlayingList.clear();
			mFaqPaymentList.clear();
			
			for (FAQ faq : result) {
				// Category 1 goes to sign-up, 2 to playing and 3 to payment; any other value is
				// dropped and never appears in the tabs or in search.
				switch (faq.getCategory()) {
				case 1:
					mFaqSignupList.add(faq);
					break;
				case 2:
					mFaqPlayingList.add(faq);
					break;
				case 3:
					mFaqPaymentList.add(faq);
					break;
				}
			}
			
			// All three adapters are notified only after every list is refilled, and then
			// updateViews restores visibility for the current mode and tab.
			mFaqSignupExpandableListAdapter.notifyDataSetChanged();
			mFaqPlayingExpandableListAdapter.notifyDataSetChanged();
			mFaqPaymentExpandableListAdapter.notifyDataSetChanged();
			
			updateViews();
		}
	}
	
	/**
	 * Tabs of the default view; showFaq maps each value to one button and one list.
	 */
	private enum FAQType {
		SIGNUP, PLAYING, PAYMENT;
	}
}
