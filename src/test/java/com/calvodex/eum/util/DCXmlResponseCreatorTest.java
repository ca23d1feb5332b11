/*
 * Builds one collector response from a table model and checks the XML text it serialises to. The
 * attributes go onto the DC root, and the same model becomes both a TABULAR table and a
 * CHILDRESOURCES group, each with its own delimiter.
 */
package com.calvodex.eum.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class DCXmlResponseCreatorTest {

    @Test
    void attributesTablesAndChildResources() {
        DefaultTableModel model = new DefaultTableModel();
        model.addColumn("Name");
        model.addColumn("Rx");
        model.addRow(new Object[] { "Name", "Rx" });
        model.addRow(new Object[] { "eth0", 12 });

        DCXmlResponseCreator creator = new DCXmlResponseCreator();
        Hashtable<String, String> attrs = new Hashtable<String, String>();
        attrs.put("availability", "1");
        creator.setDCAttributes(attrs);
        creator.setTabularNodes("Network", " |", model);
        creator.setChildResourceNodes("VM", "|", model);

        String xml = creator.getXMLResponseString();
        assertTrue(xml.startsWith("<DC") && xml.contains("availability=\"1\""), xml);
        assertTrue(xml.contains("<TABULAR delimiter=\" |\" tableName=\"Network\">"), xml);
        // The cells eth0 and 12 are joined by " |" exactly, so the delimiter is inserted as given,
        // space included.
        assertTrue(xml.contains("<Row>eth0 |12</Row>"), xml);
        assertTrue(xml.contains("<CHILDRESOURCES delimiter=\"|\" type=\"VM\">"), xml);
        assertTrue(xml.contains("<Row>eth0|12</Row>"), xml);
    }
}
