package com.ibm.team.jis.lqe.rest;

import java.sql.Timestamp;

import org.apache.wink.json4j.JSONObject;

/** A resource being returned by a collection of resources.
 */
final public class Resource implements Comparable<Resource>
{
    /**
     * The entity is kept by reference, not copied, so changes made to it after construction show
     * in getEntity.
     */
    private final JSONObject entity;
    private final String etag;
    private final String id;
    private final Timestamp lastModified;

    /** Constructor.
     * @param entity JSON equivalent of the resource entity
     * @param etag the entity tag for the resource
     * @param id some URI-compatible (URL-escaped if necessary)
     * @param lastModified the last-modified date of the resource, or null.
     */
    public Resource(JSONObject entity, String etag, String id, Timestamp lastModified)
    {
        if (entity == null)
            throw new IllegalArgumentException("entity must not be null"); //$NON-NLS-1$
        this.entity = entity;
        
        if (etag == null)
            throw new IllegalArgumentException("etag must not be null"); //$NON-NLS-1$
        this.etag = etag;
                
        // Entity, ETag and ID are all required; only lastModified may be null.
        if (id == null)
            throw new IllegalArgumentException("id must not be null"); //$NON-NLS-1$
        this.id = id;
        
        this.lastModified = lastModified;
    }
    
    /** Get the JSON representation of the resource
     * @return the JSONObject
     */
    public JSONObject getEntity()
    {
        return entity;
    }
    
    /** Get the entity-tag for the current resource
     * @return the Etag
     */
    public String getETag()
    {
        return etag;
    }
    
    /** Get the ID of the resource
     * @return the id
     */
    public String getId()
    {
        return id;
    }
    
    /** Get the last modified date for the resource
     * @return the last modified date, or null if no date is known.
     */
    public Timestamp getLastModified()
    {
        return lastModified;
    }

    /**
     * Ordering uses the ID only, so two resources with equal IDs compare as 0 even when their
     * ETags differ.
     */
    @Override
    public int compareTo(Resource o)
    {
        return id.compareTo(o.getId());
    }
    
    /**
     * Equality uses the ETag and ID only; entity and lastModified are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        
        if (!(o instanceof Resource))
            return false;
        
        Resource that = (Resource)o;
        
        if (!etag.equals(that.getETag()))
            return false;
        
        if (!id.equals(that.getId()))
            return false;
        
        return true;
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same two fields as equals: 17 * (17 + etag hash) + id hash.
        int result = 1;
        result = 17 * result +
            ((etag == null) ? 0 : etag.hashCode());
        result = 17 * result + 
            ((id == null) ? 0 : id.hashCode());
        
        return result;
    }
}
