/*
 * Converts between compact timestamps (yyyyMMddHHmmss), daily HH:mm times and millisecond values
 * in the default time zone. isExist uses these conversions to tell whether a scheduled daily time
 * has come round since the last sync.
 */
package com.quatetix.FileUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeTest {
	/**
	 * 86,400,000 ms; the product fits in an int before it is widened to long.
	 */
	public static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
	/**
	 * 获取当前时间
	 */
	public static String getCurrentString() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return sDateFormat.format(Calendar.getInstance().getTime());
	}
	/**
	 * 获取当前时间的Cal
	 */
	public static Calendar getCalendar() {
		Calendar c1 = Calendar.getInstance();
		c1.getTime();
		return c1;
	}

	/**
	 * Returns null if the text does not match yyyyMMddHHmmss, since the ParseException is only
	 * printed.
	 */
	public static Date getCalendarByStr(String time) {
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = null;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date);
		return date;
	}

	public static long getLongMs(String time) {
		Date date = getCalendarByStr(time);
		return date.getTime();
	}
	/**
	 * 下载列表处的getTime
	 * */
	public static Calendar getCalendarBySimStr(String time) {
		// HH:mm alone parses to 1 January 1970, and setting year, month and day from now moves it
		// to today, so 08:30 becomes today at 08:30:00.
		DateFormat format = new SimpleDateFormat("HH:mm");
		Date date = null;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date);
		Calendar c2 = TimeTest.getCalendar();
		int year = c2.get(Calendar.YEAR);
		int month = c2.get(Calendar.MONTH);
		int day = c2.get(Calendar.DAY_OF_MONTH);
		c1.set(year, month, day);
		return c1;
	}
	public static boolean isExist(String time1, ArrayList<String> times) {
		long long_time = 0;
		boolean flag = false;
		boolean found = false;
		// A null or literal "null" last time, as ScheduleUtil writes before any sync, sets the
		// lower bound to the epoch.
		if (time1 == null || time1.equals("null")) {
			long_time = 0;
		} else
			long_time = getLongMs(time1);
		long long_ctime = System.currentTimeMillis();
		for (String time : times) {
			Calendar c1 = getCalendarBySimStr(time);
			long long_time1 = c1.getTimeInMillis();
			long long_time2 = long_time1 - DAY_MILLIS;
			// Checks today's and yesterday's occurrence of each time against the open window
			// between the last sync and now. With the last sync at 22:00 yesterday and now at
			// 07:00, 06:00 matches today and 23:00 matches yesterday. An empty list gives false.
			if ((long_time1 < long_ctime && long_time1 > long_time)
					|| (long_time2 < long_ctime && long_time2 > long_time)) {
				found = true;
				break;
			}
		}
		if (found) {
			flag = true;
		}
		return flag;
	}
	
}
