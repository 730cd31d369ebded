/*
 * Backs up the pairs of a key-value store to a single JSON-lines file in a backup directory, and
 * loads them back. The export methods query the store once per key pattern and pass every pair
 * through writePair into that file. They then return a manifest object built by manifest. The
 * import methods take that manifest back, open the file it names through read, and turn each line
 * into a pair with readPair. They keep only the keys that match one of the patterns. The plain
 * variants read and write pair by pair, while the metric variants page the export and group the
 * import into batches of 1000.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.KVStoreBufferedReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Copies the pairs of a key-value store to and from a backup directory. The pairs are written to
 * one file, one JSON object a line with the key, the Base64 value and the change time; the
 * returned manifest entry names the file, the key patterns and the number of pairs.
 */
final class StoreUtils {

	/**
	 * Written as the file name into every manifest, and used by read when a manifest has no file
	 * entry.
	 */
	static final String DATA_FILE = "pairs.json"; //$NON-NLS-1$
	private static final String FILE = "file"; //$NON-NLS-1$
	private static final String COUNT = "count"; //$NON-NLS-1$
	private static final String KEY_LIKES = "keyLikes"; //$NON-NLS-1$
	/**
	 * Single-letter field names keep each line short, since a line is written for every pair.
	 */
	private static final String KEY = "k"; //$NON-NLS-1$
	private static final String VALUE = "v"; //$NON-NLS-1$
	private static final String TIME = "t"; //$NON-NLS-1$

	private StoreUtils() {
	}

	/**
	 * Writes the pairs whose keys match the patterns.
	 */
	static JSONObject exportKeyValueStore(IKeyValueStore<?> store, List<String> keyLikes, File destination) throws IOException {
		// FileOutputStream creates or truncates DATA_FILE inside destination, so destination must
		// be an existing directory.
		final Writer out = open(destination);
		long count = 0;
		try {
			for (String keyLike : keyLikes) {
				// There is no de-duplication: a pair whose key matches two patterns is written
				// twice and counted twice.
				for (KeyValuePair kvp : store.find(keyLike, null, null)) {
					writePair(out, kvp);
					count++;
				}
			}
		}
		finally {
			// The file is closed even when find or a write throws, and then the exception
			// propagates without a manifest.
			out.close();
		}
		return manifest(keyLikes, count);
	}

	/**
	 * Writes the pairs whose keys match the patterns, reading batchSize pairs at a time.
	 */
	static JSONObject exportMetricStore(IKeyValueStore<?> store, List<String> keyLikes, File destination, long batchSize) throws IOException {
		final Writer out = open(destination);
		long count = 0;
		try {
			for (String keyLike : keyLikes) {
				int offset = 0;
				List<KeyValuePair> batch;
				do {
					// Paging advances offset by the size of each returned batch and stops at the
					// first batch shorter than batchSize. For example, with batchSize 1000 and
					// 2500 pairs the batches are 1000, 1000 and 500. With exactly 2000 pairs, a
					// third call returns 0 pairs and ends the loop.
					batch = store.find(keyLike, offset, (int) batchSize);
					for (KeyValuePair kvp : batch) {
						writePair(out, kvp);
						count++;
					}
					offset += batch.size();
				} while (batch.size() == batchSize);
			}
		}
		finally {
			out.close();
		}
		return manifest(keyLikes, count);
	}

