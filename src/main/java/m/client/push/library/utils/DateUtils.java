package m.client.push.library.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Dates of the push storage as digits that order by date. */
public class DateUtils {

	/** The day so many days from today, as year, month and day joined by the separator. */
	public String getDate(int dayOffset, String separator) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, dayOffset);
		return new SimpleDateFormat("yyyy" + quote(separator) + "MM" + quote(separator) + "dd", Locale.US).format(day.getTime());
	}

	/** Now, as yyyyMMddHHmmss. */
	public String getCurrentTime2() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
	}

	private static String quote(String separator) {
		return separator.isEmpty() ? "" : "'" + separator + "'";
	}
}
