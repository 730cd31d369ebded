package com.ibm.team.integration.reporting.model.constants;

import com.ibm.team.integration.reporting.model.utils.DayOfWeekFormat;
import com.ibm.team.integration.reporting.model.utils.MonthOfYearFormat;
import com.ibm.team.integration.reporting.model.utils.QuarterOfYearFormat;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The data types a query column may have (XSD types plus the report builder's own types) and the
 * formats their values are displayed with. Type names are accepted as full URIs
 * ("http://www.w3.org/2001/XMLSchema#integer"), prefixed ("xsd:integer") or bare ("integer").
 */
public class XSDTypeMap {

	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#"; //$NON-NLS-1$

	/** Local names of the numeric XSD types. */
	public static final Set<String> NUMBER_DATA_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"integer", "int", "long", "short", "byte", "decimal", "double", "float", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"nonNegativeInteger", "nonPositiveInteger", "negativeInteger", "positiveInteger", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "percentage", "currency"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private static final Set<String> DATE_DATA_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"date", "dateTime", "time"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** All types a variable can be given, with their label keys in the same order. */
	public static final String[] DATA_TYPES = { "xsd:string", "xsd:integer", "xsd:decimal", "xsd:double", "xsd:float", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"xsd:boolean", "xsd:date", "xsd:dateTime", "xsd:time", "xsd:anyURI" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	public static final String[] DATA_TYPES_LABELS = { "DataType_String", "DataType_Integer", "DataType_Decimal", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"DataType_Double", "DataType_Float", "DataType_Boolean", "DataType_Date", "DataType_DateTime", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"DataType_Time", "DataType_URI" }; //$NON-NLS-1$ //$NON-NLS-2$

	/** The types the report builder offers for a column, with their label keys. */
	public static final String[] SUPPORTED_PREFIXED_DATA_TYPES = { "xsd:string", "xsd:integer", "xsd:decimal", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"xsd:date", "xsd:dateTime", "xsd:time", "gw:percentage", "gw:currency" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	public static final String[] SUPPORTED_DATA_TYPES_LABEL_KEYS = { "DataType_String", "DataType_Integer", "DataType_Decimal", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"DataType_Date", "DataType_DateTime", "DataType_Time", "DataType_Percentage", "DataType_Currency" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	public static final String[] CUSTOM_DATA_TYPES_LABEL_KEYS = SUPPORTED_DATA_TYPES_LABEL_KEYS;

	private static final XSDTypeMap instance = new XSDTypeMap();

	public static XSDTypeMap getInstance() {
		return instance;
	}

	public String getDefaultTypeName() {
		return "xsd:string"; //$NON-NLS-1$
	}

	public List<String> getDataTypes() {
		return Arrays.asList(DATA_TYPES);
	}

	/**
	 * "xsd:integer", "http://www.w3.org/2001/XMLSchema#integer" and "integer" all give
	 * "integer"; null gives null.
	 */
	public static String typeWithoutPrefix(String type) {
		if (type == null) {
			return null;
		}
		int i = Math.max(type.lastIndexOf('#'), type.lastIndexOf(':'));
		if (i >= 0 && type.lastIndexOf('/') < i) {
			return type.substring(i + 1);
		}
		i = type.lastIndexOf('/');
		return i >= 0 ? type.substring(i + 1) : type;
	}

	public static boolean isNumericType(String type) {
		return type != null && NUMBER_DATA_TYPES.contains(typeWithoutPrefix(type));
	}

	public static boolean isDateType(String type) {
		return type != null && DATE_DATA_TYPES.contains(typeWithoutPrefix(type));
	}

	/**
	 * The display format of a type in the locale: a NumberFormat for the number, percentage and
	 * currency types, a DateFormat for date, dateTime and time, and the day, month and quarter
	 * formats for dayOfWeek, monthOfYear and quarterOfYear. Null for other types.
	 */
	public static Format getFormatForType(String type, Locale locale) {
		String t = typeWithoutPrefix(type);
		if (t == null) {
			return null;
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		if ("integer".equals(t) || "int".equals(t) || "long".equals(t) || "short".equals(t)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return NumberFormat.getIntegerInstance(locale);
		} else if ("percentage".equals(t)) { //$NON-NLS-1$
			return NumberFormat.getPercentInstance(locale);
		} else if ("currency".equals(t)) { //$NON-NLS-1$
			return NumberFormat.getCurrencyInstance(locale);
		} else if (NUMBER_DATA_TYPES.contains(t)) {
			return NumberFormat.getNumberInstance(locale);
		} else if ("date".equals(t)) { //$NON-NLS-1$
			return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		} else if ("dateTime".equals(t)) { //$NON-NLS-1$
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		} else if ("time".equals(t)) { //$NON-NLS-1$
			return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
		} else if ("dayOfWeek".equals(t)) { //$NON-NLS-1$
			return DayOfWeekFormat.getInstance(locale);
		} else if ("monthOfYear".equals(t)) { //$NON-NLS-1$
			return MonthOfYearFormat.getInstance(locale);
		} else if ("quarterOfYear".equals(t)) { //$NON-NLS-1$
			return QuarterOfYearFormat.getInstance(locale);
		}
		return null;
	}
}
