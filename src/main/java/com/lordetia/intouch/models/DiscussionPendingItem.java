/*
 * Pairs a requested entry with a participant user as one cell item, exposed through public fields.
 */
package com.lordetia.intouch.models;

import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.lordetia.intouch.objects.RequestedObj;
import com.lordetia.intouch.objects.UserObj;

public class DiscussionPendingItem extends NMCellItem {

    public RequestedObj pending;

    public UserObj participant;

}
