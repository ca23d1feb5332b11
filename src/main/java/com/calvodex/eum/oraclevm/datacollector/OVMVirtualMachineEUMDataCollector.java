/*
 * Collects one Oracle VM Manager virtual machine's configuration, performance metrics, network
 * interfaces and disks, and returns them as an XML string under the key xmlResponse.
 * startDatacollection first authenticates through checkAuth, which creates the
 * OracleVMConnectionHandler held in connHandler. The data methods then send REST queries through
 * that handler and write into the shared dcAttributeMap and table models. These are handed to
 * DCXmlResponseCreator only after every getter has run. After a successful authentication the
 * handler is logged out whether or not collection succeeds.
 */
package com.calvodex.eum.oraclevm.datacollector;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;

public class OVMVirtualMachineEUMDataCollector implements DataCollectorInterface {
	/**
	 * Starts with the availability and message copied by checkAuth; later steps overwrite or add
	 * keys. Hashtable rejects null keys and values, so every value put here must be non-null.
	 */
	protected Hashtable<String, String> dcAttributeMap = new Hashtable<String, String>();
	OracleVMConnectionHandler connHandler = null;
	DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
	/**
	 * getNetworkData and getDiskData fill these with a header row at index 0 and then one row per
	 * item. Nothing clears them, so a second call on the same instance appends new columns and
	 * rows to the old ones.
	 */
	DefaultTableModel networkTableModel = new DefaultTableModel();
	DefaultTableModel diskTableModel = new DefaultTableModel();
	DefaultTableModel fileSystemTableModel = new DefaultTableModel();
	
	OVMUtil ovmUtil = new OVMUtil();

