/*
 * Declares the serializable, read-only view of token claims that exposes the group IDs and the
 * nonce; JsaClaims implements it.
 */
package com.ibm.team.integration.core.common.util;

import java.io.Serializable;
import java.util.List;

public interface IJsaClaims extends Serializable {

	/**
	 * The groupIds claim, may be <code>null</code>.
	 * 
	 * This claim isn't required by OpenID Connect and other JWT specs.
	 * 
	 * @return The groupIds claim, {@code null} if not specified.
	 */
	public List<String> getGroupIds();

	public String getNonce();
}
