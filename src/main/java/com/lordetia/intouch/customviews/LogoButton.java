/*
 * An image button that switches among three modes: company logo, back and close, each with its own
 * image and click action. setType sets the mode, cancels any pending image load for this view,
 * installs the mode's action as the click listener and then notifies the LogoButtonCallback. In
 * logo mode the bitmap is kept in logo after the first successful load, and refresh clears it and
 * applies the current mode again. The logo and back actions cast the context to SlidingActivity,
 * so the button must live in such an activity for them.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.HomeActivity;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.objects.CompanyObj;

public class LogoButton extends ImageButton {
	private LogoButtonCallback callback;
	public static enum LogoButtonType {
		LOGO, BACK, CLOSE;
	}

	private LogoButtonType mCurrentType;
	private android.view.View.OnClickListener mCurrentOnClick;
	/**
	 * Null means showCompanyLogo has to fetch the logo again.
	 */
	private Bitmap logo;
	
	public LogoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LogoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LogoButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		setType(LogoButtonType.LOGO, null);
	}

	public LogoButtonType getType() {
		return mCurrentType;
	}

	public android.view.View.OnClickListener getCurrentOnClick() {
		return mCurrentOnClick;
	}

	public void setType(LogoButtonType type, android.view.View.OnClickListener onClickListener) {
		mCurrentType = type;
		// Stops a load still running so a late logo bitmap cannot replace the back or close image.
		ImageLoader.getInstance().cancelDisplayTask(this);
		switch (type) {
		case LOGO:
			mCurrentOnClick = new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Starts HomeActivity for a result with request code 1203, which the host's
					// onActivityResult receives.
					Intent intent = new Intent(getContext(), HomeActivity.class);
					((SlidingActivity)getContext()).startActivityForResult(intent, 1203);
				}
			};
			showCompanyLogo();
			break;
		case BACK:
			setImageResource(R.drawable.selector_btn_back);
			mCurrentOnClick = new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((SlidingActivity) getContext()).onBackPressed();
				}
			};
			break;
		case CLOSE:
			setImageResource(R.drawable.selector_btn_close);
			// Close uses the caller's listener as given; a null listener leaves the button with no
			// click action.
			mCurrentOnClick = onClickListener;
			break;
		}
		setOnClickListener(mCurrentOnClick);
		if(callback != null)
			callback.onUpdated(mCurrentType);
	}

	private void showCompanyLogo() {
		if (logo != null) {
			setImageBitmap(logo);
		} else {
			// With no company loaded the current image is left as it is.
			if (CompanyObj.load() != null) {
				setImageBitmap(null);
				ImageLoader.getInstance().displayImage(
						CompanyObj.load().getAvatarLink(
								CompanyObj.load().logoSmallDark), this, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String arg0, View arg1) {}
							
							@Override
							public void onLoadingFailed(String arg0, View arg1,
									FailReason arg2) {}
							
							@Override
							public void onLoadingComplete(String arg0,
									View arg1, Bitmap arg2) {
								// Only a completed load fills the cache; a failed or cancelled
								// load leaves logo null, so the next showCompanyLogo tries again.
								logo = arg2;
							}
							
							@Override
							public void onLoadingCancelled(String arg0, View arg1) {}
						});
			}
		}
	}
	
	/**
	 * The saved listener matters only for CLOSE, which reuses it; logo and back build new
	 * listeners.
	 */
	public void refresh() {
		logo = null;
		setType(mCurrentType, mCurrentOnClick);
	}
	
	public void setCallback(LogoButtonCallback callback) {
		this.callback = callback;
	}
	
	public interface LogoButtonCallback {
		void onUpdated(LogoButtonType type);
	}
	
}
