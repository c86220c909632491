/*
 * Fragment base that subclasses finish by implementing the SearchCallback methods.
 */
package com.lordetia.intouch.abstracts;

import com.lordetia.intouch.callbacks.SearchCallback;

public abstract class MxTSearchFragment extends MxTFragment implements SearchCallback {
}
