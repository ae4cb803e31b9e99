/*
 * The grid registers itself as its own scroll listener and calls onMore when scrolling stops with
 * the last item on screen. isLoadingMore holds back further calls until the owner clears it.
 */
package com.nornezo.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * GridView that asks its OnRefreshListener for more items when scrolled to the last row. No
 * further request is made until onMoreComplete is called.
 */
public class LoadMoreGridView extends GridView implements AbsListView.OnScrollListener {

    private OnRefreshListener mListener;
    /**
     * Set when onMore fires and cleared by onMoreComplete; while it is true, further stops at the
     * bottom are ignored.
     */
    private boolean isLoadingMore = false;

    public LoadMoreGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If anything later calls setOnScrollListener on this view, that listener replaces this
        // one and the load-more trigger stops.
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void onMoreComplete() {
        isLoadingMore = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Checked only when scrolling comes to rest, so one fling fires at most once. An empty
        // grid never fires.
        if (scrollState == SCROLL_STATE_IDLE && !isLoadingMore && mListener != null
                && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            // Set before calling onMore, so a listener that calls onMoreComplete straight away is
            // not undone afterwards.
            isLoadingMore = true;
            mListener.onMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnRefreshListener {
        void onMore();
    }
}
