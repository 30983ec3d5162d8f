/*
 * Returns the calendar year of a date, read in the default time zone.
 */
package com.velredex.askmy.numberpi;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static int getYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR);
	}
}
