package com.bririra.ui.showcaseview;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Abstract interface for plugging in various rendering methods for <code>ShowcaseView</code>.
 */
interface ShowcaseDrawer {

    /**
     * Has to handle erasing the bitmap ready for a new draw call.
     *
     * @param cleanBitMap The bitmap to erase.
     */
    void erase(Bitmap cleanBitMap);

    /**
     * Draws the showcase into the buffer at x, y, sized by scaleMultiplier.
     */
    void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier);

    /**
     * Copies the prepared buffer onto the canvas.
     */
    void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer);

    void setShowcaseColour(int color);

    void setBackgroundColour(int backgroundColor);

    float getBlockedRadius();

    int getShowcaseWidth();

    int getShowcaseHeight();

}
