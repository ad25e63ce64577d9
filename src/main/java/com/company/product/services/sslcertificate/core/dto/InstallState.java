package com.company.product.services.sslcertificate.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * State of a certificate install: none (ABSENT), RUNNING, or its outcome with the failure reason.
 * An outcome stays until it is dismissed.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class InstallState {

    public enum STATE {
        ABSENT(false),
        RUNNING(false),
        SUCCEEDED(true),
        FAILED(true);

        private final boolean terminal;

        STATE(boolean terminal) {
            this.terminal = terminal;
        }

        public boolean isTerminal() {
            return terminal;
        }
    }

    private STATE state = STATE.ABSENT;
    private String failureReason;
}
