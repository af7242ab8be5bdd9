/*
 * Date-only form of OleDateTime whose string form is an ODBC-style date literal.
 */
package coldfusion.runtime;

import java.util.Date;

public class OleDate extends OleDateTime {
	public OleDate(Date date) {
		super(date);
	}

	public OleDate(long millis) {
		super(millis);
	}

	public OleDate(double days) {
		super(days);
	}

	public String toString() {
		String yearPad="";
		String monthPad="";
		String datePad="";
		int month = 1 + getMonth();
		if (month < 10)
			monthPad = "0";
		int date = getDate();
		if (date < 10)
			datePad = "0";

		// three-digit years get one leading zero
		int year = getCfYear();
		if (year > 99 && year < 1000)
			yearPad = "0";

		// Month is getMonth()+1, and single-digit parts gain a zero, so year 987, month index 2
		// and day 5 give {d '0987-03-05'}. Years below 100 are not padded.
		return "{d '" + yearPad + year + "-" + monthPad + month + "-" + datePad + date + "'}";
	}

	static double days(long millis) {
		OleDate t = new OleDate(millis);
		double days = t.toDouble();
		return days;
	}
}
