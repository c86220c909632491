/*
 * Menu detail screens ignore refresh broadcasts by leaving onRefreshComplete empty.
 */
package com.lordetia.intouch.abstracts;

import com.lordetia.intouch.helpers.BroadcastHelper;

public abstract class MxTMenuDetailFragment extends MxTFragment {
    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
    }
}
