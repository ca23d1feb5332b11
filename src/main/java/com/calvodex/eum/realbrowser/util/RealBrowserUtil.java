/*
 * Rewrites encrypted browser-replay scripts so that a step whose element locator failed uses a
 * replacement locator, expands ${random(...)} and ${time(...)} placeholders in values, and
 * produces six-digit time-based one-time passwords from Base32 secrets. updateRealBrowserScript
 * decrypts the script once, applies each property set in turn to the running text, then
 * re-encrypts it, optionally with an update_intelligent_play_candidates marker line on top.
 * checkFunction hands placeholders to getDollarMethods, then setMethodValues, which dispatches to
 * getRandomNumber or getCurrentTime. getTotp computes the current 30-second step, calls
 * generateTOTP and pads the result through zeroPrepend, masking the secret with
 * replaceSensitiveData in its exception logs.
 */
package com.calvodex.eum.realbrowser.util;

import com.calvodex.eum.agent.util.FileEncryptUtil;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;

public class RealBrowserUtil {

	/**
	 * Fallback pattern used by getCurrentTime when the requested pattern or the date arithmetic
	 * throws.
	 */
	private static String standardDateFormat="yyyy-MM-dd";

	/**
	 * Each Properties entry supplies stepId, failedAction, failedIdentifierType,
	 * failedIdentifierValue, optional replacement locators (id, name, css, linktext, xpath) and
	 * optional intelligentPlayCandidates. Entries are applied in list order, each to the output of
	 * the previous one, and any exception deletes the script file.
	 */
	public static void updateRealBrowserScript(String monitorId, String scriptFileName,ArrayList<Properties> updateScriptPropsList,
			boolean updateIntelligentPlayCandidatesStatus) {
		try {

			// Decrypted once; every entry below edits this in-memory text, and nothing is written
			// until all entries are applied.
			String fileContent = FileEncryptUtil.decryptFile(scriptFileName, EUMSecurityUtil.EUMFolders.RBM_SCRIPT_DIRECTORY,true);
			for(Properties updateScriptProps :updateScriptPropsList)
			{
				String stepId = updateScriptProps.getProperty("stepId");
				String failedAction = updateScriptProps.getProperty("failedAction");
				String failedIdentifierType = updateScriptProps.getProperty("failedIdentifierType");
				String failedIdentifierValue = updateScriptProps.getProperty("failedIdentifierValue");
				String newId = updateScriptProps.getProperty("id");
				// Blank replacement values count as absent, so the fallback chain further down
				// skips them.
				if(newId != null && newId.trim().length() == 0)
				{
					newId = null;
				}
				String newName = updateScriptProps.getProperty("name");
				if(newName != null && newName.trim().length() == 0)
				{
					newName = null;
				}
				String newCss = updateScriptProps.getProperty("css");
				if(newCss != null && newCss.trim().length() == 0)
				{
					newCss = null;
				}
				String newLinktext = updateScriptProps.getProperty("linktext");
				if(newLinktext != null && newLinktext.trim().length() == 0)
				{
					newLinktext = null;
				}
				String newXpath = updateScriptProps.getProperty("xpath");
				if(newXpath != null && newXpath.trim().length() == 0)
				{
					newXpath = null;
				}
				String intelligentPlayCandidates = null;
				if(updateScriptProps.get("intelligentPlayCandidates")!=null)
				{
					intelligentPlayCandidates=(String)updateScriptProps.get("intelligentPlayCandidates");
				}
				// Maps recorded action names to the script's command prefixes, e.g.
				// "click_element" becomes "click_element_by_". An action not listed here is kept
				// unchanged and joined directly to the locator type.
				if(failedAction.equals("click_element") ){
					failedAction = "click_element_by_";
				}
				else if(failedAction.equals("double_click") ){
					failedAction = "double_click_by_";
				}
				else if(failedAction.equals("mouseOver") ){
					failedAction = "mouse_over_by_";
				}
				else if(failedAction.equals("showContextMenu") ){
					failedAction = "context_menu_by_";
				}
				else if(failedAction.equals("checkElement")){
					failedAction = "check_by_";
				}
				else if(failedAction.equals("uncheckElement")){
					failedAction = "uncheck_by_";
				}
				else if(failedAction.equals("focus")){
					failedAction = "focus_by_";
				}
				else if(failedAction.equals("set_text")){
					failedAction = "set_text_by_";
				}
				else if(failedAction.equals("typeKeys")){
					failedAction = "type_keys_by_";
				}
				else if(failedAction.equals("set_password")){
					failedAction = "set_password_by_";
				}

				// Prefix of the failing command, e.g. action set_text, type id, value user gives
				// set_text_by_id("user" with the closing quote open so any following arguments
				// still match by startsWith. For an identifier type not listed it stays empty, and
				// an empty prefix matches every line.
				String failedcommand = "";

				if(failedIdentifierType.equals("id")){
					failedcommand = failedAction+"id(\""+failedIdentifierValue+"\"";
				}
				else if(failedIdentifierType.equals("name")){
					failedcommand = failedAction+"name(\""+failedIdentifierValue+"\"";
				}
				else if(failedIdentifierType.equals("linktext")){
					failedcommand = failedAction+"linktext(\""+failedIdentifierValue+"\"";
				}
				else if(failedIdentifierType.equals("css")){
					failedcommand = failedAction+"css(\""+failedIdentifierValue+"\"";
				}
				else if(failedIdentifierType.equals("xpath")){
					failedcommand = failedAction+"xpath(\""+failedIdentifierValue+"\"";
				}

				StringBuffer scriptContent = new StringBuffer();
				boolean updateCurrentStep = false;
				// Lines are split on "\n" and each kept line gets "\n" re-appended, so trailing
				// empty lines dropped by split do not return.
				String lines[] = fileContent.split("\n");
				for(String line : lines){

					// Marker lines are dropped on every pass; the write step decides whether a
					// single marker is added back.
					if(!line.equals("update_intelligent_play_candidates(\"true\")"))
					{
						// The flag arms at this step's begin_step line and disarms at the first
						// matching command after it, so only the first occurrence of the failed
						// command after the step starts is rewritten.
						if(line.startsWith("begin_step(\""+stepId+"\"")){
							updateCurrentStep = true;
						}

						if(updateCurrentStep && line.startsWith(failedcommand)){
							updateCurrentStep = false;

							// Fallback order is the failed type first, then id, name, css,
							// linktext, xpath with the failed type skipped; e.g. failed css with
							// only newXpath set picks xpath. If no replacement is set, both stay
							// null and the line is copied unchanged.
							String identifierTypeToBeUpdated = null,identifierValueToBeUpdated = null;
							if(failedIdentifierType.equals("id")){
								// Keep the failed identifier type if a new value exists, otherwise fall back to the other identifiers
								if(newId != null){
									identifierTypeToBeUpdated ="id";
									identifierValueToBeUpdated=newId;
								}
								else if(newName != null){
									identifierTypeToBeUpdated ="name";
									identifierValueToBeUpdated=newName;
								}
								else if(newCss != null){
									identifierTypeToBeUpdated ="css";
									identifierValueToBeUpdated=newCss;
								}
								else if(newLinktext != null){
									identifierTypeToBeUpdated ="linktext";
									identifierValueToBeUpdated=newLinktext;
								}
								else if(newXpath != null){
									identifierTypeToBeUpdated ="xpath";
									identifierValueToBeUpdated=newXpath;
								}
							}

							else if(failedIdentifierType.equals("name")){
								if(newName != null){
									identifierTypeToBeUpdated ="name";
									identifierValueToBeUpdated=newName;
								}
								else if(newId != null){
									identifierTypeToBeUpdated ="id";
									identifierValueToBeUpdated=newId;
								}
								else if(newCss != null){
									identifierTypeToBeUpdated ="css";
									identifierValueToBeUpdated=newCss;
								}
								else if(newLinktext != null){
									identifierTypeToBeUpdated ="linktext";
									identifierValueToBeUpdated=newLinktext;
								}
								else if(newXpath != null){
									identifierTypeToBeUpdated ="xpath";
									identifierValueToBeUpdated=newXpath;
								}
							}
							else if(failedIdentifierType.equals("css")){
								if(newCss != null){
									identifierTypeToBeUpdated ="css";
									identifierValueToBeUpdated=newCss;
								}
								else if(newId != null){
									identifierTypeToBeUpdated ="id";
									identifierValueToBeUpdated=newId;
								}
								else if(newName != null){
									identifierTypeToBeUpdated ="name";
									identifierValueToBeUpdated=newName;
								}
								else if(newLinktext != null){
									identifierTypeToBeUpdated ="linktext";
									identifierValueToBeUpdated=newLinktext;
								}
								else if(newXpath != null){
									identifierTypeToBeUpdated ="xpath";
									identifierValueToBeUpdated=newXpath;
								}
							}
							else if(failedIdentifierType.equals("linktext")){
								if(newLinktext != null){
									identifierTypeToBeUpdated ="linktext";
									identifierValueToBeUpdated=newLinktext;
								}
								else if(newId != null){
									identifierTypeToBeUpdated ="id";
									identifierValueToBeUpdated=newId;
								}
								else if(newName != null){
									identifierTypeToBeUpdated ="name";
									identifierValueToBeUpdated=newName;
								}
								else if(newCss != null){
									identifierTypeToBeUpdated ="css";
									identifierValueToBeUpdated=newCss;
								}
								else if(newXpath != null){
									identifierTypeToBeUpdated ="xpath";
									identifierValueToBeUpdated=newXpath;
								}
							}
							else if(failedIdentifierType.equals("xpath")){
								if(newXpath != null){
									identifierTypeToBeUpdated ="xpath";
									identifierValueToBeUpdated=newXpath;
								}
								else if(newId != null){
									identifierTypeToBeUpdated ="id";
									identifierValueToBeUpdated=newId;
								}
								else if(newName != null){
									identifierTypeToBeUpdated ="name";
									identifierValueToBeUpdated=newName;
								}
								else if(newCss != null){
									identifierTypeToBeUpdated ="css";
									identifierValueToBeUpdated=newCss;
								}
								else if(newLinktext != null){
									identifierTypeToBeUpdated ="linktext";
									identifierValueToBeUpdated=newLinktext;
								}
							}

							// With candidates, the text between the old prefix and the "#SEP#
							// marker is kept, and everything from that marker on is replaced by a
							// quote, the escaped candidates and a closing ")". A line without
							// "#SEP# makes indexOf return -1, substring throws, and the outer
							// catch deletes the script.
							if(identifierTypeToBeUpdated!=null && identifierValueToBeUpdated!=null && intelligentPlayCandidates!=null) {

								// Backslashes are escaped before quotes so the new quote escapes
								// are not doubled; e.g. a"b\c becomes a\"b\\c.
								identifierValueToBeUpdated = identifierValueToBeUpdated.trim();
								identifierValueToBeUpdated = identifierValueToBeUpdated.replace("\\", "\\\\");
								identifierValueToBeUpdated = identifierValueToBeUpdated.replace("\"","\\\"");

								// Reassigned in place, so the escaping applies to this entry's
								// value once per rewritten line.
								intelligentPlayCandidates = intelligentPlayCandidates.trim();
								intelligentPlayCandidates = intelligentPlayCandidates.replace("\\", "\\\\");
								intelligentPlayCandidates = intelligentPlayCandidates.replace("\"","\\\"");

								scriptContent.append(failedAction+identifierTypeToBeUpdated+"(\""+identifierValueToBeUpdated+"\""+line.substring(line.indexOf(failedcommand)+failedcommand.length(),line.indexOf("\"#SEP#"))).append("\"").append(intelligentPlayCandidates).append("\")").append("\n");

							}
							else if(identifierTypeToBeUpdated!=null && identifierValueToBeUpdated!=null){

								identifierValueToBeUpdated = identifierValueToBeUpdated.trim();
								identifierValueToBeUpdated = identifierValueToBeUpdated.replace("\\", "\\\\");
								identifierValueToBeUpdated = identifierValueToBeUpdated.replace("\"","\\\"");


								// Without candidates, everything after the old prefix is kept
								// verbatim behind the new action, type and quoted value.
								scriptContent.append(failedAction+identifierTypeToBeUpdated+"(\""+identifierValueToBeUpdated+"\""+line.substring(line.indexOf(failedcommand)+failedcommand.length())).append("\n");

							}
							else{
								scriptContent.append(line).append("\n");
							}
						}
						else{
							scriptContent.append(line).append("\n");
						}
					}

				}

				// The next entry works on this edited text.
				fileContent = scriptContent.toString();
			}

			try {
				// When the flag is false, one marker line goes on top; with a non-empty list all
				// earlier markers were stripped above, so the file ends with exactly one marker or
				// none.
				if(!updateIntelligentPlayCandidatesStatus)
				{	
					FileEncryptUtil.encryptFile("update_intelligent_play_candidates(\"true\")\n"+fileContent, scriptFileName);
				}
				else{
					FileEncryptUtil.encryptFile(fileContent, scriptFileName);	
				}
			} catch (Exception e) {
				RBMLog.log("RealBrowserUtil - updateRealBrowserScript("+monitorId+"-"+scriptFileName+") : Exception occured while writing file to local disk "+e);
				RBMLog.logError(Util.getStackTrace(e));
				// A script that cannot be written back is removed rather than left in an unknown
				// state.
				new File(scriptFileName).delete();
			}
		} catch (Exception e) {
			RBMLog.log("RealBrowserUtil - updateRealBrowserScript("+scriptFileName+") : Exception occured - "+e);
			RBMLog.logError(Util.getStackTrace(e));
			new File(scriptFileName).delete();
		}

	}

