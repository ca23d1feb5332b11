package com.calvodex.eum.stubs.virt;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The "xen" profile of {@link VirtHttpStandIn}: stands in for a XenServer host's XML-RPC API (POST /, HTTPS) as the
 * XenServer Java SDK 8.1.0 calls it. It holds one pool mastered by one host (this machine: its CPUs, memory, load
 * and the stand-in's traffic), the host's loopback PIF, one SR, and one VM per guest of the stand-in, each with a
 * VIF, a VBD and its VDI. Supported calls: session login/logout, get_all_records, get_all, get_record, get_by_uuid,
 * any get_FIELD of a held object, query_data_source, and VM.start / clean_shutdown / clean_reboot.
 */
class XenRpc {

    private final VirtHttpStandIn s;
    /** opaque ref -> class name and record */
    private final Map<String, String> classes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> records = new ConcurrentHashMap<>();
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    private final String host;

    XenRpc(VirtHttpStandIn s) {
        this.s = s;
        host = add("host", new LinkedHashMap<>());
        String sr = add("SR", rec("name_label", "Local storage", "name_description", "", "type", "ext", "shared", false,
                "physical_size", new java.io.File("/").getTotalSpace(), "physical_utilisation",
                new java.io.File("/").getTotalSpace() - new java.io.File("/").getFreeSpace(),
                "virtual_allocation", new java.io.File("/").getTotalSpace() / 2, "content_type", "user"));
        String pbd = add("PBD", rec("SR", sr, "host", host, "currently_attached", true));
        String pifMetrics = add("PIF_metrics", rec("speed", 10000L, "duplex", true));
        String pif = add("PIF", rec("device", "lo", "MAC", "00:00:00:00:00:00", "IP", "127.0.0.1", "netmask", "255.0.0.0",
                "gateway", "", "metrics", pifMetrics, "MTU", 65536L, "host", host));
        List<Object> cpus = new ArrayList<>();
        for (int i = 0; i < VirtHttpStandIn.cpus(); i++) {
            cpus.add(add("host_cpu", rec("number", (long) i, "vendor", System.getProperty("java.vm.vendor"),
                    "speed", VirtHttpStandIn.cpuKHz() / 1000, "modelname", System.getProperty("os.arch"), "family", 6L,
                    "model", 0L, "stepping", "0", "host", host)));
        }
        Map<String, Object> h = records.get(host);
        h.putAll(rec("hostname", s.hostName, "address", "127.0.0.1", "name_label", s.hostName, "name_description", "stand-in host",
                "enabled", true, "API_version_major", 2L, "API_version_minor", 16L, "memory_overhead", 64L * 1048576,
                "sched_policy", "credit", "suspend_image_sr", sr, "crash_dump_sr", sr, "PIFs", List.of(pif), "PBDs", List.of(pbd),
                "host_CPUs", cpus, "license_params", Map.of("expiry", "20380119T03:14:07Z")));
        h.put("software_version", Map.of("product_version", "8.1.0", "product_version_text", "8.1"));
        h.put("cpu_info", Map.of("modelname", System.getProperty("os.arch"), "speed", String.valueOf(VirtHttpStandIn.cpuKHz() / 1000.0),
                "vendor", System.getProperty("java.vm.vendor"), "cpu_count", String.valueOf(VirtHttpStandIn.cpus())));
        add("pool", rec("name_label", "stand-in pool", "name_description", "", "master", host));
        add("VM", vm("Control domain on host: " + s.hostName, true, true));
    }

    private String add(String cls, Map<String, Object> r) {
        String ref = "OpaqueRef:" + UUID.randomUUID();
        r.putIfAbsent("uuid", UUID.randomUUID().toString());
        classes.put(ref, cls);
        records.put(ref, r);
        return ref;
    }

    private static Map<String, Object> rec(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Map<String, Object> vm(String name, boolean running, boolean dom0) {
        long heap = VirtHttpStandIn.heapMax();
        return rec("name_label", name, "name_description", "", "power_state", running ? "Running" : "Halted", "is_a_template", false,
                "is_control_domain", dom0, "resident_on", running ? host : "OpaqueRef:NULL", "affinity", host, "ha_always_run", false,
                "ha_restart_priority", "", "is_a_snapshot", false, "snapshot_info", Map.of(), "snapshot_time", new Date(0),
                "transportable_snapshot_id", "", "user_version", 1L, "VCPUs_max", (long) VirtHttpStandIn.cpus(),
                "VCPUs_at_startup", (long) VirtHttpStandIn.cpus(), "memory_overhead", 1048576L, "memory_dynamic_min", heap,
                "memory_dynamic_max", heap, "memory_static_min", heap, "memory_static_max", heap, "VIFs", List.of(), "VBDs", List.of(),
                "guest_metrics", "OpaqueRef:NULL", "other_config", Map.of());
    }

    /** Makes a VM record (with VIF, VBD, VDI and guest metrics) for every guest not seen yet. */
    private synchronized void syncGuests() {
        for (VirtHttpStandIn.Guest g : s.guests.values()) {
            if (records.values().stream().anyMatch(r -> g.id.equals(r.get("uuid")))) continue;
            Map<String, Object> r = vm(g.name, g.running, false);
            r.put("uuid", g.id);
            String vmRef = add("VM", r);
            String net = add("network", rec("name_label", "Pool-wide network associated with lo"));
            String vifMetrics = add("VIF_metrics", rec("io_read_kbs", 0.0, "io_write_kbs", 0.0));
            String vif = add("VIF", rec("device", "0", "MAC", "ee:ff:00:00:00:01", "network", net, "metrics", vifMetrics, "MTU", 1500L,
                    "currently_attached", g.running, "qos_algorithm_type", "", "status_code", 0L, "status_detail", "", "VM", vmRef));
            String vdi = add("VDI", rec("name_label", g.name + " disk", "name_description", "", "location", UUID.randomUUID().toString(),
                    "managed", true, "missing", false, "read_only", false, "sharable", false, "SR", records.get(host).get("suspend_image_sr"),
                    "physical_utilisation", 1L << 30, "virtual_size", 8L << 30));
            String vbd = add("VBD", rec("device", "xvda", "bootable", true, "currently_attached", g.running, "empty", false, "mode", "RW",
                    "qos_algorithm_type", "", "status_code", 0L, "status_detail", "", "storage_lock", false, "type", "Disk",
                    "unpluggable", false, "userdevice", "0", "VDI", vdi, "VM", vmRef));
            String gm = add("VM_guest_metrics", rec("os_version", Map.of("distro", g.image, "name", g.image + " (stand-in)"),
                    "networks", Map.of("0/ip", "127.0.0.1"), "PV_drivers_up_to_date", true));
            r.put("VIFs", List.of(vif));
            r.put("VBDs", List.of(vbd));
            r.put("guest_metrics", gm);
        }
        for (Map.Entry<String, Map<String, Object>> e : records.entrySet()) {
            if (!"VM".equals(classes.get(e.getKey())) || Boolean.TRUE.equals(e.getValue().get("is_control_domain"))) continue;
            VirtHttpStandIn.Guest g = s.guests.get(e.getValue().get("uuid"));
            if (g != null) {
                e.getValue().put("power_state", g.running ? "Running" : "Halted");
                e.getValue().put("resident_on", g.running ? host : "OpaqueRef:NULL");
            }
        }
    }

    // ------------------------------------------------------------------ XML-RPC

    String call(String body) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        String method = root.getElementsByTagName("methodName").item(0).getTextContent().trim();
        List<Object> params = new ArrayList<>();
        Node ps = root.getElementsByTagName("params").item(0);
        if (ps != null) {
            for (Node p = ps.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p instanceof Element) params.add(decode(first((Element) p)));
            }
        }
        Object result;
        try {
            syncGuests();
            result = rec("Status", "Success", "Value", dispatch(method, params));
        } catch (Fault f) {
            result = rec("Status", "Failure", "ErrorDescription", f.description);
        }
        return "<?xml version=\"1.0\"?><methodResponse><params><param>" + encode(result) + "</param></params></methodResponse>";
    }

    static class Fault extends Exception {
        final List<Object> description;

        Fault(String... d) {
            description = new ArrayList<>(List.of((Object[]) d));
        }
    }

    private Object dispatch(String method, List<Object> p) throws Fault {
        if (method.equals("session.login_with_password") || method.equals("session.slave_local_login_with_password")) {
            if (s.user != null && !(s.user.equals(p.get(0)) && s.password.equals(p.get(1)))) {
                throw new Fault("SESSION_AUTHENTICATION_FAILED", String.valueOf(p.get(0)), "Authentication failure");
            }
            String ref = "OpaqueRef:" + UUID.randomUUID();
            sessions.put(ref, true);
            return ref;
        }
        if (p.isEmpty() || !sessions.containsKey(String.valueOf(p.get(0)))) {
            throw new Fault("SESSION_INVALID", p.isEmpty() ? "" : String.valueOf(p.get(0)));
        }
        if (method.equals("session.logout") || method.equals("session.local_logout")) {
            sessions.remove(String.valueOf(p.get(0)));
            return "";
        }
        if (method.equals("session.get_this_host")) {
            return host;
        }
        int dot = method.indexOf('.');
        String cls = method.substring(0, dot);
        String op = method.substring(dot + 1);
        switch (op) {
            case "get_all_records": {
                Map<String, Object> all = new LinkedHashMap<>();
                classes.forEach((ref, c) -> { if (c.equals(cls)) all.put(ref, records.get(ref)); });
                return all;
            }
            case "get_all": {
                List<Object> all = new ArrayList<>();
                classes.forEach((ref, c) -> { if (c.equals(cls)) all.add(ref); });
                return all;
            }
            case "get_by_uuid":
                for (Map.Entry<String, Map<String, Object>> e : records.entrySet()) {
                    if (cls.equals(classes.get(e.getKey())) && e.getValue().get("uuid").equals(p.get(1))) return e.getKey();
                }
                throw new Fault("UUID_INVALID", cls, String.valueOf(p.get(1)));
            default:
        }
        Map<String, Object> r = records.get(String.valueOf(p.get(1)));
        if (r == null || !cls.equals(classes.get(String.valueOf(p.get(1))))) {
            throw new Fault("HANDLE_INVALID", cls, String.valueOf(p.get(1)));
        }
        if (op.equals("get_record")) {
            return r;
        }
        if (op.equals("query_data_source")) {
            return dataSource(cls, r, String.valueOf(p.get(2)));
        }
        // clean_reboot only checks that the guest is running and leaves it running, so nothing
        // restarts. start ignores its start_paused and force arguments, so a VM never comes up
        // Paused as it would on XenServer with start_paused true.
        if (cls.equals("VM") && (op.equals("start") || op.equals("clean_shutdown") || op.equals("clean_reboot"))) {
            VirtHttpStandIn.Guest g = s.guests.get(r.get("uuid"));
            boolean wantRun = !op.equals("clean_shutdown");
            if (g == null || (op.equals("start") && g.running) || (!op.equals("start") && !g.running)) {
                throw new Fault("VM_BAD_POWER_STATE", String.valueOf(p.get(1)), wantRun ? "halted" : "running",
                        String.valueOf(r.get("power_state")).toLowerCase());
            }
            g.running = wantRun;
            syncGuests();
            return "";
        }
        if (op.startsWith("get_") && r.containsKey(op.substring(4))) {
            return r.get(op.substring(4));
        }
        throw new Fault("MESSAGE_METHOD_UNKNOWN", method);
    }

    private double dataSource(String cls, Map<String, Object> r, String name) throws Fault {
        double kib = 1024.0;
        if (name.matches("cpu\\d+")) return VirtHttpStandIn.cpuLoad();
        if (name.startsWith("pif_") || name.startsWith("vif_")) {
            if (name.endsWith("_rx")) return s.bytesIn.get();
            if (name.endsWith("_tx")) return s.bytesOut.get();
            return 0;
        }
        switch (name) {
            case "memory_total_kib": return VirtHttpStandIn.totalMemory() / kib;
            case "memory_free_kib": return VirtHttpStandIn.freeMemory() / kib;
            case "xapi_allocation_kib": return VirtHttpStandIn.heapMax() / kib;
            case "xapi_live_memory_kib": return VirtHttpStandIn.heapUsed() / kib;
            case "xapi_memory_usage_kib": return VirtHttpStandIn.heapUsed() / kib;
            case "xapi_free_memory_kib": return (VirtHttpStandIn.heapMax() - VirtHttpStandIn.heapUsed()) / kib;
            case "loadavg": return java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
            case "memory": return VirtHttpStandIn.heapMax();
            case "memory_internal_free": return (VirtHttpStandIn.heapMax() - VirtHttpStandIn.heapUsed()) / kib;
            default: throw new Fault("INTERNAL_ERROR", "Data source " + name + " not found");
        }
    }

    private static Element first(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return e;
    }

    /** Decodes a value element: strings, booleans and numbers are enough for the calls served. */
    private static Object decode(Element value) {
        Element t = null;
        for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) t = (Element) n;
        }
        if (t == null) return value.getTextContent();
        switch (t.getTagName()) {
            case "boolean": return "1".equals(t.getTextContent().trim());
            case "int": case "i4": return Integer.parseInt(t.getTextContent().trim());
            case "double": return Double.parseDouble(t.getTextContent().trim());
            default: return t.getTextContent();
        }
    }

    private static String encode(Object o) {
        StringBuilder sb = new StringBuilder("<value>");
        if (o instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        } else if (o instanceof Double) {
            sb.append("<double>").append(o).append("</double>");
        } else if (o instanceof Date) {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            sb.append("<dateTime.iso8601>").append(f.format((Date) o)).append("</dateTime.iso8601>");
        } else if (o instanceof Map) {
            sb.append("<struct>");
            ((Map<?, ?>) o).forEach((k, v) -> sb.append("<member><name>").append(esc(String.valueOf(k))).append("</name>").append(encode(v)).append("</member>"));
            sb.append("</struct>");
        } else if (o instanceof List) {
            sb.append("<array><data>");
            for (Object x : (List<?>) o) sb.append(encode(x));
            sb.append("</data></array>");
        } else {
            // strings, refs and int64 (sent as strings by the XenAPI)
            sb.append("<string>").append(esc(String.valueOf(o))).append("</string>");
        }
        return sb.append("</value>").toString();
    }

    private static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
