package com.company.product.services.autoupdate.core.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * State of the automatic update: no update known (ABSENT), a newer version AVAILABLE, its update
 * SCHEDULED, the product being updated, the remote transporters being updated, or COMPLETED (with
 * the failure reason when it failed) until dismissed.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AutoUpdateState {

    public enum STATE {
        ABSENT,
        AVAILABLE,
        SCHEDULED,
        UPDATING_PRODUCT,
        UPDATING_REMOTE_TRANSPORTERS,
        COMPLETED;

        /**
         * Whether an update is being carried out.
         */
        public boolean isRunning() {
            return this == UPDATING_PRODUCT || this == UPDATING_REMOTE_TRANSPORTERS;
        }
    }

    private STATE state = STATE.ABSENT;
    @N
    private String failureReason;
    @N
    private ProgressListener progressListener;
    @N
    private Long executionId;
    @N
    private Integer transporterUpdatedCount;
    @N
    private Integer transporterTotal;
    /** The newer version the update check found. */
    @N
    private String availableVersion;

    public AutoUpdateState() {
    }

    public AutoUpdateState(AutoUpdateState other) {
        this.state = other.state;
        this.failureReason = other.failureReason;
        this.progressListener = other.progressListener;
        this.executionId = other.executionId;
        this.transporterUpdatedCount = other.transporterUpdatedCount;
        this.transporterTotal = other.transporterTotal;
        this.availableVersion = other.availableVersion;
    }
}
