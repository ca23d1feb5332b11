/*
 * Holds the agent's shared constants: numeric error codes grouped by protocol, monitor type tags,
 * one-letter request and response codes, script and truststore paths, and table and column name
 * arrays. It also keeps a few mutable browser and runtime settings. When the class is first
 * initialized, the static block detects whether this is the RBM process from the realBrowserAgent
 * system property. It then reads driver paths, headless flags, script timeout and file retention
 * from geckoprops.conf under eum.home/conf, clamps the timeout, and lets loadOOMThresholds read
 * the OOM limits from EUMServer.properties. The lookup methods map device labels onto the
 * RBM_DEVICE_TYPES data, and load failures are logged through log while every default stays in
 * place.
 */
package com.calvodex.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Every member is static, so all state here is shared by every caller in the class loader. Reading
 * a compile-time constant such as DC_TIMEOUT is inlined and does not initialize the class. Calling
 * any method or reading a non-constant field does initialize it and runs the static block once.
 */
public class Constants {

	/**
	 * These settings are overwritten by the static block when geckoprops.conf has the matching
	 * key. They are declared above that block, so their initializers run first and cannot undo the
	 * loaded values. Moving any of them below the block would reset them after loading.
	 */
	private static String edgeDriverPath = "";
	private static boolean firefoxHeadlessMode = true;
	private static boolean chromeEdgeHeadlessMode = true;
	private static String chromeDriverPath = "";
	private static String displayVariable = "";
	/**
	 * The value is in milliseconds; 600000 is 10 minutes, the lower bound the static block
	 * enforces. A missing or unparsable rbmScriptTimeout key ends at this value.
	 */
	private static long rbmScriptTimeout = 600000L;

	public static final String INVALID_KEY = "INVALID KEY";
	public static final String LICENSE_ERROR = "ADDON NOT PRESENT License Error";

	public static final String ADMIN_MAPPING_FAILED = "AGENT MAPPING NOT ALLOWED TO ENTERPRISE ADMIN";

	public static final String LICENSE_LIMIT_EXCEED_ERROR = "ALLOWED AGENT COUNT EXCEEDED";
	public static final String AGENT_HIGHER_VERSION = "AGENTVERSION_HIGHER";

	/**
	 * ATR_NODATA further down holds the same "N.D" text.
	 */
	public static final String ATTR_NODATA = "N.D";
	/**
	 * The path is relative to the working directory through ".", so the script is found only when
	 * the process runs from the directory that holds bin.
	 */
	public static final String CHROME_TEST_BATCH_PATH = "." + File.separator + "bin" + File.separator
			+ "testChromeLaunch.bat";

	public static final String CHROME_TEST_SCRIPT_PATH = "." + File.separator + "bin" + File.separator
			+ "testChromeLaunch.sh";

	public static final String EDGE_TEST_BATCH_PATH = "." + File.separator + "bin" + File.separator
			+ "testEdgeLaunch.bat";

	/**
	 * On Windows the separator turns this into "\bin\sh".
	 */
	public static final String UNIX_SHELL_PATH = File.separator + "bin" + File.separator + "sh";

	/**
	 * System.getenv returns null when SystemRoot is unset, and string concatenation then yields a
	 * path beginning with "null".
	 */
	public static final String WINDOWS_CMD_PATH = System.getenv("SystemRoot") + File.separator + "System32"
			+ File.separator + "cmd.exe";

	public static final String WINDOWS_RESTART_BATCH_PATH = "." + File.separator + "bin" + File.separator
			+ "RestartEUM.bat";
	/**
	 * The script path and its restart argument are held in one string, joined by a space.
	 */
	public static final String WINDOWS_STOP_COMMAND = "." + File.separator + "bin" + File.separator
			+ "shutdownforce.vbs restart";
	/**
	 * A bare file name with no directory, so it resolves against whichever working directory runs
	 * it.
	 */
	public static final String WINDOWS_START_BATCH_PATH = "StartServer.bat";
	/**
	 * The /C switch makes cmd.exe run the command that follows and then exit.
	 */
	public static final String WINDOWS_CMD_FLAG = "/C";

	/**
	 * The path falls back to "." when user.dir is unset; the JVM normally sets user.dir to the
	 * working directory at startup.
	 */
	public static final String APM_TRUSTSTORE_PATH = System.getProperty("user.dir", ".") + File.separator + "Cert"
			+ File.separator + "apm.keystore";

	/**
	 * This path falls back to "." when eum.home is unset, unlike the geckoprops.conf lookup in the
	 * static block, which has no fallback.
	 */
	public static final String EUM_TRUSTSTORE_PATH = System.getProperty("eum.home", ".") + File.separator + "conf"
			+ File.separator + "eum.truststore";

	/**
	 * "JKS" is the standard Java KeyStore type name accepted by KeyStore.getInstance.
	 */
	public static final String EUM_TRUSTSTORE_TYPE = "JKS";

	public static final String APPLICATION_NAME = "applications";
	public static final String RESTAPI_NAME = "rest-apis";
	public static final String SERVICE_NAME = "services";
	public static final String CHILDRESOURCE_TABLENAME = "IBMAppConnectEnterpriseServers";
	/**
	 * Column names for CHILDRESOURCE_TABLENAME, in the order listed.
	 */
	public static final String[] CHILDRESOURCE_DISPLAYNAME = { "Resource Name", "Display Name", "Monitor VMS",
			"@Argument-allowEdit", "@Argument-HostName", "@Argument-Port", "@Argument-ServerStatus",
			"@Argument-EventLog" };

	public static final String EVENTS_TABLENAME = "EventLog";
	public static final String[] EVENTS_DISPLAYNAME = { "EventId", "EventTimestamp", "EventMessage", "UserName" };
	public static final String EVENTLOG_TABLENAME = "ServerEventLog";
	public static final String[] EVENTLOG_DISPLAYNAMES = { "ServerEventId", "ServerEventTimestamp", "ServerEventMessage",
			"ServerUserName" };

	public static final String POLICY_TABLENAME = "PolicyDetails";
	public static final String[] POLICY_DISPLAYNAMES = { "PolicyName", "PolicyType", "PolicyDeployedTime",
			"PolicyDaysSinceLastDeployed", "PolicyLastModifiedTime", "PolicyDaysSinceDeployedTime" };

	public static final String MESSAGEFLOW_DISPLAYNAME = "RestMessageFlowDetails";
	public static final String[] MESSAGEFLOW_TABLENAMES = { "RestMessageFlowName", "MessageFlowName",
			"MessageFlowStatus", "MessageFlowType", "MessageFlowApplicationName", "MessageFlowCommitCount",
			"MessageFlowMaximumRateMsgsPerSec", "MessageFlowthreadsInUse", "MessageFlowthreadsCapacity",
			"MessageFlowthreadsDemanded" };

	public static final String RESTAPIMESSAGEFLOW_DISPLAYNAME = "AppMessageFlowDetails";
	public static final String[] RESTAPIMESSAGEFLOW_TABLENAMES = { "AppMessageFlowNames", "AppMessageFlowName",
			"AppMessageFlowStatus", "AppMessageFlowType", "AppMessageFlowApplicationName", "AppMessageFlowCommitCount",
			"AppMessageFlowMaximumRateMsgsPerSec", "AppMessageFlowthreadsInUse", "AppMessageFlowthreadsCapacity",
			"AppMessageFlowthreadsDemanded" };

