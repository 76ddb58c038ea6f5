/*
 * Reads a command configuration XML into Command objects and writes such a list back out in the
 * same format. parse() turns each child element of the root into a Command subclass chosen by its
 * element name, reads name, itemControlId and response attributes, then attaches a KeyWord for
 * every keyword element and a synonym for every text element below it. writeToFile() reverses
 * this, picking the element name from the command's runtime class. Both use the element and
 * attribute name constants shared by the class.
 */
package com.belvelor.control.commands;

import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.IExtendedApplication;
import com.belvelor.control.bindings.IBindingFactory;
import com.belvelor.control.speech.KeyWord;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommandListParser {

	public static final String ROOT_NAME = "commands";
	public static final String ATTR_RESPONSE = "response";
	public static final String ATTR_ITEMCONTROLID = "itemControlId";
	public static final String ATTR_NAME = "name";
	public static final String ITEM_COMMAND = "command";
	public static final String ITEM_SWITCHCOMMAND = "switchCommand";
	public static final String ITEM_STRINGCOMMAND = "stringCommand";
	public static final String ITEM_LISTCOMMAND = "listCommand";
	public static final String ITEM_TALKCOMMAND = "talkCommand";
	public static final String ITEM_KEYWORD = "keyword";
	public static final String ITEM_TEXT = "text";

	private IContext fContext = null;
	private IBindingFactory mBindingFactory = null;

	public CommandListParser(IContext context, IBindingFactory bindingFactory) {
		fContext = context;
		mBindingFactory = bindingFactory;
	}

	/**
	 * Returns null for a null stream or any parse failure, and otherwise a list that may be empty.
	 */
	public List<Command> parse(InputStream pInputStream) {
		if (pInputStream == null) {
			Log.d(getClass().getSimpleName(),
					"Command List InputStream was null.");
			return null;
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Turning off external entity resolution keeps the parser from loading files or URLs
			// named inside the XML; parsers lacking these features are used unchanged.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Parser does not support these features
		}

		List<Command> commands = new ArrayList<Command>();

		DocumentBuilder builder;
		Document dom;
		try {
			builder = factory.newDocumentBuilder();
			dom = builder.parse(pInputStream);

			if (dom != null) {
				Element root = dom.getDocumentElement();
				// Only direct children of the root are examined; text and comment nodes between
				// them are skipped by the Element check.
				NodeList items = root.getChildNodes();

				for (int i = 0; i < items.getLength(); i++) {
					if (items.item(i) instanceof Element) {
						Element commandItem = (Element) items.item(i);

						String name = readStringAttribute(commandItem, ATTR_NAME);
						String itemControlId = readStringAttribute(commandItem,
								ATTR_ITEMCONTROLID);
						String response = readStringAttribute(commandItem,
								ATTR_RESPONSE);

						// A missing name attribute reads as "", so unnamed elements are dropped
						// before any type check.
						if (name.isEmpty()) {
							continue;
						}

						Command command;

						if (commandItem.getNodeName().equals(ITEM_COMMAND)) {
							command = new Command(fContext, name, itemControlId,
									response);
							Log.d(getClass().getSimpleName(),
									"Found command " + name);
						} else if (commandItem.getNodeName().equals(
								ITEM_SWITCHCOMMAND)) {
							command = new SwitchCommand(fContext, name,
									itemControlId, response);
							Log.d(getClass().getSimpleName(),
									"Found switch command " + name);
						} else if (commandItem.getNodeName().equals(
								ITEM_STRINGCOMMAND)) {
							command = new StringCommand(fContext, name,
									itemControlId, response);
							Log.d(getClass().getSimpleName(),
									"Found string command " + name);
						} else if (commandItem.getNodeName().equals(
								ITEM_LISTCOMMAND)) {
							command = new ListCommand(fContext, mBindingFactory, name,
									itemControlId, response);
							Log.d(getClass().getSimpleName(),
									"Found list command " + name);
						} else if (commandItem.getNodeName().equals(
								ITEM_TALKCOMMAND)) {
							// A talk command gets no item control id from the XML even if the
							// attribute is present.
							command = new TalkCommand(fContext, name,
									response);
							Log.d(getClass().getSimpleName(),
									"Found talk command " + name);
						} else {
							Log.d(getClass().getSimpleName(), "commandItem "
									+ commandItem.getNodeName() + " unknown.");
							continue;
						}

						// Rekursive KeyWord-Suche
						NodeList keyWordItems = commandItem
								.getElementsByTagName(ITEM_KEYWORD);
						// A command with no keyword descendants is silently skipped and never
						// added to the result.
						if (keyWordItems == null
								|| keyWordItems.getLength() == 0) {
							continue;
						}
						else {
							for (int j = 0; j < keyWordItems.getLength(); j++) {
								KeyWord keyWord = new KeyWord();
								Element keyWordItem = (Element) keyWordItems
										.item(j);
								NodeList synonymItems = keyWordItem
										.getElementsByTagName(ITEM_TEXT);

								// Every text element at any depth under the keyword becomes one
								// synonym, in document order.
								for (int k = 0; k < synonymItems.getLength(); k++) {
	
									Node synonymItem = synonymItems.item(k);
									String synonymText = synonymItem.getTextContent();
									keyWord.addSynonym(synonymText);
								}
	
								command.addKeyWord(keyWord);
							}
							// The command is added only after all its keywords are attached.
							commands.add(command);
						}
					}
				}
			} else {
				((IExtendedApplication) fContext.getApp())
						.showToast("Commands could not be parsed.");
				commands = null;
			}
		} catch (Exception e) {
			// Any exception during building or parsing shows a toast and makes the method return
			// null instead of a partial list.
			e.printStackTrace();
			((IExtendedApplication) fContext.getApp())
					.showToast("Commands could not be parsed.");
			commands = null;
		}

		return commands;
	}

	/**
	 * Returns "" rather than null when the attribute is absent, so callers can use isEmpty()
	 * directly.
	 */
	private String readStringAttribute(Element pNode, String pAttr) {
		
		Node item = pNode.getAttributes().getNamedItem(pAttr);
		
		if (item != null) {
			return item.getNodeValue();
		}
		else {
			return "";
		}

	}

	/**
	 * Writes the root element, then one element per command with all three attributes, including
	 * empty ones, and nested keyword/text elements. Errors are only printed, and the stream is not
	 * closed here.
	 */
	public static void writeToFile(List<Command> pCommands,
			OutputStream pOutputStream) {
		// get a factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {

			// get a new instance of parser
			DocumentBuilder db = dbf.newDocumentBuilder();

			// create a new DOM root node
			Document dom = db.newDocument();
			Node root = dom.createElement(ROOT_NAME);
			dom.appendChild(root);

			// add items to root node
			for (Command command : pCommands) {

				Node commandItem;

				// Any Command that is not one of the four listed subclasses is written as a plain
				// command element.
				if (command instanceof SwitchCommand) {
					commandItem = dom.createElement(ITEM_SWITCHCOMMAND);
				} else if (command instanceof StringCommand) {
					commandItem = dom.createElement(ITEM_STRINGCOMMAND);
				} else if (command instanceof ListCommand) {
					commandItem = dom.createElement(ITEM_LISTCOMMAND);
				} else if (command instanceof TalkCommand) {
					commandItem = dom.createElement(ITEM_TALKCOMMAND);
				} else {
					commandItem = dom.createElement(ITEM_COMMAND);
				}

				// Attributes for the command
				Attr nameAttr = dom.createAttribute(ATTR_NAME);
				nameAttr.setValue(command.getName());
				commandItem.getAttributes().setNamedItem(nameAttr);

				Attr itemControlIdAttr = dom.createAttribute(ATTR_ITEMCONTROLID);
				itemControlIdAttr.setValue(command.getItemControlId());
				commandItem.getAttributes().setNamedItem(itemControlIdAttr);
				
				Attr responseAttr = dom.createAttribute(ATTR_RESPONSE);
				responseAttr.setValue(command.getResponse());
				commandItem.getAttributes().setNamedItem(responseAttr);

				root.appendChild(commandItem);

				for (KeyWord keyWord : command.getKeyWords()) {
					Node keywordsItem = dom.createElement(ITEM_KEYWORD);

					commandItem.appendChild(keywordsItem);

					// Synonyms are written from getSynonymsWithCase(), which is also what parse()
					// later feeds back through addSynonym().
					for (String synonym : keyWord.getSynonymsWithCase()) {
						Node synonymItem = dom.createElement(ITEM_TEXT);
						synonymItem.setTextContent(synonym);
						keywordsItem.appendChild(synonymItem);
					}
				}

			}

			try {
				Transformer tr = TransformerFactory.newInstance()
						.newTransformer();
				tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tr.setOutputProperty(OutputKeys.INDENT, "yes");
				tr.setOutputProperty(OutputKeys.METHOD, "xml");

				Result result = new StreamResult(pOutputStream);
				Source source = new DOMSource(dom);

				tr.transform(source, result);
			} catch (TransformerException te) {
				te.printStackTrace();
			}
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
	}
}
