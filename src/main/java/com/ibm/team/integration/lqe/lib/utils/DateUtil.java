package com.ibm.team.integration.lqe.lib.utils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Helper methods for handling date and time.
 */
public class DateUtil
{
  /**
   * The formats exposed by getters are separate from the internal ones used under the class lock,
   * so callers sharing them must synchronize themselves.
   */
  private static final SimpleDateFormat _ISO8601DateFormat;

  private static final SimpleDateFormat _RFC822DateFormat;

  private static final SimpleDateFormat _RFC3339DateFormat;
  
  private static final SimpleDateFormat _RFC850DateFormat;
  
  private static final SimpleDateFormat _ANSICDateFormat;
  
  /**
   * Returned by getGMTTimeZone(); the formats use their own instance, so a caller changing this
   * mutable zone cannot alter the internal formatting.
   */
  private static final SimpleTimeZone _gmtTimeZone = new SimpleTimeZone(0, "GMT");

  private static final SimpleTimeZone _gmtTimeZoneInternal = new SimpleTimeZone(0, "GMT");

  private static final SimpleTimeZone _utcTimeZoneInternal = new SimpleTimeZone(0, "UTC");
  
  static
  {
    _ISO8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    _ISO8601DateFormat.setTimeZone(_gmtTimeZoneInternal);

    _RFC822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
    _RFC822DateFormat.setTimeZone(_gmtTimeZoneInternal);

    _RFC3339DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    _RFC3339DateFormat.setTimeZone(_utcTimeZoneInternal);
    
    // RFC 850 is obsoleted by RFC 1036, which is subsumed by RFC 2616 (HTTP 1.1)
    _RFC850DateFormat = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss z", Locale.ENGLISH);
    _RFC850DateFormat.setTimeZone(_gmtTimeZoneInternal);
    
    // ANSI C's asctime() format, which is subsumed by RFC 2616 (HTTP 1.1)
    _ANSICDateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
    _ANSICDateFormat.setTimeZone(_gmtTimeZoneInternal);
  }

  /**
   * Returns the date and time formatted as per ISO 8601 specification.
   * 
   * @param time
   *          Date and time to format.
   * @return Formatted date and time string.
   */
  public synchronized static String formatTimeISO8601(Date time)
  {
    if(time == null)
    {
      throw new IllegalArgumentException("time must not be null");
    }
    // All methods use one shared SimpleDateFormat, which is not thread safe; the static
    // synchronized methods serialize access on the class lock.
    _ISO8601DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
    return _ISO8601DateFormatInternal.format(time);
  }

  /**
   * Parses the date and time in POSIX time string (if they match the ISO 8601 specification).
   * 
   * @param time
   *          Date and time to parse.
   * @return The POSIX time.
   * @throws ParseException
   *           If the date and time is not parsable.
   */
  public synchronized static Timestamp parseTimeISO8601(String time) throws ParseException
  {
    if(time == null)
    {
      throw new IllegalArgumentException("time must not be null");
    }

    // 'Z' is a literal, so the text must end in Z and any other offset fails. The format is
    // lenient by default, so out-of-range fields roll over and trailing text after the match is
    // ignored.
    return new Timestamp(_ISO8601DateFormatInternal.parse(time).getTime());
  }
  
  /**
   * Parses the date only (dropping the time) in POSIX time string (if they match the ISO 8601 specification).
   * 
   * @param time
   *          Date to parse.
   * @return The POSIX time.
   * @throws ParseException
   *           If the date and time is not parsable.
   */
  public static synchronized Timestamp parseDayISO8601(String time) throws ParseException
  {
    if(time == null)
    {
      throw new IllegalArgumentException("time must not be null");
    }

    // Returns midnight GMT of the given day.
    return new Timestamp(_ISO8601DayFormatInternal.parse(time).getTime());
  }
  

