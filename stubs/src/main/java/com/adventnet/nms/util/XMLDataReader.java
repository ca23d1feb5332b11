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
        root = new XMLNode(doc.getDocumentElement());
    }

    public XMLNode getRootNode() {
        return root;
    }
}
