/*
 * Formats a 1-based weekday number as the locale's standalone full weekday name and parses such a
 * name back to its number; both directions use the name array built once in the constructor.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.ibm.icu.text.DateFormatSymbols;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Formatters for day of week.
 */
public class DayOfWeekFormat extends Format {

	private static final long serialVersionUID = 4321399008706978334L;
	
	private final String[] weekDayNames;
	
	public static DayOfWeekFormat getInstance(Locale locale) {
		return new DayOfWeekFormat(locale);
	}
	
	private DayOfWeekFormat(Locale locale) {
		DateFormatSymbols symbols = new DateFormatSymbols(locale);
		String weekDays[] = symbols.getWeekdays(DateFormatSymbols.STANDALONE, DateFormatSymbols.WIDE);
		List<String> weekDayNamesList = new ArrayList<String>();
		for (String wdName : weekDays) {
			// ICU's weekday array leaves its first slot empty, so dropping blanks makes the array
			// start at the first real day.
			if (!wdName.isEmpty()) {
				weekDayNamesList.add(wdName);
			}
		}
		weekDayNames = weekDayNamesList.toArray(new String[weekDayNamesList.size()]);
	}
	
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition position) {
		// Expects an Integer from 1 up to the name count; for example 1 reads element 0.
		toAppendTo.append(weekDayNames[((Integer) obj).intValue() - 1]);
		return toAppendTo;
	}

	@Override
	public Integer parseObject(String text, ParsePosition position) {
		for (int i = 0; i < weekDayNames.length; i++) {
			if(weekDayNames[i].equals(text)) {
				if (position != null)
					position.setIndex(text.length());
				return i + 1;
			}
		}
		return null;
	}
}
