package com.bririra.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * An image view that loads its picture from a URL through Volley's ImageLoader.
 */
public class UrlImage extends NetworkImageView {

    public UrlImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
