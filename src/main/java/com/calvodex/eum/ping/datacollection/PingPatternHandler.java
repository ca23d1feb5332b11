/*
 * Builds the regular expressions that read figures out of ping command output, and offers helpers
 * that apply them. On first use initPingParams reads Ping.properties as key=value text and looks
 * up each marker with getMatchString, using DefaultPingPatterns when a key is absent. It then
 * compiles either the Windows or the Unix pattern set into static fields shared by every instance.
 * The other set stays null, and all patterns are null until initPingParams has run. Subclasses
 * pass ping output and one of these patterns to the getOutputForPingResponse helpers, which return
 * -1 or "-1" when nothing matches.
 */
package com.calvodex.eum.ping.datacollection;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class PingPatternHandler implements DefaultPingPatterns {

    /**
     * Kept for subclasses rather than compiled here; like alternateBytes and bytes, it is assigned
     * only on Windows and stays null elsewhere.
     */
    protected static String replyFrom;

    protected static String alternateBytes;

    protected static String bytes;

    /**
     * Assigned only by setUnixParams, and unlike the other Unix values it keeps its whitespace.
     */
    protected static String unix_matcher;

    /**
     * Only the set for the running OS is assigned by setWinParams or setUnixParams; the fields of
     * the other set remain null.
     */
    public static Pattern
            windows_PacketLossPattern,
            windows_ResponseTimePattern,
            windows_PacketSentPattern,
            windows_PacketReceivedPattern,
            unix_PacketLossPattern,
            unix_ResponseTimePattern,
            unix_PacketSentPattern,
            unix_PacketReceivedPattern,
            unix_mdevPattern;

    /**
     * Static, so the properties are read once for the class, not once per handler instance.
     */
    private static boolean initialised = false;

    /**
     * Must run before any pattern field is read; once the flag is set, later calls do nothing.
     */
    protected void initPingParams() throws Exception {
        if (!initialised) {
            setParams();
        }
    }

    private void setParams() {
        try {
            // The flag is set before the file is read, so a missing file or a failure here is
            // never retried; the default patterns are used instead.
            initialised = Boolean.TRUE;

            String text = getPingPropertyAsText();

            // With no property text, the default patterns are compiled.
            if (text == null || text.isEmpty()) {
                text = "";
            }

            EUMLog.log("PingPatternHandler.setParams() getPingPropertyAsText : " + text);

            setOsParams(text);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // With empty text every getMatchString lookup misses, so this pass recompiles
                // every pattern from the defaults.
                setOsParams("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Lowercasing os.name makes the prefix test case-insensitive, e.g. "Windows Server" selects
     * the Windows set and "Linux" the Unix set.
     */
    private void setOsParams(String text) throws Exception {
        boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");

        if (windows) {
            setWinParams(text);
        } else {
            setUnixParams(text);
        }
    }

    /**
     * Property values go into the patterns as raw regex text, not quoted, so metacharacters act as
     * regex syntax. A bad value makes Pattern.compile throw, and setParams answers that by
     * recompiling from the defaults.
     */
    private void setWinParams(String text) throws Exception {
        replyFrom = getMatchString(text, "ReplyFrom", DEFAULT_REPLY_FROM);
        alternateBytes = getMatchString(text, "alternateBytes", DEFAULT_BYTES);
        bytes = getMatchString(text, "bytes", DEFAULT_BYTES);

        String responseTime = getMatchString(text, "Windows_ResponseTime", DEFAULT_WIN_RT),
                packetLoss = getMatchString(text, "Windows_PacketLoss", DEFAULT_WIN_PL),
                packSent = getMatchString(text, "Windows_PacketSent", DEFAULT_WIN_PS),
                packReceived = getMatchString(text, "Windows_PacketReceived", DEFAULT_WIN_PR);

        // Each pattern allows exactly one punctuation character between label and number, e.g.
        // "Average=12ms" captures 12 and "Sent=4" captures 4. Loss reads the number before its
        // label, so "25%loss" captures 25, and only the loss pattern is case-sensitive.
        windows_ResponseTimePattern = Pattern.compile(responseTime + "\\p{Punct}(\\d+)ms", Pattern.CASE_INSENSITIVE);
        windows_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}" + packetLoss);
        windows_PacketSentPattern = Pattern.compile(packSent + "\\p{Punct}(\\d+)", Pattern.CASE_INSENSITIVE);
        windows_PacketReceivedPattern = Pattern.compile(packReceived + "\\p{Punct}(\\d+)", Pattern.CASE_INSENSITIVE);

        EUMLog.log("PingPatternHandler.setWinParams() windows_ResponseTimePattern : " + windows_ResponseTimePattern +
                "\nwindows_PacketLossPattern : " + windows_PacketLossPattern +
                "\nWindows_PacketSentPattern : " + windows_PacketSentPattern +
                "\nWindows_PacketReceivedPattern : " + windows_PacketReceivedPattern);
    }

    /**
     * Whitespace is stripped from every value except unix_matcher. The patterns therefore hold no
     * spaces and match only output stripped the same way. The received marker comes from the key
     * Unix_ResponseReceived.
     */
    private void setUnixParams(String text) throws Exception {
        unix_matcher = getMatchString(text, "Unix_Matcher", DEFAULT_UNIX_MATCHER);
        String packetLoss = getMatchString(text, "Unix_PacketLoss", DEFAULT_UNIX_PL).replaceAll("\\s+", ""),
                packSent = getMatchString(text, "Unix_PacketSent", DEFAULT_UNIX_PS).replaceAll("\\s+", ""),
                packReceived = getMatchString(text, "Unix_ResponseReceived", DEFAULT_UNIX_PR).replaceAll("\\s+", ""),
                packRtt = getMatchString(text, "Unix_mdev", DEFAULT_UNIX_RT).replaceAll("\\s+", "");

        // Takes no property: it matches each plain or decimal number, such as "12" or "0.045", and
        // getOutputForPingResponseRtt picks among those matches.
        unix_ResponseTimePattern = Pattern.compile("[0-9]*\\.?[0-9]+", Pattern.CASE_INSENSITIVE);
        // With defaults, "0%packetloss" captures 0, "3packetstransmitted" captures 3 and
        // ",3received" captures 3. "mdev=0.1/0.2/0.3/0.04ms" captures "=0.1/0.2/0.3/0.04", because
        // the lazy group stops at the first "ms".
        unix_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}" + packetLoss);
        unix_PacketSentPattern = Pattern.compile("(\\d+)" + packSent);
        unix_PacketReceivedPattern = Pattern.compile("\\p{Punct}(\\d+)" + packReceived, Pattern.CASE_INSENSITIVE);
        unix_mdevPattern = Pattern.compile(packRtt + "(.*?)ms", Pattern.CASE_INSENSITIVE);

        EUMLog.log("PingPatternHandler.setUnixParams() unix_ResponseTimePattern : " + unix_ResponseTimePattern +
                "\nunix_PacketLossPattern : " + unix_PacketLossPattern +
                "\nunix_PacketSentPattern : " + unix_PacketSentPattern +
                "\nunix_PacketReceivedPattern : " + unix_PacketReceivedPattern +
                "\nunix_mdevPattern : " + unix_mdevPattern);
    }

    /**
     * Returns the text after the first "match=" up to the end of that line, since "." does not
     * cross line terminators. The key is inserted unescaped and unanchored. An empty value after
     * "=" comes back as an empty string, not the default. A syntax error from the key is rethrown
     * as a checked Exception.
     */
    private String getMatchString(String output, String match, String defaultMatch) throws Exception {
        String NL = System.getProperty("line.separator");
        try {
            Pattern pt = Pattern.compile(match + "=(.*)" + NL + "*", Pattern.MULTILINE);
            Matcher mt = pt.matcher(output);
            if (mt.find()) {
                return mt.group(1);
            }
            EUMLog.log("No matcher property for " + match + " in Conf\\Ping.properties");
            return defaultMatch;
        } catch (PatternSyntaxException pex) {
            throw new Exception(pex.getMessage(), pex);
        }
    }

    /**
     * Returns the kept lines of Ping.properties, each ended by the line separator, or an empty
     * string when neither candidate file exists.
     */
    private String getPingPropertyAsText() throws Exception {
        EUMLog.log("PingPatternHandler.getPingPropertyAsText() called");
        String toRet = "";
        InputStream is = null;
        BufferedReader br = null;
        StringBuilder path = new StringBuilder(), languageSpecificPath = new StringBuilder();
        try {
            // The base directory comes from eum.home, else webnms.rootdir (whose conf path climbs
            // one level with ".."), else the working directory. A probe matching none of these
            // gets an empty base, so the path starts at the file-system root, e.g.
            // "/./conf/Ping.properties".
            if (ObjectHolder.isSite24x7()) {
                path.append(System.getProperty("eum.home"));
                languageSpecificPath.append(System.getProperty("eum.home"));
            } else if (System.getProperty("webnms.rootdir") != null) {
                path.append(System.getProperty("webnms.rootdir")).append(File.separator).append("..");
                languageSpecificPath.append(System.getProperty("webnms.rootdir"));
            } else if (!ObjectHolder.isProbe()) {
                path.append(".");
                languageSpecificPath.append(".");
            }
            path.append(File.separator).append(".").append(File.separator).append("conf").
                    append(File.separator).append("Ping.properties");
            // The fallback sits under html and FormatUtil.country lowercased, e.g.
            // html/de/Ping.properties when the country is "DE".
            languageSpecificPath.append(File.separator).append("html").append(File.separator).
                    append(FormatUtil.country.toLowerCase()).append(File.separator).append("Ping.properties");

            File properties = null;
            // The conf copy wins when both exist; only the html copy is resolved through
            // EUMSecurityUtil.getSecureFile.
            if (new File(path.toString()).exists()) {
                properties = new File(path.toString());
            } else if (new File(languageSpecificPath.toString()).exists()) {
                properties = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.APM_HTML_FOLDER, languageSpecificPath.toString(), true);
            }

            if (!(properties == null)) {
                is = new FileInputStream(properties);
                br = new BufferedReader(new InputStreamReader(is));
                StringBuilder text = new StringBuilder();
                String NL = System.getProperty("line.separator");
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Drops blank lines and lines whose first character is "#". Because only the
                    // blank test trims, a "#" after leading spaces is kept.
                    if (!line.trim().equals("") && (!line.startsWith("#"))) {
                        text.append(line + NL);
                    }
                }
                toRet = text.toString();
            } else {
                EUMLog.log(path.toString() + "  and  " + languageSpecificPath.toString() + "  files does not exist. Hence we assume its English locale for ping");
            }
        } catch (Exception e) {
            // Any failure is rethrown as a plain Exception carrying only its message, and
            // setParams catches it.
            throw new Exception(e.getLocalizedMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EUMLog.log("PingPatternHandler.getPingPropertyAsText() toret : " + toRet);
        return toRet;
    }

    /**
     * Collects every match of the number pattern and returns the third, e.g. "= 1.2/3.4/5.6/0.1"
     * yields 1.2, 3.4, 5.6, 0.1 and returns "5.6". No match returns "-1". One or two matches make
     * get(2) throw; the catch prints the trace and "-1" is returned.
     */
    protected String getOutputForPingResponseRtt(String result, Pattern unix_ResponseTimePattern) {
        String toReturn = "-1";
        ArrayList<String> listBuffer = new ArrayList<>();

        try {
            Matcher m = unix_ResponseTimePattern.matcher(result);
            while (m.find()) {
                listBuffer.add(m.group());
            }
            if (!listBuffer.isEmpty()) {
                toReturn = listBuffer.get(2);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        EUMLog.log("PingDataCollector.getOutputForPingResponseRtt() listBuffer : " + listBuffer);

        return toReturn;
    }

    /**
     * Returns group 1 of the first match parsed as int, e.g. 4 from "Sent=4". No match yields -1
     * directly. A pattern without a group or a number too large for int throws, and through the
     * catch also yields -1.
     */
    protected int getOutputForPingResponseInteger(String output, Pattern pattern) {
        int toReturn = -1;
        try {
            Matcher m = pattern.matcher(output);
            toReturn = m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Same lookup as the integer helper but returns the captured text unparsed, e.g.
     * "=0.1/0.2/0.3/0.04" from the mdev pattern. No match or any exception gives "-1".
     */
    protected String getOutputForPingResponseString(String output, Pattern pattern) {
        String toReturn = "-1";
        try {
            Matcher m = pattern.matcher(output);
            toReturn = m.find() ? m.group(1) : "-1";
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return toReturn;
    }
}
