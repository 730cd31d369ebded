package com.ibm.team.integration.reporting.model.utils;

import com.ibm.icu.text.DateFormatSymbols;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

public class MonthOfYearFormat extends Format {


	private static final long serialVersionUID = 688786643836340190L;
	
	
	private final String[] monthNames;
	
	
	public static MonthOfYearFormat getInstance(final Locale locale) {
		return new MonthOfYearFormat(locale);
	}

	
	private MonthOfYearFormat(final Locale locale) {
		
		DateFormatSymbols symbols = new DateFormatSymbols(locale);
		monthNames = symbols.getMonths(DateFormatSymbols.STANDALONE, DateFormatSymbols.WIDE);
	}
	

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {

		// obj must be an Integer month number starting at 1, so 1 gives monthNames[0]. The pos
		// argument is ignored.
		toAppendTo.append(monthNames[(Integer) obj - 1]);
		return toAppendTo;
	}



	
	@Override
	public Integer parseObject(String source, ParsePosition pos) {

		// Only an exact, case-sensitive match of the whole source counts. On a match pos is set
		// to the end of source, and no match returns null.
		for (int i = 0; i < monthNames.length; ++i) {
			if (monthNames[i].equals(source)) {
				if (pos != null)
					pos.setIndex(source.length());
				return i + 1;
			}
		}
		
		return null;
	}

}
