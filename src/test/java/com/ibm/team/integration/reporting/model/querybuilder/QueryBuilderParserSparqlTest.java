/*
 * Builds an LQE data source and metamodel manager from Turtle shapes once for the class and loads
 * a small resource data set. Each test writes query-builder JSON through implementedBy and json,
 * then has generate turn it into SPARQL as a saved query bean does. The resulting query is parsed
 * with Jena and checked in two ways: by its structure, through subQuery and predicates, and by the
 * rows that run returns on the data. JSON the builder cannot turn into a query must raise
 * ModelHandleException with a given message key.
 */
package com.ibm.team.integration.reporting.model.querybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.SortCondition;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.expr.E_NotExists;
import com.hp.hpl.jena.sparql.expr.ExprAggregator;
import com.hp.hpl.jena.sparql.expr.aggregate.AggSum;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementVisitorBase;
import com.hp.hpl.jena.sparql.syntax.ElementWalker;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.sparql.Sparql_Attribute;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SPARQL generated from the query builder's JSON for an LQE data source, as a query bean saved
 * from the builder generates it; the query is parsed and run on a small data set.
 */
public class QueryBuilderParserSparqlTest {

	private static final String TYPES = "https://rm.example/rm/types/";
	private static final String ATTR = "https://rm.example/rm/attr/";
	/**
	 * Prefixes shared by SHAPES and DATA, so s: and a: name the same URIs in both.
	 */
	private static final String PREFIXES = "@prefix oslc: <http://open-services.net/ns/core#> .\n"
			+ "@prefix dcterms: <http://purl.org/dc/terms/> .\n"
			+ "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
			+ "@prefix s: <" + TYPES + "> .\n"
			+ "@prefix a: <" + ATTR + "> .\n";

	/** Two shapes, Feature (implemented by Stories) and Story, and the configuration vocabulary. */
	private static final String SHAPES = PREFIXES
			+ "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
			+ "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
			+ "<http://open-services.net/ns/config#> a owl:Ontology ; dcterms:title \"Configuration\" .\n"
			+ "<http://open-services.net/ns/config#Configuration> a rdfs:Class ; rdfs:isDefinedBy <http://open-services.net/ns/config#> .\n"
			+ "s:Feature a oslc:ResourceShape ; dcterms:title \"Feature\"@en ;\n"
			+ "  oslc:property s:Feature_priority, s:Feature_risk, s:Feature_implementedBy .\n"
			+ "s:Feature_priority a oslc:Property ; oslc:name \"priority\" ; dcterms:title \"Priority\"@en ;\n"
			+ "  oslc:propertyDefinition a:priority ; oslc:valueType xsd:string .\n"
			+ "s:Feature_risk a oslc:Property ; oslc:name \"risk\" ; dcterms:title \"Risk\"@en ;\n"
			+ "  oslc:propertyDefinition a:risk ; oslc:valueType xsd:integer .\n"
			+ "s:Feature_implementedBy a oslc:Property ; oslc:name \"implementedBy\" ; dcterms:title \"Implemented By\"@en ;\n"
			+ "  oslc:propertyDefinition a:implementedBy ; oslc:valueType oslc:Resource ; oslc:range s:Story .\n"
			+ "s:Story a oslc:ResourceShape ; dcterms:title \"Story\"@en ; oslc:property s:Story_points .\n"
			+ "s:Story_points a oslc:Property ; oslc:name \"points\" ; dcterms:title \"Points\"@en ;\n"
			+ "  oslc:propertyDefinition a:points ; oslc:valueType xsd:integer .\n";

	/**
	 * F1 (High, risk 1) links to S1 and S2 with 3 and 5 points; F2 (Medium, risk 2) links to S3
	 * with 8; F3 (High, risk 3) links to S4 with 2; F4 (Low, risk 4) links to no story. The
	 * expected rows in every test follow from these values.
	 */
	private static final String DATA = PREFIXES
			+ "@prefix r: <https://rm.example/rm/resources/> .\n"
			+ "r:F1 oslc:instanceShape s:Feature ; a:priority \"High\" ; a:risk 1 ; a:implementedBy r:S1, r:S2 .\n"
			+ "r:F2 oslc:instanceShape s:Feature ; a:priority \"Medium\" ; a:risk 2 ; a:implementedBy r:S3 .\n"
			+ "r:F3 oslc:instanceShape s:Feature ; a:priority \"High\" ; a:risk 3 ; a:implementedBy r:S4 .\n"
			+ "r:F4 oslc:instanceShape s:Feature ; a:priority \"Low\" ; a:risk 4 .\n"
			+ "r:S1 oslc:instanceShape s:Story ; a:points 3 .\n"
			+ "r:S2 oslc:instanceShape s:Story ; a:points 5 .\n"
			+ "r:S3 oslc:instanceShape s:Story ; a:points 8 .\n"
			+ "r:S4 oslc:instanceShape s:Story ; a:points 2 .\n";

