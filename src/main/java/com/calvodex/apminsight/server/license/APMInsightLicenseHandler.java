/*
 * Declares the licence checks an implementation must answer: overall and per-resource-type checks,
 * checks before adding an agent instance or a host, and queries for optional features. Most checks
 * return a ResponseCode rather than a boolean, and host checks take either a host name or a host
 * id.
 */
package com.calvodex.apminsight.server.license;

import com.calvodex.apminsight.common.response.ResponseCode;

import java.util.Map;

public interface APMInsightLicenseHandler {

	public Boolean isLicenseOK();

	public ResponseCode isLicenseOK(String resourceType);

	public ResponseCode isLicenseOK(String resourceType, Map license);
	
	public ResponseCode isLicenseOKToAddNewInstance(String resourceType);

	public ResponseCode isLicenseOKToAddNewInstance(String resourceType, Map instanceInfo);
	
	public ResponseCode isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance();
	
	public Boolean isCustomInstrumentationSupported() throws Exception;
	
	public Boolean isCompareMilestonesSupported() throws Exception;
	
	public boolean isHostLicenseOKay();
	
	public Long isHostAllowed(String hostName) throws Exception;
	
	public ResponseCode isHostLicenseOkToAddNewInstance(String hostName);
	
	public ResponseCode isHostLicenseOkToAddNewInstance(long hostId);
	
	public boolean isHostAllowed(Long hostId) throws Exception;
	
}