	public static final String SERVICEMESSAGEFLOW_TABLENAME = "MessageFlowsServices";
	public static final String[] SERVICEMESSAGEFLOW_DISPLAYNAMES = { "ServiceMessageFlow", "ServiceMessageFlowName",
			"ServiceMessageFlowStatus", "ServiceMessageFlowType", "ServiceMessageFlowTypeName",
			"ServiceMessageFlowCommitCount", "ServiceMessageFlowMsgRatePerSec", "ServiceMessageFlowthreadsInuse",
			"ServiceMessageFlowthreadsCapacity", "ServiceMessageFlowthreadsDemanded" };

	public static final String APPLICATION_TABLENAME = "ApplicationDetails";
	public static final String[] APPLICATION_DISPLAYNAMES = { "ApplicationName", "ApplicationStatus",
			"ApplicationStartTime", "ApplicationStartedMinutes", "LastDeployedTime", "Age", "BarFileName" };

	public static final String RESTAPI_TABLENAME = "RestApiDetails";
	public static final String[] RESTAPI_DISPLAYNAMES = { "RestApiName", "RestApiStatus", "RestApiStartTime",
			"RestApiStartedSince", "RestApiLastDeployedTime", "RestAPIDeployAge", "RestApiBarFileName" };

	public static final String SERVICE_TABLENAME = "ServicesDetails";
	public static final String[] SERVICE_DISPLAYNAMES = { "ServiceNames", "ServiceStatus", "ServiceStartTime",
			"ServiceStartedSince", "ServiceDeployedTime", "ServiceDeployAge", "ServiceBarFileName" };

	public static final String MESSAGEFLOW = "messageflows";

	/**
	 * It is stored as the text "20", so numeric use needs parsing; Integer.parseInt gives 20.
	 */
	public static final String EVENTLOGLIMIT = "20";
	public static final String JOINTOKENS = "JoinTokens";

	public static final String DS_MANAGER = "Manager";

	/**
	 * This refers to ONE_MB_IN_BYTES, declared further down. It still compiles and gets the right
	 * value because both are compile-time constants named through the class: 1048576 / 2 = 524288
	 * bytes.
	 */
	public static final long KB_IN_BYTES_512 = Constants.ONE_MB_IN_BYTES / 2L;
	/**
	 * Nanoseconds per millisecond, the same value as MILLI_IN_NANO_SECONDS.
	 */
	public static final long MILLISECOND_NANO = 1000000L;

	// variable to set whether a separate browser profile is to be created under
	// the EUM agent folder or use default profile path
	public static boolean createBrowserProfileUnderEUMAgentFolder = true;

	// variable to set the RBM generated session files retention period in days
	// if not set or less than 1 or greater than 90 it is set to 5
	public static long rbmFilesRetentionDays = 5L;

	// All RBM device types.
	public static enum RBM_DEVICE_TYPES {

		/**
		 * Each constant holds a device label, a resolution of two comma-separated numbers, a
		 * Firefox user agent and a Chrome/Edge user agent. This first constant is also the
		 * fallback in both lookup methods below.
		 */
		RBM_DEVICE_TYPES_DESKTOP_MEDIUM("Desktop_Medium", "1600,900",
				"Mozilla/5.0 (rv:128.0) Gecko/20100101 Firefox/128.0",
				"Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36 Edg/140.0.0.0"),

		RBM_DEVICE_TYPES_TAB_IPAD("Tab_Ipad", "810,1080",
				"Mozilla/5.0 (iPad; CPU OS 14_7_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/14.1.2 Mobile/15E148 Safari/604.1",
				"Mozilla/5.0 (iPad; CPU OS 11_0 like Mac OS X) AppleWebKit/604.1.34 (KHTML, like Gecko) Version/11.0 Mobile/15A5341f Safari/604.1"),

		RBM_DEVICE_TYPES_MOBILE_IPHONE_8_PLUS("Mobile_Iphone_8_Plus", "411,823",
				"Mozilla/5.0 (Linux; Android 11; Pixel 2XL) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.152 Mobile Safari/537.36",
				"Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.87 Mobile Safari/537.36");

		/**
		 * These fields are set once by the constructor and read only through getters, so each
		 * constant's data is fixed once the enum is loaded.
		 */
		private String deviceType = null;
		private String resolution = null;
		private String firefoxUserAgent = null;
		private String chromeUserAgent = null;

		private RBM_DEVICE_TYPES(String deviceType, String resolution, String firefoxUserAgent,
				String chromeUserAgent) {
			this.deviceType = deviceType;
			this.resolution = resolution;
			this.firefoxUserAgent = firefoxUserAgent;
			this.chromeUserAgent = chromeUserAgent;
		}

		public String getDeviceType() {
			return deviceType;
		}

		public String getResolution() {
			return resolution;
		}

		public String getFirefoxUserAgent() {
			return firefoxUserAgent;
		}

		public String getChromeUserAgent() {
			return chromeUserAgent;
		}

	}

	/**
	 * The device label is matched exactly and case-sensitively. Any other label, such as
	 * "desktop_medium" or "", falls back to Desktop_Medium. So "Tab_Ipad" gives "810,1080" and
	 * "Phone" gives "1600,900". A null label makes the String switch throw NullPointerException.
	 */
	public static String getRbmResolution(String deviceType) {
		// The empty string is always replaced, because every branch, default included, assigns a
		// value.
		String resolution = "";
		switch (deviceType) {
		case "Desktop_Medium":
			resolution = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getResolution();
			break;
		case "Tab_Ipad":
			resolution = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_TAB_IPAD.getResolution();
			break;
		case "Mobile_Iphone_8_Plus":
			resolution = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_MOBILE_IPHONE_8_PLUS.getResolution();
			break;
		default:
			// By Default load desktop Medium resolution
			resolution = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getResolution();
		}
		return resolution;
	}

	/**
	 * The user agent column is chosen by browser code. REALBROWSER_CHROME (2) and REALBROWSER_EDGE
	 * (4) take the Chrome/Edge string. Every other value, including REALBROWSER_FIREFOX (1),
	 * REALBROWSER_IE (3) and unknown codes, takes the Firefox string. Within a column the label is
	 * matched as in getRbmResolution, with Desktop_Medium as the fallback, and a null label throws
	 * NullPointerException.
	 */
	public static String getRbmUserAgent(String deviceType, int browserType) {
		// This starting value is overwritten on every path, because both switches end in a default
		// that assigns.
		String userAgent = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getFirefoxUserAgent();
		if(browserType==Constants.REALBROWSER_CHROME || browserType==Constants.REALBROWSER_EDGE) {
			switch (deviceType) {
			case "Desktop_Medium":
				userAgent = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getChromeUserAgent();
				break;
			case "Tab_Ipad":
				userAgent = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_TAB_IPAD.getChromeUserAgent();
				break;
			case "Mobile_Iphone_8_Plus":
				userAgent = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_MOBILE_IPHONE_8_PLUS.getChromeUserAgent();
				break;
			default:
				// By Default load desktop Medium user agent
				userAgent = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getChromeUserAgent();
			}			
		}else {
			switch (deviceType) {
			case "Desktop_Medium":
				userAgent = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getFirefoxUserAgent();
				break;
			case "Tab_Ipad":
				userAgent = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_TAB_IPAD.getFirefoxUserAgent();
				break;
			case "Mobile_Iphone_8_Plus":
				userAgent = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_MOBILE_IPHONE_8_PLUS.getFirefoxUserAgent();
				break;
			default:
				// By Default load desktop Medium user agent
				userAgent = Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getFirefoxUserAgent();
			}
		}
		return userAgent;
	}

