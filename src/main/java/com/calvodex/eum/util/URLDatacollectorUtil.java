/*
 * Runs a URLDataCollector against a URL built from host, port, SSL flag and path, and turns the
 * collector's result map into an HTTPResponse. Settings build up in one Hashtable owned by the
 * instance: the setters store keys, the getData chain adds target, credential and proxy keys
 * through setProperties, and startDatacollection reads the whole table. Every getData and
 * getResponse overload narrows to the twelve-argument getData, which runs the collector and adds
 * "authentication" and "error" entries; the getResponse overloads then pass that map through
 * getResponseObject. Setters must be called before a run to affect it, and because entries are
 * never removed they also carry into later runs on the same instance, unless
 * getResponse(HTTPRequest) swaps the table for the request's own.
 */
package com.calvodex.eum.util;

import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.url.httpclient.Cookie;
import com.calvodex.eum.url.httpclient.HTTPRequest;
import com.calvodex.eum.url.httpclient.HTTPResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

public class URLDatacollectorUtil {

    /**
     * Settings read by the collector, with values of mixed type: strings from the constructors,
     * Booleans and Integers from several setters. Hashtable rejects null keys and values, so any
     * put of a null throws NullPointerException.
     */
    private Hashtable<String, Object> config;

    /**
     * Starts with returnRespStr and encodeQueryParams as the text "true"; setURLResponseLevel and
     * enableQueryParamsEncode later replace them with Boolean values.
     */
    public URLDatacollectorUtil() {
        config = new Hashtable<>();
        config.put("returnRespStr", "true");
        config.put("encodeQueryParams", "true");
    }

    @Deprecated
    public URLDatacollectorUtil(boolean printAllLogsEnabled) {
        // Builds the same two defaults as the no-argument constructor.
        config = new Hashtable<>();
        config.put("returnRespStr", "true");
        config.put("encodeQueryParams", "true");
    }

    public HTTPResponse getResponse(HTTPRequest request) {
        // Replaces this instance's table with the request's config, so anything set earlier
        // through this instance's setters no longer applies to this run or later ones. The
        // nine-argument getData then reads proxy settings from the request's Properties.
        config = request.getConfig();
        HashMap<String, Object> dataMap = getData(request.getHostname(), request.getPort(), request.isSsl(), request.getUsername(), request.getPassword(), request.getUrlpath(), request.isProxyRequired(), request.getProxyProps(), request.isWebContentRequired());
        return getResponseObject(dataMap);
    }

    //method to get the response of the url
    public HTTPResponse getResponse(String host) {
        return getResponseObject(getData(host));
    }

    //method to get the response map of the url
    public HashMap<String, Object> getData(String host) {
        // Port -1 leaves the port out of the built URL; the chain below then fills in no SSL, no
        // credentials, no path, no proxy and no web content.
        return getData(host, -1);
    }

    //method to get the response of the url
    public HTTPResponse getResponse(String host, int port) {
        return getResponseObject(getData(host, port));
    }

    //method to get the response map of the url
    public HashMap<String, Object> getData(String host, int port) {
        return getData(host, port, false);
    }

    //method to get the response of the url
    public HTTPResponse getResponse(String host, int port, boolean isSslEnabled) {
        return getResponseObject(getData(host, port, isSslEnabled));
    }

