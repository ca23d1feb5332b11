// Stand-in for the outside "adventnet" XML utility library (not available from any registry):
// a read view of a DOM element (name, attributes, element children, own text).
package com.adventnet.utilities.xml.dom;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLNode {

    protected final Element element;

    public XMLNode(Element element) {
        this.element = element;
    }

    public String getNodeName() {
        return element.getNodeName();
    }

    /** A copy of the attributes (name to value). */
    public Hashtable getAttributeList() {
        Hashtable<String, String> table = new Hashtable<String, String>();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            table.put(a.getNodeName(), a.getNodeValue());
        }
        return table;
    }

    public Object getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** Element children only, in document order. */
    public Vector getChildNodes() {
        Vector<XMLNode> children = new Vector<XMLNode>();
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add(wrap((Element) list.item(i)));
            }
        }
        return children;
    }

    /** The view of a child element (a subclass gives its own kind). */
    protected XMLNode wrap(Element child) {
        return new XMLNode(child);
    }

    public int getChildCount() {
        return getChildNodes().size();
    }

    /** The node's own text (text and CDATA children); null when there is none but white space. */
    public String getNodeValue() {
        StringBuilder sb = new StringBuilder();
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            short type = list.item(i).getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                sb.append(list.item(i).getNodeValue());
            }
        }
        return sb.toString().trim().isEmpty() ? null : sb.toString();
    }
}
