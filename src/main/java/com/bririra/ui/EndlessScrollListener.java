package com.bririra.ui;

import android.widget.AbsListView;

/**
 * Calls onLoadMore once for each page when the list scrolls within mThreshold items of its end. It
 * then waits for the item count to grow before it fires again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	// The minimum number of items before fetching another page
	private int mThreshold = 10; 

	// The current page index of data you have loaded
	private int mCurPage = 0;
	
	// The total number of items in the dataset after the last load
	private int mPrevTotal = 0;
	
	// True if we are still waiting for the last set of data to load.
	private boolean mLoading = true;
	
	// Sets the starting page index
	private int mStartPageIndex = 0;

	public EndlessScrollListener() {
	}

	public EndlessScrollListener(int visibleThreshold) {
		this.mThreshold = visibleThreshold;
	}

	public EndlessScrollListener(int visibleThreshold, int startPage) {
		this.mThreshold = visibleThreshold;
		mStartPageIndex = startPage;
		mCurPage = startPage;
	}

	/**
	 * mLoading starts true, so the first growth in item count is counted as the first page, and
	 * mCurPage goes from the start index to start + 1.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// If the total item count dropped below the previous one, assume the
		// list is invalidated and should be reset back to initial state
		if (totalItemCount < mPrevTotal) {
			this.mCurPage = mStartPageIndex;
			this.mPrevTotal = totalItemCount;
			// An empty list waits for items to arrive before loading. A count that dropped but is
			// not zero keeps its current loading state.
			if (totalItemCount == 0) {
				this.mLoading = true;
			}
		}
		// If it's still loading, we check to see if the dataset count has
		// changed, if so we conclude it has finished loading and update the current page
		// number and total item count.
		if (mLoading && (totalItemCount > mPrevTotal)) {
			mLoading = false;
			mPrevTotal = totalItemCount;
			mCurPage++;
		}

		// If it isn't currently loading, we check to see if we have breached
		// the visibleThreshold and need to reload more data.
		// If we do need to reload some more data, we execute onLoadMore to fetch the data.
		if (!mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mThreshold)) {
			onLoadMore(mCurPage + 1, totalItemCount);
			mLoading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Defines the process for actually loading more data based on page
	public abstract void onLoadMore(int page, int totalItemsCount);

}
