/*
 * Draws a centred row of light grey indicator circles, plus one theme-coloured circle whose
 * position follows a fractional offset. setCount sets the number of circles and setOffset moves
 * the highlight and triggers a redraw. Nothing is drawn while the count is zero.
 */
package com.bririra.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bririra.ui.ThemeHelper;

public class BubbleNavView extends View {
    private static final String TAG = BubbleNavView.class.getName();

    private int mNumBubbles = 0;
    private int mWidth;
    public float offset = 0;
    private int mBubbleWidth;

	public BubbleNavView(Context context) {
		super(context);
	}
	public BubbleNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCount(int nCount) {
		mNumBubbles = nCount;
	}

    public void setOffset(float offset) {
        this.offset = offset;
        invalidate();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mNumBubbles==0)
			return;

        // Each bubble slot is as wide as the view is tall, and neighbouring bubbles sit two slots
        // apart, centre to centre.
        mBubbleWidth= getHeight();
        mWidth=mBubbleWidth*mNumBubbles;

		int circle_radius = getHeight()/3;
		int circle_verticle = getHeight()/2;
		// Example: height 30, three bubbles, width 300 gives 150 - 90 + 30 = 90; centres fall at
		// 90, 150 and 210, two slots apart, so the row is centred.
		int circle_horizontal = getWidth()/2-mWidth + mBubbleWidth;
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);
		
		for(int i = 0; i<mNumBubbles; i++){
			canvas.drawCircle(mBubbleWidth*i*2+circle_horizontal, circle_verticle, circle_radius, paint);
		}
		
		paint.setColor(Color.parseColor(ThemeHelper.getColor()));
		// An offset of 1 moves the highlight two slots, onto the second bubble; 1.5 leaves it
		// midway between the second and third.
		canvas.drawCircle(circle_horizontal+offset*2*mBubbleWidth, circle_verticle, circle_radius, paint);
	}

}
