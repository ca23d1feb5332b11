/*
 * Sends one test mail through the configured server and turns the outcome into a result map of
 * availability, smtpRespTime, resolvedip and error code. On success it writes the subject and id
 * back into the caller's config Hashtable, so a later step that shares that table can look for the
 * mail. Failures are classified by searching the exception's stack trace text, and putStatus and
 * getErrorCode are package-level statics so other collectors can reuse the same mapping.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Sends one test mail over SMTP (SMTPS when sslEnabled, STARTTLS when tlsEnabled) and reports
 * availability and smtpRespTime. The mail's subject and id are put into the config as mailSubject
 * and smtpId, so that the POP3 or IMAP step that MailServerDataCollector runs next can fetch it.
 * Config: a (host), port (25), sslPort (465), sslEnabled, tlsEnabled, authRequired, userName,
 * password, fromAddress, toAddress, timeout (seconds, 30), mid.
 */
public class SMTPDataCollector implements DataCollectorInterface {

  /**
   * Tag passed with every log line of this collector.
   */
  private String module = "MAIL";

  @Override
  public HashMap startDatacollection(Hashtable config) {
    HashMap<String, String> result = new HashMap<String, String>();
    String mid = Util.getProperty(config, "mid", "");
    String host = Util.getProperty(config, "a", "");
    boolean ssl = Util.getBooleanValue(Util.getProperty(config, "sslEnabled", "false"), false);
    boolean tls = Util.getBooleanValue(Util.getProperty(config, "tlsEnabled", "false"), false);
    boolean auth = Util.getBooleanValue(Util.getProperty(config, "authRequired", "false"), false);
    // The sslEnabled flag picks both the protocol and the port key: SSL with no sslPort gives 465,
    // plain or STARTTLS with no port gives 25.
    int port = ssl ? Util.parseInt(Util.getProperty(config, "sslPort", "465"), 465) : Util.parseInt(Util.getProperty(config, "port", "25"), 25);
    // JavaMail takes timeouts as millisecond strings, so the seconds value is scaled here: the
    // default 30 becomes "30000".
    String timeout = "" + Util.parseInt(Util.getProperty(config, "timeout", "30"), 30) * 1000;
    String toAddress = Util.getProperty(config, "toAddress", "");
    // With no sender configured, the mail is sent from the recipient address to itself.
    String fromAddress = Util.getProperty(config, "fromAddress", toAddress);
    // The id is mid, an underscore and the millisecond clock, so two runs of one monitor get
    // different subjects; mid "12" gives "12_" followed by the clock value.
    String smtpId = mid + "_" + System.currentTimeMillis();
    String subject = "Mail Server Monitor " + smtpId;
    int errorCode = 0;
    // Stays -1 in the result when any step below fails.
    long smtpRespTime = -1;
    Transport transport = null;
    // Taken before the DNS lookup, so name resolution is part of smtpRespTime.
    long startTime = System.currentTimeMillis();
    try {
      // An unknown host throws UnknownHostException here, before any mail property is built, and
      // getErrorCode maps it from the trace.
      result.put("resolvedip", InetAddress.getByName(host).getHostAddress());
      // JavaMail reads only the properties whose prefix matches the transport protocol, so every
      // key is built with the same protocol name as getTransport below.
      String protocol = ssl ? "smtps" : "smtp";
      Properties props = new Properties();
      props.setProperty("mail." + protocol + ".auth", Boolean.toString(auth));
      props.setProperty("mail." + protocol + ".starttls.enable", Boolean.toString(tls));
      // The connect, read and write timeouts all share the single configured value.
      props.setProperty("mail." + protocol + ".connectiontimeout", timeout);
      props.setProperty("mail." + protocol + ".timeout", timeout);
      props.setProperty("mail." + protocol + ".writetimeout", timeout);
      // No authenticator is given; credentials are passed directly to connect instead.
      Session session = Session.getInstance(props, null);
      MimeMessage message = new MimeMessage(session);
      message.setFrom(new InternetAddress(fromAddress));
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
      message.setSubject(subject);
      message.setSentDate(new Date());
      message.setText("Test mail sent by the mail server monitor " + mid + ".");
      transport = session.getTransport(protocol);
      // Null user and password when authRequired is off, so no login is attempted.
      transport.connect(host, port, auth ? Util.getProperty(config, "userName", "") : null, auth ? Util.getProperty(config, "password", "") : null);
      transport.sendMessage(message, message.getAllRecipients());
      // Measured after sendMessage returns, so it covers resolution, connect, TLS handshake, login
      // and delivery.
      smtpRespTime = System.currentTimeMillis() - startTime;
      // Written only on success, into the caller's own Hashtable; a failed send leaves these keys
      // untouched by this call.
      config.put("mailSubject", subject);
      config.put("smtpId", smtpId);
      EUMLog.log(module, smtpId + " : Mail sent over SMTP to " + toAddress + " in " + smtpRespTime + " ms");
    } catch (Exception e) {
      // Any non-zero code marks the run as unavailable in putStatus.
      errorCode = getErrorCode(e);
      EUMLog.log(module, smtpId + " : Exception in SMTPDataCollector : " + Util.getStackTrace(e));
    } finally {
      try {
        // Only a transport that is still connected is closed; a failure while closing is logged
        // and does not change the result.
        if (transport != null && transport.isConnected()) {
          transport.close();
        }
      } catch (Exception e) {
        EUMLog.log(module, smtpId + " : Exception while closing the SMTP transport : " + e);
      }
    }
    // These keys are filled on every path, after the finally block has released the transport.
    result.put("mid", mid);
    result.put("smtpRespTime", "" + smtpRespTime);
    putStatus(result, errorCode);
    return result;
  }

  /** availability "1" and error_code 0 on success, else availability "0" with the error key. */
  static void putStatus(HashMap<String, String> result, int errorCode) {
    // script_message is added only for failures, so a successful result has no such key.
    result.put("availability", errorCode == 0 ? "1" : "0");
    result.put("error_code", "" + errorCode);
    if (errorCode != 0) {
      result.put("script_message", Util.getApmErrKey(errorCode));
    }
  }

  /** The same mapping of failures to error codes as IMAPWorkerThread, read from the stack trace. */
  static int getErrorCode(Exception e) {
    // The whole stack trace is searched, so a matching cause nested inside a wrapper exception
    // also counts.
    String err = Util.getStackTrace(e);
    if (err.contains("UnknownHostException")) {
      return Constants.DC_UNKOWNHOST_ERR;
    } else if (err.contains("Connection refused")) {
      return Constants.DC_CONNECTION_REFUSED;
    } else if (err.contains("Connection timed out") || err.contains("connect timed out")) {
      return Constants.DC_TIMEOUT;
    } else if (err.contains("AuthenticationFailedException") && err.contains("Mailbox locked")) {
      return Constants.DC_MAILBOX_LOCKED;
    } else if (err.contains("AuthenticationFailedException")) {
      return Constants.DC_AUTHENTICATION_FAILED;
    } else if (err.contains("Read timed out")) {
      return Constants.DC_READ_TIMEOUT;
    } else if (err.contains("Network is unreachable")) {
      return Constants.DC_NETWORK_UNREACHABLE;
    } else if (err.contains("Unsupported or unrecognized SSL message")) {
      return Constants.DC_MAIL_UNRECOGNIZED_SSL_ERROR;
    }
    // Any trace that matches none of the phrases above.
    return Constants.DC_EXCEPTION_ERR;
  }
}
