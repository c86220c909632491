/*
 * Holds company identity and settings, the user id and verification flag, size and count limits,
 * service URLs, and refresh and polling intervals. Boxed types let any field stay null when a
 * value is absent.
 */
package com.lordetia.intouch.objects;

/**
 * RegisterObj class.
 */
public class RegisterObj {
	public String companyId;
	public String companyDomain;
	public String companyTitle;
	public String companyUrl;
	public Boolean requireSSL;
	public String userId;
	public Boolean userVerified;
	public Boolean isNewCompany;
	public Integer chatMaxReturnCount;
	public Integer discussionMaxReturnCount;
	public Float maxAvatarImageSize;
	public Float maxAttachmentSize;
	public Float maxAudioLength;
	public String logoLargeLight;
	public String logoLargeDark;
	public String tosVersion;
	public String passwordResetUrl;
	public String chatAPIUrl;
	public String touchMediaUrl;
	public String sysErrorNotificationEmail;
	public Integer passwordValidityPeriod;
	public Integer chatManualRefreshRate;
	public Integer discussionManualRefreshRate;
	public Integer exchangeServerPolling;
	public String corpDirectoryRefreshRate;
	public Integer corpDirectoryMaxReturnCount;
	public Integer serverTimeGMT;
}
