package com.garnodor.zendator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public abstract class BaseFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = BaseFragment.class.getSimpleName();

	/**
	 * @return 프래그먼트의 뒤로가기에 대해 처리했으면 true, 처리하지 않았으면 false.
	 *         프래그먼트에서 뒤로가기를 처리하지 않으면, 컨테이너 액티비티 에서 처리한다. 뒤로가기를 처리한 경우,
	 *         액티비티에서 보통 적용되는 백스택을 빼는 처리를 하지 않는다.
	 */
	public boolean onBackPressed() {
		try {
			FragmentManager fm = getChildFragmentManager();
			if(fm != null && fm.getBackStackEntryCount() > 0) {
				getChildFragmentManager().popBackStack();
				return true;
			}
		} catch(Exception e) {
		}
		return false;
	}
}
