/*
 * Static helpers in four groups. They load each stored config object, with an empty default when
 * the entry is absent, and read file-based flags from the servlet context. They also validate
 * request JSON for allowed keys and markup, and convert loosely typed JSON values to and from Java
 * types. Each config getter has a form for a change-stream reader and a form for a direct store.
 * The reader form treats a null pair as absent; the store form also treats a missing key as absent
 * and wraps other store errors in JSONException.
 */
package com.ibm.team.jis.lqe.web;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;
import com.ibm.team.jis.lqe.config.pojo.AppConfig;
import com.ibm.team.jis.lqe.config.pojo.DatasetProviderConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IndexerConfig;
import com.ibm.team.jis.lqe.config.pojo.PgsConfig;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo;
import com.ibm.team.jis.lqe.discovery.jts.JtsFriendsHelper;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.rest.DataSourceConfigUtil;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.commons.configuration2.Configuration;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Reads the stored configurations and the file settings, and converts JSON config values.
 * The getters map an absent or null JSON value to the given default; put writes a value only
 * when it is set and (unless defaults are included) differs from its default, so the two are
 * inverse.
 */
public class ConfigUtil {

	/** Markup or script that a label or title may not carry. */
	private static final Pattern XSS_PATTERN = Pattern.compile(
			"[<>]|javascript\\s*:|&#|\\bon[a-z]+\\s*=", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private ConfigUtil() {
	}

	// ---------------------------------------------------------------- stored configurations

	public static AppConfig getAppConfig(IKVStoreReader<ConfigStoreId> reader) throws JSONException {
		byte[] v = read(reader, AppConfig.KEY);
		// A missing entry yields a default-constructed config, so callers never get null.
		return v == null ? new AppConfig() : new AppConfig(v);
	}

	/**
	 * Unlike the reader form, this form can throw JSONException when the store itself fails.
	 */
	public static AppConfig getAppConfig(IKeyValueStore<ConfigStoreId> store) throws JSONException {
		byte[] v = read(store, AppConfig.KEY);
		return v == null ? new AppConfig() : new AppConfig(v);
	}

	public static InboundAuthConfig getInboundAuthConfig(IKVStoreReader<ConfigStoreId> reader) throws JSONException {
		byte[] v = read(reader, InboundAuthConfig.KEY);
		return v == null ? new InboundAuthConfig() : new InboundAuthConfig(v);
	}

	public static InboundAuthConfig getInboundAuthConfig(IKeyValueStore<ConfigStoreId> store) throws JSONException {
		byte[] v = read(store, InboundAuthConfig.KEY);
		return v == null ? new InboundAuthConfig() : new InboundAuthConfig(v);
	}

	public static IndexerConfig getIndexerConfig(IKVStoreReader<ConfigStoreId> reader) throws JSONException {
		byte[] v = read(reader, IndexerConfig.KEY);
		return v == null ? new IndexerConfig() : new IndexerConfig(v);
	}

	public static IndexerConfig getIndexerConfig(IKeyValueStore<ConfigStoreId> store) throws JSONException {
		byte[] v = read(store, IndexerConfig.KEY);
		return v == null ? new IndexerConfig() : new IndexerConfig(v);
	}

	public static DatasetProviderConfig getDatasetProviderConfig(IKVStoreReader<ConfigStoreId> reader) throws JSONException {
		byte[] v = read(reader, DatasetProviderConfig.KEY);
		return v == null ? new DatasetProviderConfig() : new DatasetProviderConfig(v);
	}

	public static DatasetProviderConfig getDatasetProviderConfig(IKeyValueStore<ConfigStoreId> store) throws JSONException {
		byte[] v = read(store, DatasetProviderConfig.KEY);
		return v == null ? new DatasetProviderConfig() : new DatasetProviderConfig(v);
	}

	public static QueryConfig getQueryConfig(IKVStoreReader<ConfigStoreId> reader) throws JSONException {
		byte[] v = read(reader, QueryConfig.KEY);
		return v == null ? new QueryConfig() : new QueryConfig(v);
	}

	public static QueryConfig getQueryConfig(IKeyValueStore<ConfigStoreId> store) throws JSONException {
		byte[] v = read(store, QueryConfig.KEY);
		return v == null ? new QueryConfig() : new QueryConfig(v);
	}

	public static PgsConfig getPgsConfig(IKVStoreReader<ConfigStoreId> reader) throws JSONException {
		byte[] v = read(reader, PgsConfig.KEY);
		return v == null ? new PgsConfig() : new PgsConfig(v);
	}

	public static PgsConfig getPgsConfig(IKeyValueStore<ConfigStoreId> store) throws JSONException {
		byte[] v = read(store, PgsConfig.KEY);
		return v == null ? new PgsConfig() : new PgsConfig(v);
	}

	/**
	 * A null reader behaves like an empty store: it returns null, and callers fall back to
	 * defaults.
	 */
	private static byte[] read(IKVStoreReader<ConfigStoreId> reader, String key) {
		if (reader == null) {
			return null;
		}
		KeyValuePair kvp = reader.get(key);
		return kvp == null ? null : kvp.value;
	}

	private static byte[] read(IKeyValueStore<ConfigStoreId> store, String key) throws JSONException {
		if (store == null) {
			return null;
		}
		// A missing key becomes null, just like a null pair. Any other store failure is rethrown
		// wrapped in JSONException, the only checked exception the getters declare.
		try {
			KeyValuePair kvp = store.get(key);
			return kvp == null ? null : kvp.value;
		} catch (KeyNotFoundException e) {
			return null;
		} catch (KeyValueStoreException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Sets the property whose id is k on whichever of the configs stores it. A key that no
	 * config knows is ignored; a null value resets the property to its default.
	 */
	public static void setValueForKey(IPropertiesConfig appConfig, IPropertiesConfig inboundAuthConfig,
			IPropertiesConfig indexerConfig, IPropertiesConfig datasetProviderConfig, IPropertiesConfig queryConfig,
			IPropertiesConfig pgsConfig, String k, Object v) {
		IConfigPropertyInfo<?> info = ConfigPropertyFactory.FACTORY.getProperty(k);
		if (info == null || info.getStorageConfig() == null) {
			return;
		}
		IPropertiesConfig target;
		// The property's storage config picks which of the six objects receives the value. A null
		// argument in that slot, or a storage kind not listed, means nothing is written.
		switch (info.getStorageConfig()) {
			case APP:
				target = appConfig;
				break;
			case AUTH:
				target = inboundAuthConfig;
				break;
			case INDEXER:
				target = indexerConfig;
				break;
			case DATASET:
				target = datasetProviderConfig;
				break;
			case QUERY:
				target = queryConfig;
				break;
			case PGS:
				target = pgsConfig;
				break;
			default:
				target = null;
		}
		if (target != null) {
			target.set(info.getId(), v == null ? info.getDefaultValue() : v);
		}
	}

	/**
	 * Fills in the auth properties of a data source set to the preconfigured JTS settings, using
	 * the config store and the JTS HTTP context of the servlet context.
	 */
	public static void populateAuthProperties(JSONObject json, ServletContext sc)
			throws JSONException, KeyNotFoundException {
		IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		// With no store, getInboundAuthConfig returns a default config, so the JTS root URL comes
		// from whatever that default holds.
		IInboundAuthConfig inboundAuthConfig = getInboundAuthConfig(store);
		@SuppressWarnings("unchecked")
		Map<String, IHttpContextFactory> httpContextFactoryMap =
				(Map<String, IHttpContextFactory>) sc.getAttribute("lqe.httpContextFactoryMap"); //$NON-NLS-1$
		// A missing factory map gives a null JTS factory, which is handed on to JtsFriendsHelper
		// as is.
		IHttpContextFactory jtsHttpContextFactory =
				httpContextFactoryMap == null ? null : httpContextFactoryMap.get("lqe.httpcontextmap.jts"); //$NON-NLS-1$
		try {
			DataSourceConfigUtil.populateAuthProperties(json, store,
					new JtsFriendsHelper(inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL), jtsHttpContextFactory));
		} catch (IOException e) {
			// IOException from the helper is wrapped, so callers handle only JSON and key errors.
			throw new JSONException(e);
		}
	}

	// ---------------------------------------------------------------- file settings

	/**
	 * True when this application runs as the link index provider: the file setting
	 * lqe.linkIndexProvider, or, when that is unset, the context path /ldx.
	 */
	public static boolean isLinkIndexProvider(ServletContext sc) {
		if (sc == null) {
			return false;
		}
		Configuration fileConfig = (Configuration) sc.getAttribute(Constants.SCATTR_FILECONFIG);
		// containsKey tells unset apart from false, so an explicit false overrides the /ldx
		// context path.
		if (fileConfig != null && fileConfig.containsKey(Constants.CONFIG_LINK_INDEX_PROVIDER)) {
			return fileConfig.getBoolean(Constants.CONFIG_LINK_INDEX_PROVIDER, false);
		}
		String ctx = sc.getContextPath();
		// Compared without regard to case, so /LDX matches too; any other path, or none, gives
		// false.
		return ctx != null && "/ldx".equalsIgnoreCase(ctx); //$NON-NLS-1$
	}

	/**
	 * True when the file setting lqe.use.group.cache turns on the cache of resource groups,
	 * permissions and user groups for queries.
	 */
	public static boolean useGroupCaching(ServletContext sc) {
		if (sc == null) {
			return false;
		}
		Configuration fileConfig = (Configuration) sc.getAttribute(Constants.SCATTR_FILECONFIG);
		// A missing file config or an unset setting means off.
		return fileConfig != null && fileConfig.getBoolean(Constants.CONFIG_GROUP_CACHE, false);
	}

	// ---------------------------------------------------------------- validation

	public static void validateJSONKeys(JSONObject json, List<String> allowedKeys, boolean requireAllFields)
			throws JSONException {
		validateJSONKeys(json, allowedKeys, requireAllFields, false);
	}

	/**
	 * Every key of json must be one of allowedKeys; with requireAllFields every allowed key must
	 * also be present. With ignoreCase the key names are compared regardless of case.
	 */
	public static void validateJSONKeys(JSONObject json, List<String> allowedKeys, boolean requireAllFields,
			boolean ignoreCase) throws JSONException {
		// A null object is treated as empty: no key can be disallowed, but with requireAllFields
		// the first allowed key is reported missing.
		if (json == null) {
			json = new JSONObject();
		}
		for (Object o : json.keySet()) {
			String key = String.valueOf(o);
			// Example: with allowed ["name"], the object {"Name": 1} fails without ignoreCase and
			// passes with it.
			if (!contains(allowedKeys, key, ignoreCase)) {
				throw new JSONException(MessageFormat.format(
						Messages.getServerString("JSONKey.validation.error"), key)); //$NON-NLS-1$
			}
		}
		if (requireAllFields) {
			for (String allowed : allowedKeys) {
				boolean present = false;
				for (Object o : json.keySet()) {
					if (ignoreCase ? allowed.equalsIgnoreCase(String.valueOf(o)) : allowed.equals(o)) {
						present = true;
						break;
					}
				}
				// The first allowed key that is absent throws; with an empty allowedKeys list
				// nothing is required.
				if (!present) {
					throw new JSONException(MessageFormat.format(
							Messages.getServerString("JSONKey.empty"), allowed)); //$NON-NLS-1$
				}
			}
		}
	}

	private static boolean contains(List<String> keys, String key, boolean ignoreCase) {
		for (String k : keys) {
			if (ignoreCase ? k.equalsIgnoreCase(key) : k.equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rejects a value that carries markup or script, with the message of the given key.
	 */
	public static void checkForXSSInput(Object value, String messageKey) throws JSONException {
		// The value's toString is searched, so numbers and other objects are checked too, and find
		// matches anywhere in the text. Example: "a<b" and "OnClick = x" are rejected, while
		// "online" passes because no '=' follows.
		if (value != null && XSS_PATTERN.matcher(value.toString()).find()) {
			throw new JSONException(Messages.getServerString(messageKey));
		}
	}

	// ---------------------------------------------------------------- JSON getters

	public static String getString(JSONObject json, String key, String defaultValue) {
		Object v = value(json, key);
		// Any present non-null value is converted with toString, so the number 5 gives "5".
		return v == null ? defaultValue : v.toString();
	}

	public static Boolean getBoolean(JSONObject json, String key, Boolean defaultValue) {
		Object v = value(json, key);
		// Non-Boolean values go through toBoolean. "TRUE" gives true and other non-empty text
		// gives false, while an empty string gives null, not the default.
		return v == null ? defaultValue : toBoolean(v);
	}

	public static Integer getInteger(JSONObject json, String key, Integer defaultValue) {
		Object v = value(json, key);
		// Converted through toInt: 5.9 gives 5 and "7" gives 7, while text that is not a number
		// throws NumberFormatException.
		return v == null ? defaultValue : toInt(v);
	}

	public static Long getLong(JSONObject json, String key, Long defaultValue) {
		Object v = value(json, key);
		// Converted through toLong, with the same rules as getInteger over the long range.
		return v == null ? defaultValue : toLong(v);
	}

	public static Float getFloat(JSONObject json, String key, Float defaultValue) {
		Object v = value(json, key);
		// Converted through toFloat; blank text gives null, not the default.
		return v == null ? defaultValue : toFloat(v);
	}

	/**
	 * Reads a JSON array of numbers (or a comma separated string) as int[].
	 */
	public static int[] getIntArray(JSONObject json, String key, int[] defaultValue) {
		Object v = value(json, key);
		if (v == null) {
			return defaultValue;
		}
		// Three shapes are accepted: a list such as a JSON array, an int[] already held by the
		// object, or text such as "[1, 2,3]" or "1,2,3".
		if (v instanceof List) {
			List<?> list = (List<?>) v;
			int[] result = new int[list.size()];
			for (int i = 0; i < result.length; i++) {
				// Each element goes through toInt; a null or blank element makes toInt return
				// null, and unboxing that null throws NullPointerException.
				result[i] = toInt(list.get(i));
			}
			return result;
		}
		if (v instanceof int[]) {
			// Returned as is, not copied, so changes to the result reach the array held in the
			// JSON object.
			return (int[]) v;
		}
		String s = v.toString().trim();
		if (s.startsWith("[") && s.endsWith("]")) { //$NON-NLS-1$ //$NON-NLS-2$
			s = s.substring(1, s.length() - 1);
		}
		// "[]" or blank text gives an empty array rather than a parse failure. Parts are trimmed,
		// so "[ 4, 5 ]" gives {4, 5}.
		if (s.trim().isEmpty()) {
			return new int[0];
		}
		String[] parts = s.split(","); //$NON-NLS-1$
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// A non-integer part such as "1.5" throws NumberFormatException; unlike toInt, there
			// is no decimal fallback here.
			result[i] = Integer.parseInt(parts[i].trim());
		}
		return result;
	}

	/**
	 * Reads a JSON object of string values as a map.
	 */
	public static Map<String, String> getStringMap(JSONObject json, String key, Map<String, String> defaultValue) {
		Object v = value(json, key);
		// Absent keys and non-map values return the default.
		if (!(v instanceof Map)) {
			return defaultValue;
		}
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
			// Keys and values are turned into strings, and a null value stays null. The result is
			// a new map, so later changes to it do not touch the JSON.
			result.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
		}
		return result;
	}

	private static Object value(JSONObject json, String key) {
		// A null json, a null key and a missing key all give null, which the getters turn into
		// their defaults.
		if (json == null || key == null || !json.containsKey(key)) {
			return null;
		}
		return json.opt(key);
	}

	// ---------------------------------------------------------------- JSON put

	public static void put(JSONObject json, String key, Object value, Object defaultValue) throws JSONException {
		put(json, key, value, defaultValue, false);
	}

	/**
	 * Writes value under key unless it is null or, without includeDefaultValues, equal to
	 * defaultValue. Maps are written as JSON objects and arrays as JSON arrays.
	 */
	public static void put(JSONObject json, String key, Object value, Object defaultValue, boolean includeDefaultValues)
			throws JSONException {
		// A null value is never written, so an existing entry under key is left untouched.
		if (value == null) {
			return;
		}
		// Example: value 30 with default 30L compares equal as integers, and value 30 with default
		// 30.0 compares equal as doubles, so neither is written.
		if (!includeDefaultValues && isSame(value, defaultValue)) {
			return;
		}
		// int[] is copied element by element into a JSONArray, which getIntArray reads back
		// through its list branch.
		if (value instanceof int[]) {
			JSONArray array = new JSONArray();
			for (int i : (int[]) value) {
				array.add(Integer.valueOf(i));
			}
			json.put(key, array);
		} else if (value instanceof Map && !(value instanceof JSONObject)) {
			// Plain maps are copied into a new JSONObject with string keys; a JSONObject skips
			// this branch and is stored as is.
			JSONObject obj = new JSONObject();
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> e = it.next();
				obj.put(String.valueOf(e.getKey()), e.getValue());
			}
			json.put(key, obj);
		} else {
			json.put(key, value);
		}
	}

	private static boolean isSame(Object value, Object defaultValue) {
		// A null default never matches, so any non-null value is written.
		if (defaultValue == null) {
			return false;
		}
		if (value instanceof int[] && defaultValue instanceof int[]) {
			return Arrays.equals((int[]) value, (int[]) defaultValue);
		}
		if (value instanceof Number && defaultValue instanceof Number) {
			// Two integral types compare as long, so Integer 3 equals Long 3. Otherwise the values
			// compare as doubles, so Float 0.1f differs from Double 0.1, because the float widens
			// to 0.10000000149011612.
			if (isIntegral(value) && isIntegral(defaultValue)) {
				return ((Number) value).longValue() == ((Number) defaultValue).longValue();
			}
			return ((Number) value).doubleValue() == ((Number) defaultValue).doubleValue();
		}
		// Other types use equals, so Boolean.TRUE matches Boolean.TRUE but the string "true" does
		// not.
		return value.equals(defaultValue);
	}

	private static boolean isIntegral(Object n) {
		// Types not listed here, such as BigInteger or AtomicLong, compare through doubleValue.
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	// ---------------------------------------------------------------- conversions

	public static String toString(Object value) {
		// Null stays null rather than becoming the text "null".
		return value == null ? null : value.toString();
	}

	public static Integer toInt(Object value) {
		if (value == null) {
			return null;
		}
		// Numbers are narrowed with intValue, which truncates 7.9 to 7.
		if (value instanceof Number) {
			return Integer.valueOf(((Number) value).intValue());
		}
		String s = value.toString().trim();
		// Blank text gives null, not zero.
		if (s.isEmpty()) {
			return null;
		}
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			// Decimal text falls back to double parsing and truncates, so "2.7" gives 2 and "1e3"
			// gives 1000; other text throws NumberFormatException from parseDouble.
			return Integer.valueOf((int) Double.parseDouble(s));
		}
	}

	public static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return Long.valueOf(((Number) value).longValue());
		}
		String s = value.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			// Same fallback as toInt, so "2.7" gives 2; integers too large for a double to hold
			// exactly lose precision on this path.
			return Long.valueOf((long) Double.parseDouble(s));
		}
	}

	public static Boolean toBoolean(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String s = value.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" give false.
		return Boolean.valueOf(s);
	}

	public static Float toFloat(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return Float.valueOf(((Number) value).floatValue());
		}
		String s = value.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		// There is no fallback: text that is not a float throws NumberFormatException.
		return Float.valueOf(s);
	}
}
