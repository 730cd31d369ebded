package com.ibm.team.integration.reporting.model.utils;

public class SelectVariable {
	private String variableName;
	private String tableId; // technically, this should be tableExpression, but it includes alias, or user-defined tabled function or other sub-expressions for relational databases
	private String tableColumnName;
	private String propertyId;
	private String declaration; // the whole declaration of the variable
	private FilterAnnotation filterAnnotation;

	public SelectVariable(String variableName) {
		super();
		this.variableName = variableName;
		this.tableColumnName = variableName;
	}

	public String getVariableName() {
		return variableName;
	}
	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}
	public String getPropertyId() { 
		return propertyId; 
	}
	public String getTableColumnName() {
		return tableColumnName;
	}
	public String getTableId() {
		return tableId;
	}
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}
	public FilterAnnotation getFilterAnnotation() {
		return filterAnnotation;
	}
	public void setFilterAnnotation(FilterAnnotation fa) {
		this.filterAnnotation = fa;		
	}
	public String getDeclaration() {
		return declaration;
	}
	public void setDeclaration(String declaration) {
		this.declaration = declaration;
	}	
	/**
	 * Parses one select item such as "s.t.id AS x --filter:...", which gives varName "x", tableId
	 * "S.T" and column "ID". Returns null when the item is not a column reference and has no
	 * filter annotation.
	 */
	public static SelectVariable parseSqlVarDeclaration(final String declaration) {
		String s = declaration.trim();

		String filterTag = "--filter:";
		String filterInfo = null;
		// The filter tag is cut off first so the AS and '.' searches never see annotation text.
		int i = s.indexOf(filterTag);
		if (i != -1) {
			filterInfo = s.substring(i + filterTag.length()).trim();
			s = s.substring(0, i).trim(); 
		}
		
		String varName = null, tableId = null, columnName = null;

		i = SqlQuery.indexOfTopLevelKeyWord(s, "AS", 0);
		if (i != -1) {
			varName = s.substring(i+2).trim();
			s = s.substring(0, i).trim();
			s = trimParenthesis(s);
			
			/* 
			 * If the expression contains a '(' after removing enclosing parenthesis, it indicates that the expression 
			 * is other than an identifier, e.g. a function
			 */
			if (s.indexOf('(') != -1) {
				// A computed expression is kept only for its filter. Its tableId and declaration
				// stay null and its column name equals varName.
				if (filterInfo== null)
					return null;
				
				SelectVariable var = new SelectVariable(varName);
				var.filterAnnotation = FilterAnnotation.parse(filterInfo);
				return var;
			}
		}

		i = s.lastIndexOf('.');
		if (i != -1) {
			columnName = s.substring(i+1).trim();
			// The table part starts after the last space before the dot, or at index 0.
			int start = s.lastIndexOf(' ', i);
			if (start == -1)
				start = 0;

			tableId = s.substring(start, i).trim();

			/*
			 * If the table part contains a '(' or the column part contains a ')', the expression is other than an identifier, e.g. a function call
			 */
			if (tableId.indexOf('(') != -1 || columnName.indexOf(')') != -1)
				return null;

		} else { // no '.'
			if (!FilterUtil.isValidVariableName(s)) {
				return null;
			}

			columnName = s;
		}

		if (varName == null)
			varName = columnName;

		SelectVariable var = new SelectVariable(varName);
		// Table and column are upper-cased; varName keeps its case.
		var.tableColumnName = columnName.toUpperCase();
		if (tableId == null) {
			tableId = "";
		} else 
			tableId = tableId.toUpperCase();

		var.tableId = tableId;
		
		if (filterInfo != null) 
			var.filterAnnotation = FilterAnnotation.parse(filterInfo);
		
		var.setDeclaration(declaration);
		return var;
	}

	/**
	 * Strips every leading '(' and trailing ')' with surrounding whitespace, without matching
	 * pairs: "( (T.C) )" becomes "T.C".
	 */
	private static String trimParenthesis(String s) {
		if (s == null)
			return s;
		
		int start = 0, end = s.length();
		
		for (; start < end; start++) {
			char ch = s.charAt(start);
			if (ch != '(' && ! Character.isWhitespace(ch))
				break; 
		}
		
		for (; end > start; end--) {
			char ch = s.charAt(end-1);
			if (ch != ')' && ! Character.isWhitespace(ch))
				break; 
		}
		
		if (start > 0 || end < s.length()) 
			s = s.substring(start, end);
		
		return s;
	}
}
