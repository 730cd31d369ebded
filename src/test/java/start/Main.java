package start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The README start: one Jetty 9.4 server with the query engine at /lqe and the report builder at /rs,
 * each from its web app folder under src/main/webapp and its settings folder under conf/.
 * A context whose listener is not compiled yet is left out of the start and named on the console.
 * Beside them, the stand-ins from stubs/ for the outside servers: the authentication server at /jts and a
 * TRS data provider at /provider. Users and roles of the container sign-in: conf/realm.properties.
 * The settings folders are copied from conf/ into the data folder on the first start, so a run does not
 * change the repo. Derby's network server runs beside them on derby.port (default 1527), with its databases in
 * the data folder, as the report builder's data warehouse.
 * System properties: port (default 8080), data.dir (default: java.io.tmpdir/lqe-rs-data), derby.port.
 */
public final class Main {

    private Main() { }

    public static void main(String[] args) throws Exception {
        // The port comes from the port system property, falling back to 8080.
        Server server = start(Integer.getInteger("port", 8080));
        server.join();
    }

    public static Server start(int port) throws Exception {
        // project.root anchors the relative paths conf/ and src/main/webapp; the canonical form
        // removes any . or .. from them.
        File root = new File(System.getProperty("project.root", ".")).getCanonicalFile();
        File data = new File(System.getProperty("data.dir",
                new File(System.getProperty("java.io.tmpdir"), "lqe-rs-data").getPath()));
        data.mkdirs();
        // the query engine's log4j.properties names its log folder by it
        System.setProperty("data.dir", data.getPath());
        // Derby has to listen before the web apps start, because it stands for the report
        // builder's warehouse; its databases go in data/dw.
        startDerbyNetworkServer(new File(data, "dw"));

        Server server = new Server(port);
        // a stop by signal (kill) stops the web apps, so the next start finds their stores closed
        server.setStopAtShutdown(true);
        // The realm name and properties file give the users and roles for container sign-in in
        // every context.
        HashLoginService users = new HashLoginService("LQE", new File(root, "conf/realm.properties").getPath());
        server.addBean(users);
        ContextHandlerCollection contexts = new ContextHandlerCollection();

        // The settings location is passed as a file URI string, while the report builder below
        // gets a plain path.
        if (System.getProperty("lqe.config.location") == null) {
            System.setProperty("lqe.config.location", settings(root, data, "lqe", port).toURI().toString());
        }
        if (System.getProperty("lqe.compactionClasspath") == null) {
            // the compaction's child JVM loads the web app's classes: here they are this JVM's class path
            System.setProperty("lqe.compactionClasspath", System.getProperty("java.class.path"));
        }
        if (System.getProperty("lqe.data.root") == null) {
            System.setProperty("lqe.data.root", new File(data, "lqe").toURI().toString());
        }
        // webApp returns null when a listener class cannot be found, so the query engine is simply
        // left out.
        WebAppContext lqe = webApp(root, "/lqe", "src/main/webapp/lqe",
                "com.ibm.team.jis.lqe.LQServletContextListener");
        if (lqe != null) {
            contexts.addHandler(lqe);
        }

        WebAppContext rs = webApp(root, "/rs", "src/main/webapp/rs",
                "com.ibm.team.integration.reporting.common.configs.SG_ServletContextListener",
                "com.ibm.team.integration.reporting.ui.rrdg.docgen.RPE_ServletContextListener");
        if (rs != null) {
            // The report builder takes its settings folder from this init parameter, so it has to
            // be set before the context starts.
            rs.setInitParameter("configurationLocation", settings(root, data, "rs", port).getPath());
            contexts.addHandler(rs);
        }

        standIn(contexts, "/jts", "standin.jts.JtsServlet");
        standIn(contexts, "/provider", "standin.trs.TrsProviderServlet");

        server.setHandler(contexts);
        server.start();
        return server;
    }

    /**
     * Keeps a second start in the same JVM from starting Derby again; it is guarded by the
     * method's lock.
     */
    private static boolean derbyStarted;

