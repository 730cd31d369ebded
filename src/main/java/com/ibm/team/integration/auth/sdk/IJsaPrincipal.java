/*
 * Principal view of a signed-in user. Besides the name it gives the user id, the roles, the
 * server's claims, and whether the user is a functional user or the setup user.
 */
package com.ibm.team.integration.auth.sdk;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

/**
 * A user signed in through the authorization server.
 */
public interface IJsaPrincipal extends Principal {

	/** @return the user id, the last segment of the user's URL */
	String getUserId();

	boolean isUserInRole(String role);

	/** @return the roles (groups) the user is in */
	Set<String> getRoles();

	boolean isFunctionalUser();

	boolean isSetupUser();

	/** @return the claims the authorization server gave for this user */
	Map<String, Object> getUserInfo();
}
