/*
 * Pings the host given under config key "a" and turns the command's text output into availability,
 * packet counts, packet loss, round-trip times and an error code. It runs the operating system's
 * ping directly, or an executePing.sh script when the useJNI property is "true" on a non-Windows
 * host. startDatacollection reads the config and setConfDetails stores the ping settings.
 * parsePingResult then drives getPingResultProps (execute the command, detect the reply language
 * and success), a language parser and setAvailabilityAndErrCode, in that order. All results live
 * in instance fields shared by these methods, and getReponseInXml writes them into one DC element
 * returned under "xmlResponse".
 */
package com.calvodex.eum.ping.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Names such as replyFrom, bytes, alternateBytes, unix_matcher, initPingParams and the
 * windows_/unix_ patterns and helpers are not declared in this class, so they come from its
 * supertypes. discover is the DiscoveryInterface entry point.
 */
public class PingDataCollector extends PingPatternHandler implements DiscoveryInterface
{

    /**
     * Log category passed as the first argument by most EUMLog.log calls in this class.
     */
    String module = "COMMONDC";
    /**
     * Matched by prefix (for example "Linux" or "Windows") both when building the command and when
     * judging the reply.
     */
    private String osname = System.getProperty("os.name");
    /**
     * When "true" in any case, executePingCmd uses the script on non-Windows hosts, and
     * getReponseInXml adds the raw output attribute on every OS.
     */
    private String useJNI = System.getProperty("useJNI");
    /**
     * Count argument appended after the host, used only in the Solaris command.
     */
    private String num_try = "1";
    /**
     * Raw command output, recreated on each startDatacollection call. The script path joins lines
     * with "<BR>", while executeRuntime joins them with no separator at all.
     */
    private StringBuilder stdout;
    private String hostNameToPing;
    /**
     * Round-trip figures kept as text. They stay "0" unless a parser overwrites them, and they are
     * trimmed when written to XML.
     */
    private String rtt_minimum = "0";
    private String rtt_maximum = "0";
    private String rtt_average = "0";
    private String rtt_max_deviation = "0";
    private String packet_send = "0";
    private String packet_received = "0";
    /**
     * Stays "-" unless a parser sets it. parsePingResult and setAvailabilityAndErrCode read it
     * through Util.parseInt with -1 as the default.
     */
    private String packet_loss = "-";
    /**
     * Set only by the English parser, from the bracketed or parenthesised address in the output;
     * otherwise it keeps its prior value, initially null.
     */
    private String resolvedip;
    private String locationId;
    private String pingid;
    private String errmsg = "";
    /**
     * Set only by discover and never reset in this class; it adds discovery="true" to the XML.
     */
    private boolean isDiscovery = false;
    /**
     * Executable and arguments filled by constructPingCmd and handed to ProcessBuilderUtil in
     * executeRuntime.
     */
    private String path;
    List<String> scriptArgs = new ArrayList<>();
    private boolean isDirectCommand = false;
    /**
     * 1 means reachable and 0 means not. The final value is settled in parsePingResult after
     * parsing and error classification.
     */
    private int availability = 0;
    /**
     * Seconds taken from config key "t". On Windows, constructPingCmd multiplies it by 1000 before
     * executeRuntime uses it for the process timeout.
     */
    private int pingTimeOut;
    private int packetcount;

    /**
     * 0 means no error. Any other value forces availability to 0 and fills errmsg through
     * Util.getApmErrKey.
     */
    private int errorCode = 0;
    private long collectionTime = 0;
    /**
     * Milliseconds measured around command execution. The English Unix parser may replace it with
     * the "time ...ms" figure read from the output.
     */
    private long response_time = 0;
    private double packetsendinginterval;
    /**
     * The same map instance is returned on every call, with its "xmlResponse" entry overwritten
     * each time.
     */
    private HashMap<String,String> pingOutputMap = new HashMap<String,String>();
    /**
     * Set in executeRuntime before constructPingCmd reads it. On the script path executeRuntime
     * may not run, so getPingResultProps then sees the earlier value, which starts as false.
     */
    private boolean isIPV6 = false;
    /**
     * Text extracted with unix_mdevPattern in parseOthers; the value "-1" is treated there as no
     * match.
     */
    private String mdev;

