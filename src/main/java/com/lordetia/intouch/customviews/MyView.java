/*
 * Builds an email-style token input: each accepted string becomes a rounded label followed by a
 * tinted comma, and the labels flow across horizontal rows with one shared input field. Strings
 * enter through checkCurrentText or addText. Each Row tracks its remaining pixel width, reports
 * whether the item fit, and MyView then opens new rows as needed. Delete works in two presses: the
 * first selects the last label and the second removes it, with the isWaiting flag carrying that
 * state between key events. The callback is asked to accept each string and is told about
 * removals, typed search text and the add button.
 */
package com.lordetia.intouch.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.lordetia.intouch.R;

import java.util.ArrayList;

/**
 * Rows hold labels followed by the shared editText as their last child. The first row sits beside
 * the label and add button, and later rows stack below it.
 */
public class MyView extends LinearLayout implements TextView.OnEditorActionListener,  TextWatcher, View.OnClickListener, View.OnKeyListener {
    
    /**
     * Outcome of one delete press on the last row; onDelPress switches on it to decide how rows
     * and the input field move.
     */
    public enum RemoveStatus {
        FIRST_EMPTY_ROW, ONLY_EDIT_TEXT, ONE_VIEW, MULTI_VIEW, WAITING
    }
    
    /**
     * Outcome of Row.addText, telling MyView whether the item fit and whether the row still keeps
     * the input field.
     */
    public enum Status {
        CANNOT_ADD, ADDED, REMOVE_EDIT_TEXT
    }
    
    public interface MyViewCallback {
        /**
         * Receives the trimmed typed string and decides whether it becomes a label; without a
         * callback nothing is ever added.
         */
        boolean canAdd(String type);

        /**
         * Gets the removed label's text without its trailing comma, since selecting a label strips
         * the comma first.
         */
        void onRemoveLastObject(String type);

        void onAddButtonPress();

        void onSearching(String searchValue);

        void onCloseSeach();
    }

    /**
     * Pixels of free row width needed to keep the input field in a row; Row.addText hands the
     * field to a new row when less remains.
     */
    private final int            MINIMUM_WIDTH_REQUIRE = 150;
    
    private ArrayList<Row>       rows;
    private KeyEditText          editText;
    /**
     * True after a first delete press has selected a label, so the next delete press or typed
     * character removes it.
     */
    private boolean              isWaiting;
    private MyViewCallback       callback;
    private ImageView            imgvAdd;
    
