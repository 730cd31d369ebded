// Stand-in for the document generator's (RPE) engine; not the real library. It renders templates and their XML data into plain html, pdf and word (rtf) files.
package com.ibm.rational.rpe.engine;

import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.template.api.TemplateDocumentBuilder;
import com.ibm.rational.rpe.common.template.model.DataLink;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generates the outputs of a specification. Every template is read, the XML of each of its data
 * sources is fetched from the data source "URI" (sending "cookies" and "extra headers"), and the
 * template elements are laid out as paragraphs, tables and images, repeating each element that
 * has a query once per record found. An image is fetched from its URL like a data source and held
 * in html and word (png) output. The result is written once per output "type" to its "path".
 */
public abstract class RRDGEngine {

	public enum EngineStatus {
		finished, failed
	}

	protected abstract Object beginDocgen() throws RPEException;

	protected abstract void endDocgen(Object hint) throws RPEException;

	/**
	 * Implementation data; a Callable is called before the templates are rendered.
	 */
	protected abstract Object getImplData();

	public EngineStatus generate(RPEDocumentSpecification specification, List<RPEListener> listeners) {
		Object hint = null;
		try {
			hint = beginDocgen();
			Object implData = getImplData();
			if (implData instanceof Callable) {
				((Callable<?>) implData).call();
			}
			List<Block> blocks = new ArrayList<Block>();
			String pageSize = null;
			boolean landscape = false;
			for (RPETemplate rpeTemplate : specification.getRuntime().getTemplates()) {
				String path = rpeTemplate.getProperty("path").getValue().getRawValue(); //$NON-NLS-1$
				progress(listeners, "Reading template " + new File(path).getName()); //$NON-NLS-1$
				Template template = TemplateDocumentBuilder.readTemplate(path);
				Map<String, Document> data = new HashMap<String, Document>();
				for (int i = 0; i < rpeTemplate.getDataSources().size() && i < template.getDataSources().size(); i++) {
					RPEDataSource ds = rpeTemplate.getDataSources().get(i);
					progress(listeners, "Reading data source " + raw(ds.getProperty("name"))); //$NON-NLS-1$ //$NON-NLS-2$
					data.put(template.getDataSources().get(i).getDataSourceID(), fetch(ds));
				}
				for (MasterPage mp : template.getMasterPages()) {
					pageSize = raw(PropertyUtils.findPropertyDeep(mp.getLayout(), "paper size")); //$NON-NLS-1$
					landscape = "landscape".equals(raw(PropertyUtils.findPropertyDeep(mp.getLayout(), "page orientation"))); //$NON-NLS-1$ //$NON-NLS-2$
				}
				int first = blocks.size();
				render(template.getContent(), new HashMap<String, Node>(), data, blocks);
				// images are fetched with the credentials of the template's first data source
				for (Block block : blocks.subList(first, blocks.size())) {
					if ("image".equals(block.kind) && !rpeTemplate.getDataSources().isEmpty()) { //$NON-NLS-1$
						try {
							URLConnection connection = open(block.image, rpeTemplate.getDataSources().get(0), "image/*"); //$NON-NLS-1$
							try (InputStream in = connection.getInputStream()) {
								block.imageBytes = in.readAllBytes();
							}
							block.imageType = connection.getContentType();
						} catch (IOException | RPEException e) {
							progress(listeners, "The image " + block.image + " is left out: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}
			for (RPEOutput output : specification.getRuntime().getOutputs()) {
				String type = raw(output.getProperty("type")).trim().toLowerCase(); //$NON-NLS-1$
				String path = raw(output.getProperty("path")); //$NON-NLS-1$
				if (path.isEmpty()) {
					continue;
				}
				byte[] bytes;
				if ("pdf".equals(type)) { //$NON-NLS-1$
					bytes = writePdf(blocks, pageSize, landscape);
				} else if ("word".equals(type)) { //$NON-NLS-1$
					bytes = writeRtf(blocks).getBytes(StandardCharsets.US_ASCII);
				} else {
					bytes = writeHtml(blocks).getBytes(StandardCharsets.UTF_8);
				}
				File file = new File(path);
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				try (OutputStream os = new FileOutputStream(file)) {
					os.write(bytes);
				}
				progress(listeners, "Generated " + type + " output " + file.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return EngineStatus.finished;
		} catch (Exception e) {
			progress(listeners, "Document generation failed: " + e.getMessage()); //$NON-NLS-1$
			return EngineStatus.failed;
		} finally {
			try {
				endDocgen(hint);
			} catch (RPEException e) {
				progress(listeners, e.getMessage());
			}
		}
	}

	private static void progress(List<RPEListener> listeners, String message) {
		for (RPEListener listener : listeners) {
			listener.progress(message);
		}
	}

	private static String raw(Property property) {
		return property != null && property.getValue() != null && property.getValue().getRawValue() != null
				? property.getValue().getRawValue() : ""; //$NON-NLS-1$
	}

	private static Document fetch(RPEDataSource ds) throws IOException, RPEException {
		String uri = raw(ds.getProperty("URI")); //$NON-NLS-1$
		if (uri.isEmpty()) {
			throw new RPEException("The data source " + raw(ds.getProperty("name")) + " has no URI"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		URLConnection connection = open(uri, ds, "application/xml"); //$NON-NLS-1$
		try (InputStream in = connection.getInputStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(in);
		} catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
			throw new RPEException("The data source " + uri + " sent no readable XML", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** A connection to uri with the data source's "cookies" and "extra headers"; an error status is an RPEException. */
	private static URLConnection open(String uri, RPEDataSource ds, String accept) throws IOException, RPEException {
		URLConnection connection = new URL(uri).openConnection();
		connection.setRequestProperty("Accept", accept); //$NON-NLS-1$
		String cookies = raw(ds.getProperty("cookies")); //$NON-NLS-1$
		if (!cookies.isEmpty()) {
			connection.setRequestProperty("Cookie", cookies); //$NON-NLS-1$
		}
		// One "Name : value" header per line.
		for (String header : raw(ds.getProperty("extra headers")).split("\n")) { //$NON-NLS-1$ //$NON-NLS-2$
			int colon = header.indexOf(':');
			if (colon > 0) {
				connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
		}
		if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
			throw new RPEException("The data source " + uri + " answered " + ((HttpURLConnection) connection).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return connection;
	}

	// ---------------------------------------------------------------- layout

	/** A laid out part of the document. */
	static class Block {
		final List<Run> runs = new ArrayList<Run>();
		final List<List<Run>> cells = new ArrayList<List<Run>>();
		final List<List<List<Run>>> rows = new ArrayList<List<List<Run>>>();
		final List<Boolean> headerRows = new ArrayList<Boolean>();
		String kind = "paragraph"; //$NON-NLS-1$
		String style;
		String image;
		byte[] imageBytes;
		String imageType;
	}

	/** A piece of text, bold or a link when set. */
	static class Run {
		final String text;
		final boolean bold;
		final String href;

		Run(String text, boolean bold, String href) {
			this.text = text;
			this.bold = bold;
			this.href = href;
		}
	}

	private static boolean isTrue(Element element, String name) {
		return "true".equals(raw(PropertyUtils.findPropertyDeep(element.getFormatInfo(), name))); //$NON-NLS-1$
	}

	/**
	 * The nodes the query finds: its path is followed by element local names from the current
	 * record of the enclosing query, or from the document of the data source.
	 */
	private static List<Node> resolve(DataLink link, Map<String, Node> records, Map<String, Document> data) {
		List<Node> current = new ArrayList<Node>();
		Node start = link.getContext() != null ? records.get(link.getContext().getHandle()) : data.get(link.getDataSourceID());
		if (start == null) {
			return current;
		}
		current.add(start);
		for (String step : link.getQuery().split("/")) { //$NON-NLS-1$
			List<Node> next = new ArrayList<Node>();
			for (Node node : current) {
				NodeList children = node.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE && step.equals(localName(child))) {
						next.add(child);
					}
				}
			}
			current = next;
		}
		return current;
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/**
	 * A constant gives its text; a data expression gives the text of the named child of the
	 * current record of its query, or "" when there is none.
	 */
	private static String evaluate(IExpression expression, Map<String, Node> records) {
		if (expression == null) {
			return ""; //$NON-NLS-1$
		}
		String content = expression.getComponent("content"); //$NON-NLS-1$
		if (!(expression instanceof DataExpression)) {
			return content != null ? content : ""; //$NON-NLS-1$
		}
		Node record = records.get(expression.getComponent("context")); //$NON-NLS-1$
		if (record != null) {
			NodeList children = record.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE && localName(children.item(i)).equals(content)) {
					return children.item(i).getTextContent();
				}
			}
		}
		return ""; //$NON-NLS-1$
	}

	private static void render(Element element, Map<String, Node> records, Map<String, Document> data, List<Block> blocks) {
		String type = element.getType();
		if (element.getQuery() != null) {
			for (Node record : resolve(element.getQuery(), records, data)) {
				Map<String, Node> inner = new HashMap<String, Node>(records);
				inner.put(element.getQuery().getHandle(), record);
				renderOnce(type, element, inner, data, blocks);
			}
		} else {
			renderOnce(type, element, records, data, blocks);
		}
	}

	private static void renderOnce(String type, Element element, Map<String, Node> records, Map<String, Document> data, List<Block> blocks) {
		if ("paragraph".equals(type)) { //$NON-NLS-1$
			Block block = new Block();
			block.style = raw(PropertyUtils.findPropertyDeep(element.getFormatInfo(), "style name")); //$NON-NLS-1$
			inline(element, records, isTrue(element, "bold"), block.runs); //$NON-NLS-1$
			blocks.add(block);
		} else if ("table".equals(type)) { //$NON-NLS-1$
			Block block = new Block();
			block.kind = "table"; //$NON-NLS-1$
			tableRows(element, records, data, block);
			blocks.add(block);
		} else if ("image".equals(type)) { //$NON-NLS-1$
			Block block = new Block();
			block.kind = "image"; //$NON-NLS-1$
			block.image = evaluate(element.getContent(), records);
			blocks.add(block);
		} else if ("text".equals(type) || "hyperlink".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			Block block = new Block();
			inline(element, records, false, block.runs);
			blocks.add(block);
		} else {
			for (Element child : element.getElements()) {
				render(child, records, data, blocks);
			}
		}
	}

	private static void tableRows(Element element, Map<String, Node> records, Map<String, Document> data, Block table) {
		for (Element child : element.getElements()) {
			List<Map<String, Node>> passes = new ArrayList<Map<String, Node>>();
			if (child.getQuery() != null) {
				for (Node record : resolve(child.getQuery(), records, data)) {
					Map<String, Node> inner = new HashMap<String, Node>(records);
					inner.put(child.getQuery().getHandle(), record);
					passes.add(inner);
				}
			} else {
				passes.add(records);
			}
			for (Map<String, Node> pass : passes) {
				if ("row".equals(child.getType())) { //$NON-NLS-1$
					List<List<Run>> row = new ArrayList<List<Run>>();
					for (Element cell : child.getElements()) {
						List<Run> runs = new ArrayList<Run>();
						inline(cell, pass, isTrue(child, "bold") || isTrue(cell, "bold"), runs); //$NON-NLS-1$ //$NON-NLS-2$
						row.add(runs);
					}
					table.rows.add(row);
					table.headerRows.add(isTrue(child, "bold")); //$NON-NLS-1$
				} else {
					tableRows(child, pass, data, table);
				}
			}
		}
	}

	private static void inline(Element element, Map<String, Node> records, boolean bold, List<Run> runs) {
		String type = element.getType();
		boolean b = bold || isTrue(element, "bold"); //$NON-NLS-1$
		if ("text".equals(type)) { //$NON-NLS-1$
			runs.add(new Run(evaluate(element.getContent(), records), b, null));
		} else if ("hyperlink".equals(type)) { //$NON-NLS-1$
			String href = evaluate(element.getContent(), records);
			Property display = PropertyUtils.findPropertyDeep(element.getFormatInfo(), "display"); //$NON-NLS-1$
			String text = display != null && display.getValue() != null && display.getValue().getExpression() != null
					? evaluate(display.getValue().getExpression(), records) : href;
			runs.add(new Run(text, b, href));
		}
		for (Element child : element.getElements()) {
			inline(child, records, b, runs);
		}
	}

	// ---------------------------------------------------------------- writers

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	private static void htmlRuns(List<Run> runs, StringBuilder sb) {
		for (Run run : runs) {
			String text = escapeHtml(run.text);
			if (run.href != null && !run.href.isEmpty()) {
				text = "<a href=\"" + escapeHtml(run.href) + "\">" + text + "</a>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			sb.append(run.bold ? "<b>" + text + "</b>" : text); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	static String writeHtml(List<Block> blocks) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body>\n"); //$NON-NLS-1$
		for (Block block : blocks) {
			if ("table".equals(block.kind)) { //$NON-NLS-1$
				sb.append("<table border=\"1\">\n"); //$NON-NLS-1$
				for (int r = 0; r < block.rows.size(); r++) {
					String cellTag = block.headerRows.get(r) ? "th" : "td"; //$NON-NLS-1$ //$NON-NLS-2$
					sb.append("<tr>"); //$NON-NLS-1$
					for (List<Run> cell : block.rows.get(r)) {
						sb.append('<').append(cellTag).append('>');
						htmlRuns(cell, sb);
						sb.append("</").append(cellTag).append('>'); //$NON-NLS-1$
					}
					sb.append("</tr>\n"); //$NON-NLS-1$
				}
				sb.append("</table>\n"); //$NON-NLS-1$
			} else if ("image".equals(block.kind)) { //$NON-NLS-1$
				String src = block.imageBytes == null ? block.image
						: "data:" + block.imageType + ";base64," + java.util.Base64.getEncoder().encodeToString(block.imageBytes); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append("<p><img src=\"").append(escapeHtml(src)).append("\"/></p>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				String tag = "Title".equals(block.style) ? "h1" : "p"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				sb.append('<').append(tag).append('>');
				htmlRuns(block.runs, sb);
				sb.append("</").append(tag).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return sb.append("</body></html>\n").toString(); //$NON-NLS-1$
	}

	private static String plain(List<Run> runs) {
		StringBuilder sb = new StringBuilder();
		for (Run run : runs) {
			sb.append(run.text);
		}
		return sb.toString();
	}

	/**
	 * One text line per paragraph, table row (cells joined by " | ") or image.
	 */
	private static List<String> lines(List<Block> blocks) {
		List<String> lines = new ArrayList<String>();
		for (Block block : blocks) {
			if ("table".equals(block.kind)) { //$NON-NLS-1$
				for (List<List<Run>> row : block.rows) {
					StringBuilder sb = new StringBuilder();
					for (List<Run> cell : row) {
						sb.append(sb.length() > 0 ? " | " : "").append(plain(cell)); //$NON-NLS-1$ //$NON-NLS-2$
					}
					lines.add(sb.toString());
				}
			} else if ("image".equals(block.kind)) { //$NON-NLS-1$
				lines.add("[" + block.image + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				lines.add(plain(block.runs));
			}
		}
		return lines;
	}

	static String writeRtf(List<Block> blocks) {
		StringBuilder sb = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Helvetica;}}\\f0\\fs22\n"); //$NON-NLS-1$
		for (Block block : blocks) {
			if (block.imageBytes != null && "image/png".equals(block.imageType)) { //$NON-NLS-1$
				sb.append("{\\pict\\pngblip\n"); //$NON-NLS-1$
				for (byte b : block.imageBytes) {
					sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
				}
				sb.append("}\\par\n"); //$NON-NLS-1$
				continue;
			}
			for (String line : lines(java.util.Collections.singletonList(block))) {
				for (char c : line.toCharArray()) {
					if (c == '\\' || c == '{' || c == '}') {
						sb.append('\\').append(c);
					} else if (c > 127) {
						sb.append("\\u").append((int) (short) c).append('?'); //$NON-NLS-1$
					} else {
						sb.append(c);
					}
				}
				sb.append("\\par\n"); //$NON-NLS-1$
			}
		}
		return sb.append('}').toString();
	}

	/**
	 * A pdf with the text lines in Helvetica, 60 lines a page, lines cut at 100 characters.
	 */
	static byte[] writePdf(List<Block> blocks, String pageSize, boolean landscape) throws IOException {
		int width = "a4".equals(pageSize) ? 595 : 612; //$NON-NLS-1$
		int height = "a4".equals(pageSize) ? 842 : 792; //$NON-NLS-1$
		if (landscape) {
			int w = width;
			width = height;
			height = w;
		}
		List<String> all = new ArrayList<String>();
		for (String line : lines(blocks)) {
			do {
				all.add(line.length() > 100 ? line.substring(0, 100) : line);
				line = line.length() > 100 ? line.substring(100) : ""; //$NON-NLS-1$
			} while (!line.isEmpty());
		}
		int linesPerPage = (height - 72) / 12;
		List<String> contents = new ArrayList<String>();
		for (int start = 0; start < all.size() || contents.isEmpty(); start += linesPerPage) {
			StringBuilder sb = new StringBuilder("BT /F1 10 Tf 12 TL 36 ").append(height - 36).append(" Td\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = start; i < Math.min(all.size(), start + linesPerPage); i++) {
				sb.append('(');
				for (char c : all.get(i).toCharArray()) {
					if (c == '(' || c == ')' || c == '\\') {
						sb.append('\\').append(c);
					} else {
						sb.append(c < 32 || c > 255 ? '?' : c);
					}
				}
				sb.append(") Tj T*\n"); //$NON-NLS-1$
			}
			contents.add(sb.append("ET").toString()); //$NON-NLS-1$
		}
		int pages = contents.size();
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>"); //$NON-NLS-1$
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++) {
			kids.append(4 + 2 * p).append(" 0 R "); //$NON-NLS-1$
		}
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"); //$NON-NLS-1$
		for (int p = 0; p < pages; p++) {
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ (5 + 2 * p) + " 0 R >>"); //$NON-NLS-1$
			byte[] stream = contents.get(p).getBytes(StandardCharsets.ISO_8859_1);
			objects.add("<< /Length " + stream.length + " >>\nstream\n" + contents.get(p) + "\nendstream"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.size());
			out.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int xref = out.size();
		StringBuilder trailer = new StringBuilder("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int offset : offsets) {
			trailer.append(String.format("%010d 00000 n \n", offset)); //$NON-NLS-1$
		}
		trailer.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		out.write(trailer.toString().getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}
}
