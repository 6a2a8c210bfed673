package kd.bos.dts.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers of the sync status log. Elasticsearch hands stored dates back as UTC ISO-8601 text
 * (the log stores times already shifted by eight hours, so they are shown as they are, in UTC).
 */
public class DateUtil {

	public static Date addHours(Date date, int hours) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.HOUR_OF_DAY, hours);
		return cal.getTime();
	}

	/**
	 * "2020-01-02T03:04:05.678Z" as a Date.
	 */
	public static Date utcDateToDate(String utcDate) throws ParseException {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.parse(utcDate);
	}

	/**
	 * "2020-01-02T03:04:05.678Z" becomes "2020-01-02 03:04:05".
	 */
	public static String utcDateToString(String utcDate) throws ParseException {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		out.setTimeZone(TimeZone.getTimeZone("UTC"));
		return out.format(utc.parse(utcDate));
	}

	/**
	 * Today at 00:00:00 (local time).
	 */
	public static Date getNowDayBegin() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date addDay(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/**
	 * Today's time of day "HH:mm:ss" in milliseconds since the epoch.
	 */
	public static long getTimeMillis(String time) {
		String[] p = time.split(":");
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(p[1]));
		cal.set(Calendar.SECOND, Integer.parseInt(p[2]));
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
