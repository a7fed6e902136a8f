package com.android.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu on the left, behind the content. The content slides to the right to show it, by
 * toggle()/showMenu()/showContent() or by a swipe to the right that starts anywhere over the
 * content. While the menu shows, a touch on the visible strip of content closes it.
 */
public class SlidingMenu extends FrameLayout {

    private static final int BEHIND_OFFSET_DP = 60;
    private static final int DURATION_MS = 250;

    private final FrameLayout mBehind;
    private View mAbove;
    private boolean mMenuShowing;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mBehind = new FrameLayout(context);
        mBehind.setPadding(0, 0, (int) (BEHIND_OFFSET_DP * getResources().getDisplayMetrics().density), 0);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The view shown as the menu, in place of any earlier one.
     */
    public void setMenu(View menu) {
        mBehind.removeAllViews();
        mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts this menu in the activity's window: the decor view's only child (action bar and
     * content) moves in here, above the menu, with the window background so the menu does not
     * show through it. Only slide style 0, the whole window with its action bar, is offered.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mAbove = decor.getChildAt(0);
        decor.removeView(mAbove);
        mAbove.setBackgroundResource(background);
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent(true);
        } else {
            showMenu(true);
        }
    }

    public void showMenu(boolean animate) {
        mMenuShowing = true;
        slideTo(getMenuWidth(), animate);
    }

    public void showContent(boolean animate) {
        mMenuShowing = false;
        slideTo(0, animate);
    }

    private int getMenuWidth() {
        return getWidth() - mBehind.getPaddingRight();
    }

    private void slideTo(float translation, boolean animate) {
        mAbove.animate().cancel();
        if (animate) {
            mAbove.animate().translationX(translation).setDuration(DURATION_MS);
        } else {
            mAbove.setTranslationX(translation);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mAbove != null && mMenuShowing) {
            slideTo(getMenuWidth(), false);
        }
    }

    /**
     * Takes a right swipe over the content unless a view under the finger can still scroll to
     * the left (a pager not on its first page keeps its own swipe). While the menu shows, every
     * touch on the content is taken.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAbove == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return mMenuShowing && mDownX >= mStartTranslation;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (!mMenuShowing && dx > mTouchSlop && dx > Math.abs(dy)
                        && !canScrollLeft(mAbove, (int) (mDownX - mAbove.getLeft() - mStartTranslation),
                                (int) (mDownY - mAbove.getTop()))) {
                    mDragging = true;
                    mAbove.animate().cancel();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void down(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mStartTranslation = mAbove.getTranslationX();
        mDragging = false;
    }

    /**
     * Also gets the gestures that start where no child takes the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAbove == null) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && (mMenuShowing ? Math.abs(dx) > mTouchSlop
                        : dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY))) {
                    mDragging = true;
                    mAbove.animate().cancel();
                }
                if (mDragging) {
                    mAbove.setTranslationX(Math.max(0, Math.min(getMenuWidth(), mStartTranslation + dx)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    if (mAbove.getTranslationX() > getMenuWidth() / 2) {
                        showMenu(true);
                    } else {
                        showContent(true);
                    }
                } else if (mMenuShowing && mDownX >= mStartTranslation) {
                    // a tap on the strip of content beside the menu
                    showContent(true);
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    slideTo(mMenuShowing ? getMenuWidth() : 0, true);
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    private static boolean canScrollLeft(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollHorizontally(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + group.getScrollX() - child.getLeft();
                int cy = y + group.getScrollY() - child.getTop();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()
                        && canScrollLeft(child, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }
}
