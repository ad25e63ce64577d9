package com.company.product.services.reboot.core.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * State of a product restart: none yet (NONE), REBOOTING, or why it did not happen (activities
 * that could not be stopped, or a failure), with its progress.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RebootStateHolder {

    public enum STATE {
        NONE,
        REBOOTING,
        STOP_RUNNING_ACTIVITIES_FAILED,
        FAILED
    }

    private STATE state;
    @N
    private String failureReason;
    @N
    private List<String> runningActivities;
    @N
    private ProgressListener progressListener;

    public RebootStateHolder() {
    }

    /**
     * A copy of another state (the activity list is copied, the progress listener shared).
     */
    public RebootStateHolder(RebootStateHolder other) {
        this.state = other.state;
        this.failureReason = other.failureReason;
        this.runningActivities = other.runningActivities == null ? null : new ArrayList<>(other.runningActivities);
        this.progressListener = other.progressListener;
    }

    /**
     * The state before any restart was asked for.
     */
    public static RebootStateHolder empty() {
        return new RebootStateHolder().setState(STATE.NONE);
    }
}