	/**
	 * Condition fragments name types with the rm_types: prefix and attributes with rm_attr:; the
	 * generated SPARQL must contain rm_attr:implementedBy as ATTR plus implementedBy, as the
	 * predicate checks require.
	 */
	private static final String FEATURE = "'domain':'rm_types:Feature','domainLabel':'Feature'";
	private static final String STORY = "'domain':'rm_types:Story','domainLabel':'Story'";
	/**
	 * A path holding only a Feature condition and no link, so every Feature is a candidate.
	 */
	private static final String FEATURES = "{'path':{'conditions':[{'condition':{" + FEATURE + "}}]}}";
	/**
	 * The risk column sorts ascending, so run lists risks in the order "1", "2", "3", "4" for the
	 * features that remain.
	 */
	private static final String RISK_COLUMN = "{'resultColumn':{" + FEATURE + ",'id':'rm_attr:risk','customLabel':'Risk','sortType':'asc'}}";
	/**
	 * An empty AND group, meaning no filter at all.
	 */
	private static final String NO_FILTERS = "{'operation':'AND','filtersAndGroups':[]}";

	private static MetaModelManager manager;
	private static EndpointBean dataSource;
	private static Model data;

	@BeforeClass
	public static void buildMetaModels() throws Exception {
		// The same data source and manager serve every test; data is queried only by run.
		dataSource = QueryBuilderMetaModels.lqeDataSource("https://lqe.example/lqe/sparql", turtle(SHAPES));
		manager = QueryBuilderMetaModels.manager();
		data = turtle(DATA);
	}

	@Test
	public void joinFilterSortAndSumOfARelatedType() throws Exception {
		// Worked case: the filter drops F4 (Low). Stories are joined by implementedBy and points
		// summed per priority: High gives 3+5+2=10 and Medium gives 8. Sorting priority descending
		// puts "Medium" before "High" as strings, which gives the rows "Medium 8" and "High 10".
		QueryBean bean = generate(json(implementedBy(""),
				"{'operation':'AND','filtersAndGroups':[{'filter':{" + FEATURE
						+ ",'id':'rm_attr:priority','label':'Priority','operator':'is any of','value':['High','Medium']}}]}",
				"{'resultColumn':{" + FEATURE + ",'id':'rm_attr:priority','customLabel':'Priority','sortType':'desc'}},"
						+ "{'resultColumn':{" + STORY + ",'id':'rm_attr:points','customLabel':'Points','modifier':'SUM'}}"));

		List<VariableBean> variables = bean.getDataTypes();
		// One variable for each result column, in column order: priority first, then the summed
		// points.
		assertEquals(2, variables.size());
		String priority = variables.get(0).getName();
		String points = variables.get(1).getName();
		assertEquals("xsd:string", variables.get(0).getType());
		assertEquals("xsd:integer", variables.get(1).getType());
		// the builder's JSON keeps the variable names the columns were given
		assertTrue(bean.getQueryBuilderOutput().contains("\"variableName\":\"" + points + "\""));

		Query query = QueryFactory.create(bean.getQueryString());
		// The SELECT lists the column variables in the order the columns were given.
		assertEquals(Arrays.asList(priority, points), query.getResultVars());
		SortCondition sort = query.getOrderBy().get(0);
		assertEquals(priority, sort.getExpression().getVarName());
		assertEquals(Query.ORDER_DESCENDING, sort.getDirection());
		// the grouping runs in a subquery: grouped by the priority, the points summed
		Query grouped = subQuery(query);
		assertEquals(Arrays.asList(Var.alloc(priority)), grouped.getGroupBy().getVars());
		ExprAggregator sum = grouped.getAggregators().get(0);
		assertTrue(sum.getAggregator() instanceof AggSum);
		// The SUM column's variable is the summed inner variable's name plus _SUM; an inner
		// variable x gives x_SUM.
		assertEquals(points, sum.getAggregator().getExpr().getVarName() + "_SUM");
		// The link predicate sits inside the grouped subquery, so the join happens before the sum.
		assertTrue(predicates(grouped.getQueryPattern(), Element.class).contains(ATTR + "implementedBy"));

		assertEquals(Arrays.asList("Medium 8", "High 10"), run(query));
	}

