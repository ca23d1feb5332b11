/*
 * Stand-in for the central server (the host) that runs APM Insight: it starts the area against
 * its database (schema, named SQL), registers the back-ends the host hands in (cache, host adapter,
 * licence handler, managed-object store) and receives the agents' requests as the host's receiver
 * does: the body is read with InsightUtilApi.getStreamData and, once the licence allows, handed to
 * the processors. Its licence handler always refuses, so agents are turned away at the door;
 * whatever comes after the licence check is reached only by calling past it (as the tests do).
 * It also runs the host's data manager (HostDataManager) once a day, and hands in the data-lake
 * ingestion and settings (the stand-ins in com.calvodex.logs.stubs).
 */
package com.calvodex.apminsight.host;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.framework.datamgmt.DataManagementPolicy;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dataprocessor.DataProcessorAPI;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.UniqueIDGenerator;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;
import com.calvodex.logs.stubs.DataLakeClientUtilStandIn;
import com.calvodex.logs.stubs.DataLakeLogsUtilStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ApmInsightHost {
    public static final String SCHEMA = "/apminsight/schema-pgsql.sql";
    public static final String TEMPLATES = "/apminsight/apminsight-pgsql.xml";
    /** Largest agent request body, in characters. */
    public static final long MAX_BODY = 10L * 1024 * 1024;

    private final HostInsightUtil insightUtil;
    private final HostDataManager dataManager;
    private final ScheduledExecutorService dataManagement = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "apminsight-data-management");
        thread.setDaemon(true);
        return thread;
    });

    private ApmInsightHost(HostInsightUtil insightUtil, HostDataManager dataManager) {
        this.insightUtil = insightUtil;
        this.dataManager = dataManager;
        dataManagement.scheduleAtFixedRate(dataManager, 1, 1, TimeUnit.DAYS);
    }

    /**
     * Starts the area: creates the schema where missing, loads the named SQL and registers the
     * back-ends. Settings (system properties): apminsight.db.url, apminsight.db.user,
     * apminsight.db.password, apminsight.home, apminsight.limit (resources of each kind per application),
     * apminsight.retention.raw.days and apminsight.retention.meta.days (how long data is kept; 30),
     * apminsight.collector (which collector the host is, a COLLECTORNAME constant; APM) and
     * apminsight.corpuser (whether its user is a corp user; false),
     * the data-lake settings INTERNAL_DATA_LAKE_BETA_USERS, COMPONENT_DATA_LAKE_ENABLED_USERS (user ids,
     * comma separated) and DATA_CENTER_LOCATION. Data-lake batches go to <apminsight.home>/datalake.
     */
    public static ApmInsightHost start() throws Exception {
        String url = System.getProperty("apminsight.db.url", "jdbc:postgresql://localhost:5432/apminsight");
        String user = System.getProperty("apminsight.db.user", "apminsight");
        String password = System.getProperty("apminsight.db.password", "apminsight");
        File home = new File(System.getProperty("apminsight.home", "apminsight"));
        int limit = Integer.getInteger("apminsight.limit", 1000);

        try (Connection con = DriverManager.getConnection(url, user, password); Statement st = con.createStatement()) {
            for (String ddl : readResource(SCHEMA).replaceAll("(?m)^--.*$", "").split(";")) {
                String statement = ddl.trim();
                if (!statement.isEmpty()) {
                    st.execute(statement);
                }
            }
        }
        SQLQueryAPI.initialize(new JdbcQueryEnvironment(url, user, password));
        SQLQueryAPI.loadSQLFiles(new String[]{ApmInsightHost.class.getResource(TEMPLATES).toString()});
        APMInsightCacheAPI.init(new InMemoryAPMInsightCache());
        HostInsightUtil insightUtil = new HostInsightUtil(home, new ResourceLimit(limit, limit, limit, limit, limit, limit, limit));
        InsightUtilApi.init(insightUtil, new RefusingLicenseHandler());
        ApmInsightAgentManagerAPI.init(new HostMOManager());
        DataLakeLogsUtilService.init(new DataLakeLogsUtilStandIn(new File(home, "datalake").toPath()));
        DataLakeClientUtilService.init(new DataLakeClientUtilStandIn(System.getProperties()));
        UniqueIDGenerator.init();
        Map<DataType, Long> retention = new EnumMap<>(DataType.class);
        retention.put(DataType.RAW, TimeUnit.DAYS.toMillis(Long.getLong("apminsight.retention.raw.days", 30)));
        retention.put(DataType.META, TimeUnit.DAYS.toMillis(Long.getLong("apminsight.retention.meta.days", 30)));
        return new ApmInsightHost(insightUtil, new HostDataManager(new DataManagementPolicy(retention)));
    }

    static String readResource(String name) throws Exception {
        URL resource = ApmInsightHost.class.getResource(name);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    public HostInsightUtil getInsightUtil() {
        return insightUtil;
    }

    /** The data manager the host runs once a day (old partitions and traces dropped). */
    public HostDataManager getDataManager() {
        return dataManager;
    }

    /**
     * An agent connects: {application.name, application.type, agent.version, hostname, port, ...}.
     * The licence is asked first; on LICENSE_OK the application, host and instance are created
     * (addInstance) and the instance id is answered. Otherwise the licence's code is.
     */
    public JSONObject connect(HttpServletRequest request) throws Exception {
        Map connectInfo = (Map) JSONValue.parse(InsightUtilApi.getStreamData(request, new Operation("connect", MAX_BODY)));
        JSONObject response = new JSONObject();
        ResponseCode licence = InsightUtilApi.getLicenseHandler().isLicenseOKToAddNewInstance(String.valueOf(connectInfo.get("application.type")), connectInfo);
        response.put("response", licence.name());
        if (licence == ResponseCode.LICENSE_OK) {
            response.put("instanceid", addInstance(connectInfo));
        }
        return response;
    }

    /** What connect does once the licence allows: the application, host and instance, and a new instance's agent config. */
    public long addInstance(Map connectInfo) throws Exception {
        long applicationId = ApmInsightMOCreater.checkAndCreateApplication(connectInfo);
        Long hostId = ApmInsightMOCreater.checkAndCreateHost(String.valueOf(connectInfo.get("hostname")), -1L, false);
        long instanceId = ApmInsightMOCreater.checkAndCreateInstance(applicationId, connectInfo, hostId == null ? -1L : hostId, hostId != null, false);
        if (APMInsightDBUtil.getAgentConfigForInstanceId(instanceId) == null) {
            APMInsightUtil.createAgentConfig(instanceId, new HashMap(), new HashMap(), false);
        }
        return instanceId;
    }

    /**
     * An agent pushes data of one kind (metric, trace) for its instance: licence first, then the
     * processor of the kind. An expired licence puts the instance in that state, which deletes it
     * (BasicAPMInsightMOManager.updateApmInsightMOState through HostMOManager.changeState).
     */
    public ResponseCode receiveData(HttpServletRequest request, String kind, long applicationId, long instanceId, String applicationType) throws Exception {
        List payload = (List) JSONValue.parse(InsightUtilApi.getStreamData(request, new Operation(kind, MAX_BODY)));
        ResponseCode licence = InsightUtilApi.getLicenseHandler().isLicenseOK(applicationType);
        if (licence != ResponseCode.LICENSE_OK) {
            if (licence == ResponseCode.LICENSE_EXPIRED) {
                HostMOManager.changeState(new Long[]{instanceId}, licence);
            }
            return licence;
        }
        OperationContext context = new OperationContext(System.currentTimeMillis());
        if ("trace".equals(kind)) {
            DataProcessorAPI.processTraceData(applicationId, instanceId, payload, context);
        } else {
            DataProcessorAPI.processMetricData(applicationId, instanceId, payload, context);
        }
        return licence;
    }

    public void stop() {
        dataManagement.shutdownNow();
        insightUtil.shutdown();
    }

    public static void main(String[] args) throws Exception {
        ApmInsightHost host = start();
        System.out.println("APM Insight started against " + System.getProperty("apminsight.db.url", "jdbc:postgresql://localhost:5432/apminsight"));
    }
}
