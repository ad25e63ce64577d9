package com.company.product.api.services.sslcertificate.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * State of a certificate install: none, running, or its outcome with the failure reason.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class InstallStateDto {

    public enum STATE {
        ABSENT, RUNNING, SUCCEEDED, FAILED
    }

    private STATE state;
    private String failureReason;
}
