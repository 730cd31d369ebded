// Stand-in data provider: a TRS 2.0 feed (tracked resource set, paged base, change log, member resources) over in-memory data written through it.
package standin.trs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFLanguages;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;

/**
 * Serves, under the context it is mounted at (ROOT):
 * <ul>
 * <li>GET ROOT/trs: the trs:TrackedResourceSet, with its trs:base and the newest change log
 * segment inline (trs:change events with trs:order, trs:previous to the older segment);</li>
 * <li>GET ROOT/trs/base: the base as of the newest event (trs:cutoffEvent), an LDP container whose
 * ldp:member values are the resources, paged: the next page is named by a Link rel="next" header
 * and by ldp:nextPage; a Prefer max-triple-count sets the page size;</li>
 * <li>GET ROOT/trs/changelog/K: the older, complete change log segments;</li>
 * <li>GET, PUT, DELETE ROOT/resources/ID: a member resource. PUT takes an RDF body (Turtle unless
 * the Content-Type names another syntax) and logs a Creation or a Modification; DELETE logs a
 * Deletion. GET with Accept application/x-oslc-compact+xml gives its OSLC compact document.</li>
 * </ul>
 * Every document is written in the syntax that the Accept header ranks first (RDF/XML, Turtle,
 * N-Triples or JSON-LD). URIs are made from the host and port of each request, so the feed reads
 * the same through any name of this machine. The feed needs no authentication. System properties:
 * standin.trs.data (a folder of RDF files loaded at start, one resource per file),
 * standin.trs.pageSize and standin.trs.segmentSize (both 100 by default).
 */
