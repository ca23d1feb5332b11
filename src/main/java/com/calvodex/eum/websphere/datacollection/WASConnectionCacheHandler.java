/*
 * Keeps one process-wide cache of WebSphere AdminClient connections, keyed by an integer resource
 * id. getInstance creates the single instance lazily under the class lock, and the Hashtable
 * synchronises each get, put and remove on its own.
 */
package com.calvodex.eum.websphere.datacollection;

import com.ibm.websphere.management.AdminClient;

import java.util.Hashtable;

/*This is handler class to store WAS connection in local.
 * 
 */

public class WASConnectionCacheHandler {
	private static WASConnectionCacheHandler instance = null;
	private Hashtable<Integer, AdminClient> cacheWASConnection = null;
	
	private WASConnectionCacheHandler() {
		cacheWASConnection = new Hashtable<Integer, AdminClient>();
	}
	
	public static synchronized WASConnectionCacheHandler getInstance(){
		if(instance == null){
			instance = new WASConnectionCacheHandler();
		}
		return instance;
	}
	
	public AdminClient getConnectionFromCache(Integer resourceId) {
		
		AdminClient connection = null;
		
		// Returns null when no connection is stored for the id.
		if(cacheWASConnection.get(resourceId) != null) {
			connection = cacheWASConnection.get(resourceId);
		}
		
		return connection;
	}
	
	public void addConnectionToCache(Integer resourceId, AdminClient connection) {
		// Replaces any connection already stored for the same id. Hashtable rejects null keys and
		// values with NullPointerException.
		cacheWASConnection.put(resourceId, connection);
	}
	
	public void removeConnectionFromCache(Integer resourceId) {
		cacheWASConnection.remove(resourceId);
	}
}
