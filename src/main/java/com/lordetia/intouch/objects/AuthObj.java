/*
 * Keeps the signed-in user's id, company, token, company memberships, mood icons and favorite user
 * ids. The object is stored as JSON under the class name in the preferences from SPHelper and
 * cached in a static field. load reads the JSON once and reuses the cache, save writes it and
 * replaces the cache, and remove deletes both; SPHelper must be initialized before any of them.
 * The instance methods answer membership and unread-count questions from userCompanies.
 */
package com.lordetia.intouch.objects;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.helpers.SPHelper;
import com.lordetia.intouch.objects.wsresponses.UserCompany;

import java.util.ArrayList;

/**
 * This Obj use to demonstrate the main user information of this application user.
 *
 */
public class AuthObj {

    /**
     * Static cache shared by load, save and remove, guarded by the class lock their synchronized
     * methods hold.
     */
    private static transient AuthObj instanceObj = null;

    public String userId;

    public String companyId;

    public String authToken;

    public Boolean requirePasswordChange;

    public ArrayList<UserCompany> userCompanies = new ArrayList<>();

    public ArrayList<String> moodIcons = new ArrayList<>();

    public ArrayList<String> favorites = new ArrayList<>();

    public static synchronized void save(AuthObj obj) {
        // A null object is ignored, leaving both the stored JSON and the cache unchanged.
        if (obj != null) {
            SPHelper.getInstance().getSharer().edit()
                    .putString(AuthObj.class.getName(), NMJsonHelper.toJson(obj)).commit();

            instanceObj = obj;
        }
    }

    private static synchronized AuthObj reload() {
        String json = SPHelper.getInstance().getSharer().getString(AuthObj.class.getName(), null);
        // Null when nothing was stored, so load keeps the cache null and reads again on its next
        // call.
        return (json != null) ? NMJsonHelper.fromJson(json, AuthObj.class) : null;
    }

    public static synchronized AuthObj load() {
        if (instanceObj == null)
            instanceObj = reload();

        return instanceObj;
    }

    public static synchronized void remove() {
        SPHelper.getInstance().getSharer().edit()
                .remove(AuthObj.class.getName()).commit();

        instanceObj = null;
    }

    public UserCompany getDefaultCompany() {
        // Returns the first company the user is a member of, else the first company in the list,
        // else null when the list is empty.
        if (!userCompanies.isEmpty()) {
            for (int i = 0; i < userCompanies.size(); i++) {
                UserCompany company = userCompanies.get(i);
                if (company.isMember())
                    return company;
            }
            return userCompanies.get(0);
        }
        return null;
    }

    /**
     * Takes the user's id from the loaded user: always with override, otherwise only when unset.
     */
    public void grabInformation(UserObj user, boolean override) {
        if (override || userId == null)
            userId = user.userId;
    }

    public String getUserCompanyStatus(String companyId) {
        return null;
    }

    public boolean isUserInMultiCompany() {
        return userCompanies.size() > 1;
    }

    public boolean amILoginAsGuest() {
        if (CompanyObj.load() != null) {
            for (UserCompany userCompany : userCompanies) {
                // Only the first entry whose code matches the current company's id decides; no
                // match or no current company gives false.
                if (userCompany.companyCode.equalsIgnoreCase(CompanyObj.load().companyId))
                    return userCompany.userCompanyStatus.equalsIgnoreCase(UserCompany.UserCompanyStatus.GUEST.name());
            }
        }
        return false;
    }

    public boolean isMemberOfAnyCompany() {
        for (UserCompany userCompany : userCompanies) {
            if (userCompany.isMember())
                return true;
        }
        return false;
    }

    public boolean mustChooseCompany() {
        // True with more than one company, or with exactly one that the user is not a member of; a
        // single company the user belongs to gives false.
        return userCompanies.size() > 1 || (userCompanies.size() == 1 && !userCompanies.get(0).isMember());
    }

    public int getUnreadAllCompanies() {
        int unreadCount = 0;
        for (UserCompany userCompany : userCompanies) {
            // Sums the unread counts of all companies; an empty list gives 0.
            unreadCount += userCompany.unread;
        }
        return unreadCount;
    }

    public int getUnreadByCompany(String company) {
        for (UserCompany userCompany : userCompanies) {
            // Exact, case-sensitive match on the company code; an unknown code gives 0.
            if (userCompany.companyCode.equals(company))
                return userCompany.unread;
        }
        return 0;
    }

    public ArrayList<UserObj> getFavoriteList() {
        UserDAO userDAO = new UserDAO();
        // Looks up the favorite ids through the user DAO, sorted by last name ignoring case.
        return userDAO.searchByIds(favorites, UserDAO.columns.lastName.name() + " COLLATE NOCASE ASC", false);
    }

    public static void addFavorites(UserObj user) {
        // Needs a saved AuthObj; when none is stored, load returns null and the next line throws.
        AuthObj authObj = load();
        // Ids already present are skipped, so a save happens only for a new favorite.
        if (!authObj.favorites.contains(user.userId)) {
            authObj.favorites.add(user.userId);
            authObj.getFavoriteList().add(user);
            save(authObj);
        }
    }

    public static void removeFavorites(String userId) {
        AuthObj authObj = load();
        // Removing an id that is not present leaves the list unchanged but still saves.
        authObj.favorites.remove(userId);
        save(authObj);
    }
}
