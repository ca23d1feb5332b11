// Stand-in for the outside "adventnet" NMS XML utility (not available from any registry):
// an editable view of a DOM element; changes go to the element and are saved by XMLDataWriter.
package com.adventnet.nms.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/** The read view of the XML utility stand-in, plus the edits; child nodes are of this kind. */
public class XMLNode extends com.adventnet.utilities.xml.dom.XMLNode {

    public XMLNode(Element element) {
        super(element);
    }

    Element getElement() {
        return element;
    }

    @Override
    protected XMLNode wrap(Element child) {
        return new XMLNode(child);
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
}
