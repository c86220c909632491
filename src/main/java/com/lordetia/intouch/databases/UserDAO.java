/*
 * Maps user objects to rows of a local SQLite users table and back, leaning on inherited MxTDAO
 * helpers such as insertOrReplace, parseList and getHelper for the database calls. getColumns
 * declares the schema, getValues flattens a user into ContentValues (including the primary
 * location, working hours, fourteen preference slot columns and terms-of-service fields), and
 * parser or parseWithoutWorkingPreference rebuild a user from the current cursor row.
 * Company-scoped queries select users through a subquery on the table_users_companies join table
 * and mostly hide rows whose isDeleted is 1. Each query method closes its cursor and then the
 * readable database before returning.
 */
package com.lordetia.intouch.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.db.NMColumn;
import com.galdaro.nmcorekit.libs.db.NMColumn.DataType;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.NoteObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.WorkingPreferenceObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Keys every row on userId. The generic get, update and delete overrides all delegate to
 * column-based helpers using that column.
 */
public class UserDAO extends MxTDAO<UserObj> {

	public static final String TABLE_NAME = "table_users";
	/**
	 * Enum constant names are the literal SQL column names, used both through name() and through
	 * String.format, which prints the constant's name. The fourteen preference slot columns w0 to
	 * w6 and n0 to n6 are not listed here; they are built from strings.
	 */
	public enum columns {
		userId,
		firstName, 	
		middleName, 	
		lastName, 	
		isGuest,
		nickName,
		jobTitle,
		personalEmail,
		mobilePhoneIsPrivate, 	
		mobilePhone,
		officePhone,
		authCode,
		timeZone,
		userStatus,
		avatarImageId,
		primaryLocationIsPrivate,
		currentStatus,
		corporateEmail,
		userLastUpdatedTime,
		notes,
		registrationComplete,
		lbsEnabled, 	
		emailPrivate, 	
		primaryLocationId,
		userCreatedTime,
		isDeleted,
		address1,address2,city,stateAbbr,country,postalCode,
		workDays, startTime , endTime,
		
