/*
 * Command-line probe that checks whether a headless Chrome or Edge can be launched through a given
 * WebDriver executable. It reports one stdout line "FINAL_RESPONSE_CODE=<code>". args[0] is the
 * browser type (2 Chrome, 4 Edge) and args[1] the driver path. Each check opens a browser session
 * and quits it at once, so only whether the launch succeeds matters. Types 1 and 3 pass the range
 * check but reach the default case and give INVALID_BROWSER_TYPE.
 */
package com.calvodex.eum.agent.commframework.am;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;

public class WebDriverTestRun {
	
	public static final int REALBROWSER_FIREFOX=1;
	public static final int REALBROWSER_CHROME=2;
	public static final int REALBROWSER_IE=3;
	public static final int REALBROWSER_EDGE=4;
	
	/**
	 * The numeric results the caller reads from the printed line.
	 */
	public static final int GENERIC_ERROR =7000;
	public static final int GENERIC_SUCCESS = 7001;
	public static final int INADEQUATE_ARGS = 7002;
	public static final int INVALID_BROWSER_TYPE = 7003;
	public static final int INVALID_DRIVER_PATH = 7004;
	
	public static void main(String[] args) 
	{
		int browserType = 0;
		if(args==null || args.length<=0) {
			printResponse(INADEQUATE_ARGS);
			return;
		}
		try {
			if(args[0]!=null)
			{
				// A non-numeric args[0] gives 7003. A null args[0] leaves browserType at 0, which
				// fails the range check and also gives 7003.
				browserType = Integer.parseInt(args[0]);
			}
		} catch(Exception e)
		{
			printResponse(INVALID_BROWSER_TYPE);
			e.printStackTrace();
			return;
		}
		try 
		{
			if(browserType<REALBROWSER_FIREFOX || browserType>REALBROWSER_EDGE)
			{
				printResponse(INVALID_BROWSER_TYPE);
				return;
			}
			
			switch(browserType)
			{
				case REALBROWSER_CHROME:
				{
					try {
						// A missing args[1] throws ArrayIndexOutOfBoundsException and gives 7000,
						// not 7004. The Chrome path is trimmed, so a path of spaces gives 7004.
						// The Edge path below is not trimmed.
						String driverPath = args[1].trim();
						if(driverPath!=null && driverPath.length()>0)
							printResponse(checkChromeLaunchUsingDriver(driverPath));
						else
							printResponse(INVALID_DRIVER_PATH);
					} catch(Exception e) {
						printResponse(GENERIC_ERROR);
						e.printStackTrace();
						return;
					}
					break;
				}
				case REALBROWSER_EDGE:
				{
					try {
						String driverPath = args[1];
						if(driverPath!=null && driverPath.length()>0)
							printResponse(checkEdgeLaunchUsingDriver(driverPath));
						else
							printResponse(INVALID_DRIVER_PATH);
					} catch(Exception e) {
						printResponse(GENERIC_ERROR);
						e.printStackTrace();
						return;
					}
					break;
				}
				default:
				{
					printResponse(INVALID_BROWSER_TYPE);
					break;
				}
			}
		}catch(Exception e)
		{
			printResponse(GENERIC_ERROR);
			e.printStackTrace();
		}
	}

	
	/**
	 * Success means the EdgeDriver constructor returned. A failing quit here turns a success into
	 * 7000.
	 */
	private static int checkEdgeLaunchUsingDriver(String driverPath) {
		WebDriver driver=null;
		EdgeOptions options = new EdgeOptions();
		int ret = GENERIC_ERROR;
		try {
			System.setProperty("webdriver.edge.driver",driverPath);
			
			options.addArguments("--remote-allow-origins=*");
			options.addArguments("--disable-dev-shm-usage");
			options.addArguments("--headless=new");
			
			driver=new EdgeDriver(options);
			
			ret = GENERIC_SUCCESS;
		} catch(Exception e) {
			ret = GENERIC_ERROR;
			e.printStackTrace();
		} finally {
			try {
				if(driver!=null)
					driver.quit();
			} catch(Exception e) {
				ret = GENERIC_ERROR;
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Unlike the Edge check, a failing quit is only printed and a 7001 result stands.
	 */
	private static int checkChromeLaunchUsingDriver(String driverPath)
	{
		WebDriver driver=null;
		ChromeOptions options=new ChromeOptions();
		int ret = GENERIC_ERROR;
		try
		{
			System.setProperty("webdriver.chrome.driver",driverPath);
			
			options.addArguments("--remote-allow-origins=*");
			options.addArguments("--headless=new");
			options.addArguments("--disable-dev-shm-usage");
			// Chromium refuses to start as root without --no-sandbox; the rest keep it off the network.
			if ("root".equals(System.getProperty("user.name"))) {
				options.addArguments("--no-sandbox");
			}
			options.addArguments("--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");
			
			driver=new ChromeDriver(options);
			ret = GENERIC_SUCCESS;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = GENERIC_ERROR;
		}
		finally
		{
			try
			{
				if(driver!=null)
				{
					driver.quit();
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Every handled outcome in main ends with one call here.
	 */
	private static void printResponse(int response)
	{
		System.out.println("FINAL_RESPONSE_CODE="+response);
	}
}
