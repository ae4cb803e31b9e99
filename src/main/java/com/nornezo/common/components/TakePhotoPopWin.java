/*
 * Bottom pop-up for TakePhotoActivity offering album pick, delete and cancel. showAtBottom dims
 * the activity window and sets texts by mode, and dismiss restores full opacity; every button path
 * ends in dismiss, so the window is undimmed whenever the pop-up closes through those paths.
 * Delete is reported through an optional OnDelClickedListener, while the album choice calls the
 * activity directly.
 */
package com.nornezo.common.components;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nornezo.R;
import com.nornezo.activitys.TakePhotoActivity;

public class TakePhotoPopWin implements View.OnClickListener {

	private PopupWindow popupWindow;

	private LinearLayout takePhoto, cancelButton,del_photo;
	private TextView title ,album;
	private View contentView;
	private View parentView;

	private OnDelClickedListener delBtnClickedListener;
	private TakePhotoActivity context;
	private boolean isShow = false;

	public TakePhotoPopWin(View parent,TakePhotoActivity context) {
		parentView = parent;
		this.context = context;
		// Inflated with a null parent, so the size comes from the width and height set on the
		// pop-up below.
		contentView = LayoutInflater.from(context).inflate(R.layout.take_photo_popwin, null);
		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(contentView);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.popwin_updown_anim);

		album = (TextView) contentView.findViewById(R.id.take_photo_from_album_or_change_txt);
		title = (TextView) contentView.findViewById(R.id.take_photo_title_txt);
		cancelButton = (LinearLayout) contentView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		del_photo = (LinearLayout) contentView.findViewById(R.id.del_photo);
		del_photo.setOnClickListener(this);
		takePhoto = (LinearLayout) contentView.findViewById(R.id.take_photo_from_album);
		takePhoto.setOnClickListener(this);
		// Taps on the background of the content close the pop-up; the three buttons take their own
		// clicks first.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		// Outside touches do not close it, so closing runs through dismiss, which is what restores
		// the window alpha.
		popupWindow.setOutsideTouchable(false);
	}

	/**
	 * flag 0 shows the feedback title and album text with delete hidden; any other value shows the
	 * edit texts with delete visible.
	 */
	public void showAtBottom(int flag) {
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		lp.alpha = 0.6f;
		context.getWindow().setAttributes(lp);
		isShow = true;
		album.setText(flag==0?"从相册中获取":"更改图片");
		title.setText(flag==0?"反馈图片信息":"编辑");
		del_photo.setVisibility(flag==0?View.GONE:View.VISIBLE);
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Does not dim the window or set the texts, so it shows whatever the last showAtBottom left.
	 */
	public void showAtRight() {
		popupWindow.showAtLocation(parentView, Gravity.RIGHT, 0, 0);
		isShow = true;
	}

	public void dismiss() {
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		lp.alpha = 1f;
		context.getWindow().setAttributes(lp);
		isShow = false;
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}
	
	@Override
	public void onClick(View view) {
		if(view == cancelButton){
			dismiss();
		}else if (view == del_photo){
			if(delBtnClickedListener!=null){
				delBtnClickedListener.onClicked();
			}
			dismiss();
		}else if (view == takePhoto){
			context.takePhotoFromAlbum();
			dismiss();
		}
	}

	public void setChoiceButtonClickedListener(OnDelClickedListener clickedListener) {
		delBtnClickedListener = clickedListener;
	}
	public interface OnDelClickedListener {
		void onClicked();
	}

}
