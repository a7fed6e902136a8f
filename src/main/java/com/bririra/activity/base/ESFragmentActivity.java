/*
 * Hosts one fragment container that is filled by the subclass's onStartInitialFragment during
 * onCreate. The first fragment is added, and each later one replaces it on the back stack.
 * mFragmentCounter lets loadFragment tell the first load from later ones. onBackPressed pops one
 * level per press and lowers the counter, and it finishes the activity only when the stack is
 * empty. Fragments call back into this class through the ESFragment listener interface.
 */
package com.bririra.activity.base;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.bririra.R;
import com.bririra.fragment.base.ESFragment;

public abstract class ESFragmentActivity extends ESActivity implements ESFragment.ESFragmentListener {

	private int mFragmentCounter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The container layout must exist before the initial fragment is loaded into it.
		setContentView(R.layout.es_fragment_activity);

		onStartInitialFragment(savedInstanceState);

	}

	@Override
	public void loadFragment(Fragment fragment, int animDir) {

		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		// Any other direction commits with no custom animations; the last two animators play when
		// the entry is popped.
		if (animDir == ESFragment.FROM_RIGHT) {

			transaction.setCustomAnimations(
					R.animator.slide_in_right,
					R.animator.slide_out_left,
					R.animator.slide_in_left,
					R.animator.slide_out_right);
		}
		if (animDir == ESFragment.FROM_BOTTOM) {

			transaction.setCustomAnimations(
					R.animator.slide_in_bottom,
					R.animator.slide_out_top,
					R.animator.slide_in_top,
					R.animator.slide_out_bottom);
		}

		// Only fragments after the first go on the back stack, so back from the initial fragment
		// finishes the activity. A recreated activity already holds the fragments that its fragment
		// manager restored, so the initial fragment is not added again.
		if (this.mFragmentCounter > 0) {

			transaction.replace(R.id.es_fragment_activity_container, fragment);
			transaction.addToBackStack(null);

		} else if (getFragmentManager().findFragmentById(R.id.es_fragment_activity_container) == null) {
			transaction.add(R.id.es_fragment_activity_container, fragment);
		} else {
			// In a restored activity the counter is reset to the restored back stack depth, so 2
			// entries give 3 after the increment below.
			this.mFragmentCounter = getFragmentManager().getBackStackEntryCount();
		}

		this.mFragmentCounter++;

		transaction.commit();
	}

	@Override
	public void onBackPressed() {

		if (this.mSlideMenu.isMenuShowing()) {
			this.mSlideMenu.toggle();
		} else {
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
				this.mFragmentCounter--;
			} else {

				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;

		if (item.getItemId() == android.R.id.home) {

			// Home pops a level directly when one exists; otherwise onBackPressed closes the menu
			// or finishes the activity.
			if (getFragmentManager().getBackStackEntryCount() > 0)
				getFragmentManager().popBackStack();
			else
				onBackPressed();

			bHandled = true;
		} else {

			bHandled = super.onOptionsItemSelected(item);
		}

		return bHandled;
	}

	protected abstract void onStartInitialFragment(Bundle savedInstanceState);
}
