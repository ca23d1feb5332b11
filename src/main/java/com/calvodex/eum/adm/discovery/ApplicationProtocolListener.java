package com.calvodex.eum.adm.discovery;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Provides connection details collected for application protocols.
 */
public interface ApplicationProtocolListener {

    /**
     * Provides stored data for all the different protocols if present
     *
     * @param properties Properties contains other details required to call appropriate agents.
     * @return Map containing all the required details.
     */
    public Map<String, Map<String, List<Map<String, String>>>> getConnectionDetails(Properties properties);
}