	// whether a custom user agent is to be used
	public static boolean useCustomUserAgent = false;

	// RBM port, defaults to 9595
	public static int rbmPort = 9595;

	/**
	 * It stays empty until setDefaultTimeZone is called; no config file read here sets it.
	 */
	private static String defaultTimeZone = "";

	// variable to check if the process is the RBM agent or main notification server
	private static boolean isRBMProcess = false;

	public static final String ENCRYPTION_ALGORITHM = "AES";
	public static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

	public static final int OOM_EXIT_CODE = 100;
	/**
	 * These defaults stay when EUMServer.properties is absent, lacks the keys, or when this is the
	 * RBM process. Otherwise loadOOMThresholds replaces them with range-checked values.
	 */
	private static int oomeCount = 5;
	private static int oomeDuration = 30;

	/**
	 * The reference is final but the list is not. The static block appends two property names to
	 * it at class load.
	 */
	public static final List<String> SYSTEM_PROPERTIES = new ArrayList<String>();

	/**
	 * Both separators are "_sep_", so text built with one splits correctly with the other.
	 */
	public static final String ERROR_MSG_SEPARATOR = "_sep_";

	public static final String SERVER_DETAILS_DELIMITER = "_sep_";

	public static final int UNAVAILABLE = 0;
	public static final int AVAILABLE = 1;
	public static final int TROUBLE = 2;

	public static final int RBM_AVAILABLE = 1;
	public static final int RBM_UNAVAILABLE = 0;

	public static final int RBM_MAXREFETCHSCRIPTCOUNT = 1;// RBM Monitors
	public static final int CONFIG_NOT_IN_SYNC = 3001;
	public static final int AGENT_TIMEOUT = 3002;
	// DC error codes
	public static final int DC_GENERIC_EXCEPTION = 1000;
	public static final int HTTP_ERROR = 1001;
	public static final int DC_CLIENT_CERTIFICATE_PASSWORD_ERR = 5015;
	public static final int DC_EXCEPTION_ERR = 5101;
	public static final int DC_PROTOCOL_ERR = 5102;
	public static final int DC_STACKOVERFLOW_ERR = 5103;
	public static final int DC_RUNTIME_ERR = 5104;
	public static final int IP_BLOCKED_IN_DC = 5105;
	public static final int DC_MACHINE_DOWN = 5106;
	public static final int ONLY_POST_ALLOWED_DC = 5107;
	public static final int DC_LOCATION_DOWN = 5108;
	public static final int DC_LOCATION_OVERLOADED = 5109;
	public static final int DC_TARGET_SERVER_FAILED_TO_RESPOND = 5110;
	public static final int DC_SINGLE_CLIENT_CONN_MANAGER = 5111;
	public static final int DC_ADAPTER_DETACHED = 5112;
	public static final int DC_CONNECTION_POOL_SHUTDOWN = 5113;
	public static final int NO_RESPONSE_FROM_DC = 5114;
	public static final int DC_UNSUPPORTED_FILE_TYPE = 5115;
	public static final int DC_FILE_NOT_FOUND = 5116;
	public static final int DC_MULTIPART_FORM_DATA_SIZE_EXCEEDED = 5117;
	public static final int DC_INVALID_MULTIPART_FORM_DATA_FORMAT = 5118;
	public static final int DC_INVALID_FILE_FORMAT_FOR_MULTIPART_UPLOAD = 5119;
	public static final int DC_FILE_UPLOAD_LIMIT_EXCEEDED =5120;

	public static final int DC_NAMING_ERROR = 5201;
	public static final int DC_BUFFER_SPACE_NOT_AVAILABLE = 5202;
	public static final int DC_UNCATCHED_ERRORS = 5203;
	public static final int DC_HTTPRESPONSE_EXP = 5204;
	public static final int DC_TOO_MANY_OPEN_FILES = 5205;
	public static final int DC_READ_FROM_CLOSED_STREAM = 5206;
	public static final int DC_PROXY_FAILURE = 5207;
	public static final int DC_HTTPCLIENT_ERROR = 5208;
	public static final int DC_URL_CONIFIGURATION_ERR = 5209;

	public static final int DC_CONNECT_ERR = 5301;
	public static final int DC_INTERUPTEDIO_ERR = 5302;
	public static final int DC_DESTINATION_NOT_REACHABLE = 5303;
	public static final int DC_EOF_ERR = 5304;
	public static final int DC_HOST_UNREACHABLE = 5305;
	public static final int DC_DOMAIN_UNREACHABLE = 5306;
	public static final int DC_CONNECTION_RESET = 5307;
	public static final int DC_TIMEOUT = 5308;
	public static final int DC_CONNECTION_REFUSED = 5309;
	public static final int DC_PEER_NOTAUTHENTICATED = 5310;
	public static final int DC_NETWORK_UNREACHABLE = 5311;
	public static final int DC_URL_NETWORK_ERR = 5312;
	public static final int DC_CONNECT_TIMEOUT = 5313;
	public static final int DC_NETWORK_ERROR = 5314;
	public static final int DC_RETRY_THIS = 5315;
	public static final int DC_HTTP_ERR = 5316;
	public static final int DC_URL_RESPONSE_ERR = 5317;
	public static final int DC_NOROUTE_TO_HOST = 5318;
	public static final int DC_READ_TIMEOUT = 5319;
	public static final int DC_URL_HANG = 5324;
	public static final int DC_URL_HANG_CONNECTION = 5325;
	public static final int DC_URL_HANG_SSL_CONNECTION = 5326;
	public static final int DC_URL_HANG_READING_CONTENT = 5327;
	public static final int DC_DNS_UNABLE_TO_PARSE_DOMAIN = 5626;
	public static final int DC_URL_HTTP2_NOT_SUPPORTED = 5627;

	public static final int PING_100_PERCENT_PACKETLOSS = 5320;

	public static final int DC_UNKOWNHOST_ERR = 5401;
	public static final int DC_DOMAIN_NOT_EXISTS = 5402;

	public static final int DC_AUTHENTICATION_REQUIRED = 5501;
	public static final int DC_AUTHENTICATION_FAILED = 5502;
	public static final int DC_RELAYING_DISALLOWED = 5503;
	public static final int DC_SERVICE_UNAVAILABLE = 5504;
	public static final int DC_MAILBOX_LOCKED = 5505;
	public static final int DC_FOLDER_NOTFOUND = 5506;
	public static final int DC_MAIL_NOTFOUND = 5507;
	public static final int POP_NOTENABLED = 5508;
	public static final int IMAP_NOTENABLED = 5509;
	public static final int SMTP_CONNECTION_CLOSED = 5510;
	public static final int DC_ADDRESS_REJECTED = 5511;
	public static final int SMTP_ACCESS_DENIED = 5512;
	public static final int DC_TLS_NOT_ENABLED = 5513;
	public static final int SMTP_DAILY_QUOTA_EXCEEDED = 5514;
	public static final int DC_MAIL_UNRECOGNIZED_SSL_ERROR = 5515;
	public static final int DC_MAIL_PROTOCOL_MISMATCH_ERROR = 5516;

	public static final int DC_TYPE_NOT_FOUND = 5601;
	public static final int DC_UNRECOVERABLE = 5602;
	public static final int DC_QUEUE_FULL = 5603;

