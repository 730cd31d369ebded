package com.ibm.team.integration.reporting.common.beans;

import com.ibm.team.integration.reporting.common.metamodel.IAccessContext;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The user account bean provides access to common attributes of user's accounts.
 */
public class UserAccountBean implements Serializable, Principal {

	/**
	 * Field is never read; the serialized form is controlled by this constant.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Not final, so any caller can reassign both values at runtime.
	 */
	public static String	FUNCTIONAL_USER = "functionalUser";
	/**
	 * checkIsFunctionalUser compares URLs against this value, ignoring case.
	 */
	public static String	FUNCTIONAL_USER_URL = "https://sample.com/" + FUNCTIONAL_USER;

	private String userName = "";
	private String userURL;
	private String userMbox;
	private String userTimeZone;

	private boolean isFunctionalUser;
	private boolean archived;
	private String[] userRoles;

	/**
	 * Both maps are keyed by endpoint index. An index that has never been set reads as null.
	 */
	private Map<Integer, List<IProject>> 	userEndpointProjects = new HashMap<Integer, List<IProject>>();
	private Map<Integer, String> 			userEndpointAccessContextDigests = new HashMap<Integer, String>();

	/**
	 * A missing index reads as "not loading" in the isLoading accessors.
	 */
	private Map<Integer, Boolean> isLoadingProjects = new HashMap<Integer, Boolean>();
	private Map<Integer, Boolean> isLoadingAccessContexts = new HashMap<Integer, Boolean>();

	/**
	 * Create a user account bean with basic user name and user URL.
	 * 
	 * @param	userURL		The user's unique URL.
	 * @param	userName	The user's human readable user name.
	 */
	public UserAccountBean(String userURL, String userName) {
		this.userURL = userURL;
		this.userName = userName;
	}

	/**
	 * Create a user account bean with the user's URL and array of attributes (name, email, isArchived).
	 * 
	 * @param	userURL			User's unique URL.
	 * @param	userProperties	User's attributes, such as name and email addresses.
	 */
	public UserAccountBean(String userURL, String[] userProperties) {
		// userProperties must have at least three entries, and the third must be non-null. Only
		// the exact, case-sensitive string "true" marks the user as archived.
		this.userURL = userURL;
		userName = userProperties[0];
		userMbox = userProperties[1];
		setArchivedUser(userProperties[2].equals("true"));
	}
	
	/**
	 * Get the user's user name (human readable version).
	 * 
	 * @return	The user's user name.
	 */
	public String getUserName() {
		return userName;
	}
	
	/**
	 * Get the user's unique URL.
	 * 
	 * @return	The user's URL.
	 */
	public String getUserURL() {
		return userURL;
	}
	
	/**
	 * Get the user's unique URL, decoded as UTF-8.
	 * 
	 * @return								The user's decoded URL.
	 * @throws UnsupportedEncodingException If the user's URL could not be decoded.
	 */
	public String getUserURLDecoded() throws UnsupportedEncodingException {
		return URLDecoder.decode(userURL, "UTF-8");
	}

	/**
	 * Set the user's email address.
	 * 
	 * @param userMbox	User's email address.
	 */
	public void setUserMbox (String userMbox) {
	    this.userMbox = userMbox;
	}

	/**
	 * Get the user's email address.
	 * 
	 * @return	The user's email address.
	 */
	public String getUserMbox () {
	    return this.userMbox;
	}
	
	/**
	 * Get the user's user name.
	 * 
	 * @see	java.security.Principal#getName()
	 */
	public String getName() {
		return getUserName();
	}
	
	/**
	 * Get the projects that the user has access.
	 * 
	 * @param endpointIndex	The endpoint index identifying the projects that are accessible to the user.
	 * @return				The list of projects that the user has access.
	 */
	public List<IProject> getUserProjects(int endpointIndex) {
		// Returns null for an endpoint index that was never set.
		return userEndpointProjects.get(endpointIndex);
	}
	
	/**
	 * Get the user's access contexts digest.
	 * 
	 * @param endpointIndex	The endpoint index of the digest.
	 * @return				The user's access contexts digest.
	 */
	public String getUserAccessContextDigest(int endpointIndex) {
		// Returns null both for an index that was never set and for one set with no access
		// contexts.
		return userEndpointAccessContextDigests.get(endpointIndex);
	}
	
	/**
	 * Check if the projects are currently being loaded for the user and specified JTS endpoint index.
	 * 
	 * @param endpointIndex	The JTS endpoint index.
	 * @return				True if the projects are being loaded.
	 */
	public boolean isLoadingProjects(int endpointIndex) {
		Boolean isLoading = isLoadingProjects.get(endpointIndex);
		if (isLoading == null) {
			return false;
		}

		return isLoading;
	}

	/**
	 * Check if the access contexts are currently being loaded for the user and specified JTS endpoint index.
	 * 
	 * @param endpointIndex	The JTS endpoint index.
	 * @return				True if the access contexts are being loaded.
	 */
	public boolean isLoadingAccessContexts(int endpointIndex) {
		Boolean isLoading = isLoadingAccessContexts.get(endpointIndex);
		if (isLoading == null) {
			return false;
		}

		return isLoading;
	}

	/**
	 * Whether the user is a functional user or not.
	 * 
	 * @return	Whether the user is functional or not.
	 */
	public boolean isFunctionalUser() {
		return isFunctionalUser;
	}

