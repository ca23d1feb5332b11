/*
 * Declares one method that takes a Hashtable configuration and returns a HashMap.
 */
package com.calvodex.eum.agent.dcframework.dcinterfaces;

import java.util.HashMap;
import java.util.Hashtable;

public interface DataCollectorInterface {
    HashMap startDatacollection(Hashtable config);
}
