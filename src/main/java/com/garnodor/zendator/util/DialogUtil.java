package com.garnodor.zendator.util;

import android.content.Context;

import com.garnodor.zendator.ui.dialog.NotFoundExternalSdCardDialog;

/**
 * 다이얼로그 메시지 관련 유틸 클래스 (필요한 다이얼로그 사용하는 부분에 반정형 형태로 아래에 정의)
 *
 */
public class DialogUtil {
	
	/**
	 * Shows the dialog at once and returns it so the caller can dismiss it.
	 */
	public static NotFoundExternalSdCardDialog showNotFoundExternalSdCardDialog(Context context) {
		NotFoundExternalSdCardDialog dialog = new NotFoundExternalSdCardDialog(context);
		dialog.show();
		return dialog;
	}
}
