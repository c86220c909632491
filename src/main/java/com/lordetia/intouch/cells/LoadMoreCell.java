/*
 * Inflates a standalone "load older" row whose label names the given type, and turns a tap on it
 * into a doLoadMore request. The loading flag, set by the tap and cleared only when the owner
 * calls setOnLoading(false), ignores further taps while a progress bar replaces the label.
 */
package com.lordetia.intouch.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordetia.intouch.R;

public class LoadMoreCell implements View.OnClickListener {

	public interface Callback {
		void doLoadMore();
	}

	private View loadView;
	private TextView tvLoadMore;
	private ProgressBar pbLoadMore;
	private boolean loading;

	private Callback callback;

	public LoadMoreCell(ViewGroup parent, String type, Callback callback) {

		this.callback = callback;
		
		loadView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_load_more, parent, false);
		tvLoadMore = (TextView) loadView.findViewById(R.id.tv_load_more);
		pbLoadMore = (ProgressBar) loadView.findViewById(R.id.pb_load_more);
		
		tvLoadMore.setText(parent.getContext().getString(R.string.load_older_x, type));
		
		loadView.setOnClickListener(this);
	}

	public void setOnLoading(boolean loading) {
		this.loading = loading;
		// INVISIBLE rather than GONE keeps both views laid out, so the row keeps its height while
		// the label and the spinner swap.
		tvLoadMore.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		pbLoadMore.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}

	public View getLoadView() {
		return loadView;
	}

	@Override
	public void onClick(View v) {
		if (!loading) {
			setOnLoading(true);
			if (callback != null) {
				callback.doLoadMore();
			}
		}
	}
}