	public static final int DC_DNS_FORMAT_ERROR = 5604;
	public static final int DC_DNS_SERVFAIL = 5605;
	public static final int DC_DNS_NXDOMAIN = 5606;
	public static final int DC_DNS_NOTIMP = 5607;
	public static final int DC_DNS_REFUSED = 5608;
	public static final int DC_DNS_YXDOMAIN = 5609;
	public static final int DC_DNS_YXRRSET = 5610;
	public static final int DC_DNS_NXRRSET = 5611;
	public static final int DC_DNS_NOTAUTH = 5612;
	public static final int DC_DNS_NOTZONE = 5613;
	public static final int DC_DNS_TIMEOUT = 5614;
	public static final int DC_DNS_NETWORK_ERROR = 5615;
	public static final int DC_DNS_ONEELEMENT_ERROR = 5616;

	public static final int SSL_CONNECT_ERR = 6000;
	public static final int SSL_NOT_SPPORTED = 6001;
	public static final int SSL_HOST_NAME_VERIFY_FAILED = 6002;
	public static final int SSL_HOST_CLOSED = 6003;
	public static final int SSL_PEER_UNVERIFIED = 6004;
	public static final int SSL_CERT_EXPIRED = 6005;
	public static final int SSL_CERT_CONFORM_FAILED = 6006;
	public static final int SSL_CERT_REVOKED = 6007;
	public static final int SSL_CERT_BLACKLISTED = 6008;
	public static final int SSL_CERT_UNTRUSTED = 6009;
	public static final int SSL_CERT_INCOMPLETE_CERT_CHAIN = 6010;
	public static final int SSL_CERT_INCORRECT_CHAIN_ORDER = 6011;
	public static final int SSL_SELF_SIGNED_CERTIFICATE = 6012;
	public static final int SSL_INSECURE_PUBLIC_KEY = 6013;
	public static final int SSL_INSECURE_SIGNATURE = 6014;
	public static final int SSL_HANDSHAKE_FAILED = 6015;
	public static final int SSL_PROTOCOL_NOT_SUPPORTED = 6016;

	public static final int DC_WS_PING_FAILURE = 12601;
	public static final int DC_WS_PONG_TIMEOUT = 12602;
	public static final int DC_WS_PING_NOT_REACHED = 12603;
	public static final int DC_WS_PAYLOAD_NOT_REACHED = 12604;
	public static final int DC_WS_PAYLOAD_FAILURE = 12605;
	public static final int WS_CONNECTION_GOING_AWAY = 12606;
	public static final int WS_CONNECTION_PROTOCOL_ERROR = 12607;
	public static final int WS_CONNECTION_UNSUPPORTED_DATA = 12608;
	public static final int WS_CONNECTION_NO_STATUS_RECEIVED = 12609;
	public static final int WS_CONNECTION_ABNORMAL_CLOSURE = 12610;
	public static final int WS_CONNECTION_INVALID_PAYLOAD_DATA = 12611;
	public static final int WS_CONNECTION_POLICY_VIOLATION = 12612;
	public static final int WS_CONNECTION_MESSAGE_TOO_BIG = 12613;
	public static final int WS_CONNECTION_MISSING_EXTENSION = 12614;
	public static final int WS_CONNECTION_INTERNAL_ERROR = 12615;
	public static final int WS_CONNECTION_SERVICE_RESTART = 12616;
	public static final int WS_CONNECTION_TRY_AGAIN_LATER = 12617;
	public static final int WS_CONNECTION_TLS_HANDSHAKE_FAILURE = 12618;

	public static final int FTP_DOWNLOAD_FILE_FAILED = 7001;
	public static final int FTP_REMOTE_FILE_NOTEXISTS = 7002;
	public static final int FTP_REMOTE_FILE_SIZE_EXCEEDS = 7003;
	public static final int FTP_UPLOAD_FILE_FAILED = 7004;
	public static final int FTP_LOCAL_FILE_NOTEXISTS = 7005;
	public static final int FTP_LOCAL_FILE_SIZE_EXCEEDS = 7006;
	public static final int FTP_REMOTE_FOLDER_NOTEXISTS_UPLOAD = 7007;
	public static final int FTP_AUTHENTICATION_FAILED = 7008;
	public static final int FTP_FAILED = 7010;
	public static final int FTP_REMOTE_FOLDER_NOTEXISTS_DOWNLOAD = 7011;
	public static final int FTP_CONNECT_TIMEOUT = 7014;
	public static final int FTP_NOT_RUNNING = 7015;
	public static final int FTP_LOCAL_FOLDER_NOTEXISTS_DOWNLOAD = 7016;
	public static final int FTP_PORT_READ_TIMEOUT = 7017;
	public static final int FTP_SSL_ERROR = 7018;
	public static final int FTP_ERROR_WHILE_OPEN_CHANNEL = 7019;

	public static final int PING_PACKET_FILTERED = 8001;
	public static final int PING_PACKETS_EXPIRED_IN_TRANSIT = 8002;

	public static final long GECKO_ERROR_FAILED_CONNECT = 2152398861L;
	public static final long GECKO_ERROR_FAILED_DNS = 2152398878L;
	public static final long GECKO_ERROR_FAILED_TIMEOUT = 2152398862L;
	public static final int HOMEPAGE_RECHECK_DCTIMEOUT = 200;

	// Misc error codes
	public static final int HOMEPAGE_XUL_FAILED_TO_GET_WINDOW = 9001;

	// Glassfish error codes
	public static final int GLASSFISH_CONNECTION_FAILURE = 6200;
	public static final int GLASSFISH_CONNECTION_TIMEOUT = 6201;
	public static final int GLASSFISH_SSL_FAILURE = 6202;
	public static final int GLASSFISH_AUTHENTICATION_FAILURE = 6203;
	public static final int GLASSFISH_JNDI_FAILURE = 6204;
	public static final int GLASSFISH_AMX_BOOT_FAILURE = 6205;
	public static final int GLASSFISH_INVALID_CONFIG = 6207;

	public static final String AVAILABILITY = "availability";
	public static final String CT = "ct";
	public static final String MID_COLUMN_NAME = "mid";
	public static final String LOCID = "locid";
	public static final String ERROR_CODE = "error_code";

	public static final int XENSERVER_VM_RUNNING = 6100;
	public static final int XENSERVER_VM_HALTED = 6101;
	public static final int XENSERVER_VM_PAUSED = 6102;
	public static final int XENSERVER_VM_SUSPENDED = 6103;
	public static final int XENSERVER_HOST_AUTHENTICATION_FAILED = 6104;
	public static final int XENSERVER_TOOL_NOT_INSTALLED_IN_VM = 6105;
	public static final int XENSERVER_HOST_UNAVAILABLE = 6106;

	// Traceroute monitor
	public static final int DC_TRACEROUTE_NOT_AVAILABLE = 6300;
	public static final int DC_TRACEROUTE_CMD_NOT_FOUND = 6301;
	public static final int DC_TRACEROUTE_CMD_NOT_SUPPORTED = 6302;
	public static final int DC_TRACEROUTE_EMPTY_AFTER_RETRY = 6303;
	public static final int DC_TRACEROUTE_ZERO_HOPS = 6304;
	public static final int DC_TRACEROUTE_LAST_HOP_EMPTY = 6305;
	public static final int DC_TRACEROUTE_LAST_HOP_ZERO_LATENCY = 6306;
	public static final int DC_UDP_NMAP_NOT_FOUND_FALLBACK_ICMP = 6307;
	public static final int DC_TRACEROUTE_PROBE_PARSE_ERROR = 6308;
	public static final int DC_TCP_IPV6_NOT_SUPPORTED_FALLBACK_ICMP = 6309;

