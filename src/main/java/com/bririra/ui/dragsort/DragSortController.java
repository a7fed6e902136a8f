package com.bririra.ui.dragsort;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * Starts a drag of a row from the row's visible handle view, follows the finger and drops the
 * row where the finger is lifted. Set on its list both as float view manager and as touch
 * listener. Touches that do not start on a handle are left to the list.
 */
public class DragSortController implements View.OnTouchListener {

    /** The drag starts once the finger moves on the handle, the one mode there is. */
    public static final int ON_DRAG = 1;

    private final DragSortListView mList;
    private final int mTouchSlop;
    private int mDragHandleId;

    private int mDownPosition = AdapterView.INVALID_POSITION;
    private int mDownY;

    public DragSortController(DragSortListView list) {
        mList = list;
        mTouchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    /**
     * This list has no remove listener, so a drag never removes a row, whatever the flag.
     */
    public void setRemoveEnabled(boolean enabled) {
    }

    /**
     * A drop always sorts: the list's one caller turns sorting on.
     */
    public void setSortEnabled(boolean enabled) {
    }

    /**
     * A drag always starts ON_DRAG, the mode the list's one caller asks for.
     */
    public void setDragInitMode(int mode) {
    }

    /**
     * The floating copy of a row: a picture of it as it is drawn now.
     */
    Bitmap createFloatBitmap(View row) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPosition = handlePositionAt(x, y);
                mDownY = y;
                return mDownPosition != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_MOVE:
                if (mDownPosition == AdapterView.INVALID_POSITION) {
                    return false;
                }
                if (!mList.isDragging() && Math.abs(y - mDownY) > mTouchSlop) {
                    startDrag(mDownY);
                }
                if (mList.isDragging()) {
                    mList.dragTo(y);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDownPosition == AdapterView.INVALID_POSITION) {
                    return false;
                }
                mDownPosition = AdapterView.INVALID_POSITION;
                if (mList.isDragging()) {
                    mList.stopDrag(y, event.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return true;
            default:
                return mDownPosition != AdapterView.INVALID_POSITION;
        }
    }

    private void startDrag(int y) {
        if (mList.startDrag(mDownPosition, y)) {
            mList.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * The position of the row whose visible handle is under the point, or INVALID_POSITION.
     */
    private int handlePositionAt(int x, int y) {
        int position = mList.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
        View handle = row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return AdapterView.INVALID_POSITION;
        }
        int left = 0;
        int top = 0;
        for (View v = handle; v != mList; v = (View) v.getParent()) {
            left += v.getLeft();
            top += v.getTop();
        }
        boolean onHandle = x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
        return onHandle ? position : AdapterView.INVALID_POSITION;
    }
}
