package com.ibm.team.jis.lqe.pgs;

import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.IQueryProviderHelper;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGConstants;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGUtil;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupException;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupProviderException;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.usergroup.RestSet;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupStore;
import com.ibm.team.jis.lqe.resourcegroups.ResourceGroupProvider;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.vocab.VocabularyUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A helper provided to PGS SPARQL extensions containing extra information those
 * extensions may need but cannot otherwise access.
 */
public class QueryProviderHelper implements IQueryProviderHelper {
	private final ServletContext sc;

	private static Log logger = LogFactory.getLog(QueryProviderHelper.class);

	/**
	 * Create a helper for LQE's SPARQL extensions.
	 *
	 * @param sc
	 *            The servlet context in which LQE is running.
	 */
	public QueryProviderHelper(ServletContext sc) {
		// Every lookup reads servlet context attributes, so a context is required.
		if (sc == null) {
			throw new IllegalArgumentException();
		}

		this.sc = sc;
	}

	/**
	 * Get the access control URLs associated with a user.
	 *
	 * @param p The current user for whom to get access controls.
	 * @return The list of ACLs.
	 * @throws QueryProviderException
	 */
	public Set<String> getAccessContexts(Principal p) throws QueryProviderException {
		if (p == null) {
			throw new IllegalArgumentException();
		}

		// All three collaborators come from servlet context attributes and are cast to the
		// concrete classes. If any is missing, the whole call fails instead of returning fewer
		// contexts.
		ResourceGroupProvider rgProvider = (ResourceGroupProvider) sc.getAttribute("lqe.rgProvider"); //$NON-NLS-1$
		ResourceGroupPermissionsStore rgStore = (ResourceGroupPermissionsStore) sc.getAttribute("lqe.rgpStore"); //$NON-NLS-1$
		IUserGroupStore userGroupStore = (UserGroupStore) sc.getAttribute("lqe.userGroupStore"); //$NON-NLS-1$

		if (rgProvider == null) {
			throw new QueryProviderException();
		}

		if (rgStore == null) {
			throw new QueryProviderException();
		}

		if (userGroupStore == null) {
			throw new QueryProviderException();
		}

		try {
			// One caching flag applies to groups, permissions and the user's group memberships.
			boolean cache = ConfigUtil.useGroupCaching(sc);

			Map<String,IResourceGroup> allgroups =
			rgProvider.getResourceGroups(cache);

			Map<String,IResourceGroupPermissions> permissions =
			rgStore.getAllPermissions(cache);

			Map<String, IResourceGroup> groups =
					getPermittedResourceGroups(
							p.getName(),
							rgProvider,
							rgStore,
							userGroupStore,
							allgroups,
							permissions,
							cache);

			// The public group is always present, even for a user who belongs to no resource
			// group. The literal equals RDFConstants.LQE_PUBLIC but is not tied to it.
			Set<String> acls = new HashSet<String>();

			// Always add the public group.
			acls.add("http://jazz.net/ns/lqe/public"); //$NON-NLS-1$

			// Add the list of accessible groups for this user.
			for (IResourceGroup group : groups.values()) {
				acls.add(group.getGroupId());
			}
			return acls;
		} catch (ResourceGroupProviderException e) {
			throw new QueryProviderException(e);
		} catch (ResourceGroupException e) {
			throw new QueryProviderException(e);
		} catch (UserGroupException.UserGroupStorageException e) {
			throw new QueryProviderException(e);
		}
	}

