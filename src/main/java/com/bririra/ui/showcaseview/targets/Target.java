package com.bririra.ui.showcaseview.targets;

import android.graphics.Point;

/**
 * What a showcase marks.
 */
public interface Target {

    /**
     * The centre of the target in window coordinates, or null when there is nothing to mark.
     */
    Point getPoint();
}
