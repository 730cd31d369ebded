/*
 * Turns raw text into a canonical string of a requested kind before it goes into SQL or SPARQL
 * text. Booleans, integers, decimals, dates and timestamps are parsed and reformatted, and text
 * that fails to parse falls back to false, 0 or the current date. Both public entry points trim
 * the value and dispatch on SanitizeValueType. String values, and Timestamp on the SPARQL path,
 * come back only trimmed.
 */
package com.ibm.team.integration.reporting.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SanitizeUtil{

	private SanitizeUtil(){};
	
	public enum SanitizeValueType{
		Boolean,
		Date,
		Integer, 
		String,
	    Timestamp,
	    Decimal
	};
	

	
	 /**
	  * Null stays null; for example " 42 " with Integer becomes "42".
	  */
	 public static String sanitizeSqlValue(String value, SanitizeValueType sanitizeValueType){
		 if(value==null){
			 return null;
		 }
		 value = value.trim();
		 switch(sanitizeValueType)
		  {
			case Boolean : return sanitizeBoolean(value);
		    case Date : return sanitizeDate(value);
		    case Integer : return sanitizeInteger(value);
		    case Timestamp : return sanitizeTimestamp(value);
		    case Decimal: return sanitizeDecimal(value);
		    default: break;		 
		  }
		 return value;
	 }
	 
	 public static String sanitizeSparqlValue(String value, SanitizeValueType sanitizeValueType){
		 if(value==null){
			 return null;
		 }
		 value = value.trim();
		 switch(sanitizeValueType)
		  {
			case Boolean : return sanitizeBoolean(value);
		    case Date : return sanitizeDate(value);
		    case Integer : return sanitizeInteger(value);
		    case Decimal: return sanitizeDecimal(value);
		    default: break;		 
		  }
		 return value;
	 }
	 
	 
	 /**
	  * new Boolean(String) yields true only for "true" in any letter case and does not throw, so
	  * "yes" or "1" becomes "false".
	  */
	 private static String sanitizeBoolean(String booleanValue){
		 Boolean returnValue = false;
		 
		 try{
			 returnValue = new Boolean(booleanValue);
		 }catch(Exception e){
			 returnValue = false;
		 }
		return returnValue.toString();	 
	 }
	 
	 
	 
	 /**
	  * If parsing fails, the Calendar keeps the current time, so the result is today's date.
	  * Parsing reads only a leading yyyy-MM-dd, so "2020-01-02x" gives "2020-01-02".
	  */
	 private static String sanitizeDate(String dateValue){
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		 Calendar sanitizedDate = Calendar.getInstance();
		 try{
			Date date = dateFormat.parse(dateValue);
			sanitizedDate.setTime(date);
		 }catch(ParseException e){
			//Use another method to set the date, New Date when get failed
		 }
		 return dateFormat.format(sanitizedDate.getTime());
	 }
	 
	 
	 /**
	  * Non-numeric or out-of-range text such as "12a" or "2147483648" gives "0".
	  */
	 private static String sanitizeInteger(String integerValue){
		 Integer returnValue = 0;
		 try{
			 returnValue = new Integer(integerValue); 
		 }catch(Exception e){
			 returnValue = 0;
		 }
		 return returnValue.toString();
	 }
	 
	 
	 /**
	  * Any text that Double.parseDouble accepts is returned unchanged rather than reformatted, so
	  * "1.50" stays "1.50".
	  */
	 private static String sanitizeDecimal(String decimalValue){
		 Integer returnValue = 0;
		 try{
			 Double.parseDouble(decimalValue);
			 return decimalValue; 
		 }catch(Exception e){
			 returnValue = 0;
		 }
		 return returnValue.toString();
	 }
	 
	 
	 /**
	  * The fraction is forced to exactly three digits because the S pattern reads its digits as a
	  * plain millisecond count. So "05.5" becomes "05.500", which is 500 ms and not 5 ms, and
	  * "05.123456" becomes "05.123". If both timestamp patterns fail, sanitizeDate returns a
	  * date-only string.
	  */
	 private static String sanitizeTimestamp(String timestampValue){
		 String dateValue = timestampValue.replace('T', ' ');
		 int dot = dateValue.lastIndexOf('.');
		 // A dot counts as the fraction separator only when a colon exists and comes before it.
		 if(dot > dateValue.lastIndexOf(':') && dateValue.lastIndexOf(':') >= 0){
			 int end = dot + 1;
			 while(end < dateValue.length() && Character.isDigit(dateValue.charAt(end))){
				 end++;
			 }
			 if(end > dot + 1){
				 String fraction = (dateValue.substring(dot + 1, end) + "00").substring(0, 3);
				 dateValue = dateValue.substring(0, dot + 1) + fraction + dateValue.substring(end);
			 }
		 }
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		 Calendar sanitizedDate = Calendar.getInstance();
		 try{
			Date date = dateFormat.parse(dateValue);
			sanitizedDate.setTime(date);
		 }catch(ParseException e){
			//Use another method to set the date, New Date when get failed
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = dateFormat.parse(dateValue);
				sanitizedDate.setTime(date);
			} catch (ParseException e1) {
				return sanitizeDate(dateValue);
			}
			
		 }
		 dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		 return dateFormat.format(sanitizedDate.getTime());
	 }
	
	
}
