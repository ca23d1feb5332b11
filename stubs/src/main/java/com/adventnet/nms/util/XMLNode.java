// Stand-in for the outside "adventnet" NMS XML utility (not available from any registry):
// an editable view of a DOM element; changes go to the element and are saved by XMLDataWriter.
package com.adventnet.nms.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLNode {

    private final Element element;

    public XMLNode(Element element) {
        this.element = element;
    }

    Element getElement() {
        return element;
    }

    public String getNodeName() {
        return element.getNodeName();
    }

    /** A copy of the attributes; use setAttributeList/setAttribute to change the node. */
    public Hashtable getAttributeList() {
        Hashtable<String, String> table = new Hashtable<String, String>();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            table.put(a.getNodeName(), a.getNodeValue());
        }
        return table;
    }

    /** Replaces all attributes of the node by the given ones (values as text). */
    public void setAttributeList(Hashtable attributes) {
        NamedNodeMap attrs = element.getAttributes();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < attrs.getLength(); i++) {
            names.add(attrs.item(i).getNodeName());
        }
        for (String n : names) {
            element.removeAttribute(n);
        }
        if (attributes != null) {
            Enumeration keys = attributes.keys();
            while (keys.hasMoreElements()) {
                Object k = keys.nextElement();
                element.setAttribute(String.valueOf(k), String.valueOf(attributes.get(k)));
            }
        }
    }

    public void setAttribute(String name, String value) {
        element.setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        element.removeAttribute(name);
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
                children.add(new XMLNode((Element) list.item(i)));
            }
        }
        return children;
    }
}
