/*
 * Gathers the parameters for an open call. These are the hypervisor type, the resource type and
 * id, the sp id, flags for olr support and app scanning, and the application type. They also
 * include a proxy transporter, links to an earlier recovery activity and its drives, a savepoint
 * encryption password id, and an agent session context. The class extends AbstractRequest, and
 * each of its own setters returns OpenRequest, so calls chain in any order without casts.
 */
package com.company.product.services.flr.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.util.List;

public class OpenRequest extends AbstractRequest {
    private CommonConstants.HvType hvType;
    private String userSessionId;
    private ResourceConstants.TYPE type;
    private Long id;
    private Long spId;
    /**
     * Boxed Boolean, so each flag has three states: null when never set, true or false. Unboxing a
     * null result into a boolean throws a NullPointerException.
     */
    private Boolean olrSupport;
    private Boolean appScan;
    private FlrConstants.APP_TYPE applicationType;
    private String proxyTransporterVid;
    private Long originalRecoveryActivityId;
    /**
     * Stores the caller's list itself, so changes made to it afterwards show through
     * getOriginalDriveUuids.
     */
    private List<String> originalDriveUuids;
    /**
     * Holds only the id of the password as a Long, not the password itself.
     */
    private Long savepointEncryptionPasswordId;
    /**
     * The context object is stored by reference and, like userSessionId, is not shown by toString.
     */
    private AgentSessionContext agentSessionContext;

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public OpenRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public OpenRequest setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
        return this;
    }

    public ResourceConstants.TYPE getType() {
        return type;
    }

    public OpenRequest setType(ResourceConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public Long getId() {
        return id;
    }

    public OpenRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getSpId() {
        return spId;
    }

    public OpenRequest setSpId(Long spId) {
        this.spId = spId;
        return this;
    }

    /**
     * Named get rather than is because the type is Boolean, not boolean.
     */
    public Boolean getOlrSupport() {
        return olrSupport;
    }

    public OpenRequest setOlrSupport(Boolean olrSupport) {
        this.olrSupport = olrSupport;
        return this;
    }

    public Boolean getAppScan() {
        return appScan;
    }

    public OpenRequest setAppScan(Boolean appScan) {
        this.appScan = appScan;
        return this;
    }

    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    public OpenRequest setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public OpenRequest setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    public Long getOriginalRecoveryActivityId() {
        return originalRecoveryActivityId;
    }

    public OpenRequest setOriginalRecoveryActivityId(final Long originalRecoveryActivityId) {
        this.originalRecoveryActivityId = originalRecoveryActivityId;
        return this;
    }

    public List<String> getOriginalDriveUuids() {
        return originalDriveUuids;
    }

    public OpenRequest setOriginalDriveUuids(List<String> originalDriveUuids) {
        this.originalDriveUuids = originalDriveUuids;
        return this;
    }

    public Long getSavepointEncryptionPasswordId() {
        return savepointEncryptionPasswordId;
    }

    public OpenRequest setSavepointEncryptionPasswordId(Long savepointEncryptionPasswordId) {
        this.savepointEncryptionPasswordId = savepointEncryptionPasswordId;
        return this;
    }

    public AgentSessionContext getAgentSessionContext() {
        return agentSessionContext;
    }

    public OpenRequest setAgentSessionContext(final AgentSessionContext agentSessionContext) {
        this.agentSessionContext = agentSessionContext;
        return this;
    }

    /**
     * Leaves out userSessionId, originalDriveUuids and agentSessionContext, and prints
     * savepointEncryptionPasswordId under the label spEncryptionPasswordId. It does not call
     * super.toString, so nothing from AbstractRequest is included.
     */
    @Override
    public String toString() {
        return "OpenRequest{" +
                "hvType=" + hvType +
                ", type=" + type +
                ", id=" + id +
                ", spId=" + spId +
                ", olrSupport=" + olrSupport +
                ", appScan=" + appScan +
                ", applicationType=" + applicationType +
                ", proxyTransporterVid=" + proxyTransporterVid +
                ", originalRecoveryActivityId=" + originalRecoveryActivityId +
                ", spEncryptionPasswordId=" + savepointEncryptionPasswordId +
                '}';
    }
}