	@Test
	public void relationshipKindDecidesWhichResourcesStay() throws Exception {
		String link = ATTR + "implementedBy";
		// A plain condition is a required join, so F4, which has no story, drops out. F1 shows up
		// once even though it links to two stories.
		Query required = QueryFactory.create(generate(json(implementedBy(""), NO_FILTERS, RISK_COLUMN)).getQueryString());
		assertTrue(predicates(required.getQueryPattern(), Element.class).contains(link));
		assertFalse(predicates(required.getQueryPattern(), ElementOptional.class).contains(link));
		assertEquals(Arrays.asList("1", "2", "3"), run(required));

		// With optional set, the link moves into an OPTIONAL block and F4 stays.
		Query optional = QueryFactory.create(generate(json(implementedBy(",'optional':'true'"), NO_FILTERS, RISK_COLUMN)).getQueryString());
		assertTrue(predicates(optional.getQueryPattern(), ElementOptional.class).contains(link));
		assertEquals(Arrays.asList("1", "2", "3", "4"), run(optional));

		// With notExists set, the link sits inside FILTER NOT EXISTS, so only F4, which has no
		// story, remains.
		Query notExists = QueryFactory.create(generate(json(implementedBy(",'notExists':'true'"), NO_FILTERS, RISK_COLUMN)).getQueryString());
		assertTrue(predicates(notExists.getQueryPattern(), ElementFilter.class).contains(link));
		assertEquals(Arrays.asList("4"), run(notExists));
	}

	@Test
	public void filtersOfAnOrGroupMatchEitherCondition() throws Exception {
		String filters = "{'operation':'OR','filtersAndGroups':["
				+ "{'filter':{" + FEATURE + ",'id':'rm_attr:priority','label':'Priority','operator':'is','value':['Low']}},"
				+ "{'filter':{" + FEATURE + ",'id':'rm_attr:risk','label':'Risk','operator':'less than','value':['2']}}]}";
		// OR keeps a feature matching either filter: F4 by priority Low and F1 by risk 1 below 2,
		// giving "1" and "4" in ascending risk order.
		assertEquals(Arrays.asList("1", "4"), run(generate(json(FEATURES, filters, RISK_COLUMN))));
	}

	@Test
	public void queriesTheBuilderCannotGenerateAreRefused() throws Exception {
		String storyFilter = "{'operation':'AND','filtersAndGroups':[{'filter':{" + STORY
				+ ",'id':'rm_attr:points','label':'Points','operator':'is','value':['3']}}]}";
		// The filter is on Story, but the only path names Feature alone, so the key
		// SaveQueryBuilder_IrrelvantFilter (spelled as the code spells it) is expected.
		assertRefused("SaveQueryBuilder_IrrelvantFilter", json(FEATURES, storyFilter, RISK_COLUMN));
		// No path at all is refused with SaveQueryBuilder_Empty.
		assertRefused("SaveQueryBuilder_Empty", json("", NO_FILTERS, RISK_COLUMN));
	}

	/** An attribute without an attribute variable writes no pattern. */
	@Test
	public void attributeWithoutAVariableWritesNothing() {
		StringBuilder query = new StringBuilder();
		// A fresh QB_GlobalData gives the attribute no variable, so nothing is appended to the
		// buffer.
		new Sparql_Attribute(new QB_GlobalData()).doGenerateQuery(query, 0);
		assertEquals("", query.toString());
	}

	/**
	 * kind is spliced into the condition object as raw text, for example ",'optional':'true'", so
	 * it must start with a comma or be empty.
	 */
	private static String implementedBy(String kind) {
		return "{'path':{'conditions':[{'condition':{" + FEATURE
				+ ",'id':'rm_attr:implementedBy','target':'rm_types:Story','targetLabel':'Story'" + kind + "}}]}}";
	}

	private static String json(String paths, String filterGroup, String columns) {
		// Every single quote becomes a double quote only at the end, so no value written through
		// these helpers can contain an apostrophe.
		return ("{'QueryBuilder':{'topPathGroup':{'group':{'operation':'AND','pathsAndGroups':[" + paths + "]}},"
				+ "'topFilterGroup':{'group':" + filterGroup + "},'resultColumns':[" + columns + "]}}").replace('\'', '"');
	}