	/**
	 * Only values starting with ${random or ${time are expanded; a null value throws. Text after
	 * the first closing brace is dropped, e.g. "${random(1,10)}abc" yields just the number.
	 */
	public static String checkFunction(String value) {
		if(value.startsWith("${random") || value.startsWith("${time")) {
			value = getDollarMethods(value);
		}
		return value;
	}

	private static String getDollarMethods(String value) {
		// Strips the "$" and keeps through the first "}", e.g. "${random(1,10)}" becomes
		// "{random(1,10)}".
		String varMethod = value.substring(1, value.indexOf("}")+1);
		return setMethodValues(varMethod);
	}

	private static String setMethodValues(String method) {
		// For "{random(1,10)}" the name is "random" and the argument, cut after the first "(" and
		// before the final ")}", is "1,10". An unknown name such as randomly returns the braced
		// text itself.
		String methodName = method.substring(1, method.indexOf("("));
		String replaceableValue = "";
		String methodValue = method.substring(method.indexOf("(")+1, method.length()-2);
		if(methodName.equalsIgnoreCase("random")){
			replaceableValue = getRandomNumber(methodValue);
		} else if(methodName.equalsIgnoreCase("time")){
			replaceableValue = getCurrentTime(methodValue);
		} else{
			return method;
		}
		return replaceableValue;
	}

