package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.utils.UriUtil;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.BooleanField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.IntegerField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.IntegerSetField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.LongField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringMapField;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * A bean providing access to a specific TRS feed subscription.
 */
public class TRSDescriptionEntity
    extends AbstractEntity
{
    private static final Log logger = LogFactory.getLog(TRSDescriptionEntity.class);
    /**
     * Constructs a new {@link TRSDescriptionEntity} for the specified anchor.
     * 
     * @param anchor the anchor in the graph, cannot be <code>null</code>.
     */
    public TRSDescriptionEntity( final Model anchor )
    {
        // _type is static and therefore set before this call although it is declared below; the
        // instance fields are initialized only after the call returns.
        super( _type, anchor );
    }

    /**
     * Constructs a new {@link TRSDescriptionEntity} for a newly created object.
     */
    public TRSDescriptionEntity()
    {
        super( _type );
    }

    // Delegates
    static final Resource                _type                    = TRSDescriptionEntity;
    final StringField                    _label                   = new StringField( this, _type, "label" ); //$NON-NLS-1$
    final IntegerField                   _maxThreadsBase          = new IntegerField( this, _type, "maxThreadsBase" ); //$NON-NLS-1$
    final IntegerField                   _maxThreadsChangeLog     = new IntegerField( this, _type, "maxThreadsChangeLog" ); //$NON-NLS-1$
    /**
     * authProperties and retryParams are string maps; the two error-type fields are integer sets
     * that the accessors below exchange as arrays.
     */
    final StringMapField                 _authProperties          = new StringMapField( this, _type, "authProperties" ); //$NON-NLS-1$
    final LongField                      _refreshRate             = new LongField( this, _type, "refreshRate" ); //$NON-NLS-1$        
    final IntegerSetField                _skippableErrorTypes     = new IntegerSetField( this, _type, "skippableErrorTypes" ); //$NON-NLS-1$     
    final IntegerSetField                _retryableErrorTypes     = new IntegerSetField( this, _type, "retryableErrorTypes" ); //$NON-NLS-1$   
    final StringMapField                 _retryParams             = new StringMapField( this, _type, "retryParams" ); //$NON-NLS-1$    
    final BooleanField                   _isSkipAll               = new BooleanField( this, _type, "isSkipAll" ); //$NON-NLS-1$
    final BooleanField                   _isContinueWithUpdate    = new BooleanField( this, _type, "isContinueWithUpdate" ); //$NON-NLS-1$
    final StringField                    _url                     = new StringField( this, _type, "url" ); //$NON-NLS-1$

    // Operations and accessors
    /**
     * Returns this TRS feed's label.
     *
     * @return the label, may not be <code>null</code>.
     */
    public String getLabel()
    {
        return _label.get();
    }
    
    /**
     * Returns the maximum number of threads to use when indexing the base data for this TRS feed.
     *
     * @return the number of threads to use for base data indexing.
     */
    public int getMaxThreadsBase()
    {
        return _maxThreadsBase.get();
    }
    
    /**
     * Returns the maximum number of threads to use when indexing the change log entries for this TRS feed.
     *
     * @return the number of threads to use for change log indexing.
     */
    public int getMaxThreadsChangeLog()
    {
        return _maxThreadsChangeLog.get();
    }
    
    /**
     * Returns all properties necessary to log into a live TRS feed associated with this description.
     *
     * @return the authorization properties.
     */
    public Map<String, String> getAuthProperties()
    {
        return _authProperties.get();
    }

    /**
     * Returns the refresh rate of this description.
     * 
     * @return the refresh rate.
     */
    public Long getRefreshRate()
    {
        return _refreshRate.get();
    }    
    
    /**
     * The URL of the TRS feed this entity corresponds to.
     *
     * @return the absolute url, may not be <code>null</code>
     */
   public String getUrl()
   {
       return _url.get();
   }
   
   public void setUrl( final String url )
   {
       _url.set( url );
   }

   /**
    * Set the TRS feed label.
    * 
    * @param label the label, cannot be <code>null</code>.
    */
   public void setLabel( final String label )
   {
       _label.set( label );
   }

   /**
    * Set the number of threads used to index the base data.
    * 
    * @param count the number of threads to use.
    */
   public void setMaxThreadsBase( final int count )
   {
       _maxThreadsBase.set( count );
   }

   /**
    * Set the number of threads used to process the change log.
    * 
    * @param count the number of threads to use.
    */
   public void setMaxThreadsChangeLog( final int count )
   {
     _maxThreadsChangeLog.set( count );
   }
   
   /**
    * Set the authorization properties; the OAuth URLs among them are normalized first.
    * 
    * @param properties the authorization properties, may be <code>null</code>.
    */
   public void setAuthProperties( final Map<String, String> properties )
   {
       // A null map skips normalization and is stored as null.
       if( properties != null )
       {
           try
           {
               // The caller's map is changed in place, so it must be mutable; put on an
               // unmodifiable map throws UnsupportedOperationException. Each of the three keys is
               // written back even if the map did not contain it.
               properties.put( "oAuth.requestTokenURL", //$NON-NLS-1$
                               UriUtil.normalize( properties.get( "oAuth.requestTokenURL" ) ) ); //$NON-NLS-1$
               properties.put( "oAuth.userAuthorizationURL", //$NON-NLS-1$
                               UriUtil.normalize( properties.get( "oAuth.userAuthorizationURL" ) ) ); //$NON-NLS-1$
               properties.put( "oAuth.accessTokenURL", //$NON-NLS-1$
                               UriUtil.normalize( properties.get( "oAuth.accessTokenURL" ) ) ); //$NON-NLS-1$
           }
           catch( URISyntaxException e )
           {
               // A URISyntaxException stops at the key that failed: keys normalized before it keep
               // their new value, later ones keep the value given, and the map is still stored
               // below with only a debug log.
               logger.debug( "An exception occured while normalizing URIs", e ); //$NON-NLS-1$
           }
       }
       _authProperties.set( properties );
   }
   
   /**
    * Returns the failure types which will be retried.
    * 
    * @return the retryable failure types.
    */
   public Integer[] getRetryableErrorTypes() {
     // Element order follows the stored set's iteration, not the order the setter was given.
     return _retryableErrorTypes.get().toArray( new Integer[0] );
   }
   
   public void setRetryableErrorTypes( final Integer[] types ) {
       // Passing through a HashSet drops duplicates and order: {500, 503, 500} is stored as the
       // two values 500 and 503.
       Set<Integer> values = new HashSet<Integer>();
       // A null array stores an empty set rather than null.
       if ( types != null )
       {
           for ( Integer type : types )
           {
               values.add( type );
           }
       }
        _retryableErrorTypes.set( values );
    }
   
   /**
    * Returns the retry parameters for retryable failure types.
    * 
    * @return A map of string used as parameters for retryable failure types.
    */
   public Map<String, String> getRetryParams() {
       return _retryParams.get();
    }
   
   public void setRetryParams( final Map<String, String> params ) {
        _retryParams.set( params );
    }
   
   /**
    * Returns the failure types which will be automatically skipped.
    * 
    * @return the skippable failure types.
    */
   public Integer[] getSkippableErrorTypes()
   {
       return _skippableErrorTypes.get().toArray( new Integer[0] );
   }
   
   public void setSkippableErrorTypes( final Integer[] types ) {
       // Same rules as setRetryableErrorTypes: duplicates collapse, order is lost, and a null
       // array stores an empty set.
       Set<Integer> values = new HashSet<Integer>();
       if ( types != null )
       {
           for ( Integer type : types )
           {
               values.add( type );
           }
       }
      _skippableErrorTypes.set( values );
   }
   
   /**
    * Returns whether all failure types are skipped (ignored).
    * 
    * @return whether to skip all failure types.
    */
   public boolean isSkipAll()
   {
       return _isSkipAll.get();
   }

   public void setSkipAll( final boolean skipAllKnown )
   {
     _isSkipAll.set( skipAllKnown );
   }

   /**
    * Set the refresh rate for this description
    * 
    * @param rate the refresh rate to set.
    */
   public void setRefreshRate( final long rate )
   {
       // The primitive argument is boxed for the field, so this setter cannot store null, although
       // getRefreshRate returns a Long.
       _refreshRate.set( rate );
   }    
   
   /**
    * Returns whether indexing should continue with an update.
    * 
    * @return whether to continue with an update.
    */
   public boolean isContinueWithUpdate()
   {
      return _isContinueWithUpdate.get();
   }        

   public void setContinueWithUpdate( final boolean proceed )
   {
     _isContinueWithUpdate.set( proceed );
   }   
}
