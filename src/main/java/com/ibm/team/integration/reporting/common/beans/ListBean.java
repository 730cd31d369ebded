/*
 * Holds a list resource and its member beans and serialises them into a Jena RDF model. Fields are
 * filled either from the constructor arguments or from a name-keyed attribute map, where each key
 * is applied only if its value has the expected type. To serialise, a caller-supplied
 * IMemberSerializer decides each member's URL and linking property, and the list and its members
 * receive the same Dublin Core properties.
 */
package com.ibm.team.integration.reporting.common.beans;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.vocabulary.GW;

import java.util.Map;

public class ListBean extends ResourceBean {

    /**
     * The key under which populateFromMap expects the member array.
     */
    public static String MEMBERS_KEYNAME = "members"; //$NON-NLS-1$

    /**
     * The identifier value stored for the list and written as gw:nextIdentifier.
     */
    private int nextIdentifier = 0;

    ResourceBean[] members;

    public ListBean(String title, String description, int nextIdentifier, String creator) {
        super(title, description, creator);
        this.nextIdentifier = nextIdentifier;
    }

    /**
     * The shown superclass map constructor does nothing, so every field here comes from
     * populateFromMap.
     */
    public ListBean(Map<String, Object> attributes) {
        super(attributes);
        populateFromMap(attributes);
    }

    public int getNextIdentifier() {
        return nextIdentifier;
    }

    public void setNextIdentifier(int nextIdentifier) {
        this.nextIdentifier = nextIdentifier;
    }

    public ResourceBean[] getMembers() {
        return members;
    }

    public void setMembers(ResourceBean[] members) {
        this.members = members;
    }

    /**
     * Keys are matched exactly, and a value of the wrong type is silently skipped. For example,
     * "created" given as a String leaves created at its default "". Date values are stored as
     * their XSDDateTime string form.
     */
    protected void populateFromMap(Map<String, Object> attributes) {
        for (String attrKey : attributes.keySet()) {
            Object attribute = attributes.get(attrKey);

            if ("title".equals(attrKey) && attribute instanceof String) { //$NON-NLS-1$
                this.title = (String) attribute;
            }

            if ("description".equals(attrKey) && attribute instanceof String) { //$NON-NLS-1$
                this.description = (String) attribute;
            }

            if ("creator".equals(attrKey) && attribute instanceof String) { //$NON-NLS-1$
                this.creator = (String) attribute;
            }

            if ("created".equals(attrKey) && attribute instanceof XSDDateTime) { //$NON-NLS-1$
                this.created = ((XSDDateTime) attribute).toString();
            }

            if ("modifiedBy".equals(attrKey) && attribute instanceof String) { //$NON-NLS-1$
                this.modifiedBy = (String) attribute;
            }

            if ("modified".equals(attrKey) && attribute instanceof XSDDateTime) { //$NON-NLS-1$
                this.modified = ((XSDDateTime) attribute).toString();
            }

            if ("nextIdentifier".equals(attrKey) && attribute instanceof Integer) {
                this.nextIdentifier = (Integer) attribute;
            }

            if (MEMBERS_KEYNAME.equals(attrKey) && attribute instanceof ResourceBean[]) {
                this.members = (ResourceBean[]) attribute;
            }
        }
    }

    /**
     * members must have been set, because the loop reads the array directly.
     */
    public Model serializeToRDF(String listURI, Resource listRDFSLabel, IMemberSerializer memberSerialzer) {
        Model reportModel = ModelFactory.createDefaultModel();

        Resource listRes = reportModel.createResource(listURI, listRDFSLabel);
        // Only IndividualResourceBean members are written. Other ResourceBean types are skipped,
        // as are members for which getMemberURL returns null.
        for (ResourceBean rb : members) {
            if (rb instanceof IndividualResourceBean) {
                IndividualResourceBean irb = (IndividualResourceBean) rb;

                String rbURI = null;
                if ((rbURI = memberSerialzer.getMemberURL(irb)) != null) {
                    Resource rbRes = reportModel.createResource(rbURI);

                    // Each member is linked from the list by a property whose URL the serializer
                    // picks per member.
                    listRes.addProperty(reportModel.createProperty(memberSerialzer.getPropertyURL(irb)), rbRes);

                    addPropertiesToResource(rbRes, reportModel, irb);
                }
            }
        }

        // The list points to its service resource at the application URL plus "service".
        listRes.addProperty(reportModel.createProperty(GW.getURI() + "inGateway"), //$NON-NLS-1$
                            reportModel.createResource(AppConfiguration.getInstance().getAppURL() + "service")); //$NON-NLS-1$
        // Written as a typed integer literal.
        listRes.addProperty(reportModel.createProperty(GW.getURI() + "nextIdentifier"), //$NON-NLS-1$
                            reportModel.createTypedLiteral(this.getNextIdentifier()));
        // getModifiedBy substitutes EVERYONE_OWNERSHIP when no modifier is set, so createResource
        // always gets a non-empty value.
        listRes.addProperty(reportModel.createProperty(GW.getURI() + "modifiedBy"), //$NON-NLS-1$
                            reportModel.createResource(this.getModifiedBy()));

        // The list receives the same Dublin Core properties as each member.
        addPropertiesToResource(listRes, reportModel, this);
        return reportModel;
    }

    /**
     * Creator goes through getCreator, so an empty creator is written as EVERYONE_OWNERSHIP.
     * Created and modified are typed as xsd:dateTime.
     */
    private void addPropertiesToResource(Resource resource, Model rdfModel, ResourceBean rb) {
        // <http://purl.org/dc/terms/description>
        resource.addProperty(rdfModel.createProperty("http://purl.org/dc/terms/description"), //$NON-NLS-1$
                             rdfModel.createTypedLiteral(rb.getDescription()));

        // Add title: <http://purl.org/dc/terms/title>
        resource.addProperty(rdfModel.createProperty("http://purl.org/dc/terms/title"), //$NON-NLS-1$
                             rdfModel.createTypedLiteral(rb.getTitle()));

        // Add creator: <http://purl.org/dc/terms/creator>
        resource.addProperty(rdfModel.createProperty("http://purl.org/dc/terms/creator"), //$NON-NLS-1$
                             rdfModel.createResource(rb.getCreator()));

        // <http://purl.org/dc/terms/created>
        resource.addProperty(rdfModel.createProperty("http://purl.org/dc/terms/created"), //$NON-NLS-1$
                             rdfModel.createTypedLiteral(rb.getCreated(), XSDDatatype.XSDdateTime));

        // <http://purl.org/dc/terms/modified>
        resource.addProperty(rdfModel.createProperty("http://purl.org/dc/terms/modified"), //$NON-NLS-1$
                             rdfModel.createTypedLiteral(rb.getModified(), XSDDatatype.XSDdateTime));
    }

    /**
     * Supplied by the caller of serializeToRDF. It gives a member's resource URL, which may be
     * null to skip that member, and the predicate that links the list to it.
     */
    public interface IMemberSerializer {
        public String getMemberURL(IndividualResourceBean irb);

        public String getPropertyURL(IndividualResourceBean irb);
    }
}
