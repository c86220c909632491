/*
 * Holds one media attachment as a cell item; hasAttachment is true only when the media id is
 * non-empty and is not the text "null" in any letter case.
 */
package com.lordetia.intouch.models;

import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.lordetia.intouch.objects.MediaObj;

public class DiscussionAttachmentsItem extends NMCellItem {

    public MediaObj attachment;

    public boolean hasAttachment() {
        return attachment != null && attachment.mediaId != null && !attachment.mediaId.isEmpty() && !attachment.mediaId.equalsIgnoreCase("null");
    }
}
