package com.ibm.team.integration.reporting.model.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Brings the query builder JSON of a query in line with its hand-edited text: the result columns
 * become those the text still selects, in the text's order, and the JSON is marked as manually
 * edited.
 */
public class QueryStringParser {

	private static final Logger logger = Logger.getLogger(QueryStringParser.class);

	private final String queryString;
	private final boolean isSQL;
	private final String queryBuilderOutput;

	public QueryStringParser(String queryString, boolean isSQL, String queryBuilderOutput) {
		this.queryString = queryString;
		this.isSQL = isSQL;
		this.queryBuilderOutput = queryBuilderOutput;
	}

	/** The names the query text selects, in order. */
	public List<String> getSelectedVariableNames() {
		List<String> names = new ArrayList<String>();
		List<SelectVariable> vars = isSQL ? FilterUtil.getSqlSelectVariables(queryString)
				: FilterUtil.getSparqlSelectVariables(queryString);
		for (SelectVariable v : vars) {
			names.add(v.getVariableName());
		}
		return names;
	}

	/**
	 * The updated JSON, or null when the JSON or the text cannot be read (the caller then keeps
	 * the JSON it had).
	 */
	public String parseQueryAndRecreateQueryBuilderOutput() {
		if (queryString == null || queryBuilderOutput == null) {
			return null;
		}
		try {
			List<String> names = getSelectedVariableNames();
			if (names.isEmpty()) {
				return null;
			}
			ObjectMapper mapper = new ObjectMapper();
			JsonNode root = mapper.readTree(queryBuilderOutput);
			JsonNode qb = root.get(QueryBuilderConstants.queryBuilder);
			if (!(qb instanceof ObjectNode)) {
				return null;
			}
			JsonNode columns = qb.get(QueryBuilderConstants.resultColumns);
			if (columns instanceof ArrayNode) {
				ArrayNode kept = mapper.createArrayNode();
				for (String name : names) {
					for (JsonNode column : columns) {
						JsonNode col = column.get(QueryBuilderConstants.resultColumn);
						JsonNode var = col == null ? null : col.get(QueryBuilderConstants.variableName);
						if (var != null && var.asText().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
							kept.add(column);
							break;
						}
					}
				}
				((ObjectNode) qb).set(QueryBuilderConstants.resultColumns, kept);
			}
			((ObjectNode) qb).put(QueryBuilderConstants.manualEdit, "true");
			return mapper.writeValueAsString(root);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return null;
		}
	}
}
