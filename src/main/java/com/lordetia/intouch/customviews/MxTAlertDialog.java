/*
 * Builds a custom modal alert on top of NMDialog. It shows a dimmed full-screen backdrop and,
 * centred on it, a fixed-width white card holding an optional title, message and single-line
 * input, followed by a row or column of buttons. Callers set the texts, the input flag and a
 * callback through the constructor or setters, and initRootView reads those fields once, using the
 * pixel sizes that initData converts from dp. A button click goes to the callback, whose return
 * value decides whether the dialog stays open. A touch on the backdrop dismisses it unless
 * setCanceledOnTouchOutside(false) was called.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMDialog;
import com.galdaro.nmcorekit.helpers.NMUIHelper;

public class MxTAlertDialog extends NMDialog {

	private LinearLayout contentView;
	/**
	 * Created only if isShowEditText was true when initRootView ran; otherwise it stays null and
	 * getTypedText returns null.
	 */
	private EditText editText;

	/**
	 * The setters below only change these fields, so they must be called before initRootView
	 * builds the views. A null title or message omits that text view.
	 */
	private String titleText;
	private String inputTextHint;
	private String defaultEditTextText;
	private boolean isShowEditText;
	private String noticeText;
	private String[] buttonTexts;
	private MxTAlertDialogCallback callback;
	/**
	 * Pixel sizes that stay zero until initData converts them from dp, so initRootView depends on
	 * initData having run first.
	 */
	private int width;
	private int padding;
	private int buttonHeight;
	private float radius;
	private int edittextHeight;
	private int edittextMargin;
	private int edittextPadding;
	private int edittextCorner;

	/**
	 * Hook returning a resource id for the card; with transparent, only the rounded white children
	 * and buttons are visible.
	 */
	protected int getBackground() {
		return android.R.color.transparent;
	}

	/**
	 * Resource id used for every one-pixel separator between the text area and buttons and between
	 * buttons.
	 */
	protected int getLineColor() {
		return android.R.color.black;
	}

	public interface MxTAlertDialogCallback {
		/**
		 * Return true to keep the dialog open. Returning false, or having no callback set,
		 * dismisses it.
		 */
		public boolean onButtonClick(int index);
	}

	/**
	 * Leaves every text null, so without setters the card has no title, message or buttons.
	 */
	public MxTAlertDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public MxTAlertDialog(Context context, String title, String message,
			String[] buttonTexts) {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.titleText = title;
		this.buttonTexts = buttonTexts;
		this.noticeText = message;
	}

	/**
	 * Read by the backdrop touch listener and changed only through setCanceledOnTouchOutside.
	 */
	private boolean isCancelable = true;

	public static MxTAlertDialog showAlertDialog(Context context, String message,
			String dismissButton) {
		MxTAlertDialog dialog = new MxTAlertDialog(context);
		dialog.setNoticeText(message);
		dialog.setCancelable(false);
		dialog.setButtonTexts(new String[] { dismissButton });
		dialog.show();
		return dialog;
	}

	@Override
	protected void initData() {
		buttonHeight = NMUIHelper.dpToPx(40, getContext());
		edittextHeight = NMUIHelper.dpToPx(30, getContext());
		edittextMargin = NMUIHelper.dpToPx(5, getContext());
		edittextPadding = NMUIHelper.dpToPx(15, getContext());
		edittextCorner = NMUIHelper.dpToPx(5, getContext());
		width = NMUIHelper.dpToPx(270, getContext());
		padding = NMUIHelper.dpToPx(22, getContext());
		radius = NMUIHelper.dpToPx(10, getContext());
	}

	/**
	 * GradientDrawable takes x and y radii for each corner in the order top-left, top-right,
	 * bottom-right, bottom-left. So (false, false, true, true) rounds only the two bottom corners.
	 */
	private GradientDrawable backgroundNonSelector(int color, boolean lt,
			boolean rt, boolean rb, boolean lb) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		gd.setCornerRadii(new float[] { lt ? radius : 0, lt ? radius : 0,
				rt ? radius : 0, rt ? radius : 0, rb ? radius : 0,
				rb ? radius : 0, lb ? radius : 0, lb ? radius : 0 });
		return gd;
	}

	/**
	 * The pressed state is added first because a StateListDrawable uses the first matching entry,
	 * and the empty state set matches everything. It therefore has to come last as the white
	 * default.
	 */
	private StateListDrawable background(boolean lt, boolean rt, boolean rb,
			boolean lb) {
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_pressed }, backgroundNonSelector(Color.argb(50, 0, 0, 0),
				lt, rt, rb, lb));
		sd.addState(new int[] {}, backgroundNonSelector(getContext()
				.getResources().getColor(android.R.color.white), lt, rt, rb, lb));
		return sd;
	}

	@Override
	protected void initRootView() {
		RelativeLayout layout = new RelativeLayout(getContext());
		layout.setBackgroundColor(getContext().getResources().getColor(
				android.R.color.transparent));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, LinearLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, so the card is centred both ways.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		// Tao 1 view de xu li viec dong dialog khi touch ngoai tru` vat¡ dialog
		// content view
		View view = new View(getContext());
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params2);
		view.setBackgroundColor(getContext().getResources().getColor(
				android.R.color.black));
		view.setAlpha(0.3f);
		// Any touch event on the backdrop, including the first down event, dismisses the dialog
		// when isCancelable is set. Returning true consumes the event.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isCancelable)
					MxTAlertDialog.this.dismiss();
				v.performClick();
				return true;
			}

		});
		layout.addView(view);
		// Content view

		contentView = new LinearLayout(getContext());
		contentView.setLayoutParams(params);
		contentView.setBackgroundResource(getBackground());
		contentView.setOrientation(LinearLayout.VERTICAL);
		// Tao 1 listener khong che viec dismiss dialog neu touch view content
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return true;
			}
		});
		layout.addView(contentView);
		LinearLayout llt = new LinearLayout(getContext());
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llt.setLayoutParams(params1);
		// The text area always rounds its top corners and rounds its bottom ones only when there
		// are no buttons below to carry them. For example, a message-only dialog gets all four
		// corners rounded.
		NMUIHelper.setBackground(
				llt,
				backgroundNonSelector(
						getContext().getResources().getColor(
								android.R.color.white), true, true, buttonTexts == null
								|| buttonTexts.length == 0, buttonTexts == null
								|| buttonTexts.length == 0));
		llt.setOrientation(LinearLayout.VERTICAL);
		llt.setPadding(padding, padding, padding, padding);
		contentView.addView(llt);
		if (titleText != null) {
			TextView tvTitle = new TextView(getContext());
			tvTitle.setTextColor(getContext().getResources().getColor(
					android.R.color.black));
			tvTitle.setTextSize(18);
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setText(titleText);
			tvTitle.setPadding(10, 0, 10, 13);
			llt.addView(tvTitle);
		}

		if (noticeText != null) {
			TextView tvNotice = new TextView(getContext());
			tvNotice.setTextColor(getContext().getResources().getColor(
					android.R.color.black));
			tvNotice.setTextSize(18);
			tvNotice.setGravity(Gravity.LEFT);
			tvNotice.setText(noticeText);
			llt.addView(tvNotice);
		}

		// The input box is buttonHeight tall, with edittextHeight only as a minimum. It has a grey
		// one-pixel border and edittextCorner rounding.
		if (isShowEditText) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
			layoutParams.setMargins(edittextMargin, edittextMargin,
					edittextMargin, 0);
			editText = new EditText(getContext());
			editText.setTextColor(getContext().getResources().getColor(
					android.R.color.black));
			editText.setSingleLine();
			editText.setLayoutParams(layoutParams);
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(getContext().getResources().getColor(
					android.R.color.white));
			gd.setCornerRadius(edittextCorner);
			gd.setStroke(1, Color.rgb(200, 200, 200));
			NMUIHelper.setBackground(editText, gd);
			editText.setPadding(edittextPadding, 0, padding, 0);
			editText.setMinimumHeight(edittextHeight);
			editText.setHint(inputTextHint);
			// A null default is appended as an empty string so the box starts empty.
			editText.append(defaultEditTextText == null ? ""
					: defaultEditTextText);
			llt.addView(editText);
		}

		// The horizontal separator between the text area and the buttons is added only when at
		// least one button exists.
		if (buttonTexts != null && buttonTexts.length > 0) {
			LinearLayout line = new LinearLayout(getContext());
			line.setBackgroundResource(getLineColor());
			line.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			line.setMinimumHeight(1);
			contentView.addView(line);
		}
		// A null array is replaced here, so the loop below runs zero times and the getter then
		// returns an empty array rather than null.
		if (buttonTexts == null) {
			buttonTexts = new String[] {};

		}
		LinearLayout hlt = new LinearLayout(getContext());
		hlt.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// LinearLayout defaults to horizontal, so one or two buttons sit side by side and three or
		// more are stacked.
		if (buttonTexts.length > 2) {
			hlt.setOrientation(LinearLayout.VERTICAL);
		}
		contentView.addView(hlt);
		// Used only in the two-button case, as the divider between the buttons.
		LinearLayout verticalLine = new LinearLayout(getContext());
		verticalLine.setBackgroundResource(getLineColor());
		verticalLine.setLayoutParams(new LinearLayout.LayoutParams(1,
				buttonHeight));
		verticalLine.setMinimumWidth(1);

		// Shared by every button. In the horizontal case, weight 1 on each gives two buttons equal
		// shares of the row.
		LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight, 1);

		for (int i = 0; i < buttonTexts.length; i++) {
			// Copy of the loop index, captured by the click listener.
			int j = i;
			Button bt = new Button(getContext());
			bt.setLayoutParams(btParams);
			bt.setTextColor(Color.rgb(0, 122, 255));
			bt.setText(buttonTexts[i]);
			bt.setTextSize(18);
			// set background
			switch (buttonTexts.length) {
			case 1:
				NMUIHelper.setBackground(bt, background(false, false, true,
						true));
				break;
			case 2:
				if (i == 0) {
					NMUIHelper.setBackground(bt, background(false, false, false,
							true));
				} else {
					NMUIHelper
							.setBackground(bt, background(false, false, true,
									false));
					hlt.addView(verticalLine);
				}
				break;
			default:
				if (i == buttonTexts.length - 1) {
					NMUIHelper.setBackground(bt, background(false, false, true,
							true));
				} else {
					NMUIHelper.setBackground(bt, background(false, false, false,
							false));
				}
				// In the stacked layout, a horizontal separator goes before every button except
				// the first.
				if (i > 0) {
					LinearLayout _line = new LinearLayout(getContext());
					_line.setBackgroundResource(getLineColor());
					_line.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1));
					_line.setMinimumHeight(1);
					hlt.addView(_line);
				}
				break;
			}
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A callback returning true keeps the dialog open, for example to reject input
					// read through getTypedText.
					if ((callback == null || !callback.onButtonClick(j))) {
						MxTAlertDialog.this.dismiss();
					}
				}
			});
			hlt.addView(bt);
		}
		setContentView(layout);
	}

	@Override
	protected void initUIComponents(View rootView) {
	}

	@Override
	protected void setListeners() {
	}

	@Override
	protected void loadData() {
	}

	public void setTitleText(String mTitleText) {
		this.titleText = mTitleText;
	}

	public void setNoticeText(String mNoticeText) {
		this.noticeText = mNoticeText;
	}

	public String[] getButtonTexts() {
		return buttonTexts;
	}

	public void setButtonTexts(String[] mButtonTexts) {
		this.buttonTexts = mButtonTexts;
	}

	public String getTitleText() {
		return titleText;
	}

	public String getNoticeText() {
		return noticeText;
	}

	public void setCallback(MxTAlertDialogCallback callback) {
		this.callback = callback;
	}

	public String getInputTextHint() {
		return inputTextHint;
	}

	public void setInputTextHint(String inputTextHint) {
		this.inputTextHint = inputTextHint;
	}

	public boolean isShowEditText() {
		return isShowEditText;
	}

	public void setShowEditText(boolean isShowEditText) {
		this.isShowEditText = isShowEditText;
	}

	/**
	 * Returns the trimmed input, or null when no input box was built.
	 */
	public String getTypedText() {
		return editText != null ? editText.getText().toString().trim() : null;
	}

	public void setDefaultEditTextText(String defaultEditTextText) {
		this.defaultEditTextText = defaultEditTextText;
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		this.isCancelable = cancel;
		super.setCanceledOnTouchOutside(cancel);
	}
}
