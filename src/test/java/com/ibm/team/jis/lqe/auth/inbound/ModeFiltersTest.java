/*
 * Tests the inbound mode filters without a servlet container. Exchange builds dynamic-proxy
 * request, response and FilterConfig objects backed by its own maps and fields. run initializes
 * each filter with a config whose context holds the application state, then passes the request
 * through a hand-made FilterChain. Afterwards a test reads what the filters left behind: the
 * status, the redirect target, the request attributes, and whether the chain reached its end. Each
 * Exchange is meant for one request, because a second run would reuse the same maps and flags.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jis.lqe.util.Constants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The filters that let only configuration or upgrade requests through while the application is
 * configured or upgraded.
 */
public class ModeFiltersTest {

    /** Records what a filter did with one request. */
    private static class Exchange {
        /**
         * Attributes the filters set on the request, such as the flags that turn off inbound
         * authentication or the CSRF check.
         */
        final Map<String, Object> requestAttributes = new HashMap<String, Object>();
        /**
         * Holds only lqe.appState, the state every filter reads from the servlet context.
         */
        final Map<String, Object> contextAttributes = new HashMap<String, Object>();
        final String path;
        /**
         * Starts at 200, so a filter that never sets a status leaves the exchange looking
         * successful.
         */
        int status = 200;
        String redirect;
        /**
         * Set only when the last filter passes the request on, meaning it would have reached the
         * servlet.
         */
        boolean chained;
        final StringWriter body = new StringWriter();

        Exchange(Constants.AppState state, String path) {
            contextAttributes.put("lqe.appState", state);
            this.path = path;
        }

        HttpServletRequest request() {
            // Answers only the methods the filters use; everything else returns null. A method
            // with a primitive return type would therefore throw on unboxing, which is why
            // getServerPort returns an Integer explicitly.
            return proxy(HttpServletRequest.class, new InvocationHandler() {
                @Override
                public Object invoke(Object p, Method m, Object[] a) {
                    String n = m.getName();
                    if (n.equals("getAttribute")) return requestAttributes.get(a[0]);
                    if (n.equals("setAttribute")) { requestAttributes.put((String) a[0], a[1]); return null; }
                    if (n.equals("getRequestURL")) return new StringBuffer("https://host:9443/lqe" + path);
                    if (n.equals("getContextPath")) return "/lqe";
                    if (n.equals("getServletPath")) return path;
                    if (n.equals("getScheme")) return "https";
                    if (n.equals("getServerName")) return "host";
                    if (n.equals("getServerPort")) return Integer.valueOf(9443);
                    if (n.equals("getLocale")) return java.util.Locale.ENGLISH;
                    if (n.equals("getHeader") || n.equals("getHeaders")) return null;
                    return null;
                }
            });
        }

        HttpServletResponse response() {
            return proxy(HttpServletResponse.class, new InvocationHandler() {
                @Override
                public Object invoke(Object p, Method m, Object[] a) {
                    String n = m.getName();
                    if (n.equals("setStatus")) status = ((Integer) a[0]).intValue();
                    // sendRedirect counts as a 302 and keeps the target, so tests can compare the
                    // exact URL.
                    if (n.equals("sendRedirect")) { status = 302; redirect = (String) a[0]; }
                    // Each call creates a new auto-flushing writer over the same buffer, so text
                    // from several writes accumulates in body.
                    if (n.equals("getWriter")) return new PrintWriter(body, true);
                    return null;
                }
            });
        }

        FilterConfig config() {
            // The context sees the same contextAttributes map, so a filter reading lqe.appState
            // gets the state given to the constructor.
            final ServletContext sc = proxy(ServletContext.class, new InvocationHandler() {
                @Override
                public Object invoke(Object p, Method m, Object[] a) {
                    if (m.getName().equals("getAttribute")) return contextAttributes.get(a[0]);
                    if (m.getName().equals("getContextPath")) return "/lqe";
                    return null;
                }
            });
            return proxy(FilterConfig.class, new InvocationHandler() {
                @Override
                public Object invoke(Object p, Method m, Object[] a) {
                    return m.getName().equals("getServletContext") ? sc : null;
                }
            });
        }

