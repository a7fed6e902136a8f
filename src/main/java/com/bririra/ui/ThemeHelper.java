/*
 * Holds one theme color as static state and applies it to views whose tags name theme keywords.
 * setColor turns an "(r,g,b)" string into six hex digits. decorate(ViewGroup) collects every
 * tagged descendant and passes each one to decorate(View), which maps each keyword to a
 * background, tint or text color. The black or white variants pick whichever contrasts with the
 * theme color by luminance. Views already decorated keep their old color after setColor, so
 * decorate must run again to pick up a change.
 */
package com.bririra.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerTitleStrip;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririra.ui.view.SVGView;

import java.util.ArrayList;

public class ThemeHelper {

	private static final String TAG = "ThemeHelper";
	/**
	 * Six hex digits, RRGGBB, with no '#' or alpha; callers prefix "#FF" to make it opaque.
	 */
	private static String mColor = "7544e2";

	public static final String THEME_BACKGROUND = "THEME_BACKGROUND";
	public static final String THEME_SVG = "THEME_SVG";
	public static final String THEME_IMAGE ="THEME_IMAGE";
	public static final String THEME_BACKGROUND_FILTER = "THEME_BACKGROUND_FILTER";
	public static final String THEME_BUTTON_TEXT = "THEME_BUTTON_TEXT";
	public static final String THEME_TEXTVIEW_TEXT = "THEME_TEXTVIEW_TEXT";
	public static final String THEME_STRIP = "THEME_STRIP";
	public static final String THEME_BACKGROUND_BW = "THEME_BACKGROUND_BW";
	public static final String THEME_BUTTON_BWTEXT = "THEME_BUTTON_BWTEXT";
	public static final String THEME_TEXTVIEW_BWTEXT = "THEME_TEXTVIEW_BWTEXT";

	/**
	 * With the default value this returns "#FF7544e2".
	 */
	public static String getColor() {
		return "#FF" + mColor;
	}

	/**
	 * Strips parentheses and splits on commas, so "(117,68,226)" gives "75", "44" and "E2", which
	 * form "7544E2". Spaces around a number or fewer than three parts throw before mColor is
	 * changed.
	 */
	public static void setColor(String color) {
		String[] colorArr = color.replace(")", "").replace("(", "").split(",");
		mColor = String.format("%s%s%s", toBrowserHexValue(Integer.parseInt(colorArr[0])),
				toBrowserHexValue(Integer.parseInt(colorArr[1])),
				toBrowserHexValue(Integer.parseInt(colorArr[2])));	
	}

	/**
	 * Keeps the low 8 bits and pads to two uppercase digits: 5 gives "05", and 300 & 0xff = 44
	 * gives "2C".
	 */
	private static String toBrowserHexValue(int number) {
		StringBuilder builder = new StringBuilder(Integer.toHexString(number & 0xff));
		while (builder.length() < 2) {
			builder.insert(0, "0");
		}
		return builder.toString().toUpperCase();
	}