	// Constants for RealBrowser Error Messages
	public static final int REALBROWSER_GENERIC_EXCEPTION = 9000;
	/**
	 * This shares the value 9001 with HOMEPAGE_XUL_FAILED_TO_GET_WINDOW, so the number alone does
	 * not tell which of the two was meant.
	 */
	public static final int REALBROWSER_TITLE_ASSERTION_FAILED = 9001;
	public static final int REALBROWSER_TEXT_ASSERTION_FAILED = 9002;
	public static final int REALBROWSER_SCRIPT_STEP_TIMEOUT = 9003;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_FRAME = 90024;
	public static final int REALBROWSER_UNABLE_TO_EDIT_ELEMENT = 90025;
	public static final int REALBORWSER_UNABLE_TO_LOCATE_WINDOW = 90026;
	public static final int REALBROWSER_TIMED_OUT_PAGE_LOAD = 9004;
	public static final int REALBROWSER_MODAL_DIALOG_PRESENT = 9005;
	public static final int REALBROWSER_ELEMENT_TIMEOUT = 9006;
	public static final int REALBROWSER_ALERT_NOT_PRESENT = 9007;
	public static final int REALBROWSER_STALE_ELEMENT_REFERENCE = 9008;
	public static final int REALBROWSER_NO_SUCH_WINDOW = 9009;
	public static final int REALBROWSER_ELEMENT_NOT_SCROLLABLE = 9010;
	public static final int REALBROWSER_SCRIPT_SYNTAX_ERROR = 9011;
	public static final int REALBROWSER_SCRIPT_TIMEOUT = 9012;
	public static final int REALBROWSER_INSTANCE_ERROR = 9013;
	public static final int REALBROWSER_OUT_OF_MEMMORY_ERROR = 9014;
	public static final int REALBROWSER_CRASH_ERROR = 9015;
	public static final int REALBROWSER_ELEMENT_CLICK_INTERCEPTED = 9016;
	/**
	 * Success is 0, outside the 9000 range that the failures here use.
	 */
	public static final int REALBROWSER_DC_SUCCESS = 0;
	public static final int REALBROWSER_CHROMEDRIVER_UPDATE = 9017;
	public static final int REALBROWSER_EDGEDRIVER_UPDATE = 9018;
	public static final int REALBROWSER_UNSUPPORTED_URL_PROTOCOL = 9019;
	public static final int REALBROWSER_TOTP_GENERATION_ERROR = 9020;

	/**
	 * These three reuse DC values: 5301 is also DC_CONNECT_ERR, 5306 is DC_DOMAIN_UNREACHABLE and
	 * 5314 is DC_NETWORK_ERROR. A stored code therefore matches both names.
	 */
	public static final int REALBROWSER_CONNECTION_ERROR = 5301;
	public static final int REALBROWSER_DNS_ERROR = 5306;
	public static final int REALBROWSER_NETWORK_ERROR = 5314;
	public static final int REALBROWSER_HTTP_ERROR_UNAUTHORIZED = 5403;
	public static final int REALBROWSER_HTTP_ERROR_NOTFOUND = 5404;
	public static final int REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR = 5405;
	public static final int REALBROWSER_HTTP_ERROR_BADREQUEST = 5406;
	public static final int REALBROWSER_HTTP_ERROR_SERVICE_UNAVAILABLE = 5415;

	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH = 5407;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH = 5408;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH = 5409;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH = 5410;
	public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH = 5411;
	public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH = 5412;
	public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH = 5413;
	public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH = 5414;

	public static final int PROBE_DOWN_ERROR = 8000;

	public static final int VMWARE_INVALID_LOGIN = 10001;
	public static final int VMWARE_REMOTE_EXCEPTION = 10002;
	public static final int VMWARE_MALFORMED_URL = 10003;
	public static final int VMWARE_APITYPE_FAILURE = 10004;
	public static final int VMWARE_EXCEPTION_OCCURED = 10005;
	public static final int VMWARE_POWER_OFF = 10006;
	public static final int VMWARE_NOTEXISTS = 10009;
	public static final int VCENTER_EXCEPTION_OCCURED = 10007;
	public static final int VCENTER_DATAPARSINGEXCEPTION = 10008;

	public static final int REDIS_AUTHENTICATION_FAILURE = 12000;
	public static final int REDIS_INVALID_PORT = 12001;
	public static final int REDIS_UNKNOWN_HOST = 12002;
	public static final int REDIS_CONNECTION_REFUSED = 12003;
	public static final int REDIS_SOCKET_TIMEOUT = 12004;
	public static final int REDIS_AUTHORIZATION_FAILURE = 12005;

	public static final int CASSANDRA_AUTHENTICATION_FAILURE = 12050;
	public static final int CASSANDRA_CONNECTION_REFUSED = 12051;

	public static final int MYSQL_UNKNOWN_HOST = 12100;
	public static final int MYSQL_SERVER_DOWN = 12101;
	public static final int MYSQL_UNKNOWN_DB = 12102;
	public static final int MYSQL_NOT_ALLOWED = 12103;
	public static final int MSQL_ACCESS_DENIED = 12104;
	public static final int MYSQL_NOT_CONNECTED = 12105;
	public static final int MYSQL_SLOWLOG_ACCESSDENIED = 12106;

	public static final int MEMCACHE_UNKNOWN_HOST = 12200;
	public static final int MEMCACHE_CONNECTION_REFUSED = 12201;
	public static final int MEMCACHE_SOCKET_TIMEOUT = 12202;
	public static final int MEMCACHE_CMD_ERROR = 12203;
	public static final int MEMCACHE_VALUE_NOT_STORED = 12204;
	public static final int MEMCACHE_PERSISTENCE_ERROR = 12205;

	public static final int MONGO_CONNECTION_REFUSED = 12400;
	public static final int MONGO_AUTHENTICATION_FAILURE = 12401;
	public static final int MONGO_SOCKET_TIMEOUT = 12402;
	public static final int MONGO_SSL_CONNECTION_REFUSED = 12403;

	public static final int POSTGRES_STATEMENT_ERROR = 12300;
	public static final int POSTGRES_UNKNOWN_HOST = 12301;
	public static final int POSTGRES_SERVER_DOWN = 12302;
	public static final int POSTGRES_HOST_PORT_ERROR = 12303;
	public static final int POSTGRES_SERVER_NOT_RUNNING = 12304;
	public static final int POSTGRES_ACCESS_DENIED = 12305;
	public static final int POSTGRES_DB_NOTAVAILABLE = 12306;
	public static final int POSTGRES_AUTH_ERROR = 12307;
	public static final int POSTGRES_HBA_AUTH_ERROR = 12308;
	public static final int POSTGRES_PORT_OUT_OF_RANGE = 12309;
	public static final int POSTGRES_TIME_OUT = 12310;

	// Constants for Monitortype
	public static final String URL = "URL";
	public static final String URLSEQ = "URL-SEQ";
	public static final String URLSEQURL = "URL-SEQURL";
	public static final String DNS = "DNS";
	public static final String SMTP = "SMTP";
	public static final String POP = "POP";
	public static final String IMAP = "IMAP";
	public static final String HOMEPAGE = "HOMEPAGE";
	public static final String PORT = "PORT";
	public static final String PORTPOP = "PORT-POP";
	public static final String PORTSMTP = "PORT-SMTP";
	public static final String PING = "PING";
	public static final String FTP = "FTP";
	public static final String TRACEROUTEMONITOR = "TRACEROUTE";
	public static final String SSL_CERT = "SSL_CERT";
	public static final String REALBROWSER = "REALBROWSER";
	public static final String SCREENSHOT = "SCREENSHOT";

