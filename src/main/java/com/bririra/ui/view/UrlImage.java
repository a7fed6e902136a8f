package com.bririra.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * An image view that loads its picture from a URL through Volley's ImageLoader. An image resource
 * set by a caller stays as its default image, so a view without a URL keeps showing it.
 */
public class UrlImage extends NetworkImageView {

    public UrlImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        setDefaultImageResId(resId);
        super.setImageResource(resId);
    }
}
