/*
 * Builds the XML reply that collectors return, and merges name node and job tracker status
 * properties. A reply is built in order: getDocument, then addRootNode for the single DC element,
 * addTabluarNode for each TABULAR table, and addRowToTableNode for each ROW of Value children.
 * getDocumentInXml then turns the tree into an indented string.
 */
package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.agent.util.FormatUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class HadoopUtil {
    /**
     * Returns a new empty DOM document from the default JAXP factory; parser configuration errors
     * are passed to the caller.
     */
    public static Document getDocument() throws Exception{
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        return docBuilder.newDocument();
    }

    /**
     * Creates the DC element and appends it as the document element; a DOM document holds only one
     * root element, so a second call on the same document fails.
     */
    public static Element addRootNode(Document doc){
        Element rootNode = doc.createElement("DC");
        doc.appendChild(rootNode);
        return rootNode;
    }

    /**
     * Appends a TABULAR element named by its tableName attribute; rows added later through
     * addRowToTableNode form the table, and no column count is enforced.
     */
    public static Element addTabluarNode(Document doc, Element rootNode, String tableName){
    	Element tabularNode=doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", tableName);
        rootNode.appendChild(tabularNode);
        return tabularNode;
    }

    /**
     * Builds one ROW with a Value child per list entry, in list order, and attaches it after all
     * values are added; an empty list yields an empty ROW.
     */
    public static void addRowToTableNode(Document doc, Element tableNode, ArrayList<String> values){
        Element row = doc.createElement("ROW");
        for(String value: values){
            addRowElement(doc, row, value);
        }
        tableNode.appendChild(row);
    }

    public static void addRowElement(Document doc, Element row, String text){
        Element value = doc.createElement("Value");
        // Storing the value as a text node means characters such as < or & are escaped when the
        // document is serialized.
        Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);
    }

    /**
     * Serializes the whole document with indentation through an identity transform; on failure the
     * stack trace is printed and whatever was written so far, possibly an empty string, is
     * returned.
     */
    public static String getDocumentInXml(Document doc){
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
        }catch(Exception e){
            e.printStackTrace();
        }
        return sw.toString();
    }

    public static String getAuthQueryParameter(String isAuthReq, String userName) throws Exception{
        String queryParameter = "";
        // Only the mode SimpleAuth, compared ignoring case, adds the parameter; for example, user
        // hdfs gives ?user.name=hdfs, and any other mode gives an empty string. isAuthReq must not
        // be null.
        if(isAuthReq.equalsIgnoreCase("SimpleAuth")){
          queryParameter = "?user.name="+userName;
        }
        return queryParameter;
    }

	/**
	 * Takes the first matching case. A response key in either set means the localized SSL error.
	 * An identical error message in both is reported once. Two non-empty sets get messages tagged
	 * 7000 and 7001. A single non-empty set keeps its own availability. When both are empty, an
	 * empty Properties is returned.
	 */
	public static Properties getCombinedProperties(Properties nnProps, Properties jtProps)  {
		Properties combProp = new Properties();
		String errMsg = null;
		
		if (nnProps.containsKey("nameNodeResponse")
				|| jtProps.containsKey("jobTrackerResponse")) {
			combProp.setProperty("script_availability", "1");

			combProp.setProperty("script_message",FormatUtil.getString("am.eum.hadoop.ssl.error") );
			combProp.setProperty("custom_dc_error_message",FormatUtil.getString("am.eum.hadoop.ssl.error") );
			combProp.setProperty("custom_dc_error_code", "error");
			
		}
		else if (nnProps.containsKey("custom_dc_error_message")
				&& jtProps.containsKey("custom_dc_error_message")
				&& nnProps.getProperty("custom_dc_error_message").equals(jtProps.getProperty("custom_dc_error_message"))) {
			String scriptAvailability ;
			// Availability is 1 when either side reports 1, ignoring case; only two non-1 values
			// give 0.
			if (nnProps.getProperty("script_availability").equalsIgnoreCase("1")
					|| jtProps.getProperty("script_availability").equalsIgnoreCase("1")) {
				scriptAvailability = "1";
			} else {
				scriptAvailability = "0";
			}
			
			combProp.setProperty("script_availability",scriptAvailability );
			combProp.put("script_message", nnProps.getProperty("custom_dc_error_message"));
			combProp.put("custom_dc_error_message", nnProps.getProperty("custom_dc_error_message"));
			combProp.put("custom_dc_error_code", "error");

		} else if (!nnProps.isEmpty() && !jtProps.isEmpty()) {

			if (nnProps.getProperty("script_availability").equalsIgnoreCase("1")
					|| jtProps.getProperty("script_availability").equalsIgnoreCase("1")) {
				combProp.setProperty("script_availability", "1");
			} else {
				combProp.setProperty("script_availability", "0");
			}
			// Example: name node message A and job tracker message B give 7000,A,7001,B, stored as
			// both script_message and custom_dc_error_message.
			errMsg = "7000,"+nnProps.getProperty("custom_dc_error_message")+",7001,"+jtProps.getProperty("custom_dc_error_message");
			combProp.put("script_message", errMsg);
			combProp.put("custom_dc_error_message", errMsg);
			combProp.put("custom_dc_error_code", "error");
		} else if (!nnProps.isEmpty() && jtProps.isEmpty()) {
			combProp.setProperty("script_availability", nnProps.getProperty("script_availability"));
			errMsg = "7000,"+nnProps.getProperty("custom_dc_error_message");
			combProp.put("script_message", errMsg);
			combProp.put("custom_dc_error_message", errMsg);
			combProp.put("custom_dc_error_code", "error");
		} else if (nnProps.isEmpty() && !jtProps.isEmpty()) {
			combProp.setProperty("script_availability", jtProps.getProperty("script_availability"));
			errMsg =  "7001,"+jtProps.getProperty("custom_dc_error_message");
			combProp.put("script_message", errMsg);
			combProp.put("custom_dc_error_message", errMsg);
			combProp.put("custom_dc_error_code", "error");
		}
		return combProp;
	}
}
