/*
 * Defines one method whose implementations build and return a Traceroute model.
 */
package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.isp.models.Traceroute;

public interface AbstractTracerouteOutputParser {
    Traceroute constructTraceRoute();
}
