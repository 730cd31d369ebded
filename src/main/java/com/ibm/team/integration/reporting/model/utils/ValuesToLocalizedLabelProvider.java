/*
 * Looks up, by type URI, a shared converter that turns the numeric values of a calendar field into
 * names localized through ICU DateFormatSymbols. Day of week, month of year and quarter of year
 * are registered, and any other type yields null. Every converter lists its possible values as "1"
 * up to the number of names the locale supplies. getLabel parses a value, subtracts one and
 * indexes the same list of names, so values are 1-based while the name arrays are 0-based.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty.ValuesToLocalizedLabel;
import com.ibm.team.integration.reporting.model.vocabulary.GW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provides a instance of {@link ValuesToLocalizedLabel} for different types
 */
public class ValuesToLocalizedLabelProvider {
	
	public static ValuesToLocalizedLabel getValuesToLocalizedLabel(String type) {
		return typeToEnumerationValuesMap.get(type);
	}
	
	/**
	 * This declaration must stay above the static block: static initializers run in text order, so
	 * moving it below would make the puts hit a null map.
	 */
	private static Map<String, ValuesToLocalizedLabel> typeToEnumerationValuesMap = new HashMap<String, IMetaProperty.ValuesToLocalizedLabel>();
	static
	{
		//Add any special ValuesToLocalizedLabel here
		
		typeToEnumerationValuesMap.put(GW.dayOfWeek.getURI(), WeekDayIDToLocalizedWeekDay.INSTANCE);
		typeToEnumerationValuesMap.put(GW.monthOfYear.getURI(), MonthIDtoLocalizedMonth.INSTANCE);
		typeToEnumerationValuesMap.put(GW.quarterOfYear.getURI(), QuarterIDtoLocalizedQuarter.INSTANCE);

	}
	
	private static class QuarterIDtoLocalizedQuarter implements ValuesToLocalizedLabel 
	{
		public static QuarterIDtoLocalizedQuarter INSTANCE = new QuarterIDtoLocalizedQuarter();
		
		public String[] getPossibleValues(Locale locale) {
			DateFormatSymbols symbols = new DateFormatSymbols(locale);
			String[] quarterNames = symbols.getQuarters(1, 1);
			String[] values = new String[quarterNames.length];
			//Convert starting from 0 to starting from 1. (1..4)
			for (int i=0;i<quarterNames.length; i++)
			{
				values[i] = String.valueOf(i+1);
			}
			
			return values;
		}

		public String getLabel(String value, Locale locale) {
			DateFormatSymbols symbols = new DateFormatSymbols(locale);
			String[] quarterNames = symbols.getQuarters(1, 1);
			
			// For example "3" reads index 2, the third quarter's name; a value outside the array's
			// range throws ArrayIndexOutOfBoundsException and a non-numeric one
			// NumberFormatException.
			return quarterNames[Integer.parseInt(value) - 1];
		}
	}

	private static class MonthIDtoLocalizedMonth implements ValuesToLocalizedLabel 
	{
		public static MonthIDtoLocalizedMonth INSTANCE = new MonthIDtoLocalizedMonth();
		
		public String[] getPossibleValues(Locale locale) {
			DateFormatSymbols symbols = new DateFormatSymbols(locale);
			String[] monthNames = symbols.getMonths(1, 1);
			// Only the number of month names matters here; the values are their 1-based positions.
			String[] values = new String[monthNames.length];
			//Convert starting from 0 to starting from 1. (1..12)
			for (int i=0;i<monthNames.length; i++)
			{
				values[i] = String.valueOf(i+1);
			}
			
			return values;
		}

		public String getLabel(String value, Locale locale) {
			DateFormatSymbols symbols = new DateFormatSymbols(locale);
			String[] monthNames = symbols.getMonths(1, 1);
			
			return monthNames[Integer.parseInt(value) - 1];
		}
	}
	
	private static class WeekDayIDToLocalizedWeekDay implements ValuesToLocalizedLabel 
	{
		public static WeekDayIDToLocalizedWeekDay INSTANCE = new WeekDayIDToLocalizedWeekDay();
		
		/**
		 * The weekday array is indexed by Calendar day constants, which start at 1, so slot 0 is
		 * empty; dropping empty names leaves a compact list whose position 0 holds the first day.
		 */
		private List<String> getWeekDayNames(Locale locale)
		{
			DateFormatSymbols symbols = new DateFormatSymbols(locale);
			String[] weekDayNames = symbols.getWeekdays(1, 1);
			List<String> weekDayNamesList = new ArrayList<String>();
			for (String wdName : weekDayNames) {
				if (!wdName.isEmpty())
				{
					weekDayNamesList.add(wdName);
				}
			}
			
			return weekDayNamesList;
		}
		
		public String[] getPossibleValues(Locale locale) {
			
			List<String> weekDayNamesList = getWeekDayNames(locale);
			
			String[] values = new String[weekDayNamesList.size()];
			//Convert starting from 0 to starting from 1. (1..7)
			for (int i=0;i<weekDayNamesList.size(); i++)
			{
				values[i] = String.valueOf(i+1);
			}
			
			return values;
		}

		public String getLabel(String value, Locale locale) {
			List<String> weekDayNamesList = getWeekDayNames(locale);
			// Because the list was compacted, "1" maps to the first weekday name in Calendar order
			// rather than to the empty slot, and "7" to the last.
			return weekDayNamesList.get(Integer.parseInt(value) - 1);
		}
	}
	
	
}