	public static final String SOAP = "SOAP";

	// RCA
	public static final String RCA_FOR_CONNECTION_ERRORS = "P|T|TA|D";
	/**
	 * This is only the DNS code "D", a subset of RCA_FOR_CONNECTION_ERRORS. That list, "P|T|TA|D",
	 * is RCA_PING, RCA_TRACEROUTE, RCA_TRACEROUTE_ASN and RCA_DNS joined with "|".
	 */
	public static final String RCA_FOR_UNKNOWNHOST_ERRORS = "D";
	public static final String RCA_TRACEROUTE = "T";
	public static final String RCA_TRACEROUTE_ASN = "TA";
	public static final String RCA_PING = "P";
	public static final String RCA_DNS = "D";
	public static final String RCA_FOR_REALBROWSER_JSERRORS = "J";

	// IPTYPES
	public static final int INVALID_IP_TYPE = -1;
	/**
	 * The values do not follow source order: IPv4 only is 0, IPv6 only is 1, both is 2, and -1
	 * marks an invalid choice.
	 */
	public static final int USE_ONLY_IPV4 = 0;
	public static final int USE_IPV4_IPV6 = 2;
	public static final int USE_ONLY_IPV6 = 1;

	public static final int RCA_LOCATION_CHECK = 2;

	// FTP PROTOCOLS
	public static final String FTP_PROTOCOLS_FTP = "FTP";
	public static final String FTP_PROTOCOLS_SFTP = "SFTP";
	public static final String FTP_PROTOCOLS_SFTP_SSH = "FTP-SSH";
	public static final String FTP_PROTOCOLS_FTPS_SSL = "FTPS-SSL";
	public static final String FTP_PROTOCOLS_FTPS_TLS = "FTPS-TLS";

	public static final int FTP_MODE_EXPLICIT = 0;
	public static final int FTP_MODE_IMPLICIT = 1;

	public static final int TYPE_POP = 1;
	public static final int TYPE_IMAP = 2;

	/**
	 * This code and SSL_CONNECTION_ERROR (615) both appear as text in DC_S247_CONNECTION_ERRORS.
	 */
	public static final int URL_READ_TIME_OUT = 613;

	// Constants for DC
	public static final int DC_WAITFORNEXTPOLL = 4;
	public static final int DC_COMPLETED = 3;
	public static final int DC_STARTED = 2;
	public static final int DC_EXECUTING = 1;
	public static final int DC_NOTSTARTED = 0;

	// ProbeLog Status

	public static final String SUSPEND_MONITOR = "5";
	/**
	 * The monitor actions are numeric strings "5", "4" and "3". Most other actions here are their
	 * own names as text, and NETWORK_UPGRADE_PROBE is numeric too ("1500").
	 */
	public static final String ACTIVATE_MONITOR = "4";
	public static final String REMOVE_MONITOR = "3";
	public static final String DISABLE_AGENT_SERVICE = "DISABLE_AGENT_SERVICE";
	public static final String SUSPEND_PROBE = "SUSPEND_PROBE";
	public static final String ACTIVATE_PROBE = "ACTIVATE_PROBE";
	public static final String KILL_PROBE = "KILL_PROBE";
	public static final String UPGRADE_PROBE = "INITIATE_AGENT_UPGRADE";
	public static final String VIEW_LOGS = "VIEW_LOGS";
	public static final String NETWORK_UPGRADE_PROBE = "1500";
	public static final String DOWNLOAD_LOGS = "DOWNLOAD_LOGS";
	public static final String POLL_NOW = "POLL_NOW";
	public static final String PATCH_UPDATE_PROBE = "PATCH_UPDATE_PROBE";
	public static final String WMS_REINITIALIZE = "WMS_REINITIALIZE";
	public static final String ENABLE_MODULE = "ENABLE_MODULE";
	public static final String DISABLE_MODULE = "DISABLE_MODULE";

	public static final int FTP_CONNECTION_MODE_ACTIVE = 0;
	public static final int FTP_CONNECTION_MODE_PASSIVE = 1;

	/**
	 * A pipe-separated address list; REMOTEAGENT_IPS below joins it with the two gateway lists.
	 */
	public static final String OFFICE_IPS = "203.0.113.1|203.0.113.2|203.0.113.3|203.0.113.4|203.0.113.5|203.0.113.6"
			+ "|203.0.113.7|203.0.113.8|203.0.113.9|203.0.113.10|203.0.113.11|203.0.113.12|203.0.113.13"
			+ "|203.0.113.14|203.0.113.15|203.0.113.16|203.0.113.17|203.0.113.18|203.0.113.19|203.0.113.20"
			+ "|203.0.113.21|172.31.255.2|203.0.113.22|203.0.113.23|127.0.0.1|172.20.7.45|";

	// Gateway IPs
	public static final String SITE24X7_GATEWAY_IPS = "203.0.113.24|203.0.113.25";
	public static final String DC2_REQUEST_IPS = "203.0.113.26|203.0.113.27";

	/**
	 * Three pipe-separated lists joined with "|". Since every part is a constant, the result is
	 * itself a compile-time constant.
	 */
	public static final String REMOTEAGENT_IPS = OFFICE_IPS + "|" + SITE24X7_GATEWAY_IPS + "|" + DC2_REQUEST_IPS;
	public static final String FREEUSER = "FREEUSER";
	public static final String EVALUSER = "EVAL_USER";
	public static final String PEUSER = "PEUSER";
	public static final String ENTUSER = "ENTUSER";
	public static final String PACKAGE_USER = "PACKAGE_USER";
	public static final String SMTP_DEBUG_EMAILID = "smtp.debug@mail.example";
	public static final String URL_PARAM_TYPE_JSON = "JSON";
	public static final String URL_PARAM_TYPE_MIME = "MIME";
	public static final String URL_PARAM_TYPE_DEFAULT = "OTHERS";

	public static final int SEQUENCE_SEVERITY_CRITICAL = 0;
	public static final int SEQUENCE_SEVERITY_NONCRITICAL = 1;

	public static final int DC_S247_NETWORK_ERROR = 2104;
	/**
	 * A pipe-separated list of numeric codes held as text. Several match constants in this class,
	 * such as 5301 (DC_CONNECT_ERR), 5319 (DC_READ_TIMEOUT), 613 (URL_READ_TIME_OUT) and 615
	 * (SSL_CONNECTION_ERROR).
	 */
	public static final String DC_S247_CONNECTION_ERRORS = "5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615";

	/**
	 * These browser codes feed getRbmUserAgent, where only 2 and 4 select the Chrome/Edge user
	 * agent and all others get the Firefox one.
	 */
	public static final int REALBROWSER_FIREFOX = 1;
	public static final int REALBROWSER_CHROME = 2;
	public static final int REALBROWSER_IE = 3;
	public static final int REALBROWSER_EDGE = 4;
	public static final int REALBROWSER_PAGELOADTIMEOUT = 60;
	public static final int REALBROWSER_THINKTIME = 10;

	public static final String HTTP_HEAD = "H";
	public static final String HTTP_GET = "G";
	public static final String HTTP_POST = "P";
	public static final String HTTP_PUT = "U";
	public static final String HTTP_DELETE = "D";
	public static final String HTTP_PATCH = "A";

	public static final String REQUEST_BODY_FORM = "F";
	public static final String REQUEST_BODY_TEXT = "T";
	public static final String REQUEST_BODY_XML = "X";
	public static final String REQUEST_BODY_JSON = "J";