	/**
	 * Inclusive range: for "1,10", nextInt(10) yields 0 to 9 and adding 1 gives 1 to 10. Upper
	 * below lower makes nextInt throw, fewer than two numbers throws on indexing, and spaces
	 * around numbers fail parseInt; none of these are caught here.
	 */
	private static String getRandomNumber(String values) {
		String[] numbers = values.split(",");
		int lowernumber = Integer.parseInt(numbers[0]);
		int uppernumber = Integer.parseInt(numbers[1]);
		SecureRandom sr = new SecureRandom();
		int numb = sr.nextInt((uppernumber - lowernumber) + 1) + lowernumber;
		return String.valueOf(numb);
	}

	/**
	 * Argument is a SimpleDateFormat pattern, optionally followed by "#" and an offset list; e.g.
	 * ${time(yyyy-MM-dd)#(5d,1y)} arrives here as "yyyy-MM-dd)#(5d,1y" and formats today plus 5
	 * days and 1 year.
	 */
	private static String getCurrentTime(String dateFormat) {
		String customValues = null,time = null;
		int customDate = 0,customMonth = 0,customYear = 0;

		// Without "#", reading tokens[1] throws, is logged, and leaves customValues null with the
		// pattern unchanged.
		String tokens[] = dateFormat.split("#");
		try {
			dateFormat = tokens[0].trim();
			customValues = tokens[1].trim();
		} catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
		}



