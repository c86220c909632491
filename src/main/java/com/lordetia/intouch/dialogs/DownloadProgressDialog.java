/*
 * Full-screen, untitled dialog that shows download progress either as a horizontal bar with a
 * percentage label or as a spinner. setStyle chooses which bar is visible. setProgress updates the
 * bar and label only in horizontal mode and dismisses the dialog at the maximum. The Cancel button
 * forwards to the callback, and the back key is swallowed. Both setStyle and setProgress use views
 * looked up in initRootView, so they need it to have run first.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMDialog;
import com.lordetia.intouch.R;

public class DownloadProgressDialog extends NMDialog {

	/**
	 * This stays null until setStyle is called, and until then setProgress ignores every update.
	 */
	private ProgressBarStyle style;
	private int maxProgress;
	private DownloadProgressDialogCallback callback;

	// BEGIN UI Controls
	private TextView tvProgress;
	private ProgressBar progressBarHorizontal;
	private ProgressBar progressBarCircle;
	private Button btnCancel;

	// END UI Controls

	public DownloadProgressDialog(Context context,
			DownloadProgressDialogCallback callback) {
		super(context, android.R.style.Theme_Holo_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A maximum of 100 makes progress values percentages, which matches the " %" suffix on the
		// label.
		maxProgress = 100;
		this.callback = callback;
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initRootView() {
		setContentView(R.layout.dialog_download_progress);
		tvProgress = (TextView) findViewById(R.id.tv_progress);
		progressBarHorizontal = (ProgressBar) findViewById(R.id.progress_bar_horizontal);
		progressBarCircle = (ProgressBar) findViewById(R.id.progress_bar_circle);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
	}

	@Override
	protected void initUIComponents(View rootView) {

	}

	@Override
	protected void setListeners() {
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The callback is invoked without a null check, so the constructor must receive a
				// non-null callback.
				callback.onCancelled();
			}
		});
	}

	@Override
	protected void loadData() {

	}

	public void setProgress(int progress) {
		if (style == ProgressBarStyle.HORIZONTAL) {
			progressBarHorizontal.setProgress(progress);
			tvProgress.setText(String.valueOf(progress) + " %");

			// For example, setProgress(100) shows "100 %" and then dismisses the dialog. Any value
			// above 100 also dismisses it.
			if (progress >= maxProgress) {
				dismiss();
			}
		}
	}

	/**
	 * Empty on purpose: the back key does nothing, so the dialog closes only through Cancel or
	 * completion.
	 */
	@Override
	public void onBackPressed() {

	}

	public interface DownloadProgressDialogCallback {

		void onCancelled();
	}

	public enum ProgressBarStyle {
		HORIZONTAL, CIRCLE
	}

	public void setStyle(ProgressBarStyle style) {
		this.style = style;
		switch (style) {
		case HORIZONTAL:
			progressBarCircle.setVisibility(View.GONE);
			progressBarHorizontal.setVisibility(View.VISIBLE);
			progressBarHorizontal.setMax(maxProgress);

			break;

		// CIRCLE falls through to here and shows the spinner. The spinner's progress is never set.
		default:
			progressBarHorizontal.setVisibility(View.GONE);
			progressBarCircle.setVisibility(View.VISIBLE);
			break;
		}
	}

}
