package com.bririra.ui.dragsort;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another place. Its controller (set both as float view
 * manager and as touch listener) decides when a drag starts; the list then draws a floating copy
 * of the row under the finger and, at the drop, tells the drop listener the row's position and
 * the position of the row it was dropped on. Moving the data is the listener's job.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DragSortController mFloatViewManager;
    private DropListener mDropListener;
    private boolean mDragEnabled;

    private int mDragFrom = INVALID_POSITION;
    private View mHiddenRow;
    private Bitmap mFloatBitmap;
    private int mFloatOffset;
    private int mFloatTop;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(DragSortController manager) {
        mFloatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    /**
     * Lifts the row at the position, y being the finger in list coordinates. False when dragging
     * is off or the row is not on screen.
     */
    boolean startDrag(int position, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (!mDragEnabled || mFloatViewManager == null || row == null) {
            return false;
        }
        mFloatBitmap = mFloatViewManager.createFloatBitmap(row);
        mFloatOffset = y - row.getTop();
        mFloatTop = row.getTop();
        mDragFrom = position;
        mHiddenRow = row;
        row.setVisibility(INVISIBLE);
        invalidate();
        return true;
    }

    boolean isDragging() {
        return mDragFrom != INVALID_POSITION;
    }

    void dragTo(int y) {
        mFloatTop = y - mFloatOffset;
        invalidate();
    }

    /**
     * Puts the row down on the row under y (the first or last row on screen when y is above or
     * below them) and reports the move when sort is wanted.
     */
    void stopDrag(int y, boolean sort) {
        int from = mDragFrom;
        int to = positionAt(y);
        mHiddenRow.setVisibility(VISIBLE);
        mHiddenRow = null;
        mFloatBitmap = null;
        mDragFrom = INVALID_POSITION;
        invalidate();
        if (sort && mDropListener != null && to != INVALID_POSITION) {
            mDropListener.drop(from, to);
        }
    }

    private int positionAt(int y) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return count > 0 ? getFirstVisiblePosition() + count - 1 : INVALID_POSITION;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatBitmap != null) {
            canvas.drawBitmap(mFloatBitmap, 0, mFloatTop, null);
        }
    }
}
