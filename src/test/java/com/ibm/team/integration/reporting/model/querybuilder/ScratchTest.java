package com.ibm.team.integration.reporting.model.querybuilder;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import java.io.StringReader;
import org.junit.Test;

public class ScratchTest {
	static final String NS = "https://rm.example/rm/types/";
	static final String SHAPES = "@prefix oslc: <http://open-services.net/ns/core#> .\n"
			+ "@prefix dcterms: <http://purl.org/dc/terms/> .\n"
			+ "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
			+ "@prefix s: <" + NS + "> .\n"
			+ "@prefix a: <https://rm.example/rm/attr/> .\n"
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

	@Test
	public void explore() throws Exception {
		Model m = ModelFactory.createDefaultModel();
		m.read(new StringReader(SHAPES), null, "TURTLE");
		EndpointBean ep = QueryBuilderMetaModels.lqeDataSource("https://lqe.example/lqe/sparql", m);
		MetaModelManager mgr = QueryBuilderMetaModels.manager();
		System.out.println("PREFIXES " + mgr.getMetaModelsForEndpointURL(ep.getEndpointURL()).keySet());
		for (IMetaType tt : mgr.getMetaModel(ep, NS).getTypes()) System.out.println("T " + tt.getShortID());
		for (String t : new String[] {"rm_types:Feature", "rm_types:Story"}) {
			IMetaType type = mgr.getTypeForShortId(ep, t);
			System.out.println("TYPE " + t + " -> " + type + " " + (type == null ? "" : type.getShortID()));
			if (type != null) for (IMetaProperty p : type.getAllProperties(null)) {
				System.out.println("  PROP " + p.getShortID() + " " + p.getURI() + " " + p.getTypeURI() + " attr=" + p.isAttribute());
			}
		}
		String json = "{'QueryBuilder':{"
			+ "'topPathGroup':{'group':{'operation':'AND','pathsAndGroups':[{'path':{'conditions':[{'condition':"
			+ "{'domain':'rm_types:Feature','domainLabel':'Feature','id':'rm_attr:implementedBy','target':'rm_types:Story','targetLabel':'Story'}}]}}]}},"
			+ "'topFilterGroup':{'group':{'operation':'AND','filtersAndGroups':[{'filter':"
			+ "{'domain':'rm_types:Feature','domainLabel':'Feature','id':'rm_attr:priority','label':'Priority','operator':'is','value':'High'}}]}},"
			+ "'resultColumns':["
			+ "{'resultColumn':{'domain':'rm_types:Feature','domainLabel':'Feature','id':'rm_attr:priority','customLabel':'Priority','sortType':'asc'}},"
			+ "{'resultColumn':{'domain':'rm_types:Story','domainLabel':'Story','id':'rm_attr:points','customLabel':'Points','modifier':'SUM'}}]"
			+ "}}";
		json = json.replace('\'', '"');
		com.ibm.team.integration.reporting.model.beans.QueryBean q = new com.ibm.team.integration.reporting.model.beans.QueryBean("", ep, 1, "q", "", "https://jts.example/jts/users/u", json);
		q.updateFromReportBuilderOutput(mgr, java.util.Locale.ENGLISH, new com.ibm.team.integration.reporting.common.beans.UserAccountBean("https://jts.example/jts/users/u", "u"), new com.ibm.team.integration.reporting.model.filters.ReportFilterItems(), null, false);
		System.out.println("SPARQL:\n" + q.getQueryString());
		System.out.println("VARS " + q.getDataTypes());
		System.out.println("JSON " + q.getQueryBuilderOutput());
	}
}