    private TextView             tvLabel;
    /**
     * Strings to add on the first layout pass, when row widths can be measured; setting them after
     * that pass has no effect.
     */
    private ArrayList<String>    initText;
    
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        @SuppressLint("NewApi")
        public void onGlobalLayout() {
            // Items are added here rather than when they are set because width checks in
            // Row.addText need a laid-out view.
            if (MyView.this.initText != null) {
                for (String string : MyView.this.initText) {
                    addText(string);
                }
            }

            // The listener is unregistered after its first run so the initial items are added only
            // once; each API level has its own removal method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                MyView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                MyView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    /**
     * One horizontal line of labels. emptyWidth starts at -1, meaning not yet measured, and
     * shrinks as labels are added.
     */
    class Row extends LinearLayout {

        private final int MINIMUM_WIDTH_FOR_TEXTVIEW = 20;
        private boolean   isFirstRow;
        private int       emptyWidth                 = -1;

        public Row(Context context) {
            super(context);

            this.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            
            // 0 is LinearLayout.HORIZONTAL, so labels line up left to right.
            this.setOrientation(0);
        }

        public Status addText(CharSequence s) {

            // The first call measures the row; a row not yet laid out reports 0 and falls back to
            // the parent's inner width below.
            if (this.emptyWidth < 0) {
                this.emptyWidth = this.getWidth();
            }

            if (this.emptyWidth == 0) {
                this.emptyWidth = MyView.this.getWidth()- MyView.this.getPaddingLeft() - MyView.this.getPaddingRight();
            }

            // Example: emptyWidth 600, text 200 wide, padding 5+5: 200 < 580 so it is added and
            // emptyWidth becomes 390, giving ADDED; a next text 300 wide leaves 80 < 150, giving
            // REMOVE_EDIT_TEXT.
            MxTextView v = new MxTextView(this.getContext());
            v.setText(s);

            int width = this.getTextViewWidth(v);
            Status status;

            if (width < (this.emptyWidth - MINIMUM_WIDTH_FOR_TEXTVIEW)) {
                // Inserting at childCount - 1 places the label just before the input field, which
                // stays last.
                this.addView(v, this.getChildCount() - 1);
                this.emptyWidth = this.emptyWidth - width- v.getPaddingLeft() - v.getPaddingRight();

                if (this.emptyWidth < MINIMUM_WIDTH_REQUIRE) {
                    this.removeEditText();
                    status = Status.REMOVE_EDIT_TEXT;
                } else {
                    status = Status.ADDED;
                }
            } else if (this.getChildCount() == 1) {
                this.addView(v, this.getChildCount() - 1);
                this.removeEditText();
                status = Status.REMOVE_EDIT_TEXT;
            } else {
                // The input field leaves this row in every branch that cannot fit, and the caller
                // moves it to a new row.
                this.removeEditText();
                status = Status.CANNOT_ADD;
            }

            return status;
        }

        private int getTextViewWidth(MxTextView tv) {
            Rect bounds = new Rect();
            Paint textPaint = tv.getPaint();
            textPaint.getTextBounds(tv.getText().toString(), 0, tv.getText().toString().length(), bounds);

            // Measures only the drawn text; addText subtracts the label padding separately.
            return bounds.left + bounds.width();
        }

        public RemoveStatus removeText() {
            RemoveStatus status;
            
            // One child means only the input field, two means one label plus the field, and more
            // means several labels.
            switch (this.getChildCount()) {
                case 1:
                    // The first row is never removed, so an empty first row reports
                    // FIRST_EMPTY_ROW and nothing changes.
                    if (!this.isFirstRow) {
                        this.removeAllViews();
                        status = RemoveStatus.ONLY_EDIT_TEXT;
                    } else {
                        status = RemoveStatus.FIRST_EMPTY_ROW;
                    }

                    break;

                case 2:
                    // childCount - 2 is the last label, just before the input field.
                    View v = this.getChildAt(this.getChildCount() - 2);
                    
                    // The first press selects the label and the second removes it, so one stray
                    // delete never drops an item.
                    if (v.isSelected()) {
                        this.removeSelectedText(v);
                        status = RemoveStatus.ONE_VIEW;
                    } else {
                        this.selectTextView(v);
                        status = RemoveStatus.WAITING;
                    }

                    break;

                default:
                    v = this.getChildAt(this.getChildCount() - 2);
                    
                    if (v.isSelected()) {
                        this.removeSelectedText(v);
                        status = RemoveStatus.MULTI_VIEW;
                    } else {
                        this.selectTextView(v);
                        status = RemoveStatus.WAITING;
                    }

                    break;
            }

            return status;
        }

        private void removeSelectedText(View view) {
            this.removeView(view);
            // Returns the label's rendered width, padding included, to the free space.
            this.emptyWidth += view.getWidth();
            
            if (callback != null){
                TextView tv = (TextView) view;
                callback.onRemoveLastObject(tv.getText().toString());
            }
        }

        // Drops the trailing separator and marks the item as pending removal
        private void selectTextView(View view) {
            String ss = ((MxTextView) view).getText().toString();
            ((MxTextView) view).setText(ss.substring(0, ss.length() - 1));
            // Selected state makes MxTextView.onDraw paint the highlighted background.
            view.setSelected(true);
        }

        public void addEditText() {
            // A view can have only one parent, so the field is detached from its old row before
            // adding; addView would throw otherwise.
            if (editText.getParent() != null) {
                ((ViewGroup) editText.getParent()).removeView(editText);
            }
            
            this.addView(editText);
            editText.requestFocus();
            NMCommonHelper.showSoftKeyboard(this.getContext(), editText);
        }
        
        public void removeEditText(){
            this.removeView(editText);
        }

        public int getEmptyWidth() {
            return this.emptyWidth;
        }

        public void setEmptyWidth(int emptyWidth) {
            this.emptyWidth = emptyWidth;
        }

        public boolean isCanAddEditText(){
            // Used when collapsing rows: the previous row must have more than 150 px free to take
            // the field back.
            return this.emptyWidth > MINIMUM_WIDTH_REQUIRE;
        }

        public boolean isFirstRow() {
            return this.isFirstRow;
        }

        public void setFirstRow(boolean isFirstRow) {
            this.isFirstRow = isFirstRow;
        }

    }


    public MyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public MyView(Context context) {
        super(context);
        this.init();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean rs;
        
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A delete on an empty field acts on the labels and is consumed; other keys go through
            // normal dispatch.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && editText.getText().toString().isEmpty()) {
                this.onDelPress();
                rs = true;
            } else {
                rs = super.dispatchKeyEvent(event);
            }
        }else{
            rs = super.dispatchKeyEvent(event);
        }

