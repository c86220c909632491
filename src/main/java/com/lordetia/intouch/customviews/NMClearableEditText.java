/*
 * Adds a clear button to a text field, using the right compound drawable from its XML or style.
 * The drawable is kept at construction and shown only while the field has focus and holds text.
 * The text watcher and focus listener switch it on and off, and a touch released over it empties
 * the field.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class NMClearableEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener {

    private Drawable drawable;

    public NMClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    public NMClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public NMClearableEditText(Context context) {
        super(context);
        this.init(context);
    }
    
    private void init(Context context){
        // Index 2 is the right-hand drawable in left, top, right, bottom order; it is kept so it
        // can be removed and restored later.
        this.drawable = this.getCompoundDrawables()[2];
        this.removeClearButton();
        this.setOnTouchListener(this);
        this.setOnFocusChangeListener(this);
        
        this.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // Shown only when focused and non-empty; clearing the text hides the button again.
                if (isFocused() && (!s.toString().isEmpty())){
                    addClearButton();
                }else{
                    removeClearButton();
                }
            }
        });
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a release is handled, and only while the button is shown.
        if ((this.getCompoundDrawables()[2] != null) && (event.getAction() == MotionEvent.ACTION_UP)) {
            // Example: width 400, right padding 10 and icon 40 wide: touches with x > 350 clear
            // the field and are consumed.
            if (event.getX() > this.getWidth() - this.getPaddingRight() - this.drawable.getIntrinsicWidth()){
                this.setText(null);
                return true;
            }
        }
        return false;
    }

    private void removeClearButton(){
        // Keeps the other three drawables and drops only the right one.
        this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1],  null, this.getCompoundDrawables()[3]);
    }
    
    private void addClearButton(){
        this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1],  this.drawable, this.getCompoundDrawables()[3]);
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && !this.getText().toString().isEmpty()) {
            this.addClearButton();
        } else {
            this.removeClearButton();
        }
    }
}
