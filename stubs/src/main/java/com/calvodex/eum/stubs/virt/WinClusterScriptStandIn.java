/*
 * Fills every field from local Java and OS calls instead of a cluster service, so the quorum
 * settings, node and group states and MaxNumberOfNodes are fixed strings, a network's Metric is
 * its interface index, and BuildNumber is the JVM's os.version property.
 */
package com.calvodex.eum.stubs.virt;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for cscript running the Windows cluster scripts (wincluster.vbs, wincluster_perf.vbs), which need a
 * Windows failover cluster. Called as "STANDIN SCRIPT CODE HOST [USER PASSWORD]", it prints the JSON object the
 * script prints, describing this machine as a one-node cluster: its network interfaces (with /proc/net/dev
 * traffic), its file stores as disks, one resource group. A HOST that does not resolve gives the script's "RPC
 * server is unavailable" error; a PASSWORD other than the system property wincluster.password gives "Access is
 * denied".
 */
public class WinClusterScriptStandIn {

    public static void main(String[] args) throws Exception {
        System.out.println(output(args));
    }

    static JSONObject output(String[] args) throws Exception {
        String script = new File(args[0]).getName();
        String code = args[1];
        String host = args[2];
        try {
            InetAddress.getByName(host);
        } catch (Exception e) {
            return new JSONObject().put("ErrorMsg", "The RPC server is unavailable. ");
        }
        String expected = System.getProperty("wincluster.password");
        if (args.length > 4 && expected != null && !expected.equals(args[4])) {
            return new JSONObject().put("ErrorMsg", "Access is denied. ");
        }
        String node = InetAddress.getLocalHost().getHostName();
        JSONObject all = new JSONObject();
        if (script.equals("wincluster.vbs")) {
            all.put("Cluster", new JSONObject().put("Name", host).put("Fqdn", InetAddress.getLocalHost().getCanonicalHostName())
                    .put("QuorumType", "Node Majority").put("QuorumPath", "").put("SharedVolumesRoot", "C:\\ClusterStorage")
                    .put("MaxNumberOfNodes", "64"));
            all.put("Nodes", new JSONArray().put(new JSONObject().put("Name", node).put("State", "0").put("NodeWeight", "1")
                    .put("DynamicWeight", "1").put("BuildNumber", System.getProperty("os.version")).put("CSDVersion", "")));
            JSONArray nets = new JSONArray();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String addr = ni.getInterfaceAddresses().isEmpty() ? "" : ni.getInterfaceAddresses().get(0).getAddress().getHostAddress();
                nets.put(new JSONObject().put("Name", ni.getName()).put("State", ni.isUp() ? "3" : "1").put("Role", ni.isLoopback() ? "1" : "3")
                        .put("Address", addr).put("AddressMask", "").put("Metric", String.valueOf(ni.getIndex())));
            }
            all.put("Networks", nets);
            JSONArray disks = new JSONArray();
            long total = 0;
            long free = 0;
            for (FileStore fs : FileSystems.getDefault().getFileStores()) {
                if (fs.getTotalSpace() == 0) continue;
                total += fs.getTotalSpace() / 1048576;
                free += fs.getUsableSpace() / 1048576;
                disks.put(new JSONObject().put("Path", fs.toString()).put("VolumeLabel", fs.name()).put("FileSystem", fs.type())
                        .put("TotalSize", String.valueOf(fs.getTotalSpace() / 1048576)).put("FreeSpace", String.valueOf(fs.getUsableSpace() / 1048576)));
            }
            all.put("Disk", disks);
            all.put("TotalDisk", new JSONObject().put("TotalDiskSizeMB", String.valueOf(total)).put("TotalFreeSpaceMB", String.valueOf(free))
                    .put("TotalUsedSpaceMB", String.valueOf(total - free)));
            all.put("ResourceGroup", new JSONArray().put(new JSONObject().put("Name", "Cluster Group").put("State", "0").put("OwnerNode", node)
                    .put("PersistentState", "true").put("AutoFailbackType", "0")));
            return code.equals("0") ? new JSONObject().put("ClusterInventory", all) : pick(all, code, "", "Cluster", "Networks", "Nodes", "Disk", "ResourceGroup");
        }
        JSONArray reconnections = new JSONArray();
        JSONArray messages = new JSONArray();
        long sentTotal = 0;
        long receivedTotal = 0;
        Path dev = Path.of("/proc/net/dev");
        if (Files.exists(dev)) {
            for (String line : Files.readAllLines(dev)) {
                if (!line.contains(":")) continue;
                String name = line.substring(0, line.indexOf(':')).trim();
                // Counts come from the Linux /proc/net/dev columns rather than cluster traffic:
                // after the interface name, field 0 is bytes received, 1 packets received, 3
                // receive drops, 8 bytes sent and 9 packets sent, so packet counts stand in for
                // messages and receive drops for reconnects.
                String[] f = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                receivedTotal += Long.parseLong(f[1]);
                sentTotal += Long.parseLong(f[9]);
                reconnections.put(new JSONObject().put("Name", name).put("NormalMessageQueueLength", "0").put("ReconnectCount", f[3]));
                messages.put(new JSONObject().put("Name", name).put("BytesReceived", f[0]).put("BytesSent", f[8])
                        .put("MessagesReceived", f[1]).put("MessagesSent", f[9]));
            }
        }
        all.put("NetReconnections", reconnections);
        all.put("MulticastRequestReply", new JSONObject().put("MessagesOutstanding", "0").put("MessagesSent", String.valueOf(sentTotal))
                .put("MessagesReceived", String.valueOf(receivedTotal)));
        all.put("ResourceControlManager", new JSONObject().put("GroupsOnline", "1").put("RHSProcesses", "1")
                .put("RHSRestarts", "0").put("ThreadCount", String.valueOf(Thread.activeCount())));
        all.put("ResourceTypeStat", new JSONArray().put(new JSONObject().put("Name", "Physical Disk").put("ResourceCount", String.valueOf(
                FileSystems.getDefault().getFileStores().iterator().hasNext() ? 1 : 0)).put("ResourceFailures", "0")));
        all.put("NetworkMessages", messages);
        return code.equals("0") ? new JSONObject().put("ClusterPerformance", all)
                : pick(all, code, "", "NetReconnections", "MulticastRequestReply", "ResourceControlManager", "ResourceTypeStat", "NetworkMessages");
    }

    private static JSONObject pick(JSONObject all, String code, String... names) {
        int i = Integer.parseInt(code);
        if (i <= 0 || i >= names.length) {
            return new JSONObject().put("ErrorMsg", "Unknown code " + code);
        }
        return new JSONObject().put(names[i], all.get(names[i]));
    }
}
