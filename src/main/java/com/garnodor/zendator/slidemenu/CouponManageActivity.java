/*
 * Shows the user's coupons, lets them register a new coupon from a three-part code, and lets them
 * use a coupon that is still usable. onCreate wires the views, hides the list and starts
 * CouponLoader. RegisterCoupon sends the joined code and reloads the list on success. Tapping a
 * usable row opens a confirm dialog that runs UseCoupon, which then starts CouponLoader and
 * PurchaseListLoader. The adapter and CouponLoader share one mCouponContentList. Server replies
 * are short codes, compared with the constants below to pick a toast.
 */
package com.garnodor.zendator.slidemenu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.Coupon;
import com.garnodor.zendator.ui.dialog.CouponDialog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CouponManageActivity extends AppCompatActivity{
	private static final String TAG = "CouponManageActivity";

	/**
	 * Success code in both the register and the use replies. The other constants are error codes,
	 * each mapped to a toast. A reply that matches none of the checked codes gets the generic
	 * database-error message.
	 */
	private static final String NA = "NA";
	private static final String EXCOD = "EXCOD";
	private static final String NXUSR = "NXUSR";
	private static final String CPREG = "CPREG";
	private static final String EXDAT = "EXDAT";
	private static final String CPUSE = "CPUSE";
	private static final String NTDID = "NTDID";
	private static final String NDUID = "NDUID";
	private static final String DIBLK = "DIBLK";
	private static final String STUSE = "STUSE"; //사용 불가능 쿠폰
	private static final String NOCNT = "NOCNT"; //콘텐츠 없음
	private static final String NOMAT = "NOMAT"; //콘텐츠와 쿠폰아이디 불일치
	private static final String NOCPN = "NOCPN"; //쿠폰 없음
	private static final String NOUSR = "NOUSR";
	private static final String NCDUS = "NCDUS";
	
	private static final String DBERR ="DBERR";
	
	private ListView mCouponListView;
	private Button mRegisterButton;

	private EditText mCouponDigitNumber_01;
	private EditText mCouponDigitNumber_02;
	private EditText mCouponDigitNumber_03;

	/**
	 * The adapter keeps this same instance. CouponLoader clears and refills it in place rather
	 * than assigning a new list, so the adapter keeps seeing the current data.
	 */
	private List<Coupon> mCouponContentList;
	private CouponListAdapter mCouponAdapter;

	private LinearLayout mListContainer;
	private TextView mNoCouponList;
	private ProgressBar mLoadCoupon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView( R.layout.fragment_setup_coupon_management);
		getSupportActionBar().setLogo(R.drawable.ic_ab_logo);
		getSupportActionBar().setTitle("쿠폰");
		// AppCompat's action bar has no view with android.R.id.home, so there may be no icon to pad.
		ImageView icon = (ImageView) findViewById(android.R.id.home);
		if (icon != null) {
			icon.setPadding(0, 0, 10, 0 );
		}

		// Must exist before the adapter is built below, because the adapter stores this reference.
		mCouponContentList = new ArrayList<Coupon>();

		mListContainer = (LinearLayout) findViewById(R.id.listContainer);
		mNoCouponList = (TextView) findViewById(R.id.noCouponList);
		mLoadCoupon = (ProgressBar) findViewById(R.id.loadCoupon);

		mCouponListView = (ListView) findViewById(R.id.couponListView);
		mRegisterButton = (Button) findViewById(R.id.setup_register_button);
		mCouponDigitNumber_01 = (EditText) findViewById(R.id.couponDigitNumber_01);
		mCouponDigitNumber_01.addTextChangedListener(mReg_01_TextWatcher);
		mCouponDigitNumber_02 = (EditText) findViewById(R.id.couponDigitNumber_02);
		mCouponDigitNumber_02.addTextChangedListener(mReg_02_TextWatcher);
		mCouponDigitNumber_03 = (EditText) findViewById(R.id.couponDigitNumber_03);
		
		mRegisterButton.setOnClickListener(registerClickListener);
		
		mCouponAdapter = new CouponListAdapter( CouponManageActivity.this, mCouponContentList);
		mCouponListView.setAdapter(mCouponAdapter);
		
		// Starts with the "no coupons" text showing and the list hidden. Only CouponLoader
		// switches the list on, and only when the server returns real coupons.
		setCouponListVisibility(false);
		new CouponLoader().execute();
	}
	
	/**
	 * Moves focus on to the second box when the first reaches exactly 5 characters, matching the
	 * 5-character length the register button checks. Text that jumps past 5 at once, such as a
	 * 6-character paste, does not move focus.
	 */
	private TextWatcher mReg_01_TextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() == 5 ) {
				mCouponDigitNumber_02.requestFocus();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Same idea for the second box at exactly 4 characters. The third box has no watcher, since
	 * nothing follows it.
	 */
	private TextWatcher mReg_02_TextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() == 4) {
				mCouponDigitNumber_03.requestFocus();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	View.OnClickListener registerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String first = mCouponDigitNumber_01.getText().toString();
			String second = mCouponDigitNumber_02.getText().toString();
			String third = mCouponDigitNumber_03.getText().toString();

			// Every failure shows the same error toast, so the user is not told which part is
			// wrong. For example, a first part of "1234 " trims to 4 characters and fails the
			// check for 5.
			if ( TextUtils.isEmpty(first) || TextUtils.isEmpty(second)
					|| TextUtils.isEmpty(third)) {
				Toast.makeText(CouponManageActivity.this,
						R.string.setup_coupon_error, Toast.LENGTH_SHORT).show();
			} else if (first.trim().length() != 5) {
				Toast.makeText(CouponManageActivity.this,
						R.string.setup_coupon_error, Toast.LENGTH_SHORT).show();				
			} else if (second.trim().length() != 4) {
				Toast.makeText(CouponManageActivity.this,
						R.string.setup_coupon_error, Toast.LENGTH_SHORT).show();				
			} else if (third.trim().length() != 4) {
				Toast.makeText(CouponManageActivity.this,
						R.string.setup_coupon_error, Toast.LENGTH_SHORT).show();				
			} else {
				Util.hideKeyBoard(CouponManageActivity.this, mCouponDigitNumber_03);
				// The three parts are joined as 5-4-4 with hyphens, giving a 15-character code.
				// The lengths are checked on trimmed text, and the trimmed text is sent.
				new RegisterCoupon().execute(
						first.trim() + "-" + second.trim() + "-" + third.trim()
						);				
			}
		}	
	};

	//쿠폰 입력란 초기화
	private void clearCoupon() {
		// Called after a successful registration and when the server blocks registration (DIBLK).
		mCouponDigitNumber_01.setText("");
		mCouponDigitNumber_02.setText("");
		mCouponDigitNumber_03.setText("");		
	}
	
	//쿠폰 등록 입력 활성화/비활성화
	private void enableRegisterCoupon(boolean flag) {
		// Turned off by a DIBLK reply or by the block flag CouponLoader receives. Only
		// CouponLoader turns it back on, when that flag is false.
		mCouponDigitNumber_01.setEnabled(flag);
		mCouponDigitNumber_02.setEnabled(flag);
		mCouponDigitNumber_03.setEnabled(flag);
		mRegisterButton.setEnabled(flag);
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	//등록일 역순으로 정렬
	private void sort(List<Coupon> coupons){
		// Swapping the operands (rhs against lhs) gives descending order. If A's registration date
		// compares greater than B's, A is listed first.
		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon lhs, Coupon rhs) {
				return rhs.getRegDate().compareTo(lhs.getRegDate());
			}
		});
	}

	/**
	 * true shows the list container and hides the empty-state text. INVISIBLE rather than GONE
	 * keeps both views' space in the layout.
	 */
	private void setCouponListVisibility(boolean flag){
		if (flag) {
			mNoCouponList.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.VISIBLE);
		}else {
			mNoCouponList.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
		}
	}

	//쿠폰 상태 표시 (사용가능, 만료, 사용됨, 사용정지)
	private class CouponListAdapter extends BaseAdapter{

		/**
		 * Stored as the row view's tag, so a recycled row reuses its four TextViews without
		 * calling findViewById again.
		 */
		private class ViewHolder {
			public TextView mCouponKind;
			public TextView mCouponNumber;
			public TextView mValidPeriod;
			public TextView mStatus;
		}

		private static final int TYPE_MAX_COUNT = 2;
		/**
		 * One field for the whole adapter, holding the most recently opened confirm dialog. Its
		 * buttons dismiss through this field.
		 */
		private CouponDialog mDialog;
		private Activity mActivity;
		private LayoutInflater mInflater;
		private Resources mRes;
		private List<Coupon> mCouponContentList;
		/**
		 * Today's date as yyyyMMdd, computed once when the adapter is built. It is compared as a
		 * string with each coupon's expiry date.
		 */
		private String mDate;

		public CouponListAdapter(Activity activity, List<Coupon> couponList){
			mActivity = activity;
			mCouponContentList = couponList;
			mInflater = mActivity.getLayoutInflater();
			mRes = mActivity.getResources();
			
			// A fixed-width, all-digit form makes string comparison follow date order, which the
			// expiry check in getView relies on.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			mDate = format.format (new Date( System.currentTimeMillis()));		
		}

		@Override
		public int getCount(){
			return mCouponContentList.size();
		}

		@Override
		public Object getItem( int position) {
			return mCouponContentList.get( position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView (final int position, View convertView, ViewGroup parent){
			// Inflates a new row only when no recycled view is offered. Otherwise the holder
			// stored in the view's tag is reused.
			if (convertView == null ) {
				convertView = mInflater.inflate( R.layout.list_item_setup_coupon_management, null);
				ViewHolder holder = new ViewHolder();
				holder.mCouponKind = (TextView) convertView.findViewById(R.id.coupon_kind);
				holder.mCouponNumber = (TextView) convertView.findViewById(R.id.coupon_number);
				holder.mValidPeriod = (TextView) convertView.findViewById(R.id.valid_period);
				holder.mStatus = (TextView) convertView.findViewById(R.id.status);

				convertView.setTag( holder);
			}

			final ViewHolder holder = (ViewHolder)convertView.getTag();

			final Coupon coupon = mCouponContentList.get(position);
			holder.mCouponKind.setText(coupon.getContentName());
			holder.mCouponNumber.setText(coupon.getCouponNum());
			holder.mValidPeriod.setText(convert(coupon.getDate()));

			// A suspended coupon is marked suspended and greyed before its status is looked at, so
			// suspension overrides every status.
			if (coupon.getSuspend()) {
				holder.mStatus.setText( R.string.setup_coupon_suspend);
				setTextColor(false, holder.mCouponKind, holder.mCouponNumber,
						holder.mValidPeriod, holder.mStatus);
			} else {
				// Status "R" is decided by date. An expiry earlier than today means expired; an
				// expiry equal to or later than today means usable, since only a negative
				// comparison expires it.
				if (coupon.getStatus().equals("R")) {

					// 현재날짜와 만료날짜 비교
					if (coupon.getDate().toString().compareTo(mDate.toString()) < 0) {
						holder.mStatus.setText( R.string.setup_coupon_expired);
						setTextColor(false, holder.mCouponKind, holder.mCouponNumber,
								holder.mValidPeriod, holder.mStatus);
					} else {
						holder.mStatus.setText( R.string.setup_coupon_usable);
						setTextColor(true, holder.mCouponKind, holder.mCouponNumber,
								holder.mValidPeriod, holder.mStatus);
					}

				} else if (coupon.getStatus().equals("U")) {
					// A used coupon keeps the normal colours. Its row still ignores taps, because
					// the click handler acts only on the usable label.
					holder.mStatus.setText( R.string.setup_coupon_used);
					setTextColor(true, holder.mCouponKind, holder.mCouponNumber,
							holder.mValidPeriod, holder.mStatus);
				} else {
					// Any status other than "R" or "U" is shown as expired.
					holder.mStatus.setText( R.string.setup_coupon_expired);
					setTextColor(false, holder.mCouponKind, holder.mCouponNumber,
							holder.mValidPeriod, holder.mStatus);
				}
			}
			// A new listener is set on every bind, so a recycled row never keeps a listener for
			// its old coupon. The handler reads the status text just set and does nothing unless
			// it equals the usable string.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (holder.mStatus.getText()
							.equals(mRes.getString( R.string.setup_coupon_usable))) {
						mDialog = new CouponDialog(mActivity,
								String.format(mRes.getString( R.string.coupon_use_message), coupon.getContentName()));
						Point screenSize = Util.getScreenSize();
						// Dialog width is the screen width minus 100 pixels. Its height wraps its
						// content.
						FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( screenSize.x - 100, FrameLayout.LayoutParams.WRAP_CONTENT);
						mDialog.setDialogWidth( param);
						mDialog.show();
						mDialog.getCancel().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
							}
						});
						mDialog.getConfirm().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								mDialog.dismiss();
								// The ids come from the coupon this row was bound to, captured
								// when the listener was created.
								int cpID = coupon.getId();
								String ctID = coupon.getContentId();

								new UseCoupon(cpID, ctID).execute();
							}
						});
					} 

				}
			});
			return convertView;
		}

	/**
	 * Inserts a dot after the 4th and 6th characters. For example, "12345678" becomes
	 * "1234.56.78". The string needs at least 6 characters, or substring throws.
	 */
	private String convert(String s) {
		return s.substring(0, 4) + "." + s.substring(4, 6) + "."
				+ s.substring(6);
	}

	/**
	 * true uses the active palette, with the coupon number in main_color and the rest in nero.
	 * false paints all four texts expired_color.
	 */
	private void setTextColor(boolean flag,TextView kind,
			TextView number, TextView date,
			TextView status) {
			if (flag) {

				kind.setTextColor(mRes.getColor(R.color.nero));
				number.setTextColor(mRes.getColor(R.color.main_color));
				date.setTextColor(mRes.getColor(R.color.nero));
				status.setTextColor(mRes.getColor(R.color.nero));
			} else {
				kind.setTextColor(mRes.getColor(R.color.expired_color));
				number.setTextColor(mRes.getColor(R.color.expired_color));
				date.setTextColor(mRes.getColor(R.color.expired_color));
				status.setTextColor(mRes.getColor(R.color.expired_color));
			}
		}
	}
	
	/**
	 * 쿠폰 등록
	 *
	 */
	private class RegisterCoupon extends AsyncTask<String, Void, List<Coupon>> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute. Touching outside it does not
		 * close it.
		 */
		private ProgressDialog mProgressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = new ProgressDialog(CouponManageActivity.this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(getString(R.string.registering_coupon));
			mProgressDialog.show();
		}


		@Override
		protected List<Coupon> doInBackground(String... args) {
			if (isCancelled()) {
				return null;
			}

			// args[0] is the hyphen-joined code from the register button. Only the first element's
			// error code is read later.
			List<Coupon> coupons = CmsClient.getInstance().registerCoupon(args[0]);
			if (isCancelled()) {
				return null;
			}

			return coupons;
		}

		@Override
		protected void onPostExecute(List<Coupon> coupon) {

			// Dismissed before any result check, so the dialog closes on every path, including
			// errors.
			if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}



			// null comes from a cancellation inside doInBackground or from registerCoupon itself.
			// Either way it is reported as a server error.
			if (coupon == null) {
				Toast.makeText(CouponManageActivity.this,
						R.string.server_error, Toast.LENGTH_SHORT).show();
				return;
			}

			if (isCancelled()) {
				return;
			}
			// Expects the reply to hold at least one element, whose error field carries the result
			// code.
			String result = coupon.get(0).getError();
			if ( result.equals( NA)) {
				clearCoupon();
				Toast.makeText(CouponManageActivity.this,
						R.string.success_register_coupon,
						Toast.LENGTH_SHORT).show();
				
				// Reloads the list so the newly registered coupon appears.
				new CouponLoader().execute();
			} else if (result.equals(EXCOD)) {
				Toast.makeText(CouponManageActivity.this,
						R.string.no_exist_coupon_code,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals(NXUSR)) {
				Toast.makeText(CouponManageActivity.this,
						R.string.no_exist_user_id,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals(CPREG)) {
				Toast.makeText(CouponManageActivity.this,
						R.string.already_registered_coupon,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals(EXDAT)) {
				Toast.makeText(CouponManageActivity.this,
						R.string.expired_coupon,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals(CPUSE)) {
				Toast.makeText(CouponManageActivity.this,
						R.string.already_used_coupon,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals(NTDID)) {
				Toast.makeText(CouponManageActivity.this,
						R.string.unregistered_device,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals(NDUID)) {
				Toast.makeText(CouponManageActivity.this,
						R.string.different_device_user,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals(DIBLK)) {
				// Registration stays disabled after this until a later CouponLoader receives a
				// block flag of false.
				clearCoupon();
				enableRegisterCoupon(false);
				Toast.makeText(CouponManageActivity.this,
						R.string.block_coupon_registration_message,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals(STUSE)) {
				Toast.makeText(CouponManageActivity.this,
						R.string.unavailable_coupon,
						Toast.LENGTH_SHORT).show();
			} else {
				// Codes that are not checked here, such as NOCNT, NOMAT, NOCPN or NCDUS, also end
				// up in this generic message.
				Toast.makeText(CouponManageActivity.this,
						R.string.no_db_error,
						Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	//쿠폰 리스트 로딩
	private class CouponLoader extends AsyncTask<String, Void, List<Coupon>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Spinner shown while loading. onPostExecute hides it first, on every path.
			mLoadCoupon.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Coupon> doInBackground(String... args) {
			if (isCancelled()) {
				return null;
			} 

			List<Coupon> couponList = CmsClient.getInstance().getCouponList();

			if (isCancelled()) {
				return null;
			}
			return couponList;
		}

		@Override
		protected void onPostExecute(List<Coupon> couponList) {
			mLoadCoupon.setVisibility(View.INVISIBLE);

			// On null or cancellation, the list is hidden but mCouponContentList keeps its earlier
			// rows.
			if (couponList == null) {
				setCouponListVisibility(false);
				return;
			}

			if (isCancelled()) {
				setCouponListVisibility(false);
				return;	
			}
			
			// The first element's block flag alone decides whether the register inputs are
			// enabled. This runs before the empty check, so a placeholder element with no coupon
			// number still applies the block.
			if (couponList.get(0).getBlock()) {
				enableRegisterCoupon(false);
				Toast.makeText(CouponManageActivity.this, R.string.block_coupon_registration_message, Toast.LENGTH_SHORT).show();
			} else {
				enableRegisterCoupon(true);
			}
			
			// A single element with a null coupon number means the user has no coupons. The method
			// then returns before the shared list is cleared, so the earlier rows stay in the
			// adapter while the list is hidden.
			if (couponList.size() == 1) {
				if (couponList.get(0).getCouponNum() == null) {
					setCouponListVisibility(false);
					return;
				} else {
					setCouponListVisibility(true);
				}

			} else {
				// Sorted only when there are two or more elements, since one real coupon needs no
				// ordering.
				sort(couponList);
				setCouponListVisibility(true);
			}
			// Replaces the contents in place, then tells the adapter, so the ListView redraws from
			// the same list object.
			mCouponContentList.clear();
			mCouponContentList.addAll( couponList);
			mCouponAdapter.notifyDataSetChanged();
		}
	}
	
	//쿠폰 사용
	private class UseCoupon extends AsyncTask<Void, Void, String> {
		private ProgressDialog mProgressDialog = null;
		/**
		 * Coupon id and content id taken from the row the user confirmed, and passed unchanged to
		 * requestCoupon.
		 */
		private int mCouponId;
		private String mContentId;


		public UseCoupon(int couponId, String contentId){
			mCouponId = couponId;
			mContentId = contentId;
		}

		@Override
		protected String doInBackground(Void... params) {
			// requestCoupon's reply is a result code string. null is treated as a server failure
			// in onPostExecute.
			String coupon = CmsClient.getInstance().requestCoupon( mCouponId, mContentId);
			if (isCancelled()) {
				return null;
			} 
			return coupon;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(CouponManageActivity.this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(getString(R.string.processing_coupon));
			mProgressDialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Dismissed before the result is read, so the progress dialog never stays open.
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			// A null result shows the server error and starts no reload.
			if(result == null){
				Toast.makeText(CouponManageActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
			}else {
				if (result.equals(NA)) {
					//쿠폰 사용 성공
					Toast.makeText(CouponManageActivity.this, R.string.success_use_coupon, Toast.LENGTH_SHORT).show();
				} else if (result.equals(NOCPN)) {
					Toast.makeText(CouponManageActivity.this, R.string.invalid_coupon, Toast.LENGTH_SHORT).show();
				} else if (result.equals(NOCNT)) {
					Toast.makeText(CouponManageActivity.this, R.string.invalid_content, Toast.LENGTH_SHORT).show();
				} else if (result.equals(NOMAT)) {
					Toast.makeText(CouponManageActivity.this, R.string.different_items, Toast.LENGTH_SHORT).show();
				} else if (result.equals(NOUSR)) {
					Toast.makeText(CouponManageActivity.this, R.string.no_exist_user_id, Toast.LENGTH_SHORT).show();
				} else if (result.equals(EXDAT)) {
					Toast.makeText(CouponManageActivity.this, R.string.expired_coupon, Toast.LENGTH_SHORT).show();
				} else if (result.equals(CPUSE)) {
					Toast.makeText(CouponManageActivity.this, R.string.already_used_coupon, Toast.LENGTH_SHORT).show();
				} else if (result.equals(NTDID)) {
					Toast.makeText(CouponManageActivity.this, R.string.unregistered_device, Toast.LENGTH_SHORT).show();
				} else if (result.equals(NDUID)) {
					Toast.makeText(CouponManageActivity.this, R.string.different_device_user, Toast.LENGTH_SHORT).show();
				} else if (result.equals(STUSE)) {
					Toast.makeText(CouponManageActivity.this, R.string.unavailable_coupon, Toast.LENGTH_SHORT).show();
				} else if (result.equals(NCDUS)) {
					Toast.makeText(CouponManageActivity.this, R.string.no_matched_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(CouponManageActivity.this, R.string.no_db_error, Toast.LENGTH_SHORT).show();
				}
			
				// Any non-null reply, success or error, reloads the coupon list and refetches
				// purchases, so row statuses come from the server again.
				new CouponLoader().execute();
				new PurchaseListLoader().execute();
				
			}
		}
	}
	
	/**
	 * Only asks CmsClient to fetch all purchase lists. It returns nothing and updates no view
	 * here.
	 */
	private class PurchaseListLoader extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			
			CmsClient.getInstance().fetchAllPurchaseList();
			return null;
		}
		
	}


	@Override
	protected void onStop(){
		super.onStop();
		// Ends the Flurry analytics session that onStart opened, so each start/stop pair forms one
		// session.
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
}
