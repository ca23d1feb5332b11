package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * This item class is used through the ProcessBuilder class
 * to run the command/script and get related values from the command.
 * User can run any services, Windows commands, or batch scripts.
 * User can give an option to set the environment variables.
 *
 **/
public class ProcessBuilderUtil {

    /**
     * Built once at class load from the SystemRoot variable. If that variable is unset, the prefix
     * starts with the text "null".
     */
    public static final String DEFAULT_WINDOWS_PATH =
                                    System.getenv("SystemRoot")+File.separator+"System32"+File.separator;
    public static final String POWERSHELL_PATH =  System.getenv("SystemRoot")+File.separator+"System32"+File.separator+"WindowsPowerShell"+File.separator+"v1.0"+File.separator+"powershell.exe";
    /**
     * Starts with a space so it can be appended straight to a command string.
     */
    public static final String POWERSHELL_EXECUTION_COMMANDS = " -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -WindowStyle Hidden";
    /**
     * This variable is used to store the command to be executed.
     * This is the first element of a process, command[0] is the name of the program to execute.
     * User can give the command as path.
     */
    private String path = null;

    /**
     * This variable is used to contain the arguments of command
     * eg: "test", "case"
     */
    private List<String> scriptArgs = null;

    /**
     * This variable is used to store the environment variables which are
     * used for password protected files.
     */
    private Map<String, String> passwordArgs = null;

    /**
     * This variable is used to identify the calling class
     *
     */
    private String module = "AGENT";

    /**
     * This variable is used to specify the expected time of
     * the execution of the command.
     */
    private int timeout = -1;

    /**
     * This variable is used to set the full windows path(System32) to command
     * It is used for the paths like hostname, taskkill etc.
     */
    private boolean addWindowsPath = false;

    /**
     * This variable is used to tell that the command is the direct command
     */
    private boolean isDirectCommand = false;

    /**
     * This variable is used to tell that the command is powershell command
     */
    private boolean isPowershell = false;

    /*
     * This variable is used to convert the result to CSV Format
     */

    private boolean isCSVFormat = false;

    /**
     * This variable is used to tell whether to stick with the given timeout.
     * It is passed to the stream reader as its fixed timeout setting.
     */
    private boolean stickToGivenTimeout = true;

    /**
     * This variable is used to tell whether to log the full output
     * from the output buffer.
     */
    private boolean printFullOutput = false;

    /**
     * This variable is used to redirect error stream to stdout
     */
    private boolean redirectErrorStream = false;

    /**
     * This variable is used to specify the host to be used if any.
     */
    private String host = "";

    /**
     * This variable holds the full command line to execute.
     * If empty, it is built from the path and the arguments.
     */
    private String script = "";

    /**
     * This variable is used to specify the execution directory if needed.
     */
    private File executionDirectory = null;

    /**
     * This variable is used to get the exit value from the process.
     */
    private int exitValue = -1;

    /**
     * This variable holds the resource ID shown in log messages.
     */
    private String resourceID = null;

    /**
     * This variable is used to retry get exit value .
     */
    private boolean retryGetExitValue = false;

    /**
     * This variable is used to waitfor process.
     */
    private boolean waitFor = false;

    /**
     * This variable holds the value returned by waitFor() of the process.
     */

    private int waitForExitValue = -1;

    /**
     * This variable is used to Encoding the Process Stream.
     */
    private String encodingType = null;

    /**
     * This variable is used to Whether use Runtime or ProcessBuilder
     */
    private String useRunTime = Util.getUseRunTime();

    /**
     * This variable is used to Do not use runtime
     */
    private boolean doNotUseRuntime = false;

    /**
     * This variable tells whether to read the output and error streams of the process
     */
    private boolean readIOStream = false;

    /**
     * This variable is used to store the error msg.
     */
    private String errorMsg = null;

     /**
     * This variable is used to store the output msg.
     */
    private StringBuffer outputBuff = null;
    
	/**
	 * Filled from the reader only when isCSVFormat is set; otherwise it stays null.
	 */
	private List outputfromCSV = null;

