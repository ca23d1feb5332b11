/*
 * Wraps one XenAPI Connection and turns library lookups into plain Java results. Lookups by uuid
 * or address return a single object, and the getAll*Records methods re-key the server's record
 * maps by each record's uuid. The *ForHost and *ForVM methods walk a parent's child references and
 * fetch one record per child, while the *MetricsByUuid methods flatten a record's toMap() into
 * string pairs through getResultFromMapObject. Every call goes through the connection given to the
 * constructor, whose session XenConnection logs in. Most methods print and swallow API exceptions
 * and return an empty map, an empty string or null; getVMByUuid, getSRRecords, getVMRecordForHost,
 * getMetricValueFromHost and getHostAddress rethrow instead.
 */
package com.calvodex.eum.xen.xenserver.client;

import com.calvodex.eum.util.EUMLog;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.DataSource;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.HostMetrics;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.Pool;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VBDMetrics;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VIFMetrics;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XenClient {
    
    /**
     * Used by every API call below; it is set once in the constructor and never replaced.
     */
    private Connection connection;
    /**
     * Fixed list of four data-source name stems filled by init(). getNetworkMetrics hands out this
     * same list object, so a change made by one caller is seen by every later caller.
     */
    private List<String> networkMetrics = null;
    
    public XenClient(Connection connection) {
	this.connection = connection;
	// init() has to run here so that getNetworkMetrics never returns the initial null.
	init();
    }
    
    private void init() {
	networkMetrics = new ArrayList<String>();
	networkMetrics.add("rx");
	networkMetrics.add("tx");
	networkMetrics.add("tx_errors");
	networkMetrics.add("rx_errors");
    }
    
    public List<String> getNetworkMetrics() {
	return networkMetrics;
    }
    
    /**
     * Prints and then rethrows, so callers such as getVMDataSourcesByUuid see an unknown uuid as
     * an exception rather than a null.
     */
    public VM getVMByUuid(String uuid) throws Exception {
	VM vm = null;
	try {
	    vm = VM.getByUuid(connection, uuid);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw e;
	}
	return vm;
    }
    
    /**
     * Returns "" when the call fails, so an empty result means the lookup failed rather than
     * giving a real uuid.
     */
    public String getVMUuid(VM vm) {
	String uuid = "";
	try {
	    uuid = vm.getUuid(connection);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return uuid;
    }
    
    public Host getHostByName(String hostName) {
	Host host = null;
	Map<Host, Host.Record> hostRecords = null;
	InetAddress addr = null;
	try {
	    addr = InetAddress.getByName(hostName);
	    hostRecords = Host.getAllRecords(connection);
	} catch (Exception e1) {
	    e1.printStackTrace();
	}

	// Both steps above must have succeeded, because a failure in either leaves its variable null.
	if (hostRecords != null && hostRecords.size() > 0 && addr != null ) {
	    for (Host h : hostRecords.keySet()) {
		final String address = hostRecords.get(h).address;
		final String hostAddress = addr.getHostAddress();
		if (hostAddress.equals(address)) {
		    return h;
		}
	    }
	}
	return host;
    }
    
    public Host.Record getHostRecord(Host h) {
        Host.Record rec = null;
        try {
            rec = h.getRecord(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rec;
    }
    
    public Host getHostByUuid(String uuid) {
        Host host = null;
        try {
            host = Host.getByUuid(connection, uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return host;
    }
    
    public String getHostUuid(Host host) {
        String uuid = "";
        try {
            uuid = host.getUuid(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuid;
    }
    
    /**
     * Returns the library's map keyed by Pool reference. If the fetch fails, the empty HashMap
     * created first is returned.
     */
    public Map<Pool, Pool.Record> getAllPools() {
        Map<Pool, Pool.Record> poolMap = new HashMap<Pool, Pool.Record>();
        try {
            poolMap = Pool.getAllRecords(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return poolMap;
    }
    
    /**
     * One server call fetches every pool record, which is then keyed by the pool's uuid string so
     * callers can match it against other uuid-keyed maps. Only getAllRecords can throw, so a
     * failure always yields an empty map.
     */
    public Map<String, Pool.Record> getAllPoolRecords() {
        Map<String, Pool.Record> poolMap = new HashMap<String, Pool.Record>();
        try {
            Map<Pool,Pool.Record> poolRecords = Pool.getAllRecords(connection);
            
            for(Pool.Record r:poolRecords.values()) {
        	poolMap.put(r.uuid, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return poolMap;
    }
    
    /**
     * Same re-keying as getAllPoolRecords, applied to hosts; if two records share a uuid, the
     * later one overwrites the earlier.
     */
    public Map<String, Host.Record> getAllHostRecords() {
        Map<String, Host.Record> recordMap = new HashMap<String, Host.Record>();

        try {
            Map<Host, Host.Record> hostRecords = Host.getAllRecords(connection);
            for (Host.Record r : hostRecords.values()) {
        	    recordMap.put(r.uuid, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordMap;
    }
    
    /**
     * Same single-fetch, re-key-by-uuid pattern, used here for host CPUs and below for PIFs, VMs,
     * VBDs and VIFs.
     */
    public Map<String, HostCpu.Record> getAllCPURecords() {
        Map<String, HostCpu.Record> cpuRecordMap = new HashMap<String, HostCpu.Record>();
        try {
            Map<HostCpu, HostCpu.Record> cpuRecords = HostCpu.getAllRecords(connection);
            for (HostCpu.Record cpuRec: cpuRecords.values()) {
        	cpuRecordMap.put(cpuRec.uuid, cpuRec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpuRecordMap;
    }
    
    public Map<String, PIF.Record> getAllPIFRecords() {
        Map<String, PIF.Record> pifRecordMap = new HashMap<String, PIF.Record>();
        try {
            Map<PIF, PIF.Record> pifRecords = PIF.getAllRecords(connection);
            for (PIF.Record pifRecord: pifRecords.values()) {
        	pifRecordMap.put(pifRecord.uuid, pifRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pifRecordMap;
    }
    
    /**
     * Keeps templates and control domains, unlike getVMRecordForHost, which filters them out.
     */
    public Map<String, VM.Record> getAllVMRecords() {
        Map<String, VM.Record> vmRecordMap = new HashMap<String, VM.Record>();
        try {
            Map<VM, VM.Record> vmRecords = VM.getAllRecords(connection);
            for (VM.Record vmRecord: vmRecords.values()) {
        	vmRecordMap.put(vmRecord.uuid, vmRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmRecordMap;
    }
    
    public Map<String, VBD.Record> getAllVBDRecords() {
        Map<String, VBD.Record> vbdRecordMap = new HashMap<String, VBD.Record>();
        try {
            Map<VBD, VBD.Record> vbdRecords = VBD.getAllRecords(connection);
            for (VBD.Record vbdRecord: vbdRecords.values()) {
        	vbdRecordMap.put(vbdRecord.uuid, vbdRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vbdRecordMap;
    }
    
    public Map<String, VIF.Record> getAllVIFRecords() {
        Map<String, VIF.Record> vifRecordMap = new HashMap<String, VIF.Record>();
        try {
            Map<VIF, VIF.Record> vifRecords = VIF.getAllRecords(connection);
            for (VIF.Record vifRecord: vifRecords.values()) {
        	vifRecordMap.put(vifRecord.uuid, vifRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vifRecordMap;
    }
    
    /**
     * Unlike the other getAll methods, a failure here is rethrown after printing instead of
     * yielding an empty map.
     */
    public Map<String, SR.Record> getSRRecords() throws Exception {
	Map <String,SR.Record> srRecordMap=new HashMap<String,SR.Record>();
	try {
		Map<SR,SR.Record> srRecords = SR.getAllRecords(connection);
	        for(SR.Record srRecord : srRecords.values()) {
	        	srRecordMap.put(srRecord.uuid, srRecord);
	        }
	    } catch (Exception e) {
           e.printStackTrace();
           throw e;
	}
        return srRecordMap;
    }
    
    /**
     * Makes one getRecord round trip per PIF. If one of them throws, the map keeps the PIFs
     * already fetched and the rest are skipped.
     */
    public Map<PIF,PIF.Record> getPIFForHost(Host host) {
        Map<PIF,PIF.Record> pifRecordMap = new HashMap<PIF, PIF.Record>();
        try {
            Set<PIF> pifSet = host.getPIFs(connection);
            for (PIF pif: pifSet) {
        	PIF.Record pifRecord = pif.getRecord(connection);
        	pifRecordMap.put(pif, pifRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pifRecordMap;
    }

    /**
     * Same per-child fetch as getPIFForHost, applied to the host's CPUs, with the same partial
     * result on failure.
     */
    public Map<HostCpu, HostCpu.Record> getCpuRecordForHost(Host host) {
        Map<HostCpu, HostCpu.Record> cpuRecordMap = new HashMap<HostCpu, HostCpu.Record>();
        try {
            Set<HostCpu> cpuSet = host.getHostCPUs(connection);
            for (HostCpu cpu : cpuSet) {
        	    HostCpu.Record cpuRecord = cpu.getRecord(connection);
        	    cpuRecordMap.put(cpu, cpuRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpuRecordMap;
    }
    
    /**
     * Fetches every VM record, drops templates and the control domain, and keeps a VM when the
     * host referenced by its residentOn field has the same uuid as hostRecord. Each candidate
     * costs one getRecord call for its host. A null residentOn just skips the VM; only an
     * exception from that lookup falls back to the affinity host, which is compared the same way.
     * Only a failure of the first VM.getAllRecords call is rethrown.
     */
    public Map<VM, VM.Record> getVMRecordForHost(Host.Record hostRecord) throws Exception {
        Map<VM,VM.Record> vmRecords = new HashMap<VM, VM.Record>();
        
        try {
	        Map<VM, VM.Record> vmRecs = VM.getAllRecords(connection);
	        for (VM vm:vmRecs.keySet()) {
	            VM.Record record = vmRecs.get(vm);
	            if (!record.isATemplate && !record.isControlDomain) {
	        	Host tempHost = record.residentOn;
	        	try {
            			if(tempHost != null) {
        				Host.Record tempHostRec = tempHost.getRecord(connection);
        				if (hostRecord.uuid.equals(tempHostRec.uuid)) {
        					vmRecords.put(vm, record);
        				}	
        			}
	        	} catch (Exception e) {
	        		EUMLog.log("DEBUG", "Exception occurred while retrieving host record for host with uuid :"+hostRecord.uuid+ " No residentOn property available.");
	        		// fall back to the host the VM has affinity for
	        		tempHost = record.affinity;
	        		try {
	        			if(tempHost != null) {
	        				Host.Record tempHostRec = tempHost.getRecord(connection);
	        				if (hostRecord.uuid.equals(tempHostRec.uuid)) {
	        					vmRecords.put(vm, record);
	        				}
	        			}
	        		} catch(Exception e1) {
	        			// If the affinity lookup also fails, the VM is left out and the loop moves
	        			// on to the next one.
	        			e1.printStackTrace();
	        			EUMLog.log("DEBUG", "Exception occurred while retrieving host record for host with uuid :"+hostRecord.uuid+ " No Affinity property available.");
	        		}
	        	}
	            }
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        	throw e;
        }
	return vmRecords;
    }
    
    /**
     * Takes two hops, from uuid to Host and then from the host's metrics reference to its record.
     * That record's toMap() is stringified into the result, and a failure before the conversion
     * leaves the map empty.
     */
    public Map<String, String> getHostMetricsByUuid(String hostUuid) {
        Map<String, String> metricsMap = new HashMap<String, String>();
        try {
            Host host = Host.getByUuid(connection, hostUuid);
            HostMetrics.Record metricsRecord = host.getMetrics(connection).getRecord(connection);
            
            Map<String, Object> mapObj = metricsRecord.toMap();
            getResultFromMapObject(metricsMap, mapObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metricsMap;
    }
    
    /**
     * Flattens the whole HostCpu record rather than a separate metrics object; the PIF, SR and
     * pool variants below do the same with their own records.
     */
    public Map<String, String> getHostCPUMetricsByUuid(String cpuUuid) {
        Map<String, String> cpuMetricsMap = new HashMap<String, String>();
        try {
            HostCpu hostCpu = HostCpu.getByUuid(connection, cpuUuid);
            HostCpu.Record cpuRecord = hostCpu.getRecord(connection);
            
            Map<String, Object> mapObj = cpuRecord.toMap();
            getResultFromMapObject(cpuMetricsMap, mapObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpuMetricsMap;
    }
    
    public Map<String, String> getPIFMetricsByUuid(String pifUuid) {
        Map<String, String> pifMetricsMap = new HashMap<String, String>();
        try {
            PIF pif = PIF.getByUuid(connection, pifUuid);
            PIF.Record pifRecord = pif.getRecord(connection);
            
            Map<String, Object> mapObj = pifRecord.toMap();
            getResultFromMapObject(pifMetricsMap, mapObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pifMetricsMap;
    }

    /**
     * Same two-hop flattening as getHostMetricsByUuid, reached through the VM's metrics reference.
     */
    public Map<String, String> getVMMetricsByUuid(String vmUuid) {
        Map<String, String> vmMetricsMap = new HashMap<String, String>();
        try {
            VM vm = VM.getByUuid(connection, vmUuid);
            VMMetrics.Record vmRecord = vm.getMetrics(connection).getRecord(connection);
            Map<String, Object> mapObj = vmRecord.toMap();
            getResultFromMapObject(vmMetricsMap, mapObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmMetricsMap;
    }
    
    /**
     * Returns null without calling the server when host is null or dataSource is null or empty.
     * Otherwise it returns the value from queryDataSource and lets any exception propagate.
     */
    public Double getMetricValueFromHost(Host host,String dataSource) throws Exception{
    	Double toRet=null;
    	if(host != null && dataSource != null && !dataSource.equals("")) {
    		try {
				toRet=host.queryDataSource(connection, dataSource);
			} catch (Exception e) {
			    throw e;
			}
    	}
		return toRet;
    }

    /**
     * Same flattening as getVMMetricsByUuid, but reached through the VM's guest-metrics reference.
     */
    public Map<String, String> getVMGuestMetrics(String vmUuid) {
        Map<String, String> vmGuestMetricsMap = new HashMap<String, String>();
        try {
            VM vm = VM.getByUuid(connection, vmUuid);
            VMGuestMetrics.Record vmGuestMetricsRecord = vm.getGuestMetrics(connection).getRecord(connection);
             
            Map<String, Object> mapObj = vmGuestMetricsRecord.toMap();
            getResultFromMapObject(vmGuestMetricsMap, mapObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmGuestMetricsMap;
    }
    
    /**
     * Same two-hop flattening, used here for a VBD and below for a VIF through their metrics
     * references.
     */
    public Map<String, String> getVBDMetricsByUuid(String vbdUuid) {
        Map<String, String> vbdMetricsMap = new HashMap<String, String>();
        try {
            VBD vbd = VBD.getByUuid(connection, vbdUuid);
            VBDMetrics.Record vbdMetricRecord = vbd.getMetrics(connection).getRecord(connection);
             
            Map<String, Object> mapObj = vbdMetricRecord.toMap();
            getResultFromMapObject(vbdMetricsMap, mapObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vbdMetricsMap;
    }
    
    public Map<String, String> getVIFMetricsByUuid(String vifUuid) {
        Map<String, String> vifMetricsMap = new HashMap<String, String>();
        try {
            VIF vif = VIF.getByUuid(connection, vifUuid);
            VIFMetrics.Record vifMetricRecord = vif.getMetrics(connection).getRecord(connection);
             
            Map<String, Object> mapObj = vifMetricRecord.toMap();
            getResultFromMapObject(vifMetricsMap, mapObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vifMetricsMap;
    }
    
    public Map<String, String> getSRMetricsByUuid(String srUuid) {
        Map<String, String> srMetricsMap = new HashMap<String, String>();
        try {
            SR sr = SR.getByUuid(connection, srUuid);
            SR.Record srRecord = sr.getRecord(connection);
             
            Map<String, Object> mapObj = srRecord.toMap();
            getResultFromMapObject(srMetricsMap, mapObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srMetricsMap;
    }
    
    public Map<String, String> getPoolMetricsByUuid(String poolUuid) {
        Map<String, String> poolMetricsMap = new HashMap<String, String>();
        try {
            Pool pool = Pool.getByUuid(connection, poolUuid);
            Pool.Record poolRecord = pool.getRecord(connection);
             
            Map<String, Object> mapObj = poolRecord.toMap();
            getResultFromMapObject(poolMetricsMap, mapObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return poolMetricsMap;
    }
    
    /**
     * getHostByUuid returns null on failure, so the null check turns an unknown uuid into an empty
     * map. Each data source's nameLabel maps to its current value as text, and when two sources
     * share a label the later one wins.
     */
    public Map<String, String> getHostDataSourcesByUuid(String hostUuid) {
        Map<String, String> hostDataSourceMap = new HashMap<String, String>();
        Host host;
        try {
            host = getHostByUuid(hostUuid);
            if (host != null) {
        	    Set<DataSource.Record> dataSet = host.getDataSources(connection);
        	    for (DataSource.Record srcRec: dataSet) {
        		    hostDataSourceMap.put(srcRec.nameLabel, srcRec.value.toString());
        	    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostDataSourceMap;
    }
    
    /**
     * getVMByUuid rethrows, so an unknown uuid ends in the catch below and also yields an empty
     * map.
     */
    public Map<String, String> getVMDataSourcesByUuid(String vmUuid) {
        Map<String, String> vmDataSourceMap = new HashMap<String, String>();
        VM vm;
        try {
            vm = getVMByUuid(vmUuid);
            if (vm != null) {
        	    Set<DataSource.Record> dataSet = vm.getDataSources(connection);
        	    for (DataSource.Record srcRec: dataSet) {
        		vmDataSourceMap.put(srcRec.nameLabel, srcRec.value.toString());
        	    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmDataSourceMap;
    }

    /**
     * Writes into the caller's map, overwriting any existing keys, and stores each value through
     * toString(). For example, a Long 1024 under key k becomes "1024", and a Set holding a and b
     * becomes "[a, b]".
     */
    public void getResultFromMapObject(Map<String, String> resultObj, Map<String, Object> mapObj) {
        for(String key: mapObj.keySet()) {
        	Object val = mapObj.get(key);
        	resultObj.put(key, val.toString());
           }
    }
    
    /**
     * Rethrows after printing, unlike getHostUuid, which returns "".
     */
    public String getHostAddress(Host host) throws Exception {
	String addr = "";
	try {
	    addr = host.getAddress(connection);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw e;
	}
	return addr;
    }
    
    /**
     * Returns null rather than an empty set on failure, so callers must check for null;
     * getVBDForVM below behaves the same way.
     */
    public Set<PBD> getPBDForHost(Host host) {
	Set<PBD> toRet = null;
	try {
	    toRet = host.getPBDs(connection);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return toRet;
    }
    
    public Set<VBD> getVBDForVM(VM vm) {
	Set<VBD> toRet = null;
	try {
	    toRet = vm.getVBDs(connection);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return toRet;
    }
    
    /**
     * Makes one record fetch per VIF. If one fails, the VIFs fetched so far are returned and the
     * rest are skipped.
     */
    public Map<VIF,VIF.Record> getVIFForVM(VM vm) {
	Map<VIF,VIF.Record> toRet = new HashMap<VIF, VIF.Record>();
	try {
	    Set<VIF> vifSet = vm.getVIFs(connection);
	    for(VIF vif : vifSet) {
		toRet.put(vif, vif.getRecord(connection));
	    }
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return toRet;
    }
}
