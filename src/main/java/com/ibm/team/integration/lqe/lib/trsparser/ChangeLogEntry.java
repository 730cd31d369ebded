package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ITRS_1_0_Vocabulary;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ITRS_2_0_Vocabulary;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.Set;

/**
 * Represents an entry an ITRS Change log.
 * <p>
 * Each entry contains a particular order, identifier, URI of the changed resource and {@link ChangeKind the
 * kind}.
 * <p>
 * Entries are ordered by their order and then by their identifier; two entries are equal if their identifiers
 * are equal.
 * 
 */
public class ChangeLogEntry implements Serializable, Comparable<ChangeLogEntry>
{
    private static final long serialVersionUID = 1L;
    private final ChangeKind fKind;
    private final String fResourceURI;
    private final BigInteger fOrder;
    private final String fIdentifier;
    private final String fafterEtag;
    
    /**
     * Sorts the reverse of compareTo: higher order first, and on equal order the higher identifier
     * first. Both entries need a non-null order and identifier.
     */
    public static final class NewestFirstOrder implements Comparator<ChangeLogEntry> {

        @Override
        public int compare(ChangeLogEntry o1, ChangeLogEntry o2)
        {
            int result = o2.getOrder().compareTo(o1.getOrder());
            if (result == 0)
                return o2.getIdentifier().compareTo(o1.getIdentifier());
            return result;
        }
        
    }

    /**
     * Sentinel with order -1 and the rdf:nil URI as identifier. It shares that identifier with
     * RESET_LAST_PROCESSED_TO_CUTOFF, so equals() treats the two as equal. Tell them apart by
     * reference or by order.
     */
    public static final ChangeLogEntry EMPTY_LOG_ENTRY = ChangeLogEntry.create(
            ChangeKind.MODIFICATION, null, BigInteger.valueOf(-1), 
                RDF.nil.getURI(), null);

    /**
     * Sentinel with order -13, so compareTo puts it before EMPTY_LOG_ENTRY (-1).
     */
    public static final ChangeLogEntry RESET_LAST_PROCESSED_TO_CUTOFF = ChangeLogEntry.create(
            ChangeKind.CREATION, null, BigInteger.valueOf(-13), 
                RDF.nil.getURI(), null);

    /**
     * Creates a change log entry
     * 
     * @param kind the kind of the change
     * @param resourceURI the resource URI of the change, or null
     * @param order the order of the change
     * @param id the id of the change, or null
     * @param afterEtag the etag of the resource after the change, or null
     * @return a new change log entry
     */
    public static ChangeLogEntry create(ChangeKind kind, String resourceURI, BigInteger order, String id, String afterEtag) {
        return new ChangeLogEntry(kind, resourceURI, order, id, afterEtag);
    }

    /**
     * Creates a change log entry based on a collection of resources that define the RDF-types of the change.
     * 
     * @param types types of the change
     * @param resource the changed resource, or null
     * @param order the order of the change
     * @param identifier the id of the change, or null
     * @param afterEtag the etag of the resource after the change, or null
     * @return a new change log entry
     */
    public static ChangeLogEntry create(Set<Resource> types, Resource resource, String order, String identifier, String afterEtag) {
        // order must be a decimal string; anything else throws NumberFormatException. A null
        // resource gives a null URI, and the kind is null when no ITRS type is present.
        return new ChangeLogEntry(getKind(types), resource != null ? resource.getURI() : null, new BigInteger(order), identifier, afterEtag);
    }

    /**
     * Creates a change log entry
     * 
     * @param kind the kind of the change
     * @param resourceURI the resource URI of the change, or null
     * @param order the order of the change
     * @param identifier the id of the change, or null
     * @param afterEtag the etag of the resource after the change, or null
     */
    protected ChangeLogEntry(ChangeKind kind, String resourceURI, BigInteger order, String identifier, String afterEtag){
        super();
        fKind = kind;
        fResourceURI = resourceURI;
        fOrder = order;
        fIdentifier = identifier;
        fafterEtag = afterEtag; 
    }

    /**
     * Get the URI of the resource that is part of the change
     * @return the resource changed URI or null
     */
    public String getChangedURI()
    {
        return fResourceURI;
    }