public class TrsProviderServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String TRS = "http://open-services.net/ns/core/trs#";
    private static final String LDP = "http://www.w3.org/ns/ldp#";
    private static final String LDP_PAGE = LDP + "Page";
    private static final Pattern MAX_TRIPLES = Pattern.compile("max-triple-count\\s*=\\s*\"?(\\d+)");
    private static final Pattern PAGE_QUERY = Pattern.compile("cutoff=(\\d+)&size=(\\d+)&page=(\\d+)");
    private static final Pattern SEGMENT_PATH = Pattern.compile("/trs/changelog/(\\d+)");
    private static final String RESOURCES = "/resources/";
    private static final String OSLC = "http://open-services.net/ns/core#";
    private static final String COMPACT = "application/x-oslc-compact+xml";
    private static final String PREVIEW_WIDTH = "400px";
    private static final String PREVIEW_HEIGHT = "200px";

    private final TrackedResources data = new TrackedResources();
    private final int pageSize = Integer.getInteger("standin.trs.pageSize", 100).intValue();
    private final int segmentSize = Integer.getInteger("standin.trs.segmentSize", 100).intValue();

    @Override
    public void init() throws ServletException {
        String folder = System.getProperty("standin.trs.data");
        if (folder != null) {
            try {
                data.load(new File(folder));
            } catch (IOException e) {
                throw new ServletException(e);
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        String root = root(req);
        Matcher segment = SEGMENT_PATH.matcher(path);
        if ("/trs".equals(path)) {
            send(req, resp, trackedResourceSet(root));
        } else if ("/trs/base".equals(path)) {
            basePage(req, resp, root);
        } else if (segment.matches()) {
            Model model = segment(root, Long.parseLong(segment.group(1)));
            if (model == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                send(req, resp, model);
            }
        } else if (resourceId(req) != null) {
            String id = resourceId(req);
            TrackedResources.Entry entry = data.get(id);
            if (entry == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            resp.setHeader("ETag", etag(entry.version));
            Model resource = parse(entry.text, entry.lang, root + RESOURCES + id);
            if (String.valueOf(req.getHeader("Accept")).contains(COMPACT)) {
                compact(resp, resource, root + RESOURCES + id);
            } else {
                send(req, resp, resource);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = resourceId(req);
        if (id == null) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        Lang lang = Lang.TURTLE;
        Charset charset = StandardCharsets.UTF_8;
        if (req.getContentType() != null) {
            lang = RDFLanguages.contentTypeToLang(req.getContentType().split(";")[0].trim());
            if (req.getCharacterEncoding() != null) {
                charset = Charset.forName(req.getCharacterEncoding());
            }
        }
        if (lang == null) {
            resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Not an RDF syntax: " + req.getContentType());
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = req.getInputStream().read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        String text = new String(body.toByteArray(), charset);
        try {
            parse(text, lang, root(req) + RESOURCES + id);
        } catch (RuntimeException e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid " + lang.getName() + ": " + e.getMessage());
            return;
        }
        TrackedResources.Event event = data.put(id, text, lang);
        resp.setHeader("ETag", etag(event.order));
        if (event.kind == TrackedResources.Kind.Creation) {
            resp.setHeader("Location", root(req) + RESOURCES + id);
            resp.setStatus(HttpServletResponse.SC_CREATED);
        } else {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = resourceId(req);
        if (id == null) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else if (data.delete(id) == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /** The TRS with the newest segment of the change log: the events after the last complete segment. */
    private Model trackedResourceSet(String root) {
        Model model = newModel();
        long latest = data.latest();
        long previous = (latest - 1) / segmentSize;
        Resource changeLog = model.createResource().addProperty(RDF.type, model.createResource(TRS + "ChangeLog"));
        model.createResource(root + "/trs")
                .addProperty(RDF.type, model.createResource(TRS + "TrackedResourceSet"))
                .addProperty(model.createProperty(TRS, "base"), model.createResource(root + "/trs/base"))
                .addProperty(model.createProperty(TRS, "changeLog"), changeLog);
        addEvents(model, changeLog, root, previous * segmentSize + 1, latest, previous);
        return model;
    }

    /** The complete segment number K (1 is the oldest): the events from (K-1)*size+1 to K*size; null if not complete yet. */
    private Model segment(String root, long number) {
        if (number < 1 || number * segmentSize > data.latest()) {
            return null;
        }
        Model model = newModel();
        Resource segment = model.createResource(root + "/trs/changelog/" + number)
                .addProperty(RDF.type, model.createResource(TRS + "ChangeLog"));
        addEvents(model, segment, root, (number - 1) * segmentSize + 1, number * segmentSize, number - 1);
        return model;
    }

    private void addEvents(Model model, Resource segment, String root, long first, long last, long previous) {
        for (TrackedResources.Event event : data.events(first, last)) {
            Resource change = event(model, root, event.order)
                    .addProperty(RDF.type, model.createResource(TRS + event.kind.name()))
                    .addProperty(model.createProperty(TRS, "changed"), model.createResource(root + RESOURCES + event.id))
                    .addLiteral(model.createProperty(TRS, "order"), model.createTypedLiteral(BigInteger.valueOf(event.order)));
            segment.addProperty(model.createProperty(TRS, "change"), change);
        }
        if (previous > 0) {
            segment.addProperty(model.createProperty(TRS, "previous"), model.createResource(root + "/trs/changelog/" + previous));
        }
    }

    /**
     * A page of the base. The first page is the base URI itself and fixes the cutoff (the newest
     * event) and the page size; the URIs of the next pages carry both, so that all pages list the
     * members of the same cutoff even while the data changes.
     */
    private void basePage(HttpServletRequest req, HttpServletResponse resp, String root) throws IOException {
        String base = root + "/trs/base";
        long cutoff = data.latest();
        int size = pageSize;
        int page = 1;
        Matcher prefer = MAX_TRIPLES.matcher(String.valueOf(req.getHeader("Prefer")));
        if (prefer.find()) {
            size = Integer.parseInt(prefer.group(1));
        }
        if (req.getQueryString() != null) {
            Matcher query = PAGE_QUERY.matcher(req.getQueryString());
            if (!query.matches()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            cutoff = Long.parseLong(query.group(1));
            size = Integer.parseInt(query.group(2));
            page = Integer.parseInt(query.group(3));
        }
        size = Math.max(size, 1);
        List<String> members = data.membersAt(cutoff);
        int from = (page - 1) * size;
        if (cutoff > data.latest() || page < 1 || (page > 1 && from >= members.size())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Model model = newModel();
        Resource container = model.createResource(base);
        Property member = model.createProperty(LDP, "member");
        Resource pageResource = container;
        if (page == 1) {
            container.addProperty(RDF.type, model.createResource(LDP + "DirectContainer"))
                    .addProperty(model.createProperty(LDP, "hasMemberRelation"), member)
                    .addProperty(model.createProperty(TRS, "cutoffEvent"), cutoff == 0 ? RDF.nil : event(model, root, cutoff));
        } else {
            pageResource = model.createResource(base + "?" + req.getQueryString())
                    .addProperty(RDF.type, model.createResource(LDP_PAGE))
                    .addProperty(model.createProperty(LDP, "pageOf"), container);
        }
        for (String id : members.subList(from, Math.min(from + size, members.size()))) {
            container.addProperty(member, model.createResource(root + RESOURCES + id));
        }
        resp.addHeader("Link", "<" + LDP_PAGE + ">; rel=\"type\"");
        if (from + size < members.size()) {
            String next = base + "?cutoff=" + cutoff + "&size=" + size + "&page=" + (page + 1);
            pageResource.addProperty(model.createProperty(LDP, "nextPage"), model.createResource(next));
            resp.addHeader("Link", "<" + next + ">; rel=\"next\"");
        }
        send(req, resp, model);
    }

    /**
     * The OSLC compact representation of a resource: an oslc:Compact with its dcterms:title (when it has one)
     * and a small preview whose document is the resource itself.
     */
    private static void compact(HttpServletResponse resp, Model model, String uri) throws IOException {
        Statement title = model.getResource(uri).getProperty(DCTerms.title);
        resp.setContentType(COMPACT + ";charset=UTF-8");
        resp.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rdf:RDF xmlns:rdf=\"" + RDF.getURI() + "\" xmlns:dcterms=\"" + DCTerms.NS + "\" xmlns:oslc=\"" + OSLC + "\">\n"
                + "  <oslc:Compact rdf:about=\"" + xml(uri) + "\">\n"
                + (title == null || !title.getObject().isLiteral() ? "" : "    <dcterms:title>" + xml(title.getString()) + "</dcterms:title>\n")
                + "    <oslc:smallPreview>\n      <oslc:Preview>\n"
                + "        <oslc:document rdf:resource=\"" + xml(uri) + "\"/>\n"
                + "        <oslc:hintWidth>" + PREVIEW_WIDTH + "</oslc:hintWidth>\n"
                + "        <oslc:hintHeight>" + PREVIEW_HEIGHT + "</oslc:hintHeight>\n"
                + "      </oslc:Preview>\n    </oslc:smallPreview>\n  </oslc:Compact>\n</rdf:RDF>\n");
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Resource event(Model model, String root, long order) {
        return model.createResource(root + "/trs/events/" + order);
    }

    private static Model newModel() {
        Model model = ModelFactory.createDefaultModel();
        model.setNsPrefix("trs", TRS);
        model.setNsPrefix("ldp", LDP);
        model.setNsPrefix("rdf", RDF.getURI());
        return model;
    }

    private static Model parse(String text, Lang lang, String base) {
        Model model = ModelFactory.createDefaultModel();
        model.read(new StringReader(text), base, lang.getName());
        return model;
    }

    /** Writes the model in the syntax that the Accept header ranks first; Turtle when it names none of them. */
    private static void send(HttpServletRequest req, HttpServletResponse resp, Model model) throws IOException {
        Lang lang = negotiate(req.getHeader("Accept"));
        resp.setContentType(lang.getContentType().getContentType() + ";charset=UTF-8");
        resp.setHeader("Vary", "Accept");
        RDFDataMgr.write(resp.getOutputStream(), model, lang);
    }

    private static Lang negotiate(String accept) {
        Lang best = Lang.TURTLE;
        double bestQ = 0;
        if (accept == null) {
            return best;
        }
        for (String range : accept.split(",")) {
            String[] parts = range.split(";");
            Lang lang = RDFLanguages.contentTypeToLang(parts[0].trim());
            double q = 1;
            for (int i = 1; i < parts.length; i++) {
                String param = parts[i].trim();
                if (param.startsWith("q=")) {
                    try {
                        q = Double.parseDouble(param.substring(2));
                    } catch (NumberFormatException e) {
                        q = 0;
                    }
                }
            }
            if (lang != null && q > bestQ) {
                best = lang;
                bestQ = q;
            }
        }
        return best;
    }

    private static String etag(long version) {
        return "\"" + version + "\"";
    }

    /** The id of ROOT/resources/ID as it stands in the request URI (still percent-encoded), or null. */
    private static String resourceId(HttpServletRequest req) {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        if (!path.startsWith(RESOURCES) || path.length() == RESOURCES.length()) {
            return null;
        }
        return path.substring(RESOURCES.length());
    }

    private static String root(HttpServletRequest req) {
        return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath();
    }
}
