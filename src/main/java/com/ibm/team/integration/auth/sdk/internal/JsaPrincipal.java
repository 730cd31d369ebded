package com.ibm.team.integration.auth.sdk.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;

/**
 * A signed-in identity as held in the identity cache.
 */
public class JsaPrincipal implements IJsaPrincipal {

	private final String name;
	private final String userId;
	private final Set<String> roles;
	private final boolean functionalUser;
	private final boolean setupUser;
	private final Map<String, Object> userInfo;

	public JsaPrincipal(String name, String userId, Set<String> roles, boolean functionalUser, boolean setupUser, Map<String, Object> userInfo) {
		this.name = name;
		this.userId = userId;
		this.roles = roles == null ? Collections.<String>emptySet() : new HashSet<String>(roles);
		this.functionalUser = functionalUser;
		this.setupUser = setupUser;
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

	@Override
	public String toString() {
		return name;
	}
}
