-- APM Insight schema, PostgreSQL. Metadata tables first, then one template table per raw table
-- type (APMDataTableType); partitions are created LIKE their template (DefaultPartitionHandler).
-- The generated id is the first column of each table that has one.

-- Applications and instances are resources of the host: their ids come from one sequence.
CREATE SEQUENCE IF NOT EXISTS apm_resource_seq;

CREATE TABLE IF NOT EXISTS apm_applications (
    applicationid BIGINT PRIMARY KEY DEFAULT nextval('apm_resource_seq'),
    name VARCHAR(200) NOT NULL,
    type VARCHAR(30),
    agentversion VARCHAR(30),
    statechangemode INT DEFAULT 0,
    showinstanceport INT DEFAULT 1,
    createdtime BIGINT,
    resourceid BIGINT GENERATED ALWAYS AS (applicationid) STORED
);

CREATE TABLE IF NOT EXISTS apm_instances (
    resourceid BIGINT PRIMARY KEY DEFAULT nextval('apm_resource_seq'),
    applicationid BIGINT NOT NULL,
    displayname TEXT,
    host TEXT,
    port INT,
    agentversion VARCHAR(30),
    vmhost VARCHAR(255),
    ipaddress VARCHAR(100),
    serviceversion VARCHAR(30),
    agentversioninfo VARCHAR(60),
    environment TEXT,
    statechangemode INT DEFAULT 0,
    managed INT DEFAULT 1,
    hostid BIGINT,
    cloudinstanceid VARCHAR(255),
    monitorkey VARCHAR(255),
    createdtime BIGINT
);

