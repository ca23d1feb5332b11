// Stand-in for the outside "adventnet" NMS XML utility (not available from any registry):
// reads an XML file with the JDK DOM parser; the root comes back as an editable XMLNode.
package com.adventnet.nms.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

import com.adventnet.iam.security.SecurityUtil;

public class XMLDataReader {

    private final XMLNode root;

    /** The validate flag asks for DTD validation; the files read here carry no DTD, so it is not used. */
    public XMLDataReader(String path, boolean validate) throws Exception {
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        Document doc = builder.parse(new File(path));
        removeWhitespace(doc.getDocumentElement());
        root = new XMLNode(doc.getDocumentElement());
    }

    /** Drops white-space-only text between elements, so that a rewrite indents the file afresh. */
    private static void removeWhitespace(org.w3c.dom.Node node) {
        org.w3c.dom.NodeList children = node.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            org.w3c.dom.Node child = children.item(i);
            if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                removeWhitespace(child);
            }
        }
    }

    public XMLNode getRootNode() {
        return root;
    }
}
