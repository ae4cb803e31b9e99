/*
 * Callback through which ObservableScrollView reports its new and previous scroll offsets.
 */
package com.nornezo.hdnews.components;

/**
 * 滑动的回调接口
 */
public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy);
}
