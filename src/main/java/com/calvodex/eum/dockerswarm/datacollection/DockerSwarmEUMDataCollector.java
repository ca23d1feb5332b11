/*
 * Collects Docker Swarm monitoring data over the Docker Engine HTTP API and returns it as an XML
 * document wrapped in a map. startDatacollection first calls checkAuthentication, which builds the
 * shared HTTP request, probes /swarm and may compile a discovery filter; only when that passes
 * does it add node, container and service tables and swarm configuration attributes, in that
 * order. Every collection step reuses the one request object by changing its URL path, and all
 * steps write into the same DC root element. A failed request leaves a table with only its header
 * row, and a single bad item is logged and skipped.
 */
package com.calvodex.eum.dockerswarm.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.DiscoveryFilters.framework.DiscoveryFilters;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.docker.datacollection.DockerUtil;
import com.calvodex.eum.url.httpclient.HTTPRequest;
import com.calvodex.eum.url.httpclient.HTTPResponse;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance holds one XML document built in the constructor, so a second startDatacollection
 * call on the same instance appends a second set of tables to the same root element.
 */
public class DockerSwarmEUMDataCollector implements DataCollectorInterface {
    /**
     * Parsed from the "resourceid" property at the start of startDatacollection and used only in
     * log messages; it is still 0 if createDocument logs a failure from the constructor.
     */
    private long resourceId;
    private String hostName;
    /**
     * Set only when a non-empty filter pattern passes validation in checkAuthentication;
     * getContainerDetails reads it to decide whether each container must match discoveryFilter
     * before it is reported.
     */
    private boolean isDiscoveryFilterEnabled = false;
    private DiscoveryFilters discoveryFilter;
    /**
     * Created once by createDocument; if that fails, doc and rootNode stay null.
     */
    private Document doc;
    private Element rootNode;
    /**
     * Built and configured by checkAuthentication and then reused by every collection step, which
     * only swaps the URL path, so checkAuthentication must run before any get...Details method.
     */
    private HTTPRequest httpRequest = null;
    /**
     * Attribute names given to DiscoveryFilters; they must match the keys that getContainerDetails
     * puts into its attribute map for each container.
     */
    public static final ArrayList<String> DISCOVERY_ATTRIBUTES = new ArrayList();

    static {
        DISCOVERY_ATTRIBUTES.add("CONTAINER_NAME");
        DISCOVERY_ATTRIBUTES.add("CONTAINER_STATE");
    }

    public DockerSwarmEUMDataCollector() {
        this.createDocument();
    }

