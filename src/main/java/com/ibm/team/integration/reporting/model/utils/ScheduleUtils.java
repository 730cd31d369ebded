/*
 * Static helpers for report scheduling and locales. Date fields are read through one Calendar
 * factory in the JVM default zone, and fixed-pattern formatters are built fresh on each call.
 * Weekly schedules are turned back into day names by parsing their Quartz cron expression with
 * SchedulerCronExpression. Timestamp strings that may carry a TZO minute offset are parsed by
 * parseJSDate and can be re-rendered with a numeric zone offset. Locale lists travel as
 * language-tag strings whose primary entry carries the PRIME_ prefix, and
 * getLocaleListfromLanguageTags reverses getLanguageTagList by moving that entry to the front.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ScheduleUtils {
	private static final Logger LOG = Logger.getLogger(ScheduleUtils.class
			.getName());
	/**
	 * Keys follow Calendar.DAY_OF_WEEK numbering, 1 for Sunday through 7 for Saturday, so
	 * getWeekString can look up the field value directly.
	 */
	private static final Map<Integer, String> weekMap;
	/**
	 * Uses the same 1 to 7 numbering as Calendar and Quartz cron days. getDaysOfWeek maps parsed
	 * cron days through it, and isAllowedDayOfWeek checks names against its values.
	 */
	public static final Map<Integer, String> dayOfWeek;
	private static final String JS_TZO_CONSTANT = "TZO";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String FREQUENCY_ONE_TIME = "One Time";
	public static final String FREQUENCY_DAILY = "Daily";
	public static final String FREQUENCY_WEEKLY = "Weekly";
	public static final String FREQUENCY_MONTHLY = "Monthly";
	public static final String FREQUENCY_YEARLY = "Yearly";

	private static final String PRIME_LOCALE_TAG = "PRIME_";
	/**
	 * isAllowedFrequency checks membership here, so only these four strings pass; FREQUENCY_YEARLY
	 * is not included.
	 */
	public static final List<String> FREQUENCIES_LIST = Arrays.asList(new String[] {
			FREQUENCY_ONE_TIME, FREQUENCY_DAILY, FREQUENCY_WEEKLY,
			FREQUENCY_MONTHLY });

	static {
		weekMap = new HashMap<Integer, String>();
		weekMap.put(1, "SUN");
		weekMap.put(2, "MON");
		weekMap.put(3, "TUE");
		weekMap.put(4, "WED");
		weekMap.put(5, "THU");
		weekMap.put(6, "FRI");
		weekMap.put(7, "SAT");
	}

	static {
		dayOfWeek = new HashMap<Integer, String>();
		dayOfWeek.put(1, "Sunday");
		dayOfWeek.put(2, "Monday");
		dayOfWeek.put(3, "Tuesday");
		dayOfWeek.put(4, "Wednesday");
		dayOfWeek.put(5, "Thursday");
		dayOfWeek.put(6, "Friday");
		dayOfWeek.put(7, "Saturday");
	}

	public static int getDay(final Date dateTime) {
		final int day = getCalendar(dateTime, null).get(Calendar.DAY_OF_MONTH);
		return (day < 10) ? Integer.parseInt("0" + day) : day;
	}

	public static boolean isAllowedFrequency(final String frequency) {
		return FREQUENCIES_LIST.contains(frequency);
	}
	
	public static boolean isAllowedDayOfWeek(final String dayOfWeek) {
		return ScheduleUtils.dayOfWeek.containsValue(dayOfWeek);
	}

	/**
	 * Every entry must match a full day name from dayOfWeek exactly and case-sensitively; an empty
	 * list passes.
	 */
	public static boolean isDaysOfWeekValid(final List<String> daysofweek) {
		for (final String day : daysofweek) {
			if (!isAllowedDayOfWeek(day)) return false;
		}
		return true;
	}

	/**
	 * Calendar.MONTH is zero-based, so January yields 0 and December 11.
	 */
	public static int getMonth(final Date dateTime) {
		final int month = getCalendar(dateTime, null).get(Calendar.MONTH);
		return (month < 10) ? Integer.parseInt("0" + month) : month;
	}

	public static int getYear(final Date dateTime) {
		return getCalendar(dateTime, null).get(Calendar.YEAR);
	}

	public static int getHourOfDay(final Date dateTime) {
		return getCalendar(dateTime, null).get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(final Date dateTime) {
		return getCalendar(dateTime, null).get(Calendar.MINUTE);
	}

	public static int getSec(final Date dateTime) {
		return getCalendar(dateTime, null).get(Calendar.SECOND);
	}

	/**
	 * A null zone falls back to the JVM default; every public getter here passes null, so all
	 * field reads use the default zone.
	 */
	private static Calendar getCalendar(final Date dateTime, final TimeZone timezone) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(timezone != null ? timezone : TimeZone.getDefault());
		cal.setTimeInMillis(dateTime.getTime());
		return cal;
	}

	public static String getWeekString(final Date dateTime) {
		final Calendar calendar = getCalendar(dateTime, null);
		return weekMap.get(calendar.get(Calendar.DAY_OF_WEEK));
	}

	/**
	 * Returns comma-separated day names only for Weekly schedules that have a cron expression; any
	 * other frequency gives an empty string.
	 */
	public static String getDaysOfWeek(final ScheduleBean schedule) {
		final List<String> daysOfWeekList = new ArrayList<String>();
		final String cronExpression = schedule.getCronExpression();
		if (schedule.getFrequency().equals(FREQUENCY_WEEKLY)
				&& cronExpression != null) {
			try {
				final SchedulerCronExpression schedulerCronExpression = new SchedulerCronExpression(
						cronExpression);
				final TreeSet<Integer> days = schedulerCronExpression
						.getWeekDays();
				// TreeSet iteration is ascending, so days come out Sunday first; a cron day field
				// of MON,WED yields Monday then Wednesday.
				for (final Integer day : days) {
					daysOfWeekList.add(dayOfWeek.get(day));
				}
			} catch (ParseException e) {
				// A parse failure is only logged, so the method goes on to return the joined empty
				// list rather than throwing.
				LOG.error(e.getLocalizedMessage(), e);
			}

			return StringUtils.getCommaSeparatedValue(daysOfWeekList);
		}
		return "";
	}

	public static Date getCurrentDateTime() {
		return new Date();
	}

	/**
	 * Builds a new formatter on each call, so callers never share one mutable SimpleDateFormat
	 * instance.
	 */
	public static SimpleDateFormat getSDFDate() {
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
		return sdf;
	}

	public static SimpleDateFormat getSDFDateTime() {
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
		return sdf;
	}
	
	public static Date copyDate(Date date)
	{
		if (date != null)
		{
			return new Date(date.getTime());
		}
		return date;
	}

	/**
	 * Expects a DATE_TIME_FORMAT string, optionally followed by one separator character, "TZO" and
	 * a minute offset. For "... 10:00:00 TZO90" the offset text "90" becomes 90, the separator and
	 * tag are cut off, the rest is parsed, and then 90 minutes are added. An unparsable offset
	 * counts as 0 and leaves the time unchanged.
	 */
	public static Date parseJSDate(String jsDate) throws ParseException {
		int pos = jsDate.indexOf(JS_TZO_CONSTANT);
		int offset = 0;
		if (pos > 0) {
			String offsetStr = jsDate.substring(pos + 3);
			offset = parseInt(offsetStr, 0);
			// pos - 1 also drops the single character before the tag, so exactly one separator is
			// expected there.
			jsDate = jsDate.substring(0, pos - 1);
		}
		Date dt = getSDFDateTime().parse(jsDate);
		if (offset != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			cal.add(Calendar.MINUTE, offset);
			dt = cal.getTime();
		}

		return dt;
	}
	
	public static String getMSTZFormattedDate(String dtStr) throws ParseException
	{
		Date date=parseJSDate(dtStr);
		// Output uses the JVM default zone with a numeric offset such as +0100;
		// parseMSTZFormattedDate reads the same pattern back.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		return dateFormat.format(date);
	}
	public static String getMSTZFormattedDate(Date date)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		return dateFormat.format(date);
	}
	
	public static Date parseMSTZFormattedDate(String dateString) throws ParseException {
		// Instantiating SimpleDateFormat class
		SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

		Date date = parseFormat.parse(dateString);

		return date;
	}
	/**
	 * The subclass rewrites the trailing offset, turning +0000 into +00:00.
	 */
	public static SimpleDateFormat getSDFISO8601() {
		final SimpleDateFormat sdf = new ISO8601DateTimeFormat();
		sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
		return sdf;
	}

	/**
	 * Parses through Double, so fractional text such as "30.5" truncates to 30; null or any parse
	 * failure returns def.
	 */
	private static int parseInt(String value, int def) {
		if (value == null) {
			return def;
		}
		int result = def;
		try {
			result = (int) Double.parseDouble(value);
		} catch (Exception err) {
		}
		return result;
	}

	private static class ISO8601DateTimeFormat extends SimpleDateFormat {

		private static final long serialVersionUID = 6581118229505220070L;

		public ISO8601DateTimeFormat() {
			super("yyyy-MM-dd'T'HH:mm:ssZ");
		}

		@Override
		public StringBuffer format(final Date date, final StringBuffer toAppendTo,
				final FieldPosition pos) {
			final StringBuffer toFix = super.format(date, toAppendTo, pos);
			// Inserts a colon two characters before the end of the whole buffer, which relies on
			// the zone offset being the last thing written, e.g. "+0200" becomes "+02:00".
			return toFix.insert(toFix.length() - 2, ':');
		}
	}

