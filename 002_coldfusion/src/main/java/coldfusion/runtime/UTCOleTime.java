/*
 * OleTime whose getCalendar returns the UTC calendar from DateUtils instead of the inherited one.
 */
package coldfusion.runtime;

import coldfusion.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class UTCOleTime extends OleTime {
	public UTCOleTime(Date date) {
		super(date);
	}

	public Calendar getCalendar() {
		return DateUtils.getUTCCalendar();
	}

}
