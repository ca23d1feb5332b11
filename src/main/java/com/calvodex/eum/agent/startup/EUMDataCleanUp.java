/*
 * Each run computes one cutoff time and deletes plain files modified before it from the three
 * real-browser result folders, logging each deletion; an error in one folder is logged and the
 * remaining folders are still cleaned.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;

import java.io.File;

/**
 * Deletes the real-browser session files (screenshots, JSON results, HTML content) that are older
 * than Constants.rbmFilesRetentionDays.
 */
public class EUMDataCleanUp implements Runnable {

    @Override
    public void run() {
        // E.g. 7 retention days gives a cutoff 604,800,000 ms before now; the L suffixes keep the
        // product in long arithmetic.
        long limit = System.currentTimeMillis() - Constants.rbmFilesRetentionDays * 24L * 60L * 60L * 1000L;
        EUMSecurityUtil.EUMFolders[] folders = {EUMSecurityUtil.EUMFolders.RBM_SCREENSHOT_FOLDER,
                EUMSecurityUtil.EUMFolders.RBM_JSON_FOLDER, EUMSecurityUtil.EUMFolders.RBM_HTML_DIRECTORY};
        for (EUMSecurityUtil.EUMFolders folder : folders) {
            try {
                File[] files = new File(folder.getCanonicalPath()).listFiles();
                // listFiles returns null when the folder is missing or cannot be read.
                if (files == null) {
                    continue;
                }
                for (File f : files) {
                    // Directories and newer files are skipped before delete is tried, and only a
                    // delete that succeeds is logged.
                    if (f.isFile() && f.lastModified() < limit && f.delete()) {
                        EUMLog.log("AGENT", "[ EUMDataCleanUp ] Deleted " + f.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                EUMLog.log("AGENT", "[ EUMDataCleanUp ] Error while cleaning " + folder + " : " + e.getMessage());
            }
        }
    }
}