/**
 * Localized content can be stored as BCP47 language tags. Primary locale will
 * be denoted with PRIME_ prepended to the language tag. This method constructs
 * a list of language tags with primary locale followed by other locales in the
 * locale enumeration
 * 
 * @param locales
 * @return List<String>
 */
public static List<String> getLanguageTagList(Enumeration<Locale> locales){
	List<String> resultList = new ArrayList<String>();
	// Only the first locale from the enumeration gets the PRIME_ prefix; fr then de yields
	// PRIME_fr, de.
	boolean foundPrimaryLocale = false;
	while (locales.hasMoreElements()) {
		if (foundPrimaryLocale == false) {
			resultList.add(PRIME_LOCALE_TAG + locales.nextElement().toLanguageTag()); //$NON-NLS-1$
			foundPrimaryLocale = true;
		}else{
			resultList.add(locales.nextElement().toLanguageTag());
		}
	}
	// Falls back to a lone English tag when StringUtils.isNullOrEmpty reports the list empty, as
	// after an empty enumeration.
	if(StringUtils.isNullOrEmpty(resultList)){
		resultList.add(Locale.ENGLISH.toLanguageTag()); //$NON-NLS-1$
	}
	
	return resultList;
}

/**
 * Returns a list of locales from a list of language tags. Prepend PRIME_ to a language tag 
 * to denote the primary locale
 * 
 * @param locales
 * @return List<Locale> 
 */
