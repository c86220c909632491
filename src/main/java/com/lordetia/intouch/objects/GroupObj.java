/*
 * Represents a user group with its member ids and title, parsing its date strings into cached Date
 * fields on first request. The ws methods send a change to WSManager and, only when the returned
 * error reports none, apply it to this object and persist it through GroupDAO before invoking the
 * callback. equals and hashCode are based on groupId, so two copies loaded separately compare
 * equal when their ids match.
 */
package com.lordetia.intouch.objects;

import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.databases.GroupDAO;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GroupObj {

    public String groupId;

    public String createdDate;

    public String lastUpdatedDate;

    public Date created;

    public Date lastUpdated;

    /**
     * Member user ids; wsAddMemberToGroup appends to this list and wsDeleteMemberFromGroup removes
     * the first matching id.
     */
    public ArrayList<String> users = new ArrayList<>();

    public String title;

    public Boolean isDelete = false;

    public transient int numOfSelectedMembers;

    /**
     * A null keyword matches every group and a null title matches none; otherwise it is a
     * case-insensitive substring test in the default locale.
     */
    public boolean search(String keyword) {
        if (keyword == null) {
            return true;
        }
        return this.title != null && this.title.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()));
    }

    /**
     * Parses once and caches; a null parse result leaves the field null, so the next call parses
     * again. createdDate and lastUpdatedDate use different patterns.
     */
    public Date getCreated() {
        if (created == null && createdDate != null) {
            this.created = NMDateTimeHelper.parseDate(createdDate, "E MMM d kk:mm:ss z yyyy");
        }
        return created;
    }

    public Date getLastUpdated() {
        if (lastUpdated == null && lastUpdatedDate != null) {
            this.lastUpdated = NMDateTimeHelper.parseDate(lastUpdatedDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        }
        return lastUpdated;
    }

    /**
     * Members are appended without a check for ids already present, so repeating an id leaves a
     * duplicate in users before the update is saved.
     */
    public void wsAddMemberToGroup(final ArrayList<String> members, final com.lordetia.intouch.objects.GroupObj.UserGroupObjCallback callback) {
        WSManager.addMemberToGroup(this.groupId, members, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(WSError err, NMURLResponse response) {
                if (!err.hasError()) {
                    GroupObj.this.users.addAll(members);
                    GroupDAO dao = new GroupDAO();
                    dao.update(GroupObj.this);
                }
                if (callback != null) {
                    callback.onFinished(err);
                }
            }
        });
    }

    /**
     * List.remove(Object) drops only the first equal id; if userId is absent the list is
     * unchanged, but the group is still saved.
     */
    public void wsDeleteMemberFromGroup(final String userId, final com.lordetia.intouch.objects.GroupObj.UserGroupObjCallback callback) {
        WSManager.deleteMemberFromGroup(this.groupId, userId, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(WSError err, NMURLResponse response) {
                if (!err.hasError()) {
                    GroupObj.this.users.remove(userId);
                    GroupDAO dao = new GroupDAO();
                    dao.update(GroupObj.this);
                }
                if (callback != null) {
                    callback.onFinished(err);
                }
            }
        });
    }

    /**
     * The title changes locally only after the server accepts it; on error it keeps its old value.
     */
    public void wsRename(final String newTitle, final com.lordetia.intouch.objects.GroupObj.UserGroupObjCallback callback) {
        WSManager.renameGroup(this.groupId, newTitle, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(WSError err, NMURLResponse response) {
                if (!err.hasError()) {
                    GroupObj.this.title = newTitle;
                    GroupDAO dao = new GroupDAO();
                    dao.update(GroupObj.this);
                }
                if (callback != null) {
                    callback.onFinished(err);
                }
            }
        });
    }

    /**
     * The row is deleted before the callback runs, so a reload no longer lists the group. This
     * object itself is left unchanged.
     */
    public void wsDelete(final com.lordetia.intouch.objects.GroupObj.UserGroupObjCallback callback) {
        WSManager.deleteGroup(this.groupId, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(final WSError err, NMURLResponse response) {
                if (!err.hasError()) {
                    GroupDAO dao = new GroupDAO();
                    dao.delete(GroupObj.this.groupId);
                }
                if (callback != null) {
                    callback.onFinished(err);
                }
            }
        });
    }

    /**
     * Two groups are equal only when both have a non-null groupId and the ids match, so a group
     * with a null id equals no GroupObj. Any other type falls back to Object.equals.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o != null && o instanceof GroupObj) {
            GroupObj so = (GroupObj) o;
            if (so.groupId != null && this.groupId != null) {
                isEqual = so.groupId.equals(this.groupId);
            }
        } else {
            isEqual = super.equals(o);
        }
        return isEqual;
    }

    /**
     * Keeps the equals rule: equal groups share a non-null id and therefore its hash, and without
     * an id the identity hash is used.
     */
    @Override
    public int hashCode() {
        return this.groupId != null ? this.groupId.hashCode() : super.hashCode();
    }

    /**
     * Returns the title, which can be null.
     */
    @Override
    public String toString() {
        return this.title;
    }

    /**
     * status carries the WSManager error for both success and failure.
     */
    public interface UserGroupObjCallback {
        public void onFinished(WSError status);
    }
}
