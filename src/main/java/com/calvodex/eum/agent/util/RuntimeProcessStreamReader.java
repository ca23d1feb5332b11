/*
 * Runs as a thread that drains a child process's output and error pipes into public buffers. It
 * can parse the output as CSV rows instead, and lets a caller poll for a timeout, unblock the
 * reader, or kill the script on Windows through a PowerShell helper. The constructor fixes the
 * process, the stream choice and the flags. start() then runs run(), which resets the start time
 * and sets finished once reading ends. Callers typically poll isTimeoutExceeded, then call intr
 * and killProcess, and call clear after taking the results.
 */
package com.calvodex.eum.agent.util;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

public class RuntimeProcessStreamReader extends Thread {

	/**
	 * Reset in run, so the timeout counts from the thread's start; before start() it counts from
	 * construction.
	 */
	private long startTime = System.currentTimeMillis();
	public boolean finished = false;
	/**
	 * Seconds, compared with whole elapsed seconds in isTimeoutExceeded; the default -1 is below
	 * 120, so it becomes 300 unless a fixed timeout is set.
	 */
	private int timeout = -1;
	private String host = null;
	private String script = null;
	public StringBuffer outputBuff = null;
	public List outputfromCSV = null;
	public StringBuffer errorBuff = null;
	private Process p = null;
	public boolean isCSV=false;
	public boolean appendNewLineinErrorStreamBuffer = false;
	public boolean stickToGivenTimeout = false;
	/**
	 * "inputstream" reads only stdout and "errorstream" only stderr; any other value, including
	 * this empty default, reads both.
	 */
	String stream ="";
	boolean isPowershell = false;
	CSVReader csvreader = null;
	private String module = "AGENT";
	private String encodingType = null;

	public RuntimeProcessStreamReader() {
		
	}
	
	/**
	 * Leaves stream empty, CSV and PowerShell off and the charset default, so run reads both pipes
	 * as plain text.
	 */
	public RuntimeProcessStreamReader(String host, String script, Process p,
			int timeout) {
		this.p = p;

		this.host = host;

		this.script = script;

		this.timeout = timeout;
	}
	
	public RuntimeProcessStreamReader(String host, String script, Process p,
			int timeout,boolean isCSVformat,String streamtype,boolean ispowershell,String encodingType){
		this.p = p;
		
		this.host = host;
		
		this.script = script;
		
		this.timeout = timeout;
		
		this.isCSV = isCSVformat;
		
		this.stream = streamtype;
				
		this.isPowershell = ispowershell;
		
		this.encodingType = encodingType;
						
	}
	
	/**
	 * Affects only readErrorStream; without it, error lines are joined with nothing between them.
	 */
	public void setNewLineinStream(boolean appendNewLine){
		this.appendNewLineinErrorStreamBuffer = appendNewLine;
	}
	