	private Map<String, IResourceGroup> getPermittedResourceGroups(
			String userName,
			IResourceGroupProvider _rgProvider,
			IResourceGroupPermissionsStore _rgpStore,
			IUserGroupStore _userGroupStore,
			Map<String,IResourceGroup> groups,
			Map<String,IResourceGroupPermissions> permissions,
			boolean cache) 
					throws ResourceGroupException, UserGroupException.UserGroupStorageException
	{
		Map<String, IResourceGroup> permittedGroups = new HashMap<String, IResourceGroup>();
		// The caller has already rejected null provider and store, so from getAccessContexts this
		// branch is always taken. When it is skipped, only the two fixed groups are returned.
		if (_rgProvider != null && _rgpStore != null)
		{
			// A null user name skips the group lookup and passes null group ids on.
			RestSet<String> userGroupIds = userName == null ? null : _userGroupStore.getGroupsUserBelongsTo(userName, true, cache);
			permittedGroups = RGUtil.getPermittedResourceGroups(userName, userGroupIds == null ? null : userGroupIds.resources(), groups, permissions, true);
		}

		// Always permit the authenticated-users and vocabularies groups
		permittedGroups.put(RGConstants.AUTHENTICATED_USERS_GROUP.getGroupId(), RGConstants.AUTHENTICATED_USERS_GROUP);
		// These fixed entries are put last, so they replace any computed entry with the same id.
		permittedGroups.put(RGConstants.VOCABULARIES_GROUP.getGroupId(), RGConstants.VOCABULARIES_GROUP);
		
		// Trace output lists every group and permission id; debug output lists only the permitted
		// ids.
		if (logger.isTraceEnabled())
		{
			logger.trace("AllGroups:" + groups.size());
			for (String  id : groups.keySet())
			{
				logger.trace(id);
			}
			
			logger.trace("AllPermissions:" + permissions.size());
			for (String  id : permissions.keySet())
			{
				logger.trace(id);
			}
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Permitted groups for " + userName);
			for (String  id : permittedGroups.keySet())
			{
				logger.debug(id);
			}			
		}
		return permittedGroups;
	}

	/**
	 * Get the source URIs that can be returned in the selects portion of a
	 * generated query.
	 *
	 * @param gcScope
	 *            The scope of the query being performed: either versioned or
	 *            unversioned.
	 * @return The list of selected URIs.
	 * @throws QueryProviderException
	 */
	@SuppressWarnings("unchecked")
	public Collection<String> getSelects(String gcScope) throws QueryProviderException {
		// The vocabulary URLs are part of the selects for both scopes.
		IKVStoreReader<VocabStoreId> vocabReader =
				SCUtil.lookupReaderByName(sc, StoreIdFactory.Vocab);

		Set<String> vocabs = VocabularyUtil.getVocabUrls(vocabReader);

		// gcScope must not be null. Any other scope value is treated as versioned.
		if (gcScope.equals("lqe.configScope.unversioned")) { //$NON-NLS-1$
			// For unversioned queries, select the unversioned graph plus all
			// vocabularies.

			List<String> gcs = new ArrayList<String>(vocabs.size() + 1);
			// The unversioned graph is always first, followed by the vocabularies, in both
			// branches. The literal equals RDFConstants.LQE_UNVERSIONED but is not tied to it.
			gcs.add("http://jazz.net/ns/lqe/unversioned"); //$NON-NLS-1$
			gcs.addAll(vocabs);

			return gcs;
		} else {
			IConfigurationsProvider helper =
					(IConfigurationsProvider) sc.getAttribute("lqe.pgs.selections"); //$NON-NLS-1$
			// A versioned scope needs the selections provider in the servlet context.
			if (helper == null) {
				throw new QueryProviderException();
			}

			try {
				// A null result from getSelectsUris fails on selectsUris.size(), and the catch below turns
				// that into a QueryProviderException.
				Set<String> selectsUris =
						helper.getCache().getSelectedResources(gcScope, false).getSelectsUris();

				List<String> selects = new ArrayList<String>(vocabs.size() + 1 + selectsUris.size());
				selects.add("http://jazz.net/ns/lqe/unversioned"); //$NON-NLS-1$
				selects.addAll(vocabs);

				// Duplicates are not removed: a URI in both the vocabularies and the selections
				// appears twice.
				if (!selectsUris.isEmpty()) {
					selects.addAll(selectsUris);
				}

				return selects;
			} catch (Exception e) {
				throw new QueryProviderException(e);
			}
		}
	}
	
}
