/*
 * Slides a load-more bar over a ListView in and out as the list scrolls, and asks the owner for
 * more items when the bar is tapped. onScroll decides the direction, showHideLoadmoreView animates
 * the bar and starts a three-second timer that hides it again. The loading flag blocks repeat
 * requests until setLoading(false).
 */
package com.lordetia.intouch.cells;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;

public class LoadMoreCell2 implements AbsListView.OnScrollListener, View.OnClickListener {

	public interface Callback {
		void doLoadMore();
	}

	/**
	 * Starts at 0, so the first scroll away from the top counts as moving forward.
	 */
	private int mLastFirstVisibleItem = 0;
	private View loadMoreView;
	private boolean loading, showing;
	private boolean onTop;

	private CountDownTimer timer;

	private Callback callback;

	public LoadMoreCell2(ListView listView, View view, boolean onTop, String type, Callback callback) {

		loadMoreView = view;
		this.callback = callback;
		this.onTop = onTop;

		int height = view.getContext().getResources().getDimensionPixelSize(R.dimen.dimen_contact_cell);
		// The bar starts off-screen, pushed one cell height up when it sits at the top and down
		// when it sits at the bottom; for example, a 60 px cell gives -60 for a top bar.
		view.setTranslationY((onTop ? -1 : 1) * height);
		
		TextView tv = (TextView) view.findViewById(R.id.tv_load_more);
		tv.setText(view.getContext().getString(R.string.load_older_x, type));

		// With the interval equal to the total time, the timer only matters through onFinish,
		// which hides the bar three seconds after it was shown.
		timer = new CountDownTimer(3000L, 3000L) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				showHideLoadmoreView(false);
			}
		};

		listView.setOnScrollListener(this);
		view.setOnClickListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// A top bar appears when the first visible position goes down (scrolling back toward the
		// start) and hides when it goes up; a bottom bar does the reverse. An unchanged position
		// leaves it as it is.
		if (firstVisibleItem > mLastFirstVisibleItem) {
			showHideLoadmoreView(!onTop);
		} else if (firstVisibleItem < mLastFirstVisibleItem) {
			showHideLoadmoreView(onTop);
		}

		mLastFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onClick(View v) {
		if (!loading) {
			loading = true;
			if (callback != null) {
				callback.doLoadMore();
			}
		}
	}

	/**
	 * The showing flag turns repeated calls into no-ops, so the timer restarts only on a change
	 * from hidden to shown. Hiding uses the view's measured height, not the dimen value used at
	 * construction.
	 */
	public synchronized void showHideLoadmoreView(boolean show) {

		if (show) {
			if (!showing) {
				showing = true;
				loadMoreView.animate().translationY(0).setDuration(400L);
				timer.start();
			}
		} else {
			if (showing) {
				showing = false;
				loadMoreView.animate().translationY((onTop ? -1 : 1) * loadMoreView.getHeight()).setDuration(400L);
				timer.cancel();
			}
		}
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
}
