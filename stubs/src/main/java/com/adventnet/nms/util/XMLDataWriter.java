// Stand-in for the outside "adventnet" NMS XML utility (not available from any registry):
// constructing it writes the document of the given root node to the file.
package com.adventnet.nms.util;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.adventnet.iam.security.SecurityUtil;

public class XMLDataWriter {

    public XMLDataWriter(String path, XMLNode root) throws Exception {
        Transformer t = SecurityUtil.createTransformerFactory(false).newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(root.getElement().getOwnerDocument()), new StreamResult(new File(path)));
    }
}
