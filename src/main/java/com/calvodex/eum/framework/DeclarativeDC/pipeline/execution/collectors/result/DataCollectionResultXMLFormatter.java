/*
 * Builds a DOM document whose root is a single DC element, using a builder from SecurityUtil.
 * Script status fields and then every scalar entry become attributes of that root. Each tabular
 * result set is then appended as a TABULAR child, in result-set order. Any exception is logged and
 * swallowed, so the caller gets null if the document was never created, or a partly filled tree if
 * the failure came later.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.framework.DeclarativeDC.logging.DCLog;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.DataCollectionResult;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.ScalarResultSet;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.TabularResultSet;
import com.calvodex.eum.util.Util;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renders a {@link DataCollectionResult} as a {@code <DC>}
 * XML document: script status and scalar values become attributes of the
 * root element, and each tabular result set becomes a
 * {@code <TABULAR tableName="NAME">} child holding a header {@code <Row>}
 * followed by one {@code <Row>} per record.
 */
public class DataCollectionResultXMLFormatter {

    /**
     * Render the given result as a {@code <DC>} document.
     *
     * @param result result of running the cycle.
     * @return the {@code <DC>} document, or {@code null} when it could not be built.
     */
    public static Document format(DataCollectionResult result) {
        // Delegates with the run description from DCLog.describe(null); that description is used
        // only in the failure log.
        return format(result, DCLog.describe(null));
    }

    public static Document format(DataCollectionResult result, String runDescription) {
        Document doc = null;
        try {
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            doc = docBuilder.newDocument();

            Element rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);

            appendScriptStatus(rootNode, result.getScriptStatus());

            for (ScalarResultSet scalar : result.getScalarResultSets()) {
                for (Map.Entry<String, String> entry : scalar.getData().entrySet()) {
                    // Scalars are applied after the status, so a scalar key such as script_health
                    // replaces the status attribute of the same name. A key repeated across scalar
                    // sets keeps the value from the last set.
                    rootNode.setAttribute(entry.getKey(), entry.getValue());
                }
            }

            for (TabularResultSet tabular : result.getTabularResultSets()) {
                appendTable(doc, rootNode, tabular);
            }
        } catch (Exception e) {
            // The document is not reset here, so whatever was built before the failure is still
            // returned at the end.
            DCLog.log(DataCollectionResultXMLFormatter.class.getSimpleName(), runDescription,
                "could not render the collected data as the <DC> document", e);
        }
        return doc;
    }

    private static void appendScriptStatus(Element rootNode, DataCollectionResult.ScriptStatus scriptStatus) {
        if (scriptStatus == null) {
            return;
        }
        setIfPresent(rootNode, "script_availability", scriptStatus.getScriptAvailability());
        setIfPresent(rootNode, "script_message", scriptStatus.getScriptMessage());
        setIfPresent(rootNode, "custom_dc_error_message", scriptStatus.getCustomDCErrorMessage());
        setIfPresent(rootNode, "custom_dc_error_code", scriptStatus.getCustomDCErrorCode());
        setIfPresent(rootNode, "script_health", scriptStatus.getScriptHealth());
        setIfPresent(rootNode, "script_health_message", scriptStatus.getScriptHealthMessage());
        // -1 means no response time was recorded, so the attribute is left out. A time of 0 is
        // still written, as "0".
        if (scriptStatus.getResponseTime() != -1) {
            rootNode.setAttribute("script_responsetime", Long.toString(scriptStatus.getResponseTime()));
        }
    }

    private static void setIfPresent(Element rootNode, String name, String value) {
        if (value != null) {
            rootNode.setAttribute(name, value);
        }
    }

    private static void appendTable(Document doc, Element rootNode, TabularResultSet tabular) {
        Element tableNode = doc.createElement("TABULAR");
        tableNode.setAttribute("tableName", tabular.getCollectorName());

        List<String> columns = tabular.getColumns();
        Element headerRow = doc.createElement("Row");
        for (String column : columns) {
            // The header row is written first and lists the columns in the order used for every
            // data row, so cells line up by position.
            Util.addRowElement(doc, headerRow, column);
        }
        tableNode.appendChild(headerRow);

        for (Map<String, String> row : tabular.getRowData()) {
            Element dataRow = doc.createElement("Row");
            for (String column : columns) {
                // A column missing from a row yields the text "null" rather than being skipped.
                // This keeps each data row the same length as the header.
                Util.addRowElement(doc, dataRow, String.valueOf(row.get(column)));
            }
            tableNode.appendChild(dataRow);
        }

        // The table is attached to the root only after all its rows are added.
        rootNode.appendChild(tableNode);
    }
}
