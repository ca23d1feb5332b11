package com.calvodex.eum.DiscoveryFilters.util;

/**
 * Resource types that discovery filters are applied to.
 */
public class DiscoveryFiltersUtil {

    /** RabbitMQ child resources; a filter term applies to a type when its attribute starts with the type name and "_". */
    public enum RabbitMQDiscoveryAttributes {
        CONNECTION, CHANNEL, EXCHANGE, QUEUE
    }
}
