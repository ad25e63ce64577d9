package com.company.product.services.hypervisor.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What kind of failure a platform exception is (so that a job knows whether to retry and which event
 * to raise), with its description for the user.
 */
@Getter
@ToString
@AllArgsConstructor
public class DescribeExceptionResponse {

    public enum EXCEPTION_TYPE {
        GENERIC,
        CONNECTION,
        PROXY_CONNECTION,
        AUTHORIZATION
    }

    private final EXCEPTION_TYPE type;
    private final String description;
}
