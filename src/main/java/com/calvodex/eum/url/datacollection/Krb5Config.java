/*
 * Builds and rewrites a krb5 configuration file from the domain-to-realm mappings registered at
 * run time, and points the JDK's Kerberos settings at that file when the class loads. Each
 * accepted new or changed mapping in checkAndAddKrbConf is stored in the shared static map, and
 * the whole file is then regenerated from it. CustomJaasConfiguration supplies a Krb5LoginModule
 * login entry that rereads the file before each login, so mappings written just before are picked
 * up.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.commons.lang3.StringUtils;

public class Krb5Config {
	
	/**
	 * Module tag passed with every log line written by this class.
	 */
	private static final String LOG_MODULE = "URL" ;
	
	/**
	 * Relative path, so the file lands under the conf folder of the process's working directory.
	 */
	public static final String KRB5_CONFIG_FILE_PATH = "." + File.separator +"conf"+File.separator+"apmkrb5.conf";
	
	/**
	 * Written as kdc_timeout in [libdefaults]; the value is in milliseconds, so 10 seconds per KDC
	 * attempt.
	 */
	private static final int KDC_TIMEOUT = 10000;
	
	private static final int KDC_MAX_RETRY = 1;
	
	private static final StringBuilder LIBDEFAULTS;
	
	/**
	 * Domain to realm mappings; the only source the config file is regenerated from, guarded by
	 * the synchronized entry method.
	 */
	private static HashMap<String,Realm> domainRealm = new HashMap<>() ;
	static {
		LIBDEFAULTS = new StringBuilder();
		LIBDEFAULTS.append("[libdefaults]")
				.append("\n\t") .append("kdc_timeout = ").append(KDC_TIMEOUT)
				.append("\n\t") .append("max_retries = ").append(KDC_MAX_RETRY)
				.append("\n");
		// Runs once at class load, so the JDK reads Kerberos settings from this path even before
		// the file exists.
		System.setProperty("java.security.krb5.conf", KRB5_CONFIG_FILE_PATH);
	}
	
	public static synchronized void checkAndAddKrbConf(String domain, String realm, String kdc) {
		//Realm may come with a leading '@'; only the part after it is kept
		if(realm != null && realm.contains("@")) {
			realm = realm.substring(realm.indexOf('@') + 1, realm.length());
		}
		// A domain already mapped to the same realm and kdc is skipped, so the file is not
		// rewritten; a domain mapped to a different realm or kdc falls through and is replaced.
		if(StringUtils.isEmpty(domain) || (domainRealm.containsKey(domain) && domainRealm.get(domain).equals(realm, kdc))) {
			return;
		}else if(realm == null || realm.isEmpty() || kdc == null || kdc.isEmpty()) {
			return;
		}
		Realm realmObj = new Realm(realm, kdc);
		domainRealm.put(domain, realmObj);
		// Regenerates the whole file from the map, not just the new entry.
		writeKrb5ConfigFile();
	}
	
	/**
	 * Realm name plus its kdc host, as written into the [realms] section.
	 */
	static class Realm {
		private String name;
		private String kdc;
		
		public Realm(String name, String kdc) {
			this.name = name;
			this.kdc = kdc;
		}
		
		public String getKdc() {
			return kdc;
		}
		
		public String getName() {
			return name;
 		}
		
		/**
		 * Overloads rather than overrides Object.equals, so HashMap and HashSet lookups never call
		 * it; it is only called directly, as in checkAndAddKrbConf.
		 */
		public boolean equals(String name, String kdc) {
			return this.name.equals(name) && this.kdc.equals(kdc);
		}
		
		public boolean equals(Realm realm) {
			if(realm != null) {
				return this.name.equals(realm.getName()) && this.kdc.equals(realm.getKdc());
			}
			return false;
		}
	}
	
	/**
	 * Overwrites the file each time. Example: example.com mapped to realm EXAMPLE.COM with kdc
	 * kdc1 gives an EXAMPLE.COM block holding kdc = kdc1 under [realms] and the line example.com =
	 * EXAMPLE.COM under [domain_realm].
	 */
	private static void writeKrb5ConfigFile() {
		FileWriter writer = null;
		try {
			writer = new FileWriter(KRB5_CONFIG_FILE_PATH);
			HashSet<String> uniqRealms = new HashSet<>();
			StringBuilder realms = new StringBuilder();
			StringBuilder domain_realm = new StringBuilder();
			for(String key : domainRealm.keySet()) {
				Realm realm = domainRealm.get(key);
				// Several domains may share a realm name; its block is written once, taking the
				// kdc of whichever Realm the HashMap iteration reaches first.
				if(!uniqRealms.contains(realm.getName())) {
					realms.append("\t").append(realm.getName()).append(" = ").append("{\n\t")
					.append("\t\tkdc = ").append(realm.getKdc()).append("\n\t}").append("\n");
					uniqRealms.add(realm.getName());
				}
				domain_realm.append("\t").append(key).append(" = ").append(realm.getName()).append("\n");
			}
			StringBuilder configContent = new StringBuilder();
			configContent.append(LIBDEFAULTS);
			configContent.append("\n\n").append("[realms]").append("\n").append(realms);
			configContent.append("\n\n").append("[domain_realm]").append("\n").append(domain_realm);
			writer.write(configContent.toString());			
			EUMLog.log(LOG_MODULE, "Krb5 Config Successfully written to "+KRB5_CONFIG_FILE_PATH);
		}catch (Exception e) {
			EUMLog.log(LOG_MODULE, "Execption while writing krb5 file "+Util.getStackTrace(e));
		}finally {
			// Flush and close run even when writing failed; a close failure is only logged.
			try {
				if(writer != null) {
					writer.flush();
					writer.close();
				}
			}catch (Exception e) {
				EUMLog.log(LOG_MODULE, "Execption while closing apmkrb5 file stream "+Util.getStackTrace(e));
			}
		}
	}
	
	/**
	 * Returns the same single entry whatever login name is asked for.
	 */
	public static class CustomJaasConfiguration extends Configuration {
        private boolean debug = false;
        public CustomJaasConfiguration(boolean debug) {
        	this.debug = debug;
		}

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            HashMap<String, String> options = new HashMap<String, String>();
            // No keytab and prompting allowed, so credentials must come from the login's callback
            // handler.
            options.put("useKeyTab", "false");
            options.put("storeKey", "true");
            options.put("doNotPrompt", "false");
            options.put("refreshKrb5Config", "true"); //to read apmkrb5.conf file which we wrote just now
            options.put("debug", String.valueOf(debug));

            return new AppConfigurationEntry[] {new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                    options)};
        }
    }
}
