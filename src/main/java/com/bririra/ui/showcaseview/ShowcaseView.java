/*
 * Builder.build() adds the view to the window's decor view, registers a global layout listener and
 * fades it in. On each layout the listener asks the target for its centre and, when that changed,
 * passes it through the animation factory to setShowcasePosition, which stores it, moves the text
 * box and asks for a redraw. dispatchDraw paints the dim layer and circle into a reused bitmap
 * before the children, so the text sits above the dim. hide() detaches the listener and removes
 * the view once the fade out ends.
 */
package com.bririra.ui.showcaseview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririra.ui.ThemeHelper;
import com.bririra.ui.showcaseview.targets.Target;

/**
 * A dimmed cover over the whole activity window that marks a target with a clear circle and
 * shows a title and a text beside it (centred when there is no target). A touch inside the
 * circle goes through to the target; any other touch is kept from the activity and, with
 * hideOnTouchOutside, hides the showcase. Made and shown by Builder.build().
 */
public class ShowcaseView extends FrameLayout {

    private static final long FADE_MS = 300;
    private static final int DIM_COLOUR = 0xCC000000;
    private static final int TEXT_MARGIN_DP = 16;

    private final Activity mActivity;
    private final ShowcaseDrawer mDrawer;
    private final AnimationFactory mAnimationFactory = new FadeAnimationFactory();
    private final LinearLayout mTextBox;
    private final TextView mTitle;
    private final TextView mText;

    private Target mTarget;
    /**
     * Null until a layout finds the target; while null, no circle is drawn and every touch is kept
     * from the activity.
     */
    private Point mShowcasePoint;
    private boolean mHideOnTouchOutside;
    private OnShowcaseEventListener mListener;
    /**
     * Set by hide() so a second touch during the fade out does not start another hide.
     */
    private boolean mHiding;
    private Bitmap mBuffer;

    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Point point = mTarget == null ? null : mTarget.getPoint();
                    // The equality check matters: setShowcasePosition changes layout params, which
                    // brings another global layout, and without it each layout would set the same
                    // point again.
                    if (point != null && !point.equals(mShowcasePoint)) {
                        mAnimationFactory.animateTargetToPoint(ShowcaseView.this, point);
                    }
                }
            };

    /**
     * Private so only the Builder makes one; the text box starts vertically centred, which is
     * where it stays when there is no target.
     */
    private ShowcaseView(Activity activity, boolean useNewStyle) {
        super(activity);
        mActivity = activity;
        setWillNotDraw(false);

        mDrawer = new CircleShowcaseDrawer(getResources(), useNewStyle);
        mDrawer.setBackgroundColour(DIM_COLOUR);
        mDrawer.setShowcaseColour(Color.parseColor(ThemeHelper.getColor()));

        // 16 dp in pixels; on a screen of density 2 the margin is 32 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_MARGIN_DP,
                getResources().getDisplayMetrics());
        mTextBox = new LinearLayout(activity);
        mTextBox.setOrientation(LinearLayout.VERTICAL);
        mTextBox.setPadding(margin, margin, margin, margin);
        mTitle = new TextView(activity);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mTitle.setTag(ThemeHelper.THEME_TEXTVIEW_TEXT);
        mText = new TextView(activity);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTextBox.addView(mTitle);
        mTextBox.addView(mText);
        addView(mTextBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
    }

    /**
     * Marks the point (window coordinates) and puts the text on the roomier side of it.
     */
    void setShowcasePosition(Point point) {
        mShowcasePoint = point;
        LayoutParams params = (LayoutParams) mTextBox.getLayoutParams();
        // Example with a view 1920 px high and half a showcase of 100 px: y 300 is above 960, so
        // the text hangs from the top with topMargin 400; y 1500 puts it at the bottom with
        // bottomMargin 1920 - 1500 + 100 = 520, clear of the circle.
        int half = mDrawer.getShowcaseHeight() / 2;
        if (point.y < getHeight() / 2) {
            params.gravity = Gravity.TOP;
            params.topMargin = point.y + half;
            params.bottomMargin = 0;
        } else {
            params.gravity = Gravity.BOTTOM;
            params.topMargin = 0;
            params.bottomMargin = getHeight() - point.y + half;
        }
        mTextBox.setLayoutParams(params);
        invalidate();
    }

    private void show() {
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the view joins the window, and removed in hide(), so repositioning stops
        // once hiding begins.
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        mAnimationFactory.fadeInView(this, FADE_MS, new AnimationFactory.AnimationStartListener() {
            @Override
            public void onAnimationStart() {
                // The listener is called without a null check, so setShowcaseEventListener must
                // run before build().
                mListener.onShowcaseViewShow(ShowcaseView.this);
            }
        });
    }

    /**
     * The listener hears onShowcaseViewHide at once and onShowcaseViewDidHide once the fade
     * out has ended and the view has left the window.
     */
    private void hide() {
        mHiding = true;
        getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        mListener.onShowcaseViewHide(this);
        mAnimationFactory.fadeOutView(this, FADE_MS, new AnimationFactory.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                ((ViewGroup) getParent()).removeView(ShowcaseView.this);
                mListener.onShowcaseViewDidHide(ShowcaseView.this);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Bitmap.createBitmap rejects a zero width or height, which is what the view has before
        // its first layout.
        if (getWidth() > 0 && getHeight() > 0) {
            if (mBuffer == null || mBuffer.getWidth() != getWidth() || mBuffer.getHeight() != getHeight()) {
                mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            }
            mDrawer.erase(mBuffer);
            if (mShowcasePoint != null) {
                mDrawer.drawShowcase(mBuffer, mShowcasePoint.x, mShowcasePoint.y, 1f);
            }
            mDrawer.drawToCanvas(canvas, mBuffer);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event decides: returning false there makes the framework give the whole
        // gesture to the views underneath, so the target gets it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Example: point (500, 500) and a touch at (530, 540) are 50 px apart, so the touch
            // passes through if the blocked radius exceeds 50.
            if (mShowcasePoint != null && Math.hypot(event.getX() - mShowcasePoint.x,
                    event.getY() - mShowcasePoint.y) < mDrawer.getBlockedRadius()) {
                return false;
            }
            if (mHideOnTouchOutside && !mHiding) {
                hide();
            }
        }
        return true;
    }

    /**
     * Setters write straight into the view's fields; the view exists from the constructor on, so
     * text and style land on real TextViews before build().
     */
    public static class Builder {

        private final ShowcaseView mShowcaseView;

        /**
         * The new style rings the marked circle in the theme colour.
         */
        public Builder(Activity activity, boolean useNewStyle) {
            mShowcaseView = new ShowcaseView(activity, useNewStyle);
        }

        public Builder setTarget(Target target) {
            mShowcaseView.mTarget = target;
            return this;
        }

        public Builder hideOnTouchOutside() {
            mShowcaseView.mHideOnTouchOutside = true;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mShowcaseView.mTitle.setText(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mShowcaseView.mText.setText(text);
            return this;
        }

        /**
         * A text appearance style (text colour and the like) for the title and the text.
         */
        public Builder setStyle(int styleResId) {
            // A textSize in the style replaces the 24 sp and 16 sp set in the constructor.
            mShowcaseView.mTitle.setTextAppearance(mShowcaseView.mActivity, styleResId);
            mShowcaseView.mText.setTextAppearance(mShowcaseView.mActivity, styleResId);
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            mShowcaseView.mListener = listener;
            return this;
        }

        /**
         * Shows the showcase over the activity and returns it.
         */
        public ShowcaseView build() {
            mShowcaseView.show();
            return mShowcaseView;
        }
    }
}
