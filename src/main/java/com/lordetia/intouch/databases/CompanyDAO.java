/*
 * Stores company settings in a single table, one row per companyId, and converts between those
 * rows and CompanyObj. getColumns declares the schema, getValues flattens a CompanyObj into
 * ContentValues, and parser rebuilds one from a cursor row. The two string arrays, userStatuses
 * and companyDomainList, are stored as JSON text through NMJsonHelper and parsed back as String[].
 * insert tries a plain insert first and falls back to an update that leaves the stored lastView
 * column unchanged.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.galdaro.nmcorekit.libs.db.NMDatabaseException;
import com.lordetia.intouch.objects.CompanyObj;

import java.util.ArrayList;

/**
 * Company data access object keyed on companyId; get, update and delete all match on that column.
 */
public class CompanyDAO extends MxTDAO<CompanyObj> {

    /**
     * Constant names double as SQL column names through name(), so they must stay in line with
     * getValues and parser.
     */
    public enum columns {
        companyId,
        companyTitle,
        passwordResetUrl,
        sysErrorNotificationEmail,
        passwordValidityPeriod,
        requireSSL,
        maxAttachmentSize,
        maxAvatarImageSize,
        maxAudioLength,
        corpDirectoryRefreshRate,
        chatManualRefreshRate,
        corpDirectoryMaxReturnCount,
        discussionMaxReturnCount,
        companyUrl,
        analyticsDelayInterval,
        touchUrl,
        touchMediaUrl,
        userStatuses,
        lastUpdatedDate,
        serverTimeGMT,
        chatAPIUrl,
        logoLargeDark,
        logoLargeLight,
        logoSmallDark,
        logoSmallLight,
        companyDomainList,
        tosVersion,
        lastView,
        dps,
        dcps,
        cps,
        cmps,
    }

