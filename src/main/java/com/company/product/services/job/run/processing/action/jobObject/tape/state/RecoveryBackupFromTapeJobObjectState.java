package com.company.product.services.job.run.processing.action.jobObject.tape.state;

import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Job object run state of a recovery from tape: the savepoints to recover in order, the one and the
 * cartridge being read now, whether this job object took tape resources, and the tape read
 * activity whose finish event is still to be published.
 */
@Getter
@Setter
public class RecoveryBackupFromTapeJobObjectState {

    /**
     * The finish of a tape read activity that was started and not yet published, with the outcome
     * and reason decided so far. Published even when the run is interrupted.
     */
    public static class PendingActivityFinalization {
        private final String operationUuid;
        private AbstractTapeJobEvent.TYPE outcome = AbstractTapeJobEvent.TYPE.FAILED;
        private String reason;

        public PendingActivityFinalization(String operationUuid) {
            this.operationUuid = operationUuid;
        }

        public void setIntent(AbstractTapeJobEvent.TYPE outcome, String reason) {
            this.outcome = outcome;
            this.reason = reason;
        }

        public String getOperationUuid() {
            return operationUuid;
        }

        public AbstractTapeJobEvent.TYPE getOutcome() {
            return outcome;
        }

        public String getReason() {
            return reason;
        }
    }

    private final List<Savepoint> savepointsForRecovery;
    private Savepoint currentSavepoint;
    private TapeCartridge currentCartridge;
    private TransporterHost currentCartridgeTransporter;
    private boolean ownsTapeResources;
    private PendingActivityFinalization pendingActivityFinalization;

    public RecoveryBackupFromTapeJobObjectState(List<Savepoint> savepointsForRecovery) {
        this.savepointsForRecovery = savepointsForRecovery == null ? new ArrayList<>() : new ArrayList<>(savepointsForRecovery);
    }

    /**
     * Arms the finish of the tape read activity with the given operation uuid.
     */
    public void armPendingActivityFinalization(String operationUuid) {
        this.pendingActivityFinalization = new PendingActivityFinalization(operationUuid);
    }

    public void clearPendingActivityFinalization() {
        this.pendingActivityFinalization = null;
    }
}
