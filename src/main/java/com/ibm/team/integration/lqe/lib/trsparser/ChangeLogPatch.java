package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Resource;

import java.math.BigInteger;
import java.util.Set;

/**
 * Represents a change log entry that defines this change record as a patch change. 
 * 
 */
public class ChangeLogPatch extends ChangeLogEntry {
    
    private static final long serialVersionUID = 1L;
    private String patchString    = null;
    private String beforeEtag     = null;
    private String createdFrom    = null;    

    /**
     * Get the patch string for this change/delta
     * @return the patch document
     */
    public String getPatchString()
    {
        return patchString;
    }

    /**
     * @return the etag of the resource before the change
     */
    public String getBeforeEtag()
    {
        return beforeEtag;
    }


    /**
     * @return the value the patch was created from
     */
    public String getCreatedFrom()
    {
        return createdFrom;
    }

    
    protected ChangeLogPatch(ChangeKind changeKind, String resourceChangedURI, BigInteger order, String identifier, String patchString, String beforeEtag, String afterEtag,
            String createdFrom)
    {
        super(changeKind, resourceChangedURI, order, identifier, afterEtag);
        
        // A patch needs an afterEtag, unlike a plain entry. The check runs after the superclass
        // has stored the fields, but the object is never returned on failure.
        if (afterEtag==null) throw new IllegalArgumentException("Argument 'afterEtag' must not be null");
        
        this.patchString    = patchString;
        this.beforeEtag     = beforeEtag;
        this.createdFrom    = createdFrom;

    }


    public static ChangeLogPatch create(Set<Resource> types, Resource changedResource, String order, String identifier, String patchString, String beforeEtag, String afterEtag,
            String createdFrom)
    {
        // The kind comes from ChangeLogEntry.getKind, so it is null when no ITRS type matches.
        // order must be a decimal string, and a null resource gives a null URI.
        return new ChangeLogPatch(ChangeLogEntry.getKind(types), changedResource != null ? changedResource.getURI() : null, new BigInteger(order), identifier, patchString, beforeEtag, afterEtag, createdFrom);
    }

}
