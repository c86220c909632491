/*
 * Provides a main header that switches between a title bar and a search field. The visibility of
 * frame_main is the mode flag: VISIBLE means title mode and INVISIBLE means search mode, and
 * openSearch and closeSearch act only from the opposite mode, so their callbacks fire once per
 * real switch. While searching, each change to the search text is forwarded as a keyword, and taps
 * on the right text and the add icon are reported through the same NavigationMainCallback.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetia.intouch.R;

public class NavigationMain extends RelativeLayout
        implements View.OnClickListener, TextWatcher {

    private View               frameMain;
    private ImageView          imgvSearch;
    private TextView           tvTitle;
    private EditText           edtSearch;
    private String             titleText;
    private TextView           tvRight;
    private String             rightText;
    private NavigationMainCallback callback;
    private View               dividerBottom;
    private View               dividerRight;
    private ImageView          imgvAdd;

    public NavigationMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public NavigationMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NavigationMain(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Reuses the NavigationBar attribute set: index 2 gives the title and index 1 the right
        // text, while index 0 is not read here.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.NavigationBar);
        titleText = attributes.getString(2);
        rightText = attributes.getString(1);
        attributes.recycle();

        View view = inflate(getContext(), R.layout.layout_navigation_main, null);
        // getDimension returns pixels as a float and the cast truncates it, so 48.75 becomes a
        // minimum height of 48.
        setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.navigation_height));
        addView(view);

        frameMain = view.findViewById(R.id.frame_main);
        tvRight = view.findViewById(R.id.tv_navigation_right);
        tvTitle = view.findViewById(R.id.tv_navigation_title);
        imgvSearch = view.findViewById(R.id.imgv_navigation_search);
        imgvAdd = view.findViewById(R.id.imgv_navigation_add);
        edtSearch = view.findViewById(R.id.edt_navigation_search);
        dividerBottom = view.findViewById(R.id.divider_line_horizontal_bottom);
        dividerRight = view.findViewById(R.id.divider_line_vertical_right);

        // A missing attribute leaves the text empty but the view still shown, unlike
        // NavigationBar, which hides it.
        tvTitle.setText(titleText);
        tvRight.setText(rightText);
        tvRight.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        imgvSearch.setOnClickListener(this);
        imgvAdd.setOnClickListener(this);
        // This view is its own TextWatcher, so afterTextChanged below runs for typed edits and for
        // programmatic ones such as the clearing in closeSearch.
        edtSearch.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        // A tap on the title reaches default and does nothing; only the search icon, the right
        // text and the add icon have actions.
        switch (v.getId()) {
            case R.id.imgv_navigation_search:
                openSearch();
                break;
            case R.id.tv_navigation_right:
                if (callback != null) {
                    callback.onRightButtonClick();
                }
                break;
            case R.id.imgv_navigation_add:
                if (callback != null) {
                    callback.onAddButtonClick();
                }
                break;
            default:
                break;
        }
    }

    public void setCallback(NavigationMainCallback callback) {
        this.callback = callback;
    }

    public void openSearch() {
        // The guard keeps a second call while already searching from requesting focus again or
        // repeating onOpenSearch; INVISIBLE rather than GONE keeps the frame's space in the
        // layout.
        if (frameMain.getVisibility() == View.VISIBLE) {
            frameMain.setVisibility(View.INVISIBLE);
            edtSearch.setVisibility(View.VISIBLE);
            edtSearch.requestFocus();
            if (callback != null) {
                callback.onOpenSearch();
            }
        }
    }

    public void closeSearch() {
        if (frameMain.getVisibility() == View.INVISIBLE) {
            frameMain.setVisibility(View.VISIBLE);
            edtSearch.setVisibility(View.GONE);
            // Clearing the field fires afterTextChanged, so the callback gets onSearching with an
            // empty keyword before onCloseSearch.
            edtSearch.setText(null);
            if (callback != null) {
                callback.onCloseSearch();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change and sends the whole current text, not just the changed range.
        if (callback != null) {
            callback.onSearching(s.toString());
        }
    }

    public interface NavigationMainCallback {
        public void onOpenSearch();

        public void onCloseSearch();

        public void onSearching(String keyword);

        public void onRightButtonClick();

        public void onAddButtonClick();
    }

    public void hideBottomDivider(boolean isHide) {
        dividerBottom.setVisibility((isHide ? View.GONE : View.VISIBLE));
    }

    public void hideRightDivider(boolean isHide) {
        dividerRight.setVisibility((isHide ? View.GONE : View.VISIBLE));
    }

    /**
     * Hands out the add icon so callers can change its image or visibility.
     */
    public ImageView getImgvAdd() {
        return imgvAdd;
    }

    public EditText getEditSearch() {
        return edtSearch;
    }
}
