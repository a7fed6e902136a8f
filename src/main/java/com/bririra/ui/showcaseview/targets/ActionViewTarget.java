package com.bririra.ui.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;

/**
 * An item of the activity's action bar, looked up each time, since the bar may be laid out
 * after the target is made.
 */
public class ActionViewTarget implements Target {

    public enum Type {
        /** The home (app icon) button */
        HOME
    }

    private final Activity mActivity;
    private final Type mType;

    public ActionViewTarget(Activity activity, Type type) {
        mActivity = activity;
        mType = type;
    }

    @Override
    public Point getPoint() {
        switch (mType) {
            case HOME:
            default:
                return ViewTarget.centreOf(mActivity.findViewById(android.R.id.home));
        }
    }
}
