/*
 * Runs one IMAP check on its own thread. It connects with settings copied from a property map,
 * searches a folder's newest messages for one whose subject matches the expected subject, deletes
 * that message, and records response time, error code and availability. The constructor takes the
 * caller's map and run() does the work. getDcValues() hands the results back under the same keys
 * plus resolvedip, so read it only after the thread has finished. Failures are classified by
 * searching the stack trace text for known messages.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.net.InetAddress;
import java.util.HashMap;

class IMAPWorkerThread extends Thread {
  private String module          = "MAIL";
  private String imapHost        = null;
  private boolean sslEnabled     = false;
  private int imapSslPort        = 993;
  private boolean tlsEnabled     = false;
  private int imapPort           = 143;
  private int timeOut            = 30;
  private String userName        = null;
  private String password        = null;
  private String fetchFolder     = null;
  private Long startTime         = null;
  private String mailSubject     = null;
  private String smtpId          = null;
  private String imapId          = null;
  private Long imapRespTime      = null;
  /**
   * Starts as the generic exception code, but the constructor immediately replaces it with the
   * value from the map.
   */
  private int errorCode          = Constants.DC_EXCEPTION_ERR;
  private int availability       = 0;
  /**
   * errmsg and resolvedip are static, so every instance shares one value and the last thread to
   * assign them wins.
   */
  public static String errmsg="";
  public static String resolvedip = "";
  
  /**
   * The map must hold every key that feeds a primitive field (sslEnabled, imapSslPort, tlsEnabled,
   * imapPort, timeOut, errorCode, availability). A missing key unboxes null and throws
   * NullPointerException, and a value of the wrong type throws ClassCastException.
   */
  public IMAPWorkerThread(HashMap<Object,Object> imapProps) {
    this.imapHost      = (String)imapProps.get("imapHost");
    this.sslEnabled    = (Boolean)imapProps.get("sslEnabled");
    this.imapSslPort   = (Integer)imapProps.get("imapSslPort");
    this.tlsEnabled    = (Boolean)imapProps.get("tlsEnabled");
    this.imapPort      = (Integer)imapProps.get("imapPort");
    this.timeOut       = (Integer)imapProps.get("timeOut");
    this.userName      = (String)imapProps.get("userName");
    this.password      = (String)imapProps.get("password");
    this.fetchFolder   = (String)imapProps.get("fetchFolder");
    this.startTime     = (Long)imapProps.get("startTime");
    this.mailSubject   = (String)imapProps.get("mailSubject");
    this.smtpId        = (String)imapProps.get("smtpId");
    this.imapId        = (String)imapProps.get("imapId");
    imapRespTime    = (Long)imapProps.get("imapRespTime");
    errorCode       = (Integer)imapProps.get("errorCode");
    availability    = (Integer)imapProps.get("availability");
  }
  
  /**
   * Builds a new map on each call, so changing it does not affect this thread's fields.
   */
  public HashMap<Object,Object> getDcValues() {
    HashMap<Object,Object> imapProps = new HashMap<Object,Object>();
    imapProps.put("imapHost", imapHost);
    imapProps.put("sslEnabled", sslEnabled);
    imapProps.put("imapSslPort", imapSslPort);
    imapProps.put("tlsEnabled", tlsEnabled);
    imapProps.put("imapPort", imapPort);
    imapProps.put("timeOut", timeOut);
    imapProps.put("userName", userName);
    imapProps.put("password", password);
    imapProps.put("fetchFolder", fetchFolder);
    imapProps.put("startTime", startTime);
    imapProps.put("mailSubject", mailSubject);
    imapProps.put("smtpId", smtpId);
    imapProps.put("imapId", imapId);
    imapProps.put("imapRespTime", imapRespTime); 
    imapProps.put("errorCode", errorCode); 
    imapProps.put("availability", availability);
    imapProps.put("resolvedip", resolvedip);
    return imapProps;
  }
  
  @Override
  public void run() {
    Session session = null;
    Store store = null;
    Folder folder = null;
    IMAPClient client = null;
    try {
      client = new IMAPClient();
      client.setImapHost(imapHost);
      // Resolving the host first means an unknown host throws UnknownHostException here. The catch
      // block maps that to DC_UNKOWNHOST_ERR.
      InetAddress inetAddress = InetAddress.getByName(imapHost);
      resolvedip=inetAddress.getHostAddress();
      // SSL selects imapSslPort, otherwise imapPort is used. The TLS flag is passed in both cases.
      if(sslEnabled) {
        client.setImapS(true);
        client.setImapSslPort(imapSslPort);
        client.setTLS(tlsEnabled);
      } else {
        client.setImapS(false);
        client.setImapPort(imapPort);
        client.setTLS(tlsEnabled);
      }
      // timeOut is in seconds and the client takes milliseconds, so 30 becomes 30000.
      client.setConnectionTimeout(timeOut * 1000);
      client.setUserName(userName);
      client.setPassword(password);
      client.setFolderName(fetchFolder);
      // The order matters: the store is built from the session, and the folder is opened from the
      // store.
      session = client.getSession();
      store = client.getStore(session);
      folder = client.getFolder(store);
      boolean mesgFetch = false;
      int mesgCount = folder.getMessageCount();
      // The scan covers message numbers mesgCount down to checkUpto inclusive. With 120 messages
      // it checks 120 to 70, which is 51 messages. With 50 or fewer it checks every message down
      // to 1. With 0 messages the loop does not run and the message is reported as not found.
      int checkUpto = 50;
      if(mesgCount <= 50) {
        checkUpto = 1;
      }else if(mesgCount > 50) {
        checkUpto = (mesgCount - 50);
      }
      // startTime is reset here, after connect and login, so imapRespTime measures only the search
      // and delete.
      startTime = System.currentTimeMillis();
      for(int i = mesgCount; i >= checkUpto; --i) {
        Message message = folder.getMessage(i);
        final String subject = message.getSubject();
        // Subjects are compared trimmed and ignoring case. Messages with no subject are skipped. A
        // null mailSubject throws here and ends up in the catch block.
        if(subject != null && mailSubject.trim().equalsIgnoreCase(subject.trim())) {
          mesgFetch = true;
          EUMLog.log(module,smtpId+" - "+imapId+" : Message fetched(IMAP) sucessfully with the following subject - "+subject);
          // Only the newest matching message is flagged for deletion, because the break stops the
          // scan.
          client.deleteMessage(message);
          break;
        }
      }
      if(mesgFetch) {
        imapRespTime = System.currentTimeMillis() - startTime;
        errorCode = 0;
        availability = 1;
        errmsg = Util.getApmErrKey(errorCode);
      } else {
        EUMLog.log(module,smtpId+" - "+imapId+" : (IMAP) Message not Found with the following subject - "+mailSubject+" , do recheck");
        errorCode = Constants.DC_MAIL_NOTFOUND;
        availability = 0;
        errmsg = Util.getApmErrKey(errorCode);
      }
    } catch (Exception e) {
      // availability is forced to 0 on any exception, even one thrown after a match was found.
      availability = 0;
      EUMLog.log(module,smtpId+" - "+imapId+" : Exception occured in IMAPDataCollector/doDataCollection() :"+e);
      try {
        // The whole stack trace text is searched, and the first branch that matches wins. For
        // example, a trace that contains both "UnknownHostException" and "Connection refused"
        // becomes DC_UNKOWNHOST_ERR.
        String err = Util.getStackTrace(e);
        EUMLog.log(module,"-----------------------------"+smtpId+"---"+imapId+"---------------------------------");
        EUMLog.log(module,err);
        EUMLog.log(module,"------------------------------------------------------------------------------------");
        if(err.contains("UnknownHostException")) {
          errorCode = Constants.DC_UNKOWNHOST_ERR;
          errmsg = Util.getApmErrKey(errorCode); //UnResolved
        } else if(err.contains("Connection refused")) {
          errorCode = Constants.DC_CONNECTION_REFUSED;
          errmsg = Util.getApmErrKey(errorCode); //Connection Refuse
        } else if(err.contains("Connection timed out") || err.contains("connect timed out")) {
          errorCode = Constants.DC_TIMEOUT;
          errmsg = Util.getApmErrKey(errorCode); //Connection Timeout
        } else if(err.contains("AuthenticationFailedException") && !err.contains("Your account is not enabled for IMAP use") && !err.contains("Mailbox locked")) {
          errorCode = Constants.DC_AUTHENTICATION_FAILED;
          errmsg = Util.getApmErrKey(errorCode);
        } else if(err.contains("AuthenticationFailedException") && err.contains("Your account is not enabled for IMAP use")) {
          errorCode = Constants.IMAP_NOTENABLED;
          errmsg = Util.getApmErrKey(errorCode); //FetchAccess Error
        } else if(err.contains("AuthenticationFailedException") && err.contains("Mailbox locked")) {
          errorCode = Constants.DC_MAILBOX_LOCKED;
          errmsg = Util.getApmErrKey(errorCode);
        } else if(err.contains("FolderNotFoundException")) {
          errorCode = Constants.DC_FOLDER_NOTFOUND;
          errmsg = Util.getApmErrKey(errorCode); //Folder Not Found
        } else if(err.contains("Read timed out")) {
          errorCode = Constants.DC_READ_TIMEOUT;
          errmsg = Util.getApmErrKey(errorCode); //Connection read time out
        } else if(err.contains("Network is unreachable")) {
          errorCode = Constants.DC_NETWORK_UNREACHABLE;
          errmsg = Util.getApmErrKey(errorCode); //Network is un reachable
        } else if(err.contains("Unsupported or unrecognized SSL message")) {
          errorCode = Constants.DC_MAIL_UNRECOGNIZED_SSL_ERROR;
          errmsg = Util.getApmErrKey(errorCode); //Unsupported or unrecognized SSL message
        } else if(err.contains("+OK") || err.contains("Could not parse response") || err.contains("* OK")) {
          errorCode = Constants.DC_MAIL_PROTOCOL_MISMATCH_ERROR;
          errmsg = Util.getApmErrKey(errorCode); //Greeting message is not expected
        } else {
          errorCode = Constants.DC_EXCEPTION_ERR;
          errmsg = Util.getApmErrKey(errorCode); //Unknown
        }
      } catch (Exception ex) {
        // If classification itself fails, errorCode and errmsg keep whatever values they had
        // before.
        EUMLog.log(module,smtpId+" - "+imapId+" : Exception occured in IMAPDataCollector/IMAPWorkerThread/Exception :"+ex);
        EUMLog.log(module,Util.getStackTrace(ex));
      }
    } finally {
      try {
        // The folder is closed with expunge set to true, which is how the DELETED flag set above
        // actually removes the message. The store is disconnected after that.
        client.closeFolder(folder, true);
      } catch (MessagingException e1) {
        e1.printStackTrace();
      }
      try {
        client.disconnectStore(store);
      } catch (MessagingException e1) {
        e1.printStackTrace();
      }
    }
  }
}
