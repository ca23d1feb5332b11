package com.calvodex.eum.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * This <code>JSONUtil</code> class receives the data as 
 * JSONObject and converts it into delimited text or an XML
 * document, and converts JSON strings into Java collections
 *
 */
public class JSONUtil {

	/**
	 * <code>ScriptData</code> class is used to convert the result data into 
	 * multiple tables eventhough single table with repeats
	 * and returns it as delimited text, every table will have a begin tag
	 * and end tag
	 */
	class ScriptData {

		String delimiter = "\t";

		/**
		 * Constructor to be used when Delimiter is Tab.
		 */
		public ScriptData() {
		}

		/**
		 * method to set the delimiter
		 * @param delimiter
		 */
		private void setDelimiter(final String delimiter) {
			this.delimiter = delimiter;
		}

		/**
		 * method to form the data with tables from the JSON
		 * @param dataObject
		 * @return
		 * @throws JSONException
		 */
		private String getData(JSONObject dataObject) throws JSONException {
			StringBuffer toReturn = new StringBuffer();
			Iterator<String> keys = dataObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				toReturn.append(getStartofTable(key)).append("\n");
				JSONArray indDataObject = dataObject.getJSONArray(key);
				ArrayList<String> header = null;
				for (int i = 0; i < indDataObject.length(); i++) {
					JSONArray columnDataObject = indDataObject.getJSONArray(i);
					for (int j = 0; j < columnDataObject.length(); j++) {
						JSONObject columnData = columnDataObject.getJSONObject(j);
						if(i == 0){
							header = getHeaderKeys(columnData);
							toReturn.append(getHeader(header));
						}
						toReturn.append(getDataTable(header,columnData)).append("\n");
					}
				}
				toReturn.append(getEndofTable(key)).append("\n");
			}
			return toReturn.toString();
		}

		/**
		 * method to get a data table as delimited text from the header and JSONObject
		 * @param headers
		 * @param indDataObject
		 * @return
		 * @throws JSONException
		 */
		private Object getDataTable(final ArrayList<String> headers,
				final JSONObject indDataObject) throws JSONException {
			StringBuffer toReturn = new StringBuffer();
			for (final String header : headers) {
				String value = indDataObject.getString(header);
				if(value == null || value.equals("")){
					value = "No Data";
				}
				toReturn.append(value)
				.append(delimiter);
			}
			return toReturn.toString();
		}

		/**
		 * method to get the header as delimited text from the header keys
		 * @param headers
		 * @return
		 * @throws JSONException
		 */
		private String getHeader(final ArrayList<String> headers) throws JSONException {
			StringBuffer toReturn = new StringBuffer();
			for (final String header : headers) {
				toReturn.append(header)
				.append(delimiter);
			}
			return toReturn.append("\n").toString();
		}

		/**
		 * returning the end tag of the JSON table
		 * @param key
		 * @return
		 */
		private String getEndofTable(final String key) {
			StringBuffer toReturn = new StringBuffer();
			toReturn.append("<--table ").append(key).append(" ends-->");
			return toReturn.toString();
		}