	/** As the report builder saves a query: the bean regenerates its SPARQL from the JSON. */
	private static QueryBean generate(String json) throws ModelHandleException {
		QueryBean bean = new QueryBean("", dataSource, 1, "Features", "", "https://jts.example/jts/users/ann", json);
		// Regenerates the SPARQL from the stored JSON and throws ModelHandleException for JSON the
		// builder refuses; it runs with an empty filter list.
		bean.updateFromReportBuilderOutput(manager, Locale.ENGLISH, new UserAccountBean("https://jts.example/jts/users/ann", "ann"),
				new ReportFilterItems(), null, false);
		return bean;
	}

	private static void assertRefused(String messageKey, String json) {
		try {
			generate(json);
			fail("generated a query for " + json);
		} catch (ModelHandleException e) {
			// The message key is compared rather than the message text.
			assertEquals(messageKey, e.getMessageKey());
		}
	}

	private static List<String> run(QueryBean bean) {
		return run(QueryFactory.create(bean.getQueryString()));
	}

	/** The rows of the query on the data, each the lexical forms of its values joined by spaces. */
	private static List<String> run(Query query) {
		List<String> rows = new ArrayList<String>();
		QueryExecution execution = QueryExecutionFactory.create(query, data);
		try {
			for (ResultSet results = execution.execSelect(); results.hasNext();) {
				QuerySolution solution = results.next();
				StringBuilder row = new StringBuilder();
				for (String var : query.getResultVars()) {
					RDFNode value = solution.get(var);
					// An unbound value shows as "-". Bound values are read as literals, so every
					// result column must hold literals, for example the row "High 10".
					row.append(row.length() > 0 ? " " : "").append(value == null ? "-" : value.asLiteral().getLexicalForm());
				}
				rows.add(row.toString());
			}
		} finally {
			// Closed in finally so that a failing row still releases the execution.
			execution.close();
		}
		return rows;
	}

	private static Query subQuery(Query query) {
		final List<Query> found = new ArrayList<Query>();
		ElementWalker.walk(query.getQueryPattern(), new ElementVisitorBase() {
			@Override
			public void visit(ElementSubQuery element) {
				found.add(element.getQuery());
			}
		});
		// Exactly one subquery is expected; more than one, or none, fails the assert instead of
		// picking one.
		assertEquals(1, found.size());
		return found.get(0);
	}

	/**
	 * The predicate URIs of the triples in the pattern: all of them, or (for ElementOptional or
	 * ElementFilter) those inside OPTIONAL blocks or inside FILTER NOT EXISTS.
	 */
	private static List<String> predicates(Element pattern, final Class<? extends Element> within) {
		final List<String> predicates = new ArrayList<String>();
		ElementWalker.walk(pattern, new ElementVisitorBase() {
			@Override
			public void visit(ElementPathBlock block) {
				// With Element.class every path block the walker reaches counts, including blocks
				// nested inside OPTIONAL.
				if (within == Element.class) {
					for (Iterator<TriplePath> paths = block.patternElts(); paths.hasNext();) {
						Triple triple = paths.next().asTriple();
						// asTriple gives null for a path that is not a simple triple, and variable
						// predicates have no URI; both are skipped.
						if (triple != null && triple.getPredicate().isURI()) {
							predicates.add(triple.getPredicate().getURI());
						}
					}
				}
			}

			@Override
			public void visit(ElementOptional optional) {
				if (within == ElementOptional.class) {
					// The OPTIONAL body is gathered in full by a recursive call with
					// Element.class.
					predicates.addAll(predicates(optional.getOptionalElement(), Element.class));
				}
			}

			@Override
			public void visit(ElementFilter filter) {
				// Only NOT EXISTS filters contribute; other filters add nothing.
				if (within == ElementFilter.class && filter.getExpr() instanceof E_NotExists) {
					predicates.addAll(predicates(((E_NotExists) filter.getExpr()).getElement(), Element.class));
				}
			}
		});
		return predicates;
	}

	private static Model turtle(String text) {
		Model model = ModelFactory.createDefaultModel();
		// A null base URI is enough because the Turtle texts use only absolute or prefixed URIs.
		model.read(new StringReader(text), null, "TURTLE");
		return model;
	}
}
