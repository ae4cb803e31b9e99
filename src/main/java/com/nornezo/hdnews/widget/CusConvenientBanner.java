/*
 * Banner carousel that keeps its parent from stealing touches once a parent is set. Each of the
 * three touch hooks asks mParentView not to intercept, for any action other than ACTION_UP, and
 * then defers to the ConvenientBanner handling. A gesture that starts inside the banner therefore
 * stays with the banner, even if the surrounding container also scrolls.
 */
package com.nornezo.hdnews.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bigkoo.convenientbanner.ConvenientBanner;

public class CusConvenientBanner<T> extends ConvenientBanner {
	/**
	 * While this is null, the banner sends no disallow requests and behaves like a plain
	 * ConvenientBanner.
	 */
	private ViewGroup mParentView;

	public void setParentView(ViewGroup parentView) {
		this.mParentView = parentView;
	}

	public CusConvenientBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CusConvenientBanner(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mParentView != null) {
			// ACTION_UP is skipped because the gesture is ending, so there is nothing left to
			// protect from interception.
			if (ev.getAction() != MotionEvent.ACTION_UP)
				mParentView.requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mParentView != null) {
			if (event.getAction() != MotionEvent.ACTION_UP)
				mParentView.requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mParentView != null) {
			if (ev.getAction() != MotionEvent.ACTION_UP)
				mParentView.requestDisallowInterceptTouchEvent(true);
		}
		return super.onInterceptTouchEvent(ev);
	}
}
