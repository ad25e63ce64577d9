package com.company.product.services.selfbackup.core.dto;

import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What the self-backup subsystem is doing: a backup or a restore (mode), its state, why the last
 * run failed, and the progress of the running one.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SelfBackupState {

    public enum STATE {
        NONE,
        RUNNING,
        SUCCEEDED,
        STOPPED,
        FAILED
    }

    public enum MODE {
        BACKUP,
        RESTORE
    }

    private STATE state = STATE.NONE;
    private MODE mode = MODE.BACKUP;
    private String failureReason;
    private ProgressListener progressListener;
    private DateTime updated;

    public SelfBackupState copy() {
        return new SelfBackupState()
                .setState(state)
                .setMode(mode)
                .setFailureReason(failureReason)
                .setProgressListener(progressListener)
                .setUpdated(updated);
    }
}