	/**
	 * Writes back the saved pairs whose keys match the patterns, keeping their change times; the
	 * node ids in nodeReplaces are replaced in the keys.
	 */
	static void importKeyValueStore(JSONObject configManifest, List<String> keyLikes, Map<String, String> nodeReplaces,
			File configDir, IKeyValueStore<?> store) throws IOException, JSONException {
		// The patterns are compiled once and applied to every line, so a backup can be restored
		// partially by passing fewer patterns than were exported.
		final List<Pattern> patterns = patterns(keyLikes);
		final BufferedReader in = read(configManifest, configDir);
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// readPair applies the node id replacements before the pattern test, so the
				// patterns must match the rewritten keys.
				final KeyValuePair kvp = readPair(line, nodeReplaces);
				if (kvp != null && matches(patterns, kvp.key)) {
					// forceSet is given the saved timestamp, so restored pairs keep their
					// export-time change times.
					store.forceSet(kvp.key, kvp.value, kvp.timestamp);
				}
			}
		}
		finally {
			in.close();
		}
	}

	/**
	 * Like importKeyValueStore, but adds the pairs in batches; pairs already in the store are
	 * kept.
	 */
	static void importMetricStore(JSONObject configManifest, List<String> keyLikes, Map<String, String> nodeReplaces,
			File configDir, IKeyValueStore<?> store) throws IOException, JSONException {
		final List<Pattern> patterns = patterns(keyLikes);
		final BufferedReader in = read(configManifest, configDir);
		try {
			final List<KeyValuePair> batch = new ArrayList<KeyValuePair>();
			String line;
			while ((line = in.readLine()) != null) {
				final KeyValuePair kvp = readPair(line, nodeReplaces);
				if (kvp != null && matches(patterns, kvp.key)) {
					batch.add(kvp);
					// The batch is flushed every 1000 matching pairs, and the remainder is flushed
					// after the loop. A JSONException on a bad line stops the import, and any
					// batches already added stay in the store.
					if (batch.size() >= 1000) {
						store.add(batch);
						batch.clear();
					}
				}
			}
			if (!batch.isEmpty()) {
				store.add(batch);
			}
		}
		finally {
			in.close();
		}
	}

	private static Writer open(File destination) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(destination, DATA_FILE)), StandardCharsets.UTF_8));
	}

	private static BufferedReader read(JSONObject configManifest, File configDir) throws IOException {
		// Defaults to DATA_FILE when the manifest has no file entry.
		final String fileName = configManifest.optString(FILE, DATA_FILE);
		return new BufferedReader(new InputStreamReader(new FileInputStream(new File(configDir, fileName)), StandardCharsets.UTF_8));
	}

	private static JSONObject manifest(List<String> keyLikes, long count) throws IOException {
		try {
			final JSONObject json = new JSONObject();
			json.put(FILE, DATA_FILE);
			json.put(COUNT, count);
			json.put(KEY_LIKES, new JSONArray(keyLikes));
			return json;
		}
		catch (JSONException e) {
			// Wrapping JSONException lets callers of the export methods handle only IOException.
			throw new IOException(e);
		}
	}

	private static void writePair(Writer out, KeyValuePair kvp) throws IOException {
		try {
			final JSONObject json = new JSONObject();
			json.put(KEY, kvp.key);
			// The value is raw bytes, so it is Base64 encoded to fit in a JSON string.
			json.put(VALUE, Base64.getEncoder().encodeToString(kvp.value));
			// A pair with no timestamp is stamped with the export time, so every line has a time
			// and readPair can always call getLong on it.
			json.put(TIME, kvp.timestamp == null ? System.currentTimeMillis() : kvp.timestamp.getTime());
			out.write(json.toString());
			out.write('\n');
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static KeyValuePair readPair(String line, Map<String, String> nodeReplaces) throws JSONException {
		// Blank or whitespace-only lines give null, and the import methods skip them.
		if (line.trim().isEmpty()) {
			return null;
		}
		final JSONObject json = new JSONObject(line);
		String key = json.getString(KEY);
		if (nodeReplaces != null) {
			for (Map.Entry<String, String> replace : nodeReplaces.entrySet()) {
				// Every occurrence of each map key is replaced, one entry after another in map
				// iteration order. For example, with node1 mapped to node2, the key "node1/x"
				// becomes "node2/x". If one replacement produces text that another entry replaces,
				// the result depends on that order.
				key = key.replace(replace.getKey(), replace.getValue());
			}
		}
		// A line without k, v or t, or with a v that is not Base64, throws instead of being
		// skipped.
		return new KeyValuePair(key, 1L, Base64.getDecoder().decode(json.getString(VALUE)), new Timestamp(json.getLong(TIME)));
	}

	private static List<Pattern> patterns(List<String> keyLikes) {
		final List<Pattern> patterns = new ArrayList<Pattern>(keyLikes.size());
		for (String keyLike : keyLikes) {
			patterns.add(KVStoreBufferedReader.toPattern(keyLike));
		}
		return patterns;
	}

	private static boolean matches(List<Pattern> patterns, String key) {
		for (Pattern pattern : patterns) {
			// matches() tests the whole key, not a substring. With an empty pattern list, nothing
			// is imported.
			if (pattern.matcher(key).matches()) {
				return true;
			}
		}
		return false;
	}
}
