/*
 * Keeps one progress dialog in a static field shared by all callers: display shows it only if none
 * is showing, show replaces it every time, and closeDialog or the back key dismisses it. Errors
 * during creation and showing are swallowed.
 */
package com.nornezo.common.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;

public class MyProgressDialog extends ProgressDialog {

	private static MyProgressDialog dialog = null;

	public MyProgressDialog(Activity activity) {
		super(activity);
	}

	/**
	 * Goes to show, not display, so the default message replaces any open dialog.
	 */
	public static void display(Activity activity){
		if(activity!=null){
			show(activity, "正在加载中……");
		}
	}
	public static void display(Activity activity, String message) {
		try {
			// When a dialog is already showing, the new message is ignored.
			if(dialog==null || !dialog.isShowing()){
				dialog = null;
				dialog = new MyProgressDialog(activity);
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setMessage(message);
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.show();
			}
		} catch (Exception e) {
		}
	}

	//任何情况下都显示
	public static void show(Activity activity, String message) {
		try {
			closeDialog();
				dialog = null;
			dialog = new MyProgressDialog(activity);
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setMessage(message);
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.show();
		} catch (Exception e) {
		}
	}

	public static boolean isShow(){
		return dialog!=null && dialog.isShowing();
	}

	public static void closeDialog() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				// Not reached if dismiss throws, so the reference stays set.
				dialog = null;
			}
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onBackPressed() { // 用户按后退按钮时,关闭对话框
		closeDialog();
	}
}
