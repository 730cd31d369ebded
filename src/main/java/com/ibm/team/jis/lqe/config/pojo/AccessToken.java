/*
 * Holds a token and secret pair and serializes it as a JSON object with the two keys "token" and
 * "secret", which toBytes encodes as UTF-8. The byte constructor reads the same keys back with
 * optString, so a key missing from the stored JSON gives a null field instead of an error. Both
 * fields are final, so a changed token needs a new instance.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.IAccessToken;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * An OAuth 1.0a access token (token and secret) a user holds for one data source, stored in the
 * user preferences store under an AccessTokenKey.
 */
public class AccessToken implements IAccessToken {

	private static final String TOKEN = "token"; //$NON-NLS-1$
	private static final String SECRET = "secret"; //$NON-NLS-1$

	private final String token;
	private final String secret;

	public AccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public AccessToken(byte[] serialized) throws JSONException {
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		this.token = json.optString(TOKEN, null);
		this.secret = json.optString(SECRET, null);
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String getSecret() {
		return secret;
	}

	public byte[] toBytes() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(TOKEN, token);
		json.put(SECRET, secret);
		return json.toString().getBytes(Consts.UTF_8);
	}
}
