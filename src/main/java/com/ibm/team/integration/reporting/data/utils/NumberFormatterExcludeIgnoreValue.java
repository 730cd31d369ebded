/*
 * Wraps another NumberFormat so that a value equal to -9999999 prints as nothing and any other
 * value is delegated. Parsing is always passed through unchanged.
 */
package com.ibm.team.integration.reporting.data.utils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The extension/wrapper of the NumberFormat class, which formats the number as an empty String when the
 * number is equal to ignore value (-9999999)
 * 
 */
public class NumberFormatterExcludeIgnoreValue extends NumberFormat{
	private static final long serialVersionUID = 1L;
	private NumberFormat numformat = null;
	
	public NumberFormatterExcludeIgnoreValue(NumberFormat numFormat) {
        numformat = numFormat;
        // Grouping is turned off on the wrapped instance itself, so the caller's format object
        // changes too.
        numFormat.setGroupingUsed(false); // disable comma separator
    }

	@Override  
    public StringBuffer format(double number, StringBuffer paramStringBuffer,  
            FieldPosition paramFieldPosition) {  
		// Exact equality only: -9999999.5 is still formatted. The empty result is a new buffer,
		// and the caller's buffer is left untouched.
		if (number == -9.999999E06) {
			return new StringBuffer();
		}
        return numformat.format(number, paramStringBuffer, paramFieldPosition);  
    }  
  
    @Override  
    public StringBuffer format(long number, StringBuffer paramStringBuffer,  
            FieldPosition paramFieldPosition) {  
    	// The long is widened to double for the comparison, so only -9999999 matches.
    	if (number == -9.999999E06) {
			return new StringBuffer();
		}
        return numformat.format(number, paramStringBuffer, paramFieldPosition);  
    }  
  
    @Override  
    public Number parse(String paramString, ParsePosition paramParsePosition) {  
        return numformat.parse(paramString, paramParsePosition);  
    }  
}
