/*
 * Reads a monitor-type template into a Monitor model by walking a DOM tree built from a file,
 * stream or reader. All three entry points end in one private parse that builds the document and
 * hands the root to toMonitor. The root's name attribute, its first params child and its first
 * dataCollectors child fill the Monitor. For each collector child, DataCollectorFactory chooses
 * the collector from its tag, and CollectorVariantFactory chooses the variant type for each
 * collectorVariant under it. The SQL or API fields are then read according to that variant's type.
 * A missing attribute becomes null rather than an empty string.
 */
package com.calvodex.eum.framework.DeclarativeDC.parser;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiCollectorVariant;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiRequest;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.AbstractDataCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.CollectorVariant;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.Monitor;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.Param;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.Params;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.DataCollectors;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMapping;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMappings;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.Sql;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.SqlCollectorVariant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the monitor-type template XML into a {@link Monitor}.
 *
 * <pre>
 * &lt;monitor name="postgres"&gt;
 *   &lt;params&gt;
 *     &lt;param name="jdbcUrl" value="jdbcUrl"/&gt;
 *   &lt;/params&gt;
 *   &lt;dataCollectors&gt;
 *     &lt;sqlCollector name="unsafe" outputType="single" dcComponentName="GET_DATA"&gt;
 *       &lt;collectorVariant mode="multiple" condition="${d.hasData}_EQUALS_1"
 *           joinOn="datname"&gt;
 *         &lt;sql id="main" pk="datname"&gt;SELECT ...&lt;/sql&gt;
 *         &lt;sql id="tables" pk="schemaname~tablename"&gt;SELECT ...&lt;/sql&gt;
 *         &lt;metricMappings&gt;
 *           &lt;metricMapping metric="dead_rows" source="n_dead_tup" rowKey="datname"/&gt;
 *         &lt;/metricMappings&gt;
 *       &lt;/collectorVariant&gt;
 *     &lt;/sqlCollector&gt;
 *   &lt;/dataCollectors&gt;
 * &lt;/monitor&gt;
 * </pre>
 *
 * <p>Metadata is carried as element attributes and matching is done by element
 * name. {@code mode}/{@code joinOn} are read for SQL variants and
 * {@code rowsPath} for API variants.</p>
 *
 * <p>Parsing is done with the JDK DOM API. The {@link DocumentBuilder} is
 * obtained through {@link SecurityUtil#getDocumentBuilder()}. Only the specific
 * elements/attributes the model needs are walked; unknown attributes or
 * elements are ignored.</p>
 *
 * <p>A {@link DocumentBuilder} is obtained per call because DocumentBuilder is
 * not thread-safe.</p>
 */
public final class MonitorXmlParser {

    /**
     * Tag names are compared exactly and case-sensitively with each node's name. The collector
     * tags themselves are defined in DataCollectorFactory.
     */
    private static final String ELEMENT_PARAMS = "params";
    private static final String ELEMENT_PARAM = "param";
    private static final String ELEMENT_DATA_COLLECTORS = "dataCollectors";
    private static final String ELEMENT_COLLECTOR_VARIANT = "collectorVariant";
    private static final String ELEMENT_SQL = "sql";
    private static final String ELEMENT_REQUEST = "request";
    private static final String ELEMENT_HEADER = "header";
    private static final String ELEMENT_BODY = "body";
    private static final String ELEMENT_METRIC_MAPPINGS = "metricMappings";
    private static final String ELEMENT_METRIC_MAPPING = "metricMapping";

    private MonitorXmlParser() {
    }

    /**
     * The stream is opened here and closed by try-with-resources whether parsing returns or
     * throws.
     */
    public static Monitor parse(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
        try (InputStream in = Files.newInputStream(xmlFile.toPath())) {
            return parse(in);
        }
    }

    /**
     * Wrapping the raw bytes in an InputSource leaves encoding detection to the XML parser, which
     * uses the byte order mark or the XML declaration.
     */
    public static Monitor parse(InputStream xmlInputStream) throws ParserConfigurationException, SAXException, IOException {
        return parse(new InputSource(xmlInputStream));
    }

    /**
     * A Reader supplies characters that are already decoded, so an encoding named in the XML
     * declaration does not change how the text is read.
     */
    public static Monitor parse(Reader reader) throws ParserConfigurationException, SAXException, IOException {
        return parse(new InputSource(reader));
    }

    private static Monitor parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        // Hardened builder from the platform security framework.
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        // Malformed XML throws SAXException here, before any model object is created.
        Document document = builder.parse(source);
        Element root = document.getDocumentElement();
        if (root == null) {
            throw new SAXException("Monitor template has no root element.");
        }
        return toMonitor(root);
    }

    /**
     * Only the first params child and the first dataCollectors child are read, and any later
     * duplicates are ignored. When either child is absent, the matching field of the Monitor is
     * left unset instead of being given an empty container.
     */
    private static Monitor toMonitor(Element monitor) {
        Monitor result = new Monitor();
        result.setName(attribute(monitor, "name"));

        Element params = firstChild(monitor, ELEMENT_PARAMS);
        if (params != null) {
            result.setParams(toParams(params));
        }

        Element dataCollectors = firstChild(monitor, ELEMENT_DATA_COLLECTORS);
        if (dataCollectors != null) {
            result.setDataCollectors(toDataCollectors(dataCollectors));
        }
        return result;
    }

    private static Params toParams(Element paramsElement) {
        List<Param> list = new ArrayList<>();
        // A params element with no param children yields an empty list, not null. A param without
        // type or default keeps null for those fields.
        for (Element p : childElements(paramsElement, ELEMENT_PARAM)) {
            Param param = new Param();
            param.setName(attribute(p, "name"));
            param.setValue(attribute(p, "value"));
            param.setType(attribute(p, "type"));
            param.setDefaultValue(attribute(p, "default"));
            list.add(param);
        }
        Params params = new Params();
        params.setParamList(list);
        return params;
    }

    private static DataCollectors toDataCollectors(Element dataCollectorsElement) {
        List<DataCollector> collectors = new ArrayList<>();
        // Every element child is offered to the factory whatever its tag. For example, a
        // sqlCollector, a comment and an apiCollector become two collectors in document order. An
        // unrecognised tag gets null from the factory and is skipped.
        for (Element child : childElements(dataCollectorsElement, null)) {
            AbstractDataCollector collector =  DataCollectorFactory.create(child.getNodeName());
            if(collector != null)
            	collectors.add(fill(collector, child));
        }
        DataCollectors result = new DataCollectors();
        result.setCollectors(collectors);
        return result;
    }
    
    
    /**
     * Copies the attributes that every collector type shares. It then appends one variant for each
     * collectorVariant child, in document order.
     */
    private static AbstractDataCollector fill(AbstractDataCollector collector, Element collectorEle) {
    	//Covers attributes like name, outputType
        collector.setName(attribute(collectorEle, "name"));
        collector.setOutputType(attribute(collectorEle, "outputType"));
        collector.setCollectionGroup(attribute(collectorEle, "collectionGroup"));
        collector.setDcComponentName(attribute(collectorEle, "dcComponentName"));
        
        for (Element variant : childElements(collectorEle, ELEMENT_COLLECTOR_VARIANT)) {
        	collector.addCollectorVariant(toCollectorVariant(collector, variant));
        }
		return collector;
    }
    
    private static CollectorVariant toCollectorVariant(DataCollector dataCollector, Element variant) {
    	// The variant type follows the collector being filled, so every variant under a
    	// sqlCollector is a SQL variant. The condition and metric mappings are set before the
    	// type-specific fields because both variant types carry them.
    	CollectorVariant collectorVariant = CollectorVariantFactory.create (dataCollector);
    	collectorVariant.setCondition(attribute(variant, "condition"));
    	Element metricMappings = firstChild(variant, ELEMENT_METRIC_MAPPINGS);
        if (metricMappings != null) {
        	collectorVariant.setMetricMappings(toMetricMappings(metricMappings));
        }

    	// Type-specific children are read only for the matching variant type, so a request element
    	// under a sqlCollector is ignored.
    	if (collectorVariant instanceof SqlCollectorVariant) {
    		fill((SqlCollectorVariant)collectorVariant, variant);
    	}else if (collectorVariant instanceof ApiCollectorVariant) {
    		fill((ApiCollectorVariant)collectorVariant, variant);
    	}
    	
    	return collectorVariant;
    }
    
    private static void fill(SqlCollectorVariant sqlCollectorVariant, Element variant) {
    	sqlCollectorVariant.setMode(attribute(variant, "mode"));
    	sqlCollectorVariant.setJoinOn(attribute(variant, "joinOn"));
        // Each sql element becomes one Sql, added in document order, and a variant with no sql
        // children has none added.
        for (Element sqlE : childElements(variant, ELEMENT_SQL)) {
            Sql sql = new Sql();
            sql.setId(attribute(sqlE, "id"));
            sql.setPk(attribute(sqlE, "pk"));
            // The timeout is optional. A non-numeric value such as "5s" makes Integer.valueOf
            // throw NumberFormatException, which ends the whole parse.
            sql.setTimeout(intAttribute(sqlE, "timeout"));
            sql.setText(sqlE.getTextContent()); // TextContent retains the leading \n \t as is
            sqlCollectorVariant.addSql(sql);
        }
    }

    private static void fill(ApiCollectorVariant apiCollectorVariant, Element variant) {
    	apiCollectorVariant.setRowsPath(attribute(variant, "rowsPath"));
    	// Each request element becomes one ApiRequest, added in document order. Its timeout
    	// follows the same rules as the sql timeout.
    	for (Element requestEle : childElements(variant, ELEMENT_REQUEST)) {
    		ApiRequest apiRequest = new ApiRequest();
    		apiRequest.setId(attribute(requestEle, "id"));
    		apiRequest.setMethod(attribute(requestEle, "method"));
    		apiRequest.setUrl(attribute(requestEle, "url"));
    		apiRequest.setTimeout(intAttribute(requestEle, "timeout"));

            // Headers are added in document order. A header without a name or a value passes null
            // for that part.
            for (Element headerEle : childElements(requestEle, ELEMENT_HEADER)) {
                apiRequest.addHeader(attribute(headerEle, "name"), attribute(headerEle, "value"));
            }
            // Only the first body element is used, and its text content is taken untrimmed.
            Element bodyEle = firstChild(requestEle, ELEMENT_BODY);
            if (bodyEle != null) {
            	apiRequest.setBody(bodyEle.getTextContent());
            }
            apiCollectorVariant.addRequest(apiRequest);
        }
    }
    
    private static MetricMappings toMetricMappings(Element metricMappingsElement) {
    	List<MetricMapping> list = new ArrayList<>();
        for (Element p : childElements(metricMappingsElement, ELEMENT_METRIC_MAPPING)) {
        	MetricMapping metricMapping = new MetricMapping();
        	metricMapping.setMetric(attribute(p, "metric"));
        	String source = attribute(p, "source");
        	// The source attribute is used when it is present, otherwise the column attribute. For
        	// example, column="n_dead_tup" alone gives a source of n_dead_tup, and with neither
        	// attribute the source is null. A present but empty source is kept and stops the
        	// fallback.
        	metricMapping.setSource(source != null ? source : attribute(p, "column"));
        	metricMapping.setRowKey(attribute(p, "rowKey"));
        	metricMapping.setConcatColumns(attribute(p, "concatColumns"));
        	metricMapping.setSeparator(attribute(p, "separator"));
        	list.add(metricMapping);
        }
        MetricMappings mappings = new MetricMappings();
        mappings.setMetricMappingList(list);
        return mappings;
    }
    
    // ----- DOM helpers ------------------------------------------------------
    
    /** Returns the attribute value, or null when the attribute is absent. */
    private static String attribute(Element element, String name) {
        // hasAttribute is checked first because DOM getAttribute returns an empty string for a
        // missing attribute. An attribute that is present but empty still comes back as an empty
        // string.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static Integer intAttribute(Element element, String name) {
        String value = attribute(element, name);
        // An absent or blank value gives null. The value is trimmed before parsing, so " 30 "
        // yields 30, while "abc" throws NumberFormatException.
        return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
    }

    /**
     * Only direct children are searched, and the first match in document order wins.
     */
    private static Element firstChild(Element parent, String name) {
        List<Element> children = childElements(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Only one level of children is scanned. Results keep document order, and a parent without
     * matching children yields an empty list, not null.
     */
    private static List<Element> childElements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text, comment and processing-instruction nodes are skipped, so the whitespace
            // between tags never counts as a child.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // name == null means "all element children".
            if (name == null || name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
