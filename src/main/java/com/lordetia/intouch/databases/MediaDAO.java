/*
 * Stores media objects in a SQLite table keyed by media id: getValues maps each field to a column
 * of matching name on write, and parser reverses the mapping on read. Unlike the discussion and
 * group tables, the company id is taken from the object itself rather than from CompanyObj, and
 * the class adds no company or deleted filtering. Created and updated times are written as
 * epoch-millisecond integers but read back into string fields.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.lordetia.intouch.objects.MediaObj;

import java.util.ArrayList;

public class MediaDAO extends MxTDAO<MediaObj> {

    public static final String TABLE_NAME = "table_medias";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<NMColumn> getColumns() {
        ArrayList<NMColumn> colums = new ArrayList<NMColumn>();
        // mediaId is the not-null primary key that get, update and delete match on. Only the two
        // time columns get a type, INTEGER; the rest are built with none set.
        colums.add(new NMColumn.Builder(columns.mediaId.name()).setPrimary(true).setNotNull(true).build());
        colums.add(new NMColumn.Builder(columns.mediaType.name()).build());
        colums.add(new NMColumn.Builder(columns.mediaSize.name()).build());
        colums.add(new NMColumn.Builder(columns.mediaContentUrl.name()).build());
        colums.add(new NMColumn.Builder(columns.attachmentMediaType.name()).build());
        colums.add(new NMColumn.Builder(columns.mediaStatus.name()).build());
        colums.add(new NMColumn.Builder(columns.mediaCreatedTime.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.mediaLastUpdatedTime.name()).setDataType(NMColumn.DataType.INTEGER).build());
        colums.add(new NMColumn.Builder(columns.companyId.name()).build());
        colums.add(new NMColumn.Builder(columns.objectId.name()).build());
        colums.add(new NMColumn.Builder(columns.objectType.name()).build());
        return colums;
    }

    @Override
    public MediaObj get(String id) {
        return get(columns.mediaId.name(), id);
    }

    @Override
    public long insert(MediaObj object) {
        // Only the media row is written; no other table is touched.
        return insertOrReplace(object);
    }

    @Override
    public int update(MediaObj object) {
        return update(object, columns.mediaId.name(), object.mediaId);
    }

    @Override
    public int delete(String id) {
        return delete(columns.mediaId.name(), id);
    }

    @Override
    public ContentValues getValues(MediaObj object) {
        ContentValues values = new ContentValues();
        values.put(columns.mediaId.name(), object.mediaId);
        values.put(columns.mediaType.name(), object.mediaType);
        values.put(columns.mediaSize.name(), object.mediaSize);
        values.put(columns.mediaContentUrl.name(), object.mediaContentUrl);
        values.put(columns.attachmentMediaType.name(), object.attachmentMediaType);
        values.put(columns.mediaStatus.name(), object.mediaStatus);
        // A null created or updated date leaves its column out of the values entirely rather than
        // writing NULL.
        if (object.getCreated() != null)
            values.put(columns.mediaCreatedTime.name(), object.getCreated().getTime());
        if (object.getLastUpdated() != null)
            values.put(columns.mediaLastUpdatedTime.name(), object.getLastUpdated().getTime());
        // companyId is copied from the object, so a media row belongs to whatever company the
        // object names.
        values.put(columns.companyId.name(), object.companyId);
        values.put(columns.objectId.name(), object.objectId);
        values.put(columns.objectType.name(), object.objectType);
        return values;
    }

    @Override
    public MediaObj parser(Cursor cursor) {
        // Reads by column name, so the cursor must include every column of this table.
        MediaObj obj = new MediaObj();
        obj.mediaId = cursor.getString(cursor.getColumnIndex(columns.mediaId.name()));
        obj.mediaType = cursor.getString(cursor.getColumnIndex(columns.mediaType.name()));
        obj.mediaSize = cursor.getString(cursor.getColumnIndex(columns.mediaSize.name()));
        obj.mediaContentUrl = cursor.getString(cursor.getColumnIndex(columns.mediaContentUrl.name()));
        obj.attachmentMediaType = cursor.getString(cursor.getColumnIndex(columns.attachmentMediaType.name()));
        obj.mediaStatus = cursor.getString(cursor.getColumnIndex(columns.mediaStatus.name()));
        // The time columns hold integers, which getString returns as digit text, so a stored 1500
        // comes back as "1500".
        obj.createdTime = cursor.getString(cursor.getColumnIndex(columns.mediaCreatedTime.name()));
        obj.lastUpdatedTime = cursor.getString(cursor.getColumnIndex(columns.mediaLastUpdatedTime.name()));
        obj.companyId = cursor.getString(cursor.getColumnIndex(columns.companyId.name()));
        obj.objectId = cursor.getString(cursor.getColumnIndex(columns.objectId.name()));
        obj.objectType = cursor.getString(cursor.getColumnIndex(columns.objectType.name()));
        return obj;
    }

    /**
     * Constant names are used verbatim as column names, so renaming one renames its column.
     */
    public enum columns {
        mediaId,
        mediaType,
        mediaSize,
        mediaContentUrl,
        attachmentMediaType,
        mediaStatus,
        mediaCreatedTime,
        mediaLastUpdatedTime,
        companyId,
        objectId,
        objectType
    }
}
