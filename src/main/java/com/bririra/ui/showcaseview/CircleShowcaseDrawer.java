/*
 * Draws a showcase cover into an off-screen bitmap. erase fills the bitmap with the background
 * colour, drawShowcase cuts a transparent circle at the target, ringed in the new style, and
 * drawToCanvas copies the bitmap to the screen. Colours are read when erase and drawShowcase run,
 * so they must be set before those calls.
 */
package com.bririra.ui.showcaseview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A dimmed cover with a clear circle over the target. The new style rings the circle in the
 * showcase colour; the old one leaves it plain.
 */
class CircleShowcaseDrawer implements ShowcaseDrawer {

    private static final int RADIUS_DP = 48;
    private static final int RING_DP = 3;

    private final float mRadius;
    private final boolean mNewStyle;
    private final Paint mEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBackgroundColour;

    CircleShowcaseDrawer(Resources resources, boolean newStyle) {
        float density = resources.getDisplayMetrics().density;
        // At density 2.0 the 48 dp radius becomes 96 px.
        mRadius = RADIUS_DP * density;
        mNewStyle = newStyle;
        // CLEAR makes covered pixels fully transparent instead of painting over them, so the
        // target shows through the cover.
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mRing.setStyle(Paint.Style.STROKE);
        mRing.setStrokeWidth(RING_DP * density);
    }

    @Override
    public void erase(Bitmap cleanBitMap) {
        cleanBitMap.eraseColor(mBackgroundColour);
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas canvas = new Canvas(buffer);
        // The scale applies only to this call: 96 px at 1.5 draws a 144 px circle, and mRadius
        // stays the same.
        float radius = mRadius * scaleMultiplier;
        canvas.drawCircle(x, y, radius, mEraser);
        if (mNewStyle) {
            // The stroke is centred on the circle's edge, so half its width falls inside the
            // cleared area.
            canvas.drawCircle(x, y, radius, mRing);
        }
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, null);
    }

    @Override
    public void setShowcaseColour(int color) {
        mRing.setColor(color);
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
        mBackgroundColour = backgroundColor;
    }

    @Override
    public float getBlockedRadius() {
        // Gives the unscaled radius, whatever scale drawShowcase last used.
        return mRadius;
    }

    @Override
    public int getShowcaseWidth() {
        // The cast truncates: a radius of 40.5 px gives 81 px.
        return (int) (mRadius * 2);
    }

    @Override
    public int getShowcaseHeight() {
        return (int) (mRadius * 2);
    }
}
