// Stand-in for the document generator's (RPE) template builder; not the real library. Templates are stored as a zip holding template.xml.
package com.ibm.rational.rpe.common.template.api;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.ConstantExpression;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.dataset.ModelSchema;
import com.ibm.rational.rpe.common.template.model.DataLink;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.TranslationUtils;
import com.ibm.rational.rpe.common.utils.XSDSchemaAccessImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds template models in memory, saves them as XML inside a zip archive and reads them back.
 * Schemas, data sources and query links draw their ids from one counter per builder, so calling
 * addSchema, addDataSource and setQuery once each, in that order, gives schema_1, ds_2 and dl_3,
 * and ids are unique only within one builder. setQuery joins the context queries into an absolute
 * path and looks it up in the schema of the matching data source, so it finds a declaration only
 * if addSchema and addDataSource were called first for that template. Reading restores schemas
 * without a parsed schema and links without a declaration. It rebuilds each link's context from
 * the handles of elements read earlier, and properties left with a null value are not written, so
 * they come back absent.
 */
public class TemplateDocumentBuilder {

	static final String TEMPLATE_ENTRY = "template.xml"; //$NON-NLS-1$

	private static final List<String> ELEMENT_TYPES = Arrays.asList("container", "paragraph", "text", "hyperlink", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"image", "table", "row", "cell"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String[] FORMAT_PROPERTIES = { "style name", "font size", "bold", "table auto fit", "masterpage", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"display", "inherited data configuration" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] METADATA_PROPERTIES = { "name", "showinoutline" }; //$NON-NLS-1$ //$NON-NLS-2$

	private final String workSpace;
	private int nextId = 1;

	public TemplateDocumentBuilder(String workSpace) {
		this.workSpace = workSpace;
	}

	public String getWorkSpace() {
		return workSpace;
	}

	public Template create(int version) {
		return new Template(version);
	}

	public Template loadFromFile(String path, Credential credential, TranslationUtils translationUtils, int version) throws TemplateException {
		try {
			return readTemplate(path);
		} catch (RPEException e) {
			throw new TemplateException(e.getMessage(), e);
		}
	}

	/**
	 * Parses the XML schema file and adds it to the template.
	 */
	public ModelSchema addSchema(Template template, String name, String type, String schemaPath) throws TemplateException {
		XSDSchema schema;
		try (InputStream in = new FileInputStream(schemaPath)) {
			XSDParser parser = new XSDParser(null);
			parser.parse(in);
			schema = parser.getSchema();
		} catch (Exception e) {
			throw new TemplateException("Cannot read the schema " + schemaPath, e); //$NON-NLS-1$
		}
		ModelSchema modelSchema = new ModelSchema("schema_" + nextId++, name, type, schema); //$NON-NLS-1$
		template.getSchemas().add(modelSchema);
		return modelSchema;
	}

	public DataSource addDataSource(Template template, String name, String schemaId) {
		DataSource dataSource = new DataSource("ds_" + nextId++, name, schemaId); //$NON-NLS-1$
		template.getDataSources().add(dataSource);
		return dataSource;
	}

	public MasterPage createMasterPage(String name) {
		MasterPage masterPage = new MasterPage(name);
		masterPage.getLayout().add(new Property("page orientation", new Value("", "portrait"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		masterPage.getLayout().add(new Property("paper size", new Value("", "letter"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return masterPage;
	}

	/**
	 * A new element of the type, with every format and metadata property unset.
	 */
	public Element makeElement(String type) throws DefaultElementNotFoundException {
		if (!ELEMENT_TYPES.contains(type)) {
			throw new DefaultElementNotFoundException(type);
		}
		Element element = new Element(type);
		for (String name : FORMAT_PROPERTIES) {
			element.getFormatInfo().add(new Property(name, null));
		}
		for (String name : METADATA_PROPERTIES) {
			element.getMetadata().add(new Property(name, null));
		}
		return element;
	}

	/**
	 * Makes the element repeat for every record the query finds in the data source, inside the
	 * records of the context query when one is given.
	 */
	public DataLink setQuery(Template template, Element element, String query, String dataSourceID, int index, DataLink context) {
		DataLink probe = new DataLink(null, query, dataSourceID, context, null);
		DataLink link = new DataLink("dl_" + nextId++, query, dataSourceID, context, findDeclaration(template, dataSourceID, probe.getAbsoluteQName())); //$NON-NLS-1$
		element.setQuery(link);
		return link;
	}

	private static org.eclipse.xsd.XSDElementDeclaration findDeclaration(Template template, String dataSourceID, String path) {
		for (DataSource ds : template.getDataSources()) {
			if (ds.getDataSourceID().equals(dataSourceID)) {
				for (ModelSchema schema : template.getSchemas()) {
					if (schema.getId().equals(ds.getSchemaId())) {
						return new XSDSchemaAccessImpl(schema.getSchema()).getElementDecl(path);
					}
				}
			}
		}
		return null;
	}

	public void saveToFile(Template template, String path) throws RPEException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			org.w3c.dom.Element root = doc.createElement("template"); //$NON-NLS-1$
			root.setAttribute("version", String.valueOf(template.getVersion())); //$NON-NLS-1$
			doc.appendChild(root);
			for (ModelSchema schema : template.getSchemas()) {
				org.w3c.dom.Element el = add(root, "schema"); //$NON-NLS-1$
				el.setAttribute("id", schema.getId()); //$NON-NLS-1$
				el.setAttribute("name", schema.getName()); //$NON-NLS-1$
				el.setAttribute("type", schema.getType()); //$NON-NLS-1$
			}
			for (DataSource ds : template.getDataSources()) {
				org.w3c.dom.Element el = add(root, "datasource"); //$NON-NLS-1$
				el.setAttribute("id", ds.getDataSourceID()); //$NON-NLS-1$
				el.setAttribute("name", ds.getName()); //$NON-NLS-1$
				el.setAttribute("schema", ds.getSchemaId()); //$NON-NLS-1$
			}
			for (String variable : template.getVariables()) {
				add(root, "variable").setAttribute("name", variable); //$NON-NLS-1$ //$NON-NLS-2$
			}
			for (MasterPage mp : template.getMasterPages()) {
				org.w3c.dom.Element el = add(root, "masterpage"); //$NON-NLS-1$
				el.setAttribute("name", mp.getName()); //$NON-NLS-1$
				writeProperties(el, "layout", mp.getLayout()); //$NON-NLS-1$
			}
			writeElement(root, template.getContent());

			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
				zos.putNextEntry(new ZipEntry(TEMPLATE_ENTRY));
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
				t.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
				t.transform(new DOMSource(doc), new StreamResult(new NonClosingStream(zos)));
				zos.closeEntry();
			}
		} catch (Exception e) {
			throw new RPEException("Cannot save the template " + path, e); //$NON-NLS-1$
		}
	}

	private static org.w3c.dom.Element add(org.w3c.dom.Element parent, String name) {
		org.w3c.dom.Element el = parent.getOwnerDocument().createElement(name);
		parent.appendChild(el);
		return el;
	}

	private static void writeProperties(org.w3c.dom.Element parent, String tag, List<Property> properties) {
		for (Property p : properties) {
			Value value = p.getValue();
			if (value == null) {
				continue;
			}
			org.w3c.dom.Element el = add(parent, tag);
			el.setAttribute("name", p.getName()); //$NON-NLS-1$
			if (value.getExpression() != null) {
				writeExpression(el, value.getExpression());
			} else if (value.getRawValue() != null) {
				el.setAttribute("value", value.getRawValue()); //$NON-NLS-1$
			}
		}
	}

	private static void writeExpression(org.w3c.dom.Element el, IExpression expression) {
		el.setAttribute("kind", expression instanceof DataExpression ? "data" : "constant"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String context = expression.getComponent("context"); //$NON-NLS-1$
		if (context != null) {
			el.setAttribute("context", context); //$NON-NLS-1$
		}
		String content = expression.getComponent("content"); //$NON-NLS-1$
		el.setAttribute("value", content != null ? content : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void writeElement(org.w3c.dom.Element parent, Element element) {
		org.w3c.dom.Element el = add(parent, "element"); //$NON-NLS-1$
		el.setAttribute("type", element.getType()); //$NON-NLS-1$
		DataLink link = element.getQuery();
		if (link != null) {
			el.setAttribute("handle", link.getHandle()); //$NON-NLS-1$
			el.setAttribute("query", link.getQuery()); //$NON-NLS-1$
			el.setAttribute("datasource", link.getDataSourceID()); //$NON-NLS-1$
			if (link.getContext() != null) {
				el.setAttribute("context", link.getContext().getHandle()); //$NON-NLS-1$
			}
		}
		writeProperties(el, "format", element.getFormatInfo()); //$NON-NLS-1$
		writeProperties(el, "meta", element.getMetadata()); //$NON-NLS-1$
		if (element.getContent() != null) {
			writeExpression(add(el, "content"), element.getContent()); //$NON-NLS-1$
		}
		for (Element child : element.getElements()) {
			writeElement(el, child);
		}
	}

	/**
	 * Reads a template saved by saveToFile.
	 */
	public static Template readTemplate(String path) throws RPEException {
		try (ZipFile zip = new ZipFile(path)) {
			ZipEntry entry = zip.getEntry(TEMPLATE_ENTRY);
			if (entry == null) {
				throw new TemplateException(path + " holds no " + TEMPLATE_ENTRY); //$NON-NLS-1$
			}
			Document doc;
			try (InputStream in = zip.getInputStream(entry)) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			org.w3c.dom.Element root = doc.getDocumentElement();
			Template template = new Template(Integer.parseInt(root.getAttribute("version"))); //$NON-NLS-1$
			Map<String, DataLink> links = new HashMap<String, DataLink>();
			for (org.w3c.dom.Element el : children(root)) {
				String tag = el.getTagName();
				if ("schema".equals(tag)) { //$NON-NLS-1$
					template.getSchemas().add(new ModelSchema(el.getAttribute("id"), el.getAttribute("name"), el.getAttribute("type"), null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else if ("datasource".equals(tag)) { //$NON-NLS-1$
					template.getDataSources().add(new DataSource(el.getAttribute("id"), el.getAttribute("name"), el.getAttribute("schema"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else if ("variable".equals(tag)) { //$NON-NLS-1$
					template.getVariables().add(el.getAttribute("name")); //$NON-NLS-1$
				} else if ("masterpage".equals(tag)) { //$NON-NLS-1$
					MasterPage mp = new MasterPage(el.getAttribute("name")); //$NON-NLS-1$
					readProperties(el, "layout", mp.getLayout()); //$NON-NLS-1$
					template.getMasterPages().add(mp);
				} else if ("element".equals(tag)) { //$NON-NLS-1$
					for (org.w3c.dom.Element child : children(el)) {
						if ("element".equals(child.getTagName())) { //$NON-NLS-1$
							template.getContent().addElement(readElement(child, links));
						}
					}
				}
			}
			return template;
		} catch (RPEException e) {
			throw e;
		} catch (Exception e) {
			throw new TemplateException("Cannot read the template " + path, e); //$NON-NLS-1$
		}
	}

	private static List<org.w3c.dom.Element> children(org.w3c.dom.Element parent) {
		List<org.w3c.dom.Element> result = new java.util.ArrayList<org.w3c.dom.Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((org.w3c.dom.Element) nodes.item(i));
			}
		}
		return result;
	}

	private static IExpression readExpression(org.w3c.dom.Element el) {
		IExpression expression = "data".equals(el.getAttribute("kind")) ? new DataExpression() : new ConstantExpression(); //$NON-NLS-1$ //$NON-NLS-2$
		if (el.hasAttribute("context")) { //$NON-NLS-1$
			expression.setComponent("context", el.getAttribute("context")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		expression.setComponent("content", el.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
		return expression;
	}

	private static void readProperties(org.w3c.dom.Element parent, String tag, List<Property> properties) {
		for (org.w3c.dom.Element el : children(parent)) {
			if (tag.equals(el.getTagName())) {
				Value value = el.hasAttribute("kind") ? new Value("expression", readExpression(el)) //$NON-NLS-1$ //$NON-NLS-2$
						: new Value("", el.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
				properties.add(new Property(el.getAttribute("name"), value)); //$NON-NLS-1$
			}
		}
	}

	private static Element readElement(org.w3c.dom.Element el, Map<String, DataLink> links) {
		Element element = new Element(el.getAttribute("type")); //$NON-NLS-1$
		if (el.hasAttribute("handle")) { //$NON-NLS-1$
			DataLink link = new DataLink(el.getAttribute("handle"), el.getAttribute("query"), el.getAttribute("datasource"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					links.get(el.getAttribute("context")), null); //$NON-NLS-1$
			links.put(link.getHandle(), link);
			element.setQuery(link);
		}
		readProperties(el, "format", element.getFormatInfo()); //$NON-NLS-1$
		readProperties(el, "meta", element.getMetadata()); //$NON-NLS-1$
		for (org.w3c.dom.Element child : children(el)) {
			if ("content".equals(child.getTagName())) { //$NON-NLS-1$
				element.setContent(readExpression(child));
			} else if ("element".equals(child.getTagName())) { //$NON-NLS-1$
				element.addElement(readElement(child, links));
			}
		}
		return element;
	}

	/**
	 * Keeps the transformer from closing the zip stream.
	 */
	private static class NonClosingStream extends java.io.FilterOutputStream {
		NonClosingStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws java.io.IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws java.io.IOException {
			flush();
		}
	}
}