public static List<Locale> getLocaleListfromLanguageTags(List<String> locales){
	List<Locale> localeList = new ArrayList<>();
	for (String locale : locales) {
		if (Locale.forLanguageTag(locale) != null) {
			// The prefix is matched anywhere but removed from the start by its length. Each prime
			// tag is inserted at index 0, so a later prime entry ends up ahead of an earlier one.
			if(locale.indexOf(PRIME_LOCALE_TAG)!=-1){
				locale=locale.substring(PRIME_LOCALE_TAG.length());
				localeList.add(0, Locale.forLanguageTag(locale)); 
			}else{
				localeList.add(Locale.forLanguageTag(locale)); 
			}
		}
	}
	// Falls back to English alone when no locale was collected.
	if(StringUtils.isNullOrEmpty(localeList)){
		localeList.add(Locale.ENGLISH); 
	}
	return localeList;
}

/**
 * True only when the definition is non-null, has a chart visualization and its default simple type
 * equals "graph" in any letter case; otherwise false.
 */
public static boolean reportHasGraph(ReportDefinitionBean reportDefinition) {
	boolean showGraphicalLayoutOption = false;
	if (reportDefinition != null && reportDefinition.hasChartVisualization()) {

		String defaultVisualization = reportDefinition.getDefaultVisualizationSimpleType();
		if ("graph".equalsIgnoreCase(defaultVisualization)) {
			showGraphicalLayoutOption = true;
		   
		}
	}
	return showGraphicalLayoutOption;
}

}
