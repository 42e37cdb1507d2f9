/*
 * Helpers for reading and building DOM trees. parseDocument turns a stream into a Document, and
 * the lookup methods find descendant elements by tag and read their text or integer value.
 * cloneElement and createTextElement build new elements inside a given document.
 */
package com.quavaza.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/** XML parsing and DOM helper methods.
 */

public class XmlUtils {

    public static int getIntText(Element elm, String tagName, int defaultValue) {
        String intText = getFirstTagText(elm, tagName);
        // Missing, empty and non-numeric text all yield defaultValue; parseInt does not trim, so "
        // 12" also falls back to the default.
        if (intText != null && intText.length() > 0) {
            try {
                return Integer.parseInt(intText);
            } catch (NumberFormatException bad) {
                // Bad content, return default
            }
        }
        return defaultValue;
    }

    /**Get all elements below the element with the requested tag name, in document order.*/
    public static LinkedList<Element> getElementsByTag(Element elm, String tagName) {
        LinkedList list = new LinkedList();
        collectElementsByTag(elm, tagName, list);
        return list;
    }

    public static Document parseDocument(InputStream responseStream) throws IOException {
        Document responseDocument = null;
        // A null stream returns null without parsing; parse and configuration errors are logged
        // and also give null, while IOException reaches the caller.
        if (responseStream != null) {
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            // Entity references stay as reference nodes in the tree instead of being replaced by
            // their text.
            fact.setExpandEntityReferences(false);
            try {
                DocumentBuilder builder = fact.newDocumentBuilder();
                // External entities resolve to empty content
                builder.setEntityResolver(new NoOpEntityResolver());
                responseDocument = builder.parse(responseStream);
            } catch (ParserConfigurationException pce) {
                Logger.warnWithThrowable("ParserConfigurationException in SyncManager.getResponseDocument", pce);
            } catch (SAXException e) {
                Logger.warnWithThrowable("SAXException in SyncManager.getResponseDocument", e);
            }
        }
        return responseDocument;
    }

    /**
     * The element is created by doc but not attached; the caller must append it where it belongs.
     */
    public static Element createTextElement(Document doc, String tagName, String content) {
        Element newElm = doc.createElement(tagName);
        newElm.appendChild(doc.createTextNode(content));
        return newElm;
    }

    public static Element cloneElement(Document parentDoc, Element original, boolean includeChildren) {
        // The copy is built by tag name inside parentDoc, which may differ from the original's
        // document, so the result can be appended within parentDoc.
        Element copy = parentDoc.createElement(original.getTagName());
        NamedNodeMap map = original.getAttributes();
        if (map != null) {
            int length = map.getLength();
            // Copy only the attributes that were specified
            for(int i=0;i<length;i++) {
                Attr att = (Attr) map.item(i);
                // Attributes filled in only as DTD defaults report getSpecified as false and are
                // left off the copy.
                if (att.getSpecified()) {
                    copy.setAttribute(att.getName(),att.getValue());
                }
            }
        }
        if (includeChildren) {
            Node child = original.getFirstChild();
            while (child != null) {
                // Only text and element children are copied; CDATA sections count as Text and
                // become plain text nodes, and comments and other node kinds are dropped.
                if (child instanceof Text) {
                    copy.appendChild(parentDoc.createTextNode((child).getTextContent()));
                } else if (child instanceof Element) {
                    copy.appendChild(cloneElement(parentDoc, (Element)child, includeChildren));
                }
                child = child.getNextSibling();
            }
        }
        return copy;
    }


    /**Implementation of getElementsByTag.*/
    private static void collectElementsByTag(Element elm, String tagName, LinkedList list) {
        // Depth-first walk that adds a matching element before searching inside it, so all nested
        // matches appear in document order.
        Node child = elm.getFirstChild();
        while (child != null)    {
            Node next = child.getNextSibling();
            if (child instanceof Element)    {
                Element childElm = (Element)child;
                if (childElm.getTagName().equals(tagName))    {
                    list.add(childElm);
                }
                collectElementsByTag(childElm, tagName, list);
            }
            child = next;
        }
    }

    /**Returns the first element below the element with the tag name, or null.*/
    public static Element firstElementByTag(Element elm, String tagName) {
        // getElementsByTagName searches all descendants in document order, not only direct
        // children, and "*" matches every element.
        NodeList nodeList = elm.getElementsByTagName(tagName);
        if (nodeList != null && nodeList.getLength() > 0) {
            return (Element)nodeList.item(0);
        } else {
            return null;
        }
    }

    /**Extract the text of the first element with the tag name, or null.*/
    public static String getFirstTagText(Element elm, String tagName) {
        Element nodeElm = firstElementByTag(elm, tagName);
        if (nodeElm != null) {
            // getTextContent joins the text of all descendants, so the text of child elements is
            // included.
            return nodeElm.getTextContent();
        } else {
            return null;
        }
    }

}
