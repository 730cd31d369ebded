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
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The README start: one Jetty 9.4 server with the query engine at /lqe and the report builder at /rs,
 * each from its web app folder under src/main/webapp and its settings folder under conf/.
 * A context whose listener is not compiled yet is left out of the start and named on the console.
 * System properties: port (default 8080), data.dir (default: java.io.tmpdir/lqe-rs-data).
 */
public final class Main {

    private Main() { }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("port", 8080));
        server.join();
    }

    public static Server start(int port) throws Exception {
        File root = new File(System.getProperty("project.root", ".")).getCanonicalFile();
        File data = new File(System.getProperty("data.dir",
                new File(System.getProperty("java.io.tmpdir"), "lqe-rs-data").getPath()));
        data.mkdirs();

        Server server = new Server(port);
        ContextHandlerCollection contexts = new ContextHandlerCollection();

        if (System.getProperty("lqe.config.location") == null) {
            System.setProperty("lqe.config.location", new File(root, "conf/lqe").toURI().toString());
        }
        if (System.getProperty("lqe.data.root") == null) {
            System.setProperty("lqe.data.root", new File(data, "lqe").toURI().toString());
        }
        WebAppContext lqe = webApp(root, "/lqe", "src/main/webapp/lqe",
                "com.ibm.team.jis.lqe.LQServletContextListener");
        if (lqe != null) {
            contexts.addHandler(lqe);
        }

        WebAppContext rs = webApp(root, "/rs", "src/main/webapp/rs",
                "com.ibm.team.integration.reporting.common.configs.SG_ServletContextListener",
                "com.ibm.team.integration.reporting.ui.rrdg.docgen.RPE_ServletContextListener");
        if (rs != null) {
            rs.setInitParameter("configurationLocation", new File(root, "conf/rs").getPath());
            contexts.addHandler(rs);
        }

        server.setHandler(contexts);
        server.start();
        return server;
    }

    private static WebAppContext webApp(File root, String path, String base, String... listeners) {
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
        ctx.setParentLoaderPriority(true);
        ctx.setThrowUnavailableOnStartupException(true);
        // JSP support (the servlets forward to JSPs under WEB-INF)
        List<ContainerInitializer> initializers = new ArrayList<>(
                Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        ctx.setAttribute("org.eclipse.jetty.containerInitializers", initializers);
        ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
        return ctx;
    }
}
