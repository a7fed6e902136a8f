package com.bririra.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.android.slidingmenu.SlidingMenu;
import com.bririra.R;
import com.bririra.fragment.NavigationListFragment;

/**
 * The app's slide menu: NavigationListFragment, behind the window of every ES activity.
 */
public class bririRaSlidingMenu extends SlidingMenu {

    public bririRaSlidingMenu(Context context) {
        super(context);
        FrameLayout menu = new FrameLayout(context);
        menu.setId(R.id.slidingmenu_menu);
        setMenu(menu);
    }

    /**
     * The navigation fragment goes in once per activity; after a re-creation the fragment
     * manager brings back the one it had.
     */
    @Override
    public void attachToActivity(Activity activity, int slideStyle) {
        super.attachToActivity(activity, slideStyle);
        if (activity.getFragmentManager().findFragmentById(R.id.slidingmenu_menu) == null) {
            activity.getFragmentManager().beginTransaction()
                    .add(R.id.slidingmenu_menu, new NavigationListFragment())
                    .commit();
        }
    }
}
