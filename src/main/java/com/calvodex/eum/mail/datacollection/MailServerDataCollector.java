/*
 * Dispatches data collection by the "mt" type in the config. SMTP, POP and IMAP go straight to
 * their own collectors. MAIL first runs the SMTP collector, and if SMTP is available and fetching
 * is enabled, it then runs a POP3 or IMAP fetch using the fetch-server ("fs") settings and returns
 * that fetch result instead. Discovery is handed to the port data collector.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Hashtable;

public class MailServerDataCollector implements DiscoveryInterface {

  private String module = "COMMONDC";

  public MailServerDataCollector() {
    try {
      EUMLog.log(module, "MailServer Instance Called");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Discovery for a mail server is only a port availability check.
   */
  public HashMap discover(Hashtable config) {
    return checkAvailability(config);
  }

  private HashMap checkAvailability(Hashtable config) {
    return new PortDataCollector().discover(config);
  }

  @Override
  public HashMap startDatacollection(Hashtable config) {
    try {
      // Prefixing with "" turns a missing "mt" into the text "null", which matches no branch.
      String type = "" + config.get("mt");
      
      EUMLog.log(module, config.get("mid") +" [ Mail Server ] [ DC Called ] TYPE : " + type);
      
      // Case-sensitive prefix match on the raw type, so "MAIL" and "MAIL_X" both take this branch.
      if (type.equalsIgnoreCase("MAIL") || type.startsWith("MAIL")) {
        DataCollectorInterface smtp = new SMTPDataCollector();
        // The caller's fetch setting is saved here before the config is overwritten below. When
        // the key is absent it defaults to "false".
        String fetchEnabled = "false";
        if(config.containsKey("fetchEnabled")) {
          config = Util.replaceValues(config, "fetchEnabled");
          fetchEnabled = ""+config.get("fetchEnabled");
        }
        
        config = Util.replaceValues(config, "authRequired");
        config = Util.replaceValues(config, "sslEnabled");
        config = Util.replaceValues(config, "fsSSLEnabled");
        
        // The SMTP collector always sees fetchEnabled as "true", whatever the caller set.
        config.put("fetchEnabled", "true");
        HashMap result = smtp.startDatacollection(config);
        String smtpAvailability = ""+result.get("availability");
        EUMLog.log(module, "MAIL SERVER SMTP RESULT : " + smtpAvailability);
        // Fetching runs only when SMTP availability is the string "1". Otherwise the SMTP result
        // is returned as it is.
        if(smtpAvailability.equals("1")) {
          if(fetchEnabled.equalsIgnoreCase("true") || fetchEnabled.equalsIgnoreCase("yes")) {
            String fetchType = ""+config.get("fetchType");
            // The fetch runs on a copy of the config so the fs-prefixed overrides leave config
            // unchanged. The SMTP response time is carried over to the fetch.
            Hashtable popConfig = new java.util.Hashtable();
            popConfig.putAll(config);
            popConfig.put("smtpRespTime", ""+result.get("smtpRespTime"));
            popConfig.put("a", ""+config.get("fsHost"));
            popConfig.put("port", ""+config.get("fsport"));
            // port and sslPort both take fsport, so the fetch uses the same port whether or not
            // SSL is on.
            popConfig.put("sslPort", ""+config.get("fsport"));
            popConfig.put("sslEnabled", ""+config.get("fsSSLEnabled"));
            popConfig.put("tlsEnabled", ""+config.get("fsTLSEnabled"));
            popConfig.put("userName", ""+config.get("fsUserName"));
            popConfig.put("password", ""+config.get("fsPassword"));
            // fetchType "1" selects POP3 and "2" selects IMAP. Any other value leaves result as
            // the SMTP result.
            if(fetchType.equalsIgnoreCase("1")) {
              DataCollectorInterface pop = new POP3DataCollector();
              result = pop.startDatacollection(popConfig);
            } else if(fetchType.equalsIgnoreCase("2")) {
              DataCollectorInterface imap = new IMAPDataCollector();
              result = imap.startDatacollection(popConfig);
            }
          }
        }
        return result;
      } else if (type.equalsIgnoreCase("SMTP")) {
        SMTPDataCollector smtp = new SMTPDataCollector();
        return smtp.startDatacollection(config);
      } else if (type.equalsIgnoreCase("POP")) {
        POP3DataCollector pop = new POP3DataCollector();
        return pop.startDatacollection(config);
      } else if (type.equalsIgnoreCase("IMAP")) {
        IMAPDataCollector imap = new IMAPDataCollector();
        return imap.startDatacollection(config);
      } else {
        // An unknown type, and any exception below, gives an empty result map (availability 0).
        return new HashMap();
      }
    } catch (Exception e) {
      // Any exception is logged and returns an empty map, just like an unknown type.
      e.printStackTrace();
      EUMLog.log(module, "Exception in MAIL SERVER DC : " + Util.getStackTrace(e));
      return new HashMap();
    }
  }
}