	public static final String REQUEST_BODY_MULTIPART="M";
	/**
	 * RESPONSE_TYPE_XML and RESPONSE_TYPE_JSON reuse the letters of REQUEST_BODY_XML and
	 * REQUEST_BODY_JSON, so a letter names a format only together with the field it came from.
	 */
	public static final String RESPONSE_TYPE_XML = "X";
	public static final String RESPONSE_TYPE_JSON = "J";
	public static final String RESPONSE_TYPE_ATTRIBUTE = "A";

	// File upload monitors
	public static final String SUPPORTED_FILES_FOR_UPLOAD = ".*\\.(p12|pfx|zip\\.gz|txt|json|zip|tar\\.gz|tar\\.xz)$";
	/**
	 * With String.matches, the whole file name must fit the pattern above. "cert.pfx" and
	 * "logs.tar.gz" match, while "logs.gz" and "CERT.PFX" do not, because the extensions are
	 * listed in lowercase and matching is case-sensitive.
	 */
	public static final String FILE_UPLOAD_MIME_TYPE_P12="application/x-pkcs12";
	public static final String FILE_UPLOAD_MIME_TYPE="multipart/form-data";
	/**
	 * 2000000 is a decimal count, not a multiple of ONE_MB_IN_BYTES; 2 * 1048576 would be 2097152.
	 */
	public static final int MULTIPART_FORM_DATA_SIZE = 2000000;
	public static final int MULTIPART_FILE_COUNT = 5;

	public static final String SSL_VERSION_SSLV3 = "SSLv3";
	/**
	 * TLSv1 and TLSv1.0 are separate strings for the same protocol version; the standard JSSE name
	 * is "TLSv1".
	 */
	public static final String SSL_VERSION_TLS1 = "TLSv1";
	public static final String SSL_VERSION_TLS1_0 = "TLSv1.0";
	public static final String SSL_VERSION_TLS1_1 = "TLSv1.1";
	public static final String SSL_VERSION_TLS1_2 = "TLSv1.2";
	public static final String SSL_VERSION_TLS1_3 = "TLSv1.3";

	public static final String HTTP_1 = "H1.1";
	public static final String HTTP_2 = "H2";
	public static final String HTTP_NEGOTIATE = "auto";

	public static final String PUBLICKEYFILENAME = "site24x7-agent-public.key";
	public static final String IGNORE_DC = "IDC";
	public static final int SSL_CONNECTION_ERROR = 615;

	// Probe DC status Const
	public static final int PROBE_PLUGIN_DOWN = 0;
	public static final int PROBE_PLUGIN_UP = 1;
	public static final int PROBE_PLUGIN_STARTING = 2;
	public static final int PROBE_PLUGIN_DISABLED = 6;
	public static final int PROBE_PLUGIN_ENABLED = 7;
	/**
	 * Same text as ATTR_NODATA.
	 */
	public static final String ATR_NODATA = "N.D";

	// EUM Property Keys
	public static String baseURL = "/api/1";

	/**
	 * The flag means "limited response", so false selects the full response and true the limited
	 * one.
	 */
	public static final boolean URLDC_FULLRESPONSE = false;
	public static final boolean URLDC_LIMITEDRESPONSE = true;

	public static final String CLIENT_CERT_P12_EXTENSION = ".p12";
	public static final String CLIENT_CERT_PFX_EXTENSION = ".pfx";

	// real browser authentication status
	public static final String AUTH_PASSED = "passed";
	public static final String AUTH_FAILED = "failed";
	/**
	 * These text codes use "0" for up and "1" for down, the reverse of AVAILABLE (1) and
	 * UNAVAILABLE (0) above.
	 */
	public static final String SCRIPT_AVAILABILITY_UP="0";
	public static final String SCRIPT_AVAILABILITY_DOWN="1";

	public static final int KDC_UNABLE_TO_REACH = 5800;
	public static final int KDC_INVALID_PASSWORD = 5801;
	public static final int KDC_INVALID_PRINCIPAL = 5802;

	/**
	 * Same value as MILLISECOND_NANO.
	 */
	public static final long MILLI_IN_NANO_SECONDS = 1000000L;

	public static final long ONE_MB_IN_BYTES = 1024L * 1024L; // 1048576
	public static final long TEN_MB_IN_BYTES = 10L * ONE_MB_IN_BYTES; // 10485760 (10 MB)
	/**
	 * 5 * 1048576 = 5242880 bytes.
	 */
	public static final long FIVE_MB_IN_BYTES = 5L * ONE_MB_IN_BYTES;

	public static final int DC_CONNECTION_RESET_ON_SSL_HANDSHAKE = 5322;
	public static final int DC_READ_TIMEOUT_ON_SSL_HANDSHAKE = 5323;
	public static final int DC_CLIENT_CERT_EXPIRED = 5702;

	/**
	 * A plain HashSet that starts empty; nothing in this class adds to it.
	 */
	public static Set<String> publicDnsResolversSet = new HashSet<String>();