    public static final String TABLE_NAME = "table_companies";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<NMColumn> getColumns() {
        ArrayList<NMColumn> columns = new ArrayList<NMColumn>();
        // companyId is the non-null primary key, which is what makes a second insert of the same
        // company fail and reach the fallback in insert.
        columns.add(new NMColumn.Builder(CompanyDAO.columns.companyId.name()).setPrimary(true).setNotNull(true).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.companyTitle.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.passwordResetUrl.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.sysErrorNotificationEmail.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.passwordValidityPeriod.name()).setDataType(NMColumn.DataType.INTEGER).build());
        // requireSSL is a boolean kept as an INTEGER column; parser reads 1 as true and any other
        // value as false.
        columns.add(new NMColumn.Builder(CompanyDAO.columns.requireSSL.name()).setDataType(NMColumn.DataType.INTEGER).build());
        // The three size and length limits are REAL columns, read back with getFloat.
        columns.add(new NMColumn.Builder(CompanyDAO.columns.maxAttachmentSize.name()).setDataType(NMColumn.DataType.REAL).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.maxAvatarImageSize.name()).setDataType(NMColumn.DataType.REAL).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.maxAudioLength.name()).setDataType(NMColumn.DataType.REAL).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.corpDirectoryRefreshRate.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.chatManualRefreshRate.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.corpDirectoryMaxReturnCount.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.discussionMaxReturnCount.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.analyticsDelayInterval.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.companyUrl.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.touchUrl.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.touchMediaUrl.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.userStatuses.name()).build());
        // lastUpdatedDate has no data type set and is stored and read as a string.
        columns.add(new NMColumn.Builder(CompanyDAO.columns.lastUpdatedDate.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.serverTimeGMT.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.chatAPIUrl.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.logoLargeDark.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.logoLargeLight.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.logoSmallDark.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.logoSmallLight.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.companyDomainList.name()).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.tosVersion.name()).build());
        // lastView is an INTEGER column read back with getLong.
        columns.add(new NMColumn.Builder(CompanyDAO.columns.lastView.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.dps.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.dcps.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.cps.name()).setDataType(NMColumn.DataType.INTEGER).build());
        columns.add(new NMColumn.Builder(CompanyDAO.columns.cmps.name()).setDataType(NMColumn.DataType.INTEGER).build());
        return columns;
    }

    @Override
    public CompanyObj get(String companyId) {
        return get(columns.companyId.name(), companyId);
    }

    @Override
    public long insert(CompanyObj company) {
        // When a row with this companyId already exists, insertOrAbort throws NMDatabaseException,
        // and the catch block updates that row instead.
        try {
            // if the insert fails, update the existing row but keep its lastView value
            return insertOrAbort(company);
        } catch (NMDatabaseException e) {
            // Builds the full set of values for the object, then drops one key so that the update
            // does not touch that column.
            ContentValues cv = getValues(company);
            cv.remove(CompanyDAO.columns.lastView.name());
            // In this path the returned number comes from the update call rather than from the
            // insert.
            return update(cv, columns.companyId.name(), company.companyId);
        }
    }

    @Override
    public int update(CompanyObj company) {
        return update(company, columns.companyId.name(), company.companyId);
    }

    @Override
    public int delete(String companyId) {
        return delete(columns.companyId.name(), companyId);
    }

    @Override
    public ContentValues getValues(CompanyObj company) {
        // Every field of the object is written, including lastView; insert removes that key before
        // its fallback update.
        ContentValues values = new ContentValues();
        values.put(columns.companyId.name(), company.companyId);
        values.put(columns.companyTitle.name(), company.companyTitle);
        values.put(columns.passwordResetUrl.name(), company.passwordResetUrl);
        values.put(columns.sysErrorNotificationEmail.name(), company.sysErrorNotificationEmail);
        values.put(columns.passwordValidityPeriod.name(), company.passwordValidityPeriod);
        values.put(columns.requireSSL.name(), company.requireSSL);
        values.put(columns.maxAttachmentSize.name(), company.maxAttachmentSize);
        values.put(columns.maxAvatarImageSize.name(), company.maxAvatarImageSize);
        values.put(columns.maxAudioLength.name(), company.maxAudioLength);
        values.put(columns.corpDirectoryRefreshRate.name(), company.corpDirectoryRefreshRate);
        values.put(columns.chatManualRefreshRate.name(), company.chatManualRefreshRate);
        values.put(columns.corpDirectoryMaxReturnCount.name(), company.corpDirectoryMaxReturnCount);
        values.put(columns.discussionMaxReturnCount.name(), company.discussionMaxReturnCount);
        values.put(columns.companyUrl.name(), company.companyUrl);
        values.put(columns.analyticsDelayInterval.name(), company.analyticsDelayInterval);
        values.put(columns.passwordValidityPeriod.name(), company.passwordValidityPeriod);
        values.put(columns.touchUrl.name(), company.touchUrl);
        values.put(columns.touchMediaUrl.name(), company.touchMediaUrl);
        // The String[] is converted to JSON text, because a column holds one value and not an
        // array.
        values.put(columns.userStatuses.name(), NMJsonHelper.toJson(company.userStatuses));
        values.put(columns.lastUpdatedDate.name(), company.lastUpdatedDate);
        values.put(columns.serverTimeGMT.name(), company.serverTimeGMT);
        values.put(columns.chatAPIUrl.name(), company.chatAPIUrl);
        values.put(columns.logoLargeDark.name(), company.logoLargeDark);
        values.put(columns.logoLargeLight.name(), company.logoLargeLight);
        values.put(columns.logoSmallDark.name(), company.logoSmallDark);
        values.put(columns.logoSmallLight.name(), company.logoSmallLight);
        // Serialized the same way as userStatuses and read back in parser with
        // NMJsonHelper.fromJson as String[].
        values.put(columns.companyDomainList.name(), NMJsonHelper.toJson(company.companyDomainList));
        values.put(columns.tosVersion.name(), company.tosVersion);
        values.put(columns.lastView.name(), company.lastView);
        values.put(columns.dps.name(), company.dps);
        values.put(columns.dcps.name(), company.dcps);
        values.put(columns.cps.name(), company.cps);
        values.put(columns.cmps.name(), company.cmps);
        return values;
    }

    @Override
    public CompanyObj parser(Cursor cursor) {
        // Reads one row that the caller has already positioned, looking up each column by name.
        CompanyObj company = new CompanyObj();
        company.companyId = cursor.getString(cursor.getColumnIndex(columns.companyId.name()));
        company.companyTitle = cursor.getString(cursor.getColumnIndex(columns.companyTitle.name()));
        company.passwordResetUrl = cursor.getString(cursor.getColumnIndex(columns.passwordResetUrl.name()));
        company.sysErrorNotificationEmail = cursor.getString(cursor.getColumnIndex(columns.sysErrorNotificationEmail.name()));
        company.passwordValidityPeriod = cursor.getInt(cursor.getColumnIndex(columns.passwordValidityPeriod.name()));
        // Turns the stored integer back into a boolean: 1 gives true and any other value, such as
        // 0, gives false.
        company.requireSSL = cursor.getInt(cursor.getColumnIndex(columns.requireSSL.name())) == 1 ? true : false;
        company.maxAttachmentSize = cursor.getFloat(cursor.getColumnIndex(columns.maxAttachmentSize.name()));
        company.maxAvatarImageSize = cursor.getFloat(cursor.getColumnIndex(columns.maxAvatarImageSize.name()));
        company.maxAudioLength = cursor.getFloat(cursor.getColumnIndex(columns.maxAudioLength.name()));
        company.corpDirectoryRefreshRate = cursor.getString(cursor.getColumnIndex(columns.corpDirectoryRefreshRate.name()));
        company.chatManualRefreshRate = cursor.getInt(cursor.getColumnIndex(columns.chatManualRefreshRate.name()));
        company.corpDirectoryMaxReturnCount = cursor.getInt(cursor.getColumnIndex(columns.corpDirectoryMaxReturnCount.name()));
        company.discussionMaxReturnCount = cursor.getInt(cursor.getColumnIndex(columns.discussionMaxReturnCount.name()));
        company.companyUrl = cursor.getString(cursor.getColumnIndex(columns.companyUrl.name()));
        company.analyticsDelayInterval = cursor.getInt(cursor.getColumnIndex(columns.analyticsDelayInterval.name()));
        company.touchUrl = cursor.getString(cursor.getColumnIndex(columns.touchUrl.name()));
        company.touchMediaUrl = cursor.getString(cursor.getColumnIndex(columns.touchMediaUrl.name()));
        String userStatus = cursor.getString(cursor.getColumnIndex(columns.userStatuses.name()));
        // The JSON text is parsed back into a String[], reversing the conversion in getValues.
        company.userStatuses = NMJsonHelper.fromJson(userStatus, String[].class);
        company.lastUpdatedDate = cursor.getString(cursor.getColumnIndex(columns.lastUpdatedDate.name()));
        // serverTimeGMT has no data type set in getColumns and is read back as an int.
        company.serverTimeGMT = cursor.getInt(cursor.getColumnIndex(columns.serverTimeGMT.name()));
        company.chatAPIUrl = cursor.getString(cursor.getColumnIndex(columns.chatAPIUrl.name()));
        company.logoLargeDark = cursor.getString(cursor.getColumnIndex(columns.logoLargeDark.name()));
        company.logoLargeLight = cursor.getString(cursor.getColumnIndex(columns.logoLargeLight.name()));
        company.logoSmallDark = cursor.getString(cursor.getColumnIndex(columns.logoSmallDark.name()));
        company.logoSmallLight = cursor.getString(cursor.getColumnIndex(columns.logoSmallLight.name()));
        String companyDomainList = cursor.getString(cursor.getColumnIndex(columns.companyDomainList.name()));
        // Parsed from JSON text into a String[], as with userStatuses.
        company.companyDomainList = NMJsonHelper.fromJson(companyDomainList, String[].class);
        company.tosVersion = cursor.getString(cursor.getColumnIndex(columns.tosVersion.name()));
        company.lastView = cursor.getLong(cursor.getColumnIndex(columns.lastView.name()));
        company.dps = cursor.getInt(cursor.getColumnIndex(columns.dps.name()));
        company.dcps = cursor.getInt(cursor.getColumnIndex(columns.dcps.name()));
        company.cps = cursor.getInt(cursor.getColumnIndex(columns.cps.name()));
        company.cmps = cursor.getInt(cursor.getColumnIndex(columns.cmps.name()));

        return company;
    }

}
