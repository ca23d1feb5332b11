/*
 * Parses SOAP response strings with DOM into plain maps and strings. Each public method parses the
 * text again and looks up the wanted tag by local name in any namespace, falling back to a plain
 * tag-name search. It then uses only the first match in document order. parseItems reads the
 * repeated rows of a table and parseStructure reads one flat structure, while isSuccess and
 * getReturnMessage both read the RETURN structure through parseStructure. isSessionError only
 * searches the raw text. Parse errors are logged and returned as empty or null results instead of
 * being thrown.
 */
package com.calvodex.eum.s4hana.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.util.EUMLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility class for parsing SAP SOAP RFC XML responses using DOM parsing.
 */
public class RfcSoapResponseParser {

    /** Iterates every <item> under the named container tag into stable-ordered field/value maps. */
    public static List<Map<String, String>> parseItems(String xml, String containerTag) {
        List<Map<String, String>> result = new ArrayList<>();
        // Null or blank input returns an empty list without parsing.
        if (xml == null || xml.trim().isEmpty()) return result;

        try {
            Document doc = parseXml(xml);
            // parseXml logs and returns null for malformed XML, so bad input gives an empty list
            // here.
            if (doc == null) return result;

            // Find the container element (e.g. TREE_NODES)
            NodeList containers = doc.getElementsByTagNameNS("*", containerTag);
            // If the builder is not namespace-aware, elements have no local name and the wildcard
            // search finds nothing, so a search by plain tag name follows.
            if (containers.getLength() == 0) {
                // Try without namespace
                containers = doc.getElementsByTagName(containerTag);
            }

            if (containers.getLength() == 0) {
                return result;
            }

            // Only the first container in document order is read, even if the tag appears more
            // than once.
            Element container = (Element) containers.item(0);

            // Find all <item> descendant elements of the container
            NodeList items = container.getElementsByTagNameNS("*", "item");
            if (items.getLength() == 0) {
                items = container.getElementsByTagName("item");
            }

            // Matches are found at any depth, so an item element nested inside another item also
            // becomes a row.
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                Map<String, String> map = new LinkedHashMap<>();

                NodeList children = item.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node child = children.item(j);
                    // Text and whitespace nodes are skipped; only direct child elements become
                    // fields.
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        // Strip namespace prefix if present (e.g. "ns1:FIELD" → "FIELD")
                        String tagName = (child.getLocalName() != null) ? child.getLocalName() : child.getNodeName();
                        // Joins all text below the child and trims it; an empty element gives "".
                        String textValue = child.getTextContent().trim();
                        // If a field repeats, the later value wins but keeps the first key's
                        // position in the map.
                        map.put(tagName, textValue);
                    }
                }
                // An item with no child elements, such as an empty item element, adds no row.
                if (!map.isEmpty()) {
                    result.add(map);
                }
            }
        } catch (Exception e) {
            // Rows added before the error are still returned.
            EUMLog.log("RfcSoapResponseParser :: parseItems() :: containerTag=" + containerTag + " :: Error: " + e.getMessage());
        }
        return result;
    }

    /** Reads a single-valued structure (e.g. RETURN, CURRENT_VALUE) into a field→value map. */
    public static Map<String, String> parseStructure(String xml, String structureTag) {
        Map<String, String> map = new LinkedHashMap<>();
        if (xml == null || xml.trim().isEmpty()) return map;

        try {
            Document doc = parseXml(xml);
            if (doc == null) return map;

            NodeList nodes = doc.getElementsByTagNameNS("*", structureTag);
            if (nodes.getLength() == 0) {
                nodes = doc.getElementsByTagName(structureTag);
            }

            if (nodes.getLength() == 0) {
                return map;
            }

            // The first match in document order is used, so a nested tag of the same name that
            // comes earlier is the one read.
            Element structure = (Element) nodes.item(0);
            NodeList children = structure.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String key = (child.getLocalName() != null) ? child.getLocalName() : child.getNodeName();
                    String value = child.getTextContent().trim();
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            EUMLog.log("RfcSoapResponseParser :: parseStructure() :: structureTag=" + structureTag + " :: Error: " + e.getMessage());
        }
        return map;
    }

    /** Single-field extractor, namespace-tolerant. Returns null when the tag isn't present. */
    public static String parseFieldValue(String xml, String fieldTag) {
        if (xml == null || xml.trim().isEmpty()) return null;

        try {
            Document doc = parseXml(xml);
            if (doc == null) return null;

            NodeList nodes = doc.getElementsByTagNameNS("*", fieldTag);
            if (nodes.getLength() == 0) {
                nodes = doc.getElementsByTagName(fieldTag);
            }

            if (nodes.getLength() == 0) {
                return null;
            }

            Node field = nodes.item(0);
            // Returns "" for an empty element, whereas an absent tag returns null.
            return field.getTextContent().trim();
        } catch (Exception e) {
            EUMLog.log("RfcSoapResponseParser :: parseFieldValue() :: fieldTag=" + fieldTag + " :: Error: " + e.getMessage());
            return null;
        }
    }

    /** SAP BAPI success = no RETURN block, or RETURN.TYPE absent, empty or "S". */
    public static boolean isSuccess(String xml) {
        Map<String, String> ret = parseStructure(xml, "RETURN");
        // Null or blank XML, malformed XML and a missing RETURN all give an empty map here and
        // count as success.
        if (ret.isEmpty()) {
            // If there's no RETURN block, assume success
            return true;
        }
        String type = ret.get("TYPE");
        // TYPE "S" or "" gives true; "E" or "W" gives false.
        return type == null || type.isEmpty() || "S".equals(type);
    }

    /** DOM-parses the RETURN.MESSAGE field from a SOAP response. */
    public static String getReturnMessage(String xml) {
        Map<String, String> ret = parseStructure(xml, "RETURN");
        // Returns "" when RETURN or its MESSAGE field is absent.
        return ret.getOrDefault("MESSAGE", "");
    }

    /**
     * True when the SOAP response contains one of the known session-lost texts
     * (case-insensitive).
     */
    public static boolean isSessionError(String xml) {
        if (xml == null) return false;
        // The text is not parsed, so a match anywhere in the response, tag names included, counts.
        String lower = xml.toLowerCase();
        return lower.contains("not logged on")
            || lower.contains("session not found")
            || lower.contains("service cannot be reached");
    }

    private static Document parseXml(String xml) {
        try {
            // A new builder is obtained for each parse, so no parser state is shared between
            // calls.
            DocumentBuilder db = SecurityUtil.getDocumentBuilder();
            return db.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            EUMLog.log("RfcSoapResponseParser :: parseXml() :: Error: " + e.getMessage());
            return null;
        }
    }
}
