package com.lordetia.intouch.callbacks;

public interface SearchCallback {

    /**
     * Called with the new search text whenever the keyword changes.
     */
    void onKeywordChanged(String newText);
}
