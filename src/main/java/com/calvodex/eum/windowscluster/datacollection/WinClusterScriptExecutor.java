package com.calvodex.eum.windowscluster.datacollection;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the cluster scripts (bin/wincluster/wincluster.vbs and wincluster_perf.vbs under the agent home) with
 * cscript against the cluster named by HostName, and reads the JSON object each script prints. The command that
 * runs the scripts is "cscript //nologo" unless the wincluster.cscript system property names another.
 */
public class WinClusterScriptExecutor extends WinClusterAbstractDataCollector {

	private final String host;
	private final String userName;
	private final String password;
	private boolean available = true;

	public WinClusterScriptExecutor(Hashtable props) {
		host = (String) props.get("HostName");
		userName = (String) props.get("UserName");
		password = (String) props.get("Password");
	}

	@Override
	public JsonObject executeInCluster(String scriptName, Vector<String> args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("wincluster.cscript", "cscript //nologo").split(" ")));
		cmd.add(new File(System.getProperty("eum.home", "."), "bin" + File.separator + "wincluster" + File.separator + scriptName).getPath());
		cmd.addAll(args);
		cmd.add(host);
		if (userName != null && !userName.isEmpty()) {
			cmd.add(userName);
			cmd.add(password == null ? "" : password);
		}
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			CompletableFuture<byte[]> read = CompletableFuture.supplyAsync(() -> {
				try {
					return process.getInputStream().readAllBytes();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			if (!process.waitFor(120, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new TimeoutException("script did not finish within 120 seconds");
			}
			String output = new String(read.get(), StandardCharsets.UTF_8).trim();
			JsonObject result = JsonParser.parseString(output).getAsJsonObject();
			// Only an unreachable cluster counts as down; any other error keeps it available.
			available = !(result.has("ErrorMsg") && result.get("ErrorMsg").getAsString().contains(WindowsClusterConstants.rpc_errorMsg));
			return result;
		} catch (Exception e) {
			EUMLog.log("DEBUG", "WinClusterScriptExecutor : " + scriptName + " " + args + " failed for " + host + " : " + e.getMessage());
			available = false;
			JsonObject error = new JsonObject();
			error.addProperty("ErrorMsg", String.valueOf(e.getMessage()));
			return error;
		}
	}

	@Override
	public boolean isClusterAvailable() {
		return available;
	}
}
