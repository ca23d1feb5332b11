package com.calvodex.eum.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adventnet.iam.security.SecurityUtil;

/**
 * Builds a collector's &lt;DC&gt; report from attributes and table models. A table model's first
 * row holds the column names. Each model row becomes a &lt;Row&gt; whose text is the row's values
 * joined by the delimiter (null written as ""):
 * <pre>
 * &lt;DC attr="v"&gt;
 *   &lt;TABULAR tableName="Network Utilization" delimiter=" |"&gt;&lt;Row&gt;Name |Rx&lt;/Row&gt;&lt;Row&gt;eth0 |12&lt;/Row&gt;&lt;/TABULAR&gt;
 *   &lt;CHILDRESOURCES type="Docker Container" delimiter="|"&gt;&lt;Row&gt;...&lt;/Row&gt;&lt;/CHILDRESOURCES&gt;
 * &lt;/DC&gt;
 * </pre>
 */
public class DCXmlResponseCreator {

    private final Hashtable<String, String> dcAttributes = new Hashtable<String, String>();
    private final List<Element> nodes = new ArrayList<Element>();
    private Document doc;

    public DCXmlResponseCreator() {
        try {
            doc = SecurityUtil.getDocumentBuilder().newDocument();
        } catch (Exception e) {
            EUMLog.log("DCXmlResponseCreator : " + Util.getStackTrace(e));
        }
    }

    /** Adds the attributes of the DC element (a later call adds to and overrides earlier ones). */
    public void setDCAttributes(Hashtable<String, String> attributes) {
        if (attributes != null) {
            dcAttributes.putAll(attributes);
        }
    }

    public void setTabularNodes(String tableName, String delimiter, DefaultTableModel model) {
        Element table = doc.createElement("TABULAR");
        table.setAttribute("tableName", tableName);
        table.setAttribute("delimiter", delimiter);
        addRows(table, delimiter, model);
        nodes.add(table);
    }

    public void setChildResourceNodes(String resourceType, String delimiter, DefaultTableModel model) {
        Element children = doc.createElement("CHILDRESOURCES");
        children.setAttribute("type", resourceType);
        children.setAttribute("delimiter", delimiter);
        addRows(children, delimiter, model);
        nodes.add(children);
    }

    private void addRows(Element parent, String delimiter, DefaultTableModel model) {
        if (model == null) {
            return;
        }
        for (int r = 0; r < model.getRowCount(); r++) {
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c < model.getColumnCount(); c++) {
                if (c > 0) {
                    sb.append(delimiter);
                }
                Object v = model.getValueAt(r, c);
                sb.append(v == null ? "" : String.valueOf(v));
            }
            Element row = doc.createElement("Row");
            row.appendChild(doc.createTextNode(sb.toString()));
            parent.appendChild(row);
        }
    }

    /** The DC element with its attributes and the tables in the order they were set. */
    public String getXMLResponseString() {
        Element root = doc.createElement("DC");
        for (Map.Entry<String, String> e : dcAttributes.entrySet()) {
            if (e.getValue() != null) {
                root.setAttribute(e.getKey(), e.getValue());
            }
        }
        for (Element n : nodes) {
            root.appendChild(n);
        }
        if (doc.getDocumentElement() != null) {
            doc.removeChild(doc.getDocumentElement());
        }
        doc.appendChild(root);
        return Util.getReponseInXml(doc);
    }
}
