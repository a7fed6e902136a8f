// Stand-in for com.larvalabs.svgandroid.SVG (svg-android, served by no registry here): a parsed
// SVG document, drawn by com.caverock.androidsvg.
package com.larvalabs.svgandroid;

import android.graphics.drawable.PictureDrawable;

public class SVG {

    private final com.caverock.androidsvg.SVG mDocument;

    SVG(com.caverock.androidsvg.SVG document) {
        mDocument = document;
    }

    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(mDocument.renderToPicture());
    }
}
