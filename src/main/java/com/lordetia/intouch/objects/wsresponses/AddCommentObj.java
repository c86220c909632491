package com.lordetia.intouch.objects.wsresponses;

/**
 * Plain data holder with public fields and no behaviour of its own.
 */
public class AddCommentObj {
	/**
	 * The user who make the comment
	 */
	public String userId;
	/**
	 * The comment text
	 */
	public String commentText;
	/**
	 * The media attached with the comment
	 */
	public String attachmentMediaId;
}