		/**
		 * returning the start tag of the JSON table
		 * @param key
		 * @return
		 */
		private String getStartofTable(final String key) {
			StringBuffer toReturn = new StringBuffer();
			toReturn.append("<--table ").append(key).append(" starts-->");
			return toReturn.toString();
		}
	}

	/**
	 * <code>EUMData</code> class is used to convert the result data into 
	 * multiple tables eventhough single table with repeats
	 * and builds an XML document from it, every table is a TABULAR element
	 * with DC as the root element
	 *
	 */
	class EUMData {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();		
		Document doc = docBuilder.newDocument();

		EUMData() throws ParserConfigurationException {

		}

		/**
		 * method to form the data with tables from the json
		 * @param dataObject
		 * @return
		 * @throws DOMException
		 * @throws JSONException
		 * @throws TransformerException
		 */
		private Document getData(JSONObject dataObject) throws DOMException, JSONException, TransformerException {
			Element rootElement =  doc.createElement("DC");
			Iterator<String> keys = dataObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Element tblElement = doc.createElement("TABULAR");
				tblElement.setAttribute("tableName", key);
				JSONArray indDataObject = dataObject.getJSONArray(key);
				ArrayList<String> header = null;
				for (int i = 0; i < indDataObject.length(); i++) {
					JSONArray columnDataObject = indDataObject.getJSONArray(i);
					for (int j = 0; j < columnDataObject.length(); j++) {
						JSONObject columnData = columnDataObject.getJSONObject(j);
						if(i == 0){
							header = getHeaderKeys(columnData);
							tblElement.appendChild(getHeader(header));
						}
						tblElement.appendChild(getDataTable(header,columnData));
					}
				}
				rootElement.appendChild(tblElement);
			}
			doc.appendChild(rootElement);
			return doc;
		}

		/**
		 * Convert the XML document to a string
		 * @param doc
		 * @return
		 * @throws TransformerException
		 */
		private String convertXMLDocumentToString(Document doc) throws TransformerException {

			StringWriter stringWriter = new StringWriter();
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(stringWriter);
			transformer.transform(source, result);

			return stringWriter.toString();
		}	

		/**
		 * Method to add JSON data into XML Node
		 * @param headers
		 * @param indDataObject
		 * @return
		 * @throws DOMException
		 * @throws JSONException
		 */
		private Node getDataTable(final ArrayList<String> headers,
				final JSONObject indDataObject) throws DOMException, JSONException {
			Element dataNode = doc.createElement("Row");
			for (final String header : headers) {
				Element ele = doc.createElement("Value");
				ele.appendChild(doc.createTextNode(indDataObject.getString(header)));
				dataNode.appendChild(ele);
			}
			return dataNode;
		}

		/**
		 * Add header into Element 
		 * @param headers
		 * @return
		 * @throws JSONException
		 */
		private Node getHeader(final ArrayList<String> headers) throws JSONException {
			Element headerElement = doc.createElement("Row");
			for (final String header : headers) {
				Element ele = doc.createElement("Value");
				ele.appendChild(doc.createTextNode(header));
				headerElement.appendChild(ele);
			}
			return headerElement;
		}
	}

	private ArrayList<String> getHeaderKeys(final JSONObject columnData) {
		ArrayList<String> toReturn = new ArrayList<String>();
		Iterator<String> keys = columnData.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			toReturn.add(key);
		}
		Collections.sort(toReturn);
		return toReturn;
	}


	public static Object getObject(String jstr){

		Object rObject = null;

		try{
			if(jstr.startsWith("{")){
				rObject = getObject(new JSONObject(jstr));
			}else if(jstr.startsWith("[")){
				rObject = getObject(new JSONArray(jstr));
			}else{
				rObject = jstr;
			}
		}
		catch(Exception exp){
			rObject = null;
		}

		return rObject;

	}

	private static Hashtable getObject(JSONObject jo) throws Exception{

		Hashtable ht = new Hashtable();

		Iterator it = jo.keys();
		while(it.hasNext()){
			String key = (String)it.next();
			Object value = jo.get(key);
			if(value instanceof JSONObject){
				ht.put(key, getObject((JSONObject)value));
			}else if(value instanceof JSONArray){
				ht.put(key, getObject((JSONArray)value));
			}else{
				ht.put(key, value);
			}
		}

		return ht;
	}

	private static ArrayList getObject(JSONArray ja) throws Exception{

		ArrayList al = new ArrayList();

		for(int i=0;i<ja.length();i++){

			Object value = ja.get(i);
			if(value instanceof JSONObject){
				al.add(getObject((JSONObject)value));
			}else if(value instanceof JSONArray){
				al.add(getObject((JSONArray)value));
			}else{
				al.add(value);
			}
		}

		return al;
	}
}
