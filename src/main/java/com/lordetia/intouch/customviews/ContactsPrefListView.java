/*
 * Fixes the element type of NMDynamicListView to WorkingPreferenceObj; each constructor just
 * forwards to the matching superclass constructor, so the view can be built in code or inflated
 * from layout XML.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.galdaro.nmcorekit.customviews.NMDynamicListView;
import com.lordetia.intouch.objects.WorkingPreferenceObj;

public class ContactsPrefListView extends
		NMDynamicListView<WorkingPreferenceObj> {

	public ContactsPrefListView(Context context) {
		super(context);
	}

	public ContactsPrefListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ContactsPrefListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
