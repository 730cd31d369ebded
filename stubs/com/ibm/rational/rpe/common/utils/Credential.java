// Stand-in for the document generator's (RPE) data source credential; not the real library.
package com.ibm.rational.rpe.common.utils;

/**
 * User and password, or cookies with the kind of authentication they carry.
 */
public class Credential {
	private final String user;
	private final String password;
	private final String cookies;
	private final String type;

	public Credential(String user, String password) {
		this(user, password, null, null);
	}

	public Credential(String user, String password, String cookies, String type) {
		this.user = user;
		this.password = password;
		this.cookies = cookies;
		this.type = type;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getCookies() {
		return cookies;
	}

	public String getType() {
		return type;
	}
}
