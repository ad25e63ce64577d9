package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Federated state for copying between repositories, adding source-side data to the base state;
 * setters return this for chaining.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FederatedBackupCopyState extends FederatedBackupState {
    private boolean isSourceFederatedRepository;
    private boolean isTargetFederatedRepository;
    private long spaceRequired;
    private Savepoint sourceSavepoint;
    /* true if transporter must be changed for source federated member */
    private boolean changeSourceTransporter;
    /* true if transporter must be changed for target federated member */
    private boolean changeTargetTransporter;
    /* true if first detect member run on target federated repository */
    private boolean firstDetectMemberRun;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FederatedBackupCopyState").append(" {");
        sb.append(", spaceRequired=").append(spaceRequired);
        sb.append(", sourceSavepoint=").append(sourceSavepoint);
        sb.append(", changeSourceTransporter=").append(changeSourceTransporter);
        sb.append(", changeTargetTransporter=").append(changeTargetTransporter);
        sb.append(", firstDetectMemberRun=").append(firstDetectMemberRun);
        sb.append(", isSourceFederatedRepository=").append(isSourceFederatedRepository);
        sb.append(", isTargetFederatedRepository=").append(isTargetFederatedRepository);
        sb.append(super.toString());
        sb.append("}");
        return sb.toString();
    }
}
