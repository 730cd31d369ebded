/*
 * parse builds a namespace-aware DOM with external entity and DTD loading turned off;
 * xmlDocToOutputStream writes a DOM back out as UTF-8 XML.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads and writes DOM documents.
 */
public class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Parses a namespace-aware DOM document from the stream.
     */
    public static Document parse(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // These features stop the parser from fetching external entities, external DTDs or
        // XInclude content named in the document. setFeature throws ParserConfigurationException
        // when the platform's parser does not support a feature, so parse fails instead of running
        // without it.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
        factory.setXIncludeAware(false);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(stream);
    }

    /**
     * Writes the document to the stream as UTF-8 XML.
     */
    public static void xmlDocToOutputStream(Document doc, OutputStream out) throws IOException {
        try {
            // A new Transformer is made for each call because Transformer objects are not
            // thread-safe; the stream is written but not closed here, so the caller keeps
            // ownership of it.
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        }
        catch (TransformerException e) {
            // TransformerException is wrapped so callers handle a single IOException type.
            throw new IOException(e);
        }
    }
}
