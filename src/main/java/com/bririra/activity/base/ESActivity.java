/*
 * Base activity that attaches a sliding menu to each subclass and runs back and home presses
 * through it, so an open menu closes before any navigation. onCreate creates the menu once.
 * onResume, onBackPressed and the home handler each check whether the menu is showing before doing
 * anything else. promptLogin either opens the sign-in screen at once, or first shows a dialog
 * whose Login button calls promptLogin again with true.
 */
package com.bririra.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.bririra.R;
import com.bririra.activity.SignInActivity;
import com.bririra.ui.bririRaSlidingMenu;

public abstract class ESActivity extends Activity {

	protected bririRaSlidingMenu mSlideMenu;

	protected void toggleSlideMenu() {
		this.mSlideMenu.toggle();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is set, so this call stays ahead of
		// super.onCreate and of the layout that subclasses set afterwards.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// The guard keeps a single menu attached if onCreate runs while the field is already set.
		if (this.mSlideMenu == null) {
			this.mSlideMenu = new bririRaSlidingMenu(this);
			this.mSlideMenu.attachToActivity(this, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back to the activity closes any open menu, with no animation.
		if (this.mSlideMenu.isMenuShowing())
			this.mSlideMenu.showContent(false);
	}

	@Override
	public void onBackPressed() {
		if (this.mSlideMenu.isMenuShowing()) {
			this.mSlideMenu.toggle();
		} else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;

		if (item.getItemId() == android.R.id.home) {
			if (this.mSlideMenu.isMenuShowing())
				this.mSlideMenu.showContent(false);

			onBackPressed();
			bHandled = true;
		} else {
			bHandled = super.onOptionsItemSelected(item);
		}

		return bHandled;
	}

	protected View getActionBarView() {
		Window window = getWindow();
		View v = window.getDecorView();
		// Looks up the platform's own action bar container by name, because that id is not in this
		// app's R class.
		int resId = getResources().getIdentifier("action_bar_container", "id",
				"android");
		return v.findViewById(resId);
	}

	public void promptLogin(boolean bOpenLogin) {
		if (bOpenLogin) {
			Intent intent = new Intent(this, SignInActivity.class);
			startActivity(intent);

			overridePendingTransition(R.anim.slide_in_bottom,
					R.anim.slide_out_top);
		} else {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Login required");
			alert.setMessage("You must login to continue.");

			alert.setNegativeButton("Cancel", null);

			alert.setPositiveButton("Login",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							promptLogin(true);
						}
					});
			alert.show();
		}
	}
}