	//For menu items we can't use the tag, must use pre-defined values...
	public static void forceDecorate(MenuItem item) {
		// Items without an icon are left alone; MULTIPLY tints the icon by the theme color.
		if (item.getIcon() != null) {
			item.getIcon().setColorFilter(Color.parseColor("#FF" + mColor), PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * A null root is ignored.
	 */
	public static void decorate(ViewGroup rootView) {

		//Another way to do this would be to get the theme_back value out of the manifest...
		//Or to have specific themes defined that use these values in xml.

		ArrayList<View> views;

		if (rootView != null) {

			//Get all tagged views here
			views = getTaggedViews(rootView);

			// Nested groups are collected before their parents, so inner views are decorated
			// first.
			for (View child : views) {
				decorate(child);
			}
		}
	}

	public static void decorate(View view) {

		String[] tagVals;
		Drawable background;

		if (view != null && view.getTag() != null) {
			// The tag is split on '|' (escaped because split takes a regex), so
			// "THEME_BACKGROUND|THEME_TEXTVIEW_TEXT" applies both; unknown keywords do nothing.
			tagVals = view.getTag().toString().split("\\|");
			for (String tagVal : tagVals) {
				if (tagVal.equals(THEME_BACKGROUND)) {
					view.setBackgroundColor(Color.parseColor("#FF" + mColor)); //Add alpha to color
				} else if (tagVal.equals(THEME_BACKGROUND_FILTER)) {
					// A view without a background is skipped rather than tinted.
					background = view.getBackground();
					if (background != null) {
						view.getBackground().setColorFilter(Color.parseColor("#FF" + mColor), PorterDuff.Mode.MULTIPLY);
					}
				} else if (tagVal.equals(THEME_BACKGROUND_BW)) {
					// SRC_ATOP paints black or white over the background while keeping its alpha.
					view.getBackground().setColorFilter(calcReadableBlackWhite("#FF" + mColor), PorterDuff.Mode.SRC_ATOP);
				} else if (tagVal.equals(THEME_SVG)) {
					((SVGView)view).setColor("#" + mColor); //We don't want the alpha in this case
    			} else if (tagVal.equals(THEME_IMAGE)) {
    				((ImageView)view).getDrawable().setColorFilter(Color.parseColor("#FF" + mColor), PorterDuff.Mode.MULTIPLY);
    			} else if (tagVal.equals(THEME_BUTTON_TEXT)) {
    				((Button)view).setTextColor(Color.parseColor("#FF" + mColor));
    			} else if (tagVal.equals(THEME_BUTTON_BWTEXT)) {
    				((Button)view).setTextColor(calcReadableBlackWhite("#FF" + mColor));
    			} else if (tagVal.equals(THEME_TEXTVIEW_TEXT)) {
    				((TextView)view).setTextColor(Color.parseColor("#FF" + mColor));
    			} else if (tagVal.equals(THEME_TEXTVIEW_BWTEXT)) {
    				((TextView)view).setTextColor(calcReadableBlackWhite("#FF" + mColor));
    			} else if (tagVal.equals(THEME_STRIP)) {
    				((PagerTitleStrip)view).setBackgroundColor(Color.parseColor("#FF" + mColor));
    				((PagerTitleStrip)view).setTextColor(calcReadableBlackWhite("#FF" + mColor));
    			}
			}
		}
	}

	/**
	 * Computes perceived brightness as sqrt(0.299r² + 0.587g² + 0.114b²). For 7544E2, 117, 68 and
	 * 226 give about 112.4, which truncates to 112; that is below 130, so the result is white.
	 */
	public static int calcReadableBlackWhite(String strColor) {

		int color = Color.parseColor(strColor);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		int lum = (int)(Math.sqrt((r * r) * 0.299 + (g * g) * 0.587 + (b * b) * 0.114));

		if (lum < 130) { //If the luminance is < 130 choose white
			color = android.graphics.Color.WHITE;
		} else {
			color = android.graphics.Color.BLACK;
		}

		return color;
	}

	/**
	 * Returns green whatever the theme color is.
	 */
	public static int getBW() {
		return android.graphics.Color.GREEN;
	}

	//Get our list of tagged views here...
	private static ArrayList<View> getTaggedViews(ViewGroup rootView) {
		// Depth-first walk that keeps any view with a non-null tag, not only theme keywords,
		// listing a group's tagged descendants before the group itself.
		ArrayList<View> views = new ArrayList<View>();
		int childCount = rootView.getChildCount();
		for (int i=0; i < childCount; ++i) {
			View child = rootView.getChildAt(i);
			if (child instanceof ViewGroup) {
				views.addAll(getTaggedViews((ViewGroup) child));
			}
			Object tag = child.getTag(); 
			if (tag != null) {
				views.add(child); 
			}
		}
		return views;
	}

	//Gets our list of menu items found in the view hierarchy
	@SuppressWarnings("unused")
	private static ArrayList<MenuItem> getMenuItems(ViewGroup rootView) {
		// Same depth-first walk as getTaggedViews, but keeps children that are MenuItem instances.
		ArrayList<MenuItem> views = new ArrayList<MenuItem>();
		int childCount = rootView.getChildCount();
		for (int i=0; i < childCount; ++i) {
			View child = rootView.getChildAt(i);
			if (child instanceof ViewGroup) {
				views.addAll(getMenuItems((ViewGroup) child));
			}
			if (child instanceof MenuItem) {
				views.add((MenuItem)child); 
			}
		}
		return views;
	}
}