    //method to get the response map of the url
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled) {
        return getData(host, port, isSslEnabled, null, null);
    }

    //method to get the response of the url
    public HTTPResponse getResponse(String host, int port, boolean isSslEnabled, String userName, String password) {
        return getResponseObject(getData(host, port, isSslEnabled, userName, password));
    }

    //method to get the response map of the url
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password) {
        return getData(host, port, isSslEnabled, userName, password, null);
    }

    //method to get the response of the url
    public HTTPResponse getResponse(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath) {
        return getResponseObject(getData(host, port, isSslEnabled, userName, password, urlPath));
    }

    //method to get the response map of the url
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath) {
        return getData(host, port, isSslEnabled, userName, password, urlPath, false);
    }

    //method to get the response of the url
    public HTTPResponse getResponse(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean webContent) {
        return getResponseObject(getData(host, port, isSslEnabled, userName, password, urlPath, webContent));
    }

    //method to get the response map of the url
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean webContent) {
        // Every shorter overload ends here with proxy off, port -1 and null proxy fields, which
        // setProperties records as isProxyRequired "false".
        return getData(host, port, isSslEnabled, userName, password, urlPath, false, null, -1, null, null, webContent);
    }

    /**
     * When enabled, kerberosProps must hold non-null "kdc", "keytab" and "principalname" entries,
     * since a missing one makes Hashtable.put throw. The "false" written otherwise replaces an
     * earlier "true", but keys from an earlier Kerberos run stay. The run itself has proxy and web
     * content off.
     */
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean isKerberosEnabled, HashMap<String, String> kerberosProps) {
        if (isKerberosEnabled) {
            this.config.put("isKerberosEnabled", "true");
            this.config.put("kdc", kerberosProps.get("kdc"));
            this.config.put("keyTabPath", kerberosProps.get("keytab"));
            this.config.put("principalName", kerberosProps.get("principalname"));
        } else {
            this.config.put("isKerberosEnabled", "false");
        }
        return getData(host, port, isSslEnabled, userName, password, urlPath, false, null, -1, null, null, false);
    }

    //method to get the response of the url
    public HTTPResponse getResponse(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean isProxyRequired, Properties proxyProps) {
        return getResponseObject(getData(host, port, isSslEnabled, userName, password, urlPath, isProxyRequired, proxyProps));
    }

    //method to get the response map of the url
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean isProxyRequired, Properties proxyProps) {
        return getData(host, port, isSslEnabled, userName, password, urlPath, isProxyRequired, proxyProps, false);
    }

    //method to get the response of the url
    public HTTPResponse getResponse(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean isProxyRequired, Properties proxyProps, boolean webContent) {
        return getResponseObject(getData(host, port, isSslEnabled, userName, password, urlPath, isProxyRequired, proxyProps, webContent));
    }

    //method to get the response map of the url
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean isProxyRequired, Properties proxyProps, boolean webContent) {
        if (isProxyRequired) {
            // Stays -1 when the "port" property is absent or not a number, and the run still goes
            // ahead with that value.
            int proxyPort = -1;
            try {
                proxyPort = Integer.parseInt(proxyProps.getProperty("port"));
            } catch (Exception e) {
                EUMLog.logURLdebug("URLDatacollectorUtil.getData() Exception while parsing the proxy port=" + proxyProps.getProperty("port") + " | Exception=" + e.getMessage());
                e.printStackTrace();
            }
            // The proxy credentials come from the "username" and "password" properties and may be
            // null.
            return getData(host, port, isSslEnabled, userName, password, urlPath, true, proxyProps.getProperty("host"), proxyPort, proxyProps.getProperty("username"), proxyProps.getProperty("password"), webContent);
        } else {
            return getData(host, port, isSslEnabled, userName, password, urlPath, false, null, -1, null, null, webContent);
        }
    }

    //method to get the response of the url
    public HTTPResponse getResponse(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean isProxyRequired, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, boolean webContent) {
        return getResponseObject(getData(host, port, isSslEnabled, userName, password, urlPath, isProxyRequired, proxyHost, proxyPort, proxyUsername, proxyPassword, webContent));
    }

    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean isProxyRequired, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, boolean webContent) {
        // Starts empty so the failure paths below still return a map with authentication and error
        // entries.
        Map<String, Object> urlMap = new HashMap<>();
        URLDataCollector urlDC = new URLDataCollector();
        // A null or empty host skips the collector entirely and reports the host message key as
        // the error.
        if (host != null && !"".equals(host)) {
            try {
                int errorCode;
                String[] parameters;
                // Defaults to -1 so that a collector exception, or a missing response code, falls
                // into the final else branch below.
                int responseCode = -1;
                try {
                    // The table must be complete before startDatacollection reads it. Key "a" is
                    // overwritten on each run, while credentials and webContent are written only
                    // when given, so earlier values for them stay.
                    setProperties(host, port, isSslEnabled, userName, password, urlPath, isProxyRequired, proxyHost, proxyPort, proxyUsername, proxyPassword, webContent);
                    urlMap = urlDC.startDatacollection(this.config);
                    // The collector's map carries the status as a String; a missing entry makes
                    // parseInt throw, which leaves responseCode at -1.
                    responseCode = Integer.parseInt((String) urlMap.get("responsecode"));
                } catch (Exception ex) {
                    EUMLog.logURLdebug("URLDatacollectorUtil.getConnection() "
                            + "host=" + host + "\n"
                            + " port=" + port + "\n"
                            + " isSslEnabled=" + isSslEnabled + "\n"
                            + " userName=" + userName + "\n"
                            + " isProxyRequired=" + isProxyRequired + "\n"
                            + " Exception=" + ex.getMessage());
                    ex.printStackTrace();
                }
                // Also logged when the collector threw, in which case the map is still the empty
                // one created above.
                EUMLog.logURLinfo("URLDatacollectorUtil.getConnection() "
                        + "host=" + host + "\n"
                        + " port=" + port + "\n"
                        + " isSslEnabled=" + isSslEnabled + "\n"
                        + " userName=" + userName + "\n"
                        + " isProxyRequired=" + isProxyRequired + "\n"
                        + " HashMap from URLDataCollector=" + urlDC.filterDataForLog(new HashMap(urlMap)));
                // Only 200 counts as passed. Any higher status, such as 404, is a failure whose
                // error text is looked up with the code itself as the key, here "404".
                if (responseCode == 200) {
                    urlMap.put("authentication", "passed");
                } else if (responseCode > 200) {
                    urlMap.put("authentication", "failed");
                    urlMap.put("error", FormatUtil.getString(Integer.toString(responseCode)));
                } else {
                    // Reached for codes below 200 and for the -1 default. The errorCode entry must
                    // be present and numeric; if it is not, parseInt throws and the outer catch
                    // records the generic authentication message.
                    urlMap.put("authentication", "failed");
                    errorCode = Integer.parseInt((String) urlMap.get("errorCode"));
                    // A positive code such as 7 selects the key "eum.dc.errorcode.7", with the
                    // full URL as its parameter; zero or negative codes fall back to the generic
                    // message.
                    if (errorCode > 0) {
                        parameters = new String[]{getCompleteUrl(host, port, isSslEnabled, urlPath)};
                        urlMap.put("error", FormatUtil.getString("eum.dc.errorcode." + errorCode, parameters));
                    } else {
                        urlMap.put("error", FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
                    }
                }
            } catch (Exception e) {
                // Catches anything thrown while classifying the result, such as a missing
                // errorCode or a failing message lookup, and sets the generic error while keeping
                // whatever the collector returned.
                EUMLog.logURLdebug("URLDatacollectorUtil.getData() "
                        + "host=" + host + "\n"
                        + " port=" + port + "\n"
                        + " isSslEnabled=" + isSslEnabled + "\n"
                        + " userName=" + userName + "\n"
                        + " isProxyRequired=" + isProxyRequired + "\n"
                        + " Exception=" + e.getMessage());
                e.printStackTrace();
                urlMap.put("authentication", "failed");
                urlMap.put("error", FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
            }
        } else {
            urlMap.put("authentication", "failed");
            urlMap.put("error", FormatUtil.getString("am.webclient.copypaste.hostjsalert"));
        }
        // Every path reaches this log, including the empty-host one.
        EUMLog.logURLinfo("URLDatacollectorUtil.getData() "
                + "host=" + host + "\n"
                + " port=" + port + "\n"
                + " isSslEnabled=" + isSslEnabled + "\n"
                + " userName=" + userName + "\n"
                + " isProxyRequired=" + isProxyRequired + "\n"
                + " Map=" + urlDC.filterDataForLog(new HashMap(urlMap)));
        return (HashMap<String, Object>) urlMap;
    }

    /**
     * Converts the collector map by a Gson round trip: the map is written as JSON and read back
     * into HTTPResponse fields. Cookies, raw bytes and the HTML text are first removed from the
     * caller's map, which changes it in place, so they skip that round trip and are set directly
     * afterwards. On an exception the response is returned as it stands, a fresh empty
     * HTTPResponse if the conversion itself failed.
     */
    private HTTPResponse getResponseObject(HashMap<String, Object> data) {
        HTTPResponse response = new HTTPResponse();
        // Used when the map lacks the matching key: an empty cookie list, null bytes and an empty
        // HTML string.
        List<Cookie> cookies = new ArrayList<>();
        byte[] bytes = null;
        String htmlresponse = "";
        try {
            Gson gson = new Gson();
            if (data.containsKey("cookies")) {
                cookies = (List<Cookie>) data.remove("cookies");
            }
            if (data.containsKey("data")) {
                bytes = (byte[]) data.remove("data");
            }
            if (data.containsKey("htmlresponse")) {
                htmlresponse = (String) data.remove("htmlresponse");
            }
            // Copies the current returnRespStr into the map so it reaches the response as
            // limitedresponse; it is the text "true" by default or a Boolean after
            // setURLResponseLevel.
            data.put("limitedresponse", this.config.get("returnRespStr"));
            response = gson.fromJson(gson.toJson(data), HTTPResponse.class);
            response.setCookies(cookies);
            response.setData(bytes);
            response.setResponse(htmlresponse);
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.logURLdebug("Exception in URLDC : " + e.getMessage());
            EUMLog.logURLdebug("Exception occurred for : " + filterDataForLog(data));
        }
        return response;
    }

    /**
     * Returns a shallow copy without the header, cookie, referer and body entries listed below,
     * for log output; the caller's map is left unchanged, and listed keys that are absent are
     * simply ignored.
     */
    public HashMap filterDataForLog(HashMap data) {
        HashMap filtered = (HashMap) data.clone();
        Set<String> set = new HashSet<String>(Arrays.asList("requestHeaders", "responseHeaders", "refererUrl", "htmlresponse", "cookies", "UrlXmlresponse", "xmlResponse", "headerList"));
        filtered.keySet().removeAll(set);
        return filtered;
    }

    private void setProperties(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean isProxyRequired, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword) {
        // Same as the twelve-argument form with web content off.
        setProperties(host, port, isSslEnabled, userName, password, urlPath, isProxyRequired, proxyHost, proxyPort, proxyUsername, proxyPassword, false);
    }

    /**
     * Writes the built URL under "a" plus the optional settings. webContent is only ever set to
     * "yes", and username and password only when non-null, so values from an earlier call on this
     * instance remain when a later call omits them.
     */
    private void setProperties(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, boolean isProxyRequired, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, boolean webContent) {
        String completeUrl = getCompleteUrl(host, port, isSslEnabled, urlPath);
        config.put("a", completeUrl);
        if (webContent) {
            config.put("webContent", "yes");
        }
        if (userName != null) {
            config.put("un", userName);
        }
        if (password != null) {
            config.put("ps", password);
        }
        if (isProxyRequired) {
            setProxyDetailsToConfig(proxyHost, proxyPort, proxyUsername, proxyPassword);
        } else {
            config.put("isProxyRequired", String.valueOf(Boolean.FALSE));
        }
    }

    public static String getCompleteUrl(String host) {
        return getCompleteUrl(host, -1);
    }

    public static String getCompleteUrl(String host, int port) {
        return getCompleteUrl(host, port, false);
    }

    public static String getCompleteUrl(String host, int port, boolean isSslEnabled) {
        return getCompleteUrl(host, port, isSslEnabled, null);
    }

    public static String getCompleteUrl(String host, int port, boolean isSslEnabled, String urlPath) {
        String protocol = "http";
        if (isSslEnabled) {
            protocol = "https";
        }
        StringBuilder completeUrl = new StringBuilder();
        completeUrl.append(protocol).append("://").append(host);
        if (port > 0) {
            completeUrl.append(":").append(port);
        }
        if (urlPath != null) {
            completeUrl.append(urlPath);
        }
        return completeUrl.toString();
    }

    /**
     * The port is stored as an Integer, unlike the string flags. Concatenating the credentials
     * onto an empty string turns a null into the text "null" rather than a null value Hashtable
     * would reject; a null proxyHost still throws on put.
     */
    private void setProxyDetailsToConfig(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword) {
        this.config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
        this.config.put("proxyHost", proxyHost);
        this.config.put("proxyPort", proxyPort);
        this.config.put("proxyUsername", "" + proxyUsername);
        this.config.put("proxyPassword", "" + proxyPassword);
    }

    /**
     * Joins names and values into two parallel strings with "_sep_" between items, so the nth name
     * matches the nth value; {Accept: text/html, X-Id: 7} gives "Accept_sep_X-Id" and
     * "text/html_sep_7", in the map's iteration order. lastIndexOf cuts off the trailing
     * delimiter. An empty map sets nothing, leaving earlier headers and sendHeaders as they were.
     */
    public void setHeaders(Map<String, String> headers) {
        StringBuilder headerNames = new StringBuilder("");
        StringBuilder headerValues = new StringBuilder("");
        String headersDelimitter = "_sep_";
        try {
            Iterator it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                headerNames.append(pair.getKey()).append(headersDelimitter);
                headerValues.append(pair.getValue()).append(headersDelimitter);
            }
        } catch (Exception e) {
            EUMLog.logURLdebug("URLDatacollectorUtil.setHeaders(Map) | Exception while building Headers map. Exception=" + e.getMessage());
            e.printStackTrace();
        }
        if (headerNames.length() > 0) {
            this.config.put("hn", headerNames.substring(0, headerNames.lastIndexOf(headersDelimitter)));
            this.config.put("hv", headerValues.substring(0, headerValues.lastIndexOf(headersDelimitter)));
            this.config.put("sendHeaders", String.valueOf(Boolean.TRUE));
        }
    }

    /**
     * Sets only the method code under "m", leaving any earlier "PD" payload in place.
     */
    public void setFormSubmissionData(String formSubmissionMethod) {
        config.put("m", formSubmissionMethod);
    }

    /**
     * Each key=value pair is followed by "&", so {a: 1} gives "a=1&" with the trailing ampersand
     * kept; nothing here encodes keys or values. A null or empty map leaves any earlier payload in
     * place.
     */
    public void setFormSubmissionData(String formSubmissionMethod, Map<String, String> queryParams) {
        config.put("m", formSubmissionMethod);
        if (queryParams != null && !queryParams.isEmpty()) {
            try {
                StringBuilder postData = new StringBuilder("");
                Iterator it = queryParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    postData.append(pair.getKey()).append("=").append(pair.getValue()).append("&");
                }
                config.put("PD", postData.toString());
            } catch (Exception e) {
                EUMLog.logURLdebug("URLDatacollectorUtil.setFormSubmissionData(Map) | Exception while building query string. Exception=" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeats the key once per value, so a -> [1, 2] and b -> [3] give "a=1&a=2&b=3&", in the
     * multimap's key order.
     */
    public void setFormSubmissionData(String formSubmissionMethod, Multimap<String, String> queryParams) {
        config.put("m", formSubmissionMethod);
        if (queryParams != null && !queryParams.isEmpty()) {
            try {
                StringBuilder postData = new StringBuilder();
                queryParams.asMap().forEach((key, collection) -> {
                    Iterator<String> valuesIterator = collection.iterator();
                    while (valuesIterator.hasNext()) {
                        postData.append(key).append("=").append(valuesIterator.next()).append("&");
                    }
                });
                config.put("PD", postData.toString());
            } catch (Exception e) {
                EUMLog.logURLdebug("URLDatacollectorUtil.setFormSubmissionData(Map) | Exception while building query string. Exception=" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * A null object stores only the method. Otherwise the JSON text becomes the payload and a
     * method of "P", in any case, is switched to "J"; other codes are kept.
     */
    public void setFormSubmissionData(String formSubmissionMethod, JSONObject jsonObj) {
        config.put("m", formSubmissionMethod);
        if (jsonObj != null && !"".equals(jsonObj)) {
            config.put("PD", jsonObj.toString());
            if ("P".equalsIgnoreCase(formSubmissionMethod)) {
                config.put("m", "J");
            }
        }
    }

    /**
     * The Jsoup parse serves only as a check: the payload is stored only if parsing completes
     * without an exception, and the parsed document is discarded. A "P" method becomes "X" only
     * then; on failure "m" keeps the given code and any earlier payload remains.
     */
    public void setFormSubmissionData(String formSubmissionMethod, String xmlDoc) {
        config.put("m", formSubmissionMethod);
        try {
            Jsoup.parse(xmlDoc, "", Parser.xmlParser());
            config.put("PD", xmlDoc);
            if ("P".equalsIgnoreCase(formSubmissionMethod)) {
                config.put("m", "X");
            }
        } catch (Exception e) {
            EUMLog.logURLdebug("URLDatacollectorUtil.setFormSubmissionData(XML) | Exception while parsing the given query string as XML Document. So not adding it into config. Exception=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stores the text as given; "rbc" is added for every method except "G" in any case, and a
     * later "G" call does not remove it.
     */
    public void setTextPayload(String formSubmissionMethod, String text) {
        config.put("m", formSubmissionMethod);
        config.put("PD", text);
        if (!"G".equalsIgnoreCase(formSubmissionMethod)) {
            config.put("rbc", "T");
        }
    }

    public void setResponseType(String responseType) {
        config.put("rt", responseType);
    }

    public void setRetryDelay(String retryDelay) {
        // Storing a delay always switches retry on as well; the delay stays a string.
        config.put("retry", String.valueOf(Boolean.TRUE));
        config.put("retryDelay", retryDelay);
    }

    public void setSslProtocols(String sslProtocol) {
        config.put("ssl_protocol", sslProtocol);
    }

    public void setClientCertDetails(String clientCertName, String clientCertPassword) {
        // Uses the collector's default certificate directory.
        setClientCertDetails(clientCertName, clientCertPassword, URLDataCollector.clientCertificateDirectory);
    }

    public void setClientCertDetails(String clientCertName, String clientCertPassword, String certPath) {
        config.put("client_cert", String.valueOf(Boolean.TRUE));
        config.put("client_cert_name", clientCertName);
        config.put("client_cert_pass", clientCertPassword);
        config.put("client_cert_path", certPath);
    }

    public void setClientCertDetails(String clientCertName, String clientCertPassword, String certPath, String fileExtension) {
        setClientCertDetails(clientCertName, clientCertPassword, certPath);
        // Only .p12 or .pfx, compared ignoring case, is recorded; any other extension leaves
        // client_cert_extn as it was.
        if (".p12".equalsIgnoreCase(fileExtension) || ".pfx".equalsIgnoreCase(fileExtension)) {
            config.put("client_cert_extn", fileExtension);
        }
    }

    public void setConnectionTimeout(int timeout) {
        // Stored as an Integer with no range check, unlike setReadSocketTimeout.
        config.put("t", timeout);
    }

    public void enablePayloadPrint(boolean printPayload) {
        config.put("printPayload", printPayload);
    }

    public void setURLResponseLevel(boolean getFullResponse) {
        // Replaces the default text "true" with a Boolean; getResponseObject copies whichever
        // value is present into the response.
        config.put("returnRespStr", getFullResponse);
    }

    public void enableResponseHeader(boolean getResponseHeader) {
        config.put("isresponseHeadersEnabled", getResponseHeader);
    }

    public void enableQueryParamsEncode(boolean encodeQueryParams) {
        config.put("encodeQueryParams", encodeQueryParams);
    }

    public void setCookies(List<Cookie> cookies) {
        // A null or empty list leaves any earlier cookies in place.
        if (cookies != null && !cookies.isEmpty()) {
            this.config.put("cookie", cookies);
        }
    }

    public void setReadSocketTimeout(int timeout) {
        // Clamps to 1 through 1800: zero, negatives and anything above 1800 become 1800, so 3600
        // gives 1800 and 30 stays 30.
        if (timeout > 0 && timeout <= 1800) {
            config.put("sotimeout", timeout);
        } else {
            config.put("sotimeout", 1800);
        }
    }

    public void setConfigParam(String key, Object value) {
        // Nulls are skipped since Hashtable would throw on them; any key, including those other
        // setters use, can be overwritten here.
        if (key != null && value != null) {
            this.config.put(key, value);
        }
    }

    public void encodedPostPayload(boolean isEncoded) {
        this.config.put("encodedPostPayload", isEncoded);
    }

    public void setSensitiveHeaderNames(String[] headerList) {
        this.config.put("sensitiveHeaderNames", headerList);
    }

    public void setSensitiveParamNames(String[] paramList) {
        this.config.put("sensitiveParamNames", paramList);
    }

    public void printHeaderAndParams(Boolean toPrint) {
        this.config.put("printHeaderAndParams", toPrint);
    }

    public void setRetryErrorCodes(Set<Integer> errorCodes) {
        this.config.put("retryErrorCodes", errorCodes);
    }

    public void setUserAgent(String userAgent) {
        this.config.put("ua", userAgent);
    }

    public void setResourceId(String resourceId) {
        this.config.put("mid", resourceId);
    }

    public void setWebpageResponseLogging(boolean isEnabled) {
        this.config.put("logURLResponse", isEnabled);
    }

    public void setMonitorType(String monitorType) {
        this.config.put("mt", monitorType);
    }

    public void useHTTPClient5() {
        // Must be called before setHTTPProtocolVersion, which looks for this Integer 5.
        this.config.put("clientversion", 5);
    }

    public void setHTTPProtocolVersion(String protocol) {
        // Ignored unless clientversion is the Integer 5; a clientversion of another type stored
        // through setConfigParam makes the int cast throw ClassCastException.
        if (config.containsKey("clientversion") && ((int) config.get("clientversion")) == 5) {
            // HTTP5 client only
            config.put("httpversion", protocol);
        }
    }
}