	public void setFixedTimeout(boolean stickToTimeout){
		this.stickToGivenTimeout = stickToTimeout;
	}
	@Override
	public void run() {
		try {
			startTime = System.currentTimeMillis();
			StringBuilder name = new StringBuilder();
			name.append("ProcessOutputStreamReader").append("#").append(host)
					.append("#").append(script).append("#").append(
							new Date(startTime));
			this.setName(name.toString());
			// With no stream type given, stderr is read on a second thread while stdout is read,
			// so a child filling either pipe does not block.
			if("inputstream".equals(stream)){
				readOutputStrem();
			}else if("errorstream".equals(stream)){
				readErrorStream();
			}else{
				// Both buffers are filled concurrently, and the join below means finished is set
				// only after the error reader is done too.
				Thread errorReader = new Thread(this::readErrorStream);
				errorReader.start();
				readOutputStrem();
				errorReader.join();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			finished = true;
		}

	}
	/**
	 * Does anything only when os.name starts with "Windows" or "windows"; on other systems it
	 * returns at once. The helper script path is relative to the working directory.
	 */
	public void killProcess()  {
		String osName = System.getProperty("os.name");

		if (osName.startsWith("Windows") || osName.startsWith("windows")) {
			String psFilePath = "conf" + File.separator + "powershell"
					+ File.separator + "ProcessKiller.ps1";
			EUMStartUpUtil.printStr("psFile Path - " + psFilePath);
			File psFile = new File(psFilePath);
			String cmdlineArgs = script;
			// The "&{& and }" wrappers become %, then backslashes are doubled, single quotes are
			// doubled and double quotes are backslash-escaped. Backslashes are doubled first, so
			// the backslashes added for quotes are not doubled again. For example, a'b becomes
			// a''b.
			cmdlineArgs = cmdlineArgs.replace("\"&{&", "%").replace("}\"", "%")
					.replace("\\", "\\\\").replace("'", "''").replace("\"",
							"\\\"");
			// This string is only written into log messages; the command actually run is built
			// below as separate arguments.
			String processKillerScript = ProcessBuilderUtil.POWERSHELL_PATH + " -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -WindowStyle Hidden " + "\"&{&" + "'" + psFile.getAbsolutePath() + "'" + " '"
			+ cmdlineArgs.trim() + "'" + "}\"";						
			int exitcode=0;
			Process proc = null;
			BufferedReader input = null;
			BufferedReader error = null;
			try {
				EUMStartUpUtil.printStr("Datacollection script timedout & terminate process initiated for Host :: " + host);				
				ProcessBuilder pb = new ProcessBuilder(ProcessBuilderUtil.POWERSHELL_PATH);
				pb.command().add("-ExecutionPolicy");
				pb.command().add("Bypass");
				pb.command().add("-NoLogo");
				pb.command().add("-NonInteractive");
				pb.command().add("-NoProfile");
				pb.command().add("-WindowStyle");
				pb.command().add("Hidden");
				pb.command().add("\"&{&");
				pb.command().add(escapePSArgs(psFile.getAbsolutePath()));
				pb.command().add("'"+cmdlineArgs.trim()+"'");
				pb.command().add("}\"");
				proc = pb.start();
				// Closing stdin gives the helper end of input at once.
				proc.getOutputStream().close();
				input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				error = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				String line = null;
				StringBuffer outputfromkillprocess = new StringBuffer();
				StringBuffer errorfromkillprocess = new StringBuffer();
				while ((line = input.readLine()) != null) {
					outputfromkillprocess.append(line);					
				}
				while ((line = error.readLine()) != null) {
					errorfromkillprocess.append(line);					
				}
				EUMStartUpUtil.printStr("Processhandler :: ProcessKiller.ps1 Output  :: \n" + outputfromkillprocess+ " :: Error :: \n"+errorfromkillprocess);
				// Waits for the exit code only after both pipes have been read to the end.
				exitcode = proc.waitFor();
				EUMStartUpUtil.printStr("Long Running Process Handler :: ProcessKiller.ps1 :: Exitcode :: " + exitcode);
			} catch (Exception e) {
				EUMStartUpUtil.printStr("Exception Occurred while attempting to kill process :: Exception"
								+ e.getMessage()
								+ "\n Process Killer Script :: " + processKillerScript
								+ "\n Script to kill :: " + cmdlineArgs + "\n");
				e.printStackTrace();
			}finally{
				try {
					if (proc != null) {
						// Destroyed in every case, even after a normal exit.
						proc.destroy();
					}
					if (input != null) {
						input.close();
					}
					if (error != null) {
						error.close();
					}
					if (proc != null) {
						proc.getInputStream().close();
						proc.getErrorStream().close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					EUMStartUpUtil.printStr("ProcessHandler :: Exception occured :: Script :: " + "\n"+
							processKillerScript  + " : " + e.getMessage());
				}
			}
		}

	}
	
	private void readOutputStrem() {
		String str = null;
		BufferedReader br = null;
		outputBuff = new StringBuffer();
		try {
			// Closing stdin gives the PowerShell child end of input, since nothing is written to
			// it.
			if(isPowershell){
				p.getOutputStream().close();
			}
			if(isCSV){
					 csvreader = new CSVReader(new InputStreamReader(p.getInputStream()));
					 // readAll reads to end of stream, one String array per row; in CSV mode
					 // outputBuff stays empty.
					 outputfromCSV = csvreader.readAll();
					 csvreader.close();
			}else if(encodingType != null){
				// encodingType is a charset name; an unknown name throws, which the catch below
				// logs, leaving the buffer empty.
				br = new BufferedReader(new InputStreamReader(p.getInputStream(),encodingType));
				while ((str = br.readLine()) != null) {
					// A line with this marker ends reading and is replaced by a fixed error text,
					// with earlier lines kept. For example, lines "a", "b" and the marker give
					// "a\nb\nError # Script execution time was exceeded for the host".
					if(str.indexOf("Script execution time was exceeded")!= -1){
						outputBuff.append("Error # Script execution time was exceeded for the host");
						br.close();
						break;
					}
					outputBuff.append(str);
					outputBuff.append("\n");
				}
			}else{
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				while ((str = br.readLine()) != null) {
					if(str.indexOf("Script execution time was exceeded")!= -1){
						outputBuff.append("Error # Script execution time was exceeded for the host");
						br.close();
						break;
					}
					outputBuff.append(str);
					outputBuff.append("\n");
				}
				
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try{
				if(br!=null) br.close();
			} catch(Exception ex) {
				EUMStartUpUtil.printStr("readOutputStrem() :: Exception occured :: Error :: " + ex.getMessage());
			}
		}
	}

	private void readErrorStream() {
		if(isCSV)
		EUMStartUpUtil.printStr("Error thread is called    ");
		String error = null;
		BufferedReader br = null;
		errorBuff = new StringBuffer();
		try {
			br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			while ((error = br.readLine()) != null) {	
				// Blank or whitespace-only lines are dropped; other lines are stored untrimmed.
				if (error.trim().length() > 0) {
					if(isCSV)
					EUMStartUpUtil.printStr(error);
					errorBuff.append(error);
					if (appendNewLineinErrorStreamBuffer)
						errorBuff.append("\n");
				}
			}
			if(isCSV)
			EUMStartUpUtil.printStr("readErrorStream  is finished   ");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try{
				if(br!=null) br.close();
			} catch(Exception ex) {}
		}
	}

	public boolean isTimeoutExceeded() {
		long currTime = System.currentTimeMillis();
		// Integer division truncates, so 119999 ms counts as 119 seconds.
		long diffInSecs = (currTime - startTime) / 1000;
		// A timeout of 60 becomes 300 permanently, unless setFixedTimeout(true) was called.
		// Because the test below is strictly greater, a 300-second timeout reports exceeded from
		// 301 whole seconds.
		if(timeout < 120 && !stickToGivenTimeout){
			timeout = 300;
		}
		if (diffInSecs > timeout)
			return true;

		return false;
	}

	/**
	 * Does nothing once finished. Closing the pipes makes a blocked readLine or readAll return,
	 * and the interrupt stops a thread still waiting. finished is set even if a reader is still
	 * winding down.
	 */
	public void intr() {
		if (finished)
			return;
		try {
			if(csvreader != null){
				csvreader.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if (p != null) {
				p.getInputStream().close();
				p.getErrorStream().close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if (isAlive())
				interrupt();
			if (isAlive())
				interrupt();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			finished = true;
		}
	}

	/**
	 * Drops the references so the buffers can be freed; afterwards the public result fields read
	 * as null.
	 */
	public void clear() {
		host = null;
		script = null;
		outputBuff = null;
		errorBuff = null;
		outputfromCSV = null;
	}
	
	/**
	 * Returns null for null input. Single quotes are doubled, & is escaped with a backtick, and
	 * the result is wrapped in single quotes. For example, C:\a&b becomes 'C:\a`&b'.
	 */
	public String escapePSArgs(String input) {
		  // needed to escape if string contains single quote, that will help to pass the string.
		String toreturn = input;
		if (input != null) {
			input = input.replace("'", "''");
			input = input.replace("&", "`&");
			input = input.replaceAll("^'|'$", "");///for removing single quote at the starting and ending of the string
			toreturn = "'" + input + "'";
		}

		return toreturn;
	}
}
