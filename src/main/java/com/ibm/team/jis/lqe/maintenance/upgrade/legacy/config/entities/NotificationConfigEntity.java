package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringSetField;

import java.util.Set;

/*
 * A bean providing access to notification configuration entries in the configuration data store.
 */
public class NotificationConfigEntity
    extends AbstractEntity
{
    /**
     * Constructs a new {@link NotificationConfigEntity} for the specified anchor.
     * 
     * @param anchor the anchor in the graph, cannot be <code>null</code>.
     */
    public NotificationConfigEntity( final Model anchor )
    {
        // _type is static, so it already holds its value here although it is declared below; the
        // instance fields, in contrast, are initialized only after this call returns.
        super( _type, anchor );
    }

    /**
     * Constructs a new {@link NotificationConfigEntity} for a newly created object.
     */
    public NotificationConfigEntity()
    {
        super( _type );
    }

    // Delegates

    static final Resource    _type        = NotificationConfigEntity;
    /**
     * Each name string keys one set of strings under _type; recipients and categories are kept
     * apart and never share values.
     */
    final StringSetField     _recipients  = new StringSetField( this, _type, "recipients" ); //$NON-NLS-1$
    final StringSetField     _categories  = new StringSetField( this, _type, "categories" ); //$NON-NLS-1$

    // Operations and accessors

    /**
     * Returns all the recipients in the notification configuration.
     * 
     * @return recipients set, may not be <code>null</code>.
     */
    public Set<String> getRecipients()
    {
        return _recipients.get();
    }

    /**
     * Sets all the recipients in the notification configuration.
     * 
     * @param recipients the recipients, cannot be <code>null</code>.
     */
    public void setRecipients( Set<String> recipients )
    {
        // The whole set is handed to the field at once; addRecipient and removeRecipient pass a
        // single member instead.
        _recipients.set( recipients );
    }

    /**
     * Adds a single recipient in the notification configuration.
     * 
     * @param recipient the recipient, cannot be <code>null</code>.
     */
    public void addRecipient( String recipient )
    {
        _recipients.add( recipient );
    }

    /**
     * Removes a single recipient from the notification configuration.
     * 
     * @param recipient the recipient, cannot be <code>null</code>.
     */
    public void removeRecipient( String recipient )
    {
        _recipients.remove( recipient );
    }

    /**
     * Checks if a single recipient is included in the notification configuration.
     * 
     * @param recipient the recipient, cannot be <code>null</code>.
     * @return <code>true</code> if the recipient exists in the configuration; <code>false</code> otherwise.
     */
    public boolean containsRecipient( String recipient )
    {
        return _recipients.contains( recipient );
    }

    /**
     * Returns all the categories in the notification configuration.
     * 
     * @return categories set, may not be <code>null</code>.
     */
    public Set<String> getCategories()
    {
        return _categories.get();
    }

    /**
     * Sets all the categories in the notification configuration.
     * 
     * @param categories the set of categories, cannot be <code>null</code>.
     */
    public void setCategories( Set<String> categories )
    {
        _categories.set( categories );
    }

    /**
     * Adds a single category in the notification configuration.
     * 
     * @param category the category, cannot be <code>null</code>.
     */
    public void addCategory( String category )
    {
        _categories.add( category );
    }

    /**
     * Removes a single category from the notification configuration.
     * 
     * @param category the category, cannot be <code>null</code>.
     */
    public void removeCategory( String category )
    {
        _categories.remove( category );
    }

    /**
     * Checks if a single category is included in the notification configuration.
     * 
     * @param category the category, cannot be <code>null</code>.
     * @return <code>true</code> if the category exists in the configuration; <code>false</code> otherwise.
     */
    public boolean containsCategory( String category )
    {
        return _categories.contains( category );
    }
}
