/*
 * Holds a signed-in user whose identity fields are fixed at construction, while its tokens change
 * as they are renewed. Roles and claims are copied in and handed out only as read-only views, so
 * outside code cannot change them. The token fields are volatile, so a renewal is seen by other
 * threads. setTokens writes its three fields one at a time, and the bearer token provider locks
 * the principal to read and renew them as a set.
 */
package com.ibm.team.integration.auth.sdk.internal;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;

/**
 * A signed-in identity as held in the identity cache, with the tokens the authorization server
 * granted for it (used to make requests on the user's behalf).
 */
public class JsaPrincipal implements IJsaPrincipal {

	private final String name;
	private final String userId;
	private final Set<String> roles;
	private final boolean functionalUser;
	private final boolean setupUser;
	private final Map<String, Object> userInfo;
	private volatile String accessToken;
	private volatile String refreshToken;
	private volatile Date accessTokenExpiry;

	public JsaPrincipal(String name, String userId, Set<String> roles, boolean functionalUser, boolean setupUser, Map<String, Object> userInfo) {
		this.name = name;
		this.userId = userId;
		// A null role set becomes an empty set, so isUserInRole never works on null.
		this.roles = roles == null ? Collections.<String>emptySet() : new HashSet<String>(roles);
		this.functionalUser = functionalUser;
		this.setupUser = setupUser;
		// The claims are copied into a new map, so later changes to the caller's map do not show
		// here; null gives an empty map.
		this.userInfo = userInfo == null ? new HashMap<String, Object>() : new HashMap<String, Object>(userInfo);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public boolean isUserInRole(String role) {
		return roles.contains(role);
	}

	@Override
	public Set<String> getRoles() {
		return Collections.unmodifiableSet(roles);
	}

	@Override
	public boolean isFunctionalUser() {
		return functionalUser;
	}

	@Override
	public boolean isSetupUser() {
		return setupUser;
	}

	@Override
	public Map<String, Object> getUserInfo() {
		return Collections.unmodifiableMap(userInfo);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public Date getAccessTokenExpiry() {
		return accessTokenExpiry;
	}

	/** Keeps the tokens granted for this user; a null refresh token keeps the current one. */
	public void setTokens(String accessToken, String refreshToken, Date accessTokenExpiry) {
		this.accessToken = accessToken;
		// Bearer-header sign-ins pass null, and a renewal without a new refresh token also passes
		// null, so the stored refresh token stays usable.
		if (refreshToken != null) {
			this.refreshToken = refreshToken;
		}
		this.accessTokenExpiry = accessTokenExpiry;
	}

	@Override
	public String toString() {
		// Only the name is returned, so printing a principal never includes its tokens.
		return name;
	}
}
