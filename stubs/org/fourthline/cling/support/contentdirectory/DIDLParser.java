// Stand-in for Cling UPnP's DIDLParser: reads a DIDL-Lite document into DIDLContent. Elements are
// matched by local name (container, item, desc; dc:title, dc:creator, res inside them); other
// elements, and documents of another kind, give nothing. Malformed XML throws.
package org.fourthline.cling.support.contentdirectory;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class DIDLParser {

	public DIDLContent parse(String xml) throws Exception {
		if (xml == null || xml.length() == 0) {
			throw new IllegalArgumentException("Null or empty XML");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

		DIDLContent content = new DIDLContent();
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String name = localName(e);
			// Every container and item becomes a plain Container or Item whatever its upnp:class,
			// whereas Cling builds the matching subclass such as MusicTrack.
			if ("container".equals(name)) {
				Container container = new Container();
				readObject(e, container);
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element && "item".equals(localName((Element) c))) {
						Item item = new Item();
						readObject((Element) c, item);
						container.getItems().add(item);
					}
				}
				content.getContainers().add(container);
			} else if ("item".equals(name)) {
				Item item = new Item();
				readObject(e, item);
				content.getItems().add(item);
			} else if ("desc".equals(name)) {
				// Only the text is kept, where Cling keeps a DescMeta with the element's id, type
				// and namespace.
				content.getDescMetadata().add(e.getTextContent());
			}
		}
		return content;
	}

	private void readObject(Element e, DIDLObject object) {
		object.setId(e.getAttribute("id"));
		object.setParentID(e.getAttribute("parentID"));
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element child = (Element) n;
			String name = localName(child);
			if ("title".equals(name)) {
				object.setTitle(child.getTextContent());
			} else if ("creator".equals(name)) {
				object.setCreator(child.getTextContent());
			} else if ("res".equals(name)) {
				object.getResources().add(new Res(child.getAttribute("protocolInfo"), child.getTextContent().trim()));
			}
		}
	}

	private static String localName(Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}
}