     /**
     * This variable is used to store the error msg.
     * If any error occurred from the shell.
     */
    private StringBuffer errorBuff = null;

    /**
     * This variable holds the stream type passed to the stream reader
     */
    private String streamType = "";
    /**
     * This constructor is used to build the parameter needed for ProcessBuilder
     * @param path
     * @param scriptArgs
     * @param passwordArgs
     * @param timeout
     */
    public ProcessBuilderUtil(String path,List<String> scriptArgs,Map<String, String> passwordArgs, int timeout) {
        // Empty argument lists and environment maps are stored as null, so runProcess treats them
        // like no value. A timeout of -1 turns off the timeout checks.
        this.path = path;
        if(scriptArgs != null && scriptArgs.size() > 0) {
            this.scriptArgs = scriptArgs;
        }
        if(passwordArgs != null && passwordArgs.size() > 0) {
            this.passwordArgs = passwordArgs;
        }
        this.timeout = timeout;
    }

    /**
     * Returns the error message if any error occurred
     * @return
     */
    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Returns the output value
     * @return
     */
    public StringBuffer getOutputBuff() {
        return this.outputBuff;
    }
    
   /**
    * Returns the output as CSV Format 
    ******/
   
   public List getOutputfromCSV() {
       return this.outputfromCSV;
   }

     /**
     * Returns the error value
     * @return
     */
    public StringBuffer getErrorBuff() {
        return this.errorBuff;
    }

    /**
     * This API is used to get exit value of the process.
     * This will return -1 as default.
     * @return
     */
    public int getExitValue() {
        // Stays -1 when the process never started, or was still running when its exit value was
        // read without retry.
        return exitValue;
    }

    /**
     * This API is used to get the value returned by waitFor(), if waitFor is true.
     * This will return -1 as default.
     * @return
     */
    public int getwaitForExitValue() {
        return waitForExitValue;
    }

    /**
     * This method is used to set the Windows path "System32\" to the command
     * Should be used for system level commands
     * example: hostname, typeperf, taskkill etc
     */
    public void setAddWindowsPath(boolean addWindowsPath){
        this.addWindowsPath=addWindowsPath;
    }

    /**
     * This method is used to set the direct command parameter to
     * true if the command to be executed is a direct command
     */
    public void setDirectCommand(boolean isDirectCommand){
    this.isDirectCommand=isDirectCommand;
    }

    /**
     * This method is used to set the Powershell parameter to
     * true if the command to be executed is a powershell command
     */
    public void setIsPowershell(boolean isPowershell){
    this.isPowershell=isPowershell;
    }

    /**
     * This method is used to set value to convert result in CSV Format
     * 
     * @param isCSVFormat
     */
    public void setCSVFormat(boolean isCSVFormat){
      this.isCSVFormat=isCSVFormat;
    }
	

    /**
     * This method is used to set whether to stick with given timeout
     */
    public void setStickToGivenTimeout(boolean stickToGivenTimeout){
        this.stickToGivenTimeout=stickToGivenTimeout;
    }

    /**
     * This method is used to set whether to log the full output.
     */
    public void setPrintFullOutput(boolean printFullOutput){
        this.printFullOutput=printFullOutput;
    }

    /**
     * This method is used to tell the process builder not to use run time to
     * execute the application.
     */
    public void setDoNotUseRuntime(boolean doNotUseRuntime){
       this.doNotUseRuntime=doNotUseRuntime;
    }

    /**
     * This method is used to set whether to redirect error stream to stdout
     */
    public void setRedirectErrorStream(boolean redirectErrorStream){
        this.redirectErrorStream = redirectErrorStream;
    }

    /**
     *
     * @param host the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @param script the script to set
     */
    public void setScript(String script) {
        this.script = script;
    }

    /**
     * @param executionDirectory the executionDirectory to set
     */
    public void setExecutionDirectory(File executionDirectory) {
        this.executionDirectory = executionDirectory;
    }