  /**
   * Returns the date and time formatted as defined in RFC 822.
   * 
   * @param time
   *          Date and time to format.
   * @return Formatted date and time string.
   */
  public synchronized static String formatTimeRFC822(Date time)
  {
    if(time == null)
    {
      throw new IllegalArgumentException("time must not be null");
    }
    _RFC822DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
    return _RFC822DateFormatInternal.format(time);
  }

  /**
   * Parses the date and time string according to the format defined in RFC 822, producing a {@link Timestamp}.
   * 
   * @param time
   *          Date and time to parse.
   * @return The Java timestamp.
   * @throws ParseException
   *           If the date and time is not parsable.
   */
  public synchronized static Timestamp parseTimeRFC822(String time) throws ParseException
  {
    if(time == null)
    {
      throw new IllegalArgumentException("time must not be null");
    }

    // The zone written in the text ("GMT", "EST", ...) takes precedence over the format's GMT
    // default.
    return new Timestamp(_RFC822DateFormatInternal.parse(time).getTime());
  }

  /**
   * Parses the date and time string according to the format defined in RFC 850, producing a {@link Timestamp}.
   * 
   * @param time
   *          Date and time to parse.
   * @return The Java timestamp.
   * @throws ParseException
   *           If the date and time is not parsable.
   */
  public synchronized static Timestamp parseTimeRFC850(String time) throws ParseException {
      if(time == null)
        {
          throw new IllegalArgumentException("time must not be null");
        }

      // The two-digit year is placed within 80 years before and 20 years after the format's
      // creation time.
      return new Timestamp(_RFC850DateFormatInternal.parse(time).getTime());
  }

  /**
   * Parses the date and time string according to the format defined in ANSI C's asctime() output, producing a {@link Timestamp}.
   * 
   * @param time
   *          Date and time to parse.
   * @return The Java timestamp.
   * @throws ParseException
   *           If the date and time is not parsable.
   */
  public synchronized static Timestamp parseTimeANSIC(String time) throws ParseException {
      if(time == null)
        {
          throw new IllegalArgumentException("time must not be null");
        }

      return new Timestamp(_ANSICDateFormatInternal.parse(time).getTime());
  }
  
  /**
   * Parses the date and time string according to specifications provided in RFC 2616 section 3.3.1 , producing a {@link Timestamp}.
   * 
   * @param time
   *          Date and time to parse.
   * @return The Java timestamp, or {@code null} if the date/time couldn't be parsed. 
   */
  public static Timestamp parseTimeRFC2616(String time) {
      // Null still throws; only parse failures end in null.
      if(time == null)
        {
          throw new IllegalArgumentException("time must not be null");
        }

      // Tried in order RFC 822, RFC 850, asctime; the first format that parses wins.
      try {
        return parseTimeRFC822(time);
      } catch(ParseException e) {
        // IGNORE
      }
      
      try {
        return parseTimeRFC850(time);
      } catch(ParseException e) {
        // IGNORE
      }
      
      try {
        return parseTimeANSIC(time);
      } catch(ParseException e) {
        // IGNORE
      }
      
      return null;
  }

  /**
   * Returns the date and time formatted as per IETF RFC 3339 specification.
   * 
   * @param time
   *          Date and time to format.
   * @return Formatted date and time string.
   */
  public synchronized static String formatTimeRFC3339(Date time)
  {
    if(time == null)
    {
      throw new IllegalArgumentException("time must not be null");
    }
    _RFC3339DateFormatInternal.setTimeZone(_utcTimeZoneInternal);
    return _RFC3339DateFormatInternal.format(time);
  }

  /**
   * Parses the date and time string (which must match the IETF RFC 3339 specification), producing a {@link Timestamp}.
   * 
   * @throws ParseException
   *           If the date and time is not parsable.
   */
  public synchronized static Timestamp parseTimeRFC3339(String time) throws ParseException
  {
    if(time == null)
    {
      throw new IllegalArgumentException("time must not be null");
    }

    // Fractions of any length are scaled to milliseconds by MillisecondFormatter.
    return new Timestamp(_RFC3339DateFormatInternal.parse(time).getTime());
  }

