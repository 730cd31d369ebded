/*
 * Builds the application context once, in setUp, from a temporary folder holding an app and a
 * runtime properties file. It passes in a ServletContext made by a dynamic proxy, whose attributes
 * live in a static map. The tests then read AppConfiguration, RunTimeConfiguration and those
 * attributes to check loaded values, defaults, encoded secrets and the registered extender. One
 * test builds again into a second folder through the same context, and test order is not fixed, so
 * checks are written to hold either way. tearDown cleans the context and clears the singleton so
 * other test classes start empty.
 */
package com.ibm.team.integration.reporting.common.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.extensions.IBaseContextBuilderExtender;
import com.ibm.team.integration.reporting.common.serverrename.ServerRenameConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up of the application's context from a settings folder. AppConfiguration keeps the first
 * settings folder it is given, so all cases share one folder.
 */
public class BaseContextBuilderTest {

	/**
	 * The folder given to the first buildContext; tests compare against it.
	 */
	private static File configDir;
	/**
	 * Backs the proxy's getAttribute, setAttribute and removeAttribute, so tests can see what
	 * buildContext stored.
	 */
	private static final Map<String, Object> attributes = new HashMap<String, Object>();
	private static ServletContext servletContext;

	/** Extender named by the init parameter; records that it was called. */
	public static class RecordingExtender implements IBaseContextBuilderExtender {
		/**
		 * Static, because the builder makes its own instance from the class name in the init
		 * parameter, and the test has no reference to it.
		 */
		static int built;
		static int cleaned;

		public void buildContext(String configDir, String appName, ServletContext sc) {
			built++;
		}

		public void updateServletContextByJTSRegistration(ServletContext sc) {
		}

		public void cleanupContext(ServletContext sc) {
			cleaned++;
		}

		public void processServerRename(ServletContext sc, ServerRenameConfig config) {
		}

		public void addDataSourceApplicationURLs(List<String> urls, ServletContext sc) {
		}

		public String getDbLocation() {
			return null;
		}

		/**
		 * A fixed non-null value lets a test check that getMetadataLocation reads through the
		 * extender.
		 */
		public String getMetadataLocation() {
			return "meta";
		}

		public void updateEndpointStrings(ServletContext sc) {
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		configDir = Files.createTempDirectory("rsconf").toFile();
		final File webapp = Files.createTempDirectory("rsweb").toFile();
		// Gives getRealPath a real WEB-INF/servicesStore folder under the temporary webapp.
		new File(webapp, "WEB-INF/servicesStore").mkdirs();
		servletContext = (ServletContext) Proxy.newProxyInstance(BaseContextBuilderTest.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) {
						String n = m.getName();
						// Only the extender parameter has a value; every other init parameter
						// reads null.
						if (n.equals("getInitParameter")) return BaseContextBuilder.EXTENDER_PARAM.equals(a[0]) ? RecordingExtender.class.getName() : null;
						if (n.equals("getAttribute")) return attributes.get(a[0]);
						if (n.equals("setAttribute")) attributes.put((String) a[0], a[1]);
						if (n.equals("removeAttribute")) attributes.remove(a[0]);
						if (n.equals("getRealPath")) return new File(webapp, (String) a[0]).getPath();
						// Every other method answers null; one returning a primitive would throw a
						// NullPointerException when unboxed.
						return null;
					}
				});
		Properties app = new Properties();
		// Ends with '/', and the app URL check expects the app name appended after it.
		app.setProperty("server.root.url", "https://reports.example.org:9443/");
		app.setProperty("query.results.limit", "1234");
		app.setProperty("oauth.consumer.key", "rs-key");
		app.setProperty("oauth.consumer.secret", "rs-secret");
		store(app, new File(configDir, ServletConstants.CONFIG_FILE_NAME));
		Properties runtime = new Properties();
		// The test expects 7000 from this 7, so the value is read as seconds and held in
		// milliseconds.
		runtime.setProperty("connectionTimeout", "7");
		store(runtime, new File(configDir, ServletConstants.RUNTIME_CONFIG_FILE_NAME));

