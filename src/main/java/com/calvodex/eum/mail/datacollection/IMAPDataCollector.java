/*
 * Copies the config into a property map that, when a subject is given, goes to an IMAPWorkerThread
 * and comes back updated through getDcValues. Without a subject, checkLogin does the work on the
 * calling thread. In both cases the final errorCode and response time go into the result map, and
 * SMTPDataCollector.putStatus turns the code into the reported status.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import jakarta.mail.Folder;
import jakarta.mail.Store;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Logs in over IMAP (IMAPS when sslEnabled) and, when the SMTP step left a mailSubject in the
 * config, lets IMAPWorkerThread find and delete that mail within the timeout, looking again
 * (up to three times) while it reports 5507. Reports availability and imapRespTime, with the
 * smtpRespTime handed on by the SMTP step. Config: a (host), port (143), sslPort (993),
 * sslEnabled, tlsEnabled, userName, password, fetchFolder (INBOX), timeout (seconds, 30),
 * mailSubject, smtpId, smtpRespTime, mid.
 */
public class IMAPDataCollector implements DataCollectorInterface {

  private String module = "MAIL";

  @Override
  public HashMap startDatacollection(Hashtable config) {
    HashMap<String, String> result = new HashMap<String, String>();
    String mid = Util.getProperty(config, "mid", "");
    String subject = Util.getProperty(config, "mailSubject", "");
    // The timeout is in seconds, with 30 as the fallback.
    int timeOut = Util.parseInt(Util.getProperty(config, "timeout", "30"), 30);
    HashMap<Object, Object> imapProps = new HashMap<Object, Object>();
    imapProps.put("imapHost", Util.getProperty(config, "a", ""));
    imapProps.put("sslEnabled", Util.getBooleanValue(Util.getProperty(config, "sslEnabled", "false"), false));
    imapProps.put("imapSslPort", Util.parseInt(Util.getProperty(config, "sslPort", "993"), 993));
    imapProps.put("tlsEnabled", Util.getBooleanValue(Util.getProperty(config, "tlsEnabled", "false"), false));
    imapProps.put("imapPort", Util.parseInt(Util.getProperty(config, "port", "143"), 143));
    imapProps.put("timeOut", timeOut);
    imapProps.put("userName", Util.getProperty(config, "userName", ""));
    imapProps.put("password", Util.getProperty(config, "password", ""));
    imapProps.put("fetchFolder", Util.getProperty(config, "fetchFolder", "INBOX"));
    imapProps.put("mailSubject", subject);
    // Falls back to mid when the SMTP step left no smtpId; imapId tags this run with its start
    // time in milliseconds.
    imapProps.put("smtpId", Util.getProperty(config, "smtpId", mid));
    imapProps.put("imapId", mid + "_" + System.currentTimeMillis());
    // These failure defaults stand unless a worker replaces them.
    imapProps.put("imapRespTime", -1L);
    imapProps.put("errorCode", Constants.DC_EXCEPTION_ERR);
    imapProps.put("availability", 0);
    long startTime = System.currentTimeMillis();
    // startTime travels in the map so the worker can measure from the same starting point.
    imapProps.put("startTime", startTime);
    int errorCode;
    long imapRespTime = -1;
    if (subject.isEmpty()) {
      errorCode = checkLogin(imapProps, result);
      // A time is reported only after a successful login; otherwise it stays -1.
      imapRespTime = errorCode == 0 ? System.currentTimeMillis() - startTime : -1;
    } else {
      // Each new worker is built from the map the previous worker returned, so the values it set
      // carry into the next attempt.
      HashMap<Object, Object> values = imapProps;
      for (int attempt = 0; attempt < 3; attempt++) {
        IMAPWorkerThread worker = new IMAPWorkerThread(values);
        worker.start();
        try {
          // Each attempt waits at most timeOut seconds. After a not-found result a 2 s pause
          // follows, including after the third attempt, so a timeout of 30 can take up to 3 * 30 +
          // 3 * 2 = 96 s.
          worker.join(timeOut * 1000L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        // A worker still running is interrupted and the run ends as a read timeout. values is
        // still the previous round's map, so that worker's results are not read.
        if (worker.isAlive()) {
          worker.interrupt();
          values.put("errorCode", Constants.DC_READ_TIMEOUT);
          break;
        }
        values = worker.getDcValues();
        // Any code other than mail-not-found, success included, ends the retries.
        if ((Integer) values.get("errorCode") != Constants.DC_MAIL_NOTFOUND) {
          break;
        }
        EUMLog.log(module, mid + " : (IMAP) Message not found yet, looking again");
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      // After three not-found rounds, the not-found code is reported unchanged.
      errorCode = (Integer) values.get("errorCode");
      if (errorCode == 0 && values.get("imapRespTime") != null) {
        imapRespTime = (Long) values.get("imapRespTime");
      }
      // String concatenation writes a missing resolvedip as the text "null".
      result.put("resolvedip", "" + values.get("resolvedip"));
    }
    result.put("mid", mid);
    result.put("imapRespTime", "" + imapRespTime);
    // The SMTP step's time is passed on only when it placed one in the config.
    if (config.get("smtpRespTime") != null) {
      result.put("smtpRespTime", "" + config.get("smtpRespTime"));
    }
    SMTPDataCollector.putStatus(result, errorCode);
    return result;
  }

  /** With no mail to look for, the check is a login and opening of the fetch folder. */
  private int checkLogin(HashMap<Object, Object> imapProps, HashMap<String, String> result) {
    IMAPClient client = new IMAPClient();
    Store store = null;
    Folder folder = null;
    try {
      String host = (String) imapProps.get("imapHost");
      // The host is resolved first, so an unknown host fails before any connection and is mapped
      // by SMTPDataCollector.getErrorCode.
      result.put("resolvedip", InetAddress.getByName(host).getHostAddress());
      client.setImapHost(host);
      client.setImapS((Boolean) imapProps.get("sslEnabled"));
      client.setImapSslPort((Integer) imapProps.get("imapSslPort"));
      client.setTLS((Boolean) imapProps.get("tlsEnabled"));
      client.setImapPort((Integer) imapProps.get("imapPort"));
      // Seconds to milliseconds, as IMAPClient expects.
      client.setConnectionTimeout((Integer) imapProps.get("timeOut") * 1000);
      client.setUserName((String) imapProps.get("userName"));
      client.setPassword((String) imapProps.get("password"));
      client.setFolderName((String) imapProps.get("fetchFolder"));
      store = client.getStore(client.getSession());
      folder = client.getFolder(store);
      return 0;
    } catch (Exception e) {
      EUMLog.log(module, "Exception in IMAPDataCollector : " + Util.getStackTrace(e));
      // Exception.toString includes the class name, so a missing folder is detected by that text;
      // other failures go through SMTPDataCollector.getErrorCode.
      return e.toString().contains("FolderNotFoundException") ? Constants.DC_FOLDER_NOTFOUND : SMTPDataCollector.getErrorCode(e);
    } finally {
      // Runs after the return value is fixed: it closes without expunging and disconnects, and
      // errors while closing are only logged, so they never change the returned code.
      try {
        client.closeFolder(folder, false);
        client.disconnectStore(store);
      } catch (Exception e) {
        EUMLog.log(module, "Exception while closing the IMAP store : " + e);
      }
    }
  }
}
