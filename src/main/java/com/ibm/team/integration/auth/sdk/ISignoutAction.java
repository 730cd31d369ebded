/*
 * Takes no arguments, so an implementation must capture what it needs to sign out.
 */
package com.ibm.team.integration.auth.sdk;

/**
 * Run when a signed-in identity leaves the cache.
 */
public interface ISignoutAction {

	void signout();
}
