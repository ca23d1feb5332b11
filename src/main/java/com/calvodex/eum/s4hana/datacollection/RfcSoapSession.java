package com.calvodex.eum.s4hana.datacollection;

import com.calvodex.eum.util.EUMLog;

/**
 * Wraps the stateful RFC SOAP session protocol:
 *
 *   1. BAPI_XMI_LOGON (INTERFACE=XAL, EXTERNAL_MODE=1)
 *   2. BAPI_XMI_LOGON (INTERFACE=XBP)   -- optional
 *   3. BAPI calls within the session
 *   4. BAPI_XMI_LOGOFF (INTERFACE=XBP)
 *   5. BAPI_XMI_LOGOFF (INTERFACE=XAL, EXTERNAL_MODE=2)
 *
 * Session-using calls carry the cookies returned by the XAL logon as a Cookie header.
 * This class owns that lifecycle and handles logon retry and logoffs.
 */
public class RfcSoapSession {

    private static final String INTERFACE_XAL = "XAL";
    private static final String INTERFACE_XBP = "XBP";
    private static final String SESSION_MODE_OPEN = "1";
    private static final String SESSION_MODE_CLOSE = "2";

    private final RfcSoapClient client;
    private final String externalUserName;
    private final String resourceId;

    private String cookieHeader;
    private boolean xalOpen = false;
    private boolean xbpOpen = false;

    public RfcSoapSession(RfcSoapClient client, String externalUserName, String resourceId) {
        this.client = client;
        this.externalUserName = externalUserName;
        this.resourceId = resourceId;
    }

    /**
     * Open XAL session. Retries the full logon + probe sequence up to {@code maxAttempts} times
     * with a fresh session each retry.
     */
    public boolean openXalWithRetry(int maxAttempts) {
        // A maxAttempts below 1 makes no call and returns false. Each attempt starts from a fresh
        // logon, so the cookies of a failed attempt are never carried into the next one.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            cookieHeader = null;
            EUMLog.log("RfcSoapSession :: openXalWithRetry() :: RESOURCEID: " + resourceId +
                    " :: attempt " + attempt + "/" + maxAttempts);

            RfcSoapClient.RfcSoapResponse logonResp = client.call("BAPI_XMI_LOGON",
                    xmiLogonBody(), null, SESSION_MODE_OPEN);

            // A logon without Set-Cookie values is a failure, because later calls can only reach
            // the session through those cookies.
            if (!logonResp.isHttpOk() || logonResp.setCookies.isEmpty()) {
                EUMLog.log("RfcSoapSession :: openXalWithRetry() :: RESOURCEID: " + resourceId +
                        " :: logon failed on attempt " + attempt +
                        " (httpCode=" + logonResp.httpCode + ")");
                continue;
            }
            // Cookies become one Cookie header value, e.g. ["a=1", "b=2"] gives "a=1; b=2".
            cookieHeader = String.join("; ", logonResp.setCookies);

            // An HTTP-OK logon can still yield an unusable session, so a real call must succeed
            // before XAL counts as open.
            RfcSoapClient.RfcSoapResponse probe = client.call("BAPI_SYSTEM_MON_GETLIST",
                    "<EXTERNAL_USER_NAME>" + escape(externalUserName) + "</EXTERNAL_USER_NAME>",
                    cookieHeader, null);

            if (probe.isHttpOk() && !RfcSoapResponseParser.isSessionError(probe.body)) {
                // This is the only place xalOpen becomes true; closeXbp, closeXal and openXbp
                // depend on it.
                xalOpen = true;
                EUMLog.log("RfcSoapSession :: openXalWithRetry() :: RESOURCEID: " + resourceId +
                        " :: session established on attempt " + attempt);
                return true;
            }
            client.call("BAPI_XMI_LOGOFF", "<INTERFACE>" + INTERFACE_XAL + "</INTERFACE>",
                    cookieHeader, SESSION_MODE_CLOSE);
            EUMLog.log("RfcSoapSession :: openXalWithRetry() :: RESOURCEID: " + resourceId +
                    " :: probe failed on attempt " + attempt + ", retrying with a fresh session");
        }
        return false;
    }

    /**
     * Open XBP sub-session on the already-open XAL session. Returns true on success.
     */
    public boolean openXbp() {
        if (!xalOpen) {
            EUMLog.log("RfcSoapSession :: openXbp() :: RESOURCEID: " + resourceId +
                    " :: XAL session not open, cannot open XBP");
            return false;
        }
        RfcSoapClient.RfcSoapResponse resp = client.call("BAPI_XMI_LOGON",
                xmiLogonBodyForInterface(INTERFACE_XBP), cookieHeader, null);
        // HTTP 200 alone is not enough here; the response body must also report success.
        xbpOpen = resp.isHttpOk() && RfcSoapResponseParser.isSuccess(resp.body);
        if (!xbpOpen) {
            EUMLog.log("RfcSoapSession :: openXbp() :: RESOURCEID: " + resourceId +
                    " :: failed :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
        }
        return xbpOpen;
    }

    public void closeXbp() {
        // Call this before closeXal. The flag makes repeated calls no-ops, and it is cleared even
        // if the logoff fails.
        if (xbpOpen) {
            client.call("BAPI_XMI_LOGOFF", "<INTERFACE>" + INTERFACE_XBP + "</INTERFACE>",
                    cookieHeader, null);
            xbpOpen = false;
        }
    }

    public void closeXal() {
        if (xalOpen) {
            // Only the XAL logoff sends the close mode, which ends the stateful session.
            client.call("BAPI_XMI_LOGOFF", "<INTERFACE>" + INTERFACE_XAL + "</INTERFACE>",
                    cookieHeader, SESSION_MODE_CLOSE);
            xalOpen = false;
        }
    }

    /**
     * Single-shot BAPI call that piggy-backs on the open XAL session. Does not retry on
     * session error; the caller decides retry policy.
     */
    public RfcSoapClient.RfcSoapResponse callInSession(String bapiName, String bodyXmlFragment) {
        // No xalOpen check is made here, so the caller must open XAL first.
        return client.call(bapiName, bodyXmlFragment, cookieHeader, null);
    }

    public String externalUserNameTag() {
        return "<EXTERNAL_USER_NAME>" + escape(externalUserName) + "</EXTERNAL_USER_NAME>";
    }

    private String xmiLogonBody() {
        return xmiLogonBodyForInterface(INTERFACE_XAL);
    }

    private String xmiLogonBodyForInterface(String iface) {
        return "<INTERFACE>" + iface + "</INTERFACE>"
                + "<VERSION>1.0</VERSION>"
                + "<EXTPRODUCT>ApplicationsManager</EXTPRODUCT>"
                + "<EXTCOMPANY>ZOHO</EXTCOMPANY>";
    }

    private String escape(String value) {
        if (value == null) return "";
        // "&" is replaced first so the entities added after it are not escaped again, e.g. "a<b&c"
        // gives "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
