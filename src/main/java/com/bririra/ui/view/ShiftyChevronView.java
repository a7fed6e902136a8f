/*
 * Draws in the theme colour a filled band along the top of the view and a downward-pointing
 * triangle. The triangle's centre slides across equal-width sections according to a fractional
 * offset. setOffset redraws the view, and the section count defaults to two.
 */
package com.bririra.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bririra.ui.ThemeHelper;

public class ShiftyChevronView extends View {
    private static final String TAG = ShiftyChevronView.class.getName();
    private int mNumSections = 2;
    public float offset = 0;
	public ShiftyChevronView(Context context) {
		super(context);
        Color.parseColor(ThemeHelper.getColor());
        mPaint.setColor(Color.parseColor(ThemeHelper.getColor()));
        mPaint.setStyle(Paint.Style.FILL);
	}
	public ShiftyChevronView(Context context, AttributeSet attrs) {
		super(context, attrs);
        Color.parseColor(ThemeHelper.getColor());
        mPaint.setColor(Color.parseColor(ThemeHelper.getColor()));
        mPaint.setStyle(Paint.Style.FILL);
	}

	public void setCount(int nCount) {
		mNumSections = nCount;
	}

    public void setOffset(float offset) {
        this.offset = offset;
        invalidate();
    }

    /**
     * Field initializers run before constructor bodies, so the constructors can already configure
     * this paint.
     */
    private Paint mPaint = new Paint();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int circle_radius = getHeight()/3;
        int sectionWidth = getWidth()/mNumSections;
        int circle_horizontal = sectionWidth/2;
        // Example: width 400 with two sections gives sections 200 wide, so offset 0 centres the
        // pointer at 100 and offset 0.5 at 200.
        float curLocation = circle_horizontal+sectionWidth*offset;

        Path path_line = new Path();
        Path path_tri = new Path();

        // The two subpaths are triangles sharing the diagonal from (width, 0) to (0, radius).
        // Together they fill a band one third of the view's height across its full width.
        path_line.moveTo(0,0);
        path_line.lineTo(getWidth(), 0);
        path_line.lineTo(0, circle_radius);
        path_line.moveTo(getWidth(), circle_radius);
        path_line.lineTo(getWidth(), 0);
        path_line.lineTo(0, circle_radius);
        path_line.close();

        // The triangle is four radii wide along the top edge, with its apex at the bottom of the
        // view below curLocation. The second subpath only retraces one edge.
        path_tri.moveTo(curLocation-circle_radius*2,0);
        path_tri.lineTo(circle_radius*2+curLocation, 0);
        path_tri.lineTo(curLocation, getHeight());
        path_tri.moveTo(curLocation, getHeight());
        path_tri.lineTo(circle_radius*2+curLocation, 0);
        path_tri.close();

        canvas.drawPath(path_line,mPaint);
		canvas.drawPath(path_tri, mPaint);

	}

}
