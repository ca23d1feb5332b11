/*
 * Helpers for the Oracle VM REST client. They build request paths under the REST base, parse
 * response text into a DOM root with external entities, XInclude and entity expansion turned off,
 * and read metric values from parsed performance responses.
 */
package com.calvodex.eum.oraclevm.datacollector;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class OVMUtil {

    /**
     * Prefixes the module path; for example, /Server/1 becomes /ovm/core/wsapi/rest/Server/1.
     */
    protected static String getQueryString(String module) {
        String baseURL="/ovm/core/wsapi/rest";
        return baseURL + module;
    }

    /**
     * Returns null for null input or when parsing fails. Normalizing merges adjacent text nodes,
     * so getTextContent reads whole values.
     */
    public Element getRootElementFromXMLResponse(String xmlResponse) {
        Element rootElement = null;
        try {
            if (xmlResponse != null){
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Keep external entities out of the parsed response
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();

                InputSource is = new InputSource(new StringReader(xmlResponse));
                Document doc = builder.parse(is);
                doc.getDocumentElement().normalize();
                rootElement = doc.getDocumentElement();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootElement;
    }

    public String getMetricValue(Element perfRootEle) {
        String metricVal="0";
        if(perfRootEle != null){
            // Takes the second value element in document order, not the first; fewer than two
            // gives "0".
            metricVal=perfRootEle.getElementsByTagName("value").item(1) != null ? perfRootEle.getElementsByTagName("value").item(1).getTextContent():"0";
        }
        return metricVal;
    }
    public String getUtilizationVal(Element perfRootEle) {
        double metricVal=-1;
        String val=getMetricValue(perfRootEle);
        // Scales the metric by 100; for example, "0.25" gives "25.0". A non-numeric value throws
        // NumberFormatException.
        metricVal=Double.parseDouble(val)*100;
        return String.valueOf(metricVal);
    }
}