        /** Runs the filters in order, as the container chains them. */
        Exchange run(final Filter... filters) throws Exception {
            // Every filter is initialized before the request, as a container would do at startup.
            for (Filter f : filters) {
                f.init(config());
            }
            final HttpServletRequest req = request();
            final HttpServletResponse res = response();
            new FilterChain() {
                // Index of the filter that the next doFilter call hands the request to.
                int next = 0;

                @Override
                public void doFilter(ServletRequest request, ServletResponse response) {
                    try {
                        // Being called after the last filter means every filter let the request
                        // through.
                        if (next == filters.length) {
                            chained = true;
                        } else {
                            filters[next++].doFilter(request, response, this);
                        }
                    } catch (Exception e) {
                        // FilterChain.doFilter here declares no checked exceptions, so a filter's
                        // IOException or ServletException is rethrown wrapped and fails the test.
                        throw new RuntimeException(e);
                    }
                }
            }.doFilter(req, res);
            return this;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler h) {
        // Uses the test's class loader, so the proxy implements the same servlet interfaces the
        // filters were compiled against.
        return (T) Proxy.newProxyInstance(ModeFiltersTest.class.getClassLoader(), new Class<?>[] { type }, h);
    }

    @Test
    public void configurationModeSendsTheRootToTheConfigPage() throws Exception {
        // The root path in configuration mode is redirected to the configuration page instead of
        // being forbidden.
        Exchange x = new Exchange(Constants.AppState.CONFIGURATION_MODE, "/").run(new ConfigModeBlockerFilter());
        assertEquals("https://host:9443/lqe/web/admin/config", x.redirect);
        assertFalse(x.chained);
    }

    @Test
    public void configurationModeForbidsWhatIsNotConfiguration() throws Exception {
        // INIT_IN_PROGRESS also blocks non-configuration paths with 403.
        Exchange x = new Exchange(Constants.AppState.INIT_IN_PROGRESS, "/sparql").run(new ConfigModeBlockerFilter());
        assertEquals(403, x.status);
        assertFalse(x.chained);
    }

    @Test
    public void configurationRequestsPassDuringConfiguration() throws Exception {
        // Order matters: the allowed filter marks /app-config first, and the blocker then lets the
        // marked request through.
        Exchange x = new Exchange(Constants.AppState.CONFIGURATION_MODE, "/app-config")
                .run(new ConfigModeAllowedFilter(), new ConfigModeBlockerFilter());
        assertTrue(x.chained);
        assertEquals(Boolean.TRUE, x.requestAttributes.get("com.ibm.team.jis.lqe.disableInboundAuth"));
        assertEquals(Boolean.TRUE, x.requestAttributes.get("com.ibm.team.jis.lqe.disableCSRFCheck"));
    }

    @Test
    public void readyApplicationPassesEverythingButConfigOnlyPaths() throws Exception {
        Exchange x = new Exchange(Constants.AppState.READY_FOR_BUSINESS, "/sparql")
                .run(new ConfigModeAllowedFilter(), new ConfigModeBlockerFilter(), new UpgradeModeBlockerFilter());
        assertTrue(x.chained);
        assertEquals(null, x.requestAttributes.get("com.ibm.team.jis.lqe.disableInboundAuth"));

        // Once the application is ready, a configuration-only path is forbidden.
        Exchange y = new Exchange(Constants.AppState.READY_FOR_BUSINESS, "/app-config").run(new ConfigModeOnlyFilter());
        assertEquals(403, y.status);
        assertFalse(y.chained);
    }

    @Test
    public void upgradeModeAnswers503ExceptForUpgradeRequests() throws Exception {
        Exchange blocked = new Exchange(Constants.AppState.UPGRADE_MODE, "/sparql").run(new UpgradeModeBlockerFilter());
        assertEquals(503, blocked.status);
        assertFalse(blocked.chained);

        // An empty servlet path is treated as the root and sent to the upgrade page.
        Exchange root = new Exchange(Constants.AppState.UPGRADE_MODE, "").run(new UpgradeModeBlockerFilter());
        assertEquals("https://host:9443/lqe/web/admin/upgrade", root.redirect);

        Exchange upgrade = new Exchange(Constants.AppState.UPGRADE_MODE, "/upgrade")
                .run(new UpgradeModeAllowedFilter(), new UpgradeModeBlockerFilter());
        assertTrue(upgrade.chained);
        assertEquals(Boolean.TRUE, upgrade.requestAttributes.get("com.ibm.team.jis.lqe.upgradeOnly"));
    }
}
