/*
 * Tests ConfigUtil, the helpers that store settings in JSON and read them back. The put overloads
 * leave out values equal to their default unless asked to include them, and the typed getters fall
 * back to a default and convert values sent as text. validateJSONKeys checks a request's keys
 * against an allowed list, checkForXSSInput refuses markup in labels, and two flags are read from
 * the file config attribute of a servlet context.
 */
package com.ibm.team.jis.lqe.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

public class ConfigUtilTest {

    @Test
    public void defaultsAreLeftOutOfStorageAndReadBack() throws Exception {
        // Only maxThreads differs from its default; equal values, nulls and equal-content arrays
        // are all left out, so one member is stored.
        JSONObject json = new JSONObject();
        ConfigUtil.put(json, "refreshRate", Long.valueOf(60), Long.valueOf(60));
        ConfigUtil.put(json, "maxThreads", Integer.valueOf(4), Integer.valueOf(2));
        ConfigUtil.put(json, "label", null, null);
        ConfigUtil.put(json, "skippable", new int[] { 1, 2 }, new int[] { 1, 2 });
        assertEquals(1, json.size());

        // Reparsing the text checks what the getters do with parsed JSON, not the original boxed
        // objects.
        JSONObject stored = new JSONObject(json.toString());
        // The getters fall back to the given default for members that were left out.
        assertEquals(Long.valueOf(60), ConfigUtil.getLong(stored, "refreshRate", 60L));
        assertEquals(Integer.valueOf(4), ConfigUtil.getInteger(stored, "maxThreads", 2));
        assertEquals(null, ConfigUtil.getString(stored, "label", null));
        assertArrayEquals(new int[] { 1, 2 }, ConfigUtil.getIntArray(stored, "skippable", new int[] { 1, 2 }));
    }

    @Test
    public void includingDefaultsWritesEveryValueAndCollectionsRoundTrip() throws Exception {
        JSONObject json = new JSONObject();
        Map<String, String> retry = new HashMap<String, String>();
        retry.put("503", "3");
        // The fifth argument true writes the value even when it equals the default or the default
        // is null.
        ConfigUtil.put(json, "continue", Boolean.TRUE, Boolean.TRUE, true);
        ConfigUtil.put(json, "retryable", new int[] { 500, 503 }, new int[0], true);
        ConfigUtil.put(json, "retryParams", retry, null, true);

        JSONObject stored = new JSONObject(json.toString());
        assertTrue(ConfigUtil.getBoolean(stored, "continue", false));
        assertArrayEquals(new int[] { 500, 503 }, ConfigUtil.getIntArray(stored, "retryable", null));
        // A string-to-string map is stored as a JSON object and read back as the same map.
        assertEquals(retry, ConfigUtil.getStringMap(stored, "retryParams", null));
    }

    @Test
    public void valuesSentAsTextAreConverted() throws Exception {
        // Every value is a string, so each getter must convert it to its own type.
        JSONObject json = new JSONObject("{\"a\":\"5\",\"b\":\"true\",\"c\":\"1.5\",\"d\":\"\"}");
        assertEquals(Integer.valueOf(5), ConfigUtil.getInteger(json, "a", 0));
        assertTrue(ConfigUtil.getBoolean(json, "b", false));
        assertEquals(Float.valueOf(1.5f), ConfigUtil.getFloat(json, "c", 0f));
        // An empty string converts to null, not zero.
        assertEquals(null, ConfigUtil.toInt(""));
        assertEquals(Long.valueOf(7), ConfigUtil.toLong(Integer.valueOf(7)));
    }

    @Test
    public void onlyAllowedKeysPassAndRequiredOnesMustBePresent() throws Exception {
        List<String> allowed = Arrays.asList("url", "label");
        // A subset of the allowed keys passes when they are not all required.
        ConfigUtil.validateJSONKeys(new JSONObject("{\"url\":\"x\"}"), allowed, false);
        try {
            ConfigUtil.validateJSONKeys(new JSONObject("{\"url\":\"x\",\"other\":1}"), allowed, false);
            fail("unknown key accepted");
        } catch (JSONException expected) {
            // The error message names the key that is not allowed.
            assertTrue(expected.getMessage().contains("other"));
        }
        try {
            ConfigUtil.validateJSONKeys(new JSONObject("{\"url\":\"x\"}"), allowed, true);
            fail("missing key accepted");
        } catch (JSONException expected) {
            // With the third argument true every allowed key is required, and the message names
            // the missing one.
            assertTrue(expected.getMessage().contains("label"));
        }
        // The fourth argument true matches keys regardless of case, so URL passes as url.
        ConfigUtil.validateJSONKeys(new JSONObject("{\"URL\":\"x\"}"), allowed, false, true);
    }

    @Test
    public void markupInLabelsIsRejected() throws Exception {
        // Plain text with parentheses is accepted; the second argument goes with the error.
        ConfigUtil.checkForXSSInput("Work items (CCM)", "TrsConfigServlet.invalidTRSLabel");
        // A script tag, a javascript: URL and a quote that escapes an attribute must each throw
        // JSONException.
        for (String bad : new String[] { "<script>alert(1)</script>", "javascript:alert(1)", "x\" onmouseover=alert(1)" }) {
            try {
                ConfigUtil.checkForXSSInput(bad, "TrsConfigServlet.invalidTRSLabel");
                fail(bad);
            } catch (JSONException expected) {
                // rejected
            }
        }
    }

    @Test
    public void linkIndexProviderFromSettingElseFromContextPath() {
        BaseConfiguration file = new BaseConfiguration();
        // With no setting, the context path decides: /ldx is a link index provider and /lqe is
        // not.
        assertTrue(ConfigUtil.isLinkIndexProvider(context("/ldx", file)));
        assertFalse(ConfigUtil.isLinkIndexProvider(context("/lqe", file)));
        // The lqe.linkIndexProvider setting overrides the path in both directions.
        file.setProperty("lqe.linkIndexProvider", "true");
        assertTrue(ConfigUtil.isLinkIndexProvider(context("/lqe", file)));
        file.setProperty("lqe.linkIndexProvider", "false");
        assertFalse(ConfigUtil.isLinkIndexProvider(context("/ldx", file)));

        // Group caching stays off until lqe.use.group.cache is true.
        assertFalse(ConfigUtil.useGroupCaching(context("/lqe", file)));
        file.setProperty("lqe.use.group.cache", "true");
        assertTrue(ConfigUtil.useGroupCaching(context("/lqe", file)));
    }

    /**
     * The proxy answers only getContextPath and getAttribute for lqe.fileconfig; every other call
     * returns null, which throws NullPointerException for a method with a primitive return type,
     * so ConfigUtil must use no other context method here.
     */
    private static ServletContext context(final String path, final Object fileConfig) {
        return (ServletContext) Proxy.newProxyInstance(ConfigUtilTest.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getContextPath")) {
                            return path;
                        }
                        if (method.getName().equals("getAttribute") && "lqe.fileconfig".equals(args[0])) {
                            return fileConfig;
                        }
                        return null;
                    }
                });
    }
}
