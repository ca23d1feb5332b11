/*
 * Performs one HTTP check built from the configuration: startDatacollection calls collect, and on
 * an unavailable result may wait and call it once more. collect configures the connection and
 * hands it to send, which chooses the HTTP method and body form. It maps thrown exceptions to
 * error codes, and fillResult turns the Response or the failure into the result map, the content
 * checks and the DC XML. responseParams is per-instance state: it is seeded from the
 * configuration, extended with JSON leaves from available replies, and read through
 * getResponseParams, so one instance carries values from step to step.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.exception.CustomSSLException;
import com.calvodex.eum.exception.CustomURLException;
import com.calvodex.eum.url.httpclient.Cookie;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The URL monitor and the HTTP engine of the other collectors. The configuration keys are the
 * short ones the server and the callers write (a, m, PD, rbc, hn/hv, un/ps, t, sotimeout, acc,
 * ucc, regex, ...); the result map holds the response (responsecode as a String, htmlresponse,
 * data, cookies, headers), the timings and the outcome (availability, errorCode, content check
 * results) and, under xmlResponse, the monitor's report: a DC element whose attributes repeat
 * them (responseCode, responseTime, dnstime, connectiontime, firstbytetime, lastbytetime,
 * downloadtime, contentLength, regex_check, regex_unavail_check, responseHeaders, ...).
 */
public class URLDataCollector implements DataCollectorInterface {

	/**
	 * Used when client_cert_path is unset; resolved once when the class loads, from eum.home or
	 * "." when that property is absent, giving ./conf/clientcertificates.
	 */
	public static String clientCertificateDirectory = System.getProperty("eum.home", ".") + File.separator + "conf"
			+ File.separator + "clientcertificates";

	/**
	 * Default delimiter for header lists, and the separator between name and value inside
	 * multipart entries.
	 */
	private static final String SEP = "_sep_";

	/**
	 * Replaced by a copy of the configuration's map when one is supplied; otherwise the values
	 * captured by earlier calls stay in place.
	 */
	private HashMap<String, String> responseParams = new HashMap<String, String>();

