/*
 * Mutable, chainable record of one database switch or migration: which kind it is, where it is in
 * its lifecycle, why it failed, and the listener that reports its progress.
 */
package com.company.product.services.externaldatabase.core.dto;

import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SwitchDatabaseState {

    public enum TYPE {
        SWITCH,
        MIGRATE
    }

    public enum STATE {
        ABSENT,
        RUNNING,
        FAILED,
        SUCCEEDED
    }

    private TYPE type;

    private STATE state;

    private String failureReason;

    private ProgressListener progressListener;
}
