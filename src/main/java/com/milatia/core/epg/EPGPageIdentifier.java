package com.milatia.core.epg;

import com.milatia.core.main.CoreMainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The time window of a guide page: its day as "yyyy-MM-dd" and its start (inclusive) and end
 * (exclusive) hours as decimal text. A page ending at midnight has the end hour "24".
 */
public class EPGPageIdentifier {

	private final String date;
	private final String startTime;
	private final String endTime;

	/** The page of CoreMainActivity.HOURS_PER_PAGE hours starting at pageStart. */
	public EPGPageIdentifier(Date pageStart) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(pageStart);
		int startHour = calendar.get(Calendar.HOUR_OF_DAY);
		date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(pageStart);
		startTime = Integer.toString(startHour);
		endTime = Integer.toString(startHour + CoreMainActivity.HOURS_PER_PAGE);
	}

	public String getDate() {
		return date;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
