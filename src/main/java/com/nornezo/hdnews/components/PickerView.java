package com.nornezo.hdnews.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器. The middle item of the list is the selected one and is drawn largest in the centre,
 * its neighbours smaller and fainter. Dragging turns the list round (it wraps), and when the
 * finger is lifted the selected text is reported.
 */
public class PickerView extends View {

    private List<String> mDataList = new ArrayList<>();
    private onSelectListener mSelectListener;
    private Paint mPaint;
    private float mMaxTextSize;
    private float mMinTextSize;
    private float mRowHeight;
    private float mLastDownY;
    /**
     * How far the rows are dragged from their rest positions, in px.
     */
    private float mMoveLen = 0;

    public interface onSelectListener {
        void onSelect(String text);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mMaxTextSize = 22 * density;
        mMinTextSize = 14 * density;
        mRowHeight = 2 * mMaxTextSize;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
    }

    public void setData(List<String> datas) {
        mDataList = new ArrayList<>(datas);
        mMoveLen = 0;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int middle = mDataList.size() / 2;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < mDataList.size(); i++) {
            float offset = (i - middle) * mRowHeight + mMoveLen;
            // 1 in the centre, falling to 0 at the top and bottom edges.
            float scale = Math.max(0, 1 - Math.abs(offset) / centerY);
            mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * scale);
            mPaint.setAlpha((int) (80 + 175 * scale));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            float baseline = centerY + offset - (fm.ascent + fm.descent) / 2;
            canvas.drawText(mDataList.get(i), getWidth() / 2f, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDataList.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveLen += event.getY() - mLastDownY;
                mLastDownY = event.getY();
                // Past half a row the next item takes the centre: the list turns by one.
                while (mMoveLen > mRowHeight / 2) {
                    mDataList.add(0, mDataList.remove(mDataList.size() - 1));
                    mMoveLen -= mRowHeight;
                }
                while (mMoveLen < -mRowHeight / 2) {
                    mDataList.add(mDataList.remove(0));
                    mMoveLen += mRowHeight;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMoveLen = 0;
                invalidate();
                if (mSelectListener != null) {
                    mSelectListener.onSelect(mDataList.get(mDataList.size() / 2));
                }
                break;
        }
        return true;
    }
}
