/*
 * Builds LDAP connection resources from stored JSON and uses them to query a directory over JNDI.
 * createNew first passes the JSON through RestResourceBase.assignResourceId, while restoreExisting
 * rebuilds a connection as stored. Both fill the same Params from the JSON keys, and toJsonSub
 * writes those fields back. Every directory call opens its own DirContext through open() and
 * closes it in finally, so calls share no open context. Naming failures become UserGroupException
 * subclasses carrying a message key.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupLdapException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupResourceNotFoundException;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages.MsgKey;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Reads LDAP connections from their stored JSON. The connections talk to the directory server
 * through JNDI; the bind password is kept obscured.
 */
public class LDAPConnectionDeserializer implements ILDAPConnectionDeserializer {

	@Override
	public ILDAPConnection createNew(JSONObject json) throws JSONException {
		return new LDAPConnection(RestResourceBase.assignResourceId(json));
	}

	@Override
	public ILDAPConnection restoreExisting(JSONObject json) throws JSONException {
		return new LDAPConnection(json);
	}

	static final class LDAPConnection extends RestResourceBase implements ILDAPConnection {

		/**
		 * Filled once by the constructor; the password field holds the value
		 * ObscuredValue.getObscured returned, not the clear text.
		 */
		private final ILDAPConnection.Params params = new ILDAPConnection.Params();

		LDAPConnection(JSONObject json) throws JSONException {
			super(json);
			params.serverURL = trim(json.optString(JsonKey.LDAP_SERVER_URL));
			// A missing auth type means NONE. The value is upper-cased with Locale.ENGLISH, so
			// "simple" matches SIMPLE under any default locale. A name that is no AuthType makes
			// valueOf throw IllegalArgumentException.
			params.authType = AuthType.valueOf(json.optString(JsonKey.LDAP_AUTH_TYPE, AuthType.NONE.name()).toUpperCase(Locale.ENGLISH));
			params.authUser = json.optString(JsonKey.LDAP_AUTH_USER, null);
			// A missing password stays null; otherwise only its obscured form is kept, and open()
			// turns it back into clear text only for the JNDI environment.
			final String password = json.optString(JsonKey.LDAP_AUTH_PASSWORD, null);
			params.authPassword = (password == null) ? null : new ObscuredValue(password).getObscured();
			params.groupMembersAttr = trim(json.optString(JsonKey.LDAP_GROUP_MEMBERS_ATTR));
			params.groupNameAttr = trim(json.optString(JsonKey.LDAP_GROUP_NAME_ATTR));
			params.userIdAttr = trim(json.optString(JsonKey.LDAP_USER_ID_ATTR));
			params.userNameAttr = trim(json.optString(JsonKey.LDAP_USER_NAME_ATTR));
			params.baseUserDN = trim(json.optString(JsonKey.LDAP_BASE_USER_DN));
		}

		@Override
		public IResourceType getResourceType() {
			return IResourceType.LDAP_CONNECTION;
		}

		@Override
		protected JSONObject toJsonSub() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(JsonKey.LDAP_SERVER_URL, params.serverURL);
			json.put(JsonKey.LDAP_AUTH_TYPE, params.authType.name());
			json.put(JsonKey.LDAP_AUTH_USER, params.authUser);
			// The password is written back in the obscured form held in params.
			json.put(JsonKey.LDAP_AUTH_PASSWORD, params.authPassword);
			json.put(JsonKey.LDAP_GROUP_MEMBERS_ATTR, params.groupMembersAttr);
			json.put(JsonKey.LDAP_GROUP_NAME_ATTR, params.groupNameAttr);
			json.put(JsonKey.LDAP_USER_ID_ATTR, params.userIdAttr);
			json.put(JsonKey.LDAP_USER_NAME_ATTR, params.userNameAttr);
			json.put(JsonKey.LDAP_BASE_USER_DN, params.baseUserDN);
			return json;
		}

