/*
 * Gives this agent's Windows service a numbered name when services with the same base name already
 * exist. main reads the names from conf/wrapper.conf, lists services by running bin/services.vbs
 * through executeCommands and execute, and scans the tab-separated lines for names containing the
 * base name. It adds one to the highest profile number found, then rewrites wrapper.conf,
 * StartService.vbs and shutdownforce.vbs with the new name. The static fields errorMessage and
 * wrapperPath are shared across these steps.
 */
package com.calvodex.eum.agent.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class MultipleServiceHandler {

    /**
     * Set by execute when it throws and by executeCommands on an "Error #" line. Being static, it
     * holds the last error from any call.
     */
    public static String errorMessage=null;
    /**
     * Set in main before wrapper.conf is loaded, then reused to read and rewrite the same file.
     */
    public static String wrapperPath= null;
	
	/**
	 * Runs execute once per key of commands and maps each key to a Vector of output lines. The
	 * values of commands and args never reach the command line, so only the keys matter.
	 */
	public static Hashtable executeCommands(String hostName, String userName, String passWord, Hashtable commands, Vector args) {
		if((commands==null) || (commands.size()==0)){
			Hashtable<String, String> err=new Hashtable<String, String>();
			err.put("ErrorMsg", errorMessage);
			return err; 
		}
		String outputOfCommand = null;
		int errcount=0;
		Vector<String> outputVector=null;
		Hashtable commandsHash=new Hashtable();
		try{
			Enumeration<String> e=commands.keys();
			while(e.hasMoreElements()){
				outputVector=new Vector<String>();
				String command=e.nextElement();
				// When execute fails it returns null. The key then maps to an empty Vector rather
				// than being left out, so main's get("Service") still finds an entry.
				outputOfCommand=execute(hostName , userName , passWord , command, args);                
				if(outputOfCommand==null){
					commandsHash.put(command, outputVector);
					continue;
				}
				StringTokenizer st=new StringTokenizer(outputOfCommand,"\n");
				while(st.hasMoreTokens()){
					String lineFromOutput=st.nextToken();
					// An error line throws away the lines already collected for this command,
					// stores that line in errorMessage and stops reading. For example, output
					// "a\nError #5\nb" maps to an empty Vector.
					if(lineFromOutput.indexOf("Error #")>=0){	
						errorMessage=lineFromOutput;						
						outputVector=new Vector<String>();
						errcount++;
						break;
					}
					outputVector.add(lineFromOutput);
				}
				commandsHash.put(command,outputVector);
	    }
		}catch(Exception e){
			e.printStackTrace();
		}
		// ErrorMsg is added only when every command produced an error line. A null return from
		// execute does not count toward errcount.
		if(errcount==commands.size()){
			commandsHash.put("ErrorMsg", errorMessage);
			return commandsHash;
		}
		return commandsHash;

	}	
	/**
	 * Ignores commandName and args: it always runs System32 cscript.exe on bin/services.vbs with
	 * host, username and password. It returns every line with a trailing "\n", or null on an
	 * exception after setting errorMessage.
	 */
	private static String execute(String host,String username,String password,String commandName, Vector args) {
		String commandOutput = "";
		Process p = null;	
		commandName = new File(".")+File.separator+"bin"+File.separator+"services.vbs";
		try { 			
				if(commandName != null) {
					String path=ProcessBuilderUtil.DEFAULT_WINDOWS_PATH+"cscript.exe";
					List<String> cmdArgs = new ArrayList<String>();
					cmdArgs.add(commandName);
					cmdArgs.add(host);
					cmdArgs.add(username);
					cmdArgs.add(password);
					ProcessBuilder pb = new ProcessBuilder(path);
					pb.command().addAll(cmdArgs);
					// Merges stderr into stdout, so script error text reaches the "Error #" check
					// in executeCommands.
					pb.redirectErrorStream(true);			
					p = pb.start();		
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String str = null;
					while ((str = reader.readLine()) != null) {
						commandOutput += str + "\n";
					}
					// Waits only after all output is read, so the child cannot block writing to a
					// full pipe.
					p.waitFor();
				}
				return commandOutput;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			errorMessage=ioe.toString();
			return null;	
		} catch (Exception ex) {
			errorMessage=ex.toString();
			ex.printStackTrace();
			return null;
		}
	}
	
	public static void main(String[] args) {
		 Properties props = new Properties();
	     FileInputStream fis=null;
	     FileOutputStream fos= null;
	     FileOutputStream shutdownFos=null;
	     FileOutputStream startServiceFos=null;
		try
		{
		try
		{
			// Resolved against the working directory. If loading fails, props stays empty and the
			// defaults below apply.
			wrapperPath = "."+File.separator+"conf"+File.separator+"wrapper.conf";
			File  wrapperFile = new File(wrapperPath);
			fis = new FileInputStream(wrapperFile);
            props.load(fis);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		String sername = props.getProperty("wrapper.ntservice.name");
		String disname = props.getProperty("wrapper.ntservice.displayname");
		String ServiceName = "";String DisplayName = "";String baseServiceName = "";
		if(sername != null)
		{
			ServiceName = sername;
			baseServiceName = sername;
		}
		else
		{
			ServiceName = "EUM";
			baseServiceName = "EUM";
		}
		if(disname != null)
		{
			DisplayName = disname;
		}
		else
		DisplayName = "CalvoDex End User Monitoring Agent";

		// InsRoot is never reassigned, so the check below matches only entries whose path trims to
		// empty.
		String InsRoot = "";
		boolean change = true;
			String osname = System.getProperty("os.name");
	        // Returns before any service listing or file rewrite happens on other systems.
	        if (!osname.startsWith("Windows")) {
	            return;
	        }
	           
	       Hashtable<String, String> command= new Hashtable<String, String>();
	       command.put("Service","Service");
	       Vector<String> targs = new Vector<String>();
	       String host="localhost";
	       Hashtable outputhash = executeCommands(host,"","",command,targs);
	       Vector output=(Vector)outputhash.get("Service");
	       int prof = 0;
	       if(output.size() > 0)
		   {
			   // Skips the first two output lines. Each later line needs at least three
			   // tab-separated fields, and four if its name matches; otherwise nextToken throws
			   // and the outer catch ends main.
			   for(int i=2;i<output.size();i++)
			   {
			  	   String serviceEntry=(String)output.elementAt(i);			  	 
			  	   StringTokenizer tok=new StringTokenizer(serviceEntry,"\t");
			  	   String servicename=tok.nextToken();
			  	   String servicestate=tok.nextToken();
			  	   String type=tok.nextToken();
			  	   String path="";
			  	   // This is a substring match, so with base "EUM" both "EUM2" and "MyEUM" count.
			  	   if(servicename.indexOf(baseServiceName) != -1)
			  	   {
			  		 path=tok.nextToken();
			  		path = path.replaceAll("\"", "");
				  	   if(path.trim().equals(InsRoot.trim()))
				  	   {
				  		   System.out.println("Installing the Same End User Monitoring Agent as service two times is not possible\n");
				  		   change = false;
				  	   }
				  	   // Track the highest profile number found as the last character of a matching service name
				  	   try
				  	   {
				  		   // Only the last character is parsed. "EUM" fails on 'M' and raises prof
				  		   // to 1 if it is still 0. "EUM2" gives 2. With both present, prof ends
				  		   // at 2 and the new name is EUM3. "EUM12" yields 2.
				  		   int profno = Integer.parseInt(servicename.substring(servicename.length()-1));
				  		   if(profno > prof)
				  			   prof = profno;
				  	   }catch(NumberFormatException ne){if(prof == 0)prof++;}
			  	   }
			   }
			   // prof 0 means no matching service was found, so both names stay as read.
			   ServiceName += (prof == 0 ? "" : ""+(prof+1));
			   DisplayName += (prof == 0 ? "" : ""+(prof+1));
		   }
	       // When false, all three files are left untouched.
	       if(change)
	       {
		     StringBuffer buffer = new StringBuffer();
		     boolean wrapperRead = false;
		     try
		     {
		    	 BufferedReader wrapperReader = new BufferedReader(new FileReader(wrapperPath));
		    	 
		    	 //Start reading from the file 
		    	 String line = null;
		    	 while ( (line = wrapperReader.readLine()) != null ) {
		    		 // Any line containing the key, including commented ones, is replaced as a
		    		 // whole. Every line is written back ending in "\n".
		    		 if(line.indexOf("wrapper.ntservice.name") != -1 )
		    			 line = "wrapper.ntservice.name="+ServiceName;
		    		 if(line.indexOf("wrapper.ntservice.displayname") != -1 )
		    			 line = "wrapper.ntservice.displayname="+DisplayName;
		    		 buffer.append(line+"\n");
		    	 }
		    	 wrapperReader.close();
		    	 wrapperRead = true;
		     }
		     catch(Exception ex)
		     {
		    	 System.out.println("*******Error in Reading the Wrapper.conf File******");
		    	 ex.printStackTrace();
		    	 
		     }
		     // Writes only after a complete read, so a failed read never truncates the file.
		     if(wrapperRead)
		     try
		     {
		    	 
		    	 // getBytes uses the platform default charset.
		    	 byte[] b = buffer.toString().getBytes();
		         fos = new FileOutputStream(wrapperPath);
		         fos.write(b);
		         fos.close();
		     }
		     catch(Exception e)
		     {
		    	System.out.println("*******Error in Writing to Wrapper.conf File******");  
		    	 e.printStackTrace();
		     }   
	
		    //StartService.vbs Modification Started
		       StringBuffer startServiceBuffer = new StringBuffer();
		       boolean startRead = false;
		       
		       try
			     {
		       BufferedReader vbsReader = new BufferedReader(new FileReader(new File(".")+File.separator+"bin"+File.separator+"StartService.vbs"));
		       String line = null;
		       String serviceset = "ServiceSet1";
		       while ( (line = vbsReader.readLine()) != null ) { 		    	   
		    	   // Each matching line becomes a WMI query for ServiceName. The first one assigns
		    	   // ServiceSet1 and every later one assigns ServiceSet2.
		    	   if(line.indexOf("EUM") != -1 || line.indexOf("SITE24X7_PROBE") != -1)
		    	   {
		    		   line = "Set "+serviceset+" = GetObject(\"winmgmts:{impersonationLevel=impersonate}\").ExecQuery(\"select * from Win32_Service where Name='"+ServiceName+"'\")";
		    		   serviceset = "ServiceSet2";
		    	   }
		    	   startServiceBuffer.append(line+"\n");
		       }
		       vbsReader.close();
		       startRead = true;
			     }
		   catch(Exception e)
		   {
			   System.out.println("*******Error in reading the  StartService.vbs File******");
			   e.printStackTrace();
		   }
		   if(startRead)
		   try
		     {
			   byte[] b = startServiceBuffer.toString().getBytes();
		         startServiceFos = new FileOutputStream(new File(".")+File.separator+"bin"+File.separator+"StartService.vbs");
		         startServiceFos.write(b);
		         startServiceFos.close();
		     }
		   catch(Exception e)
		   {
			  System.out.println("*******Error in Writing to StartService.vbs File******");
		   e.printStackTrace();
		   }
	
		    //shutdownforce.vbs Modification Started
		   StringBuffer shutdownBuffer = new StringBuffer();
		   boolean shutdownRead = false;
		 
		   try
		     {
			   BufferedReader inreader = new BufferedReader(new FileReader(new File(".")+File.separator+"bin"+File.separator+"shutdownforce.vbs"));
			   String line = null;
		      while ( (line = inreader.readLine()) != null ) { 
		    	  // Lines are found by baseServiceName, not by the previous numbered name.
		    	  if(line.indexOf(baseServiceName) != -1)  
		    		  line = "Set ServiceSet = GetObject(\"winmgmts:{impersonationLevel=impersonate}\").ExecQuery(\"select * from Win32_Service where Name='"+ServiceName+"'\")";
		    	  shutdownBuffer.append(line+"\n");
		      }
		      inreader.close();
		      shutdownRead = true;
		     }
		   catch(Exception e)
		   {
			  System.out.println("*******Error in reading the  StopService.vbs File******");
			   e.printStackTrace();
		   }
		   if(shutdownRead)
		   try
		     {
			   byte[] b = shutdownBuffer.toString().getBytes();
		        shutdownFos = new FileOutputStream(new File(".")+File.separator+"bin"+File.separator+"shutdownforce.vbs");
		         shutdownFos.write(b);
		         shutdownFos.close();
		     }
		   catch(Exception e)
		   {
			  System.out.println("*******Error in Writing to StartService.vbs File******");
			  e.printStackTrace();  
		   }
		 }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
		finally
		{
			 // The streams were already closed on success. This pass covers paths where an
			 // exception skipped the close, and close errors are ignored.
			 if(fis !=null)
				 try{fis.close();}catch(IOException e){}
		     if(fos !=null)
		    	 try{fos.close();}catch(IOException e){}
		     if(shutdownFos !=null)
		    	 try{shutdownFos.close();}catch(IOException e){}
		     if(startServiceFos !=null)
		    	 try{startServiceFos.close();}catch(IOException e){}
		}
	}
}
