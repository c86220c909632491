/*
 * Reports whether the soft keyboard seems open by comparing the root view's height with the
 * window's visible frame on every layout pass. A gap over 100 px counts as shown, and the listener
 * gets a call on each pass, so it may hear the same state many times.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class NMFrameLayout extends FrameLayout {
    
    private OnSoftKeyboardListener onSoftKeyboardListener;

    public NMFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public NMFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public NMFrameLayout(Context context) {
        super(context);
        this.init();
    }
    
    private void init(){
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                NMFrameLayout.this.getWindowVisibleDisplayFrame(r);
                // Example: root height 1920 and visible frame 0 to 1100 give a difference of 820,
                // which is over 100, so keyboardWillShow is called.
                int heightDiff = NMFrameLayout.this.getRootView().getHeight() - (r.bottom - r.top);
                
                // Without a listener the measurement is done but discarded.
                if (NMFrameLayout.this.onSoftKeyboardListener != null){
                    if (heightDiff > 100) {
                        NMFrameLayout.this.onSoftKeyboardListener.keyboardWillShow();
                    }else{
                        NMFrameLayout.this.onSoftKeyboardListener.keyboardWillHide();
                    }
                }
            }
        });
    }
    
    public interface OnSoftKeyboardListener{
        
        void keyboardWillShow();
        
        void keyboardWillHide();
    }
    
    public final void setOnSoftKeyboardListener(OnSoftKeyboardListener listener){
        this.onSoftKeyboardListener = listener;
    }
}
