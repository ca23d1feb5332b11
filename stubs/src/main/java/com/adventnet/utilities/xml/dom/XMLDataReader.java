// Stand-in for the outside "adventnet" XML utility library (not available from any registry):
// parses an XML stream with the JDK DOM parser and exposes the root as an XMLNode.
package com.adventnet.utilities.xml.dom;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

import com.adventnet.iam.security.SecurityUtil;

public class XMLDataReader {

    private final XMLNode root;

    public XMLDataReader(InputStream in) throws Exception {
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        Document doc = builder.parse(in);
        root = new XMLNode(doc.getDocumentElement());
    }

    public XMLNode getRootNode() {
        return root;
    }
}