		// Clears leftover singleton state from earlier test classes before the app is named and
		// built.
		AppConfiguration.getInstance().clearAllProperties();
		AppConfiguration.getInstance().setAppName("rs");
		// The one build that all tests share; the extender and stores it registers serve every
		// case.
		BaseContextBuilder.buildContext(configDir.getPath(), "rs", servletContext);
	}

	@AfterClass
	public static void tearDown() {
		BaseContextBuilder.cleanupContext(servletContext);
		AppConfiguration.getInstance().clearAllProperties();
	}

	private static void store(Properties props, File file) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}

	private static Properties load(File file) throws Exception {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	@Test
	public void settingsComeFromTheConfiguredFolder() {
		AppConfiguration config = AppConfiguration.getInstance();
		assertEquals(configDir, config.getAppConfigFolder());
		// From query.results.limit in the app file.
		assertEquals(1234, config.getQueryResultsLimit());
		// The root URL with the app name and a '/' appended: ".../" plus "rs" gives ".../rs/".
		assertEquals("https://reports.example.org:9443/rs/", config.getAppURL());
		assertEquals(7000, RunTimeConfiguration.getInstance().getConnectionTimeout());
		// defaults for what the file leaves out
		assertEquals("SAMEORIGIN", config.getApplicationXFrameOptions());
		assertFalse(config.isDerbyDbSupported());
	}

	@Test
	public void secretsAreStoredEncodedAndReadPlain() throws Exception {
		Properties onDisk = load(new File(configDir, ServletConstants.CONFIG_FILE_NAME));
		// buildContext wrote the secret back to disk encoded, yet the getter returns it plain.
		assertTrue(onDisk.getProperty("oauth.consumer.secret").startsWith("{AES}"));
		assertEquals("rs-secret", AppConfiguration.getInstance().getOauthConsumerPoperties().consumerSecret);
		assertTrue(new File(configDir, "app.key").isFile());
		// a second start reads the encoded file back
		AppConfiguration.getInstance().loadProperties(new File(configDir, ServletConstants.CONFIG_FILE_NAME).getPath());
		assertEquals("rs-key", AppConfiguration.getInstance().getOauthConsumerPoperties().consumerKey);
	}

	@Test
	public void extenderAndStoresAreRegisteredInTheContext() {
		// At least one rather than exactly one, because missingSettingsFileIsCreated may build
		// again first.
		assertTrue(RecordingExtender.built >= 1);
		assertSame(BaseContextBuilder.getContextExtender(servletContext), attributes.get(BaseContextBuilder.EXTENDER_KEY));
		assertEquals("meta", BaseContextBuilder.getMetadataLocation(servletContext));
		assertNotNull(attributes.get(ServletConstants.SERVICE_STORE_KEY));
	}

	@Test
	public void missingSettingsFileIsCreated() throws Exception {
		File other = Files.createTempDirectory("rsconf2").toFile();
		// A second build into an empty folder through the same context, which overwrites
		// attributes that later tests may read.
		BaseContextBuilder.buildContext(other.getPath(), "rs", servletContext);
		File created = new File(other, ServletConstants.CONFIG_FILE_NAME);
		assertTrue(created.isFile());
		// settings already held stay, and secrets are written encoded
		assertEquals(1234, AppConfiguration.getInstance().getQueryResultsLimit());
		assertTrue(load(created).getProperty("oauth.consumer.secret").startsWith("{AES}"));
	}

	@Test
	public void settingsFolderFallsBackToJazzHome() {
		String old = System.getProperty("JAZZ_HOME");
		// JAZZ_HOME is given as a file URI.
		System.setProperty("JAZZ_HOME", configDir.toURI().toString());
		try {
			// With no folder given, the location is the app name under JAZZ_HOME.
			assertEquals(new File(configDir, "rs").getAbsoluteFile(), BaseContextBuilder.getConfigurationLocation(null, "rs").getAbsoluteFile());
			// A folder given explicitly is used as it stands.
			assertEquals(new File("/custom/rs"), BaseContextBuilder.getConfigurationLocation("/custom/rs", "rs"));
		} finally {
			// Puts back the old value, or removes the property if it was unset.
			if (old == null) System.clearProperty("JAZZ_HOME"); else System.setProperty("JAZZ_HOME", old);
		}
	}
}
