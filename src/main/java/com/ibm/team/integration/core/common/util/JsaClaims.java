/*
 * Wraps a nimbus JWTClaimsSet and adds typed access to four extra claims (groupIds, auth_time,
 * nonce and at_hash) next to the standard ones. Instances come only from Builder, which feeds a
 * JWTClaimsSet.Builder and wraps its result, or from parse. Parse walks a JSON object and routes
 * each known name to the matching Builder method and every other name to claim. The extra getters
 * read their claims back by name and turn a wrongly typed value into null, or an empty list for
 * groupIds, instead of throwing.
 */
package com.ibm.team.integration.core.common.util;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class JsaClaims implements IJsaClaims {

	private static final long serialVersionUID = 3590877439888587376L;

	private JWTClaimsSet jwtClaimsSet;

	// Claims defined

	private static final String JWT_ID_CLAIM = "jti";
	private static final String ISSUED_AT_CLAIM = "iat";
	private static final String NOT_BEFORE_CLAIM = "nbf";
	private static final String EXPIRATION_TIME_CLAIM = "exp";
	private static final String AUDIENCE_CLAIM = "aud";
	private static final String SUBJECT_CLAIM = "sub";
	private static final String ISSUER_CLAIM = "iss";
	private static final String GROUP_IDS_CLAIM = "groupIds";
	private static final String AUTH_TIME_CLAIM = "auth_time";
	private static final String NONCE_CLAIM = "nonce";
	private static final String AT_HASH_CLAIM = "at_hash";

	/**
	 * The registered claim names.
	 */
	private static final Set<String> REGISTERED_CLAIM_NAMES;

	static {
		// Starts from the registered JWT names (iss, sub, aud, exp, nbf, iat, jti) and adds the
		// four names this class handles itself.
		Set<String> n = new HashSet<>(JWTClaimsSet.getRegisteredNames());
		n.add(GROUP_IDS_CLAIM);
		n.add(AUTH_TIME_CLAIM);
		n.add(NONCE_CLAIM);
		n.add(AT_HASH_CLAIM);
		// Wrapped as unmodifiable because getRegisteredNames hands this same instance to every
		// caller.
		REGISTERED_CLAIM_NAMES = Collections.unmodifiableSet(n);
	}

	/**
	 * Returns the registered names for the claims defined by the JWT
	 * specification, plus groupIds, auth_time, nonce and at_hash.
	 *
	 * @return The registered claim names. The set is unmodifiable.
	 */
	public static Set<String> getRegisteredNames() {

		return REGISTERED_CLAIM_NAMES;
	}

	public String getIssuer() {
		return jwtClaimsSet.getIssuer();
	}

	public Date getExpirationTime() {
		return jwtClaimsSet.getExpirationTime();
	}

	public Date getNotBeforeTime() {
		return jwtClaimsSet.getNotBeforeTime();
	}

	public String getSubject() {
		return jwtClaimsSet.getSubject();

	}

	public Date getIssueTime() {
		return jwtClaimsSet.getIssueTime();
	}

	public String getJWTID() {
		return jwtClaimsSet.getJWTID();
	}

	public Object getClaim(String name) {
		return jwtClaimsSet.getClaim(name);
	}

	public List<String> getAudience() {
		List<String> aud = jwtClaimsSet.getAudience();
		// Null means the aud claim is absent. A present list is wrapped so callers cannot change
		// the claims through it.
		return aud == null ? null : Collections.unmodifiableList(aud);
	}

	@Override
	public List<String> getGroupIds() {
		// There are three outcomes: a value that is not a string list gives an empty list, an
		// absent claim gives null, and a string list gives an unmodifiable view.
		List<String> groupIds = null;
		try {
			groupIds = jwtClaimsSet.getStringListClaim(GROUP_IDS_CLAIM);
		} catch (ParseException parseException) {
			return Collections.<String>emptyList();
		}
		return groupIds == null ? null : Collections.unmodifiableList(groupIds);
	}

	public Date getAuthTime() {
		try {
			// Builder.authTime stores a Date, which getDateClaim returns as is. A value it cannot
			// read as a date gives null rather than an exception.
			return jwtClaimsSet.getDateClaim(AUTH_TIME_CLAIM);
		} catch (ParseException e) {
			return null;
		}
	}

	public String getAtHash() {
		try {
			return jwtClaimsSet.getStringClaim(AT_HASH_CLAIM);
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public String getNonce() {
		try {
			return jwtClaimsSet.getStringClaim(NONCE_CLAIM);
		} catch (ParseException e) {
			return null;
		}
	}

	public Map<String, Object> getAllClaims() {
		return jwtClaimsSet.getClaims();
	}

	/**
	 * Returns a JSON object representation of this JWT claims set.
	 *
	 * @return The JSON object representation.
	 */
	public JSONObject toJSONObject() {

		// If groupIds is a string list, it is replaced in the output by a net.minidev JSONArray
		// holding the same strings. Otherwise the base JSON is returned unchanged.
		JSONObject o = jwtClaimsSet.toJSONObject();

		List<String> groupIds = null;
		try {
			groupIds = jwtClaimsSet.getStringListClaim(GROUP_IDS_CLAIM);
		} catch (ParseException e) {
			// Not a string list; leave the claim as it is
		}
		if(groupIds != null) {
			JSONArray groupIdsArray = new JSONArray();
			groupIdsArray.addAll(groupIds);
			o.put(GROUP_IDS_CLAIM, groupIdsArray);
		}
		return o;
	}

	public static JsaClaims parse(String s) throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}

	public static JsaClaims parse(JSONObject json) throws ParseException {

		JsaClaims.Builder builder = new JsaClaims.Builder();

		// Each key is handled once, by name, and every branch sets a different builder field, so
		// key order does not change the result.
		for (String name : json.keySet()) {

			if (name.equals(ISSUER_CLAIM)) {
				builder.issuer(JSONObjectUtils.getString(json, ISSUER_CLAIM));
			} else if (name.equals(SUBJECT_CLAIM)) {
				builder.subject(JSONObjectUtils.getString(json, SUBJECT_CLAIM));
			} else if (name.equals(AUDIENCE_CLAIM)) {
				Object audValue = json.get(AUDIENCE_CLAIM);
				// A bare string audience becomes a one-element list, so "aud":"x" and "aud":["x"]
				// parse the same. Any other value type leaves aud unset.
				if (audValue instanceof String) {
					List<String> singleAud = new ArrayList<String>();
					singleAud.add(JSONObjectUtils.getString(json, AUDIENCE_CLAIM));
					builder.audience(singleAud);
				} else if (audValue instanceof List) {
					builder.audience(JSONObjectUtils.getStringList(json, AUDIENCE_CLAIM));
				}

			} else if (name.equals(EXPIRATION_TIME_CLAIM)) {
				// JSON times are seconds, while Date counts milliseconds. For example, exp 1500
				// becomes new Date(1500000).
				builder.expirationTime(new Date(1000l * JSONObjectUtils.getLong(json, EXPIRATION_TIME_CLAIM)));
			} else if (name.equals(NOT_BEFORE_CLAIM)) {
				builder.notBeforeTime(new Date(1000l * JSONObjectUtils.getLong(json, NOT_BEFORE_CLAIM)));
			} else if (name.equals(ISSUED_AT_CLAIM)) {
				builder.issueTime(new Date(1000l * JSONObjectUtils.getLong(json, ISSUED_AT_CLAIM)));
			} else if (name.equals(JWT_ID_CLAIM)) {
				builder.jwtID(JSONObjectUtils.getString(json, JWT_ID_CLAIM));
			} else if (name.equals(AUTH_TIME_CLAIM)) {
				// auth_time is turned into a Date like exp, which is the form getAuthTime reads
				// back through getDateClaim.
				builder.authTime(new Date(1000l * JSONObjectUtils.getLong(json, AUTH_TIME_CLAIM)));
			} else if (name.equals(AT_HASH_CLAIM)) {
				builder.atHash(JSONObjectUtils.getString(json, AT_HASH_CLAIM));
			} else if (name.equals(NONCE_CLAIM)) {
				builder.nonce(JSONObjectUtils.getString(json, NONCE_CLAIM));
			} else if (name.equals(GROUP_IDS_CLAIM)) {
				Object groupIdsValue = json.get(GROUP_IDS_CLAIM);
				// groupIds accepts the same two shapes as aud: a single string is wrapped into a
				// list, and other non-list values are dropped.
				if (groupIdsValue instanceof String) {
					List<String> singleGroup = new ArrayList<String>();
					singleGroup.add(JSONObjectUtils.getString(json, GROUP_IDS_CLAIM));
					builder.groupIds(singleGroup);
				} else if (groupIdsValue instanceof List) {
					builder.groupIds(JSONObjectUtils.getStringList(json, GROUP_IDS_CLAIM));
				}
			} else {
				// A custom claim
				builder.claim(name, json.get(name));
			}

		}

		return builder.build();
	}

	public static class Builder {

		/**
		 * Every setter forwards to this nimbus builder, so setting the same claim twice keeps the
		 * last value.
		 */
		private JWTClaimsSet.Builder jwtClaimsSetBuilder;

		public Builder() {

			jwtClaimsSetBuilder = new JWTClaimsSet.Builder();

		}

		public JsaClaims.Builder issuer(String iss) {

			jwtClaimsSetBuilder.issuer(iss);
			return this;
		}

		public JsaClaims.Builder subject(String sub) {
			jwtClaimsSetBuilder.subject(sub);
			return this;
		}

		public JsaClaims.Builder audience(List<String> aud) {
			jwtClaimsSetBuilder.audience(aud);
			return this;
		}

		/**
		 * A null audience is stored as an empty list, whereas audience(List) passes its argument
		 * through as given.
		 */
		public JsaClaims.Builder audience(String aud) {
			if (aud == null) {
				jwtClaimsSetBuilder.audience(Collections.<String> emptyList());
			} else {
				jwtClaimsSetBuilder.audience(Collections.singletonList(aud));
			}
			return this;
		}

		public JsaClaims.Builder expirationTime(Date exp) {
			jwtClaimsSetBuilder.expirationTime(exp);
			return this;
		}

		public JsaClaims.Builder notBeforeTime(Date nbf) {
			jwtClaimsSetBuilder.notBeforeTime(nbf);
			return this;
		}

		public JsaClaims.Builder issueTime(Date iat) {
			jwtClaimsSetBuilder.issueTime(iat);
			return this;
		}

		public JsaClaims.Builder jwtID(String jti) {
			jwtClaimsSetBuilder.jwtID(jti);
			return this;
		}

		public JsaClaims.Builder claim(String name, Object value) {
			jwtClaimsSetBuilder.claim(name, value);
			return this;
		}

		public JsaClaims.Builder groupIds(List<String> groupIds) {
			// The extra claims go through the generic claim call under fixed names, which is how
			// the getters find them again.
			jwtClaimsSetBuilder.claim(GROUP_IDS_CLAIM, groupIds);
			return this;
		}

		public JsaClaims.Builder nonce(String nonce) {
			jwtClaimsSetBuilder.claim(NONCE_CLAIM, nonce);
			return this;
		}

		public JsaClaims.Builder atHash(String atHash) {
			jwtClaimsSetBuilder.claim(AT_HASH_CLAIM, atHash);
			return this;
		}

		public JsaClaims.Builder authTime(Date authTime) {
			jwtClaimsSetBuilder.claim(AUTH_TIME_CLAIM, authTime);
			return this;
		}

		public JsaClaims build() {
			JWTClaimsSet claimsSet = jwtClaimsSetBuilder.build();
			return new JsaClaims(claimsSet);
		}
	}

	private JsaClaims(JWTClaimsSet jwtClaimsSet) {
		// Rebuilds the given set through a fresh nimbus builder, so the wrapped set is a separate
		// instance from the argument.
		this.jwtClaimsSet = new JWTClaimsSet.Builder(jwtClaimsSet).build();
	}

	/**
	 * Reads the extra claims through their getters, so a wrongly typed value prints as null or [].
	 * customClaims prints the whole claim map, including the registered claims already listed.
	 */
	@Override
	public String toString() {
		// @formatter:off
		return new StringBuilder("JWTClaims [iss=").append(jwtClaimsSet.getIssuer()).append(", sub=")
				.append(jwtClaimsSet.getSubject()).append(", aud=").append(jwtClaimsSet.getAudience())
				.append(", exp=").append(jwtClaimsSet.getExpirationTime()).append(", nbf=")
				.append(jwtClaimsSet.getNotBeforeTime()).append(", iat=").append(jwtClaimsSet.getIssueTime())
				.append(", jti=").append(jwtClaimsSet.getJWTID()).append(", groupIds=").append(getGroupIds())
				.append(", auth_time=").append(getAuthTime()).append(", nonce=").append(getNonce()).append(", at_hash=")
				.append(getAtHash()).append(", customClaims=").append(jwtClaimsSet.getClaims()).append("]")
				.toString();
		// @formatter:on
	}
}
