/*
 * Holds the fixed header rows of the Docker Swarm node, service and container tables. A header's
 * position is its column's position, so adding, removing or reordering an entry shifts every later
 * column.
 */
package com.calvodex.eum.dockerswarm.datacollection;

/**
 * Header rows of the Docker Swarm tables, in the order DockerSwarmEUMDataCollector adds the cells.
 */
public class DockerSwarmUtil {

    /**
     * Eleven node columns.
     */
    public static final String[] DS_NODE_DISPLAYNAME = {"NodeName", "Role", "Availability", "CreatedAt", "UpdatedAt",
            "Hostname", "Architecture", "OS", "CPUs", "MemoryGB", "EngineVersion"};

    /**
     * Ten service columns.
     */
    public static final String[] DS_SERVICE_DISPLAYNAME = {"ServiceID", "ServiceName", "Image", "Replicas", "CreatedAt",
            "LastUpdated", "Ports", "PreviousReplicas", "EndpointMode", "LastUpdatedDays"};

    /**
     * Fifteen container columns.
     */
    public static final String[] DS_CONTAINER_DISPLAYNAME = {"ContainerName", "Name", "Image", "CreatedAt", "Status",
            "RestartCount", "NetworkMode", "ExitCode", "StartedAt", "MemoryUtilization", "RxKB", "TxKB",
            "CPUUtilization", "UptimeText", "Uptime"};
}
