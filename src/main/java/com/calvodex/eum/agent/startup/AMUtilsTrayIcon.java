/*
 * Shows a blank 16x16 tray icon with a starting tooltip, and serverStarted() switches the tooltip
 * to the started text; main must run first, since serverStarted does nothing while no icon exists.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.EUMLog;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

/**
 * The agent's icon in the Windows system tray; its tooltip tells whether the agent has started.
 */
public class AMUtilsTrayIcon {

    private static TrayIcon trayIcon = null;

    public static void main(String[] args) {
        try {
            // Headless or unsupported desktops get no icon, so trayIcon stays null and
            // serverStarted later returns without effect.
            if (!SystemTray.isSupported()) {
                return;
            }
            trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
                    FormatUtil.getString("product.name") + " - Starting");
            trayIcon.setImageAutoSize(true);
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception e) {
            EUMLog.log("AGENT", "[ AMUtilsTrayIcon ] Unable to show the tray icon : " + e.getMessage());
        }
    }

    public static void serverStarted() {
        if (trayIcon != null) {
            trayIcon.setToolTip(FormatUtil.getString("product.name") + " - Started");
        }
    }
}
