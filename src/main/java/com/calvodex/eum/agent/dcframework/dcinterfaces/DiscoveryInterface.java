/*
 * Adds discover to the inherited method, with the same Hashtable-in, HashMap-out shape, so
 * implementers provide both.
 */
package com.calvodex.eum.agent.dcframework.dcinterfaces;

import java.util.HashMap;
import java.util.Hashtable;

public interface DiscoveryInterface extends DataCollectorInterface {
    HashMap discover(Hashtable config);
}