  /**
   * Returns a pre-configured ISO 8601 date format (not thread safe).
   * 
   * @return A pre-configured date format.
   */
  public static SimpleDateFormat getISO8601DateFormat()
  {
    return _ISO8601DateFormat;
  }

  /**
   * Returns a pre-configured RFC 822 date format (not thread safe).
   * 
   * @return A pre-configured date format.
   */
  public static SimpleDateFormat getRFC822DateFormat()
  {
    return _RFC822DateFormat;
  }

  /**
   * Returns a pre-configured RFC 3339 date format (not thread safe).
   * 
   * @return A pre-configured date format.
   */
  public static SimpleDateFormat getRFC3339DateFormat()
  {
    return _RFC3339DateFormat;
  }
  
  /**
   * Returns a pre-configured RFC 850 date format (not thread safe).
   * 
   * @return a pre-configured date format.
   */
  public static SimpleDateFormat getRFC850DateFormat() {
      return _RFC850DateFormat;
  }
  
  /**
   * Returns a pre-configured ANSI C date format (not thread safe).
   * 
   * @return a pre-configured date format.
   */
  public static SimpleDateFormat getANSICDateFormat() {
      return _ANSICDateFormat;
  }

  /**
   * Returns a pre-configured GMT time zone instance (not thread safe)
   * 
   * @return A time zone instance for the GMT time zone.
   */
  public static SimpleTimeZone getGMTTimeZone()
  {
    return _gmtTimeZone;
  }

  // ------------------------------------------------------------------- Private members

  private DateUtil()
  {
    // Throws so that even reflective instantiation fails.
    throw new UnsupportedOperationException("Instance creation is not supported.");
  }

  private static final NumberFormat _millisecondFormatter;

  private static final SimpleDateFormat _ISO8601DateFormatInternal;
  
  private static final SimpleDateFormat _ISO8601LocalDateFormatInternal;

  private static final SimpleDateFormat _ISO8601DayFormatInternal;

  private static final SimpleDateFormat _RFC822DateFormatInternal;

  private static final SimpleDateFormat _RFC3339DateFormatInternal;

  private static final SimpleDateFormat _XMLDateFormatInternal;
  
  private static final SimpleDateFormat _RFC850DateFormatInternal;
  
  private static final SimpleDateFormat _ANSICDateFormatInternal;

  /**
   * SimpleDateFormat reads "SSS" as a plain millisecond count, so ".5" would mean 5 ms. This
   * formatter rescales the fraction digits at one text position into milliseconds.
   */
  private static class MillisecondFormatter extends DecimalFormat
  {
    private static final long serialVersionUID = -7625414499144258324L;

    /**
     * Text offset where the fraction digits start; numbers parsed at other offsets are left
     * unchanged.
     */
    final int index;

    public MillisecondFormatter(int index)
    {
      // English symbols keep digit parsing independent of the default locale.
      setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
      this.index = index;
    }

    @Override
    public Number parse(String text, ParsePosition pos)
    {
      int currIndex = pos.getIndex();
      Number parsedNumber = super.parse(text, pos);
      // The same formatter parses every numeric field (year, month, seconds...), so only the
      // fraction position is rescaled.
      if(currIndex != index)
      {
        return parsedNumber;
      }

      // Examples: ".5" gives 500, ".05" gives 50, ".123" gives 123, ".1234" gives round(123.4) =
      // 123, ".12345" gives round(123.45) = 123.
      int digitCount = pos.getIndex() - currIndex;
      switch(digitCount)
      {
        case 1:
          return new Long(parsedNumber.intValue() * 100);
        case 2:
          return new Long(parsedNumber.intValue() * 10);
        case 3:
          return parsedNumber;
        default:
          return new Long(Math.round(parsedNumber.intValue() * Math.pow(10, 3 - digitCount)));
      }
    }

  }