	@Override
	public HashMap startDatacollection(Hashtable props) {
		HashMap<String, String> toRet = new HashMap<String, String>();
		try {
			boolean isConnected = checkAuth(props);
			if (isConnected) {
				try {
					// The VM id is the resourcename property returned by getServerID.
					String queryString = OVMUtil.getQueryString("/Vm/<VmID>");
					queryString = queryString.replaceAll("<VmID>",connHandler.getServerID());
					Element vmRootElement = connHandler.getResponseForURI(queryString);
					// getElementsByTagName never returns null, so the second test always holds. If
					// vmRunState is absent, item(0) is null and the next line throws into the
					// catch below, which leaves toRet without xmlResponse.
					if(vmRootElement != null && vmRootElement.getElementsByTagName("vmRunState") != null) {
						String vmRunState = vmRootElement.getElementsByTagName("vmRunState").item(0).getTextContent();
						// Any state other than STOPPED, compared case-insensitively, is collected.
						if(!"STOPPED".equalsIgnoreCase(vmRunState)){
							getConfigData(vmRootElement);
							getPerfMetrics();
							getNetworkData(vmRootElement);
							getDiskData(vmRootElement);
							// Attributes are passed only now because all four calls above write
							// into dcAttributeMap.
							xmlCreator.setDCAttributes(dcAttributeMap);
							String childResourceTypeName = "OVMVirtualMachine";
							String delimeter =" |";
							String tableName = "DiskDetails";
							// Row 0 is the header that getDiskData always adds, so a count above 1
							// means at least one disk row; a header-only table is left out.
							if (diskTableModel.getRowCount() > 1) {
								xmlCreator.setTabularNodes(tableName,
										delimeter, diskTableModel);
							}
							if(fileSystemTableModel.getRowCount()>1){
								tableName = "FileSystem";
								xmlCreator.setTabularNodes(tableName, delimeter, fileSystemTableModel);
							}
							if (networkTableModel.getRowCount() > 1) {
								tableName = "NetworkInterface";
								xmlCreator.setTabularNodes(tableName,
										delimeter, networkTableModel);
							}
						} else {
							// A stopped VM is reported with availability 1, and this message
							// overwrites the success text copied by checkAuth.
							String errorMsg = "Virtual Machine is in "+ vmRunState +" state";
							dcAttributeMap.put("script_availability", "1");
							dcAttributeMap.put("script_message",
									errorMsg);
							xmlCreator.setDCAttributes(dcAttributeMap);
						}
					} else {
						String errorMsg = "Unable to found response from Virtual Machine";
						dcAttributeMap.put("script_availability", "1");
						dcAttributeMap.put("script_message",
								errorMsg);
						xmlCreator.setDCAttributes(dcAttributeMap);
					}
					toRet.put("xmlResponse", xmlCreator.getXMLResponseString());
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					// Runs for every authenticated call, even after an exception above, so the
					// logout request is always sent; an exception from logOut goes to the outer
					// catch.
					connHandler.logOut();
				}
			} else {
				// A failed login returns only the availability and message that checkAuth copied
				// from the handler.
				xmlCreator.setDCAttributes(dcAttributeMap);
				toRet.put("xmlResponse", xmlCreator.getXMLResponseString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}
	
	/**
	 * getElementsByTagName searches all descendants in document order, so each tag read here is
	 * its first match anywhere under the VM element. All seven attributes are put only after the
	 * host-name lookup, so an exception there leaves none of them set.
	 */
	public void getConfigData(Element vmRootEle) {
		try {
			if(vmRootEle.getElementsByTagName("id").getLength() > 0){
				Element vmIdEle = (Element)vmRootEle.getElementsByTagName("id").item(0);
				String vmID = vmIdEle.getElementsByTagName("value").item(0) != null?vmIdEle.getElementsByTagName("value").item(0).getTextContent():"";
				String vmRunState = vmRootEle.getElementsByTagName("vmRunState").item(0) != null?vmRootEle.getElementsByTagName("vmRunState").item(0).getTextContent():"";
				String vmName = vmRootEle.getElementsByTagName("name").item(0) != null? vmRootEle.getElementsByTagName("name").item(0).getTextContent():"";
				String vmOSType = vmRootEle.getElementsByTagName("osType").item(0) != null?vmRootEle.getElementsByTagName("osType").item(0).getTextContent():"";
				String cpuCount = vmRootEle.getElementsByTagName("cpuCount").item(0) != null?vmRootEle.getElementsByTagName("cpuCount").item(0).getTextContent():"";
				String totalMemory = vmRootEle.getElementsByTagName("memory").item(0) != null?vmRootEle.getElementsByTagName("memory").item(0).getTextContent():"";
				String ipAddress = "";
				String vmHostName = "";
				// Only the first virtualNicIds entry is used: its uri is requested, and that NIC's
				// first address becomes IPAddress.
				if(vmRootEle.getElementsByTagName("virtualNicIds").item(0) != null) {
					Element virNicIdEle = (Element)vmRootEle.getElementsByTagName("virtualNicIds").item(0);
					String virNicURIStr = virNicIdEle.getElementsByTagName("uri").item(0) != null?virNicIdEle.getElementsByTagName("uri").item(0).getTextContent():"";
					if(virNicURIStr.length() > 0){
						Element nicRootEle = connHandler.getResponseForURI(virNicURIStr);
						if(nicRootEle != null && nicRootEle.getElementsByTagName("ipAddresses").getLength()>0) {
							Element nicIpAddressEle = (Element)nicRootEle.getElementsByTagName("ipAddresses").item(0);
							ipAddress = nicIpAddressEle.getElementsByTagName("address").item(0) != null?nicIpAddressEle.getElementsByTagName("address").item(0).getTextContent():"";
							EUMLog.log("DEBUG","IpAddress of VirtualMachine " + vmName + " is ==>" + ipAddress);
							// Name is the reverse-resolved canonical host name. If the NIC has no
							// address element, ipAddress is empty and getByName resolves it to the
							// loopback address.
							InetAddress iAddr = InetAddress.getByName(ipAddress);
							vmHostName = iAddr.getCanonicalHostName();
						}
					}
				}
				dcAttributeMap.put("Name", vmHostName);
				dcAttributeMap.put("UUID", vmID);
				dcAttributeMap.put("State", vmRunState);
				dcAttributeMap.put("OSType", vmOSType);
				dcAttributeMap.put("CPUCount", cpuCount);
				dcAttributeMap.put("IPAddress", ipAddress);
				dcAttributeMap.put("TotalMemory", totalMemory);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests eight VM statistics in sequence. The two utilization values are read by
	 * getUtilizationVal and the rest by getMetricValue. An exception skips every later metric, and
	 * the earlier ones stay in the map.
	 */
	public void getPerfMetrics() {
		Element perfRootEle = null;
		String xmlResponse = null;
		try {
			perfRootEle = connHandler.getResponseForVMPerfMetric("CPU_UTILIZATION");
			dcAttributeMap.put("CPUUtil", ovmUtil.getUtilizationVal(perfRootEle));
			
			perfRootEle = connHandler.getResponseForVMPerfMetric("MEMORY_UTILIZATION");
			dcAttributeMap.put("MemUtil", ovmUtil.getUtilizationVal(perfRootEle));
			
			perfRootEle = connHandler.getResponseForVMPerfMetric("DISK_READ");
			dcAttributeMap.put("read_bytes", ovmUtil.getMetricValue(perfRootEle));
			
			perfRootEle = connHandler.getResponseForVMPerfMetric("DISK_WRITE");
			dcAttributeMap.put("write_bytes", ovmUtil.getMetricValue(perfRootEle));
			
			perfRootEle = connHandler.getResponseForVMPerfMetric("NETWORK_RECEIVED");
			dcAttributeMap.put("rx_bytes", ovmUtil.getMetricValue(perfRootEle));
			
			perfRootEle = connHandler.getResponseForVMPerfMetric("NETWORK_SENT");
			dcAttributeMap.put("tx_bytes", ovmUtil.getMetricValue(perfRootEle));
			
			perfRootEle = connHandler.getResponseForVMPerfMetric("FREE_MEMORY");
			dcAttributeMap.put("FreeMemory", ovmUtil.getMetricValue(perfRootEle));
			
			perfRootEle = connHandler.getResponseForVMPerfMetric("MEMORY_USED");
			dcAttributeMap.put("UsedMemory", ovmUtil.getMetricValue(perfRootEle));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one row per virtualNicIds entry whose uri returns a response, with '-' for each value
	 * the NIC lacks. Entries with an empty uri or no response add no row.
	 */
	public void getNetworkData(Element vmRootEle) {
		String[] columnNames = {"InterfaceName","MACAddress","EthernetNetwork"};
		for(String columnName:columnNames) {
			networkTableModel.addColumn(columnName);
		}
		// The header is row 0, which is why startDatacollection needs more than one row before it
		// emits the table.
		networkTableModel.addRow(columnNames);
		try {
			int virtualNICCount = vmRootEle.getElementsByTagName("virtualNicIds") != null ? vmRootEle.getElementsByTagName("virtualNicIds").getLength():0;
			for(int i=0;i<virtualNICCount;i++) {
				String[] rows = new String[columnNames.length];
				for(int j=0;j<columnNames.length;j++) {
					rows[j] = "-";
				}
				Element virNicIdEle = (Element)vmRootEle.getElementsByTagName("virtualNicIds").item(i);
				String nicURI = virNicIdEle.getElementsByTagName("uri").item(0) != null?virNicIdEle.getElementsByTagName("uri").item(0).getTextContent():"";
				if(nicURI.length() > 0){
					Element nicRootEle = connHandler.getResponseForURI(nicURI);
					if(nicRootEle != null) {
						if(nicRootEle.getElementsByTagName("id").getLength()>0) {
							Element nicIdEle = (Element)nicRootEle.getElementsByTagName("id").item(0);
							rows[0] = nicIdEle.getElementsByTagName("name").item(0) != null?nicIdEle.getElementsByTagName("name").item(0).getTextContent():"-";
						}
						rows[1] = nicRootEle.getElementsByTagName("macAddress").item(0) != null?nicRootEle.getElementsByTagName("macAddress").item(0).getTextContent():"-";
						if(nicRootEle.getElementsByTagName("networkId").getLength()>0) {
						 Element nicNetworkIdEle = (Element)nicRootEle.getElementsByTagName("networkId").item(0);
						 rows[2] = nicNetworkIdEle.getElementsByTagName("name").item(0) != null?nicNetworkIdEle.getElementsByTagName("name").item(0).getTextContent():"-";
						}
						networkTableModel.addRow(rows);
					}
				} 
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Follows two links per mapping: the vmDiskMappingIds uri gives a mapping whose virtualDiskId
	 * uri gives the disk. A row is added only when the disk response is non-null.
	 */
	public void getDiskData(Element vmRootEle){
		String[] diskColumnNames = {"DiskName","DiskType","Size","Repository","AbsolutePath","MountedPath"};
		for(String columnName:diskColumnNames) {
			diskTableModel.addColumn(columnName);
		}
		diskTableModel.addRow(diskColumnNames);
		try {
			String repoName = "-";
			// The repository name comes from the VM, so every disk row shows the same Repository.
			if(vmRootEle.getElementsByTagName("repositoryId").item(0) != null ) {
				Element vmRepoIdEle = (Element)vmRootEle.getElementsByTagName("repositoryId").item(0);
				repoName = vmRepoIdEle.getElementsByTagName("name").item(0) != null?vmRepoIdEle.getElementsByTagName("name").item(0).getTextContent():"-";
			}
			int diskMappingCount = vmRootEle.getElementsByTagName("vmDiskMappingIds") != null ? vmRootEle.getElementsByTagName("vmDiskMappingIds").getLength():0;
			for(int i=0;i<diskMappingCount;i++) {
				String[] rows = new String[diskColumnNames.length];
				for(int j=0;j<diskColumnNames.length;j++) {
					rows[j] = "-";
				}
				String diskName = "-";
				String diskType = "-";
				String size = "-";
				String absPath = "-";
				String mountedPath = "-";
				
				Element vmdiskIdEle = (Element)vmRootEle.getElementsByTagName("vmDiskMappingIds").item(i);
				String diskMappingURI = vmdiskIdEle.getElementsByTagName("uri").item(0)!= null ? vmdiskIdEle.getElementsByTagName("uri").item(0).getTextContent():"";
				if(diskMappingURI.length() >0){
					Element diskMappingRootEle = connHandler.getResponseForURI(diskMappingURI);
						if(diskMappingRootEle != null && diskMappingRootEle.getElementsByTagName("virtualDiskId").getLength()>0) {
							Element virtualDiskEle = (Element)diskMappingRootEle.getElementsByTagName("virtualDiskId").item(0);
							String diskURI = virtualDiskEle.getElementsByTagName("uri").item(0) != null?virtualDiskEle.getElementsByTagName("uri").item(0).getTextContent():"";
							if(diskURI.length() > 0) {
								Element diskRootEle = connHandler.getResponseForURI(diskURI);
								if(diskRootEle != null) {
									if(diskRootEle.getElementsByTagName("id").getLength()>0) {
										Element diskIdEle = (Element)diskRootEle.getElementsByTagName("id").item(0);
										diskName = diskIdEle.getElementsByTagName("name").item(0) != null?diskIdEle.getElementsByTagName("name").item(0).getTextContent():"-";
									}
									diskType = diskRootEle.getElementsByTagName("diskType").item(0) != null?diskRootEle.getElementsByTagName("diskType").item(0).getTextContent():"-";
									size = diskRootEle.getElementsByTagName("size").item(0) != null?diskRootEle.getElementsByTagName("size").item(0).getTextContent():"-";
									absPath = diskRootEle.getElementsByTagName("absolutePath").item(0) != null?diskRootEle.getElementsByTagName("absolutePath").item(0).getTextContent():"-";
									mountedPath = diskRootEle.getElementsByTagName("mountedPath").item(0) != null ? diskRootEle.getElementsByTagName("mountedPath").item(0).getTextContent():"-";
									// This order must match diskColumnNames because the model
									// places values by position.
									rows[0] = diskName;
									rows[1] = diskType;
									rows[2] = size;
									rows[3] = repoName;
									rows[4] = absPath;
									rows[5] = mountedPath;
									diskTableModel.addRow(rows);
								}
							}
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces connHandler with a new handler on each call, so it must run before any other method
	 * uses the handler.
	 */
	protected boolean checkAuth(Hashtable props) {
		boolean isAuthPassed = false;
		connHandler = new OracleVMConnectionHandler();
		Hashtable result = connHandler.connectToOVMManager(props);
		isAuthPassed = (Boolean) result.get("AUTHPASSED");
		dcAttributeMap.put("script_availability",
				(String) result.get("script_availability"));
		dcAttributeMap.put("script_message",
				(String) result.get("script_message"));
		return isAuthPassed;
	}

}
