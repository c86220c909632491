/*
 * A working schedule made of weekday codes and HHmm start and end strings, defaulting to Monday to
 * Friday, 9 to 17. It can check whether the current local time falls inside that schedule.
 */
package com.lordetia.intouch.objects.wsresponses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class WorkingHours {
	
	/**
	 * MO, TU, WE, TH, FR
	 */
	public ArrayList<String> workDays;
	public String startTime;/*Should return with string format HHmm*/
	public String endTime;/*Should return with string format HHmm*/
	
	public WorkingHours(){
		String[] wdArr = {"MO", "TU", "WE", "TH", "FR"};
		workDays = new ArrayList<String>(Arrays.asList(wdArr));
		startTime = "900";
		endTime = "1700";
	}
	
	public boolean checkInWorkHours(){
		String[] weekDayArr = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
		Calendar rightNow = Calendar.getInstance(Locale.getDefault());
		int weekday = rightNow.get(Calendar.DAY_OF_WEEK);
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);

		boolean ret = true;
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the SU to SA
		// array.
		String d = weekDayArr[weekday - 1];
		if (workDays != null && workDays.contains(d)) {
			int sTime = getStartTime();
			int eTime = getEndTime();
			if (sTime == 12) sTime = 0;
			if (eTime == 24) eTime = 12;
			// Only whole hours are compared. The start hour is inclusive and the end hour
			// exclusive, so with 9 and 17, 16:59 is inside and 17:00 is outside.
			if (sTime > hour || hour >= eTime) {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	public int getStartTime() {
		int sTime = 9;
		try {
			sTime = Integer.parseInt(startTime);
			// Integer division keeps only the hour: 900 gives 9 and 1730 gives 17. Null or
			// unparsable input keeps the default of 9.
			sTime /= 100;
		} catch (Exception e) {
		}
		return sTime;
	}
	
	public int getEndTime() {
		int eTime = 17;
		try {
			eTime = Integer.parseInt(endTime);
			// Same conversion as the start time, with 17 as the fallback.
			eTime /= 100;
		} catch (Exception e) {
		}
		return eTime;
	}
	
}