    /**
     * Builds an empty document whose single root element "DC" receives every attribute and TABULAR
     * table produced later.
     */
    private void createDocument() {
        try {
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            this.doc = docBuilder.newDocument();
            this.rootNode = this.doc.createElement("DC");
            this.doc.appendChild(this.rootNode);
        } catch (Exception e) {
            EUMLog.log(" DockerSwarmEUMDataCollector :: createDocument() :: Error occured while creating DC document for Resource ID ::" + this.resourceId + " Message :: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Runs one collection cycle and always returns the document as a map, even after a failure.
     * Authentication failure yields root attributes only: availability, message, health "1", the
     * error text and response time. On success the four collection steps run in order and the root
     * gets availability "0" and a running message. An exception from any step is logged, and the
     * remaining steps plus the closing success attributes are skipped, so the caller still
     * receives whatever was written before the failure.
     */
    public HashMap startDatacollection(Hashtable props) {
        Instant startTime = Instant.now();
        // This parse is outside the try block, so a missing or non-numeric "resourceid" throws out
        // of this method instead of being logged.
        this.resourceId = Long.parseLong((String)props.get("resourceid"));

        try {
            // The incoming Hashtable must really be a Properties object; otherwise the cast throws
            // and the outer catch logs it before returning the empty document.
            Properties properties = this.checkAuthentication((Properties)props);
            // Only an explicit "failed" result takes this branch; checkAuthentication always sets
            // the property to "passed" or "failed", so any other value cannot occur here.
            if (SecurityUtil.isValid(properties.getProperty("authentication")) && "failed".equalsIgnoreCase(properties.getProperty("authentication"))) {
                // Availability comes from the auth result and is not always "1": a 401 response or
                // a rejected discovery pattern fails authentication while reporting availability
                // "0".
                this.rootNode.setAttribute("script_availability", properties.getProperty("availability"));
                this.rootNode.setAttribute("script_message", FormatUtil.getString("am.webclient.docker.swarm.errormsg"));
                this.rootNode.setAttribute("script_health", "1");
                this.rootNode.setAttribute("script_health_message", properties.getProperty("error"));
                this.rootNode.setAttribute("script_responsetime", properties.getProperty("script_responsetime"));
                return Util.getReponseInMap(this.doc, new HashMap());
            } else {
                EUMLog.log("DockerSwarmEUMDataCollector :: calstartDatacollectionlMain() :: ResourceID:" + this.resourceId + " :: HostName:" + this.hostName + " :: DataCollection Started");
                this.getNodeDetails();
                this.getContainerDetails();
                this.getServiceDetails();
                this.getConfigDetails();
                // Response time is the one measured for the /swarm probe in checkAuthentication,
                // not the time taken by the whole collection.
                this.rootNode.setAttribute("script_responsetime", properties.getProperty("script_responsetime"));
                this.rootNode.setAttribute("script_availability", "0");
                this.rootNode.setAttribute("script_message", "am.webclient.ibmace.node.running");
            }
        } catch (Exception ex) {
            EUMLog.log("DockerSwarmEUMDataCollector :: startDatacollection() :: ResourceID:" + this.resourceId + " :: HostName:" + this.hostName + " :: Exception occurred while performing DataCollection. Error Message: " + ex.getMessage());
            ex.printStackTrace();
        }

        Instant endTime = Instant.now();
        Duration timeElapsed = Duration.between(startTime, endTime);
        EUMLog.log("DockerSwarmEUMDataCollector :: startDatacollection() :: ResourceID:" + this.resourceId + " :: HostName:" + this.hostName + " :: DataCollection Completed :: " + timeElapsed.toMillis() + "ms");
        return Util.getReponseInMap(this.doc, new HashMap());
    }

    /**
     * Configures the shared HTTP request and probes /swarm to decide whether the target answers as
     * a swarm manager. It returns "authentication" ("passed" or "failed"), "error" (a message
     * string) and "availability" ("0" or "1"), plus "script_responsetime" whenever the probe was
     * sent. Defaults are failed and availability 1; any exception, such as a missing or
     * non-numeric Port, is logged and leaves those defaults. As side effects it sets hostName,
     * httpRequest and possibly discoveryFilter and isDiscoveryFilterEnabled.
     */
    public Properties checkAuthentication(Properties props) {
        Properties authresult = new Properties();
        String authentication = "failed";
        String availmess = FormatUtil.getString("eum.dc.errorcode.7006");
        Integer availability = Integer.parseInt("1");

        try {
            this.hostName = props.getProperty("HostName");
            this.httpRequest = new HTTPRequest(this.hostName, Integer.parseInt(props.getProperty("Port")), Boolean.parseBoolean(props.getProperty("isSSLEnabled")));
            this.httpRequest.setUrlpath("/swarm");
            this.httpRequest.setAuthCredentials(props.getProperty("UserName"), props.getProperty("Password"));
            if (Boolean.parseBoolean(props.getProperty("isProxyEnabled"))) {
                this.httpRequest.setProxyProps(Util.setProxyProperties(props));
            }

            // Response type "J" and the web-content flag are set so that later steps can read the
            // response body and parse it as JSON.
            this.httpRequest.isWebContentRequired(true);
            this.httpRequest.setConnectionTimeout(60);
            this.httpRequest.setResponseType("J");
            this.httpRequest.setURLResponseLevel(false);
            // Client certificates are looked up only in DockerUtil.CLIENT_CERTIFICATE_DIRECTORY;
            // the name given may include or omit the extension.
            if (Boolean.parseBoolean(props.getProperty("isCertificateEnabled"))) {
                String clientCertName = props.getProperty("clientCertName");
                String clientCertPass = props.getProperty("keystorePassword");
                String filePath = DockerUtil.CLIENT_CERTIFICATE_DIRECTORY + File.separator;
                String certFilePath = filePath + clientCertName;
                File certFile = new File(certFilePath);
                String extensionName = null;
                // Certificate name given without extension: look for a .p12 or .pfx file
                if (!clientCertName.endsWith(".p12") && !clientCertName.endsWith(".pfx")) {
                    File certFileP12 = new File(certFilePath + ".p12");
                    File certFilePfx = new File(certFilePath + ".pfx");
                    // For a bare name such as "client", client.p12 wins over client.pfx when both
                    // exist; if neither exists extensionName stays null and the early failure
                    // return below is taken.
                    if (certFileP12.exists()) {
                        certFile = certFileP12;
                        extensionName = ".p12";
                    } else if (certFilePfx.exists()) {
                        certFile = certFilePfx;
                        extensionName = ".pfx";
                    }
                } else if (certFile.exists()) {
                    // This takes ".p12" or ".pfx" from the name.
                    extensionName = clientCertName.substring(clientCertName.lastIndexOf('.'));
                }

                if (SecurityUtil.isValid(extensionName) && SecurityUtil.isValid(certFile)) {
                    // The regex strips a trailing .p12 or .pfx so the request gets the base name,
                    // directory and extension separately, for example "client.pfx" becomes
                    // "client" with ".pfx".
                    this.httpRequest.setClientCertDetails(clientCertName.replaceAll("\\.(p12|pfx)$", ""), clientCertPass, filePath, extensionName);
                } else {
                    // This early return carries no script_responsetime because no request was
                    // sent, and availability stays 1.
                    availmess = "eum.docker.cert.kb";
                    EUMLog.log("DockerSwarmEUMDataCollector :: CheckAuthentication() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Unable to connect to Perform Data Collection. Error Message: " + availmess);
                    authresult.setProperty("authentication", authentication);
                    authresult.setProperty("error", availmess);
                    authresult.setProperty("availability", String.valueOf(availability));
                    return authresult;
                }
            }
            HTTPResponse httpResponse = (new URLDatacollectorUtil()).getResponse(this.httpRequest);
            authresult.setProperty("script_responsetime", String.valueOf(httpResponse.getResponsetime()));
            int responseCode = httpResponse.getResponseCode();
            // Only a 200 response is checked further; other codes never pass authentication.
            if (responseCode == 200) {
                try {
                    String responseBody = httpResponse.getResponse();
                    JSONObject swarmObj = new JSONObject(responseBody);
                    JSONObject joinTokensObj = swarmObj.optJSONObject("JoinTokens");
                    // Missing JoinTokens or Manager yields null, which fails the token check below
                    // and reports the not-a-swarm message.
                    String managerToken = joinTokensObj != null ? joinTokensObj.optString("Manager", (String)null) : null;
                    // Passing requires a manager join token beginning with "SWMTKN-1-"; a 200
                    // response without such a token is treated as a service that is not a swarm.
                    if (SecurityUtil.isValid(managerToken) && managerToken.startsWith("SWMTKN-1-")) {
                        authentication = "passed";
                        availmess = FormatUtil.getString("am.vm.discovery.errormsg.authpassed");
                        availability = Integer.parseInt("0");
                        String discoveryRegPattern = props.getProperty("DiscoveryFilterRegex", "");
                        // An empty or absent pattern leaves discovery filtering off, so every
                        // container is reported.
                        if (SecurityUtil.isValid(discoveryRegPattern)) {
                            this.discoveryFilter = new DiscoveryFilters(discoveryRegPattern, DISCOVERY_ATTRIBUTES);
                            Properties filterProps = this.discoveryFilter.isValidRegexPattern();
                            String status = filterProps.getProperty("Status");
                            // An invalid pattern turns the result back to failed with the filter's
                            // own error message while availability stays 0, so the monitor shows
                            // as reachable but not collected.
                            if ("failed".equalsIgnoreCase(status)) {
                                availmess = filterProps.getProperty("ErrorMessage");
                                authentication = "failed";
                            } else {
                                this.isDiscoveryFilterEnabled = true;
                            }
                        }
                    } else {
                        availmess = FormatUtil.getString("am.webclient.not.a.dockerswarm");
                    }
                } catch (Exception ex) {
                    // A body that is not valid JSON lands here and keeps authentication failed
                    // with availability 1.
                    availmess = FormatUtil.getString("am.webclient.dockerswarm.exception");
                }
            } else if (responseCode == 401) {
                availmess = FormatUtil.getString("eum.dc.openstack.errorcode.401");
                // A 401 still sets availability 0, but authentication stays failed, so
                // startDatacollection reports the credential error without collecting data.
                availability = Integer.parseInt("0");
            } else {
                // For other codes the response's error value is used as a message key and
                // formatted with the host name as its argument.
                availmess = FormatUtil.getString(httpResponse.getError(), new String[]{this.hostName});
            }

            if ("passed".equalsIgnoreCase(authentication)) {
                EUMLog.log("DockerSwarmEUMDataCollector :: CheckAuthentication() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Connection Established.");
            } else {
                EUMLog.log("DockerSwarmEUMDataCollector :: CheckAuthentication() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Unable to connect to Perform Data Collection. Error Message: " + availmess);
            }
        } catch (Exception e) {
            EUMLog.log("DockerSwarmEUMDataCollector :: CheckAuthentication() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Exception while performing Check Authentication. Error Message: " + e.getMessage());
        }

        authresult.setProperty("authentication", authentication);
        authresult.setProperty("error", availmess);
        authresult.setProperty("availability", String.valueOf(availability));
        return authresult;
    }

    /**
     * Fetches /nodes and adds the DockerSwarmNodeTable plus five node totals to the root. The
     * header row comes from DockerSwarmUtil.DS_NODE_DISPLAYNAME, and each data row adds eleven
     * cells in a fixed order that must line up with those names. Totals are written even when the
     * request fails, in which case they are all 0 and the table holds only the header.
     */
    private void getNodeDetails() {
        int totalNodes = 0;
        int totalActiveNodes = 0;
        int totalInActiveNodes = 0;
        int totalManagers = 0;
        int totalWorkers = 0;
        Element tabularNode = this.doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", "DockerSwarmNodeTable");
        Element row = this.doc.createElement("Row");
        for (String columnName : DockerSwarmUtil.DS_NODE_DISPLAYNAME) {
            Util.addRowElement(this.doc, row, columnName);
        }

        tabularNode.appendChild(row);

        try {
            this.httpRequest.setUrlpath("/nodes");
            HTTPResponse httpResponse = (new URLDatacollectorUtil()).getResponse(this.httpRequest);
            if (Integer.valueOf(httpResponse.getResponseCode()).equals(200)) {
                JSONArray nodesArray = new JSONArray(httpResponse.getResponse());
                // TotalNodes is the raw array length, including nodes skipped below for an empty
                // ID, so it can exceed both active plus inactive and managers plus workers.
                totalNodes = nodesArray.length();

                for(int i = 0; i < totalNodes; ++i) {
                    try {
                        JSONObject node = nodesArray.getJSONObject(i);
                        String nodeID = node.optString("ID", "");
                        // Nodes without an ID get no row and are left out of every count except
                        // TotalNodes.
                        if (SecurityUtil.isValid(nodeID)) {
                            JSONObject specObj = node.optJSONObject("Spec");
                            JSONObject descriptionObj = node.optJSONObject("Description");
                            JSONObject managerObj = node.optJSONObject("ManagerStatus");
                            String role = specObj != null ? specObj.optString("Role", "N.D") : "N.D";
                            // Counting uses the bare role before "(Leader)" is appended; a role of
                            // "N.D" or any other value counts as neither manager nor worker.
                            totalManagers += role.equals("manager") ? 1 : 0;
                            totalWorkers += role.equals("worker") ? 1 : 0;
                            String availability = specObj != null ? specObj.optString("Availability", "N.D") : "N.D";
                            String hostname = "N.D";
                            String architecture = "N.D";
                            String os = "N.D";
                            String engineVersion = "N.D";
                            String cpus = "N.D";
                            String memoryGB = "N.D";
                            if (SecurityUtil.isValid(descriptionObj)) {
                                hostname = descriptionObj.optString("Hostname", "N.D");
                                JSONObject platformObj = descriptionObj.optJSONObject("Platform");
                                if (SecurityUtil.isValid(platformObj)) {
                                    architecture = platformObj.optString("Architecture", "N.D");
                                    os = platformObj.optString("OS", "N.D");
                                }

                                // CPUs from nano-CPUs, memory in GB
                                JSONObject resourcesObj = descriptionObj.optJSONObject("Resources");
                                if (SecurityUtil.isValid(resourcesObj)) {
                                    // Both divisions truncate toward zero: 4000000000 NanoCPUs
                                    // gives "4", and 1610612736 memory bytes gives "1" rather than
                                    // 1.5.
                                    cpus = String.valueOf((int)(resourcesObj.optLong("NanoCPUs", 0L) / 1000000000L));
                                    memoryGB = String.valueOf((int)(resourcesObj.optLong("MemoryBytes", 0L) / 1073741824L));
                                }

                                JSONObject engineObj = descriptionObj.optJSONObject("Engine");
                                if (SecurityUtil.isValid(engineObj)) {
                                    engineVersion = engineObj.optString("EngineVersion", "N.D");
                                }
                            }

                            // Anything other than exactly "active", including "N.D" when Spec is
                            // missing, counts as inactive.
                            if (availability.equals("active")) {
                                ++totalActiveNodes;
                            } else {
                                ++totalInActiveNodes;
                            }

                            boolean nodeLeader = false;
                            if (SecurityUtil.isValid(managerObj)) {
                                nodeLeader = managerObj.optBoolean("Leader", false);
                            }

                            if (nodeLeader) {
                                // A leader manager is shown as "manager(Leader)" in the role cell
                                // only.
                                role = role + "(Leader)";
                            }

                            Element nodeRow = this.doc.createElement("Row");
                            // The first cell joins hostname and node ID, so it stays unique even
                            // when two nodes share a hostname.
                            Util.addRowElement(this.doc, nodeRow, hostname + "_" + nodeID);
                            Util.addRowElement(this.doc, nodeRow, role);
                            Util.addRowElement(this.doc, nodeRow, availability);
                            // getFormattedDateandTime throws on an unparseable timestamp; the
                            // JSONException catch below does not cover that, so the outer catch
                            // ends the loop and the remaining nodes are not added.
                            Util.addRowElement(this.doc, nodeRow, this.getFormattedDateandTime(node.optString("CreatedAt", "N.D")));
                            Util.addRowElement(this.doc, nodeRow, this.getFormattedDateandTime(node.optString("UpdatedAt", "N.D")));
                            Util.addRowElement(this.doc, nodeRow, hostname);
                            Util.addRowElement(this.doc, nodeRow, architecture);
                            Util.addRowElement(this.doc, nodeRow, os);
                            Util.addRowElement(this.doc, nodeRow, cpus);
                            Util.addRowElement(this.doc, nodeRow, memoryGB);
                            Util.addRowElement(this.doc, nodeRow, engineVersion);
                            tabularNode.appendChild(nodeRow);
                        }
                    } catch (JSONException ex) {
                        EUMLog.log("DockerSwarmEUMDataCollector :: getNodeDetails() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Exception occurred while appending Individual Node Details. Error Message: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DockerSwarmEUMDataCollector :: getNodeDetails() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Exception occurred while appending Node Details. Error Message: " + ex.getMessage());
            ex.printStackTrace();
        }

        this.rootNode.setAttribute("TotalNodes", String.valueOf(totalNodes));
        this.rootNode.setAttribute("TotalActiveNodes", String.valueOf(totalActiveNodes));
        this.rootNode.setAttribute("TotalinActiveNodes", String.valueOf(totalInActiveNodes));
        this.rootNode.setAttribute("TotalManagers", String.valueOf(totalManagers));
        this.rootNode.setAttribute("TotalWorkers", String.valueOf(totalWorkers));
        this.rootNode.appendChild(tabularNode);
    }

    /**
     * Fetches /services and adds the DockerSwarmServiceTable, one row per service that has a Spec
     * name. Each row adds ten cells in a fixed order that must match
     * DockerSwarmUtil.DS_SERVICE_DISPLAYNAME. Unlike getNodeDetails, this method writes no totals
     * and catches any exception per service, so one bad service is logged and skipped while the
     * rest continue.
     */
    private void getServiceDetails() {
        Element tabularService = this.doc.createElement("TABULAR");
        tabularService.setAttribute("tableName", "DockerSwarmServiceTable");
        Element row = this.doc.createElement("Row");
        for (String columnName : DockerSwarmUtil.DS_SERVICE_DISPLAYNAME) {
            Util.addRowElement(this.doc, row, columnName);
        }

        tabularService.appendChild(row);

        try {
            this.httpRequest.setUrlpath("/services");
            HTTPResponse httpResponse = (new URLDatacollectorUtil()).getResponse(this.httpRequest);
            if (Integer.valueOf(httpResponse.getResponseCode()).equals(200)) {
                JSONArray serviceArray = new JSONArray(httpResponse.getResponse());

                for(int i = 0; i < serviceArray.length(); ++i) {
                    try {
                        JSONObject service = serviceArray.optJSONObject(i);
                        String serviceID = service.optString("ID", "N.D");
                        String lastUpdated = "N.D";
                        long lastUpdatedDays = 0L;
                        // Age in days is computed only when UpdatedAt is present; otherwise
                        // lastUpdated stays "N.D" and the day count stays 0.
                        if (SecurityUtil.isValid(service.optString("UpdatedAt", (String)null))) {
                            lastUpdated = this.getFormattedDateandTime(service.optString("UpdatedAt", "N.D"));
                            // The formatted text is parsed back with the pattern "dd-MM-yyyy
                            // HH:mm:ss", so Util.dateFormat must produce that layout or the parse
                            // throws and the service is skipped. Only the calendar dates are
                            // compared, so a service updated ten calendar days ago gives 10
                            // whatever the time of day.
                            lastUpdatedDays = ChronoUnit.DAYS.between(LocalDate.parse(lastUpdated, DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")), LocalDate.now());
                        }

                        JSONObject spec = service.optJSONObject("Spec");
                        // A service without a Spec object throws here and is skipped through the
                        // per-service catch.
                        String serviceName = spec.optString("Name", "N.D");
                        // Services whose Spec has no Name are dropped without a row.
                        if (SecurityUtil.isValid(serviceName) && !serviceName.equals("N.D")) {
                            String serviceImage = "N.D";
                            String replicas = "N.D";
                            String endpointMode = "N.D";
                            JSONObject taskTemplate = spec.optJSONObject("TaskTemplate");
                            if (SecurityUtil.isValid(taskTemplate)) {
                                JSONObject containerSpec = taskTemplate.optJSONObject("ContainerSpec");
                                if (SecurityUtil.isValid(containerSpec)) {
                                    serviceImage = containerSpec.optString("Image", "N.D");
                                }
                            }

                            JSONObject modeObj = spec.optJSONObject("Mode");
                            if (SecurityUtil.isValid(modeObj)) {
                                JSONObject replicated = modeObj.optJSONObject("Replicated");
                                if (SecurityUtil.isValid(replicated)) {
                                    // Only replicated mode has a count; a service in any other
                                    // mode keeps "N.D", and a Replicated object without Replicas
                                    // gives "0".
                                    replicas = String.valueOf(replicated.optInt("Replicas", 0));
                                }
                            }

                            JSONObject endpointSpec = spec.optJSONObject("EndpointSpec");
                            String portsCSV = "N.D";
                            if (SecurityUtil.isValid(endpointSpec)) {
                                endpointMode = endpointSpec.optString("Mode", "N.D");
                                JSONArray portsArray = endpointSpec.optJSONArray("Ports");
                                if (SecurityUtil.isValid(portsArray) && !portsArray.isEmpty()) {
                                    List<String> portList = new ArrayList();

                                    // Each port as published:target/PROTOCOL
                                    for(int p = 0; p < portsArray.length(); ++p) {
                                        JSONObject portObj = portsArray.optJSONObject(p);
                                        if (SecurityUtil.isValid(portObj)) {
                                            String protocol = portObj.optString("Protocol", "N.D").toUpperCase();
                                            // Published 8080, target 80 and protocol "tcp" give
                                            // "8080:80/TCP"; a missing port number shows as -1 and
                                            // a missing protocol as "N.D".
                                            String formatted = portObj.optInt("PublishedPort", -1) + ":" + portObj.optInt("TargetPort", -1) + "/" + protocol;
                                            portList.add(formatted);
                                        }
                                    }

                                    // Several ports are joined with commas and no spaces, for
                                    // example "8080:80/TCP,53:53/UDP".
                                    portsCSV = String.join(",", portList);
                                }
                            }

                            // PreviousSpec is present only after a service update; without it the
                            // previous replica cell stays "N.D".
                            JSONObject prevSpec = service.optJSONObject("PreviousSpec");
                            String prevReplicas = "N.D";
                            if (SecurityUtil.isValid(prevSpec)) {
                                JSONObject prevMode = prevSpec.optJSONObject("Mode");
                                if (SecurityUtil.isValid(prevMode)) {
                                    JSONObject prevReplicated = prevMode.optJSONObject("Replicated");
                                    if (SecurityUtil.isValid(prevReplicated)) {
                                        prevReplicas = String.valueOf(prevReplicated.optInt("Replicas", 0));
                                    }
                                }
                            }

                            Element serviceRow = this.doc.createElement("Row");
                            Util.addRowElement(this.doc, serviceRow, serviceID);
                            Util.addRowElement(this.doc, serviceRow, serviceName);
                            Util.addRowElement(this.doc, serviceRow, serviceImage);
                            Util.addRowElement(this.doc, serviceRow, replicas);
                            // Unlike lastUpdated, the creation time is formatted inline, so an
                            // unparseable CreatedAt throws and skips the whole service.
                            Util.addRowElement(this.doc, serviceRow, this.getFormattedDateandTime(service.optString("CreatedAt", "N.D")));
                            Util.addRowElement(this.doc, serviceRow, lastUpdated);
                            Util.addRowElement(this.doc, serviceRow, portsCSV);
                            Util.addRowElement(this.doc, serviceRow, prevReplicas);
                            Util.addRowElement(this.doc, serviceRow, endpointMode);
                            Util.addRowElement(this.doc, serviceRow, String.valueOf(lastUpdatedDays));
                            tabularService.appendChild(serviceRow);
                        }
                    } catch (Exception e) {
                        EUMLog.log("DockerSwarmEUMDataCollector :: getServiceDetails() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Exception occurred while appending Individual Service Details. Error Message: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DockerSwarmEUMDataCollector :: getServiceDetails() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Exception occurred while appending Service Details. Error Message: " + ex.getMessage());
            ex.printStackTrace();
        }

        this.rootNode.appendChild(tabularService);
    }

    /**
     * Fetches /swarm again and copies eight swarm settings onto the root as attributes, with no
     * table. A value shows "N.D" when its enclosing object is missing and -1 (or false for
     * AutoLockManagers) when the object exists but lacks the key. Only JSONException is caught
     * here; any other exception propagates to startDatacollection, which then skips its closing
     * success attributes.
     */
    private void getConfigDetails() {
        try {
            this.httpRequest.setUrlpath("/swarm");
            HTTPResponse httpResponse = (new URLDatacollectorUtil()).getResponse(this.httpRequest);
            if (Integer.valueOf(httpResponse.getResponseCode()).equals(200)) {
                JSONObject swarmObj = new JSONObject(httpResponse.getResponse());
                if (SecurityUtil.isValid(swarmObj)) {
                    JSONObject specObj = swarmObj.optJSONObject("Spec");
                    JSONObject orchestrationObj = specObj != null ? specObj.optJSONObject("Orchestration") : null;
                    JSONObject raftObj = specObj != null ? specObj.optJSONObject("Raft") : null;
                    JSONObject encryptionConfigObj = specObj != null ? specObj.optJSONObject("EncryptionConfig") : null;
                    String name = specObj != null ? specObj.optString("Name", "N.D") : "N.D";
                    String taskHistoryRetentionLimit = orchestrationObj != null ? String.valueOf(orchestrationObj.optInt("TaskHistoryRetentionLimit", -1)) : "N.D";
                    String snapshotInterval = raftObj != null ? String.valueOf(raftObj.optInt("SnapshotInterval", -1)) : "N.D";
                    String electionTick = raftObj != null ? String.valueOf(raftObj.optInt("ElectionTick", -1)) : "N.D";
                    String heartbeatTick = raftObj != null ? String.valueOf(raftObj.optInt("HeartbeatTick", -1)) : "N.D";
                    String autoLockManagers = encryptionConfigObj != null ? String.valueOf(encryptionConfigObj.optBoolean("AutoLockManagers", false)) : "N.D";
                    // SubnetSize and DataPathPort are read from the top level of the /swarm
                    // response, not from Spec, so they fall back to -1 rather than "N.D".
                    String subnetSize = String.valueOf(swarmObj.optInt("SubnetSize", -1));
                    String dataPathPort = String.valueOf(swarmObj.optInt("DataPathPort", -1));
                    this.rootNode.setAttribute("ConfigSwarmName", name);
                    this.rootNode.setAttribute("TaskHistoryRetentionLimit", taskHistoryRetentionLimit);
                    this.rootNode.setAttribute("SnapshotInterval", snapshotInterval);
                    this.rootNode.setAttribute("ElectionTick", electionTick);
                    this.rootNode.setAttribute("HeartbeatTick", heartbeatTick);
                    this.rootNode.setAttribute("AutoLockManagers", autoLockManagers);
                    this.rootNode.setAttribute("SubnetSize", subnetSize);
                    this.rootNode.setAttribute("DataPathPort", dataPathPort);
                }
            }
        } catch (JSONException ex) {
            EUMLog.log("DockerSwarmEUMDataCollector :: getConfigDetails() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Exception occurred while appending Config Details. Error Message: " + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Adds the DockerSwarmContainerTable with one row per container listed by getContainerIdList,
     * plus running, stopped and total counts. Each container needs two requests, an inspect and a
     * single stats snapshot, and each row adds fifteen cells that must match
     * DockerSwarmUtil.DS_CONTAINER_DISPLAYNAME. Containers rejected by the discovery filter, or
     * failing any step, get no row and are not counted.
     */
    private void getContainerDetails() {
        int totalContainers = 0;
        int totalRunningContainers = 0;
        int totalStoppedContainers = 0;
        Element tabularContainer = this.doc.createElement("TABULAR");
        tabularContainer.setAttribute("tableName", "DockerSwarmContainerTable");
        Element headerRow = this.doc.createElement("Row");
        for (String columnName : DockerSwarmUtil.DS_CONTAINER_DISPLAYNAME) {
            Util.addRowElement(this.doc, headerRow, columnName);
        }

        tabularContainer.appendChild(headerRow);
        ArrayList<String> containerList = this.getContainerIdList();
        Iterator<String> containerIterator = containerList.iterator();

        while(containerIterator.hasNext()) {
            String containerID = containerIterator.next();

            try {
                this.httpRequest.setUrlpath("/containers/" + containerID + "/json");
                HTTPResponse httpResponse = (new URLDatacollectorUtil()).getResponse(this.httpRequest);
                // No response code is checked; a body that is not a JSON object throws, and the
                // container is logged and skipped.
                JSONObject json = new JSONObject(httpResponse.getResponse());
                this.httpRequest.setUrlpath("/containers/" + containerID + "/stats?stream=false");
                // stream=false asks the engine for one stats sample instead of a continuous
                // stream, so the request returns.
                httpResponse = (new URLDatacollectorUtil()).getResponse(this.httpRequest);
                JSONObject stats = new JSONObject(httpResponse.getResponse());
                Element row = this.doc.createElement("Row");
                String id = json.optString("Id", "N.D");
                // Every slash is removed, so the inspect name "/web" becomes "web".
                String name = json.optString("Name", "N.D").replace("/", "");
                // getJSONObject throws when Config is missing, which skips the container.
                String imageUsed = json.getJSONObject("Config").optString("Image", "N.D");
                String createdAt = json.optString("Created", "N.D");
                JSONObject state = json.optJSONObject("State");
                String status = state != null ? state.optString("Status", "N.D") : "N.D";
                boolean running = state != null && state.optBoolean("Running", false);
                int restartCount = json.optInt("RestartCount", 0);
                if (this.isDiscoveryFilterEnabled) {
                    HashMap<String, String> attributeValues = new HashMap();
                    attributeValues.put("CONTAINER_NAME", name);
                    attributeValues.put("CONTAINER_STATE", status);
                    // The continue runs before any counter changes, so filtered-out containers are
                    // absent from both the table and the totals.
                    if (!this.discoveryFilter.doesDiscoveryPatternMatches("CONTAINER", attributeValues)) {
                        continue;
                    }
                }

                JSONObject hostConfig = json.optJSONObject("HostConfig");
                String networkMode = hostConfig != null ? hostConfig.optString("NetworkMode", "N.D") : "N.D";
                JSONObject memoryStats = stats.optJSONObject("memory_stats");
                int memoryUtilizationPercentage = 0;
                if (memoryStats != null) {
                    long limit = memoryStats.optLong("limit", 0L);
                    JSONObject memInnerStats = memoryStats.optJSONObject("stats");
                    // Page cache is excluded from used memory; without "cache" it is active_file + inactive_file
                    long cache = 0L;
                    if (memInnerStats != null) {
                        if (memInnerStats.has("cache")) {
                            cache = memInnerStats.optLong("cache", 0L);
                        } else {
                            long activeFile = memInnerStats.optLong("active_file", 0L);
                            long inactiveFile = memInnerStats.optLong("inactive_file", 0L);
                            // For example, usage 500 MB with a cache of 100 MB and a limit of 1000
                            // MB gives used memory 400 MB and 40 percent.
                            cache = activeFile + inactiveFile;
                        }
                    }

                    long usedMemory = memoryStats.optLong("usage", 0L) - cache;
                    // The percentage is truncated by integer division, and a missing or zero limit
                    // gives 0 rather than dividing by zero.
                    memoryUtilizationPercentage = limit > 0L ? (int)(usedMemory * 100L / limit) : 0;
                }

                // Received and transmitted totals over all interfaces, in KB
                JSONObject networks = stats.optJSONObject("networks");
                long totalRxKB = 0L;
                long totalTxKB = 0L;
                if (networks != null) {
                    Iterator<String> keys = networks.keys();

                    while(keys.hasNext()) {
                        String iface = keys.next();
                        JSONObject ifaceStats = networks.optJSONObject(iface);
                        if (ifaceStats != null) {
                            // Each interface is converted to KB separately before summing, so two
                            // interfaces with 1500 bytes each give 2 KB, not 2.
                            totalRxKB += ifaceStats.optLong("rx_bytes", 0L) / 1024L;
                            totalTxKB += ifaceStats.optLong("tx_bytes", 0L) / 1024L;
                        }
                    }
                }

                int exitCode = state != null ? state.optInt("ExitCode", -1) : -1;
                String startedAt = state != null ? state.optString("StartedAt", "N.D") : "N.D";
                // CPU percentage from the delta between the current and previous stats samples
                double cpuPercent = 0.0;
                JSONObject cpuStats = stats.optJSONObject("cpu_stats");
                JSONObject preCpuStats = stats.optJSONObject("precpu_stats");
                if (cpuStats != null && preCpuStats != null) {
                    JSONObject cpuUsage = cpuStats.optJSONObject("cpu_usage");
                    JSONObject preCpuUsage = preCpuStats.optJSONObject("cpu_usage");
                    if (cpuUsage != null && preCpuUsage != null) {
                        long cpuDelta = cpuUsage.optLong("total_usage", 0L) - preCpuUsage.optLong("total_usage", 0L);
                        long systemDelta = cpuStats.optLong("system_cpu_usage", 0L) - preCpuStats.optLong("system_cpu_usage", 0L);
                        int cpuCount = cpuStats.optInt("online_cpus", 0);
                        // When online_cpus is absent or 0, the length of percpu_usage is used as
                        // the CPU count, and 1 is used as a last resort.
                        if (cpuCount == 0 && cpuUsage.has("percpu_usage")) {
                            cpuCount = cpuUsage.getJSONArray("percpu_usage").length();
                        }

                        if (cpuCount == 0) {
                            cpuCount = 1;
                        }

                        if (cpuDelta > 0L && systemDelta > 0L) {
                            // For example, a container delta of 200000000, a system delta of
                            // 4000000000 and 4 CPUs give 0.05 × 4 × 100 = 20 percent; a zero or
                            // negative delta leaves 0.
                            cpuPercent = (double)cpuDelta / (double)systemDelta * (double)cpuCount * 100.0;
                        }
                    }
                }

                // Rounded to the nearest whole percent, so 19.5 becomes 20.
                int cpuUtilization = (int)Math.round(cpuPercent);
                // The first cell joins name and full ID, so it stays unique across containers with
                // the same name.
                Util.addRowElement(this.doc, row, name + "_" + id);
                Util.addRowElement(this.doc, row, name);
                Util.addRowElement(this.doc, row, imageUsed);
                Util.addRowElement(this.doc, row, this.getFormattedDateandTime(createdAt));
                Util.addRowElement(this.doc, row, status);
                Util.addRowElement(this.doc, row, String.valueOf(restartCount));
                Util.addRowElement(this.doc, row, networkMode);
                Util.addRowElement(this.doc, row, String.valueOf(exitCode));
                Util.addRowElement(this.doc, row, this.getFormattedDateandTime(startedAt));
                Util.addRowElement(this.doc, row, String.valueOf(memoryUtilizationPercentage));
                Util.addRowElement(this.doc, row, String.valueOf(totalRxKB));
                Util.addRowElement(this.doc, row, String.valueOf(totalTxKB));
                Util.addRowElement(this.doc, row, String.valueOf(cpuUtilization));
                // Uptime is measured from container creation, not from StartedAt, so a restarted
                // container still shows its whole age.
                long createdAtMillis = Util.convertToMillis(this.getFormattedDateandTime(createdAt));
                String uptimeText = Util.getTotalUpTime(System.currentTimeMillis() - createdAtMillis);
                Util.addRowElement(this.doc, row, uptimeText);
                Util.addRowElement(this.doc, row, String.valueOf(Util.getUpTimeFromDate(this.getFormattedDateandTime(createdAt))));
                tabularContainer.appendChild(row);
                // Counts change only after the row is appended, so a container that fails partway
                // is neither shown nor counted.
                ++totalContainers;
                if (running) {
                    ++totalRunningContainers;
                } else {
                    ++totalStoppedContainers;
                }
            } catch (Exception e) {
                EUMLog.log("DockerSwarmEUMDataCollector :: getContainerDetails() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Exception occurred while fetching the Container Ids. Error Message: " + e.getMessage());
                e.printStackTrace();
            }
        }

        this.rootNode.appendChild(tabularContainer);
        this.rootNode.setAttribute("TotalContainers", String.valueOf(totalContainers));
        this.rootNode.setAttribute("TotalRunningContainers", String.valueOf(totalRunningContainers));
        this.rootNode.setAttribute("TotalStoppedContainers", String.valueOf(totalStoppedContainers));
    }

    /**
     * Lists IDs of all containers, stopped ones included through all=true. A non-200 response or
     * any exception gives an empty list, which leaves the container table with only its header and
     * all three container totals at 0.
     */
    private ArrayList<String> getContainerIdList() {
        ArrayList<String> containerList = new ArrayList();

        try {
            this.httpRequest.setUrlpath("/containers/json?all=true");
            HTTPResponse httpResponse = (new URLDatacollectorUtil()).getResponse(this.httpRequest);
            int responseCode = httpResponse.getResponseCode();
            if (responseCode == 200) {
                JSONArray containersArray = new JSONArray(httpResponse.getResponse());

                for(int i = 0; i < containersArray.length(); ++i) {
                    JSONObject container = containersArray.getJSONObject(i);
                    // Missing IDs default to "N.D", so whether such an entry is kept depends on
                    // SecurityUtil.isValid.
                    String id = container.optString("Id", "N.D");
                    if (SecurityUtil.isValid(id)) {
                        containerList.add(id);
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("DockerSwarmEUMDataCollector :: getContainerIdList() :: ResourceID: " + this.resourceId + " :: HostName: " + this.hostName + " :: Exception occurred while fetching the Container Ids. Error Message: " + e.getMessage());
            e.printStackTrace();
        }

        return containerList;
    }

    /**
     * Converts a Docker timestamp into the display format produced by Util.dateFormat, returning
     * "N.D" for empty input or the "N.D" placeholder. Input must be accepted by Instant.parse;
     * anything else throws to the caller, which logs it and skips that row.
     */
    private String getFormattedDateandTime(String time) {
        if (SecurityUtil.isValid(time) && !time.equals("N.D")) {
            // Drop fractional seconds before formatting
            String formattedTime = DateTimeFormatter.ISO_INSTANT.format(Instant.parse(time)).replaceFirst("\\.\\d+Z", "Z");
            return Util.dateFormat(formattedTime);
        } else {
            return "N.D";
        }
    }
}
