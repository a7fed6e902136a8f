/*
 * An ImageView that shows an SVG asset, tinted with a colour, as a picture drawable. The file and
 * colour come from XML attributes or from setters, and the colour falls back to the theme colour.
 * Each change reruns initialize(), which asks SVGManager for the SVG and replaces the drawable.
 * When the width is exact, onMeasure keeps the drawable's aspect ratio.
 */
package com.bririra.ui.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bririra.R;
import com.bririra.ui.SVGManager;
import com.bririra.ui.ThemeHelper;
import com.larvalabs.svgandroid.SVG;

@SuppressWarnings("unused")
public class SVGView extends ImageView {
    private String mColor = "#7544e2";
	private String mStrSvg = null;
	private AssetManager mAssets;
    private SVG mSvg = null;

    public SVGView(Context context) {
        super(context);
        mColor = ThemeHelper.getColor();
        initialize(context);
    }

    public SVGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = ThemeHelper.getColor();
        getAttrs(context, attrs);
        initialize(context);
    }

    public SVGView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mColor = ThemeHelper.getColor();
        getAttrs(context, attrs);
        initialize(context);
    }

    public void getAttrs(Context context, AttributeSet attrs) {
        TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.SVGView);
        int attrCount = tArray.getIndexCount();
        for(int i = 0; i < attrCount; ++i) {
            int attr = tArray.getIndex(i);
            if(attr == R.styleable.SVGView_svg_color)
                mColor = tArray.getString(attr);
            else if(attr == R.styleable.SVGView_svg_file)
                mStrSvg = tArray.getString(attr);
        }
        tArray.recycle();
    }

    public void initialize(Context context) {
        mAssets = context.getAssets();
		// A software layer lets the picture drawable render even where hardware-accelerated
		// canvases cannot draw pictures.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initialize();
    }
	
	public void initialize(){
        // Returns until the asset manager is set. The attribute constructors run getAttrs before
        // this, so the first load already uses the XML file and colour. In the layout editor no
        // SVG is loaded.
        if( mAssets == null ) return;
        if( isInEditMode() ) return ;

        mSvg = SVGManager.instance().getSvg(mAssets, mStrSvg, mColor);
        // A null result clears the image rather than keeping the previous one.
        if( mSvg == null )
            setImageDrawable(null);
        else
            setImageDrawable(mSvg.createPictureDrawable());

		invalidate();           // Force a redraw of the icon after processing svg file
	}
	
	public void setColor(String strColor){
        mColor = strColor;
        initialize();
	}
	
	public void setSVGFile(String strSVG, String strColor){
        // A null colour keeps the current one, whereas the one-argument overload resets it to the
        // theme colour.
        if(strColor != null)
            mColor = strColor;
        mStrSvg = strSVG;
        initialize();
	}
	
	public void setSVGFile(String strSVG){
        mStrSvg = strSVG;
        mColor = ThemeHelper.getColor();
        initialize();
	}

    public String getSvgFile() {
        return this.mStrSvg;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getDrawable() == null
                || MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Keep the drawable's aspect ratio at the exact width
            int imageWidth = MeasureSpec.getSize(widthMeasureSpec);
            int imageHeight = getDrawable().getIntrinsicHeight();
            // Example: a 100x50 drawable at an exact width of 300 measures 300x150; integer
            // division rounds the height down.
            int calculatedHeight = imageHeight * imageWidth / getDrawable().getIntrinsicWidth();

            setMeasuredDimension(imageWidth, calculatedHeight);
        }
    }

}
