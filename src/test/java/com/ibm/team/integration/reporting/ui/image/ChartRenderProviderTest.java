/*
 * Renders charts through ChartRenderProvider.getChartImage with a config whose URL loader serves
 * scripts and CSS from memory. The provider fetches the preload, D3, defaults and render scripts
 * by application URL, runs them against an SVG container with chart_data, chart_colors and the
 * sizes set, then turns the SVG into the requested type. A request proxy answers locale calls and
 * gives neutral values for the rest. Tests cover type choice, image size, thumbnail size, the SVG
 * text and the exception for a failing script.
 */
package com.ibm.team.integration.reporting.ui.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Renders charts through the Rhino scope and the Batik transcoders. The chart scripts are small
 * ones served by the test's loader: the render script draws one rectangle per data value, keeping
 * the value on the element as D3 does.
 */
public class ChartRenderProviderTest {

	/**
	 * This must equal the server root plus the app name set in setUp, because the loader strips
	 * exactly this prefix from each URL.
	 */
	private static final String APP_URL = "https://localhost:9443/rs/";

	/**
	 * The script reads the globals chart_container, chart_document, chart_data, chart_width,
	 * chart_height and chart_colors, using 400 when a size is unset. With data "300,150" it draws
	 * a 300-high bar at x 0 and a 150-high bar at x 100, each 100 wide.
	 */
	private static final String RENDER = "var svg = chart_container;\n"
			+ "svg.setAttribute('width', chart_width || 400); svg.setAttribute('height', chart_height || 400);\n"
			+ "var values = String(chart_data).split(',');\n"
			+ "for (var i = 0; i < values.length; i++) {\n"
			+ "  var r = chart_document.createElementNS('http://www.w3.org/2000/svg', 'rect');\n"
			+ "  r.__data__ = Number(values[i]);\n"
			+ "  r.setAttribute('x', i * 100); r.setAttribute('y', 0);\n"
			+ "  r.setAttribute('width', 100); r.setAttribute('height', r.__data__);\n"
			+ "  r.setAttribute('fill', chart_colors);\n"
			+ "  svg.appendChild(r);\n"
			+ "}\n";

	/**
	 * Maps paths under the app URL to file contents. RunRender.js is left out because each loader
	 * serves its own render script for it.
	 */
	private static final Map<String, String> FILES = new HashMap<String, String>();

	@BeforeClass
	public static void setUp() {
		AppConfiguration.getInstance().setServerRootURL("https://localhost:9443/");
		AppConfiguration.getInstance().setAppName("rs");
		FILES.put("js/chart/image/RhinoD3PreLoad.js", "function processTimeouts() {}");
		FILES.put("js/d3.v3.min.js", "var d3 = { version: 'test' };");
		FILES.put("js/chart/chartDefaults.js", "var chartDefaults = {};");
		FILES.put("css/query-chart-render.css", "rect { stroke: none; }");
	}

	private static ChartRenderProvider.URLLoader loader(final String renderScript) {
		return new ChartRenderProvider.URLLoader() {
			public InputStream openStream(URL url) throws IOException {
				String path = url.toExternalForm().substring(APP_URL.length());
				String content = "js/chart/image/RunRender.js".equals(path) ? renderScript : FILES.get(path);
				// Any path not in the table fails with IOException, so an unexpected fetch shows
				// up as an error.
				if (content == null) {
					throw new IOException("no " + path);
				}
				return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
			}

			public URL getUnprotectedURL(URL url) {
				return url;
			}
		};
	}

	private static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(ChartRenderProviderTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					// Methods returning primitives must not get null, or the proxy throws
					// NullPointerException on unboxing. They get false or -1 instead, and every
					// other method gets null.
					switch (method.getName()) {
					case "getLocale":
						return java.util.Locale.ENGLISH;
					case "getLocales":
						return Collections.enumeration(Collections.singletonList(java.util.Locale.ENGLISH));
					case "isUserInRole":
					case "isSecure":
						return false;
					case "getIntHeader":
					case "getContentLength":
						return -1;
					default:
						return null;
					}
				});
	}

	private static Map<String, Object> chart(String render, boolean thumb) {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(ChartRenderProvider.URL_LOADER, loader(render));
		// Two values and one fill colour for the render script; the type names a bar chart.
		config.put("chartData", "300,150");
		config.put("colors", "#ff0000");
		config.put("type", "barchart");
		if (thumb) {
			config.put("thumb", Boolean.TRUE);
		}
		return config;
	}

	/**
	 * An empty parameter map, so no debug options are set.
	 */
	private static final Map<String, String[]> NO_DEBUG = new HashMap<String, String[]>();

	@Test
	public void pngIsRenderedFromTheSvgTheScriptsDraw() throws Exception {
		ChartRenderProvider.TypedImage image = new ChartRenderProvider().getChartImage(request(), chart(RENDER, false), "en",
				new String[] { "image/png" }, NO_DEBUG);
		assertEquals("image/png", image.getContentType());
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(image.getImageBytes()));
		// The image is 800 square, so the script's bars sit at their own coordinates.
		assertEquals(800, png.getWidth());
		assertEquals(800, png.getHeight());
		// First bar is 300 high, second 150: red inside each, nothing below the second.
		assertEquals(0xffff0000, png.getRGB(50, 250));
		assertEquals(0xffff0000, png.getRGB(150, 100));
		// The top 8 bits are alpha, and zero shows nothing was painted below the second bar.
		assertTrue((png.getRGB(150, 250) >>> 24) == 0);
	}

	@Test
	public void aClientAcceptingAnyTypeGetsThePngDefault() throws Exception {
		ChartRenderProvider.TypedImage image = new ChartRenderProvider().getChartImage(request(), chart(RENDER, false), "en",
				new String[] { "*/*" }, NO_DEBUG);
		// Accepting any type yields the PNG default at full size.
		assertEquals("image/png", image.getContentType());
		assertEquals(800, ImageIO.read(new ByteArrayInputStream(image.getImageBytes())).getWidth());
	}

	@Test
	public void thumbnailsAreScaledTo200By100() throws Exception {
		// A null language is accepted here.
		ChartRenderProvider.TypedImage image = new ChartRenderProvider().getChartImage(request(), chart(RENDER, true), null,
				new String[] { "image/png" }, NO_DEBUG);
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(image.getImageBytes()));
		// Thumbnails come out 200 by 100 whatever size the script sets.
		assertEquals(200, png.getWidth());
		assertEquals(100, png.getHeight());
	}

	@Test
	public void svgIsReturnedAsText() throws Exception {
		ChartRenderProvider.TypedImage image = new ChartRenderProvider().getChartImage(request(), chart(RENDER, false), "en",
				new String[] { "application/json", "image/svg+xml" }, NO_DEBUG);
		assertEquals("image/svg+xml", image.getContentType());
		String svg = new String(image.getImageBytes(), StandardCharsets.UTF_8);
		assertTrue(svg, svg.contains("<rect") && svg.contains("height=\"150\""));
		// The root element carries the query and chart-site-print classes, which the render script
		// never sets.
		assertTrue(svg, svg.contains("class=\"query chart-site-print\""));
	}

	@Test
	public void aFailingScriptGivesRhinoD3Exception() {
		try {
			// The script calls an undefined function. The failure must come out as
			// RhinoD3Exception whose message mentions the render failure.
			new ChartRenderProvider().getChartImage(request(), chart("undefinedFunction();", false), "en", new String[] { "image/png" },
					NO_DEBUG);
			fail();
		} catch (RhinoD3Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("failed to render"));
		}
	}
}
