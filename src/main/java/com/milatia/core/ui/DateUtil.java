package com.milatia.core.ui;

import android.content.Context;

import com.milatia.core.epg.EPGPageIdentifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the guide and the listings. Times are shown as "HH:mm".
 */
public class DateUtil {

	public static Date addMinutes(Date date, int minutes) {
		// 60000L makes the product a long, so large minute counts don't overflow int.
		return new Date(date.getTime() + minutes * 60000L);
	}

	public static String getLastUpdated(Date date) {
		// Locale.ENGLISH keeps digits and format the same on any device locale.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).format(date);
	}

	/** The weekday name of the day after tomorrow, for the guide's third-day button. */
	public static String getThirdDay(Context context) {
		Calendar calendar = Calendar.getInstance();
		// Adding two days carries over into the next month or year.
		calendar.add(Calendar.DAY_OF_MONTH, 2);
		Locale locale = context.getResources().getConfiguration().locale;
		// Device locale, so the weekday name is in the user's language.
		return new SimpleDateFormat("EEEE", locale).format(calendar.getTime());
	}

	public static String getTimeFromDate(Date date) {
		return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(date);
	}

	/** Whole minutes from start to end; negative when end is before start. */
	public static int getDifferenceInMinutes(Date start, Date end) {
		// Integer division truncates toward zero: 90 s gives 1 and -90 s gives -1.
		return (int) ((end.getTime() - start.getTime()) / 60000L);
	}

	/**
	 * The start (isStartDate) or the end of the page's window. An end hour of 24 is midnight of
	 * the next day.
	 */
	public static Date generateEPGPageIdentifierDate(EPGPageIdentifier pageIdentifier, boolean isStartDate) {
		Calendar calendar = Calendar.getInstance();
		try {
			// The parsed date is at midnight, so after the hour is set, minutes and seconds are
			// zero. An unparseable date throws IllegalArgumentException.
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(pageIdentifier.getDate()));
		} catch (ParseException e) {
			throw new IllegalArgumentException(pageIdentifier.getDate(), e);
		}
		// Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day. A
		// non-numeric hour throws NumberFormatException.
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(
				isStartDate ? pageIdentifier.getStartTime() : pageIdentifier.getEndTime()));
		return calendar.getTime();
	}
}