		// tos
		tosVersion,tosStatus,tosStatusDate,tosCurrent,tosDateAccepted
		
	};// End of columns
	//----------------------------------------------------------
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	//----------------------------------------------------------
	@Override
	public ArrayList<NMColumn> getColumns() {
		ArrayList<NMColumn> list = new ArrayList<NMColumn>();
		// userId is the only primary key and is declared not null.
		list.add(new NMColumn.Builder(columns.userId.name()).setPrimary(true).setNotNull(true).build());
		list.add(new NMColumn.Builder(columns.firstName.name()).build());
		list.add(new NMColumn.Builder(columns.middleName.name()).build());
		list.add(new NMColumn.Builder(columns.lastName.name()).build());
		list.add(new NMColumn.Builder(columns.nickName.name()).build());
		list.add(new NMColumn.Builder(columns.jobTitle.name()).build());
		list.add(new NMColumn.Builder(columns.personalEmail.name()).build());
		// Boolean flags are stored as INTEGER 0 or 1 and turned back into booleans when parsed.
		list.add(new NMColumn.Builder(columns.mobilePhoneIsPrivate.name()).setDataType(DataType.INTEGER).build());
		list.add(new NMColumn.Builder(columns.mobilePhone.name()).build());
		list.add(new NMColumn.Builder(columns.officePhone.name()).build());
		list.add(new NMColumn.Builder(columns.authCode.name()).build());
		list.add(new NMColumn.Builder(columns.timeZone.name()).build());
		list.add(new NMColumn.Builder(columns.userStatus.name()).build());
		list.add(new NMColumn.Builder(columns.avatarImageId.name()).build());
		list.add(new NMColumn.Builder(columns.primaryLocationIsPrivate.name()).setDataType(DataType.INTEGER).build());
		list.add(new NMColumn.Builder(columns.currentStatus.name()).build());
		list.add(new NMColumn.Builder(columns.corporateEmail.name()).build());
		list.add(new NMColumn.Builder(columns.userLastUpdatedTime.name()).setDataType(DataType.INTEGER).build());
        list.add(new NMColumn.Builder(columns.userCreatedTime.name()).setDataType(DataType.INTEGER).build());
		list.add(new NMColumn.Builder(columns.notes.name()).build());
		list.add(new NMColumn.Builder(columns.registrationComplete.name()).setDataType(DataType.INTEGER).build());
		list.add(new NMColumn.Builder(columns.lbsEnabled.name()).build());
		list.add(new NMColumn.Builder(columns.emailPrivate.name()).setDataType(DataType.INTEGER).build());
		list.add(new NMColumn.Builder(columns.primaryLocationId.name()).build());
		list.add(new NMColumn.Builder(columns.isGuest.name()).setDataType(DataType.INTEGER).build());
		list.add(new NMColumn.Builder(columns.address1.name()).build());
		list.add(new NMColumn.Builder(columns.address2.name()).build());
		list.add(new NMColumn.Builder(columns.city.name()).build());
		list.add(new NMColumn.Builder(columns.stateAbbr.name()).build());
		list.add(new NMColumn.Builder(columns.country.name()).build());
		list.add(new NMColumn.Builder(columns.postalCode.name()).build());
		list.add(new NMColumn.Builder(columns.workDays.name()).build());
		list.add(new NMColumn.Builder(columns.startTime.name()).build());
		list.add(new NMColumn.Builder(columns.endTime.name()).build());
		list.add(new NMColumn.Builder(columns.isDeleted.name()).setDataType(DataType.INTEGER).build());
		// Adds one column per preference slot index 0 to 6: "w" columns hold working-day
		// preference names and "n" columns hold non-working-day ones. getValues writes them by
		// list position and parser reads them back by the same index, so the count 7 must match in
		// all three places.
		for(int i = 0; i<7; i++){
			list.add(new NMColumn.Builder("w"+i).build());
			list.add(new NMColumn.Builder("n"+i).build());
		}				
		list.add(new NMColumn.Builder(columns.tosVersion.name()).build());
		list.add(new NMColumn.Builder(columns.tosStatus.name()).build());
		list.add(new NMColumn.Builder(columns.tosStatusDate.name()).setDataType(DataType.INTEGER).build());
		list.add(new NMColumn.Builder(columns.tosCurrent.name()).setDataType(DataType.INTEGER).build());
		list.add(new NMColumn.Builder(columns.tosDateAccepted.name()).setDataType(DataType.INTEGER).build());
		
		return list;
	}
	//----------------------------------------------------------
	@Override
	public ArrayList<UserObj> getAll(String orderBy) {
		// Uses the company held by CompanyObj.load(), so results depend on which company is
		// currently stored there.
		return getAll(CompanyObj.load().companyId, orderBy);
	}
	//----------------------------------------------------------
	@Override
	public UserObj get(String id) {
		return get(columns.userId.name(), id);
	}
	//----------------------------------------------------------
	@Override
	public long insert(UserObj t) {
		// Inserts always go through insertOrReplace rather than a plain insert.
		return insertOrReplace(t);
	}
	//----------------------------------------------------------
	@Override
	public int update(UserObj t) {
		return update(t,columns.userId.name(), t.userId);
	}
	//----------------------------------------------------------
	@Override
	public int delete(String id) {
		return delete(columns.userId.name(), id);
	}
	//----------------------------------------------------------
	@Override
	public ContentValues getValues(UserObj t) {
		ContentValues values = new ContentValues();
		
		values.put(columns.userId.name(), t.userId);
		// firstName must be non-null here because trim() is called on it. The other string fields
		// are stored as they are, null included.
		values.put(columns.firstName.name(), t.firstName.trim());
		values.put(columns.middleName.name(), t.middleName);
		values.put(columns.lastName.name(), t.lastName);
		// Booleans become 1 or 0 so that the == 1 checks in parseWithoutWorkingPreference read
		// them back correctly.
		values.put(columns.isGuest.name(), t.isGuest?1:0);
		values.put(columns.nickName.name(), t.nickName);
		values.put(columns.jobTitle.name(), t.jobTitle);		
		values.put(columns.personalEmail.name(), t.personalEmail);
		values.put(columns.mobilePhoneIsPrivate.name(), t.mobilePhoneIsPrivate);
		values.put(columns.mobilePhone.name(), t.mobilePhone);
		values.put(columns.officePhone.name(), t.officePhone);
		values.put(columns.userStatus.name(), t.status);
		values.put(columns.avatarImageId.name(), t.avatarImageId);
		values.put(columns.primaryLocationIsPrivate.name(), t.primaryLocationIsPrivate);
		values.put(columns.currentStatus.name(), t.currentStatus);
		values.put(columns.corporateEmail.name(), t.corporateEmail);
		// Timestamps are stored as epoch milliseconds and only when the date is present; otherwise
		// the column is left out of the values.
		if(t.getLastUpdated() != null){
			values.put(columns.userLastUpdatedTime.name(), t.getLastUpdated().getTime());		
		}		
		if(t.getCreated() != null){
			values.put(columns.userCreatedTime.name(), t.getCreated().getTime());
		}		
		values.put(columns.timeZone.name(), t.timeZone);	
		// notes are kept as JSON. registrationComplete and emailPrivate are always written as 1 and
		// 1, whatever the object holds.
		values.put(columns.notes.name(), NMJsonHelper.toJson(t.notes));
		values.put(columns.registrationComplete.name(), 1);
		values.put(columns.lbsEnabled.name(), t.lbsEnabled?1:0);
		values.put(columns.emailPrivate.name(), 1);
		values.put(columns.isDeleted.name(), t.isDeleted?1:0);
		// A missing location leaves all six address columns out of the values. A present location
		// with a null field stores "" instead, so after a round trip those fields read back as
		// empty strings, not null.
		if(t.primaryLocation != null){
			values.put(columns.address1.name(), (t.primaryLocation.address1 == null)?"":t.primaryLocation.address1);
			values.put(columns.address2.name(), (t.primaryLocation.address2 == null)?"":t.primaryLocation.address2);
			values.put(columns.city.name(), (t.primaryLocation.city == null)?"":t.primaryLocation.city);
			values.put(columns.stateAbbr.name(), (t.primaryLocation.stateAbbr == null)?"":t.primaryLocation.stateAbbr);
			values.put(columns.country.name(), (t.primaryLocation.country == null)?"":t.primaryLocation.country);
			values.put(columns.postalCode.name(), (t.primaryLocation.postalCode == null)?"":t.primaryLocation.postalCode);
		}		
		if(t.workingHours != null){
			// workDays is stored as one string through listToString and split again with
			// stringToList when parsed.
			values.put(columns.workDays.name(), listToString(t.workingHours.workDays));
			values.put(columns.startTime.name(), t.workingHours.startTime);
			values.put(columns.endTime.name(), t.workingHours.endTime);
		}
		
		// List position becomes the slot index: preferences [A, B] write w0=A and w1=B, and slots
		// past the list size are not put. Only slots 0 to 6 exist as columns, so each list must
		// hold at most seven entries.
		ArrayList<WorkingPreferenceObj> workingPrefs = t.getWorkingDaysCommunicationPreference();
		for( int i = 0; i < workingPrefs.size(); i++){
			values.put("w"+i, workingPrefs.get(i).name);			
		}
		ArrayList<WorkingPreferenceObj> nonWorkingPrefs = t.getNonWorkingDaysCommunicationPreference();
		for( int i = 0; i < nonWorkingPrefs.size(); i++){
			values.put("n"+i, nonWorkingPrefs.get(i).name);
		}
		
		// Null TOS strings are stored as "", and the current flag is stored as 1 or 0.
		if(t.userTOS!=null){
			values.put(columns.tosVersion.name(), (t.userTOS.version == null)?"":t.userTOS.version);
			values.put(columns.tosStatus.name(), (t.userTOS.status == null)?"":t.userTOS.status);
			values.put(columns.tosStatusDate.name(), t.userTOS.statusDate);
			values.put(columns.tosCurrent.name(), t.userTOS.current?1:0);
			values.put(columns.tosDateAccepted.name(), t.userTOS.dateaccepted);
		}
				
		return values;
	}
	//----------------------------------------------------------
	@Override
	public UserObj parser(Cursor cursor) {
		// Builds the user without preferences first, then appends the slot contents in index
		// order.
		UserObj item = parseWithoutWorkingPreference(cursor);
		
		for(int i = 0; i<7; i++){
			String wvalue = cursor.getString(cursor.getColumnIndex("w"+i));
			// Null or empty slots are skipped, so gaps do not create entries. For example, w0="X",
			// w1=null and w2="Y" give two working-day preferences with indexes 0 and 2. The index
			// is passed both as a number and as its string form.
			if(wvalue != null && !wvalue.isEmpty()){
				item.workingDaysCommunicationPreference.add(new WorkingPreferenceObj(wvalue, i, String.valueOf(i)));
			}
			
			String nvalue = cursor.getString(cursor.getColumnIndex("n"+i));
			if(nvalue != null && !nvalue.isEmpty()){
				item.nonWorkingDaysCommunicationPreference.add(new WorkingPreferenceObj(nvalue, i, String.valueOf(i)));
			}
		}		
		
		return item;
	}
	//----------------------------------------------------------
	public UserObj parseWithoutWorkingPreference(Cursor cursor) {
		UserObj item = new UserObj();
		
		item.userId = cursor.getString(cursor.getColumnIndex(columns.userId.name()));
		item.firstName = cursor.getString(cursor.getColumnIndex(columns.firstName.name()));
		item.middleName = cursor.getString(cursor.getColumnIndex(columns.middleName.name()));
		item.lastName = cursor.getString(cursor.getColumnIndex(columns.lastName.name()));
		item.isGuest = cursor.getInt(cursor.getColumnIndex(columns.isGuest.name())) == 1;
		item.nickName = cursor.getString(cursor.getColumnIndex(columns.nickName.name()));
		item.jobTitle = cursor.getString(cursor.getColumnIndex(columns.jobTitle.name()));
		item.personalEmail = cursor.getString(cursor.getColumnIndex(columns.personalEmail.name()));
		item.mobilePhone = cursor.getString(cursor.getColumnIndex(columns.mobilePhone.name()));
		item.officePhone = cursor.getString(cursor.getColumnIndex(columns.officePhone.name()));		
		item.timeZone = cursor.getString(cursor.getColumnIndex(columns.timeZone.name()));
		item.status = cursor.getString(cursor.getColumnIndex(columns.userStatus.name()));
		item.avatarImageId = cursor.getString(cursor.getColumnIndex(columns.avatarImageId.name()));
		// Both dates are always created from whatever long the column yields, never left null.
		item.lastUpdated = new Date(cursor.getLong(cursor.getColumnIndex(columns.userLastUpdatedTime.name())));
		item.created = new Date(cursor.getLong(cursor.getColumnIndex(columns.userCreatedTime.name())));
		item.currentStatus = cursor.getString(cursor.getColumnIndex(columns.currentStatus.name()));
		item.corporateEmail = cursor.getString(cursor.getColumnIndex(columns.corporateEmail.name()));
		// Notes are decoded from the JSON array written by getValues. A null decode result leaves
		// the list as it was.
		NoteObj[] notes = NMJsonHelper.fromJson(cursor.getString(cursor.getColumnIndex(columns.notes.name())), NoteObj[].class);
		if (notes != null) item.notes.addAll(Arrays.asList(notes));
		item.lbsEnabled = cursor.getInt(cursor.getColumnIndex(columns.lbsEnabled.name()))==1;
		// These two flags use > 0 rather than == 1, so any positive stored value counts as
		// private.
		item.mobilePhoneIsPrivate = cursor.getInt(cursor.getColumnIndex(columns.mobilePhoneIsPrivate.name())) > 0;
		item.primaryLocationIsPrivate = cursor.getInt(cursor.getColumnIndex(columns.primaryLocationIsPrivate.name())) > 0;
		item.isDeleted = cursor.getInt(cursor.getColumnIndex(columns.isDeleted.name()))==1;
		
		item.primaryLocation.address1 = cursor.getString(cursor.getColumnIndex(columns.address1.name()));
		item.primaryLocation.address2 = cursor.getString(cursor.getColumnIndex(columns.address2.name()));
		item.primaryLocation.city = cursor.getString(cursor.getColumnIndex(columns.city.name()));
		item.primaryLocation.stateAbbr = cursor.getString(cursor.getColumnIndex(columns.stateAbbr.name()));
		item.primaryLocation.country = cursor.getString(cursor.getColumnIndex(columns.country.name()));
		item.primaryLocation.postalCode = cursor.getString(cursor.getColumnIndex(columns.postalCode.name()));
		
		item.workingHours.workDays = stringToList(cursor.getString(cursor.getColumnIndex(columns.workDays.name())));
		item.workingHours.startTime = cursor.getString(cursor.getColumnIndex(columns.startTime.name()));
		item.workingHours.endTime = cursor.getString(cursor.getColumnIndex(columns.endTime.name()));
		
		item.userTOS.version = cursor.getString(cursor.getColumnIndex(columns.tosVersion.name()));
		item.userTOS.status =  cursor.getString(cursor.getColumnIndex(columns.tosStatus.name()));
		item.userTOS.statusDate = cursor.getLong(cursor.getColumnIndex(columns.tosStatusDate.name()));
		item.userTOS.current = cursor.getInt(cursor.getColumnIndex(columns.tosCurrent.name())) ==1;
		item.userTOS.dateaccepted = cursor.getLong(cursor.getColumnIndex(columns.tosDateAccepted.name()));
		
		return item;
	}
	//----------------------------------------------------------
	public UserObj getUserByEmail(String email){
		// Matches corporateEmail with LIKE and a bound argument. SQLite's LIKE ignores ASCII case,
		// and any % or _ inside the email acts as a wildcard. Deleted users are not excluded.
		String where = String.format("%s LIKE ?", columns.corporateEmail);
		String[] whereArgs = {email};
		
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, whereArgs, null, null, null, null);
		UserObj item = null;
		// Only the first matching row is parsed. With no match the method returns null.
		if(cursor.moveToNext()){
			item = parser(cursor);
		}
		cursor.close();
		// Closes the readable database after every query here, so the next call has to open it
		// again.
		getHelper().closeReadableDatabase();
		return item;
	}
	//----------------------------------------------------------
	public ArrayList<UserObj> getAll(String companyId, String orderBy){
		// WHERE isDeleted=0 AND userId IN (SELECT userId FROM table_users_companies WHERE companyId=?)
	    String where = String.format("%s=? AND %s IN (SELECT %s FROM %s WHERE %s=?)", 
                columns.isDeleted, columns.userId, UserCompanyDAO.columns.userId, "table_users_companies", 
                UserCompanyDAO.columns.companyId);
        
        // The argument order follows the placeholders: "0" for isDeleted, then the company id for
        // the subquery.
        String[] whereArgs = {"0",companyId};
		
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, whereArgs, null, null, orderBy, null);
		ArrayList<UserObj> list = parseList(cursor);
		
		cursor.close();
		getHelper().closeReadableDatabase();
		return list;
	}
	//----------------------------------------------------------
	public ArrayList<UserObj> getAllWithoutWorkingPrefence(){
		// WHERE isDeleted=0 AND userId IN (SELECT userId FROM table_users_companies WHERE companyId=?)
	    String where = String.format("%s=? AND %s IN (SELECT %s FROM %s WHERE %s=?)", 
                columns.isDeleted, columns.userId, UserCompanyDAO.columns.userId, "table_users_companies", 
                UserCompanyDAO.columns.companyId);
        
        // Scoped to the company held by CompanyObj.load() and ordered by last name with
        // case-insensitive ascending sort.
        String[] whereArgs = {"0",CompanyObj.load().companyId};
        String orderBy = columns.lastName+" COLLATE NOCASE ASC";
		
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, whereArgs, null, null, orderBy, null);
		ArrayList<UserObj> items = new ArrayList<UserObj>();
		while(cursor.moveToNext()){
			// Parses each row without preference slots, so both preference lists on these users
			// stay empty.
			items.add(parseWithoutWorkingPreference(cursor));
		}
		
		cursor.close();
		getHelper().closeReadableDatabase();
		return items;
	}
	//----------------------------------------------------------
	public long getLastUpdated(String companyId){
		// -1 is returned when the company has no users in the table.
		long lastupdated = -1;
		// isDeleted is not filtered here, so timestamps of deleted users still count toward the
		// latest update time.
		String where = String.format("%s IN (SELECT %s FROM %s WHERE %s=?)", columns.userId, UserCompanyDAO.columns.userId, "table_users_companies", 
                UserCompanyDAO.columns.companyId);
		String[] whereArgs = {companyId};
		
		// Sorting by update time in descending order with a limit of 1 yields the largest stored
		// userLastUpdatedTime.
		String orderBy = columns.userLastUpdatedTime.name()+" DESC";
		String limit = "1"; 
		
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, whereArgs, null, null, orderBy, limit);
		if(cursor.moveToFirst()){
			lastupdated = cursor.getLong(cursor.getColumnIndex(columns.userLastUpdatedTime.name()));
		}
		
		cursor.close();
		getHelper().closeReadableDatabase();
		return lastupdated;
	}
	//----------------------------------------------------------
	public ArrayList<UserObj> searchByIds(ArrayList<String> ids, String orderBy, boolean showDeleted){
		ArrayList<UserObj> list;
		// A null or empty id list returns a new empty list without touching the database.
		if(ids != null && !ids.isEmpty()){
			// getSelection and getSelectionArgs build the IN list and its matching arguments from
			// the same ids, so their order stays aligned.
			String where = String.format("%s IN (%s)", columns.userId, getSelection(ids));
			if(!showDeleted){
				where+=String.format(" AND %s=0", columns.isDeleted);
			}
			
			String[] whereArgs = getSelectionArgs(ids);
			Cursor cursor = getHelper().rawSelect(true, getTableName(), null, where, whereArgs, null, null, orderBy, null);
			list = parseList(cursor);
			cursor.close();
			getHelper().closeReadableDatabase();
		}else{
			list = new ArrayList<UserObj>();
		}
		
		return list;
	}
	//----------------------------------------------------------
	public ArrayList<UserObj> searchByIds(ArrayList<String> ids){
		// Defaults to case-insensitive last-name order and hides deleted users.
		String orderBy = columns.lastName.name()+" COLLATE NOCASE ASC";
		return searchByIds(ids, orderBy, false);
	}
	//----------------------------------------------------------
	public ArrayList<UserObj> getNewUsers(String companyId) {		
		Calendar cal = Calendar.getInstance();
		// 86400000 ms is 24 × 60 × 60 × 1000, one day. The cutoff is simply now minus that, so
		// "new" means a created time within the last 24 hours, not since midnight.
		long millis = 86400000L;
		long currentMillis = cal.getTimeInMillis();
		long yesterdayMillis = currentMillis-millis;
		
		// users of the company created within the last 24 hours
		String whereClaust = String.format("%s=? AND %s>=? AND %s IN (SELECT %s FROM %s WHERE %s=?)", 
			columns.isDeleted, columns.userCreatedTime, columns.userId, UserCompanyDAO.columns.userId, "table_users_companies", 
			UserCompanyDAO.columns.companyId);
		
		// Argument order follows the placeholders: isDeleted "0", then the cutoff millis as a
		// string, then the company id.
		String[] whereArgs ={"0",String.valueOf(yesterdayMillis), companyId};
		String orderBy = columns.lastName+" COLLATE NOCASE ASC";
		
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, whereClaust, whereArgs, null, null, orderBy, null);
		
		ArrayList<UserObj> list = parseList(cursor);
		cursor.close();
		getHelper().closeReadableDatabase();
		return list;
	}
	//----------------------------------------------------------
	public int getNewUsersCount(String companyId) {		
		// Uses the same 24-hour cutoff and filter as getNewUsers, so the two stay consistent only
		// if both are changed together.
		Calendar cal = Calendar.getInstance();
		long millis = 86400000L;
		long currentMillis = cal.getTimeInMillis();
		long yesterdayMillis = currentMillis-millis;
		
		String whereClaust = String.format("%s=? AND %s>=? AND %s IN (SELECT %s FROM %s WHERE %s=?)", columns.isDeleted, columns.userCreatedTime, 
                columns.userId, UserCompanyDAO.columns.userId, "table_users_companies", 
                UserCompanyDAO.columns.companyId);
		String[] whereArgs = {"0", String.valueOf(yesterdayMillis), companyId};
		
		Cursor cursor = getHelper().rawSelect(true, getTableName(), null, whereClaust, whereArgs, null, null, null, null);
		// The count is taken from the cursor of a full select rather than a COUNT query, so no
		// ordering is requested.
		int count = cursor.getCount();		
		
		cursor.close();
		getHelper().closeReadableDatabase();
		return count;
	}
	//----------------------------------------------------------
	
}// end of UserDAO
