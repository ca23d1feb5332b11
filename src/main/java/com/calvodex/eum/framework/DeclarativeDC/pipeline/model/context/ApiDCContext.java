/*
 * Extends the shared data-collection context with HTTP client settings, null until set, and a
 * running request-time total.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context;

import com.calvodex.eum.framework.DeclarativeDC.http.ApiHttpClient;

public class ApiDCContext extends DataCollectionContext{

    private ApiHttpClient.Settings httpSettings = null;
    private long totalRequestTime = 0;

    public ApiDCContext() { }

    public ApiHttpClient.Settings getHttpSettings() {
        return httpSettings;
    }

    public void setHttpSettings(ApiHttpClient.Settings httpSettings) {
        this.httpSettings = httpSettings;
    }

    public long getTotalRequestTime() {
        return totalRequestTime;
    }

    /**
     * Adds to the total instead of replacing it, so calls with 100 and then 50 leave 150.
     */
    public void addRequestTime(long time) {
        this.totalRequestTime += time;
    }

}
