/*
 * Wraps one literal value for a generated query. Booleans and numbers are boxed and kept as they
 * are. Strings become either a formatted URI or a double-quoted, escaped literal. The formatted
 * value drives equality, hashing and query output, while the original string is kept separately
 * for getRawValue.
 */
package com.ibm.team.integration.reporting.model.qb;

/**
 * Used to represent constant literal values in an expression.
 * 
 */
public class QB_Constant extends QB_Expression {

	private Object value = null;
	private Object rawValue = null;
	private String label = null; // non-URI label associated with URI value

	public QB_Constant(QB_GlobalData globalData) {
		super(globalData);
	}

	public boolean initialize(Object valueObject) {
		boolean initOK = false;
		// Only the five boxed types and String are accepted; anything else, including null,
		// returns false without calling super.initialize.
		if (valueObject instanceof Boolean || valueObject instanceof Double || valueObject instanceof Float
				|| valueObject instanceof Integer || valueObject instanceof Long) {
			initOK = true;
			value = valueObject;
		} else if (valueObject instanceof String) {
			initOK = initialize((String) valueObject, null);
		}
		if (initOK && super.initialize(false)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean initialize(boolean aBoolean) {
		this.value = new Boolean(aBoolean);
		return super.initialize(false);
	}

	public boolean initialize(double aDouble) {
		this.value = new Double(aDouble);
		return super.initialize(false);
	}

	public boolean initialize(float aFloat) {
		this.value = new Float(aFloat);
		return super.initialize(false);
	}

	public boolean initialize(int anInteger) {
		this.value = new Integer(anInteger);
		return super.initialize(false);
	}

	public boolean initialize(long aLong) {
		this.value = new Long(aLong);
		return super.initialize(false);
	}

	public boolean initialize(String aString, String label) {
		boolean initOK = (aString != null);
		if (initOK) {
			this.rawValue = aString;
			// Any string starting with http is treated as a URI; other strings are quoted, so it's
			// becomes "it\'s" with the quote escaped.
			if (aString.startsWith("http")) {
				value = getFormatter().formatURI(aString);
			} else {
				value = '"' + escapeQuote(aString) + '"';
			}
			this.label = label;
		}
		if (initOK && super.initialize(false)) {
			return true;
		} else {
			return false;
		}
	}

	public Object getRawValue() {
		if (rawValue != null) {
			return rawValue;
		}
		return value;
	}

	private String escapeQuote(String text) {
		StringBuffer sb = new StringBuffer(text);
		for (int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);

			// Backslashes and quotes are each escaped. The i++ steps past the
			// inserted backslash so the same character is not handled twice.
			if (ch == '\\' || ch == '\'' || ch == '"') {
				// escape backslashes and quotes
				sb.insert(i++, '\\');
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = super.equals(obj);
		if (isEqual) {
			QB_Constant that = (QB_Constant) obj;
			// Compares the formatted value only, so two strings with the same text but different
			// labels are equal.
			return value.equals(that.value);
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		// The indent is ignored and the literal is written inline.
		query.append(toString());
	}

	public String getLabel() {
		// Falls back to the formatted value, quotes included, when no label was given.
		return (label != null) ? label : toString();
	}

	@Override
	public String toString() {
		// A constant that was never initialized renders as an empty string.
		return (value == null) ? "" : value.toString();
	}
}
