/*
 * Runs the whole POP3 check on the calling thread, so apart from the connection timeout there is
 * no overall limit. Host resolution, login and the mail lookup share one try, so any exception
 * ends the check, and SMTPDataCollector.getErrorCode maps it to an error code. The result map is
 * filled the same way as by the IMAP collector, through SMTPDataCollector.putStatus.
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
 * Logs in over POP3 (POP3S when sslEnabled) and, when the SMTP step left a mailSubject in the
 * config, fetches and deletes that mail (5507 when it is not there after three looks).
 * Reports availability and popRespTime, with the smtpRespTime handed on by the SMTP step.
 * Config: a (host), port (110), sslPort (995), sslEnabled, tlsEnabled, userName, password,
 * timeout (seconds, 30), mailSubject, smtpRespTime, mid.
 */
public class POP3DataCollector implements DataCollectorInterface {

  private String module = "MAIL";

  @Override
  public HashMap startDatacollection(Hashtable config) {
    HashMap<String, String> result = new HashMap<String, String>();
    String mid = Util.getProperty(config, "mid", "");
    String host = Util.getProperty(config, "a", "");
    String subject = Util.getProperty(config, "mailSubject", "");
    boolean ssl = Util.getBooleanValue(Util.getProperty(config, "sslEnabled", "false"), false);
    POP3Client client = new POP3Client();
    client.setPopHost(host);
    client.setPopS(ssl);
    client.setPopPort(Util.parseInt(Util.getProperty(config, "port", "110"), 110));
    client.setPopSslPort(Util.parseInt(Util.getProperty(config, "sslPort", "995"), 995));
    client.setTLS(Util.getBooleanValue(Util.getProperty(config, "tlsEnabled", "false"), false));
    client.setUserName(Util.getProperty(config, "userName", ""));
    client.setPassword(Util.getProperty(config, "password", ""));
    // Seconds to milliseconds.
    client.setConnectionTimeout(Util.parseInt(Util.getProperty(config, "timeout", "30"), 30) * 1000);
    int errorCode = 0;
    long popRespTime = -1;
    long startTime = System.currentTimeMillis();
    try {
      // Resolving first means an unknown host fails before any login is tried.
      result.put("resolvedip", InetAddress.getByName(host).getHostAddress());
      if (subject.isEmpty()) {
        // Login-only path: the finally disconnects the store even when opening the folder throws,
        // and the folder is closed without expunging.
        Store store = client.getStore(client.getSession());
        try {
          Folder folder = client.getFolder(store);
          client.closeFolder(folder, false);
        } finally {
          client.disconnectStore(store);
        }
      } else {
        boolean fetched = false;
        // Up to three lookups, with a 2 s pause before the second and the third.
        for (int attempt = 0; attempt < 3 && !fetched; attempt++) {
          if (attempt > 0) {
            Thread.sleep(2000);
          }
          fetched = client.checkMessage(subject, true);
        }
        if (!fetched) {
          EUMLog.log(module, mid + " : (POP3) Message not Found with the following subject - " + subject);
          errorCode = Constants.DC_MAIL_NOTFOUND;
        }
      }
      // Covers resolution plus login, or every lookup including the pauses, and is recorded even
      // when the mail was not found; a find on the second look takes at least 2000 ms.
      popRespTime = System.currentTimeMillis() - startTime;
    } catch (Exception e) {
      // After an exception popRespTime stays -1.
      errorCode = SMTPDataCollector.getErrorCode(e);
      EUMLog.log(module, mid + " : Exception in POP3DataCollector : " + Util.getStackTrace(e));
    }
    result.put("mid", mid);
    result.put("popRespTime", "" + popRespTime);
    if (config.get("smtpRespTime") != null) {
      result.put("smtpRespTime", "" + config.get("smtpRespTime"));
    }
    SMTPDataCollector.putStatus(result, errorCode);
    return result;
  }
}