    /**
     * Get the the resource that is part of the change
     * @return the resource changed or null
     */
    public Resource getChanged(Model inModel)
    {
        // Each call creates the resource in the given model. With no URI the result is null, not a
        // blank node.
        return fResourceURI!=null ? inModel.createResource(fResourceURI) : null;
    }

    /**
     * Get the kind of this change
     * @return the change kind
     */
    public ChangeKind getKind()
    {
        return fKind;
    }
    
    /**
     * Retrieves the order of the change referred to by this change log entry.
     * @return the order of the change
     */
    public BigInteger getOrder() {
        return fOrder;
    }
    
    /**
     * Retrieves the identifier of the change referred to by this change log entry.
     * @return the identifier of the change
     */
    public String getIdentifier() {
        return fIdentifier;
    }
    
    /**
     * @return the etag of the resource after the change, or null
     */
    public String getAfterEtag(){
        return fafterEtag;
    }

    /**
     * Get the kind of this change log entry from the supplied types
     * @param types a set with one of the ITRS vocabulary types or null
     * @return the kind represented by the types, or null if no ITRS-1.0/ITRS-2.0 type is found
     */
    protected static ChangeKind getKind(Set<Resource> types)
    {
        // ITRS-1.0 types are checked before ITRS-2.0, so a set holding both gives the 1.0 kind.
        // Within a version, creation wins over deletion, and deletion over modification.
        if (types == null)
            return null;
        
        // ITRS-1.0
        if (types.contains(ITRS_1_0_Vocabulary.CREATION_RESOURCE))           
            return ChangeKind.CREATION;
        else if (types.contains(ITRS_1_0_Vocabulary.DELETION_RESOURCE))
            return ChangeKind.DELETION;
        else if (types.contains(ITRS_1_0_Vocabulary.MODIFICATION_RESOURCE))
            return ChangeKind.MODIFICATION;

        // ITRS-2.0
        if (types.contains(ITRS_2_0_Vocabulary.CREATION_RESOURCE))           
            return ChangeKind.CREATION;
        else if (types.contains(ITRS_2_0_Vocabulary.DELETION_RESOURCE))
            return ChangeKind.DELETION;
        else if (types.contains(ITRS_2_0_Vocabulary.MODIFICATION_RESOURCE))
            return ChangeKind.MODIFICATION;
        
        return null;
    }
    
    public int compareTo(ChangeLogEntry change) {
        // A null argument counts as greater, so this entry sorts before it.
        if (change == null) return -1;
        
        // Order decides first. Both entries need a non-null identifier for the tie-break.
        int result = getOrder().compareTo(change.getOrder());
        if (result == 0)
        {
            // Order is not enough to sort on! They may be equal if we get more than one Creation/Modification/Deletion event for the same resource
            // So return a result depending on the identifier of the entry.
            return fIdentifier.compareTo(change.fIdentifier);
        }
        else
        {
            return result;
        }
    }
    
    @Override
    public boolean equals(Object obj) 
    {
        // Identity is the identifier alone. Kind, order, URI and etag play no part, so entries
        // with the same identifier are equal even if their orders differ.
        if ((obj instanceof ChangeLogEntry) && fIdentifier.equals(((ChangeLogEntry)obj).fIdentifier)) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        return fIdentifier != null ? fIdentifier.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        StringBuilder value = new StringBuilder();
        value.append("{Kind=");
        
        // A null kind, as getKind returns for unknown types, is printed as UNKNOWN.
        if (fKind == ChangeKind.CREATION) {
            value.append("CREATION");
        } else if (fKind == ChangeKind.MODIFICATION) {
            value.append("MODIFICATION");
        } else if (fKind == ChangeKind.DELETION) {
            value.append("DELETION");
        } else {
            value.append("UNKNOWN");
        }
        
        value.append("; Identifier=");
        // The identifier and order must be non-null here; the resource URI may be null.
        value.append(fIdentifier.toString());
        value.append("; Order=");
        value.append(fOrder.toString());
        value.append("; Changed=");
        value.append(fResourceURI);
        value.append("}");
        
        return value.toString();
    }
}
