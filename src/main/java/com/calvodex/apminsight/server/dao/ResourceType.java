/*
 * Catalogues each kind of monitored APM resource as an enum constant carrying four fixed strings:
 * a name, a display name, a short name and a search query. Constants override default methods to
 * say whether they have children or base attributes, which attributes and data table types apply,
 * how to load and decode their per-application metadata, which limit from a ResourceLimit caps
 * them, and which cache entries to evict. Metadata is read in two steps: getMetaInfoMap or
 * getNameVsIdInfoMap loads a map for an application, then getMetaInfo or getName decodes one JSON
 * entry from that map by the string form of its id. getTypeByShortName maps a short name back to
 * its constant.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.attributes.Attribute;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.Arrays;
import java.util.Map;

/**
 * Behaviour varies per constant through constant-specific class bodies; a constant without a body,
 * such as JVM, gets every default defined after the constant list.
 */
public enum ResourceType {

    /**
     * One of seven constants, along with INSTANCE, HOST, APPLOGIC, FUNCTION, SERVERLESS and OTEL,
     * for which hasChildren and hasBaseAttributes return true; every other constant returns false
     * from both.
     */
    APPLICATION("APM-Insight-Application", "Applications","app",""){
        @Override
        public boolean hasChildren() {
            return true;
        }

		@Override
		public boolean hasBaseAttributes() {
			return true;
		}

		// Overrides the base no-op even without @Override, because the signature matches. Each key
		// name is combined with the given id by getCacheKeyWithId, so only that one application's
		// entries are evicted.
		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("AVAILABLE_PARTITION_MAP", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_APP_CT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_HOURLY_ARCHIVING_LAST_DC_TIME", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_DAILY_ARCHIVING_LAST_DC_TIME", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("KEYAPPPARAM_INFO_MAP", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APMINSIGHT_INFO_OBJECT_UPDATED", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_INS_NAME_COUNT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_DELETED_INSTANCE_MAP", applicationId));
		}

    },
    /**
     * INSTANCE has its own cache eviction list; its metadata, attribute and data table methods use
     * the defaults.
     */
    INSTANCE("APM-Insight-Instance", "Instances","ins",""){
        @Override
        public boolean hasChildren() {
            return true;
        }

    	@Override
        public boolean hasBaseAttributes() {
            return true;
        }

		// Shares the AGENT_LAST_COMMUNICATION_TIME key name with APPLICATION, but the key is built
		// from whichever id is passed, so an instance eviction touches only the entry for that id.
		public void removeRelevantCacheKeys(long instanceId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", instanceId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_APPID", instanceId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", instanceId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("AGENT_RESPONSE_QUEUE", instanceId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_UPGRADESTATUS", instanceId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_SCHEDULETIME", instanceId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSTID_VS_IIS_UPGRADESTATUS", instanceId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", instanceId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSTANCEID_VS_ENVIRONMENT_STRING", instanceId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", instanceId));
		}
    },
    HOST("APM-Insight-Host", "Hosts","host",""){
        @Override
        public boolean hasChildren() {
            return true;
        }

		@Override
		public boolean hasBaseAttributes() {
			return true;
		}

		// Only the two host-to-instance-id list entries for this id are evicted.
		public void removeRelevantCacheKeys(long hostId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_HOSTID_VS_ALL_INSTANCEID_LIST", hostId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_HOSTID_VS_ACTIVE_INSTANCEID_LIST", hostId));
		}
    },
    /**
     * APPLOGIC and FUNCTION change only the two child and base-attribute flags and keep every
     * other default.
     */
    APPLOGIC("APM-Serverless-Application", "Application","applogic",""){
        @Override
        public boolean hasChildren() {
            return true;
        }

        @Override
        public boolean hasBaseAttributes() {
            return true;
        }
    },
    FUNCTION("APM-Serverless-Function", "Function","function",""){
        @Override
        public boolean hasChildren() {
            return true;
        }

        @Override
        public boolean hasBaseAttributes() {
            return true;
        }
    },
    /**
     * getName() returns the same string here as for APPLICATION, so that name cannot tell the two
     * apart; the short name "serverless" can.
     */
    SERVERLESS("APM-Insight-Application", "Serverless","serverless",""){
        @Override
        public boolean hasChildren() {
            return true;
        }

        @Override
        public boolean hasBaseAttributes() {
            return true;
        }
    },
    OTEL("APM-OTEL-SERVICE", "Otel","ot",""){
        @Override
        public boolean hasChildren() {
            return true;
        }

        @Override
        public boolean hasBaseAttributes() {
            return true;
        }

        // The only constant that reads the OTEL service limit; all its other methods beyond the
        // two flags are defaults.
        @Override
        public Integer getResourceLimit(ResourceLimit resLimit){
            return resLimit.getOtelServiceLimit();
        }
    },
    TRANSACTION("APM-Insight-Transaction", "Transactions","Txn","get.txn.by_criteria"){
        // The false flag selects the id-keyed view of HTTP transactions; getNameVsIdInfoMap below
        // makes the same call with true.
        @Override
        public Map getMetaInfoMap(Long applicationId) {
            return APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
        }

        @Override
        public Map getNameVsIdInfoMap(Long applicationId) {
            return APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, true);
        }

        // Delegates to the shared transaction decoder, which falls back to a database lookup when
        // the map holds no entry for the id.
        @Override
        public TransactionInfo getMetaInfo(Map metaMap, long txnId, long appId){
            return getMetaInfoMapForTxns(metaMap, txnId, appId);
        }

        @Override
        public Integer getResourceLimit(ResourceLimit resLimit) {
            return resLimit.getWebTxnLimit();
        }

		// Evicts the id-keyed and name-keyed transaction maps for the application, the same two
		// views loaded by getMetaInfoMap and getNameVsIdInfoMap.
		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_ID_VS_OBJECT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID", applicationId));
		}

		// Reads the JSON stored under the id's string form, so txnId 7 reads key "7", and returns
		// the decoded transaction name; a null configData gives null without any lookup.
		@Override
		public String getName(Map configData, Long txnId){
			if(configData != null){
				String jsonStr = (String) configData.get(String.valueOf(txnId));
				TransactionInfo txnInfo = JSONConverter.getDataAsObject(jsonStr,TransactionInfo.class);
				return txnInfo.getTransactionName();
			}
			return null;
		}
    },
    BG_TRANSACTION("APM-Insight-BGTransaction", "BGTransactions","BGTxn","get.bgtxn.by_criteria") {

		// Overrides the default table list without @Override, swapping WT_APDEX_DATA for
		// BGT_TIME_DATA while keeping DBO_TIME_DATA.
		public DataTableType[] getDataTableTypes() {
			return new DataTableType[]{APMDataTableType.BGT_TIME_DATA,APMDataTableType.DBO_TIME_DATA};
		}

		@Override
		public TransactionInfo getMetaInfo(Map metaMap, long txnId, long appId){
			return getMetaInfoMapForTxns(metaMap, txnId, appId);
		}

		// An empty array, not the response time and Apdex pair, so callers iterating attributes do
		// nothing for background transactions.
		@Override
		public Attribute[] getAttributes() {
			return new Attribute[]{};
		}

		@Override
		public Map getMetaInfoMap(Long applicationId) {
			// Same loader as TRANSACTION but with TransactionType.BGT, so web and background
			// transactions come back as separate maps.
			return APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT,false);
		}

		@Override
		public Map getNameVsIdInfoMap(Long applicationId) {
			return APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, true);
		}

		@Override
		public Integer getResourceLimit(ResourceLimit resLimit) {
			return resLimit.getBgTxnLimit();
		}

		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_NAME_VS_ID", applicationId));
		}

    },
	/**
	 * KEY_TRANSACTION, like BUSINESS_TRANSACTION, keeps the default null metadata map and null
	 * getMetaInfo.
	 */
	KEY_TRANSACTION("APM-Key-Transaction", "KEYTransactions","KEYTxn","get.keytxn.by_criteria"){
		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", applicationId));
		}
		// The limit is the sum of both transaction limits, so a background limit of 100 and a web
		// limit of 200 give 300.
		@Override
		public Integer getResourceLimit(ResourceLimit resLimit) {
			return resLimit.getBgTxnLimit()+resLimit.getWebTxnLimit();
		}
	},
	/**
	 * Has the same search query and evicts the same two cache keys as KEY_TRANSACTION, so evicting
	 * either type clears both types' cached maps for that application.
	 */
	BUSINESS_TRANSACTION("APM-Business-Transaction","BUSINESSTransactions","BUSINESS_Txn","get.keytxn.by_criteria"){
		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", applicationId));
		}
		@Override
		public Integer getResourceLimit(ResourceLimit resLimit) {
			return resLimit.getBgTxnLimit()+resLimit.getWebTxnLimit();
		}
	},
	/**
	 * Only the combined transaction limit is overridden; metadata methods stay at their null
	 * defaults.
	 */
	ERROR_TRANSACTION("APM-Insight-ERRORTransaction", "ERRORTransactions","ERRTxn","") {
		@Override
		public Integer getResourceLimit(ResourceLimit resLimit) {
			return resLimit.getBgTxnLimit()+resLimit.getWebTxnLimit();
		}
	},
	/**
	 * Loads HTTP_GROUP transactions but does not override getNameVsIdInfoMap, so its name-to-id
	 * map is the default null.
	 */
	GROUP_TRANSACTION("APM-Insight-GROUPTransaction", "GROUPTransactions","GROUPTxn","") {
		@Override
		public Integer getResourceLimit(ResourceLimit resLimit) {
			return resLimit.getBgTxnLimit()+resLimit.getWebTxnLimit();
		}

		@Override
		public Map getMetaInfoMap(Long applicationId) {
			return APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP_GROUP, false);
		}

		@Override
		public TransactionInfo getMetaInfo(Map metaMap, long txnId, long appId) {
			return getMetaInfoMapForTxns(metaMap, txnId, appId);
		}

		// Uses WT_GROUP_APDEX_DATA in place of WT_APDEX_DATA, so hasDataTableType(WT_APDEX_DATA)
		// is false for this constant.
		@Override public DataTableType[] getDataTableTypes() {
			return new DataTableType[]{APMDataTableType.WT_GROUP_APDEX_DATA,APMDataTableType.DBO_TIME_DATA};
		}
	},
	/**
	 * Shares its name and display name with GROUP_TRANSACTION and differs in its short name, the
	 * BGT_GROUP transaction type and BGT_GROUP_TIME_DATA.
	 */
	BGT_GROUP_TRANSACTION("APM-Insight-GROUPTransaction","GROUPTransactions","BGTgrouptxn","") {
		@Override
		public Integer getResourceLimit(ResourceLimit resLimit) {
			return resLimit.getBgTxnLimit()+resLimit.getWebTxnLimit();
		}

		@Override
		public Map getMetaInfoMap(Long applicationId) {
			return APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT_GROUP, false);
		}

		@Override
		public TransactionInfo getMetaInfo(Map metaMap, long txnId, long appId) {
			return getMetaInfoMapForTxns(metaMap, txnId, appId);
		}

		@Override
		public DataTableType[] getDataTableTypes() {
			return new DataTableType[]{APMDataTableType.BGT_GROUP_TIME_DATA, APMDataTableType.DBO_TIME_DATA};
		}
	},
	/**
	 * No class body, so every method returns its default, including a null resource limit and null
	 * metadata.
	 */
	DT_TRANSACTION("APM-Insight-DTTransaction", "DTTransactions","dttxn",""),
    DBOPERATION("APM-Insight-DBOperation", "DBOperations","DB","get.dbopn.by_criteria"){
        @Override
        public Map getMetaInfoMap(Long applicationId) {
            // The key names passed here match the two names this constant's
            // removeRelevantCacheKeys evicts.
            return APMInsightDBUtil.getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_ID_VS_OBJECT");
        }
		@Override
		public Map getNameVsIdInfoMap(Long applicationId) {
			return APMInsightDBUtil.getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_NAME_VS_ID");
		}
        // Covariant override returning DBOperationInfo; metaMap must not be null because get is
        // called on it directly.
        public DBOperationInfo getMetaInfo(Map metaMap, long dbOpnId, long appId) {
            String dbOpnIdStr = String.valueOf(dbOpnId);
            String jsonString = (String) metaMap.get(dbOpnIdStr);
            DBOperationInfo dbOpnInfo = JSONConverter.getDataAsObject(jsonString,DBOperationInfo.class);
            // Falls back to a database lookup by id and application when decoding the map entry
            // yields null.
            return dbOpnInfo != null ? dbOpnInfo : APMInsightDBUtil.getDBOpnInfoById(dbOpnIdStr, appId);
        }
        @Override
        public Integer getResourceLimit(ResourceLimit resLimit) {
            return resLimit.getDbOpnsLimit();
        }

		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_ID_VS_OBJECT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", applicationId));
		}
    },
    /**
     * Returns no attributes and only the TRACE_INFO table, so hasDataTableType is false for
     * WT_APDEX_DATA and DBO_TIME_DATA.
     */
    TRACE("APM-Insight-TransactionTrace", "Traces","tr","get.alltxn.by_criteria"){

		@Override
		public Attribute[] getAttributes() {
			return new Attribute[]{};
		}

		@Override
		public Map getMetaInfoMap(Long applicationId) {
			// Calls the overload that takes no transaction type, unlike the per-type calls used by
			// the transaction constants.
			return APMInsightDBUtil.getAllTransactionsByApp(applicationId);
		}
		@Override
		public Map getNameVsIdInfoMap(Long applicationId) {
			return APMInsightDBUtil.getAllTransactionsByApp(applicationId, true);
		}
		@Override
		public DataTableType[] getDataTableTypes() {
			return new DataTableType[]{APMDataTableType.TRACE_INFO};
		}
    },ERROR("APM-Insight-TransactionError", "Errors","error","get.alltxn.by_criteria"){
      	// Mirrors TRACE, but without a getNameVsIdInfoMap override, so ERROR's name-to-id map is
      	// the default null.
      	@Override
		public Attribute[] getAttributes() {
			return new Attribute[]{};
		}
		@Override
		public Map getMetaInfoMap(Long applicationId) {
			return APMInsightDBUtil.getAllTransactionsByApp(applicationId);
		}
		
		@Override
		public DataTableType[] getDataTableTypes() {
			return new DataTableType[]{APMDataTableType.TRACE_INFO};
		}
    },
	EXCEPTION("APM-Insight-Exception", "Exceptions","exc","get.exc.by_criteria"){
		@Override
		public Map getMetaInfoMap(Long applicationId) {
			return APMInsightDBUtil.getAllExceptionsByApp(applicationId, "EXCEPTION_INFO_MAP_ID_VS_OBJECT");
		}

		@Override
		public Map getNameVsIdInfoMap(Long applicationId) {
			return APMInsightDBUtil.getAllExceptionsByApp(applicationId, "EXCEPTION_INFO_MAP_NAME_VS_ID");
		}

		// Same decode-then-fallback pattern as the database operation lookup, using ExceptionInfo
		// and getExceptionInfoById.
		@Override
		public ExceptionInfo getMetaInfo(Map metaMap, long excId, long appId) {
			String excIdStr = String.valueOf(excId);
			String jsonString = (String) metaMap.get(excIdStr);
			ExceptionInfo excInfo = JSONConverter.getDataAsObject(jsonString, ExceptionInfo.class);
			return excInfo != null ? excInfo : APMInsightDBUtil.getExceptionInfoById(excIdStr, appId);
		}

		@Override
		public String getName(Map configData, Long excId){
			if(configData != null){
				String jsonStr = (String) configData.get(String.valueOf(excId));
				ExceptionInfo excInfo = JSONConverter.getDataAsObject(jsonStr, ExceptionInfo.class);
				return excInfo.getExceptionName();
			}
			return null;
		}

		@Override
		public Integer getResourceLimit(ResourceLimit resLimit) {
			return resLimit.getExcLimit();
		}

		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_ID_VS_OBJECT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID", applicationId));
		}

	},
	COMPONENT("APM-Insight-Component", "Component","comp","get.comp.by_criteria") {
		@Override
		public Map getMetaInfoMap(Long applicationId) {
			// Only the id-keyed component list is loaded, and getNameVsIdInfoMap is not
			// overridden, so it stays null for components.
			return APMInsightDBUtil.getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
		}

		@Override
		public ComponentInfo getMetaInfo(Map metaMap, long compId, long appId) {
			String compIdString = String.valueOf(compId);
			String jsonString = (String) metaMap.get(compIdString);
			ComponentInfo compInfo = JSONConverter.getDataAsObject(jsonString,ComponentInfo.class);
			return compInfo != null ? compInfo : APMInsightDBUtil.getComponentInfoById(compIdString,appId);
		}

		@Override
		public String getName(Map configData, Long compId){
			if(configData != null){
				String jsonStr = (String) configData.get(String.valueOf(compId));
				ComponentInfo compInfo = JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
				return compInfo.getComponentName();
			}
			return null;
		}

		@Override
		public Integer getResourceLimit(ResourceLimit resLimit) {
			return resLimit.getCompLimit();
		}

		// Evicts the id-keyed list that getMetaInfoMap names and also a name-keyed list that this
		// enum never loads itself.
		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT", applicationId));
		}
	},
    /**
     * These five constants have no bodies and take every default, including the response time and
     * Apdex attributes and the two default tables.
     */
    JVM("APM-Insight-JVM", "JVM","jvm", ""),
    IIS("APM-Insight-IIS", "IIS","iis", ""),
    THREADS("APM-Insight-THREADS", "THREADS","threads",""),
    HTTP("APM-Insight-HTTP", "HTTP","http",""),
	MILESTONE("APM-Insight-Milestone", "Milestone","milestone", ""),
    /**
     * Shares its name and display name with APPPARAM and differs only by short name; it overrides
     * nothing but cache eviction.
     */
    KEYPARAM("APM-APP-PARAM", "AppParam","keyparam",""){
		public void removeRelevantCacheKeys(long applicationId) {
			// KEYAPPPARAM_INFO_MAP is also evicted by APPLICATION's removeRelevantCacheKeys for
			// the same id.
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APPPARAMID_VS_KEYPARAMID", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("KEYAPPPARAM_INFO_MAP", applicationId));
		}
	},
    APPPARAM("APM-APP-PARAM", "AppParam","appparam","get.app.param.by_criteria"){
        @Override
        public Map getMetaInfoMap(Long applicationId) {
            return APMInsightDBUtil.getAllAppParametersByApp(applicationId, "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
        }

        @Override
        public AppParameterInfo getMetaInfo(Map metaMap, long paramId, long appId) {
            String paramIdString = String.valueOf(paramId);
            String jsonString = (String) metaMap.get(paramIdString);
            AppParameterInfo paramInfo = JSONConverter.getDataAsObject(jsonString,AppParameterInfo.class);
            // A null decode falls through to getAppParameterInfoById with the same id string and
            // the application id.
            return paramInfo != null ? paramInfo : APMInsightDBUtil.getAppParameterInfoById(paramIdString,appId);
        }

        @Override
        public String getName(Map configData, Long paramId){
            if(configData != null){
                String jsonStr = (String) configData.get(String.valueOf(paramId));
                AppParameterInfo paramInfo = JSONConverter.getDataAsObject(jsonStr, AppParameterInfo.class);
                return paramInfo.getAppParameterName();
            }
            return null;
        }

        @Override
        public Map getNameVsIdInfoMap(Long applicationId) {
            return APMInsightDBUtil.getAllAppParametersByApp(applicationId, "APP_PARAMETER_INFO_MAP_NAME_VS_ID");
        }

        @Override
        public Integer getResourceLimit(ResourceLimit resLimit) {
            return resLimit.getAppParamLimit();
        }

		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_ID_VS_OBJECT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID", applicationId));
		}
    },
    APPPARAMVIEW("APM-Insight-AppParamView", "AppParamView","appparamview","get.param.view.by_criteria"){
        @Override
        public Map getMetaInfoMap(Long applicationId) {
            return APMInsightDBUtil.getAllAppParameterViewsByApp(applicationId, "APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT");
        }

        @Override
        public AppParameterViewInfo getMetaInfo(Map metaMap, long viewId, long appId) {
            String viewIdString= String.valueOf(viewId);
            String jsonString = (String) metaMap.get(viewIdString);
            AppParameterViewInfo viewInfo = JSONConverter.getDataAsObject(jsonString, AppParameterViewInfo.class);
            return viewInfo != null ? viewInfo : APMInsightDBUtil.getAppParameterViewInfoById(viewIdString,appId);
        }

        @Override
        public String getName(Map configData, Long viewId){
            if(configData != null){
                String jsonStr = (String) configData.get(String.valueOf(viewId));
                AppParameterViewInfo viewInfo = JSONConverter.getDataAsObject(jsonStr, AppParameterViewInfo.class);
                return viewInfo.getViewName();
            }
            return null;
        }

        // A fixed cap of 15 that ignores resLimit, so it does not change with the values in
        // ResourceLimit.
        @Override
        public Integer getResourceLimit(ResourceLimit resLimit) {
            return 15;
        }

		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID", applicationId));
		}
    },

    /**
     * Same four overrides and return values as TRACE, with its own name, display name and short
     * name.
     */
    DISTRIBUTED_TRACE("APM-Insight-DistributedTrace", "DistributedTraces","dttrace","get.alltxn.by_criteria"){

        @Override
        public Attribute[] getAttributes() {
            return new Attribute[]{};
        }

        @Override
        public Map getMetaInfoMap(Long applicationId) {
            return APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        }

        @Override
        public Map getNameVsIdInfoMap(Long applicationId) {
            return APMInsightDBUtil.getAllTransactionsByApp(applicationId, true);
        }

        @Override
        public DataTableType[] getDataTableTypes() {
            return new DataTableType[]{APMDataTableType.TRACE_INFO};
        }

    },

	/**
	 * Only cache eviction is overridden; every metadata and limit method returns its default.
	 */
	MEMORY_LEAK("APM-Insight-MemoryLeak", "MemoryLeak","memleak",""){
		
		public void removeRelevantCacheKeys(long applicationId) {
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_DETECTION_ENABLED", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_DETECTION_DISABLED", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("MEMORY_LEAK_INFO_MAP_INSID_VS_LEAKID", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_OBJ_VS_STATUS", applicationId));
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", applicationId));
		}
		
	};

    /**
     * Every constant passes all four strings; those with no search query pass an empty string, not
     * null.
     */
    ResourceType(String name, String displayName, String shortName, String searchQuery) {
        this.name = name;
        this.displayName = displayName;
        this.shortName = shortName;
        this.metaQuery = searchQuery;
    }

    private final String name;
    private final String displayName;
    private final String shortName;
    /**
     * Filled from the constructor's searchQuery argument and returned by getSearchQuery.
     */
    private final String metaQuery;

    public String getName() { return name;}

    public String getDisplayName() { return displayName;}

    public String getShortName() { return shortName;}

    /**
     * Derived from shortName on each call, so TRANSACTION's "Txn" yields "TXN".
     */
    public String getShortNameToUpper() {
        return shortName.toUpperCase();
    }

    public String getSearchQuery() { return metaQuery;}

    public boolean hasChildren() {
        return false;
    }

    public boolean hasBaseAttributes() {
        return false;
    }

    /**
     * Default for constants that do not override it; each call builds a new array, so a caller
     * changing it affects no other call.
     */
    public Attribute[] getAttributes() {
        return new Attribute[]{Attribute.RESPONSE_TIME, Attribute.APDEX};
    }

    /**
     * Default tables for every constant without its own list; a new array is built per call.
     */
    public DataTableType[] getDataTableTypes() {
        return new DataTableType[]{APMDataTableType.WT_APDEX_DATA,APMDataTableType.DBO_TIME_DATA};
    }

    public boolean hasDataTableType(DataTableType dType) {
        // Membership uses equals over the current constant's list, so
        // JVM.hasDataTableType(DBO_TIME_DATA) is true and TRACE.hasDataTableType(DBO_TIME_DATA) is
        // false.
        return Arrays.asList(getDataTableTypes()).contains(dType);
    }

    /**
     * Default null means the constant has no metadata loader; callers must check before passing
     * the result to getMetaInfo, whose overrides call get on the map directly.
     */
    public Map getMetaInfoMap(Long applicationId){
        return null;
    }

    /**
     * Overrides narrow the return type to their own info class; the default returns null without
     * reading the map.
     */
    public Object getMetaInfo(Map metaMap, long id, long appId){
        return null;
    }
    public Map getNameVsIdInfoMap(Long applicationId){return null;}

    /**
     * Matching ignores case, so "TXN" and "txn" both return TRANSACTION; no two short names are
     * equal ignoring case, so at most one constant can match.
     */
    public static ResourceType getTypeByShortName(String shortName) {
        for (ResourceType rType : values()) {
            if (rType.shortName.equalsIgnoreCase(shortName)) {
                return rType;
            }
        }
        // Reached when nothing matches, including a null argument, since equalsIgnoreCase returns
        // false for null.
        return null;
    }

    /**
     * Null for constants that set no cap; overrides read one field of resLimit, sum two, or return
     * a constant.
     */
    public Integer getResourceLimit(ResourceLimit resLimit){
        return null;
    }

	/**
	 * Default no-op, so constants without an override leave the cache untouched.
	 */
	public void removeRelevantCacheKeys(long applicationId) {
	}

    /**
     * Default null for constants that cannot resolve a display name from stored JSON; the Long id
     * is turned into the map key with String.valueOf.
     */
    public String getName(Map configData, Long txnId){
        return null;
    }
    /**
     * Shared by TRANSACTION, BG_TRANSACTION, GROUP_TRANSACTION and BGT_GROUP_TRANSACTION so they
     * decode entries the same way.
     */
    public static TransactionInfo getMetaInfoMapForTxns(Map metaMap, long txnId, long appId){
        String txnIdStr = String.valueOf(txnId);
        // Entries are keyed by the id's decimal string, so txnId 42 looks up "42"; a map keyed by
        // Long would not match.
        String jsonString = (String) metaMap.get(txnIdStr);
        TransactionInfo txnInfo = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
        // Falls back to getTxnInfoById with the same id string and the application id when
        // decoding yields null.
        return txnInfo != null ? txnInfo : APMInsightDBUtil.getTxnInfoById(txnIdStr,appId);
    }
}
