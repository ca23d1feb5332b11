/*
 * Lists licence types, each with its licence-file string and a mutable evaluation end time.
 */
package com.calvodex.apminsight.server.license;

public enum ApmInsightLicenseType 
{
	ALL("APM-Insight"), 
	
	JAVA("APM-Insight-Java"), 
	
	DOTNET("APM-Insight-Dotnet"), 
	
	RUBY("APM-Insight-Ruby"), 
	
	PHP("APM-Insight-PHP"), 
	
	NODEJS("APM-Insight-Nodejs"), 
	
	NONE("none"), 
	
	OTEL("APM-Insight-OpenTelemetry");
	
    final String licenseTypeInLicenseFile;
    
    /**
     * Stays -1 until setEvaluationEndTime runs; each constant is one shared instance, so the value
     * is process-wide.
     */
    long evaluationEndTime = -1L;

    ApmInsightLicenseType(String licenseTypeInLincenseFile) {
        this.licenseTypeInLicenseFile = licenseTypeInLincenseFile;
    }
    
    public void setEvaluationEndTime(long installTime) {
    	// 30 days in milliseconds, 2,592,000,000; the 1000L literal makes the product long,
    	// avoiding int overflow.
    	long thirtyDays = 1000L * 60 * 60 * 24 * 30;
    	this.evaluationEndTime = (installTime + thirtyDays);
    }
    
    public String getLicenseTypeInLincenseFile() {
        return this.licenseTypeInLicenseFile;
    }
    
    public long getEvaluationEndTime() {
    	return this.evaluationEndTime;
    }
}
