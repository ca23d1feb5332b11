/*
 * Stand-in for the licence server behind APMInsightLicenseHandler. No licence can be had here, so
 * every check refuses: an agent type whose 30-day evaluation (ApmInsightLicenseType) has ended is
 * LICENSE_EXPIRED, any other request is refused as over the (empty) licence.
 */
package com.calvodex.apminsight.host;

import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.server.license.APMInsightLicenseHandler;
import com.calvodex.apminsight.server.license.ApmInsightLicenseType;

import java.util.Map;

public class RefusingLicenseHandler implements APMInsightLicenseHandler {

    private ResponseCode refuse(String resourceType) {
        for (ApmInsightLicenseType type : ApmInsightLicenseType.values()) {
            if (type.name().equalsIgnoreCase(resourceType) && type.getEvaluationEndTime() != -1 && System.currentTimeMillis() > type.getEvaluationEndTime()) {
                return ResponseCode.LICENSE_EXPIRED;
            }
        }
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    public Boolean isLicenseOK() {
        return false;
    }

    public ResponseCode isLicenseOK(String resourceType) {
        return refuse(resourceType);
    }

    public ResponseCode isLicenseOK(String resourceType, Map license) {
        return refuse(resourceType);
    }

    public ResponseCode isLicenseOKToAddNewInstance(String resourceType) {
        return refuse(resourceType);
    }

    public ResponseCode isLicenseOKToAddNewInstance(String resourceType, Map instanceInfo) {
        return refuse(resourceType);
    }

    public ResponseCode isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance() {
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    public Boolean isCustomInstrumentationSupported() {
        return false;
    }

    public Boolean isCompareMilestonesSupported() {
        return false;
    }

    public boolean isHostLicenseOKay() {
        return false;
    }

    public Long isHostAllowed(String hostName) {
        return -1L;
    }

    public ResponseCode isHostLicenseOkToAddNewInstance(String hostName) {
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    public ResponseCode isHostLicenseOkToAddNewInstance(long hostId) {
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    public boolean isHostAllowed(Long hostId) {
        return false;
    }
}