	static {
		// The list gets its two entries before anything else in the block, so both names are
		// present once the class is initialized.
		SYSTEM_PROPERTIES.add("jdk.serialFilter");
		SYSTEM_PROPERTIES.add("java.io.tmpdir");
		// Declared outside the try so the finally below can close it. It stays null when
		// geckoprops.conf does not exist.
		FileInputStream fileInputStream = null;
		Properties props = new Properties();
		try {
			// Checked first so that log, used by every catch below, already routes to the RBM
			// logger. Only the exact lowercase text "true" counts.
			if (System.getProperty("realBrowserAgent") != null
					&& ("true".equals(System.getProperty("realBrowserAgent")))) {
				isRBMProcess = true;
			}

			// System.getProperty returns null when eum.home is unset, and concatenation then gives
			// a path starting with "null". Such a path normally does not exist, which leaves every
			// default in place.
			File file = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator
					+ "geckoprops.conf");
			// A missing file is not an error. Every setting keeps its initializer value, and only
			// the timeout clamp and loadOOMThresholds below still run.
			if (file.exists()) {
				fileInputStream = new FileInputStream(file);
				props.load(fileInputStream);
				// Each key is applied only when present, so an absent key keeps its default rather
				// than becoming null.
				if (props.getProperty("edgeDriverPath") != null) {
					Constants.edgeDriverPath = props.getProperty("edgeDriverPath");
				}
				if (props.getProperty("firefoxHeadlessMode") != null) {
					// Boolean.valueOf gives true only for "true" in any letter case. Any other
					// text, such as "yes" or "1", turns headless mode off.
					Constants.firefoxHeadlessMode = Boolean.valueOf(props.getProperty("firefoxHeadlessMode"));
				}
				if (props.getProperty("chromeDriverPath") != null) {
					Constants.chromeDriverPath = props.getProperty("chromeDriverPath");
				}
				if (props.getProperty("displayVariable") != null) {
					Constants.displayVariable = props.getProperty("displayVariable");
				}
				if (props.getProperty("chromeEdgeHeadlessMode") != null) {
					Constants.chromeEdgeHeadlessMode = Boolean.valueOf(props.getProperty("chromeEdgeHeadlessMode"));
				}
				if (props.getProperty("useCustomUserAgent") != null) {
					Constants.useCustomUserAgent = Boolean.valueOf(props.getProperty("useCustomUserAgent"));
				}
				if (props.getProperty("rbmScriptTimeout") != null) {
					try {
						// A value that fails to parse is logged and the 600000 default stays. The
						// clamp below then applies to whatever value was kept.
						Constants.rbmScriptTimeout = Long.parseLong(props.getProperty("rbmScriptTimeout"));
					} catch (Exception ex) {
						log("Exception while parsing rbmScriptTimeout - Exception - " + Util.getStackTrace(ex));
					}
				}

				if (props.getProperty("createBrowserProfileUnderEUMAgentFolder") != null) {
					Constants.createBrowserProfileUnderEUMAgentFolder = Boolean
							.valueOf(props.getProperty("createBrowserProfileUnderEUMAgentFolder"));
				}
				if (props.getProperty("rbmFilesRetentionPeriodInDays") != null) {
					try {
						// Values outside 1 to 90 are dropped without logging. So "0" or "120" keep
						// the 5-day default, while "30" sets 30.
						final long tempPeriodInDays = Long
								.parseLong(props.getProperty("rbmFilesRetentionPeriodInDays"));
						// min 1 day and max 90 days
						if (tempPeriodInDays >= 1L && tempPeriodInDays <= 90L) {
							Constants.rbmFilesRetentionDays = tempPeriodInDays;
						}
					} catch (Exception ex) {
						log("Exception while parsing rbmFilesRetentionPeriodInDays - Exception - "
								+ Util.getStackTrace(ex));
					}
				}
			}

			// rbmScriptTimeout is at least 10 Minutes
			if (Constants.rbmScriptTimeout < 600000L) {
				// Example: 300000 becomes 600000, 2400000 becomes 1800000, and 900000 is kept.
				// This runs whether or not geckoprops.conf existed.
				Constants.rbmScriptTimeout = 600000L;

				// check if the Script Timeout is greater than 30 Min then make it as 30 Min.
			} else if (Constants.rbmScriptTimeout > 1800000L) {
				Constants.rbmScriptTimeout = 1800000L;
			}
			// This call comes after isRBMProcess is known, which decides whether
			// EUMServer.properties is read at all. If props.load above throws, both the clamp and
			// this call are skipped and the OOM defaults stay.
			loadOOMThresholds();
		} catch (Exception ex) {
			// Caught failures are only logged. The class still finishes initializing with whatever
			// values were set before the exception.
			log("Exception while upating the geckoprops.conf file props in cache : Error - " + Util.getStackTrace(ex));
		} finally {
			// Closing in finally releases the file handle on both the success path and the failure
			// path.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception ex) {
				// A failed close is logged and does not stop class initialization.
				log("Exception while closing the fileInputStream : Error - " + Util.getStackTrace(ex));
			}
		}

	}

	/**
	 * Reads eum.oom.restart.count and eum.oom.restart.duration.minutes from EUMServer.properties,
	 * and skips the file entirely in the RBM process. Integer.parseInt throws
	 * NumberFormatException on non-numeric text, and the catch below logs it and skips any key not
	 * yet read. A bad count leaves both defaults, while a bad duration keeps a count already
	 * parsed.
	 */
	private static void loadOOMThresholds() {
		FileInputStream fileInputStream = null;
		try {
			File eumProps = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator
					+ "EUMServer.properties");

			if (eumProps.exists() && (!isRBMProcess)) {
				Properties props = new Properties();
				fileInputStream = new FileInputStream(eumProps);
				props.load(fileInputStream);

				// By Default Count Threshold is 5. max 100, min 1.
				if (props.getProperty("eum.oom.restart.count") != null) {
					oomeCount = Integer.parseInt(props.getProperty("eum.oom.restart.count"));
					// The bounds are asymmetric: below 1 resets to the default 5 rather than to 1,
					// while above 100 clamps to 100. For example, 0 gives 5 and 250 gives 100.
					if (oomeCount < 1) {
						oomeCount = 5;
					}
					if (oomeCount > 100) {
						oomeCount = 100;
					}
				}

				// By Default Duration Threshold is 30. max 1440 min(24 hrs), min 1 min.
				if (props.getProperty("eum.oom.restart.duration.minutes") != null) {
					oomeDuration = Integer.parseInt(props.getProperty("eum.oom.restart.duration.minutes"));
					// Same pattern in minutes: 0 or -10 gives 30, 2000 gives 1440 (24 hours), and
					// 60 stays 60.
					if (oomeDuration < 1) {
						oomeDuration = 30;
					}
					if (oomeDuration > 1440) {
						oomeDuration = 1440;
					}
				}
			}
		} catch (Exception ex) {
			log("loadOOMThresholds :: Exception while loading the OOM Thresholds from EUMServer.properties file : Error - "
					+ ex.getMessage());
			// Besides logging only the message, this prints the full stack trace to standard
			// error.
			ex.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception ex) {
				log("loadOOMThresholds :: Exception while closing the fileInputStream : Error - "
						+ Util.getStackTrace(ex));
			}
		}
	}

	/**
	 * The logger is chosen from isRBMProcess, so a message logged before that flag is set goes to
	 * EUMLog. The static block sets the flag as its first step, before any call here.
	 */
	private static void log(String msg) {
		if (isRBMProcess) {
			RBMLog.logError(msg);
		} else {
			EUMLog.log("console", msg);
		}
	}

	public static String getEdgeDriverPath() {
		return edgeDriverPath;
	}

	/**
	 * Each setter replaces the shared value for every caller at once.
	 */
	public static void setEdgeDriverPath(String edgeDriverPath) {
		Constants.edgeDriverPath = edgeDriverPath;
	}

	public static boolean isFirefoxHeadlessMode() {
		return firefoxHeadlessMode;
	}

	public static void setFirefoxHeadlessMode(boolean firefoxHeadlessMode) {
		Constants.firefoxHeadlessMode = firefoxHeadlessMode;
	}

	public static boolean isChromeEdgeHeadlessMode() {
		return chromeEdgeHeadlessMode;
	}

	public static void setChromeEdgeHeadlessMode(boolean chromeEdgeHeadlessMode) {
		Constants.chromeEdgeHeadlessMode = chromeEdgeHeadlessMode;
	}

	public static String getChromeDriverPath() {
		return chromeDriverPath;
	}

	public static void setChromeDriverPath(String chromeDriverPath) {
		Constants.chromeDriverPath = chromeDriverPath;
	}

	public static String getDisplayVariable() {
		return displayVariable;
	}

	public static void setDisplayVariable(String displayVariable) {
		Constants.displayVariable = displayVariable;
	}

	public static long getRbmScriptTimeout() {
		return rbmScriptTimeout;
	}

	/**
	 * Accepts any value, including values outside the 10 to 30 minute range that the static block
	 * enforces.
	 */
	public static void setRbmScriptTimeout(long rbmScriptTimeout) {
		Constants.rbmScriptTimeout = rbmScriptTimeout;
	}

	public static String getDefaultTimeZone() {
		return defaultTimeZone;
	}

	public static void setDefaultTimeZone(String defaultTimeZone) {
		Constants.defaultTimeZone = defaultTimeZone;
	}

	/**
	 * os.name is a standard JVM property. After lowercasing, names such as "Windows 10" or
	 * "Windows Server 2019" contain "windows".
	 */
	public static boolean isWindows() {
		String osName = System.getProperty("os.name").toLowerCase();
		return osName.contains("windows");
	}

	public static boolean isRBMProcess() {
		return isRBMProcess;
	}

	/**
	 * Always between 1 and 100: there is no setter, and loadOOMThresholds range-checks every value
	 * it assigns.
	 */
	public static int getOomeCount() {
		return oomeCount;
	}

	/**
	 * Always between 1 and 1440 minutes, for the same reason as the count.
	 */
	public static int getOomeDuration() {
		return oomeDuration;
	}
}
