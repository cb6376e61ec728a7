/*
 * Holds one row of the published-output owner table, with fields matching its columns, and turns
 * the recorded owner back into a minimal ReportEventInstance.
 */
package com.sl.surveyor.publisher;

public class PublishedOutputOwner {
    private String locationKey;
    /**
     * Rows created before this column existed carry their location_key here after the schema
     * upgrade backfill.
     */
    private String canonicalLocationKey;
    private Integer ownerEventInstanceId;
    private String ownerStatus;
    private String originEdition;
    private String originLicenseEvidence;
    private Long claimGeneration;

    public String getLocationKey() {
        return locationKey;
    }

    public void setLocationKey(String locationKey) {
        this.locationKey = locationKey;
    }

    public String getCanonicalLocationKey() {
        return canonicalLocationKey;
    }

    public void setCanonicalLocationKey(String canonicalLocationKey) {
        this.canonicalLocationKey = canonicalLocationKey;
    }

    public Integer getOwnerEventInstanceId() {
        return ownerEventInstanceId;
    }

    public void setOwnerEventInstanceId(Integer ownerEventInstanceId) {
        this.ownerEventInstanceId = ownerEventInstanceId;
    }

    public String getOwnerStatus() {
        return ownerStatus;
    }

    public void setOwnerStatus(String ownerStatus) {
        this.ownerStatus = ownerStatus;
    }

    public String getOriginEdition() {
        return originEdition;
    }

    public void setOriginEdition(String originEdition) {
        this.originEdition = originEdition;
    }

    public String getOriginLicenseEvidence() {
        return originLicenseEvidence;
    }

    public void setOriginLicenseEvidence(String originLicenseEvidence) {
        this.originLicenseEvidence = originLicenseEvidence;
    }

    public Long getClaimGeneration() {
        return claimGeneration;
    }

    public void setClaimGeneration(Long claimGeneration) {
        this.claimGeneration = claimGeneration;
    }

    /**
     * Only the id, origin edition, license evidence and status are copied onto the new instance.
     * The status string must match a constant name exactly, case included. Any other value makes
     * valueOf throw, and so does null, which throws NullPointerException. Either case sets the
     * status to error, so a stale or corrupt row never stops the conversion.
     */
    ReportEventInstance toEventInstance() {
        ReportEventInstance instance = new ReportEventInstance(false);
        instance.setId(ownerEventInstanceId);
        instance.setOriginEdition(originEdition);
        instance.setOriginLicenseEvidence(originLicenseEvidence);
        try {
            instance.setStatus(ReportEventInstanceStatus.valueOf(ownerStatus));
        } catch (Exception ex) {
            instance.setStatus(ReportEventInstanceStatus.error);
        }
        return instance;
    }
}
