/*
 * Shows and dismisses a single non-cancelable "Please wait..." dialog kept in a static field, and
 * shows short toasts.
 */
package com.seltatia.projectx.xb.patcher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

// 提示: 等待对话框和Toast
public class PromptManager {

	private static ProgressDialog dialog;

	public static void showProgressDialog(Activity activity) {
		dialog = new ProgressDialog(activity);
		dialog.setMessage("Please wait...");
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void closeProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The field is cleared whatever the dialog's state, so a second close does nothing.
		dialog = null;
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
