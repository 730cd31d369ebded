/*
 * Turns quarter numbers 1 to 4 into the locale's standalone wide quarter names from ICU, and turns
 * those names back into numbers. format indexes the name array with the number minus one.
 * parseObject returns the one-based position of an exactly matching name.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.ibm.icu.text.DateFormatSymbols;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

public class QuarterOfYearFormat extends Format {

	
	private static final long serialVersionUID = -307723566977749779L;


	private final String[] quarterNames;
	
	
	public static QuarterOfYearFormat getInstance(final Locale locale) {
		return new QuarterOfYearFormat(locale);
	}

	
	private QuarterOfYearFormat(final Locale locale) {
		
		DateFormatSymbols symbols = new DateFormatSymbols(locale);
		// The array is zero-based, so quarter 3 uses quarterNames[2].
		quarterNames = symbols.getQuarters(DateFormatSymbols.STANDALONE, DateFormatSymbols.WIDE);
	}
	

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {

		// obj must be an Integer, or a ClassCastException follows. Values 0 or 5 fall outside the
		// array and throw ArrayIndexOutOfBoundsException, and pos is ignored.
		toAppendTo.append(quarterNames[(Integer) obj - 1]);
		
		return toAppendTo;
	}



	
	@Override
	public Integer parseObject(String source, ParsePosition pos) {

		// The whole source must match exactly, with case. A match moves pos to the end of source,
		// and no match returns null.
		for (int i = 0; i < quarterNames.length; ++i) {
			if (quarterNames[i].equals(source)) {
				if (pos != null)
					pos.setIndex(source.length());
				// A match at index 2 returns 3, the inverse of format.
				return i + 1;
			}
		}
		
		return null;
	}

}
