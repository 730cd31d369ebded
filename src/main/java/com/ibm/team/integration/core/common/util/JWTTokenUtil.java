/*
 * Signs JSON payloads into compact HS256 JWS tokens and parses such tokens back into JsaClaims,
 * checking the HMAC only when a key is given. It also computes and compares the at_hash value of
 * an access token, and splits whitespace-separated strings into lists. Every method is static and
 * reads the same static algorithm and length fields, so changing one of them changes signing,
 * verification and hashing together.
 */
package com.ibm.team.integration.core.common.util;

import com.ibm.team.integration.core.common.json.JSONArray;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.minidev.json.JSONObject;

import org.apache.commons.codec.binary.Base64;

public class JWTTokenUtil {

	private static String _tokenSigningAlg = "SHA-256";
	/**
	 * Count of leading digest bytes kept for at_hash, here half of the 32-byte SHA-256 digest. It
	 * must not exceed the digest length, or arraycopy throws.
	 */
	private static int _leftMostTokenBytes = 16;
	private static JWSAlgorithm _jwtSigningAlg = JWSAlgorithm.HS256;
	private static final String UTF8 = "UTF-8";

	public static String createAndSerializeJWTTokenPayload(JSONObject payloadAsJson, String key) throws JOSEException {
		if (payloadAsJson == null) {
			throw new IllegalArgumentException("payloadAsJson must not be null");
		}
		if (key == null) {
			throw new IllegalArgumentException("key must not be null");
		}
		try {
			Payload payload = new Payload(payloadAsJson);

			// Create JWS header with HS256 algorithm
			JWSHeader header = new JWSHeader.Builder(_jwtSigningAlg).contentType("application/json")
					.type(new JOSEObjectType("JWS")).build();

			// Create JWS object
			JWSObject jwsObject = new JWSObject(header, payload);

			// Create HMAC signer
			JWSSigner signer = new MACSigner(key.getBytes(UTF8));
			// Apply the HMAC protection
			jwsObject.sign(signer);
			return jwsObject.serialize();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 
	 * @param jwtToken compact JWT token
	 * @param key      key used for the signature verification of the token. If null
	 *                 then skip signature verification (i.e. this function won't
	 *                 throw an IllegalStateException for an invalidated signature).
	 *                 
	 * @return The parsed JWT token as a JSA token
	 * @throws ParseException
	 * @throws JOSEException
	 */
	public static JsaClaims parseAndVerifyJWTToken(String jwtToken, String key) throws ParseException, JOSEException {
		JWSObject jwsObject;

		jwsObject = JWSObject.parse(jwtToken);
		// With a null key the signature is never checked and the payload is read as it stands.
		if (key != null) {
			// Create an HMAC verifier
			JWSVerifier verifier;
			try {
				verifier = new MACVerifier(key.getBytes(UTF8));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			// Verify the HMAC
			boolean verified = jwsObject.verify(verifier);
			if (!verified) {
				// A signature mismatch surfaces as an IllegalStateException with no message,
				// separate from the ParseException thrown for a malformed token.
				throw new IllegalStateException();
			}
		}
		return JsaClaims.parse(jwsObject.getPayload().toJSONObject());
	}

	public static boolean verifyAccessTokenHash(String accessToken, String userAtHash) {
		String calculatedAtHash = createAccessTokenHash(accessToken);

		// The comparison is exact and case-sensitive. A null userAtHash always gives false.
		return calculatedAtHash.equals(userAtHash);
	}

	/**
	 * Base64url-encodes (unpadded) the left-most bytes of the SHA-256 digest of the access token.
	 * 
	 * @param accessToken
	 * @return
	 */
	public static String createAccessTokenHash(String accessToken) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(_tokenSigningAlg);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(String.format("Unexpected digest error creating token hash: %s", e.getMessage()));
		}
		// Example: any token gives a 32-byte digest, and its first 16 bytes encode to 22 base64url
		// characters because the URL-safe encoder omits '=' padding.
		byte[] tokenBytes = digest.digest(accessToken.getBytes(StandardCharsets.UTF_8));
		byte[] lhs = new byte[_leftMostTokenBytes];
		System.arraycopy(tokenBytes, 0, lhs, 0, _leftMostTokenBytes);
		return Base64.encodeBase64URLSafeString(lhs);
	}

	public static List<String> parseSpaceSeparatedAsList(String incomingString) {
		// The default StringTokenizer delimiters are space, tab, newline, carriage return and form
		// feed, so runs of whitespace never yield empty entries. "a  b\tc" gives [a, b, c], and ""
		// gives an empty list.
		StringTokenizer st = new StringTokenizer(incomingString);
		List<String> list = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String groupId = st.nextToken();
			groupId = groupId.trim();
			list.add(groupId);
		}
		return list;
	}

	/**
	 * Splits the same way as parseSpaceSeparatedAsList, but collects the tokens into the project's
	 * own JSONArray type.
	 */
	public static JSONArray parseSpaceSeparatedJSONArray(String incomingString) {
		JSONArray jsonArray = new JSONArray();
		StringTokenizer st = new StringTokenizer(incomingString);
		while (st.hasMoreTokens()) {
			String groupId = st.nextToken();
			groupId = groupId.trim();
			jsonArray.add(groupId);
		}
		return jsonArray;
	}
}
