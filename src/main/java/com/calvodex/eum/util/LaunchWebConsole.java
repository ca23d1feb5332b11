package com.calvodex.eum.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens the agent's pages in the desktop browser after an interactive install
 * (launch.browser=true).
 */
public class LaunchWebConsole {

    /** The agent's web console, http://localhost:&lt;eum.http.port&gt;/ (no page when the port is not set). */
    public static void launchEumWeb() {
        String port = System.getProperty("eum.http.port");
        if (port == null || port.trim().isEmpty()) {
            EUMLog.log("LaunchWebConsole : eum.http.port not set, web console not opened");
            return;
        }
        open("http://localhost:" + port.trim() + "/");
    }

    /** The best practices page shipped with the agent, &lt;eum.home&gt;/html/BestPractices.html, when present. */
    public static void launchEumBestPractices() {
        File page = new File(System.getProperty("eum.home", "."), "html" + File.separator + "BestPractices.html");
        if (!page.exists()) {
            return;
        }
        open(page.toURI().toString());
    }

    private static void open(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else if (Util.isWindows()) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
            EUMLog.log("LaunchWebConsole : opened " + url);
        } catch (Exception e) {
            EUMLog.log("LaunchWebConsole : could not open " + url + " : " + e.getMessage());
        }
    }
}