    /** Derby's network server, once a JVM; a server already listening on the port is used as it is. */
    private static synchronized void startDerbyNetworkServer(File home) throws Exception {
        if (derbyStarted) {
            return;
        }
        home.mkdirs();
        if (System.getProperty("derby.system.home") == null) {
            System.setProperty("derby.system.home", home.getPath());
        }
        // The server listens only on localhost, on derby.port or 1527.
        org.apache.derby.drda.NetworkServerControl derby = new org.apache.derby.drda.NetworkServerControl(
                java.net.InetAddress.getByName("localhost"), Integer.getInteger("derby.port", 1527));
        try {
            // A successful ping means a server is already on the port, and it is reused without
            // setting it up again.
            derby.ping();
        } catch (Exception notRunning) {
            derby.start(null);
            // Waits for the new server with up to 100 pings 100 ms apart, about 10 s; after the
            // last failed try the method returns without raising an error.
            for (int i = 0; i < 100; i++) {
                try {
                    derby.ping();
                    break;
                } catch (Exception starting) {
                    Thread.sleep(100);
                }
            }
        }
        derbyStarted = true;
    }

    /** The settings folder of an app: conf/NAME copied into the data folder unless it is there already, with the port of this start. */
    private static File settings(File root, File data, String name, int port) throws java.io.IOException {
        File copy = new File(data, "conf/" + name);
        // An existing copy is used as it is, so edits made in it survive, and a later start on
        // another port does not rewrite its URLs.
        if (!copy.exists()) {
            copy.getParentFile().mkdirs();
            IO.copyDir(new File(root, "conf/" + name), copy);
            // the report builder's URLs (app.properties) name this start's port
            java.nio.file.Path app = new File(copy, "app.properties").toPath();
            if (app.toFile().exists()) {
                // Every localhost:8080 in app.properties becomes this start's port, for example
                // localhost:9090 when started with 9090.
                java.nio.file.Files.write(app, new String(java.nio.file.Files.readAllBytes(app), "UTF-8")
                        .replace("localhost:8080", "localhost:" + port).getBytes("UTF-8"));
            }
        }
        return copy;
    }

    private static void standIn(ContextHandlerCollection contexts, String path, String servletClass) {
        try {
            // Loading without initializing only checks that the class is present; its static code
            // does not run here.
            Class<?> c = Class.forName(servletClass, false, Main.class.getClassLoader());
            ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
            ctx.setContextPath(path);
            ctx.addServlet(c.asSubclass(javax.servlet.Servlet.class), "/*");
            contexts.addHandler(ctx);
        } catch (ClassNotFoundException e) {
            System.out.println("Stand-in " + path + " left out: " + servletClass + " is not written yet");
        }
    }

    private static WebAppContext webApp(File root, String path, String base, String... listeners) {
        // Every listener is checked first, and one missing class leaves out the whole context.
        for (String listener : listeners) {
            try {
                Class.forName(listener, false, Main.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("Context " + path + " left out of the start: " + listener + " is not compiled yet");
                return null;
            }
        }
        WebAppContext ctx = new WebAppContext();
        ctx.setContextPath(path);
        ctx.setResourceBase(new File(root, base).getPath());
        // Classes on the JVM class path take priority over the web app's own, so the compiled
        // project classes are the ones used.
        ctx.setParentLoaderPriority(true);
        // A failure while the context starts makes server.start throw instead of marking the
        // context unavailable.
        ctx.setThrowUnavailableOnStartupException(true);
        // JSP support (the servlets forward to JSPs under WEB-INF)
        List<ContainerInitializer> initializers = new ArrayList<>(
                Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        // The Jasper initializer is handed to Jetty through this attribute; the starter added
        // below runs it when the context starts.
        ctx.setAttribute("org.eclipse.jetty.containerInitializers", initializers);
        // Jasper looks up an InstanceManager under this attribute name to create JSP servlet
        // instances.
        ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
        return ctx;
    }
}
