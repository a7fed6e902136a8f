package com.android.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.android.slidingmenu.SlidingMenu;

/**
 * The Interface SlidingActivityBase.
 */
public interface SlidingActivityBase {
	
	/**
	 * Sets the behind content view.
	 * 
	 * @param id
	 *            The desired content to display.
	 */
	public void setBehindContentView(int id);

	/**
	 * Sets the behind content view.
	 * 
	 * @param view
	 *            The desired content to display.
	 * @param layoutParams
	 *            Layout parameters for the view.
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * Sets the behind content view.
	 * 
	 * @param view
	 *            The desired content to display.
	 */
	public void setBehindContentView(View view);

	/**
	 * Gets the sliding menu.
	 * 
	 * @return the sliding menu
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
	 */
	public void toggle();

	/**
	 * Show the SlidingMenu showMenu.
	 */
	public void showMenu();

	/**
	 * Show the SlidingMenu showSecondaryMenu.
	 */
	public void showSecondaryMenu();

	/**
	 * Show the SlidingMenu showContent.
	 */
	public void showContent();
	
	/**
	 * The flag's effect is decided by each implementing activity.
	 */
	public void setSlidingActionBarEnabled(boolean enabled);
}
