// Stand-in for the document generator's (RPE) specification builder; not the real library. Specifications are saved as plain XML.
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.template.api.TemplateDocumentBuilder;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;

import java.io.File;
import java.net.URI;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DocumentSpecificationBuilder {

	/**
	 * Output types a new specification has, each with an empty path.
	 */
	private static final String[] OUTPUT_TYPES = { "html", "pdf", "word" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * A specification running the templates, in order, into an html, a pdf and a word output.
	 */
	public RPEDocumentSpecification create(String configPath, List<String> templatePaths) throws RPEException {
		RPEDocumentSpecification spec = new RPEDocumentSpecification(configPath);
		for (String path : templatePaths) {
			spec.getRuntime().getTemplates().add(loadTemplate(configPath, path));
		}
		for (String type : OUTPUT_TYPES) {
			RPEOutput output = new RPEOutput();
			output.addProperty(PropertyUtils.makeProperty("type", null, type)); //$NON-NLS-1$
			output.addProperty(PropertyUtils.makeProperty("path", null, "")); //$NON-NLS-1$ //$NON-NLS-2$
			spec.getRuntime().getOutputs().add(output);
		}
		return spec;
	}

	/**
	 * The specification part for one template file: its "path", one data source per data source
	 * of the template (with its "name" and an empty "URI") and its variables.
	 */
	public RPETemplate loadTemplate(String configPath, String templatePath) throws RPEException {
		Template template = TemplateDocumentBuilder.readTemplate(templatePath);
		RPETemplate rpeTemplate = new RPETemplate();
		rpeTemplate.addProperty(PropertyUtils.makeProperty("path", null, templatePath)); //$NON-NLS-1$
		for (DataSource ds : template.getDataSources()) {
			RPEDataSource rpeDataSource = new RPEDataSource();
			rpeDataSource.addProperty(PropertyUtils.makeProperty("name", null, ds.getName())); //$NON-NLS-1$
			rpeDataSource.addProperty(PropertyUtils.makeProperty("URI", null, "")); //$NON-NLS-1$ //$NON-NLS-2$
			rpeTemplate.getDataSources().add(rpeDataSource);
		}
		for (String variable : template.getVariables()) {
			rpeTemplate.getVariables().add(new RPEVariable(variable));
		}
		return rpeTemplate;
	}

	/**
	 * Writes the specification as XML to the file URI.
	 */
	public void save(RPEDocumentSpecification spec, String uri) throws RPEException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("documentSpecification"); //$NON-NLS-1$
			if (spec.getConfigPath() != null) {
				root.setAttribute("config", spec.getConfigPath()); //$NON-NLS-1$
			}
			doc.appendChild(root);
			Element runtime = add(root, "runtime"); //$NON-NLS-1$
			for (RPETemplate template : spec.getRuntime().getTemplates()) {
				Element el = add(runtime, "template"); //$NON-NLS-1$
				addProperties(el, template.getProperties());
				for (RPEDataSource ds : template.getDataSources()) {
					addProperties(add(el, "datasource"), ds.getProperties()); //$NON-NLS-1$
				}
				for (RPEVariable variable : template.getVariables()) {
					Element v = add(el, "variable"); //$NON-NLS-1$
					v.setAttribute("name", variable.getName()); //$NON-NLS-1$
					if (variable.getValue() != null && variable.getValue().getRawValue() != null) {
						v.setAttribute("value", variable.getValue().getRawValue()); //$NON-NLS-1$
					}
				}
			}
			for (RPEOutput output : spec.getRuntime().getOutputs()) {
				addProperties(add(runtime, "output"), output.getProperties()); //$NON-NLS-1$
			}
			addProperties(add(runtime, "metadata"), spec.getRuntime().getMetadata().getProperties()); //$NON-NLS-1$

			File file = new File(URI.create(uri));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			t.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new RPEException("Cannot save the specification to " + uri, e); //$NON-NLS-1$
		}
	}

	private static Element add(Element parent, String name) {
		Element el = parent.getOwnerDocument().createElement(name);
		parent.appendChild(el);
		return el;
	}

	private static void addProperties(Element parent, List<Property> properties) {
		for (Property property : properties) {
			Element el = add(parent, "property"); //$NON-NLS-1$
			el.setAttribute("name", property.getName()); //$NON-NLS-1$
			if (property.getValue() != null && property.getValue().getRawValue() != null) {
				el.setAttribute("value", property.getValue().getRawValue()); //$NON-NLS-1$
			}
		}
	}
}
