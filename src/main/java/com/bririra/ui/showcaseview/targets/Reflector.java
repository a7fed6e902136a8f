/*
 * Gives access to an action bar's home button, action items and bar view, for three bar types.
 */
package com.bririra.ui.showcaseview.targets;

import android.view.View;
import android.view.ViewParent;

interface Reflector {
    enum ActionBarType {
        STANDARD, APP_COMPAT, ACTIONBAR_SHERLOCK,
    }
    View getHomeButton();

    void showcaseActionItem(int position);
    ViewParent getActionBarView();
}
