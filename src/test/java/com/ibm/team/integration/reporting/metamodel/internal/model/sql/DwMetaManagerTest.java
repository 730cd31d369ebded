/*
 * Reads the DW mapping Turtle file from the source tree through a DwMetaManager and checks the
 * class maps and property bridges it builds. setUp gets the manager for an endpoint of data source
 * type ds.sql.dw and points it at the mapping file before any lookup; tearDown clears all
 * instances so the next test does not get a manager set up by this one. Classes are keyed by
 * qualified view name and grouped by owner URI into metamodels such as CM/ and Common/, and each
 * carries column bridges and reference bridges that join to another view.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DW mapping shipped with the web app, read through the DW meta manager: class maps keyed by
 * view, grouped into the DW metamodels, and their property bridges.
 */
public class DwMetaManagerTest {

	/**
	 * A path relative to the working directory, so these tests expect to run from the project
	 * root.
	 */
	private static final String MAPPING_FILE = "src/main/webapp/rs/WEB-INF/mappingFiles/dw-mapping.ttl";

	private DwMetaManager manager;

	@Before
	public void setUp() {
		EndpointBean endpoint = new EndpointBean();
		endpoint.setDataSourceType("ds.sql.dw");
		endpoint.setEndpointURLForAllThreads("jdbc:db2://dw.example:50000/DW:user=u;password={password};");
		manager = DwMetaManager.getInstance(endpoint);
		// Set before any lookup so that every class map below comes from MAPPING_FILE.
		manager.setOverrideDwseMapFilePath(MAPPING_FILE);
	}

	@After
	public void tearDown() {
		// Clears every manager getInstance has handed out, not only the one used here.
		DwMetaManager.cleanupAllInstances();
	}

	@Test
	public void classMapsAreKeyedByTheirView() {
		// The map key is the qualified view name with its dot.
		Map<String, D2rqClass> classes = manager.getMetaTypeUriToClassMap();
		D2rqClass request = classes.get("RIDW.VW_REQUEST");
		assertNotNull(request);
		// The meta type name replaces the dot with an underscore, and that form is not a key, as
		// the last assertion shows.
		assertEquals("RIDW_VW_REQUEST", request.getMetaTypeName());
		assertEquals("Work Item", request.getLabel());
		// The primary key and the URI pattern are both the REQUEST_ID column, each qualified with
		// schema and view.
		assertArrayEquals(new String[] { "RIDW.VW_REQUEST.REQUEST_ID" }, request.getPrimaryKeyColumns());
		assertArrayEquals(new String[] { "RIDW.VW_REQUEST.REQUEST_ID" }, request.getUriPatternColumns());
		assertNull(classes.get("RIDW_VW_REQUEST"));
	}

	@Test
	public void classesAreGroupedIntoTheMetamodelOfTheirView() {
		// getD2rqClassList takes a metamodel owner URI and returns the classes it owns; CM/ holds
		// only the request view, in a list compared by order.
		assertEquals(names(manager.getD2rqClassList("CM/")), list("RIDW.VW_REQUEST"));
		List<String> common = names(manager.getD2rqClassList("Common/"));
		assertEquals(3, common.size());
		assertTrue(common.containsAll(list("RIDW.VW_PROJECT", "RIDW.VW_RESOURCE", "RIDW.VW_TEAM")));
		// containsAll rather than equality, since the utilities group is only required to hold
		// these two views.
		assertTrue(names(manager.getD2rqClassList("UTILITIES_CM/")).containsAll(list("RIDW.VW_ITERATION", "RIDW.VW_RELEASE")));
		assertEquals(names(manager.getD2rqClassList("CONFIGM/")), list("RIDW.VW_BUILD"));
		assertEquals("CM/", manager.getMetaTypeUriToClassMap().get("RIDW.VW_REQUEST").getOwnerUri());
		// a group without views has no list
		assertNull(manager.getD2rqClassList("PM/"));
	}

	@Test
	public void columnBridgesGiveTheirColumnAndDatatype() {
		D2rqClass request = manager.getMetaTypeUriToClassMap().get("RIDW.VW_REQUEST");
		// A bridge is looked up by its bridge resource URI, while getPropertyUri and getColumn
		// give the qualified column.
		D2rqProperty closed = request.getD2rqProperty("http://dwse/RIDW_VW_REQUEST_CLOSED_DATE");
		assertSame(request, closed.getOwner());
		assertEquals("RIDW.VW_REQUEST.CLOSED_DATE", closed.getPropertyUri());
		assertEquals("RIDW.VW_REQUEST.CLOSED_DATE", closed.getColumn());
		assertEquals("http://www.w3.org/2001/XMLSchema#dateTime", closed.getTypeUri());
		assertEquals("Closed Date", closed.getLabel());
		// A plain column bridge has no joins.
		assertTrue(closed.getJoins().isEmpty());
	}

	@Test
	public void referenceBridgesJoinToTheViewTheyReferTo() {
		manager.getD2rqClassList("CM/"); // assigns the owner URIs of all classes
		D2rqClass request = manager.getMetaTypeUriToClassMap().get("RIDW.VW_REQUEST");
		D2rqClass resource = manager.getMetaTypeUriToClassMap().get("RIDW.VW_RESOURCE");
		D2rqProperty owner = request.getD2rqProperty("http://dwse/RIDW_VW_REQUEST_OWNER_ID__ref");
		// The referenced class is the very instance held in the class map.
		assertSame(resource, owner.getRefersToClass());
		// no datatype: the type is the referenced view in its metamodel
		assertEquals("Common/RIDW.VW_RESOURCE", owner.getTypeUri());
		// "A => B" is turned around, so the first column is always the referenced one
		assertEquals(1, owner.getJoins().size());
		assertArrayEquals(new String[] { "RIDW.VW_RESOURCE.RESOURCE_ID", "RIDW.VW_REQUEST.OWNER_ID" }, owner.getJoins().get(0));
		// joinsContain matches a single qualified column against the columns of the join pairs.
		assertTrue(owner.joinsContain("RIDW.VW_RESOURCE.RESOURCE_ID"));
		// the property URI of a reference without a column is its bridge name
		assertEquals("RIDW_VW_REQUEST_OWNER_ID__ref", owner.getPropertyUri());
		// The request class also lists the resource view among the classes it refers to.
		assertTrue(request.getD2rqRefersToClassList().contains(resource));
	}

	/**
	 * Collects meta type URIs in list order, which the equality assertions above depend on; a null
	 * list would throw here.
	 */
	private static List<String> names(List<D2rqClass> classes) {
		List<String> names = new ArrayList<String>();
		for (D2rqClass cls : classes) {
			names.add(cls.getMetaTypeUri());
		}
		return names;
	}

	/**
	 * Builds a mutable ArrayList so it compares equal to what names returns.
	 */
	private static List<String> list(String... values) {
		List<String> result = new ArrayList<String>();
		for (String value : values) {
			result.add(value);
		}
		return result;
	}
}