        return rs;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean rs = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Same test as dispatchKeyEvent, for delete events delivered to the field's own key
            // listener.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && editText.getText().toString().isEmpty()) {
                this.onDelPress();
                rs = true;
            }
        }

        return rs;
    }

    @Override
    public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
        boolean rs = false;
        
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Passes false so a rejected entry stays in the field for editing.
            this.checkCurrentText(false);
            rs = true;
        }
        
        return rs;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(this.imgvAdd)){
            if (this.callback != null){
                this.callback.onAddButtonPress();
            }
        }
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        
        // Typing while a label is selected runs the second delete step and removes that label.
        if (!s.toString().isEmpty()) {
            if (this.isWaiting) {
                this.onDelPress();
            }
        }
        
        if (this.callback != null){
            // Called on every change, including the empty text left when addText or clearTypedText
            // clears the field.
            this.callback.onSearching(s.toString().trim());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    
    private void init() {
        this.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // Vertical stacking puts each extra row under the first line.
        this.setOrientation(LinearLayout.VERTICAL);
        
        this.rows = new ArrayList<Row>();
        
        this.editText = new KeyEditText(this.getContext());
        this.editText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        this.editText.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        this.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Single-line input, so Done goes to onEditorAction instead of adding a newline.
        this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.editText.setOnEditorActionListener(this);
        this.editText.addTextChangedListener(this);
        this.editText.setOnKeyListener(this);
        this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        this.editText.setPadding(5, 5, 5, 5);
        this.editText.setTextColor(this.getContext().getResources().getColor(android.R.color.black));
        
        // First line: label, first row with weight 1 to take the leftover width, then the add
        // button.
        LinearLayout mainLay = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.addView(mainLay , lps);
        
        lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.tvLabel = new TextView(this.getContext());
        this.tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        this.tvLabel.setTextColor(this.getResources().getColor(R.color.new_post_label));
        this.tvLabel.setPadding(5, 5, 10, 5);
        mainLay.addView(this.tvLabel , lps);
        
        Row r = new Row(this.getContext());
        // Row 0 is inside mainLay, while later rows are added straight to MyView; clearText relies
        // on this.
        this.rows.add(r);
        r.addEditText();
        r.setFirstRow(true);
        mainLay.addView(r , new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        
        this.imgvAdd = new ImageView(this.getContext());
        this.imgvAdd.setImageResource(R.drawable.selector_new_post_add);
        this.imgvAdd.setPadding(5, 5, 5, 5);
        this.imgvAdd.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.imgvAdd.setOnClickListener(this);
        lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lps.rightMargin = (int) this.getContext().getResources().getDimension(R.dimen.new_post_margin);
        mainLay.addView(this.imgvAdd , lps);
    }
    
    public void checkCurrentText(boolean clearIfInvalid){
        String email = this.editText.getText().toString().trim();
        
        // An empty trimmed entry, or a missing callback, goes straight to the clear-or-keep
        // branch.
        if ((!email.isEmpty()) && this.callback != null) {
            if (this.callback.canAdd(email)){
                this.addText(email);
            }else if (clearIfInvalid){
                this.editText.setText(null);
            }
        }else if (clearIfInvalid){
            this.editText.setText(null);
        }
    }

    
    public void addText(String s) {
        
        if (this.callback != null){
            this.callback.onCloseSeach();
        }
        
        // Clearing the field fires afterTextChanged, so onSearching receives an empty string.
        this.editText.setText(null);
        
        SpannableString ss = new SpannableString(s + ",");
        ss.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.new_post_label)), ss.length() - 1, ss.length(), 0);

        // Items always go to the last row, which is the one holding the input field.
        Row r = this.rows.get(this.rows.size() - 1);

        Status status = r.addText(ss);
        
        switch (status) {
            case ADDED:
                break;

            case CANNOT_ADD:
                
                // The item did not fit and the last row has already lost the field, so a fresh row
                // takes the field and the item.
                Row newRow = new Row(this.getContext());
                this.rows.add(newRow);
                this.addView(newRow);
                newRow.addEditText();
                
                // If the item fills the fresh row too, a third row is opened so the field stays
                // available.
                if (newRow.addText(ss) == Status.REMOVE_EDIT_TEXT) {
                    Row nRow = new Row(this.getContext());
                    this.rows.add(nRow);
                    this.addView(nRow);
                    nRow.addEditText();
                }
                
                break;
                
            case REMOVE_EDIT_TEXT:
                
                // The item fit but left under 150 px, so the field moves to a new row.
                Row nRow = new Row(this.getContext());
                this.rows.add(nRow);
                this.addView(nRow);
                nRow.addEditText();
                
                break;

            default:
                break;
        }
    }

    private void onDelPress() {

        Row r = this.rows.get(this.rows.size() - 1);
        
        switch (r.removeText()) {
            case FIRST_EMPTY_ROW:
                this.isWaiting = false;
                break;
                
            case ONLY_EDIT_TEXT:
                
                // The last row was emptied, so it is dropped and the field moves up to the
                // previous row.
                this.rows.remove(r);
                this.removeView(r);
                
                r = this.rows.get(this.rows.size() - 1);
                r.addEditText();
                // This selects the previous row's last label right away, so the next delete
                // removes it; the returned status is ignored.
                r.removeText();
                this.isWaiting = true;
                break;
                
            case ONE_VIEW:
                
                // After its only label is removed, a non-first row is merged back into the
                // previous row when that row has room for the field.
                if (this.rows.size() > 1){
                    Row r2 = this.rows.get(this.rows.size() - 2);
                    
                    if (r2.isCanAddEditText()){
                        r.removeEditText();
                        this.removeView(r);
                        this.rows.remove(r);
                        r2.addEditText();
                    }
                }
                
                this.isWaiting = false;
                break;

            case MULTI_VIEW:
                this.isWaiting = false;
                break;

            case WAITING:
                this.isWaiting = true;
                break;

            default:
                break;
        }
    }
    
    public void clearText(){
        
        // Going backwards by index keeps the lower indices valid while removing; row 0 is kept.
        for (int i = this.rows.size() - 1; i > 0; i--) {
            Row r = this.rows.get(i);
            r.removeEditText();
            // Labels removed here do not trigger onRemoveLastObject.
            r.removeAllViews();
            this.removeView(r);
            this.rows.remove(i);
        }
        
        Row r = this.rows.get(0);
        r.removeAllViews();
        // -1 makes the next addText measure the row again.
        r.setEmptyWidth(-1);
        // removeAllViews also removed the input field, so it is added again.
        r.addEditText();
    }
    
    public void setCallback(MyViewCallback mvcb){
        this.callback = mvcb;
    }
    
    public void setInitText(ArrayList<String> s){
        this.initText = s;
    }
    
    public void setLabel(String s){
        this.tvLabel.setText(s);
    }
    
    class MxTextView extends TextView {
        
        /**
         * Rounded fill used only while the label is selected.
         */
        GradientDrawable background;
        
        public MxTextView(Context context) {
            super(context);
            this.init();
        }

        public MxTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.init();
        }

        public MxTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.init();
        }
        
        private void init(){
            this.background = new GradientDrawable();
            this.background.setColor(this.getResources().getColor(R.color.common_theme));
            this.background.setCornerRadius(10.0f);
            
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            this.setPadding(5, 5, 5, 5);
            this.setSingleLine(true);
            this.setEllipsize(TextUtils.TruncateAt.END);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            // Colors follow the selected state on each draw: white text on the rounded fill when
            // selected, theme-colored text on a transparent background otherwise.
            if (this.isSelected()){
                NMUIHelper.setBackground(this, background);
                this.setTextColor(this.getResources().getColor(android.R.color.white));
            }else{
                this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                this.setTextColor(this.getResources().getColor(R.color.common_theme));
            }
            
            super.onDraw(canvas);
        }
        
    }
    
    public String getTypedText(){
        return this.editText.getText().toString().trim();
    }
    
    public void clearTypedText(){
        // This fires afterTextChanged, so the callback receives an empty search string.
        this.editText.setText(null);
    }
}