		Calendar calendar = Calendar.getInstance();
		Date todayDate = calendar.getTime();
		if(customValues!=null){
			// Removes the ")" left on the pattern and everything up to "(" on the offsets, giving
			// "yyyy-MM-dd" and "5d,1y".
			dateFormat=dateFormat.substring(0,dateFormat.length()-1);
			customValues=customValues.substring(customValues.indexOf("(")+1,customValues.length());

			RBMLog.log("dateFormat after split : "+dateFormat);
			RBMLog.log("customValues after split : "+customValues);

			StringTokenizer dateTokenizer = new StringTokenizer(customValues,",");
			while (dateTokenizer.hasMoreTokens()) {
				// Letters are checked y, then m, then d, and the number is the text before the
				// letter, e.g. "-3m" subtracts 3 months. A repeated unit keeps its last value; a
				// token with none of these letters is ignored.
				String currentToken = dateTokenizer.nextToken().toLowerCase().trim();
				if(currentToken.contains("y"))
					customYear = Integer.parseInt(currentToken.split("y")[0]);
				else if(currentToken.contains("m"))
					customMonth = Integer.parseInt(currentToken.split("m")[0]);
				else if(currentToken.contains("d"))
					customDate = Integer.parseInt(currentToken.split("d")[0]);
			}
		}

