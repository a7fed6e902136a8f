package com.bririra.ui.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * "Depth" page change: the page leaving to the left slides away as usual, while the page on the
 * right stays in place under it, fading in and growing from three quarters of its size.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float SMALLEST = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            // off screen
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            page.setAlpha(1 - position);
            // cancels the pager's own slide, so the page stays where it is
            page.setTranslationX(-page.getWidth() * position);
            float scale = SMALLEST + (1 - SMALLEST) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
