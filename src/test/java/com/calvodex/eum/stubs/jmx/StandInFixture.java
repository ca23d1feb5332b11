package com.calvodex.eum.stubs.jmx;

import com.calvodex.eum.util.DCXml;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Test support for the JMX collectors: a stand-in on a free port and readers for the DC XML. */
public final class StandInFixture {

	public static final String USER = "admin";
	public static final String PASSWORD = "secret";

	private StandInFixture() {
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A stand-in with the given profiles that asks for USER/PASSWORD. */
	public static JmxStandIn start(int port, String... profiles) throws Exception {
		return new JmxStandIn(port, USER, PASSWORD, profiles);
	}

	/** The configuration as the agent holds it for a JMX monitor on the stand-in. */
	public static Properties config(String mt, int port) {
		Properties p = new Properties();
		p.setProperty("mt", mt);
		p.setProperty("mid", "1001");
		p.setProperty("resourceid", "1001");
		p.setProperty("ct", String.valueOf(System.currentTimeMillis()));
		p.setProperty("HostName", "127.0.0.1");
		p.setProperty("Port", String.valueOf(port));
		p.setProperty("JNDIPath", "/jmxrmi");
		p.setProperty("UserName", USER);
		p.setProperty("Password", PASSWORD);
		return p;
	}

	/** The root element of the map's xmlResponse. */
	public static Element root(HashMap map) throws Exception {
		return DCXml.root(map);
	}

	/** Rows (header first) of the TABULAR named tableName, each as its Value texts; null when absent. */
	public static List<List<String>> table(Element root, String tableName) {
		NodeList tables = root.getElementsByTagName("TABULAR");
		for (int i = 0; i < tables.getLength(); i++) {
			Element t = (Element) tables.item(i);
			if (tableName.equals(t.getAttribute("tableName"))) {
				List<List<String>> rows = new ArrayList<List<String>>();
				for (int r = 0; r < t.getChildNodes().getLength(); r++) {
					if (!(t.getChildNodes().item(r) instanceof Element)) {
						continue;
					}
					NodeList values = ((Element) t.getChildNodes().item(r)).getElementsByTagName("Value");
					List<String> row = new ArrayList<String>();
					for (int v = 0; v < values.getLength(); v++) {
						row.add(values.item(v).getTextContent());
					}
					rows.add(row);
				}
				return rows;
			}
		}
		return null;
	}

	/** The cell of the column named column in the data row whose first cell is key. */
	public static String cell(List<List<String>> table, String key, String column) {
		int c = table.get(0).indexOf(column);
		for (List<String> row : table.subList(1, table.size())) {
			if (row.get(0).equals(key)) {
				return row.get(c);
			}
		}
		return null;
	}
}
