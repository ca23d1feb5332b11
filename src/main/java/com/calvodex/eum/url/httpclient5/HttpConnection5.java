/*
 * Wraps an Apache HttpClient 5 async client behind the HttpClientInterface request API. Callers
 * first set the target URL, timeouts, authentication, proxy, DNS and protocol options. A verb
 * method such as Get, Post, Put or Delete then builds a SimpleHttpRequest and passes it to
 * sendRequest. sendRequest resolves the host itself (forced IPs, configured name servers,
 * iterative or public resolvers, with retries) and stores the addresses in the shared
 * HttpClientContextH5. It then executes with this object as the callback, waits up to dcTimeout
 * and turns failures into exceptions or synthetic status codes, and constructResponeObject builds
 * a Response from the timestamps, headers, cookies and tried IPs the context recorded. setContext
 * must run before most setters and before any request, because it creates the context and obtains
 * a client: "default", "probe" and client-certificate contexts get a new client, while other
 * contexts share one cached per context and version policy in a static map.
 */
package com.calvodex.eum.url.httpclient5;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.dns.util.DomainResolver;
import com.calvodex.eum.exception.CustomSSLException;
import com.calvodex.eum.exception.CustomURLException;
import com.calvodex.eum.url.datacollection.Krb5Config;
import com.calvodex.eum.url.httpclient.Cookie;
import com.calvodex.eum.url.httpclient.HttpClientConfiguration;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.RedirectException;
import org.apache.hc.client5.http.RouteInfo;
import org.apache.hc.client5.http.SystemDefaultDnsResolver;
import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestProducer;
import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.KerberosConfig;
import org.apache.hc.client5.http.auth.KerberosCredentials;
import org.apache.hc.client5.http.auth.MalformedChallengeException;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.ChainElement;
import org.apache.hc.client5.http.impl.DefaultConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import org.apache.hc.client5.http.impl.DefaultUserTokenHandler;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClientBuilder;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.BasicScheme;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.DigestSchemeFactory;
import org.apache.hc.client5.http.impl.auth.KerberosSchemeFactory;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.auth.SPNegoSchemeFactory;
import org.apache.hc.client5.http.protocol.RequestAddCookies;
import org.apache.hc.client5.http.protocol.ResponseProcessCookies;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpVersion;
import org.apache.hc.core5.http.MalformedChunkCodingException;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.TruncatedChunkException;
import org.apache.hc.core5.http.config.Lookup;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.http.message.RequestLine;
import org.apache.hc.core5.http.protocol.HttpProcessor;
import org.apache.hc.core5.http.protocol.HttpProcessorBuilder;
import org.apache.hc.core5.http.protocol.ResponseDate;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.http2.H2CorruptFrameException;
import org.apache.hc.core5.http2.H2StreamResetException;
import org.apache.hc.core5.http2.HttpVersionPolicy;
import org.apache.hc.core5.http2.protocol.H2RequestConnControl;
import org.apache.hc.core5.http2.protocol.H2RequestContent;
import org.apache.hc.core5.http2.protocol.H2RequestTargetHost;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.net.URIAuthority;
import org.apache.hc.core5.net.URLEncodedUtils;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.reactor.IOReactorConfig;
import org.apache.hc.core5.reactor.IOReactorStatus;
import org.apache.hc.core5.reactor.ssl.TlsDetails;
import org.apache.hc.core5.util.TextUtils;
import org.apache.hc.core5.util.Timeout;
import org.apache.hc.core5.util.TimeoutValueException;
import org.apache.http.client.utils.URIUtils;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.xbill.DNS.Address;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class HttpConnection5 implements HttpClientInterface, FutureCallback<SimpleHttpResponse>
{
	/**
	 * Scheme, host and port of the request target, set by setURL; its host name is what DNS
	 * resolution and execute use, and its port is -1 when the URL gave none.
	 */
	private HttpHost target						 = null;
	/**
	 * Raw URL string as passed to setURL; the body-carrying verb methods re-parse this string
	 * instead of using target, and Response reports it as the original and fallback effective URL.
	 */
	private String originalURL					 = "";
	private Logger logger						 = Logger.getLogger("URL");
	/**
	 * When false, sendRequest does not copy the body bytes into the Response, although the
	 * response is still consumed.
	 */
	private boolean readContent 				 = true;
	/**
	 * Holds connection options; setConnectionProperties casts its known keys, and the DNS retry
	 * paths read "currentstatus", "loccurrentstatus" and "discovery" from it directly, while
	 * setContext reads "ioThread".
	 */
	private Properties conProp 					 = new Properties();
	public String execContext 					 = "";
	
	/**
	 * Form body type with an explicit UTF-8 charset, used by the form-data variants of Post,
	 * Patch, Delete and customHTTPMethod.
	 */
	public static final ContentType FORM_URL_ENCODED_UTF_8 = ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), StandardCharsets.UTF_8);

	/**
	 * Passed as the preferred target authentication schemes on every request, so when a server
	 * offers several challenges the order here decides which one is answered first.
	 */
	private static final List<String> AUTH_SCHEME_PRIORITY = Collections
	.unmodifiableList(Arrays.asList("Digest", "Basic", "NTLM", "Negotiate", "Kerberos"));

	private long diffStartTime 					 = -1l;
	
	/**
	 * Set at the end of sendRequest from the request start, the last byte or current time, DNS
	 * time and any wait time, and then copied into the Response by constructResponeObject.
	 */
	private long responseTime 					 = 0;
	
	/**
	 * Socket timeout in seconds; it is read only when setContext builds the client configuration,
	 * so changing it after setContext does not affect the client already obtained.
	 */
	private int sotimout 						 = 30;
	
	/**
	 * Name servers added by setNameServer in call order; sendRequest tries index 0 first and walks
	 * the rest only when resolution fails.
	 */
	public List<String> nameServers				 = new ArrayList<String>();
	
	/**
	 * Byte limit handed to the response consumer and the context; the "probe" context lowers it to
	 * 50 MB inside setContext, which overwrites any earlier setDownloadSize call.
	 */
	private long downloadSize					 = 100l*1024*1024;	// 100MB
	
	/**
	 * Copied into the context by setContext; the public includeStreamReadInLastByte method writes
	 * the context directly and leaves this field unchanged.
	 */
	private boolean includeStreamReadInLastByte  = Boolean.TRUE;
	
	/**
	 * Comma-separated cipher suite list that setContext stores in the context under
	 * "retryCipherSuites" for the TLS layer to read.
	 */
	private static final String ECC_DISABLED_CIPHERSUITES = "TLS_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA,SSL_RSA_WITH_RC4_128_SHA,SSL_RSA_WITH_3DES_EDE_CBC_SHA,SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,SSL_RSA_WITH_RC4_128_MD5,TLS_EMPTY_RENEGOTIATION_INFO_SCSV";
	
	/**
	 * Chooses both the cached client key (context plus policy name) and the HTTP version stamped
	 * on each request; FORCE_HTTP_1 unless useHTTPProtocol changes it.
	 */
	private HttpVersionPolicy httpVersionPolicy  = HttpVersionPolicy.FORCE_HTTP_1;
	
	/**
	 * Null means no per-host TLS version is stored; otherwise sendRequest writes it to the context
	 * as "tls-version-" plus the host name.
	 */
	private String tlsVersion 					 = null;
	
	/**
	 * Client-certificate key managers; a non-null value makes isSeparateH5ClientNeeded return
	 * true, so the instance gets its own client instead of a cached one.
	 */
	private KeyManagerFactory kmf 				 = null;

	private boolean isKerberosEnabled 			 = false;
	
	private boolean printLogs 					 = Boolean.FALSE;
	
	private boolean printBasicLogs 					 = Boolean.TRUE;
	
	private boolean isProxyRequired 			 = false;
	
	private String proxyHost 					 = "";
	
	private boolean retry 						 = false;
	
	/**
	 * Address family choice: 0 keeps only IPv4 results and shuffles them, any other value sorts a
	 * mixed list, and 1 also triggers an extra AAAA lookup when the system resolver returns no
	 * IPv6 address.
	 */
	private int ip_type 						 = 2;
	
	/**
	 * Comma-separated addresses that replace normal DNS when non-empty; an entry starting with
	 * "domain:" resolves the name that follows instead.
	 */
	private String forcedIPs 					 = "";
	
	private boolean useDNSCache 				 = Boolean.TRUE;
	
	private boolean nsEnabled 					 = false;
	
	private String ntlmdomain 					 = "";
	
	/**
	 * Last address in the context's tried-IP list after a request, so after redirects or
	 * connection failover it is the final address used.
	 */
	public String resolvedIP 					 = "";
	
	/**
	 * DNS duration in milliseconds, -1 until a resolution records it; it is added to responseTime
	 * only when positive.
	 */
	private long dnsResolveTime 				 = -1;
	
	/**
	 * Shared builder that keeps state across requests: the proxy set by setProxyDetails stays on
	 * it, and sendRequest sets the remaining options on it again before each build.
	 */
	private RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
	
	private CloseableHttpAsyncClient httpAsyncClient = null;
	
	/**
	 * Connect timeout in milliseconds applied per request through the request config, unlike
	 * sotimout which is fixed when the client is built.
	 */
	private long conTimeout 					 = 10000;
	
	private boolean handle_redirects 			 = true;
	
	private int redirection_limit 				 = 10;
	
	private boolean allowCircularRedirect 		 = Boolean.TRUE;
	
	private String uniqueId   					 = "-1";
	
	/**
	 * Milliseconds sendRequest waits on the execution future before it falls back to whatever the
	 * consumer has read so far.
	 */
	private int dcTimeout 						 = 100000;
	
	/**
	 * Null until setContext; most setters and every request write attributes into it, so calling
	 * them earlier fails with a NullPointerException.
	 */
	private HttpClientContextH5 httpClientContextH5 = null;
	
	/**
	 * Written by the request thread and by the failed callback on an I/O thread, hence volatile;
	 * sendRequest resets it to null before each execution.
	 */
	private volatile Exception thrownException 			 =	null;
	
	/**
	 * Written by the completed callback and by the future result, and reset before each execution
	 * so a previous response is never reported again.
	 */
	private volatile SimpleHttpResponse simpleHttpResponse 	 =	null;
	
	/**
	 * Cookie wrappers rebuilt from the context cookie store after each request; getCookies builds
	 * it lazily if no request has run yet.
	 */
	private List<Cookie> tempCookies 			 = null;
	
	/**
	 * Snapshot of the context event list, taken after DNS and again after the request so that
	 * failures still expose the events gathered so far.
	 */
	private List<String> eventTimeLine 			 = null;
	
	private int dnsTimeout 						 = 10;
	
	private boolean isALPNRequested 			 = Boolean.FALSE;

	private boolean useALPN 					 = Boolean.TRUE;
	
	private boolean portLessHostCheck 			 = false;
	
	private String nameServerUsed 				 = "";
	
	/**
	 * Set when a resolver found only an alias and no addresses; doIterQueryResolveRetry requires
	 * it before it retries with an iterative query.
	 */
	private boolean isNameServerProvideCNAMEOnly  = false;
	
	private String mid 						= "-1";
	
	private boolean encodeRequestParams 		 = Boolean.TRUE;
	
	/**
	 * Addresses as resolved, captured before the IPv4 filter and ordering, and returned by
	 * getDomainIps.
	 */
	private InetAddress domainIps[];
	
	public static float version 				 = 5.0f;
	
	public static final ContentType DEFAULT_UTF_8 = ContentType.create("text/plain", StandardCharsets.UTF_8);
	
	/**
	 * Body type for the raw-body methods, taken from the most recent Content-Type header seen by
	 * addHeaders; it is not reset between requests, so a later request without that header reuses
	 * the previous type.
	 */
	private ContentType contentType 			 = DEFAULT_UTF_8;
	
	/**
	 * Passed to the response consumer together with the download limit; -1 unless the connection
	 * properties give "gzipExtractLimit".
	 */
	private int gzipExtractLimit 				 = -1;
	
	private boolean isGzipRespRequired;
	
	private boolean isHttpClientAlive 			 = false;
	
	private boolean isIterativeQuery 			 = false;
	
	private boolean isChallengeBasedBasicAuth 	 = true;
	
	/**
	 * Holds the preemptive Basic scheme when challenge-based auth is off; sendRequest then adds
	 * the Authorization header itself on every request.
	 */
	private BasicScheme basicAuthScheme 		 = null;
	
	/**
	 * Set only on connect failures (host connect or connect timeout) before the exception is
	 * thrown, so getResponse can return the timing data gathered up to the failure.
	 */
	private Response tempRsp 					 = null;
	
	private static final String CLIENT_VERSION = "5.0";
	
	/**
	 * Headers added after the per-call headers on every request, so a default Content-Type
	 * overrides one given per call when contentType is derived.
	 */
	NVPair defaultHeaders[] 					 = null;
	
	/**
	 * Clients shared across instances, keyed as context name plus "-" plus policy name, for
	 * example "monitor-FORCE_HTTP_2"; removeHttpClient5 closes and removes them.
	 */
	private static ConcurrentHashMap<String,CloseableHttpAsyncClient> clientMapH5 = new ConcurrentHashMap<String,CloseableHttpAsyncClient>();
	
	/**
	 * Static map of contexts keyed by context name; removeContext5 drops entries from it.
	 */
	private static ConcurrentHashMap<String, HttpClientContextH5> contextMapH5 = new ConcurrentHashMap<String, HttpClientContextH5>();

	/**
	 * All three policy names, used by removeHttpClient5 to clear every cached client of a context
	 * when no policy is given.
	 */
	private static final String[] HTTP5_VERSION_POLICIES = { HttpVersionPolicy.FORCE_HTTP_1.name(), HttpVersionPolicy.FORCE_HTTP_2.name(),
			HttpVersionPolicy.NEGOTIATE.name() };
	
	/**
	 * Constructor
	 * @param url The URL string like http://localhost
	 * @exception Never throws exception. Any error in URL parsing will be recorded in the LOG.
	 * 
	 */
	public HttpConnection5(String url)
	{
		super();
		// setURL logs parse errors instead of throwing, so a malformed URL leaves target null and
		// later requests fail when they read its host name.
		setURL(url);
	}
	
	/**
	 * 
	 * @param prot
	 * @param host
	 * @param port
	 */
	public HttpConnection5(String prot, String host, int port) {
		super();
		this.target = new HttpHost(prot, host, port);
		// The host built from the parts is turned into a string and parsed again by setURL, which
		// also fills originalURL.
		setURL(target.toURI());
	}
	
	/**
	 * Sets logger for logging.
	 * @param logger
	 */
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * Sets URL
	 * @param url URL String like http://localhost/index.html$server.log.1
	 */
	@Override
	public void setURL(String url)
	{
		// Stored before parsing, even for null or unparsable input, so responses always report
		// exactly what the caller passed.
		originalURL = url;
		try
		{
			if (url != null)
			{
				// java.net.URL rejects unknown protocols here, and the resulting exception is only
				// logged.
				URL targetURL = new URL(url);
				int port = -1;
				if (targetURL.getPort() != -1) {
					port = targetURL.getPort();
				}
				target = new HttpHost(targetURL.getProtocol(), targetURL.getHost(), port);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception while setting the URL :\n" +Util.getStackTrace(e)); 
		}
	}
	
	/**
	 * Sets NTLM domain. Takes preference over system property 'ntlm.domain'
	 * @param ntlmmdomain
	 * 
	 */
	public void setNtlmDomain(String ntlmmdomain)
	{
		this.ntlmdomain = ntlmmdomain;
	}
	
	/**
	 * Sets Proxy Details to use. Sets proxy authentication information internally also.<br>
	 * If proxy authentication needed, NTLM domain may taken from system property proxy.ntlm.domain. You may also 
	 * include domain in the proxyUser in "domain\\uername" format. 
	 * This will be split and will take domainname and username.
	 * @param host Proxy Hostname. It may be IP also.
	 * @param port Proxy port.
	 * @param proxyUser Proxy Username
	 * @param proxyPassWord Password
	 * 
	 */
	@Override
	public void setProxyDetails(String host, int port, String proxyUser, String proxyPassWord)
	{
		// The flag makes sendRequest resolve the proxy host instead of the target host, so the DNS
		// timing reflects the proxy.
		isProxyRequired = true;
		proxyHost 		= host;
		// The two-argument HttpHost takes the default scheme, so the proxy is reached over plain
		// HTTP whatever the target scheme is.
		HttpHost proxy 	= new HttpHost(host, port);
		if (proxyUser != null && !proxyUser.isEmpty() && proxyPassWord != null && !proxyPassWord.isEmpty()) {
			String domain = System.getProperty("proxy.ntlm.domain");
			if (proxyUser != null && proxyUser.indexOf('\\') != -1)
			{
				String[] userdomainName = proxyUser.split("\\\\");
				domain = userdomainName[0];
				proxyUser = userdomainName[1];
			}
			BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(proxyUser, proxyPassWord.toCharArray());
			// Digest and Basic credentials are scoped to this proxy host and port only, so they
			// are never sent to the target server.
			credsProvider.setCredentials(new AuthScope(null, host, port, null, "digest"), creds);
			credsProvider.setCredentials(new AuthScope(null, host, port, null, "basic"), creds);
			if(domain == null)
			{
				domain = "";
			}
			String wkStat = System.getProperty("proxy.ntlm.workstation");
			if(wkStat == null)
			{
				wkStat = "";
			}
			// NTLM needs a workstation and a domain; missing system properties become empty
			// strings rather than null.
			NTCredentials ntcreds = new NTCredentials(proxyUser, proxyPassWord.toCharArray(), wkStat, domain);
			credsProvider.setCredentials(new AuthScope(null, host, port, null, "ntlm"), ntcreds);
			// Replaces any credentials provider already on the context, so target credentials set
			// earlier through setTargetAuthDetails are dropped; call this first and then set the
			// target credentials.
			httpClientContextH5.setCredentialsProvider(credsProvider);
		}
		// Stored as a context attribute for the connection layer; nothing in this class reads it.
		httpClientContextH5.setAttribute("donotproxyfor", "192.168");
		// Put on the shared request config builder, so it applies to every later request of this
		// instance.
		requestConfigBuilder.setProxy(proxy);
	}
	
	/**
	 * Sets Proxy Host and Port only.
	 * @param host Proxy Hostname. It may be IP also.
	 * @param port Proxy port.
	 */
	public void setProxyDetails(String host, int port)
	{
		// Empty host or a port below 1 leaves the proxy untouched; valid input is forwarded with
		// null credentials so that only routing is configured.
		if (host == null || host.isEmpty() || port < 1)
			return;
		setProxyDetails(host, port, null, null);
	}
	
	/**
	 * Sets Target authentication details. Sets authentication information internally also.<br>
	 * If user authentication needed, By default Digest authentication will be used. NTLM and Basic will be tried 
	 * if server challenges other than Digest<br>
	 * NTLM domain may taken from system property ntlm.domain or from the value set by setNtlmDomain.
	 * @param targetHost Target hostname. It may be IP also.
	 * @param port Port.
	 * @param userName Username
	 * @param passWord Password
	 * 
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setTargetAuthDetails(String targetHost, int port, String userName, String passWord)
	{
		if(isKerberosEnabled)
		{
			try {
				// Logs in through JAAS under the standard krb5 initiator entry, using the callback
				// handler below for the name and password and the Krb5Config JAAS configuration.
				LoginContext loginContext = new LoginContext("com.sun.security.jgss.krb5.initiate",null,
						new KerberosCallbackHandler(userName, passWord), new Krb5Config.CustomJaasConfiguration(printLogs));
				loginContext.login();
				final Subject subject = loginContext.getSubject();
				// Creates the default initiator GSS credential inside the logged-in subject so
				// that it picks up that subject's Kerberos tickets.
				GSSCredential gssCredential = Subject.doAs(subject, new PrivilegedExceptionAction<GSSCredential>() {
					public GSSCredential run() throws Exception 
					{
						GSSManager manager = GSSManager.getInstance();
						return manager.createCredential(null, GSSCredential.DEFAULT_LIFETIME, (Oid)null, GSSCredential.INITIATE_ONLY);
					}
				});
				KerberosCredentials krbCred = new KerberosCredentials(gssCredential);
				// Reuses the context's provider when there is one, so Kerberos credentials are
				// added alongside any credentials already set instead of replacing them.
				BasicCredentialsProvider credsProvider = getOrCreateCredentialsProvider();
				// Port -1 in the scope matches any port of the target host, for both the Negotiate
				// and Kerberos schemes.
				credsProvider.setCredentials(new AuthScope(null, targetHost, -1, null, "Negotiate"), krbCred);
				credsProvider.setCredentials(new AuthScope(null, targetHost, -1, null, "Kerberos"), krbCred);
				httpClientContextH5.setCredentialsProvider(credsProvider);
			}catch (Exception e){
				// Any login or credential failure becomes an unchecked exception, so callers see
				// it as a configuration error rather than a failed request.
				throw new RuntimeException("Unable to login to kdc server.", e);
			}
		}
		else if(userName != null && passWord != null && !userName.isEmpty() && !passWord.isEmpty())
		{
			// Null or empty user name or password skips this whole branch, leaving the existing
			// authentication state unchanged.
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userName, passWord.toCharArray());
	        if(isChallengeBasedBasicAuth)
	        {
				// Challenge-based mode: credentials are only sent after the server asks, and the
				// scheme is chosen by AUTH_SCHEME_PRIORITY.
				BasicCredentialsProvider credsProvider = getOrCreateCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(null, targetHost, port, null, "Basic"), creds);
				credsProvider.setCredentials(new AuthScope(null, targetHost, port, null, "Digest"), creds);
				String domain = System.getProperty("ntlm.domain");
				// A domain set through setNtlmDomain wins over the ntlm.domain system property,
				// and an empty value falls back to the property.
				if(ntlmdomain != null && !ntlmdomain.equals(""))
				{
					domain = ntlmdomain;// Takes preference over system property.
				}
				if(domain == null)
				{
					domain = "";
				}
				String wkStat = System.getProperty("ntlm.workstation");
				if(wkStat == null)
				{
					wkStat = "";
				}
				NTCredentials ntcreds = new NTCredentials(userName, passWord.toCharArray(), wkStat, domain);
				// The NTLM scope has no host and port -1, so these credentials answer an NTLM
				// challenge from any host, including redirect targets.
				credsProvider.setCredentials(new AuthScope(null,-1), ntcreds);
				httpClientContextH5.setCredentialsProvider(credsProvider);
				
	        }
	        else
	        {
	        	// Preemptive mode registers nothing with the provider; sendRequest sends the Basic
	        	// header on every request without waiting for a challenge.
	        	basicAuthScheme = new BasicScheme();
	        	basicAuthScheme.initPreemptive(creds);
	        }
		}
	}
	
	/**
	 * Sets Client authentication details.
	 * @param passedKMF 
	 * 
	 */
	@Override
	public void setClientCertAuthentication(KeyManagerFactory passedKMF)
	{
		this.kmf = passedKMF;
	}
	
	/**
	 * Sets Kerberos authentication details. 
	 * @param domainOrUrl 
	 * @param principalOrRealm 
	 * @param kdc 
	 * 
	 */
	public void enableKerberosAuthentication(String domainOrUrl, String principalOrRealm, String kdc)
	{
		this.isKerberosEnabled = true;
		// Only the host part of the given domain or URL is passed on to the Kerberos
		// configuration, together with the realm and KDC.
		Krb5Config.checkAndAddKrbConf(Util.extractHostFromString(domainOrUrl),principalOrRealm,kdc);
	}
	
	/**
	 * Sets download size limit in bytes. If this limit exceeded, request won't be aborted, but only the reading of 
	 * response stream will be stopped. So, response code may be 200 or 404 or others.
	 * @param downloadSize
	 * 
	 */
	public void setDownloadSize(long downloadSize)
	{
		// Negative values are ignored and zero is accepted; the context must already exist, and on
		// a "probe" context this must be called after setContext or the 50 MB default wins.
		if(downloadSize > -1){
			this.downloadSize = downloadSize;
			httpClientContextH5.setDownloadLimit(this.downloadSize);
		}
	}
	
	/**
	 * Marks SNI as not supported when useSNI is false.
	 * @param useSNI
	 */
	public void setUseSNI(boolean useSNI){
		// Only a false value is recorded; sendRequest tests whether the attribute is present, not
		// its value, and then marks the Response as SNI unsupported.
		if(!useSNI){
			httpClientContextH5.setAttribute("SNISupported", useSNI);
		}
	}
	
	/**
	 * Sets whether stream read to be included in last byte time or not
	 */
	public void includeStreamReadInLastByte(boolean includeStreamReadInLastByte){
		// Writes the context directly, so a later setContext call resets it to the field value,
		// which stays true.
		httpClientContextH5.setAttribute("includeStreamReadInLastByte", includeStreamReadInLastByte);
	}
	/**
	 * Sets time out for domain name resolution.
	 * @param dnsTimeout
	 * 
	 */
	public void setDNSTimeout(int dnsTimeout)
	{
		this.dnsTimeout = dnsTimeout;
	}
	/**
	 * Create client object only if required. Client created via this method will be close 
	 * when calls shutdown mthod.
	 * @param context 
	 */
	@Override
	public void setContext(String context)
	{
		try
		{
				// Every configuration built here turns on ignoreTrust and ignoreHost, so newly
				// created clients use the accept-all trust manager and the no-op hostname verifier
				// from createMultiThreadHttpClient5.
				execContext = context;
				HttpClientConfiguration httpClientConfiguration = new HttpClientConfiguration();
				httpClientConfiguration.setSoTimeout(sotimout);
				httpClientConfiguration.setIgnoreTrust(true);
				httpClientConfiguration.setIgnoreHost(true);
				// The value must be an Integer when present; it sets the I/O thread count only for
				// a client created by this call, not for a cached client.
				httpClientConfiguration.setIoThread((Integer)conProp.getOrDefault("ioThread", 1));
				
				// Both branches create a fresh context and fetch a client the same way; only the
				// non-default branch can apply the probe settings below.
				if(!context.equalsIgnoreCase("default"))
				{
					httpClientContextH5 = new HttpClientContextH5();
					httpAsyncClient = getHttpClient5(context, kmf, httpVersionPolicy, httpClientConfiguration);
					isHttpClientAlive = true;
					if(context.equalsIgnoreCase("probe"))
					{
						// Overrides any earlier setDownloadSize, because the limit is copied into
						// the context a few statements later.
						downloadSize = 50l*1024*1024; // 50MB
						httpClientContextH5.setAttribute("retryProtocols", ServerAgentConstants.COMMUNICATION_PROTOCOLS);
					}
				}
				// Get default client
				else
				{
					httpClientContextH5 = new HttpClientContextH5();
					httpAsyncClient = getHttpClient5(context, kmf, httpVersionPolicy, httpClientConfiguration);
					isHttpClientAlive = true;
				}
				// These attributes are copied on every setContext, so the new context reflects the
				// field values at the time of the call.
				httpClientContextH5.setAttribute("mid", mid);
				httpClientContextH5.setDownloadLimit(downloadSize);
				httpClientContextH5.setAttribute("includeStreamReadInLastByte", includeStreamReadInLastByte);
				httpClientContextH5.setAttribute("retryCipherSuites", ECC_DISABLED_CIPHERSUITES);
				httpClientContextH5.setAttribute("useALPN", useALPN);
		}
		catch (Exception e) {
			// A null context name fails on equalsIgnoreCase and lands here; httpClientContextH5
			// then stays null, so later calls fail.
			logger.log(Level.INFO,"Exception while setting the context :\n" +Util.getStackTrace(e)); 
		}
	}
	
	/**
	 * Sets SocketTimeout in seconds. Once timed out SocketTimeoutException will be thrown
	 * @param sotimout
	 */
	@Override
	public void setSOTimeOut(int sotimout)
	{
		// Values below 1 second are ignored and the previous value stays in place.
		if(sotimout < 1)
			return;
		this.sotimout = sotimout;
	}
	
	/**
	 * Sets SocketTimeout in seconds. Once timed out SocketTimeoutException will be thrown
	 * @param timeout
	 * 
	 */
	public void setSocketTimeout(int timeout)
	{
		setSOTimeOut(timeout);
	}
	
	/**
	 * Sets Connection timeout in milli-seconds. 
	 * @param timeout
	 */
	@Override
	public void setTimeout(long timeout)
	{
		// Values below 1 millisecond are ignored; the value takes effect per request because
		// sendRequest puts it in the request config.
		if(timeout < 1)
			return;
		conTimeout = timeout;
	}
	
	/**
	 * Sets Download completion timeout in milli-seconds. 
	 * @param timeout
	 * 
	 */
	public void setDCTimeout(int timeout)
	{
		// Negative values are ignored, while zero is accepted and makes the future wait return at
		// once.
		if(timeout < 0)
			return;
		dcTimeout = timeout;
	}
	
	public void disableHttpRequestRetry()
	{
	}
	
	/**
	 * Sets whether the circular redirection is allowed or not. Default is true.
	 * @param allow
	 */
	
	public void allowCircularRedirect(boolean allow)
	{
		this.allowCircularRedirect = allow;
	}
	
	/**
	 * Decide whether to handle redirection or not.
	 * @param redirect
	 */
	@Override
	public void setHandleRedirection(boolean redirect)
	{
		handle_redirects = redirect;
	}
	
	/**
	 * Sets maximum redirection to follow. This sets to -1, if you want to disable 
	 * redirection handling.
	 * @param limit
	 */
	@Override
	public void setRedirectionLimit(int limit)
	{
		// -1 also turns off redirect handling, and it is still stored as the maximum; other
		// values, including 0, leave the handling flag as it was.
		if (limit == -1) {
			setHandleRedirection(false);
		}
		redirection_limit = limit;
	}
	
	@Override
	public void setReadContent(boolean state)
	{
		readContent = state;
		// Before setContext only the field changes, and the field alone then decides whether
		// sendRequest copies the body.
		if (httpClientContextH5 != null) {
			httpClientContextH5.setReadContent(state);
		}
	}
	
	/**
	 * Sets the connection properties.
	 * @param prop
	 * 
	 */
	@Override
	public void setConnectionProperties(Properties prop)
	{
		// Call this before setContext so that "ioThread" and "httpversion" can affect which client
		// is created or chosen.
		conProp = prop;
		if(conProp == null)
		{
			conProp = new Properties();
		}
		// Each key is optional, but a present value must have the cast type; for example
		// "dctimeout" given as the String "5000" throws ClassCastException.
		dcTimeout = (Integer) conProp.getOrDefault("dctimeout",dcTimeout);
		// Goes through useHTTPProtocol, so unknown values are ignored and the current policy
		// stays.
		this.useHTTPProtocol((String) conProp.getOrDefault("httpversion",null));
		dnsTimeout = (Integer) conProp.getOrDefault("dnstimeout",dnsTimeout);
		isIterativeQuery = (Boolean) conProp.getOrDefault("iterativeQuery",isIterativeQuery);
		printLogs = (Boolean) conProp.getOrDefault("printlogs",printLogs);
		printBasicLogs = (Boolean) conProp.getOrDefault("printBasicLogs",printBasicLogs);
		isALPNRequested = (Boolean) conProp.getOrDefault("alpnRequested",isALPNRequested);
		mid = (String) conProp.getOrDefault("mid",mid);
		encodeRequestParams = (Boolean) prop.getOrDefault("encodeRequestParams", encodeRequestParams);
		gzipExtractLimit = (Integer) conProp.getOrDefault("gzipExtractLimit", gzipExtractLimit);
		portLessHostCheck = (Boolean) conProp.getOrDefault("portLessHostCheck", portLessHostCheck);
		useALPN = (Boolean) conProp.getOrDefault("useALPN", useALPN);
		isGzipRespRequired = (Boolean)conProp.getOrDefault("isGzipRespRequired", isGzipRespRequired);
		uniqueId  = (String) conProp.getOrDefault("uniqueId", uniqueId);
		isChallengeBasedBasicAuth = (Boolean) conProp.getOrDefault("isChallengeBasedBasicAuth", isChallengeBasedBasicAuth);
	}
	
	/**
	 * Enables/disables name server.
	 * @param nsStatus
	 * 
	 */
	@Override
	public void setNameServerEnabled(boolean nsStatus) {
		nsEnabled = nsStatus;
	}
	
	/**
	 * Sets name server to query for the domain name.
	 * @param nameServer comma separated nameservers
	 */
	@Override
	public void setNameServer(String nameServer)
	{
		// Input of two or fewer characters after trimming is ignored; otherwise tokens are trimmed
		// and empty ones dropped, for example "ns1, ,ns2" adds ns1 and ns2.
		if (nameServer != null && nameServer.trim().length() > 2) {
			StringTokenizer tkn = new StringTokenizer(nameServer, ",");
			while (tkn.hasMoreElements()) {
				String nameServer_val = tkn.nextToken().trim();
				if (nameServer_val.length() > 0) {
					// Appends rather than replaces, so repeated calls accumulate entries and keep
					// duplicates.
					nameServers.add(nameServer_val);
				}
			}
		}
	}
	
	/**
	 * 
	 * @param ip_type
	 */
	public void setUseIPV6(int ip_type)
	{
		// See ip_type: 0 keeps IPv4 only, and any other value lets resolution return both
		// families.
		this.ip_type = ip_type;
	}
	
	/**
	 * Sets whether the DNS cache is used or not
	 * @param useDNSCache
	 */
	public void setUseDNSCache(boolean useDNSCache)
	{
		this.useDNSCache = useDNSCache;
	}
	
	/**
	 * Sets the IPs to be force used.
	 * @param forcedIPs
	 */
	public void setForcedIPs(String forcedIPs)
	{
		this.forcedIPs = forcedIPs;
	}
	
	/**
	 * Sets retry count for HTTP request execution.
	 * @param retryCount
	 */
	@Override
	public void setHttpRequestRetryCount(int retryCount)
	{
	}
	
	/**
	 * Gets cookies.
	 * @return List<Cookie>
	 */
	public List<Cookie> getCookies()
	{
		// Built only when no list exists yet; after any sendRequest the list already exists and is
		// refreshed there instead.
		if(tempCookies == null) {
			tempCookies = new ArrayList<Cookie>();
			for(org.apache.hc.client5.http.cookie.Cookie cookie : httpClientContextH5.getCookieStore().getCookies()) {
				tempCookies.add(new CookieH5(cookie));
			}
		}
		return tempCookies;
	}
	
	/**
	 * Gets failed ip list
	 * @return List<String> list of failed IPs
	 * 
	 */
	public List<String> getFailedIPs()
	{
		// Null means the context recorded no failures; otherwise a new list of the failed
		// addresses, in the map's key order, is returned.
		if(httpClientContextH5.getFailedIpsMap() == null){
			return null;
		}
		return new ArrayList<>(httpClientContextH5.getFailedIpsMap().keySet());
	}
	
	/**
	 * Gets failed ip Map
	 * @return Map<String,String> map of failed IPs
	 * 
	 */
	public Map<String, String> getFailedReasonMap(){
		return httpClientContextH5.getFailedIpsMap();
	}
	
	/**
	 * Gets tried ip list
	 * @return List<String> list of tried IPs
	 */
	@Override
	public List<String> getTriedIPs()
	{
		return httpClientContextH5.getTriedIps();
	}
	
	/**
	 * Gets name server, from which domain name resolved.
	 * @return String nameserver
	 */
	
	@Override
	public String getNameServerUsed()
	{
		return nameServerUsed;
	}

	
	/**
	 * Returns whether the DNS resolution failed due to only CNAME resolved.
	 * @return isNameServerProvideCNAMEOnly
	 */
	@Override
	public boolean isNameServerProvideCNAMEOnly()
	{
		return isNameServerProvideCNAMEOnly;
	}
	
	/**
	 * Gets connection attribute
	 * @param key Attribute key
	 * @return Object value
	 */
	@Override
	public Object getContextAttribute(String key) {
		// Safe to call before setContext, in which case it returns null.
		if (httpClientContextH5==null) {
			return null;
		}
		return httpClientContextH5.getAttribute(key);
	}
	
	@Override
	public InetAddress[] getDomainIps()
	{
		return domainIps;
	}
	
	/**
	 * 
	 * @param httpVersionPolicy
	 */
	public void useHTTPProtocol(String httpVersionPolicy)
	{
		// Matching ignores case: "H2" forces HTTP/2, "H1.1" forces HTTP/1.1 and "auto" negotiates;
		// null, empty or any other text leaves the policy unchanged.
		if(httpVersionPolicy == null || httpVersionPolicy.isEmpty()){
			return;
		}else if(httpVersionPolicy.equalsIgnoreCase("H2")){
			this.httpVersionPolicy = HttpVersionPolicy.FORCE_HTTP_2;
		}else if(httpVersionPolicy.equalsIgnoreCase("H1.1")){
			this.httpVersionPolicy = HttpVersionPolicy.FORCE_HTTP_1;
		}else if(httpVersionPolicy.equalsIgnoreCase("auto")){
			this.httpVersionPolicy = HttpVersionPolicy.NEGOTIATE;
		}	
	}
	
	/**
	 * 
	 * @return	getServerDetails;
	 */
	@Override
	public List<String> getServerDetails()
	{
		if(httpClientContextH5 == null){
			return null;
		}else{
		return httpClientContextH5.getServerDetails();
		}
	}
	
	/**
	 * Sets TLS version.
	 * @param sslProtocol .
	 */
	@Override
	public void setSSLProtocols(String sslProtocol)
	{
		// Null, empty, any value starting with "SSL" and "Auto" all clear the override, so the
		// client's default TLS version list is used.
		if(sslProtocol == null || sslProtocol.isEmpty() || sslProtocol.startsWith("SSL") || "Auto".equalsIgnoreCase(sslProtocol)){
			tlsVersion = null;
			return;
		}
	    // Kept as given, for example "TLSv1.2", and applied per target host in sendRequest.
	    tlsVersion = sslProtocol;
	}
	
	/**
	 * Sets default NameValue pair (headers) to use for every request.
	 * @param headers
	 */
	@Override
	public void setDefaultHeaders(NVPair headers[])
	{
		defaultHeaders = headers;
	}
	
	/**
	 * Sets Hostname header.
	 * @param header
	 */
	@Override
	public void setHostHeader(String header)
	{
		// Stored as the "HOST" context attribute for the request interceptors; the context must
		// exist.
		httpClientContextH5.setAttribute("HOST",header);
	}
	
	/**
	 * Adds NVPairs and default headers as key,value pair
	 * @param request
	 * @param headers
	 */
	private void addHeaders(HttpRequest request, NVPair headers[])
	{
		// Headers are added, not set, so a name given both here and in defaultHeaders is sent
		// twice.
		if (headers != null && headers.length > 0)
		{
			for (int i = 0; i < headers.length; i++)
			{
				try 
				{
					request.addHeader(headers[i].getName(), headers[i].getValue());
					if(headers[i].getName() != null && headers[i].getName().equalsIgnoreCase("Content-Type")) {
						contentType = getContentType(headers[i]);
					}
				}
				catch (Exception ex)
				{
					EUMLog.log("DEBUG", "URL Exception while adding headers" + ex);
					if(printLogs)
					EUMLog.log("DEBUG", Util.getStackTrace(ex));
				}
			}
		}
		// Default headers are processed after the per-call headers, so a default Content-Type
		// decides contentType; a failing header is logged and skipped.
		if(defaultHeaders != null)
		{
			for (int i = 0; i < defaultHeaders.length; i++)
			{
				try 
				{
					request.addHeader(defaultHeaders[i].getName(), defaultHeaders[i].getValue());
					if(defaultHeaders[i].getName() != null && defaultHeaders[i].getName().equalsIgnoreCase("Content-Type")) {
						contentType = getContentType(defaultHeaders[i]);
					}
				}
				catch (Exception ex)
				{
					EUMLog.log("DEBUG", "URL Exception while adding default headers" + ex);
					if(printLogs) {
						EUMLog.log("DEBUG", Util.getStackTrace(ex));
					}
				}
			}
		}
	}
	
	/**
	 * Gets event time stamp
	 * @return
	 */
	@Override
	public List<String> getEventTimeLine()
	{
		return eventTimeLine;
	}
	
	protected List<InetAddress> resolveHost(String host, String nameServer) throws UnknownHostException, TextParseException
	{
		// Records the address family choice on the context so the connection layer can apply it
		// too.
		if(ip_type != 0)
		{
			httpClientContextH5.setAttribute("use_ipv6", true);
		}
		else
		{
			httpClientContextH5.setAttribute("use_only_ipv4", true);
		}
		InetAddress[] inetadrs = null;
		// Forced addresses skip the per-host cache and are resolved again on every call.
		if(!forcedIPs.isEmpty())
		{
			String forcedips[] = forcedIPs.split(",");
			inetadrs = new InetAddress[forcedips.length];
			for(int i = 0; i < forcedips.length; i++)
			{
				if(forcedips[i] != null && forcedips[i].startsWith("domain:")){
					inetadrs = resolve(forcedips[i].substring(7),nameServer);
					break;
				}
				// InetAddress.getByName parses literal addresses without a lookup, but a plain
				// host name here is looked up by the system resolver.
				inetadrs[i] =InetAddress.getByName(forcedips[i]);
			}
		}
		else
		{
			// Addresses resolved earlier for this host on the same context are reused without a
			// new lookup; the cached list already carries its filtering and order.
			if(httpClientContextH5.getAttribute("resolvedip-"+host)!=null){ //avoid reresolving if already resolved
				return (List<InetAddress>)httpClientContextH5.getAttribute("resolvedip-"+host);
			}
			inetadrs = resolve(host,nameServer);
		}
		// Recorded before the IPv4 filter so that getDomainIps shows every address the resolver
		// returned.
		this.domainIps = inetadrs;
		// With ip_type 0 only IPv4 addresses are kept and then shuffled, spreading connections
		// across them; otherwise the list is sorted by GenericUtils.
		if(ip_type == 0){
			inetadrs = GenericUtils.getOnlyIPv4InetAddressess(inetadrs); 
		}
		// Arrays.asList is a fixed-size view of the array, so shuffling and sorting reorder it in
		// place.
		List<InetAddress> addresses = Arrays.asList(inetadrs);
		if(ip_type == 0)
		{
			Collections.shuffle(addresses);
		}
		else
		{
			GenericUtils.sortInetAddressess(addresses);
		}
		// Cached under "resolvedip-" plus host; this attribute is how the addresses reach later
		// steps and repeat calls.
		httpClientContextH5.setAttribute("resolvedip-"+host, addresses);
		return addresses;
	}
	
	
	protected InetAddress[] resolve(String host, String nameServer) throws UnknownHostException, TextParseException
	{
		InetAddress[] inetAddresses = null;
		long startTime = System.currentTimeMillis();
		long endTime = -1;
		// Iterative resolution needs both the flag and a non-empty name server; a null result
		// becomes UnknownHostException after the resolver events are logged.
		if(isIterativeQuery && nameServer != null && !nameServer.isEmpty()){
			DomainResolver domainResolver = new DomainResolver(nameServer,host);
			domainResolver.setDnsTime(dnsTimeout);
			domainResolver.preferIPv6(ip_type);
			if(useDNSCache)
			{
				domainResolver.useDNSCache();
			}
			inetAddresses = domainResolver.resolveIteratively();
			nameServerUsed = domainResolver.getResolverHostOrIp();
			httpClientContextH5.addToEventTimeLine(domainResolver.getEvents());
			if(inetAddresses == null)
			{
				EUMLog.log("DEBUG", "Iterative Query : unable to resolve host("+ host + ") : ");
				throw new UnknownHostException("Iterative Query : Unknown host : " + host);
			}
			dnsResolveTime = domainResolver.getDnsTime();
		}
		else{
			// With the DNS cache on, a given name server is queried first; a failure there throws
			// at once instead of falling back to the system resolver.
			if(useDNSCache)
			{
				// Only names longer than three characters count as a name server; shorter ones
				// fall through to system resolution.
				if (nameServer != null && nameServer.length() > 3)
				{
					DomainResolver resolver = new DomainResolver(nameServer,host);
					nameServerUsed = nameServer;
					resolver.useDNSCache();
					if(ip_type != 0)
					{
						resolver.resolveBothIPTypes(logger);
					}
					else
					{
						resolver.resolve(Type.A);
					}
					inetAddresses = resolver.getInetAddresses();
					httpClientContextH5.addToEventTimeLine(resolver.getDNSStartTime(),"dns.start",new String[]{host,nameServer});
					httpClientContextH5.addToEventTimeLine(resolver.getDNSEndTime(),(inetAddresses==null?"dns.failed":"dns.end"),
								new String[]{host,nameServer,Arrays.toString(inetAddresses)});
					// A resolver that found an alias but no address sets the CNAME-only flag,
					// which later lets sendRequest retry iteratively.
					if (inetAddresses == null)
					{
						if(resolver.isAliasFound()){
							isNameServerProvideCNAMEOnly = true;
						}
						throw new UnknownHostException("Unknown host : " + host);
					}
					dnsResolveTime = resolver.getDnsTime();
				}
				// Reached when no name server was used; timing covers only the system lookup
				// below, because startTime is reset here.
				if (inetAddresses == null)
				{
					httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(),"dns.internal.start",new String[]{host});
					startTime = System.currentTimeMillis();
					try {
						// Resolves through the system via GenericUtils; any exception moves on to
						// the retry chain in the catch block.
						inetAddresses = GenericUtils.resolveHost(host);
						endTime = System.currentTimeMillis();
						httpClientContextH5.addToEventTimeLine(endTime,"dns.internal.end", new String[]{host, null, Arrays.toString(inetAddresses)});
						// With ip_type 1, an all-IPv4 result triggers an extra AAAA query when
						// "currentstatus" is "AVAILABLE", and any IPv6 addresses found are
						// appended.
						if(ip_type == 1)
						{
							boolean isIpv6AddressResolved = false;
							for(InetAddress inet : inetAddresses)
							{
								if(inet instanceof Inet6Address)
								{
									isIpv6AddressResolved = true;
									break;
								}
							}
							// The retry happens after endTime was taken, so the AAAA query does
							// not count in dnsResolveTime.
							if(!isIpv6AddressResolved && "AVAILABLE".equals(conProp.get("currentstatus")))
							{
								DomainResolver resolver = new DomainResolver(host);
								resolver.useDNSCache();
								resolver.resolve(Type.AAAA);
								nameServerUsed = resolver.getResolverHostOrIp();
								httpClientContextH5.addToEventTimeLine(resolver.getDNSStartTime(),"dns.internal.ipv6.retry.start",new String[]{host,nameServerUsed});
								httpClientContextH5.addToEventTimeLine(resolver.getEvents());
								if(resolver.getInetAddresses() != null)
								{
									inetAddresses = ArrayUtils.addAll(inetAddresses, resolver.getInetAddresses());
								}
								else
								{
									httpClientContextH5.addToEventTimeLine(resolver.getDNSEndTime(),"dns.internal.ipv6.retry.failed",new String[]{resolver.getErrMsg()});
								}
								httpClientContextH5.addToEventTimeLine(resolver.getDNSEndTime(),"dns.internal.ipv6.retry.end",new String[]{Arrays.toString(inetAddresses)});
							}
						}
					}
					catch (Exception exception) {
						// The retry runs only when conProp is empty or "currentstatus" is
						// "AVAILABLE"; String.valueOf turns a missing key into "null", so any
						// other case rethrows the original exception.
						httpClientContextH5.addToEventTimeLine("dns.internal.failed");
						String currentStatus = null;
						// Example: conProp holding only "mid" gives currentStatus "null", so the
						// exception is rethrown without a retry.
						if (conProp==null || conProp.isEmpty() || (currentStatus=String.valueOf(conProp.get("currentstatus" ))) ==null || currentStatus.equals("AVAILABLE") ) {
							try {
								DomainResolver resolver = new DomainResolver(host);
								resolver.useDNSCache();
								if (ip_type != 0) {
									resolver.resolveBothIPTypes(logger);
								}
								else{
									resolver.resolve(Type.A);
								}
								nameServerUsed = resolver.getResolverHostOrIp();
								inetAddresses = resolver.getInetAddresses();
								httpClientContextH5.addToEventTimeLine(resolver.getDNSStartTime(),"dns.internal.retry.start",new String[]{host,nameServerUsed});
								httpClientContextH5.addToEventTimeLine(resolver.getEvents());
								if (inetAddresses == null) {
									httpClientContextH5.addToEventTimeLine(resolver.getDNSEndTime(),"dns.internal.retry.failed",new String[]{resolver.getErrMsg()});
									throw new UnknownHostException("Unknown host : " + host);
								}
								httpClientContextH5.addToEventTimeLine(resolver.getDNSEndTime(),"dns.internal.retry.end",new String[]{Arrays.toString(inetAddresses)});
								startTime = resolver.getDNSStartTime();
								endTime = resolver.getDNSEndTime();
							}
							catch (UnknownHostException unknownHostException) {
								// The last fallback goes to public resolvers, and only when they
								// are supported and "loccurrentstatus" is "AVAILABLE"; if they
								// also fail, the caller sees the earlier exception.
								if (!DomainResolver.isPublicResolverSupported() || !"AVAILABLE".equals(conProp.get("loccurrentstatus"))) {
									throw unknownHostException;
								}
								DomainResolver resolver = new DomainResolver(host);
								resolver.useDNSCache();
								resolver.usePublicResolvers(true);
								if (ip_type != 0) {
									resolver.resolveBothIPTypes(logger);
								}
								else{
									resolver.resolve(Type.A);
								}
								nameServerUsed = resolver.getResolverHostOrIp();
								inetAddresses = resolver.getInetAddresses();
								httpClientContextH5.addToEventTimeLine(resolver.getDNSStartTime(),"dns.public.retry.start",new String[]{host,nameServerUsed});
								httpClientContextH5.addToEventTimeLine(resolver.getEvents());
								if (inetAddresses == null || inetAddresses.length == 0) {
									httpClientContextH5.addToEventTimeLine(resolver.getDNSEndTime(),"dns.public.retry.failed",new String[]{resolver.getErrMsg()});
									throw unknownHostException;
								}
								httpClientContextH5.addToEventTimeLine(resolver.getDNSEndTime(),"dns.public.retry.end",new String[]{Arrays.toString(inetAddresses)});
								startTime = resolver.getDNSStartTime();
								endTime = resolver.getDNSEndTime();
							}
						}
						else
						{
							throw exception;
						}
					}
					// Example: a system lookup from 1000 to 1030 gives 30 ms; on the retry paths
					// the resolver's own start and end times are used instead.
					dnsResolveTime = endTime - startTime;
				}
			}
			else{
				// Without the DNS cache a fresh resolver uses dnsTimeout; a null name server means
				// the resolver's default, and the events are then named "dns.internal".
				try {
					DomainResolver domainResolver = new DomainResolver(nameServer, host, dnsTimeout);
					if (ip_type != 0) {
						domainResolver.resolveBothIPTypes(logger);
					}
					else {
						domainResolver.resolve(Type.A);
					}
					// The event shows the resolver's own host when no name server was given, so
					// the timeline always names the server that answered.
					httpClientContextH5.addToEventTimeLine(domainResolver.getDNSStartTime(),(nameServer==null?"dns.internal.start":"dns.start"),new String[]{host,(nameServer==null?domainResolver.getResolverHostOrIp():nameServer)});
					inetAddresses = domainResolver.getInetAddresses();
					if (inetAddresses == null || inetAddresses.length == 0) {
						if(domainResolver.isAliasFound())
						{
							isNameServerProvideCNAMEOnly = true;
						}
						httpClientContextH5.addToEventTimeLine(domainResolver.getDNSEndTime(),(nameServer==null?"dns.internal.failed":"dns.failed"),new String[]{host,(nameServer==null?domainResolver.getResolverHostOrIp():nameServer)});
						throw new UnknownHostException("xbill UnknownHostException : " + host);
					}
					nameServerUsed = nameServer;
					httpClientContextH5.addToEventTimeLine(domainResolver.getDNSEndTime(),(nameServer==null?"dns.internal.end":"dns.end"),new String[]{host,(nameServer==null?domainResolver.getResolverHostOrIp():nameServer),Arrays.toString(inetAddresses)});
					dnsResolveTime = domainResolver.getDnsTime();
				}catch (UnknownHostException unknownHostException) {
					// Public resolvers are tried only for default resolution; a failure against an
					// explicit name server is always rethrown.
					if(!DomainResolver.isPublicResolverSupported() || !"AVAILABLE".equals(conProp.get("loccurrentstatus")) || nameServer!=null){
						throw unknownHostException;	
					}
					
					DomainResolver resolver = new DomainResolver(host);
					resolver.useDNSCache();
					resolver.usePublicResolvers(true);
					if(ip_type != 0)
					{
						resolver.resolveBothIPTypes(logger);
					}
					else
					{
						resolver.resolve(Type.A);
					}
					nameServerUsed = resolver.getResolverHostOrIp();
					inetAddresses = resolver.getInetAddresses();
					httpClientContextH5.addToEventTimeLine(resolver.getDNSStartTime(),"dns.public.retry.start",new String[]{host,nameServerUsed});
					httpClientContextH5.addToEventTimeLine(resolver.getEvents());
					if(inetAddresses==null || inetAddresses.length == 0)
					{
						httpClientContextH5.addToEventTimeLine(resolver.getDNSEndTime(),"dns.public.retry.failed",new String[]{resolver.getErrMsg()});
						throw unknownHostException;
					}
					httpClientContextH5.addToEventTimeLine(resolver.getDNSEndTime(),"dns.public.retry.end",new String[]{Arrays.toString(inetAddresses)});
					startTime = resolver.getDNSStartTime();
					endTime = resolver.getDNSEndTime();
				}
			}
		}
		return inetAddresses;
	}
	
	/**
	 * Sends an request
	 * @param request
	 * @return Response
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	public Response sendRequest(SimpleHttpRequest request) throws ConnectException, SocketTimeoutException, Exception
	{
		//Adding basic auth header to request in case of preemptive basic auth.
		if(!isChallengeBasedBasicAuth && basicAuthScheme!=null) {
			request.setHeader("Authorization",basicAuthScheme.generateAuthResponse(null,null,null));
		}
		// Starts the list of URLs for this request; if it holds more than one entry afterwards,
		// redirects happened and constructResponeObject counts them.
		List<URI> httpUrls = new LinkedList<URI>();
		httpUrls.add(request.getUri());
		
		httpClientContextH5.setAttribute("http_urls", httpUrls);
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		// Fallback start time; it is replaced later when the context records "reqstarttime".
		long reqStarttime = System.currentTimeMillis();
		if(portLessHostCheck)
		{
			httpClientContextH5.setAttribute("portLessHostCheck", portLessHostCheck);
		}
		try
		{
			// Configured name servers are used on the first attempt only when the ObjectHolder
			// mode check passes and name servers are enabled; otherwise resolution uses the
			// default path.
			if (ObjectHolder.isSite24x7() && nsEnabled && nameServers.size() > 0)
			{
				addresses = resolveHost(target.getHostName(), nameServers.get(0));
			}
			else if(isProxyRequired)
			{
				// Through a proxy only the proxy host is resolved, because the proxy connects to
				// the target.
				addresses = resolveHost(proxyHost,null);
			}
			else
			{
				addresses = resolveHost(target.getHostName(),null);
			}
		}
		catch (UnknownHostException e)
		{
			// DNS failure: first an optional dnsjava retry, then the configured name servers one
			// by one; the original exception is rethrown if none of them yields addresses.
			String exceptionErrMsg = Util.trim(e.getMessage());
			if(useDNSCache)
			{
				httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(),"dns.internal.failed.unknownhost",new String[]{target.getHostName()});
			}
		    logger.log(Level.INFO, "UnKnownHost Error : CurrentStatus=" + conProp.get("currentstatus")+", NSEnabled="+nsEnabled+", NameServers="+nameServers+", exceptionErrMsg="+exceptionErrMsg);
		    Boolean retryUsingAuthoritative = Boolean.TRUE;
		    // The dnsjava retry runs only when the DNSJavaRetry system property is "true" and name
		    // servers are disabled.
		    Boolean retryUsingDNSJava = Boolean.valueOf(System.getProperty("DNSJavaRetry", "false"));
		    
		    if(!nsEnabled && retryUsingDNSJava) {
		    	try {
		    		logger.log(Level.INFO, "RETRYING USING DNSJAVA for HOST : " + target.getHostName());
		    		long startTime = System.currentTimeMillis();
		    		InetAddress[] inetAddresses = Address.getAllByName(target.getHostName());
		    		long endTime = System.currentTimeMillis();
		    		dnsResolveTime = endTime - startTime;
		    		
		    		httpClientContextH5.addToEventTimeLine(startTime,"dns.internal.rerty", new String[]{});
		    		httpClientContextH5.addToEventTimeLine(startTime,"dns.internal.start",new String[]{target.getHostName()});
		    		httpClientContextH5.addToEventTimeLine(endTime,(inetAddresses==null?"dns.internal.failed":"dns.internal.end"),new String[]{target.getHostName()});
		    		if(ip_type == 0)
		    		{
		    			inetAddresses = GenericUtils.getOnlyIPv4InetAddressess(inetAddresses);
		    		}
		    		// Applies the same IPv4 filter and ordering as resolveHost, so both paths
		    		// leave the cache attribute in the same shape.
		    		addresses = Arrays.asList(inetAddresses);
		    		if(ip_type == 0)
		    		{
		    			Collections.shuffle(addresses);
		    		}
		    		else
		    		{
		    			GenericUtils.sortInetAddressess(addresses);
		    		}
		    		logger.log(Level.INFO, "RESOLVED IP USING DNSJAVA for HOST : " + target.getHostName() + " IP: "+addresses);
		    		// Caches the result under the same key resolveHost uses, so later steps read
		    		// it the same way.
		    		httpClientContextH5.setAttribute("resolvedip-"+target.getHostName(), addresses);
		    		retryUsingAuthoritative = Boolean.FALSE;
		    	} catch (Exception exc) {
		    		logger.log(Level.SEVERE, "Retry using DNSJAVA Failed\n" + exc.getMessage()+ "\n" +exc.getStackTrace());
		    	}
		    }
		    
		    // Reached when dnsjava was skipped or failed; without "currentstatus" set to
		    // "AVAILABLE" and at least one name server, the original exception is rethrown.
		    if(retryUsingAuthoritative)
		    {
		    	// Tries the first name server iteratively before walking the full list.
		    	if (conProp.get("currentstatus") != null && conProp.get("currentstatus").equals("AVAILABLE") && nameServers.size() > 0)
		    	{
		    		httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(),"dns.rerty", new String[]{});
		    		addresses = doIterQueryResolveRetry(nameServers.get(0));
		    		if(addresses == null || addresses.size() == 0)
		    		{
		    			int size = nameServers.size();
		    			int i = 0;
		    			// Starts at the second name server when name servers were enabled and
		    			// "discovery" is absent, because the first was already tried; for example
		    			// [ns1, ns2] retries only ns2.
		    			if(nsEnabled && !conProp.containsKey("discovery")) {
		    				i++;
		    			}
		    			for(; i < size; i++)
		    			{
		    				String retryNameServer = nameServers.get(i);
		    				if (retryNameServer.isEmpty()) {
		    					continue;
		    				}
		    				try
		    				{
		    					logger.log(Level.INFO, "UnKnownHost Error : Retry with (" + (i + 1) + ") NameServer : " + retryNameServer);
		    					long startTime = System.currentTimeMillis();
		    					// Each retry goes through resolveHost, so a success is cached
		    					// under the host key like a first attempt.
		    					addresses = resolveHost(target.getHostName(), retryNameServer);
		    					dnsResolveTime = System.currentTimeMillis()-startTime;
		    					httpClientContextH5.addToEventTimeLine(startTime,"dns.start",new String[]{target.getHostName(),retryNameServer});
		    					httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(),"dns.end",new String[]{target.getHostName(),retryNameServer});
		    				}
		    				catch (UnknownHostException ue)
		    				{
		    					logger.log(Level.INFO, "UnKnownHost Error : Retry with (" + (i + 1) + ") NameServer : Failed");
		    					httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(),"dns.failed.unknownhost",new String[]{target.getHostName(),retryNameServer});
		    					addresses = doIterQueryResolveRetry(retryNameServer);
		    					// A failure on the last name server, with its iterative retry also
		    					// empty, rethrows that server's exception instead of the original
		    					// one.
		    					if((addresses == null || addresses.size() == 0) && i == size - 1)
		    					{
		    						httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(),"dns.tried.all.auth.ns",new String[]{});
		    						logger.log(Level.INFO, "UnKnownHost Error : Retry with all NameServers Completed. So UnknownHost Exception thrown");
		    						throw ue;
		    					}
		    				}
		    				if (addresses != null && addresses.size() > 0)
		    				{
		    					break;
		    				}
		    			}
		    			// Used when the loop ends without addresses, for example when every
		    			// remaining entry was empty and skipped.
		    			if(addresses == null || addresses.size() == 0)
		    			{
		    				throw e;
		    			}
		    		}
		    	}
		    	else
		    	{
		    		throw e;
		    	}
		    }
		}
		finally{
			// Runs even when DNS throws, so callers can read the DNS events of a failed request.
			eventTimeLine = httpClientContextH5.getEventTimeLine();
		}
	    
		// The TLS version is recorded per host name, so a redirect to another host does not get
		// this override.
		if (tlsVersion != null) {
			httpClientContextH5.setAttribute("tls-version-"+target.getHostName(), tlsVersion);
		}
		
		// Rebuilt on every request from current field values; the proxy set earlier on the same
		// builder is kept.
		request.setConfig(requestConfigBuilder
				.setExpectContinueEnabled(Boolean.FALSE)
				.setRedirectsEnabled(handle_redirects)
				.setCircularRedirectsAllowed(allowCircularRedirect)
				.setMaxRedirects(redirection_limit)
				.setConnectTimeout(Timeout.ofMilliseconds(conTimeout))
				.setTargetPreferredAuthSchemes(AUTH_SCHEME_PRIORITY)
				.build());
		
		Response resp = new Response();
		resp.setHttpClientVersion(CLIENT_VERSION);
		
		Future<SimpleHttpResponse> future = null;
		Exception exceptionToThrow = null;
		
		BinResponseConsumerH5 binResponseConsumer = null;
		try
		{
			// The instance is reused across requests, so leftovers from the previous call are
			// cleared before the callback can write new ones.
			simpleHttpResponse = null;
			thrownException = null;
			if(!printBasicLogs){
				httpClientContextH5.disableBasicLogs();
			}
			if(printLogs)
			{
				httpClientContextH5.enableDebugLogs(logger);
			}
			// Byte counts and timestamps start over for each request, while cookies and the
			// per-host caches persist in the context.
			httpClientContextH5.resetDownloadMetrics();
			if(isALPNRequested)
			{
				httpClientContextH5.setAttribute("alpnRequested", Boolean.TRUE);
			}
			// A new consumer per request, bounded by downloadSize and gzipExtractLimit; it keeps a
			// partial response that later steps fall back to.
			binResponseConsumer = new BinResponseConsumerH5(httpClientContextH5,downloadSize,gzipExtractLimit);
			if(isGzipRespRequired){
				binResponseConsumer.gzipRespRequired();
			}
			// This object is the callback, so completed and failed also write simpleHttpResponse
			// and thrownException.
			future = httpAsyncClient.execute(target, SimpleRequestProducer.create(request), binResponseConsumer, null, httpClientContextH5, this);
			// Blocks at most dcTimeout milliseconds; ExecutionException and timeout failures move
			// to the catch blocks below.
			simpleHttpResponse = future.get(dcTimeout, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutValueException timeoutValueException)
		{
			// Uses whatever the consumer has buffered, cancels the running exchange, and rethrows
			// only when nothing was buffered at all.
			simpleHttpResponse = binResponseConsumer.getConsumedResponse();
			future.cancel(true);
			if(simpleHttpResponse==null){
				throw timeoutValueException;
			}
		}
		catch(Exception ex)
		{
			// Unwraps wrapper exceptions such as ExecutionException, so for example
			// ExecutionException(SSLHandshakeException) is matched below as SSLHandshakeException.
			thrownException = ex.getCause() instanceof Exception ? (Exception)ex.getCause() : ex;
		}
		finally{
			httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(),"http.req.end",new String[]{});
			this.eventTimeLine = httpClientContextH5.getEventTimeLine();
			// Uses the consumer's partial response when the future gave none, so truncated or
			// failed downloads can still report a status and body.
			if(simpleHttpResponse == null) {
				simpleHttpResponse = binResponseConsumer.getConsumedResponse();
			}
			// The gzip data is copied only when it was requested, and only together with the body.
			if(readContent && simpleHttpResponse!=null) {
				resp.setData(simpleHttpResponse.getBodyBytes());
				if(isGzipRespRequired) {
					resp.setGzipCompressedData(binResponseConsumer.getGzipCompressedData());
					resp.setGzipCompressed(binResponseConsumer.isHavingGzipCompressedData());
				}
			}
			List<URI> totalUrls = (List<URI>) httpClientContextH5.getAttribute("http_urls");
			// Redirects occurred but the body was never consumed, so the last byte time is marked
			// -1 rather than computed.
			if(totalUrls != null && totalUrls.size()>1 && !httpClientContextH5.isConsumeProcessStarted()) {
				resp.setLastByteTime(-1l);
			}
		}
		
		if(tempCookies == null) {
			tempCookies = new ArrayList<Cookie>();
		}
		// Every cookie in the context store is reported, including those from earlier requests on
		// the same context.
		tempCookies.clear();
		
		for(org.apache.hc.client5.http.cookie.Cookie cookie : httpClientContextH5.getCookieStore().getCookies())
		{
			tempCookies.add(new CookieH5(cookie));
		}
		resp.setCookies(tempCookies);
		
		// The connection layer's own start time replaces the local one when present, so DNS and
		// queue delay before sending are left out.
		if(httpClientContextH5.getAttribute("reqstarttime")!=null){
			reqStarttime = httpClientContextH5.getAttribute("reqstarttime",Long.class);
		}
		
		Long endTime = System.currentTimeMillis();
		// Use the last byte time as end time when available
		if(httpClientContextH5.getLbTime()>0)
		{
			// Example: start 1000, last byte 1450 and DNS 30 give responseTime 480, and a recorded
			// waittime of 20 reduces it to 460.
			endTime = httpClientContextH5.getLbTime();
		}
		responseTime = endTime - reqStarttime;
		
		//Add dns resolve time with response time only if dns resolve time is known
		if(dnsResolveTime > 0)
		{
			responseTime = dnsResolveTime + responseTime;
		}
		// Presence alone marks the Response, matching setUseSNI, which only ever stores false.
		if(httpClientContextH5.getAttribute("SNISupported")!=null){
			resp.setSNISupported(Boolean.FALSE);
		}
		
		if(httpClientContextH5.getAttribute("waittime")!=null){
			// Removed after use so the wait is not subtracted again on the next request of the
			// same context.
			responseTime  -= (long)httpClientContextH5.getAttribute("waittime");
			httpClientContextH5.removeAttribute("waittime");
		}
		// Get IP following redirection
		ArrayList<String> triedips = httpClientContextH5.getTriedIps();
		if(triedips!=null && triedips.size()>0) {
			// Taken from the end of the list, so after failover or redirects it is the address of
			// the last attempt.
			resolvedIP = triedips.get(triedips.size()-1);
		}
		
					// Exceptions are compared by exact class, so subclasses fall to the final else
					// branch; MalformedChunkCodingException and "end of chunk" messages are
					// skipped, and the partial response is returned normally.
					if (thrownException != null && !(thrownException.getClass().equals(MalformedChunkCodingException.class)
							|| (thrownException.getMessage()!=null && thrownException.getMessage().contains("end of chunk")))) {
						Class<? extends Exception> thrownExceptionClass = thrownException.getClass();
						// A ClientProtocolException is judged by its cause: redirect failures
						// become status 614, and known protocol or challenge messages become
						// CustomURLException.
						if(thrownExceptionClass.equals(ClientProtocolException.class))
						{
							logger.log(Level.INFO,"ClientProtocolException :"+thrownException);
							Throwable cause = thrownException.getCause();
							logger.log(Level.INFO,"ClientProtocolException Caused By :"+cause);
							if(cause instanceof RedirectException)
							{
								logger.log(Level.INFO,"RedirectException Caused By :"+cause);
								// Status 614 is a synthetic code; the body is not passed on, so
								// only the timings are filled from the context.
								resp.setStatusCode(614);
								resp.setHttpMessage((thrownException.getCause()).getMessage());
								resp.setHttpClientVersion(CLIENT_VERSION);
								resp.setHttpVersion(httpClientContextH5.getProtocolVersion().format());
								return constructResponeObject(null, resp);
							}
							else if(cause instanceof ProtocolException){
								// Matches the message text, so a different wording from the
								// library falls through to rethrowing the original exception.
								if(cause.getMessage().indexOf("Invalid URI") != -1){
									throw new CustomURLException("URL configuration error");
								}else if(cause.getMessage().indexOf("Received redirect response HTTP/1.1 302 Found but no location header") != -1){
									throw new CustomURLException("Redirection location not received");
								}else{
									throw thrownException;
								}
							}else if(cause instanceof MalformedChallengeException){
								if(cause.getMessage().equals("Authentication challenge is empty")){
									throw new CustomURLException("Authentication configuration error");
								}else{
									throw thrownException;
								}
							}
							else
							{
								throw thrownException;
							}
						}
						else if(thrownExceptionClass.equals(RedirectException.class))
						{
							resp.setStatusCode(614);
							resp.setHttpMessage(thrownException.getMessage());
							resp.setHttpClientVersion(CLIENT_VERSION);
							resp.setHttpVersion(httpClientContextH5.getProtocolVersion().format());
							return constructResponeObject(null, resp);
						}
						else if(thrownExceptionClass.equals(SSLException.class) || thrownExceptionClass.equals(SSLHandshakeException.class))
						{
							// SSL failures are split by cause: socket-level causes, expired or
							// invalid certificates, HTTP/2 refused through ALPN, and a generic SSL
							// error response.
							Throwable cause = thrownException.getCause();
							logger.log(Level.INFO,"(HC)SSLException "+thrownException+" caused by "+cause +"");
							logger.log(Level.INFO, Util.getStackTrace(thrownException));
							// When both handshake timestamps exist, the TLS handshake had
							// finished, so the raw socket exception is thrown; otherwise it is
							// reported as an SSL failure.
							if(cause instanceof SocketException || cause instanceof SocketTimeoutException)
							{
								if(httpClientContextH5!=null && httpClientContextH5.getSslStartTime() > 0 && httpClientContextH5.getSslEndTime() > 0){
									throw (Exception)cause;
								}
								else{
									throw new CustomSSLException(cause.getMessage());
								}
							}
							else if (thrownException instanceof SSLHandshakeException && thrownException.getMessage().contains("certificate_expired"))
							{
								// Expired certificates are detected by the alert text in the
								// handshake message.
								throw new CustomSSLException(thrownException.getMessage());
							}
							else if(cause instanceof CertificateException)
							{
									throw new CustomSSLException(thrownException.getMessage());
							}
							else if("Received fatal alert: no_application_protocol".equals(thrownException.getMessage()) && httpClientContextH5.getProtocolVersion().getMajor() == HttpVersion.HTTP_2.getMajor()){
								throw expHTTP2NotSupported();
							}
							else{
								// Any other SSL failure becomes a response with the SSL connection
								// error code instead of an exception.
								resp.setStatusCode(Constants.SSL_CONNECTION_ERROR);
								resp.setHttpMessage("SSL Connection Error");
								resp.setHttpClientVersion(CLIENT_VERSION);
								resp.setHttpVersion(httpClientContextH5.getProtocolVersion().format());
								return constructResponeObject(null, resp);
							}
						}
						else if(thrownExceptionClass.equals(SSLPeerUnverifiedException.class) && thrownException.getMessage().contains("doesn't match any of the subject alternative names"))
						{
							// A host name mismatch against the certificate becomes
							// CustomSSLException, but only when the message has the
							// subject-alternative-name wording.
							throw new CustomSSLException(thrownException.getMessage());
						}
						else if(thrownExceptionClass.equals(HttpHostConnectException.class) || thrownExceptionClass.equals(ConnectTimeoutException.class))
						{
							// Connect failures are thrown after the checks below; the verb methods
							// turn them into ConnectException or SocketTimeoutException.
							exceptionToThrow = thrownException;
							httpClientContextH5.removeAttribute("reqstarttime");
							// Kept for getResponse, with "reqstarttime" removed first so the
							// connection time falls back to recorded values only.
							tempRsp = constructResponeObject(null, resp);
						}
						else if(thrownExceptionClass.equals(SocketTimeoutException.class) || (thrownExceptionClass.equals(H2StreamResetException.class) &&
								thrownException.getMessage().startsWith("Timeout due to inactivity")))
						{
							// A read timeout after the handshake started but before it ended
							// counts as an SSL failure.
							if(thrownExceptionClass.equals(SocketTimeoutException.class) && httpClientContextH5!=null && httpClientContextH5.getSslStartTime() > 0 && httpClientContextH5.getSslEndTime() < 0){
								throw new CustomSSLException("Read timed out");
							}
							// Other read timeouts, including an HTTP/2 stream reset for
							// inactivity, return a response with the read timeout code instead of
							// throwing.
							resp.setStatusCode(Constants.URL_READ_TIME_OUT);
							resp.setHttpMessage("Read Timeout");
							resp.setHttpClientVersion(CLIENT_VERSION);
							resp.setHttpVersion(httpClientContextH5.getProtocolVersion().format());
							return constructResponeObject(null, resp);
						}
						else if(thrownExceptionClass.equals(IllegalStateException.class))
						{
							// This exact message becomes a CustomURLException that asks the caller
							// to retry.
							if(thrownException.getMessage().equals("Adapter is detached")){
								throw new CustomURLException("retry this");
							}
							exceptionToThrow = thrownException;
							throw thrownException;
						}
						else if(thrownExceptionClass.equals(H2CorruptFrameException.class)
								 || thrownExceptionClass.equals(ConnectionClosedException.class))
						{
							// Under forced HTTP/2, a closed connection is checked for signs that
							// the server does not speak HTTP/2 before it is treated as a plain
							// failure.
							if(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_2 &&
									thrownException.getMessage().equals("Connection is closed")){
								boolean isHttp2Supported = Boolean.TRUE;
								URI redirectedUri = null;
								if(httpClientContextH5.getRedirectLocations().size() > 0){
									redirectedUri = httpClientContextH5.getRedirectLocations()
											.get(httpClientContextH5.getRedirectLocations().size() - 1);	
								}
								String targetScheme = target.getSchemeName();
								if(redirectedUri != null){
									targetScheme = redirectedUri.getScheme();
								}
								// Plain HTTP: the server closed after connecting but before the
								// request was sent, or a redirect ended after sending, means
								// HTTP/2 is treated as unsupported.
								if(targetScheme.equals("http"))
								{
									if((redirectedUri == null && httpClientContextH5.getConEndTime()>0 && httpClientContextH5.getRequestSentTimeStamp() == -1) ||
											(httpClientContextH5.getRequestSentTimeStamp() > 0 && httpClientContextH5.getRedirectionEndTime() > httpClientContextH5.getRequestSentTimeStamp())){
										isHttp2Supported = Boolean.FALSE;
									}
								}else{
									// HTTPS: TLS completed but nothing was sent, or an ALPN record
									// exists for the failing route's host and port, means HTTP/2
									// is unsupported.
									if(redirectedUri == null && httpClientContextH5.getSslEndTime()>0 && httpClientContextH5.getRequestSentTimeStamp() == -1){
										isHttp2Supported = Boolean.FALSE;
									}
									// The route comes from the context, or failing that from the
									// last recorded route, so it names the host actually contacted
									// after redirects.
									String h2FailedHost =  getHttpRouteFromContext().getTargetHost().getHostName();
									int h2FailedPort = getHttpRouteFromContext().getTargetHost().getPort();
									@SuppressWarnings("unchecked")
									ArrayList<HashMap<String, Object>> alpnList = httpClientContextH5.getAttribute("ALPN", ArrayList.class);
									// Walks every ALPN record; one match on host and port is
									// enough to mark HTTP/2 unsupported.
									if(alpnList != null && !alpnList.isEmpty())
									{
										HashMap<String, Object> alpnEntry = null;
										for(int index = alpnList.size()-1; index >=0 ; index--)
										{
											alpnEntry = alpnList.get(index);
											if(alpnEntry.getOrDefault("host","").equals(h2FailedHost) && alpnEntry.getOrDefault("port", "").equals(h2FailedPort))
											{
												isHttp2Supported = Boolean.FALSE;
											}
										}
									}
								}
								if(!isHttp2Supported){
									throw expHTTP2NotSupported();
								}
							}
							// Rethrows unless the body was being consumed and either content was
							// not being kept or the download limit was reached; for example,
							// reading 5242 of a 5242-byte limit returns the response.
							if(!httpClientContextH5.isConsumeProcessStarted() || (readContent && httpClientContextH5.getBytesReadFromChannel() < httpClientContextH5.getDownloadLimit())){
								throw thrownException;
							}
						}
						else if(thrownExceptionClass.equals(SSLProtocolException.class) && thrownException.getMessage().contains("Invalid application_layer_protocol_negotiation extension") && httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_2){
							// A server that rejects the ALPN extension while HTTP/2 is forced is
							// reported as not supporting HTTP/2.
							throw expHTTP2NotSupported();
						}
						else if(thrownExceptionClass.equals(CancellationException.class)
								|| thrownExceptionClass.equals(TruncatedChunkException.class)
								|| thrownExceptionClass.equals(MalformedChunkCodingException.class)){
							// Cancelled or truncated transfers are expected when the download
							// limit stopped the read; without that restriction they are rethrown
							// as real errors.
							if(!httpClientContextH5.isDownloadNeedToRestrict()){
								logger.log(Level.WARNING, "HTTPConnection5: download limit not applied but exception caught. check and handle this case. msg="+thrownException.getMessage());
								throw thrownException;
							}
						}
						else
						{
							thrownException.printStackTrace();
							// Any other exception is kept and thrown after this chain, with
							// "reqstarttime" removed like the connect failures.
							exceptionToThrow = thrownException;
							httpClientContextH5.removeAttribute("reqstarttime");
						}
					}
					// Reached only for connect failures and the generic branch; the branches that
					// build a response have already returned.
					if(exceptionToThrow!=null)
					{
						throw exceptionToThrow;
					}
					
					// Normal exit, which also covers exceptions deliberately tolerated above, such
					// as chunk errors and limit-stopped reads.
					return constructResponeObject(simpleHttpResponse, resp);
	}
	
	/**
	 * 
	 * @param response
	 * @param resp
	 * @return resp response
	 */
	public Response constructResponeObject(SimpleHttpResponse response, Response resp) {
	try{
		// Synthetic error responses pass null here, so only timings, IPs, URLs and session headers
		// are filled.
		if(response != null) {			
			resp.setHttpClientVersion(CLIENT_VERSION);
			resp.setStatusCode(response.getCode());
			resp.setHttpMessage(response.getReasonPhrase());
			resp.setHttpVersion(httpClientContextH5.getProtocolVersion().format());
			NVPair[] responseHeaderPairs = new NVPair[response.getHeaders().length];
			Header[] tempHeaders = response.getHeaders();
			for (int index = 0; index < tempHeaders.length; index++) {
				responseHeaderPairs[index] = new NVPair(tempHeaders[index].getName(), tempHeaders[index].getValue());
			}
			resp.setResponseHeaders(responseHeaderPairs);
			// Without a Content-Length header the bytes read from the channel are used; an
			// unparsable header also falls back to that count.
			Header contentLength = response.getFirstHeader("content-length");
			if(contentLength == null) {
				resp.setContentLength(httpClientContextH5.getBytesReadFromChannel());
			}else {
				resp.setContentLength(Util.parseLong(contentLength.getValue(), httpClientContextH5.getBytesReadFromChannel()));
			}
		}
		// responseTime was already adjusted in sendRequest for DNS and wait time.
		resp.setResponseTime(responseTime);
		long connstarttime=0;
		long connendtime=0;
		long firstbytetime=0;
		long lastbytetime=0;
		long handshakestarttime =-1;
		long handshakeendtime =-1;
		long redirectionStartTime =-1;
		long redirectionEndTime =-1;
		resp.setDNSTime(dnsResolveTime);
		if(httpClientContextH5.getSslStartTime() > 0){
			handshakestarttime=httpClientContextH5.getSslStartTime();
		}
		if(httpClientContextH5.getSslEndTime() > 0){
			handshakeendtime=httpClientContextH5.getSslEndTime();
		}
		// Without a recorded connect time, "reqstarttime" stands in for both ends, so a reused
		// connection reports 0 ms.
		if(httpClientContextH5.getConStartTime() > 0){
			connstarttime=httpClientContextH5.getConStartTime();
		}else if(httpClientContextH5.getAttribute("reqstarttime")!=null){//reusing request time when connection time is not recorded
			connstarttime = Long.parseLong(httpClientContextH5.getAttribute("reqstarttime").toString());
		}if(httpClientContextH5.getConEndTime() > 0){
			connendtime=httpClientContextH5.getConEndTime();
		}else if(httpClientContextH5.getAttribute("reqstarttime")!=null){
			connendtime = Long.parseLong(httpClientContextH5.getAttribute("reqstarttime").toString());
		}
		if(httpClientContextH5.getRedirectionStartTime() > 0){
			redirectionStartTime=httpClientContextH5.getRedirectionStartTime();
		}
		if(httpClientContextH5.getRedirectionEndTime() > 0){
			redirectionEndTime=httpClientContextH5.getRedirectionEndTime();
		}
		if(httpClientContextH5.getFbTime() > 0){
			firstbytetime=httpClientContextH5.getFbTime();
		}
		if(httpClientContextH5.getLbTime() > 0){
			lastbytetime=httpClientContextH5.getLbTime();
		}
		if(printLogs && httpClientContextH5.getAttribute("SSL_CERT_DETAILS")!=null){
			logger.log(Level.INFO, "SSL CERT DETAILS: "+httpClientContextH5.getAttribute("SSL_CERT_DETAILS"));
		}
		if(httpClientContextH5.getAttribute("cipherSuiteUsed") != null){
			resp.setCipherSuiteUsed(httpClientContextH5.getAttribute("cipherSuiteUsed",String.class));
			resp.setProtocolUsed(httpClientContextH5.getAttribute("protocol", String.class));
		}
		if(httpClientContextH5.getAttribute("ALPN") != null){
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> alpnList = httpClientContextH5.getAttribute("ALPN", ArrayList.class);
			resp.setAlpn(alpnList);
		}
		// Timestamps of 1000 or less are treated as not recorded, and negative differences are
		// dropped instead of reported.
		if(connendtime > 1000 && connstarttime > 1000 && connendtime-connstarttime>=0){
			resp.setConnectionTime(connendtime-connstarttime);
		}
		long tempConSSLEndTime=-1;
		// First and last byte are measured from the end of the TLS handshake when there was one,
		// otherwise from the connect end.
		if(handshakestarttime > 1000 && handshakeendtime > 1000 && handshakeendtime-handshakestarttime >=0){
			resp.setSSLHandshakeTime(handshakeendtime-handshakestarttime);
			tempConSSLEndTime=handshakeendtime;
		}
		else{
			tempConSSLEndTime=connendtime;
		}
		if(redirectionStartTime > 1000 && redirectionEndTime > 1000 && redirectionEndTime-redirectionStartTime >=0){
			resp.setRedirectionTime(redirectionEndTime-redirectionStartTime);
		}
		// Example: handshake end 1620, first byte 1700 and last byte 1900 give a first byte time
		// of 80, a last byte time of 280 and a download time of 200.
		if(tempConSSLEndTime > 1000)
		{
			if(firstbytetime > 1000 && firstbytetime-tempConSSLEndTime >=0){
				resp.setFirstByteTime(firstbytetime-tempConSSLEndTime);
			}
			if(lastbytetime > 1000 && lastbytetime-tempConSSLEndTime >=0){
				resp.setLastByteTime(lastbytetime-tempConSSLEndTime);
			}
		}
		// The download time is the span between the first and last byte, independent of the
		// connection timings.
		if(lastbytetime > 1000 &&  firstbytetime > 1000 && lastbytetime-firstbytetime >=0){
			resp.setDownloadTime(lastbytetime-firstbytetime);
		}
		// The failed addresses are joined with commas in the map's key order; the failure reasons
		// are logged only when printLogs is set.
		if(httpClientContextH5.getFailedIpsMap() != null){
			resp.setFailedIP(String.join(",", httpClientContextH5.getFailedIpsMap().keySet()));
			logger.log(Level.INFO,"Failed ip's "+originalURL+" : "+resp.getFailedIP());
			if(printLogs){
				logger.log(Level.INFO,"Failed ip's "+originalURL+" : "+httpClientContextH5.getFailedIpsMap().toString());
			}
		}
		ArrayList<String> triedips = httpClientContextH5.getTriedIps();
		if(triedips!=null && !triedips.isEmpty())
		{
			resp.setIP(triedips.get(triedips.size()-1));
		}
		resp.setOriginalURL(originalURL);
		
		// The context's "lasturl" value holds the final URL after redirects; without it the
		// original URL is reported.
		String effectiveURL = httpClientContextH5.getAttribute("lasturl", String.class);
		if(effectiveURL==null){
			effectiveURL = originalURL;
		}
		resp.setEffectiveURL(effectiveURL);
		
		List<URI> httpUrls = (List<URI>) httpClientContextH5.getAttribute("http_urls");
		// The URL list always starts with the request URI, so its size minus one is the redirect
		// count.
		if(httpUrls!=null && httpUrls.size()>1){
			resp.setNumberOfRedirects(httpUrls.size()-1);
		}
		
		// Session headers are an ordered mix of request and response objects; each is rendered
		// into the combined, request-only or response-only text joined by <br/>.
		if(httpClientContextH5.getAttribute("session-headers") != null)
		{
			StringBuilder sb = new StringBuilder("");
			StringBuilder reqHeader = new StringBuilder("");
			StringBuilder rspHeader = new StringBuilder("");
			@SuppressWarnings("unchecked")
			Vector<Object> sesHeaders = (Vector<Object>) httpClientContextH5.getAttribute("session-headers");
			// Tracks whether the current entry is a request or a response, so its header lines go
			// to the matching builder.
			boolean request = Boolean.TRUE;
			HttpResponse httpResponse = null;
			for (int i = 0; i < sesHeaders.size(); i++) {
				Header[] headers = null;
				if (sesHeaders.elementAt(i) instanceof HttpRequest) {
					request = Boolean.TRUE;
					HttpRequest req = (HttpRequest)sesHeaders.elementAt(i);
					if (i != 0) {
						sb.append("<br/>");
					}
					sb.append(new RequestLine(req)).append("<br/>");
					reqHeader.append("<br/>");
					reqHeader.append(new RequestLine(req)).append("<br/>");
					headers = req.getHeaders();
				} else if (sesHeaders.elementAt(i) instanceof HttpResponse) {
					request = Boolean.FALSE;
					httpResponse = (HttpResponse)sesHeaders.elementAt(i);
					sb.append("<br/>");
					sb.append(httpResponse.getVersion() + " " + httpResponse.getCode() + " " + (httpResponse.getReasonPhrase() != null ? httpResponse.getReasonPhrase() : "")).append("<br/>");
					rspHeader.append("<br/>");
					rspHeader.append(httpResponse.getVersion() + " " + httpResponse.getCode() + " " + (httpResponse.getReasonPhrase() != null ? httpResponse.getReasonPhrase() : "")).append("<br/>");
					headers = httpResponse.getHeaders();
				}
				for (int j = 0; j < headers.length; j++) {
					sb.append(headers[j].getName()).append(" : ").append(headers[j].getValue()).append("<br/>");
					if(request) {
						reqHeader.append(headers[j].getName()).append(" : ").append(headers[j].getValue()).append("<br/>");
					}else {
						rspHeader.append(headers[j].getName()).append(" : ").append(headers[j].getValue()).append("<br/>");
					}
				}
			}
			// Status 0 means no response object set a code, so the last response in the session
			// list supplies it.
			if(httpResponse != null && resp.getStatusCode() == 0 && httpResponse.getCode() != 0)
			{
				resp.setStatusCode(httpResponse.getCode());
			}
			resp.setSessionHeaders(sb.toString());
			resp.setRequestHeaders(reqHeader.toString());
			resp.setResponseHeaders(rspHeader.toString());
			// Removed so that the next request on this context starts with an empty session list.
			httpClientContextH5.removeAttribute("session-headers");
		}
		
	}catch(Exception e){
		// Any failure here is logged and the partly filled Response is still returned.
		logger.log(Level.INFO,"Exception on constructResponeObject :\n" +Util.getStackTrace(e));
	}
	return resp;
	}
	
	@Override
	public void cancelled() {
		
	}
	@Override
	public void completed(SimpleHttpResponse response) {
		// May run on an I/O thread at the same time as future.get in sendRequest; both store the
		// same response.
		simpleHttpResponse = response;
	}
	@Override
	public void failed(Exception ex) {
		// Stored for sendRequest, which checks this field after the wait ends.
		thrownException = ex;
		ex.printStackTrace();
	}
	
	@Override
	public String getResolvedIp() {
		return resolvedIP;
	}
	
	@Override
	public Response Head(String file, String query, NVPair headers[]) throws ConnectException, SocketTimeoutException, Exception
	{
		SimpleHttpRequest request = null;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// A '?', ';' or '#' in file moves that part into the query, replacing the query argument.
		QueryParseResult result = parseQueryFromFile(file, query);
		file = result.getFile();
		query = result.getQuery();
		if (!query.equals("")) {
			String[] params = query.split("&");
			for (int i = 0; i < params.length; i++) {
				String namevalues = params[i];
				// The unlimited split keeps only the first two parts, so "a=b=c" gives name a and
				// value b; Get splits with a limit and keeps "b=c".
				String[] kv = namevalues.split("=");
				String pname = kv[0];
				String pvalue = null;
				if (kv.length > 1) {
					pvalue = kv[1];
				}
				qparams.add(new BasicNameValuePair(pname, pvalue));
			}
			try {
				URL url = new URL(originalURL);
				int port = -1;
				if (url.getPort() != -1) {
					port = url.getPort();
				}
				// Encodes the pairs and then restores literal '?' and '#'; HEAD does not
				// URL-decode the pairs first.
				query = URLEncodedUtils.format(qparams, StandardCharsets.UTF_8).replace("%3F", "?").replace("%23", "#");
				// With a query the path comes from the stored URL and file is ignored; without
				// one, file is appended to the target.
				URI uri = URIUtils.createURI(url.getProtocol(), url.getHost(), port, url.getPath(), query, null);
				request = SimpleHttpRequest.create(Method.HEAD.name(), uri.getScheme(), createURIAuthority(uri),
						createPath(uri));
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while creating request instance :\n" + Util.getStackTrace(e));
			}
		} else {
			URI uri = URI.create(target.toURI() + file);
			request = SimpleHttpRequest.create(Method.HEAD.name(), uri.getScheme(), createURIAuthority(uri),
					createPath(uri));
		}
		// Under NEGOTIATE the request keeps its default version so the client can choose; the
		// forced policies set it explicitly.
		if (httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE)
			request.setVersion(
					httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		addHeaders(request, headers);
		try {
			return sendRequest(request);
		} catch (HttpHostConnectException conExp) {
			// Library connect errors become the standard java.net types declared by the interface.
			throw new ConnectException(conExp.getMessage());
		} catch (ConnectTimeoutException cto) {
			throw new SocketTimeoutException(cto.getMessage());
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Sends Http/https Get request with params and headers and returns the response.<br> 
	 * Query string may be specified in file or in parameter query.
	 * @param file
	 * @param query
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Get(String file, String query, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception 
	{
		// Defaults to encoding query parameters and adding no extra cookies.
		return Get(file, query, headers, true, null);
	}
	
	/**
	 * Sends Http/https Get request with params and headers and returns the response.<br> 
	 * Query string may be specified in file or in parameter query.
	 * @param file
	 * @param query
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Get(String file, String query, NVPair headers[], boolean encodeQueryParams, List<Cookie> cookies) throws ConnectException, SocketTimeoutException, Exception 
	{
		SimpleHttpRequest request = null;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		QueryParseResult result = parseQueryFromFile(file, query);
		file = result.getFile();
		query = result.getQuery();
		if (!query.equals("")) {
			String[] params = query.split("&");
			for (int i = 0; i < params.length; i++) {
				String namevalues = params[i];
				// Limit 2 keeps any further '=' in the value, so "a=b=c" gives name a and value
				// "b=c".
				String[] kv = namevalues.split("=",2);
				String pname = null;
				if (kv.length > 0) {
					pname = kv[0];
				}
				String pvalue = null;
				if (kv.length > 1) {
					pvalue = kv[1];
				}
				// Incoming pairs are decoded first, so already-encoded input is not encoded twice;
				// "q=a%20b" becomes value "a b" before it is encoded again.
				if(encodeRequestParams) {
					try{
						pname = URLDecoder.decode(pname, "UTF-8");
					}
					catch(Exception e){
						e.printStackTrace();
						EUMLog.logURLdebug("Exception occured while decoding param name : Hence proceeding without decode : error : " + e.getMessage());
					}
						
					try{
						// A name without '=' has a null value; decoding it fails, the failure is
						// logged, and the value stays null.
						pvalue = URLDecoder.decode(pvalue, "UTF-8");
					}
					catch(Exception e){
						e.printStackTrace();
						EUMLog.logURLdebug("Exception occured while decoding param value : Hence proceeding without decode : error : " + e.getMessage());
					}
						
				}
				qparams.add(new BasicNameValuePair(pname, pvalue));
			}
			try {
				URL url = new URL(originalURL);
				String path = url.getPath();
				int port = -1;
				if (url.getPort() != -1) {
					port = url.getPort();
				}
				// After encoding, '?', '#' and '/' are restored as literal characters; Delete does
				// not restore '/'.
				if(encodeQueryParams && encodeRequestParams) {
					query = URLEncodedUtils.format(qparams, StandardCharsets.UTF_8);
					query = query.replaceAll("%3F", "?");
					query = query.replaceAll("%23", "#");
					query = query.replaceAll("%2F", "/");
				}
				// Commas are restored only when the retry flag is set.
				if(retry && encodeRequestParams) {
					query = query.replaceAll("%2C", ",");
				}
				// When the stored URL has no path, the file part after query extraction becomes
				// the path.
				if(path.isEmpty()) {
					path = file; // fall back to the given file when the URL has no path
				}
				URI uri = null;
				// If building the URI fails, the pairs are encoded again without restoring any
				// characters and the URI is built once more.
				try {
					uri = URIUtils.createURI(url.getProtocol(), url.getHost(), port, path, query, null);
				}catch(Exception e) {
					EUMLog.logURLdebug("Exception occured while creating URI : Hence going to format the query string : error : " + e.getMessage());
					query = URLEncodedUtils.format(qparams, StandardCharsets.UTF_8);
					uri = URIUtils.createURI(url.getProtocol(), url.getHost(), port, path, query, null);
				}
				request = SimpleHttpRequest.create(Method.GET.name(), uri.getScheme(), createURIAuthority(uri),
						createPath(uri));
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while creating request instance :\n" + Util.getStackTrace(e));
			}
		} else {
			URI uri = URI.create(target.toURI() + file);
			request = SimpleHttpRequest.create(Method.GET.name(), uri.getScheme(), createURIAuthority(uri),
					createPath(uri));
		}
		
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		addHeaders(request, headers);
		try
		{
			if(cookies!=null)
			{
				// Cookies are added from the last to the first, reversing the list order when they
				// go into the context store.
				ListIterator<Cookie> itr = cookies.listIterator(cookies.size());
				Cookie cookieObj = null;
				while(itr.hasPrevious())
				{
					cookieObj = itr.previous();
					httpClientContextH5.getCookieStore().addCookie((org.apache.hc.client5.http.cookie.Cookie)cookieObj.getCookie());
				}
				
			}
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			// Logs the elapsed time against diffStartTime and the configured timeouts before
			// turning the connect timeout into SocketTimeoutException.
			logger.log(Level.INFO, "Debugg print for Timeout issue Time taken in seconds  : " + (System.currentTimeMillis()-diffStartTime )/1000 +", SoTimeout : "+sotimout+", ConTimeout : "+conTimeout);

			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Sends Http/https delete request with params and headers and returns the response.<br> 
	 * Query string may be specified in file or in parameter query.
	 * @param file
	 * @param query
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Delete(String file, String query, NVPair headers[]) throws ConnectException, SocketTimeoutException, Exception 
	{
		// Defaults to encoding the query parameters.
		return Delete(file, query, headers, true);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public Response Delete(String file, String query, NVPair headers[], Boolean encodeQueryParams) throws ConnectException, SocketTimeoutException, Exception 
	{
		SimpleHttpRequest request = null;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		QueryParseResult result = parseQueryFromFile(file, query);
		file = result.getFile();
		query = result.getQuery();
		if (!query.equals("")) {
			String[] params = query.split("&");
			for (int i = 0; i < params.length; i++) {
				String namevalues = params[i];
				// Decoding here is outside any try, so a malformed escape such as "%zz" makes the
				// whole call throw IllegalArgumentException.
				String[] kv = namevalues.split("=");
				String pname = kv[0];
				String pvalue = null;
				if (kv.length > 1) {
					// A pair without '=' keeps a null value.
					pvalue = encodeRequestParams ? URLDecoder.decode(kv[1],"UTF-8") :kv[1];
				}
				if(encodeRequestParams) {
					pname = URLDecoder.decode(pname,"UTF-8");
				}	
				qparams.add(new BasicNameValuePair(pname, pvalue));
			}
			try {
				URL url = new URL(originalURL);
				String path = url.getPath();
				int port = -1;
				if (url.getPort() != -1) {
					port = url.getPort();
				}
				// Restores '?' and '#' only; unlike Get, '/' stays encoded.
				if(encodeQueryParams && encodeRequestParams) {
					query = URLEncodedUtils.format(qparams, StandardCharsets.UTF_8);
					query = query.replaceAll("%3F", "?");
					query = query.replaceAll("%23", "#");
				}
				if(retry && encodeRequestParams) {
					query = query.replaceAll("%2C", ",");
				}
				if(path.isEmpty()) {
					path = file; // fall back to the given file when the URL has no path
				}
				URI uri = URIUtils.createURI(url.getProtocol(), url.getHost(), port, path, query, null);
				request = SimpleHttpRequest.create(Method.DELETE.name(), uri.getScheme(), createURIAuthority(uri),
						createPath(uri));
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while creating request instance :\n" + Util.getStackTrace(e));
			}
		} else {
			URI uri = URI.create(target.toURI() + file);
			request = SimpleHttpRequest.create(Method.DELETE.name(), uri.getScheme(), createURIAuthority(uri),
					createPath(uri));
		}
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		addHeaders(request, headers);
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}		
	}
	
	
	/**
	 * Sends Http/https Delete request with formData and headers and returns the response.<br> 
	 * @param file
	 * @param formData
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Delete(String file, NVPair[] formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception 
	{
		SimpleHttpRequest request = null;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		try {
			URL url = new URL(originalURL);
			// The file argument is not used; the request always targets the stored URL.
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.DELETE.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		// Null formData sends the DELETE without a body.
		if (formData != null) {
			for (int i = 0; i < formData.length; i++) {
				qparams.add(new BasicNameValuePair(formData[i].getName(), formData[i].getValue()));
			}
			// The form body is UTF-8 URL-encoded, so a value such as "a b" is sent as "a+b".
			request.setBody(URLEncodedUtils.format(qparams, StandardCharsets.UTF_8), FORM_URL_ENCODED_UTF_8);
		}
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		addHeaders(request, headers);
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	
	/**
	 * Sends Http/https Delete request with rawBody and headers and returns the response.<br> 
	 * @param file
	 * @param body
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response DeleteBody(String file, String body, NVPair headers[]) throws ConnectException, SocketTimeoutException, Exception 
	{
		SimpleHttpRequest request = null;
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.DELETE.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		// Headers are added before the body so that a Content-Type header among them decides the
		// body type.
		addHeaders(request, headers);
		request.setBody(body, contentType);
		// The length is logged only outside probe mode.
		if(!ObjectHolder.isProbe()){EUMLog.log("DEBUG", "contentlen"+request.getBodyText().length());}
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Sends <code>Http/https Post</code> request with params and headers and returns the response.<br> 
	 * @param file
	 * @param query
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Post(String file, String query, NVPair headers[]) throws ConnectException, SocketTimeoutException, Exception 
	{
		try
		{
			List<NVPair> prop = new ArrayList<NVPair>();
			if(!query.equals(""))
			{
				String params[] = query.split("&");
				for(int i = 0; i < params.length; i++)
				{
					// Splits at the first '=', so "a=b=c" gives a and "b=c"; with no '=' the value
					// is empty.
					int ind = params[i].indexOf('=');
					String pname="", pvalue="";
					if(ind != -1)
					{
						pname = params[i].substring(0, ind);
						pvalue = params[i].substring(ind + 1, params[i].length());
					}
					else
					{
						pname = params[i];
					}
					prop.add(new NVPair(pname, pvalue));
				}
			}
			NVPair formData[] = prop.toArray(new NVPair[0]);
			// The pairs are not decoded, so form encoding escapes them again: "x=%41" is sent as
			// "x=%2541".
			return Post(file, formData, headers);
	}
	catch (HttpHostConnectException conExp)
	{
		throw new ConnectException(conExp.getMessage());
	}
	catch (ConnectTimeoutException cto)
	{
		throw new SocketTimeoutException(cto.getMessage());
	}
	catch (Exception e)
	{
		throw e;
	}
	}
	
	
	/**
	 * Sends <code>Http/https Post</code> request with params for a file and headers and returns the response.<br> 
	 * @param file
	 * @param query
	 * @param fileData - Params for file upload like name,type,content.
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Post(String file, String query, NVPair fileData[], NVPair headers[]) throws ConnectException, SocketTimeoutException, Exception 
	{
		try
		{
			List<NVPair> prop = new ArrayList<NVPair>();
			if(!query.equals(""))
			{
				String params[] = query.split("&");
				for(int i = 0; i < params.length; i++)
				{
					int ind = params[i].indexOf('=');
					String pname="", pvalue="";
					if(ind != -1)
					{
						pname = params[i].substring(0, ind);
						pvalue = params[i].substring(ind + 1, params[i].length());
					}
					else
					{
						pname = params[i];
					}
					prop.add(new NVPair(pname, pvalue));
				}
			}
			NVPair formData[] = prop.toArray(new NVPair[0]);
			// Goes to the multipart overload, so both the form fields and the files are sent as
			// one multipart body.
			return Post(file, formData, fileData, headers);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Sends Http/https put request with form data and headers and returns the response.<br> 
	 * 
	 * @param file
	 * @param formData
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Put(String file, NVPair[] formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception 
	{
		SimpleHttpRequest request = null;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.PUT.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		if (formData != null) {
			for (int i = 0; i < formData.length; i++) {
				qparams.add(new BasicNameValuePair(formData[i].getName(), formData[i].getValue()));
			}
			// Uses the library's form type constant rather than the UTF-8 form type that Post,
			// Patch and Delete use.
			request.setBody(URLEncodedUtils.format(qparams, StandardCharsets.UTF_8), ContentType.APPLICATION_FORM_URLENCODED);
		}
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		addHeaders(request, headers);
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Sends Http/https patch request with form data and headers and returns the response.<br> 
	 * 
	 * @param file
	 * @param formData
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Patch(String file, NVPair[] formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception 
	{
		SimpleHttpRequest request = null;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.PATCH.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		if (formData != null) {
			for (int i = 0; i < formData.length; i++) {
				qparams.add(new BasicNameValuePair(formData[i].getName(), formData[i].getValue()));
			}
			request.setBody(URLEncodedUtils.format(qparams, StandardCharsets.UTF_8), FORM_URL_ENCODED_UTF_8);
		}
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		addHeaders(request, headers);
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Sends <code>Http/https Post</code> request with NVPairs and headers and returns the response.<br> 
	 * @param file
	 * @param formData
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Post(String file, NVPair[] formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception
	{
		SimpleHttpRequest request = null;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.POST.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		if (formData != null) {
			for (int i = 0; i < formData.length; i++) {
				qparams.add(new BasicNameValuePair(formData[i].getName(), formData[i].getValue()));
			}
			request.setBody(URLEncodedUtils.format(qparams, StandardCharsets.UTF_8), FORM_URL_ENCODED_UTF_8);
		}
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		addHeaders(request, headers);
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Sends Http/https Post request with headers and returns the response.<br> 
	 * @param file
	 * @param formData
	 * @param fileData
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response Post(String file, NVPair[] formData, NVPair[] fileData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception
	{
		SimpleHttpRequest request = null;
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.POST.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		// The form fields and the files (each value a file path) go as one multipart body.
		MultipartEntityBuilder multipartBody = MultipartEntityBuilder.create();
		// Each form field becomes a text part, in order.
		for (int i = 0; formData != null && i < formData.length; i++) {
			multipartBody.addTextBody(formData[i].getName(), formData[i].getValue());
		}
		for (int i = 0; fileData != null && i < fileData.length; i++) {
			// Each file value is a path; the file is read when the entity is written below.
			multipartBody.addBinaryBody(fileData[i].getName(), new File(fileData[i].getValue()));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpEntity httpentity = multipartBody.build();
		httpentity.writeTo(body);
		// The content type, boundary included, is taken from the built entity so that it matches
		// the written bytes.
		request.setBody(body.toByteArray(), ContentType.parse(httpentity.getContentType()));
		addHeaders(request, headers);
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	@Override
	public Response PostXml(String file, String xmlData, NVPair[] headers, List<Cookie> cookies) throws ConnectException, SocketTimeoutException, Exception
	{
		SimpleHttpRequest request = null;
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.POST.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		addHeaders(request, headers);
		// Headers were added first, so the body uses the Content-Type from them or whatever the
		// previous request left in contentType.
		request.setBody(xmlData, contentType);
		EUMLog.log("DEBUG", "contentlen"+request.getBodyText().length());
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		try
		{
			// The given cookies go into the shared context store before sending and stay there for
			// later requests.
			if(cookies!=null)
			{
				ListIterator<Cookie> itr = cookies.listIterator(cookies.size());
				Cookie cookieObj = null;
				while(itr.hasPrevious())
				{
					cookieObj =  itr.previous();
					httpClientContextH5.getCookieStore().addCookie((org.apache.hc.client5.http.cookie.Cookie)cookieObj.getCookie());
				}
			}
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	

	/**
	 * Sends Http/https Put request with XML
	 * @param file
	 * @param xmlData
	 * @param headers
	 * @return response
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response PutXml(String file, String xmlData, NVPair headers[]) throws ConnectException, SocketTimeoutException, Exception {
		SimpleHttpRequest request = null;
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.PUT.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		addHeaders(request, headers);
		// Same body-type rule as PostXml: the headers added just before decide contentType.
		request.setBody(xmlData, contentType);
		EUMLog.log("DEBUG", "contentlen"+request.getBodyText().length());
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Sends Http/https Put request with files and headers and returns the response.<br> 
	 * @param formData -array of containing the Key Values ie formData fields.
	 * @param fileData -array of containing the filedata with the respective name of the fields to be matched.
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws Exception
	 */
	public Response PutMultipart(NVPair formData[], MultipartNVPair fileData[], NVPair headers[]) throws Exception
	{
		// Passes a null location.
		return PutMultipart(null, formData, fileData, headers);
	}
	
	/**
	 * Sends Http/https Put request with files and headers and returns the response.<br> 
	 * @param locationposturl
	 * @param formData -array of containing the fields of the form to be filled as Either String or File;
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws Exception
	 */
	public Response PutMultipart(String locationposturl, NVPair formData[], MultipartNVPair fileData[], NVPair headers[]) throws Exception
	{
		// A classic request is built first and then copied into the async form inside
		// sendMultipartRequest.
		ClassicHttpRequest request = new HttpPut(originalURL);
		return sendMultipartRequest(locationposturl, formData, fileData, headers,request);
	}
	
	/**
	 * Sends Http/https Patch request with XML
	 * @param file
	 * @param xmlData
	 * @param headers
	 * @return response
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response PatchXml(String file, String xmlData, NVPair headers[]) throws ConnectException, SocketTimeoutException, Exception {
		SimpleHttpRequest request = null;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.PATCH.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		addHeaders(request, headers);
		// The body type comes from the headers added just before, as in PutXml.
		request.setBody(xmlData, contentType);
		EUMLog.log("DEBUG", "contentlen"+request.getBodyText().length());
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Sends Http/https Post request with bytes array and headers and returns the response.<br> 
	 * @param file
	 * @param byteData
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response PostBytes(String file, byte[] byteData,NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception
	{
		SimpleHttpRequest request = null;
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			request = SimpleHttpRequest.create(Method.POST.name(), uri.getScheme(), createURIAuthority(uri),createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		// A null content type leaves the type to any Content-Type header added afterwards.
		request.setBody(byteData, null);
		if(!ObjectHolder.isProbe()){EUMLog.log("DEBUG", "contentlen="+request.getBodyBytes().length);}
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		addHeaders(request, headers);
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	public Response postMultipart(NVPair formData[], MultipartNVPair fileData[], NVPair headers[]) throws Exception
	{
		// Passes a null location.
		return PostMultipart(null, formData, fileData, headers);
	}
	
	/**
	 * Sends Http/https Post request with files and headers and returns the response.<br> 
	 * @param locationposturl
	 * @param formData -array of containing the fields of the form to be filled as Either String or File;
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws Exception
	 */
	@Override
	public Response PostMultipart(String locationposturl, NVPair formData[], MultipartNVPair fileData[], NVPair headers[]) throws Exception
	{
		// Built like PutMultipart but with POST.
		ClassicHttpRequest request = new HttpPost(originalURL);
		return sendMultipartRequest(locationposturl, formData, fileData, headers,request);
	}
	
	
	@Override
	public Response PostMultipart(String file, NVPair[] formData, MultipartNVPair fileData[], NVPair[] headers, String fileUploadMimeType)
	{
		return null;
	}
	
	
	/**
	 * Sends Http/https request with the given method, formData or rawBody and headers and returns the response.
	 * @param method
	 * @param file
	 * @param formData
	 * @param rawBody
	 * @param headers
	 * @return returns the response object. Response object contains Response body, Header and other details.
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	@Override
	public Response customHTTPMethod(String method, String file, NVPair[] formData, String rawBody, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception 
	{
		SimpleHttpRequest request = null;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		try {
			URL url = new URL(originalURL);
			URI uri = URI.create(url.toString());
			// The method name is passed through as given.
			request = SimpleHttpRequest.create(method, uri.getScheme(), createURIAuthority(uri), createPath(uri));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while creating request instance :\n" +Util.getStackTrace(e)); 
		}
		addHeaders(request, headers);
		// Form data wins over a raw body; when both are given, rawBody is ignored.
		if (formData != null) {
			for (int i = 0; i < formData.length; i++) {
				qparams.add(new BasicNameValuePair(formData[i].getName(), formData[i].getValue()));
			}
			request.setBody(URLEncodedUtils.format(qparams, StandardCharsets.UTF_8), FORM_URL_ENCODED_UTF_8);
		}
		else if(rawBody != null) {
			// Headers were added before this point, so a Content-Type header among them sets the
			// raw body's type.
			request.setBody(rawBody, contentType);
		}
		if(httpVersionPolicy != null && httpVersionPolicy != HttpVersionPolicy.NEGOTIATE) {
			request.setVersion(httpVersionPolicy == HttpVersionPolicy.FORCE_HTTP_1 ? HttpVersion.HTTP_1_1 : HttpVersion.HTTP_2);
		}
		try
		{
			return sendRequest(request);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	public Response sendMultipartRequest(String locationposturl, NVPair formData[], MultipartNVPair fileData[], NVPair headers[], ClassicHttpRequest request) throws Exception
	{
		// Builds either a multipart entity or, in binary mode, a raw body from the first file.
		MultipartEntityBuilder multipartBody = MultipartEntityBuilder.create();
		boolean isBinary = false;
		if(formData!=null){
		for (int i = 0; i < formData.length; i++)
		{
			multipartBody.addTextBody(formData[i].getName(), formData[i].getValue());
		}
		}
		if(fileData != null){
		// The last fileData entry selects the mode: multipart when it is not a Content-Type pair,
		// or is one whose value is "multipart" or a File; a null last entry or any other
		// Content-Type pair means binary.
		if(fileData[fileData.length - 1] != null && (!fileData[fileData.length - 1].getName().equals("Content-Type") || 
				fileData[fileData.length - 1].getValue().equals("multipart") || 
				fileData[fileData.length - 1].getValue().getClass().equals(File.class))) {
			for (int i = 0; i < fileData.length; i++) {
				if(fileData[i] != null) {
					multipartBody.addBinaryBody(fileData[i].getName(),(File) fileData[i].getValue());
				}
			}
		} else {
			// Example binary input: [(file, File), (Content-Type, "image/png")] sends the file's
			// raw bytes as image/png.
			isBinary = true;
		}
		}
		HttpEntity httpentity = multipartBody.build();
		request.setEntity(httpentity);
	    addHeaders(request, headers);
	    NameValuePair[] contentTypeParams = new NameValuePair[2];
	    if(fileData != null || formData != null) {
	    if(!isBinary) {
	    // Takes the first two parameters after "multipart/form-data; " and rebuilds the content
	    // type from them, so it expects exactly two name=value pairs.
	    String[] contentTypeString = httpentity.getContentType().replace("multipart/form-data; ", "").split("; ");
	    contentTypeParams[0] = new BasicNameValuePair(contentTypeString[0].split("=")[0], contentTypeString[0].split("=")[1]);
	    contentTypeParams[1] = new BasicNameValuePair(contentTypeString[1].split("=")[0], contentTypeString[1].split("=")[1]);
	    contentType = ContentType.create("multipart/form-data", contentTypeParams);
	    }else {
	    	// When the last entry is null, the Content-Type pair is expected just before it.
	    	if(fileData[fileData.length -1] == null) {
	    		contentType = ContentType.create((String)fileData[fileData.length -2].getValue());
	    	}else {
	    		contentType = ContentType.create((String)fileData[fileData.length -1].getValue());
	    	}
	    }
	    }
	    // The copy takes the method, URI and headers from the classic request; the body is set
	    // separately below from the written bytes.
	    SimpleHttpRequest req = SimpleHttpRequest.copy(request);
	    ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			httpentity.writeTo(os);
			os.flush();
			// In binary mode the multipart bytes are discarded and the first file's contents are
			// sent instead; a null first value sends no body.
			if(isBinary) {
				if(fileData[0].getValue() != null) {
				req.setBody(Files.readAllBytes(((File) fileData[0].getValue()).toPath()), contentType);
				}
			} else {
				req.setBody(os.toByteArray(), contentType);
			}
			return sendRequest(req);
		}
		catch (HttpHostConnectException conExp)
		{
			throw new ConnectException(conExp.getMessage());
		}
		catch (ConnectTimeoutException cto)
		{
			throw new SocketTimeoutException(cto.getMessage());
		}
		catch (Exception e)
		{
			throw e;
		} finally {
			// Closes the buffer and the entity whether the send succeeded or failed.
			try {
				if(os != null) {
					os.close();
				}
				if(httpentity != null) {
					httpentity.close();
				}
			}catch(IOException e1) {
				logger.log(Level.SEVERE,"Exception while closing the output stream in sendMultipartRequest : "+e1.getMessage());
			}
		}
	}
	
	public static CloseableHttpAsyncClient getHttpClient5(String context, KeyManagerFactory kmf,HttpVersionPolicy httpVersionPolicy, HttpClientConfiguration httpClientConfiguration)
	{
		// A null policy means HTTP/1.1.
		HttpVersionPolicy finalHttpVersionPolicy = httpVersionPolicy==null?HttpVersionPolicy.FORCE_HTTP_1:httpVersionPolicy;
		// Dedicated-client contexts get a new, started client on every call, and nothing is
		// cached.
		if(isSeparateH5ClientNeeded(context, kmf))
		{	
			return createMultiThreadHttpClient5(kmf, finalHttpVersionPolicy, httpClientConfiguration);
		}
		// The cache key joins the context and the policy, so one context can hold one client per
		// HTTP version policy.
		context = context + "-"+finalHttpVersionPolicy.name();
		if(!clientMapH5.containsKey(context))
		{
			// Double-checked insertion under a lock on the policy constant, so each key gets only
			// one client.
			synchronized(finalHttpVersionPolicy)
			{
				if(!clientMapH5.containsKey(context))
				{
					clientMapH5.put(context,createMultiThreadHttpClient5(kmf, finalHttpVersionPolicy, httpClientConfiguration));
				}
			}
		}
		CloseableHttpAsyncClient closeableHttpAsyncClient = clientMapH5.get(context);
		// A cached client that is no longer active is started again before it is returned.
		if(!closeableHttpAsyncClient.getStatus().equals(IOReactorStatus.ACTIVE))
		{
			closeableHttpAsyncClient.start();
		}
		return closeableHttpAsyncClient;
	}
	
	private static CloseableHttpAsyncClient createMultiThreadHttpClient5(KeyManagerFactory kmf, HttpVersionPolicy httpVersionPolicy, HttpClientConfiguration httpClientConfiguration)
	{
		X509ExtendedTrustManager tm = null;
		final boolean ignoreTrust = httpClientConfiguration.isIgnoreTrust();
		final boolean ignoreHostNameVerification = httpClientConfiguration.isIgnoreHost();
		// With ignoreTrust, the trust manager accepts every certificate chain, and its SSLEngine
		// variant records the peer host, port and ALPN values in the handshake session for later
		// readers.
		if(ignoreTrust)
		{
			tm = new X509ExtendedTrustManager()
			{
				@Override
				public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {}

				@Override
				public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {}

				@Override
				public X509Certificate[] getAcceptedIssuers() {return null;}

				@Override
				public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {}

				@Override
				public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {}

				@Override
				public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {}

				@Override
				public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
					// Stores the handshake details on the session during the server check, which
					// is when the requested and negotiated protocols are known.
					SSLSession handshakeSession = sslEngine.getHandshakeSession();
					handshakeSession.putValue("peerhost",sslEngine.getPeerHost());
					handshakeSession.putValue("peerport",sslEngine.getPeerPort());
					handshakeSession.putValue("ALPN_Requested",sslEngine.getSSLParameters().getApplicationProtocols());
					handshakeSession.putValue("ALPN_Negotiated",sslEngine.getHandshakeApplicationProtocol());
					handshakeSession.putValue("targethost",sslEngine.getPeerHost());
				}
			};
		}
		ClientTlsStrategyBuilderH5 tlsStrategyBuilder = ClientTlsStrategyBuilderH5.create().useSystemProperties();
		try
		{
			// The TLSv1.3 context is initialised with client key managers when a KeyManagerFactory
			// is given, and TLS 1.3 down to 1.0 are enabled below.
			SSLContext sslcontext = SSLContext.getInstance("TLSv1.3");
			sslcontext.init(kmf==null?null:kmf.getKeyManagers(), tm==null?null:new TrustManager [] {tm}, null);
			tlsStrategyBuilder.setSslContext(sslcontext);
			// Allows versions from TLS 1.3 down to TLS 1.0, in that order of preference.
			tlsStrategyBuilder.setTlsVersions(TLS.V_1_3,TLS.V_1_2,TLS.V_1_1,TLS.V_1_0);
			// A no-op verifier when host checks are ignored, the library default verifier
			// otherwise.
			tlsStrategyBuilder.setHostnameVerifier(ignoreHostNameVerification?NoopHostnameVerifier.INSTANCE:new DefaultHostnameVerifier());
			
			String javaVersion = System.getProperty("java.version", "1.8");
			// Versions containing "1.8", such as "1.8.0_292", get TLS details built from the
			// session and the negotiated application protocol.
			if(javaVersion.contains("1.8"))
				tlsStrategyBuilder.setTlsDetailsFactory(sslEngine -> new TlsDetails(sslEngine.getSession(),sslEngine.getApplicationProtocol()));
			
		}catch(KeyManagementException | NoSuchAlgorithmException e)
		{
			// On failure the builder keeps the system-property settings from useSystemProperties.
			EUMLog.log("DEBUG", "Exception while initializing SSLContext for H5" + e);
		}
		// Kerberos and SPNEGO use the host name as given rather than its canonical form.
		KerberosConfig krbConfig = KerberosConfig.custom().setUseCanonicalHostname(KerberosConfig.Option.DISABLE).build();
		// Registered under the same names as AUTH_SCHEME_PRIORITY, so the preference list matches
		// these factories.
		Lookup<AuthSchemeFactory> authSchemeRegister = RegistryBuilder.<AuthSchemeFactory>create()
				.register("Basic", BasicSchemeFactory.INSTANCE)
				.register("Digest", DigestSchemeFactory.INSTANCE)
				.register("NTLM", NTLMSchemeFactory.INSTANCE)
				.register("Negotiate", new SPNegoSchemeFactory(krbConfig, SystemDefaultDnsResolver.INSTANCE))
				.register("Kerberos", new KerberosSchemeFactory(krbConfig, SystemDefaultDnsResolver.INSTANCE))
				.build();
		// FIFO reuse hands out the pooled connection that has been idle longest.
		final PoolingAsyncClientConnectionManagerH5 pm = PoolingAsyncClientConnectionManagerBuilderH5.create()
				.setTlsStrategy(tlsStrategyBuilder.build()).setConnPoolPolicy(PoolReusePolicy.FIFO).build();
		HttpProcessorBuilder httpProcessorBuilder = HttpProcessorBuilder.create();
		// Request interceptors run first, then response interceptors; cookies are added and
		// processed by this chain.
		httpProcessorBuilder.addAll(new H2RequestContent(), new H2RequestTargetHost(), new H2RequestConnControl(),
				new H5RequestInterceptor(), RequestAddCookies.INSTANCE);
		httpProcessorBuilder.addAll(new H5ResponseInterceptor(), new ResponseDate(), ResponseProcessCookies.INSTANCE);
		HttpProcessor httpProcessor = httpProcessorBuilder.build();
		// These defaults are replaced per request, since sendRequest always sets its own request
		// config.
		HttpAsyncClientBuilder httpAsyncClientBuilder =  HttpAsyncClientBuilder.create()
				.setConnectionManager(pm)
				.setVersionPolicy(httpVersionPolicy)
				.setDefaultRequestConfig(RequestConfig.custom()
						.setExpectContinueEnabled(false)
						.setRedirectsEnabled(true)
						.setCircularRedirectsAllowed(true)
						.setMaxRedirects(10)
						.setConnectTimeout(Timeout.ofSeconds(10))
						.build())
				.setIOReactorConfig(IOReactorConfig.custom()
				.setSoTimeout(Timeout.ofSeconds(httpClientConfiguration.getSoTimeout()))
				.setSoReuseAddress(false)
				.setIoThreadCount(httpClientConfiguration.getIoThread())
				.build())
				.setRedirectStrategy(new DefaultRedirectStrategyH5())
				.setRetryStrategy(new DefaultHttpRequestRetryStrategyH5(1,Timeout.ofMilliseconds(5)))
				.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE)
				.addExecInterceptorBefore(ChainElement.MAIN_TRANSPORT.name(), ChainElement.MAIN_TRANSPORT.name(),new HttpAsyncMainClientExecH5(httpProcessor,
						DefaultConnectionKeepAliveStrategy.INSTANCE, DefaultUserTokenHandler.INSTANCE))
				.setDefaultAuthSchemeRegistry(authSchemeRegister);
		// The proxy route planner is installed only when the configuration has a proxy.
		if(httpClientConfiguration.hasProxy()) {
		httpAsyncClientBuilder.setRoutePlanner(new DefaultProxyRoutePlannerH5(new HttpHost(httpClientConfiguration.getProxyHost(), httpClientConfiguration.getProxyPort()), DefaultSchemePortResolver.INSTANCE));
		}
		final CloseableHttpAsyncClient httpAsyncClient = httpAsyncClientBuilder.build();
		// Started before it is returned, so callers can execute at once.
		httpAsyncClient.start();
		return httpAsyncClient;
	}
	
	/**
	 * Closes client and shutdown it immediately..
	 * to close the httpclient associated with specific context value
	 * @param context.
	 */
	@Override
	public void shutdown(String context)
	{
			// Closes this instance's client immediately, ending any request in progress.
			if(httpAsyncClient!=null){
				httpAsyncClient.close(CloseMode.IMMEDIATE);
				isHttpClientAlive = false;
				httpAsyncClient = null;
			}
			try{
				// For a shared context this also closes and removes the cached client, which other
				// instances using that context rely on.
				removeHttpClient5(context,httpVersionPolicy);
			}catch(Exception e){
				logger.log(Level.INFO,"HTTPConnection5 : Exception on shutdown the Client -> "+e.getMessage());
			}
			// Removes the context name from the static context map.
			removeContext5(context);
			if (printLogs) {
				logger.log(Level.INFO, "HTTPConnection5 : shutdown called");
			}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// Only dedicated clients are closed here; cached clients stay open for other
			// instances.
			if(isHttpClientAlive && httpAsyncClient != null && isSeparateH5ClientNeeded(execContext, kmf)) {
				httpAsyncClient.close(CloseMode.IMMEDIATE);
			}
		}finally {
			super.finalize();
		}
	}
	
	private CustomURLException expHTTP2NotSupported(){
		RouteInfo route = getHttpRouteFromContext();
		// The message ends with "_sep_" and the host, taken from the route when known so that it
		// names the host reached after redirects.
		CustomURLException customURLException = new CustomURLException("HTTP/2 not supported_sep_"+(route==null?target:route.getTargetHost()));
		customURLException.initCause(thrownException);
		return customURLException;
	}
	
	private RouteInfo getHttpRouteFromContext(){
		// Prefers the route on the context, and falls back to the last stored route.
		RouteInfo route = httpClientContextH5.getHttpRoute();
		if(route == null){
			@SuppressWarnings("unchecked")
			List<RouteInfo> routes = (List<RouteInfo>)httpClientContextH5.getAttribute("s247_http_route");
			if(routes!=null && !routes.isEmpty()){
				route = routes.get(routes.size()-1);
			}
		}
		return route;
	}
	
	private BasicCredentialsProvider getOrCreateCredentialsProvider() {
		// Reuses the existing provider so that Kerberos, Basic, Digest and NTLM credentials can
		// coexist.
		if(httpClientContextH5.getCredentialsProvider() instanceof BasicCredentialsProvider) {
			return (BasicCredentialsProvider) httpClientContextH5.getCredentialsProvider();
		}
		return new BasicCredentialsProvider();
	}
	
	private ContentType getContentType(NVPair header) {
		if(header == null) {
			return DEFAULT_UTF_8;
		}
		String contentType = null;
		String charset = null;
		String hn = null;
		String hv = null;
		try {
		// Example: "text/xml; charset=ISO-8859-1" gives text/xml with ISO-8859-1,
		// "application/json; boundary=x" gives UTF-8, and "application/json" alone also gives
		// UTF-8.
		if((hn=header.getName()) != null && hn.equalsIgnoreCase("Content-Type") && (hv = header.getValue()) != null && !hv.isEmpty()) {
			String[] contentTypeHeader = hv.split(";", 2);
			contentType = Util.trim(contentTypeHeader[0]);
			if(contentTypeHeader.length > 1 && !contentTypeHeader[1].trim().isEmpty()) {
				// Parameters without "charset=" default to UTF-8; the charset itself is read up to
				// the next ';' or the end.
				int charsetStartIndex = contentTypeHeader[1].indexOf("charset=");
				if(charsetStartIndex == -1) {
					charset="UTF-8";
				}
				// Only reached when "charset=" was found; 8 is the length of "charset=".
				if(charset == null) {
					charsetStartIndex += 8;
					int charsetEndIndex = contentTypeHeader[1].indexOf(';', charsetStartIndex);
					if(charsetEndIndex == -1) {
						charsetEndIndex = contentTypeHeader[1].length();
					}
					charset = contentTypeHeader[1].substring(charsetStartIndex, charsetEndIndex).trim();
				}
			}
		}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching content type from header: content-type="+(header.toString())+", ex="+e.getMessage());
		}
		if(contentType != null && !contentType.isEmpty()) {
			try {
				// An unknown charset name makes create throw; the error is logged and plain text
				// UTF-8 is returned.
				return ContentType.create(contentType, charset==null?"UTF-8":charset);
			}catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while creating content type with params : content-type="+contentType+", charset="+charset+", ex="+e.getMessage());
			}
		}
		return DEFAULT_UTF_8;
	}
	
	private URIAuthority createURIAuthority(URI requestUri) {
        if (requestUri != null) {
            // With a host, the user info and port come from the URI; otherwise the raw authority
            // is parsed, and failing that null is returned.
            if (requestUri.getHost() != null) {
                return new URIAuthority(requestUri.getRawUserInfo(), requestUri.getHost(), requestUri.getPort());
            } else if (requestUri.getRawAuthority() != null) {
                try {
					return URIAuthority.create(requestUri.getRawAuthority());
				}catch (URISyntaxException ignore) {
					EUMLog.log("DEBUG", "Invalid authority: " + requestUri.getRawAuthority());
				}
            }
        }
        return null;
    }
	
	private String createPath(final URI requestUri) {
        final StringBuilder buf = new StringBuilder();
        final String rawPath = requestUri.getRawPath();
        if (!TextUtils.isBlank(rawPath)) {
            buf.append(rawPath);
        } else {
            buf.append("/");
        }
        final String query = requestUri.getRawQuery();
        if (query != null) {
            buf.append('?').append(query);
        }
        return buf.toString();
    }
	
	
	private List<InetAddress> doIterQueryResolveRetry(String nameServer) {
		// Retries only when name servers are enabled, the last failure was alias-only, iterative
		// mode is off, and "loccurrentstatus" is "AVAILABLE".
		if(nsEnabled && isNameServerProvideCNAMEOnly && !isIterativeQuery && conProp.get("loccurrentstatus") != null && conProp.get("loccurrentstatus").equals("AVAILABLE")) {
			try {
				// Iterative mode is switched on for this single call and reset in finally, so
				// later resolutions go back to normal.
				isIterativeQuery = true;
				return resolveHost(target.getHostName(), nameServer);
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Retry using Iterative resolver got failed.\n" + e.getStackTrace());
			}finally {
				isIterativeQuery = false;
			}
		}
		return null;
	}
	
	
	/**
	 *@return the latest response
	 */

	@Override
	public Response getResponse(){
		// Holds the response from the last connect failure; a later success does not clear it.
		return this.tempRsp;
	}
	
	
	private static void removeHttpClient5(String context, HttpVersionPolicy httpVersionPolicy) throws Exception
	{
		try
		{
			if(context == null){
				return;
			}
			// Dedicated-client contexts are never cached, so there is nothing to remove.
			if(isSeparateH5ClientNeeded(context, null))
			{
				return;
			}
			// With a policy, only that policy's client is removed; with null, all three variants
			// are.
			if(httpVersionPolicy != null)
			{
				context = context + "-" +httpVersionPolicy.name();
				CloseableHttpAsyncClient tempClient = clientMapH5.remove(context);
				if(tempClient!= null)
				{
					tempClient.close(CloseMode.IMMEDIATE);
				}
				return;
			}
			else
			{
				// Removes all three version variants of the context from the cache and closes any
				// client found.
				for(String versionPolicy : HTTP5_VERSION_POLICIES)
				{
					CloseableHttpAsyncClient tempClient = clientMapH5.remove(context+ "-"+versionPolicy);
					if(tempClient!= null)
					{
						tempClient.close(CloseMode.IMMEDIATE);
					}
				}
			}
		}catch(Exception e){
			// Only this message is rethrown; any other failure is logged and ignored.
			if(e.getMessage().equals("Operation not permitted to shutdown default HTTPClient for HTTP/1.1 protocol")){
				throw e;
			}
			else{
				EUMLog.log("DEBUG", "Exception while killing H5 client"+e.getMessage());
			}
		}
	}
	
	public static void removeContext5(String context) {
		try {
			// Null or unknown names are ignored.
			if(context!=null && contextMapH5.containsKey(context))
			{
				contextMapH5.remove(context);
			}
		}catch(Exception e) {
			EUMLog.log("DEBUG", "Exception while removing context"+e.getMessage());
		}
	}
	
	public static boolean isSeparateH5ClientNeeded(String context, KeyManagerFactory kmf)
	{
		// Case-sensitive, unlike setContext: "Default" is not dedicated here and is cached as
		// "Default-FORCE_HTTP_1".
		return (context.equals("default") || context.equals("probe") || kmf!=null);
	}

	@Override
	public void enableKerberosAuthentication(String domainOrUrl, String principalOrRealm, String kdc, String keyTabPath) {
	}
	
	private QueryParseResult parseQueryFromFile(String file,String query) {
		String updatedFile=file;
		String updatedQuery = query;
		// Splits on the first '?', so "/a?x=1" gives file "/a" and query "x=1", and the query
		// argument is discarded.
		if (file.indexOf('?') != -1) {
			updatedQuery = file.substring(file.indexOf('?') + 1, file.length());
			updatedFile = file.substring(0, file.indexOf('?'));
		}else if (file.indexOf(';')!=-1){
			// The ';' stays in the query, so "abc.html;jsession=1" gives file "abc.html" and query
			// ";jsession=1".
			updatedQuery = file.substring(file.indexOf(';'), file.length());
			if(!updatedQuery.trim().equals(""))
			updatedFile = file.substring(0, file.indexOf(';'));
			//abc.html;jsession=1
		} else if(file.indexOf('#')!=-1){
			// A fragment is treated the same way, with '#' kept at the front of the query.
			updatedQuery = file.substring(file.indexOf('#'), file.length());
			if(!updatedQuery.trim().equals(""))
			updatedFile = file.substring(0, file.indexOf('#'));
		} 
		// Without '?', ';' or '#' the file and the query argument are returned unchanged.
		return new QueryParseResult(updatedFile, updatedQuery);
	}
	
	/**
	 * Immutable pair of file and query used by the query-taking verb methods.
	 */
	private static class QueryParseResult {
		private final String file;
		private final String query;
		
		public QueryParseResult(String file,String query) {
			this.file=file;
			this.query = query;
		}
		public String getFile() {
			return file;
		}
		public String getQuery() {
			return query;
		}
	}
	
	private class KerberosCallbackHandler implements CallbackHandler {

		private String principalname;
		private String password;
		public KerberosCallbackHandler(String principalname, String password) {
			this.principalname = principalname;
			this.password = password;
		}

		@Override
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException 
		{
			// Supplies the stored principal and password to the login module; any other callback
			// type aborts the login.
			for (Callback callback : callbacks) 
			{
				if (callback instanceof NameCallback) {
					((NameCallback) callback).setName(principalname);
				} else if (callback instanceof PasswordCallback) {
					((PasswordCallback) callback).setPassword(password.toCharArray());
				} else {
					// Makes LoginContext.login fail, which setTargetAuthDetails turns into a
					// RuntimeException.
					throw new UnsupportedCallbackException(callback);
				}
			}    
		}
	}
	
	public static void main(String[] args) 
	{
		try
		{
			String url = "https://http2.github.io/";
			HttpConnection5 con = new HttpConnection5(url);
			// Sets up the default context with a dedicated client before the other setters, which
			// need the context.
			con.setContext("default");
			con.setSSLProtocols("Auto");
			con.setTimeout(1000000);
			// Called after setContext, so the client already built keeps the 30-second socket
			// timeout.
			con.setSocketTimeout(1000);
			con.useHTTPProtocol("h2");
			con.setDCTimeout(1000);
			// The download limit is set after setContext, so it is not overwritten and becomes the
			// context limit.
			con.setDownloadSize(5242*1l);
			String requestUri = Util.getURI(url);
			con.Get(requestUri, "", null);
		}
		catch(Exception e)
		{
			EUMLog.log("Exception on main method :\n" +Util.getStackTrace(e));
		}
	}
	
}
