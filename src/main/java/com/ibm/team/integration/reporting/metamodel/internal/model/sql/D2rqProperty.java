/*
 * Models one D2RQ property bridge: a record of mapping values plus links to its owning class, the
 * class it refers to and a DwMetaProperty. Most getters read a value from the data map on first
 * use and cache it in a field. The matching setters overwrite that cache, so a set value wins over
 * the mapping. Join strings are turned into oriented column pairs, which isEnumerationProperty and
 * joinsContain use.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.sql;

import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.DWEnumerationExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class D2rqProperty extends D2rqData {
	private DwMetaProperty deMetaProperty;
	private D2rqClass owner;
	private D2rqClass refersToClass;
	private String propertyUri;
	private String originalPropertyUri;
	private List<String[]> joins;
	private String alias;
	private String sqlExpression;
	private Integer lower;
	private String column;

	public D2rqProperty() {
	}

	public D2rqProperty(String name) {
		super(name);
	}
	
	public D2rqProperty(D2rqData rawData) {
		super(rawData);
	}

	public D2rqClass getOwner() {
		return owner;
	}
	
	public void setOwner(D2rqClass owner) {
		this.owner = owner;
	}

	public String getLabel() {
		return getValue(D2rqConstants.npropertyDefinitionLabel);
	}
	
	/**
	 * Unless set explicitly, this is cached from getOriginalPropertyUri: the column value, or else
	 * the meta name.
	 */
	public String getPropertyUri() {
		if(propertyUri == null) {
			propertyUri = getOriginalPropertyUri();
		}
		return propertyUri;
	}
	
	public void setPropertyUri(String propertyUri) {
		this.propertyUri = propertyUri;
	}
	
	public String getOriginalPropertyUri() {
		if(originalPropertyUri == null) {
			String column = getValue(D2rqConstants.ncolumn);
			originalPropertyUri = column != null ? column : getMetaName();
		}
		return originalPropertyUri;
	}
	
	public String getPropertyName() {
		return getMetaName();
	}
	
	public D2rqClass getRefersToClass() {
		return refersToClass;
	}
	
	public void setRefersToClass(D2rqClass refersToClass) {
		this.refersToClass = refersToClass;
	}
	
	/**
	 * A reference without its own datatype gets the referred class's owner URI followed by its
	 * meta type URI. Otherwise it gets the datatype value, defaulting to XML Schema string.
	 */
	public String getTypeUri() {
		if(refersToClass != null && getValue(D2rqConstants.ndatatype) == null) {
			return refersToClass.getOwnerUri() + refersToClass.getMetaTypeUri();
		}
		String typeUri = getValue(D2rqConstants.ndatatype);
		return typeUri != null ? typeUri : "http://www.w3.org/2001/XMLSchema#string";
	}

	public String getColumn() {
		if(column == null) {
			column = getColumn_();
		}
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	private String getColumn_() {
		String column = getValue(D2rqConstants.ncolumn);
		if(column == null) {
			String pattern = getValue(D2rqConstants.npattern);
			if(pattern != null) {
				int i1 = pattern.indexOf("@@");
				if(i1 > 0) {
					column = pattern.substring(i1 + 2, pattern.length() - 2);
				}
			}
		}
		return column == null ? "" : column;
	}
	
	public List<String[]> getJoins() {
		if(joins == null) {
			joins = getJoins_();
		}
		return joins;
	}

	/**
	 * Each join string becomes a two-element array whose element 0 is the side a "<=" points to.
	 * "A <= B" gives [A, B], and "B => A" is swapped to the same [A, B]. Both sides are trimmed,
	 * and strings matching neither form are dropped.
	 */
	private List<String[]> getJoins_() {
		List<String[]> joins = new ArrayList<String[]>();
		for(String joinString: getList(D2rqConstants.njoin)) {
			String[] join = joinString.split("<=");
			if(join != null && join.length == 2) {
				joins.add(join);
			} else {
				join = joinString.split("=>");
				if(join != null && join.length == 2) {
					String join0 = join[0];
					join[0] = join[1];
					join[1] = join0;
					joins.add(join);
				}
			}
			for(int i = 0; i < join.length; ++i) {
				join[i] = join[i].trim();
			}
		}
		return joins;
	}
	
	public void setJoins(List<String[]> joins) {
		this.joins = joins;
	}
	
	@Override
	public void dispose() {
		// After the base class clears the data map, this clears the DwMetaProperty back-reference
		// and drops the class links and the parsed joins.
		super.dispose();
		if(deMetaProperty != null) {
			deMetaProperty.setD2rqProperty(null);
			deMetaProperty = null;
		}
		owner = null;
		refersToClass = null;
		joins = null;
	}
	
	/**
	 * Matches either side of each join pair; column must not be null.
	 */
	public boolean joinsContain(String column) {
		for(String[] joins: getJoins()) {
			if(column.equals(joins[0]) || column.equals(joins[1])) {
				return true;
			}
		}
		return false;
	}
	
	public DwMetaProperty getDeMetaProperty() {
		return deMetaProperty;
	}
	
	public void setDeMetaProperty(DwMetaProperty deMetaProperty) {
		this.deMetaProperty = deMetaProperty;
	}
	
	/**
	 * True only when there is exactly one join and the referred class's DwMetaType is reported by
	 * the enumeration extension as an enumeration type.
	 */
	public boolean isEnumerationProperty() {
		if(getJoins().isEmpty() || getJoins().size() != 1) {
			return false;
		}
		if(refersToClass == null) {
			return false;
		}
		return DWEnumerationExtension.getInstance().isEnumerationType(refersToClass.getDwMetaType());
	}
	
	public String getEnumerationSqlExpression() {
		return getValue(D2rqConstants.nEnumerationSqlExpression);
	}
	
	public String getRelatedNameProperty() {
		return getValue(D2rqConstants.nRelatedNameProperty);
	}
	
	
	public String getAlias() {
		if(alias == null) {
			alias = getValue(D2rqConstants.nalias);
		}
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * The first call caches "sqlExpression_" plus the lowercased vendor if such a value exists,
	 * else the plain "sqlExpression"; vendor "ABC" looks up "sqlExpression_abc". Once a value is
	 * cached later vendors are ignored, while a null result is looked up again. Locale.ENGLISH
	 * keeps the lowercasing independent of the default locale.
	 */
	public String getQueryExpression(String dbVendor) {
		if(sqlExpression == null) {
			if(dbVendor != null) {
				sqlExpression = getValue(D2rqConstants.sqlExpression + "_" + dbVendor.toLowerCase(Locale.ENGLISH));
			}
			if(sqlExpression == null) {
				sqlExpression = getValue(D2rqConstants.sqlExpression);
			}
		}
		return sqlExpression;
	}

	public void setQueryExpression(String sqlExpression) {
		this.sqlExpression = sqlExpression;
	}

	/**
	 * A value that fails to parse leaves lower null, so it is parsed again on every call.
	 */
	public Integer getLower() {
		if(lower == null && getValue(D2rqConstants.nlower) != null) {
			try {
				lower = Integer.parseInt(getValue(D2rqConstants.nlower));
			} catch (Exception e) {
			}
		}
		return lower;
	}

	public void setLower(int lower) {
		this.lower = lower;
	}
	
}