		@Override
		public String getServerURL() { return params.serverURL; }

		@Override
		public String getAuthUser() { return params.authUser; }

		@Override
		public String getAuthPassword() { return params.authPassword; }

		@Override
		public AuthType getAuthType() { return params.authType; }

		@Override
		public String getGroupMembersAttr() { return params.groupMembersAttr; }

		@Override
		public String getGroupNameAttr() { return params.groupNameAttr; }

		@Override
		public String getUserIdAttr() { return params.userIdAttr; }

		@Override
		public String getUserNameAttr() { return params.userNameAttr; }

		@Override
		public String getBaseUserDN() { return params.baseUserDN; }

		@Override
		public boolean equals(Object o) {
			// Two connections are equal when their resource ids match, whatever their other
			// settings; hashCode hashes the same id to agree.
			return (o instanceof LDAPConnection) && getResourceId().equals(((LDAPConnection) o).getResourceId());
		}

		@Override
		public int hashCode() {
			return getResourceId().hashCode();
		}

		private DirContext open() throws NamingException {
			// Each call builds a fresh JNDI environment for the JDK's LDAP provider from the
			// current params.
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); //$NON-NLS-1$
			env.put(Context.PROVIDER_URL, params.serverURL);
			// SIMPLE and STRONG map to the JNDI "simple" and "strong" mechanisms; any other type,
			// NONE included, becomes "none".
			switch (params.authType) {
			case SIMPLE:
				env.put(Context.SECURITY_AUTHENTICATION, "simple"); //$NON-NLS-1$
				break;
			case STRONG:
				env.put(Context.SECURITY_AUTHENTICATION, "strong"); //$NON-NLS-1$
				break;
			default:
				env.put(Context.SECURITY_AUTHENTICATION, "none"); //$NON-NLS-1$
			}
			// Principal and credentials are added only for an authenticated type, and each only
			// when set, so a NONE connection sends no stored user or password.
			if (params.authType != AuthType.NONE) {
				if (params.authUser != null) {
					env.put(Context.SECURITY_PRINCIPAL, params.authUser);
				}
				if (params.authPassword != null) {
					// This is the only place the password is turned into clear text, inside the
					// environment handed to InitialDirContext.
					env.put(Context.SECURITY_CREDENTIALS, new ObscuredValue(params.authPassword).getClear());
				}
			}
			// Connecting and binding happen here; a failure arrives as a NamingException for the
			// calling method to map.
			return new InitialDirContext(env);
		}

		/**
		 * A failure while closing is ignored, so it cannot replace the result or exception of the
		 * finally block that calls this.
		 */
		private static void close(DirContext ctx) {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					// nothing to do
				}
			}
		}

		private static String value(Attributes attrs, String name) throws NamingException {
			// A null or empty attribute name returns null without a lookup; otherwise the
			// attribute's first value is returned through toString, or null when the attribute or
			// that value is missing.
			Attribute attr = (name == null || name.isEmpty()) ? null : attrs.get(name);
			return (attr == null || attr.get() == null) ? null : attr.get().toString();
		}

		/**
		 * Each message is rebuilt on every call from the key, the connection name and the detail,
		 * so getMessage(loc) can use any locale.
		 */
		private final class TestResults implements ITestResults {
			private final Status status;
			private final MsgKey key;
			private final String detail;

			TestResults(Status status, MsgKey key, String detail) {
				this.status = status;
				this.key = key;
				this.detail = detail;
			}

			@Override
			public Status getStatus() { return status; }

			@Override
			public String getMessage(Locale loc) { return new UserGroupException(key, getName(), detail).getLocalizedMessage(loc); }

			@Override
			public String getMessage() { return new UserGroupException(key, getName(), detail).getMessage(); }

			@Override
			public String getName() { return LDAPConnection.this.getName(); }

			@Override
			public JSONObject toJson(Locale loc) throws JSONException {
				JSONObject json = new JSONObject();
				json.put(JsonKey.LDAP_TEST_STATUS, status.name());
				json.put(JsonKey.LDAP_TEST_MESSAGE, getMessage(loc));
				return json;
			}
		}

		@Override
		public ITestResults testConnection() {
			// Success only means a context opened with these settings; any NamingException becomes
			// a FAILED result carrying its message instead of being thrown.
			DirContext ctx = null;
			try {
				ctx = open();
				return new TestResults(ITestResults.Status.OK, MsgKey.LDAP_CONNECTION_TEST_SUCCEEDED, null);
			} catch (NamingException e) {
				return new TestResults(ITestResults.Status.FAILED, MsgKey.LDAP_COMMUNICATION_ERROR, e.getMessage());
			} finally {
				close(ctx);
			}
		}

		@Override
		public ITestResults testGroup(ILDAPUserGroup gp) {
			try {
				// Any UserGroupException from reading the members, whether the group is missing or
				// the directory fails, is reported as group not found.
				getGroupMembers(gp.getDN());
				return new TestResults(ITestResults.Status.OK, MsgKey.LDAP_GROUP_TEST_SUCCEEDED, gp.getDN());
			} catch (UserGroupException e) {
				return new TestResults(ITestResults.Status.FAILED, MsgKey.LDAP_GROUP_NOT_FOUND, gp.getDN());
			}
		}

		@Override
		public ILDAPUserGroup getGroupByDN(String dn) throws UserGroupResourceNotFoundException, UserGroupLdapException {
			DirContext ctx = null;
			try {
				ctx = open();
				// Only the group name attribute is requested; a group without it is named by its
				// DN.
				Attributes attrs = ctx.getAttributes(dn, new String[] { params.groupNameAttr });
				JSONObject json = new JSONObject();
				String name = value(attrs, params.groupNameAttr);
				json.put(JsonKey.NAME, name == null ? dn : name);
				json.put(JsonKey.RESOURCE_TYPE, IResourceType.LDAP_GROUP.name());
				json.put(JsonKey.LDAP_DN, dn);
				json.put(JsonKey.LDAP_CONN_ID, getResourceId());
				return LDAPUserGroup.createNew(json);
			} catch (NameNotFoundException e) {
				throw new UserGroupResourceNotFoundException(e, MsgKey.LDAP_GROUP_NOT_FOUND, getName(), dn);
			} catch (NamingException e) {
				throw new UserGroupLdapException(e, MsgKey.LDAP_ERROR, e.getMessage());
			} catch (JSONException | UserGroupException.UserGroupInvalidInputException e) {
				throw new UserGroupLdapException(MsgKey.MISSING_OR_INVALID_ATTRIBUTE_ON_LDAP_GROUP, dn);
			} finally {
				close(ctx);
			}
		}

		@Override
		public ILDAPUser getUserByDN(String userDN) throws UserGroupResourceNotFoundException, UserGroupLdapException {
			DirContext ctx = null;
			try {
				ctx = open();
				// Fetches just the id and name attributes that toUser reads.
				return toUser(userDN, ctx.getAttributes(userDN, new String[] { params.userIdAttr, params.userNameAttr }));
			} catch (NameNotFoundException e) {
				throw new UserGroupResourceNotFoundException(e, MsgKey.LDAP_USER_NOT_FOUND, userDN);
			} catch (NamingException e) {
				throw new UserGroupLdapException(e, MsgKey.LDAP_ERROR, e.getMessage());
			} finally {
				close(ctx);
			}
		}

		private ILDAPUser toUser(String userDN, Attributes attrs) throws NamingException, UserGroupLdapException {
			// The id attribute is required, so a user without it is rejected; the name below falls
			// back to the id.
			String id = value(attrs, params.userIdAttr);
			if (id == null) {
				throw new UserGroupLdapException(MsgKey.MISSING_OR_INVALID_ATTRIBUTE_ON_LDAP_USER, userDN);
			}
			try {
				JSONObject json = new JSONObject();
				json.put(JsonKey.ID, id);
				String name = value(attrs, params.userNameAttr);
				json.put(JsonKey.NAME, name == null ? id : name);
				json.put(JsonKey.RESOURCE_TYPE, IResourceType.LDAP_USER.name());
				json.put(JsonKey.LDAP_DN, userDN);
				json.put(JsonKey.LDAP_CONN_ID, getResourceId());
				return LDAPUser.restoreExisting(json);
			} catch (JSONException | UserGroupException.UserGroupInvalidInputException e) {
				throw new UserGroupLdapException(MsgKey.MISSING_OR_INVALID_ATTRIBUTE_ON_LDAP_USER, userDN);
			}
		}

		@Override
		public Set<String> getGroupMembers(String groupDN) throws UserGroupResourceNotFoundException, UserGroupLdapException {
			DirContext ctx = null;
			try {
				ctx = open();
				Attributes attrs = ctx.getAttributes(groupDN, new String[] { params.groupMembersAttr });
				// Every value of the members attribute is added as a string; a group without that
				// attribute gives an empty set, and the HashSet drops duplicates and keeps no
				// order.
				Set<String> members = new HashSet<String>();
				Attribute attr = attrs.get(params.groupMembersAttr);
				if (attr != null) {
					NamingEnumeration<?> values = attr.getAll();
					while (values.hasMore()) {
						members.add(values.next().toString());
					}
				}
				return members;
			} catch (NameNotFoundException e) {
				throw new UserGroupResourceNotFoundException(e, MsgKey.LDAP_GROUP_NOT_FOUND, getName(), groupDN);
			} catch (NamingException e) {
				throw new UserGroupLdapException(e, MsgKey.LDAP_ERROR, e.getMessage());
			} finally {
				close(ctx);
			}
		}

		/**
		 * Searches the users below the base user DN whose id or name contains the pattern.
		 */
		@Override
		public Set<IUser> executeUserQuery(UserQuery query) throws UserGroupLdapException {
			DirContext ctx = null;
			try {
				ctx = open();
				SearchControls controls = new SearchControls();
				// Searches the whole subtree under baseUserDN, stopping at getMaxResults entries
				// or after getSearchTimeoutSecs seconds; the JNDI limit is in milliseconds, so 30
				// seconds becomes 30000.
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setCountLimit(query.getMaxResults());
				controls.setTimeLimit(query.getSearchTimeoutSecs() * 1000);
				controls.setReturningAttributes(new String[] { params.userIdAttr, params.userNameAttr });
				// A null pattern is searched as an empty string.
				String pattern = query.getUserPattern() == null ? "" : query.getUserPattern(); //$NON-NLS-1$
				// The pattern is passed as filter argument {0}, which JNDI encodes rather than
				// reading as filter syntax. With uid and cn as the attributes and the pattern ann,
				// the filter matches (|(uid=*ann*)(cn=*ann*)).
				String filter = "(|(" + params.userIdAttr + "=*{0}*)(" + params.userNameAttr + "=*{0}*))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				NamingEnumeration<SearchResult> results = ctx.search(params.baseUserDN, filter, new Object[] { pattern }, controls);
				Set<IUser> users = new HashSet<IUser>();
				try {
					while (results.hasMore()) {
						SearchResult result = results.next();
						// getNameInNamespace gives the full DN of each hit; a hit without the id
						// attribute makes toUser throw UserGroupLdapException, which ends the
						// whole query.
						users.add(toUser(result.getNameInNamespace(), result.getAttributes()));
					}
				} catch (SizeLimitExceededException e) {
					// the query's maximum result count was reached; return what was found
				}
				return users;
			} catch (NamingException e) {
				throw new UserGroupLdapException(e, MsgKey.LDAP_ERROR, e.getMessage());
			} finally {
				close(ctx);
			}
		}
	}
}
