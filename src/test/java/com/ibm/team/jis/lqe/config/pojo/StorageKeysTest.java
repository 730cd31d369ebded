/*
 * Checks the store key classes against a local model of SQL LIKE. Each key's toString must parse
 * back through fromKey, and a key built with "%" in some parts must match exactly those keys that
 * agree in the remaining parts. The like helper turns a LIKE pattern into a regular expression, so
 * the checks run without a database.
 */
package com.ibm.team.jis.lqe.config.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The store keys are read back with fromKey and searched with SQL LIKE patterns built by putting
 * "%" into a key part.
 */
public class StorageKeysTest {

	/** SQL LIKE as the key-value store applies it. */
	private static boolean like(String value, String pattern) {
		// % becomes .* and _ becomes a single dot, and every other character is quoted so that
		// dots and slashes in URLs match literally. For example, "a%_" turns into \Qa\E.*. and
		// there is no escape character.
		StringBuilder regex = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			if (ch == '%') {
				regex.append(".*");
			} else if (ch == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		// DOTALL lets % and _ match line breaks too, and matches() requires the whole value to fit
		// the pattern.
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
	}

	@Test
	public void memberErrorKeyRoundTripsAndMatchesItsPatterns() {
		String key = new MemberErrorKey("n1", "https://h/trs", "skipped", "https://h/r/1").toString();
		MemberErrorKey parsed = MemberErrorKey.fromKey(key);
		assertEquals("n1", parsed.getNodeId());
		assertEquals("https://h/trs", parsed.getTrsUrl());
		assertEquals("skipped", parsed.getType());
		assertEquals("https://h/r/1", parsed.getResourceUrl());

		// The trailing % lets a longer key that starts with these parts still match.
		assertTrue(like(key, new MemberErrorKey("n1", "https://h/trs", "%", "https://h/r/1").toString() + "%"));
		assertTrue(like(key, new MemberErrorKey("%", "%", "skipped", "%").toString()));
		assertFalse(like(key, new MemberErrorKey("n1", "https://h/trs", "error", "%").toString()));
		assertFalse(like(key, new MemberErrorKey("n2", "%", "%", "%").toString()));
	}

	@Test
	public void httpMemberErrorKeysAreFoundAsMemberErrorsOfTheirResource() {
		String key = new HttpMemberErrorKey("n1", "t", "skipped", "r", 404).toString();
		// The member error pattern plus a trailing % matches, so the HTTP key's text begins with
		// the same four parts.
		assertTrue(like(key, new MemberErrorKey("n1", "t", "%", "r").toString() + "%"));
		// The status is given as the string "%" so that any status matches.
		assertTrue(like(key, new HttpMemberErrorKey("n1", "t", "skipped", "r", "%").toString()));
		assertEquals("404", HttpMemberErrorKey.fromKey(key).getHttpStatus());
	}

	@Test
	public void accessContextErrorKeysSeparateTheirTypes() {
		String acl = new AccessContextErrorKey("t", "acl", "u").toString();
		assertEquals("acl", AccessContextErrorKey.fromKey(acl).getType());
		assertTrue(like(acl, new AccessContextErrorKey("t", "%", "u").toString()));
		assertFalse(like(acl, new AccessContextErrorKey("t", "acsynch", "%").toString()));
	}

	@Test
	public void partitionKeysAreFoundByTheWildcardKeyAndNamedAsTheDatasets() {
		String pattern = new DataPartitionConfigKey("%").toString();
		for (DataPartitionConfigKey k : new DataPartitionConfigKey[] { DataPartitionConfigKey.DEFAULT_KEY, DataPartitionConfigKey.SHAPE_KEY,
				DataPartitionConfigKey.HISTORY_KEY, DataPartitionConfigKey.VERSION_KEY }) {
			assertTrue(like(k.toString(), pattern));
			// fromKey must give back a key equal to the constant, not merely one with the same
			// text.
			assertEquals(k, DataPartitionConfigKey.fromKey(k.toString()));
		}
		assertEquals("default", DataPartitionConfigKey.DEFAULT_KEY.getName());
		assertEquals("shapes", DataPartitionConfigKey.SHAPE_KEY.getName());
		assertEquals("history", DataPartitionConfigKey.HISTORY_KEY.getName());
		assertEquals(new DataPartitionConfigKey("default").toString(), DataPartitionConfigKey.DEFAULT_KEY.toString());
	}

	@Test
	public void keysOfDifferentKindsDoNotMatchEachOther() {
		String wildcard = new HistoryMetricExecutionConfigKey("%").toString();
		assertTrue(like(new HistoryMetricExecutionConfigKey("date_execution").toString(), wildcard));
		// The two history key kinds must produce text different enough that one's wildcard never
		// finds the other.
		assertFalse(like(new HistoryMetricConfigKey("Date").toString(), wildcard));
		assertFalse(like(new UserPreferencesKey("bob").toString(), new AccessTokenKey("%", "%").toString()));
		AccessTokenKey token = AccessTokenKey.fromKey(new AccessTokenKey("bob", "https://h/trs").toString());
		assertEquals("bob", token.getUserId());
		assertEquals("https://h/trs", token.getTrsUrl());
	}
}