	@Override
	public HashMap startDatacollection(Hashtable config) {
		HashMap<String, Object> result = collect(config);
		// At most one retry: a second failure is returned as it is.
		boolean retry = Boolean.parseBoolean(Util.getProperty(config, "retry", "false"));
		if (retry && "0".equals(result.get("availability")) && isRetryCode(config.get("retryErrorCodes"), result)) {
			try {
				// retryDelay is in seconds, so "5" waits 5000 ms, and the default 0 retries at
				// once.
				Thread.sleep(Util.parseLong(Util.getProperty(config, "retryDelay", "0"), 0L) * 1000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the retry still runs, only without the wait.
				Thread.currentThread().interrupt();
			}
			// The second attempt's result fully replaces the first.
			result = collect(config);
		}
		return result;
	}

	private static boolean isRetryCode(Object retryErrorCodes, HashMap<String, Object> result) {
		// With no code collection configured, any failure qualifies for a retry.
		if (!(retryErrorCodes instanceof Collection)) {
			return true;
		}
		Collection<?> codes = (Collection<?>) retryErrorCodes;
		// Both values are parsed to Integer, -1 when unparsable, so the collection must hold
		// Integers: a 503 reply matches a list containing 503 and does not match the String "503".
		return codes.contains(Util.parseInt("" + result.get("errorCode"), -1))
				|| codes.contains(Util.parseInt("" + result.get("responsecode"), -1));
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> collect(Hashtable config) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		String url = Util.getProperty(config, "a", "");
		String mid = Util.getProperty(config, "mid", "-1");
		String context = Util.getProperty(config, "context", "default");
		if (config.get("responseParams") instanceof HashMap) {
			// Copied so that captured values are never written into the caller's map.
			responseParams = new HashMap<String, String>((HashMap<String, String>) config.get("responseParams"));
		}
		result.put("mid", mid);
		result.put("rt", Util.getProperty(config, "rt", ""));
		HttpConnection5 con = null;
		long startTime = System.currentTimeMillis();
		Response response = null;
		int errorCode = 0;
		String exErrMsg = "";
		try {
			// Parsed first, so a malformed address fails as a configuration error before any
			// connection object exists; the host and port are also needed for authentication
			// below.
			URL target = new URL(url);
			con = "5".equals(Util.getProperty(config, "clientversion", "")) ? new HttpConnection5(url) : new HttpConnection(url);
			Properties conProps = new Properties();
			conProps.put("mid", mid);
			if (config.get("dctimeout") != null) {
				// Set only when present; an unparsable value falls back to 100000.
				conProps.put("dctimeout", Util.parseInt("" + config.get("dctimeout"), 100000));
			}
			if (config.get("httpversion") != null) {
				conProps.put("httpversion", "" + config.get("httpversion"));
			}
			conProps.put("encodeRequestParams", !"false".equalsIgnoreCase(Util.getProperty(config, "encodeQueryParams", "true")));
			con.setConnectionProperties(conProps);
			// sotimeout is passed in seconds as it stands, while t is scaled to milliseconds: 30
			// becomes 30000.
			con.setSOTimeOut(Util.parseInt(Util.getProperty(config, "sotimeout", "30"), 30));
			con.setTimeout(Util.parseLong(Util.getProperty(config, "t", "30"), 30L) * 1000);
			if ("true".equalsIgnoreCase(Util.getProperty(config, "client_cert", "false"))) {
				// The keystore is loaded before any request, so a missing file or a wrong password
				// ends up in the generic exception branch.
				con.setClientCertAuthentication(getKeyManagerFactory(config));
			}
			con.setContext(context);
			con.setSSLProtocols(Util.getProperty(config, "ssl_protocol", ""));
			if ("true".equalsIgnoreCase(Util.getProperty(config, "isKerberosEnabled", "false"))) {
				con.enableKerberosAuthentication(url, Util.getProperty(config, "principalName", ""), Util.getProperty(config, "kdc", ""));
			}
			con.setNtlmDomain(Util.getProperty(config, "ntlmdomain", ""));
			String userName = Util.getProperty(config, "un", "");
			if (!userName.isEmpty()) {
				// Credentials are set only when un is non-empty; target.getPort() is -1 when the
				// URL names no port.
				con.setTargetAuthDetails(target.getHost(), target.getPort(), userName, Util.getProperty(config, "ps", ""));
			}
			if ("true".equalsIgnoreCase(Util.getProperty(config, "isProxyRequired", "false"))) {
				// A missing proxyPort is passed as -1.
				con.setProxyDetails(Util.getProperty(config, "proxyHost", ""), Util.parseInt(Util.getProperty(config, "proxyPort", "-1"), -1),
						Util.getProperty(config, "proxyUsername", ""), Util.getProperty(config, "proxyPassword", ""));
			}
			response = send(con, target, config);
		} catch (ConnectException e) {
			errorCode = Constants.DC_CONNECTION_REFUSED;
			exErrMsg = e.getMessage();
		} catch (SocketTimeoutException e) {
			errorCode = Constants.DC_CONNECT_TIMEOUT;
			exErrMsg = e.getMessage();
		} catch (UnknownHostException e) {
			errorCode = Constants.DC_UNKOWNHOST_ERR;
			exErrMsg = e.getMessage();
		} catch (CustomURLException e) {
			String msg = Util.trim(e.getMessage());
			// Only an exact "retry this" message gives DC_RETRY_THIS; the HTTP/2 case matches by
			// prefix, and anything else counts as a configuration error.
			errorCode = msg.equals("retry this") ? Constants.DC_RETRY_THIS
					: msg.startsWith("HTTP/2 not supported") ? Constants.DC_URL_HTTP2_NOT_SUPPORTED : Constants.DC_URL_CONIFIGURATION_ERR;
			exErrMsg = msg;
		} catch (CustomSSLException e) {
			String msg = Util.trim(e.getMessage());
			// Checked in this order, so a message mentioning both certificate_expired and subject
			// alternative names is reported as an expired certificate.
			errorCode = msg.equals("Read timed out") ? Constants.DC_URL_HANG_SSL_CONNECTION
					: msg.contains("certificate_expired") ? Constants.SSL_CERT_EXPIRED
					: msg.contains("subject alternative names") ? Constants.SSL_HOST_NAME_VERIFY_FAILED : Constants.SSL_CONNECT_ERR;
			exErrMsg = msg;
		} catch (java.net.MalformedURLException e) {
			errorCode = Constants.DC_URL_CONIFIGURATION_ERR;
			exErrMsg = e.getMessage();
		} catch (StackOverflowError e) {
			errorCode = Constants.DC_STACKOVERFLOW_ERR;
			exErrMsg = "" + e;
			result.put("stackOverFlowError", "true");
		} catch (Exception e) {
			errorCode = Constants.DC_EXCEPTION_ERR;
			exErrMsg = "" + e;
			// Only this catch-all branch logs a full stack trace.
			EUMLog.log("URL", "URLDataCollector : " + mid + " : " + url + " : " + Util.getStackTrace(e));
		} finally {
			// Only the "default" context shuts down after each request; connections for any other
			// context stay open here and are closed by the static shutdown(context).
			if (con != null && "default".equals(context)) {
				con.shutdown(context);
			}
		}
		// Runs on every path: with a null response after a failure, and with an empty resolved IP
		// when the connection was never created.
		fillResult(result, config, response, errorCode, exErrMsg, System.currentTimeMillis() - startTime,
				con == null ? "" : con.getResolvedIp());
		return result;
	}

	/**
	 * Sends the request the configuration names: m = G(ET), P(OST), H(EAD), U (PUT), D(ELETE),
	 * A (PATCH), J / X (POST of a JSON / XML body), J_PUT / X_PUT; rbc = F (form, default), T, J, X
	 * (raw body), M (multipart).
	 */
	@SuppressWarnings("unchecked")
	private Response send(HttpConnection5 con, URL target, Hashtable config) throws Exception {
		// getFile keeps the query string, so the request line carries both path and query.
		String file = target.getFile();
		String method = Util.getProperty(config, "m", "G");
		String rbc = Util.getProperty(config, "rbc", "F");
		String body = Util.getProperty(config, "PD", "");
		// Cookies are passed only when the configuration holds a List under cookie.
		List<Cookie> cookies = config.get("cookie") instanceof List ? (List<Cookie>) config.get("cookie") : null;
		boolean encodeQuery = !"false".equalsIgnoreCase(Util.getProperty(config, "encodeQueryParams", "true"));
		// The method prefix or rbc decides the type, and the JSON test runs first: m "X_PUT" with
		// rbc "J" gives application/json.
		String contentType = method.startsWith("J") || "J".equals(rbc) ? "application/json"
				: method.startsWith("X") || "X".equals(rbc) ? "text/xml" : null;
		NVPair[] headers = getHeaders(config, contentType);
		// Typed bodies and rbc "T" are sent as the raw PD text; otherwise PD is parsed as form
		// fields.
		boolean rawBody = contentType != null || "T".equals(rbc);
		switch (method) {
		case "P":
			if ("M".equals(rbc)) {
				// Multipart is supported only for POST and the PUT family; entries are split on
				// "_sep_sep_".
				return con.PostMultipart(file, getPairs(Util.getProperty(config, "multipart_formdata", ""), "_sep_sep_"),
						getFiles(config), headers);
			}
			return rawBody ? con.PostXml(file, body, headers, cookies) : con.Post(file, getFormData(body, config), headers);
		case "J":
		case "X":
			return con.PostXml(file, body, headers, cookies);
		case "U":
		case "J_PUT":
		case "X_PUT":
			if ("M".equals(rbc)) {
				return con.PutMultipart(file, getPairs(Util.getProperty(config, "multipart_formdata", ""), "_sep_sep_"),
						getFiles(config), headers);
			}
			// J_PUT and X_PUT always send the raw body; plain U does so only for raw body types,
			// so m "U" with rbc "F" sends form fields.
			return rawBody || !"U".equals(method) ? con.PutXml(file, body, headers) : con.Put(file, getFormData(body, config), headers);
		case "A":
			return rawBody ? con.PatchXml(file, body, headers) : con.Patch(file, getFormData(body, config), headers);
		case "D":
			// An empty PD sends a plain DELETE that honours encodeQueryParams; otherwise PD is
			// sent as the request body.
			return body.isEmpty() ? con.Delete(file, "", headers, encodeQuery) : con.DeleteBody(file, body, headers);
		case "H":
			return con.Head(file, "", headers);
		default:
			// Any method letter not listed above, including the default "G", sends a GET.
			return con.Get(file, "", headers, encodeQuery, cookies);
		}
	}

	/** Header names and values (hn / hv, split at hd, default "_sep_"), the user agent and the content type. */
	private static NVPair[] getHeaders(Hashtable config, String contentType) {
		List<NVPair> headers = new ArrayList<NVPair>();
		// The delimiter is quoted before splitting, so regex characters in hd are taken literally.
		String delimiter = Util.getProperty(config, "hd", SEP);
		String names = Util.getProperty(config, "hn", "");
		// sendHeaders "false" drops only the configured headers; User-Agent and Content-Type are
		// still added below.
		if (!names.isEmpty() && !"false".equalsIgnoreCase(Util.getProperty(config, "sendHeaders", "true"))) {
			// The split limit of -1 keeps trailing empty values, so names and values stay aligned
			// by position: hn "A_sep_B" with hv "1" gives A: 1 and B with an empty value.
			String[] hn = names.split(Pattern.quote(delimiter), -1);
			String[] hv = Util.getProperty(config, "hv", "").split(Pattern.quote(delimiter), -1);
			for (int i = 0; i < hn.length; i++) {
				// Blank names are skipped but the index still advances, so later values stay with
				// their names.
				if (!hn[i].trim().isEmpty()) {
					headers.add(new NVPair(hn[i].trim(), i < hv.length ? hv[i] : ""));
				}
			}
		}
		if (!Util.getProperty(config, "ua", "").isEmpty()) {
			headers.add(new NVPair("User-Agent", Util.getProperty(config, "ua", "")));
		}
		// A Content-Type set by the user wins, in any letter case; the derived type is added only
		// when none is present.
		if (contentType != null && headers.stream().noneMatch(h -> "Content-Type".equalsIgnoreCase(h.getName()))) {
			headers.add(new NVPair("Content-Type", contentType));
		}
		return headers.toArray(new NVPair[0]);
	}

	/** Form fields of a "name=value&..." body, in order; encoded values are decoded when encodedPostPayload is set. */
	private static NVPair[] getFormData(String body, Hashtable config) throws Exception {
		boolean encoded = "true".equalsIgnoreCase(Util.getProperty(config, "encodedPostPayload", "false"));
		List<NVPair> pairs = new ArrayList<NVPair>();
		for (String param : body.split("&")) {
			// Empty pieces, for example from "a=1&&b=2" or a trailing "&", are skipped.
			if (param.isEmpty()) {
				continue;
			}
			// Only the first "=" splits a field: "x=a=b" gives x with value "a=b", and "flag"
			// gives flag with an empty value.
			int ind = param.indexOf('=');
			String name = ind == -1 ? param : param.substring(0, ind);
			String value = ind == -1 ? "" : param.substring(ind + 1);
			// Under URLDecoder, "+" decodes to a space and "%26" to "&".
			pairs.add(encoded ? new NVPair(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")) : new NVPair(name, value));
		}
		return pairs.toArray(new NVPair[0]);
	}

	/** Pairs of a "k_sep_v_sep_sep_k_sep_v_sep_sep_" list. */
	private static NVPair[] getPairs(String data, String objectSeparator) {
		List<NVPair> pairs = new ArrayList<NVPair>();
		// "k_sep_v_sep_sep_" splits into the single entry "k_sep_v", which gives name k and value
		// v; the trailing empty piece is dropped by split.
		for (String entry : data.split(objectSeparator)) {
			int ind = entry.indexOf(SEP);
			// An entry needs at least one character before _sep_, so an empty name or an entry
			// with no separator is ignored.
			if (ind > 0) {
				pairs.add(new NVPair(entry.substring(0, ind), entry.substring(ind + SEP.length())));
			}
		}
		return pairs.toArray(new NVPair[0]);
	}

	private static MultipartNVPair[] getFiles(Hashtable config) {
		List<MultipartNVPair> files = new ArrayList<MultipartNVPair>();
		for (NVPair pair : getPairs(Util.getProperty(config, "multipart_filedata", ""), "_sep_sep_")) {
			// Each value is taken as a local file path for the upload.
			files.add(new MultipartNVPair(pair.getName(), new File(pair.getValue())));
		}
		String mimeType = Util.getProperty(config, "file_upload_mime_type", "");
		if (!mimeType.isEmpty() && !mimeType.startsWith("multipart")) {
			// The MIME type travels as an extra entry named Content-Type, unless it is itself a
			// multipart type.
			files.add(new MultipartNVPair("Content-Type", mimeType));
		}
		// Returns null rather than an empty array when there is nothing to upload.
		return files.isEmpty() ? null : files.toArray(new MultipartNVPair[0]);
	}

	private static KeyManagerFactory getKeyManagerFactory(Hashtable config) throws Exception {
		String path = Util.getProperty(config, "client_cert_path", clientCertificateDirectory);
		String name = Util.getProperty(config, "client_cert_name", "");
		String extension = Util.getProperty(config, "client_cert_extn", "");
		char[] password = Util.getProperty(config, "client_cert_pass", "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The file name is name and extension joined directly: "client" with ".p12" gives
		// client.p12 in the chosen directory.
		try (InputStream in = new FileInputStream(new File(path, name + extension))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password opens the PKCS12 store and its private key.
		kmf.init(keyStore, password);
		return kmf;
	}

	private void fillResult(HashMap<String, Object> result, Hashtable config, Response response, int errorCode,
			String exErrMsg, long elapsed, String resolvedIp) {
		// 0 stands for no response at all.
		int status = response == null ? 0 : response.getStatusCode();
		String body = "";
		if (response != null && response.getData() != null) {
			body = new String(response.getData(), getCharset(response));
			result.put("data", response.getData());
		}
		// A response object with no status and no recorded error is treated as a hang.
		if (response != null && status == 0 && errorCode == 0) {
			errorCode = Constants.DC_URL_HANG;
			exErrMsg = "No response received";
		}
		// Any status from 1 to 399 counts as up, redirects included; the content checks below can
		// only turn it down.
		boolean available = status > 0 && status < 400;
		String availableFailed = "";
		String unavailableFailed = "";
		boolean regexFailed = false;
		boolean regexUnavailFailed = false;
		if (available) {
			boolean caseSensitive = "1".equals(Util.getProperty(config, "keyword_case", "0"));
			String acc = Util.getProperty(config, "acc", "");
			if (!acc.isEmpty()) {
				// A non-empty return is treated as a failed check and is reported as it is.
				availableFailed = Util.doStringAvailabilityCheck(body, Util.getStrings(acc), caseSensitive, true);
			}
			String ucc = Util.getProperty(config, "ucc", "");
			if (!ucc.isEmpty()) {
				unavailableFailed = Util.doStringAvailabilityCheck(body, Util.getStrings(ucc), caseSensitive, false);
			}
			String regex = Util.getProperty(config, "regex", "");
			// regex must match the body to pass, while regex_unavail fails when it matches.
			regexFailed = !regex.isEmpty() && !Util.doRegExCheck(regex, body);
			String regexUnavail = Util.getProperty(config, "regex_unavail", "");
			regexUnavailFailed = !regexUnavail.isEmpty() && Util.doRegExCheck(regexUnavail, body);
			// For example, a failed acc check with avail_alert "2" keeps the monitor up, but
			// availableFailedString is still reported.
			available = !(isDown(config, "avail_alert", !availableFailed.isEmpty()) || isDown(config, "unavail_alert", !unavailableFailed.isEmpty())
					|| isDown(config, "regex_alert", regexFailed) || isDown(config, "regex_unavail_alert", regexUnavailFailed));
			// Runs whenever the status is 1 to 399, even when a content check has just marked the
			// monitor down.
			captureResponseParams(body);
		}
		// Prefers the connection's own timing; otherwise falls back to the total elapsed time,
		// which includes setup and retries within collect.
		long responseTime = response != null && response.getResponseTime() > 0 ? response.getResponseTime() : elapsed;
		// The status is stored under both spellings of the key.
		result.put("responsecode", String.valueOf(status));
		result.put("responseCode", String.valueOf(status));
		result.put("availability", available ? "1" : "0");
		result.put("responsetime", String.valueOf(responseTime));
		result.put("htmlresponse", body);
		result.put("errorCode", String.valueOf(errorCode));
		result.put("error_code", String.valueOf(errorCode));
		result.put("errMsg", exErrMsg == null ? "" : exErrMsg);
		result.put("exErrMsg", exErrMsg == null ? "" : exErrMsg);
		result.put("availableFailedString", availableFailed);
		result.put("unAvailableFailedString", unavailableFailed);
		// The two flags have opposite senses: regExStatus true means passed or no regex, while
		// regExUnavailStatus true means the unavailable pattern matched.
		result.put("regExStatus", String.valueOf(!regexFailed));
		result.put("regExUnavailStatus", String.valueOf(regexUnavailFailed));
		result.put("resolvedip", resolvedIp == null ? "" : resolvedIp);
		result.put("isTraceRouteRequired", "false");
		// A repeated response header keeps only its last value here.
		Properties headerList = new Properties();
		if (response != null) {
			result.put("httpMessage", response.getHttpMessage() == null ? "" : response.getHttpMessage());
			result.put("cookies", response.getCookies());
			result.put("dnstime", String.valueOf(response.getDNSTime()));
			result.put("connectiontime", String.valueOf(response.getConnectionTime()));
			result.put("firstbytetime", String.valueOf(response.getFirstByteTime()));
			result.put("lastbytetime", String.valueOf(response.getLastByteTime()));
			result.put("downloadtime", String.valueOf(response.getDownloadTime()));
			result.put("redirectiontime", String.valueOf(response.getRedirectionTime()));
			result.put("headcontentlength", String.valueOf(response.getContentLength()));
			result.put("responseHeaders", response.getResponseHeaders());
			result.put("requestHeaders", response.getRequestHeaders());
			result.put("refererUrl", response.getEffectiveURL());
			for (NVPair header : response.getResponseHeaderPairs()) {
				headerList.setProperty(header.getName(), header.getValue());
			}
		}
		result.put("headerList", headerList);
		// These result keys become DC attributes; errorCode is renamed to error_code and
		// responsetime to responseTime.
		String[] attributes = { "mid", "responseCode", "availability", "responsetime", "dnstime", "connectiontime",
				"firstbytetime", "lastbytetime", "downloadtime", "redirectiontime", "resolvedip", "errorCode", "exErrMsg",
				"responseHeaders" };
		StringBuilder xml = new StringBuilder("<DC");
		for (String attribute : attributes) {
			Object value = result.get(attribute);
			xml.append(' ').append(attribute.equals("errorCode") ? "error_code" : attribute.equals("responsetime") ? "responseTime" : attribute)
					.append("=\"").append(Util.escapeXML(value != null ? value.toString() : attribute.equals("responseHeaders") ? "" : "-1")).append('"');
		}
		// ct comes from the configuration when supplied, otherwise from the current clock.
		xml.append(" ct=\"").append(Util.escapeXML(Util.getProperty(config, "ct", "" + System.currentTimeMillis()))).append('"');
		xml.append(" contentLength=\"").append(response == null ? -1 : response.getContentLength()).append('"');
		// Here true means the regex check failed, the opposite of regExStatus.
		xml.append(" regex_check=\"").append(regexFailed).append('"');
		xml.append(" regex_unavail_check=\"").append(regexUnavailFailed).append('"');
		if (!availableFailed.isEmpty()) {
			xml.append(" availableFailedString=\"").append(Util.escapeXML(availableFailed)).append('"');
		}
		if (!unavailableFailed.isEmpty()) {
			xml.append(" unAvailableFailedString=\"").append(Util.escapeXML(unavailableFailed)).append('"');
		}
		xml.append("/>");
		result.put("xmlResponse", xml.toString());
		// The same XML is stored under both keys.
		result.put("UrlXmlresponse", xml.toString());
	}

	/** A failed check makes the monitor down unless its alert setting is "2" (report only). */
	private static boolean isDown(Hashtable config, String alertKey, boolean failed) {
		// With the alert key absent the default "1" applies, so a failed check marks the monitor
		// down; "2" only reports it.
		return failed && !"2".equals(Util.getProperty(config, alertKey, "1"));
	}

	private static Charset getCharset(Response response) {
		for (NVPair header : response.getResponseHeaderPairs()) {
			// Only the first Content-Type header that names a charset is used.
			if ("Content-Type".equalsIgnoreCase(header.getName()) && header.getValue().toLowerCase().contains("charset=")) {
				try {
					String charset = header.getValue().substring(header.getValue().toLowerCase().indexOf("charset=") + 8);
					// A value such as text/html; charset="ISO-8859-1"; x yields ISO-8859-1.
					return Charset.forName(charset.split(";")[0].replace("\"", "").trim());
				} catch (Exception e) {
					// An unknown or malformed charset name stops the search and falls back to
					// UTF-8.
					break;
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	/**
	 * Values a JSON reply offers to the next steps of a sequence: every leaf under its dotted path
	 * ("token", "data.id", "items.0.name"), added to the values of the steps before.
	 */
	private void captureResponseParams(String body) {
		String text = body.trim();
		try {
			// Only bodies that start as a JSON object or array are parsed; HTML and plain text add
			// nothing.
			if (text.startsWith("{")) {
				flatten("", new JSONObject(text));
			} else if (text.startsWith("[")) {
				flatten("", new JSONArray(text));
			}
		} catch (Exception e) {
			// Invalid JSON is only logged, and values already captured remain in place.
			EUMLog.log("URL", "URLDataCollector : response is not JSON, no values captured : " + e.getMessage());
		}
	}

	private void flatten(String path, Object value) {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			for (String key : json.keySet()) {
				// {"data":{"items":[{"id":7}]}} yields the key data.items.0.id with value "7".
				flatten(path.isEmpty() ? key : path + "." + key, json.get(key));
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				// Array elements are keyed by position, so a top-level array starts its paths at
				// "0".
				flatten(path.isEmpty() ? "" + i : path + "." + i, array.get(i));
			}
		} else {
			// A repeated path overwrites the earlier value; a JSON null is stored as the text
			// "null", and empty objects or arrays add no key.
			responseParams.put(path, String.valueOf(value));
		}
	}

	public HashMap<String, String> getResponseParams() {
		// Returns the live map, so changes made by the caller affect later captures.
		return responseParams;
	}

	/**
	 * A shallow copy without the bulky or sensitive entries (bodies, headers, cookies, XML), for
	 * logging.
	 */
	public HashMap filterDataForLog(HashMap data) {
		// The clone is shallow: removing keys leaves the caller's map intact, but the remaining
		// values are shared.
		HashMap filtered = (HashMap) data.clone();
		Set<String> set = new HashSet<String>(Arrays.asList("requestHeaders", "responseHeaders", "refererUrl", "htmlresponse",
				"cookies", "UrlXmlresponse", "xmlResponse", "headerList", "data"));
		filtered.keySet().removeAll(set);
		return filtered;
	}

	/**
	 * Closes the HTTP clients kept for a context (all HTTP version policies).
	 */
	public static void shutdown(String context) {
		// A throwaway connection is set to each HTTP version policy in turn, so that
		// shutdown(context) reaches the clients of every policy.
		for (String version : new String[] { "H1.1", "H2", "auto" }) {
			HttpConnection5 con = new HttpConnection5((String) null);
			con.useHTTPProtocol(version);
			con.shutdown(context);
		}
	}
}
