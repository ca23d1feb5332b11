/*
 * Counts thread states in a thread dump text file and stores the totals, with the collection type
 * and reason, in a JSON object that getMetaParameters returns as a string. run reads the file line
 * by line and splits each line on single spaces. It asks THREAD_STATE.getThreadState to classify
 * every word and bumps one of four counters for each match. The counts go into metaParameters only
 * after the whole file has been read, so callers must let run finish before reading the string. A
 * read error adds no counts at all.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class ThreadDumpFileProcessor extends ThreadLocalsPropagator implements Runnable, MetricConstants, APMInsightConstants {
    private final long applicationId;
    private final long instanceId;
    final private File file;
    private final String actionId;
    private final long collectionTime;
    private final String reason;
    /**
     * Starts empty. If setMetaParameters swaps in another object before run, run's put calls add
     * keys to that object or overwrite the ones it already has.
     */
    private JSONObject metaParameters = new JSONObject();

    public String getMetaParameters() {
        return metaParameters.toString();
    }

    public void setMetaParameters(JSONObject metaParameters) {
        this.metaParameters = metaParameters;
    }

    /**
     * collectionTime is unboxed when it is assigned, so a null argument throws
     * NullPointerException here.
     */
    public ThreadDumpFileProcessor(long applicationId, long instanceId, File file, String actionId, Long collectionTime, String reason) {
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.file = file;
        this.actionId = actionId;
        this.collectionTime = collectionTime;
        this.reason = reason;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void run() {
        String line;
        String[] words = null;
        int runnable = 0;
        int blocked = 0;
        int waiting = 0;
        int timedWait = 0;
        FileReader fileReader = null;
        BufferedReader bufferReader = null;
        try {
            fileReader = new FileReader(file);
            bufferReader = new BufferedReader(fileReader);
            while ((line = bufferReader.readLine()) != null) {
                // Every occurrence is counted, not every line: a line holding two words that map
                // to a state adds two to the totals.
                words = line.split(" ");
                for (String word : words) {
                    THREAD_STATE state = THREAD_STATE.getThreadState(word);
                    if (state != null) {
                        switch (state) {
                            case RUNNABLE:
                                runnable++;
                                break;
                            case BLOCKED:
                                blocked++;
                                break;
                            case WAITING:
                                waiting++;
                                break;
                            case TIMED_WAITING:
                                timedWait++;
                                break;
                        }
                    }
                }
            }
            // Reached only when the whole file was read. The four counts are stored under the enum
            // constant names, so consumers read the keys RUNNABLE, BLOCKED, WAITING and
            // TIMED_WAITING.
            try {
                metaParameters.put(THREAD_STATE.RUNNABLE.name(), runnable);
                metaParameters.put(THREAD_STATE.BLOCKED.name(), blocked);
                metaParameters.put(THREAD_STATE.WAITING.name(), waiting);
                metaParameters.put(THREAD_STATE.TIMED_WAITING.name(), timedWait);
                metaParameters.put("CollectionType", actionId);
                metaParameters.put("Reason", reason);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while populating meta info object thread dump file data", e);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while processing thread dump file data", e);
        } finally {
            // Each close has its own try, so a failure while closing the FileReader still lets the
            // BufferedReader close be attempted.
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while closing file reader", e);
            }
            try {
                if (bufferReader != null) {
                    bufferReader.close();
                }
            } catch (IOException e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while closing buffer reader", e);
            }
        }
    }

}