CREATE TABLE IF NOT EXISTS apm_hosts (
    hostid BIGSERIAL PRIMARY KEY,
    hostname VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS apm_applicationdetails (
    resourceid BIGINT PRIMARY KEY,
    details TEXT
);

CREATE TABLE IF NOT EXISTS apm_webtransactions (
    transactionid BIGSERIAL PRIMARY KEY,
    transactionname VARCHAR(150) NOT NULL,
    applicationid BIGINT NOT NULL,
    type VARCHAR(20) NOT NULL,
    isgroup INT DEFAULT 0,
    keytransaction INT DEFAULT 0,
    businesstxntype INT DEFAULT 0,
    ispartitioned INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS apm_exceptions (
    exceptionid BIGSERIAL PRIMARY KEY,
    exceptionname VARCHAR(150) NOT NULL,
    applicationid BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS apm_dboperations (
    operationid BIGSERIAL PRIMARY KEY,
    operationname VARCHAR(25) NOT NULL,
    tablename VARCHAR(65) NOT NULL,
    applicationid BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS apm_componentsinfo (
    componentid BIGSERIAL PRIMARY KEY,
    componentname VARCHAR(150) NOT NULL,
    applicationid BIGINT NOT NULL,
    isextcomponent INT DEFAULT 0,
    host TEXT,
    port BIGINT,
    mappedinstanceid BIGINT DEFAULT -1
);

CREATE TABLE IF NOT EXISTS apm_app_parameters (
    paramid BIGSERIAL PRIMARY KEY,
    paramname VARCHAR(255) NOT NULL,
    paramtype INT DEFAULT 0,
    applicationid BIGINT NOT NULL,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS apm_app_param_view (
    viewid BIGSERIAL PRIMARY KEY,
    viewname VARCHAR(255) NOT NULL,
    applicationid BIGINT NOT NULL,
    details TEXT
);

CREATE TABLE IF NOT EXISTS apm_keytransactions (
    resourceid BIGINT PRIMARY KEY,
    transactionid BIGINT NOT NULL,
    applicationid BIGINT NOT NULL,
    regex TEXT,
    profileid BIGINT
);

CREATE TABLE IF NOT EXISTS apm_transactiongroup (
    groupid BIGINT NOT NULL,
    applicationid BIGINT NOT NULL,
    transactionid BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS apm_keytxn_config (
    profileid BIGINT PRIMARY KEY,
    applicationid BIGINT,
    details TEXT
);

CREATE TABLE IF NOT EXISTS apm_jvminfo (
    resourceid BIGINT PRIMARY KEY,
    parentid BIGINT,
    javaversion TEXT,
    vendor TEXT,
    vmname TEXT,
    jvmargs TEXT
);

CREATE TABLE IF NOT EXISTS apm_agentconfig (
    resourceid BIGINT PRIMARY KEY,
    config TEXT,
    lastmodifiedtime BIGINT
);

CREATE TABLE IF NOT EXISTS apm_agentconfighistory (
    instanceid BIGINT NOT NULL,
    modifiedtime BIGINT,
    configkey VARCHAR(100),
    configvalue TEXT
);

CREATE TABLE IF NOT EXISTS apm_custom_instrumentation (
    monitorid BIGINT PRIMARY KEY,
    details TEXT
);

CREATE TABLE IF NOT EXISTS apm_partitioninfo (
    tablename VARCHAR(63) PRIMARY KEY,
    applicationid BIGINT NOT NULL,
    lookupinfo VARCHAR(100) NOT NULL,
    fromtime BIGINT NOT NULL,
    totime BIGINT DEFAULT -1
);

CREATE TABLE IF NOT EXISTS apm_user_partitioninfo (
    tablename VARCHAR(63) PRIMARY KEY,
    userid BIGINT NOT NULL,
    lookupinfo VARCHAR(100) NOT NULL,
    fromtime BIGINT NOT NULL,
    totime BIGINT DEFAULT -1
);

CREATE TABLE IF NOT EXISTS apm_serverless_application (
    resourceid BIGINT PRIMARY KEY,
    applicationid BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS apm_serverless_function (
    resourceid BIGINT PRIMARY KEY,
    applicationid BIGINT NOT NULL,
    subtype VARCHAR(60),
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS apm_vulnerable_jars (
    instanceid BIGINT NOT NULL,
    jarname TEXT,
    status VARCHAR(30)
);

CREATE TABLE IF NOT EXISTS apm_autoprofiler_rules (
    ruleid BIGSERIAL PRIMARY KEY,
    rulename VARCHAR(255),
    puid VARCHAR(255),
    instanceid BIGINT
);

CREATE TABLE IF NOT EXISTS apm_agentcommunication (
    resourceid BIGINT PRIMARY KEY,
    lastcommtime BIGINT
);

-- Template tables of the raw data (APMDataTableType columns in row order).

CREATE TABLE IF NOT EXISTS ins_apdex_data (
    resourceid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    minresponsetime DOUBLE PRECISION DEFAULT 0,
    maxresponsetime DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0,
    apdex DOUBLE PRECISION DEFAULT 0,
    satisfied BIGINT DEFAULT 0,
    tolerating BIGINT DEFAULT 0,
    frustrated BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    warning BIGINT DEFAULT 0,
    fatal BIGINT DEFAULT 0,
    cputime DOUBLE PRECISION DEFAULT 0,
    errorresponsetime DOUBLE PRECISION DEFAULT 0,
    bytesout DOUBLE PRECISION DEFAULT 0,
    minbytesout DOUBLE PRECISION DEFAULT 0,
    maxbytesout DOUBLE PRECISION DEFAULT 0,
    bytesoutcount BIGINT DEFAULT 0,
    bytesin DOUBLE PRECISION DEFAULT 0,
    minbytesin DOUBLE PRECISION DEFAULT 0,
    maxbytesin DOUBLE PRECISION DEFAULT 0,
    bytesincount BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS wt_apdex_data (
    resourceid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    minresponsetime DOUBLE PRECISION DEFAULT 0,
    maxresponsetime DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0,
    apdex DOUBLE PRECISION DEFAULT 0,
    satisfied BIGINT DEFAULT 0,
    tolerating BIGINT DEFAULT 0,
    frustrated BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    warning BIGINT DEFAULT 0,
    fatal BIGINT DEFAULT 0,
    cputime DOUBLE PRECISION DEFAULT 0,
    errorresponsetime DOUBLE PRECISION DEFAULT 0,
    bytesout DOUBLE PRECISION DEFAULT 0,
    minbytesout DOUBLE PRECISION DEFAULT 0,
    maxbytesout DOUBLE PRECISION DEFAULT 0,
    bytesoutcount BIGINT DEFAULT 0,
    bytesin DOUBLE PRECISION DEFAULT 0,
    minbytesin DOUBLE PRECISION DEFAULT 0,
    maxbytesin DOUBLE PRECISION DEFAULT 0,
    bytesincount BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS bgt_time_data (
    resourceid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    minresponsetime DOUBLE PRECISION DEFAULT 0,
    maxresponsetime DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    cputime DOUBLE PRECISION DEFAULT 0,
    errorresponsetime DOUBLE PRECISION DEFAULT 0
);

CREATE TABLE IF NOT EXISTS wt_group_apdex_data (
    resourceid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    minresponsetime DOUBLE PRECISION DEFAULT 0,
    maxresponsetime DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0,
    apdex DOUBLE PRECISION DEFAULT 0,
    satisfied BIGINT DEFAULT 0,
    tolerating BIGINT DEFAULT 0,
    frustrated BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    warning BIGINT DEFAULT 0,
    fatal BIGINT DEFAULT 0,
    cputime DOUBLE PRECISION DEFAULT 0,
    errorresponsetime DOUBLE PRECISION DEFAULT 0,
    bytesout DOUBLE PRECISION DEFAULT 0,
    minbytesout DOUBLE PRECISION DEFAULT 0,
    maxbytesout DOUBLE PRECISION DEFAULT 0,
    bytesoutcount BIGINT DEFAULT 0,
    bytesin DOUBLE PRECISION DEFAULT 0,
    minbytesin DOUBLE PRECISION DEFAULT 0,
    maxbytesin DOUBLE PRECISION DEFAULT 0,
    bytesincount BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS bgt_group_time_data (
    resourceid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    minresponsetime DOUBLE PRECISION DEFAULT 0,
    maxresponsetime DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    cputime DOUBLE PRECISION DEFAULT 0,
    errorresponsetime DOUBLE PRECISION DEFAULT 0
);

CREATE TABLE IF NOT EXISTS dbo_time_data (
    operationid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    transactionid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    minresponsetime DOUBLE PRECISION DEFAULT 0,
    maxresponsetime DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ins_db_time_data (
    parentid BIGINT DEFAULT 0,
    applicationid BIGINT DEFAULT 0,
    operationid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    minresponsetime DOUBLE PRECISION DEFAULT 0,
    maxresponsetime DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ins_param_data (
    instanceid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    paramid BIGINT DEFAULT 0,
    total DOUBLE PRECISION DEFAULT 0,
    minvalue DOUBLE PRECISION DEFAULT 0,
    maxvalue DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS componentdetails_data (
    transactionid BIGINT DEFAULT 0,
    instanceid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    componentid BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS componentdetails_group_data (
    transactionid BIGINT DEFAULT 0,
    instanceid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    componentid BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    count BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS errors_raw (
    exceptionid BIGINT DEFAULT 0,
    transactionid BIGINT DEFAULT 0,
    instanceid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    count BIGINT DEFAULT 0,
    iserror BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS errors_group_raw (
    exceptionid BIGINT DEFAULT 0,
    transactionid BIGINT DEFAULT 0,
    instanceid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    count BIGINT DEFAULT 0,
    iserror BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS trace_info (
    transactionid BIGINT DEFAULT 0,
    instanceid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    responsetime DOUBLE PRECISION DEFAULT 0,
    details TEXT DEFAULT '',
    traceinfo BIGINT DEFAULT 0,
    iserrortrace BIGINT DEFAULT 0,
    exceptions TEXT DEFAULT '',
    exccount BIGINT DEFAULT 0,
    operations TEXT DEFAULT '',
    sqltime DOUBLE PRECISION DEFAULT 0,
    bytesin DOUBLE PRECISION DEFAULT 0,
    bytesout DOUBLE PRECISION DEFAULT 0,
    methodcount BIGINT DEFAULT 0,
    distributedtracecount BIGINT DEFAULT 0,
    parameters TEXT DEFAULT '',
    httpcode TEXT DEFAULT '',
    blockid TEXT DEFAULT '',
    tracesize BIGINT DEFAULT 0,
    cputime DOUBLE PRECISION DEFAULT 0,
    memalloc DOUBLE PRECISION DEFAULT 0,
    trace_reason TEXT DEFAULT ''
);

CREATE TABLE IF NOT EXISTS jvm_metric_data (
    resourceid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    heapused DOUBLE PRECISION DEFAULT 0,
    heapcommitted DOUBLE PRECISION DEFAULT 0,
    nonheapused DOUBLE PRECISION DEFAULT 0,
    nonheapcommitted DOUBLE PRECISION DEFAULT 0
);

CREATE TABLE IF NOT EXISTS jvm_memory_metric_data (
    resourceid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    pooltype BIGINT DEFAULT 0,
    poolvalue BIGINT DEFAULT 0,
    used DOUBLE PRECISION DEFAULT 0,
    committed DOUBLE PRECISION DEFAULT 0,
    maxsize DOUBLE PRECISION DEFAULT 0
);

CREATE TABLE IF NOT EXISTS jvm_gc_data (
    resourceid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    gcname TEXT DEFAULT '',
    gccount BIGINT DEFAULT 0,
    gctime DOUBLE PRECISION DEFAULT 0
);

CREATE TABLE IF NOT EXISTS jvm_dlt_data (
    metricdataid BIGSERIAL PRIMARY KEY,
    resourceid BIGINT DEFAULT 0,
    parentid BIGINT DEFAULT 0,
    collectiontime BIGINT DEFAULT 0,
    threadid BIGINT DEFAULT 0,
    threadname TEXT DEFAULT '',
    threadstate TEXT DEFAULT '',
    stacktraceinfo TEXT DEFAULT ''
);