  static
  {
    _ISO8601DateFormatInternal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    _ISO8601DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
    
    // No zone is set, so this uses the JVM default zone and Z writes its offset, for example
    // +0200.
    _ISO8601LocalDateFormatInternal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    _ISO8601DayFormatInternal = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    _ISO8601DayFormatInternal.setTimeZone(_gmtTimeZoneInternal);
    
    _RFC822DateFormatInternal = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
    _RFC822DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);

    _RFC3339DateFormatInternal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    _RFC3339DateFormatInternal.setTimeZone(_utcTimeZoneInternal);

    _XMLDateFormatInternal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    _XMLDateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
    
    _RFC850DateFormatInternal = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss z", Locale.ENGLISH);
    _RFC850DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
    
    _ANSICDateFormatInternal = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
    _ANSICDateFormatInternal.setTimeZone(_gmtTimeZoneInternal);

    // The quotes around T take two pattern characters that are absent from the text. For
    // "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", S is at pattern index 22 and the fraction at text index 20.
    // This holds only while the fields before the fraction keep this fixed width and quoting.
    _millisecondFormatter = new MillisecondFormatter(_RFC3339DateFormatInternal.toPattern().indexOf('S') - 2);
    // Integer-only parsing stops the seconds field at the '.', so "00.5" is not read as a decimal
    // number.
    _millisecondFormatter.setParseIntegerOnly(true);
    _RFC3339DateFormatInternal.setNumberFormat(_millisecondFormatter);
    // The public RFC 3339 format shares this formatter instance and rescales fractions in the same
    // way.
    _RFC3339DateFormat.setNumberFormat(_millisecondFormatter);
  }

  /**
   * Format a date and/or time. Uses short style.
   * 
   * @param timestamp
   *          the time value in milliseconds
   * @param locale
   *          the locale for the corresponding country (if null, default locale is used)
   * @param timezoneOffset
   *          the time offset to use for the timestamp (if null, no offset is applied)
   * @return a representation of the date and/or time e.g. 1:10 AM, 20/10/2007 1:10 AM.
   */
  public static String getDisplayDateTime(long timestamp, Locale locale, Integer timezoneOffset) {
    Calendar ts = locale != null ? Calendar.getInstance(locale) : Calendar.getInstance();
    ts.setTimeZone(_utcTimeZoneInternal);
    ts.setTime(new Date(timestamp));

    if(timezoneOffset != null) {
      int minute = ts.get(Calendar.MINUTE);
      // The offset is in minutes and is subtracted, so 300 moves 15:10 UTC to 10:10; the lenient
      // calendar carries minute overflow into hours and days.
      ts.set(Calendar.MINUTE, minute + (timezoneOffset.intValue() * -1)); // workaround by changing ts field by timezone offset
    }

    SimpleDateFormat shortTime = locale != null ? (SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.SHORT, locale) :
      (SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
    shortTime.setTimeZone(_utcTimeZoneInternal);

    SimpleDateFormat shortDateTime = locale != null ? (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
        locale) : (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    shortDateTime.setTimeZone(_utcTimeZoneInternal);

    Calendar now = locale != null ? Calendar.getInstance(locale) : Calendar.getInstance();
    now.setTimeZone(_utcTimeZoneInternal);
    now.setTime(new Date());

    // Shows only the time when the date matches today's date in UTC, otherwise both date and time.
    if(ts.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) && ts.get(Calendar.MONTH) == now.get(Calendar.MONTH)
        && ts.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
      return shortTime.format(ts.getTime());
    } else {
      return shortDateTime.format(ts.getTime());
    }
  }

  /**
   * Formats the POSIX time to local time following ISO 8601 specification.
   * 
   * @param timestamp
   *          POSIX time. Can be absolute timestamp, or an empty value.
   * @return POSIX time in string format, if timestamp is != null. Null otherwise.
   */
  public synchronized static String formatLocalTimeISO8601(Long timestamp) {
    // Unlike the other methods, null returns null instead of throwing.
    if(timestamp == null) {
      return null;
    }
    return _ISO8601LocalDateFormatInternal.format(new Date(timestamp));
  }
}
