package com.calvodex.eum.websocket.datacollection;

import org.java_websocket.extensions.ExtensionRequestData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.Framedata;

/**
 * Client-side extension that offers the name and parameters set through setExtensionRequestData.
 * The frame hooks do nothing, so frames pass through unchanged. It accepts any offer as a client
 * and none as a server.
 */
public class WebSocketCustomExtensions implements IExtension{

	private Map<String,String> extensionRequestParams;
	private String extensionName=new String();
	
	public WebSocketCustomExtensions() {
		extensionRequestParams=new LinkedHashMap<>();
	}
	
	/**
	 * Replaces both the name and the whole parameter map. Parameters held before this call are not
	 * merged in.
	 */
	public void setExtensionRequestData(ExtensionRequestData extReqtData) {
		extensionRequestParams=extReqtData.getExtensionParameters();
		extensionName=extReqtData.getExtensionName();
	}
	
	@Override
	public void decodeFrame(Framedata inputFrame) throws InvalidDataException {
		
	}

	@Override
	public void encodeFrame(Framedata inputFrame) {
		
	}

	@Override
	public boolean acceptProvidedExtensionAsServer(String inputExtension) {
		return false;
	}

	@Override
	public boolean acceptProvidedExtensionAsClient(String inputExtension) {
		return true;
	}

	@Override
	public void isFrameValid(Framedata inputFrame) throws InvalidDataException {
		
	}

	/**
	 * Builds the offer from the name and the parameters, in map order. The default LinkedHashMap
	 * keeps insertion order. For example, name "x" with {a="1", b=""} gives "x; a=1; b". Each key
	 * is preceded by "; ", and a key with an empty value is sent bare. A null value throws
	 * NullPointerException.
	 */
	@Override
	public String getProvidedExtensionAsClient() {
		StringBuilder extensionRequest=new StringBuilder();
		Set<String> keys=extensionRequestParams.keySet();
		for(String key:keys){
			if(extensionRequest.length()>0)
				extensionRequest.append(";");
			extensionRequest.append(" ").append(key);
			if(!extensionRequestParams.get(key).isEmpty())
				extensionRequest.append("=").append(extensionRequestParams.get(key));
		}
		// With no parameters only the name is returned, without a trailing ';'.
		if(extensionRequest.length()>0)
			return extensionName+";"+extensionRequest.toString();
		else
			return extensionName;
	}

	@Override
	public String getProvidedExtensionAsServer() {
		return null;
	}

	@Override
	public IExtension copyInstance() {		
		return this;
	}

	@Override
	public void reset() {
		
	}

}