    /**
     * A failure in the inherited initPingParams is only printed, and the object is still
     * constructed.
     */
    public PingDataCollector()
    {
        try
        {
            initPingParams();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks this run as discovery so the XML carries discovery="true", then runs the same
     * collection as startDatacollection.
     */
    public HashMap discover(Hashtable config)
    {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * ct, mid and locid are read first, so even a rejected config yields XML with the ids and
     * time. For an empty config or an invalid host no ping runs, and the result fields keep their
     * current values (availability 0 on a fresh instance). A NumberFormatException from
     * setConfDetails is not caught here.
     */
    @Override
    public HashMap startDatacollection(Hashtable config)
    {
        collectionTime = Util.parseLong(Util.getProperty(config, "ct", System.currentTimeMillis()+""), System.currentTimeMillis());
        pingid = Util.getProperty(config, "mid", "0");
        locationId = Util.getProperty(config, "locid", "0");
        // Reset for each call so that output from a previous run is not parsed again.
        stdout = new StringBuilder();
        if (config == null || config.isEmpty() || !isValidHost(config)) {
            return getReponseInMap();
        }
        setConfDetails(config);
        parsePingResult();
        return getReponseInMap();
    }

    /**
     * Rejects a host that is missing, empty, or the literal text "null".
     */
    private boolean isValidHost(Hashtable table){
        return (table.get("a") != null && !table.get("a").equals("") && !table.get("a").equals("null"));
    }

    /**
     * Defaults are 3 packets, a 10-second timeout and a 0.2-second interval. Integer.parseInt and
     * Double.parseDouble throw on non-numeric text, and nothing here catches it. A non-positive
     * timeout becomes 10, so t=0 or t=-5 both give 10. packetcount is not range-checked.
     */
    private void setConfDetails(Hashtable config)
    {
        hostNameToPing = (String) config.get("a");
        packetcount = Integer.parseInt(Util.getProperty(config,"pc","3"));
        pingTimeOut = Integer.parseInt(Util.getProperty(config, "t", "10"));
        packetsendinginterval = Double.parseDouble(Util.getProperty(config,"pcinterval", "0.2"));
        if(pingTimeOut <= 0){
            pingTimeOut = 10;
        }
    }

    /**
     * The OS prefixes are checked in order and the first match wins. The host is the last argument
     * in every branch except Solaris, where num_try follows it. For example, on Linux with pc=3,
     * t=10 and pcinterval=0.2 the command is /bin/ping -c 3 -w 10 -i 0.2 host.
     */
    private void constructPingCmd(){
        EUMLog.log(module,pingid+" : inside constructPingCmd isIPV6="+isIPV6);
        String intfName = null;
        if (isIPV6 && !isLoopback(hostNameToPing)) {
            // The interface name is used only for Linux ping6, as -I. When it is null the option
            // is left out. A loopback host (::1) is reached through lo, so no interface is given.
            intfName = Util.getNetworkInterfaceName();
        }
        if (osname.startsWith("SunOS") || osname.startsWith("Solaris")) {
            path = "/usr/sbin/ping";
            scriptArgs.add("-w");
            scriptArgs.add(Integer.toString(pingTimeOut));
            scriptArgs.add(hostNameToPing);
            scriptArgs.add(num_try);
        }
        else if (osname.startsWith("Linux")) {
            // IPv6 on Linux uses ping6 with count and deadline but no -i interval, adding -I only
            // when an interface name was found.
            if (isIPV6) {
                path = "/usr/bin/ping6";
                scriptArgs.add("-c");
                scriptArgs.add(Integer.toString(packetcount));
                scriptArgs.add("-w");
                scriptArgs.add(Integer.toString(pingTimeOut));
                if (intfName != null) {
                    scriptArgs.add("-I");
                    scriptArgs.add(intfName);
                }
            }
            else if (System.getProperty("pingcommand") != null) {
                // The pingcommand property is split on single spaces, and its first token becomes
                // the executable. packetcount, timeout and interval are not added; only the host
                // follows. For example, "ping -c 5" gives path "ping" and arguments [-c, 5, host].
                String ping_cmd = System.getProperty("pingcommand");
                String[] args = ping_cmd.split(" ");
                path = args[0];
                for (int i = 1; i < args.length; i++) {
                    scriptArgs.add(args[i]);
                }
            }
            else {
                path = "/bin/ping";
                scriptArgs.add("-c");
                scriptArgs.add(Integer.toString(packetcount));
                scriptArgs.add("-w");
                scriptArgs.add(Integer.toString(pingTimeOut));
                scriptArgs.add("-i");
                scriptArgs.add(String.valueOf(packetsendinginterval));
            }
            scriptArgs.add(hostNameToPing);
        }
        else if(osname.startsWith("FreeBSD")){
            // FreeBSD and Mac OS send exactly one packet, whatever "pc" says.
            path = "/sbin/ping";
            scriptArgs.add("-c");
            scriptArgs.add("1");
            scriptArgs.add("-w");
            scriptArgs.add(Integer.toString(pingTimeOut));
            scriptArgs.add(hostNameToPing);
        }
        else if(osname.startsWith("Mac OS")){
            path = "/sbin/ping";
            scriptArgs.add("-c");
            scriptArgs.add("1");
            scriptArgs.add("-w");
            scriptArgs.add(Integer.toString(pingTimeOut));
            scriptArgs.add(hostNameToPing);
        }
        else if(osname.startsWith("AIX")){
            path = "/usr/sbin/ping";
            scriptArgs.add("-n");
            scriptArgs.add("1");
            scriptArgs.add("-w");
            scriptArgs.add(Integer.toString(pingTimeOut));
            scriptArgs.add(hostNameToPing);
        }
        else if (osname.startsWith("HP-UX") || osname.startsWith("HP-Tru64")) {
            path = "/usr/sbin/ping";
            scriptArgs.add("-n");
            scriptArgs.add("1");
            scriptArgs.add("-w");
            scriptArgs.add(Integer.toString(pingTimeOut));
            scriptArgs.add(hostNameToPing);
        }
        else if (!osname.startsWith("Windows")) {
            // Any other non-Windows OS runs a bare "ping" flagged as a direct command, so
            // executeRuntime calls setDirectCommand(true).
            path = "ping";
            isDirectCommand = true;
            scriptArgs.add("-n");
            scriptArgs.add("1");
            scriptArgs.add("-w");
            scriptArgs.add(Integer.toString(pingTimeOut));
            scriptArgs.add(hostNameToPing);
        }
        else {
            if (osname.startsWith("Windows")) {
                // ping.exe takes -w in milliseconds, so seconds are scaled: t=10 becomes -w 10000.
                // The scaled field also sets executeRuntime's process timeout, which becomes
                // 10100.
                pingTimeOut = pingTimeOut * 1000;
                path = ProcessBuilderUtil.DEFAULT_WINDOWS_PATH + "ping.exe";
                scriptArgs.add("-n");
                scriptArgs.add(Integer.toString(packetcount));
                scriptArgs.add("-w");
                scriptArgs.add(Integer.toString(pingTimeOut));
            }
            else {
                path = "ping";
                scriptArgs.add("-n");
                scriptArgs.add("1");
            }
            scriptArgs.add(hostNameToPing);
        }
        EUMLog.log(module, pingid + " : PING COMMAND IS : " + path + scriptArgs);
    }

    /**
     * InetAddress.getByName may resolve a host name over the network. Any failure, including an
     * unresolvable name, returns false, so an interface name is then looked up.
     */
    private static boolean isLoopback(String host) {
        try {
            return java.net.InetAddress.getByName(host).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    private void parsePingResult()
    {
        // Runs the command and classifies the reply; this also sets lang, which
        // langSpecificParsing reads below.
        Properties result = getPingResultProps();
        EUMLog.log(module,pingid+" : AFTER EXECUTING PING COMMAND IS "+result);
        String output = result.getProperty("output");
        if (!result.isEmpty() && output != null && output.trim().length() != 0) {
            output = Util.trim(output);
            try
            {
                // A parser exception is only logged, and fields assigned before it keep their
                // values.
                langSpecificParsing(output);
            }
            catch (Exception ex)
            {
                EUMLog.log(module,pingid + " : Exception in reading the Ping Output");
                EUMLog.log(module,Util.getStackTrace(ex));
            }
            // Must follow parsing, because the 100% loss check reads packet_loss set by the
            // parsers. It may also undo an availability of 1 set by parseOthers.
            setAvailabilityAndErrCode(output);
            // "result" is always present, because getPingResultProps puts it on every path.
            if(result.getProperty("result").equals("true") && errorCode == 0){
                availability = 1;
            }
            // Partial loss overrides the error check. For example, packet_loss "25" gives
            // availability 1 even when a timeout error code was set, and that code and errmsg
            // still appear in the XML. Loss of 0 or 100 is excluded.
            if(Util.parseInt(packet_loss, -1)>0 && Util.parseInt(packet_loss, -1)<100){
                EUMLog.log("The packet loss is "+packet_loss+" but it is not 100%. So we are making it up");
                availability = 1;
            }

        } else {
            EUMLog.log(module,pingid + " : Output is Empty. Hence return. HostName=" + hostNameToPing + ", TimeOut=" + pingTimeOut);
            // With empty output, availability is set to 1 and errorCode is left unchanged.
            availability = 1;
        }
    }


    /**
     * Returns true once output has been captured into stdout; response_time is set along the way.
     */
    private boolean executePingCmd()
    {
        BufferedReader isReader = null;
        Long endtime = null;
        Long starttime = System.currentTimeMillis();
        // The script route applies only when useJNI is "true" and the OS name does not start with
        // "windows" in any case.
        if(useJNI != null && useJNI.equalsIgnoreCase("true") && !osname.toLowerCase().startsWith("windows"))
        {
            String scriptOutput = null;
            try
            {
                // The root comes from one of two system properties chosen by an ObjectHolder flag,
                // followed by a fixed scripts folder and executePing.sh.
                String scriptPath = new StringBuilder(ObjectHolder.isSite24x7() ? System.getProperty("eum.home") : System.getProperty("webnms.rootdir"))
                                                .append(File.separator).append("site24x7scripts")
                                                .append(File.separator).append("executePing.sh").toString();

                // The timeout is passed in seconds, unscaled, because constructPingCmd has not run
                // on this path.
                String[] parameters = {scriptPath, String.valueOf(packetcount), String.valueOf(pingTimeOut), String.valueOf(packetsendinginterval), hostNameToPing};
                // pingid must parse as a long. If it does not, the exception is caught below, scriptOutput
                // stays null and the method returns false.
                CmdExecutor cmdExe = new CmdExecutor(parameters, true, Long.parseLong(Util.trim(pingid)));
                CMDProcess cmdProcess = cmdExe.executeTask();
                scriptOutput = cmdProcess.getFormattedOutput();
                // Empty or null output triggers a 10-second wait and one retry with a fresh start
                // time. If the retry is also empty, executeRuntime runs with another fresh start,
                // so the waits are not counted in response_time.
                if(scriptOutput == null || (scriptOutput!=null && scriptOutput.equals("")))
                {
                    EUMLog.log(module, pingid + " : Received Sb failed - " + scriptOutput + " . Retry after 10secs");
                    Thread.sleep(10000L);
                    starttime = System.currentTimeMillis();
                    cmdExe = new CmdExecutor(parameters, true, Long.parseLong(Util.trim(pingid)));
                    cmdProcess = cmdExe.executeTask();
                    scriptOutput = cmdProcess.getFormattedOutput();
                    if(scriptOutput == null || (scriptOutput!=null && scriptOutput.equals(""))){
                       EUMLog.log(module, pingid + " : Retry also failed. Going for Runtime process executor");
                       starttime = System.currentTimeMillis();
                       return executeRuntime(starttime);
                    }
                }
                endtime = System.currentTimeMillis();
                // Covers the whole script run, not only the network round trip.
                response_time = endtime - starttime;
            }
            catch (Exception e)
            {
                EUMLog.log(module,Util.getStackTrace(e));
            }

            String strLine;
            if(scriptOutput != null)
            {
                // Lines are re-joined with "<BR>" so that later substring searches see a single
                // string.
                isReader = new BufferedReader( new StringReader(scriptOutput));
                try
                {
                    while ((strLine = isReader.readLine()) != null)
                    {
                        stdout.append(strLine);
                        stdout.append("<BR>");
                    }
                    return true;
                }
                catch (IOException e)
                {
                    EUMLog.log(module,Util.getStackTrace(e));
                    return false;
                }
            }
            else
            {
                return false;
            }

        }
        else
        {
            // Passing 0 makes executeRuntime take its own start time.
            return executeRuntime(0);
        }

    }

    /**
     * All results become attributes of a single DC element with an empty body; locationId is
     * written twice, as locid and as location_Id.
     */
    private String getReponseInXml()
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC ");
        sb.append(" mid=\"").append(String.valueOf(pingid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        sb.append(" rtt_minimum=\"").append(Util.escapeXML(rtt_minimum.trim())).append("\"");
        sb.append(" rtt_maximum=\"").append(Util.escapeXML(rtt_maximum.trim())).append("\"");
        // Attribute names are emitted exactly as written here, for example rtt_avearage, and
        // readers of this XML match on them.
        sb.append(" rtt_avearage=\"").append(Util.escapeXML(rtt_average.trim())).append("\"");
        sb.append(" rtt_max_dev=\"").append(Util.escapeXML(rtt_max_deviation.trim())).append("\"");
        sb.append(" pack_send=\"").append(Util.escapeXML(packet_send.trim())).append("\"");
        sb.append(" pack_received=\"").append(Util.escapeXML(packet_received.trim())).append("\"");
        sb.append(" pack_loss=\"").append(Util.escapeXML(packet_loss.trim())).append("\"");
        sb.append(" response_time=\"").append(String.valueOf(response_time)).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(errorCode)).append("\"");
        sb.append(" location_Id=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" resolved_ip=\"").append(Util.escapeXML(resolvedip)).append("\"");
        sb.append(" script_responsetime=\"").append(String.valueOf(rtt_average)).append("\"");//SCRIPT responsetime
        // Inverted on purpose in the output: availability 1 is written as "0", and 0 as "1".
        sb.append(" script_availability=\"").append(String.valueOf(availability == 1 ? 0: 1)).append("\"");//SCRIPT availability
        sb.append(" script_message=\"").append(Util.escapeXML(errmsg)).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        sb.append(" dcstatus=\"1\"");
        if (isDiscovery){
            sb.append(" discovery=\"true\"");
        }
        // Unlike executePingCmd, this check does not exclude Windows.
        if(useJNI != null && useJNI.equalsIgnoreCase("true"))
        {
            sb.append(" output=\"").append(Util.escapeXML(stdout.toString())).append("\"");
        }
        sb.append(">");
        sb.append("\n</DC>");
        return sb.toString();
    }

    /**
     * Returns "output" (the stdout text) and "result" ("true" or "false"). If execution fails,
     * result stays false and output is whatever stdout holds.
     */
    private Properties getPingResultProps()
    {
        Properties prop = new Properties();
        boolean result = false;
        if (executePingCmd())
        {
            String reply = stdout.toString();
            EUMLog.log(module,"PingDataCollector.getPingResultProps() : " + replyFrom);
            // When the inherited replyFrom text is set, pattern matching decides success and lang
            // becomes OTHERS, so parseOthers runs. On an OS that is neither Windows nor Linux,
            // FreeBSD or Mac OS, no match is tried and result stays false.
            if (replyFrom != null)
            {
                if (osname.startsWith("Windows"))
                {
                    Pattern p;
                    if (alternateBytes == null || "".equals(alternateBytes))
                    {
                        if(isIPV6)
                        {
                            p = Pattern.compile(replyFrom + ".*", Pattern.MULTILINE); //No I18N
                        }
                        else
                        {
                            // For IPv4 the pattern needs replyFrom, then bytes, then "=" and
                            // digits. Since "." does not cross line breaks, these must sit on one
                            // line of the reply. For IPv6, replyFrom alone is enough.
                            p = Pattern.compile(replyFrom + ".*" + bytes + ".*=\\d+", Pattern.MULTILINE); //No I18N
                        }
                    }
                    else
                    {
                        if(isIPV6)
                        {
                            p = Pattern.compile(replyFrom + ".*", Pattern.MULTILINE); //No I18N
                        }
                        else
                        {
                            p = Pattern.compile(replyFrom + ".*(" + bytes + "|" + alternateBytes + ").*=\\d+", Pattern.MULTILINE); //No I18N
                        }
                    }
                    if (p.matcher(reply).find())
                    {
                        result = true;
                    }
                }
                else if (osname.startsWith("Linux") || osname.startsWith("FreeBSD") || osname.startsWith("Mac OS"))
                {
                    Pattern p = Pattern.compile(unix_matcher + "(.*)", Pattern.MULTILINE); //No I18N
                    if (p.matcher(reply).find()) result = true;
                }
                // Set whether or not the pattern matched.
                lang = Languages.OTHERS;
            }

            else if (reply.indexOf("perdus") != -1) //No I18N
            {
                lang = Languages.FRENCH;
                // For text such as "perdus = 4 (perte 100%)", the offset of 9 skips "perdus = "
                // and the text up to the first "(" trims to "4". When that equals packetcount,
                // every packet was lost and result is false. Integer.parseInt throws on
                // non-numeric text, and nothing in this method catches it.
                if(Integer.parseInt((reply.substring(reply.indexOf("perdus") + 9, reply.indexOf("(")).trim())) == packetcount)
                {
                    result = false;
                }
                else
                {
                    result = true;
                }
            }
            else if (reply.indexOf("perdidos") != -1) //No I18N
            {
                lang = Languages.SPANISH;
                // Compares the text between the first "(" and the first "%" with "100". For
                // example, "(100% perdidos)" gives false and "(0% perdidos)" gives true.
                if(reply.substring(reply.indexOf("(") + 1, reply.indexOf("%")).trim().equals("100"))
                {
                    result = false;
                }
                else
                {
                    result = true;
                }
            }
            else if (reply.indexOf("Utracone") != -1) //No I18N
            {
                // For Polish and German, lang is set only when not every packet was lost; otherwise
                // it keeps its previous value.
                if(reply.substring(reply.indexOf("Utracone") + 11, reply.indexOf("(")).trim().equals(String.valueOf(packetcount)))
                {
                    // The offset of 11 skips "Utracone = ". For example, "Utracone = 4 (" with
                    // packetcount 4 means all packets were lost.
                    result = false;
                }
                else
                {
                    result = true;
                    lang = Languages.POLISH;
                }
            }
            else if (reply.indexOf("Verloren") != -1) //No I18N
            {
                // The offset of 10 lands on the space after "Verloren =". For example, "Verloren =
                // 4 (" trims to "4", which is then compared with packetcount.
                if(reply.substring(reply.indexOf("Verloren") + 10, reply.indexOf("(")).trim().equals(String.valueOf(packetcount)))
                {
                    result = false;
                }
                else
                {
                    result = true;
                    lang = Languages.GERMAN;
                }
            }
            else
            {
                //English Parsing
                if (osname.startsWith("Windows"))
                {
                    int startIndex, endIndex;
                    // An English Windows reply counts as a success when a "Reply from" line with
                    // "bytes" is present.
                    if(reply.indexOf("Reply from") != -1 && reply.indexOf("bytes") != -1)
                    {
                        result = true;
                    }
                    else if((startIndex = reply.indexOf("(") + 1) != -1 && (endIndex = reply.lastIndexOf("%")) != -1 && reply.substring(startIndex, endIndex).trim().equals("0"))
                    {
                        // A reply also counts as a success when the text between the first "(" and
                        // the last "%" is "0", as in "(0% loss)".
                        result = true;
                    }
                }
                else if (osname.startsWith("Linux") || osname.startsWith("FreeBSD") || osname.startsWith("Mac OS"))
                {
                    // Only the 64-byte reply line of the default 56-byte payload counts; any other
                    // packet size gives false.
                    if(reply.indexOf("64 bytes from") != -1)
                    {
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }
                }
            }
        }
        // Put on every path, even when execution failed, so parsePingResult can always read it.
        prop.put("output", stdout.toString());
        prop.put("result", String.valueOf(result));
        return prop;
    }

    private HashMap<String, String> getReponseInMap(){
        // Rebuilt from the current fields on each call, including the early-return path in
        // startDatacollection.
        pingOutputMap.put("xmlResponse", getReponseInXml());
        return pingOutputMap;
    }
    private boolean executeRuntime(long starttime) {
        // Must be set before constructPingCmd, which picks ping6 and the interface from it.
        isIPV6 = Util.isIPV6Address(hostNameToPing);
        constructPingCmd();
        // The timeout given is pingTimeOut plus 100: 110 for t=10 on Linux, or 10100 on Windows
        // after scaling.
        ProcessBuilderUtil pb = new ProcessBuilderUtil(path, scriptArgs, null, pingTimeOut+100);
        if(isDirectCommand){
            pb.setDirectCommand(true);
        }
        pb.setEncodingType(System.getProperty("sun.jnu.encoding"));
        pb.setReadIOStream(true);

        // 0 means take the start time now; otherwise the caller's time is kept.
        starttime = starttime == 0 ? System.currentTimeMillis() : starttime;
        if(pb.runProcess()) {
            // response_time changes only on success. Output lines are split on "\n" and appended
            // with no separator, so "a\nb" becomes "ab".
            response_time = System.currentTimeMillis() - starttime;
            String []s=pb.getOutputBuff().toString().split("\n");
            for(String str:s) {
                stdout.append(str);
            }
            return true;
        } else {
            return false;
        }
    }
    /**
     * The first matching check wins, so order matters. Checks use lowercased text, except the
     * Windows "Ping request could not find host" text, which is matched case-sensitively. A 100%
     * loss only sets its code when no earlier text matched, so an unreachable host with 100% loss
     * reports DC_HOST_UNREACHABLE.
     */
    private void setAvailabilityAndErrCode(String output) {
        String outputToCheck = output.toLowerCase();
        if(outputToCheck.contains("unknown host")){
            errorCode = Constants.DC_UNKOWNHOST_ERR;
        }
        else if(output.contains("Ping request could not find host")){
            errorCode = Constants.DC_UNKOWNHOST_ERR;
        }
        else if(outputToCheck.contains("destination host unreachable") || outputToCheck.contains("host de destino inaccesible")){
            errorCode=Constants.DC_HOST_UNREACHABLE;
        }
        else if(outputToCheck.contains("destination net unreachable")){
            errorCode=Constants.DC_NETWORK_UNREACHABLE;
        }
        else if(outputToCheck.contains("request timed out") ){
            errorCode=Constants.DC_CONNECT_TIMEOUT;
        }
        else if(outputToCheck.contains("packet filtered")){
            errorCode = Constants.PING_PACKET_FILTERED;
        }
        else if(Util.parseInt(packet_loss, -1) == 100 && errorCode == 0){
            errorCode = Constants.PING_100_PERCENT_PACKETLOSS;
        }
        else if(outputToCheck.contains("expired in transit")){
            errorCode = Constants.PING_PACKETS_EXPIRED_IN_TRANSIT;
        }
        // parsePingResult may still raise availability to 1 afterwards for partial loss.
        if(errorCode != 0) {
            availability = 0;
            errmsg = Util.getApmErrKey(errorCode);
        }
    }

    private void langSpecificParsing(String output)
    {
        // POLISH and GERMAN fall to the empty default, so their counts and times keep their
        // defaults.
        switch (lang)
        {
            case SPANISH:
                parseSpanish(output);
                break;
            case FRENCH:
                parseFrench(output);
                break;
            case ENGLISH:
                parseEnglish(output);
                break;
            case OTHERS:
                parseOthers(output);
                break;
            default:

        }
    }

    private void parseOthers(String output) {
        // All whitespace is removed, so the inherited patterns work on compacted text; for
        // example, "Sent = 4" becomes "Sent=4". Results are turned into text with ""+, and "-1" is
        // taken as no value.
        String result = output.replaceAll("\\s+","");
        if (osname.toLowerCase().startsWith("windows"))
        {
            packet_send = ""+getOutputForPingResponseInteger(result,windows_PacketSentPattern);
            packet_received = ""+getOutputForPingResponseInteger(result,windows_PacketReceivedPattern);
            packet_loss = ""+getOutputForPingResponseInteger(result, windows_PacketLossPattern);
            rtt_average = ""+getOutputForPingResponseInteger(result,windows_ResponseTimePattern);
            if(!rtt_average.equals("-1")){
                availability = 1;
            }
        }
        else {
            packet_send = ""+getOutputForPingResponseInteger(result,unix_PacketSentPattern);
            packet_received = ""+getOutputForPingResponseInteger(result,unix_PacketReceivedPattern);
            packet_loss = ""+getOutputForPingResponseInteger(result,unix_PacketLossPattern);
            mdev = getOutputForPingResponseString(result,unix_mdevPattern);
            EUMLog.log("PingDataCollector.parseOthers() mdev is : "+mdev);
            if(!mdev.equals("-1")){
                // The average comes from a second pattern applied to the mdev text. When mdev is
                // "-1", rtt_average keeps its previous value.
                rtt_average = ""+getOutputForPingResponseRtt(mdev,unix_ResponseTimePattern);
            }

            if(!rtt_average.equals("-1")){
                availability = 1;
            }
        }

    }

    /**
     * Handles two layouts: one with "envoyés", "reçus" and "perdus" counts, and one with only
     * "perdus" where the counts are derived. Each nested check logs the first keyword it cannot
     * find, and any exception is printed while fields already set are kept.
     */
    private void parseFrench(String output) {
        EUMLog.log(module,pingid+" Parsing for FRENCH");
        try {
            if (output.indexOf("Statistiques")!=-1) { //No I18N
                if (output.indexOf("envoy\u00E9s") != -1) { //No I18N
                    EUMLog.log("Able to find envoy");
                    // The offset of 9 lands on the space after "envoyés =". For example, "envoyés
                    // = 4," gives " 4", and "reçus = 4," with offset 7 gives " 4"; the XML writer
                    // trims both.
                    packet_send = output.substring(output.indexOf("envoy\u00E9s") + 9, output.indexOf(",", output.indexOf("envoy\u00E9s")));

                    if (output.indexOf("re\u00E7us") != -1) { //No I18N
                        EUMLog.log("Able to find re\\u00E7us");
                        packet_received = output.substring(output.indexOf("re\u00E7us") + 7, output.indexOf(",", output.indexOf("re\u00E7us")));

                        if (output.indexOf("perdus") != -1) { //No I18N
                            EUMLog.log("Able to find perdus");
                            packet_loss = output.substring(output.indexOf("perte") + 8, output.indexOf("("));

                            if (output.indexOf("Moyenne") != -1) { //No I18N
                                // Keeps everything from "Moyenne" on; "Moyenne = 12ms" then
                                // becomes " 12".
                                rtt_average = output.substring(output.indexOf("Moyenne"));

                                if (rtt_average.indexOf("=") != -1 && rtt_average.indexOf("ms") != -1) { //No I18N
                                    rtt_average = rtt_average.substring(rtt_average.indexOf("=") + 1, rtt_average.indexOf("ms"));
                                } else {
                                    EUMLog.log(module,pingid+" : unable to find the words '=' 'ms' in the ping output:" + output);
                                }
                            } else {
                                EUMLog.log(module,pingid+" : unable to find the word 'Moyenne' in the ping output:" + output);
                            }
                        } else {
                            EUMLog.log(module,pingid+" : Unable to find the word 'perdus' in the ping output:" + output);
                        }
                    } else {
                        EUMLog.log(module,pingid+" : unable to find the word 're\\u00E7us' in the ping output:" + output);
                    }
                } else {
                    EUMLog.log(module,pingid+" : unable to find the word 'envoy\\u00E7s(Sent)' in the ping output:" + output);
                    if (output.indexOf("perdus") != -1) { //No I18N
                        EUMLog.log("Able to find perdus");
                        // For text such as "perdus = 1 (perte 25%)" with pc 4, the loss is "25"
                        // and the lost count is "1", so sent is "4" and received is 3.
                        // Integer.parseInt throws on a non-numeric count.
                        packet_loss = output.substring(output.indexOf("perte") + 5, output.indexOf("%")).trim();
                        String packLossCount = output.substring(output.indexOf("perdus") + 8, output.indexOf("("));
                        packet_send = ""+packetcount;
                        packet_received = ""+(packetcount-Integer.parseInt(packLossCount.trim()));

                        if (output.indexOf("Moyenne") != -1) { //No I18N
                            rtt_average = output.substring(output.indexOf("Moyenne"));

                            if (rtt_average.indexOf("=") != -1 && rtt_average.indexOf("ms") != -1) { //No I18N
                                rtt_average = rtt_average.substring(rtt_average.indexOf("=") + 1, rtt_average.indexOf("ms"));
                            } else {
                                EUMLog.log(module,pingid+" : unable to find the words '=' 'ms' in the ping output:" + output);
                            }
                        } else {
                            EUMLog.log(module,pingid+" : unable to find the word 'Moyenne' in the ping output:" + output);
                        }
                    } else {
                        EUMLog.log(module,pingid+" : unable to find the word 'perdus' in the ping output:" + output);
                    }

                }
            } else {
                EUMLog.log(module,pingid+" : unable to find the word 'Statistiques' in the ping output");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //***********************************************************Spanish Parser****************************************************************/

    private void parseSpanish(String output) {
        // Reads only the text from "Paquetes: " onward and logs the first keyword that is missing.
        // Exceptions are logged, and fields already set are kept.
        EUMLog.log(module,pingid+" Parsing for SPANISH");
        try {
            if (output.indexOf("Paquetes:") != -1) { //No i18N
                String stats = output.substring(output.indexOf("Paquetes: ")); // No I18N
                if (stats.indexOf("enviados") != -1) { // No I18N
                    // Offsets skip the keyword and " = ": "enviados = 4," with 10 and "recibidos =
                    // 4," with 11 each give " 4".
                    packet_send = stats.substring(stats.indexOf("enviados") + 10, stats.indexOf(",", stats.indexOf("enviados")));
                    if (stats.indexOf("recibidos") != -1) { // No I18N
                        packet_received = stats.substring(stats.indexOf("recibidos") + 11, stats.indexOf(",", stats.indexOf("recibidos")));
                        if (stats.indexOf("perdidos") != -1) { // No I18N
                            // Uses the last "(" and last "%" in the statistics, so "(0% perdidos)"
                            // gives "0".
                            packet_loss=stats.substring(stats.lastIndexOf("(") + 1, stats.lastIndexOf("%")).trim();
                            if (stats.indexOf("Media") != -1) { // No I18N
                                rtt_average = stats.substring(stats.indexOf("Media"));
                                if (rtt_average.indexOf("=") != -1 && rtt_average.indexOf("ms") != -1) { // No I18N
                                    rtt_average = rtt_average.substring(rtt_average.indexOf("=") + 1, rtt_average.indexOf("ms"));
                                } else {
                                    // Availability set to 0 here can still be raised to 1 later by
                                    // parsePingResult.
                                    availability = 0;
                                    EUMLog.log(module,pingid+" : unable to find the words '=' 'ms' in the ping output:" + stats);
                                }
                            } else {
                                availability = 0;
                                EUMLog.log(module,pingid+" : unable to find the word 'Average' in the ping output:" + stats);
                            }
                        } else {
                            EUMLog.log(module,pingid+" : Unable to find the word 'Lost' in the ping output:" + stats);
                        }
                    } else {
                        EUMLog.log(module,pingid+" : unable to find the word 'Received' in the ping output:" + stats);
                    }
                } else {
                    EUMLog.log(module,pingid+" : unable to find the word 'Sent' in the ping output:" + stats);
                }
            } else {
                EUMLog.log(module,pingid+" : unable to find the word 'Packets' in the ping output");
            }
        } catch (Exception e) {
            EUMLog.log(module,Util.getStackTrace(e));
        }
    }

    //***********************************************************ENGLISH Parser****************************************************************/
    private void parseEnglish(String output)
    {
        // Parses the Windows summary ("Sent =", "Received =", "Lost =", "Average =") or Unix ping
        // statistics. Any exception is logged, and fields assigned before it are kept.
        try
        {
            if (osname.toLowerCase().startsWith("windows"))  // No I18N
            {
                if (output.startsWith("Pinging ") && output.contains("[") && output.contains("]")) //No I18N
                {
                    // Takes the text between the first "[" and the first "]" of the "Pinging"
                    // line.
                    resolvedip = output.substring(output.indexOf("[", 0) + 1,output.indexOf("]", 0) );//Output come as PingingXXXX [IP] //No I18N

                }

                if (output.indexOf("statistics") != -1)
                {
                    String stats = output.substring(output.indexOf("statistics")); //No I18N
                    if (stats.indexOf("Sent") != -1)
                    {
                        // Takes the text after the keyword up to the next comma, so "Sent = 4," gives
                        // " 4" and "Received = 4," gives " 4". The XML writer trims them.
                        packet_send = stats.substring(stats.indexOf("Sent") + 6, stats.indexOf(",", stats.indexOf("Sent"))); //No I18N
                        if (stats.indexOf("Received") != -1)
                        {
                            packet_received = stats.substring(stats.indexOf("Received") + 10, stats.indexOf(",", stats.indexOf("Received"))); //No I18N
                            if (stats.indexOf("Lost") != -1)
                            {
                                int startIndex, endIndex;
                                // The first "(" and the last "%" in the statistics frame the loss,
                                // so "Lost = 0 (0% loss)" gives "0".
                                if((startIndex = stats.indexOf("(")) != -1 && (endIndex = stats.lastIndexOf("%")) != -1)
                                {
                                    packet_loss = stats.substring(startIndex+1,endIndex).trim() ; //No I18N
                                }
                                if (stats.indexOf("Average") != -1) //No I18N
                                {
                                    // "Average = 12ms" becomes " 12" between "=" and "ms".
                                    rtt_average = stats.substring(stats.indexOf("Average"));
                                    if (rtt_average.indexOf("=") != -1 && rtt_average.indexOf("ms") != -1) //No I18N
                                    {
                                        rtt_average = rtt_average.substring(rtt_average.indexOf("=") + 1, rtt_average.indexOf("ms"));//No i18N
                                    }
                                    else
                                    {
                                        EUMLog.log(module,pingid+" : unable to find the words '=' 'ms' in the ping output:" + stats);
                                    }
                                }
                                else
                                {
                                    EUMLog.log(module,pingid+" : unable to find the word 'Average' in the ping output:" + stats);
                                }
                            }
                            else
                            {
                                EUMLog.log(module,pingid+" : Unable to find the word 'Lost' in the ping output:" + stats);
                            }
                        }
                        else
                        {
                            EUMLog.log(module,pingid+" : unable to find the word 'Received' in the ping output:" + stats);
                        }
                    }
                    else
                    {
                        EUMLog.log(module,pingid+" : unable to find the word 'Sent' in the ping output:" + stats);
                    }

                }
                else
                {
                    EUMLog.log(module,pingid+" : Error in reading the output:" + output);
                }

            }
            else
            {
                if (output.indexOf("statistics") != -1)
                {
                    String stats = output.substring(output.indexOf("statistics")); //No I18N
                    if (stats.indexOf("packets") != -1)
                    {
                        try{
                            // PING google.com (173.194.45.65) 56 bytes of data.
                            if(output.startsWith("PING ")){
                                resolvedip = output.substring(output.indexOf("(" , 0)+1,output.indexOf(")" , 0));
                            }
                        }catch(Exception e){
                            EUMLog.log(module,Util.getStackTrace(e));
                        }
                        // The digits just before "packets": "---10 packets transmitted" gives "10".
                        packet_send = stats.substring(0, stats.indexOf("packets")).trim().replaceAll(".*\\D", "");
                        if (stats.indexOf("received") != -1)
                        {
                            // Takes the three characters before "received": ", 3 received" gives "
                            // 3 " and "10 received" gives "10 ". A "3 packets received" line gives
                            // "ts ", which fails to parse, so the fallback measures back from
                            // "packets received" instead and gets " 3 ".
                            packet_received = stats.substring(stats.indexOf("received") - 3, stats.indexOf("received"));
                            try{
                                packet_received =String.valueOf(Integer.parseInt(packet_received.trim()));
                            }catch(NumberFormatException nfe){
                                packet_received = stats.substring(stats.indexOf("packets received") - 3, stats.indexOf("packets received"));
                            }
                            if (stats.indexOf("%") != -1)
                            {
                                // The offset of 9 skips "received,"; for example, "received, 0%
                                // packet loss" gives " 0".
                                packet_loss = stats.substring(stats.indexOf("received") + 9, stats.indexOf("%"));
                                if (stats.indexOf("mdev") != -1 || stats.startsWith("rtt"))// No I18N
                                {
                                    // For "rtt min/avg/max/mdev = 0.041/0.052/0.063/0.011 ms", val
                                    // becomes "0.041/0.052/0.063/0.011". The steps then give min
                                    // 0.041, avg 0.052 and max 0.063. The last value has no "/",
                                    // so indexOf returns -1 and substring(0) keeps "0.011".
                                    String val = stats.substring(stats.indexOf("=") + 1, stats.indexOf("ms", stats.indexOf("=")));
                                    val = val.trim();
                                    rtt_minimum = val.substring(0, val.indexOf("/"));
                                    val = val.substring(val.indexOf("/") + 1);
                                    rtt_average = val.substring(0, val.indexOf("/"));
                                    val = val.substring(val.indexOf("/") + 1);
                                    rtt_maximum = val.substring(0, val.indexOf("/"));
                                    val = val.substring(val.indexOf("/") + 1);
                                    rtt_max_deviation = val.substring(val.indexOf("/") + 1);

                                    rtt_average = rtt_average.trim();
                                    packet_send = packet_send.trim();
                                    packet_received = packet_received.trim();
                                    packet_loss = packet_loss.trim();
                                }
                                else
                                {
                                    EUMLog.log(module,pingid+" : Exception in reading 'mdev' in the line:" + stats);
                                }
                            }
                            else
                            {
                                EUMLog.log(module,pingid+" : Exception in reading '%' in the line:" + stats);
                            }

                            // "time 2002ms" gives 2002, replacing the measured response_time. A
                            // parse failure jumps to the outer catch after the round-trip values
                            // are already set.
                            if (stats.startsWith("time") || stats.endsWith("ms")) {
                                response_time = Long.parseLong(stats.substring(stats.indexOf("time") + 4, stats.indexOf("ms")).trim());
                            }
                        }
                        else
                        {
                            EUMLog.log(module,pingid+" : Exception in reading 'received' in the line:" + stats);
                        }
                    }
                    else
                    {
                        EUMLog.log(module,pingid+" : Exception in reading 'packets' in the line:" + stats);
                    }
                }
                else if (output.contains("packets transmitted"))  // No I18N
                {
                    // Used when there is no "statistics" header. "3 packets transmitted, 3
                    // received, 0% packet loss, time 2002ms" is split on commas, and each token
                    // fills one field.
                    StringTokenizer tkn = new StringTokenizer(output, ",");     // No I18N
                    while (tkn.hasMoreElements())
                    {
                        String terms_val = tkn.nextToken();
                        terms_val = terms_val.trim();
                        if (terms_val.contains("packets transmitted")) //No I18N
                        {
                            packet_send = terms_val.substring(0, terms_val.indexOf("packets transmitted"));
                        }
                        else if (terms_val.contains("received")) //No I18N
                        {
                            packet_received = terms_val.substring(0, terms_val.indexOf("received"));
                        }
                        else if (terms_val.contains("% packet loss")) //No I18N
                        {
                            packet_loss = terms_val.substring(0, terms_val.indexOf("% packet loss"));
                        }
                        else if (terms_val.startsWith("time") || terms_val.endsWith("ms")) //No I18N
                        {
                            String responsetime = terms_val.substring(terms_val.indexOf("time") + 4, terms_val.indexOf("ms"));//No I18N
                            // A non-numeric time falls back to 0.
                            response_time = Util.parseLong(responsetime, 0);
                        }

                    }
                }
                else
                {
                    EUMLog.log(module,pingid+" : Exception in reading the output:" + output);
                }

            }
        }
        catch (Exception e)
        {
            EUMLog.log(module,Util.getStackTrace(e));
        }
    }


    /**
     * Set by getPingResultProps and kept on the instance. The Polish and German all-lost branches
     * leave it unchanged, so the previous run's value applies then.
     */
    Languages lang = Languages.ENGLISH;

    /**
     * POLISH and GERMAN have no parser in langSpecificParsing.
     */
    public enum Languages
    {
        FRENCH, SPANISH, POLISH, GERMAN, ENGLISH, OTHERS
    }
}