    /**
     * @param resourceID the resourceID to set
     */
    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }
    
    public void setStreamType(String streamType){
        this.streamType = streamType;
    }

    /**
     * This method used to set the retry getexitValue
     * @param retryGetExitValue 
     */
    public void setRetryGetExitValue(boolean retryGetExitValue) {

        this.retryGetExitValue = retryGetExitValue;
    }

    /**
     * This method is used to set whether the thread have to wait for 
     * the process.
     * @param waitFor
     */
    public void setWaitFor(boolean waitFor) {
        this.waitFor = waitFor;
    }
    /**
     *  This method is used to set the Encoding Type of the Process Stream.
     * @param encodingType
     */
    public void setEncodingType(String encodingType){
        this.encodingType = encodingType;
    }
	/**
     * This method is used to set whether to read the error and output streams.
     * @param readIOStream
     */
    public void setReadIOStream(boolean readIOStream) {
        this.readIOStream = readIOStream;
    }
    
    /**
     * This used to run the command using java.lang.ProcessBuilder.
     * Also at the first we can  set some more values to parameters.
     *
     * @return Whether run the process is success(true) or failure(false)
     */
    public boolean runProcess() {
        // Runs the command once. path and script are updated in place (System32 prefix, joined
        // command line), so a second call on the same instance starts from those values. Returns
        // true whenever the process started and no exception escaped, including after a timeout.
        // Callers check getErrorMsg and getExitValue for the outcome.
        Process proc = null;
        try {
            if(path == null || path.isEmpty()) {
                errorMsg = "Command is null or empty";
                EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Command :: "+path +" :: Command path is null or empty");
                return false;
            }
            // A direct command skips the existence check, so a bare program name resolved by the
            // OS can be given.
            if(!isDirectCommand){
              //Add the Windows path to command if exists
              if(addWindowsPath){
                  path=DEFAULT_WINDOWS_PATH+path;
              }
              File filePath=new File(path);
              if(!filePath.exists()) {
                  errorMsg = "Command path does not exist";
                  EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Command :: "+path +" :: Command path does not exist");
                  return false;
              }
            }
            EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Command to be executed :: "+path);

            // The joined line is what Runtime.exec runs. Runtime.exec splits it at whitespace, so
            // an argument containing spaces becomes several arguments there. The ProcessBuilder
            // branch passes each list element intact.
            if(script.isEmpty()){
                StringBuilder scriptToExecute=new StringBuilder();
                scriptToExecute.append(path);
                if(scriptArgs !=null){
                    for (int i = 0; i < scriptArgs.size() ; i++) {
                        scriptToExecute.append(" "+scriptArgs.get(i));
                    }
                }
                script = scriptToExecute.toString();
                 EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: going to execute :: ScriptExecutionCmd :: "+script);
            }else if(!isDirectCommand && addWindowsPath){
                script = DEFAULT_WINDOWS_PATH+script;
            }

            // Runtime is used only when Util.getUseRunTime() gave exactly "true" and
            // doNotUseRuntime is false. This branch ignores passwordArgs and redirectErrorStream,
            // and the child inherits the current environment.
            if(!doNotUseRuntime && ("true").equals(useRunTime)) {
                EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess() :: Using Runtime to Execute Script.");
                Runtime runtime = Runtime.getRuntime();
                if(executionDirectory != null) {
                    proc = runtime.exec(script, null, executionDirectory);
                } else {
                    proc = runtime.exec(script);
                }
            } else {
            //Try to execute the command
            ProcessBuilder pb = new ProcessBuilder(path);
            if(scriptArgs != null) {
                pb.command().addAll(scriptArgs);
                EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Arguments passed for the command to be executed :: "+scriptArgs.toString());
            }
            // The environment map rejects names or values the OS cannot hold with
            // IllegalArgumentException. Either failure returns false before the process starts.
            if(passwordArgs != null) {
                Map<String, String> env = pb.environment();
                try {
                    env.putAll(passwordArgs);
                } catch (IllegalArgumentException ex) {
                    errorMsg = "Exception :: java.lang.IllegalArgumentException: Invalid environment variable value";
                    EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Command :: "+path +" :: Exception occurred while setting Environment Variable :: "+errorMsg);
                    Thread.dumpStack();
                    return false;
                } catch(Exception e) {
                    errorMsg = "Exception occured while setting Environment variable :: Error : "+e.getMessage();
                    EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Command :: "+path +" :: Exception occurred while setting Environment Variable :: "+errorMsg);
                    e.printStackTrace();
                    return false;
                }
            }
            if(executionDirectory != null) {
                pb.directory(executionDirectory);
            }
            if(redirectErrorStream) {
                pb.redirectErrorStream(true);
            }
            proc = pb.start();
            }
            // Without readIOStream the streams are not read and the method returns right after
            // starting. The output and error buffers stay null.
            if(readIOStream) {
            RuntimeProcessStreamReader readerThread = new RuntimeProcessStreamReader(host, script, proc, timeout,isCSVFormat,streamType,isPowershell,encodingType);
            readerThread.setFixedTimeout(stickToGivenTimeout);
	    readerThread.start();
            // waitFor blocks until the process exits, before the timeout loop runs, so the timeout
            // cannot cut this wait short.
            if(waitFor){
              waitForExitValue =  proc.waitFor();
            }
            while (!readerThread.finished) {
                try {
                    // The loop sleeps 100 ms between checks only when a timeout was given. With -1
                    // it ends only when the reader sets finished.
                    if(timeout != -1) {
                        Thread.sleep(100);
                        if(readerThread.isTimeoutExceeded()) {
                            errorMsg = "Error: Timeout Exceeded";
                            EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Command :: "+path +" :: "+errorMsg);
                            // On timeout the process is killed and the reader interrupted.
                            // exitValue throws if the process has not exited yet, which is only
                            // logged, and destroy is called after it. Output gathered before the
                            // timeout is still copied below.
                            readerThread.killProcess();
                            readerThread.intr();
                            try {
                                exitValue = proc.exitValue();
                            } catch (Exception e) {
                                EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Error in getting exitValue() :: "+e.getMessage());
                            }
                            proc.destroy();
                            break;
                        }
                        
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if(readerThread.outputBuff != null) {
                outputBuff = readerThread.outputBuff;
                if(printFullOutput) {
                    EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Full output from output buff :: "+outputBuff);
                }
            }
            if(readerThread.errorBuff != null) {
                errorBuff = readerThread.errorBuff;
                EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Error output from error buff :: "+errorBuff);
            }
			 // CSV rows are taken only in CSV mode.
			 if(isCSVFormat && readerThread.outputfromCSV != null)
				 outputfromCSV = readerThread.outputfromCSV;
            // The buffer references are copied to fields before the reader is cleared.
            readerThread.clear();
            }
        } catch (Exception e) {
            // Any exception returns false, but the finally block still reads the exit value of a
            // started process.
            errorMsg = "Exception :: "+e.getMessage();
            EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess()"+(resourceID!=null?" :: ResourceID : "+resourceID:"")+" :: Command :: "+path +" :: Exception occurred while running a process :: "+errorMsg);
            e.printStackTrace();
            return false;
        } finally {
                if(proc != null) {
                    // Up to 10 attempts. Exit value 0 stops at once. Another value counts an
                    // attempt and is read again without a pause. A process still running throws
                    // IllegalThreadStateException and waits 1 s. Example: a process exiting with 1
                    // is read 10 times in a row and exitValue ends as 1. One that never exits
                    // costs about 10 s.
                    if(retryGetExitValue){
                    int count = 0;
                    while(count < 10) {
                        try {
                            exitValue = proc.exitValue();
                            if(exitValue == 0) {
                                break;
                            }
                            count++;  
                        } catch(IllegalThreadStateException ex) {
                            try {
                                Thread.sleep(1000);
                                count++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ex.printStackTrace();
                            EUMStartUpUtil.printStr("ProcessBuilderUtil :: runProcess() :: Retry Get Exit Value :: " +
                                                      " count  :: "+count);
                        }
                    }
                    } else{
                         // Without retry, a process still running leaves exitValue at its earlier
                         // value.
                         try{
                           exitValue = proc.exitValue();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    proc = null;
            }
        }
        return true;
    }
}
