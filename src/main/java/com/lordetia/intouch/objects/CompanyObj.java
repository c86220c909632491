/*
 * Keeps the current company's settings as a process-wide cached instance, backed by CompanyDAO and
 * keyed by the signed-in company id from AuthObj. load fills the cache on first use, save writes
 * through the DAO and then re-reads, and remove clears the shared-preferences entry and the cache.
 * The instance methods rewrite URLs to https, build media links and check e-mail domains from the
 * stored settings.
 */
package com.lordetia.intouch.objects;

import com.lordetia.intouch.databases.CompanyDAO;
import com.lordetia.intouch.helpers.SPHelper;

public class CompanyObj {

    public boolean isNewCompany;

    public long lastView;

    /**
     * Shared cache for load, save and remove; all three are synchronized on the class, so they do
     * not interleave, and reload re-enters the same lock.
     */
    public static transient CompanyObj instanceObj = null;

    public String lastUpdatedDate;

    public String companyId;

    public Integer analyticsDelayInterval;

    public String passwordResetUrl;

    public Float maxAttachmentSize;

    public Float maxAvatarImageSize;

    public String[] userStatuses;

    public Integer passwordValidityPeriod;

    public Float maxAudioLength;

    public String companyTitle;

    public String companyName;

    public Integer corpDirectoryMaxReturnCount;

    public Integer serverTimeGMT;

    public String logoLargeLight;

    public String companyUrl;

    public String logoSmallLight;

    public String touchUrl;

    public String tosVersion;

    public String touchMediaUrl;

    public String logoLargeDark;

    public String sysErrorNotificationEmail;

    public Integer chatManualRefreshRate;

    public Integer discussionMaxReturnCount;

    public String logoSmallDark;

    public String chatAPIUrl;

    public Boolean requireSSL;

    public String corpDirectoryRefreshRate;

    public String[] companyDomainList;

    public int cmps;

    public int cps;

    public int dcps;

    public int dps;

    /**
     * If reload finds nothing, because there is no auth or no companyId, null is returned and not
     * cached, so the next call asks the DAO again.
     */
    public static synchronized CompanyObj load() {
        if (instanceObj == null) {
            instanceObj = reload();
        }
        return instanceObj;
    }

    /**
     * The cache is refreshed by re-reading the stored row rather than keeping obj itself, so the
     * cached copy reflects what the DAO holds.
     */
    public static synchronized void save(CompanyObj obj) {
        if (obj != null) {
            CompanyDAO dao = new CompanyDAO();
            if (dao != null) {
                dao.update(obj);
                instanceObj = reload();
            }
        }
    }

    private static synchronized CompanyObj reload() {
        CompanyObj o = null;
        AuthObj authObj = AuthObj.load();
        if (authObj != null && authObj.companyId != null) {
            CompanyDAO dao = new CompanyDAO();
            if (dao != null) {
                o = dao.get(authObj.companyId);
            }
        }
        return o;
    }

    /**
     * Only the preferences entry keyed by this class name and the cache are cleared; the DAO row
     * is not touched, so a later load can rebuild the cache from it.
     */
    public static synchronized void remove() {
        SPHelper.getInstance().getSharer().edit().remove(CompanyObj.class.getName()).commit();
        instanceObj = null;
    }

    /**
     * Upgrades each URL only when requireSSL is set and the text lacks "https" anywhere. The
     * anchored pattern swaps a leading "http:", so "http:" followed by "//host/api" becomes
     * "https:" followed by the same rest, and any other scheme is left unchanged.
     */
    public void fixUrl() {
        if (requireSSL) {
            if (!chatAPIUrl.contains("https")) {
                chatAPIUrl = chatAPIUrl.replaceFirst("^http:", "https:");
            }
            if (!companyUrl.contains("https")) {
                companyUrl = companyUrl.replaceFirst("^http:", "https:");
            }
            if (!touchMediaUrl.contains("https")) {
                touchMediaUrl = touchMediaUrl.replaceFirst("^http:", "https:");
            }
            if (!passwordResetUrl.contains("https")) {
                passwordResetUrl = passwordResetUrl.replaceFirst("^http:", "https:");
            }
        }
    }

    /**
     * No separator is added after touchMediaUrl, so it must end with a slash: base "base/",
     * company "c1", hash "h9" and user "u1" give
     * "base/companies/c1/media/h9/content?requesterid=u1".
     */
    public String getAvatarLink(String pictureHash) {
        return String.format("%scompanies/%s/media/%s/content?requesterid=%s", touchMediaUrl, companyId, pictureHash, AuthObj.load().userId);
    }

    /**
     * The domain is everything after the first "@", compared with each list entry ignoring case,
     * so a domain part "Dept.Io" matches an entry "dept.io". A mail without "@" or a null list
     * gives false.
     */
    public boolean checkDomain(String mail) {
        if (companyDomainList != null && mail.indexOf("@") < mail.length() && mail.indexOf("@") > -1) {
            String domain = mail.substring(mail.indexOf("@") + 1);
            for (String companyDomain : companyDomainList) {
                if (domain.equalsIgnoreCase(companyDomain)) {
                    return true;
                }
            }
        }
        return false;
    }

}