	/**
	 * Check if the user URL is a functional user.
	 * 
	 * @param userURL	The user's URL.
	 * @return			True if the user URL is a functional user on this system.
	 */
	public static boolean checkIsFunctionalUser(String userURL) {
		// Matching ignores case, so a URL that differs from FUNCTIONAL_USER_URL only in letter
		// case still counts as functional. A null URL returns false.
		if (FUNCTIONAL_USER_URL.equalsIgnoreCase(userURL)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Set whether the user URL is a functional user.
	 * 
	 * @param isFunctionalUser	Whether the user is a functional user.
	 */
	public void setFunctionalUser(boolean isFunctionalUser) {
		this.isFunctionalUser = isFunctionalUser;
	}

	/**
	 * Check if the user is an archived user in JTS.
	 * 
	 * @return	True if the user is archived.
	 */
	public boolean isArchivedUser() {
		return archived;
	}

	/**
	 * Set whether this user is archived.
	 * 
	 * @param isArchivedUser	True if the user is archived.
	 */
	public void setArchivedUser(boolean isArchivedUser) {
		archived = isArchivedUser;
	}

	/**
	 * A user is a guest when no roles are set or every role is JazzGuests.
	 */
	public boolean isGuestUser() {
		if (userRoles != null) {
			for (String role : userRoles) {
				if (!"JazzGuests".equals(role)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Role names must match exactly, including case. A null role or unset roles always return
	 * false.
	 */
	public boolean isUserInRole (String role) {
		if (userRoles == null || role == null) {
			return false;
		}
		
		for (String userRole : userRoles) {
			if (role.equals(userRole)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The array is stored as given, so later changes to it by the caller change this user's roles.
	 */
	public void setUserRoles (String[] userRoles) {
		this.userRoles = userRoles;
	}
	
	/**
	 * Convert the user's attributes into a JSON object.
	 * 
	 * @return	JSON object of the user.
	 */
	public JSONObject toJSON() {
		JSONObject user = new JSONObject();
		user.put("url", getUserURL());
		user.put("name", getUserName());
		user.put("mbox", getUserMbox());
		user.put("isFunctional", isFunctionalUser());
		user.put("isGuest", isGuestUser());
				
		// Convert roles
		JSONArray roles = new JSONArray();
		// The "roles" key is always present. It holds an empty array when no roles are set.
		user.put("roles", roles);
		if (userRoles != null) {
			for (String role : userRoles) {
				roles.add(role);
			}
		}
		
		return user;
	}
	
	/**
	 * Set the projects that the user has access.
	 * 
	 * @param endpointIndex				The endpoint index for the project.
	 * @param projects					The projects accessible to the user.
	 * @param isLoadingProjects			Whether the user's projects are still being loaded.
	 */
	public void setUserEndpointProjects(int endpointIndex, List<IProject> projects, boolean isLoadingProjects) {
		// Replaces any previous project list and loading flag for this endpoint index.
		userEndpointProjects.put(endpointIndex, projects);
		this.isLoadingProjects.put(endpointIndex, isLoadingProjects);
	}

	/**
	 * Update the digest that is generated based on the user's access contexts.
	 * 
	 * @param endpointIndex					The endpoint index of the digest.
	 * @param allAccessContexts				The user's access contexts.
	 * @param isLoadingAccessContexts		Whether the user's access contexts are still being loaded.
	 */
	public void setUserEndpointAccessContextDigest(int endpointIndex, Collection<IAccessContext> allAccessContexts, boolean isLoadingAccessContexts) {
		// Stays null when the collection is null or empty. That null overwrites any earlier digest
		// for the index.
		String digest = null;
		
		if (allAccessContexts != null && allAccessContexts.size() > 0) {
			// Start by sorting all the access contexts based on their string representation
			List<IAccessContext> accessContext = new ArrayList<IAccessContext>(allAccessContexts); // Convert the collection into a list for sorting
			// Sorting by toString makes the digest independent of the collection's iteration
			// order. For example, contexts whose strings are "b" and "a" always hash "AC_a_b".
			Collections.sort(accessContext, new Comparator<IAccessContext>() {
				@Override
				public int compare(IAccessContext first, IAccessContext second) {
					return first.toString().compareTo(second.toString());
				}
			});

			// Generate a digest hash of all the access contexts joined together in a single string
			StringBuilder builder = new StringBuilder("AC");
			for (IAccessContext  context : accessContext) {
				builder.append("_").append(context.toString());
			}
			
			// Equal digests mean the two sets of access contexts have the same sorted string
			// forms.
			digest = DigestUtils.md5Hex(builder.toString());
		}
		
		// Cache the information and digest
		userEndpointAccessContextDigests.put(endpointIndex, digest);
		// The loading flag is stored even when the digest is null.
		this.isLoadingAccessContexts.put(endpointIndex, isLoadingAccessContexts);
	}
	
	/**
	 * Set the user's time zone preference.
	 * 
	 * @param userTimeZone	Time zone ID of the user.
	 */
	public void setUserTimeZone(String userTimeZone) {
		this.userTimeZone = userTimeZone;
	}

	/**
	 * Get the time zone that was set for the current user as a preference instead of the default system time zone.
	 * 
	 * @return	Time zone ID, for example US/Pacific.
	 */
	public String getUserTimeZone() {
		return userTimeZone;
	}
}
