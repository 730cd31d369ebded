/*
 * Resource group for an access context, built either from provider properties or from its own
 * stored JSON. It adds a context id and a public flag to the basic group fields; toJSON writes
 * these two extras, and the JSON constructor reads them back.
 */
package com.ibm.team.integration.lqe.lib.resourcegroups;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class AccessContextRG extends BasicResourceGroup {
	
	private static final String IS_PUBLIC = "isPublic"; //$NON-NLS-1$
	private static final String CONTEXT_ID = "contextId"; //$NON-NLS-1$

	private String contextId;
	private boolean isPublic;
	
	/**
	 * The base constructor sets both the permission parent and the UI parent to baseTrsURI and the
	 * ACL id to baseAccURI. Only the UI parent is then replaced by "broader" when present, so the
	 * permission parent stays baseTrsURI.
	 */
	public AccessContextRG( String baseTrsURI, String baseAccURI, JSONObject properties ) throws JSONException {
		super( properties.getString( "id" ), baseTrsURI, baseAccURI, null, null, ResourceGroupType.ACCESS_CONTEXT ); //$NON-NLS-1$
		if( properties.containsKey( "title" ) ) //$NON-NLS-1$
			setLabel( properties.getString( "title" ) ); //$NON-NLS-1$
		if( properties.containsKey( RGConstants.JSON_KEY_DESCRIPTION ) )
			setDescription( properties.getString( RGConstants.JSON_KEY_DESCRIPTION ) );
		if( properties.containsKey( "broader" ) ) //$NON-NLS-1$
			setParentId( properties.getString( "broader" ) ); //$NON-NLS-1$
		else
			setParentId( baseTrsURI );
		if( properties.containsKey( CONTEXT_ID ) )
			this.contextId = properties.getString( CONTEXT_ID );
		// When the key is absent, isPublic keeps its default of false.
		if( properties.containsKey( IS_PUBLIC ) )
			this.isPublic = properties.getBoolean( IS_PUBLIC );
	}
	
	public AccessContextRG( JSONObject json ) throws JSONException {
		super( json );
		if( json.containsKey( CONTEXT_ID ) )
			this.contextId = json.getString( CONTEXT_ID );
		if( json.containsKey( IS_PUBLIC ) )
			this.isPublic = json.getBoolean( IS_PUBLIC );
	}

	public String getContextId() {
		return contextId;
	}

	public boolean isPublic() {
		return isPublic;
	}

	// Falls back to the permission parent when no UI parent is set
	@Override
	public String getParentId() {
		String parentId = super.getParentId();
		if( parentId == null )
			parentId = super.getPermissionParentId();
		return parentId;
	}

	@Override
	public JSONObject toJSON() throws JSONException, ResourceGroupException {
		final JSONObject json = super.toJSON();
		// isPublic is written only together with a context id, so a group without one reads back
		// as not public.
		if( this.contextId != null ) {
			json.put( CONTEXT_ID, this.contextId );
			json.put( IS_PUBLIC, this.isPublic );
		}
		return json;
	}
}
