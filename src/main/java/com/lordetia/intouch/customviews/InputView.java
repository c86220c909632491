/*
 * An edit text that shows a gray label, then a row of theme-colored tokens each followed by a gray
 * comma and two spaces, then the user's free typing. The shown text is always rebuilt from
 * current, which holds the label, every token and every separator, while items keeps the token
 * spans so the last one can be cut off again. A first delete on empty typing highlights the last
 * token with a rounded background, and a second delete (or any typed character) removes it and
 * reports to the Callback. Programmatic rewrites detach the text watcher so only real typing
 * triggers onSearching.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.lordetia.intouch.R;

import java.util.ArrayList;

public class InputView extends KeyEditText {

	private boolean isWaiting;
	private int THEME_COLOR;
	private int GRAY_COLOR;
	private final CharSequence SPACING = ",  ";

	private CharSequence current = "";
	private ArrayList<SpannableString> items = new ArrayList<SpannableString>();
	private Callback callback;
	private String label;

	public interface Callback {
		void onRemoveLastObject(String value);

		boolean canAdd(String value);

		void onCloseSeach();

		void onSearching(String value);

		void onAddButtonPress();
	}

	public InputView(Context context) {
		super(context);
		init();
	}

	public InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Draws its text on a rounded rectangle that spans the full line height.
	 */
	public class RoundedBackgroundSpan extends ReplacementSpan {

		private int mBackgroundColor;
		private int mTextColor;
		private final int mPadding = 10;

		public RoundedBackgroundSpan(int backgroundColor, int textColor) {
			super();
			mBackgroundColor = backgroundColor;
			mTextColor = textColor;
		}

		/**
		 * Width is the measured text plus 10 px of padding on each side, so text measuring 40 px
		 * takes 60 px; fm is left alone, so line height is unchanged.
		 */
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end,
				Paint.FontMetricsInt fm) {
			return (int) (paint.measureText(text.subSequence(start, end)
					.toString()) + mPadding + mPadding);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end,
				float x, int top, int y, int bottom, Paint paint) {
			float width = paint.measureText(text.subSequence(start, end)
					.toString());
			RectF rect = new RectF(x, top, x + width + mPadding + mPadding,
					bottom);
			paint.setColor(mBackgroundColor);
			canvas.drawRoundRect(rect, 5, 5, paint);
			paint.setColor(mTextColor);
			canvas.drawText(text, start, end, x + mPadding, y, paint);
		}
	}

	/**
	 * When the action bits share any bit with IME_ACTION_DONE, the XOR clears all of them and DONE
	 * is then set on its own, so the keyboard's action key is Done.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection conn = super.onCreateInputConnection(outAttrs);
		int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
		if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0) {
			outAttrs.imeOptions ^= imeActions;
			outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
		}

		if ((outAttrs.imeOptions & 0x40000000) != 0)
			outAttrs.imeOptions &= ~0x40000000;
		return conn;
	}

	/**
	 * Forces the cursor to the end so the user can never place it inside the label or the tokens.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		setSelection(length());
	}

	private void init() {
		THEME_COLOR = getResources().getColor(R.color.common_theme);
		GRAY_COLOR = getResources().getColor(R.color.new_post_label);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		addTextChangedListener(mTextWatcher);
		setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
					return onDelPress();
				}
				return false;
			}
		});
		setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView tv, int keyCodeId,
					KeyEvent keyEvent) {
				boolean ret = false;
				if (keyCodeId == EditorInfo.IME_ACTION_DONE) {
					checkCurrentText(false);
					ret = true;
				}
				return ret;
			}
		});
	}

	/**
	 * Returns true to consume the delete key and false to let the default delete remove one typed
	 * character.
	 */
	private boolean onDelPress() {
		boolean isProcess = false;
		if (isWaiting) {
			if (callback != null)
				callback.onRemoveLastObject("");
			removeLastSpan();
			append(null);
			isWaiting = false;
			isProcess = true;
		} else if (getTypingText().isEmpty() && !items.isEmpty()) {
			SpannableString span = items.get(items.size() - 1);
			span.setSpan(
					new RoundedBackgroundSpan(getResources().getColor(
							R.color.common_theme), Color.WHITE), 0,
					span.length(), 0);
			removeLastSpan();
			append(span);
			isWaiting = true;
			isProcess = true;
		} else if (getText().length() <= label.length()) {
			isProcess = true;
		}
		return isProcess;
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String typing = getTypingText();
			// Typing while a token is highlighted runs the second-delete path, which removes that
			// token and rewrites the text from current, so the typed character is dropped.
			if (!typing.toString().isEmpty() && isWaiting) {
				onDelPress();
			}
			if (callback != null)
				callback.onSearching(typing.toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void setTextWithoutTextChangedListener(CharSequence text) {
		removeTextChangedListener(mTextWatcher);
		setText(text);
		addTextChangedListener(mTextWatcher);
	}

	/**
	 * Unlike setLabel, this leaves current empty, so the label disappears from view until setLabel
	 * runs again.
	 */
	public void clearAllText() {
		current = "";
		items.clear();
		isWaiting = false;
		setTextWithoutTextChangedListener(null);
	}

	public void appendWithoutTextChangedListener(CharSequence text) {
		removeTextChangedListener(mTextWatcher);
		append(text);
		addTextChangedListener(mTextWatcher);
	}

	/**
	 * Everything after current is the user's typing: with current "To  Ann,  " (10 chars) and text
	 * "To  Ann,  bo", this returns "bo"; with current empty it returns the whole text.
	 */
	public String getTypingText() {
		String stringText = getText().toString();
		String typing = stringText.substring(stringText.indexOf(current
				.toString()) + current.length());
		return typing;
	}

	/**
	 * The Done action passes false, so rejected input stays; passing true wipes rejected or empty
	 * input back to current.
	 */
	public void checkCurrentText(boolean allowToCheck) {
		String input = getTypingText();
		if (!input.isEmpty() && callback != null && callback.canAdd(input)) {
			addText(input);
		} else if (allowToCheck) {
			clearTypedText();
		}
	}

	public void clearTypedText() {
		setTextWithoutTextChangedListener(null);
		appendWithoutTextChangedListener(current);
	}

	public void addText(String value) {
		if (callback != null)
			callback.onCloseSeach();
		// The cast selects append(Object); a plain String would match
		// TextView.append(CharSequence) and be added as typed text rather than as a token.
		append((Object) value);
	}

	public void addObject(Object object) {
		append(object);
	}

	public void append(Object object) {
		SpannableString span = new SpannableString(object.toString());
		span.setSpan(new ForegroundColorSpan(THEME_COLOR), 0, span.length(), 0);
		append(span);
	}

	/**
	 * A null span adds nothing but still redraws the text from current, which drops any typed
	 * text.
	 */
	public void append(SpannableString span) {
		if (span != null) {
			items.add(span);
			current = TextUtils.concat(current, span);
			SpannableString spacing = new SpannableString(SPACING);
			spacing.setSpan(new ForegroundColorSpan(GRAY_COLOR), 0,
					SPACING.length(), 0);
			current = TextUtils.concat(current, spacing);
		}
		setTextWithoutTextChangedListener(null);
		appendWithoutTextChangedListener(current);
	}

	public void removeLastSpan() {
		if (!items.isEmpty()) {
			Spanned lastSpan = items.get(items.size() - 1);
			items.remove(lastSpan);
			// Cuts the token plus the three separator characters: "To  Ann,  " (10) minus "Ann"
			// (3) minus 3 leaves "To  ". The shown text is not redrawn here, so callers follow
			// with append.
			current = current.subSequence(0, current.length() - lastSpan.length()
					- SPACING.length());
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Two spaces are added after the label. Each call replaces current with the label and drops
	 * the items.
	 */
	public void setLabel(String label) {
		this.label = label + "  ";
		SpannableString span = new SpannableString(this.label);
		span.setSpan(new ForegroundColorSpan(GRAY_COLOR), 0,
				this.label.length(), 0);
		current = span;
		items.clear();
		isWaiting = false;
		setTextWithoutTextChangedListener(span);
	}

}