		RBMLog.log("customDate in getCurrentTime : "+customDate);
		RBMLog.log("customMonth in getCurrentTime : "+customMonth);
		RBMLog.log("customYear in getCurrentTime : "+customYear);

		try {
			// Day, month and year offsets are added in that order, which matters at month ends:
			// Jan 30 plus 1d and 1m gives Jan 31, then Feb 28 in a non-leap year.
			calendar.add(Calendar.DATE, customDate);
			calendar.add(Calendar.MONTH, customMonth);
			calendar.add(Calendar.YEAR, customYear);
			todayDate = calendar.getTime();

			SimpleDateFormat format = new SimpleDateFormat(dateFormat);
			time = format.format(todayDate);
		} catch (Exception e) {
			todayDate = Calendar.getInstance().getTime();
			SimpleDateFormat format = new SimpleDateFormat(standardDateFormat);
			time = format.format(todayDate);
		}
		RBMLog.log("WSMDataCollector.getCurrentTime : Final Date is : "+time);
		return time;
	}

	
	/**
	 * Generates TOTP value from the given Base32 secret token
	 * @param base32Secret
	 * @param t Number of 30 second time steps since the epoch
	 * @return Integer value, or -1 on failure
	 */
	public static int generateTOTP(String monitorId, String base32Secret, long t)  {
		try {
			byte[] key = new Base32().decode(base32Secret);
			// The counter is encoded as 8 big-endian bytes, ByteBuffer's default order, as HOTP
			// requires.
			byte[] data = ByteBuffer.allocate(8).putLong(t).array();
			SecretKeySpec signKey = new SecretKeySpec(key, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signKey);
			byte[] hash = mac.doFinal(data);
			// The low 4 bits of the last byte give an offset of 0 to 15; SHA-1 yields 20 bytes, so
			// reading offset to offset+3 stays in range.
			int offset = hash[hash.length - 1] & 0xF;

			long truncatedHash = 0L;
			for (int i = 0; i < 4; ++i) {
				truncatedHash <<= 8;
				truncatedHash |= (hash[offset + i] & 0xFF);
			}

			// Clearing the sign bit and taking the value modulo 1000000 gives 0 to 999999; leading
			// zeros are lost, which zeroPrepend restores.
			truncatedHash &= 0x7FFFFFFF;
			truncatedHash %= 1000000;
			
			return (int) truncatedHash;
		}	 
		catch (Exception e) {
			// The secret is masked in both log lines, and -1 signals failure to getTotp.
			RBMLog.log(monitorId + " Exception while generating Totp : Exception msg = " + RealBrowserUtil.replaceSensitiveData(e.getMessage(), base32Secret, "Tptp Secret Key"));
			RBMLog.logError(monitorId + " Exception while generating Totp : Exception = " + RealBrowserUtil.replaceSensitiveData(Util.getStackTrace(e), base32Secret, "Totp Secret Key"));
			return -1;
		}
	}
	
	/**
	 * Prepends Zeros to the Integer value that less than 6 digits
	 * @param num The Integer on which Zero to be prepended
	 * @param digits The number of digits we need
	 * @return String
	 */
	private static String zeroPrepend(String monitorId, int num, int digits) {
		// E.g. num 4217 with 6 digits gives zeroCount 2 and "004217". The zero block holds six
		// characters, so a zeroCount above 6 throws and the method returns "000000".
		try {
			String numStr = Integer.toString(num);
			if (numStr.length() >= digits)
				return numStr;

			StringBuilder sb = new StringBuilder(digits);
			int zeroCount = digits - numStr.length();
			String blockOfZeros = new String(new char[6]).replace('\0', '0');
			sb.append(blockOfZeros,0,zeroCount);
			sb.append(numStr);
			return sb.toString();
			
		} catch (Exception e) {
			RBMLog.log(monitorId + " Exception while Prepending Zeros to the OTP : Error = " + RealBrowserUtil.replaceSensitiveData(e.getMessage(), String.valueOf(num), "******"));
			RBMLog.logError(monitorId + " Exception while Prepending Zeros to the OTP : Exception = " + RealBrowserUtil.replaceSensitiveData(Util.getStackTrace(e), String.valueOf(num), "******"));
			return "000000";
		}
	}
	
	/**
	 * Gets the OTP value by providing Secret token value
	 * @param secretKey
	 * @return String
	 */
	public static String getTotp(String monitorId, String secretKey) {
		// "000000" is returned for a null or empty secret or any failure, so callers always
		// receive six characters.
		String otp = "000000";
		if (secretKey != null && !"".equals(secretKey)) {
			try {
				secretKey = secretKey.toUpperCase();
				// Whole 30-second steps since the epoch, e.g. 1,000,000,000,000 ms is
				// 1,000,000,000 s, which is 33,333,333 steps.
				long t = (System.currentTimeMillis() / 1000L) / 30L;	
				int number = generateTOTP(monitorId, secretKey, t);
				if(number != -1) {
					otp = zeroPrepend(monitorId, number, 6);				
				}
			} 
			
			catch (Exception e) {
				RBMLog.log(monitorId + " Issue while getting the OTP from the TwoFactor : Error = " + RealBrowserUtil.replaceSensitiveData(e.getMessage(), secretKey, "Totp Secret Key"));
				RBMLog.logError(monitorId + " Exception while getting Totp = " + RealBrowserUtil.replaceSensitiveData(Util.getStackTrace(e), secretKey, "Totp Secret Key"));
			}
		}
		return otp;
	}
	
	// Masks sensitive data in the given string, e.g. before it is logged
	public static String replaceSensitiveData(String srcString, String contentTobeReplaced, String replacementContent) {
		// The source comes back unchanged when any argument is null or empty. String.replace swaps
		// every literal occurrence, without regex, and an exception yields an empty string so the
		// unmasked text is not returned.
		String maskedString = srcString;
		
		try {
			if(StringUtils.isNotEmpty(srcString) && StringUtils.isNotEmpty(contentTobeReplaced) && StringUtils.isNotEmpty(replacementContent)) {
				maskedString = srcString.replace(contentTobeReplaced, replacementContent);
			}
		} catch (Exception ex) {
			RBMLog.log("Exception while replacing the sensitive data..");
			maskedString = "";
		}
		
		return maskedString;
	}
}
